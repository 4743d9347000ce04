/*
 * Stand-in for the host browser's statistics uploader: it logs each key. The upload is not
 * rebuilt.
 */
package com.tencent.tbs.common.beacon;

import android.content.Context;
import android.util.Log;

public class X5CoreBeaconUploader {
    private static final String TAG = "X5CoreBeaconUploader";
    private static final X5CoreBeaconUploader instance = new X5CoreBeaconUploader();

    public static X5CoreBeaconUploader getInstance(Context context) {
        return instance;
    }

    public void userBehaviorStatistics(String key) {
        Log.i(TAG, "userBehaviorStatistics " + key);
    }
}
