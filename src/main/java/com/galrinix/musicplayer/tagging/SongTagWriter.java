package com.galrinix.musicplayer.tagging;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.galrinix.musicplayer.BoboApp;
import com.galrinix.musicplayer.playback.Player;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.TagException;

/**
 * Rewrites files' tags and has the device's media scanner read the files again, so the library
 * lists show what is now in them.
 */
public class SongTagWriter {

    // The scanner sends no answer for single files: the lists reload after this delay.
    private static final long SCAN_DELAY_MS = 500;

    /**
     * Writes each file's tag back as it stands (its modification time changes, so the scanner
     * reads it again), then rescans the files. If no file could be written, writingTags is cleared
     * and the callback, when given, hears of the failure.
     */
    public static void writeTags(final List<String> paths, final TagWriter.TagWriteCallback callback) {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                boolean written = false;
                for (String path : paths) {
                    try {
                        AudioFileIO.read(new File(path)).commit();
                        written = true;
                    } catch (CannotWriteException | IOException | CannotReadException | InvalidAudioFrameException | TagException | ReadOnlyFileException e) {
                        e.printStackTrace();
                    }
                }
                return written;
            }

            @Override
            protected void onPostExecute(Boolean written) {
                if (written) {
                    scanFiles(paths, callback);
                } else {
                    Player.getInstance().writingTags = false;
                    if (callback != null) {
                        callback.onFailure();
                    }
                }
            }
        }.execute();
    }

    /**
     * Asks the device's media scanner to read each file again, then clears writingTags and marks
     * every list for reload. The callback, when given, hears of success at that point.
     */
    public static void scanFiles(List<String> paths, final TagWriter.TagWriteCallback callback) {
        for (String path : paths) {
            BoboApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(new File(path))));
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Player.getInstance().writingTags = false;
                Player.getInstance().markAllDirty();
                if (callback != null) {
                    callback.onSuccess();
                }
            }
        }, SCAN_DELAY_MS);
    }
}
