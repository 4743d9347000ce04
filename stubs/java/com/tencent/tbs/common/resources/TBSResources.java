/*
 * Stand-in for the host browser's TBSResources. The host resolves the plug-in's resources from
 * its resource APK; here they are resolved through the Context that the host hands in once.
 */
package com.tencent.tbs.common.resources;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class TBSResources {
    private static Context context;

    public static void setContext(Context hostContext) {
        context = hostContext;
    }

    public static int loadIdentifierResource(String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static Drawable getDrawable(String name) {
        return context.getDrawable(loadIdentifierResource(name, "drawable"));
    }

    public static String getResourceApkPath() {
        return context.getPackageResourcePath();
    }
}
