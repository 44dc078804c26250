// Stand-in for Firebase's Realtime Database (a local in-memory replacement): receives the whole
// data at a reference or query, later on the main thread.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
