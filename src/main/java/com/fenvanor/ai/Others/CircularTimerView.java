/*
 * Draws a ring-shaped progress indicator: a full background circle with a rounded arc on top that
 * starts at twelve o'clock and grows clockwise. setProgress animates the arc's sweep angle from
 * its current value to the new target. Each animation frame stores the angle and requests a
 * redraw, which onDraw then renders.
 */
package com.fenvanor.ai.Others;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.core.content.ContextCompat;

import com.fenvanor.ai.R;

public class CircularTimerView extends View {

    private Paint backgroundPaint;
    private Paint progressPaint;
    private RectF rectF;
    /**
     * Only the animator's update listener changes this after construction, so it always holds the
     * angle of the last frame shown.
     */
    private float progressAngle = 0; // Angle for progress (in degrees)
    private ValueAnimator progressAnimator;

    public CircularTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Both paints use the same 26-pixel stroke, so the arc lies exactly over the background ring.
     */
    private void init() {
        // Background paint (gray circle)
        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.timer_progress_background));
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(26f);

        // Progress paint (orange arc)
        progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.accent_orange));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(26f);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);

        rectF = new RectF();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Subtracting half the stroke keeps the stroke inside the view; a 200x300 view gives
        // centre (100, 150) and radius 100 - 13 = 87.
        float radius = Math.min(centerX, centerY) - progressPaint.getStrokeWidth() / 2f;

        rectF.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        // Draw the background circle
        canvas.drawOval(rectF, backgroundPaint);

        // Draw the progress arc
        canvas.drawArc(rectF, -90, progressAngle, false, progressPaint);
    }

    public void setProgress(float progressFraction) {
        // For example 0.25 maps to 90 degrees, a quarter of the ring.
        float targetAngle = progressFraction * 360; // Convert fraction (0 to 1) to degrees
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        progressAnimator = ValueAnimator.ofFloat(progressAngle, targetAngle);
        progressAnimator.setDuration(400); // Smooth animation
        progressAnimator.setInterpolator(new LinearInterpolator());
        progressAnimator.addUpdateListener(animation -> {
            progressAngle = (float) animation.getAnimatedValue();
            invalidate();
        });
        progressAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops a running animation so it no longer calls invalidate on a view that has left the
        // window.
        super.onDetachedFromWindow();
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }
}
