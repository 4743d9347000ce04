package com.tencent.ai.voice.recognition;

/**
 * Keeps the newest capacity bytes written; older bytes are overwritten.
 */
public class AudioRingBuffer {
    private final byte[] buffer;
    private int start = 0;
    private int size = 0;

    public AudioRingBuffer(int capacity) {
        buffer = new byte[capacity];
    }

    public void write(byte[] data) {
        for (byte b : data) {
            buffer[(start + size) % buffer.length] = b;
            if (size < buffer.length) {
                size++;
            } else {
                start = (start + 1) % buffer.length;
            }
        }
    }

    /**
     * Returns the bytes held, oldest first, and empties the buffer.
     */
    public byte[] read() {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = buffer[(start + i) % buffer.length];
        }
        reset();
        return data;
    }

    public void reset() {
        start = 0;
        size = 0;
    }
}
