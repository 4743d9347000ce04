package com.tencent.smtt.asr.core.view.anim;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.smtt.asr.core.view.RecognitionPopupWindow;
import com.tencent.tbs.common.resources.TBSResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DingDangAnimViewTest {

    static DingDangAnimView find(View view) {
        if (view instanceof DingDangAnimView) {
            return (DingDangAnimView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                DingDangAnimView found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void panelVolumeIsZeroWhenDisabledCannedBelowFiveAndDoubledAboveAndMovesWaitingToListing() {
        TBSResources.setContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecognitionPopupWindow panel = new RecognitionPopupWindow(activity);
        DingDangAnimView view = find(panel.getContentView());
        panel.showOnTop();
        shadowOf(getMainLooper()).idle();
        assertEquals(RecordState.WAITING, view.getRecordState());

        panel.updateVolume(20);
        shadowOf(getMainLooper()).idle();
        assertEquals(40, view.volume);
        assertEquals(RecordState.LISTING, view.getRecordState());

        // The first frame tick, 300 ms after the panel shows, moves the canned level to 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        panel.updateVolume(3);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, view.volume);

        panel.setVoiceEnabled(false);
        panel.updateVolume(20);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, view.volume);
    }

    @Test
    public void normalizePercentClampsAtTheMaximum() {
        DingDangAnimView view = new DingDangAnimView(RuntimeEnvironment.getApplication(), null);
        assertEquals(0.505f, view.normalizePercent(7.5f), 1e-6f);
        assertEquals(1f, view.normalizePercent(100f), 1e-6f);
    }
}
