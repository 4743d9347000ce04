/*
 * Builds a context for a theme name: a PluginContextWrapper over the default context that reads
 * resources from the APK path TBSResources reports, wrapped in a ContextThemeWrapper using the
 * style id looked up by that name.
 */
package com.tencent.smtt.asr.core.util;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.tencent.tbs.common.resources.PluginContextWrapper;
import com.tencent.tbs.common.resources.TBSResources;

public class ThemeContextFactory {
    public static Context createThemedContext(Context defaultContext, String themeName) {
        PluginContextWrapper pluginContext = new PluginContextWrapper(defaultContext, TBSResources.getResourceApkPath());
        int themeId = TBSResources.loadIdentifierResource(themeName, "style");
        return new ContextThemeWrapper(pluginContext, themeId);
    }
}
