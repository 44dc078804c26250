/*
 * Renders water clipped to a shape, driven by setters that an animator may call every frame. The
 * shift, amplitude and level setters only invalidate when the value changes, and the level is
 * clamped on the way in. onDraw rebuilds the shape path from the current size and border. Only
 * while the wave is shown, it then builds a closed polygon of the water and draws it clipped to
 * that shape, and finally strokes the border over it. Until setShowWave(true), only the border is
 * drawn.
 */
package com.jalrotor.android.blo.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws water up to a level with a sine wave on its surface, inside a circle or a square, with an
 * optional border in the same shape. Ratios are of the view's height (level, amplitude) or of one
 * wave length across the width (shift, animated from 0 to 1 for one full cycle).
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private static final int WAVE_COLOR = Color.parseColor("#8829B6F6");
    /**
     * Number of segments across the width; the loop adds STEPS + 1 surface points.
     */
    private static final int STEPS = 48;

    private final Paint mWavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mWavePath = new Path();
    private final Path mShapePath = new Path();

    private ShapeType mShapeType = ShapeType.CIRCLE;
    private boolean mShowWave;
    private float mWaveShiftRatio = 0f;
    private float mAmplitudeRatio = 0.05f;
    private float mWaterLevelRatio = 0.5f;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mWavePaint.setStyle(Paint.Style.FILL);
        mWavePaint.setColor(WAVE_COLOR);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // Starts at 0, so no border is drawn until setBorder gives a positive width.
        mBorderPaint.setStrokeWidth(0f);
    }

    /**
     * A width of 0 or less draws no border.
     */
    public void setBorder(int width, int color) {
        mBorderPaint.setStrokeWidth(width);
        mBorderPaint.setColor(color);
        invalidate();
    }

    public void setShapeType(ShapeType shapeType) {
        mShapeType = shapeType == null ? ShapeType.CIRCLE : shapeType;
        invalidate();
    }

    public void setShowWave(boolean showWave) {
        mShowWave = showWave;
        invalidate();
    }

    /**
     * Horizontal phase of the wave as a fraction of its length; ObjectAnimator's "waveShiftRatio".
     */
    public float getWaveShiftRatio() {
        return mWaveShiftRatio;
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        // Skipping equal values avoids a redraw when an animator sets the same value again.
        if (mWaveShiftRatio != waveShiftRatio) {
            mWaveShiftRatio = waveShiftRatio;
            invalidate();
        }
    }

    public float getAmplitudeRatio() {
        return mAmplitudeRatio;
    }

    public void setAmplitudeRatio(float amplitudeRatio) {
        if (mAmplitudeRatio != amplitudeRatio) {
            mAmplitudeRatio = amplitudeRatio;
            invalidate();
        }
    }

    public float getWaterLevelRatio() {
        return mWaterLevelRatio;
    }

    /**
     * 0 is empty, 1 is full; values outside are clamped.
     */
    public void setWaterLevelRatio(float waterLevelRatio) {
        float level = Math.max(0f, Math.min(1f, waterLevelRatio));
        if (mWaterLevelRatio != level) {
            mWaterLevelRatio = level;
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float border = mBorderPaint.getStrokeWidth();
        float size = Math.min(width, height);
        float cx = width / 2f;
        float cy = height / 2f;
        // Half the border is taken off so the stroke, centred on the shape's edge, stays inside
        // the view: 200x200 with border 4 gives half 98.
        float half = size / 2f - border / 2f;

        mShapePath.reset();
        if (mShapeType == ShapeType.CIRCLE) {
            mShapePath.addCircle(cx, cy, half, Path.Direction.CW);
        } else {
            mShapePath.addRect(cx - half, cy - half, cx + half, cy + half, Path.Direction.CW);
        }

        if (mShowWave) {
            float left = cx - half;
            float right = cx + half;
            float bottom = cy + half;
            float inner = 2f * half;
            // Y grows downward, so the surface rises from the bottom as the level grows.
            // Continuing the example, inner is 196 and bottom 198, a level of 0.5 puts the surface
            // at 100, and an amplitude of 0.05 swings it by 9.8.
            float surface = bottom - inner * mWaterLevelRatio;
            float amplitude = inner * mAmplitudeRatio;
            mWavePath.reset();
            mWavePath.moveTo(left, bottom);
            for (int i = 0; i <= STEPS; i++) {
                float fraction = (float) i / STEPS;
                // One full sine period spans the width, and a shift of 1 adds 2π. So shift 0 and
                // shift 1 draw the same wave, and an animation from 0 to 1 loops without a jump.
                double angle = 2 * Math.PI * (fraction + mWaveShiftRatio);
                mWavePath.lineTo(left + fraction * inner, surface + amplitude * (float) Math.sin(angle));
            }
            // Going down the right edge and closing back to the start turns the surface line into
            // a filled region below it.
            mWavePath.lineTo(right, bottom);
            mWavePath.close();

            // save and restore limit the clip to the water, so the border drawn afterwards is not
            // cut.
            canvas.save();
            canvas.clipPath(mShapePath);
            canvas.drawPath(mWavePath, mWavePaint);
            canvas.restore();
        }

        if (border > 0) {
            canvas.drawPath(mShapePath, mBorderPaint);
        }
    }
}
