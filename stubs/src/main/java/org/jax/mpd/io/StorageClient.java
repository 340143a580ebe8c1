// Stand-in for the object storage library's client, which no registry serves. A bucket is a
// folder under the root and an object is a file in it.
package org.jax.mpd.io;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class StorageClient implements Closeable {

    private final Path root;

    StorageClient(Path root) {
        this.root = root;
    }

    public StorageObject getObject(StorageKey key) {
        return getObject(key.getBucket(), key.getObject());
    }

    public StorageObject getObject(String bucket, String object) {
        return new StorageObject(root, bucket, object);
    }

    /**
     * Copies the file in as the object, replacing what was there.
     */
    public void putObject(String bucket, String object, Path file) throws IOException {
        Path to = root.resolve(bucket).resolve(object);
        Files.createDirectories(to.getParent());
        Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public void close() throws IOException {
        // Nothing to release
    }
}
