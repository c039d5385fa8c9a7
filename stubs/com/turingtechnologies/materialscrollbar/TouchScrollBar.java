// Stand-in for the materialscrollbar library (not served here): a narrow bar bound to the
// RecyclerView named by its app:recyclerView attribute. It draws a thumb for the list's scroll
// position; touching or dragging it scrolls the list to the matching item and shows the
// indicator (class a) with the adapter's character beside the finger.
package com.turingtechnologies.materialscrollbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.galrinix.musicplayer.R;

public class TouchScrollBar extends View {

    private final int recyclerViewId;
    private final float density;
    private final Paint thumbPaint = new Paint();
    private RecyclerView recyclerView;
    private a indicator;
    private boolean indicatorSpaced;
    private boolean indicatorShown;
    private boolean dragging;

    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView rv, int dx, int dy) {
            invalidate();
        }
    };

    public TouchScrollBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TouchScrollBar);
        recyclerViewId = ta.getResourceId(R.styleable.TouchScrollBar_recyclerView, View.NO_ID);
        ta.recycle();
        density = context.getResources().getDisplayMetrics().density;
    }

    // Sets the indicator shown while dragging; spaced leaves a bar's width between it and the bar.
    public void a(a indicator, boolean spaced) {
        this.indicator = indicator;
        this.indicatorSpaced = spaced;
    }

    // The list is looked up among the bar's ancestors' children, nearest first.
    private RecyclerView list() {
        if (recyclerView == null && recyclerViewId != View.NO_ID) {
            ViewParent parent = getParent();
            while (parent instanceof View && recyclerView == null) {
                View found = ((View) parent).findViewById(recyclerViewId);
                if (found instanceof RecyclerView) {
                    recyclerView = (RecyclerView) found;
                    recyclerView.addOnScrollListener(scrollListener);
                }
                parent = parent.getParent();
            }
        }
        return recyclerView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        list();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(Math.round(20 * density), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RecyclerView rv = list();
        if (rv == null) {
            return;
        }
        int range = rv.computeVerticalScrollRange();
        int extent = rv.computeVerticalScrollExtent();
        if (range <= extent) {
            return;
        }
        float height = getHeight();
        float thumb = Math.max(40 * density, height * extent / range);
        float top = (height - thumb) * rv.computeVerticalScrollOffset() / (range - extent);
        thumbPaint.setColor(dragging ? 0xFF37474F : 0x999E9E9E);
        canvas.drawRect(getWidth() / 3f, top, getWidth(), top + thumb, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RecyclerView rv = list();
        if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                dragging = true;
                getParent().requestDisallowInterceptTouchEvent(true);
                int count = rv.getAdapter().getItemCount();
                float fraction = Math.max(0f, Math.min(1f, event.getY() / getHeight()));
                int position = Math.min(count - 1, (int) (fraction * count));
                if (rv.getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) rv.getLayoutManager()).scrollToPositionWithOffset(position, 0);
                } else {
                    rv.scrollToPosition(position);
                }
                showIndicator(rv.getAdapter(), position, event.getY());
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                hideIndicator();
                invalidate();
                return true;
        }
        return true;
    }

    private void showIndicator(RecyclerView.Adapter adapter, int position, float y) {
        if (indicator == null || !(adapter instanceof INameableAdapter) || !(getParent() instanceof ViewGroup)) {
            return;
        }
        Character c = ((INameableAdapter) adapter).getCharacterForElement(position);
        indicator.setText(c == null ? "" : String.valueOf(c));
        if (!indicatorShown) {
            ((ViewGroup) getParent()).getOverlay().add(indicator);
            indicatorShown = true;
        }
        int size = indicator.sizePx;
        int right = getLeft() - (indicatorSpaced ? getWidth() : 0);
        int top = Math.max(getTop(), Math.min(getBottom() - size, getTop() + (int) y - size / 2));
        indicator.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
        indicator.layout(right - size, top, right, top + size);
    }

    private void hideIndicator() {
        if (indicatorShown) {
            ((ViewGroup) getParent()).getOverlay().remove(indicator);
            indicatorShown = false;
        }
    }
}
