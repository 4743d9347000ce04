/*
 * Shows the floating recognition panel over the activity while the user holds the talk button: a
 * translucent rounded box with an animation view, a hint line, the result text and a credit line.
 * The touch listener and dialog switch it among normal, release-to-cancel, too-short and no-speech
 * states, each changing which children are visible and the hint. updateVolume turns recognizer
 * volume into animation levels, and setResultText wraps and shrinks recognized text to fit. A
 * FrameTicker is posted 300 ms after construction, and hiding goes through a DismissTask posted on
 * the root view.
 */
package com.tencent.smtt.asr.core.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.asr.core.util.DisplayUtil;
import com.tencent.smtt.asr.core.util.ScreenUtil;
import com.tencent.smtt.asr.core.view.anim.DingDangAnimView;
import com.tencent.smtt.asr.core.view.anim.RecordState;
import com.tencent.tbs.common.resources.TBSResources;

import java.util.ArrayList;

public class RecognitionPopupWindow extends PopupWindow {
    Context context;
    FrameLayout rootLayout;
    RelativeLayout contentLayout;
    ImageView cancelIcon;
    TextView hintText;
    TextView poweredByText;
    TextView resultText;
    LinearLayout waveLayout;
    DingDangAnimView animView;
    private static final String LOG_TAG = "RecognitionPopupWindow";

    /**
     * Read by showOnTop to centre the popup vertically; starts at 0.
     */
    public static int screenHeight = 0;
    /**
     * Idle pattern 0, 1, 2, 1; updateVolume sends the entry at levelIndex when the volume is below
     * 5.
     */
    int[] barLevels = new int[]{0, 1, 2, 1};
    int levelIndex = 0;
    private long startTime = 0;
    /**
     * When false, updateVolume sends level 0 whatever volume arrives.
     */
    boolean voiceEnabled = true;
    /**
     * Characters per wrapped result line, and the prefix length that fitTextSize measures.
     */
    private static final int MAX_LINE_LENGTH = 11;

    public RecognitionPopupWindow(Context context) {
        super(context);
        this.context = context;
        // A transparent background leaves only the rounded box built in initViews visible.
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initViews();
        // Must follow initViews, since the loop posts onto rootLayout and only logs an error when
        // it is null.
        startAnimationLoop();
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void showStartSpeaking() {
        if (hintText != null) {
            hintText.setText("开始说话");
        }
    }

    /**
     * Builds the 163 x 143 dp panel: a rounded translucent dark background image with a
     * RelativeLayout of the same size stacked on it in a FrameLayout, holding the credit line at
     * the bottom, the hint above it, the animation view near the top, the result text centred and
     * a hidden cancel icon.
     */
    private void initViews() {

        rootLayout = new FrameLayout(context);
        setContentView(rootLayout);

        ImageView bkgImg = new ImageView(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.parseColor("#DB000000"));
        shape.setCornerRadius(DisplayUtil.dpToPx(context, 6));
        shape.setAlpha(165);
        bkgImg.setImageDrawable(shape);
        bkgImg.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtil.dpToPx(context, 163), DisplayUtil.dpToPx(context, 143)));
        rootLayout.addView(bkgImg);

        contentLayout = new RelativeLayout(context);
        contentLayout.setLayoutParams(new LinearLayout.LayoutParams(DisplayUtil.dpToPx(context, 163), DisplayUtil.dpToPx(context, 143)));
        rootLayout.addView(contentLayout);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        cancelIcon = new ImageView(context);
        cancelIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_back"));
        cancelIcon.setAlpha(1.0F);
        cancelIcon.setId(1);

        hintText = new TextView(context);
        resultText = new TextView(context);
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        resultText.setTextColor(context.getResources().getColor(android.R.color.white));
        hintText.setGravity(Gravity.CENTER);
        poweredByText = new TextView(context);
        hintText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hintText.setTextColor(context.getResources().getColor(android.R.color.white));
        hintText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        hintText.setAlpha(0.8F);
        hintText.setId(2);
        poweredByText.setText("AI技术由腾讯叮当提供");
        poweredByText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        poweredByText.setTextColor(Color.parseColor("#FFFFFFFF"));
        poweredByText.setAlpha(0.3F);
        // These ids let RelativeLayout rules name the views; the hint's ABOVE rule targets id 3,
        // the credit line.
        poweredByText.setId(3);

        waveLayout = new LinearLayout(context);
        waveLayout.setGravity(Gravity.CENTER);
        VolumeBar bar1 = new VolumeBar(context);
        VolumeBar bar2 = new VolumeBar(context);
        VolumeBar bar3 = new VolumeBar(context);
        VolumeBar bar4 = new VolumeBar(context);
        VolumeBar bar5 = new VolumeBar(context);
        LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(context, 4.2F), DisplayUtil.dpToPx(context, 4.2F));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(DisplayUtil.dpToPx(context, 9.27F), DisplayUtil.dpToPx(context, 9.27F));
        params1.setMargins(DisplayUtil.dpToPx(context, 2.23F), 0, DisplayUtil.dpToPx(context, 2.23F), 0);
        params2.setMargins(DisplayUtil.dpToPx(context, 2.23F), 0, DisplayUtil.dpToPx(context, 2.23F), 0);
        bar1.setLayoutParams(params1);
        bar2.setLayoutParams(params1);
        bar3.setLayoutParams(params2);
        bar4.setLayoutParams(params1);
        bar5.setLayoutParams(params1);
        waveLayout.addView(bar1);
        waveLayout.addView(bar2);
        waveLayout.addView(bar3);
        waveLayout.addView(bar4);
        waveLayout.addView(bar5);

        RelativeLayout.LayoutParams cancelImageParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtil.dpToPx(context, 38.33F));
        cancelImageParams.addRule(RelativeLayout.ALIGN_TOP);
        cancelImageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        cancelImageParams.setMargins(0, DisplayUtil.dpToPx(context, 31.33F), 0, 0);

        RelativeLayout.LayoutParams textResultParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        textResultParams.setMargins(DisplayUtil.dpToPx(context, 15.33f),0,DisplayUtil.dpToPx(context, 15.33f),0);
        textResultParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        RelativeLayout.LayoutParams animViewParams = new RelativeLayout.LayoutParams(DisplayUtil.dpToPx(context, 44), DisplayUtil.dpToPx(context, 44));
        animViewParams.addRule(RelativeLayout.ALIGN_TOP);
        animViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        animViewParams.setMargins(0, DisplayUtil.dpToPx(context, 10), 0, 0);

        RelativeLayout.LayoutParams hintTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        hintTextParams.addRule(RelativeLayout.ABOVE, 3);
        hintTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        RelativeLayout.LayoutParams poweredByTextParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        poweredByTextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        poweredByTextParams.addRule(RelativeLayout.CENTER_HORIZONTAL);

        animView = new DingDangAnimView(context, null);
        animView.postRecordState(RecordState.WAITING, 0);

        poweredByText.setPadding(DisplayUtil.dpToPx(context, 6.67F), DisplayUtil.dpToPx(context, 6.67F), DisplayUtil.dpToPx(context, 6.67F), DisplayUtil.dpToPx(context, 6.67F));
        contentLayout.addView(poweredByText, poweredByTextParams);
        contentLayout.addView(hintText, hintTextParams);
        contentLayout.addView(animView, animViewParams);
        contentLayout.addView(resultText,textResultParams);

        cancelIcon.setVisibility(View.GONE);
        contentLayout.addView(cancelIcon, cancelImageParams);
        // Starts in the normal state, showing the slide-up-to-cancel hint.
        showNormalState();
    }

    /**
     * Prepares the reused popup for a new press: normal state, text size back to 16 sp because
     * fitTextSize may have shrunk it, and an empty result.
     */
    public void resetView() {
        showNormalState();
        resultText.setTextSize(TypedValue.COMPLEX_UNIT_SP,16);
        setResultText("");
    }

    public void showOnTop() {

        // The context must be an Activity; any other context fails this cast.
        Activity activity = (Activity) context;
        View contentView = activity.findViewById(android.R.id.content);

        // Places the top edge so the 143 dp panel is vertically centred in screenHeight, shifted
        // by the activity's top offset; for example screenHeight 1920 with 143 dp = 429 px gives
        // 960 - 214 = 746 px plus the offset.
        showAtLocation(contentView, Gravity.TOP, 0, screenHeight / 2 - DisplayUtil.dpToPx(context, 143) / 2 + ScreenUtil.getTopOffset(activity));

        // Puts the animation back into WAITING each time the popup is shown.
        animView.postRecordState(RecordState.WAITING, 0);
    }


    /**
     * Shown while the finger is above the bar: the back icon replaces the animation and result,
     * with a release-to-cancel hint.
     */
    public void showReleaseToCancel() {
        cancelIcon.setVisibility(View.VISIBLE);
        cancelIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_back"));
        waveLayout.setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);
        hintText.setText("松开手指,取消搜索");
        animView.setVisibility(View.GONE);
    }

    public void showNormalState() {
        cancelIcon.setVisibility(View.GONE);
        waveLayout.setVisibility(View.VISIBLE);
        resultText.setVisibility(View.VISIBLE);
        animView.setVisibility(View.VISIBLE);
        hintText.setText("手指上滑,取消搜索");
    }

    /**
     * Same layout as the cancel prompt but with the exclamation icon and a too-short message; the
     * touch listener shows it for presses under a second.
     */
    public void showTooShort() {
        cancelIcon.setVisibility(View.VISIBLE);
        cancelIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_exclamation"));
        waveLayout.setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);
        hintText.setText("说话时间太短");
        animView.setVisibility(View.GONE);
    }

    /**
     * Same exclamation layout with a no-speech message, shown through the dialog's
     * showNoSpeechAndReset.
     */
    public void showNoSpeech() {
        cancelIcon.setVisibility(View.VISIBLE);
        cancelIcon.setBackgroundDrawable(TBSResources.getDrawable("asr_icon_exclamation"));
        waveLayout.setVisibility(View.GONE);
        resultText.setVisibility(View.GONE);
        hintText.setText("未检测到语音");
        animView.setVisibility(View.GONE);
    }

    public void startAnimationLoop() {
        if (rootLayout != null) {
            // Posts a FrameTicker built with this popup to run 300 ms later.
            rootLayout.postDelayed(new FrameTicker(this), 300);
        } else {
            Log.e(LOG_TAG, "timer init failed!!");
        }
    }

    public void setVoiceEnabled(boolean enabled) {
        voiceEnabled = enabled;
    }

    /**
     * Maps a recognizer volume to an animation level in three cases: voice off gives 0, volumes
     * below 5 are treated as silence and use the idle pattern, louder volumes are doubled, so 7
     * becomes 14.
     */
    public void updateVolume(int volume) {
        if (!voiceEnabled) {
            animView.postRecordState(RecordState.VOLUME_UPDATE,0);

        } else if (volume < 5) {
            animView.postRecordState(RecordState.VOLUME_UPDATE,barLevels[levelIndex]);

        } else {
            animView.postRecordState(RecordState.VOLUME_UPDATE,volume * 2);
        }
    }


    public void setResultText(String langText) {
        // Updates are dropped while the result text is hidden, as in the cancel, too-short and
        // no-speech states.
        if (resultText.getVisibility() == View.VISIBLE) {
            String text = wrapText(langText);
            // The width is 0 before the first layout pass, in which case fitTextSize leaves the
            // size alone.
            fitTextSize(resultText, contentLayout.getWidth(),text);
            resultText.setText(text);
        }
    }

    /**
     * Shrinks the text size one pixel at a time until the first MAX_LINE_LENGTH characters fit
     * into the width left after the view's padding and margins; with the 163 dp panel and 15.33 dp
     * side margins about 132 dp remain when padding is zero.
     */
    private void fitTextSize(TextView textView, int totalWidth,String text) {

        if (text.length() > MAX_LINE_LENGTH) {
            text = text.substring(0, MAX_LINE_LENGTH);
        }
        int restSpace = totalWidth;
        restSpace -= textView.getPaddingLeft();
        restSpace -= textView.getPaddingRight();
        // The cast holds because resultText was added with RelativeLayout params, which carry
        // margins.
        restSpace -= ((ViewGroup.MarginLayoutParams) textView.getLayoutParams()).leftMargin;
        restSpace -= ((ViewGroup.MarginLayoutParams) textView.getLayoutParams()).rightMargin;
        if (restSpace <= 0) {
            return;
        }
        // Measuring with a copy keeps the view's own paint unchanged until the final size is set.
        TextPaint textPaint = new TextPaint(textView.getPaint());
        float defaultSize = textPaint.getTextSize();
        // Sizes are in pixels here; for example 16 sp at scale 3 starts at 48 px and steps to 47,
        // 46 and so on while the line is wider than restSpace.
        while (textPaint.measureText(text) > restSpace) {
            defaultSize -= 1f;
            textPaint.setTextSize(defaultSize);
        }
        // Pixel units because the starting size came from getTextSize, which reports pixels.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultSize);
    }

    /**
     * Cuts the text into MAX_LINE_LENGTH-character lines and keeps only the last two, joined by a
     * newline. For 25 characters the lines are 0-10, 11-21 and 22-24, so the result is the last
     * two; 22 characters give exactly two full lines; empty text gives an empty string.
     */
    private String wrapText(String text) {
        int maxLineNeed = 2;//最多只取2行,超出部分直接砍掉

        int total = text.length();
        int scanPos = 0;
        ArrayList<String> lines = new ArrayList<String>();
        // Strict less-than leaves the final chunk, full or partial, to the check below.
        while (scanPos + MAX_LINE_LENGTH < total) {
            String subString = text.substring(scanPos, scanPos + MAX_LINE_LENGTH);
            lines.add(subString);
            scanPos += MAX_LINE_LENGTH;
        }
        if (scanPos < total) {
            String lastLine = text.substring(scanPos);
            lines.add(lastLine);
        }
        StringBuilder result = new StringBuilder();
        // With one or two lines startPos clamps to 0 and every line is kept.
        int startPos = lines.size() - maxLineNeed;
        if (startPos <= 0) {
            startPos = 0;
        }
        for (int i = startPos; i < lines.size(); i++) {

            if (result.length() == 0) {
                result.append(lines.get(i));
            } else {
                result.append('\n').append(lines.get(i));
            }
        }

        return result.toString();
    }

    /**
     * Hides the popup through a DismissTask posted on rootLayout after delay milliseconds; even 0
     * runs on a later pass of the message queue, not inside this call.
     */
    public void dismissAfterDelay(long delay) {
        if (rootLayout != null) {
            rootLayout.postDelayed(new DismissTask(this), delay);
        }
    }
}
