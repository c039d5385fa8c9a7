package com.galrinix.musicplayer.loaders;

import com.galrinix.musicplayer.store.HistoryStore;
import com.galrinix.musicplayer.store.PlayCountStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.stream.Stream;

import device.media.MediaProviderStandIn;

/**
 * Puts the test music (src/test/resources/music: six tagged mp3s, one album in a subfolder) on the
 * device: a copy in the given folder, served by the media provider stand-in.
 */
public class TestMusic {

    public static File install(File folder) throws Exception {
        Path from = Paths.get("src/test/resources/music");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Iterator<Path> it = paths.iterator(); it.hasNext(); ) {
                Path path = it.next();
                Files.copy(path, folder.toPath().resolve(from.relativize(path).toString()),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        MediaProviderStandIn.musicFolder = folder;
        Robolectric.setupContentProvider(MediaProviderStandIn.class, "media");
        // a new process: the play stores open this device's databases afresh
        for (Class<?> store : new Class<?>[]{HistoryStore.class, PlayCountStore.class}) {
            Field instance = store.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        return folder;
    }
}
