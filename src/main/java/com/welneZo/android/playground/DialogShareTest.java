/*
 * A modal dialog that shares one lesson, identified by id and name, in one of four ways: a
 * Firebase dynamic link, an in-app friend picker, an email lookup on the server, or submission to
 * a public topic. Radio-group listeners store the chosen play mode and share mode in instance
 * fields. The OK handler then switches on those fields, either launching an intent or sending
 * numbered commands through SQLExecutor and reading the result to pick a toast. Data supplies the
 * user id, the button sound and the notification text.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.util.concurrent.ExecutionException;

public class DialogShareTest {
    Context context;
    /**
     * The value changes only when a radio check changes, so if the user never touches the group,
     * the dialog keeps exam mode whatever the layout shows as checked.
     */
    int playMode = 1; //1-exam; 2-training
    /**
     * Likewise, pressing OK without touching the share-mode group takes the link path.
     */
    int shareMode = 0; //0-link; 1-friend; 2-email; 3-public share
    String code = "";
    boolean isNeedCreateShareTest = false;
    String lessonId;
    private String lessonName;

    /**
     * The lesson id goes into the share link and every server request, and the lesson name is used
     * only in the link-share message text.
     */
    public DialogShareTest(Context context, String lessonId, String lessonName) {
        this.context = context;
        this.lessonId = lessonId;
        this.lessonName = lessonName;
    }

    /**
     * This method returns right after show(). All the work happens later in the listeners, which
     * capture the final local views and the InputMethodManager.
     */
    public void showShareDialog (){
        final InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        View view = View.inflate(context, R.layout.dialog_share_test, null);
        builder.setView(view);
        final EditText emailInput = view.findViewById(R.id.etFriendEmail);
        final ImageView trainingInfoIcon = view.findViewById(R.id.imageInfoModeTraining);
        final Spinner spinner = view.findViewById(R.id.spinLanguage);
        final Spinner spinnerTopics = view.findViewById(R.id.spinPublicTopic);
        final ImageView examInfoIcon = view.findViewById(R.id.imageInfoModeExam);
        final LinearLayout publicOptions = view.findViewById(R.id.llPublicOptions);

        // Both info icons only play the button sound and show a long toast; they never change
        // playMode.
        trainingInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                Toast.makeText(context, context.getString(R.string.toast_training_info), Toast.LENGTH_LONG).show();
            }
        });

        examInfoIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) Data.mpButton.start();
                Toast.makeText(context, context.getString(R.string.toast_exam_info), Toast.LENGTH_LONG).show();
            }
        });


        // The variable rg is reused below, but each listener is attached to its own group before
        // the reassignment, so both groups keep their listeners.
        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rgTestMode);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (Data.isAudioOn) Data.mpButton.start();
                // A checked id that matches neither case leaves playMode as it was.
                switch(checkedId) {
                    case R.id.rbExam:
                        playMode = 1;
                        break;
                    case R.id.rbTraining:
                        playMode = 2;
                        break;
                }
            }
        });

        rg = (RadioGroup) view.findViewById(R.id.rgShareMode);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (Data.isAudioOn) Data.mpButton.start();
                switch(checkedId) {
                    case R.id.rbLink:
                        // The keyboard is hidden while the email field still has a window token,
                        // and only then is the field cleared of focus and hidden.
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                        emailInput.clearFocus();
                        emailInput.setVisibility(View.GONE);
                        publicOptions.setVisibility(View.GONE);
                        shareMode = 0;
                        break;
                    case R.id.rbFriend:
                        emailInput.setVisibility(View.GONE);
                        publicOptions.setVisibility(View.GONE);
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                        shareMode = 1;
                        break;
                    case R.id.rbEmail:
                        emailInput.setVisibility(View.VISIBLE);
                        // Selecting email mode again wipes any address typed earlier.
                        emailInput.setText("");
                        emailInput.requestFocus();
                        publicOptions.setVisibility(View.GONE);
                        // The keyboard is requested after requestFocus, because the input method
                        // attaches to the focused view.
                        imm.showSoftInput(emailInput, 0);
                        shareMode = 2;
                        break;

                    case R.id.rbPublic:
                        imm.hideSoftInputFromWindow(emailInput.getWindowToken(), 0);
                        emailInput.setVisibility(View.GONE);
                        publicOptions.setVisibility(View.VISIBLE);
                        shareMode = 3;
                        break;
                }
            }
        });

        builder.setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Data.isAudioOn) Data.mpButton.start();
                switch (shareMode) {
                    case 0:
                        // The lesson id, user id and play mode are appended as path segments, so
                        // lesson "42", user "7" in training mode gives a link ending in "/42/7/2".
                        final Uri uri = FirebaseDynamicLinks.getInstance().createDynamicLink()
                                .setLink(Uri.parse("https://sharetest.example/?link=https://sharetest.example&apn=com.welneZo.android.playground/" + lessonId + "/" + Data.userId + "/" + playMode))
                                .setDomainUriPrefix("https://sharetest.example")
                                .setAndroidParameters(
                                        new DynamicLink.AndroidParameters.Builder().build())
                                .buildDynamicLink()
                                .getUri();

                        // This is a bare ACTION_SEND with text/plain, so the system chooses how to
                        // offer target apps; no chooser is built here.
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(Intent.ACTION_SEND);
                        sendIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.share_test_by_code_text) + lessonName + "\n" + uri.toString());
                        sendIntent.setType("text/plain");

                        context.startActivity(sendIntent);
                        // The event is logged once the send intent has been started, whether or
                        // not the user completes the share.
                        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.METHOD, "share_test_by_code");
                        mFirebaseAnalytics.logEvent("share_test_by_code", bundle);
                        break;
                    case 1:
                        Intent intentShareLesson = new Intent(context,ActivityShareLesson.class);
                        intentShareLesson.putExtra("recordId",lessonId);
                        intentShareLesson.putExtra("mode",ActivityShareLesson.MODE_SHARE_LESSON);
                        // The play mode travels as a String ("1" or "2") built by concatenation,
                        // not as an int extra.
                        intentShareLesson.putExtra("playMode",""+playMode);
                        context.startActivity(intentShareLesson);
                        break;
                    case 2:
                        try {
                            SQLExecutor sqlExecutor = new SQLExecutor();
                            // Command "111" is sent with, in order, the typed email, the user id,
                            // the lesson id and the play mode.
                            sqlExecutor.execute("111", emailInput.getText().toString(), Data.userId, lessonId, "" + playMode);
                            String result = sqlExecutor.get();
                            // A null result is treated as a connection failure, and this break
                            // leaves the outer shareMode switch.
                            if (result == null) {
                                Toast.makeText(context, R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                                break;
                            }
                            switch (result) {
                                case "emailNotExists":
                                    Toast.makeText(context, R.string.friends_user_not_found, Toast.LENGTH_LONG).show();
                                    break;
                                case "testAlreadyShared":
                                    Toast.makeText(context, R.string.share_lesson_already_shared, Toast.LENGTH_SHORT).show();
                                    break;
                                default:
                                    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
                                    bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.METHOD, "share_test_by_email");
                                    mFirebaseAnalytics.logEvent("share_test_by_email", bundle);
                                    Toast.makeText(context, R.string.toast_completed, Toast.LENGTH_LONG).show();
                                    // An empty result counts as success with no notification. A
                                    // non-empty result becomes FcmNotificationsSender's first
                                    // argument, with a body built from the teacher name and the
                                    // quoted test name.
                                    if (!result.equals("")) {
                                        FcmNotificationsSender notificationsSender = new FcmNotificationsSender(result, context.getString(R.string.notification_new_test_access), Data.notificationTeacherName + context.getString(R.string.notification_test_share) + "\"" + Data.notificationTestName + "\"", context);
                                        notificationsSender.sendNotifications();
                                    }
                                    break;
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            // Failures are only printed; the user sees no toast, since the dialog
                            // is already closing.
                            e.printStackTrace();
                        }
                        break;
                    case 3:
                        // The language is the zero-based spinner position, so the first item gives
                        // "0", while the topic is shifted by one, so the third topic gives "3".
                        String language = "" + spinner.getSelectedItemPosition();
                        String topicId = "" + (spinnerTopics.getSelectedItemPosition() + 1);

                        try {
                            SQLExecutor sqlExecutor = new SQLExecutor();
                            // Command "138" is checked for lesson and language. A result of "2"
                            // leads to submission with "125", "1" shows the already-shared toast,
                            // and any other non-null value shows the on-validation toast.
                            sqlExecutor.execute("138", lessonId, language);
                            String result = sqlExecutor.get();
                            if (result == null) {
                                Toast.makeText(context, R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                                break;
                            }
                            if (result.equals("2")) {
                                sqlExecutor = new SQLExecutor();
                                sqlExecutor.execute("125", lessonId, Data.userId, topicId, language);
                                // The result of "125" is not read, so the verify toast appears
                                // even if that request returned null.
                                sqlExecutor.get();
                                Toast toast = Toast.makeText(context, R.string.toast_public_verify_message, Toast.LENGTH_LONG);
                                toast.show();
                            } else if (result.equals("1")) {
                                Toast toast = Toast.makeText(context, R.string.toast_public_already_shared, Toast.LENGTH_LONG);
                                toast.show();
                            } else {
                                Toast toast = Toast.makeText(context, R.string.toast_public_on_validation, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } catch (ExecutionException | InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }).setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    public static void hideKeyboard(Activity activity) {
        // The content root view supplies the window token, and the null check skips hiding when
        // the activity has no content view.
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
