// Stand-in for Firebase's Realtime Database (a local in-memory replacement): the error given to
// onCancelled. All data is local, so this replacement never cancels a listener, and makes none.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error");
    }
}
