package com.tencent.ai.voice.recognition;

/**
 * Bound to each request: its id among the pending requests, and whether it is the end packet.
 */
public class RequestContext {
    public long id;
    public boolean end = false;
}
