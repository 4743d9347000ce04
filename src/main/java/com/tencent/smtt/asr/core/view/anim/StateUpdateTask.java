/*
 * Runs one posted state change on the main thread: it builds the geometry, then WAITING starts the
 * waiting pulse and VOLUME_UPDATE animates from half the volume's percent to the full one; other
 * states do nothing.
 */
package com.tencent.smtt.asr.core.view.anim;

class StateUpdateTask implements Runnable {

    final DingDangAnimView view;
    final RecordState state;
    final int value;

    StateUpdateTask(final DingDangAnimView view, final RecordState state,
                    final int value) {
        this.view = view;
        this.state = state;
        this.value = value;
    }

    @Override
    public void run() {
        view.ensureGeometry();
        switch (state) {
            case WAITING:
                view.startWaiting();
                break;
            case VOLUME_UPDATE:
                // Value 10 animates from normalizePercent(5) = 0.34 to normalizePercent(10) =
                // 0.67.
                float normalizedStart = view.normalizePercent(value * 0.5F);
                float normalizedEnd = view.normalizePercent(value);
                view.volume = value;
                view.startListeningAnimation(normalizedStart, normalizedEnd);
                break;
            default:
                break;
        }

    }
}
