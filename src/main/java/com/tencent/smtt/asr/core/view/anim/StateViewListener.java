/*
 * Single-method callback that receives a RecordState together with a View.
 */
package com.tencent.smtt.asr.core.view.anim;

import android.view.View;

public interface StateViewListener
{
	void onStateView(RecordState state, View view);
}
