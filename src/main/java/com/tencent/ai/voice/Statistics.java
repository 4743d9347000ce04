package com.tencent.ai.voice;

public class Statistics {
    /**
     * Bytes of audio sent to the server in the session, after compression.
     */
    public long audioTrafficCost;
}
