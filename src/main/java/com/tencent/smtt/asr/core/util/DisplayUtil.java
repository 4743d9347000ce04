package com.tencent.smtt.asr.core.util;

import android.content.Context;

public class DisplayUtil {
    /**
     * Converts dp to whole pixels at the context's density, rounded.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
