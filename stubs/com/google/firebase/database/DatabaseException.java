// Stand-in for Firebase's Realtime Database (a local in-memory replacement): thrown when a value
// cannot be mapped, and made by DatabaseError.toException.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
