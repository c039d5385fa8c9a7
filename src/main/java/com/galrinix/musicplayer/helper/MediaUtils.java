/*
 * Static helpers that open the detail and now-playing screens, keep a capped set of added-playlist
 * entries, and decode album art into downscaled bitmaps. The playlist methods all work on one
 * private preferences file, "KEY_PLAYLIST_ADDED"; getPlaylistEntries turns its map into StringPair
 * lists that containsPlaylistValue searches. getNowPlayingCover chains the image helpers: it
 * resolves the current album's art path through getPathFromUri, decodes it with decodeScaledFile,
 * and falls back to the bundled cover from loadDefaultCover.
 */
package com.galrinix.musicplayer.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;

import com.galrinix.musicplayer.Activity.AlbumDetailActivity;
import com.galrinix.musicplayer.Activity.ArtistDetailActivity;
import com.galrinix.musicplayer.Activity.NowPlayingActivity;
import com.galrinix.musicplayer.Activity.NowPlayingActivityClassicalStyle;
import com.galrinix.musicplayer.Activity.NowPlayingSquareImageStyle;
import com.galrinix.musicplayer.R;
import com.galrinix.musicplayer.PlaybackController;
import com.galrinix.musicplayer.model.StringPair;
import com.galrinix.musicplayer.playback.Player;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;

public class MediaUtils {

    public static void openArtistDetails(Context context) {
        // Set before startActivity, so the flag is already true when the artist screen starts.
        Player.getInstance().firstRun = true;
        final Intent artistDetail = new Intent(context,ArtistDetailActivity.class);
        context.startActivity(artistDetail);
    }

    public static void openAlbumDetails(Context context) {
        final Intent albumDetail = new Intent(context, AlbumDetailActivity.class);
        context.startActivity(albumDetail);
    }

    /**
     * Two preference reads pick the screen: with the defaults 1 and 0 this opens
     * NowPlayingActivityClassicalStyle; new style 1 with any other classical value opens
     * NowPlayingSquareImageStyle; any new style value but 1 opens NowPlayingActivity.
     */
    public static void openNowPlaying(Activity activity) {
        if (AppPreferences.getInstance(activity).getNewStyleSetting() == 1) {
            Intent intent;
            if (AppPreferences.getInstance(activity).getClassicalNowPlayingStyle() == 0) {
                intent = new Intent(activity, NowPlayingActivityClassicalStyle.class);
            } else {
                intent = new Intent(activity, NowPlayingSquareImageStyle.class);
            }
            activity.startActivity(intent);
            // overridePendingTransition must follow startActivity directly to apply to that
            // transition.
            activity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_stay_x);
        } else {
            Intent nowPlayingIntent = new Intent(activity, NowPlayingActivity.class);
            // CLEAR_TOP finishes any activities above an existing NowPlayingActivity in the task
            // and brings it forward instead of stacking another copy.
            nowPlayingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(nowPlayingIntent);
            activity.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_stay_x);
        }
    }


    /**
     * Any exception is caught and printed, so callers never see a failure.
     */
    public static void addPlaylistEntry(Context context, StringPair stringPair){
        try {
            // This is read before the write, so the size counts entries without this one. With
            // 2000 stored, a new key is added and one is removed, leaving 2000; a key already
            // stored is only updated.
            Map added = MediaUtils.getAddedPlaylistMap(context);
            SharedPreferences prefs = context.getSharedPreferences("KEY_PLAYLIST_ADDED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // An existing key gets its value replaced rather than a second entry.
            editor.putString(stringPair.first, stringPair.second);
            editor.apply();
            // Once the limit is reached, a new key makes one existing entry drop
            if (added.size() >= 2000 && !added.containsKey(stringPair.first)) {
                // The entry removed is whichever key the snapshot's key set yields first, since
                // nothing records insertion order.
                MediaUtils.removePlaylistEntry(context, added.keySet().toArray()[0].toString());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Removing a key that is absent changes nothing; errors are printed, not thrown.
     */
    public static void removePlaylistEntry(Context context, String key){
        try {
            SharedPreferences prefs = context.getSharedPreferences("KEY_PLAYLIST_ADDED", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    private static Map getAddedPlaylistMap(Context context){
        // getAll returns the whole file as a map that must not be modified.
        return context.getSharedPreferences("KEY_PLAYLIST_ADDED", Context.MODE_PRIVATE).getAll();

    }

    /**
     * List order follows the map's key iteration, with no sorting; an empty map gives an empty
     * list.
     */
    private static ArrayList<StringPair> toPlaylistEntries(Map<String,String> map){
        ArrayList<StringPair> playlistEntries = new ArrayList<>();
        for (String key : map.keySet()){
            StringPair stringPair = new StringPair();
            stringPair.first = key;
            stringPair.second = map.get(key);
            playlistEntries.add(stringPair);
        }
        return playlistEntries;
    }

    public static ArrayList<StringPair> getPlaylistEntries(Context context){
        return toPlaylistEntries(getAddedPlaylistMap(context));
    }

    /**
     * Compares values, not keys, and stops at the first match; an entry whose second is null,
     * reached before a match, throws NullPointerException.
     */
    public static boolean containsPlaylistValue(ArrayList<StringPair> entries, String string){
        for (StringPair stringPair : entries){
            if (stringPair.second.equals(string))
                return true;
        }
        return false;
    }



    /**
     * Two passes: the first reads only the size, the second decodes with a sample size. Example:
     * reqSize 68 at density 2.0 gives a 136 px target; a 1000x600 image yields ratios
     * round(600/136)=4 and round(1000/136)=7, and the smaller, 4, is taken so both sides stay near
     * or above the target, giving 250x150. The decoder rounds sample sizes down to a power of two.
     */
    public static Bitmap decodeScaledFile(String path, float density, final int reqSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inDither = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
        BitmapFactory.decodeFile(path, options);

        int scale = 1;
        if (options.outHeight > (int) (reqSize * density)
                || options.outWidth > (int) (reqSize * density)) {
            final int heightRatio = Math.round(options.outHeight
                    / (float) (int) (reqSize * density));
            final int widthRatio = Math.round(options.outWidth
                    / (float) (int) (reqSize * density));
            scale = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;

        Bitmap bitmap = null;

        File file = new File(path);

        // The existence check guards only the real decode; a missing file, undecodable data or
        // OutOfMemoryError all return null.
        if (file.exists()) {
            try {
                bitmap = BitmapFactory.decodeFile(path, options);
                if (bitmap != null) {
                    // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, halving memory but
                    // dropping alpha.
                    bitmap = copyBitmapWithConfig(bitmap, Bitmap.Config.RGB_565);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }

        }

        return bitmap;
    }

    /**
     * Draws src at the origin onto a new bitmap of the same size in the requested format; the
     * paint only adds its alpha, and black is fully opaque.
     */
    private static Bitmap copyBitmapWithConfig(Bitmap src, Bitmap.Config config) {
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(),
                config);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);

        canvas.drawBitmap(src, 0f, 0f, paint);

        return result;
    }

    /**
     * Reads the DATA column of the first row only; a null cursor or an empty result gives null,
     * while a missing column throws from getColumnIndexOrThrow.
     */
    public static String getPathFromUri(Context context, Uri contentUri) {
        Cursor cursor = null;
        String path = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        ContentResolver cr = context.getContentResolver();
        cursor = cr.query(contentUri, filePathColumn, null, null, null);
        if (cursor == null) {
            return null;
        }
        int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
            if (cursor.getCount() >= 1) {
                path = cursor.getString(columnIndex);
            }
        }
        cursor.close();
        return path;
    }

    /**
     * Decodes the bundled cover as ARGB_8888 from raw bytes; a failed close is ignored because the
     * bitmap is already decoded.
     */
    private static Bitmap loadDefaultCover(Context context) {
        Bitmap cover;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;

        InputStream in = context.getResources().openRawResource(R.drawable.widgets_cover_img);
        cover = BitmapFactory.decodeStream(in, null, opt);
        try {
            in.close();
        } catch (IOException ignored) {
        }
        return cover;
    }

    public static Bitmap getNowPlayingCover(Context context) {
        Uri albumArtUri = Uri.parse("content://media/external/audio/albumart");
        Bitmap cover;
        if (PlaybackController.getCurrentAlbumId() > 0) {
            Uri uri = ContentUris.withAppendedId(albumArtUri, PlaybackController.getCurrentAlbumId());
            String path = MediaUtils.getPathFromUri(context, uri);
            if (path != null) {
                // Target size in density-independent units, so density 3.0 makes it 204 px.
                int coverSize = 68;
                cover = MediaUtils.decodeScaledFile(path
                        , context.getResources().getDisplayMetrics().density, coverSize);
            } else {
                cover = loadDefaultCover(context);
            }

        } else {
            cover = loadDefaultCover(context);
        }
        return cover;
    }

    public static Bitmap decodeScaledStream(InputStream stream, float density, final int reqSize) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // The bounds pass reads from the stream, so it is marked here and rewound before the real decode
        if (stream != null && !stream.markSupported()) {
            // Wrapping adds mark/reset support, and marking with Integer.MAX_VALUE keeps every
            // byte the bounds pass reads, so reset can rewind however far it went; a null stream
            // skips both steps.
            stream = new BufferedInputStream(stream);
        }
        if (stream != null) {
            stream.mark(Integer.MAX_VALUE);
        }
        BitmapFactory.decodeStream(stream, null, options);
        if (stream != null) {
            try {
                // If reset fails, the second decode reads on from wherever the bounds pass
                // stopped.
                stream.reset();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        int scale = 1;
        if (options.outHeight > (int) (reqSize * density)
                || options.outWidth > (int) (reqSize * density)) {
            final int heightRatio = Math.round(options.outHeight
                    / (float) (int) (reqSize * density));
            final int widthRatio = Math.round(options.outWidth
                    / (float) (int) (reqSize * density));
            scale = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        // The stream is not closed here; when it was wrapped, the caller still owns and closes the
        // original.
        return BitmapFactory.decodeStream(stream, null, options);
    }
}
