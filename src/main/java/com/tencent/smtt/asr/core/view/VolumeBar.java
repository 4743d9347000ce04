package com.tencent.smtt.asr.core.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/**
 * One dot of the panel's volume wave: a white oval that fills its layout size.
 */
public class VolumeBar extends View {
    public VolumeBar(Context context) {
        super(context);
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.WHITE);
        setBackgroundDrawable(shape);
    }
}
