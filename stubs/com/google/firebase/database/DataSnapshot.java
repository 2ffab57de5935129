// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): an immutable
// view of one node of the in-process tree.
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {
    private final Object node;

    DataSnapshot(Object node) {
        this.node = node;
    }

    /** A fresh copy: HashMap, ArrayList, String, Long, Double, Boolean or null. */
    public Object getValue() {
        return FirebaseDatabase.export(node);
    }

    public long getChildrenCount() {
        return node instanceof Map ? ((Map<?, ?>) node).size() : 0;
    }
}
