/*
 * Stand-in for FingerprintDialog of the fingerprint dialog library (me.aflak.libraries), written
 * for this project. show() asks the platform's FingerprintManager to authenticate
 * (authenticate(null, cancellationSignal, 0, callback, main-thread handler)) and shows a plain
 * AlertDialog with the title, a short line of text and a cancel button while it waits.
 * - A recognised finger: the dialog closes and onAuthenticationSucceeded() is called.
 * - A finger not recognised: the text says so and the dialog keeps waiting.
 * - Cancel button, back key, or an error from the sensor (lockout, ...): the dialog closes and
 *   onAuthenticationCancel() is called.
 * - No FingerprintManager (API < 23), no sensor or no enrolled finger: no dialog,
 *   onAuthenticationCancel() at once.
 * Under Robolectric, ShadowFingerprintManager drives it (setIsHardwareDetected,
 * setDefaultFingerprints, authenticationSucceeds / authenticationFails).
 */
package me.aflak.libraries.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import me.aflak.libraries.callback.FingerprintDialogCallback;

public class FingerprintDialog {

    private final Context context;
    private int titleId;
    private FingerprintDialogCallback callback;

    private FingerprintDialog(Context context) {
        this.context = context;
    }

    public static FingerprintDialog initialize(Context context) {
        return new FingerprintDialog(context);
    }

    public FingerprintDialog title(int resId) {
        titleId = resId;
        return this;
    }

    public FingerprintDialog callback(FingerprintDialogCallback callback) {
        this.callback = callback;
        return this;
    }

    @SuppressWarnings("deprecation")
    public void show() {
        FingerprintManager manager = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? context.getSystemService(FingerprintManager.class) : null;
        if (manager == null || !manager.isHardwareDetected() || !manager.hasEnrolledFingerprints()) {
            callback.onAuthenticationCancel();
            return;
        }

        final CancellationSignal cancellationSignal = new CancellationSignal();
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage("Touch the fingerprint sensor")
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancellationSignal.cancel();
                        callback.onAuthenticationCancel();
                    }
                });
        if (titleId != 0)
            builder.setTitle(titleId);
        final AlertDialog dialog = builder.create();

        manager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                callback.onAuthenticationSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                dialog.setMessage("Fingerprint not recognised, try again");
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                dialog.setMessage(helpString);
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                if (cancellationSignal.isCanceled())
                    return;
                dialog.dismiss();
                callback.onAuthenticationCancel();
            }
        }, new Handler(Looper.getMainLooper()));
        dialog.show();
    }
}
