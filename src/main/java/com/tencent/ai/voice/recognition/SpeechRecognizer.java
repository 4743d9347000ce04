/*
 * Runs one speech recognition session at a time through a single shared instance. Recorder audio
 * is held back until a local voice-activity detector hears speech, is Speex-compressed when that
 * is enabled, and is streamed to a remote service as numbered start, continue and end requests.
 * Results, errors, volume and record state reach the listener on the main thread. The public calls
 * post their work to a dedicated looper thread, and recorder and network callbacks become messages
 * on that same thread, so session state changes there in order. A session goes from IDLE to
 * STARTING when the start request is sent, to RECOGNIZING once a reply carries a session id, and
 * back to IDLE through reset(); init() must run first because it creates the worker thread and its
 * handler.
 */
package com.tencent.ai.voice.recognition;

import SmartService.AIVoiceMeta;
import SmartService.AIVoiceRequest;
import SmartService.AIVoiceResponse;
import SmartService.RecoTextInfo;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.ai.voice.CandidateResult;
import com.tencent.ai.voice.Statistics;
import com.tencent.ai.voice.UninitializedException;
import com.tencent.ai.voice.VoiceRecognizer;
import com.tencent.ai.voice.VoiceRecognizerListener;
import com.tencent.ai.voice.VoiceRecognizerResult;
import com.tencent.ai.voice.VoiceRecordState;
import com.tencent.common.wup.IWUPRequestCallBack;
import com.tencent.common.wup.WUPRequestBase;
import com.tencent.common.wup.WUPResponseBase;
import com.tencent.common.wup.WUPTaskProxy;
import com.tencent.vos.jni.VoiceInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Recorder chunks and errors, and network replies and failures, arrive through the two listener
 * interfaces. Each callback only forwards a message to workHandler and does no work itself.
 */
public class SpeechRecognizer implements AudioRecorder.AudioRecorderListener, IWUPRequestCallBack {
    private static String TAG = "SpeechRecognizer";
    /**
     * Created eagerly and returned by getInstance(); the private constructor keeps it the only
     * instance.
     */
    private static SpeechRecognizer instance = new SpeechRecognizer();
    private RecognizerConfig config = new RecognizerConfig();
    private VoiceRecognizerListener listener = null;
    /**
     * Set by init() and cleared by release(). While it is uninitialized, start, stop and cancel
     * throw UninitializedException.
     */
    private int initState = VoiceRecognizer.STATE_UNINTIALIZED;
    /**
     * When true, start() schedules no ON_RECOGNIZE_TIMEOUT, and every request's bUseCloudVad
     * metadata is false.
     */
    private boolean disableCloudVad = false;
    private boolean unusedFlag = false;

    private final int STATE_ERROR = -1;
    /**
     * The values held in sessionState. In IDLE, the worker ignores network replies, audio chunks
     * and timer messages.
     */
    private final int STATE_IDLE = 0;
    private final int STATE_STARTING = 1;
    private final int STATE_RECOGNIZING = 2;

    /**
     * Set once Complete has been reported, by stop() or by a final result. After that, no volume
     * updates or continue packets go out for the session.
     */
    private boolean completeSent = false;
    /**
     * The worker thread reads and writes it; reset() sets it back to IDLE.
     */
    private volatile int sessionState = STATE_IDLE;

    /**
     * Keys are the ids of requests sent and not yet answered, and the value is always 0. A reply
     * whose id is missing is dropped, either because it was already handled or because reset()
     * cleared the map.
     */
    private ConcurrentHashMap<Long, Long> pendingRequests = new ConcurrentHashMap<Long, Long>();
    private String sessionId = null;
    /**
     * Gives each request a new id. It is never reset, so an id from an earlier session cannot
     * match a later one.
     */
    private AtomicLong requestIdGenerator = new AtomicLong(0);
    /**
     * Holds chunks received after speech onset until they are sent. takeAudioData() drains the
     * whole queue into one packet.
     */
    private LinkedBlockingQueue<AudioChunk> audioQueue = new LinkedBlockingQueue<AudioChunk>();

    /**
     * Sent as iEngineType in every request's voice metadata.
     */
    private int engineType = 4;
    private int compressType = COMPRESS_TYPE_SPEEX;
    /**
     * Sequence number and byte offset for the next audio packet, both cleared by reset().
     */
    private int sendOrder = 0;
    private int sendOffset = 0;
    /**
     * Set when an intermediate or final text arrives. Once set, ON_RECOGNIZE_TIMEOUT no longer
     * fails the session.
     */
    private boolean resultReceived = false;

    /**
     * True once the worker thread has created workHandler. init() starts a thread only while this
     * is false, and release() clears it.
     */
    private boolean handlerThreadReady = false;

    /**
     * Native bindings. isLoadSuccess() decides whether the Speex encoder and the VAD are used at
     * all.
     */
    VoiceInterface voiceInterface = new VoiceInterface();
    RecognizerThread recognizerThread = null;
    AudioRecorder audioRecorder = null;
    /**
     * Native handles, 0 when not allocated. start() allocates them and reset() releases them.
     */
    long speexEncoder = 0;
    long vadHandle = 0;
    /**
     * True once the local VAD reports speech, or from the start when the native library did not
     * load. Until then, chunks go to audioBuffer instead of audioQueue.
     */
    boolean vadStarted = false;
    /**
     * Reported as the audio traffic cost with results and errors. init() and start() clear it, but
     * reset() does not.
     */
    long totalBytes = 0;

    final Semaphore sendSemaphore = new Semaphore(1);
    /**
     * The worker thread's looper, kept so that release() can quit it.
     */
    Looper threadLooper;
    /**
     * The latest intermediate text. The final result uses it when the final reply has no result
     * list.
     */
    String partialResult = null;

    /**
     * Worker thread that owns workHandler. init() waits on this object until ready is true, so
     * workHandler exists before init() posts to it.
     */
    class RecognizerThread extends Thread {
        public Looper looper = null;
        public boolean ready = false;

        public void run() {
            ready = false;
            // prepare() must come before myLooper(); the looper is also stored in threadLooper so
            // release() can stop it.
            Looper.prepare();
            looper = Looper.myLooper();

            threadLooper = looper;

            // Bound to this thread's looper, so every worker message and every posted Runnable
            // runs one at a time on this thread.
            workHandler = new Handler(recognizerThread.looper) {

                @Override
                public void handleMessage(Message msg) {
                    Log.d(TAG, " handle message" + msg);
                    switch (msg.what) {
                        // A network failure counts only while a session is active; after a reset
                        // it is dropped.
                        case ON_FAIL: {
                            if (sessionState != STATE_IDLE) {
                                WUPRequestBase req = (WUPRequestBase) msg.obj;
                                handleWupFail(req);
                            }}
                            break;

                        case ON_SUCCESS: {

                            if (sessionState != STATE_IDLE) {
                                WupResult result = (WupResult) msg.obj;
                                handleWupSuccess(result.request, result.response);
                            }}
                            break;

                        case ON_AUDIO_QUEUE_INPUT:
                            {
                                // Handles one recorder chunk at a time, in the order the recorder
                                // delivered them.
                                if (sessionState != STATE_IDLE) {
                                    Log.d(TAG, "ON_AUDIO_QUEUE_INPUT state" + sessionState);
                                    AudioChunk chunk = (AudioChunk) msg.obj;
                                    // Before speech is detected, each chunk is fed to the local
                                    // VAD. VAD_STATUS_SPEAK is the only return that switches
                                    // vadStarted on.
                                    if (vadHandle != 0 && !vadStarted) {
                                        int ret = voiceInterface.vadInputData(vadHandle, chunk.data, chunk.data.length);
                                        if (ret == VoiceInterface.VAD_STATUS_SPEAK) {
                                            vadStarted = true;
                                            // prepend the audio buffered before speech was detected
                                            byte[] vadData = audioBuffer.read();
                                            if (vadData != null && vadData.length > 0) {
                                                // The buffered pre-speech bytes go first, then the
                                                // current chunk. For example, 3200 buffered bytes
                                                // and a 640-byte chunk become one 3840-byte chunk.
                                                byte[] tempData = new byte[chunk.data.length + vadData.length];
                                                System.arraycopy(vadData, 0, tempData, 0, vadData.length);
                                                System.arraycopy(chunk.data, 0, tempData, vadData.length, chunk.data.length);
                                                chunk.data = tempData;
                                            }
                                        }
                                    }
                                    Log.d(TAG, "vad isVadStart " + vadStarted );
                                    // After onset, chunks are queued for sending. Before onset,
                                    // they go into audioBuffer, whose contents are placed ahead of
                                    // the chunk that triggers onset.
                                    if (vadStarted) {
                                        audioQueue.add(chunk);
                                    } else {
                                        audioBuffer.write(chunk.data);
                                    }

                                    Log.d(TAG, "ON_AUDIO_QUEUE_INPUT audioQueue " + audioQueue.size());

                                    // The volume is computed from the chunk, after any onset
                                    // merge, and sent to the main thread as arg1.
                                    if (!completeSent) {
                                        int volume = computeVolume(chunk.data);

                                        Message volMsg = new Message();
                                        volMsg.what = MSG_VOLUME_CHANGED;
                                        volMsg.arg1 = volume;
                                        uiHandler.sendMessage(volMsg);
                                    }

                                    // Audio streams only in RECOGNIZING. While STARTING, chunks
                                    // stay queued until the start reply flushes them.
                                    if(sessionState==STATE_RECOGNIZING && !completeSent && vadStarted) {
                                        Log.d(TAG, " send continuing");
                                        sendContinuePacket();
                                    }
                                }
                                Log.d(TAG, "ON_AUDIO_QUEUE_INPUT");

                            }
                            break;

                        // Sends the listener ERROR_RECORDER_FAIL, not the recorder's own code,
                        // together with the bytes sent so far, then ends the session.
                        case ON_RECORD_EXCEPTION: {
                            if (sessionState != STATE_IDLE) {
                                msg = new Message();
                                msg.what = MSG_GET_ERROR;
                                msg.arg1 = ERROR_RECORDER_FAIL;
                                msg.obj = totalBytes;
                                uiHandler.sendMessage(msg);
                                reset();
                            }
                        }
                        break;

                        // start() schedules this after the recognize timeout, and stop() or the
                        // next start() removes it. If it fires, the session ends with
                        // ERROR_STOP_TIMEOUT.
                        case ON_STOP_TIMEOUT: {
                            if (sessionState != STATE_IDLE) {
                                reset();
                                msg = new Message();
                                msg.what = MSG_GET_ERROR;
                                msg.arg1 = ERROR_STOP_TIMEOUT;
                                msg.obj = totalBytes;
                                uiHandler.sendMessage(msg);
                            }
                        }
                        break;

                        // handleWupSuccess posts this for an error reply or one it cannot read.
                        case ON_RECOGNIZE_FAIL: {
                            if (sessionState != STATE_IDLE) {
                                reset();
                                msg = new Message();
                                msg.what = MSG_GET_ERROR;
                                msg.arg1 = ERROR_RECOGNIZE_FAIL;
                                msg.obj = totalBytes;
                                uiHandler.sendMessage(msg);
                            }
                        }
                        break;

                        // start() schedules this after the connect timeout, only when cloud VAD is
                        // on. It fails the session only if no text has arrived yet.
                        case ON_RECOGNIZE_TIMEOUT: {
                            if (!resultReceived && sessionState != STATE_IDLE) {
                                reset();
                                msg = new Message();
                                msg.what = MSG_GET_ERROR;
                                msg.arg1 = ERROR_RECOGNIZE_TIMEOUT;
                                msg.obj = totalBytes;
                                uiHandler.sendMessage(msg);
                            }
                        }
                        break;

                        default:
                            break;
                    }
                }
            };

            // Set before ready is signalled, so later init() calls skip creating a thread.
            handlerThreadReady = true;

            try {
                // ready is set under the same lock that init() uses. init() then either sees it
                // true or is already waiting when notify() comes; a notify sent before wait()
                // would otherwise be lost.
                synchronized (recognizerThread) {
                    Log.d(TAG, "zhandleThread notify");
                    ready = true;
                    recognizerThread.notify();
                }
            } catch (Exception e) {
                Log.d(TAG, "zhandleThread exception");
            }

            // Runs messages until release() quits threadLooper, then run() returns and the thread
            // ends.
            Looper.loop();

            Log.d(TAG, "looper exit");
        }
    }

    Handler workHandler = null;

    /**
     * Delivers listener callbacks on the main thread. If the listener is null at delivery time,
     * the event is dropped.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GET_RESULT:
                    if (null != listener) {
                        listener.onGetResult((VoiceRecognizerResult) msg.obj);
                    }
                    break;

                case MSG_GET_ERROR:
                    if (null != listener) {
                        Statistics statistics = new Statistics();
                        // Messages with no byte count in obj report 0, for example the
                        // canceled-request and no-voice errors.
                        statistics.audioTrafficCost = msg.obj == null ? 0 : ((Long) msg.obj).longValue();
                        listener.onGetError(msg.arg1, statistics);
                    }
                    break;

                case MSG_GET_RECORD_STATE:
                    if (null != listener) {
                        listener.onGetVoiceRecordState((VoiceRecordState) msg.obj);
                    }
                    break;

                case MSG_VOLUME_CHANGED:
                    if (null != listener) {
                        listener.onVolumeChanged(msg.arg1);
                    }
                    break;

                case MSG_GET_INTERMEDIATE_RESULT:
                    if (null != listener) {
                        listener.onGetIntermediateResult((String) msg.obj);
                    }

                default:
                    break;
            }
        }
    };

    /**
     * Message codes for workHandler. The MSG_ codes below are for uiHandler, and the two sets use
     * different numbers.
     */
    private static final int ON_SUCCESS = 2;
    private static final int ON_FAIL = 1;
    private static final int ON_RECORD_EXCEPTION = 9;
    private static final int ON_RECOGNIZE_FAIL = 12;
    private static final int ON_AUDIO_QUEUE_INPUT = 8;
    private static final int ON_RECOGNIZE_TIMEOUT = 10;
    private static final int ON_STOP_TIMEOUT = 11;

    private static final int MSG_GET_RESULT = 3;
    private static final int MSG_GET_RECORD_STATE = 4;
    private static final int MSG_VOLUME_CHANGED = 5;
    private static final int MSG_GET_ERROR = 6;
    private static final int MSG_GET_INTERMEDIATE_RESULT = 7;

    /**
     * Codes passed to listener.onGetError as the error argument.
     */
    private static final int ERROR_NETWORK_FAIL = -1;
    private static final int ERROR_RECOGNIZE_FAIL = -2;
    private static final int ERROR_RECOGNIZE_TIMEOUT = -3;
    private static final int ERROR_RECORDER_FAIL = -4;
    private static final int ERROR_STOP_TIMEOUT = -5;
    private static final int ERROR_VAD_NO_VOICE = -6;
    private static final int ERROR_CANCELED_NEW_REQ = -7;

    /**
     * Sent as iCompressType. With SPEEX, takeAudioData() also encodes the audio before it is sent.
     */
    private static final int COMPRESS_TYPE_NONE = 1;
    private static final int COMPRESS_TYPE_SPEEX = 4;

    /**
     * Request types. START carries no audio and gets back the session id, CONTINUE streams audio,
     * and END carries the remaining audio, with its reply treated as final.
     */
    private static final int REQ_TYPE_START = 1;
    private static final int REQ_TYPE_CONTINUE = 2;
    private static final int REQ_TYPE_END = 3;

    /**
     * Holds a request and its reply together, so one message can carry both to the worker thread.
     */
    class WupResult {
        public WUPRequestBase request;
        public WUPResponseBase response;
    }

    private SpeechRecognizer() {
    }

    /**
     * Returns -1 and changes nothing if any argument is null or empty; otherwise returns 0. On the
     * first call, or after release(), it starts the worker thread and blocks until workHandler
     * exists. Because it is synchronized, it cannot interleave with the release() teardown, which
     * checks initState under the same lock.
     */
    public synchronized int init(String serverUrl, String sessionKey, String userId, String userToken, VoiceRecognizerListener listener) {
        if (TextUtils.isEmpty(serverUrl) || TextUtils.isEmpty(sessionKey) || TextUtils.isEmpty(userId) || TextUtils.isEmpty(userToken)) {
            return -1;
        }

        config.setServerUrl(serverUrl);
        config.setSessionKey(sessionKey);
        config.setUserId(userId);
        config.setUserToken(userToken);
        totalBytes = 0;

        if (!handlerThreadReady) {
            recognizerThread = new RecognizerThread();
            recognizerThread.ready = false;
            recognizerThread.start();

            try {
                synchronized (recognizerThread) {
                    // If the thread has already set ready, its notify() has come and gone, so
                    // waiting now would block forever.
                    if (!recognizerThread.ready) {
                        recognizerThread.wait();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // A session may still be running on the worker thread, so it is reset there.
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                reset();
            }
        });
        // Set after the reset is posted, so a session call made right after init() is queued
        // behind that reset.
        initState = VoiceRecognizer.STATE_INTIALIZED;

        this.listener = listener;

        return 0;
    }

    public int getState() {
        return initState;
    }

    public void setRetryCount(int retryCount) {
        config.setRetryCount(retryCount);
    }

    /**
     * Takes effect at the next start(). A start() without the native library forces NONE, and the
     * value stays NONE until this is called again.
     */
    public void setCompressEnabled(boolean enable) {
        if (enable) {
            compressType = COMPRESS_TYPE_SPEEX;
        } else {
            compressType = COMPRESS_TYPE_NONE;
        }
    }

    public void setConnectTimeout(int timeout) {
        config.setConnectTimeout(timeout);
    }

    public void setDisableCloudVad(boolean disable) {
        this.disableCloudVad = disable;
    }

    public void setListener(VoiceRecognizerListener listener) {
        this.listener = listener;
    }

    /**
     * Throws before posting anything if init() has not run. The session is set up on the worker
     * thread, but the timers are managed here on the caller's thread.
     */
    public void start() throws UninitializedException {
        if (initState == VoiceRecognizer.STATE_UNINTIALIZED) {
            throw new UninitializedException("VoiceRecognizer must be initialized");
        }
        workHandler.post(new Runnable() {

            @Override
            public void run() {
                // A running session is replaced: the listener first gets ERROR_CANCELED_NEW_REQ,
                // then the old session is reset.
                if (sessionState != STATE_IDLE) {
                    Message msg = new Message();
                    msg.what = MSG_GET_ERROR;
                    msg.arg1 = ERROR_CANCELED_NEW_REQ;
                    uiHandler.sendMessage(msg);
                }

                reset();
                totalBytes = 0;

                // Set before the recorder starts, so chunks that arrive later are not ignored as
                // IDLE.
                sessionState = STATE_STARTING;
                Log.d(TAG, "start");

                audioRecorder = new AudioRecorder();
                audioRecorder.setListener(SpeechRecognizer.this);
                audioRecorder.start();

                // Without the native library there is no encoder and no VAD. Audio is then sent
                // raw and counts as speech from the first chunk.
                if (!voiceInterface.isLoadSuccess()) {
                    compressType = COMPRESS_TYPE_NONE;
                }

                if (compressType != COMPRESS_TYPE_NONE) {
                    speexEncoder = voiceInterface.speexEncodeInit();
                }

                if(voiceInterface.isLoadSuccess()) {
                    vadHandle = voiceInterface.vadInit(AudioRecorder.SAMPLE_RATE, 0.8f, 500.0f);
                    vadStarted = false;
                } else {
                    vadStarted = true;
                }
                // Clears pre-speech audio left over from an earlier session.
                audioBuffer.reset();

                // The start packet carries no audio; its reply supplies the session id that
                // continue packets need.
                sendStartPacket();

                Message msg = new Message();
                msg.what = MSG_GET_RECORD_STATE;
                msg.obj = VoiceRecordState.Start;
                uiHandler.sendMessage(msg);
            }
        });

        // Timers left from an earlier start() are removed before new ones are scheduled, so they
        // cannot end this session early.
        if (workHandler.hasMessages(ON_RECOGNIZE_TIMEOUT)) {
            Log.d(TAG, " has message ON_RECOGNIZE_TIMEOUT ");
            workHandler.removeMessages(ON_RECOGNIZE_TIMEOUT);
            Log.d(TAG, " remove ON_RECOGNIZE_TIMEOUT ");
        }

        if (workHandler.hasMessages(ON_STOP_TIMEOUT)) {
            Log.d(TAG, " has message ON_STOP_TIMEOUT ");
            workHandler.removeMessages(ON_STOP_TIMEOUT);
            Log.d(TAG, " remove ON_STOP_TIMEOUT ");
        }

        // ON_RECOGNIZE_TIMEOUT is scheduled after the connect timeout, and only when cloud VAD is
        // on. ON_STOP_TIMEOUT always follows after the recognize timeout and fires unless stop()
        // removes it first.
        if (!disableCloudVad) {
            Message msg = new Message();
            msg.what = ON_RECOGNIZE_TIMEOUT;
            workHandler.sendMessageDelayed(msg, config.getConnectTimeout());
        }

        Message msg = new Message();
        msg.what = ON_STOP_TIMEOUT;
        workHandler.sendMessageDelayed(msg, config.getRecognizeTimeout());
        Log.d(TAG, " add ON_STOP_TIMEOUT ");
    }

    /**
     * On the worker thread, does nothing when no session is active. Otherwise the listener gets
     * Canceling, then the reset runs, then Canceled; no result or error follows.
     */
    public void cancel() throws UninitializedException {
        if (initState == VoiceRecognizer.STATE_UNINTIALIZED) {
            throw new UninitializedException("VoiceRecognizer must be initialized");
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "cancel");
                if (sessionState != STATE_IDLE) {
                    Message msg = new Message();
                    msg.what = MSG_GET_RECORD_STATE;
                    msg.obj = VoiceRecordState.Canceling;
                    uiHandler.sendMessage(msg);

                    reset();

                    msg = new Message();
                    msg.what = MSG_GET_RECORD_STATE;
                    msg.obj = VoiceRecordState.Canceled;
                    uiHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * Stops recording and asks for the final result, which arrives later through handleWupSuccess
     * once audio has been sent.
     */
    public void stop() throws UninitializedException {

        if (initState == VoiceRecognizer.STATE_UNINTIALIZED) {
            throw new UninitializedException("VoiceRecognizer must be initialized");
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // The recorder is stopped even when no session is active.
                if (audioRecorder != null) {
                    audioRecorder.stop();
                }

                // Both timers are removed here, so after stop() only a reply or a network failure
                // can end the session.
                if (workHandler.hasMessages(ON_RECOGNIZE_TIMEOUT)) {
                    Log.d(TAG, " has message ON_RECOGNIZE_TIMEOUT ");
                    workHandler.removeMessages(ON_RECOGNIZE_TIMEOUT);
                    Log.d(TAG, " remove ON_RECOGNIZE_TIMEOUT ");
                }

                if (workHandler.hasMessages(ON_STOP_TIMEOUT)) {
                    Log.d(TAG, " has message ON_STOP_TIMEOUT ");
                    workHandler.removeMessages(ON_STOP_TIMEOUT);
                    Log.d(TAG, " remove ON_STOP_TIMEOUT ");
                }


                if (sessionState != STATE_IDLE) {

                    // Complete is reported at most once per session, whether stop() or a final
                    // result reports it first.
                    if (!completeSent) {
                        Message msg = new Message();
                        msg.what = MSG_GET_RECORD_STATE;
                        msg.obj = VoiceRecordState.Complete;
                        uiHandler.sendMessage(msg);

                        completeSent = true;
                    }

                    // totalBytes counts audio bytes placed in requests, and the start packet adds
                    // 0. So a value of 0 means no audio was ever sent. Speech still queued for the
                    // start reply goes in the end packet that the reply sends. Otherwise no end
                    // packet goes out, and the session finishes here.
                    if (totalBytes > 0) {
                        sendEndPacket();
                    } else if (!audioQueue.isEmpty()) {
                        Log.d(TAG, "end packet waits for the start reply");
                    } else {
                        if (voiceInterface.isLoadSuccess() && !vadStarted) {    //vad not found point
                            // With the VAD available but no speech detected, the session ends with
                            // ERROR_VAD_NO_VOICE and no result.
                            Message msg = new Message();
                            msg.what = MSG_GET_ERROR;
                            msg.arg1 = ERROR_VAD_NO_VOICE;
                            uiHandler.sendMessage(msg);

                            sessionState = STATE_IDLE;
                            reset();
                        } else {
                            // Otherwise, nothing was sent and nothing is waiting, so the listener
                            // gets an empty text result with zero traffic.
                            Message msg = new Message();
                            msg.what = MSG_GET_RESULT;
                            VoiceRecognizerResult sendResult = new VoiceRecognizerResult();
                            sendResult.result = "";
                            sendResult.statistics = new Statistics();
                            sendResult.statistics.audioTrafficCost = 0;
                            msg.obj = sendResult;
                            uiHandler.sendMessage(msg);

                            sessionState = STATE_IDLE;
                            reset();
                        }
                    }
                }
            }
        });
    }

    public void release() {
        if (initState == VoiceRecognizer.STATE_UNINTIALIZED) {
            return;
        }

        // initState is cleared at once on the caller's thread, so start, stop and cancel throw
        // from now on. The looper quits only after messages already queued have run, and not at
        // all when init() has been called again since, as init() then reuses this thread.
        initState = VoiceRecognizer.STATE_UNINTIALIZED;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Holding the same lock as init() means the initState check and the teardown
                // cannot interleave with a concurrent init().
                synchronized (SpeechRecognizer.this) {
                    if (initState != VoiceRecognizer.STATE_UNINTIALIZED) {
                        return;
                    }
                    reset();

                    // Quitting the looper lets run() return. Clearing handlerThreadReady makes the
                    // next init() create a new thread.
                    if (null != threadLooper) {
                        threadLooper.quit();
                        handlerThreadReady = false;

                        recognizerThread = null;
                        threadLooper = null;
                    }

                    listener = null;
                }
            }
        });
    }

    /**
     * Runs on the worker thread. A failure for a still-pending request ends the session with
     * ERROR_NETWORK_FAIL; a failure for a request already answered or reset is ignored.
     */
    public void handleWupFail(WUPRequestBase request) {
        Log.d(TAG, "onWUPTaskFail ");
        RequestContext rContext = (RequestContext) request.getBindObject();
        if (null == rContext) {
            return;
        }

        if (pendingRequests.containsKey(rContext.id)) {
            Log.d(TAG, "onWUPTaskFail " + rContext.id);
            pendingRequests.remove(rContext.id);
            Message msg = new Message();
            msg.what = MSG_GET_ERROR;
            msg.arg1 = ERROR_NETWORK_FAIL;
            msg.obj = totalBytes;
            uiHandler.sendMessage(msg);

            reset();
        }
    }

    /**
     * Runs on the worker thread once per reply. Each id is removed before the reply is handled, so
     * a reply is processed at most once. A nonzero outer code, a body that is not an
     * AIVoiceResponse, or a nonzero sRet.iRet fails the session; any other reply is handled by
     * sessionState.
     */
    public void handleWupSuccess(WUPRequestBase request, WUPResponseBase response) {
        Log.d(TAG, "onWUPTaskSuccess");
        RequestContext rContext = (RequestContext) request.getBindObject();
        try {
            if (null == rContext) {
                return;
            }

            if (pendingRequests.containsKey(rContext.id)) {
                pendingRequests.remove(rContext.id);
                int ret = (Integer) response.get("");

                Log.d(TAG, "server ret code " + ret);
                Object rspObj = response.get("rsp");
                Log.d(TAG, "rspObj " + rspObj + "  instanceof " + (rspObj instanceof AIVoiceResponse));

                if (ret == 0 && rspObj instanceof AIVoiceResponse) {
                    AIVoiceResponse rsp = (AIVoiceResponse) rspObj;
                    Log.d(TAG, "rsp sessionId=" + rsp.strSessionId + " iResultSeq " + rsp.iResultSeq);
                    Log.d(TAG, "rsp ret=" + (rsp.sRet == null ? null : rsp.sRet.iRet + " " + rsp.sRet.strMsg));

                    // The failure is posted rather than handled inline. It runs after this reply,
                    // and its IDLE check drops it if the session has ended in the meantime.
                    if (rsp.sRet != null && rsp.sRet.iRet != 0) {
                        Message msg = new Message();
                        msg.what = ON_RECOGNIZE_FAIL;
                        msg.arg1 = ERROR_RECOGNIZE_FAIL;
                        workHandler.sendMessage(msg);

                    } else {
                        switch (sessionState) {
                            case STATE_STARTING:
                                Log.d(TAG, "STATE_STARTING");
                                // The first reply carrying a session id moves the session to
                                // RECOGNIZING. Continue packets need that id, so audio queued so
                                // far is flushed now, in the end packet when stop() has
                                // come first. A reply without an id makes the start request be
                                // sent again.
                                if (!TextUtils.isEmpty(rsp.strSessionId)) {
                                    sessionState = STATE_RECOGNIZING;

                                    sessionId = rsp.strSessionId;
                                    Log.d(TAG, " new session id " + sessionId);

                                    if (completeSent) {
                                        sendEndPacket();
                                    } else if (vadStarted) {
                                        sendContinuePacket();
                                    }
                                } else {
                                    Log.e(TAG, "send start packet twice");
                                    sendStartPacket();
                                }
                                break;

                            case STATE_RECOGNIZING:
                                Log.d(TAG,
                                        "STATE_RECOGNIZING bFinalResult:"
                                                + rsp.bFinalResult
                                                + " tag:" + rContext.end);

                                if (!TextUtils.isEmpty(rsp.strSessionId)) {
                                    // A reply that is not flagged final and does not answer the
                                    // end packet is intermediate. Its first non-empty text is
                                    // forwarded, and queued audio goes out next unless stop() has
                                    // already run.
                                    if (!rsp.bFinalResult
                                            && !rContext.end) {
                                        if (null != rsp.vecResult
                                                && rsp.vecResult.size() > 0
                                                && rsp.vecResult.get(0).length() != 0) {
                                            Message partialMsg = new Message();
                                            partialMsg.what = MSG_GET_INTERMEDIATE_RESULT;
                                            partialMsg.obj = rsp.vecResult.get(0);
                                            partialResult = rsp.vecResult.get(0);
                                            uiHandler.sendMessage(partialMsg);
                                            resultReceived = true;
                                        }

                                        // Each intermediate reply also sends the next continue
                                        // packet, so audio moves on replies as well as on new
                                        // chunks. If the queue is empty, no packet goes out.
                                        if (!completeSent) {
                                            sendContinuePacket();
                                        }

                                    } else {
                                        // Either a final flag or the reply to the end packet
                                        // finishes the session. The text is the first entry of
                                        // vecResult if there is one, else the last intermediate
                                        // text, else the empty string.
                                        resultReceived = true;
                                        if (!completeSent) {
                                            Message msg = new Message();
                                            msg.what = MSG_GET_RECORD_STATE;
                                            msg.obj = VoiceRecordState.Complete;
                                            uiHandler.sendMessage(msg);
                                            completeSent = true;
                                        }

                                        String resultString = partialResult == null ? "" : partialResult;

                                        if (null != rsp.vecResult
                                                && rsp.vecResult.size() != 0) {
                                            resultString = rsp.vecResult.get(0);
                                        } else {
                                            Log.d(TAG, "vecResult is empty");
                                        }

                                        Log.d(TAG, "final result " + resultString);

                                        VoiceRecognizerResult result = new VoiceRecognizerResult();
                                        result.result = resultString;
                                        result.statistics = new Statistics();
                                        result.statistics.audioTrafficCost = totalBytes;

                                        if (null != rsp.vRecoTextInfos) {
                                            for (RecoTextInfo info : rsp.vRecoTextInfos) {
                                                CandidateResult candidateResult = new CandidateResult();
                                                // A candidate's confidence is the sum of its two
                                                // weights. For example, -3.5 and -1.25 give -4.75.
                                                candidateResult.confidence = info.dAcousticWeight + info.dGraphWeight;
                                                candidateResult.result = info.sText;
                                                result.candidateResultList.add(candidateResult);
                                            }
                                        }

                                        Message msg = new Message();
                                        msg.what = MSG_GET_RESULT;
                                        msg.obj = result;
                                        uiHandler.sendMessage(msg);

                                        // reset() clears pendingRequests, so replies to this
                                        // session's requests that are still in flight are dropped.
                                        sessionState = STATE_IDLE;
                                        reset();
                                    }
                                }

                                break;
                        }
                    }

                } else {
                    Message msg = new Message();
                    msg.what = ON_RECOGNIZE_FAIL;
                    msg.arg1 = ERROR_RECOGNIZE_FAIL;
                    workHandler.sendMessage(msg);
                }


            }
        } catch (Exception e) {
            Log.d(TAG, "printStackTrace");
            e.printStackTrace();
            // A reply that cannot be read, such as one without a return code, fails the session
            // like an error reply.
            Message msg = new Message();
            msg.what = ON_RECOGNIZE_FAIL;
            msg.arg1 = ERROR_RECOGNIZE_FAIL;
            workHandler.sendMessage(msg);
        }
    }

    /**
     * Builds a start request with empty audio and order and offset 0, so it adds nothing to
     * totalBytes.
     */
    private void sendStartPacket() {
        AIVoiceRequest req = buildStartRequest();
        RequestContext rContext = new RequestContext();
        rContext.id = requestIdGenerator.incrementAndGet();
        Log.d(TAG, "send start");
        sendRequest(req, rContext);
    }

    /**
     * Drains every queued chunk, joins them in arrival order, and returns the raw PCM or its Speex
     * encoding. With Speex selected but no encoder, it returns null, which callers treat as empty.
     * Only the worker thread adds to or takes from the queue, so size() and take() cannot race and
     * take() never blocks.
     */
    private byte[] takeAudioData() {
        List<AudioChunk> chunks = new ArrayList<AudioChunk>();
        int totalSize = 0;
        Log.d(TAG, " audioQueue.size() " + audioQueue.size());
        while (audioQueue.size() > 0) {
            try {
                AudioChunk chunk = audioQueue.take();
                chunks.add(chunk);
                totalSize += chunk.data.length;
            } catch (InterruptedException e) {
            }
        }
        Log.d(TAG, " audioData.length() " + totalSize);
        byte[] audioData = new byte[totalSize];

        int offset = 0, size = chunks.size();
        for (int i = 0; i < size; i++) {
            System.arraycopy(chunks.get(i).data, 0, audioData, offset,
                    chunks.get(i).data.length);
            offset += chunks.get(i).data.length;
        }

        byte[] realAudioData = null;
        if(compressType == COMPRESS_TYPE_NONE) {
            realAudioData = audioData;
        } else if(speexEncoder != 0) {
            // The output buffer is the same size as the input, and the encoder's return value is
            // used as the encoded length. For example, 6400 PCM bytes that encode to 900 give a
            // 900-byte array.
            byte speex_encode_data[] = new byte[audioData.length];
            int ret = voiceInterface.speexEncode(speexEncoder, audioData, audioData.length, speex_encode_data);
            realAudioData = new byte[ret];
            System.arraycopy(speex_encode_data, 0, realAudioData, 0, ret);
        }

        return realAudioData;
    }

    private void sendContinuePacket() {
        byte[] audioData = takeAudioData();

        if (audioData != null && audioData.length > 0) {
            // The packet is built with the current order and offset, and then both advance.
            // Offsets count sent bytes after encoding: after packets of 900 and 850 bytes, the
            // order is 2 and the next offset is 1750.
            AIVoiceRequest req = buildContinueRequest(audioData, sendOrder, sendOffset);

            Log.d(TAG, " mSendOrder " + sendOrder + " mSendOffset " + sendOffset + " packet " + audioData.length);

            sendOrder++;
            sendOffset += audioData.length;
            RequestContext rContext = new RequestContext();
            rContext.id = requestIdGenerator.incrementAndGet();
            sendRequest(req, rContext);
        } else {
            Log.d(TAG, " sssss " + audioData);
        }
    }

    /**
     * Always sends an end request, with empty audio if nothing is queued. In that case the order
     * still advances but the offset does not. The request is marked end, so its reply is treated
     * as final.
     */
    private void sendEndPacket() {
        AIVoiceRequest req;
        byte[] audioData = takeAudioData();
        if (audioData != null && audioData.length > 0) {
            req = buildEndRequest(audioData, sendOrder, sendOffset);
            Log.d(TAG, " end mSendOrder " + sendOrder + " mSendOffset " + sendOffset + " this " + audioData.length);

            sendOrder++;
            sendOffset += audioData.length;
        } else {
            req = buildEndRequest(new byte[0], sendOrder, sendOffset);
            Log.d(TAG, " end mSendOrder " + sendOrder + " mSendOffset " + sendOffset);

            sendOrder++;
        }
        RequestContext rContext = new RequestContext();
        rContext.id = requestIdGenerator.incrementAndGet();
        rContext.end = true;
        sendRequest(req, rContext);
    }

    /**
     * Holds audio received before speech onset. start() resets it, and onset reads it out ahead of
     * the chunk that triggered onset.
     */
    private AudioRingBuffer audioBuffer = new AudioRingBuffer(12800);

    /**
     * Ends any session: stops the recorder, forgets pending requests so late replies are dropped,
     * clears counters and flags, releases the native handles and empties the queue. Timers stay
     * queued, but their handlers ignore them once the state is IDLE.
     */
    private void reset() {
        Log.d(TAG, "clear all");

        if (null != audioRecorder) {
            audioRecorder.stop();
        }

        pendingRequests.clear();
        sendOrder = 0;
        sendOffset = 0;
        sessionId = null;
        partialResult = null;

        sessionState = STATE_IDLE;
        resultReceived = false;
        completeSent = false;

        if(speexEncoder != 0) {
            if(voiceInterface.isLoadSuccess()) {
                Log.d(TAG, "TSpeex_EncodeRelease " + speexEncoder );
                voiceInterface.speexEncodeRelease(speexEncoder);
            }

            speexEncoder = 0;
        }

        if(vadHandle!=0) {
            if(voiceInterface.isLoadSuccess()) {
                Log.d(TAG, "vad  release" );
                voiceInterface.vadRelease(vadHandle);
                vadHandle = 0;
            }
        }

        audioQueue.clear();
    }

    public static SpeechRecognizer getInstance() {
        return instance;
    }

    private AIVoiceRequest buildStartRequest() {
        return buildRequest(sessionId, new byte[0], REQ_TYPE_START, 0, 0);
    }

    private AIVoiceRequest buildEndRequest(byte[] data, int serial, int offset) {
        return buildRequest(sessionId, data, REQ_TYPE_END, serial, offset);
    }

    private AIVoiceRequest buildContinueRequest(byte[] data, int serial, int offset) {
        return buildRequest(sessionId, data, REQ_TYPE_CONTINUE, serial, offset);
    }

    /**
     * Fills each request with credentials from config and the current metadata. It adds the audio
     * length to totalBytes when the request is built, so the bytes count whether or not sending
     * succeeds.
     */
    private AIVoiceRequest buildRequest(String sessionId, byte[] data, int reqType, int order, int offset) {
        AIVoiceRequest req = new AIVoiceRequest();
        req.strGUID = config.getUserId();
        req.strQUA = config.getUserToken();
        req.sVoiceMeta = new AIVoiceMeta();
        req.sVoiceMeta.iSampleRate = AudioRecorder.SAMPLE_RATE;
        req.sVoiceMeta.iEngineType = engineType;
        req.sVoiceMeta.iCompressType = compressType;
        req.sVoiceMeta.strSessionId = sessionId;
        req.sVoiceMeta.iOffset = offset;
        req.sVoiceMeta.iReqType = reqType;
        req.sVoiceMeta.iAsrDomain = config.getRetryCount();
        req.sVoiceMeta.bUseCloudVad = !disableCloudVad;

        req.strAppAccessToken = config.getSessionKey();
        req.strAppKey = config.getServerUrl();
        req.sVoiceMeta.iLangType = 0;

        req.iReqType = reqType;
        req.strSessionId = sessionId;
        req.vecVoiceData = data;
        totalBytes += (data == null ? 0 : data.length);
        req.iOrder = order;
        return req;
    }

    /**
     * Registers the id as pending before handing the request to the proxy, so even an immediate
     * reply finds it. If send returns false, that is only logged and the id stays pending.
     */
    public void sendRequest(AIVoiceRequest request, RequestContext rContext) {

        pendingRequests.put(rContext.id, 0L);

        WUPRequestBase base = new WUPRequestBase("DobbyAIProxy", "convertVoice2Text", this);
        base.put("req", request);
        base.setBindObject(rContext);

        if (WUPTaskProxy.send(base)) {
            Log.d(TAG, "send success");
        } else {
            Log.d(TAG, "send failed");
        }
    }

    public void setLogLevel(int level) {
        config.setLogLevel(level);
    }


    /**
     * A log level of 1 selects the linear mapping, and any other value selects the decibel
     * mapping. Both return a volume from 0 to 32.
     */
    private int computeVolume(byte[] audioData) {
        if (config.getLogLevel() == 1) {
            return computeVolumeLinear(audioData);
        } else {
            return computeVolumeDb(audioData);
        }
    }
    /**
     * Reads the bytes as 16-bit little-endian samples. The volume is nonzero only when mean energy
     * is at least 45 dB, mean magnitude at least 200, and the zero-crossing ratio between 0.001
     * and 0.8; in that case 45 to 84 dB maps linearly onto 0 to 32. For example, 65 dB gives (65 −
     * 45) · 32 / 39 ≈ 16.4, truncated to 16.
     */
    private int computeVolumeDb(byte[] audioData) {
        double ave = 0.0;

        int volume = 0;

        int min_val = 45;
        int noise_threshold = 200;// 噪音阈值
        double noise_ratio = 0.001d;// 过零率下限
        double voice_ratio = 0.8d;// 过零率上限
        double ave_db = min_val;
        double ave_mag = 0.0d;
        double voice_data = 0;

        int zeroCrossings = 0;
        double zero_cross_ratio = 0d;

        int max_val = 84;
        double max_output_value = 32d;

        int len = audioData.length;
        int sampleCount = len >> 1;

        short[] samples = new short[sampleCount];
        for (int i = 0; i < len; i += 2) {
            int sample = ((audioData[i + 1] & 0xff) << 8)
                    | (audioData[i] & 0xff);
            samples[i / 2] = (short) sample;
        }

        double energy = 0.0;
        double magnitude = 0.0;
        for (int i = 0; i < sampleCount; i++) {
            energy += samples[i] * samples[i];
            magnitude += Math.abs(samples[i]);

            // A crossing counts only when neighbouring samples have strictly opposite signs, so a
            // zero sample between them does not count. The product of two shorts always fits in an
            // int.
            if (i != sampleCount - 1
                    && samples[i] * samples[i + 1] < 0)
                zeroCrossings++;
        }

        // For an empty chunk these averages are NaN, every comparison below fails, and the volume
        // is 0.
        ave = energy / sampleCount;

        ave_mag = magnitude / sampleCount;
        zero_cross_ratio = zeroCrossings / (double) sampleCount;

        if ((ave_db = 10 * Math.log10(ave)) >= min_val
                && ave_mag >= noise_threshold
                && zero_cross_ratio >= noise_ratio
                && zero_cross_ratio <= voice_ratio) {
            if (ave_db >= max_val) {
                voice_data = max_val - min_val;
            } else {
                voice_data = ave_db - min_val;
            }
        } else {
            voice_data = 0;
        }

        volume = (int) (voice_data * max_output_value / (max_val - min_val));

        return volume;
    }

    /**
     * Decodes samples the same way as computeVolumeDb and builds the mean absolute value from
     * per-sample fractions. An empty chunk leaves the mean at 0, which gives a volume of 0.
     */
    private int computeVolumeLinear(byte[] audioData) {
        double absolute_av = 0.0;
        double voice_a = 0.0;
        int volume = 0;

        int min_val = 30;
        double max_range = 16383.0;
        double scale_range = 12767.0;
        int max_output_val = 32;

        int len = audioData.length;
        int sampleCount = len >> 1;

        short[] samples = new short[sampleCount];
        for (int i = 0; i < len; i += 2) {
            int sample = ((audioData[i + 1] & 0xff) << 8)
                    | (audioData[i] & 0xff);
            samples[i / 2] = (short) sample;
        }

        for (int i = 0; i < sampleCount; i++) {
            absolute_av += Math.abs(samples[i]) / (double) sampleCount;
        }

        // This takes the mean absolute sample. Below 30 the result is 0 and from 12767 up it is 32;
        // otherwise it scales linearly against 12767. For example, a mean of 6000 gives (6000 −
        // 30) / 12737 · 32 ≈ 14.99, truncated to 14.
        if (absolute_av < min_val) {
            voice_a = 0;
        } else if (absolute_av > max_range) {
            voice_a = max_output_val;
        } else {
            voice_a = (absolute_av - min_val) / (scale_range - min_val)
                    * max_output_val;
        }

        volume = (int) Math.min(voice_a, max_output_val);

        return volume;
    }



    /**
     * Forwards the reply to the worker thread instead of handling it here, so reply handling runs
     * in order with all other session work.
     */
    public void onWUPTaskSuccess(WUPRequestBase request, WUPResponseBase response) {
        Message msg = new Message();
        msg.what = ON_SUCCESS;
        WupResult result = new WupResult();
        result.request = request;
        result.response = response;
        msg.obj = result;
        workHandler.sendMessage(msg);
    }

    public void onWUPTaskFail(WUPRequestBase request) {

        Message msg = new Message();
        msg.what = ON_FAIL;
        msg.obj = request;
        workHandler.sendMessage(msg);
    }

    /**
     * The recorder's code travels in obj, but ON_RECORD_EXCEPTION overwrites it and reports
     * ERROR_RECORDER_FAIL instead.
     */
    @Override
    public void onError(int code) {
        Message msg = new Message();
        msg.what = ON_RECORD_EXCEPTION;
        msg.obj = code;
        workHandler.sendMessage(msg);
    }

    /**
     * Copies the first bufferSize bytes into a new array owned by the chunk, so later changes to
     * buffer do not affect queued audio. A null buffer is skipped.
     */
    @Override
    public void onAudioData(byte[] buffer, int bufferSize) {
        Log.d(TAG, "buffer len " + (buffer == null ? 0 : buffer.length) + " bufferSize:" + bufferSize);

        if (buffer != null) {
            byte[] pcmBuffer = new byte[bufferSize];
            System.arraycopy(buffer, 0, pcmBuffer, 0, bufferSize);

            AudioChunk chunk = new AudioChunk();
            chunk.data = pcmBuffer;

            Message msg = new Message();
            msg.what = ON_AUDIO_QUEUE_INPUT;
            msg.obj = chunk;
            workHandler.sendMessage(msg);
        }
    }
}
