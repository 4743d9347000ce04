package com.tencent.smtt.asr.core.view.anim;

/**
 * The listener DingDangAnimView attaches to its animators: it forwards start, end and cancel of
 * the given state to the view's stateListener and does nothing of its own.
 */
public class StateAnimatorAdapter extends StateAnimatorListener {

    public StateAnimatorAdapter(DingDangAnimView view, RecordState state) {
        super(view, FLAG_START | FLAG_END | FLAG_CANCEL, state);
    }

    @Override
    public void onStateStart() {
    }

    @Override
    public void onStateEnd() {
    }

    @Override
    public void onStateCancel() {
    }
}
