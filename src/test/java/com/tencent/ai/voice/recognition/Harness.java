package com.tencent.ai.voice.recognition;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tencent.ai.voice.Statistics;
import com.tencent.ai.voice.VoiceRecognizerListener;
import com.tencent.ai.voice.VoiceRecognizerResult;
import com.tencent.ai.voice.VoiceRecordState;
import com.tencent.common.wup.WUPTaskProxy;
import com.tencent.smtt.asr.core.wup.WupProxy;

import org.robolectric.shadows.ShadowAudioRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import SmartService.DobbyAIProxyServer;

/**
 * What the tests share: the speech server stand-in behind WupProxy's address, the microphone, and
 * waiting while the main looper runs.
 */
public class Harness {
    public static DobbyAIProxyServer server;

    /** Starts the server once and points WupProxy's address at it. */
    public static void pointWupAtServer() throws IOException {
        if (server == null) {
            server = new DobbyAIProxyServer(0);
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        WUPTaskProxy.setWupClientProxy(new WupProxy());
    }

    /** Releases the recognizer, waits for its worker to end and restores its settings. */
    public static void releaseRecognizer() throws InterruptedException {
        SpeechRecognizer recognizer = SpeechRecognizer.getInstance();
        Thread worker = recognizer.recognizerThread;
        recognizer.release();
        if (worker != null) {
            worker.join(5000);
        }
        recognizer.setCompressEnabled(true);
        recognizer.setDisableCloudVad(false);
        recognizer.setConnectTimeout(new RecognizerConfig().getConnectTimeout());
        recognizer.setRetryCount(0);
        recognizer.setLogLevel(0);
        ShadowAudioRecord.clearSource();
    }

    public static void idleWhile(long millis) throws InterruptedException {
        long end = System.nanoTime() + millis * 1000000;
        while (System.nanoTime() < end) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.nanoTime() + 10000000000L;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.nanoTime() < end);
            shadowOf(getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** A 220 Hz tone with a 3 Hz swell and a 1330 Hz overtone, which the VAD takes for voice. */
    public static byte[] tone(int bytes) {
        byte[] pcm = new byte[bytes];
        for (int i = 0; i < bytes / 2; i++) {
            double t = i / 16000.0;
            short s = (short) (6000 * Math.sin(2 * Math.PI * 220 * t) * (1 + Math.sin(2 * Math.PI * 3 * t))
                    + 2000 * Math.sin(2 * Math.PI * 1330 * t));
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    public static class Events implements VoiceRecognizerListener {
        public VoiceRecognizerResult result;
        public List<Integer> errors = new ArrayList<Integer>();
        public List<Long> errorTraffic = new ArrayList<Long>();
        public List<VoiceRecordState> states = new ArrayList<VoiceRecordState>();
        public List<String> intermediate = new ArrayList<String>();
        public List<Integer> volumes = new ArrayList<Integer>();

        public void onGetResult(VoiceRecognizerResult result) {
            this.result = result;
        }

        public void onGetError(int errorCode, Statistics statistics) {
            errors.add(errorCode);
            errorTraffic.add(statistics.audioTrafficCost);
        }

        public void onGetVoiceRecordState(VoiceRecordState state) {
            states.add(state);
        }

        public void onVolumeChanged(int volume) {
            volumes.add(volume);
        }

        public void onGetIntermediateResult(String result) {
            intermediate.add(result);
        }
    }

    /** Feeds the microphone from a byte array, then reads nothing; a failCode below 0 fails reads. */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        final byte[] pcm;
        final AtomicInteger position = new AtomicInteger();
        public volatile int failCode = 0;

        Microphone(byte[] pcm) {
            this.pcm = pcm;
        }

        public static Microphone feed(byte[] pcm) {
            Microphone mic = new Microphone(pcm);
            ShadowAudioRecord.setSource(mic);
            return mic;
        }

        public boolean drained() {
            return position.get() >= pcm.length;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            if (failCode < 0) {
                return failCode;
            }
            int start = position.get();
            int size = Math.min(sizeInBytes, pcm.length - start);
            if (size <= 0) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return 0;
            }
            System.arraycopy(pcm, start, audioData, offsetInBytes, size);
            position.addAndGet(size);
            return size;
        }
    }
}
