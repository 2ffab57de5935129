// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an in-process
// tree, no server. Nodes are HashMaps of String keys; leaves are String, Long, Double or Boolean.
// The tree lives as long as the process; getReference().removeValue() empties it.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    /** The whole tree. Nodes are never changed once stored: a write copies the maps on its path. */
    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private Handler mainHandler;

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;
        final boolean single;

        Registration(List<String> path, ValueEventListener listener, boolean single) {
            this.path = path;
            this.listener = listener;
            this.single = single;
        }
    }

    private FirebaseDatabase() {
    }

    /**
     * Returns one shared instance without any FirebaseApp, unlike Firebase, whose getInstance
     * throws when the default FirebaseApp has not been initialized.
     */
    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    /** Does nothing: there is no disk cache. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    synchronized Object read(List<String> path) {
        return nodeAt(root, path);
    }

    /** Applies the changes in order, then tells each listener whose value changed. */
    void write(Map<List<String>, Object> changes) {
        synchronized (this) {
            Object before = root;
            for (Map.Entry<List<String>, Object> change : changes.entrySet()) {
                root = put(root, change.getKey(), 0, normalize(change.getValue()));
            }
            for (Registration registration : registrations) {
                Object now = nodeAt(root, registration.path);
                if (!Objects.equals(nodeAt(before, registration.path), now)) {
                    deliver(registration, now);
                }
            }
        }
    }

    synchronized void addListener(List<String> path, ValueEventListener listener, boolean single) {
        Registration registration = new Registration(path, listener, single);
        registrations.add(registration);
        deliver(registration, nodeAt(root, path));
    }

    synchronized void removeListener(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    /** Posts the value to the main looper; a listener removed meanwhile is not called. */
    private void deliver(Registration registration, Object node) {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        mainHandler.post(() -> {
            synchronized (this) {
                if (!registrations.contains(registration)) {
                    return;
                }
                if (registration.single) {
                    registrations.remove(registration);
                }
            }
            registration.listener.onDataChange(new DataSnapshot(node));
        });
    }

    /**
     * Segments are not checked here, whereas Firebase throws a DatabaseException for a path
     * holding '.', '#', '$', '[' or ']'.
     */
    static List<String> join(List<String> base, String relative) {
        List<String> path = new ArrayList<>(base);
        for (String segment : relative.split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        return Collections.unmodifiableList(path);
    }

    private static Object nodeAt(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) {
            return value;
        }
        Map<String, Object> copy = node instanceof Map
                ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        String key = path.get(index);
        Object child = put(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        return copy.isEmpty() ? null : copy;
    }

    /** The stored form of a written value: empty maps and lists vanish, as in Firebase. */
    private static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Integer || value instanceof Long || value instanceof Short
                || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float || value instanceof Double) {
            double d = ((Number) value).doubleValue();
            // A whole number is stored as one and reads back as Long.
            return d == Math.rint(d) && Math.abs(d) < 1e15 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> map = new HashMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                Object child = normalize(entry.getValue());
                if (child != null) {
                    // Any key becomes a String here through String.valueOf, whereas Firebase
                    // rejects a map whose keys are not Strings with a DatabaseException.
                    map.put(String.valueOf(entry.getKey()), child);
                }
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) {
                    map.put(String.valueOf(i), child);
                }
            }
        } else {
            // Anything else fails here, whereas Firebase turns a Java bean into a map of its
            // public fields and getters.
            throw new IllegalArgumentException("Cannot store a " + value.getClass().getName());
        }
        return map.isEmpty() ? null : map;
    }

    /** A caller's copy of a stored node; a map keyed 0..n, mostly filled, reads as a List. */
    static Object export(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        boolean indexKeys = true;
        int max = -1;
        for (Object key : map.keySet()) {
            String k = (String) key;
            indexKeys &= k.matches("0|[1-9][0-9]{0,8}");
            if (!indexKeys) {
                break;
            }
            max = Math.max(max, Integer.parseInt(k));
        }
        if (indexKeys && 2 * map.size() > max + 1) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                list.set(Integer.parseInt((String) entry.getKey()), export(entry.getValue()));
            }
            return list;
        }
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            copy.put((String) entry.getKey(), export(entry.getValue()));
        }
        return copy;
    }
}
