/*
 * Runnable whose run dismisses the RecognitionPopupWindow it was built with, so a dismiss can be
 * posted.
 */
package com.tencent.smtt.asr.core.view;

class DismissTask implements Runnable {

    final RecognitionPopupWindow owner;

    DismissTask(final RecognitionPopupWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.dismiss();
    }
}
