package com.google.firebase.database;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Small replacement for the Firebase Realtime Database (stubs/), a server: values are kept in
 * this process under their path.
 */
public class FirebaseDatabase {
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    final ConcurrentHashMap<String, Object> values = new ConcurrentHashMap<>();

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, path);
    }
}
