/*
 * Applies artist and genre, and optionally album and title, to a list of audio files on a
 * background thread, reporting progress and an overall result to a callback. Values come either
 * through the full constructor or through the chained setters followed by build, which creates the
 * task that runs. writeTags reads each file with jaudiotagger, merges the new values through
 * SongTags and saves only when something changed. On Lollipop and later, when any path is on
 * secondary storage, the edit goes to a private copy that is streamed back through the
 * DocumentFile at the path's index.
 */
package com.galrinix.musicplayer.tagging;

import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.v4.provider.DocumentFile;

import com.galrinix.musicplayer.BoboApp;
import com.galrinix.musicplayer.helper.MusicUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.exceptions.CannotReadException;
import org.jaudiotagger.audio.exceptions.CannotWriteException;
import org.jaudiotagger.audio.exceptions.InvalidAudioFrameException;
import org.jaudiotagger.audio.exceptions.ReadOnlyFileException;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagException;

@SuppressWarnings("unchecked")
public class TagWriter extends AsyncTask<Object, Integer, Boolean> {

    private List<String> paths;
    /**
     * Matched to paths by index, and consulted only when an edited copy exists and the list has an
     * entry at that index.
     */
    private List<DocumentFile> documents;
    private boolean applyAlbum;
    private boolean applyTitle;
    private String title;
    private String album;
    private String artist;
    private String genre;
    private TagWriteCallback callback;
    /**
     * Temporary copies made for the current file; the finally block empties the list after every
     * path, so no copy outlives its iteration.
     */
    private List<File> cleanupFiles = new ArrayList<File>();

    public TagWriter(){
        super();
    }

    public TagWriter(boolean applyAlbum,
                     boolean applyTitle,
                     List<String> paths,
                     List<DocumentFile> documents,
                     String title,
                     String album,
                     String artist,
                     String genre,
                     TagWriteCallback callback) {

        this.applyAlbum = applyAlbum;
        this.applyTitle = applyTitle;
        this.paths = paths;
        this.documents = documents;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.genre = genre;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Object... params) {

        return writeTags(params);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        notifyProgress(progress);
    }

    /**
     * Returns true if at least one file's tag was read and processed without an exception, even
     * when nothing in it changed. Files without a tag, or that throw, leave the result as it was.
     * With three paths where only the second reads, the result is true and progress is published
     * once, for index 1.
     */
    protected Boolean writeTags(Object... params){

        boolean didWriteTag = false;
        boolean anyOnExternalStorage = FileUtils.anyOnExternalStorage(paths);

        //loop through selected files
        for(int k = 0; k < paths.size(); k++) {

            String path = paths.get(k);

            try {
                File file = new File(path);
                AudioFile audioFile = AudioFileIO.read(file);
                Tag tag = audioFile.getTag();
                // a file without a tag is skipped; the rest of the selection is still written
                if (tag == null) {
                    continue;
                }

                // SongTags setters ignore null values, so a null artist or genre leaves that field
                // as read from the file.
                SongTags tags = new SongTags(tag);

                //set artist genre album title
                tags.setArtist(artist);
                tags.setGenre(genre);
                if(applyAlbum) tags.setAlbum(album);
                if(applyTitle) tags.setTitle(title);

                File tempFile = null;

                //write to songs if file changes
                if (tags.hasChanges()) {

                    // edit a private copy, written back through the document file below
                    if(MusicUtils.isAtLeastLollipop() && FileUtils.anyOnExternalStorage(paths)) {
                        tempFile = new File(BoboApp.getInstance().getFilesDir(), file.getName());
                        cleanupFiles.add(tempFile);
                        // The copy replaces audioFile and tag, so the write below lands on the
                        // copy and not on the original.
                        FileUtils.copyFile(file, tempFile);
                        audioFile = AudioFileIO.read(tempFile);
                        tag = audioFile.getTag();
                        if (tag == null) {
                            // This continue still runs the finally block, which deletes the copy.
                            continue;
                        }
                    }

                    tags.writeTo(tag);
                    // Saves into whichever file audioFile was read from: the original path or the
                    // private copy.
                    AudioFileIO.write(audioFile);

                    if(MusicUtils.isAtLeastLollipop()) {
                        if(anyOnExternalStorage && tempFile != null && documents.size() > k) {
                            DocumentFile documentFile = documents.get(k);
                            if(documentFile != null) {
                                // The whole edited copy is streamed over the document opened in
                                // "wt" mode, which truncates it first so no old bytes stay behind.
                                ParcelFileDescriptor fileDescriptor = BoboApp.getInstance().getContentResolver().openFileDescriptor(documentFile.getUri(), "wt");
                                if(fileDescriptor != null) {
                                    try {
                                        FileUtils.copyFileToStream(tempFile, new FileOutputStream(fileDescriptor.getFileDescriptor()));
                                    } finally {
                                        fileDescriptor.close();
                                    }
                                }
                                // Once the copy has been streamed back it is deleted and dropped
                                // from cleanupFiles; if deleting fails, the finally block tries
                                // again.
                                if(tempFile.delete()){
                                    if(cleanupFiles.contains(tempFile))
                                        cleanupFiles.remove(tempFile);
                                }
                            }
                        }
                    }
                }
                didWriteTag = true;
                // Progress carries the zero-based index; notifyProgress adds one before passing it
                // on.
                publishProgress(
                        k);

            } catch (CannotWriteException | IOException | CannotReadException | InvalidAudioFrameException | TagException | ReadOnlyFileException e) {
                e.printStackTrace();
            } finally {
                // Iterates backwards so that removing by index doesn't shift the entries still to
                // be visited.
                if (cleanupFiles != null && cleanupFiles.size() != 0) {
                    int size = cleanupFiles.size() - 1;
                    for (int l = size; l >= 0; l--) {
                        cleanupFiles.get(l).delete();
                        cleanupFiles.remove(l);
                    }
                }
            }

        }
        return didWriteTag;
    }


    /**
     * Called on the UI thread after writeTags; with no callback set, the result is dropped.
     */
    protected void notifyResult(Boolean result) {
        if(callback != null){
            if(result){
                callback.onSuccess();
            }
            else{
                callback.onFailure();
            }
        }
    }

    protected void notifyProgress(Integer... progress) {
        if(callback != null){
            // For the first file, index 0 is reported as 1.
            callback.onProgress(progress[0] + 1);
        }
    }


    public TagWriter setPaths(List<String> paths) {
        this.paths = paths;
        return this;
    }

    public TagWriter setDocuments(List<DocumentFile> documents) {
        this.documents = documents;
        return this;
    }

    public TagWriter setApplyAlbum(boolean applyAlbum) {
        this.applyAlbum = applyAlbum;
        return this;
    }

    public TagWriter setApplyTitle(boolean applyTitle) {
        this.applyTitle = applyTitle;
        return this;
    }

    public TagWriter setTitle(String title) {
        this.title = title;
        return this;
    }

    public TagWriter setAlbum(String album) {
        this.album = album;
        return this;
    }

    public TagWriter setArtist(String artist) {
        this.artist = artist;
        return this;
    }

    public TagWriter setGenre(String genre) {
        this.genre = genre;
        return this;
    }

    public TagWriter setCallback(TagWriteCallback callback) {
        this.callback = callback;
        return this;
    }

    /**
     * Copies the current settings into a new task, so the task that runs is separate from the
     * instance the setters were called on.
     */
    public TagWriter build() {
        return new TagWriter(
                applyAlbum,
                applyTitle,
                paths,
                documents,
                title,
                album,
                artist,
                genre,
                callback);
    }

    public interface TagWriteCallback {
        void onSuccess();
        void onProgress(int progress);
        void onFailure();
    }

}
