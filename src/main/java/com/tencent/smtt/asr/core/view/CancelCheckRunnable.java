/*
 * Hides the recognition popup at once, but only if no finger is pressed now, so a press started
 * meanwhile keeps it showing.
 */
package com.tencent.smtt.asr.core.view;

class CancelCheckRunnable implements Runnable{
    final PressToTalkTouchListener touchListener;

    CancelCheckRunnable(PressToTalkTouchListener touchListener) {
        this.touchListener = touchListener;
    }
    @Override
    public void run() {
        if (!touchListener.dialog.isPressed) {
            touchListener.dialog.dismissAfterDelay(0);
        }
    }
}
