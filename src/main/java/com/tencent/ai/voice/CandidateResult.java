package com.tencent.ai.voice;

public class CandidateResult {
    public String result;
    public double confidence;
}
