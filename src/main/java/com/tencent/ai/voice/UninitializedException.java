package com.tencent.ai.voice;

/**
 * Thrown by start, stop and cancel before init or after release.
 */
public class UninitializedException extends Exception {
    public UninitializedException(String message) {
        super(message);
    }
}
