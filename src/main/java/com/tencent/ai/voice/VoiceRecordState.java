package com.tencent.ai.voice;

public enum VoiceRecordState {
    Start,
    Complete,
    Canceling,
    Canceled
}
