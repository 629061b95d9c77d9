/*
 * Edits, creates or shows one lesson and manages the topics offered in its spinner. onCreate reads
 * the record id and mode from the intent and builds the form. Outside add mode it waits on an
 * SQLExecutor call and copies the lesson fields from the shared Data holder into the views. Saving
 * runs save, then checkOnSaveTask, then saveTask, which writes the lesson, sets a result code,
 * passes media to the inherited updateMedia and finishes. Adding, renaming and deleting a topic
 * each wait on an executor call and then rebuild the spinner from Data.topicList, whose first
 * entry is always the local placeholder.
 */
package com.welneZo.android.playground;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class ActivityLessonInfo extends BaseTask {

    /**
     * Callers must supply the record id as a String and the mode as an int; if an extra is
     * missing, the record id is null and the mode is 0.
     */
    static final String EXTRA_RECORD_ID = "recordId";
    static final String EXTRA_MODE = "mode";

    /**
     * Only MODE_EDIT_DATA and MODE_ADD make saveTask write the lesson; MODE_SHOW_PLAY_DATA hides
     * the action bar and skips loading topics.
     */
    static final int MODE_ADD = 1;
    static final int MODE_EDIT_DATA = 2;
    static final int MODE_SHOW_PLAY_DATA = 3;
    /**
     * Result codes set by saveTask; back or up navigation finishes without setting one.
     */
    static final int CREATE_LESSON_OK = 2;
    static final int EDIT_LESSON_OK = 1;

    EditText infoText;
    EditText lessonName;
    EditText lessonTimer;
    EditText testPrice;
    Switch isTestPaid;

    Spinner topicSpinner;

    LinearLayout lessonInfo;

    /**
     * In add mode this is replaced by the id that the insert call in saveTask returns.
     */
    String lessonId;

    /**
     * Placeholder topic, re-inserted at index 0 on every spinner refresh; editTopic and
     * deleteTopic refuse to act on its id "2".
     */
    TreeMap<String, String> allItem;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        taskType = "homework";

        Intent intent = getIntent();
        lessonId = intent.getStringExtra(EXTRA_RECORD_ID);
        mode = intent.getIntExtra(EXTRA_MODE, 0);

        setContentView(R.layout.activity_lesson_info);

        infoText = (EditText) findViewById(R.id.etLessonInfo);
        lessonName = (EditText) findViewById(R.id.etLessonName);
        lessonInfo = (LinearLayout) findViewById(R.id.llLessonInfo);
        lessonTimer = (EditText) findViewById(R.id.etLessonTimer);
        topicSpinner = (Spinner) findViewById(R.id.spinTopic);
        isTestPaid = (Switch) findViewById(R.id.swPaidTest);
        testPrice = (EditText) findViewById(R.id.etTestPrice);

        // Checking the switch makes the price field editable and shows a warning when
        // Data.userPayPal is empty. Unchecking it clears the price, so saveTask then sends an
        // empty price and checkOnSaveTask skips the price rule.
        isTestPaid.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    testPrice.setFocusable(true);
                    testPrice.setFocusableInTouchMode(true);
                    if (Data.userPayPal.equals("")) {
                        Toast.makeText(getApplicationContext(), getString(R.string.toast_add_paypal), Toast.LENGTH_LONG).show();
                    }
                } else {
                    testPrice.setFocusable(false);
                    testPrice.setText("");
                }
            }
        });

        // While a finger is on the field, the parent is told not to intercept touches, so
        // scrolling the text is not taken over; ACTION_UP releases that. Returning false leaves
        // the normal EditText handling in place.
        infoText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        allItem = new TreeMap<>();
        allItem.put("name", getResources().getString(R.string.not_selected));
        allItem.put("id", "2");
        // Reset before loading; refreshTopicSpinnerData later selects the entry whose id equals
        // Data.topicId.
        Data.topicId = "0";

        initMediaResources();

        if (mode != MODE_ADD) {

            SQLExecutor sqlExc = new SQLExecutor();
            sqlExc.execute("39", lessonId);
            try {
                // get() blocks until the executor finishes, so the Data fields read next are the
                // ones it left. On an exception the fields stay empty and the rest of onCreate
                // still runs.
                sqlExc.get();
                lessonName.setText(Data.lessonName);
                lessonTimer.setText(Data.lessonTime);
                infoText.setText(Data.lessonInfo);
                youtubeId = Data.lessonYoutube;
                attachedFileName = Data.fileName;
                // A non-null price means a paid test. setChecked fires the switch listener, which
                // makes the field editable before the text is set.
                if (Data.lessonPrice != null) {
                    isTestPaid.setChecked(true);
                    testPrice.setText(Data.lessonPrice);
                }
                Data.taskId = lessonId;
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }

            if ((mode == MODE_SHOW_PLAY_DATA)) {
                // In play mode an empty description is removed from the layout instead of being
                // shown blank.
                if (Data.lessonInfo.equals("")) lessonInfo.removeView(infoText);
                getSupportActionBar().hide();
            }

            initMedia();

        }

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (mode != MODE_SHOW_PLAY_DATA) refreshTopicSpinnerData();

    }

    @Override
    public void zoomImage(View view) {
        if (mode == MODE_SHOW_PLAY_DATA) {
            Intent intent = new Intent(this.getApplicationContext(), FullScreenImage.class);
            startActivity(intent);
        } else {
            super.zoomImage(view);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_save_task:
                save(findViewById(R.id.btSaveLesson));
                return true;
            // With no break or return here, the call still falls through to the superclass handler
            // after finish.
            case android.R.id.home:
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void save(View view) {
        if (Data.isAudioOn) Data.mpButton.start();
        // Disabled at once to block a second tap. The empty-name path below turns it back on, and
        // so do the size and price checks in checkOnSaveTask.
        view.setEnabled(false);

        if (lessonName.getText().toString().equals("")) {
            Toast.makeText(this, R.string.toast_test_title_empty, Toast.LENGTH_SHORT).show();
            view.setEnabled(true);
        }
        else {
            if (checkOnSaveTask(view, this)) saveTask();
        }

    }

    /**
     * Returns false after a toast on the first rule that fails: audio or a file that is too large
     * when new content is to be uploaded, an image that is too large (checked always), or a paid
     * test without a price. (A test has no question; its required name is checked in save.)
     */
    public boolean checkOnSaveTask(View view, Activity activity) {

        if (Data.isAudioOn) Data.mpButton.start();

        if (isNeedUpdateAudio) if (Data.audioFileSize > Data.MAX_FILE_SIZE) {
            Toast.makeText(this, getString(R.string.saving_audio_error), Toast.LENGTH_LONG).show();
            view.setEnabled(true);
            return false;
        }

        if (Data.imageFileSize > Data.MAX_FILE_SIZE) {
            Toast.makeText(this, getString(R.string.saving_image_error), Toast.LENGTH_LONG).show();
            view.setEnabled(true);
            return false;
        }

        if (isNeedUpdateFile) if (Data.fileSize > Data.MAX_FILE_SIZE) {
            Toast.makeText(this, getString(R.string.saving_file_error), Toast.LENGTH_LONG).show();
            view.setEnabled(true);
            return false;
        }

        if (isTestPaid.isChecked()) {
            if (testPrice.getText().toString().equals("")) {
                Toast.makeText(this, getString(R.string.paid_test_no_price), Toast.LENGTH_LONG).show();
                view.setEnabled(true);
                return false;
            }
        }

        view.setEnabled(false);

        return true;
    }

    /**
     * Edit mode sends the existing id; add mode sends the user id and takes the new record id from
     * get(). The topic id comes from the map at the spinner position, so the placeholder at index
     * 0 gives "2". Any other mode writes nothing but still updates media, logs the event and
     * finishes.
     */
    public void saveTask() {
        try {
            SQLExecutor sqlExc = new SQLExecutor();
            if (mode == MODE_EDIT_DATA) {
                sqlExc.execute("40", lessonId, infoText.getText().toString(),
                        lessonName.getText().toString(), Data.topicList.get(topicSpinner.getSelectedItemPosition()).get("id"),
                        youtubeId, lessonTimer.getText().toString(), testPrice.getText().toString());
                sqlExc.get();
                setResult(EDIT_LESSON_OK);
            } else if (mode == MODE_ADD) {
                sqlExc.execute("4", lessonName.getText().toString(), Data.userId,
                        Data.topicList.get(topicSpinner.getSelectedItemPosition()).get("id"),
                        infoText.getText().toString(), youtubeId, lessonTimer.getText().toString(), testPrice.getText().toString());
                lessonId = sqlExc.get();
                setResult(CREATE_LESSON_OK);
            }
            // taskId needs the final id before updateMedia runs; in add mode that id exists only
            // after the insert.
            taskId = lessonId;
            updateMedia();

            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            String eventName = "create_test";
            bundle.putString("method", eventName);
            mFirebaseAnalytics.logEvent(eventName, bundle);

        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        // Reached even after an exception, so the screen always closes; the caller gets a result
        // code only if setResult was reached.
        finish();
    }

    public void onBackPressed() {
        finish();
    }

    /**
     * OK inserts the typed name for the current user, rebuilds the spinner and selects its last
     * entry. Both buttons toggle the keyboard that was opened here back off.
     */
    public void addTopic(View view) {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_add_topic, null);
        alert.setView(dialogView);

        final EditText name = dialogView.findViewById(R.id.etTopicTitle);

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                try {
                    SQLExecutor sqlExc = new SQLExecutor();
                    sqlExc.execute("48", name.getText().toString(), Data.userId, "");
                    sqlExc.get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                refreshTopicSpinnerData();
                topicSpinner.setSelection(Data.topicList.size() - 1);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        AlertDialog alertToShow = alert.create();
        alertToShow.show();
    }

    /**
     * Blocks on the executor, then prepends the placeholder so that spinner positions match
     * Data.topicList indexes. With two stored topics the list is placeholder, A, B, and position 2
     * reads B's id.
     */
    private void refreshTopicSpinnerData() {

        SQLExecutor sqlExc = new SQLExecutor();
        sqlExc.execute("47");
        try {
            sqlExc.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        Data.topicList.add(0, allItem);

        SimpleAdapter adapterSpinner = new SimpleAdapter(this, Data.topicList,
                android.R.layout.simple_spinner_item, new String[] {"name"}, new int[]{android.R.id.text1});
        topicSpinner.setAdapter(adapterSpinner);

        // With ids "2", "7", "9" and Data.topicId "9", the loop stops at i = 2; with no match, the
        // adapter's default selection stays.
        int i = 0;
        for (TreeMap<String, String> topicMap : Data.topicList) {
            if (topicMap.get("id").equals(Data.topicId)) {
                topicSpinner.setSelection(i);
                break;
            } else {
                ++i;
            }
        }

    }

    public void editTopic(View view) {

        if (Data.topicList.get(topicSpinner.getSelectedItemPosition()).get("id").equals("2")) return;

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        final View dialogView = View.inflate(this, R.layout.dialog_add_topic, null);
        alert.setView(dialogView);

        final EditText name = dialogView.findViewById(R.id.etTopicTitle);

        name.setText(Data.topicList.get(topicSpinner.getSelectedItemPosition()).get("name"));

        InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        alert.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The position is read before the rebuild and selected again afterwards.
                int pos = topicSpinner.getSelectedItemPosition();
                try {
                    SQLExecutor sqlExc = new SQLExecutor();
                    sqlExc.execute("51", Data.topicList.get(pos).get("id"), "",
                            name.getText().toString());
                    sqlExc.get();
                } catch (ExecutionException | InterruptedException e) {
                    e.printStackTrace();
                }
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                refreshTopicSpinnerData();
                topicSpinner.setSelection(pos);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });

        AlertDialog alertToShow = alert.create();
        alertToShow.show();
    }

    /**
     * Asks for confirmation only when Data.isShowConfirmation is set; the placeholder is never
     * deleted.
     */
    public void deleteTopic(View view) {

        if (Data.topicList.get(topicSpinner.getSelectedItemPosition()).get("id").equals("2")) return;

        if (Data.isShowConfirmation)
            deleteConfirmation(Data.topicList.get(topicSpinner.getSelectedItemPosition()).get("id"));
        else deleteTopic(Data.topicList.get(topicSpinner.getSelectedItemPosition()).get("id"));
    }

    /**
     * After deleting, the selection falls back to index 0, the placeholder.
     */
    private void deleteTopic(String id) {

        SQLExecutor sqlExc = new SQLExecutor();
        sqlExc.execute("49", id);
        try {
            sqlExc.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        refreshTopicSpinnerData();
        topicSpinner.setSelection(0);

    }

    /**
     * The id is fixed when the dialog opens, so OK deletes that topic even if the spinner
     * selection changes in the meantime.
     */
    public void deleteConfirmation(final String id) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.delete_topic_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        deleteTopic(id);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showPaidInfo(View view) {
        Toast.makeText(getApplicationContext(), getString(R.string.toast_paid_info), Toast.LENGTH_LONG).show();
    }

}
