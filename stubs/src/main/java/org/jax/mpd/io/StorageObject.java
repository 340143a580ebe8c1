// Stand-in for the object storage library's object, which no registry serves.
package org.jax.mpd.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * An object in a bucket, kept as the file root/bucket/name. The name may hold '/'.
 */
public class StorageObject {

    private final Path root;
    private final String bucket;
    private final String name;

    StorageObject(Path root, String bucket, String name) {
        this.root = root;
        this.bucket = bucket;
        this.name = name;
    }

    private Path path() {
        return root.resolve(bucket).resolve(name);
    }

    public boolean exists() {
        return Files.exists(path());
    }

    public boolean isDirectory() {
        return Files.isDirectory(path());
    }

    public String getBucket() {
        return bucket;
    }

    public String getName() {
        return name;
    }

    /**
     * The object name/child in the same bucket. Nothing is created.
     */
    public StorageObject resolve(String child, boolean directory) {
        return new StorageObject(root, bucket, name + "/" + child);
    }

    public InputStream getObjectContent() throws IOException {
        return Files.newInputStream(path());
    }

    public BufferedReader createReader() throws IOException {
        return Files.newBufferedReader(path());
    }

    public Metadata getMetadata() {
        return new Metadata();
    }

    public class Metadata {

        /**
         * Throws when the object does not exist.
         */
        public long getContentLength() throws IOException {
            return Files.size(path());
        }
    }
}
