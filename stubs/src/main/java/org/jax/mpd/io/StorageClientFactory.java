// Stand-in for the object storage library's factory, which no registry serves. It serves the
// local file system only.
package org.jax.mpd.io;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class StorageClientFactory {

    public static StorageClientFactory createFactory() {
        return new StorageClientFactory();
    }

    /**
     * Reads mpd.nio.useNIOStorage, which must be true, and mpd.nio.parentDirectory, the folder that
     * holds one folder per bucket.
     */
    public StorageClient createClient() throws IOException {
        if (!Boolean.getBoolean("mpd.nio.useNIOStorage")) {
            throw new IOException("Only local storage is available: set mpd.nio.useNIOStorage to true");
        }
        Path root = Paths.get(System.getProperty("mpd.nio.parentDirectory", "."));
        if (!Files.isDirectory(root)) {
            throw new IOException("Storage directory does not exist: " + root);
        }
        return new StorageClient(root);
    }
}
