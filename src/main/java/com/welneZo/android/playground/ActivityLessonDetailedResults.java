/*
 * Shows the outcome of a lesson from the shared Data.lessonResults list. When the intent asks for
 * MODE_LOAD_RESULTS, two SQLExecutor queries first reload that list. The screen then lists each
 * task through AdapterLessonDetailedResult, counts the correct answers, computes a percentage and
 * a coin score, and picks a result image and a sound that plays in a loop. onResume starts the
 * sound and onStop pauses it. Both back and the up arrow return result code 6.
 */
package com.welneZo.android.playground;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class ActivityLessonDetailedResults extends AppCompatActivity {
    LinearLayout layout;
    SimpleAdapter adapter;
    ListView listView;
    String[] from;
    int[] to;

    ImageView resultImage;
    TextView correct;
    TextView testName;
    TextView time;
    TextView score;

    SwipeRefreshLayout mSwipeRefreshLayout;

    String studentId;
    String lessonId;

    double correctCount = 0;
    double allCount;

    /**
     * Static, so one value is shared by every instance; it is overwritten on each onCreate from
     * the intent, defaulting to MODE_LOAD_LOCAL.
     */
    static int mode;
    static final int MODE_LOAD_LOCAL = 0;
    static final int MODE_LOAD_RESULTS = 1;
    static final String MODE = "showMode";
    static final String STUDENT_ID = "studentId";
    static final String LESSON_ID = "lessonId";
    static final String SHOW_COIN = "showCoin";


    boolean isNeedShowCoins;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lesson_detailed_resilts_new);
        setTitle(R.string.detailed_results);

        isNeedShowCoins = getIntent().getBooleanExtra(SHOW_COIN, false);

        listView = (ListView) findViewById(R.id.lvLessonResults);
        layout = (LinearLayout) findViewById(R.id.llLessonResults);
        resultImage = (ImageView) findViewById(R.id.ivResultImage);

        correct = (TextView) findViewById(R.id.tvCorrectPercent);
        testName = (TextView) findViewById(R.id.tvTestName);
        time = (TextView) findViewById(R.id.tvPassageTime);
        score = (TextView) findViewById(R.id.tvScore);

        Data.showResultMode = FragmentBaseResult.MODE_ALL_RESULTS;
        mode = getIntent().getIntExtra(MODE, MODE_LOAD_LOCAL);
        studentId = getIntent().getStringExtra(STUDENT_ID);
        lessonId = getIntent().getStringExtra(LESSON_ID);
        testName.setText(Data.lessonName);

        from = new String[]{"tasks_id", "name", "type"};
        to = new int[]{R.id.tvTaskId, R.id.tvTaskName, R.id.tvSortTaskType};

        // Must run before the counting below, because in results mode it refills
        // Data.lessonResults.
        refreshLessonResults();

        time.setText(getPassageTime(Data.startTestTime, Data.endTestTime));

        listView.setDividerHeight(0);
        registerForContextMenu(listView);
        // A correct task earns 100 unless it is an info task, which earns nothing, and every wrong
        // task costs 100. For example, 3 correct answers (one of them info) and 2 wrong ones give
        // 200 − 200 = 0, and the total can go below zero.
        int totalScore = 0;
        for (TreeMap<String, String> tempMap : Data.lessonResults) {
            if (tempMap.get("correct").equals("1")) {
                correctCount++;
                if (!tempMap.get("type").equals(Constants.TASK_TYPE_INFO)) {
                    totalScore += 100;
                }
            } else {
                totalScore -= 100;
            }
        }
        if (isNeedShowCoins) {
            score.setText(totalScore + "");
            findViewById(R.id.llShowCoins).setVisibility(View.VISIBLE);
        }

        // With an empty list this is 0/0, so correctPercent is NaN. Every comparison is then
        // false, which picks the bad sound and leaves the layout's default image.
        allCount = Double.parseDouble(Data.lessonResults.size() + "");
        // For example, 7 correct out of 10 gives 70.0, shown as "7/10 (70.0%)".
        double correctPercent = correctCount / allCount * 100;
        String correctResult = String.format(
                "%s %.0f/%.0f (%.1f%%)",
                getResources().getString(R.string.results_correct_answers),
                correctCount,
                allCount,
                correctPercent);
        correct.setText(correctResult);
        if (Data.isAudioOn) {
            if (correctPercent >= 80) {
                Data.mpShowResult = Data.mpResult5;
            } else if (correctPercent >= 60 && correctPercent < 80) {
                Data.mpShowResult = Data.mpResult4;
            } else {
                Data.mpShowResult = Data.mpResultBad;
            }
            // Restarting on completion makes the sound loop until onStop pauses it.
            Data.mpShowResult.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.start();
                }
            });
        }
        // Below 20 percent, the image from the layout is kept.
        if (correctPercent >= 20 && correctPercent < 40) {
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.result_02));
        } else if (correctPercent >= 40 && correctPercent < 60) {
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.result_03));
        } else if (correctPercent >= 60 && correctPercent < 80) {
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.result_04));
        } else if (correctPercent >= 80) {
            resultImage.setImageDrawable(getResources().getDrawable(R.drawable.result_05));
        }
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Data.isAudioOn) {
            Data.mpButton.start();
        }
        if (item.getItemId() == android.R.id.home) {
            setResult(6);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    public void refreshLessonResults() {
        if (mode == MODE_LOAD_RESULTS) {
            // Each get() blocks the UI thread until its query finishes, so the second query starts
            // only after the first has finished.
            try {
                SQLExecutor execDev = new SQLExecutor();
                execDev.execute(new String[]{"65", lessonId, studentId});
                execDev.get();
                SQLExecutor execQue = new SQLExecutor();
                execQue.execute(new String[]{"137", lessonId, studentId});
                execQue.get();
                System.out.println("load = " + Data.lessonResults.toString());
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
                // Without the results the screen would show the previous ones: it closes instead.
                Toast.makeText(this, R.string.error_connection_to_server, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        adapter = new AdapterLessonDetailedResult(
                this,
                this,
                Data.lessonResults,
                R.layout.item_result_list_tasks,
                from,
                to);
        listView.setAdapter(adapter);
    }

    /**
     * Formats the time between two timestamps as hours, minutes and seconds.
     */
    private String getPassageTime(String start, String end) {
        try {
            Date d1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(start);
            long passageTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(end).getTime() - d1.getTime();
            // For example, 3,723,000 ms gives 3 s, 2 min and 1 h. Hours are taken modulo 24, so a
            // span of a day or more wraps around.
            long seconds = passageTime / 1000 % 60;
            long minutes = passageTime / 60000 % 60;
            long hours = passageTime / 3600000 % 24;
            return getString(R.string.passage_time) + hours + getString(R.string.time_hours) + minutes + getString(R.string.time_minutes) + seconds + getString(R.string.time_seconds);
        } catch (Exception e) {
            return getString(R.string.passage_time) + " " + "---";
        }
    }


    @Override
    protected void onResume() {
        if (Data.isAudioOn) {
            // Plays the sound chosen in onCreate; it also runs again each time the screen returns
            // to the foreground.
            Data.mpShowResult.start();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        if (Data.isAudioOn) {
            // Pauses only when the sound is playing, so a later onResume resumes from the same
            // point.
            if (Data.mpShowResult.isPlaying()) {
                Data.mpShowResult.pause();
            }
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        setResult(6);
        super.onBackPressed();
    }
}
