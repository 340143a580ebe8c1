// Stand-in for the object storage library's key, which no registry serves.
package org.jax.mpd.io;

import java.nio.file.Path;
import java.util.Objects;

/**
 * Names an object in a bucket. Built from a path, the bucket is the name of the path's parent
 * folder and the object is its file name.
 */
public class StorageKey {

    private final String bucket;
    private final String object;

    public StorageKey(Path path) {
        this(path.toAbsolutePath().getParent().getFileName().toString(), path.getFileName().toString());
    }

    public StorageKey(String bucket, String object) {
        this.bucket = bucket;
        this.object = object;
    }

    public String getBucket() {
        return bucket;
    }

    public String getObject() {
        return object;
    }

    @Override
    public int hashCode() {
        return Objects.hash(bucket, object);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof StorageKey))
            return false;
        StorageKey other = (StorageKey) obj;
        return Objects.equals(bucket, other.bucket) && Objects.equals(object, other.object);
    }

    @Override
    public String toString() {
        return bucket + "/" + object;
    }
}
