/*
 * Shared animation timings in milliseconds; DingDangAnimView uses DURATION_WAIT (800) for each
 * half of the waiting pulse and DURATION_TINY (200) for each volume step.
 */
package com.tencent.smtt.asr.core.view.anim;

public class AnimConstants {

    public static final boolean ANIM_ENABLED = true;

    public static final int DURATION_LONG = 800;
    public static final int DURATION_WAIT = DURATION_LONG;
    public static final int DURATION_MEDIUM = 500;
    public static final int DURATION_SHORT_MID = 350;
    public static final int DURATION_SHORT = 190;
    public static final int DURATION_TINY = 200;
    public static final int DURATION_MIN = DURATION_TINY;

    public static int durationBase = 400;
}
