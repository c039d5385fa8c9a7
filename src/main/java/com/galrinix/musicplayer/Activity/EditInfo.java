/*
 * Puts one of three tag-editor fragments into editInfoContainer, chosen from a shared editor type,
 * and passes a gallery image picked during editing on to that fragment. The fragment is added only
 * on a fresh start, and the result handler finds it again through the container id instead of
 * keeping a field.
 */
package com.galrinix.musicplayer.Activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.tagedit.AlbumEditFragment;
import com.galrinix.musicplayer.tagedit.ArtistEditFragment;
import com.galrinix.musicplayer.tagedit.SongEditFragment;
import com.galrinix.musicplayer.tagging.UriPathResolver;

import java.io.FileNotFoundException;

/**
 * Hosts the tag editor chosen by Player.tagEditorType: 1 a song, 2 an album, 3 an artist. The
 * callers put the file paths in tagEditPaths and the album id in openedAlbumId before starting
 * it.
 */
public class EditInfo extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_info);

        // On recreation the fragment manager restores the editor already in the container, so
        // adding another one here would stack a second editor.
        if (savedInstanceState == null) {
            Fragment fragment;
            if (appState.tagEditorType == 1) {
                fragment = new SongEditFragment();
            } else if (appState.tagEditorType == 2) {
                fragment = new AlbumEditFragment();
            } else {
                fragment = new ArtistEditFragment();
            }
            getSupportFragmentManager().beginTransaction().add(R.id.editInfoContainer, fragment).commit();
        }
    }

    /**
     * The song and album editors start the gallery pick; the picked image goes to their setArt.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            String path = UriPathResolver.getPath(this, uri);
            Bitmap bitmap = null;
            try {
                // If the stream cannot be opened the bitmap stays null, and the editor still
                // receives the uri and the path.
                bitmap = MediaUtils.decodeScaledStream(getContentResolver().openInputStream(uri),
                        getResources().getDisplayMetrics().density, 300);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.editInfoContainer);
            // The artist editor gets no art, so a result that reaches it is dropped.
            if (fragment instanceof SongEditFragment) {
                ((SongEditFragment) fragment).setArt(uri, bitmap, path);
            } else if (fragment instanceof AlbumEditFragment) {
                ((AlbumEditFragment) fragment).setArt(uri, bitmap, path);
            }
        }
    }
}
