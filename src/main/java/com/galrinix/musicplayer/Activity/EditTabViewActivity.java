/*
 * Shows the tab list in a RecyclerView whose rows are dragged through an ItemTouchHelper, and
 * writes the resulting order to the preferences each time the screen pauses. The adapter is given
 * the shared list in Player, and onPause encodes that same list. When no list exists yet, one is
 * rebuilt from the stored digits, one tab per digit.
 */
package com.galrinix.musicplayer.Activity;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.adapters.Tab;
import com.galrinix.musicplayer.adapters.TabAdapter;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helpers.DragHelper;
import com.galrinix.musicplayer.helpers.TabTouchCallback;
import com.galrinix.musicplayer.playback.Player;

import net.steamcrafted.materialiconlib.MaterialIconView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the start screen's tabs (Player.tabs, as MainActivity built them) for reordering by
 * their drag handles. The order is saved on leaving as the six-digit type code MainActivity reads.
 */
public class EditTabViewActivity extends BaseActivity implements DragHelper {

    private ItemTouchHelper touchHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tab_view);

        // MainActivity has not run when the app starts in the modern style.
        if (Player.getInstance().tabs == null) {
            Player.getInstance().tabs = readSavedTabs();
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewTabs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        TabAdapter adapter = new TabAdapter(this, this);
        adapter.setTabs(Player.getInstance().tabs);
        recyclerView.setAdapter(adapter);

        // The callback gets the adapter so that drags can move its rows, and onStartDrag below
        // lets a row's handle begin a drag through this helper.
        touchHelper = new ItemTouchHelper(new TabTouchCallback(adapter));
        touchHelper.attachToRecyclerView(recyclerView);

        MaterialIconView btnGoBack = (MaterialIconView) findViewById(R.id.btnGoBack);
        btnGoBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder holder) {
        // Called through DragHelper and hands the row to the touch helper, so the drag starts from
        // the handle.
        touchHelper.startDrag(holder);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // the first tab's type is the highest digit
        int order = 0;
        for (Tab tab : Player.getInstance().tabs) {
            // Each tab adds one decimal digit: tabs of types 2, 1, 3, 4, 5, 6 give 2, then 21,
            // then 213, and finally 213456.
            order = order * 10 + tab.getCount();
        }
        AppPreferences.getInstance(this).setTabOrder(order);
    }

    private List<Tab> readSavedTabs() {
        String[] titles = {getString(R.string.songs), getString(R.string.albums), getString(R.string.artists),
                getString(R.string.playlist), getString(R.string.genres), getString(R.string.folder)};
        List<Tab> tabs = new ArrayList<>();
        String order = String.valueOf(AppPreferences.getInstance(this).getTabOrder());
        for (int i = 0; i < order.length(); i++) {
            // Each character becomes its digit value, so "213456" yields types 2, 1, 3, 4, 5, 6,
            // and the first tab gets the albums title.
            int type = order.charAt(i) - '0';
            // Digits 0 and 7 to 9 are skipped, so a stored 0 gives an empty list.
            if (type >= 1 && type <= 6) {
                tabs.add(new Tab(titles[type - 1], type));
            }
        }
        return tabs;
    }
}
