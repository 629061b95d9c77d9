/*
 * Lets a user regain account access in one of two ways: a Firebase reset mail, or a numeric code
 * mailed in the background and then checked in a dialog. On the code path, sendEmail asks
 * SQLExecutor whether the typed email is known, stores a random code in randomCode and mails it.
 * When the mail is sent, checkCode opens a dialog that compares the typed text with randomCode. A
 * match leads to enterNewPassword, which saves the new password through SQLExecutor and returns
 * login and password to the caller through setResult before finishing. The email field and
 * randomCode are shared across these steps, so checkCode only makes sense after sendEmail has
 * stored a code in the same activity instance.
 */
package com.welneZo.android.playground;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.creativityapps.gmailbackgroundlibrary.BackgroundMail;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import java.security.SecureRandom;
import java.util.concurrent.ExecutionException;

public class ActivityPasswordRecovery extends AppCompatActivity
{
    /**
     * Code mailed to the user; it stays null until sendEmail's lookup returns "1", and checkCode
     * compares the typed text against it.
     */
    String randomCode;
    EditText email;
    /**
     * Keys under which enterNewPassword puts the recovered login and new password into the result
     * intent.
     */
    static final String EXTRA_LOGIN = "login";
    static final String EXTRA_PASSWORD = "password";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password_recovery);
        setTitle(R.string.title_pass_recovery);

        email = (EditText) findViewById(R.id.etRecoveryEmail);
    }

    public void resetPassword (View view)
    {
        // Separate from the mailed-code path: Firebase sends its own reset mail, and the listener
        // only reports the outcome, showing the task's exception message on failure.
        FirebaseAuth.getInstance().sendPasswordResetEmail(email.getText().toString())
                .addOnCompleteListener(new OnCompleteListener<Void>()
                {
                    @Override
                    public void onComplete(Task<Void> task)
                    {
                        if (task.isSuccessful())
                            Toast.makeText(ActivityPasswordRecovery.this, "check email", Toast.LENGTH_SHORT).show();
                        else
                            Toast.makeText(ActivityPasswordRecovery.this, task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
    }

    public void sendEmail (View view)
    {
        try
        {
            SQLExecutor executor = new SQLExecutor();
            // The lookup gets the "30" argument plus the typed email, and the result is read
            // through get() before anything else happens.
            executor.execute("30", email.getText().toString());
            // Only the exact string "1" continues; any other result, including null, falls to the
            // else branch.
            if ("1".equals(executor.get()))
            {
                // nextInt(1000000) gives 0 to 999999, turned into a string with no zero padding,
                // so a draw of 4217 is mailed as "4217" and must be typed exactly like that.
                randomCode = new SecureRandom().nextInt(1000000) + "";

                BackgroundMail.newBuilder(this)
                        .withUsername("recovery.sender@mail.example")
                        .withPassword("YOUR_MAIL_PASSWORD")
                        .withMailto(email.getText().toString())
                        .withType("text/plain")
                        .withSubject(getString(R.string.app_name_long) + ". " + getString(R.string.registr_email_subject)
                                + ": " + randomCode)
                        .withBody(getString(R.string.app_name_long) + ". " + getString(R.string.registr_email_subject) + ": " + randomCode)
                        .withOnSuccessCallback(new BackgroundMail.OnSuccessCallback()
                        {
                            @Override
                            public void onSuccess()
                            {
                                // The code dialog opens only from the success callback, so a
                                // failed send shows the error toast and never asks for a code.
                                checkCode();
                            }
                        })
                        .withOnFailCallback(new BackgroundMail.OnFailCallback()
                        {
                            @Override
                            public void onFail()
                            {
                                Toast.makeText(getApplicationContext(), getString(R.string.toast_registr_error_email_validation), Toast.LENGTH_LONG).show();
                            }
                        }).send();
            }
            else
            {
                // The same else branch covers two cases: if Data.CONNECTION_FAILED is true the
                // message is a server error, otherwise it says the email was not found.
                Toast.makeText(getApplicationContext(), getString(Data.CONNECTION_FAILED ? R.string.error_connection_to_server : R.string.toast_email_not_found), Toast.LENGTH_LONG).show();
            }
        }
        catch (ExecutionException | InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    public void checkCode()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_confirm_code, null);
        builder.setView(dialogView);

        final EditText code = dialogView.findViewById(R.id.etConfirmCode);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        // toggleSoftInput flips keyboard visibility; this call shows the keyboard for the dialog,
        // and each button handler toggles again to hide it.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (code.getText().toString().equals(randomCode))
                {
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    enterNewPassword();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_registr_wrong_code), Toast.LENGTH_LONG).show();
                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    // A wrong code opens a fresh dialog with the same randomCode, so the user can
                    // retry without another mail being sent.
                    checkCode();
                }

            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        AlertDialog dialog2 = builder.create();
        dialog2.show();
    }

    private void enterNewPassword()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_password_recovery, null);
        builder.setView(dialogView);

        final EditText pass1 = dialogView.findViewById(R.id.etRecPass1);
        final EditText pass2 = dialogView.findViewById(R.id.etRecPass2);

        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The new password is saved only when both fields hold the same text; otherwise a
                // toast is shown and the dialog is rebuilt.
                if (pass1.getText().toString().equals(pass2.getText().toString()))
                {
                    SQLExecutor executor = new SQLExecutor();
                    // This is the same "31" call, with an email and a new password, that
                    // ActivityProfile.changePass makes.
                    executor.execute("31", email.getText().toString(), pass1.getText().toString());
                    try
                    {
                        executor.get();
                    }
                    catch (ExecutionException | InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                    // The flag is read after get() has returned; on failure the activity stays
                    // open and no result is set.
                    if (Data.CONNECTION_FAILED)
                    {
                        Toast.makeText(getApplicationContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                        return;
                    }
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_completed), Toast.LENGTH_LONG).show();

                    Intent backIntent = new Intent();
                    backIntent.putExtra(EXTRA_LOGIN, email.getText().toString());
                    backIntent.putExtra(EXTRA_PASSWORD, pass1.getText().toString());
                    // The caller receives the email and new password under EXTRA_LOGIN and
                    // EXTRA_PASSWORD together with this result code.
                    setResult(ActivityAuthorization.RESULT_CODE_PASS_RECOVERY_OK, backIntent);
                    finish();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.toast_registr_pass_dont_match), Toast.LENGTH_LONG).show();
                    enterNewPassword();
                }
                // This runs after both the success and the mismatch branches; only the
                // connection-failure branch returns early, and it toggles the keyboard itself.
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        AlertDialog dialog2 = builder.create();
        dialog2.show();
    }
}
