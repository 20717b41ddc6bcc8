package com.google.firebase.auth;

import android.util.Log;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Authentication (stubs/), a sign-in service: a custom token signs in when
 * it is not empty, and an empty one is refused; each answer is logged under "FirebaseAuth".
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            Log.i("FirebaseAuth", "refused an empty custom token");
            return Task.forException(new IllegalArgumentException("empty custom token"));
        }
        Log.i("FirebaseAuth", "signed in with custom token " + token);
        return Task.forResult(new AuthResult() {
        });
    }
}
