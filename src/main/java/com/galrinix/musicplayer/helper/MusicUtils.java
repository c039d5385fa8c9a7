/*
 * Static helpers for a music library built on MediaStore: version checks, text formatting, theme
 * accent color, playlist queries, sharing, equalizer launch, tag writing and confirm-to-delete
 * dialogs. On confirm, a delete dialog stores its context and ids in two static fields and starts
 * a DeleteTask that copies them as it is constructed. It then shows a count toast read from the
 * same fields and removes the row from the adapter it was given. The task runs
 * deleteSelectedTracks on a worker thread: it drops the ids from playback and the app stores,
 * deletes the MediaStore rows, deletes the files, then notifies observers and refreshes playback.
 * The three tag writers each build a TagWriter with different apply flags and a callback that
 * rescans the written paths on success.
 */
package com.galrinix.musicplayer.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galrinix.musicplayer.EqualizerPro.EqualizerActivity;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.adapter.AlbumAdapter;
import com.galrinix.musicplayer.adapter.ArtistAdapter;
import com.galrinix.musicplayer.adapter.GenresAdapter;
import com.galrinix.musicplayer.adapter.SearchResultsAdapter;
import com.galrinix.musicplayer.adapter.SongAdapter;
import com.galrinix.musicplayer.adapter.SongQueueAdapter;
import com.galrinix.musicplayer.model.Song;
import com.galrinix.musicplayer.playback.Player;
import com.galrinix.musicplayer.store.HistoryStore;
import com.galrinix.musicplayer.store.PlayCountStore;
import com.galrinix.musicplayer.tagging.SongTagWriter;
import com.galrinix.musicplayer.tagging.TagWriter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers for the music library. appContext and deleteIds are shared state: each delete
 * dialog sets them on confirm, and the DeleteTask it starts takes them at once for its worker.
 */
public class MusicUtils {

    /**
     * Set by every delete confirmation, for the DeleteTask it starts and for showDeletedToast.
     */
    static Context appContext;
    /**
     * These are the ids of the most recent confirmation. showDeletedToast reads their length for
     * the plural count, so this field must be non-null whenever that toast runs.
     */
    static long[] deleteIds;

    /**
     * Pairs each media kind with a fixed integer id, and fromId maps the id back.
     */
    public enum MediaType {
        NA(0), Artist(1), Album(2), Playlist(3);

        public final int id;

        MediaType(int type) {
            id = type;
        }

        /**
         * Linear search over the values: ids 0 to 3 give NA, Artist, Album and Playlist. Any other
         * id, for example 7, throws IllegalArgumentException instead of returning null.
         */
        public static MediaType fromId(int id) {
            for (MediaType type : MediaType.values()) {
                if (type.id == id) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unrecognized id: " + id);
        }
    }

    /**
     * Each built-in playlist pairs a fixed negative id with the string resource used as its title.
     */
    public enum SpecialPlaylist {
        LastAdded(-1L, R.string.playlist_last_added),
        RecentlyPlayed(-2L, R.string.playlist_recently_played),
        TopTracks(-3L, R.string.playlist_top_tracks);

        SpecialPlaylist(long id, int titleResId) {
            this.id = id;
            this.titleResId = titleResId;
        }

        public long id;
        public int titleResId;
    }

    /**
     * Each isAtLeast check compares the running API level with one version code and is true on
     * that version and every later one.
     */
    public static boolean isAtLeastM() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isAtLeastLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isAtLeastKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isAtLeastJellyBeanMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static boolean isAtLeastJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    /**
     * Appends albumId as the last path segment of the album-art content URI, so album 12 gives a
     * URI ending in /12.
     */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
    }

    /**
     * Fills the two placeholders of the combine_two_strings resource in order; the resource
     * decides the separator and layout.
     */
    public static final String combineStrings(Context context, String one, String two) {
        return String.format(context.getResources().getString(R.string.combine_two_strings), one, two);
    }

    /**
     * Passes the current playback session id so that whatever effect panel handles this intent
     * applies its effects to that session.
     */
    public static Intent createEqualizerIntent() {

        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, PlaybackController.getAudioSessionId());

        return intent;
    }

    /**
     * Starts from nicepink. Theme settings 0 through 7 select the matching accent_dark color, and
     * any other value, such as 8 or -1, keeps the default.
     */
    public static int getAccentColor(Context context) {
        int accent = ContextCompat.getColor(context, R.color.nicepink);
        int whichCol = AppPreferences.getInstance(context).getThemeSetting();

        switch (whichCol) {
            case 0:
                accent = ContextCompat.getColor(context, R.color.accent_dark_0);
                break;
            case 1:
                accent = ContextCompat.getColor(context, R.color.accent_dark_1);
                break;
            case 2:
                accent = ContextCompat.getColor(context, R.color.accent_dark_2);
                break;
            case 3:
                accent = ContextCompat.getColor(context, R.color.accent_dark_3);
                break;
            case 4:
                accent = ContextCompat.getColor(context, R.color.accent_dark_4);
                break;
            case 5:
                accent = ContextCompat.getColor(context, R.color.accent_dark_5);
                break;
            case 6:
                accent = ContextCompat.getColor(context, R.color.accent_dark_6);
                break;
            case 7:
                accent = ContextCompat.getColor(context, R.color.accent_dark_7);
                break;
        }

        return accent;
    }

    /**
     * num is passed twice: once to choose the plural form, and once as the format argument that
     * fills the number into the chosen string.
     */
    public static final String getPluralString(Context context, int resNr, int num) {
        String template = context.getResources().getQuantityString(resNr, num, num);
        return template;
    }

    /**
     * Under an hour the short format resource is chosen. All three parts are always passed, and
     * String.format ignores any the resource does not use. Example: 3725 gives h=1, m=62%60=2, s=5
     * with the long format; 125 gives h=0, m=2, s=5 with the short one.
     */
    public static final String formatDuration(final Context context, final long seconds) {
        final int format = seconds / 3600 == 0 ? R.string.durationformatshort : R.string.durationformatlong;
        final long h = seconds / 3600;
        final long m = seconds / 60 % 60;
        final long s = seconds % 60;
        return String.format(context.getResources().getString(format), h, m, s);
    }

    /**
     * Same arithmetic as the long overload. h and m widen to long while s stays int, so the format
     * resource must accept integer arguments of either width.
     */
    public static final String formatDuration(final Context context, final int seconds) {
        final int format = seconds / 3600 == 0 ? R.string.durationformatshort : R.string.durationformatlong;
        final long h = seconds / 3600;
        final long m = seconds / 60 % 60;
        final int s = seconds % 60;
        return String.format(context.getResources().getString(format), h, m, s);
    }

    /**
     * Queries only the _id column of the playlist's members and keeps rows that are music with a
     * non-empty title. The count is 0 when the cursor is null or has no rows; the cursor is closed
     * in both cases.
     */
    public static final int getPlaylistTrackCount(final Context context, long plid) {
        final ContentResolver resolver = context.getContentResolver();
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", plid);
        final String[] ccols = new String[]{"_id"};
        final String where = MediaStore.Audio.Media.IS_MUSIC + "=1 AND " + MediaStore.Audio.Media.TITLE + " != ''";
        Cursor countCursor = resolver.query(uri, ccols, where, null, null);
        int count = 0;
        if (countCursor != null) {
            if (countCursor.moveToFirst())
                count = countCursor.getCount();
            countCursor.close();
        }
        return count;
    }

    /**
     * The where clause matches every member row with this audio id, so a song listed twice in the
     * playlist loses both entries. Unsupported or permission failures are only printed, and the
     * caller gets no signal either way.
     */
    public static void removeFromPlaylist(Context context, final long songId, final long playlistId) {
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ContentResolver resolver = context.getContentResolver();
        try {
            resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ? ",
                    new String[]{String.valueOf(songId)});
        } catch (UnsupportedOperationException | SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The positive button sets forceNext and opens the app's store listing. The negative button
     * dismisses the dialog and finishes the calling activity with a slide-down exit.
     */
    public static void showRatingDialog(final Activity context) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.rating_tile))
                .content(context.getString(R.string.content_rating))
                .positiveText(context.getString(R.string.confirm_ok))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        AppPreferences.getInstance(context).setForceNext(true);
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        // NO_HISTORY keeps the store screen out of the back stack once the user
                        // leaves it, and NEW_DOCUMENT together with MULTIPLE_TASK opens it as a
                        // separate task.
                        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                        try {
                            context.startActivity(goToMarket);
                        } catch (ActivityNotFoundException e) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                        context.finish();
                        // The exit animation has to be set right after finish() for it to replace
                        // the default transition.
                        context.overridePendingTransition(R.anim.slide_stay_x, R.anim.slide_down);
                    }
                })
                .show();
    }

    /**
     * Confirming sets the shared fields, starts the delete, shows the toast and removes row pos
     * from the adapter at once, without waiting for the background delete to finish.
     */
    public static void showDeleteGenresDialog(final Context context, String genresName, final long[] ids, final GenresAdapter genresAdapter, final int pos) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_genres))
                .content(context.getString(R.string.confirm) + " " + genresName + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // These assignments must come before new DeleteTask(), whose field
                        // initializers copy them. Reversing the order would hand the task the
                        // previous confirmation's context and ids.
                        appContext = context;
                        deleteIds = ids;
                        // The string passed to execute reaches doInBackground but is never read.
                        new DeleteTask().execute("");
                        showDeletedToast();
                        genresAdapter.removeGenre(pos);

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Same flow as the genre dialog; on confirm, row pos is removed through removeArtist.
     */
    public static void showDeleteArtistDialog(final Context context, String artistName, final long[] ids, final ArtistAdapter artistAdapter, final int pos) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_artist))
                .content(context.getString(R.string.confirm) + " " + artistName + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        appContext = context;
                        deleteIds = ids;
                        new DeleteTask().execute("");
                        showDeletedToast();
                        artistAdapter.removeArtist(pos);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Same flow as the genre dialog; on confirm, row pos is removed through removeAlbum.
     */
    public static void showDeleteAlbumDialog(final Context context, String albumName, final long[] ids, final AlbumAdapter albumAdapter, final int pos) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_album))
                .content(context.getString(R.string.confirm) + " " + albumName + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        appContext = context;
                        deleteIds = ids;
                        new DeleteTask().execute("");
                        showDeletedToast();
                        albumAdapter.removeAlbum(pos);

                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Deletes without touching any adapter, so the caller has to refresh its own list.
     */
    public static void showDeleteSongDialog(final Context context, String song, final long[] ids) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + song + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        appContext = context;
                        deleteIds = ids;
                        new DeleteTask().execute("");
                        showDeletedToast();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Same flow; on confirm, row pos is removed from the search results through removeSong.
     */
    public static void showDeleteSongDialog(final Context context, String song, final long[] ids, final SearchResultsAdapter searchResultsAdapter, final int pos) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + song + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        appContext = context;
                        deleteIds = ids;
                        new DeleteTask().execute("");
                        showDeletedToast();
                        searchResultsAdapter.removeSong(pos);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow; on confirm, row pos is removed from the queue adapter through removeAt.
     */
    public static void showDeleteSongDialog(final Context context, String song, final long[] ids, final SongQueueAdapter songAdapter, final int pos) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + song + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        appContext = context;
                        deleteIds = ids;
                        new DeleteTask().execute("");
                        showDeletedToast();
                        songAdapter.removeAt(pos);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Same flow; on confirm, row pos is removed from the song list through removeSong.
     */
    public static void showDeleteSongDialog(final Context context, String song, final long[] ids, final SongAdapter songAdapter, final int pos) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + song + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        appContext = context;
                        deleteIds = ids;
                        new DeleteTask().execute("");
                        showDeletedToast();
                        songAdapter.removeSong(pos);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Behaves exactly like the three-argument showDeleteSongDialog.
     */
    public static void showDeleteSongDialog2(final Context context, String song, final long[] ids) {
        new MaterialDialog.Builder(context)
                .title(context.getString(R.string.delete_song))
                .content(context.getString(R.string.confirm) + " " + song + " " + "?")
                .positiveText(context.getString(R.string.confirm_delete))
                .negativeText(context.getString(R.string.confirm_cancel))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        appContext = context;
                        deleteIds = ids;
                        new DeleteTask().execute("");
                        showDeletedToast();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .show();

    }

    /**
     * Runs on the UI thread right after the task starts, so the count is the number of ids
     * requested. If 5 ids are sent and 2 have no row, the toast still says 5.
     */
    private static void showDeletedToast() {
        final String message = getPluralString(appContext, R.plurals.NNNtracksdeleted, deleteIds.length);
        Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The player is marked dirty before anything is removed. The ids go into an IN clause, so {4,
     * 9} gives "_id IN (4,9)". One query supplies both the ids to drop from playback and the file
     * paths to delete.
     */
    public static void deleteSelectedTracks(Context context, long[] ids) {
        Player.getInstance().markAllDirty();

        final String[] ccols = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID};
        // The clause is built by string concatenation; this holds up only because each value is a
        // long.
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media._ID + " IN (");
        for (int i = 0; i < ids.length; i++) {
            where.append(ids[i]);
            if (i < ids.length - 1) {
                where.append(",");
            }
        }
        try {
            where.append(")");
            // Cursor columns: 0 is the id, 1 is the file path (DATA), and 2 is the album id, which
            // is not read here.
            Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where.toString(), null, null);

            if (null != c) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    // drop the tracks from playback and the app's own stores
                    long id = c.getLong(0);
                    PlaybackController.removeTrack(id);
                    HistoryStore.getInstance(context).removeItem(id);
                    PlayCountStore.getInstance(context).removeItem(id);
                    c.moveToNext();
                }
                // The MediaStore rows are removed with the same where clause. The file pass below
                // then reuses the cursor queried before this delete.
                context.getContentResolver().delete(
                        MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, where.toString(), null);
                c.moveToFirst();
                while (!c.isAfterLast()) {

                    // A row with no path gives null here. new File(null) then throws
                    // NullPointerException, which is caught below.
                    String name = c.getString(1);
                    try {
                        // File.delete reports failure by returning false rather than throwing, so
                        // a file that cannot be removed is only logged.
                        if (new File(name).delete() == false) {
                            Log.e("MusicUtils", "Failed to delete file " + name);
                        }
                        c.moveToNext();
                    } catch (SecurityException ex) {
                        c.moveToNext();
                    } catch (NullPointerException e) {
                        Log.e("MusicUtils", "Failed to find file " + name);
                        c.moveToNext();
                    }
                }
                c.close();
            }
            // Only after the rows and files are gone are content observers of the media authority
            // notified and playback refreshed.
            context.getContentResolver().notifyChange(Uri.parse("content://media"), null);
            PlaybackController.refresh();
        } catch (SecurityException ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Looks up the file path for one id and offers it through a share chooser as a file URI. If
     * the id has no row, getString throws and the generic catch prints it.
     */
    public static void shareTrack(final Context context, final long id) {
        final String[] ccols = new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.ALBUM_ID};
        StringBuilder where = new StringBuilder();
        where.append(MediaStore.Audio.Media._ID + " IN (" + id + ")");
        Cursor c = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ccols, where.toString(), null, null);
        if (null == c) {
            return;
        }
        c.moveToFirst();
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("audio/*");
            Uri audioUri = Uri.fromFile(new File(c.getString(1)));
            intent.putExtra(Intent.EXTRA_STREAM, audioUri);
            context.startActivity(Intent.createChooser(intent, "Share"));
            c.close();
            return;
        } catch (final Exception ignored) {
            ignored.printStackTrace();
        }

    }

    /**
     * Builds one file URI per song, in list order, and sends them all in a single multi-share
     * chooser with a fixed subject. Any exception while starting it is printed.
     */
    public static void shareTracks(final Context context, final List<Song> audioFilesList) {
        final ArrayList<Uri> uriList = new ArrayList<Uri>();
        for (Song song : audioFilesList) {
            uriList.add(Uri.fromFile(new File(song.getFilePath())));
        }

        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            shareIntent.setType("audio/*");
            shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                    "Share all audio files.");
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
            context.startActivity(Intent.createChooser(shareIntent, "Share"));
        } catch (final Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * doInBackground and onPostExecute only forward to runDelete and onDeleteFinished, which keeps
     * the work in methods that can be overridden. onDeleteFinished is empty, so nothing happens on
     * the main thread afterwards.
     */
    private static class DeleteTask extends AsyncTask<String, Void, String> {
        // taken on confirm, so a second confirmation before this task runs keeps its own ids
        private final Context context = appContext;
        private final long[] ids = deleteIds;

        @Override
        protected String doInBackground(String... params) {
            return runDelete(params);
        }

        @Override
        protected void onPostExecute(String result) {
            onDeleteFinished(result);
        }

        protected String runDelete(String... params) {
            // The ids captured at construction are used, not the current static values, so a later
            // confirmation cannot change this run.
            deleteSelectedTracks(context, ids);
            // "Executed" is returned in every case, because deleteSelectedTracks catches the
            // SecurityException it expects.
            return "Executed";
        }

        protected void onDeleteFinished(String result) {

        }
    }

    /**
     * With the system equalizer preferred, the system panel is tried first. If no activity handles
     * it, the built-in EqualizerActivity opens and both equalizer preferences are turned off, so
     * later calls go straight to the built-in screen.
     */
    public static void openEqualizer(Activity activity) {
        if (AppPreferences.getInstance(activity).isSystemEqualizer()) {
            try {
                // The result comes back to the activity's onActivityResult with request code 666,
                // so any handler there must check for that same code.
                activity.startActivityForResult(MusicUtils.createEqualizerIntent(), 666);
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(activity, EqualizerActivity.class));
                AppPreferences.getInstance(activity).setSystemEqualizer(false);
                AppPreferences.getInstance(activity).setEqualizer(false);
            }
        } else {
            // The built-in screen is opened and the system-equalizer preference is cleared again,
            // so it stays off.
            activity.startActivity(new Intent(activity, EqualizerActivity.class));
            AppPreferences.getInstance(activity).setSystemEqualizer(false);
        }
    }

    /**
     * Both the title and album flags are on, and this is the only one of the three tag writers
     * that passes a genre.
     */
    public static void writeSongTags(@NonNull final Activity activity, final List<String> paths, String title, String album, String artist, String genre) {
        List<DocumentFile> documents = new ArrayList<>();

        TagWriter.TagWriteCallback callback = new TagWriter.TagWriteCallback() {
            @Override
            public void onSuccess() {
                SongTagWriter.scanFiles(paths, null);
                // On success the files are rescanned and the calling activity is finished.
                // onFailure is empty, so after a failure the activity stays open with no message.
                activity.finish();
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFailure() {

            }
        };

        new TagWriter()
                .setApplyAlbum(true)
                .setApplyTitle(true)
                .setPaths(paths)
                .setDocuments(documents)
                .setTitle(title)
                .setAlbum(album)
                .setArtist(artist)
                .setGenre(genre)
                .setCallback(callback)
                .build()
                .execute();
    }

    /**
     * Album flag on, title flag off, and no genre is passed. Success rescans the paths. Failure
     * turns off writingTags and sets albumsDirty.
     */
    public static void writeAlbumTags(@NonNull final Activity activity, final List<String> paths, String title, String album, String artist) {
        List<DocumentFile> documents = new ArrayList<>();

        TagWriter.TagWriteCallback callback = new TagWriter.TagWriteCallback() {
            @Override
            public void onSuccess() {
                // Success only rescans the paths. The player flags are changed only in onFailure.
                SongTagWriter.scanFiles(paths, null);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFailure() {
                Player.getInstance().writingTags = false;
                Player.getInstance().albumsDirty = true;
            }
        };

        new TagWriter()
                .setApplyAlbum(true)
                .setApplyTitle(false)
                .setPaths(paths)
                .setDocuments(documents)
                .setTitle(title)
                .setAlbum(album)
                .setArtist(artist)
                .setCallback(callback)
                .build()
                .execute();
    }

    /**
     * Album and title flags both off. Success rescans the paths. Failure turns off writingTags and
     * sets artistsDirty.
     */
    public static void writeArtistTags(@NonNull final Activity activity, final List<String> paths, String title, String album, String artist) {
        List<DocumentFile> documents = new ArrayList<>();

        TagWriter.TagWriteCallback callback = new TagWriter.TagWriteCallback() {
            @Override
            public void onSuccess() {
                // Success only rescans the paths; the activity is neither finished nor given a
                // result.
                SongTagWriter.scanFiles(paths, null);
            }

            @Override
            public void onProgress(int progress) {
            }

            @Override
            public void onFailure() {
                Player.getInstance().writingTags = false;
                Player.getInstance().artistsDirty = true;
            }
        };

        new TagWriter()
                .setApplyAlbum(false)
                .setApplyTitle(false)
                .setPaths(paths)
                .setDocuments(documents)
                .setTitle(title)
                .setAlbum(album)
                .setArtist(artist)
                .setCallback(callback)
                .build()
                .execute();
    }

}
