/*
 * Binds a list of Tab items to rows that show the tab's title and its current position, and lets a
 * row be dragged by its handle. A touch down on the handle asks the DragHelper to start a drag,
 * and each reported move reorders the backing list and queues both positions. Those positions are
 * rebound only when flushPendingChanges runs. The list comes from setTabs, and every bind also
 * hands the same list reference to the Player singleton.
 */
package com.galrinix.musicplayer.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helpers.DragHelper;
import com.galrinix.musicplayer.helpers.DragHolder;
import com.galrinix.musicplayer.helpers.ItemTouchHelperAdapter;
import com.galrinix.musicplayer.playback.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for a drag-reorderable list of tabs. Moves swap rows right away, but the redraw of the
 * touched positions waits until onItemClear is called.
 */
public class TabAdapter extends RecyclerView.Adapter implements ItemTouchHelperAdapter {

    private Activity activity;

    private int pendingPosition = -1;
    private int dragCount = 0;
    private int draggedPosition = -1;
    private final DragHelper dragHelper;
    /**
     * Positions waiting for notifyItemChanged. markChanged keeps this list free of duplicates, and
     * it is replaced with an empty list after each flush.
     */
    private List<Integer> changedPositions = new ArrayList<>();


    private List<Tab> tabs;
    public class TabViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, DragHolder{
        protected TextView titleView;
        protected TextView indexView;
        protected LinearLayout dragHandle;

        public TabViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txtTabName);
            indexView = (TextView) itemView.findViewById(R.id.txtIndex);
            dragHandle = (LinearLayout) itemView.findViewById(R.id.dragLayout);
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onItemSelected() {

        }

        @Override
        public void onItemDeselected() {

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder, through inflateTab, creates only
        // TabViewHolder instances.
        bindTab((TabViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateTab(parent, viewType);
    }

    Player appState;

    public TabAdapter(Activity activity, DragHelper helper){
        this.activity = activity;
        dragHelper = helper;
        appState = Player.getInstance();
    }

    public TabViewHolder inflateTab(ViewGroup parent, int viewType){
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_tab, parent, false);
        return new TabViewHolder(view);
    }

    public void bindTab(final TabViewHolder holder, final int position) {
        holder.titleView.setText(tabs.get(position).getTitle());
        // The index text is the adapter position at bind time. After a move it stays stale until
        // the row is rebound.
        holder.indexView.setText(String.valueOf(position));

        holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        dragHelper.onStartDrag(holder);

                }
                // Returning false leaves the touch unconsumed, so the view still receives the
                // event.
                return false;
            }
        });

        // Each bind stores the same list reference in Player, so later swaps made by onItemMove
        // are visible there too.
        Player.getInstance().tabs = tabs;
    }

    @Override
    public int getItemCount() {
        // Before setTabs is called the list is null, and the adapter reports zero rows.
        return (tabs != null) ? tabs.size() : 0;
    }

    public void setTabs(List<Tab> tabs) {
        // No notify call is made here, so rows shown earlier are not refreshed by this call alone.
        this.tabs = tabs;
    }

    @Override
    public void onItemDismiss(int position) {
        notifyDataSetChanged();
    }


    @Override
    public void onItemClear() {
        flushPendingChanges();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        //Rearrange the list data:
        Collections.swap(tabs, fromPosition, toPosition);
        // Example: with tabs [A,B,C], a move from 0 to 1 gives [B,A,C], and positions 0 and 1 are
        // queued for a rebind.
        markChanged(fromPosition);
        markChanged(toPosition);
        notifyItemMoved(fromPosition, toPosition);
        // Returning true tells the caller that the move was applied.
        return true;
    }

    public void flushPendingChanges() {
        // A RecyclerView throws IllegalStateException when it is notified while computing a layout
        // or scrolling. The exception is printed and the loop goes on with the remaining
        // positions.
        if(changedPositions.size() > 0)
            for (Integer pos : changedPositions)
                try {
                    notifyItemChanged(pos);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
        // A new list is assigned, so the queue is empty after every flush, even when a notify
        // failed.
        changedPositions = new ArrayList<>();
    }

    private void markChanged(int pos) {
        // Comparing an Integer with an int unboxes it, so values are compared rather than
        // references.
        for(Integer queued : changedPositions)
            if(queued == pos)
                return;
        changedPositions.add(pos);
    }
}
