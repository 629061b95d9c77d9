/*
 * Runs the entry screen of the app. It reads stored settings into the shared Data holder and
 * routes incoming deep links. It lets a user in by typed login and password checked through
 * SQLExecutor, by a Google account, or by a fingerprint that replays stored credentials, and each
 * success ends in loadAppInfo. A guest arriving by a test link skips login: startTest takes a test
 * code from whichever link field of Data is set and hands it to LoadTestTasks, which later calls
 * start. Password recovery goes through a Firebase reset email, after which isNeedUpdatePassword
 * sends the next login through updateUserPassword first.
 */
package com.welneZo.android.playground;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

import me.aflak.libraries.callback.FingerprintDialogCallback;
import me.aflak.libraries.dialog.FingerprintDialog;

/**
 * Passed to LoadTestTasks and LoadMainAppInfo both as context and as the IStartActivity whose
 * start(recordId) opens the next screen when loading is done.
 */
public class ActivityAuthorization extends AppCompatActivity implements IStartActivity {
    EditText login;
    EditText password;
    FirebaseAuth mAuth;
    Switch isSaveLogin;
    /**
     * These three values are compared with the result code, not the request code, in
     * onActivityResult; each of them fills the login and password fields from the returned extras.
     */
    static final int RESULT_CODE_REGISTRATION_OK = 1;
    static final int RESULT_CODE_PASS_RECOVERY_OK = 2;
    static final int RESULT_ACTIVATE_OK = 3;
    /**
     * Set to true once a reset email has been sent; while it is true, login goes through
     * updateUserPassword before the usual check.
     */
    boolean isNeedUpdatePassword = false;
    BillingClient billingClient;
    ProductDetails productToBuy;
    FirebaseAnalytics mFirebaseAnalytics;
    GoogleSignInClient mGoogleSignInClient;
    /**
     * Recomputed in every onStart: true when Google reports no last signed-in account, so the
     * Google buttons open the account picker instead of using userGmail.
     */
    boolean isNeedGetUserAcc;
    String userGmail;
    /**
     * Request code for the Google account picker. It has the same value as RESULT_ACTIVATE_OK, and
     * onActivityResult tests result codes 1, 2, 3 and 4 before this request code, so the picker
     * result reaches its branch only when its result code is none of those.
     */
    static final int RC_SIGN_IN_OK = 3;
    /**
     * Written by LoadProfileImage on its worker thread and read back only after registerNewUser
     * has waited on that task.
     */
    Bitmap profileImage = null;

    /**
     * Runs the startup sequence: it handles the launch link, loads settings, may show the
     * fingerprint prompt, fills remembered credentials, prepares Google sign-in and finally signs
     * in to Firebase.
     */
    @SuppressLint({"SetTextI18n", "HardwareIds"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authorization);
        setTitle("");
        this.getSupportActionBar().hide(); // Убираем заголовок
        login = findViewById(R.id.etLogin);
        password = findViewById(R.id.etPassword);
        isSaveLogin = findViewById(R.id.cbSaveLogin);
        TextView tvAppVersion = findViewById(R.id.tvAppVersion);
        tvAppVersion.setText("v 7.4.0");
        new SystemInitialization(this);
        // загружаем драйвер БД
        try {
            // Loading the MySQL JDBC driver class registers it with DriverManager for later
            // connections; if it is missing, the error is only printed and the screen still opens.
            Class.forName("com.mysql.jdbc.Driver");
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        // проверяем, если переход был выполнен по ссылке
        Intent startUriIntent = getIntent();
        // getData is null on a normal launch, so all link handling is skipped.
        Uri uri = startUriIntent.getData();
        if (uri != null) {
            // Patterns are tested by substring in this order, so a link containing several of them
            // is treated as the first match. Every kind except add-friend opens the
            // guest-or-Google dialog.
            if (uri.toString().contains(getString(R.string.deep_link_share_test))) {
                Data.shareLinkCode = uri.toString();// сохраняем код теста
                showDialogPlayAuthorize();
            } else if (uri.toString().contains(getString(R.string.deep_link_add_friend))) {
                // Only stored for later; no dialog is shown for this kind of link.
                Data.addFriendLink = uri.toString();// сохраняем ссылку на добавление в друзья
            } else if (uri.toString().contains(getString(R.string.deep_link_share_public))) {
                Data.sharePublicTest = uri.toString();// сохраняем код теста
                showDialogPlayAuthorize();
            } else if (uri.toString().contains(getString(R.string.deep_link_cooperate_play))) {
                Data.cooperatePlayTestLink = uri.toString();// сохраняем код теста
                showDialogPlayAuthorize();
            }
            // With a user id already in Data, the cabinet is opened on top of this screen, and
            // onCreate still runs to its end.
            if (Data.userId != null)
                  startActivity(new Intent(this, ActivityTeacherCabinet.class));
        }
        // читаем настройки приложения
        Data.sPref = getPreferences(MODE_PRIVATE);
        Data.isShowConfirmation = Data.sPref.getInt("show_confirms", 1) == 1;
        Data.isShowHints = Data.sPref.getInt("show_hints", 1) == 1;
        Data.isUseGoogleAutoAuth = Data.sPref.getInt("avto_auth", 0) == 1;
        Data.isUseFingerprintAuth = Data.sPref.getInt("fingerprint_auth", 0) == 1;
        Data.isAudioOn = Data.sPref.getInt("audio", 1) == 1;
        Data.audioVolume = Data.sPref.getFloat("audio_volume", 0.5f);
        // 5 marks "never set". On the first run the language becomes 0 and 0 is written back, so
        // later runs read 0 or a stored choice and never 5 again.
        int language = Data.sPref.getInt("language", 5);
        if (language == 5) {
            Data.publicTestLanguage = 0;
            SharedPreferences.Editor ed = Data.sPref.edit();
            ed.putInt("language", 0);
            ed.apply();
        } else
            Data.publicTestLanguage = language;
        // The fingerprint path reads the keys user_login and user_password, not the login and
        // password keys filled into the form just below.
        if (Data.isUseFingerprintAuth)
            fingerprintAuth();
        // The fields are filled only when rememberMe is 1; saved values are ignored when it is 0,
        // even if they are still stored.
        if (Data.sPref.getInt("rememberMe", 0) == 1) {
            isSaveLogin.setChecked(true);
            login.setText(Data.sPref.getString("login", ""));
            password.setText(Data.sPref.getString("password", ""));
        }
        mAuth = FirebaseAuth.getInstance();
        // Configure sign-in to request the user's ID, email address, and basic
// profile. ID and basic profile are included in DEFAULT_SIGN_IN.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
// Build a GoogleSignInClient with the options specified by gso.
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // Follows the same rule as the dialog's Google button: the picker opens when no account is
        // known, and otherwise userGmail from onStart is logged in directly.
        SignInButton signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                if (isNeedGetUserAcc) {
                    selectUser();
                } else
                    googleLogin(userGmail);
            }
        });
        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // Only plays the click sound; the switch state itself is read when login succeeds.
        isSaveLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (Data.isAudioOn) Data.mpButton.start();
            }
        });
        //инициализация подключения к базе рекламы
        MobileAds.initialize(this);
        // Firebase sign-in starts on every creation of the activity; its outcome is only printed.
        firebaseSignIn();
    }

    /**
     * Downloads the image at params[0] in the background and re-encodes it as JPEG at quality 100.
     * The bytes are then published through Data.imageAvatarStream and Data.imageAvatarSize for the
     * later save under code "129".
     */
    private class LoadProfileImage extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            String urldisplay = params[0];
            InputStream is;
            try {
                is = new URL(urldisplay).openStream();
                profileImage = BitmapFactory.decodeStream(is);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // decodeStream returns null for data that is not an image, and compress then
                // throws; the outer catch prints it and the avatar fields in Data keep their old
                // values.
                profileImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                is = new ByteArrayInputStream(out.toByteArray());
                Data.imageAvatarStream = is;
                try {
                    // Nothing has been read from the fresh ByteArrayInputStream yet, so
                    // available() equals the full JPEG byte count.
                    Data.imageAvatarSize = is.available();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The listener is bound to this activity, so onComplete runs on its main thread and only
     * prints success or failure; no other code here waits for this sign-in.
     */
    public void firebaseSignIn() {
        mAuth = FirebaseAuth.getInstance();
        mAuth.signInWithEmailAndPassword("tester@mail.example", "YOUR_TEST_PASSWORD")
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            System.out.println("success");
                        } else {
                            System.out.println("error sign in");
                        }
                    }
                });
    }

    /**
     * Offers a player who came by a test link two ways in, a Google account or guest play. The
     * positive button carries the cancel label and only closes the dialog.
     */
    @SuppressLint("ResourceAsColor")
    public void showDialogPlayAuthorize() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = View.inflate(ActivityAuthorization.this, R.layout.dialog_play_authorize, null);
        dialogBuilder.setView(dialogView);
        Button btGuest = dialogView.findViewById(R.id.btGuest);
        SignInButton signInButton = dialogView.findViewById(R.id.sign_in_button);
        dialogBuilder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
            }
        });
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        // вход под googele аккаунтом
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                alertDialog.cancel();
                // The dialog is closed first, so the account picker or the login screen that
                // follows is not shown under it.
                if (isNeedGetUserAcc) {
                    selectUser();
                } else
                    googleLogin(userGmail);
            }
        });
        //вход в приложение как гость
        btGuest.setOnClickListener(v -> {
            // The guest flag must be set before startTest, because start reads it when the test
            // has loaded to choose the lesson player over the cabinet.
            Data.isUserGuest = true;
            alertDialog.cancel();
            Data.activContext = getApplicationContext();
            startTest();
        });
    }

    /**
     * Links are used in priority order: public, then share, then cooperate, and the code is empty
     * if none is set.
     */
    public void startTest() {
        // Examples: a public link "a/b/abc123" gives "abc123"; a share link "a/b/X/y/z" gives the
        // third segment from the end, "X"; a cooperate link "a/b/abcdXYZ" drops four characters of
        // the last segment, giving "XYZ". A share link with fewer than three segments, or a last
        // cooperate segment shorter than four characters, throws.
        new LoadTestTasks(this, this).execute("55", Data.sharePublicTest != null ?
                Data.sharePublicTest.split("/")[Data.sharePublicTest.split("/").length - 1] :
                (Data.shareLinkCode != null) ?  Data.shareLinkCode.split("/")[Data.shareLinkCode.split("/").length - 3]
                        : (Data.cooperatePlayTestLink != null) ?  Data.cooperatePlayTestLink.split("/")[Data.cooperatePlayTestLink.split("/").length - 1].substring(4)
                        : "");
    }

    @Override
    public void start(String recordId) {
        // A guest gets the lesson player in test mode for a public record that has not been
        // started, flagged as cooperative when a cooperate link is stored; a registered user gets
        // the cabinet. The player is opened for a result, and onActivityResult clears
        // Data.sharePublicTest when that result code is 4.
        if(Data.isUserGuest) {
            Intent intent = new Intent(ActivityAuthorization.this, ActivityPlayLesson_v2.class);
            intent.putExtra("recordId", recordId);
            intent.putExtra("isPublic", true);
            intent.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
            intent.putExtra("mode", ActivityPlayLesson_v2.MODE_TEST);
            if(Data.cooperatePlayTestLink != null)// пришла ссылка на совместное прохождение
                intent.putExtra("isCooperate", true);// сохраняем признак, что это совместное прохождение
            startActivityForResult(intent, 4);
        }
        else startActivity(new Intent(ActivityAuthorization.this, ActivityTeacherCabinet.class));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs after onCreate and on every return to this screen, so a remembered Google account
        // with auto-auth enabled logs in again without a tap each time the activity becomes
        // visible.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
        isNeedGetUserAcc = (account == null);
        if (!isNeedGetUserAcc)
            userGmail = account.getEmail();
        if (!isNeedGetUserAcc && Data.isUseGoogleAutoAuth) {
            googleLogin(userGmail);
        }
        System.out.println(userGmail);
    }

    private void fingerprintAuth() {
        // On a match it runs code "1" with the stored user_login and user_password and blocks
        // until it finishes, entering the app only when the result is "ok". Cancelling does
        // nothing, which leaves the normal form.
        FingerprintDialog.initialize(this)
                .title(R.string.title_authorization)
                .callback(new FingerprintDialogCallback() {
                    @Override
                    public void onAuthenticationSucceeded() {
                        try {
                            SQLExecutor execSQL = new SQLExecutor();
                            execSQL.execute("1", Data.sPref.getString("user_login", ""), Data.sPref.getString("user_password", ""));
                            // The wait must come before Data.CONNECTION_FAILED is read, because
                            // that shared flag is checked only after the task has finished.
                            execSQL.get();
                            if (Data.CONNECTION_FAILED)
                                Toast.makeText(getApplicationContext(), R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                            else {
                                // A second get() on a finished task returns the same result
                                // without running the query again.
                                if (execSQL.get().equals("ok")) {
                                    Data.isUserGuest = false;
                                    loadAppInfo();// вызываем метод входа в кабинет и загружаем информацию о приложении и о пользователе
                                }
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    @Override
                    public void onAuthenticationCancel() {}
                }).show();
    }

    /**
     * The request code equals RESULT_CODE_REGISTRATION_OK, but onActivityResult branches on the
     * result code that ActivityRegistration returns.
     */
    public void registration(View view) {
        if (Data.isAudioOn) Data.mpButton.start();
        Intent intent = new Intent(this, ActivityRegistration.class);
        startActivityForResult(intent, RESULT_CODE_REGISTRATION_OK);
    }

    @SuppressLint("Deprecation")
    // восстановление пароля
    public void passwordRecovery(View view) {
        // Code "30" with the typed email answers "1" when the address is known; only then is the
        // reset flow through Firebase started.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View dialogView = View.inflate(ActivityAuthorization.this, R.layout.dialog_reset_password, null);
        dialogBuilder.setView(dialogView);
        // переключаем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is toggled once here and once more by whichever button closes the dialog,
        // so the two toggles form a pair.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        final EditText email = dialogView.findViewById(R.id.etResetEmail);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (Data.isAudioOn) Data.mpButton.start();
                try {
                    SQLExecutor execSQL = new SQLExecutor();
                    execSQL.execute("30", email.getText().toString());
                    // Any answer other than "1" shows either the connection error or
                    // email-not-found, depending on the shared connection flag.
                    if ("1".equals(execSQL.get()))
                        createNewUserAndSendEmail(email.getText().toString());
                    else {
                        Toast.makeText(getApplicationContext(), getString(Data.CONNECTION_FAILED ? R.string.error_connection_to_server : R.string.toast_email_not_found), Toast.LENGTH_LONG).show();
                    }
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
    }

    private static String generateInitialPassword() {
        // 160 random bits written in base 32 give at most 32 characters, because each digit holds
        // 5 bits and 160 / 5 = 32; leading zero bits make the string shorter.
        return new BigInteger(160, new SecureRandom()).toString(32);
    }

    public void createNewUserAndSendEmail(String email) {
        // Creating the account only has to succeed or to fail because the email is already taken.
        // Both of those branches send the same reset email and set isNeedUpdatePassword, while any
        // other error shows its message.
        mAuth.createUserWithEmailAndPassword(email, generateInitialPassword())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            mAuth.sendPasswordResetEmail(email)
                                    .addOnCompleteListener(new OnCompleteListener<Void>() {
                                        @Override
                                        public void onComplete(@NonNull Task<Void> task) {
                                            if (task.isSuccessful()) {
                                                Toast.makeText(getApplicationContext(), getString(R.string.toast_password_recovery), Toast.LENGTH_SHORT).show();
                                                isNeedUpdatePassword = true;
                                            }else Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                        }
                                    });
                        } else {
                            try {
                                // Rethrowing the task's exception lets the catch clauses pick by
                                // type: a user collision means the account already exists and only
                                // the reset email is needed.
                                throw task.getException();
                            } catch (FirebaseAuthUserCollisionException existEmail) {
                                mAuth.sendPasswordResetEmail(email)
                                        .addOnCompleteListener(new OnCompleteListener<Void>() {
                                            @Override
                                            public void onComplete(@NonNull Task<Void> task) {
                                                if (task.isSuccessful()) {
                                                    Toast.makeText(getApplicationContext(), getString(R.string.toast_password_recovery), Toast.LENGTH_SHORT).show();
                                                    isNeedUpdatePassword = true;
                                                }else Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                });
    }

    // загрузка информации о приложении и о пользователе (тесты, дисциплины и т.п.)
    private void loadAppInfo() {
        // Every successful login path ends here: the email, guest flag and analytics event are set
        // by the caller before this runs.
        new LoadMainAppInfo(this, this).execute();
    }

    //если пароль был изменён, то обновляем его здесь
    public void updateUserPassword(View view) {
        // The Firebase sign-in with the typed pair succeeds only with the password chosen through
        // the reset email. On success, code "31" stores that pair, the flag is cleared and
        // login(view) runs again, this time on the normal path.
        mAuth.signInWithEmailAndPassword(login.getText().toString(), password.getText().toString())
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            SQLExecutor execSQL = new SQLExecutor();
                            execSQL.execute("31", login.getText().toString(), password.getText().toString());
                            try {
                                execSQL.get();
                            } catch (ExecutionException | InterruptedException e) {
                                e.printStackTrace();
                            }
                            isNeedUpdatePassword = false;
                            login(view);
                        } else {
                            // Re-enables the button that login disabled, so the user can correct
                            // the password and try again.
                            view.setClickable(true);
                            Toast.makeText(getApplicationContext(), task.getException().getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    public void login(View view) {
        if (Data.isAudioOn) Data.mpButton.start();
        // The button stays disabled while a check runs; the connection-failure and wrong-login
        // paths enable it again, and on success it stays off while the next screen loads.
        view.setClickable(false);
        if (isNeedUpdatePassword)
            updateUserPassword(view);
        else {
            try {
                SQLExecutor execSQL = new SQLExecutor();
                // get() blocks the calling thread until SQLExecutor finishes, so the connection
                // flag and the "ok" result below are final when they are read.
                execSQL.execute("1", login.getText().toString(), password.getText().toString());
                execSQL.get();
                if (Data.CONNECTION_FAILED) {
                    Toast.makeText(this, R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                    view.setClickable(true);
                } else {
                    if (execSQL.get().equals("ok")) {
                        // With the switch off only rememberMe is reset to 0; login and password
                        // saved earlier remain in the file but are no longer put into the form by
                        // onCreate.
                        SharedPreferences.Editor e = Data.sPref.edit();    // Запоминаем данные
                        if (isSaveLogin.isChecked()) {
                            e.putString("login", login.getText().toString());
                            e.putString("password", password.getText().toString());
                            e.putInt("rememberMe", 1);
                        } else
                            e.putInt("rememberMe", 0);
                        e.apply();// после чего сохраняем их
                        Data.userEmail = login.getText().toString();
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD, "login");
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                        Data.isUserGuest = false;
                        loadAppInfo();// вызываем метод входа в кабинет и загружаем информацию о приложении и о пользователе
                    } else {
                        Toast.makeText(this, R.string.error_login, Toast.LENGTH_LONG).show();
                        view.setClickable(true);
                    }
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Result codes 1, 2 and 3 do the same thing: they copy the returned login and password
        // into the form. Example: an activity ending with result 3 lands in the activation branch
        // whatever request code started it.
        if (resultCode == RESULT_CODE_REGISTRATION_OK) {
            login.setText(result.getStringExtra("login"));
            password.setText(result.getStringExtra("password"));
        }else if (resultCode == RESULT_ACTIVATE_OK) {
            login.setText(result.getStringExtra("login"));
            password.setText(result.getStringExtra("password"));
        }
        else if (resultCode == RESULT_CODE_PASS_RECOVERY_OK) {
            login.setText(result.getStringExtra("login"));
            password.setText(result.getStringExtra("password"));
        }else if (resultCode == 4) {// кооп тест
            Data.sharePublicTest = null;
        } else if (requestCode == RC_SIGN_IN_OK) {
            try {
                // The Task returned from this call is always completed, no need to attach
                // a listener.
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(result);
                // getResult throws ApiException when the picker was cancelled or failed; the catch
                // only prints it, and the screen stays as it is.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String email = account.getEmail();
                Uri fhoto = account.getPhotoUrl();
                SQLExecutor execSQL = new SQLExecutor();
                execSQL.execute("30", email);
                // A known email ("1" from code "30") logs in; otherwise, unless the connection
                // failed, a new account is registered with the Google display name and photo, and
                // that registration logs in afterwards.
                if ("1".equals(execSQL.get()))
                    googleLogin(email);
                else if (Data.CONNECTION_FAILED)
                    Toast.makeText(this, R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                else {
                    registerNewUser(email, account.getDisplayName(), fhoto);
                }
            } catch (ApiException | InterruptedException | ExecutionException e) {
                // The ApiException status code indicates the detailed failure reason.
                // Please refer to the GoogleSignInStatusCodes class reference for more information.
                e.printStackTrace();
            }
        }
        else super.onActivityResult(requestCode, resultCode, result);
    }

    void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // Handle the success of the consume operation.
                }
            }
        };
    }

    public void testFirebase(View view) {
        // Opens ActivityCooperatePlay directly, without any login or test code.
        Intent intent = new Intent(this, ActivityCooperatePlay.class);
        startActivity(intent);
    }

    // вход в приложение как google пользователь
    private void googleLogin(String userEmail) {
        // Code "54" runs with the email and is waited on; only the connection flag is checked, and
        // the returned value is not compared with anything before entering the app.
        try {
            SQLExecutor execSQL = new SQLExecutor();
            execSQL.execute("54", userEmail);
            execSQL.get();
            if (Data.CONNECTION_FAILED)
                Toast.makeText(this, R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
            else{
                Data.userEmail = userEmail;
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "login");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
                Data.isUserGuest = false;
                loadAppInfo();// вызываем метод входа в кабинет и загружаем информацию о приложении и о пользователе
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    // выбор пользователя google
    private void selectUser() {
        // The chosen account comes back in onActivityResult under request code RC_SIGN_IN_OK.
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN_OK);
    }

    // регистрация нового пользователя google
    private void registerNewUser(String email, String name, Uri fhoto) {
        // Code "2" with the email, a random password, the display name and "0" returns the new
        // user id. When there is a photo, the download is awaited so that Data's avatar stream
        // exists before code "129" saves it under that id. googleLogin runs even when one of these
        // steps threw.
        try {
            SQLExecutor execSQL = new SQLExecutor();
            execSQL.execute("2", email, generateInitialPassword(), name, "0");
            String userId = execSQL.get();
            if(fhoto != null) {// если у пользователя есть фото
                LoadProfileImage loadImage = new LoadProfileImage();
                loadImage.execute(fhoto.toString());
                loadImage.get();
                execSQL = new SQLExecutor();// сохраняем фото в БД
                execSQL.execute("129", "users", userId);
                execSQL.get();
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        googleLogin(email);// после регистрации вызываем вход
    }

    @Override
    public void onBackPressed() {
        // The statement is closed before the connection it belongs to, and both are set to null so
        // that later code can see no open connection. finishAffinity then finishes this activity
        // together with those below it in the task that share its affinity.
        try {
            if(Data.statement != null) {
                Data.statement.close();
                Data.statement = null;
            }
            if(Data.connection != null) {
                Data.connection.close();
                Data.connection = null;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        finishAffinity();
    }

}
