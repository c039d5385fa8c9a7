/*
 * Shows a form for title, album, artist and genre plus a cover preview, prefilled from the tags of
 * the first path in player.tagEditPaths and written back when OK is pressed. setupViews wires the
 * views, starts an AlbumArtTask and reads the tags. The OK handler first saves any picked cover
 * for the album player.openedAlbumId and rewrites the tags of that album's songs, then writes the
 * text fields only when one differs from what was read. AlbumArtTask decodes bitmaps off the main
 * thread into the shared artBitmap field, which onPostExecute shows and clears, and
 * needsArtRefresh decides whether the current cover or a picked image is loaded. setArt takes a
 * picked image's path and hands it to both the preview and the OK handler.
 */
package com.galrinix.musicplayer.tagedit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.galrinix.musicplayer.BoboApp;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.helper.AppPreferences;
import com.galrinix.musicplayer.helper.MediaUtils;
import com.galrinix.musicplayer.helper.MusicUtils;
import com.galrinix.musicplayer.loaders.AlbumSongLoader;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.tagging.SongTagWriter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

/**
 * Edit screen for the title, album, artist, genre and cover of the files in player.tagEditPaths,
 * prefilled from the first file's tags.
 */
public class SongEditFragment extends Fragment {

    EditText editTitle;
    EditText editAlbum;
    EditText editArtist;
    EditText editGenres;

    Button okButton;
    Button cancelButton;
    ImageView albumArt;

    Player player = Player.getInstance();

    /**
     * Path of a picked image. It stays null until setArt gets a non-null path, and while it is
     * null OK saves no art.
     */
    String newArtPath = null;
    /**
     * True only for the first art load. setupViews sets it before startArtLoad, and loadArt clears
     * it so later runs decode newArtPath instead.
     */
    boolean needsArtRefresh = false;
    /**
     * Written by loadArt on the background thread and read and cleared by applyArt on the main
     * thread. It starts null, which the fallback checks in loadArt rely on.
     */
    Bitmap artBitmap;
    Uri newArtUri;

    /**
     * These stay null when the first file has no tag, because setupViews returns before assigning
     * them.
     */
    private String origTitle;
    private String origAlbum;
    private String origArtist;
    private String origGenre;
    private String newTitle;
    private String newAlbum;
    private String newArtist;
    private String newGenre;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_edit_song_info, container, false);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {

        // Must be set before startArtLoad below, or the first task would skip the current album
        // cover.
        needsArtRefresh = true;
        albumArt = (ImageView) view.findViewById(R.id.imgAlbumArt);

        albumArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
            }
        });

        startArtLoad();
        editTitle = (EditText) view.findViewById(R.id.editTextTitle);
        editAlbum = (EditText) view.findViewById(R.id.editTextAlbum);
        editArtist = (EditText) view.findViewById(R.id.editTextArtist);
        editGenres = (EditText) view.findViewById(R.id.editTextGenres);

        okButton = (Button) view.findViewById(R.id.btnOk);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // All four fields are read before any writing, so the comparison below sees the
                // text as it was when OK was pressed.
                newTitle = String.valueOf(editTitle.getText());
                newAlbum = String.valueOf(editAlbum.getText());
                newArtist = String.valueOf(editArtist.getText());
                newGenre = String.valueOf(editGenres.getText());

                // A picked image replaces the album art row. Then the paths of every song of that
                // album are collected in a list of their own for the album-wide refresh, so
                // player.tagEditPaths still holds only the edited song. An album with no songs
                // skips the refresh.
                if (newArtPath != null) {
                    saveAlbumArt(newArtPath);
                    // The songs are looked up by player.openedAlbumId, the same key saveAlbumArt
                    // used for the art row.
                    ArrayList<Song> songs = AlbumSongLoader.loadSongs(getActivity(), player.openedAlbumId);
                    if (songs.size() > 0) {
                        ArrayList<String> albumPaths = new ArrayList<>();
                        for (Song song : songs) {
                            albumPaths.add(song.getFilePath());
                        }
                        SongTagWriter.writeTags(albumPaths, null);
                    }
                }

                try {
                    // The comparison is exact and case sensitive, so "Rock" against "rock" counts
                    // as a change. When nothing differs, the activity closes; when something does,
                    // the tags are written and the activity stays open.
                    if (origTitle.equals(newTitle) && origAlbum.equals(newAlbum) && origArtist.equals(newArtist)
                            && origGenre.equals(newGenre)) {
                        getActivity().finish();
                    } else {

                        MusicUtils.writeSongTags(getActivity(), player.tagEditPaths, newTitle, newAlbum, newArtist, newGenre);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    // A null original, left when the first file has no tag, makes equals throw
                    // above; this branch then writes all four fields anyway.
                    MusicUtils.writeSongTags(getActivity(), player.tagEditPaths, newTitle, newAlbum, newArtist, newGenre);
                }


            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        try {
            // Only the first path is read, so with several paths the form shows just that file's
            // values.
            AudioFile f = AudioFileIO.read(new File(player.tagEditPaths.get(0)));
            Tag tag = f.getTag();
            if (tag == null) {
                // Returning here leaves all four edit fields empty and the originals null.
                return;
            } else {
                origTitle = tag.getFirst(FieldKey.TITLE);
                origAlbum = tag.getFirst(FieldKey.ALBUM);
                origArtist = tag.getFirst(FieldKey.ARTIST);
                origGenre = tag.getFirst(FieldKey.GENRE);
            }

        } catch (IOException | IndexOutOfBoundsException | InvalidAudioFrameException | TagException | ReadOnlyFileException | CannotReadException e) {
            // IndexOutOfBoundsException is caught as well, so an empty tagEditPaths list shows
            // placeholder values instead of failing.
            origTitle = "Unknown";
            origArtist = "unknown";
            origAlbum = "unknown";
            origGenre = "unknown";
        }

        editTitle.setText(origTitle);
        editAlbum.setText(origAlbum);
        editArtist.setText(origArtist);
        editGenres.setText(origGenre);
    }

    /**
     * The first task started here sees needsArtRefresh set to true and loads the current album
     * cover.
     */
    private void startArtLoad() {
        new AlbumArtTask().execute(new String[]{""});
    }

    /**
     * Raw AsyncTask types are used, so parameters and the result pass through casts. The result
     * string carries no data; the bitmap travels in artBitmap.
     */
    private class AlbumArtTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return loadArt((String[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            applyArt((String) o);
        }

        // The first run shows the current album art, later runs show the picked image.
        protected String loadArt(String... args) {
            // Example: with openedAlbumId 7, the media store row for id 7 gives a file path, which
            // is decoded with a limit of 300. A missing row or a failed decode falls back to the
            // background picture, then to the player's cover bitmap.
            if (needsArtRefresh) {
                needsArtRefresh = false;
                String path = null;
                // An openedAlbumId of zero or less skips the lookup and shows the player's cover.
                if (player.openedAlbumId > 0) {
                    Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                            player.openedAlbumId);
                    path = getPathFromUri(artUri);
                    if (path != null) {
                        artBitmap = MediaUtils.decodeScaledFile(path, getDensity(), 300);
                    }
                    if (artBitmap == null) {
                        // getDefaultBackground uses the application context, because this runs on
                        // the background thread and needs no activity.
                        artBitmap = getDefaultBackground(BoboApp.getInstance());
                    }
                    if (artBitmap == null) {
                        artBitmap = Player.getInstance().coverBitmap;
                    }
                } else {
                    artBitmap = Player.getInstance().coverBitmap;
                }
            } else if (newArtPath != null) {
                // Runs only for tasks started from setArt with a non-null path, since
                // needsArtRefresh is false by then.
                artBitmap = MediaUtils.decodeScaledFile(newArtPath, getDensity(), 300);
            }
            return "Executed";
        }

        protected void applyArt(String path) {
            if (artBitmap != null) {
                // Clearing artBitmap after showing it means the next run starts from null, and a
                // run that decodes nothing leaves the preview unchanged.
                albumArt.setImageBitmap(artBitmap);
                artBitmap = null;
            }
        }
    }

    /**
     * A null path also clears any earlier pick, so OK then saves no art and the preview keeps its
     * last image.
     */
    public void setArt(Uri uri, Bitmap bitmap, String path) {
        newArtUri = uri;
        newArtPath = path;
        if (newArtPath != null) {
            new AlbumArtTask().execute(new String[]{""});
        }
    }

    /**
     * Reads the application's resources, so loadArt can call it from the background thread after
     * the user has left the screen.
     */
    private float getDensity() {
        return BoboApp.getInstance().getResources().getDisplayMetrics().density;
    }

    /**
     * Writes a media store art row for player.openedAlbumId, not for the edited file's own album.
     */
    public void saveAlbumArt(String path) {
        // With no attached activity nothing is written. A SecurityException or
        // NullPointerException from the resolver is only printed, so the OK handler goes on to the
        // tag writes.
        if (this.getActivity() != null) {
            try {
                ContentValues values = new ContentValues();
                ContentResolver res = getActivity().getContentResolver();
                Uri artUri = Uri.parse("content://media/external/audio/albumart");
                // Deletes any row keyed by player.openedAlbumId as album_id, then inserts one
                // pointing at path. A count of 0 deleted means no row existed.
                int deleteCounter = res.delete(ContentUris.withAppendedId(artUri, player.openedAlbumId), null, null);
                Log.d("ALbumArt", "No of album arts deleted is " + String.valueOf(deleteCounter));
                values.put("album_id", player.openedAlbumId);
                values.put("_data", path);
                Uri insertedUri = res.insert(artUri, values);
                Log.d("ALbumArt", "Inserted Uri is " + insertedUri);
            } catch (SecurityException | NullPointerException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Returns the _data column of the first row, or null when the fragment is detached, the query
     * gives no cursor, or the cursor is empty.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        if (getActivity() != null) {
            String[] filePathColumn = {"_data"};
            Cursor cursor = getActivity().getContentResolver().query(uri, filePathColumn, null, null, null);
            if (cursor != null) {
                // getColumnIndexOrThrow throws IllegalArgumentException if the provider returns no
                // _data column.
                int columnIndex = cursor.getColumnIndexOrThrow("_data");
                // moveToFirst is false on an empty cursor, so getCount is at least 1 whenever the
                // check below is reached.
                if (cursor.moveToFirst()) {
                    int rows = cursor.getCount();
                    if (rows >= 1) {
                        path = cursor.getString(columnIndex);
                    }
                }
                cursor.close();
                return path;
            }
        }
        return path;
    }

    /**
     * Picks the background drawable from the stored preference and decodes it with a limit of 250.
     */
    private Bitmap getDefaultBackground(Context context) {
        int type = AppPreferences.getInstance(context).getBackground();
        Bitmap bitmap;
        // Values 2, 3 and 4 choose their matching drawable. Any other value, for example 0 or 5,
        // falls through to background1.
        if (type == 2) {
            bitmap = MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background2), getDensity(), 250);
        } else if (type == 3) {
            bitmap = MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background3), getDensity(), 250);
        } else if (type == 4) {
            bitmap = MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background4), getDensity(), 250);
        } else {
            bitmap = MediaUtils.decodeScaledStream(context.getResources().openRawResource(R.drawable.background1), getDensity(), 250);
        }
        return bitmap;
    }
}
