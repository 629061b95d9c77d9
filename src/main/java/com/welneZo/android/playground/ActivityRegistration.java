/*
 * Collects a name, an e-mail and a password typed twice, checks them locally, then asks the server
 * through SQLExecutor whether the name or e-mail is taken. If both are free, it creates a Firebase
 * Auth account and sends a verification e-mail. Control runs saveUser(View) → createNewUser() →
 * the validationConfirm() dialog → saveUser(), which signs in and, only once the e-mail is
 * verified, stores the user on the server and returns the credentials to the caller. The confirm
 * button is made unclickable while an account is being set up and clickable again on failure or
 * cancel. Every step reads the EditText contents afresh, so text edited between steps changes what
 * is signed in and saved.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.ExecutionException;

public class ActivityRegistration extends AppCompatActivity {

    /**
     * Keys under which the registered e-mail and password are put into the result Intent that
     * saveUser() hands back to the calling activity.
     */
    static final String EXTRA_LOGIN    = "login";
    static final String EXTRA_PASSWORD = "password";

    EditText email; //e-mail пользователя
    EditText password; //пароль пользователя
    EditText passwordRepeat; //дублирование пароля пользователя для проверки
    EditText name; //имя пользователя
    Button confirm; //кнопка сохранения введенных данных пользователя

    FirebaseAuth mAuth; //Firebase-аунтефикация
    String randomCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        setTitle(R.string.title_registration);

        confirm = findViewById(R.id.btnRegistrConfirm);
        password = findViewById(R.id.etRegistrPassword);
        passwordRepeat = (EditText) findViewById(R.id.etRegistrPasswordRepeat);
        email = findViewById(R.id.etRegistrEmail);
        name = findViewById(R.id.etRegistrName);

        // One shared auth instance is used by createNewUser() and saveUser(), so the "current
        // user" they read is the account created or signed in by the previous step.
        mAuth = FirebaseAuth.getInstance();

        // The up arrow reports android.R.id.home, which onOptionsItemSelected answers by finishing
        // this screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    //================================================================================================================================

    public boolean onOptionsItemSelected(MenuItem item){
        // The click sound plays for every menu item, not only the home arrow, whenever the shared
        // audio flag is on.
        if (Data.isAudioOn) Data.mpButton.start();
        //кнопка возврата на экран авторизации
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        // Super still runs after finish(), so the framework's default handling is kept.
        return super.onOptionsItemSelected(item);
    }

    //================================================================================================================================
    //выполняется при нажатии на кнопку "Зарегистрироваться"
    //Должны быть введены имя, e-mail и пароль, дважды.
    //Пароль должен быть длиною не менее 6 символов, чтобы он соответствовал требованиям Google Firebase
    //Если все поля валидны, то имя и e-mail проверяются на уникальность и создается новый пользователь
    public void saveUser(View v) {
        if (Data.isAudioOn) Data.mpButton.start();
        InputMethodManager imm = (InputMethodManager)this.getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE); //скрываем клавиатуру
        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);

        //проверяем валидность данных (все поля, кроме одного должны быть заполнены)
        try {
            // The repeat field isn't tested for emptiness here; an empty repeat is caught by the
            // equality check below, since it differs from the non-empty password.
            if (name.getText().toString().isEmpty() || email.getText().toString().isEmpty() || password.getText().toString().isEmpty()) {
                Toast.makeText(this, getString(R.string.toast_registr_not_all_filled), Toast.LENGTH_SHORT).show();
                return;
            }
            // Counts characters of the raw text, e.g. "abc12" (5) is rejected and "abc123" (6)
            // passes; spaces count too.
            if(password.getText().length() < 6){
                Toast.makeText(this, getString(R.string.toast_password_less_6_char), Toast.LENGTH_LONG).show();
                return;
            }
            // Exact, case-sensitive comparison of the two texts, so "Pass12" and "pass12" are
            // reported as not matching.
            if(!password.getText().toString().equals(passwordRepeat.getText().toString())){
                Toast.makeText(this, getString(R.string.toast_registr_pass_dont_match), Toast.LENGTH_LONG).show();
                return;
            }
            //проверяем e-mail и имя пользователя на уникальность
            SQLExecutor sqlExecutor = new SQLExecutor();
            // The first argument selects the server request; name and e-mail follow in that order.
            sqlExecutor.execute("145", name.getText().toString(), email.getText().toString());
            // Waits for the executor's reply before going on, so the uniqueness answer is
            // available for the switch below.
            String res = sqlExecutor.get();
            if (Data.CONNECTION_FAILED) {
                Toast.makeText(this, getString(R.string.error_connection_to_server), Toast.LENGTH_LONG).show();
                return;
            }
            // Only these two exact strings block registration; any other reply, an empty one
            // included, is treated as "both unique".
            switch (res){
                case "emailExists":
                    Toast.makeText(this, getString(R.string.toast_registr_email_exists), Toast.LENGTH_LONG).show();
                    break;
                case "nameExists":
                    Toast.makeText(this, getString(R.string.toast_regist_name_exist), Toast.LENGTH_LONG).show();
                    break;
                default:
                    // Turned off before the asynchronous sign-up so repeated taps can't start a
                    // second account; the failure branches of createNewUser() and the dialog's
                    // cancel button turn it back on.
                    confirm.setClickable(false);
                    createNewUser();
            }
        }catch (ExecutionException | InterruptedException e){
            e.printStackTrace();
        }
    }


    public void createNewUser() {
        // The outer listener is tied to this activity; the inner verification listeners are
        // registered without it.
        mAuth.createUserWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        // After a successful sign-up the new account is the current user, so the
                        // verification mail goes to it, and the dialog appears only after the mail
                        // has been sent.
                        if (task.isSuccessful()) {

                            mAuth.getCurrentUser().sendEmailVerification()
                            .addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override
                                public void onComplete(@NonNull Task<Void> task) {
                                    if (task.isSuccessful()) {
                                        validationConfirm();
                                    } else {
                                       Toast.makeText(ActivityRegistration.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        } else {
                            try {
                                // Rethrowing the task's exception lets the catch clauses choose by
                                // type: a collision with an existing account resends the
                                // verification mail, any other error re-enables the button and
                                // shows the message.
                                throw task.getException();
                            } catch (FirebaseAuthUserCollisionException e) {
                                //пользователь уже существует - входим под ним и повторно отправляем письмо с подтверждением
                                mAuth.signInWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                                        .continueWithTask(signIn -> signIn.getResult().getUser().sendEmailVerification())
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    validationConfirm();
                                                } else {
                                                    confirm.setClickable(true);
                                                    Toast.makeText(ActivityRegistration.this, task.getException().getMessage(), Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });

                            } catch (Exception e) {
                                confirm.setClickable(true);
                                Toast.makeText(getApplicationContext(), task.getException().getMessage(),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }



    //вход после подтверждения e-mail и сохранение пользователя на сервере
    public void saveUser() {

        // The no-argument overload is reached from the dialog's OK button; it signs in again with
        // the fields' current text and checks the verified flag of the resulting current user.
        mAuth.signInWithEmailAndPassword(email.getText().toString(), password.getText().toString())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) { // почта аутентифицирована
                            // If the address is still unverified the dialog is shown again, so the
                            // user loops between checking mail and pressing OK until verified or
                            // cancelled.
                            if (mAuth.getCurrentUser().isEmailVerified()) { // -- и проверена
                                try {
                                    // The current messaging token is sent with the user record so
                                    // that it is stored on the server together with the account.
                                    String firebaseToken = FirebaseInstanceId.getInstance().getToken();
                                    SQLExecutor sqlExecutor = new SQLExecutor();
                                    // Arguments after the request selector go in this order:
                                    // e-mail, password, name, token.
                                    sqlExecutor.execute("2", email.getText().toString(), password.getText().toString(), name.getText().toString(), firebaseToken);
                                    // The reply is not inspected; waiting here only makes sure the
                                    // request finished before the flag is set and the screen
                                    // closes.
                                    sqlExecutor.get();
                                    Data.isHasFirebaseToken = true;

                                    SharedPreferences.Editor editor = Data.sPref.edit();
                                    // Both keys are set to 1 for the new account; apply() writes
                                    // the preferences in the background.
                                    editor.putInt("show_confirms", 1);
                                    editor.putInt("show_hints", 1);
                                    editor.apply();

                                    Intent intent = new Intent();
                                    intent.putExtra(ActivityRegistration.EXTRA_LOGIN, email.getText().toString());
                                    intent.putExtra(ActivityRegistration.EXTRA_PASSWORD, password.getText().toString());
                                    // The caller receives result code 1 with the e-mail under
                                    // EXTRA_LOGIN and the password under EXTRA_PASSWORD.
                                    setResult(ActivityAuthorization.RESULT_CODE_REGISTRATION_OK, intent);
                                    finish();

                                } catch (ExecutionException | InterruptedException e) {
                                    e.printStackTrace();
                                }

                            } else {
                                validationConfirm();
                            }
                        } else {
                            // A failed sign-in also reopens the dialog, so the user can try again
                            // after the toast.
                            validationConfirm();
                            Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }



    //высвечивает диалоговое окно, что требуется проверка e-mail
    public void validationConfirm(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        LayoutInflater inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with a null parent because the dialog supplies its own container for the custom
        // view.
        View qusetionView = inflater.inflate(R.layout.dialog_validation_confirm, null);
        dialog.setView(qusetionView);

        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (Data.isAudioOn) Data.mpButton.start();
                // OK repeats sign-in and the verification check through saveUser().
                saveUser();
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (Data.isAudioOn) Data.mpButton.start();
                        // Cancel deletes the current account so the same e-mail can be registered
                        // anew; the deletion's result is not observed.
                        FirebaseAuth.getInstance().getCurrentUser().delete();
                        confirm.setClickable(true);
                        dialog.cancel();
                    }
                });

        AlertDialog alert = dialog.create();
        alert.show();
    }

}
