// Stand-in for Firebase Storage's FirebaseStorage: bucket objects are served from a local folder,
// the system property blo.storage.dir (default stubs/storage, relative to the working directory).
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    private static final FirebaseStorage sInstance = new FirebaseStorage();

    private FirebaseStorage() {
    }

    public static FirebaseStorage getInstance() {
        return sInstance;
    }

    /** Reference from a "gs://<bucket>/<path>" url; the path may be absent. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        if (fullUrl == null || !fullUrl.startsWith("gs://") || fullUrl.length() == 5) {
            throw new IllegalArgumentException("The storage Uri could not be parsed: " + fullUrl);
        }
        String rest = fullUrl.substring(5);
        int slash = rest.indexOf('/');
        return slash < 0 ? new StorageReference(rest, "")
                : new StorageReference(rest.substring(0, slash), rest.substring(slash + 1));
    }

    // The local file holding the object at path (read on each download, so it can change)
    static File objectFile(String path) {
        return new File(System.getProperty("blo.storage.dir", "stubs/storage"), path);
    }
}
