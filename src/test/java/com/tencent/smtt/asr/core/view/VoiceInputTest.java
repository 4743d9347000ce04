/*
 * Robolectric tests that drive the voice-input bar from the host's request to its result. Before
 * each test, openBar calls Harness to point WUP at the server and builds an activity. It then asks
 * AsrRecognizer to start voice input, with a callback that collects texts into received. Tests
 * call showBar to fetch the added dialog, feed audio through Harness.Microphone, and send
 * synthetic touches to the dialog's root view. They advance both the looper clock and the wall
 * clock with hold. Results are read from the dialog, its popup panel, received and the keys logged
 * under the uploader tag, and the recognizer is released after each test.
 */
package com.tencent.smtt.asr.core.view;

import static android.os.Looper.getMainLooper;
import static com.tencent.ai.voice.recognition.Harness.idleWhile;
import static com.tencent.ai.voice.recognition.Harness.tone;
import static com.tencent.ai.voice.recognition.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.tencent.ai.voice.VoiceRecognizer;
import com.tencent.ai.voice.recognition.Harness;
import com.tencent.ai.voice.recognition.Harness.Microphone;
import com.tencent.ai.voice.recognition.SpeechRecognizer;
import com.tencent.smtt.asr.core.AsrRecognizer;
import com.tencent.smtt.asr.core.util.ThemeContextFactory;
import com.tencent.smtt.asr.core.view.anim.RecordState;
import com.tencent.tbs.common.resources.PluginContextWrapper;
import com.tencent.tbs.common.resources.TBSResources;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VoiceInputTest {
    Activity activity;
    /**
     * Texts the host callback has been given, in order; tests wait on it becoming non-empty to
     * know a result arrived.
     */
    List<String> received = new ArrayList<String>();
    /**
     * Null until showBar finds the fragment; touch and the assertions read it, so showBar must run
     * first.
     */
    VoiceInputDialog dialog;

    @Before
    public void openBar() throws Exception {
        // The resources context is set before the activity and the bar are built.
        TBSResources.setContext(RuntimeEnvironment.getApplication());
        Harness.pointWupAtServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // received::add is the host callback, so each result text lands in received.
        AsrRecognizer.getInstance().startVoiceInput(activity, received::add);
    }

    /**
     * Idling the main looper lets the fragment transaction commit, so the lookup by tag finds the
     * dialog; before that, findFragmentByTag returns null.
     */
    VoiceInputDialog showBar() {
        shadowOf(getMainLooper()).idle();
        dialog = (VoiceInputDialog) activity.getFragmentManager().findFragmentByTag("VoiceInputDialog");
        return dialog;
    }

    @After
    public void release() throws InterruptedException {
        Harness.releaseRecognizer();
    }

    /**
     * Both down time and event time are now, x is fixed at 100, and y is relative to the dialog's
     * root view. A negative y such as -150 lies above its top edge, which the slide-to-cancel
     * tests rely on.
     */
    void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        dialog.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, y, 0));
    }

    /** Lets millis pass on the main looper's clock and the wall clock that the touch listener reads. */
    static void hold(long millis) throws InterruptedException {
        // Time passes in 50 ms steps, so a duration that is not a multiple of 50 rounds up:
        // hold(1030) runs 21 steps, 1050 ms.
        for (long held = 0; held < millis; held += 50) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /**
     * Returns the logged statistics keys in log order, taking the text after the last space of
     * each message under the uploader tag: a message ending in " AYZ0004" gives "AYZ0004".
     */
    static List<String> statistics() {
        List<String> keys = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("X5CoreBeaconUploader")) {
            keys.add(item.msg.substring(item.msg.lastIndexOf(' ') + 1));
        }
        return keys;
    }

    /** A press during the lock-out is ignored; a second later the panel has closed and touches count again. */
    void assertTouchesLockedForASecond(RecognitionPopupWindow panel) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, 10);
        // During the lock-out the press does not mark the dialog as pressed.
        assertFalse("ignored", dialog.isPressed);
        hold(1000);
        assertFalse(panel.isShowing());
        assertTrue(dialog.inputEnabled);
    }

    String groupKey() {
        // The key logged for the bar's group: 0 gives AYZ0015, any other index gives AYZ0016.
        return dialog.groupIndex == 0 ? "AYZ0015" : "AYZ0016";
    }

    @Test
    public void barOpensAtTheBottomWithItsEntryAnimationAndHints() throws InterruptedException {
        // Animation frames run only as the test lets time pass.
        ShadowChoreographer.setPaused(true);
        showBar();
        // The dialog window sits bottom-centre.
        assertEquals(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, dialog.getDialog().getWindow().getAttributes().gravity);
        // With frames paused, 100 ms lands mid-animation, so alpha is still below 1 and the view
        // is still offset downward.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue("fading in", dialog.getView().getAlpha() < 1f);
        assertTrue("sliding up", dialog.getView().getTranslationY() > 0f);
        hold(1000);
        assertEquals(1f, dialog.getView().getAlpha(), 0f);
        assertEquals(0f, dialog.getView().getTranslationY(), 0f);
        assertEquals("长按 说出你要的商品", ((TextView) dialog.buttonLayout.getChildAt(1)).getText().toString());
        // Group 1 adds a second hint line, giving three children instead of two.
        assertEquals(dialog.groupIndex == 1 ? 3 : 2, dialog.buttonLayout.getChildCount());
    }

    @Test
    public void holdSpeakReleaseShowsTheTextAndHandsItToTheHost() throws Exception {
        showBar();
        Microphone mic = Microphone.feed(tone(32000));
        touch(MotionEvent.ACTION_DOWN, 10);
        RecognitionPopupWindow panel = dialog.popupWindow;
        assertTrue(panel.isShowing());
        // Holding 1100 ms passes the one-second minimum, so the release that follows is not
        // treated as too short.
        hold(1100);
        // A partial text in the panel and a drained microphone show that the audio reached the
        // server before release.
        waitFor(() -> mic.drained() && panel.resultText.getText().length() > 0);
        assertEquals(RecordState.LISTING, panel.animView.getRecordState());
        touch(MotionEvent.ACTION_UP, 10);
        waitFor(() -> !received.isEmpty());
        assertTrue(received.get(0), received.get(0).matches("\\d+包\\d+字节"));
        assertEquals(received.get(0), panel.resultText.getText().toString());
        // By 2.1 s after the result, the bar has been removed and the panel closed.
        hold(2100);
        assertFalse(dialog.isAdded());
        assertFalse(panel.isShowing());
        // A completed recognition logs exactly these three keys, in this order.
        assertEquals(Arrays.asList("AYZ0004", groupKey(), "AYZ0005"), statistics());
    }

    @Test
    public void releaseUnderASecondIsTooShortAndLocksTouchesForASecond() throws Exception {
        showBar();
        Microphone.feed(tone(32000));
        touch(MotionEvent.ACTION_DOWN, 10);
        // Only 500 ms of looper time passes before release, under the one-second minimum.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        touch(MotionEvent.ACTION_UP, 10);
        RecognitionPopupWindow panel = dialog.popupWindow;
        assertEquals("说话时间太短", panel.hintText.getText().toString());
        assertEquals(View.VISIBLE, panel.cancelIcon.getVisibility());
        // The recognizer logs "cancel" under its own tag once the looper has run for a while.
        idleWhile(300);
        assertTrue(ShadowLog.getLogsForTag("SpeechRecognizer").stream().anyMatch(item -> item.msg.equals("cancel")));

        assertTouchesLockedForASecond(panel);
        assertTrue(received.isEmpty());
        // A too-short press ends with AYZ0011, and no text reaches the host.
        assertEquals(Arrays.asList("AYZ0004", groupKey(), "AYZ0011"), statistics());
    }

    @Test
    public void slideUpShowsCancelSlideBackRestoresAndReleaseUpThereCancels() throws InterruptedException {
        showBar();
        Microphone.feed(tone(32000));
        touch(MotionEvent.ACTION_DOWN, 10);
        RecognitionPopupWindow panel = dialog.popupWindow;
        // At 150 px above the view the hint switches to release-to-cancel and the cancel icon
        // shows. At 50 px above it reverts, so the threshold lies between the two.
        touch(MotionEvent.ACTION_MOVE, -150);
        assertEquals("松开手指,取消搜索", panel.hintText.getText().toString());
        assertEquals(View.VISIBLE, panel.cancelIcon.getVisibility());
        touch(MotionEvent.ACTION_MOVE, -50);
        assertEquals("手指上滑,取消搜索", panel.hintText.getText().toString());
        assertEquals(View.GONE, panel.cancelIcon.getVisibility());
        touch(MotionEvent.ACTION_MOVE, -150);
        // Releasing while still above the threshold cancels, closes the panel and logs AYZ0006.
        touch(MotionEvent.ACTION_UP, -150);
        shadowOf(getMainLooper()).idle();
        assertFalse(panel.isShowing());
        assertEquals(Arrays.asList("AYZ0004", groupKey(), "AYZ0006"), statistics());

        // A gesture that the system cancels ends the same way.
        touch(MotionEvent.ACTION_DOWN, 10);
        touch(MotionEvent.ACTION_CANCEL, 10);
        shadowOf(getMainLooper()).idle();
        assertFalse(dialog.isPressed);
        assertFalse(panel.isShowing());
        // The cancelled gesture appends the same three keys again.
        assertEquals(Arrays.asList("AYZ0004", groupKey(), "AYZ0006", "AYZ0004", groupKey(), "AYZ0006"), statistics());
    }

    @Test
    public void nothingHeardShowsNoSpeechAndLocksTouchesForASecond() throws Exception {
        showBar();
        // The microphone is fed 32000 zero bytes.
        Microphone mic = Microphone.feed(new byte[32000]);
        touch(MotionEvent.ACTION_DOWN, 10);
        hold(1100);
        waitFor(mic::drained);
        // Extra idle time lets the recognizer report that nothing was detected before the release.
        idleWhile(200);
        touch(MotionEvent.ACTION_UP, 10);
        RecognitionPopupWindow panel = dialog.popupWindow;
        // Input is disabled when the no-speech message shows, which starts the one-second
        // lock-out.
        waitFor(() -> !dialog.inputEnabled);
        assertEquals("未检测到语音", panel.hintText.getText().toString());
        assertTouchesLockedForASecond(panel);
    }

    @Test
    public void closingTheBarReleasesTheRecognizer() {
        showBar();
        // Showing the bar initialises the shared recognizer, and dismissing it returns the
        // recognizer to uninitialised.
        assertEquals(VoiceRecognizer.STATE_INTIALIZED, SpeechRecognizer.getInstance().getState());
        dialog.dismiss();
        shadowOf(getMainLooper()).idle();
        assertEquals(VoiceRecognizer.STATE_UNINTIALIZED, SpeechRecognizer.getInstance().getState());
    }

    @Test
    public void themedContextAppliesThePluginStyle() {
        // The themed context wraps a PluginContextWrapper, and its theme resolves
        // windowIsTranslucent to true.
        Context themed = ThemeContextFactory.createThemedContext(activity, "AsrTheme");
        TypedArray values = themed.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowIsTranslucent});
        assertTrue(values.getBoolean(0, false));
        assertTrue(((ContextThemeWrapper) themed).getBaseContext() instanceof PluginContextWrapper);
    }

    @Test
    public void resultTextKeepsTheLastTwoLinesOfElevenAndIsIgnoredWhileAMessageShows() {
        RecognitionPopupWindow panel = new RecognitionPopupWindow(activity);
        // 25 letters split into lines of eleven: abcdefghijk, lmnopqrstuv, wxy. Only the last two
        // lines are kept.
        panel.setResultText("abcdefghijklmnopqrstuvwxy");
        assertEquals("lmnopqrstuv\nwxy", panel.resultText.getText().toString());
        // While any of the three messages shows, setResultText leaves the earlier text unchanged.
        panel.showTooShort();
        panel.setResultText("late");
        panel.showReleaseToCancel();
        panel.setResultText("late");
        panel.showNoSpeech();
        panel.setResultText("late");
        assertEquals("lmnopqrstuv\nwxy", panel.resultText.getText().toString());
    }

    @Test
    public void secondHintLineShowsForGroupOneOnly() {
        for (int group = 0; group < 2; group++) {
            // Each pass shows a fresh dialog with groupIndex set before it is shown, under tag
            // group0 or group1.
            VoiceInputDialog bar = new VoiceInputDialog();
            bar.groupIndex = group;
            bar.show(activity.getFragmentManager(), "group" + group);
            shadowOf(getMainLooper()).idle();
            assertEquals(group == 1 ? 3 : 2, bar.buttonLayout.getChildCount());
        }
    }
}
