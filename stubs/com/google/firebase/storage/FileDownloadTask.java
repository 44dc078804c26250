// Stand-in for Firebase Storage's FileDownloadTask: copies a bucket object into a local file.
package com.google.firebase.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

public class FileDownloadTask extends StorageTask<FileDownloadTask.TaskSnapshot> {

    FileDownloadTask(final File object, final File destinationFile) {
        super(new Callable<TaskSnapshot>() {
            @Override
            public TaskSnapshot call() throws Exception {
                if (!object.isFile()) {
                    throw new FileNotFoundException("Object does not exist at location: " + object);
                }
                Files.copy(object.toPath(), destinationFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return new TaskSnapshot();
            }
        });
    }

    /** State of a finished download (the app reads nothing from it). */
    public static class TaskSnapshot {

        TaskSnapshot() {
        }
    }
}
