/*
 * Draws a progress ring sized to a square. The setters only store a value and call invalidate,
 * with no checks. onDraw reads the stored max, progress and title on each pass, derives the
 * stroke, radius and text size from the padded content box, and relies on getSweepAngle to clamp
 * out-of-range progress. The three paints and mRingBounds are set up once and reused by every
 * draw, so their sizes are set inside onDraw.
 */
package com.jalrotor.android.blo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * A ring that fills clockwise from the top with progress / max and shows a title in its centre.
 * A max of 0 or less draws an empty ring.
 */
public class CircularProgressBar extends View {

    private static final int BACKGROUND_COLOR = Color.parseColor("#DDDDDD");
    private static final int PROGRESS_COLOR = Color.parseColor("#E53935");
    private static final int TITLE_COLOR = Color.parseColor("#333333");

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTitlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bounds of the circle the arc follows, refilled on each draw before drawArc uses it.
     */
    private final RectF mRingBounds = new RectF();

    private int mMax = 100;
    private int mProgress = 0;
    private String mTitle = "";

    public CircularProgressBar(Context context) {
        this(context, null);
    }

    public CircularProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setColor(BACKGROUND_COLOR);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        mProgressPaint.setColor(PROGRESS_COLOR);
        mTitlePaint.setColor(TITLE_COLOR);
        mTitlePaint.setTextAlign(Paint.Align.CENTER);
        mTitlePaint.setFakeBoldText(true);
    }

    public int getMax() {
        return mMax;
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public int getProgress() {
        return mProgress;
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        // Null becomes empty, so onDraw's length check never meets null.
        mTitle = title == null ? "" : title;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Square: the smaller side wins, with 100dp when the layout leaves the size open.
        int fallback = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
                getResources().getDisplayMetrics()));
        // resolveSize gives the fallback when the spec is unspecified, the spec size when it is
        // exact, and the smaller of the two when it is at most. For example, exact 300px wide with
        // at-most 500px high and 100dp = 275px yields 300 and 275, so the view is 275px square.
        int width = resolveSize(fallback, widthMeasureSpec);
        int height = resolveSize(fallback, heightMeasureSpec);
        int side = Math.min(width, height);
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float diameter = Math.min(width, height);
        if (diameter <= 0) {
            return;
        }
        // For a 200px content box the stroke is 20 and the radius 90, so the stroke, centred on
        // the circle, reaches 100 from the centre and just fits the box.
        float stroke = diameter / 10f;
        float cx = getPaddingLeft() + width / 2f;
        float cy = getPaddingTop() + height / 2f;
        float radius = (diameter - stroke) / 2f;
        mRingBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);

        mBackgroundPaint.setStrokeWidth(stroke);
        canvas.drawCircle(cx, cy, radius, mBackgroundPaint);

        float sweep = getSweepAngle();
        if (sweep > 0) {
            mProgressPaint.setStrokeWidth(stroke);
            // -90 starts at the top, since angle 0 is at three o'clock and positive sweeps run
            // clockwise.
            canvas.drawArc(mRingBounds, -90f, sweep, false, mProgressPaint);
        }

        if (mTitle.length() > 0) {
            mTitlePaint.setTextSize(diameter / 3f);
            // Centres the text vertically on its ascent and descent.
            float baseline = cy - (mTitlePaint.descent() + mTitlePaint.ascent()) / 2f;
            canvas.drawText(mTitle, cx, baseline, mTitlePaint);
        }
    }

    /**
     * 360 * progress / max, kept between 0 and 360.
     */
    private float getSweepAngle() {
        if (mMax <= 0) {
            return 0f;
        }
        // Float arithmetic keeps fractions. Progress 25 of max 100 gives 90, and 150 of 100 gives
        // 540, which is clamped to a full 360. A progress of -5 gives a negative sweep clamped to
        // 0, which onDraw then skips.
        float sweep = 360f * mProgress / mMax;
        return Math.max(0f, Math.min(360f, sweep));
    }
}
