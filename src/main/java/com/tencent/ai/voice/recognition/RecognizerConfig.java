package com.tencent.ai.voice.recognition;

/**
 * The settings that SpeechRecognizer writes in init and its setters, and reads per session.
 */
public class RecognizerConfig {
    private String serverUrl;
    private String sessionKey;
    private String userId;
    private String userToken;
    /** Delay of the recognise timeout: the session fails if no result has arrived by then. */
    private int connectTimeout = 10000;
    /** Delay of the stop timeout: the longest a recording may run before stop() is called. */
    private int recognizeTimeout = 60000;
    private int retryCount = 0;
    /** 1 selects the linear volume scale, anything else the decibel scale. */
    private int logLevel = 0;

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public int getRecognizeTimeout() {
        return recognizeTimeout;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(int logLevel) {
        this.logLevel = logLevel;
    }
}
