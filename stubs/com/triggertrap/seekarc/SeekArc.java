// Stand-in for the seekarc library (not served here): a circular seek bar with progress 0..100,
// drawn clockwise from 12 o'clock on a circle inset from the view's edges. A touch on the circle
// moves the progress to the touched angle and reports it with fromUser true; setProgress
// reports with fromUser false. Touches away from the circle pass through.
package com.triggertrap.seekarc;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class SeekArc extends View {

    public interface OnSeekArcChangeListener {
        void a(SeekArc seekArc, int progress, boolean fromUser);

        // touch started
        void a(SeekArc seekArc);

        // touch ended
        void b(SeekArc seekArc);
    }

    private final float density;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private OnSeekArcChangeListener listener;
    private int progress;
    private boolean tracking;

    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the context and attrs go to View; track and progress widths and colours are fixed
        // here and no thumb is drawn, unlike the seekarc library, which reads its own styled
        // attributes (colours, arc and progress widths, start and sweep angles, thumb) from attrs.
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(2 * density);
        trackPaint.setColor(Color.argb(80, 255, 255, 255));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(4 * density);
        progressPaint.setColor(Color.WHITE);
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
        this.listener = listener;
    }

    public void setProgress(int progress) {
        update(progress, false);
    }

    private void update(int value, boolean fromUser) {
        value = Math.max(0, Math.min(100, value));
        if (value == progress) {
            return;
        }
        progress = value;
        invalidate();
        if (listener != null) {
            listener.a(this, progress, fromUser);
        }
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f - 4 * density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        if (r <= 0) {
            return;
        }
        oval.set(getWidth() / 2f - r, getHeight() / 2f - r, getWidth() / 2f + r, getHeight() / 2f + r);
        canvas.drawOval(oval, trackPaint);
        canvas.drawArc(oval, -90, 360f * progress / 100, false, progressPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (Math.abs(Math.hypot(dx, dy) - radius()) > 24 * density) {
                    return false;
                }
                tracking = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                if (listener != null) {
                    listener.a(this);
                }
                seekTo(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    seekTo(dx, dy);
                }
                return tracking;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.b(this);
                    }
                }
                return true;
        }
        return false;
    }

    // Progress for the angle of (dx, dy) from the centre, clockwise from 12 o'clock.
    private void seekTo(float dx, float dy) {
        double angle = (Math.toDegrees(Math.atan2(dx, -dy)) + 360) % 360;
        update((int) Math.round(angle / 3.6), true);
    }
}
