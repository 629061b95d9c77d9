/*
 * Stand-in for FirebaseAuth of Firebase Authentication (firebase-auth), written for this project
 * because no registry here serves that library. It is a small in-memory account store, not a client
 * of any server: accounts (e-mail, password, verified flag) live only as long as the process, and
 * the signed-in user is not kept across restarts.
 *
 * What it does: createUserWithEmailAndPassword (a taken e-mail fails with
 * FirebaseAuthUserCollisionException; a bad e-mail or a password shorter than 6 characters fails
 * too; success signs the new account in), signInWithEmailAndPassword (unknown e-mail or wrong
 * password gives a failed task with a message), getCurrentUser and sendPasswordResetEmail.
 * Every call returns an already finished Task of the real play-services-tasks library, so listeners
 * run on the main thread as with the real client. A failed call leaves the current user as it was.
 *
 * No mail is sent. A "mail" only marks the account; the step a user would take by following the
 * link is done with these plain static methods (for tests or a debug hook):
 *   confirmEmailVerification(email)        - the account becomes verified, only if a
 *                                            verification mail was sent to it;
 *   confirmPasswordReset(email, password)  - sets the new password, only if a reset mail was sent.
 * Until then an account stays unverified and keeps its old password. As with the real client, a
 * FirebaseUser object keeps the verified flag it had when it was signed in; sign in again to see
 * a change. clearAll() forgets every account and signs out.
 */
package com.google.firebase.auth;

import android.util.Patterns;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class FirebaseAuth {

    static final class Account {
        final String email;
        String password;
        boolean emailVerified;
        boolean verificationMailSent;
        boolean resetMailSent;

        Account(String email, String password) {
            this.email = email;
            this.password = password;
        }
    }

    private static FirebaseAuth instance;

    private final Map<String, Account> accounts = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null)
            instance = new FirebaseAuth();
        return instance;
    }

    public synchronized Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        if (isEmpty(email) || isEmpty(password))
            return Tasks.forException(new FirebaseException("E-mail and password must not be empty."));
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            return Tasks.forException(new FirebaseException("The e-mail address is badly formatted."));
        if (password.length() < 6)
            return Tasks.forException(new FirebaseException("The password must be at least 6 characters long."));
        if (accounts.containsKey(key(email)))
            return Tasks.forException(new FirebaseAuthUserCollisionException(
                    "The e-mail address is already in use by another account."));
        Account account = new Account(email, password);
        accounts.put(key(email), account);
        return signIn(account);
    }

    public synchronized Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (isEmpty(email) || isEmpty(password))
            return Tasks.forException(new FirebaseException("E-mail and password must not be empty."));
        Account account = accounts.get(key(email));
        if (account == null)
            return Tasks.forException(new FirebaseException("There is no account with this e-mail address."));
        if (!account.password.equals(password))
            return Tasks.forException(new FirebaseException("The password is wrong."));
        return signIn(account);
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<Void> sendPasswordResetEmail(String email) {
        if (isEmpty(email))
            return Tasks.forException(new FirebaseException("The e-mail address must not be empty."));
        Account account = accounts.get(key(email));
        if (account == null)
            return Tasks.forException(new FirebaseException("There is no account with this e-mail address."));
        account.resetMailSent = true;
        return Tasks.forResult(null);
    }

    /** Stand-in only: what following the verification link does. */
    public static boolean confirmEmailVerification(String email) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            Account account = auth.accounts.get(key(email));
            if (account == null || !account.verificationMailSent)
                return false;
            account.emailVerified = true;
            return true;
        }
    }

    /** Stand-in only: what following the reset link and typing a new password does. */
    public static boolean confirmPasswordReset(String email, String newPassword) {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            Account account = auth.accounts.get(key(email));
            if (account == null || !account.resetMailSent || isEmpty(newPassword))
                return false;
            account.password = newPassword;
            account.resetMailSent = false;
            return true;
        }
    }

    /** Stand-in only: forgets every account and signs out. */
    public static void clearAll() {
        FirebaseAuth auth = getInstance();
        synchronized (auth) {
            auth.accounts.clear();
            auth.currentUser = null;
        }
    }

    synchronized Task<Void> sendEmailVerification(FirebaseUser user) {
        Account account = accounts.get(key(user.email));
        if (account == null)
            return Tasks.forException(new FirebaseException("The account no longer exists."));
        account.verificationMailSent = true;
        return Tasks.forResult(null);
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        if (accounts.remove(key(user.email)) == null)
            return Tasks.forException(new FirebaseException("The account no longer exists."));
        if (currentUser != null && key(currentUser.email).equals(key(user.email)))
            currentUser = null;
        return Tasks.forResult(null);
    }

    private Task<AuthResult> signIn(Account account) {
        final FirebaseUser user = new FirebaseUser(this, account.email, account.emailVerified);
        currentUser = user;
        return Tasks.forResult(new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }
        });
    }

    private static String key(String email) {
        return email == null ? "" : email.toLowerCase(Locale.ROOT);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
