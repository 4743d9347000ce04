/*
 * Drives push-to-talk from touches on the dialog's container: a press starts recording and shows
 * the recognition popup, dragging past the cancel line swaps the popup into its cancel prompt and
 * back, and the release either cancels, rejects a press shorter than one second, or stops
 * recording to await a result. It writes press state into the dialog (isPressed, pressStartTime,
 * inputEnabled) that the posted runnables and the dialog's dismiss handling read later.
 */
package com.tencent.smtt.asr.core.view;

import android.view.MotionEvent;
import android.view.View;

import com.tencent.smtt.asr.core.AsrRecognizer;
import com.tencent.tbs.common.beacon.X5CoreBeaconUploader;
import com.tencent.tbs.common.resources.TBSResources;

class PressToTalkTouchListener implements View.OnTouchListener {
    final VoiceInputDialog dialog;
    /**
     * 0 while the normal prompt shows, 1 while the release-to-cancel prompt shows; MOVE events
     * update the popup only when the finger crosses the line, not on every move.
     */
    int dragState;

    PressToTalkTouchListener(VoiceInputDialog dialog) {
        this.dialog = dialog;
        dragState = 0;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // While input is disabled, as during the one-second too-short notice, events are swallowed
        // so no new recording can start.
        if (!dialog.inputEnabled) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dialog.setVoiceEnabled(true);
            dialog.isPressed = true;
            dialog.pressStartTime = System.currentTimeMillis();
            dragState = 0;
            dialog.buttonLayout.setBackgroundDrawable(dialog.createPressedBackground());
            dialog.micIcon.setImageDrawable(TBSResources.getDrawable("asr_mic_pre"));
            // The popup is created on the first press and reused afterwards, with resetView
            // clearing the previous result and text size.
            if (dialog.popupWindow == null) {
                dialog.popupWindow = new RecognitionPopupWindow(dialog.context);
            } else {
                dialog.popupWindow.resetView();
            }
            dialog.popupWindow.showOnTop();
            //开始录音
            AsrRecognizer.getInstance().startRecording();

            //统计：语音开始（可以按住，尚未松开）
            X5CoreBeaconUploader.getInstance(dialog.context).userBehaviorStatistics("AYZ0004");
            if (dialog.groupIndex == 0) {
                //有一级文案
                X5CoreBeaconUploader.getInstance(dialog.context).userBehaviorStatistics("AYZ0015");
            } else if (dialog.groupIndex == 1) {
                //有二级文案
                X5CoreBeaconUploader.getInstance(dialog.context).userBehaviorStatistics("AYZ0016");
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            // Turning voice off before sending volume 0 makes updateVolume post level 0, so the
            // animation settles.
            dialog.setVoiceEnabled(false);
            dialog.setVolume(0);
            dialog.isPressed = false;
            dialog.buttonLayout.setBackgroundDrawable(dialog.createNormalBackground());
            dialog.micIcon.setImageDrawable(TBSResources.getDrawable("asr_mic_speaking"));
            // Y is relative to the container top, so a release more than 100 px above the bar
            // cancels, as does a gesture that the system or a parent cancels.
            if (event.getY() < -100 || event.getAction() == MotionEvent.ACTION_CANCEL) {
                //取消语音识别
                AsrRecognizer.getInstance().cancelRecording();
                //统计：语音取消
                X5CoreBeaconUploader.getInstance(dialog.context).userBehaviorStatistics("AYZ0006");
                dialog.dismissAfterDelay(0);

            } else if (System.currentTimeMillis() - dialog.pressStartTime < 1000) {
                //统计：无效语音
                X5CoreBeaconUploader.getInstance(dialog.context).userBehaviorStatistics("AYZ0011");
                dialog.popupWindow.showTooShort();
                AsrRecognizer.getInstance().cancelRecording();
                // Touches are ignored until ReenableInputRunnable runs a second later, hides the
                // popup and enables input again.
                dialog.inputEnabled = false;
                dialog.buttonLayout.postDelayed(new ReenableInputRunnable(this), 1000);

            } else {
                //语音结束
                X5CoreBeaconUploader.getInstance(dialog.context).userBehaviorStatistics("AYZ0005");
                AsrRecognizer.getInstance().stopRecording();
                // If no new press has begun two seconds later, CancelCheckRunnable hides the
                // popup.
                dialog.buttonLayout.postDelayed(new CancelCheckRunnable(this), 2000);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // The line sits at -100 px; crossing it upward shows the cancel prompt, crossing back
            // restores the normal view.
            if (event.getY() < -100 && dragState != 1) {
                dialog.popupWindow.showReleaseToCancel();
                dragState = 1;
            }
            if (event.getY() >= -100 && dragState != 0) {
                dialog.popupWindow.showNormalState();
                dragState = 0;
            }
        }
        // Returning true for every event keeps this view receiving the rest of each gesture.
        return true;
    }
}
