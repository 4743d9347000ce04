/*
 * Stand-in for the host browser's PluginContextWrapper: a Context over the plug-in's resources.
 * The host builds them from the APK at apkPath; here the build has already packaged that APK as
 * the resources of the Context that the host hands in, so the wrapper passes them through.
 */
package com.tencent.tbs.common.resources;

import android.content.Context;
import android.content.ContextWrapper;

public class PluginContextWrapper extends ContextWrapper {

    public PluginContextWrapper(Context base, String apkPath) {
        super(base);
    }
}
