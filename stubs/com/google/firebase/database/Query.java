// Stand-in for Firebase's Realtime Database (a local in-memory replacement): an ordered, filtered
// view of the children at a path, and the listeners on it.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {

    final FirebaseDatabase mDatabase;
    final String mPath;
    /** Child path the children are ordered by; null orders them by key. */
    final String mOrderChild;
    private final Object mStart;
    private final Object mEnd;
    private final int mLimitLast;
    private final boolean mFiltered;

    Query(FirebaseDatabase database, String path, String orderChild, Object start, Object end, int limitLast,
            boolean filtered) {
        mDatabase = database;
        mPath = path;
        mOrderChild = orderChild;
        mStart = start;
        mEnd = end;
        mLimitLast = limitLast;
        mFiltered = filtered;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        mDatabase.listen(this, listener, false, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        mDatabase.listen(this, listener, false, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        mDatabase.listen(this, listener, true, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        mDatabase.unlisten(mPath, listener, false);
    }

    public void removeEventListener(ChildEventListener listener) {
        mDatabase.unlisten(mPath, listener, true);
    }

    /** All data is local, so there is nothing to keep synced. */
    public void keepSynced(boolean keepSynced) {
    }

    public Query orderByKey() {
        return new Query(mDatabase, mPath, null, mStart, mEnd, mLimitLast, true);
    }

    public Query orderByChild(String path) {
        return new Query(mDatabase, mPath, path, mStart, mEnd, mLimitLast, true);
    }

    public Query startAt(double value) {
        return new Query(mDatabase, mPath, mOrderChild, value, mEnd, mLimitLast, true);
    }

    public Query endAt(String value) {
        return new Query(mDatabase, mPath, mOrderChild, mStart, value, mLimitLast, true);
    }

    public Query limitToLast(int limit) {
        return new Query(mDatabase, mPath, mOrderChild, mStart, mEnd, limit, true);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(mDatabase, mPath);
    }

    /** The value of a child that this query orders it by. */
    Object sortValue(Object child) {
        return Tree.get(child, mOrderChild);
    }

    /** The children of node within the bounds, in this query's order, at most the last limit. */
    List<Map.Entry<String, Object>> children(Object node) {
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        if (node instanceof TreeMap) {
            @SuppressWarnings("unchecked")
            TreeMap<String, Object> map = (TreeMap<String, Object>) node;
            for (Map.Entry<String, Object> child : map.entrySet()) {
                if ((mStart == null || compareToBound(child, mStart) >= 0)
                        && (mEnd == null || compareToBound(child, mEnd) <= 0)) {
                    children.add(child);
                }
            }
        }
        if (mOrderChild != null) {
            // A stable sort, so equal values stay in key order.
            children.sort(new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return Tree.compareValues(sortValue(a.getValue()), sortValue(b.getValue()));
                }
            });
        }
        if (mLimitLast > 0 && children.size() > mLimitLast) {
            children = new ArrayList<>(children.subList(children.size() - mLimitLast, children.size()));
        }
        return children;
    }

    private int compareToBound(Map.Entry<String, Object> child, Object bound) {
        return mOrderChild != null ? Tree.compareValues(sortValue(child.getValue()), bound)
                : Tree.KEY_ORDER.compare(child.getKey(), String.valueOf(bound));
    }

    /** The query's data in root: the node itself, or only the children it selects, in order. */
    DataSnapshot snapshot(Object root) {
        Object node = Tree.get(root, mPath);
        if (!mFiltered) {
            return new DataSnapshot(getRef(), node, null);
        }
        TreeMap<String, Object> selected = new TreeMap<>(Tree.KEY_ORDER);
        List<String> order = new ArrayList<>();
        for (Map.Entry<String, Object> child : children(node)) {
            selected.put(child.getKey(), child.getValue());
            order.add(child.getKey());
        }
        return new DataSnapshot(getRef(), selected.isEmpty() ? null : selected, order);
    }
}
