/*
 * Decides whether audio paths lie on secondary external storage and copies files for the tag
 * writer. getStorageRoots derives one root for each non-primary app external files directory.
 * findStorageRoot matches a file's canonical path against those roots, and anyOnExternalStorage
 * returns true as soon as one path matches. The two copy helpers move a file's whole content
 * through NIO channels, either into a file or into a stream the caller opened.
 */
package com.galrinix.musicplayer.tagging;

import android.annotation.TargetApi;
import android.os.Build;

import com.galrinix.musicplayer.BoboApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;

public class FileUtils {

    /**
     * An empty list gives false. A concurrent change to the list during the loop is printed and
     * also gives false.
     */
    public static boolean anyOnExternalStorage(List<String> paths) {

        try {
            for (String path : paths) {
                File dest = new File(path);
                if (findStorageRoot(dest) != null) {
                    return true;
                }
            }

        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static String findStorageRoot(File file) {

        String[] roots = getStorageRoots();
        try {
            for (String root : roots) {
                // Matches by prefix on the canonical path, so the comparison uses resolved paths.
                // The first matching root wins, and an IOException while resolving ends the search
                // with null.
                if (file.getCanonicalPath().startsWith(root)) {
                    return root;
                }
            }
        } catch (IOException e) {
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static String[] getStorageRoots() {

        //return the roots of all external files dirs that aren't the primary directory
        List<String> dirs = new ArrayList<String>();

        try {
            File[] dirFiles = BoboApp.getInstance().getExternalFilesDirs("external");
            if (dirFiles != null && dirFiles.length > 0) {
                for (File dir : dirFiles) {
                    if (dir == null)
                        continue;
                    if (dir.equals(BoboApp.getInstance().getExternalFilesDir("external")))
                        continue;

                    // Cuts each directory at its last "/Android/data": for
                    // "/storage/sdcard1/Android/data/app/files/external" the root kept is
                    // "/storage/sdcard1". A directory without that segment adds nothing.
                    int idxAndroidData = dir.getAbsolutePath().lastIndexOf("/Android/data");
                    if (idxAndroidData >= 0) {
                        String path = dir.getAbsolutePath().substring(0, idxAndroidData);
                        try {
                            // If resolving fails, the cut prefix is kept unresolved.
                            path = new File(path).getCanonicalPath();
                        } catch (IOException e) {
                        }
                        dirs.add(path);
                    }
                }
            }
        } catch (NoSuchMethodError e) {
        } // getExternalFilesDirs only exists on API 19 and above, simply continue if this isnt available

        return dirs.toArray(new String[dirs.size()]);
    }

    static void copyFile(File src, File dst) throws IOException {

        // Creates missing parent directories and the target itself; existing content is
        // overwritten because FileOutputStream opens the file without appending.
        if (!dst.getParentFile().exists())
            dst.getParentFile().mkdirs();

        if (!dst.exists())
            dst.createNewFile();

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            if (outChannel != null)
                outChannel.close();
        }
    }

    static void copyFileToStream(File src, FileOutputStream out) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = out.getChannel();
            outChannel.transferFrom(inChannel, 0, inChannel.size());
        } finally {
            if (inChannel != null)
                inChannel.close();
            // Closing the channel taken from out also closes the caller's stream, so it can't be
            // written to afterwards.
            if (outChannel != null)
                outChannel.close();
        }
    }


}
