// Stand-in for Firebase Storage's StorageReference: a path in the bucket, downloaded from the
// local folder (see FirebaseStorage).
package com.google.firebase.storage;

import java.io.File;

public class StorageReference {

    private final String mBucket;
    // Path without leading slash, "" for the bucket root
    private final String mPath;

    StorageReference(String bucket, String path) {
        mBucket = bucket;
        StringBuilder normalized = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (normalized.length() > 0) normalized.append('/');
            normalized.append(segment);
        }
        mPath = normalized.toString();
    }

    public StorageReference child(String pathString) {
        if (pathString == null || pathString.isEmpty()) {
            throw new IllegalArgumentException("childName cannot be null or empty");
        }
        return new StorageReference(mBucket, mPath + "/" + pathString);
    }

    /** Path in the bucket, starting with "/". */
    public String getPath() {
        return "/" + mPath;
    }

    /** Copies the object into destinationFile on a background thread. */
    public FileDownloadTask getFile(File destinationFile) {
        return new FileDownloadTask(FirebaseStorage.objectFile(mPath), destinationFile);
    }

    /** Opens the object as a stream on a background thread. */
    public StreamDownloadTask getStream() {
        return new StreamDownloadTask(FirebaseStorage.objectFile(mPath));
    }
}
