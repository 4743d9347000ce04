/*
 * Wraps native Speex encoding and voice activity detection calls, loading the "tspeex" library
 * once when the class initializes. Each init call returns a handle that the matching encode or
 * input call and release call take.
 */
package com.tencent.vos.jni;

import android.text.TextUtils;
import android.util.Log;

public class VoiceInterface {
	private static String TAG = "SpeexInterface";

	public static final int VAD_STATUS_ERROR = 0;
	public static final int VAD_STATUS_OK = 1;
	public static final int VAD_STATUS_SPEAK = 2;
	public static final int VAD_STATUS_SILENCE = 3;

	public native long speexEncodeInit();
    public native int speexEncode(long handle, byte[] sourceBuffer, int size, byte[] codeBuffer);
	public native int speexEncodeRelease(long handle);
	public native long   vadInit(int sampleRate, float rawPercent, float zcrPercent);
	public native int vadInputData(long handle, byte[] buffer, int size);
	public native int vadRelease(long handle);

    /**
     * Set only after System.loadLibrary returns without throwing; stays false for an empty name or
     * a failed load.
     */
    private static boolean isLoaded = false;

    public static void loadLibraryCatched(final String libName) {
        try {
            if (!TextUtils.isEmpty(libName)) {
            	System.loadLibrary(libName);

                isLoaded = true;
            }
        } catch (UnsatisfiedLinkError e) {
            Log.d(TAG, "LibraryUtils load error=" + e.getMessage());
            e.printStackTrace();
        } catch (Exception e) {
            Log.d(TAG, "LibraryUtils load error=" + e.getMessage());
            e.printStackTrace();
        }

    }

    static {
        loadLibraryCatched("tspeex");
    }

    public static boolean isLoadSuccess(){
        return isLoaded;
    }
}
