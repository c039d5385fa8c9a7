/*
 * Binds a list of Album models to RecyclerView rows, using a grid or list layout chosen from
 * AppPreferences when the adapter is built. Each bind shows default art at once, then starts an
 * AlbumArtTask that reads the album's cover path from the media store off the main thread and
 * swaps the image in. Taps and long presses read and write shared flags on the Player singleton,
 * such as selectionMode and the opened album fields. A popup menu pick first loads that album's
 * songs into selectedSongs through AlbumMenuTask, and the chosen action then works on those songs.
 * setAlbums must be called before rows bind, because binding indexes albums directly.
 */
package com.galrinix.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.Activity.BaseActivity;
import com.galrinix.musicplayer.Activity.EditInfo;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.loaders.AlbumSongLoader;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Album;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> implements INameableAdapter {

    /**
     * Holds the most recently inflated row view; each inflateViewHolder call overwrites it.
     */
    private View currentView;
    boolean gridMode;
    /**
     * pendingPosition goes back to -1 once that position is bound; a position equal to either
     * value skips the scroll animation load in bindHolder.
     */
    private int previousPosition = -1, pendingPosition = -1;
    /**
     * Position of the last bound row, compared with the next bound position to pick the animation
     * direction.
     */
    private int lastPosition = 0;

    private List<Album> albums;
    private Activity activity;

    /**
     * Filled once from getDefaultArt on the first bind and reused for every later row as the
     * placeholder shown while the real cover loads.
     */
    Bitmap defaultArt = null;

    /**
     * Songs of the album whose popup menu was last used; AlbumMenuTask fills it and getSongIds,
     * removeAlbum and the menu actions read it. It starts empty, so those calls see no songs
     * before the first menu pick.
     */
    List<Song> selectedSongs = new ArrayList<>();
    long selectedAlbumId;
    private Player appState;
    /**
     * Created with the adapter, so its runnables run on the thread that built the adapter; the
     * menu actions post to it with a 50 ms delay.
     */
    final Handler handler = new Handler();
    /**
     * Row index of the last menu press; the delete action reads the album name at this index and
     * passes it to the dialog.
     */
    int selectedPosition;

    public AlbumAdapter(Activity activity) {
        this.activity = activity;
        AppPreferences prefs = AppPreferences.getInstance(this.activity);
        // The layout choice is read once, here, when the adapter is constructed.
        gridMode = prefs.isAlbumGrid();
        appState = Player.getInstance();
    }

    public AlbumViewHolder inflateViewHolder(final ViewGroup parent, int viewType) {
        // Grid rows inflate with a null root, so the root layout params from the XML are not
        // applied; list rows pass the parent with attachToRoot false, so the parent's layout
        // params are used without attaching the view.
        if (gridMode) {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_m_album_grid, null);
        } else {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_m_album_listview, parent, false);
        }
        AlbumViewHolder viewHolder = new AlbumViewHolder(currentView);
        return viewHolder;
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public void bindHolder(final AlbumViewHolder holder, final int position) {

        // load default art
        if (defaultArt == null) {
            defaultArt = getDefaultArt(activity);
        }
        // The placeholder is set before the async load, so a recycled row drops the previous
        // album's cover as soon as it is rebound.
        holder.artView.setImageBitmap(defaultArt);

        // load text views
        if (!appState.placeholderLabels) {
            holder.titleView.setText(albums.get(position).getName());
            holder.artistView.setText(albums.get(position).getArtist());
        } else {
            // With placeholderLabels set, the real names are replaced by the resource label plus
            // the position, e.g. position 3 shows the albums label followed by " 3".
            holder.titleView.setText(activity.getString(R.string.albums) + " " + String.valueOf(position));
            holder.artistView.setText(activity.getString(R.string.artists) + " " + String.valueOf(position));
        }

        // Kept on the holder so the art task gets the id of the album this row now shows.
        holder.albumId = albums.get(position).getId();

        //set album art
        if (holder.artView != null) {
            // A new task starts on every bind, including rebinds of a recycled row.
            AlbumArtTask task = new AlbumArtTask(holder.artView);
            task.execute(holder.albumId);
        }

        // set selected items
        holder.root.setBackgroundColor(albums.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

        // the scroll animation is loaded but not started
        if (position != previousPosition && position != pendingPosition) {
            // Direction is judged against the previous bind: position 6 after 5 picks
            // up_from_bottom, 4 after 5 picks down_from_top.
            AnimationUtils.loadAnimation(activity, position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top);
        }
        if (position == pendingPosition) {
            pendingPosition = -1;
        }
        lastPosition = position;

        // on long click listener
        holder.root.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {
                        if (!appState.selectionMode) {
                            // Setting selectionMode switches later plain clicks from opening the
                            // album to toggling its selection.
                            appState.selectionMode = true;
                        }
                        // highlighted marks that this press began as a long click. Returning false
                        // leaves the event unconsumed, so the click listener also runs on release;
                        // it sees the flag, skips a second toggle and clears it.
                        albums.get(position).highlighted = true;
                        albums.get(position).setSelected(!albums.get(position).isSelected());
                        holder.root.setBackgroundColor(albums.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
                        // Only a BaseActivity host is told that the selection changed; other hosts
                        // get no callback.
                        if (activity instanceof BaseActivity) {
                            ((BaseActivity) activity).onSelectionChanged();
                        }
                        return false;
                    }
                }
        );

        // on click listener
        holder.root.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (!appState.selectionMode) {
                            // Opening is posted 50 ms later on a new Handler; the album name and
                            // id go into the Player singleton before MediaUtils.openAlbumDetails
                            // is called.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    appState.openedAlbumName = albums.get(position).getName();
                                    appState.openedAlbumId = albums.get(position).getId();
                                    MediaUtils.openAlbumDetails(activity);
                                }
                            }, 50);
                        } else {
                            // In selection mode a tap toggles the album, unless it is the click
                            // that follows a long press, which already toggled it.
                            if (!albums.get(position).highlighted) {
                                albums.get(position).setSelected(!albums.get(position).isSelected());
                                holder.root.setBackgroundColor(albums.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
                                if (activity instanceof BaseActivity) {
                                    ((BaseActivity) activity).onSelectionChanged();
                                }
                            }
                        }
                        // Cleared on every click so the next plain tap toggles normally.
                        albums.get(position).highlighted = false;
                    }
                }
        );

        // menu button
        holder.footer.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // position is the value captured when the row was bound, so the menu acts
                        // on the album the row showed at that bind.
                        selectedPosition = position;
                        selectedAlbumId = albums.get(position).getId();
                        PopupMenu popupMenu = new PopupMenu(activity, holder.menuButton, Gravity.END);
                        popupMenu.inflate(R.menu.option_album);
                        popupMenu.setOnMenuItemClickListener(new
                                                                     PopupMenu.OnMenuItemClickListener() {
                                                                         public boolean onMenuItemClick(MenuItem item) {
                                                                             // Song loading happens in AlbumMenuTask so the media
                                                                             // query runs off the main thread before the action.
                                                                             new AlbumMenuTask().execute(item.getItemId());
                                                                             return false;
                                                                         }
                                                                     });//closing the setOnMenuItemClickListener method
                        popupMenu.show();
                    }
                });
    }

    /**
     * Copies the ids of selectedSongs in list order; an empty list gives an empty array.
     */
    public long[] getSongIds() {
        long[] ids = new long[selectedSongs.size()];
        for (int i = 0; i < selectedSongs.size(); i++) {
            ids[i] = selectedSongs.get(i).getId();
        }
        return ids;
    }

    @Override
    public void onBindViewHolder(AlbumViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    /**
     * Loads one album's art on a worker thread and sets it on the row's ImageView if that view is
     * still reachable.
     */
    @SuppressLint("StaticFieldLeak")
    class AlbumArtTask extends AsyncTask<Long, Object, Object> {
        private final WeakReference<ImageView> imageRef;

        public AlbumArtTask(ImageView view) {
            // The weak reference lets the ImageView be collected if its row goes away before the
            // load ends.
            imageRef = new WeakReference<>(view);
        }

        @Override
        protected Bitmap doInBackground(Long... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showBitmap((Bitmap) result);
        }

        protected Bitmap loadBitmap(Long... params) {
            return loadAlbumArt(params[0]);
        }

        protected void showBitmap(Bitmap result) {
            // A cancelled task leaves the image as it is.
            if (isCancelled()) {
                result = null;
            }

            ImageView imageView = imageRef.get();

            if (imageView != null && result != null) {
                imageView.setImageBitmap(result);
            }
        }
    }

    /**
     * Runs the base detach hook and then stops any animation on the row so it does not carry over
     * when the view is reused.
     */
    public void detachViewHolder(AlbumViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    public int getItemCount() {
        return albums != null ? albums.size() : 0;
    }

    @Override
    public void onViewDetachedFromWindow(AlbumViewHolder holder) {
        detachViewHolder(holder);
    }

    /**
     * Keeps the given list itself, with no notify call; selection flags and removal act on this
     * same list.
     */
    public void setAlbums(List<Album> albums) {
        this.albums = albums;
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        View root;
        protected TextView titleView;
        protected TextView artistView;
        protected ImageView artView;
        ImageView menuButton;
        protected long albumId;
        protected View footer;

        /**
         * Child views are looked up once per inflated row; an id missing from the layout leaves
         * that field null, which bindHolder checks only for artView.
         */
        public AlbumViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            titleView = (TextView) itemView.findViewById(R.id.m_album_title);
            artistView = (TextView) itemView.findViewById(R.id.m_album_artist);
            artView = (ImageView) itemView.findViewById(R.id.m_album_art);
            footer = itemView.findViewById(R.id.m_album_footer);
            menuButton = (ImageView) itemView.findViewById(R.id.m_album_popupmenu);
        }
    }

    private float getDensity() {
        final Resources res = activity.getResources();
        final DisplayMetrics metrics = res.getDisplayMetrics();
        return metrics.density;
    }

    /**
     * Gives the fast-scroll bubble the first character of the album name, e.g. 'B' for "Blue"; an
     * empty name (StringIndexOutOfBoundsException) or a null name (NullPointerException) gives
     * '#'.
     */
    @Override
    public Character getCharacterForElement(int position) {
        try {
            return albums.get(position).getName().charAt(0);
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
            return '#';
        }
    }

    /**
     * Removes from playback each track in selectedSongs, the songs loaded for the album whose menu
     * was last used, then drops the row at position and redraws the whole list.
     */
    public void removeAlbum(int position) {
        for (int i = 0; i < selectedSongs.size(); i++) {
            PlaybackController.removeTrack(selectedSongs.get(i).getId());
        }
        albums.remove(position);
        notifyDataSetChanged();
    }

    /**
     * Counts albums whose selected flag is set; returns 0 when no list has been set.
     */
    public int countSelected() {
        if (albums == null) {
            return 0;
        }
        int count = 0;
        for (Album album : albums) {
            if (album.isSelected()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns a new list holding the selected albums in list order.
     */
    public List<Album> getSelectedAlbums() {
        List<Album> selectedAlbums = new ArrayList<>();
        for (Album album : albums) {
            if (album.isSelected()) {
                selectedAlbums.add(album);
            }
        }
        return selectedAlbums;
    }

    /**
     * Runs one song query per selected album on the calling thread and appends the results in
     * album order; this local list is separate from the selectedSongs field.
     */
    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> selectedSongs = new ArrayList<>();
        List<Album> selectedAlbums = getSelectedAlbums();
        for (Album album : selectedAlbums) {
            List<Song> songs = AlbumSongLoader.loadSongs(activity, album.getId());
            selectedSongs.addAll(songs);
        }
        return selectedSongs;
    }

    /**
     * Flattens getSelectedSongs into ids: two selected albums of 3 and 2 songs give 5 ids, the
     * first album's songs first; with nothing selected an empty array comes back.
     */
    public long[] getSelectedSongIds() {
        ArrayList<Song> selectedSongs = getSelectedSongs();
        long[] ids;
        if (selectedSongs.size() > 0) {
            ids = new long[selectedSongs.size()];
            for (int i = 0; i < selectedSongs.size(); i++) {
                ids[i] = selectedSongs.get(i).getId();
            }
        } else {
            ids = new long[0];
        }
        return ids;
    }

    /**
     * Queries the _data column for the uri and returns its value from the first row, or null when
     * the query gives no cursor or no rows; getColumnIndexOrThrow throws IllegalArgumentException
     * if the column is absent.
     */
    public String getPathFromUri(Uri uri) {

        final String filePath = "_data";
        String path = null;

        final Cursor cursor = activity.getContentResolver().query(uri, new String[]{
                filePath
        }, null, null, null);

        if (cursor == null) {
            return null;
        }

        final int columnIndex = cursor.getColumnIndexOrThrow(filePath);

        if(cursor.moveToFirst() && cursor.getCount() >= 1)
            path = cursor.getString(columnIndex);

        cursor.close();

        return path;
    }

    private Bitmap loadAlbumArt(long albumId) {
        Bitmap bitmap = null;
        // Check if the album id is valid
        if (albumId > 0) {

            Uri albumCoverUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
            String coverPath = getPathFromUri(albumCoverUri);
            // decode a scaled bitmap from the cover file, or fall back to the default art
            bitmap = coverPath != null ? MediaUtils.decodeScaledFile(coverPath, getDensity(), 150) : getDefaultArt(activity);
        } else {
            // fall back to the default art
            bitmap = getDefaultArt(activity);
        }
        return bitmap;
    }

    /**
     * Prefers Player's defaultCover, then its coverBitmap; the result is null when neither is set.
     */
    private Bitmap getDefaultArt(Context context) {
        if (Player.getInstance().defaultCover != null) {
            return Player.getInstance().defaultCover;
        }
        return Player.getInstance().coverBitmap;
    }

    /**
     * doInBackground loads the menu album's songs into the selectedSongs field, and onPostExecute
     * then runs the chosen action on the main thread, so each action sees songs for
     * selectedAlbumId.
     */
    private class AlbumMenuTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // get selected songs
            int menuItem = params[0];

            // selectedAlbumId must be set before execute, as the footer click does just before
            // showing the menu.
            AlbumAdapter.this.selectedSongs = AlbumSongLoader.loadSongs(AlbumAdapter.this.activity, AlbumAdapter.this.selectedAlbumId);
            return menuItem;
        }

        @Override
        protected void onPostExecute(Integer item) {
            // The play, queue, playlist and delete actions are posted 50 ms later through handler;
            // edit info and share run at once.
            switch (item) {
                case R.id.popup_song_play_next:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.playNext(activity, getSongIds(), -1, MusicUtils.MediaType.NA);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_play:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.playAll(activity, getSongIds(), 0, -1, MusicUtils.MediaType.NA, false);
                            MediaUtils.openNowPlaying(activity);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_playlist:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddToPlaylistDialog.newInstance(selectedSongs)
                                    .show(((AppCompatActivity) activity).getSupportFragmentManager(), "ADD_PLAYLIST");
                        }
                    }, 50);
                    break;
                case R.id.popup_song_addto_queue:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PlaybackController.addToQueue(activity, getSongIds(), -1, MusicUtils.MediaType.NA);
                        }
                    }, 50);
                    break;
                case R.id.popup_song_delete:
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The album name is read at selectedPosition when the runnable runs,
                            // and the ids, this adapter and the position go to the dialog.
                            MusicUtils.showDeleteAlbumDialog(activity, albums.get(selectedPosition).getName(), getSongIds(), AlbumAdapter.this, selectedPosition);
                        }
                    }, 50);
                    break;
                case R.id.popup_edit_info:
                    appState.openedAlbumId = selectedAlbumId;
                    // EditInfo gets the album id, editor type 2 and the file paths of the album's
                    // songs through the shared Player state.
                    appState.tagEditorType = 2;
                    // A new list each time, so paths from an earlier edit are not kept.
                    appState.tagEditPaths = new ArrayList();
                    for (Song song : selectedSongs) {
                        appState.tagEditPaths.add(song.getFilePath());
                    }
                    activity.startActivity(new Intent(activity, EditInfo.class));
                    break;
                case R.id.popup_share:
                    MusicUtils.shareTracks(activity, selectedSongs);
                    break;
            }
        }
    }
}
