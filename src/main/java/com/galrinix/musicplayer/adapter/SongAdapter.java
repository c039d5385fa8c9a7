/*
 * Shows a list of Song rows in a RecyclerView and connects each row to playback, multi-selection
 * and a per-row popup menu. onCreateViewHolder inflates the row through createSongViewHolder, and
 * onBindViewHolder hands it to bindSong, which fills in the text, background and animation and
 * attaches every listener. The Player singleton is shared state: its selectionMode,
 * placeholderLabels and opened* fields are read or written here. A Song's checked flag passes
 * state from the long-press handler to the click handler. A list must be supplied, through a
 * constructor or setSongs, before rows are bound.
 */
package com.galrinix.musicplayer.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrinix.musicplayer.Activity.AlbumDetailActivity;
import com.galrinix.musicplayer.Activity.ArtistDetailActivity;
import com.galrinix.musicplayer.Activity.BaseActivity;
import com.galrinix.musicplayer.Activity.DataActivity;
import com.galrinix.musicplayer.Activity.EditInfo;
import com.galrinix.musicplayer.Activity.FolderDetailActivity;
import com.galrinix.musicplayer.Activity.GenresDetailActivity;
import com.galrinix.musicplayer.Activity.MainActivity;
import com.galrinix.musicplayer.Activity.PlaylistDetailActivity;
import com.galrinix.musicplayer.CustomUI.AddToPlaylistDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.helper.MusicUtils.MediaType;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.turingtechnologies.materialscrollbar.INameableAdapter;

import java.util.ArrayList;
import java.util.List;

public class SongAdapter extends RecyclerView.Adapter implements INameableAdapter {

	/**
	 * Starts at -1 and is changed only in removeSong, which decrements it when a row before it is
	 * removed so it keeps indexing the same song.
	 */
	private int anchorPosition = -1;
	private int pendingPosition = -1;
	/**
	 * Index of the row bound last, compared against the next bound row to pick the slide
	 * direction.
	 */
	private int lastAnimatedPosition = 0;

	/**
	 * Looks each row view up once so that binding a recycled row needs no further findViewById
	 * calls.
	 */
	public static class SongViewHolder extends RecyclerView.ViewHolder {
		LinearLayout endLayout;
		TextView titleText;
		TextView artistText;
		TextView durationText;
		View rootView;

		public SongViewHolder(View v) {
			super(v);
			rootView = v;
			titleText = v.findViewById(R.id.msong_title);
			artistText = v.findViewById(R.id.msong_artist);
			endLayout = v.findViewById(R.id.end_layout);
			durationText = v.findViewById(R.id.txtDuration);
		}

		/**
		 * bindSong takes its row index from here rather than from its position argument.
		 */
		public int getItemPosition() {
			return getAdapterPosition();
		}
	}

	/**
	 * Overwritten on every create, so it only ever holds the most recently inflated row.
	 */
	private View inflatedView;
	private List<Song> songs;
	private Activity activity;
	/**
	 * Created on the thread that builds the adapter and used to run popup actions 50 ms after a
	 * tap.
	 */
	final Handler handler = new Handler();
	private Player appState;

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder,
			int position) {
		bindSong((SongViewHolder) holder, position);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
			int viewType) {
		return createSongViewHolder(parent, viewType);
	}

	@Override
	public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
		clearItemAnimation((SongViewHolder) holder);
	}

	public SongAdapter(Activity activity,
			List<Song> songs) {
		this.songs = songs;
		appState = Player.getInstance();
		this.activity = activity;
	}

	/**
	 * With this constructor songs stays null until setSongs is called, and getItemCount reports 0
	 * until then.
	 */
	public SongAdapter(Activity activity) {
		this.activity = activity;
		appState = Player.getInstance();
	}

	/**
	 * Calls the base detach hook and then stops the row's animation, so a recycled row does not
	 * carry on a slide that is half finished.
	 */
	public void clearItemAnimation(SongViewHolder holder) {
		super.onViewDetachedFromWindow(holder);
		holder.itemView.clearAnimation();
	}

	public SongViewHolder createSongViewHolder(ViewGroup parent, int viewType) {
		inflatedView = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.item_m_song, parent, false);
		return new SongViewHolder(inflatedView);

	}

	public void bindSong(final SongViewHolder holder, final int position) {
		// Every listener below captures pos at bind time. If the list changes without a rebind,
		// they act on whatever song now sits at that index.
		final int pos = holder.getItemPosition();
		// With placeholderLabels set, rows show the labels "songs N" and "artists N" built from
		// the bind position instead of the song data. The duration below still comes from the
		// song.
		if (!appState.placeholderLabels) {
			holder.titleText.setText(songs.get(pos).getTitle());
			if (activity instanceof ArtistDetailActivity) {
				holder.artistText.setText(songs.get(pos).getAlbum());
			} else if (activity instanceof AlbumDetailActivity) {
				holder.artistText.setText(songs.get(pos).getArtist());
			} else {
				// When songs are sorted by album, the second line shows the album so that it
				// matches the sort key.
				if (AppPreferences.getInstance(activity).getSongSortOrder()
						.equals("album")) {
					holder.artistText.setText(songs.get(pos).getAlbum());
				} else {
					holder.artistText.setText(songs.get(pos).getArtist());
				}
			}

		} else {
			holder.titleText
					.setText(activity.getString(R.string.songs) + " " + position);
			holder.artistText.setText(activity.getString(R.string.artists)
					+ " " + position);
		}
		holder.durationText.setText(MusicUtils.formatDuration(activity,
				songs.get(pos).getDuration()));
		// The background is set on every bind because recycled rows would otherwise keep the
		// selection colour of an earlier song.
		holder.rootView.setBackgroundColor(
				songs.get(pos).isSelected()
						? ContextCompat.getColor(activity, R.color.multiselected)
						: Color.TRANSPARENT);
		// Binding row 7 after row 5 picks up_from_bottom, as when scrolling down. Binding row 4
		// after row 7 picks down_from_top.
		Animation animation = AnimationUtils.loadAnimation(activity,
				(pos > lastAnimatedPosition)
						? R.anim.up_from_bottom
						: R.anim.down_from_top);
		holder.itemView.startAnimation(animation);
		lastAnimatedPosition = pos;
		holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// A long press turns on selection mode, marks the song as checked and toggles its
				// selection.
				if (!appState.selectionMode) {
					appState.selectionMode = true;
				}
				songs.get(pos).checked = true;
				songs.get(pos).setSelected(
						!songs.get(pos).isSelected());
				holder.rootView.setBackgroundColor(
						songs.get(pos).isSelected()
								? ContextCompat.getColor(activity, R.color.multiselected)
										: Color.TRANSPARENT);
				if (activity instanceof BaseActivity) {
					((BaseActivity) activity).onSelectionChanged();

				}
				// Returning false lets the click listener fire as well. That handler sees checked
				// set, skips a second toggle and clears the flag.
				return false;
			}
		});
		holder.rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Outside selection mode a tap plays the whole list, starting at this row, after a
				// 50 ms delay.
				if (!appState.selectionMode) {
					Handler handle = new Handler();
					Runnable r = new Runnable() {
						public void run() {
							PlaybackController.playAll(activity, getSongIds(), pos,
									-1, MediaType.NA, false);
						};
					};
					handle.postDelayed(r, 50);
				} else if (!songs.get(pos).checked) {
					songs.get(pos).setSelected(
							!songs.get(pos).isSelected());
					holder.rootView.setBackgroundColor(
							songs.get(pos).isSelected()
									? ContextCompat.getColor(activity, R.color.multiselected)
											: Color.TRANSPARENT);
					if (activity instanceof BaseActivity) {
						((BaseActivity) activity).onSelectionChanged();

					}
				}
				// Clearing checked on every tap means the next tap toggles again. The catch covers
				// a list that has shrunk below pos.
				try {
					songs.get(pos).checked = false;
				} catch (IndexOutOfBoundsException e) {
					e.printStackTrace();
				}
			}
		});
		holder.endLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(activity, holder.endLayout, Gravity.END);
				// The menu resource depends on the activity type. For any activity type not listed
				// here or below, nothing is inflated and the popup has no items.
				if (activity instanceof ArtistDetailActivity
						|| activity instanceof MainActivity
						|| activity instanceof DataActivity
						|| activity instanceof GenresDetailActivity
						|| activity instanceof FolderDetailActivity
						|| activity instanceof PlaylistDetailActivity) {
					popup.inflate(R.menu.option_song_has_edit_tab);
				}
				if (activity instanceof AlbumDetailActivity) {
					popup.inflate(R.menu.song_option_album);
				}

				popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						// handle clicks here!
						switch (item.getItemId()) {
						case R.id.popup_song_goto_album:
							// Each delayed action reads songs.get(pos) when it runs, not when the
							// menu item is tapped.
							handler.postDelayed(new Runnable() {
								public void run() {
									// The album id and name are stored on the shared Player before
									// the album details screen is opened.
									appState.openedAlbumId = songs.get(pos)
											.getAlbumId();
									appState.openedAlbumName = songs.get(pos)
											.getAlbum();
									MediaUtils.openAlbumDetails(activity);
								}
							}, 50);
							break;
						case R.id.popup_song_goto_artist:
							handler.postDelayed(new Runnable() {
								public void run() {
									appState.openedArtistId = songs.get(pos)
											.getArtistId();
									appState.openedArtistName = songs.get(pos)
											.getArtist();
									MediaUtils.openArtistDetails(activity);
								}
							}, 50);
							break;
						case R.id.popup_song_addto_playlist:
							handler.postDelayed(new Runnable() {
								public void run() {
									AddToPlaylistDialog
											.newInstance(songs.get(pos))
											.show(((AppCompatActivity) activity)
													.getSupportFragmentManager(),
													activity.getString(R.string.add_to_playlist));
								}
							}, 50);
							break;
						case R.id.popup_song_addto_queue:
							handler.postDelayed(new Runnable() {
								public void run() {
									// The playback calls take arrays of ids, so a single song is
									// wrapped in an array of length one.
									long[] songId = new long[1];
									songId[0] = songs.get(pos).getId();
									PlaybackController.addToQueue(activity, songId, -1,
											MediaType.NA);
								}
							}, 50);
							break;
						case R.id.popup_song_play_next:
							handler.postDelayed(new Runnable() {
								public void run() {
									long[] songId = new long[1];
									songId[0] = songs.get(pos).getId();
									PlaybackController.playNext(activity, songId, -1,
											MediaType.NA);
								}
							}, 50);
							break;
						case R.id.popup_song_ringtone:
							handler.postDelayed(new Runnable() {
								public void run() {
									// On Android M and later the ringtone goes through
									// requestRingtone; on earlier versions applyRingtone sets it
									// directly.
									if (MusicUtils.isAtLeastM()) {
										appState.requestRingtone(activity,
												songs.get(pos).getId());
									} else {
										appState.applyRingtone(activity,
												songs.get(pos).getId());
									}

								}
							}, 50);
							break;
						case R.id.popup_song_delete:
							handler.postDelayed(new Runnable() {
								public void run() {
									try {
										long[] songId = new long[1];
										songId[0] = songs.get(pos).getId();
										// The adapter and the row index are passed along with the
										// dialog, together with the title and id.
										MusicUtils.showDeleteSongDialog(
												activity, songs.get(pos)
														.getTitle(), songId,
												SongAdapter.this, pos);
									} catch (IndexOutOfBoundsException e) {
										e.printStackTrace();
									}
								}
							}, 50);
							break;
						// Runs at once, without the handler delay: tag editor type 1, a path list
						// holding only this song's file, and its album id.
						case R.id.popup_edit_info:
							appState.tagEditorType = 1;
							appState.tagEditPaths = new ArrayList<>();
							appState.tagEditPaths.add(songs.get(pos).
									getFilePath());
							appState.openedAlbumId = songs.get(pos).getAlbumId();
							activity.startActivity(new Intent(activity,
									EditInfo.class));
							break;
						case R.id.popup_song_share:
							handler.postDelayed(new Runnable() {
								public void run() {
									MusicUtils.shareTrack(activity,
											songs.get(pos).getId());
								}
							}, 50);
							break;
						case R.id.popup_song_play:
							handler.postDelayed(new Runnable() {
								public void run() {
									PlaybackController.playAll(activity, getSongIds(),
											pos, -1, MediaType.NA, false);
									MediaUtils.openNowPlaying(activity);
								}
							}, 50);
							break;
						}
						// Returning false reports each menu click as not consumed.
						return false;
					}
				});

				popup.show();
			}
		});
	}

	/**
	 * Expects a valid index. The id is read before the song is removed from the list, and the
	 * whole list is then refreshed rather than one row.
	 */
	public void removeSong(int position) {
		if (position < anchorPosition) {
			--anchorPosition;
		}
		PlaybackController.removeTrack(songs.get(position).getId());
		songs.remove(position);
		this.notifyDataSetChanged();
	}

	public void setSongs(List<Song> songs) {
		this.songs = songs;
	}

	/**
	 * Ids are in list order, so index pos in this array is the tapped song that playAll starts
	 * from.
	 */
	public long[] getSongIds() {
		long[] ret = new long[getItemCount()];
		for (int i = 0; i < getItemCount(); i++) {
			ret[i] = songs.get(i).getId();
		}
		return ret;
	}

	@Override
	public int getItemCount() {
		if (songs != null)
			return songs.size();
		return 0;
	}

	// First letter of the song title for the scrollbar indicator
	@Override
	public Character getCharacterForElement(int position) {
		try {
			return songs.get(position).getTitle().charAt(0);
		} catch (StringIndexOutOfBoundsException | NullPointerException e) {
			e.printStackTrace();
		}
		return '#';
	}

	/**
	 * A null list counts as zero selected.
	 */
	public int countSelected() {
		int selected = 0;
		if (songs == null) {
			return selected;
		}
		for (Song song : songs) {
			if (song.isSelected()) {
				selected += 1;
			}
		}
		return selected;
	}

	public ArrayList<Song> getSelectedSongs() {
		ArrayList<Song> songs = new ArrayList<>();
		for (Song song : this.songs) {
			if (song.isSelected()) {
				songs.add(song);
			}
		}
		return songs;
	}

	/**
	 * countSelected tests the same isSelected flag as getSelectedSongs, so listSize matches that
	 * list's size. With nothing selected, an empty array is returned.
	 */
	public long[] getSelectedSongIds() {
		ArrayList<Song> songs = getSelectedSongs();

		int listSize = countSelected();
		if (listSize > 0) {
			long[] ret = new long[listSize];
			for (int i = 0; i < listSize; i++) {
				ret[i] = songs.get(i).getId();
			}
			return ret;
		} else {
			return new long[0];
		}
	}
}
