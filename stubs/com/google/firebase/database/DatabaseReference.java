// Stand-in for Firebase's Realtime Database (a local in-memory replacement): a path in the
// process's in-memory tree, for reading, writing and listening.
package com.google.firebase.database;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path, null, null, null, 0, false);
    }

    /** The reference at a path below this one; pathString may hold several keys ("a/b"). */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(mDatabase, String.join("/", Tree.split(mPath + "/" + pathString)));
    }

    /** A child with a new unique key; keys of later pushes sort after earlier ones. */
    public DatabaseReference push() {
        return child(mDatabase.pushKey());
    }

    /**
     * Stores value here, replacing what was there: models through their getters and public
     * fields, Maps, Lists (as children "0", "1", …), Strings, numbers and booleans; null removes.
     */
    public void setValue(Object value) {
        mDatabase.write(mPath, Tree.toNode(value));
    }

    public void removeValue() {
        mDatabase.write(mPath, null);
    }

    /** The last key of the path, null at the root. */
    public String getKey() {
        return mPath.isEmpty() ? null : mPath.substring(mPath.lastIndexOf('/') + 1);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DatabaseReference && ((DatabaseReference) other).mDatabase == mDatabase
                && ((DatabaseReference) other).mPath.equals(mPath);
    }

    @Override
    public int hashCode() {
        return mPath.hashCode();
    }
}
