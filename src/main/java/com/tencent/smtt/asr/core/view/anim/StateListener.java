/*
 * Receives the RecordState of an animation when it starts, is cancelled or ends.
 */
package com.tencent.smtt.asr.core.view.anim;

public interface StateListener {
    void onStateStart(RecordState state);

    void onStateCancel(RecordState state);

    void onStateEnd(RecordState state);
}
