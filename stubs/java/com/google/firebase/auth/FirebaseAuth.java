package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Firebase Authentication (stubs/), a sign-in service: a custom token signs in when
 * it is not empty, and an empty one is refused.
 */
public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCustomToken(String token) {
        if (token == null || token.isEmpty()) {
            return Task.forException(new IllegalArgumentException("empty custom token"));
        }
        return Task.forResult(new AuthResult() {
        });
    }
}
