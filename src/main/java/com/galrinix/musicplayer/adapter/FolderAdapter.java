/*
 * Shows music folders in a RecyclerView, one row per KeyCount with its name, song count and folder
 * key. Binding slides each row in according to scroll direction and wires three listeners: a tap
 * opens the folder screen through fields on the shared Player or, in selection mode, toggles the
 * row; a long press starts selection mode; the menu button opens a popup handled by
 * FolderMenuTask. That task filters Player's full song list down to the chosen folder, stores the
 * result in the songs field in the background, and then acts on it on the main thread.
 * getItemCount reports zero until setFolders supplies a list, and the selection helpers read each
 * KeyCount's isSelected flag.
 */
package com.galrinix.musicplayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.Activity.BaseActivity;
import com.galrinix.musicplayer.Activity.FolderDetailActivity;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.KeyCount;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows one row per KeyCount. A long press sets appState.selectionMode, and from then on a tap
 * toggles selection instead of opening the folder. Menu actions load their songs on a worker
 * thread.
 */
public class FolderAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference from setFolders, so confirmDelete's removal also changes the caller's
     * list.
     */
    private List<KeyCount> folders;
    private Activity activity;
    /**
     * selectedFolderPath and selectedPosition are set by the menu button of the last row whose
     * menu was opened, and are read later by FolderMenuTask and confirmDelete.
     */
    String selectedFolderPath;
    int selectedPosition;
    /**
     * Holds the songs found by the latest FolderMenuTask, and stays null until one has run.
     */
    List<Song> songs;
    private View inflatedView;
    /**
     * Shared Player singleton: it holds selectionMode and the full song list that the filters here
     * search.
     */
    Player appState;
    /**
     * Position of the row bound most recently. The next bind compares against it to choose the
     * slide direction.
     */
    private int lastPosition = 0;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because inflateViewHolder is the only place this adapter creates holders.
        bindHolder((FolderViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((FolderViewHolder) holder);
    }

    public FolderAdapter(Activity activity) {
        this.activity = activity;

        // Every state change made from a row goes to this one shared Player instance.
        appState = Player.getInstance();
    }

    public FolderViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // The field is overwritten on each call, so it only ever holds the view inflated last.
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_folder, parent, false);
        return new FolderViewHolder(inflatedView);
    }

    public void detachViewHolder(FolderViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clearing the animation stops a half-run slide-in from carrying over when the holder is
        // reused.
        holder.itemView.clearAnimation();
    }

    public void bindHolder(final FolderViewHolder holder, final int position) {
        // Example: a folder named Music with count 12 shows "Music ( 12 " plus the songs string
        // and " )".
        holder.titleView.setText(folders.get(position).getName() + " ( " + String.valueOf(folders.get(position).getCount()) + " " + activity.getString(R.string.songs) + " )" );
        holder.pathView.setText(folders.get(position).getKey());


        // Scrolling down binds positions above lastPosition, so those rows rise from the bottom. A
        // lower or equal position drops from the top.
        Animation animation = AnimationUtils.loadAnimation(activity, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        // A color of 0 is fully transparent, so a recycled holder loses the highlight of the row
        // it showed before.
        holder.rootView.setBackgroundColor(folders.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

        // Updated only after the animation is chosen, so the comparison above uses the previous
        // bind.
        lastPosition = position;
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Nothing in this adapter ever sets selectionMode back to false.
                if (!appState.selectionMode) {
                    appState.selectionMode = true;
                }

                // Keeps the click that follows this long click from toggling the selection again
                folders.get(position).longPressed = true;
                folders.get(position).setSelected(!folders.get(position).isSelected());
                holder.rootView.setBackgroundColor(folders.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                // Hosts that are not a BaseActivity get no notice of the change.
                if (activity instanceof BaseActivity)
                    ((BaseActivity)activity).onSelectionChanged();

                // Returning false leaves the long press unconsumed, so the view still delivers a
                // click when the finger lifts. That click is the one longPressed guards against.
                return false;
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!appState.selectionMode) {
                    // FolderDetailActivity gets nothing through the Intent, so openedFolderName
                    // and openedFolderPath on the shared Player must be set before it starts.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // These run 50 ms after the tap on a Handler tied to the current
                            // thread's Looper, and they index folders with the position captured
                            // at bind time.
                            appState.openedFolderName = folders.get(position).getName();
                            appState.openedFolderPath = folders.get(position).getKey();
                            openFolderDetail();
                        }
                    }, 50);
                } else {
                    // In selection mode a tap toggles the row, except for the click that closes a
                    // long press.
                    if (!folders.get(position).longPressed) {

                        folders.get(position).setSelected(!folders.get(position).isSelected());
                        holder.rootView.setBackgroundColor(folders.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                        if (activity instanceof BaseActivity)
                            ((BaseActivity)activity).onSelectionChanged();
                    }
                }

                // Cleared after every click, so longPressed only protects the single click right
                // after a long press.
                folders.get(position).longPressed = false;
            }
        });


        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both values are stored before the menu shows, so the task and the delete dialog
                // know which row the menu belongs to.
                selectedFolderPath = folders.get(position).getKey();
                selectedPosition = position;
                PopupMenu popupMenu = new PopupMenu(activity, holder.menuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_folder);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The menu item id passes through the task unchanged. A new task is made
                        // each time because an AsyncTask can only execute once.
                        new FolderMenuTask().execute(item.getItemId());
                        return false;
                    }
                });
                popupMenu.show();
            }
        });


    }

    private void openFolderDetail() {
        Intent intent = new Intent(activity, FolderDetailActivity.class);
        activity.startActivity(intent);
    }


    @Override
    public int getItemCount() {
        // folders stays null until setFolders is called, and until then no rows are bound.
        return folders != null ? folders.size() : 0;
    }

    public void setFolders(List<KeyCount> folders) {
        // No notify call is made here, so the list does not redraw until a notify method runs.
        this.folders = folders;
    }

    private class FolderMenuTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            return resolveSongs(params);
        }

        protected Integer resolveSongs(Integer... params) {
            int result = params[0];
            // The filter reads selectedFolderPath when doInBackground runs, and onPostExecute
            // reads the songs field only after this write.
            songs = filterSongsByFolder(appState.songs, selectedFolderPath);
            return result;
        }


        @Override
        protected void onPostExecute(Integer result) {
            handleMenuAction(result);
        }

        protected void handleMenuAction(Integer actionId) {
            // Ids with no case do nothing. The delete case ignores the loaded songs and works from
            // the selected row and path instead.
            switch (actionId) {
                case R.id.popup_song_play:
                    // Plays the folder's songs starting from the first one, then opens the
                    // now-playing screen.
                    PlaybackController.playAll(activity, getSongIds(), 0, -1, MusicUtils.MediaType.NA, false);
                    MediaUtils.openNowPlaying(activity);
                    break;

                case R.id.popup_song_play_next:
                    PlaybackController.playNext(activity, getSongIds(), -1, MusicUtils.MediaType.NA);
                    break;

                case R.id.popup_song_addto_queue:
                    PlaybackController.addToQueue(activity, getSongIds(), -1, MusicUtils.MediaType.NA);

                    break;
                case R.id.popup_song_delete:
                    confirmDelete();
                    break;
                case R.id.popup_share:
                    MusicUtils.shareTracks(activity, songs);
                    break;
            }
        }
    }

    /**
     * Copies the ids in list order, so an empty folder gives a zero-length array. It reads the
     * field written by FolderMenuTask.
     */
    public long[] getSongIds() {
        long[] ret = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ret[i] = songs.get(i).getId();
        }
        return ret;
    }

    private void confirmDelete() {
        // The dialog text uses the name at selectedPosition. Confirm deletes the files and drops
        // the row, while cancel only dismisses.
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.delete_folder))
                .content(activity.getString(R.string.confirm) + " " + folders.get(selectedPosition).getName() + " ?")
                .positiveText(activity.getString(R.string.confirm_delete))
                .negativeText(activity.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The path and position are read when confirm is pressed, not when the
                        // dialog opened.
                        deleteFolder(selectedFolderPath);
                        folders.remove(selectedPosition);
                        // Rebinding every row makes each listener capture its new position after
                        // the shift.
                        notifyDataSetChanged();

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })

                .show();
    }

    /**
     * Keeps songs whose getFolderPath() exactly equals the folder key, in source order. Returns an
     * empty list when none match.
     */
    private List<Song> filterSongsByFolder(ArrayList<Song> source, String folder) {
        // This local list hides the songs field, so filtering never touches the shared result.
        List<Song> songs = new ArrayList<>();
        for (int i = 0; i < source.size(); i++) {
            // The match is an exact string comparison, so a different trailing separator or letter
            // case finds no songs.
            if (source.get(i).getFolderPath().equals(folder)) {
                songs.add(source.get(i));
            }
        }
        return songs;
    }

    /**
     * Deletes only the entries directly inside the directory, not the directory itself, and
     * ignores each delete result. A path that is not a directory, or whose listing fails, deletes
     * nothing, but the Player state is still marked dirty.
     */
    private void deleteFolder(String path) {
        File folder = new File(path);
        if (folder.isDirectory()) {
            String[] fileNames = folder.list();
            for (int i = 0; fileNames != null && i < fileNames.length; i++) {
                // Each entry is resolved inside the folder. File.delete removes a subdirectory
                // only when it is empty.
                File file = new File(folder, fileNames[i]);
                file.delete();
            }
        }
        appState.markAllDirty();
        // Must come after markAllDirty, so foldersDirty ends false whatever markAllDirty set.
        appState.foldersDirty = false;
    }

    /**
     * Returns 0 before setFolders, otherwise the number of rows whose flag is set.
     */
    public int getSelectedCount() {
        if (folders == null)
            return 0;
        int count = 0;

        for (KeyCount folder : folders) {
            if (folder.isSelected())
                count++;
        }

        return count;
    }

    /**
     * Returns a new list that holds the same KeyCount objects as folders, in list order.
     */
    public List<KeyCount> getSelectedFolders() {
        List<KeyCount> filtered = new ArrayList<>();

        if (folders == null)
            return filtered;

        for (KeyCount folder : folders) {
            if (folder.isSelected())
                filtered.add(folder);
        }

        return filtered;
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {
        View rootView;
        protected TextView titleView;
        protected TextView pathView;
        ImageView menuButton;

        public FolderViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.mfolder_title);
            // Although the view id suggests a song total, bindHolder puts the folder key in this
            // view.
            pathView = (TextView) itemView.findViewById(R.id.mfolder_totoalSong);
            menuButton = (ImageView) itemView.findViewById(R.id.mfolder_popupmenu);
        }
    }

    /**
     * Runs on the calling thread and collects songs folder by folder, in the order the selected
     * folders appear in the list.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (KeyCount folder : getSelectedFolders()) {
            for (Song song : filterSongsByFolder(appState.songs, folder.getKey())) {
                songs.add(song);
            }
        }
        return songs;
    }

    public long[] getSelectedSongIds() {
        ArrayList<Song> songs = getSelectedSongs();
        // With no matching songs this returns an empty array, the same result the loop would give.
        if (songs.size() == 0)
            return new long[0];
        long[] ret = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ret[i] = songs.get(i).getId();
        }
        return ret;
    }
}
