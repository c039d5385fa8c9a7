/*
 * RecyclerView adapter that shows a list of Song objects either as the playing queue or as a
 * playlist's contents, with the host Activity's type deciding which behaviour applies. bindSong
 * fills each row, highlights the row the controller reports as playing, and wires a popup menu and
 * a drag handle. Edits from drag-and-drop (onItemMove, onItemDismiss) or from the menu change the
 * local list and pass the same change to PlaybackController or to the MediaStore playlist, so both
 * stay in step. During a drag the moved rows are collected in changedPositions and refreshed
 * together when onItemClear ends it. The list is supplied through setSongs, and getItemCount
 * treats a null list as empty.
 */
package com.galrinix.musicplayer.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrinix.musicplayer.Activity.PlayingQueueActivity;
import com.galrinix.musicplayer.Activity.PlaylistDetailActivity;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.CustomUI.NonScrollLayout;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.helpers.DragHelper;
import com.galrinix.musicplayer.helpers.DragHolder;
import com.galrinix.musicplayer.helpers.ItemTouchHelperAdapter;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.widgets.MusicVisualizer;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SongQueueAdapter extends RecyclerView.Adapter
        implements ItemTouchHelperAdapter, INameableAdapter {

    /**
     * Backing list: set by setSongs and changed in place by removals, inserts and swaps; getSongs
     * hands out this same reference.
     */
    private List<Song> songs;

    /**
     * Index of the playing row as this adapter tracks it, where -1 means none; it is shifted when
     * an earlier row is removed and follows the row through swaps.
     */
    private int playingPosition = -1;
    private int reservedIndex = 0;
    private int lastPlayingPosition = -1;
    /**
     * Positions touched by the current drag, kept without duplicates by markChanged and emptied by
     * flushPendingChanges.
     */
    private List<Integer> changedPositions = new ArrayList<>();

    private Activity activity;

    /**
     * Receives onStartDrag when a row's reorder handle is pressed, so dragging starts from the
     * handle rather than from a long press on the row.
     */
    private final DragHelper dragStartListener;

    /**
     * Shared singleton state: it supplies the theme, label mode, playlist type and open playlist
     * id, and it carries flags and ids set here to other screens.
     */
    Player appState;

    public SongQueueAdapter(Activity context, DragHelper dragListener) {
        this.activity = context;
        this.dragStartListener = dragListener;
        appState = Player.getInstance();
    }

    /**
     * Row holder; as a DragHolder it is tinted by onItemSelected while being dragged and reset by
     * onItemDeselected.
     */
    public class SongViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, DragHolder {

        protected TextView titleText, artistText;
        TextView durationText;
        LinearLayout endLayout;
        protected ImageView reorderHandle;

        private MusicVisualizer visualizer;
        public View itemRoot;

        public SongViewHolder(View itemView) {
            super(itemView);
            itemRoot = itemView;
            titleText = (TextView) itemView.findViewById(R.id.mqueue_song_title);
            artistText = (TextView) itemView.findViewById(R.id.mqueue_song_artist);
            durationText = (TextView) itemView.findViewById(R.id.txtDuration);
            // The end area is cast to NonScrollLayout but stored as a LinearLayout; it is the tap
            // target that opens the row's popup menu.
            endLayout = (NonScrollLayout) itemView.findViewById(R.id.end_layout);
            reorderHandle = (ImageView) itemView.findViewById(R.id.reorder);
            visualizer = (MusicVisualizer) itemView.findViewById(R.id.mqueue_visualizer);
            itemView.setOnClickListener(this);
        }

        // used to track item onClick events

        @Override
        public void onClick(View view) {
            // The action runs on a Handler after a 100 ms delay, so getAdapterPosition is read
            // when the runnable fires rather than at the moment of the tap.
            Handler handler = new Handler();
            Runnable r = new Runnable() {
                public void run() {
                    if (activity instanceof PlayingQueueActivity) {
                        PlaybackController.setQueuePosition(getAdapterPosition());
                        appState.skipQueueScroll = true;
                    }
                    // On a playlist screen the whole list becomes the new play queue, starting at
                    // the tapped row.
                    if (activity instanceof PlaylistDetailActivity){
                        PlaybackController.playAll(activity, getSongIds(), getAdapterPosition(), -1, MusicUtils.MediaType.NA, false);
                    }
                }
            };
            handler.postDelayed(r, 100);
        }

        @Override
        public void onItemSelected() {
            // Light grey marks the row while it is picked up; onItemDeselected sets colour 0,
            // which is fully transparent.
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemDeselected() {
            itemView.setBackgroundColor(0);
        }
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createSongViewHolder(parent, viewType);
    }

    /**
     * Inflates the row without attaching it to the parent, because RecyclerView attaches the view
     * itself.
     */
    public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_m_song_playing_queue, parent, false);
        return new SongViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindSong((SongViewHolder) holder, position);
    }

    /**
     * Title and artist come from the song unless placeholderLabels is set; in that mode they read
     * as a localized word plus the position, so row 3 reads as the songs string followed by " 3".
     * The duration always comes from the song. Listeners are set again on every bind because
     * holders are reused for other positions.
     */
    public void bindSong(final SongViewHolder holder, final int position) {
        if (!appState.placeholderLabels) {
            holder.titleText.setText(songs.get(position).getTitle());
            holder.artistText.setText(songs.get(position).getArtist());
        } else {
            holder.titleText.setText(activity.getString(R.string.songs)+" "+String.valueOf(position));
            holder.artistText.setText(activity.getString(R.string.artists)+" "+String.valueOf(position));
        }
        holder.durationText.setText(MusicUtils.formatDuration(activity, songs.get(position).getDuration()));

        if (activity instanceof PlayingQueueActivity) {
            // A song can sit in the queue more than once. Only the row whose id and position both
            // match the controller is highlighted; every other row is reset.
            if (songs.get(position).getId() == PlaybackController.getCurrentAudioId()
                    && position == PlaybackController.getQueuePosition()) {
                // The accent colour goes on both text lines and on the visualizer; the visualizer
                // is shown only while playback runs, so a paused current track is coloured but has
                // no visualizer.
                final int accentColor = accentColor();
                holder.titleText.setTextColor(accentColor);
                holder.artistText.setTextColor(accentColor);
                if (PlaybackController.isPlaying() ) {
                    holder.visualizer.setVisibility(View.VISIBLE);
                    holder.visualizer.setColor(accentColor);
                } else {
                    holder.visualizer.setVisibility(View.GONE);
                }
            } else {
                // Non-matching rows get the theme's plain text colour, dark for themeNumber 1 and
                // white otherwise, which clears any accent left on a recycled holder.
                if (appState.themeNumber == 1) {
                    holder.titleText.setTextColor(ContextCompat.getColor(activity, R.color.blackl1));
                    holder.artistText.setTextColor(ContextCompat.getColor(activity, R.color.blackl1));
                } else {
                    holder.titleText.setTextColor(Color.WHITE);
                    holder.artistText.setTextColor(Color.WHITE);
                }
                holder.visualizer.setVisibility(View.GONE); 
            }
        }
        setupPopupMenu(holder, position);
        // Returning false leaves the touch to other listeners; the drag is requested on the first
        // finger-down event.
        holder.reorderHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(holder);
                }
                return false;
            }
        });
    }

    /**
     * Maps theme setting 0 to 7 to its accent colour, and any other value falls back to nicepink;
     * the setting is read from AppPreferences on each call.
     */
    private int accentColor() {
        AppPreferences settings = AppPreferences.getInstance(activity);
        int themeIndex = settings.getThemeSetting();
        int accentColor = ContextCompat.getColor(activity, R.color.nicepink);
        switch (themeIndex) {
            case 0:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_0);
                break;
            case 1:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_1);
                break;
            case 2:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_2);
                break;
            case 3:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_3);
                break;
            case 4:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_4);
                break;
            case 5:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_5);
                break;
            case 6:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_6);
                break;
            case 7:
                accentColor = ContextCompat.getColor(activity, R.color.accent_dark_7);
                break;
        }
        return accentColor;
    }

    public void refresh(int position) {
        this.notifyDataSetChanged();
    }

    /**
     * The menu depends on the screen: on a playlist, type 3 gets the playlist menu and other types
     * the auto-playlist menu, while the queue screen gets the queue menu. Each action uses the
     * position captured at bind time, and the click handler always returns false.
     */
    private void setupPopupMenu(final SongViewHolder holder, final int position) {
        holder.endLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(activity, holder.endLayout, Gravity.END);
                if (activity instanceof PlaylistDetailActivity) {

                    if (appState.playlistType == 3) {
                         popupMenu.inflate(R.menu.song_option_playlist_detail);
                    } else {
                        popupMenu.inflate(R.menu.song_option_auto_playlist_detail);
                    }
                }
                if (activity instanceof PlayingQueueActivity) {
                    popupMenu.inflate(R.menu.song_option_queue);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.popup_song_play_next:
                                // Only the tapped song's id is sent to the controller.
                                long[] ids = new long[]{
                                        songs.get(position).getId()
                                };
                                PlaybackController.playNext(activity, ids, -1, MusicUtils.MediaType.NA);
                                // On the queue screen the copy goes straight after the current
                                // queue position; a playlist's list stays as it is.
                                // List.add accepts an index up to size(); anything larger throws,
                                // and then the list is left unchanged.
                                int newPlayPos = PlaybackController.getQueuePosition() + 1;
                                // For example, with the queue position at 4 the copy is inserted
                                // at index 5 and later rows move down by one; notifyDataSetChanged
                                // also runs on a playlist screen, where the list was not changed.
                                try {
                                    if (activity instanceof PlayingQueueActivity)
                                        songs.add(newPlayPos, songs.get(position));
                                    notifyDataSetChanged();
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.popup_song_addto_queue:
                                ids = new long[]{
                                        songs.get(position).getId()
                                };
                                // Adding to the queue does not change the rows shown here.
                                PlaybackController.addToQueue(activity, ids, -1, MusicUtils.MediaType.NA);
                                break;
                            case R.id.popup_song_addto_playlist:
                                // The cast means the host must be an AppCompatActivity to show
                                // this dialog.
                                AddToPlaylistDialog.newInstance(songs.get(position)).show(
                                        ((AppCompatActivity) activity).getSupportFragmentManager(),
                                        activity.getString(R.string.add_to_playlist));
                                break;
                            case R.id.popup_song_delete:
                                try {
                                    ids = new long[]{ songs.get(position).getId() };
                                    // The dialog receives this adapter and the row position along
                                    // with the song's title and id.
                                    MusicUtils.showDeleteSongDialog(activity, songs.get(position).getTitle(), ids, SongQueueAdapter.this, position);
                                } catch (IndexOutOfBoundsException e) {
                                    e.printStackTrace();
                                }
                                break;
                            case R.id.popup_song_play:
                                // Plays the whole list from this row; on a playlist screen it also
                                // opens the now-playing screen.
                                PlaybackController.playAll(activity, getSongIds(), position, -1, MusicUtils.MediaType.NA, false);
                                if (activity instanceof PlaylistDetailActivity) MediaUtils.openNowPlaying(activity);
                                break;
                            case R.id.popup_song_ringtone:
                                // On Android M or later the ringtone goes through requestRingtone;
                                // on older versions applyRingtone is called directly.
                                if (MusicUtils.isAtLeastM()) {
                                    appState.requestRingtone(activity, songs.get(position).getId());
                                } else {
                                    appState.applyRingtone(activity, songs.get(position).getId());
                                }
                                break;
                            case R.id.popup_song_remove:
                               appState.skipQueueScroll = true;
                                // Same steps as onItemDismiss; for example, with playingPosition
                                // 5, removing row 2 moves it to 4, while removing row 5 itself
                                // leaves it at 5.
                                if (position < playingPosition){
                                    playingPosition -= 1;
                                }
                                if (activity instanceof PlayingQueueActivity) {
                                    PlaybackController.removeTrack(songs.get(position).getId());
                                }
                                if (activity instanceof PlaylistDetailActivity) {
                                    MusicUtils.removeFromPlaylist(activity, songs.get(position).getId(), appState.openedPlaylistId);
                                    appState.playlistsDirty = true;
                                }
                                songs.remove(position);
                                notifyDataSetChanged();
                                break;
                            case R.id.popup_song_goto_album:
                                // Album id and name are stored in shared state before the album
                                // screen is opened; the artist case below works the same way.
                                appState.openedAlbumId = songs.get(position).getAlbumId();
                                appState.openedAlbumName = songs.get(position).getAlbum();
                                MediaUtils.openAlbumDetails(activity);
                                break;
                            case R.id.popup_song_goto_artist:
                                appState.openedArtistId = songs.get(position).getArtistId();
                                appState.openedArtistName = songs.get(position).getArtist();
                                MediaUtils.openArtistDetails(activity);
                                break;
                            case R.id.popup_song_share:
                                MusicUtils.shareTrack(activity, songs.get(position).getId());
                                break;
                        }
                        return false;
                    }
                });
                popupMenu.show();
            }
        });
    }

    /**
     * Unlike onItemDismiss, removeAt sends the removal to the playback queue whatever the host
     * screen is.
     */
    public void removeAt(int position) {
        if (position < playingPosition){
            playingPosition -= 1;
        }
        PlaybackController.removeTrack(songs.get(position).getId());
        songs.remove(position);
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so binding is never asked for.
        return (songs != null) ? songs.size() : 0;
    }

    /**
     * Ids follow list order, which is the order playAll receives them; with no list the array is
     * empty.
     */
    public long[] getSongIds() {
        int len = getItemCount();
        long[] ids = new long[len];
        for (int i = 0; i < len; i++) {
            ids[i] = songs.get(i).getId();
        }
        return ids;
    }

    /**
     * Returns the live list, so changes made by the caller are seen by the adapter.
     */
    public List<Song> getSongs() {
        return songs;
    }

    /**
     * Only replaces the reference; nothing is notified here, so the rows are redrawn only after a
     * later notify call.
     */
    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    @Override
    public void onItemDismiss(int position) {
        // Swipe removal: the local index is shifted first, then the removal goes to the queue or
        // to the open playlist depending on the screen, and the local list is changed last because
        // both calls read the song at position.
        appState.skipQueueScroll = true;
        if (position < playingPosition){
            playingPosition -= 1;
        }
        if (activity instanceof PlayingQueueActivity) {
            PlaybackController.removeTrack(songs.get(position).getId());
        }
        if (activity instanceof PlaylistDetailActivity) {
            MusicUtils.removeFromPlaylist(activity, songs.get(position).getId(), appState.openedPlaylistId);
            appState.playlistsDirty = true;
        }
        songs.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public void onItemClear() {
        // Called when a drag or swipe ends, so the rows collected during the drag are redrawn only
        // once.
        flushPendingChanges();
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        // Called for each step of a drag and swaps the two entries; for neighbouring rows such as
        // 2 and 3 a swap is the same as moving one past the other.
        appState.skipQueueScroll = true;
        Collections.swap(songs, fromPosition, toPosition);
        markChanged(fromPosition);
        markChanged(toPosition);
        notifyItemMoved(fromPosition, toPosition);

        if (activity instanceof PlayingQueueActivity) {
            // If the playing row is at fromPosition it moves to toPosition, and if it sits at
            // toPosition it takes fromPosition, so a swap of 4 and 5 with playing at 5 leaves
            // playing at 4.
            if (playingPosition == fromPosition) {
                playingPosition = toPosition;
            } else if (playingPosition == toPosition) {
                playingPosition = fromPosition;
            }
            lastPlayingPosition = playingPosition;
            // The controller gets the same from and to indexes, so its queue order matches the
            // rows.
            PlaybackController.moveQueueItem(fromPosition, toPosition);
        }
        if (activity instanceof PlaylistDetailActivity) {
            // The member at fromPosition is moved to toPosition.
            MediaStore.Audio.Playlists.Members.moveItem(
                    activity.getContentResolver(),
                    appState.openedPlaylistId, fromPosition, toPosition);
        }
        // Returning true tells the touch helper that the move was accepted.
        return true;
    }

    /**
     * Each recorded row is redrawn; an exception raised because the list is laying out or because
     * a position is now out of range is printed and skipped. A new empty list replaces the old one
     * so the next drag starts clean.
     */
    private void flushPendingChanges() {
        if (changedPositions.size() > 0) {
            for (Integer pos : changedPositions) {
                try {
                    notifyItemChanged(pos);
                } catch (IllegalStateException | IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }
        changedPositions = new ArrayList<>();
    }

    private void markChanged(int position) {
        // A linear scan keeps entries unique; comparing Integer with int unboxes, so values are
        // compared, not references.
        for (Integer pos : changedPositions) {
            if (pos == position) {
                return;
            }
        }
        changedPositions.add(position);
    }

    /**
     * Letter shown by the fast-scroll bar: the first character of the title, or '#' when the list
     * is null, the position is past the end, or the title is null or empty, because those
     * exceptions are caught and '#' is kept.
     */
    @Override
    public Character getCharacterForElement(int position) {
        Character letter = '#';
        if (songs == null || songs.size() <= position) {
            return letter;
        }
        try {
            letter = songs.get(position).getTitle().charAt(0);
        } catch (StringIndexOutOfBoundsException | NullPointerException e) {
            e.printStackTrace();
        }
        return letter;
    }
}
