/*
 * Lists the user's playlists in a RecyclerView, and each row shows the playlist name, a song count
 * and an overflow menu button. Tapping a row writes the playlist's name, id and a source code onto
 * the shared Player singleton, then starts the detail screen. Tapping the menu button records the
 * chosen row in adapter fields and shows a menu. Each menu choice starts a background task that
 * loads that playlist's songs into the songs field, then plays, queues, renames, deletes or shares
 * them on the main thread. setPlaylists must be called before rows can appear, since getItemCount
 * reports zero while the list is null.
 */
package com.galrinix.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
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
import com.galrinix.musicplayer.Activity.PlaylistDetailActivity;
import com.galrinix.musicplayer.CustomUI.RenamePlaylistDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.loaders.MusicLoader;
import com.galrinix.musicplayer.loaders.PlaylistQuery;
import com.galrinix.musicplayer.loaders.PlaylistSongQuery;
import com.galrinix.musicplayer.loaders.SongQuery;
import com.galrinix.musicplayer.loaders.SongSource;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Playlist;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.List;

/**
 * It implements INameableAdapter so the fast scrollbar can label each row with a letter from
 * getCharacterForElement.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.PlaylistViewHolder>
        implements INameableAdapter {
    private Activity activity;
    /**
     * These three fields pass state from a menu click to PopupActionTask and confirmDelete, which
     * run after the menu closes. songs stays null until the first task has run.
     */
    long selectedPlaylistId;
    int selectedPosition;
    List<Song> songs;
    private List<Playlist> playlists;
    private long pendingPlaylistId = -1;
    /**
     * This preference is read only once, here. The click mappings use this cached value, while
     * songCountText and the menu choice read the preference again each time.
     */
    private boolean showDefaultPlaylists;
    /**
     * This holds the last position bound and sets the entrance animation's direction. For example,
     * binding row 5 after row 4 slides up from the bottom, while binding row 3 after row 4 slides
     * down from the top.
     */
    private int lastPosition = 0;
    /**
     * This is a shared singleton, so playlistType, openedPlaylistId and openedPlaylistName written
     * here are visible to other screens.
     */
    private Player appState = Player.getInstance();

    public PlaylistAdapter(Activity activity) {
        this.activity = activity;
        this.showDefaultPlaylists = AppPreferences.getInstance(this.activity).isShowAutoPlaylist();
    }

    @Override
    public PlaylistAdapter.PlaylistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_m_playlist, parent, false);

        return new PlaylistViewHolder(itemView);
    }

    @Override
    public void onViewDetachedFromWindow(PlaylistAdapter.PlaylistViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Clearing the animation when a row scrolls off stops a recycled view from resuming a
        // half-finished entrance animation.
        holder.itemView.clearAnimation();
    }

    @Override
    public void onBindViewHolder(final PlaylistViewHolder holder, final int position) {


        holder.titleView.setText(playlists.get(position).getName());
        holder.position = position;
        holder.playlistId = playlists.get(position).getId();
        // The count is computed by a full song query on the main thread every time a row binds.
        String countText = this.songCountText(holder.position, holder.playlistId);
        // For a count of 12 this shows " 12 " followed by the localized songs string.
        holder.countView.setText(" " + countText + " " + activity.getString(R.string.songs));
        final Animation animation = AnimationUtils.loadAnimation(activity,
               position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);
        lastPosition = position;
        // Both listeners capture this bind's position, not holder.position, so they act on the row
        // as it was when bound.
        holder.rootView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The name and id go onto the shared Player because the intent passes no extras.
                appState.openedPlaylistName = playlists.get(position).getName();
                switch (showDefaultPlaylists ? position : 3) {
                    case 0:
                        // The list position is stored in the shared Player's playlistType so
                        // PopupActionTask can pick the song source later. With auto playlists
                        // shown, positions 0, 1 and 2 map to the same codes, and every other
                        // position maps to 3. For example, position 7 gives 3, which means
                        // playlist songs loaded by id. With them hidden, every row maps to 3.
                        appState.playlistType = 0;
                        break;
                    case 1:
                        appState.playlistType = 1;
                        break;
                    case 2:
                        appState.playlistType = 2;
                        break;
                    default:
                        appState.playlistType = 3;
                }

                appState.openedPlaylistId = playlists.get(position).getId();

                openPlaylistDetail();


            }
        });

        holder.popupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This repeats the row-click mapping because the menu task reads playlistType
                // rather than the position.
                switch (showDefaultPlaylists ? position : 3) {
                    case 0:
                        appState.playlistType = 0;
                        break;
                    case 1:
                        appState.playlistType = 1;
                        break;
                    case 2:
                        appState.playlistType = 2;
                        break;
                    default:
                        appState.playlistType = 3;
                }
                //Show PopupMenu on clicking the button
                selectedPosition = position;
                selectedPlaylistId = playlists.get(position).getId();
                PopupMenu popupMenu = new PopupMenu(activity, holder.popupButton, Gravity.END);
                // With auto playlists shown, rows 0 to 2 get the default-playlist menu and the
                // rest get the normal one. For example, row 2 gets option_playlist_default and row
                // 3 gets option_playlist.
                if (AppPreferences.getInstance(activity).isShowAutoPlaylist()) {
                    if (position <= 2) {
                        popupMenu.inflate(R.menu.option_playlist_default);
                    }
                    if (position > 2) {
                        popupMenu.inflate(R.menu.option_playlist);
                    }

                } else {
                    popupMenu.inflate(R.menu.option_playlist);
                }

                //Define click behavior for menu items
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        (new PopupActionTask()).execute(item.getItemId());
                        // Returning false reports the click as not consumed here, because the work
                        // is done in the task.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so binding never runs before setPlaylists.
        return playlists != null ? playlists.size() : 0;
    }

    public void setPlaylists(List<Playlist> playlists) {
        this.playlists = playlists;
    }

    @Override
    public Character getCharacterForElement(int position) {
        try {
            // A null or empty name falls back to '#'.
            return playlists.get(position).getName().charAt(0);
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        return '#';
    }

    private void openPlaylistDetail() {
        Intent intent = new Intent(activity, PlaylistDetailActivity.class);
        activity.startActivity(intent);
    }

    /**
     * With auto playlists shown, rows 0, 1 and 2 count all songs, recent songs and top tracks, and
     * other rows count the songs of playlist id. It returns null when there is no activity.
     */
    private String songCountText(int position, long id) {
        if (activity != null) {
            pendingPlaylistId = -1;
            if (AppPreferences.getInstance(activity).isShowAutoPlaylist()) {
                switch (position) {
                    case 0:
                        return String.valueOf(SongQuery.loadSongs(activity).size());
                    case 1:
                        // The constructed source is not used again, and the count comes from the
                        // static SongSource.getCursor().
                        SongSource recent = new SongSource(activity,
                                SongSource.SongSourceType.RecentSongs);
                        return String.valueOf(MusicLoader.readSongs(
                                SongSource.getCursor()).size());
                    case 2:
                        SongSource top = new SongSource(activity,
                                SongSource.SongSourceType.TopTracks);
                        return String.valueOf(MusicLoader.readSongs(
                                SongSource.getCursor()).size());
                    default:
                        return String.valueOf(PlaylistSongQuery.loadPlaylistSongs(activity,
                                id).size());
                }
            } else {
                return String.valueOf(PlaylistSongQuery.loadPlaylistSongs(activity, id).size());
            }
        }
        return null;
    }

    /**
     * This copies song ids in list order, so it needs songs to be filled by a task first and
     * throws if songs is still null.
     */
    public long[] getSongIds() {
        long[] ids = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    /**
     * Deletion uses the row and id saved when the menu opened.
     */
    private void confirmDelete() {
        new MaterialDialog.Builder(activity)
                .title(activity.getString(R.string.delete_playlist))
                .content(activity.getString(R.string.confirm) + " " +
                        playlists.get(selectedPosition).getName() + " ?")
                .positiveText(activity.getString(R.string.confirm_delete))
                .negativeText(activity.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction
                            which) {
                        PlaylistQuery.deletePlaylist(activity, selectedPlaylistId);
                        MediaUtils.removePlaylistEntry(activity,
                                String.valueOf(selectedPlaylistId));
                        // selectedPosition is an int, so List.remove(int) removes by index, not by
                        // object.
                        playlists.remove(selectedPosition);
                        // A full refresh rebinds every row, so every count is queried again.
                        notifyDataSetChanged();
                    }
                }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * playlistSongs is the same list as songs, so file paths are written into those Song objects in
     * place. Each song takes the path of the first queue song with the same id. It returns null
     * when the queue is empty, and sharing is then skipped.
     */
    private List<Song> mergeSongData() {

        List<Song> playlistSongs = this.songs;
        // An empty queue skips merging and returns null.
        if (appState.songs.size() > 0) {
            // This compares every playlist song with every queue song, so 20 playlist songs
            // against a 500-song queue can take up to 10,000 comparisons.
            for (Song song : playlistSongs) {
                for (Song queueSong : appState.songs) {
                    if (song.getId() == queueSong.getId()) {
                        song.setFilePath(queueSong.getFilePath());
                        break;
                    }
                }
            }
            return playlistSongs;
        }
        return null;
    }

    /**
     * It caches each row's views, and position and playlistId are refreshed on every bind.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder  {
        View rootView;
        protected TextView titleView;
        protected TextView countView;
        protected int position; // current position
        protected long playlistId;
        ImageView popupButton;

        public PlaylistViewHolder(View listItem) {
            super(listItem);
            rootView = listItem;
            titleView = (TextView) listItem.findViewById(R.id.mplaylist_title);
            countView = (TextView) listItem.findViewById(R.id.mplaylist_totoalSong);
            popupButton = (ImageView) listItem.findViewById(R.id.mplaylist_popupmenu);
        }
    }

    /**
     * resolveSongs runs off the main thread. The menu item id passes through unchanged so
     * handleMenuAction can act on it on the main thread once songs is filled.
     */
    @SuppressLint("StaticFieldLeak")
    private class PopupActionTask extends AsyncTask<Integer, Void, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            return resolveSongs(params);
        }

        @Override
        protected void onPostExecute(Integer itemId) {
            handleMenuAction(itemId);
        }

        protected Integer resolveSongs(Integer... params) {
            final int itemId = params[0];
            // The source is chosen from the shared playlistType as it stands when the task runs,
            // not from a value passed into the task. A type outside 0 to 3 leaves songs as it was.
            switch (appState.playlistType) {
                case 0:
                    songs = SongQuery.loadSongs(activity);
                    break;
                case 1:
                    SongSource recent = new SongSource(activity,
                            SongSource.SongSourceType.RecentSongs);
                    songs = MusicLoader.readSongs(SongSource.getCursor());
                    break;
                case 2:
                    SongSource top = new SongSource(activity,
                            SongSource.SongSourceType.TopTracks);
                    songs = MusicLoader.readSongs(SongSource.getCursor());
                    break;
                case 3:
                    // Case 3 loads songs for the id saved when the menu opened.
                    songs = PlaylistSongQuery.loadPlaylistSongs(activity,
                            selectedPlaylistId);
                    break;
            }

            return itemId;
        }

        protected void handleMenuAction(Integer itemId) {
            switch (itemId) {
                case R.id.popup_song_play:
                    // Playback starts at index 0 of the loaded ids, and then the now-playing
                    // screen opens.
                    PlaybackController.playAll(activity, getSongIds(), 0, -1,
                            MusicUtils.MediaType.NA, false);
                    MediaUtils.openNowPlaying(activity);
                    break;
                case R.id.popup_song_delete:
                    confirmDelete();
                    break;
                case R.id.popup_song_addto_queue:
                    PlaybackController.addToQueue(activity, getSongIds(), -1,
                            MusicUtils.MediaType.NA);
                    break;
                case R.id.popup_song_play_next:
                    PlaybackController.playNext(activity, getSongIds(), -1,
                            MusicUtils.MediaType.NA);
                    break;
                case R.id.popup_rename_playlist:
                    RenamePlaylistDialog.newInstance(selectedPlaylistId).show(
                            ((AppCompatActivity) activity).getSupportFragmentManager(), "");
                    break;
                case R.id.popup_share:
                    // Sharing happens only when mergeSongData finds a non-empty queue.
                    List<Song> sharedSongs = mergeSongData();
                    if (sharedSongs != null) {
                        MusicUtils.shareTracks(activity, sharedSongs);
                    }
                    break;

            }
        }
    }
}
