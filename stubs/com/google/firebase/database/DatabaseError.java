// Stand-in for Firebase's Realtime Database (a local in-memory replacement): the error given to
// onCancelled. All data is local, so this replacement never cancels a listener by itself.
package com.google.firebase.database;

public class DatabaseError {

    private final String mMessage;
    private final Throwable mCause;

    private DatabaseError(String message, Throwable cause) {
        mMessage = message;
        mCause = cause;
    }

    public static DatabaseError fromException(Throwable e) {
        return new DatabaseError("Firebase Database error: " + e.getMessage(), e);
    }

    public DatabaseException toException() {
        return new DatabaseException(mMessage, mCause);
    }
}
