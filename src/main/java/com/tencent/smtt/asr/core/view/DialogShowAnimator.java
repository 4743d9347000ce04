/*
 * Runs an entrance animation each time the dialog is shown: the fragment's view slides up from 42
 * dp below its place while fading from transparent to opaque, both together over 670 ms on a
 * decelerating curve.
 */
package com.tencent.smtt.asr.core.view;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.tencent.smtt.asr.core.util.DisplayUtil;

class DialogShowAnimator implements DialogInterface.OnShowListener {
    final VoiceInputDialog dialog;

    DialogShowAnimator(VoiceInputDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        View dialogView = dialog.getView();
        // Ending translationY at 0 leaves the view exactly at its laid-out position.
        ObjectAnimator animator1 = ObjectAnimator.ofFloat(dialogView, "translationY", DisplayUtil.dpToPx(dialog.context, 42), 0f);
        ObjectAnimator animator2 = ObjectAnimator.ofFloat(dialogView, "alpha", 0f, 1f);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(670);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.play(animator1).with(animator2);
        animatorSet.start();
    }
}
