/*
 * Stand-in for the native library tspeex behind com.tencent.vos.jni.VoiceInterface. The original
 * can't be had; this one hands the work on to Debian's libspeex (wideband encoder) and libspeexdsp
 * (the preprocessor's VAD). Audio is 16 kHz little-endian 16-bit mono PCM in 320-sample frames.
 *
 * vadInit(sampleRate, rawPercent, zcrPercent): rawPercent is the speech probability, 0..1, that
 * starts voice (SPEEX_PREPROCESS_SET_PROB_START); zcrPercent is ignored, as speexdsp has no
 * zero-crossing-rate setting.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <speex/speex.h>
#include <speex/speex_preprocess.h>

#define FRAME_SAMPLES 320
#define FRAME_BYTES (FRAME_SAMPLES * 2)

#define VAD_STATUS_ERROR 0
#define VAD_STATUS_OK 1
#define VAD_STATUS_SPEAK 2
#define VAD_STATUS_SILENCE 3

/* Bytes short of a whole frame wait in pending for the next call. */
typedef struct {
    void *state;
    SpeexBits bits;
    unsigned char pending[FRAME_BYTES];
    int pendingBytes;
} Encoder;

typedef struct {
    SpeexPreprocessState *state;
    unsigned char pending[FRAME_BYTES];
    int pendingBytes;
} Vad;

static void toSamples(const unsigned char *bytes, spx_int16_t *samples) {
    for (int i = 0; i < FRAME_SAMPLES; i++) {
        samples[i] = (spx_int16_t) (bytes[2 * i] | (bytes[2 * i + 1] << 8));
    }
}

/*
 * Feeds size bytes to frameFn frame by frame, joining them to the pending bytes, and keeps what is
 * left of a frame. Returns how many frames frameFn accepted as voice (for the VAD) or encoded.
 */
static int forEachFrame(unsigned char *pending, int *pendingBytes, const unsigned char *data, int size,
                        int (*frameFn)(void *, spx_int16_t *), void *ctx) {
    int count = 0;
    spx_int16_t samples[FRAME_SAMPLES];
    while (size > 0) {
        int take = FRAME_BYTES - *pendingBytes < size ? FRAME_BYTES - *pendingBytes : size;
        memcpy(pending + *pendingBytes, data, take);
        *pendingBytes += take;
        data += take;
        size -= take;
        if (*pendingBytes == FRAME_BYTES) {
            toSamples(pending, samples);
            count += frameFn(ctx, samples);
            *pendingBytes = 0;
        }
    }
    return count;
}

static int encodeFrame(void *ctx, spx_int16_t *samples) {
    Encoder *encoder = (Encoder *) ctx;
    speex_encode_int(encoder->state, samples, &encoder->bits);
    return 1;
}

static int vadFrame(void *ctx, spx_int16_t *samples) {
    return speex_preprocess_run(((Vad *) ctx)->state, samples) ? 1 : 0;
}

JNIEXPORT jlong JNICALL Java_com_tencent_vos_jni_VoiceInterface_speexEncodeInit(JNIEnv *env, jobject obj) {
    Encoder *encoder = calloc(1, sizeof(Encoder));
    encoder->state = speex_encoder_init(&speex_wb_mode);
    speex_bits_init(&encoder->bits);
    return (jlong) (intptr_t) encoder;
}

/*
 * Encodes the whole frames in sourceBuffer and writes their bits to codeBuffer. Bits that don't
 * fit there wait for the next call. Returns the number of bytes written.
 */
JNIEXPORT jint JNICALL Java_com_tencent_vos_jni_VoiceInterface_speexEncode(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray sourceBuffer, jint size, jbyteArray codeBuffer) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    jbyte *source = (*env)->GetByteArrayElements(env, sourceBuffer, NULL);
    forEachFrame(encoder->pending, &encoder->pendingBytes, (unsigned char *) source, size, encodeFrame, encoder);
    (*env)->ReleaseByteArrayElements(env, sourceBuffer, source, JNI_ABORT);

    int capacity = (*env)->GetArrayLength(env, codeBuffer);
    int bytes = speex_bits_nbytes(&encoder->bits);
    if (bytes == 0 || bytes > capacity) {
        return 0;
    }
    jbyte *code = (*env)->GetByteArrayElements(env, codeBuffer, NULL);
    bytes = speex_bits_write(&encoder->bits, (char *) code, capacity);
    (*env)->ReleaseByteArrayElements(env, codeBuffer, code, 0);
    speex_bits_reset(&encoder->bits);
    return bytes;
}

JNIEXPORT jint JNICALL Java_com_tencent_vos_jni_VoiceInterface_speexEncodeRelease(JNIEnv *env, jobject obj, jlong handle) {
    Encoder *encoder = (Encoder *) (intptr_t) handle;
    speex_bits_destroy(&encoder->bits);
    speex_encoder_destroy(encoder->state);
    free(encoder);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_tencent_vos_jni_VoiceInterface_vadInit(JNIEnv *env, jobject obj, jint sampleRate,
        jfloat rawPercent, jfloat zcrPercent) {
    Vad *vad = calloc(1, sizeof(Vad));
    vad->state = speex_preprocess_state_init(FRAME_SAMPLES, sampleRate);
    int on = 1;
    int probStart = (int) (rawPercent * 100);
    speex_preprocess_ctl(vad->state, SPEEX_PREPROCESS_SET_VAD, &on);
    speex_preprocess_ctl(vad->state, SPEEX_PREPROCESS_SET_PROB_START, &probStart);
    return (jlong) (intptr_t) vad;
}

JNIEXPORT jint JNICALL Java_com_tencent_vos_jni_VoiceInterface_vadInputData(JNIEnv *env, jobject obj, jlong handle,
        jbyteArray buffer, jint size) {
    Vad *vad = (Vad *) (intptr_t) handle;
    if (vad == NULL) {
        return VAD_STATUS_ERROR;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, buffer, NULL);
    int voiced = forEachFrame(vad->pending, &vad->pendingBytes, (unsigned char *) data, size, vadFrame, vad);
    (*env)->ReleaseByteArrayElements(env, buffer, data, JNI_ABORT);
    return voiced > 0 ? VAD_STATUS_SPEAK : VAD_STATUS_SILENCE;
}

JNIEXPORT jint JNICALL Java_com_tencent_vos_jni_VoiceInterface_vadRelease(JNIEnv *env, jobject obj, jlong handle) {
    Vad *vad = (Vad *) (intptr_t) handle;
    speex_preprocess_state_destroy(vad->state);
    free(vad);
    return VAD_STATUS_OK;
}
