import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ValueCallback;
import android.widget.PopupWindow;

import com.tencent.smtt.asr.core.AsrRecognizer;
import com.tencent.tbs.common.resources.TBSResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import SmartService.DobbyAIProxyServer;

/**
 * Plays the host browser's part for one voice search, under Robolectric: it opens the voice bar
 * on an activity, feeds the microphone a 16 kHz mono 16-bit PCM file (a WAV header is skipped),
 * holds the bar for the file's length, releases it and prints the text the plug-in hands back.
 *
 *     mvn test -Dtest=HostExample -Dasr.audio=speech.wav
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    private static final int BYTES_PER_MS = 32;
    private static final int STEP_MS = 20;

    @Test
    public void searchByVoice() throws Exception {
        byte[] pcm = pcm(Files.readAllBytes(Paths.get(System.getProperty("asr.audio"))));

        TBSResources.setContext(RuntimeEnvironment.getApplication());
        DobbyAIProxyServer server = new DobbyAIProxyServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final String[] received = new String[1];
        AsrRecognizer.getInstance().startVoiceInput(activity, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String text) {
                System.out.println("Host received: " + text);
                received[0] = text;
            }
        });
        shadowOf(getMainLooper()).idle();
        DialogFragment bar = (DialogFragment) activity.getFragmentManager().findFragmentByTag("VoiceInputDialog");
        View barView = bar.getView();

        ShadowAudioRecord.setSource(new PcmSource(pcm));
        touch(barView, MotionEvent.ACTION_DOWN);
        for (int held = 0; held < pcm.length / BYTES_PER_MS; held += STEP_MS) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
            Thread.sleep(STEP_MS);
        }
        touch(barView, MotionEvent.ACTION_UP);
        for (int waited = 0; received[0] == null && waited < 30000; waited += STEP_MS) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(STEP_MS);
        }
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        PopupWindow panel = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        System.out.println("Bar open: " + bar.isAdded() + ", panel open: " + panel.isShowing());
        server.stop();
    }

    private static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, view.getWidth() / 2f, 10, 0));
    }

    /** The PCM samples of a WAV file (its "data" chunk), or the file itself when it has no header. */
    private static byte[] pcm(byte[] file) {
        if (file.length < 12 || !new String(file, 0, 4).equals("RIFF")) {
            return file;
        }
        ByteBuffer wav = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int chunk = 12;
        while (chunk + 8 <= file.length) {
            int size = wav.getInt(chunk + 4);
            if (new String(file, chunk, 4).equals("data")) {
                return Arrays.copyOfRange(file, chunk + 8, Math.min(file.length, chunk + 8 + size));
            }
            chunk += 8 + size + (size & 1);
        }
        return new byte[0];
    }

    /** The microphone: plays the PCM in real time, then silence. */
    private static class PcmSource implements ShadowAudioRecord.AudioRecordSource {
        private final byte[] pcm;
        private int position = 0;

        PcmSource(byte[] pcm) {
            this.pcm = pcm;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            try {
                Thread.sleep(sizeInBytes / BYTES_PER_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Arrays.fill(audioData, offsetInBytes, offsetInBytes + sizeInBytes, (byte) 0);
            int size = Math.max(0, Math.min(sizeInBytes, pcm.length - position));
            System.arraycopy(pcm, position, audioData, offsetInBytes, size);
            position += size;
            return sizeInBytes;
        }
    }
}
