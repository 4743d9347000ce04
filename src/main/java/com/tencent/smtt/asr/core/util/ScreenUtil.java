package com.tencent.smtt.asr.core.util;

import android.app.Activity;
import android.graphics.Rect;

public class ScreenUtil {
    /**
     * The top of the activity's visible frame in px, below the status bar when one shows.
     */
    public static int getTopOffset(Activity activity) {
        Rect frame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }
}
