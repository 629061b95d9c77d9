/*
 * Stand-in for AuthResult of Firebase Authentication (firebase-auth), written for this project:
 * the result of a successful sign-up or sign-in of the in-memory FirebaseAuth stand-in.
 */
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
