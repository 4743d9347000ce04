/*
 * Draws a 1 dp light grey pill-shaped outline around the press-to-talk button after the normal
 * layout drawing, reusing one paint that is reconfigured on every draw.
 */
package com.tencent.smtt.asr.core.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.LinearLayout;

import com.tencent.smtt.asr.core.util.DisplayUtil;

class BorderLayout extends LinearLayout {
    final VoiceInputDialog dialog;
    Paint borderPaint;
    final Context themeContext;
    final int strokeWidth;

    BorderLayout(VoiceInputDialog dialog, Context context, Context themeContext) {
        super(context);
        this.dialog = dialog;
        this.themeContext = themeContext;
        strokeWidth = DisplayUtil.dpToPx(themeContext, 1);
        borderPaint = new Paint();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        borderPaint.setColor(Color.parseColor("#FFCFCFCF"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(strokeWidth);
        Rect rect = canvas.getClipBounds();
        // The stroke is centred on the path, so insetting by half its width keeps all of it inside
        // the clip; for example 1 dp at density 3 is 3 px, inset by 1 px after integer division.
        RectF rectF = new RectF(strokeWidth / 2, strokeWidth / 2, rect.right - strokeWidth / 2,
                rect.bottom - strokeWidth / 2);
        // Radii this large make the short ends fully round, matching the pill background drawn
        // under it.
        canvas.drawRoundRect(rectF, Integer.MAX_VALUE, Integer.MAX_VALUE, borderPaint);
    }
}
