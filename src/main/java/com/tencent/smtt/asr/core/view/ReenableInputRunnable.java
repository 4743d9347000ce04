/*
 * Ends the too-short notice a second later: hides the popup immediately and re-enables touch input
 * for new presses.
 */
package com.tencent.smtt.asr.core.view;

class ReenableInputRunnable implements Runnable {
    final PressToTalkTouchListener touchListener;

    ReenableInputRunnable(PressToTalkTouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public void run() {
        touchListener.dialog.dismissAfterDelay(0);
        touchListener.dialog.inputEnabled = true;

    }
}
