package com.tencent.ai.voice.recognition;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

/**
 * Records 16 kHz mono 16-bit PCM from the microphone on its own thread and hands every read to
 * the listener. A recorder that fails to start, or a failed read, is reported once through
 * onError and ends the recording.
 */
public class AudioRecorder {
    private static final String TAG = "AudioRecorder";
    static final int SAMPLE_RATE = 16000;
    /** 100 ms of audio per read. */
    private static final int READ_SIZE = 3200;

    public interface AudioRecorderListener {
        void onAudioData(byte[] buffer, int bufferSize);

        void onError(int code);
    }

    private AudioRecorderListener listener;
    private volatile boolean running = false;
    private Thread thread;

    public void setListener(AudioRecorderListener listener) {
        this.listener = listener;
    }

    public void start() {
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, TAG);
        thread.start();
    }

    private void record() {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT), READ_SIZE);
        AudioRecord audioRecord = null;
        try {
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                fail(AudioRecord.ERROR);
                return;
            }
            audioRecord.startRecording();
            byte[] buffer = new byte[READ_SIZE];
            while (running) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read < 0) {
                    fail(read);
                    return;
                }
                if (read > 0 && running && listener != null) {
                    listener.onAudioData(buffer, read);
                }
            }
        } finally {
            if (audioRecord != null) {
                if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    audioRecord.stop();
                }
                audioRecord.release();
            }
        }
    }

    private void fail(int code) {
        Log.e(TAG, "recorder error " + code);
        if (running && listener != null) {
            listener.onError(code);
        }
        running = false;
    }

    /**
     * Ends the recording thread and waits until it has released the recorder.
     */
    public void stop() {
        running = false;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        thread = null;
    }
}
