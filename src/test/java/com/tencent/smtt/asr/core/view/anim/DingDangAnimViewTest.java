/*
 * Robolectric tests of DingDangAnimView, the volume animation view, reached either through a
 * RecognitionPopupWindow's content view or built directly. They check how the panel maps reported
 * volumes onto the view's level and state. A view built in code must lay out, draw its WAKEUP dots
 * with real paints, and fall back to DEFAULT when detached. A last test covers the scaling and
 * upper clamp of normalizePercent.
 */
package com.tencent.smtt.asr.core.view.anim;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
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
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DingDangAnimViewTest {

    /**
     * Depth-first, pre-order search; returns the first DingDangAnimView found, or null if the tree
     * has none.
     */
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
        // Before any volume arrives, a shown panel puts the view in WAITING.
        assertEquals(RecordState.WAITING, view.getRecordState());

        panel.updateVolume(20);
        shadowOf(getMainLooper()).idle();
        // A level of 20, at least five, reaches the view doubled as 40. That first volume also
        // moves the state from WAITING to LISTING.
        assertEquals(40, view.volume);
        assertEquals(RecordState.LISTING, view.getRecordState());

        // The first frame tick, 300 ms after the panel shows, moves the canned level to 1.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // A level of 3 is below five, so the view gets the canned level instead of 3.
        panel.updateVolume(3);
        shadowOf(getMainLooper()).idle();
        assertEquals(1, view.volume);
        // The arcs are animated to the level's percent.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
        // After another 300 ms, the arc percent has settled on normalizePercent of the current
        // level.
        assertEquals(view.normalizePercent(1), view.anglePercentValue, 1e-6f);

        panel.setVoiceEnabled(false);
        // With voice disabled, even 20 reaches the view as 0.
        panel.updateVolume(20);
        shadowOf(getMainLooper()).idle();
        assertEquals(0, view.volume);
    }

    @Test
    public void aViewBuiltInCodeLaysOutDrawsTheWakeupStateAndDetaches() {
        TBSResources.setContext(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DingDangAnimView view = new DingDangAnimView(activity);
        // Setting it as the content view gives it a non-zero laid-out size, which
        // Bitmap.createBitmap needs; it throws for a width or height of zero.
        activity.setContentView(view);
        shadowOf(getMainLooper()).idle();
        view.setRecordState(RecordState.WAKEUP);
        List<Paint> dots = new ArrayList<Paint>();
        // The canvas subclass only records each paint given to drawCircle, so the test sees what
        // the WAKEUP state draws without rendering.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(paint);
            }
        });
        assertFalse(dots.isEmpty());
        assertFalse(dots.contains(null));
        ((ViewGroup) view.getParent()).removeView(view);
        assertEquals(RecordState.DEFAULT, view.getRecordState());
    }

    @Test
    public void normalizePercentClampsAtTheMaximum() {
        // Built with null attributes, outside any activity.
        DingDangAnimView view = new DingDangAnimView(RuntimeEnvironment.getApplication(), null);
        assertEquals(0.505f, view.normalizePercent(7.5f), 1e-6f);
        // A level far above the maximum clamps to exactly 1.
        assertEquals(1f, view.normalizePercent(100f), 1e-6f);
    }
}
