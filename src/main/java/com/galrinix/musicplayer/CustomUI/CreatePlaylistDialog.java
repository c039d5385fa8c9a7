/*
 * Asks for a playlist name, creates the playlist and, when song ids were passed in, adds those
 * songs to it. The ids travel in the "songs" argument. The no-argument and null-song factories
 * store an empty array, so the dialog only creates the playlist and shows a confirmation toast.
 * After a successful create, the new id and name are recorded through MediaUtils. A
 * PlaylistFragment parent is then told to reload; with any other parent, flags on the shared
 * Player are set instead.
 */
package com.galrinix.musicplayer.CustomUI;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.fragment.PlaylistFragment;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.model.StringPair;
import com.galrinix.musicplayer.playback.Player;

public class CreatePlaylistDialog extends DialogFragment {

    public static CreatePlaylistDialog newInstance() {
        return newInstance((Song) null);
    }

    public static CreatePlaylistDialog newInstance(Song song) {
        // A null song becomes an empty array rather than a null argument.
        return newInstance(song == null ? new long[] {} : new long[] { song.getId() });
    }

    public static CreatePlaylistDialog newInstance(long[] ids) {
        CreatePlaylistDialog dialog = new CreatePlaylistDialog();

        Bundle args = new Bundle();
        args.putLongArray("songs", ids);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new MaterialDialog.Builder(getActivity()).positiveText(getString(R.string.create))
                .negativeText(getString(R.string.confirm_cancel)).title(getString(R.string.create_new_playlist))
                .input(getString(R.string.enter_playlist_name), "", false, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        final long[] ids = getArguments().getLongArray("songs");

                        final long id = PlaybackController.createPlaylist(getActivity(),input.toString());

                        // createPlaylist reports failure as -1, and in that case only the
                        // cannot-create toast is shown and nothing else changes.
                        if (id != -1) {
                            StringPair pair = new StringPair(String.valueOf(id), input.toString());
                            MediaUtils.addPlaylistEntry(getActivity(), pair);

                            // Null is checked as well because newInstance(long[]) stores whatever
                            // array it is given. When songs are added, no created toast is shown.
                            if (ids == null || ids.length == 0) {
                                Toast.makeText(getActivity(), getContext().getString(R.string.created_playlist), Toast.LENGTH_SHORT).show();
                            } else {
                                PlaybackController.addToPlaylist(getActivity(),ids, id);
                            }
                            if(getParentFragment() instanceof PlaylistFragment){
                                ((PlaylistFragment) getParentFragment()).reload();
                            }else{
                                Player.getInstance().playlistsDirty = true;
                                Player.getInstance().adLoaded = true;
                            }
                        } else {
                            Toast.makeText(getActivity(), getContext().getString(R.string.cannot_create_playlist), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).build();
    }

}
