/*
 * Maps 0..1 through two power curves meeting at 0.5, the first half being (1 - (1 - 2v)^(2e)) / 2;
 * with exponent 1, 0.25 gives 0.375 and 0.75 gives 0.625.
 */
package com.tencent.smtt.asr.core.view.anim;

public class EaseInOutInterpolator {
    final float exponent;

    public EaseInOutInterpolator() {
        this(1.0F);
    }

    public EaseInOutInterpolator(float exponent) {
        this.exponent = exponent;
    }

    public float interpolate(float value) {
        return value < 0.5D ? (float)(1.0D - Math.pow(1.0F - 2.0F * value, 2.0F * this.exponent)) / 2.0F:(float)Math.pow((value - 0.5D) * 2.0D, 2.0F * this.exponent) / 2.0F + 0.5F;
    }
}
