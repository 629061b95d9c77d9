/*
 * Edits or creates a topic's name and info text through SQLExecutor, with the branch chosen by the
 * int extra under EXTRA_MODE. onCreate reads the topic id and mode; in edit mode it waits on the
 * executor and then fills both fields from Data.topicName and Data.topicInfo. saveTopicInfo is a
 * click handler, as its View parameter shows. It sends the edited texts in edit mode, or the name,
 * Data.userId and info in any other mode, then sets a result code and closes the screen.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.concurrent.ExecutionException;

public class ActivityTopicInfo extends AppCompatActivity {

    public static final String EXTRA_TOPIC_ID = "topicId";
    static final String EXTRA_MODE = "mode";
    static final int MODE_EDIT_DATA = 1;
    static final int MODE_ADD = 2;

    EditText infoText;
    EditText name;
    int mode;
    String topicId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_topic_info);
        setTitle(R.string.title_topic_info);

        topicId = getIntent().getStringExtra(EXTRA_TOPIC_ID);
        // A missing mode extra yields 0, which matches neither constant. In that case nothing is
        // loaded here, and a later save takes the add branch.
        mode = getIntent().getIntExtra(EXTRA_MODE, 0);

        infoText = findViewById(R.id.etTopicInfo);
        name = findViewById(R.id.etTopicName);

        if (mode == MODE_EDIT_DATA) {
            try {
                SQLExecutor executor = new SQLExecutor();
                executor.execute("50", topicId);
                // Data.topicName and Data.topicInfo are read only after get() returns. If get()
                // throws, both fields keep their layout text.
                executor.get();
                name.setText(Data.topicName);
                infoText.setText(Data.topicInfo);
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Save handler; if waiting on the database call throws, an error toast is shown and the screen stays open.
     */
    public void saveTopicInfo(View view) {

        try {
            if (mode == MODE_EDIT_DATA) {
                SQLExecutor executor = new SQLExecutor();
                executor.execute("51", topicId, infoText.getText().toString(), name.getText().toString());
                executor.get();
                // Result codes 1 and 2 equal MODE_EDIT_DATA and MODE_ADD, so the caller can tell
                // which branch saved.
                setResult(1);
            } else {
                SQLExecutor executor = new SQLExecutor();
                executor.execute("48", name.getText().toString(), Data.userId, infoText.getText().toString());
                setResult(2);
            }
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.error_connection_to_server, Toast.LENGTH_SHORT).show();
            return;
        }

        Toast toast = Toast.makeText(this, R.string.toast_completed, Toast.LENGTH_SHORT);
        toast.show();

        finish();
    }
}
