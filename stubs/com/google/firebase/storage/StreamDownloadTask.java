// Stand-in for Firebase Storage's StreamDownloadTask: opens a bucket object as a stream
// (FirebaseUI's FirebaseImageLoader reads images through it).
package com.google.firebase.storage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.Callable;

public class StreamDownloadTask extends StorageTask<StreamDownloadTask.TaskSnapshot> {

    StreamDownloadTask(final File object) {
        super(new Callable<TaskSnapshot>() {
            @Override
            public TaskSnapshot call() throws Exception {
                // A missing object fails here with FileNotFoundException, where the library fails
                // with a StorageException whose code is ERROR_OBJECT_NOT_FOUND.
                if (!object.isFile()) {
                    throw new FileNotFoundException("Object does not exist at location: " + object);
                }
                return new TaskSnapshot(new FileInputStream(object));
            }
        });
    }

    public static class TaskSnapshot {

        private final InputStream mStream;

        TaskSnapshot(InputStream stream) {
            mStream = stream;
        }

        public InputStream getStream() {
            return mStream;
        }
    }
}
