// Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database). The in-process
// tree never cancels a listener, so no DatabaseError is ever made; the type exists for
// ValueEventListener.onCancelled.
package com.google.firebase.database;

public final class DatabaseError {
    private DatabaseError() {
    }
}
