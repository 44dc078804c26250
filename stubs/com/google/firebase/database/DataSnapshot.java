// Stand-in for Firebase's Realtime Database (a local in-memory replacement): the data at a
// reference or query when a listener was called.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

public class DataSnapshot {

    private final DatabaseReference mRef;
    final Object mNode;
    /** Keys of the children in a query's order; null for key order. */
    final List<String> mOrder;

    DataSnapshot(DatabaseReference ref, Object node, List<String> order) {
        mRef = ref;
        mNode = node;
        mOrder = order;
    }

    public String getKey() {
        return mRef.getKey();
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    public boolean exists() {
        return mNode != null;
    }

    /**
     * String, Boolean, Long (integral numbers) or Double; for children a List when their keys are
     * "0".."n-1", else a Map in order; null when nothing is stored.
     */
    public Object getValue() {
        return Tree.toJava(mNode, mOrder);
    }

    /** The data converted to valueType, models through their setters and public fields. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        return (T) Tree.convert(mNode, valueType);
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (mNode instanceof TreeMap) {
            TreeMap<?, ?> map = (TreeMap<?, ?>) mNode;
            for (Object key : mOrder != null ? mOrder : map.keySet()) {
                children.add(new DataSnapshot(mRef.child((String) key), map.get(key), null));
            }
        }
        return children;
    }

    public long getChildrenCount() {
        return mNode instanceof TreeMap ? ((TreeMap<?, ?>) mNode).size() : 0;
    }

    boolean sameAs(DataSnapshot other) {
        return other != null && Objects.equals(mNode, other.mNode) && Objects.equals(mOrder, other.mOrder);
    }
}
