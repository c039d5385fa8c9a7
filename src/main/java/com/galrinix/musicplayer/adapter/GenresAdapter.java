/*
 * Shows genres as rows with a name and song count, using the same slide-in animation, long-press
 * selection and tap-to-open flow as the folder list, backed by the shared Player. The row menu
 * runs GenresMenuTask, which loads the genre's songs through GenreSongLoader in the background
 * into the songs field and then performs the chosen action on the main thread. The delete action
 * hands this adapter and the row position to MusicUtils.showDeleteGenresDialog. removeGenre reads
 * the same songs field, so it depends on the latest task's result. The selected-song helpers call
 * GenreSongLoader once per selected genre on the calling thread.
 */
package com.galrinix.musicplayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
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

import com.galrinix.musicplayer.Activity.BaseActivity;
import com.galrinix.musicplayer.Activity.GenresDetailActivity;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.loaders.GenreSongLoader;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.PlaybackState;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;

import java.util.ArrayList;
import java.util.List;

/**
 * Same row pattern as the folder list, over PlaybackState items. isSelected holds the selection and
 * longPressed marks a long press. getName is the title, getSongCount the song count, and getId
 * the id given to GenreSongLoader.
 */
public class GenresAdapter extends RecyclerView.Adapter {

    /**
     * Set by setGenres and held by reference, so removeGenre changes the caller's list too.
     */
    private List<PlaybackState> genres;
    private Activity activity;
    /**
     * Written only by GenresMenuTask. getSongIds, removeGenre and the share and playlist actions
     * read it, and it is null until a task has run.
     */
    private List<Song> songs;
    Player appState;
    /**
     * Set by a row's menu button and copied into each GenresMenuTask when the task is constructed.
     */
    long selectedGenreId;
    int selectedPosition;
    private View inflatedView;
    /**
     * Position of the row bound most recently, which sets the slide direction of the next bind.
     */
    private int lastPosition = 0;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindHolder((GenresViewHolder) holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        detachViewHolder((GenresViewHolder) holder);
    }

    public GenresAdapter(Activity activity) {
        this.activity = activity;
        // Every row action reads and writes this one shared Player instance.
        appState = Player.getInstance();
    }
    public class GenresViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        protected TextView titleView;
        protected TextView songCountView;
        ImageView menuButton;

        public GenresViewHolder(View itemView) {
            super(itemView);
            rootView = itemView;
            titleView = (TextView) itemView.findViewById(R.id.mgenres_title);
            // Shows the count text built in bindHolder.
            songCountView = (TextView) itemView.findViewById(R.id.mgenres_totoalSong);
            menuButton = (ImageView) itemView.findViewById(R.id.mgenres_popupmenu);

        }
    }

    public GenresViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // Overwritten on each call, so only the latest inflated view stays in this field.
        inflatedView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_m_genres, parent, false);
        return new GenresViewHolder(inflatedView);
    }

    public void detachViewHolder(GenresViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Stops a half-run slide-in before the holder is reused.
        holder.itemView.clearAnimation();
    }

    public void bindHolder(final GenresViewHolder holder, final int position) {
        holder.titleView.setText(genres.get(position).getName());
        // Example: a genre with song count 8 shows "8 " followed by the songs string.
        holder.songCountView.setText(String.valueOf(genres.get(position).getSongCount()) + " " + activity.getString(R.string.songs) );


        // A position above lastPosition rises from the bottom, and a lower or equal one drops from
        // the top.
        Animation animation = AnimationUtils.loadAnimation(activity, (position > lastPosition) ? R.anim.up_from_bottom : R.anim.down_from_top);
        holder.itemView.startAnimation(animation);

        // A color of 0 is transparent, which clears the highlight left on a recycled holder.
        holder.rootView.setBackgroundColor(genres.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);


        lastPosition = position;
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Nothing in this adapter turns selectionMode off again.
                if (!appState.selectionMode) {
                    appState.selectionMode = true;
                }

                // Keeps the click that follows this long click from toggling the selection again
                genres.get(position).longPressed = true;
                genres.get(position).setSelected(!genres.get(position).isSelected());
                holder.rootView.setBackgroundColor(genres.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                if (activity instanceof BaseActivity)
                    ((BaseActivity)activity).onSelectionChanged();

                // Returning false lets a click follow this long press. longPressed stops that click
                // from toggling the row back.
                return false;
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!appState.selectionMode) {
                    // Fires 50 ms later on a Handler tied to the current thread's Looper, and
                    // reads the genre at the position captured at bind time.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // GenresDetailActivity gets no Intent extras, so openedGenreName and
                            // openedGenreId on the shared Player must be set before it starts.
                            appState.openedGenreName = genres.get(position).getName();
                            appState.openedGenreId = genres.get(position).getId();
                            openGenreDetail();
                        }
                    }, 50);
                } else {
                    // In selection mode a tap toggles the row unless it is the click that closes a
                    // long press.
                    if (!genres.get(position).longPressed) {
                        genres.get(position).setSelected(!genres.get(position).isSelected());
                        holder.rootView.setBackgroundColor(genres.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

                        if (activity instanceof BaseActivity)
                            ((BaseActivity)activity).onSelectionChanged();
                    }
                }
                // Reset after every click, so the guard covers only one click.
                genres.get(position).longPressed = false;
            }
        });


        holder.menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedPosition = position;
                // Both values are shared adapter fields. GenresMenuTask takes them when the action
                // is picked, so a menu opened on another row meanwhile does not change its genre.
                selectedGenreId = genres.get(position).getId();
                PopupMenu popupMenu = new PopupMenu(activity, holder.menuButton, Gravity.END);
                popupMenu.inflate(R.menu.option_genres);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // A new task each time, because an AsyncTask can only be executed once.
                        // Its initializers copy the selected id and position here.
                        new GenresMenuTask().execute(item.getItemId());
                        return false;
                    }
                });
                popupMenu.show();
            }
        });

    }

    public long[] getSongIds() {
        // Copies ids in the loader's order, and an empty genre gives a zero-length array.
        long[] ret = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ret[i] = songs.get(i).getId();
        }
        return ret;
    }

    private void openGenreDetail() {
        Intent intent = new Intent(activity, GenresDetailActivity.class);
        activity.startActivity(intent);
    }


    @Override
    public int getItemCount() {
        // Zero until setGenres supplies a list.
        return genres != null ? genres.size() : 0;
    }


    public void setGenres(List<PlaybackState> genres) {
        // No notify call is made here, so the rows stay as they are until a notify method runs.
        this.genres = genres;
    }

    private class GenresMenuTask extends AsyncTask<Integer, Void, Integer> {
        // the row whose menu was used, taken when the action is picked
        private final long genreId = selectedGenreId;
        private final int genrePosition = selectedPosition;

        @Override
        protected Integer doInBackground(Integer... params) {
            return resolveSongs(params);
        }

        protected Integer resolveSongs(Integer... params) {
            int result = params[0];
            // The loader runs on the background thread with the id captured when the task was
            // built, not the current selectedGenreId.
            songs = GenreSongLoader.loadSongs(activity, genreId);
            return result;
        }


        @Override
        protected void onPostExecute(Integer result) {
            handleMenuAction(result);
        }

        protected void handleMenuAction(Integer actionId) {
            // Menu ids with no case do nothing.
            switch (actionId) {
                case R.id.popup_song_play:
                    // Plays the genre's songs starting from the first one, then opens the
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
                    // Hands this adapter and the row's position to the dialog together with the ids
                    // of the loaded songs.
                    MusicUtils.showDeleteGenresDialog(activity, genres.get(genrePosition).getName(), getSongIds(), GenresAdapter.this, genrePosition);
                    break;
                case R.id.popup_song_addto_playlist:
                    // The cast needs the host to be an AppCompatActivity. "ADD_PLAYLIST" is the
                    // fragment tag for the dialog.
                    AddToPlaylistDialog.newInstance(songs).show(
                            ((AppCompatActivity) activity).getSupportFragmentManager(),
                            "ADD_PLAYLIST");
                    break;
                case R.id.popup_share:
                    MusicUtils.shareTracks(activity, songs);
                    break;
            }
        }
    }

    /**
     * The tracks removed come from the songs field of the latest task, while the position argument
     * picks the row on its own.
     */
    public void removeGenre(int position) {
        for ( int i = 0; i < songs.size(); i++) {
            PlaybackController.removeTrack(songs.get(i).getId());
        }
        genres.remove(position);

        // Rebinding every row makes each listener capture its shifted position.
        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        // Returns 0 before setGenres, otherwise the number of genres whose flag is set.
        if (genres == null)
            return 0;
        int count = 0;
        for (PlaybackState genre : genres) {
            if (genre.isSelected())
                count++;
        }
        return count;
    }

    public List<PlaybackState> getSelectedGenres() {
        // Returns a new list that holds the same PlaybackState objects, in list order.
        List<PlaybackState> filtered = new ArrayList<>();
        if (genres == null)
            return filtered;
        for (PlaybackState genre : genres) {
            if (genre.isSelected())
                filtered.add(genre);
        }

        return filtered;
    }

    public ArrayList<Song> getSelectedSongs() {
        ArrayList<Song> songs = new ArrayList<>();
        for (PlaybackState genre : getSelectedGenres()) {
            // Each selected genre makes its own loader call on the calling thread, and the results
            // are appended in list order.
            songs.addAll(GenreSongLoader.loadSongs(activity, genre.getId()));
        }
        return songs;
    }

    public long[] getSelectedSongIds() {
        ArrayList<Song> songs = getSelectedSongs();
        // With no songs this returns an empty array, the same result the loop would give.
        if (songs.size() == 0)
            return new long[0];
        long[] ret = new long[songs.size()];
        for (int i = 0; i < songs.size(); i++) {
            ret[i] = songs.get(i).getId();
        }
        return ret;
    }

}
