/*
 * Self-rescheduling Runnable that steps the popup's levelIndex through barLevels, wrapping to 0
 * after the last entry, and reposts itself on rootLayout every 300 ms.
 */
package com.tencent.smtt.asr.core.view;

class FrameTicker implements Runnable {

    final RecognitionPopupWindow owner;

    FrameTicker(final RecognitionPopupWindow owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.levelIndex = (owner.levelIndex + 1) % owner.barLevels.length;
        owner.rootLayout.postDelayed(this, 300);
    }
}
