// Stand-in for Firebase's Realtime Database (a local in-memory replacement): one data tree for the
// process and the listeners on it, called later on the main thread as on a phone.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static FirebaseDatabase sInstance;

    /**
     * The whole tree lives only in this field of the one instance, so it is lost when the process
     * ends and no other device or process sees it, unlike Firebase, which keeps the data on its
     * server and syncs it.
     */
    private Object mRoot;
    private final List<Registration> mRegistrations = new ArrayList<>();
    private final Random mRandom = new Random();
    private final int[] mLastPushRandom = new int[12];
    private long mLastPushTime = -1;

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseDatabase();
        }
        return sInstance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /**
     * 8 characters of time then 12 random ones, from an alphabet in ASCII order; a push in the
     * same millisecond as the last one increments its random part, so keys sort in push order.
     */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), mLastPushTime);
        boolean again = now == mLastPushTime;
        mLastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) {
            key[i] = PUSH_CHARS.charAt((int) (now % 64));
        }
        int i = 11;
        if (again) {
            for (; mLastPushRandom[i] == 63; i--) {
                mLastPushRandom[i] = 0;
            }
            mLastPushRandom[i]++;
        } else {
            for (; i >= 0; i--) {
                mLastPushRandom[i] = mRandom.nextInt(64);
            }
        }
        for (i = 0; i < 12; i++) {
            key[8 + i] = PUSH_CHARS.charAt(mLastPushRandom[i]);
        }
        return new String(key);
    }

    /** Replaces the node at path, then queues events for the listeners whose data changed. */
    synchronized void write(String path, Object node) {
        mRoot = Tree.with(mRoot, Tree.split(path), 0, node);
        // Child events before value events, as FirebaseUI's arrays expect.
        for (boolean child : new boolean[] {true, false}) {
            for (Registration registration : mRegistrations) {
                String other = registration.query.mPath;
                if (registration.child == child && !registration.once && (path.isEmpty() || other.isEmpty()
                        || path.equals(other) || path.startsWith(other + "/") || other.startsWith(path + "/"))) {
                    update(registration);
                }
            }
        }
    }

    synchronized void listen(Query query, Object listener, boolean child, boolean once) {
        Registration registration = new Registration(query, listener, child, once);
        mRegistrations.add(registration);
        update(registration);
    }

    synchronized void unlisten(String path, Object listener, boolean child) {
        for (Iterator<Registration> it = mRegistrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.child == child
                    && registration.query.mPath.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /**
     * Nothing here ever calls onCancelled on a value or child listener, unlike Firebase, which
     * calls it when the server refuses or revokes permission to read the location.
     */
    private void update(final Registration registration) {
        if (!registration.child) {
            final DataSnapshot snapshot = registration.query.snapshot(mRoot);
            if (!snapshot.sameAs(registration.lastValue)) {
                registration.lastValue = snapshot;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (registration.active) {
                            if (registration.once) {
                                unlisten(registration.query.mPath, registration.listener, false);
                            }
                            ((ValueEventListener) registration.listener).onDataChange(snapshot);
                        }
                    }
                });
            }
            return;
        }
        List<Map.Entry<String, Object>> now = registration.query.children(Tree.get(mRoot, registration.query.mPath));
        final List<Object[]> events = childEvents(registration, now);
        registration.lastChildren = now;
        if (!events.isEmpty()) {
            post(new Runnable() {
                @Override
                public void run() {
                    ChildEventListener listener = (ChildEventListener) registration.listener;
                    for (Object[] event : events) {
                        if (!registration.active) {
                            return;
                        }
                        DataSnapshot snapshot = (DataSnapshot) event[1];
                        String previous = (String) event[2];
                        switch ((String) event[0]) {
                            case "removed":
                                listener.onChildRemoved(snapshot);
                                break;
                            case "added":
                                listener.onChildAdded(snapshot, previous);
                                break;
                            case "moved":
                                listener.onChildMoved(snapshot, previous);
                                break;
                            default:
                                listener.onChildChanged(snapshot, previous);
                        }
                    }
                }
            });
        }
    }

    /**
     * The events that turn the listener's last children into now, as {kind, snapshot, previous
     * key}. They are played on a copy of the listener's list so that each previous key is already
     * there when the event comes: removals, then each child in the new order is added, moved (only
     * when its order value changed and it is not already after its previous sibling) or changed.
     */
    private static List<Object[]> childEvents(Registration registration, List<Map.Entry<String, Object>> now) {
        Query query = registration.query;
        DatabaseReference ref = query.getRef();
        Map<String, Object> before = new LinkedHashMap<>();
        Map<String, Object> after = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : registration.lastChildren) {
            before.put(child.getKey(), child.getValue());
        }
        for (Map.Entry<String, Object> child : now) {
            after.put(child.getKey(), child.getValue());
        }
        List<Object[]> events = new ArrayList<>();
        List<String> keys = new ArrayList<>(before.keySet());
        for (Map.Entry<String, Object> child : before.entrySet()) {
            if (!after.containsKey(child.getKey())) {
                keys.remove(child.getKey());
                events.add(new Object[] {"removed", new DataSnapshot(ref.child(child.getKey()), child.getValue(), null), null});
            }
        }
        String previous = null;
        for (Map.Entry<String, Object> child : after.entrySet()) {
            String key = child.getKey();
            DataSnapshot snapshot = new DataSnapshot(ref.child(key), child.getValue(), null);
            Object old = before.get(key);
            if (!before.containsKey(key)) {
                keys.add(keys.indexOf(previous) + 1, key);
                events.add(new Object[] {"added", snapshot, previous});
            } else if (!old.equals(child.getValue())) {
                if (query.mOrderChild != null
                        && Tree.compareValues(query.sortValue(old), query.sortValue(child.getValue())) != 0
                        && keys.indexOf(key) != keys.indexOf(previous) + 1) {
                    keys.remove(key);
                    keys.add(keys.indexOf(previous) + 1, key);
                    events.add(new Object[] {"moved", snapshot, previous});
                }
                events.add(new Object[] {"changed", snapshot, previous});
            }
            previous = key;
        }
        return events;
    }

    /** Listener calls run later on the main thread, as Firebase delivers them on a phone. */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean child;
        final boolean once;
        volatile boolean active = true;
        DataSnapshot lastValue;
        List<Map.Entry<String, Object>> lastChildren = new ArrayList<>();

        Registration(Query query, Object listener, boolean child, boolean once) {
            this.query = query;
            this.listener = listener;
            this.child = child;
            this.once = once;
        }
    }
}
