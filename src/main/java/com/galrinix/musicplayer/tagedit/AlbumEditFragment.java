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
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;
import org.jaudiotagger.tag.TagOptionSingleton;

/**
 * Edit screen for the album name and cover of the files listed in player.tagEditPaths. The form is
 * prefilled from the tags of the first listed file.
 */
public class AlbumEditFragment extends Fragment {

    EditText editAlbum;
    EditText editGenres;

    Button okButton;
    Button cancelButton;
    ImageView albumArt;

    Player player = Player.getInstance();

    List<Song> songs = new ArrayList<>();
    Uri newArtUri;
    String newArtPath = null;
    Bitmap artBitmap;
    private String origTitle;
    private String newAlbum;
    private String origAlbum;
    private String origArtist;
    private static Bitmap placeholderArt;

    boolean needsArtRefresh = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.dialog_edit_album_info, container, false);
        // This must be set before setupViews starts the art task, so that the task's first run
        // loads the current cover rather than a picked image.
        needsArtRefresh = true;
        songs = AlbumSongLoader.loadSongs(getActivity(), player.openedAlbumId);
        setupViews(view);
        return view;
    }

    private void setupViews(View view) {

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

        editAlbum = (EditText) view.findViewById(R.id.editTextAlbum);
        editGenres = (EditText) view.findViewById(R.id.editTextGenres);

        okButton = (Button) view.findViewById(R.id.btnOk);
        cancelButton = (Button) view.findViewById(R.id.btnCancel);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A picked image with a path is saved as the album's art row, and the tags of every
                // listed file are rewritten. player.writingTags is set here and again on an album
                // change below.
                if (newArtPath != null) {
                    player.writingTags = true;
                    saveAlbumArt(newArtPath);
                    SongTagWriter.writeTags(player.tagEditPaths, null);
                }

                newAlbum = String.valueOf(editAlbum.getText());

                // A null origAlbum, which is left when the file has no tag, counts as a change, so
                // any text in the field is written. Only the album differs from the
                // values read. Title and artist are passed back as they were read.
                if (origAlbum == null || !origAlbum.equals(newAlbum)) {
                    MusicUtils.writeAlbumTags(getActivity(), player.tagEditPaths, origTitle, newAlbum, origArtist);
                    player.writingTags = true;
                }
                // Always closes the host activity, whether or not anything changed.
                getActivity().finish();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();
            }
        });

        try {
            // Configures jaudiotagger for Android. It must run before AudioFileIO.read.
            TagOptionSingleton.getInstance().setAndroid(true);
            // player.tagEditPaths needs at least one path, and only the first file's tags are read.
            AudioFile f = AudioFileIO.read(new File(player.tagEditPaths.get(0)));
            Tag tag = f.getTag();
            if (tag == null) {
                // With no tag, the orig fields stay null and the album field is left empty.
                return;
            } else {
                origTitle = tag.getFirst(FieldKey.TITLE);
                if (origTitle == null) {
                    origTitle = "Unknown";
                }
                origAlbum = tag.getFirst(FieldKey.ALBUM);
                origArtist = tag.getFirst(FieldKey.ARTIST);
                if (origArtist == null) {
                    origArtist = "unknown";
                }
            }

        } catch (IOException | InvalidAudioFrameException | TagException | ReadOnlyFileException | CannotReadException e) {
            // Any read failure shows placeholder values. Leaving "unknown" in the field then
            // counts as unchanged.
            origTitle = "Unknown";
            origArtist = "unknown";
            origAlbum = "unknown";
        }

        editAlbum.setText(origAlbum);

        editAlbum.clearFocus();
    }

    /**
     * Called with a picked image. The preview reloads, and OK saves the art, only for a non-null
     * path.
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

    private void startArtLoad() {
        new AlbumArtTask().execute(new String[]{""});
    }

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
            if (needsArtRefresh) {
                needsArtRefresh = false;
                String path = null;
                // An openedAlbumId of zero or less skips the media store lookup and shows the
                // player's cover bitmap.
                if (player.openedAlbumId > 0) {
                    Uri artUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"),
                            player.openedAlbumId);
                    path = getPathFromUri(artUri);
                    if (path != null) {
                        artBitmap = MediaUtils.decodeScaledFile(path, getDensity(), 300);
                    }
                    // Fallback order is the decoded file, then the chosen default background, then
                    // the player's cover. These null checks rely on artBitmap being null on entry,
                    // and applyArt makes sure of that.
                    if (artBitmap == null) {
                        artBitmap = getDefaultBackground(BoboApp.getInstance());
                    }
                    if (artBitmap == null) {
                        artBitmap = Player.getInstance().coverBitmap;
                    }
                } else {
                    artBitmap = Player.getInstance().coverBitmap;
                }
            } else if (newArtPath != null) {
                artBitmap = MediaUtils.decodeScaledFile(newArtPath, getDensity(), 300);
            }
            return "Executed";
        }

        protected void applyArt(String path) {
            if (artBitmap != null) {
                albumArt.setImageBitmap(artBitmap);
                // Cleared so that a later run which decodes nothing does not show this bitmap
                // again.
                artBitmap = null;
            }
        }
    }

    /**
     * Replaces the media store art row keyed by player.openedAlbumId as album_id. The delete
     * returns 0 when no row existed, and then a row pointing at path is inserted.
     */
    public void saveAlbumArt(String path) {
        ContentValues values = new ContentValues();
        ContentResolver res = getActivity().getContentResolver();
        Uri artUri = Uri.parse("content://media/external/audio/albumart");
        int deleteCounter = res.delete(ContentUris.withAppendedId(artUri, player.openedAlbumId), null, null);
        Log.d("ALbumArt", "No of album arts deleted is " + String.valueOf(deleteCounter));
        values.put("album_id", player.openedAlbumId);
        values.put("_data", path);
        Uri insertedUri = res.insert(artUri, values);
        Log.d("ALbumArt", "Inserted Uri is " + insertedUri);
    }

    /**
     * Returns the _data column of the first row, or null when the query gives no cursor or no
     * rows.
     */
    public String getPathFromUri(Uri uri) {
        String path = null;
        String[] filePathColumn = {"_data"};
        Cursor cursor = BoboApp.getInstance().getContentResolver().query(uri, filePathColumn, null, null, null);
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow("_data");
            if (cursor.moveToFirst()) {
                int rows = cursor.getCount();
                if (rows >= 1) {
                    path = cursor.getString(columnIndex);
                }
            }
            cursor.close();
            return path;
        }
        return path;
    }
    private Bitmap getDefaultBackground(Context context) {
        int type = AppPreferences.getInstance(context).getBackground();
        Bitmap bitmap;
        // Types 2 to 4 pick the matching drawable, and any other value falls back to background1.
        // These are decoded at 250, where album art uses 300.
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
