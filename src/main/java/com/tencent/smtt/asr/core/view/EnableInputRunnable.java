/*
 * Ends the no-speech notice: hides the popup immediately and lets the touch listener accept
 * presses again.
 */
package com.tencent.smtt.asr.core.view;

class EnableInputRunnable implements Runnable{
    final VoiceInputDialog dialog;

    EnableInputRunnable(VoiceInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.dismissAfterDelay(0);
        dialog.inputEnabled = true;
    }
}
