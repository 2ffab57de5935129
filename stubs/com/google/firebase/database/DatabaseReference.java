// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database): writing at one
// path of the in-process tree. Writes finish at once; their Tasks are already complete.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {
    DatabaseReference(FirebaseDatabase database, List<String> path) {
        super(database, path);
    }

    /** The child at a relative path, which may hold slashes ("a/b/c"). */
    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /** Null removes the node; ints become Long and floats Double, as Firebase stores them. */
    public Task<Void> setValue(Object value) {
        // Other Java objects throw IllegalArgumentException here; Firebase stores their public
        // fields and getters.
        database.write(Collections.singletonMap(path, value));
        return done();
    }

    /** Sets each value at its key, a path relative to this node, in one change. */
    public Task<Void> updateChildren(Map<String, Object> update) {
        Map<List<String>, Object> changes = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            changes.put(FirebaseDatabase.join(path, entry.getKey()), entry.getValue());
        }
        database.write(changes);
        return done();
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    private static Task<Void> done() {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }
}
