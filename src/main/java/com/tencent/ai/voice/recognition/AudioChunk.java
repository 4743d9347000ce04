package com.tencent.ai.voice.recognition;

/**
 * One read of 16 kHz mono 16-bit PCM from the recorder.
 */
public class AudioChunk {
    public byte[] data;
}
