/*
 * Renames one playlist, picked by the "playlistId" argument, to the name typed into an input
 * dialog. The new name is written to the MediaStore playlists table. The app's own MediaUtils
 * entry for that id is then replaced, and finally Player's playlistsDirty flag is set.
 */
package com.galrinix.musicplayer.CustomUI;

import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.model.StringPair;
import com.galrinix.musicplayer.playback.Player;

public class RenamePlaylistDialog extends DialogFragment {

    public static RenamePlaylistDialog newInstance(long id) {
        RenamePlaylistDialog dialog = new RenamePlaylistDialog();

        Bundle args = new Bundle();
        args.putLong("playlistId", id);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity()).positiveText(getString(R.string.rename))
                .negativeText(getString(R.string.confirm_cancel)).title(getString(R.string.rename_playlist))
                .input(getString(R.string.enter_new_name), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        // Rename the playlist
                        final long playlistId = getArguments().getLong("playlistId");

                        // Only the NAME column is set. The selection limits the update to the row
                        // whose _ID equals the argument, for example _id=42 for playlist 42. If no
                        // row matches, nothing is updated, but the steps below still run.
                        final ContentValues values = new ContentValues(1);
                        values.put(MediaStore.Audio.Playlists.NAME, input.toString());
                        getContext().getContentResolver().update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values,
                                MediaStore.Audio.Playlists._ID + "=" + playlistId, null);

                        // Removing and then adding replaces the entry stored under this id, so the
                        // old name does not remain beside the new one.
                        MediaUtils.removePlaylistEntry(getContext(), String.valueOf(playlistId));
                        MediaUtils.addPlaylistEntry(getContext(), new StringPair(String.valueOf(playlistId), input.toString()));

                        // Sets the same playlistsDirty flag the other playlist dialogs set after a
                        // change.
                        Player.getInstance().playlistsDirty = true;
                    }
                }).build();
    }
}
