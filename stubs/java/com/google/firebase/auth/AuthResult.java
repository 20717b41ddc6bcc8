package com.google.firebase.auth;

/**
 * Stand-in for Firebase's AuthResult (stubs/).
 */
public interface AuthResult {
}
