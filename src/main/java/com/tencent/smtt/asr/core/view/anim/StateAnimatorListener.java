/*
 * Bridges Animator callbacks to two layers: the flags bitmask picks which of start, end and cancel
 * are forwarded with state to the view's stateListener, and subclasses always get the onStateStart
 * and onStateCancel hooks. Because a cancel is followed by an end callback, the cancelled flag
 * suppresses onStateEnd for that run and is then cleared. With flags 3, start and end are
 * forwarded but cancel is not.
 */
package com.tencent.smtt.asr.core.view.anim;

import android.animation.Animator;

public abstract class StateAnimatorListener implements Animator.AnimatorListener {
    public static final int FLAG_START = 1;
    public static final int FLAG_END = 2;
    public static final int FLAG_CANCEL = 4;
    final DingDangAnimView view;
    protected int flags;
    protected RecordState state;
    private boolean cancelled;

    /**
     * Leaves flags 0 and state null, so nothing is forwarded to stateListener.
     */
    public StateAnimatorListener(DingDangAnimView view) {
        this.view = view;
    }

    public StateAnimatorListener(DingDangAnimView view, int flags, RecordState state) {
        this.view = view;
        this.flags = flags;
        this.state = state;
    }

    public void onAnimationStart(Animator animation) {
        if((flags & FLAG_START) == FLAG_START && view.stateListener != null) {
            view.stateListener.onStateStart(state);
        }

        cancelled = false;
        onStateStart();
    }

    public abstract void onStateStart();

    public void onAnimationEnd(Animator animation) {
        if((flags & FLAG_END) == FLAG_END && view.stateListener != null) {
            view.stateListener.onStateEnd(state);
        }

        if(!cancelled) {
            onStateEnd();
        }

        cancelled = false;
    }

    public void onAnimationRepeat(Animator animation) {
    }

    public abstract void onStateEnd();

    public void onAnimationCancel(Animator animation) {
        if((flags & FLAG_CANCEL) == FLAG_CANCEL && view.stateListener != null) {
            view.stateListener.onStateCancel(state);
        }

        cancelled = true;
        onStateCancel();
    }

    public abstract void onStateCancel();
}
