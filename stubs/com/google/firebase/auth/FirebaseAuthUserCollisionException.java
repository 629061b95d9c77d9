/*
 * Stand-in for FirebaseAuthUserCollisionException of Firebase Authentication (firebase-auth),
 * written for this project: the exception of the failed task when createUserWithEmailAndPassword
 * is given an e-mail that already has an account in the in-memory FirebaseAuth stand-in.
 */
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthUserCollisionException extends FirebaseException {

    public FirebaseAuthUserCollisionException(String message) {
        super(message);
    }
}
