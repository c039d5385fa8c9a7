/*
 * Draws three equal-width bars whose heights are picked again at random every 150 ms. The tick
 * runnable changes the heights, redraws and posts itself again. Attaching, detaching and
 * visibility changes start or remove the tick, so the bars only move while the view is attached
 * and visible.
 */
package com.galrinix.musicplayer.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Marks the playing row: three bars in one colour whose heights change while the view is shown.
 */
public class MusicVisualizer extends View {

    private static final int BARS = 3;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Heights are fractions of the view height. Each tick picks values from 0.2 up to just under
     * 1.0, so no bar ever drops to nothing.
     */
    private final float[] heights = {0.5f, 0.8f, 0.3f};

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++)
                heights[i] = 0.2f + 0.8f * random.nextFloat();
            invalidate();
            postDelayed(this, 150);
        }
    };

    public MusicVisualizer(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getVisibility() == VISIBLE)
            post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Any pending tick is removed before posting a new one, so repeated visibility changes do
        // not start a second chain of ticks.
        removeCallbacks(tick);
        if (visibility == VISIBLE && isAttachedToWindow())
            post(tick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each bar gets a third of the width, minus a quarter of that as a gap split across both
        // sides. At 60 px wide a slot is 20 and the gap 5, so bar 0 spans 2.5 to 17.5.
        float slot = getWidth() / (float) BARS;
        float gap = slot / 4;
        int height = getHeight();
        for (int i = 0; i < BARS; i++) {
            float left = i * slot + gap / 2;
            // Bars stand on the bottom edge. A height of 0.8 on a 50 px view starts at y 10.
            canvas.drawRect(left, height * (1 - heights[i]), left + slot - gap, height, paint);
        }
    }
}
