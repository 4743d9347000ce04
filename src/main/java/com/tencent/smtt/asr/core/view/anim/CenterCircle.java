/*
 * Filled circle at a fixed center with a changeable radius, drawn with the owning view's
 * fillPaint; setAlpha changes that shared paint, so it also affects every other shape the view
 * draws with it.
 */
package com.tencent.smtt.asr.core.view.anim;

import android.graphics.Canvas;

public class CenterCircle {

    private float centerX;
    private float centerY;
    private float radius;
    final DingDangAnimView view;

    public CenterCircle(DingDangAnimView view, float centerX, float centerY, float radius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.radius = radius;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    public void setAlpha(int alpha) {
        view.fillPaint.setAlpha(alpha);
    }

    public void draw(Canvas canvas) {
        canvas.drawCircle(this.centerX, this.centerY, this.radius,view.fillPaint);
    }
}
