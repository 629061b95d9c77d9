/*
 * Shows the shared score list for a cooperative lesson session, using the activity's static
 * adapter in a RecyclerView. The close button sets this user's status to 0 under
 * sessionUsers/sessionId/userName and then resumes play. showInfo shows the title and, on the last
 * task, turns the screen into the final results with a close button and sets the activity's exit
 * flag. Hiding the fragment hides the title again.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FragmentShowCooperateScore extends Fragment {
    RecyclerView recyclerView;
    TextView title;
    Button close;

    ActivityPlayLesson_v2 activityPlayLesson;

    public FragmentShowCooperateScore(ActivityPlayLesson_v2 activityPlayLesson) {
        this.activityPlayLesson = activityPlayLesson;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_show_cooperate_score, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.rvCooperateUsers);
        title = (TextView) view.findViewById(R.id.tvScoreTitle);
        close = (Button) view.findViewById(R.id.btCloseResults);

        close.setOnClickListener(v -> {
            // The user's status is written before play continues, so the session record is updated
            // even if continuePlay moves to another screen.
            activityPlayLesson.mDatabase.child("sessionUsers").child(activityPlayLesson.sessionId).child(Data.userName).child("status").setValue(0);
            activityPlayLesson.continuePlay();
        });

        recyclerView.setAdapter(ActivityPlayLesson_v2.adapterCooperatePlay);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        return view;
    }

    public void showInfo() {
        title.setVisibility(View.VISIBLE);
        // taskIterator counts from zero: with 5 tasks the last index is 4, and 4 + 1 == 5.
        if (activityPlayLesson.taskIterator + 1 == Data.lessonTasksList.size()) {
            close.setVisibility(View.VISIBLE);
            title.setText(R.string.nav_bar_results);
            activityPlayLesson.isNeedListenExit = true;
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        System.out.println(hidden);
        if (hidden) {
            title.setVisibility(View.GONE);
        }
        super.onHiddenChanged(hidden);
    }
}
