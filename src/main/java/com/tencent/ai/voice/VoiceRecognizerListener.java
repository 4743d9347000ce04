package com.tencent.ai.voice;

/**
 * Receives a session's results, errors, record states and volume levels on the main thread.
 */
public interface VoiceRecognizerListener {
    void onGetResult(VoiceRecognizerResult result);

    void onGetError(int errorCode, Statistics statistics);

    void onGetVoiceRecordState(VoiceRecordState state);

    void onVolumeChanged(int volume);

    void onGetIntermediateResult(String result);
}
