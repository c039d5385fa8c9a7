// Stand-in for the radialmenu library (not served here): a View that draws its items as equal
// segments of a ring round a centre and runs an item's listener when its segment is tapped.
// Geometry: the ring lies between the inner and outer radius set with a(int, int) (dp) round
// the centre set with c(int, int) (px, the view's centre until then); item 0 is centred at
// 12 o'clock and the rest follow clockwise, each taking 360 / item-count degrees (an item listed
// twice takes two segments). Only touches on the ring are taken; the rest pass through.
package com.touchmenotapps.widget.radialmenu.menu.v1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RadialMenuWidget extends View {

    private final float density;
    private final List<RadialMenuItem> items = new ArrayList<>();
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path segment = new Path();
    private int innerRadius;
    private int outerRadius;
    private int centerX = -1;
    private int centerY = -1;
    private int iconMinSize;
    private int iconMaxSize;
    private int pressed = -1;

    public RadialMenuWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        innerRadius = Math.round(60 * density);
        outerRadius = Math.round(120 * density);
        iconMinSize = iconMaxSize = Math.round(24 * density);
        ringPaint.setColor(Color.argb(40, 0, 0, 0));
        pressedPaint.setColor(Color.argb(90, 255, 255, 255));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(12 * density);
    }

    // The stand-in does not animate.
    public void setAnimationSpeed(long speed) {
    }

    // icon size range in dp
    public void b(int minDp, int maxDp) {
        iconMinSize = Math.round(minDp * density);
        iconMaxSize = Math.round(maxDp * density);
        invalidate();
    }

    public void setTextSize(int sizeDp) {
        textPaint.setTextSize(sizeDp * density);
        invalidate();
    }

    // ring colour and alpha
    public void e(int color, int alpha) {
        ringPaint.setColor(color);
        ringPaint.setAlpha(alpha);
        invalidate();
    }

    // colour and alpha of the segment under the finger
    public void d(int color, int alpha) {
        pressedPaint.setColor(color);
        pressedPaint.setAlpha(alpha);
        invalidate();
    }

    // inner and outer radius of the ring in dp
    public void a(int innerDp, int outerDp) {
        innerRadius = Math.round(innerDp * density);
        outerRadius = Math.round(outerDp * density);
        requestLayout();
        invalidate();
    }

    public void a(List<RadialMenuItem> menuItems) {
        items.clear();
        items.addAll(menuItems);
        invalidate();
    }

    // centre of the ring in px
    public void c(int x, int y) {
        centerX = x;
        centerY = y;
        invalidate();
    }

    // inner radius in px
    public int getMinSize() {
        return innerRadius;
    }

    private float cx() {
        return centerX < 0 ? getWidth() / 2f : centerX;
    }

    private float cy() {
        return centerY < 0 ? getHeight() / 2f : centerY;
    }

    private float sweep() {
        return 360f / items.size();
    }

    // Angle in degrees clockwise from 12 o'clock at which segment i starts.
    private float start(int i) {
        return i * sweep() - sweep() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (items.isEmpty()) {
            return;
        }
        float x = cx();
        float y = cy();
        RectF outer = new RectF(x - outerRadius, y - outerRadius, x + outerRadius, y + outerRadius);
        RectF inner = new RectF(x - innerRadius, y - innerRadius, x + innerRadius, y + innerRadius);
        float gap = Math.min(1f, sweep() / 10);
        int iconSize = Math.max(iconMinSize, Math.min(iconMaxSize, (outerRadius - innerRadius) / 2));
        for (int i = 0; i < items.size(); i++) {
            float from = start(i) - 90 + gap;
            float to = sweep() - 2 * gap;
            segment.reset();
            segment.arcTo(outer, from, to);
            segment.arcTo(inner, from + to, -to);
            segment.close();
            canvas.drawPath(segment, i == pressed ? pressedPaint : ringPaint);

            RadialMenuItem item = items.get(i);
            double mid = Math.toRadians(start(i) + sweep() / 2 - 90);
            float r = (innerRadius + outerRadius) / 2f;
            float ix = x + (float) (r * Math.cos(mid));
            float iy = y + (float) (r * Math.sin(mid));
            if (item.iconRes != 0) {
                Drawable icon = getContext().getDrawable(item.iconRes);
                if (icon != null) {
                    icon.setBounds((int) ix - iconSize / 2, (int) iy - iconSize / 2,
                            (int) ix + iconSize / 2, (int) iy + iconSize / 2);
                    icon.draw(canvas);
                }
            }
            if (item.displayName != null) {
                canvas.drawText(item.displayName, ix, iy + iconSize / 2f + textPaint.getTextSize(), textPaint);
            }
        }
    }

    // Index of the segment under (x, y), or -1 off the ring.
    private int segmentAt(float x, float y) {
        if (items.isEmpty()) {
            return -1;
        }
        float dx = x - cx();
        float dy = y - cy();
        double distance = Math.hypot(dx, dy);
        if (distance < innerRadius || distance > outerRadius) {
            return -1;
        }
        double angle = Math.toDegrees(Math.atan2(dx, -dy));
        angle = (angle + sweep() / 2 + 360) % 360;
        return Math.min(items.size() - 1, (int) (angle / sweep()));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int index = segmentAt(event.getX(), event.getY());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = index;
                invalidate();
                return index >= 0;
            case MotionEvent.ACTION_MOVE:
                if (index != pressed) {
                    pressed = -1;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
                int tapped = pressed;
                pressed = -1;
                invalidate();
                if (tapped >= 0 && tapped == index) {
                    RadialMenuItem item = items.get(tapped);
                    if (item.listener != null) {
                        item.listener.a();
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = -1;
                invalidate();
                return true;
        }
        return false;
    }
}
