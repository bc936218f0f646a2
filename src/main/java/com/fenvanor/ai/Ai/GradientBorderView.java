package com.fenvanor.ai.Ai;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * A custom View that draws an animated gradient border with a top-to-bottom reveal animation.
 */
public class GradientBorderView extends View {
    // --- Member Variables ---
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Null until the first onSizeChanged; the spin listener skips frames until then.
     */
    private SweepGradient shader;
    private final Matrix shaderMatrix = new Matrix();
    private final RectF rect = new RectF();
    private ValueAnimator spinAnimator;
    private ValueAnimator revealAnimator;

    // The set of colors for the sweep gradient.
    private final int[] colors = {
            0xFF1A2A44, 0xFF3366BB, 0xFF00BFFF, 0xFF9966CC,
            0xFFE0BBE4, 0xFF002244
    };

    private float revealProgress = 0f;

    /**
     * 8 dp is converted to pixels once; at density 2.75 that is 22 px.
     */
    private float strokeWidthPx;

    public GradientBorderView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        init();
    }

    // --- Conditional rendering setup ------------------------------------

    private void init() {
        // 1. Calculate stroke width in pixels once for efficiency
        strokeWidthPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());

        // 2. Set up the Paint object
        paint.setStyle(Paint.Style.STROKE);

        // Below API 31 the blur comes from a mask filter, which needs a software layer
        paint.setStrokeWidth(strokeWidthPx);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            // The blur radius is 1.5 × stroke width, e.g. 33 px for a 22 px stroke.
            float radius = strokeWidthPx * 1.5f;
            paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
            setLayerType(LAYER_TYPE_SOFTWARE, paint);
        }

        // 3. The rotation animator for the gradient colors
        spinAnimator = ValueAnimator.ofFloat(0f, 360f);
        // One full turn every 8 s at constant speed, repeating without end.
        spinAnimator.setDuration(8_000);
        spinAnimator.setRepeatCount(ValueAnimator.INFINITE);
        spinAnimator.setInterpolator(new LinearInterpolator());
        spinAnimator.addUpdateListener(valueAnimator -> {
            if (shader != null) {
                // setRotate replaces the matrix on each frame rather than adding to it. It pivots
                // on the view center so the gradient spins in place.
                shaderMatrix.setRotate((float) valueAnimator.getAnimatedValue(), getWidth() / 2f, getHeight() / 2f);
                shader.setLocalMatrix(shaderMatrix);
                postInvalidateOnAnimation();
            }
        });

        // 4. Setup the reveal animation (0% to 100%)
        revealAnimator = ValueAnimator.ofFloat(0f, 1f);
        revealAnimator.setDuration(400); // Adjust reveal duration
        revealAnimator.setInterpolator(new LinearInterpolator());
        revealAnimator.addUpdateListener(valueAnimator -> {
            // Update the progress variable (from 0.0 to 1.0)
            revealProgress = (float) valueAnimator.getAnimatedValue();
            // Trigger a redraw
            postInvalidateOnAnimation();
        });
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // 1. Create the gradient based on the actual view size
        shader = new SweepGradient(w / 2f, h / 2f, colors, null);
        paint.setShader(shader);

        // 2. Apply the Version-Specific Blur Filter (API 31+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On API 31+ the RenderEffect blurs the whole view with a radius of 2 × stroke width.
            float radius = strokeWidthPx * 2.0f;
            RenderEffect blurEffect = RenderEffect.createBlurEffect(
                    radius, radius, Shader.TileMode.CLAMP
            );
            setRenderEffect(blurEffect);
        }

        // 3. Define the rectangle for the stroke
        float half = strokeWidthPx / 2f;
        // The stroke is centered on the rect edge, so insetting by half of it keeps the stroke
        // fully inside the view. A 22 px stroke gives an 11 px inset.
        rect.set(half, half, w - half, h - half);

        // Every size change restarts both animators, so the reveal replays from the top after each
        // resize.
        spinAnimator.start();
        revealAnimator.start(); // Start the reveal animation when the view size is known
    }

    @Override
    protected void onDetachedFromWindow() {
        // The spin repeats without end, so it is stopped once the view leaves its window.
        spinAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The clip bottom is height × revealProgress, so at 0.5 on a 600 px view only the top 300
        // px draw. Corner radii of 0 make the round rect a plain rectangle.
        super.onDraw(canvas);

        // Reveal animation
        // Save the canvas state
        int clipSaveCount = canvas.save();

        // Clip to the full width, with the height scaled from the top down.
        // Scale the vertical bottom coordinate (getHeight()) by the animation progress.
        // The top (0) remains fixed.
        canvas.clipRect(
                0f,
                0f,
                getWidth(),
                getHeight() * revealProgress // Bottom of the clip region is animated
        );

        // Draw the gradient border (only the visible part will be shown)
        canvas.drawRoundRect(rect, 0, 0, paint);

        // Restore the canvas state
        canvas.restoreToCount(clipSaveCount);
    }
}
