/*
 * Custom ImageView that draws a speech-input indicator: a center circle with two symmetric arc
 * pairs whose length follows an anglePercent value, plus a wakeup layout of dots. Callers on any
 * thread use postRecordState, which posts a StateUpdateTask to the main looper; that task first
 * builds the size-dependent geometry through ensureGeometry and then starts either the endless
 * waiting pulse or a short volume animation. Each animation is an ObjectAnimator on the
 * anglePercent property, so setAnglePercent pushes every frame's value into both OvalShader arcs
 * and redraws. Each start cancels the previous AnimatorSet first, and the current RecordState
 * decides what onDraw paints.
 */
package com.tencent.smtt.asr.core.view.anim;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import com.tencent.tbs.common.resources.TBSResources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DingDangAnimView extends ImageView {

    /**
     * Bound to the main looper, so posted state changes run on the UI thread whichever thread
     * posts them.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    private static final String TAG = "DingDangAnimView";

    /**
     * Static, so it is shared by all instances; readDurationScale sets it to the inverse of the
     * system animator scale.
     */
    private static float durationScale;

    /**
     * Reference width the pixel sizes are designed for; ensureGeometry multiplies them by the
     * actual width over 152.
     */
    private static final float DESIGN_WIDTH = 152.0F;

    private static final float DEFAULT_STROKE_WIDTH = 14F;
    private static final float DEFAULT_SWEEP = 120.0F;
    private static final float INSET_DP = 5.0F;
    private static final float DEFAULT_RADIUS = 15.0F;
    private static final float MAX_PERCENT = 0.3F;
    private static final float DEFAULT_RING_RADIUS = 15.0F;
    private static final float STROKE_DP = 14.0F;
    private static final int ORBIT_DP = 15;
    private static final float PI_CONST = 3.1415927F;
    private static final float PI_HALF_CONST = 3.1415927F;
    private static final float TWO_PI = 6.2831855F;

    /**
     * Lower end of the arc percent range; for non-negative input normalizePercent returns at least
     * this.
     */
    protected static final float MIN_PERCENT = 0.01F;

    protected AccelerateDecelerateInterpolator accelerateInterpolator = new AccelerateDecelerateInterpolator();
    protected LinearInterpolator linearInterpolator = new LinearInterpolator();
    protected EaseInOutInterpolator easing = new EaseInOutInterpolator();
    protected static final int STATE_FLAG_START = 1;
    protected static final int STATE_FLAG_END = 2;
    protected float scale; // from visual width to actual width
    protected boolean initialized;
    protected boolean ready; // true after init
    protected StateListener stateListener;
    private StateViewListener stateCallback;
    protected AnimatorSet animatorSet; // the animator set
    protected Paint strokePaint; // paint object for strokes
    protected Paint fillPaint; // paint object for the filled center circle
    protected OvalShader outerArc; // the arc shader for the outter arc
    protected OvalShader innerArc; // the arc shader for the inner arc
    protected CenterCircle centerCircle; // the center filled circle
    protected int volume;
    protected int color; // the color of the arcs and center circle
    protected float strokeWidth; // the stroke width of the arcs
    protected float startAngle; // the start angle of the arcs
    protected float middleAngle;
    protected float fullSweep;
    protected float sweepAngle; // the sweep angle of the arcs
    protected float anglePercentValue;
    protected float percentOffset;
    protected float boundsInset; // inset of the outter arc
    protected RectF boundsRect; // the bounds for the outter arc
    protected RectF innerBounds; // the bounds for the inner arc
    protected float circleOffset;
    protected float innerInset; // inset of the inner arc
    protected float centerRadius; // the radius of the center filled circle
    protected float maxPercent; // upper bound of the volume input

    /**
     * init replaces this with DEFAULT, so a new view starts in DEFAULT.
     */
    private RecordState recordState = RecordState.LOGO;

    public DingDangAnimView(Context context) {
        super(context);
        init(context, null);
    }

    static {
        durationScale = 1.0F;
    }
    ////////////////////////////////////////////////////////////////////
    // PUBLIC INTERFACE
    ////////////////////////////////////////////////////////////////////

    public void postRecordState(final RecordState state, final int value) {
        // Can be called off the main thread because the work is posted; value is read only for
        // VOLUME_UPDATE.
        mainHandler.post(new StateUpdateTask(this, state, value));
    }

    void startListeningAnimation(final float fromPercent, final float toPercent) {
        cancelAnimatorSet();
        // Coming from any state other than LISTING or WAITING, reset(false) makes the shapes
        // opaque and zeroes the percent; inside those two states the arcs continue from their
        // current length.
        if (getRecordState() != RecordState.LISTING && getRecordState() != RecordState.WAITING) {
            reset(false);
            setBackgroundDrawable(TBSResources.getDrawable("asr_wakeup_anim_blank"));
        }
        setRecordState(RecordState.LISTING);
        // The property name makes ObjectAnimator call setAnglePercent on each frame, so renaming
        // that setter stops the animation.
        ObjectAnimator percentAnimator = ObjectAnimator
                .ofFloat(this, "anglePercent", fromPercent, toPercent);
        percentAnimator.setInterpolator(linearInterpolator);
        percentAnimator.setDuration(scaleDuration(AnimConstants.DURATION_TINY));
        percentAnimator.setRepeatCount(0);
        percentAnimator.setRepeatMode(ValueAnimator.REVERSE);
        percentAnimator.addListener(new StateAnimatorAdapter(this, getRecordState()));
        playAnimators(percentAnimator);
    }

    public void startWaiting() {
        startWaitingAnimation(AnimConstants.DURATION_WAIT);
    }

    protected void startWaitingAnimation(int duration) {
        // Always resets first, so any running animation is cancelled and the arcs restart from
        // percent 0.
        reset(false);
        setBackgroundDrawable(TBSResources.getDrawable("asr_wakeup_anim_blank"));
        setRecordState(RecordState.WAITING);
        // Swings anglePercent between 0.01 and 0.3 and back without end; it stops only when
        // cancelled, as by the next start, a reset or a detach.
        ObjectAnimator percentAnimator = ObjectAnimator
                .ofFloat(this, "anglePercent", MIN_PERCENT, MAX_PERCENT);
        percentAnimator.setInterpolator(accelerateInterpolator);
        percentAnimator.setDuration(scaleDuration(duration));
        percentAnimator.setRepeatCount(ValueAnimator.INFINITE);
        percentAnimator.setRepeatMode(ValueAnimator.REVERSE);
        percentAnimator.addListener(new StateAnimatorAdapter(this, getRecordState()));
        playAnimators(percentAnimator);
    }

    /**
     * Caps value at maxPercent (15 after init) and maps 0..15 onto 0.01..1.0: 10 gives 0.01 +
     * 10/15 * 0.99 = 0.67, and 30 is capped to 15, giving 1.0. Values below 0 are not raised, so
     * -15 gives -0.98.
     */
    protected float normalizePercent(float value) {
        float percentVal = value > maxPercent ? maxPercent : value;
        return MIN_PERCENT + percentVal / maxPercent * 0.99F;
    }

    /**
     * true hides everything drawn with the two paints, including the wakeup dots that share
     * fillPaint; false makes it opaque again.
     */
    protected void reset(boolean reset) {
        cancelAnimatorSet();
        if (reset) {
            setBackgroundDrawable(TBSResources.getDrawable("asr_wakeup_anim_blank"));
            strokePaint.setAlpha(0);
            if (centerCircle != null) {
                centerCircle.setAlpha(0);
            }
        } else {
            strokePaint.setAlpha(255);
            if (centerCircle != null) {
                centerCircle.setAlpha(255);
            }
        }

        // Hands the arcs the view's own rect objects rather than the copies made in initBounds, so
        // later changes to boundsRect or innerBounds show up in the arcs.
        if (outerArc != null) {
            outerArc.setBounds(boundsRect);
            outerArc.setStartAngle(middleAngle);
            outerArc.setSweepAngle(sweepAngle);
        }

        if (innerArc != null) {
            innerArc.setBounds(innerBounds);
            innerArc.setStartAngle(middleAngle);
            innerArc.setSweepAngle(sweepAngle);
        }

        // Runs after the arcs were updated, so the arcs received the sweep value from before this
        // reset.
        this.sweepAngle = fullSweep;
        strokePaint.setStrokeWidth(strokeWidth);
        volume = 0;
        // Before geometry exists anglePercentValue keeps its value, and initBounds later hands it
        // to the new arcs.
        if (outerArc != null) {
            setAnglePercent(0);
        }
    }

    /**
     * Cancelling a running set makes Android deliver cancel and then end callbacks; clearing the
     * field leaves playAnimators a fresh start.
     */
    protected void cancelAnimatorSet() {
        if (animatorSet != null) {
            if (animatorSet.isRunning()) {
                animatorSet.cancel();
            }

            animatorSet = null;
        }

    }

    /**
     * Overwrites animatorSet without checking it, so callers cancel the previous set first.
     */
    protected void playAnimators(ObjectAnimator... animators) {
        animatorSet = new AnimatorSet();
        animatorSet.playSequentially(animators);
        animatorSet.start();
    }

    public RecordState getRecordState() {
        return recordState;
    }

    protected void setRecordState(RecordState state) {
        recordState = state;
    }

    /**
     * With durationScale 0.5, a requested 800 becomes 400.
     */
    protected int scaleDuration(int duration) {
        return (int) (duration * durationScale);
    }

    public void setAnglePercent(float anglePercent) {
        // Kept so that arcs created later by initBounds start at the same percent.
        anglePercentValue = anglePercent;
        if (outerArc != null) {
            outerArc.setPercent(anglePercent);
        }

        if (innerArc != null) {
            innerArc.setPercent(anglePercent);
        }

        refresh();
    }

    /**
     * requestLayout leads to onLayout and so to ensureGeometry, which does nothing once the center
     * circle exists.
     */
    protected void refresh() {
        invalidate();
        requestLayout();
    }

    public DingDangAnimView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * Both constructors call this. The paints are built outside the try, so they exist even if
     * setup throws.
     */
    protected void init(Context context, AttributeSet attrs) {
        // Set before the try, so the state is DEFAULT even if setup throws.
        setRecordState(RecordState.DEFAULT);
        try {
            color = Color.WHITE;
            strokeWidth = STROKE_DP;
            fullSweep = DEFAULT_SWEEP;
            // 60, half the 120 sweep, which centers each arc pair on 0 and 180 degrees in
            // OvalShader.draw.
            middleAngle = fullSweep / 2.0F;
            // 15 becomes the cap normalizePercent applies to volume values.
            maxPercent = DEFAULT_RADIUS;
            startAngle = middleAngle;
            sweepAngle = fullSweep;
            readDurationScale();
            ready = true;
        } catch (Exception ex) {
            Log.e(TAG, "init()", ex);
        }

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(color);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(color);
        fillPaint.setStyle(Paint.Style.FILL);
        // dotPaint aliases fillPaint, so alpha set through CenterCircle or reset also applies to
        // the wakeup dots.
        dotPaint = fillPaint;
    }

    /**
     * Calls ValueAnimator's static getDurationScale by reflection and stores its inverse: a system
     * scale of 2 gives 0.5, so scaleDuration halves requests that the system then stretches back
     * to full length. If the lookup or call throws, the previous value stays.
     */
    public static void readDurationScale() {
        try {
            Method getDurationScale = ValueAnimator.class.getDeclaredMethod("getDurationScale");
            getDurationScale.setAccessible(true);
            Object value = getDurationScale.invoke(null);
            if (value instanceof Float) {
                durationScale = 1.0F / (Float) value;
            }
        } catch (NoSuchMethodException ex) {
            Log.e(TAG, "", ex);
        } catch (InvocationTargetException ex) {
            Log.e(TAG, "", ex);
        } catch (IllegalAccessException ex) {
            Log.e(TAG, "", ex);
        }

    }

    /**
     * The body runs once per view, on whichever of onSizeChanged, onLayout or StateUpdateTask
     * comes first, and uses the width at that moment. Width 304 gives scale 2, strokeWidth 28 and
     * centerRadius 30.
     */
    final void ensureGeometry() {
        if (centerCircle == null) {
            scale = getWidth() / DESIGN_WIDTH;
            // Multiplies in place, so a second run would scale the stroke twice; the centerCircle
            // guard keeps it to one.
            strokeWidth *= scale;
            strokePaint.setStrokeWidth(strokeWidth);
            centerRadius = DEFAULT_RADIUS * scale;
            // Integer division: a width of 151 puts the center x at 75, not 75.5.
            centerCircle = new CenterCircle(this, getWidth() / 2, getHeight() / 2, centerRadius);
            initBounds();
        }
    }

    /**
     * The outer oval fits the padded box, pulled in by half the stroke so the stroke stays inside,
     * then by 5*scale. The inner oval sits 28*scale further in. With width 152, no padding and
     * scale 1: outer 12..140, inner 40..112. The arcs get copies of these rects, and the wakeup
     * dots start at their center.
     */
    protected void initBounds() {
        // Rects and arcs are built once; later size or padding changes do not move them.
        if (boundsRect == null) {
            boundsInset = INSET_DP * scale;
            int horizontalPadding = this.getPaddingLeft() + this.getPaddingRight();
            int verticalPadding = this.getPaddingBottom() + this.getPaddingTop();
            float lineInset = strokeWidth / 2.0F;
            boundsRect = new RectF(this.getPaddingLeft() + lineInset, this.getPaddingTop() + lineInset,
                    this.getPaddingLeft() + (this.getWidth() - horizontalPadding) - lineInset,
                    this.getPaddingTop() + (this.getHeight() - verticalPadding) - lineInset);
            boundsRect.inset(boundsInset, boundsInset);
            innerInset = 28.0F * scale;
            innerBounds = new RectF(boundsRect.left + innerInset, boundsRect.top + innerInset,
                    boundsRect.right - innerInset, boundsRect.bottom - innerInset);
            // Arcs start at startAngle 60, sweepAngle 120 and whatever percent was set before
            // geometry existed.
            outerArc = new OvalShader(this, startAngle, sweepAngle, anglePercentValue, new RectF(boundsRect));
            innerArc = new OvalShader(this, startAngle, sweepAngle, anglePercentValue, new RectF(innerBounds));
            leftDot = new PointF(boundsRect.centerX(), boundsRect.centerY());
            rightDot = new PointF(boundsRect.centerX(), boundsRect.centerY());
        }

    }

    /**
     * Geometry needs a real width, so both this and onLayout call ensureGeometry; whichever comes
     * first builds it.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        ensureGeometry();
    }

    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        ensureGeometry();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // In DEFAULT onDraw paints nothing until another state is set.
        setRecordState(RecordState.DEFAULT);
    }


    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels, hides the shapes and returns to DEFAULT, so a reattached view starts blank.
        cancelAnimatorSet();
        reset(true);
        setBackgroundResource(
                TBSResources.loadIdentifierResource("asr_wakeup_anim_blank", "drawable"));
        setRecordState(RecordState.DEFAULT);
        // Drops StateUpdateTasks still queued on this view's handler, so none of them runs after
        // detach.
        mainHandler.removeCallbacksAndMessages(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // WAKEUP draws the dots, LOGO and DEFAULT draw nothing, and every other state draws the
        // center circle and the arcs.
        if (getRecordState() == RecordState.WAKEUP) {
            drawWakeup(canvas);
        } else if (getRecordState() != RecordState.LOGO && getRecordState() != RecordState.DEFAULT) {
            this.drawArcs(canvas);
        }
    }

    private PointF leftDot;
    private PointF rightDot;
    private float dotOrbitRadius;
    private Paint dotPaint;
    private float leftAngle;
    private float rightAngle;
    private float leftDotAngle;
    private float rightDotAngle;
    private float extraAngle;

    /**
     * Requires initBounds to have run, since it reads leftDot, rightDot and, through drawDot,
     * boundsRect.
     */
    protected void drawWakeup(Canvas canvas) {

        // 画中心圆
        // 注意画布是(0,0)在左上角,而实际的坐标系是(0,0)在中间。方向正好是相反的，看三角函数也能推算出来
        /*
                                      270
                              180            0(360,720)
                                      90
        */
        canvas.drawCircle(getWidth() / 2, this.getHeight() / 2, centerRadius, dotPaint);

        // 左拐点
        // cos(x + TWO_PI / 2),因为画布和实际坐标系正好相反，所以要把弧度加到180度。
        drawDot(leftDotAngle, canvas);
        canvas.drawCircle(leftDot.x, leftDot.y, strokeWidth / 2, dotPaint);

        // 右拐点
        canvas.drawCircle(rightDot.x, rightDot.y, strokeWidth / 2, dotPaint);
        drawDot(rightDotAngle, canvas);
    }

    /**
     * Places a dot of stroke-width diameter at dotOrbitRadius from the outer oval's center, with
     * the angle in radians shifted by pi: angle 0 lands left of center and pi/2 lands above it.
     */
    private void drawDot(float angle, Canvas canvas) {
        float x = (float)(boundsRect.centerX() + dotOrbitRadius * Math.cos(angle + PI_CONST));
        float y = (float)(boundsRect.centerY() + dotOrbitRadius * Math.sin(angle + PI_CONST));
        canvas.drawCircle(x, y, strokeWidth / 2, dotPaint);
    }

    /**
     * The center circle is drawn first so the arcs paint over it; the null checks cover draws made
     * before the geometry exists.
     */
    protected void drawArcs(Canvas canvas) {
        if (centerCircle != null) {
            centerCircle.draw(canvas);
        }

        if (outerArc != null) {
            outerArc.draw(canvas);
        }

        if (innerArc != null) {
            innerArc.draw(canvas);
        }

    }

}
