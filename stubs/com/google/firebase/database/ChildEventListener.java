// Stand-in for Firebase's Realtime Database (a local in-memory replacement): receives the changes
// of the children of a reference or query, later on the main thread. previousChildName is the key
// of the child just before this one in the query's order, null when it comes first.
package com.google.firebase.database;

public interface ChildEventListener {
    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    void onCancelled(DatabaseError error);
}
