package com.google.firebase.database;

import android.util.Log;

/**
 * Stand-in for a Firebase database reference (stubs/): setValue stores the value under the path
 * and logs it under the tag "FirebaseDatabase".
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public void setValue(Object value) {
        database.values.put(path, value);
        Log.i("FirebaseDatabase", path + " = " + value);
    }
}
