// A stand-in for the device's media provider (authority "media"), which Robolectric does not have:
// a small SQLite-backed ContentProvider filled by scanning musicFolder and reading each file's tags
// with jaudiotagger. It serves the audio URIs the app calls: songs (one by its id too), albums,
// artists, an artist's albums, genres and their members, playlists and their members (moveItem too)
// and album art, and rescans a file when ACTION_MEDIA_SCANNER_SCAN_FILE names it.
package device.media;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MediaProviderStandIn extends ContentProvider {

    /** The device's music: set before the provider is created, scanned (with subfolders) by onCreate. */
    public static File musicFolder;

    private static final int MEDIA = 1, ALBUMS = 2, ARTISTS = 3, ARTIST_ALBUMS = 4, GENRES = 5,
            GENRE_MEMBERS = 6, PLAYLISTS = 7, PLAYLIST_MEMBERS = 8, PLAYLIST_MOVE = 9, ALBUMART = 10,
            ALBUMART_ID = 11, MEDIA_ID = 12;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The volume segment is matched by *, so internal and external URIs reach the same tables
        // here, whereas the platform provider keeps a separate database for each volume.
        MATCHER.addURI("media", "*/audio/media", MEDIA);
        MATCHER.addURI("media", "*/audio/media/#", MEDIA_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/artists/#/albums", ARTIST_ALBUMS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists/#/members/#", PLAYLIST_MOVE);
        MATCHER.addURI("media", "*/audio/albumart", ALBUMART);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUMART_ID);
    }

    // A song's columns, repeated by the member views after their own ids
    private static final String AUDIO_COLUMNS = "_data, _display_name, _size, mime_type, title, "
            + "title_key, artist, artist_id, artist_key, album, album_id, album_key, duration, track, "
            + "year, is_music, is_ringtone, is_notification, is_alarm, date_added, date_modified";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        // The database lives only in memory, so every row, playlist and album art entry is lost
        // with the provider, while the platform provider keeps its databases on disk.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, "
                + "_display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, "
                + "artist TEXT, artist_id INTEGER, artist_key TEXT, album TEXT, album_id INTEGER, "
                + "album_key TEXT, duration INTEGER, track INTEGER, year INTEGER, is_music INTEGER, "
                + "is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, date_added INTEGER, "
                + "date_modified INTEGER)");
        // Ids stay with a name for as long as the provider lives
        db.execSQL("CREATE TABLE album_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, album TEXT UNIQUE)");
        db.execSQL("CREATE TABLE artist_ids (_id INTEGER PRIMARY KEY AUTOINCREMENT, artist TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
        db.execSQL("CREATE TABLE genre_map (genre_id INTEGER, audio_id INTEGER)");
        db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
        db.execSQL("CREATE TABLE playlist_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
        db.execSQL("CREATE TABLE albumart (album_id INTEGER PRIMARY KEY, _data TEXT)");
        db.execSQL("CREATE VIEW albums AS SELECT g.*, artist_ids.artist AS artist FROM (SELECT "
                + "album_id AS _id, album, album_key, MIN(artist_id) AS artist_id, COUNT(*) AS numsongs, "
                + "MIN(year) AS minyear, MAX(year) AS maxyear FROM audio WHERE is_music = 1 "
                + "GROUP BY album_id) g JOIN artist_ids ON artist_ids._id = g.artist_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, artist_key, "
                + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks "
                + "FROM audio WHERE is_music = 1 GROUP BY artist_id");
        db.execSQL("CREATE VIEW genre_members AS SELECT audio._id AS _id, audio_id, genre_id, "
                + AUDIO_COLUMNS + " FROM audio JOIN genre_map ON audio._id = audio_id");
        db.execSQL("CREATE VIEW playlist_members AS SELECT playlist_map._id AS _id, audio_id, "
                + "playlist_id, play_order, " + AUDIO_COLUMNS
                + " FROM playlist_map JOIN audio ON audio._id = audio_id");

        // jaudiotagger's complaints about the JVM's buffers say nothing about the files
        Logger.getLogger("org.jaudiotagger").setLevel(Level.OFF);
        if (musicFolder != null)
            scanFolder(musicFolder);

        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scanFile(new File(intent.getData().getPath()));
                changed(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
            }
        }, filter, Context.RECEIVER_EXPORTED);
        return true;
    }

    private void scanFolder(File folder) {
        File[] files = folder.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files) {
            if (file.isDirectory())
                scanFolder(file);
            else
                scanFile(file);
        }
    }

    // Reads one file into its song row (an existing row keeps its id and date_added); a file that
    // is gone or holds no audio jaudiotagger reads loses its row.
    private void scanFile(File file) {
        String path = file.getAbsolutePath();
        AudioFile audio;
        try {
            audio = AudioFileIO.read(file);
        } catch (CannotReadException | IOException | TagException | ReadOnlyFileException | InvalidAudioFrameException e) {
            db.delete("audio", "_data = ?", new String[]{path});
            dropOrphans();
            return;
        }
        Tag tag = audio.getTag();
        String name = file.getName();
        String title = first(tag, FieldKey.TITLE);
        if (title.isEmpty())
            title = name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
        String artist = first(tag, FieldKey.ARTIST);
        if (artist.isEmpty())
            artist = MediaStore.UNKNOWN_STRING;
        String album = first(tag, FieldKey.ALBUM);
        if (album.isEmpty())
            album = file.getParentFile().getName();
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();

        ContentValues values = new ContentValues();
        values.put("_data", path);
        values.put("_display_name", name);
        values.put("_size", file.length());
        // The type comes from the extension alone, so a .m4a file gives audio/m4a here, whereas
        // the platform names it audio/mp4 and judges the type by the file's format.
        values.put("mime_type", extension.equals("mp3") ? "audio/mpeg" : "audio/" + extension);
        values.put("title", title);
        values.put("title_key", MediaStore.Audio.keyFor(title));
        values.put("artist", artist);
        values.put("artist_id", idFor("artist_ids", "artist", artist));
        values.put("artist_key", MediaStore.Audio.keyFor(artist));
        values.put("album", album);
        values.put("album_id", idFor("album_ids", "album", album));
        values.put("album_key", MediaStore.Audio.keyFor(album));
        values.put("duration", Math.round(audio.getAudioHeader().getPreciseTrackLength() * 1000));
        // Only the leading digits of the track tag are stored; the platform scanner also folds in
        // the disc number as disc times 1000 plus track, which this code never does.
        values.put("track", number(first(tag, FieldKey.TRACK)));
        values.put("year", number(first(tag, FieldKey.YEAR)));
        // Each file read here is marked as music, and is_ringtone, is_notification and is_alarm
        // stay unset, whereas the platform scanner sets these flags from the folder the file lies
        // in.
        values.put("is_music", 1);
        values.put("date_modified", file.lastModified() / 1000);
        String[] pathArg = {path};
        if (db.update("audio", values, "_data = ?", pathArg) == 0) {
            values.put("date_added", System.currentTimeMillis() / 1000);
            db.insert("audio", null, values);
        }
        long id = DatabaseUtils.longForQuery(db, "SELECT _id FROM audio WHERE _data = ?", pathArg);

        db.delete("genre_map", "audio_id = ?", new String[]{String.valueOf(id)});
        String genre = first(tag, FieldKey.GENRE);
        if (!genre.isEmpty()) {
            ContentValues member = new ContentValues();
            member.put("genre_id", idFor("genres", "name", genre));
            member.put("audio_id", id);
            db.insert("genre_map", null, member);
        }
        dropOrphans();
    }

    private static String first(Tag tag, FieldKey key) {
        return tag == null ? "" : tag.getFirst(key).trim();
    }

    // The leading digits ("3/12" gives 3, "2001-05-01" gives 2001), or null without any
    private static Integer number(String text) {
        int end = 0;
        while (end < text.length() && end < 9 && Character.isDigit(text.charAt(end)))
            end++;
        return end == 0 ? null : Integer.valueOf(text.substring(0, end));
    }

    private long idFor(String table, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
        return DatabaseUtils.longForQuery(db, "SELECT _id FROM " + table + " WHERE " + column + " = ?",
                new String[]{value});
    }

    // Songs that are gone leave their playlists and genres; genres left without songs go
    private void dropOrphans() {
        db.delete("playlist_map", "audio_id NOT IN (SELECT _id FROM audio)", null);
        db.delete("genre_map", "audio_id NOT IN (SELECT _id FROM audio)", null);
        db.delete("genres", "_id NOT IN (SELECT genre_id FROM genre_map)", null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table;
        String own = null;
        String ownArg = null;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                table = "audio";
                break;
            case MEDIA_ID:
                table = "audio";
                own = "_id = ?";
                ownArg = uri.getLastPathSegment();
                break;
            case ALBUMS:
                table = "albums";
                break;
            case ARTISTS:
                table = "artists";
                break;
            case ARTIST_ALBUMS:
                table = "albums";
                own = "_id IN (SELECT album_id FROM audio WHERE artist_id = ?)";
                ownArg = uri.getPathSegments().get(3);
                break;
            case GENRES:
                table = "genres";
                break;
            case GENRE_MEMBERS:
                table = "genre_members";
                own = "genre_id = ?";
                ownArg = uri.getPathSegments().get(3);
                break;
            case PLAYLISTS:
                table = "playlists";
                break;
            case PLAYLIST_MEMBERS:
                table = "playlist_members";
                own = "playlist_id = ?";
                ownArg = uri.getPathSegments().get(3);
                break;
            case ALBUMART_ID:
                table = "albumart";
                own = "album_id = ?";
                ownArg = uri.getLastPathSegment();
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        Cursor cursor = db.query(table, projection, where(own, selection), args(ownArg, selectionArgs),
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String where(String own, String selection) {
        if (own == null)
            return selection;
        return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    private static String[] args(String ownArg, String[] selectionArgs) {
        if (ownArg == null)
            return selectionArgs;
        int n = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[n + 1];
        args[0] = ownArg;
        if (n > 0)
            System.arraycopy(selectionArgs, 0, args, 1, n);
        return args;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                id = db.insert("audio", null, values);
                break;
            case PLAYLISTS:
                id = db.insert("playlists", null, values);
                break;
            case PLAYLIST_MEMBERS:
                ContentValues member = new ContentValues(values);
                member.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
                id = db.insert("playlist_map", null, member);
                break;
            case ALBUMART:
                id = db.replace("albumart", null, values);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (id < 0)
            return null;
        changed(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case MEDIA:
                // Only the rows and their playlist and genre links go; the file stays on disk,
                // unlike the platform provider, which deletes the file behind a media row it
                // removes.
                count = db.delete("audio", selection, selectionArgs);
                dropOrphans();
                break;
            case PLAYLISTS:
                count = db.delete("playlists", selection, selectionArgs);
                db.delete("playlist_map", "playlist_id NOT IN (SELECT _id FROM playlists)", null);
                break;
            case PLAYLIST_MEMBERS:
                count = db.delete("playlist_map", where("playlist_id = ?", selection),
                        args(uri.getPathSegments().get(3), selectionArgs));
                break;
            case ALBUMART_ID:
                count = db.delete("albumart", where("album_id = ?", selection),
                        args(uri.getLastPathSegment(), selectionArgs));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0)
            changed(uri);
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        // Only playlist rows and moveItem URIs can be updated; song and other URIs throw here,
        // while the platform provider also updates song rows.
        switch (MATCHER.match(uri)) {
            case PLAYLISTS:
                count = db.update("playlists", values, selection, selectionArgs);
                break;
            case PLAYLIST_MOVE:
                count = moveMember(uri.getPathSegments().get(3), Integer.parseInt(uri.getLastPathSegment()),
                        values.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER));
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (count > 0)
            changed(uri);
        return count;
    }

    // Playlists.Members.moveItem: the member at position from goes to position to, the ones
    // between shift by one, and play orders become 0..n-1
    private int moveMember(String playlistId, int from, int to) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor cursor = db.query("playlist_map", new String[]{"_id"}, "playlist_id = ?",
                new String[]{playlistId}, null, null, "play_order, _id");
        while (cursor.moveToNext())
            ids.add(cursor.getLong(0));
        cursor.close();
        if (from < 0 || from >= ids.size() || to < 0 || to >= ids.size())
            return 0;
        ids.add(to, ids.remove(from));
        ContentValues values = new ContentValues();
        for (int i = 0; i < ids.size(); i++) {
            values.put("play_order", i);
            db.update("playlist_map", values, "_id = ?", new String[]{String.valueOf(ids.get(i))});
        }
        return 1;
    }

    // Album art: the file an albumart row names
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        if (MATCHER.match(uri) == ALBUMART_ID) {
            Cursor cursor = db.query("albumart", new String[]{"_data"}, "album_id = ?",
                    new String[]{uri.getLastPathSegment()}, null, null, null);
            if (cursor.moveToFirst())
                path = cursor.getString(0);
            cursor.close();
        }
        // Art is found only for albums with an inserted albumart row; art held in a file's tags is
        // never read here, unlike the platform provider, which extracts it when no row exists.
        if (path == null)
            throw new FileNotFoundException("No file for " + uri);
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private void changed(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        // The platform provider returns a MIME type for each of these URIs, such as the directory
        // or item type for audio media; here every URI gives null.
        return null;
    }
}
