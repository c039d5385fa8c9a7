/*
 * Shows a mixed list of search results (songs, albums, artists held as Track objects, and String
 * section headers) in a RecyclerView, picking each row's layout from the runtime class of its
 * item. Tapping a row either plays the song or writes the album or artist into the shared Player
 * singleton and opens a detail screen. Each row's overflow menu offers playback, playlist, share,
 * ringtone and tag-edit actions. Album and artist menu actions first load that entry's songs on an
 * AsyncTask into the shared songs field, then act on them in onPostExecute through getSongIds. The
 * task reads selectedAlbumId or selectedArtistId, which the menu click sets before starting it.
 */
package com.galrinix.musicplayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrinix.musicplayer.Activity.AlbumDetailActivity;
import com.galrinix.musicplayer.Activity.ArtistDetailActivity;
import com.galrinix.musicplayer.Activity.EditInfo;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.loaders.AlbumSongLoader;
import com.galrinix.musicplayer.loaders.ArtistSongLoader;
import com.galrinix.musicplayer.model.Album;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.Track;
import com.galrinix.musicplayer.playback.Player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchResultsAdapter extends RecyclerView.Adapter<SearchResultsAdapter.ItemViewHolder> {
    /**
     * Raw list whose entries may be Song, Album, Track or String in any mix. It starts as the
     * immutable empty list, so getItemCount is 0 until setItems is called.
     */
    private List items = Collections.emptyList();
    private Activity context;
    /**
     * Shared singleton used to hand selections to other activities, because every Intent started
     * here carries no extras.
     */
    Player appState;
    /**
     * Replaced by each album or artist task with the songs it loaded. getSongIds and the action
     * handlers read whatever list the most recent task stored.
     */
    List<Song> songs = new ArrayList<>();
    /**
     * Written on each menu click and passed to the delete dialog as the row to remove.
     */
    int selectedPosition;
    /**
     * Set by the album or artist menu click before its task runs. doInBackground reads them, so
     * they must be assigned before execute.
     */
    long selectedAlbumId, selectedArtistId;
    /**
     * Handler(), with no arguments, binds to the Looper of the thread that constructs the adapter.
     * The album action runnables are posted to it.
     */
    Handler handler = new Handler();

    /**
     * The playlist actions cast this context to AppCompatActivity, so it must be one.
     */
    public SearchResultsAdapter(Activity context) {
        this.context = context;
        appState = Player.getInstance();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case 0:
                // Song
                View songView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song, parent,
                        false);
                return new ItemViewHolder(songView);

            case 1:
                // Album
                View albumView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_album_search,
                        parent, false);
                return new ItemViewHolder(albumView);

            case 2:
                // Artist
                View artistView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_artist_list,
                        parent, false);
                return new ItemViewHolder(artistView);

            case 10:
                // Section header
                View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_search_header,
                        null);
                return new ItemViewHolder(headerView);

            default:
                // Reached for type 3, meaning an item of none of the four known classes.
                View otherView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_song, parent,
                        false);
                return new ItemViewHolder(otherView);
        }
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {

        // A type-3 row matches no case and is left unbound.
        switch (getItemViewType(position)) {
            case 0:
                // Song
                final Song song = (Song) items.get(position);
                holder.titleView.setText(song.getTitle());
                // The song row's second text line shows the album name.
                holder.artistView.setText(song.getAlbum());
                setupSongMenu(holder, position);
                break;
            case 1:
                // Album
                Album album = (Album) items.get(position);
                holder.albumTitleView.setText(album.getName());
                holder.albumArtistView.setText(album.getArtist());
                setupAlbumMenu(holder, position);
                break;
            case 2:
                // Artist
                Track track = (Track) items.get(position);
                // An artist entry is a Track whose title is the artist name and which carries
                // album and song counts.
                holder.artistNameView.setText(track.getTitle());

                // Each count gets its plural form, and combineStrings joins the album text and the
                // song text into one line.
                String albumCount = MusicUtils.getPluralString(context, R.plurals.Nalbums,
                        track.getAlbumCount());
                String songCount = MusicUtils.getPluralString(context, R.plurals.Nsongs,
                        track.getSongCount());

                holder.songCountView.setText(MusicUtils.combineStrings(context, albumCount, songCount));

                setupArtistMenu(holder, position);
                break;
            case 10:
                // Section header
                String header = (String) items.get(position);
                holder.sectionHeaderView.setText(header);
                break;
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private void setupSongMenu(final ItemViewHolder holder, final int position) {
        // The listener is replaced on every bind. It captures the bound position and reads the
        // item at that index when the menu is clicked.
        holder.endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupMenu popupMenu = new PopupMenu(context, holder.endLayout, Gravity.END);
                popupMenu.inflate(R.menu.option_song_search);

                final Song song = (Song) items.get(position);
                // Single-element array, because the PlaybackController calls take arrays of ids.
                final long[] ids = { song.getId() };
                selectedPosition = position;

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_song_play:
                                // Starts playback of just this song from index 0, then opens the
                                // now-playing screen.
                                PlaybackController.playAll(context, ids, 0, -1, MusicUtils.MediaType.NA, false);
                                MediaUtils.openNowPlaying(context);
                                break;
                            case R.id.popup_song_play_next:
                                PlaybackController.playNext(context, ids, -1, MusicUtils.MediaType.NA);
                                break;
                            case R.id.popup_song_addto_queue:
                                PlaybackController.addToQueue(context, ids, -1, MusicUtils.MediaType.NA);
                                break;
                            case R.id.popup_song_addto_playlist:
                                AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(song);
                                dialog.show(((AppCompatActivity) context).getSupportFragmentManager(),
                                        "ADD_PLAYLIST");
                                break;
                            case R.id.popup_song_delete:
                                // The dialog receives this adapter and the row position along with
                                // the id array.
                                MusicUtils.showDeleteSongDialog(context, song.getTitle(), ids,
                                        SearchResultsAdapter.this, selectedPosition);
                                break;
                            case R.id.popup_song_share:
                                MusicUtils.shareTrack(context, song.getId());
                                break;
                            case R.id.popup_song_ringtone:
                                // When isAtLeastM is true the ringtone goes through
                                // requestRingtone; otherwise applyRingtone is called directly.
                                if (MusicUtils.isAtLeastM()) {
                                    appState.requestRingtone(context, song.getId());
                                } else {
                                    appState.applyRingtone(context, song.getId());
                                }
                                break;
                            case R.id.popup_edit_info:
                                // tagEditorType is 1 for a single song, 2 for an album and 3 for
                                // an artist. tagEditPaths holds file paths. The Intent carries no
                                // extras, so the selection goes through the shared Player instance
                                // and must be set before the activity starts.
                                appState.tagEditorType = 1;
                                appState.tagEditPaths = new ArrayList<>();
                                appState.tagEditPaths.add(song.getFilePath());

                                Intent i = new Intent(context, EditInfo.class);
                                context.startActivity(i);
                                break;
                        }
                        // Returning false tells PopupMenu the click was not consumed here.
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Every album menu item, including share and edit, first loads the album's songs in
     * AlbumSongsTask. The chosen menu id is passed through to the handler.
     */
    private void setupAlbumMenu(final ItemViewHolder holder, final int position) {

        holder.albumMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                final Album album = (Album) items.get(position);
                selectedAlbumId = album.getId();
                PopupMenu popupMenu = new PopupMenu(context, holder.albumMenuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_album_search);
                popupMenu.setOnMenuItemClickListener(new  PopupMenu.OnMenuItemClickListener() {

                    public boolean onMenuItemClick(MenuItem item) {
                        // Each click starts a new task. The album id comes from selectedAlbumId,
                        // set above, and not from the task argument.
                        new AlbumSongsTask().execute(item.getItemId());
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    private void setupArtistMenu(final ItemViewHolder holder, final int position) {
        // Same flow as the album menu, but it sets selectedArtistId and runs ArtistSongsTask.
        holder.artistMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                final Track track = (Track) items.get(position);
                selectedArtistId = track.getId();
                PopupMenu popupMenu = new PopupMenu(context, holder.artistMenuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_artist_search);
                popupMenu.setOnMenuItemClickListener(new  PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        new ArtistSongsTask().execute(item.getItemId());
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * One holder class serves every row type. Views missing from the inflated layout stay null,
     * and bind only touches the views that match the row's type.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener {

        protected TextView titleView;
        protected TextView artistView;
        protected LinearLayout endLayout;
        protected TextView songCountView;
        protected TextView artistNameView;
        protected ImageView albumMenuButton;
        protected TextView albumTitleView;
        protected TextView albumArtistView;
        protected ImageView artistMenuButton;
        protected TextView sectionHeaderView;

        public ItemViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.msong_title);
            artistView = (TextView) itemView.findViewById(R.id.msong_artist);
            endLayout = (LinearLayout) itemView.findViewById(R.id.end_layout);
            songCountView = (TextView) itemView
                    .findViewById(R.id.m_artist_album_song_count);
            artistNameView = (TextView) itemView.findViewById(R.id.m_artist_name);
            albumMenuButton = (ImageView) itemView.findViewById(R.id.m_album_popupmenu);
            albumTitleView = (TextView) itemView.findViewById(R.id.album_title);
            albumArtistView = (TextView) itemView.findViewById(R.id.album_artist);
            artistMenuButton = (ImageView) itemView.findViewById(R.id.m_artist_popupmenu);
            sectionHeaderView = (TextView) itemView.findViewById(R.id.section_header);

            // The whole row is clickable, and onClick dispatches on the row's view type.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

            // Header rows (10) and type-3 rows do nothing when clicked.
            switch (getItemViewType()) {
                case 0:
                    // Song
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                final long[] ids = { ((Song) items.get(getAdapterPosition())).getId() };
                                PlaybackController.playAll(context, ids, 0, -1, MusicUtils.MediaType.NA, false);
                            } catch (ArrayIndexOutOfBoundsException ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, 100L);
                    break;
                case 1:
                    // Album
                    appState.openedAlbumId = ((Album)items.get(getAdapterPosition())).getId();
                    appState.openedAlbumName = ((Album)items.get(getAdapterPosition())).getName();
                    openAlbumDetail();
                    break;
                case 2:
                    // Artist
                    appState.openedArtistId = ((Track)items.get(getAdapterPosition())).getId();
                    appState.openedArtistName = ((Track)items.get(getAdapterPosition())).getTitle();
                    openArtistDetail();
                    break;
            }
        }

    }

    /**
     * Classes are tested in order. For example, a Song gives 0 and a String header gives 10.
     * Anything else gives 3, which is drawn with the song layout and never bound.
     */
    @Override
    public int getItemViewType(int position) {
        if (items.get(position) instanceof Song) {
            return 0;
        }
        if (items.get(position) instanceof Album) {
            return 1;
        }
        if (items.get(position) instanceof Track) {
            return 2;
        } else if (items.get(position) instanceof String) {
            return 10;
        }
        return 3;
    }

    @Override
    public void onViewRecycled(ItemViewHolder holder) {
        // Delegates to detachViewHolder, whose body is empty.
        detachViewHolder(holder);
    }

    public void setItems(List items) {
        // Stores the reference only and does not notify the adapter. Callers must trigger a
        // refresh themselves, and removeSong needs this list to be mutable.
        this.items = items;
    }

    public void removeSong(int position) {
        // Takes the song out of playback first, then out of the list. Removing index 3 shifts
        // every later item down one index, so notifyDataSetChanged rebinds all rows and their
        // captured positions.
        long songId = ((Song) items.get(position)).getId();
        PlaybackController.removeTrack(songId);
        items.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Empty hook, called for every recycled holder.
     */
    public void detachViewHolder(ItemViewHolder holder) {}

    private void openAlbumDetail() {
        // No extras are attached; the detail screen relies on the album fields already written to
        // Player.
        Intent intent = new Intent(context, AlbumDetailActivity.class);
        context.startActivity(intent);
    }

    private void openArtistDetail() {
        Intent intent = new Intent(context, ArtistDetailActivity.class);
        context.startActivity(intent);
    }

    /**
     * The Integer argument is the popup menu item id. doInBackground loads the songs off the main
     * thread and passes the id through unchanged, and onPostExecute then runs the action on the
     * main thread.
     */
    private class AlbumSongsTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            int action = params[0];
            // Overwrites the shared songs field from the background thread.
            songs = AlbumSongLoader.loadSongs(context, selectedAlbumId);
            return action;
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleAlbumAction(result);
        }

        /**
         * Matches the album menu's ids against popup_song_* ids, so option_album_search must reuse
         * those ids. The play, next, queue and playlist actions are posted with a 50 ms delay;
         * share and edit run at once. Play here does not open the now-playing screen.
         */
        protected void handleAlbumAction(int action) {
            switch (action) {
                case R.id.popup_song_play:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // getSongIds runs inside the runnable, so it reads songs as they are
                            // 50 ms after onPostExecute.
                            PlaybackController.playAll(context, getSongIds(), 0, -1, MusicUtils.MediaType.NA, false);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_play_next:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.playNext(context, getSongIds(), -1, MusicUtils.MediaType.NA);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_queue:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.addToQueue(context, getSongIds(), -1, MusicUtils.MediaType.NA);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_playlist:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(songs);
                            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(),
                                    "ADD_PLAYLIST");
                        }
                    }, 50);
                    break;
                case R.id.popup_share:
                    MusicUtils.shareTracks(context, songs);
                    break;
                case R.id.popup_edit_info:
                    // The album editor also gets openedAlbumId. Type 2 marks an album edit, and
                    // every loaded song's path goes into tagEditPaths.
                    appState.openedAlbumId = selectedAlbumId;
                    appState.tagEditorType = 2;
                    appState.tagEditPaths = new ArrayList<>();
                    for (Song song : songs)
                        appState.tagEditPaths.add(song.getFilePath());

                    Intent i = new Intent(context, EditInfo.class);
                    context.startActivity(i);
                    break;
            }
        }
    }

    /**
     * Same structure as AlbumSongsTask, but it loads by selectedArtistId.
     */
    private class ArtistSongsTask extends AsyncTask<Integer, Void, Integer> {
        @Override
        protected Integer doInBackground(Integer... params) {
            int action = params[0];
            songs = ArtistSongLoader.loadSongs(context, selectedArtistId);
            return action;
        }

        @Override
        protected void onPostExecute(Integer result) {
            handleArtistAction(result);
        }

        /**
         * All actions run directly with no posted delay. Play also opens the now-playing screen,
         * and the playlist dialog's fragment tag comes from a string resource.
         */
        protected void handleArtistAction(int action) {
            switch (action) {
                case R.id.popup_song_play:
                    PlaybackController.playAll(context, getSongIds(), 0, -1, MusicUtils.MediaType.NA, false);
                    MediaUtils.openNowPlaying(context);
                    break;
                case R.id.popup_song_play_next:
                    PlaybackController.playNext(context, getSongIds(), -1, MusicUtils.MediaType.NA);
                    break;
                case R.id.popup_song_addto_queue:
                    PlaybackController.addToQueue(context, getSongIds(), -1, MusicUtils.MediaType.NA);
                    break;
                case R.id.popup_song_addto_playlist:
                    final AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(songs);
                    dialog.show(((AppCompatActivity) context).getSupportFragmentManager(),
                            context.getString(R.string.add_to_playlist));
                    break;
                case R.id.popup_share:
                    MusicUtils.shareTracks(context, songs);
                    break;
                case R.id.popup_edit_info:
                    // Type 3 marks an artist edit. No opened id is set here, unlike the album
                    // case.
                    appState.tagEditorType = 3;
                    appState.tagEditPaths = new ArrayList<>();
                    // Every loaded song's path goes in; an empty songs list leaves tagEditPaths
                    // empty.
                    for (Song song : songs)
                        appState.tagEditPaths.add(song.getFilePath());

                    Intent i = new Intent(context, EditInfo.class);
                    context.startActivity(i);
                    break;
            }
        }
    }

    /**
     * Copies ids in list order. For example, songs with ids 5 and 9 give [5, 9], and an empty
     * songs list gives an empty array.
     */
    public long[] getSongIds() {
        long[] songIds = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            songIds[i] = songs.get(i).getId();
        }
        return songIds;
    }
}
