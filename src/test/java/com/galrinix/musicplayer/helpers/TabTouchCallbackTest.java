package com.galrinix.musicplayer.helpers;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.galrinix.musicplayer.CustomUI.WrapContentLinearLayoutManager;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapters.Tab;
import com.galrinix.musicplayer.adapters.TabAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TabTouchCallbackTest {

    private ItemTouchHelper touchHelper;

    @Test
    public void draggingTheFirstRowByItsHandleMovesItBelowTheSecond() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new WrapContentLinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false));
        TabAdapter adapter = new TabAdapter(activity, new DragHelper() {
            @Override
            public void onStartDrag(RecyclerView.ViewHolder holder) {
                touchHelper.startDrag(holder);
            }
        });
        List<Tab> tabs = new ArrayList<>();
        tabs.add(new Tab("Songs", 0));
        tabs.add(new Tab("Albums", 1));
        tabs.add(new Tab("Artists", 2));
        adapter.setTabs(tabs);
        list.setAdapter(adapter);
        touchHelper = new ItemTouchHelper(new TabTouchCallback(adapter));
        touchHelper.attachToRecyclerView(list);
        activity.setContentView(list);
        shadowOf(activity.getMainLooper()).idle();

        View first = list.getChildAt(0);
        View handle = first.findViewById(R.id.dragLayout);
        float x = handle.getLeft() + handle.getWidth() / 2f;
        float y = first.getTop() + first.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 4; step++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 20, MotionEvent.ACTION_MOVE,
                    x, y + step * first.getHeight() / 3f, 0));
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x,
                y + first.getHeight() * 4 / 3f, 0));
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("Albums", tabs.get(0).getTitle());
        assertEquals("Songs", tabs.get(1).getTitle());
        // The drop reaches the adapter: moved rows are rebound with their new index.
        TextView index = (TextView) list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.txtIndex);
        assertEquals("1", index.getText().toString());
    }
}
