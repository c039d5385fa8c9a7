/*
 * Binds artist entries, held as Track objects, to RecyclerView rows in list or grid layout and
 * handles selection and a per-row popup menu. Binding fills in the name and a combined album and
 * song count, and in grid mode shows one default artist image cached on the Player singleton. Long
 * presses and taps toggle selection through Player.selectionMode, while plain taps outside
 * selection mode store the artist id and name in Player and open artist details. A menu pick runs
 * ArtistMenuTask, which loads the artist's songs into selectedSongs off the main thread and then
 * performs the action on them. setArtists must be called before rows bind.
 */
package com.galrinix.musicplayer.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.Activity.BaseActivity;
import com.galrinix.musicplayer.Activity.EditInfo;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.loaders.ArtistSongLoader;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.Track;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Artist entries are Track objects, with the album count in getAlbumCount and the song count in
 * getSongCount.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder>  implements INameableAdapter {

    /**
     * Most recently inflated row view; each inflateViewHolder call overwrites it.
     */
    private View currentView;
    /**
     * Row of the last menu press; the delete action reads the artist name at this index.
     */
    int selectedPosition;
    long selectedArtistId;
    /**
     * Package-visible and false unless set from outside; true inflates the grid layout and turns
     * on the artist image in bindHolder.
     */
    boolean gridMode;
    /**
     * pendingPosition goes back to -1 once bound; a position equal to either value skips the entry
     * animation.
     */
    private int previousPosition = -1, pendingPosition = -1;
    /**
     * Position of the last bound row, used to choose the animation direction.
     */
    private int lastPosition = 0;
    private List<Track> artists;
    /**
     * selectedSongs stays null until the first ArtistMenuTask finishes. getSongIds,
     * removeArtist and the menu actions depend on it being loaded.
     */
    private List<Song> selectedSongs;
    private Activity activity;
    private Player appState;

    public ArtistAdapter(Activity activity) {
        this.activity = activity;
        appState = Player.getInstance();
    }

    public ArtistViewHolder inflateViewHolder(final ViewGroup parent, int viewType) {
        // A grid row inflates with a null root, so its XML layout params are dropped; a list row
        // takes the parent's layout params without being attached.
        if (gridMode) {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_m_artist_grid, null);
        } else {
            currentView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_m_artist_listview, parent, false);
        }
        ArtistViewHolder viewHolder = new ArtistViewHolder(currentView);
        return viewHolder;
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Runs the base detach hook and then clears the row's animation so a reused view starts still.
     */
    public void detachViewHolder(ArtistViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        holder.itemView.clearAnimation();
    }

    public void bindHolder(final ArtistViewHolder holder, final int position) {

        // load text views
        if (!appState.placeholderLabels) {
            holder.nameView.setText(artists.get(position).getTitle());
        } else {
            // With placeholderLabels set the name becomes the artists label, a space and the
            // position, e.g. position 7 shows the label followed by " 7".
            holder.nameView.setText(activity.getString(R.string.artists).concat(" ").concat(String.valueOf(position)));
        }

        // Both counts go through plural resources, so a count of 1 and a count of 5 can use
        // different word forms; combineStrings then joins the two into one line.
        String albumCount = MusicUtils.getPluralString(activity, R.plurals.Nalbums, artists.get(position).getAlbumCount());
        String songCount = MusicUtils.getPluralString(activity, R.plurals.Nsongs, artists.get(position).getSongCount());
        holder.countView.setText(MusicUtils.combineStrings(activity, albumCount, songCount));

        //set album art
        if (gridMode) {
            // Grid rows reuse the bitmap cached in Player.coverBitmap, which every row shares.
            if (appState.coverBitmap != null) {
                holder.artView.setImageBitmap(appState.coverBitmap);
            }

            if (appState.coverBitmap == null) {
                // Only while nothing is cached: loads the default_artist drawable through
                // Universal Image Loader with memory caching and a fallback image on failure.
                ImageLoader.getInstance().loadImage("drawable://" + R.drawable.default_artist, new DisplayImageOptions.Builder().cacheInMemory(true).showImageOnFail(R.drawable.gradientbg1).build(), new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // Storing the result in coverBitmap lets later binds take the cached
                        // branch above and skip the load.
                        appState.coverBitmap = loadedImage;
                        // Sets the image on the holder captured at bind time.
                        holder.artView.setImageBitmap(appState.coverBitmap);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }
                });
            }
        }

        // set selected items
        holder.root.setBackgroundColor(artists.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);

        // Animate gridview here if required
        if (position != previousPosition && position != pendingPosition) {
            // Here the animation is started: position 6 after 5 uses up_from_bottom, 4 after 5
            // uses down_from_top.
            Animation animation = AnimationUtils.loadAnimation(activity, position > lastPosition ? R.anim.up_from_bottom : R.anim.down_from_top);
            holder.itemView.startAnimation(animation);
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
                            // artist to toggling its selection.
                            appState.selectionMode = true;
                        }
                        // highlighted marks that this press began as a long click. Returning false
                        // lets the click listener run on release as well, and that click sees the
                        // flag, skips its toggle and clears it.
                        artists.get(position).highlighted = true;
                        artists.get(position).setSelected(!artists.get(position).isSelected());
                        holder.root.setBackgroundColor(artists.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
                        // Only a BaseActivity host gets the selection change callback.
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
                            // Opening is posted 50 ms later; the id and name go into Player before
                            // MediaUtils.openArtistDetails is called.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    appState.openedArtistId = artists.get(position).getId();
                                    appState.openedArtistName = artists.get(position).getTitle();
                                    MediaUtils.openArtistDetails(activity);
                                }
                            }, 50);
                        } else {
                            // In selection mode a tap toggles the artist, unless it is the click
                            // that follows a long press.
                            if (!artists.get(position).highlighted) {
                                artists.get(position).setSelected(!artists.get(position).isSelected());
                                holder.root.setBackgroundColor(artists.get(position).isSelected() ? ContextCompat.getColor(activity, R.color.multiselected) : 0);
                                if (activity instanceof BaseActivity) {
                                    ((BaseActivity) activity).onSelectionChanged();
                                }
                            }
                        }
                        // Cleared on every click so the next plain tap toggles normally.
                        artists.get(position).highlighted = false;
                    }
                }
        );

        // The menu listener is attached to menuButton, not to footer.
        holder.menuButton.setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // position is the value captured at bind time, so the menu acts on the
                        // artist the row showed when it was last bound.
                        selectedPosition = position;
                        selectedArtistId = artists.get(position).getId();

                        //creating a popup menu
                        PopupMenu popupMenu = new PopupMenu(activity, holder.menuButton, Gravity.END);
                        //inflating menu from xml resource
                        popupMenu.inflate(R.menu.option_album);
                        //adding click listener
                        popupMenu.setOnMenuItemClickListener(new
                                                                     PopupMenu.OnMenuItemClickListener() {
                                                                         public boolean onMenuItemClick(MenuItem item) {
                                                                             // Songs load and the action runs through
                                                                             // ArtistMenuTask, off the main thread first and then
                                                                             // back on it.
                                                                             new ArtistMenuTask().execute(item.getItemId());
                                                                             return false;
                                                                         }
                                                                     });//closing the setOnMenuItemClickListener method
                        popupMenu.show();
                    }
                });
    }

    /**
     * Copies the ids of selectedSongs in list order.
     */
    public long[] getSongIds() {
        long[] ids = new long[selectedSongs.size()];
        for (int i = 0; i < selectedSongs.size(); i++) {
            ids[i] = selectedSongs.get(i).getId();
        }
        return ids;
    }

    @Override
    public void onBindViewHolder(ArtistViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public void onViewDetachedFromWindow(ArtistViewHolder holder) {
        detachViewHolder(holder);
    }

    @Override
    public int getItemCount() {
        // Returns 0 until a list has been set.
        return artists != null ? artists.size() : 0;
    }

    public void setArtists(List<Track> artists) {
        // Keeps the given list itself, with no notify call; selection flags and removal act on
        // this same list.
        this.artists = artists;
    }

    @Override
    public Character getCharacterForElement(int position) {
        try {
            // Gives the fast-scroll bubble the first character of the artist name; an empty name
            // (StringIndexOutOfBoundsException) or a null name (NullPointerException) gives '#'.
            return artists.get(position).getTitle().charAt(0);
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
            return '#';
        }
    }

    /**
     * Removes from playback each track in selectedSongs, the songs of the artist whose menu was
     * last used, then drops the row at position and redraws the list.
     */
    public void removeArtist(int position) {
        for (int i = 0; i < selectedSongs.size(); i++) {
            PlaybackController.removeTrack(selectedSongs.get(i).getId());
        }
        artists.remove(position);
        notifyDataSetChanged();
    }

    @SuppressLint("StaticFieldLeak")
    private class ArtistMenuTask extends AsyncTask<Integer, Integer, Integer> {

        @Override
        protected Integer doInBackground(Integer... params) {
            // get selected songs
            int menuItem = params[0];

            // selectedArtistId was set by the menu button click before the task started.
            ArtistAdapter.this.selectedSongs = ArtistSongLoader.loadSongs(activity, ArtistAdapter.this.selectedArtistId);
            return menuItem;
        }

        @Override
        protected void onPostExecute(Integer item) {
            // Each action here runs as soon as the songs are loaded, with no posted delay.
            switch (item) {
                case R.id.popup_song_play_next:
                    PlaybackController.playNext(activity, getSongIds(), -1, MusicUtils.MediaType.NA);
                    break;
                case R.id.popup_song_play:
                    PlaybackController.playAll(activity, getSongIds(),  0, -1, MusicUtils.MediaType.NA, false);
                    MediaUtils.openNowPlaying(activity);
                    break;
                case R.id.popup_song_addto_playlist:
                    AddToPlaylistDialog.newInstance(selectedSongs)
                            .show( ((AppCompatActivity) activity).getSupportFragmentManager(), "ADD_PLAYLIST");
                    break;
                case R.id.popup_song_addto_queue:
                    PlaybackController.addToQueue(activity, getSongIds(), -1, MusicUtils.MediaType.NA);
                    break;
                case R.id.popup_song_delete:
                    // The artist name is read at selectedPosition, and the ids, this adapter and
                    // the position go to the dialog.
                    MusicUtils.showDeleteArtistDialog(activity, artists.get(selectedPosition).getTitle(), getSongIds(), ArtistAdapter.this, selectedPosition);
                    break;
                case R.id.popup_edit_info:
                    // EditInfo gets editor type 3 and the artists' song file paths. openedAlbumId
                    // is left as it was.
                    appState.tagEditorType = 3;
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

    /**
     * Static, so a holder keeps no reference to the adapter; child views are looked up once per
     * inflated row, and ids missing from the layout leave that field null.
     */
    public static class ArtistViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView nameView;  // artist name
        TextView countView;   // album and song count
        ImageView artView;  // artist image
        ImageView menuButton;
        View footer;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            nameView = (TextView) itemView.findViewById(R.id.m_artist_name);
            countView = (TextView) itemView.findViewById(R.id.m_artist_album_song_count);
            artView = (ImageView) itemView.findViewById(R.id.artistImage);
            footer = itemView.findViewById(R.id.m_artist_footer);
            menuButton = (ImageView) itemView.findViewById(R.id.m_artist_popupmenu);
        }
    }
}
