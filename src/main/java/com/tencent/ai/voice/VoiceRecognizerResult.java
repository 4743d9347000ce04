package com.tencent.ai.voice;

import java.util.ArrayList;
import java.util.List;

public class VoiceRecognizerResult {
    public String result;
    public Statistics statistics;
    public List<CandidateResult> candidateResultList = new ArrayList<CandidateResult>();
}
