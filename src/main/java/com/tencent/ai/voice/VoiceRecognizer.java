package com.tencent.ai.voice;

/**
 * The recognizer's init states, as SpeechRecognizer.getState() reports them.
 */
public class VoiceRecognizer {
    public static final int STATE_UNINTIALIZED = 0;
    public static final int STATE_INTIALIZED = 1;
}
