package com.tencent.smtt.asr.core;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ValueCallback;

import com.tencent.ai.voice.Statistics;
import com.tencent.ai.voice.UninitializedException;
import com.tencent.ai.voice.VoiceRecognizerListener;
import com.tencent.ai.voice.VoiceRecognizerResult;
import com.tencent.ai.voice.VoiceRecordState;
import com.tencent.ai.voice.recognition.SpeechRecognizer;
import com.tencent.common.wup.WUPTaskProxy;
import com.tencent.smtt.asr.core.view.RecognitionPopupWindow;
import com.tencent.smtt.asr.core.view.VoiceInputDialog;
import com.tencent.smtt.asr.core.wup.WupProxy;
import com.tencent.tbs.common.baseinfo.GUIDFactory;

/**
 * The plug-in's entry. The host calls startVoiceInput with its activity and a callback for the
 * recognised text; the bar drives the recognizer through startRecording, stopRecording and
 * cancelRecording, and the recognizer's events feed the bar and its panel.
 */
public class AsrRecognizer implements VoiceRecognizerListener {
    private static final String TAG = "AsrRecognizer";
    private static final String APP_KEY = "asr_plugin_app_key";
    private static final String ACCESS_TOKEN = "asr_plugin_access_token";
    private static final String USER_TOKEN = "asr_plugin_user_token";
    private static final String DIALOG_TAG = "VoiceInputDialog";

    private static final int ERROR_VAD_NO_VOICE = -6;
    private static final int ERROR_CANCELED_NEW_REQ = -7;

    private static AsrRecognizer instance = new AsrRecognizer();
    private VoiceInputDialog dialog;
    private ValueCallback<String> resultCallback;

    private AsrRecognizer() {
    }

    public static AsrRecognizer getInstance() {
        return instance;
    }

    public void startVoiceInput(Activity activity, ValueCallback<String> callback) {
        resultCallback = callback;
        WUPTaskProxy.setWupClientProxy(new WupProxy());
        RecognitionPopupWindow.screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
        SpeechRecognizer.getInstance().init(APP_KEY, ACCESS_TOKEN, GUIDFactory.getInstance().getStrGuid(), USER_TOKEN, this);
        dialog = new VoiceInputDialog();
        dialog.show(activity.getFragmentManager(), DIALOG_TAG);
    }

    public void startRecording() {
        try {
            SpeechRecognizer.getInstance().start();
        } catch (UninitializedException e) {
            Log.e(TAG, "start", e);
        }
    }

    public void stopRecording() {
        try {
            SpeechRecognizer.getInstance().stop();
        } catch (UninitializedException e) {
            Log.e(TAG, "stop", e);
        }
    }

    public void cancelRecording() {
        try {
            SpeechRecognizer.getInstance().cancel();
        } catch (UninitializedException e) {
            Log.e(TAG, "cancel", e);
        }
    }

    public void release() {
        SpeechRecognizer.getInstance().release();
    }

    @Override
    public void onGetResult(VoiceRecognizerResult result) {
        if (TextUtils.isEmpty(result.result)) {
            dialog.showNoSpeechAndReset();
            return;
        }
        dialog.setResultText(result.result);
        resultCallback.onReceiveValue(result.result);
        dialog.dismiss();
    }

    @Override
    public void onGetError(int errorCode, Statistics statistics) {
        Log.d(TAG, "error " + errorCode + " traffic " + statistics.audioTrafficCost);
        if (errorCode == ERROR_VAD_NO_VOICE) {
            dialog.showNoSpeechAndReset();
        } else if (errorCode != ERROR_CANCELED_NEW_REQ) {
            dialog.dismissAfterDelay(0);
        }
    }

    @Override
    public void onGetVoiceRecordState(VoiceRecordState state) {
        if (state == VoiceRecordState.Start) {
            dialog.onStartRecognition();
        } else if (state == VoiceRecordState.Complete) {
            dialog.onStopRecognition();
        }
    }

    @Override
    public void onVolumeChanged(int volume) {
        dialog.setVolume(volume);
    }

    @Override
    public void onGetIntermediateResult(String result) {
        dialog.setResultText(result);
    }
}
