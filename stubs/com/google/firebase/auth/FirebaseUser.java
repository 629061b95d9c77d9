/*
 * Stand-in for FirebaseUser of Firebase Authentication (firebase-auth), written for this project;
 * see FirebaseAuth for the whole in-memory stand-in. A user object is what a sign-in returned: it
 * keeps the verified flag of that moment. sendEmailVerification() sends no mail, it marks the
 * account so that FirebaseAuth.confirmEmailVerification(email) can verify it; delete() removes the
 * account and signs it out.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

public class FirebaseUser {

    private final FirebaseAuth auth;
    final String email;
    private final boolean emailVerified;

    FirebaseUser(FirebaseAuth auth, String email, boolean emailVerified) {
        this.auth = auth;
        this.email = email;
        this.emailVerified = emailVerified;
    }

    public boolean isEmailVerified() {
        return emailVerified;
    }

    public Task<Void> sendEmailVerification() {
        return auth.sendEmailVerification(this);
    }

    public Task<Void> delete() {
        return auth.delete(this);
    }
}
