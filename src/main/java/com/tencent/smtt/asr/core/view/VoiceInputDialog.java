/*
 * Shows a bottom-anchored, non-focusable bar with a pill-shaped press-to-talk button and forwards
 * recognizer updates to a RecognitionPopupWindow. onCreateView builds the bar and attaches
 * PressToTalkTouchListener, which creates the popup on the first press; setVolume,
 * setVoiceEnabled, setResultText and showNoSpeechAndReset do nothing until that popup exists.
 * isPressed, pressStartTime and inputEnabled are package-visible state shared with the listener
 * and the posted runnables. Destroying the fragment releases the shared recognizer, and dismissing
 * the dialog schedules the popup's own dismissal.
 */
package com.tencent.smtt.asr.core.view;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.smtt.asr.core.AsrRecognizer;
import com.tencent.smtt.asr.core.util.DisplayUtil;
import com.tencent.tbs.common.baseinfo.GUIDFactory;
import com.tencent.tbs.common.resources.TBSResources;

public class VoiceInputDialog extends DialogFragment {
    private static final String TAG = "InputMethodDialog";
    RecognitionPopupWindow popupWindow;
    Context context;
    /**
     * Time of the latest press; the listener compares the release time against it to reject
     * presses under 1000 ms.
     */
    long pressStartTime = 0;
    /**
     * False while a too-short or no-speech notice shows; the touch listener ignores every event
     * then.
     */
    boolean inputEnabled = true;
    final int noLimit = Integer.MAX_VALUE;
    /**
     * Splits users into two groups from the hash of their GUID: an even hash gives 0, an odd one
     * gives 1, including a negative odd hash whose remainder is -1. Group 1 sees the second hint,
     * and the listener reports a different event per group.
     */
    int groupIndex = (GUIDFactory.getInstance().getStrGuid().hashCode()) % 2 == 0 ? 0 : 1;
    LinearLayout buttonLayout;
    ImageView micIcon;
    /**
     * True between press and release; CancelCheckRunnable and onDismiss read it to decide whether
     * to hide the popup.
     */
    boolean isPressed = false;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Removing the title has to happen before the dialog's content is set, which
        // DialogFragment does later.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnShowListener(new DialogShowAnimator(this));
        // Touches outside do not cancel the dialog, so the bar stays when the page behind it is
        // touched.
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The hosting activity becomes the popup's context, and the popup later casts it back to
        // Activity to find the content view.
        this.context = activity;
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            layoutParams.flags = adjustWindowFlags(layoutParams.flags);
            window.setAttributes(layoutParams);
            // No dimming behind, full width, height wrapping the 50 dp bar, and a transparent
            // window background so only the bar's own shape shows.
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        // Called after the window is set up because DialogFragment shows the dialog here, so it
        // appears already anchored at the bottom.
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context dialogContext = inflater.getContext();
        FrameLayout containerLayout = new FrameLayout(dialogContext);
        LinearLayout dialogRoot = new LinearLayout(dialogContext);

        // The bar is 50 dp tall; the button inside is 36.67 dp tall with 8.33 dp side margins.
        final LinearLayout.LayoutParams dialogRootLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(dialogContext, 50));
        dialogRoot.setGravity(Gravity.CENTER);
        dialogRoot.setLayoutParams(dialogRootLayoutParams);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(0xFFF4F4F4);
        shape.setStroke(1, 0xFFBDBDBD);
        dialogRoot.setBackgroundDrawable(shape);
        // BorderLayout draws the grey pill outline on top of the button's white pill background.
        buttonLayout = new BorderLayout(this, dialogContext, dialogContext);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(dialogContext, 36.67f));
        layoutParams.setMargins(DisplayUtil.dpToPx(dialogContext, 8.33f), 0, DisplayUtil.dpToPx(dialogContext, 8.33f), 0);
        buttonLayout.setGravity(Gravity.CENTER);
        buttonLayout.setLayoutParams(layoutParams);
        Drawable bkgDrawable = createNormalBackground();
        buttonLayout.setBackgroundDrawable(bkgDrawable);

        micIcon = new ImageView(dialogContext);
        micIcon.setImageDrawable(TBSResources.getDrawable("asr_mic_speaking"));

        ViewGroup.LayoutParams iconParams = new ViewGroup.LayoutParams(DisplayUtil.dpToPx(dialogContext, 22), DisplayUtil.dpToPx(dialogContext, 22));

        micIcon.setLayoutParams(iconParams);
        TextView hint = new TextView(dialogContext);
        TextView secondHint = new TextView(dialogContext);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.33f);
        hint.setTextColor(Color.parseColor("#FF727272"));
        hint.setText("长按 说出你要的商品");
        hint.setGravity(Gravity.CENTER);
        secondHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.68f);
        secondHint.setTextColor(Color.parseColor("#FFCCCCCC"));
        secondHint.setText("免打字快搜索");
        secondHint.setGravity(Gravity.CENTER);
        hint.setPadding(DisplayUtil.dpToPx(dialogContext, 4.67f), 0, DisplayUtil.dpToPx(dialogContext, 12), 0);
        buttonLayout.addView(micIcon);
        buttonLayout.addView(hint);
        // Only group 1 gets the second hint line.
        if (groupIndex == 1) {
            buttonLayout.addView(secondHint);
        }
        dialogRoot.addView(buttonLayout);
        containerLayout.addView(dialogRoot, dialogRootLayoutParams);
        // Attaching to the outer container sends every touch on the bar through
        // PressToTalkTouchListener and makes its cancel line relative to this container.
        containerLayout.setOnTouchListener(new PressToTalkTouchListener(this));
        return containerLayout;
    }

    /**
     * Clears IGNORE_CHEEK_PRESSES and NOT_TOUCHABLE so touches reach the bar, and sets
     * NOT_FOCUSABLE, ALT_FOCUSABLE_IM and WATCH_OUTSIDE_TOUCH; NOT_FOCUSABLE keeps the window from
     * ever taking key input focus.
     */
    private int adjustWindowFlags(int currentFlags) {
        currentFlags &= ~(WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        currentFlags |= (WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
        return currentFlags;
    }


    /**
     * A corner radius this large is limited to half the height, giving round ends; this grey
     * version marks the pressed state and the white one below the normal state.
     */
    final Drawable createPressedBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#FFE2E2E2"));
        shape.setCornerRadius(Integer.MAX_VALUE);
        return shape;
    }

    final Drawable createNormalBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#FFFFFFFF"));
        shape.setCornerRadius(Integer.MAX_VALUE);
        return shape;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The recognizer is a shared singleton, so its resources are released when this fragment
        // is destroyed.
        AsrRecognizer.getInstance().release();
    }

    public void onStartRecognition() {
    }

    public void onStopRecognition() {
    }

    public void setVolume(int volume) {
        if (popupWindow != null) {
            popupWindow.updateVolume(volume);
        }
    }

    public void setVoiceEnabled(boolean enabled) {
        if (popupWindow != null) {
            popupWindow.setVoiceEnabled(enabled);
        }
    }


    /**
     * Shows the no-speech notice and blocks presses for one second until EnableInputRunnable hides
     * the popup; without a popup nothing changes and input stays enabled.
     */
    public void showNoSpeechAndReset() {
        if (popupWindow != null) {
            popupWindow.showNoSpeech();
            inputEnabled = false;
            buttonLayout.postDelayed(new EnableInputRunnable(this), 1000);
        }
    }

    public void setResultText(String resultText) {
        if (popupWindow != null) {
            popupWindow.setResultText(resultText);
        }
    }

    public void dismissAfterDelay(long delay) {
        if (popupWindow != null) {
            popupWindow.dismissAfterDelay(delay);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // If the finger is still down the popup is hidden at once; otherwise it stays up for
        // another 2000 ms.
        if (isPressed) {
            dismissAfterDelay(0);
        } else {
            dismissAfterDelay(2000);
        }
    }
}
