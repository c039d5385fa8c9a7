/*
 * Shows a list dialog for adding songs to a playlist, with a create-new row first and one row per
 * existing playlist after it. Each newInstance overload turns its input into an array of song ids
 * stored under the "songs" argument, which is read back when a row is tapped. The first row passes
 * the same ids to CreatePlaylistDialog. Any other row sets Player's playlistsDirty flag and adds
 * the ids through PlaybackController.
 */
package com.galrinix.musicplayer.CustomUI;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.loaders.PlaylistQuery;
import com.galrinix.musicplayer.model.Playlist;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;

import java.util.List;

public class AddToPlaylistDialog extends DialogFragment {

    public static AddToPlaylistDialog newInstance(Song song) {
        return newInstance(new long[] { song.getId() });
    }

    public static AddToPlaylistDialog newInstance(List<Song> songs) {
        // Ids keep the list order, and an empty list gives an empty array.
        long[] ids = new long[songs.size()];

        for (int i = 0; i < songs.size(); i++)
            ids[i] = songs.get(i).getId();

        return newInstance(ids);
    }

    public static AddToPlaylistDialog newInstance(long[] ids) {
        AddToPlaylistDialog dialog = new AddToPlaylistDialog();

        Bundle args = new Bundle();
        args.putLongArray("songs", ids);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Loaded once each time the dialog is created and captured by the callback, so row
        // positions match this snapshot.
        final List<Playlist> playlists = PlaylistQuery.loadPlaylists(getActivity(), false);

        // One extra slot holds the create-new row at index 0, so playlist i sits at row i + 1.
        CharSequence[] items = new CharSequence[playlists.size() + 1];

        items[0] = getActivity().getString(R.string.create_new_playlist);

        for (int i = 0; i < playlists.size(); i++)
            items[i + 1] = playlists.get(i).getName();

        return new MaterialDialog.Builder(getActivity())
                .title(getActivity().getString(R.string.add_to_playlist))
                .titleColor(Color.YELLOW)
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        final long[] ids = getArguments().getLongArray("songs");

                        if (which == 0) {
                            CreatePlaylistDialog.newInstance(ids).show(getActivity().getSupportFragmentManager(), getActivity().getString(R.string.create_new_playlist));
                            return;
                        }
                        Player.getInstance().playlistsDirty = true;
                        // This undoes the row offset: with playlists A and B the rows are create,
                        // A, B, so tapping row 2 picks playlists.get(1), which is B.
                        PlaybackController.addToPlaylist(getActivity(),ids, playlists.get(which - 1).getId());

                        dialog.dismiss();
                    }
                })
                .build();

    }

}
