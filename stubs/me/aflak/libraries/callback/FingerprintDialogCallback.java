/*
 * Stand-in for FingerprintDialogCallback of the fingerprint dialog library (me.aflak.libraries),
 * written for this project: told by the stand-in FingerprintDialog whether the fingerprint was
 * accepted or the check was given up.
 */
package me.aflak.libraries.callback;

public interface FingerprintDialogCallback {

    void onAuthenticationSucceeded();

    void onAuthenticationCancel();
}
