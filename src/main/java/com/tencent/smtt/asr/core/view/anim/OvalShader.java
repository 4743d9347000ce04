/*
 * Pair of stroked arcs inside one oval, drawn with the owning view's strokePaint, so width and
 * alpha come from that view. draw paints two arcs 180 degrees apart, each starting at
 * -startAngle*percent and sweeping sweepAngle*percent; with startAngle at half the sweep they grow
 * out from 0 and 180 degrees. With 60, 120 and percent 0.5 the arcs run from -30 to 30 and from
 * 150 to 210 degrees.
 */
package com.tencent.smtt.asr.core.view.anim;

import android.graphics.Canvas;
import android.graphics.RectF;

public class OvalShader {
    private RectF bounds;
    private float percent;
    private float startAngle;
    private float sweepAngle;
    final DingDangAnimView view;

    public OvalShader(DingDangAnimView view, float startAngle, float sweepAngle, float percent, RectF rectF) {
        this.view = view;
        this.startAngle = startAngle;
        this.sweepAngle = sweepAngle;
        this.percent = percent;
        this.bounds = rectF;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    public void setBounds(RectF rectF) {
        this.bounds = rectF;
    }

    public void draw(Canvas canvas) {
        // Wraps the stored angle in place; angles are degrees, measured clockwise from the right
        // as drawArc uses them.
        startAngle %= 360.0F;
        canvas.drawArc(this.bounds, (-startAngle * this.percent), this.sweepAngle * percent, false, view.strokePaint);
        canvas.drawArc(this.bounds, (-startAngle * this.percent) + 180.0F, sweepAngle * percent, false, view.strokePaint);
    }

    @Override
    public String toString() {
        return "OvalShader{" +
                "ovalRectF=" + bounds +
                ", anglePercent=" + percent +
                ", startAngle=" + startAngle +
                ", sweepAngle=" + sweepAngle +
                '}';
    }
}
