/*
 * Lists the teacher's topics from Data.topicList, shows a centered placeholder when there are
 * none, and starts screens to create, edit or share a topic. Changes end in refreshTopicList:
 * deleting reloads right after the request finishes, and returning from the create or edit screen
 * reloads through onActivityResult whatever the result. Each reload blocks until the SQLExecutor
 * request has filled Data.topicList, then builds a new adapter over it.
 */
package com.welneZo.android.playground;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.concurrent.ExecutionException;

public class FragmentTopic extends Fragment {

    ListView listView;
    LinearLayout topicsLayout;
    SimpleAdapter adapter;
    String[] from;
    int[] to;
    /**
     * Used as request codes for the edit and create screens; onActivityResult ignores them and
     * reloads in every case.
     */
    final static int RESULT_CODE_EDIT_OK = 1;
    final static int RESULT_CODE_CREATE_OK = 2;
    /**
     * Id of the placeholder view added on the last empty reload, kept so the next reload can
     * remove it.
     */
    int emptyTextId = 0;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);
        listView = view.findViewById(R.id.lvTopics);
        topicsLayout = view.findViewById(R.id.llTopicList);
        from = new String[] {"id", "name"};
        to = new int[] {R.id.tvTopicId, R.id.tvTopicTitle};
        // from and to must be set before this call, since the adapter built inside reads them.
        refreshTopicList();
        listView.setDividerHeight(5);
        registerForContextMenu(listView);

        FloatingActionButton fabTopic = view.findViewById(R.id.fabTopic);
        fabTopic.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ActivityTopicInfo.class);
                intent.putExtra("mode", ActivityTopicInfo.MODE_ADD);
                startActivityForResult(intent, RESULT_CODE_CREATE_OK);
            }
        });
        return view;
    }

    public void refreshTopicList() {
        // Runs request "47" and waits for it, so Data.topicList is current before the new adapter
        // reads it.
        SQLExecutor executor = new SQLExecutor();
        executor.execute("47");
        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        adapter = new AdapterTopics(this, getContext(), Data.topicList,
                    R.layout.item_topic_list, from, to);
        listView.setAdapter(adapter);

        // Removes the previous placeholder first; without this, each empty reload would stack
        // another one.
        if (topicsLayout.findViewById(emptyTextId) != null)
            topicsLayout.removeView(topicsLayout.findViewById(emptyTextId));

        if (Data.topicList.size() == 0) {
            TextView emptyListTopicStub = new TextView(getContext());
            emptyListTopicStub.setText(getString(R.string.empty_list_topics));
            // A fresh id is generated each time and saved for removal on the next reload.
            emptyListTopicStub.setId(emptyTextId = View.generateViewId());
            emptyListTopicStub.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            emptyListTopicStub.setLayoutParams(lParams);
            topicsLayout.addView(emptyListTopicStub);
        }
    }

    /**
     * Data.isShowConfirmation chooses between asking first and deleting at once.
     */
    public void delete(String topicId) {
        if (Data.isShowConfirmation)
            deleteConfirmation(topicId);
        else
            deleteTopic(topicId);
    }

    public void info(String topicId) {
        Intent intent = new Intent(getContext(), ActivityTopicInfo.class);
        intent.putExtra("topicId", topicId);
        intent.putExtra("mode", ActivityTopicInfo.MODE_EDIT_DATA);
        startActivityForResult(intent, RESULT_CODE_EDIT_OK);
    }

    public void share(String topicId) {
        // The id is both kept in Data.topicId and passed as recordId to the share screen.
        Data.topicId = topicId;
        Intent intent = new Intent(getContext(), ActivityShareLesson.class);
        intent.putExtra("recordId", topicId);
        intent.putExtra("mode", ActivityShareLesson.MODE_SHARE_TOPIC);
        startActivity(intent);
    }

    /**
     * The list is reloaded only after the delete request has finished.
     */
    private void deleteTopic(String topicId) {
        SQLExecutor executor = new SQLExecutor();
        executor.execute("49", topicId);
        try {
            executor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        refreshTopicList();
    }

    public void deleteConfirmation(String topicId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.delete_confirmation)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        deleteTopic(topicId);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads after any return from a started screen, including a cancelled one.
        refreshTopicList();
    }
}
