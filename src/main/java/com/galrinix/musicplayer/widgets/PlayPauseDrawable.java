/*
 * Draws a shape that blends between a play triangle and two pause bars by a progress value from 0
 * to 1. Each shape is two four-point quads given as fractions of the bounds. draw interpolates
 * every point and fills both quads as one path. showPlay and showPause move progress to 0 or 1,
 * either at once or over 200 ms with a ValueAnimator.
 */
package com.galrinix.musicplayer.widgets;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * A play triangle that morphs into two pause bars and back. Each shape is two four-point halves;
 * the halves of the triangle move onto the bars.
 */
public class PlayPauseDrawable extends Drawable {

    // x,y pairs as fractions of the bounds: left half then right half
    private static final float[] PLAY = {
            0.30f, 0.22f, 0.55f, 0.36f, 0.55f, 0.64f, 0.30f, 0.78f,
            0.55f, 0.36f, 0.80f, 0.50f, 0.80f, 0.50f, 0.55f, 0.64f};
    /**
     * Points are in the same order as PLAY, so point k of each shape is paired. The triangle's
     * doubled tip at (0.80, 0.50) opens into the two right corners of the right bar.
     */
    private static final float[] PAUSE = {
            0.25f, 0.25f, 0.42f, 0.25f, 0.42f, 0.75f, 0.25f, 0.75f,
            0.58f, 0.25f, 0.75f, 0.25f, 0.75f, 0.75f, 0.58f, 0.75f};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    // 0 is the play shape, 1 the pause shape
    private float progress = 0f;
    private ValueAnimator animator;

    public PlayPauseDrawable() {
        paint.setColor(0xFFFFFFFF);
        paint.setStyle(Paint.Style.FILL);
    }

    public void showPause(boolean animate) {
        moveTo(1f, animate);
    }

    public void showPlay(boolean animate) {
        moveTo(0f, animate);
    }

    /**
     * Cancelling first stops an older animation from writing progress after this call. A new
     * animation starts from the current progress, so reversing midway carries on from where the
     * shape is.
     */
    private void moveTo(float target, boolean animate) {
        if (animator != null)
            animator.cancel();
        if (!animate) {
            progress = target;
            invalidateSelf();
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.setDuration(200);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        path.reset();
        for (int half = 0; half < 2; half++) {
            for (int p = 0; p < 4; p++) {
                int i = half * 8 + p * 2;
                // Each coordinate is blended linearly. The first point's x at progress 0.5 is 0.30
                // + (0.25 - 0.30) * 0.5 = 0.275 of the width from the left edge.
                float x = b.left + b.width() * (PLAY[i] + (PAUSE[i] - PLAY[i]) * progress);
                float y = b.top + b.height() * (PLAY[i + 1] + (PAUSE[i + 1] - PLAY[i + 1]) * progress);
                if (p == 0)
                    path.moveTo(x, y);
                else
                    path.lineTo(x, y);
            }
            // Each half is closed on its own, so the pause shape fills as two separate bars.
            path.close();
        }
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as TRANSLUCENT because the shape never covers all of its bounds.
        return PixelFormat.TRANSLUCENT;
    }
}
