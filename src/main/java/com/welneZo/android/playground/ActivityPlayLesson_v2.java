/*
 * Runs one lesson as a sequence of tasks from Data.lessonTasksList inside a single container. Each
 * task type has one shared play fragment, and after an answer the matching result fragment is
 * shown; only activeFragment is visible at a time. continuePlay is the step that advances
 * taskIterator: it starts the lesson on its first call and completes it after the last task.
 * updateIterators keeps a count of finished tasks of each type, which showCorrectResult hands to
 * the result fragment. An optional countdown built from Data.lessonTime ends the lesson early, and
 * a lesson already in progress resumes after its completed tasks. In cooperative play, Firebase
 * listeners on a session and its users hold every client on a score screen after each task until
 * all users are ready, then let them advance together.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Vibrator;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class ActivityPlayLesson_v2 extends BaseMultimediaPlay {

    /**
     * Static, so all instances share it. While it is true, continuePlay in cooperative mode stops
     * on the score screen instead of advancing. showCorrectResult sets it and a session value of
     * "2" clears it, so the first continuePlay after a result waits and the one triggered by the
     * session moves on.
     */
    public static boolean isNeedShowCooperateResult = true;

    /**
     * Intent extra keys read in onCreate. The status extra must be present, because onResume calls
     * equals on lessonStatus.
     */
    static final String EXTRA_LESSON_ID = "recordId";
    static final String EXTRA_LESSON_STATUS = "status";
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_MODE_IS_PUBLIC = "isPublic";
    static final String EXTRA_MODE_IS_COOPERATE = "isCooperate";

    /**
     * Compared with the incoming status extra and written through SQLExecutor as the saved state
     * of the lesson.
     */
    static final String LESSON_STATUS_IN_PROGRESS = "1";
    static final String LESSON_STATUS_IN_COMPLETED = "3";
    static final String FIRST_SORTING_TASK = "0";
    /**
     * Only MODE_PLAY saves lesson status to the database; lessonCompleted treats any other value,
     * including the default 0, as training.
     */
    static final int MODE_PLAY = 1;
    static final int MODE_TEST = 2;
    static final int QUIZ_OK = 1;
    static final int SORTING_OK = 2;
    static final int SHOW_INTRO_OK = 3;
    static final int PLAY_FINISHED = 4;
    static final int TASK_OK = 5;
    /**
     * Passed to lessonCompleted to choose the closing toast; the countdown's onFinish passes the
     * time-over reason.
     */
    static final int FINISH_REASON_COMPLETED = 1;
    static final int FINISH_REASON_TIME_OVER = 2;

    //user progress in lesson
    int quizIterator = 0;
    int sortIterator = 0;
    int wordsIterator = 0;
    int checkboxIterator = 0;
    /**
     * Index of the current task in Data.lessonTasksList. -1 means no task has been shown, so the
     * first continuePlay moves it to 0 and starts the lesson. The per-type counters above hold how
     * many tasks of each type come before the current one.
     */
    int taskIterator = -1;
    int sequenceIterator = 0;
    int matchingIterator = 0;
    int infoIterator = 0;
    int mode = 0;
    int cooperateUserScore = 0;

    boolean isCooperate;
    boolean isCooperateAdmin = false;
    boolean isNeedListenExit = false;
    boolean isPublic = false;
    boolean isContinuedTest = false;

    /**
     * Formats both the start and end times that are stored in Data and sent through SQLExecutor,
     * using the device's default time zone.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    CountDownTimer countDownTimer;

    YouTubePlayer youTubePlayer;
    TextView timer;
    TextView taskPosition;
    String sessionId;
    String lessonId;
    String lessonStatus;
    /**
     * Points to the instance most recently created in onCreate.
     */
    static ActivityPlayLesson_v2 playActivity;
    public DatabaseReference mDatabase;
    ValueEventListener sessionListener;
    ValueEventListener userListener;
    ChildEventListener userChildEventListener;
    static AdapterCooperatePlay adapterCooperatePlay;
    FragmentManager fm;
    /**
     * Holds the fragment that was active when the full-screen video opened, so hideFullYouTube can
     * switch back to it.
     */
    Fragment fragmentFullScreen;
    /**
     * The one fragment in fragment_container_main that is currently shown. Every switch hides it
     * and shows the new one, so it must be reassigned after each transaction or two fragments
     * would stay visible.
     */
    Fragment activeFragment;
    FragmentPlayQuiz fragmentPlayQuiz;
    FragmentPlaySorting fragmentPlaySorting;
    FragmentPlayWord fragmentPlayWord;
    FragmentPlayCheckbox fragmentPlayCheckbox;
    FragmentPlaySequence fragmentPlaySequence;
    FragmentPlayMatching fragmentPlayMatching;
    FragmentPlayInfo fragmentPlayInfo;
    FragmentYouTube fragmentYouTube;
    FragmentShowCooperateScore fragmentShowCooperateScore;
    /**
     * Maps a task type to its single play fragment. initMaps fills it after initFragments, so
     * types absent from the lesson map to null.
     */
    HashMap<String, FragmentBasePlay> fragmentTaskTypeMap;
    FragmentResultQuiz fragmentResultQuiz;
    FragmentResultSorting fragmentResultSorting;
    FragmentResultWords fragmentResultWords;
    FragmentResultCheckbox fragmentResultCheckbox;
    FragmentResultSequence fragmentResultSequence;
    FragmentResultMatching fragmentResultMatching;
    FragmentResultInfo fragmentResultInfo;
    HashMap<String, FragmentBaseResult> fragmentResultTypeMap;
    FragmentLessonInfoPlay fragmentLessonInfoPlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_lesson_v2);
        super.initMediaResources();
        getSupportActionBar().hide();
        playActivity = this;

        // An empty task list ends the activity at once; the else branch holds all the setup.
        if (Data.lessonTasksList.size() == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.toast_lesson_no_tasks), Toast.LENGTH_LONG).show();
            finish();
        } else {
            adapterCooperatePlay = new AdapterCooperatePlay(this);
            // Cleared here and set back to true in onResume.
            Data.isFragmentLoaded = false;

            Intent intent = getIntent();
            lessonId = intent.getStringExtra(EXTRA_LESSON_ID);
            lessonStatus = intent.getStringExtra(EXTRA_LESSON_STATUS);
            mode = intent.getIntExtra(EXTRA_MODE, 0);
            isPublic = intent.getBooleanExtra(EXTRA_MODE_IS_PUBLIC, false);
            isCooperate = intent.getBooleanExtra(EXTRA_MODE_IS_COOPERATE, false);

            // Cooperative play is never public, which also keeps the coin extra and result code 7
            // out of lessonCompleted.
            if (isCooperate) {
                isPublic = false;
            }

            timer = findViewById(R.id.tvTimer);
            taskPosition = findViewById(R.id.tvPlayTaskPosition);
            // Before the first task the counter shows zero of the total; for example, five tasks
            // show "0/5".
            taskPosition.setText(getString(R.string.results_task_number) + "0/" + Data.lessonTasksList.size());

            Data.showResultMode = FragmentBaseResult.MODE_SHOW_CORRECT;
            ActivityLessonDetailedResults.mode = ActivityLessonDetailedResults.MODE_LOAD_LOCAL;

            fm = getSupportFragmentManager();

            // Must run before initMaps, which stores the fragment references created here.
            initFragments();

            // The video and cooperative score fragments are added hidden and are only shown on
            // demand.
            fragmentYouTube = new FragmentYouTube(this);
            fm.beginTransaction().add(R.id.fragment_container_main, fragmentYouTube).hide(fragmentYouTube).commit();

            fragmentShowCooperateScore = new FragmentShowCooperateScore(this);
            fm.beginTransaction().add(R.id.fragment_container_main, fragmentShowCooperateScore).hide(fragmentShowCooperateScore).commit();

            // The lesson info fragment is the only one added visible, so it is the first screen.
            // checkIsAllReadyToContinue uses it being active to tell that no task has started yet.
            fragmentLessonInfoPlay = new FragmentLessonInfoPlay(this);
            fm.beginTransaction().add(R.id.fragment_container_main, fragmentLessonInfoPlay).commit();
            activeFragment = fragmentLessonInfoPlay;

            // Fresh result lists for this run, so a continued lesson holds only the answers given
            // in this session.
            Data.lessonResults = new LinkedList<>();
            Data.lessonResultsImages = new LinkedList<>();

            initMaps();

            // The completion listener restarts the player, so the background track loops for as
            // long as audio is on.
            if (Data.isAudioOn) {
                Data.mpPlayTest.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.start();
                    }
                });
            }

            if (Data.lessonTime != null) {
                findViewById(R.id.ivTestTimer).setVisibility(View.VISIBLE);
                // Shows the full time before the countdown starts; for example, "15" shows
                // "15:00".
                timer.setText(Data.lessonTime + ":00");
                // Data.lessonTime is a whole number of minutes; for example, "15" gives 900000 ms,
                // counted down in 1 s ticks. The timer is created here but started only in
                // lessonStarted, or in continueLesson for a lesson already in progress.
                countDownTimer = new CountDownTimer(Integer.parseInt(Data.lessonTime) * 60 * 1000, 1000) {

                    public void onTick(long millisUntilFinished) {
                        long mins = millisUntilFinished / 1000L;
                        // Despite its name, mins holds whole seconds. For example, 125000 ms gives
                        // 125, which shows "2:5"; seconds are not zero-padded.
                        timer.setText((int) (mins / 60) + ":" + (int) (mins % 60));
                    }

                    public void onFinish() {
                        // Running out of time ends the lesson through the same path as finishing
                        // the last task, but with the time-over reason.
                        lessonCompleted(FINISH_REASON_TIME_OVER);
                    }
                };
            }

            // Shuffled task lists start empty for each run.
            Data.test_checkbox_tasks_shuffled = new LinkedList<>();
            Data.test_sequence_tasks_shuffled = new LinkedList<>();
        }
    }

    /**
     * Lets continueLesson run only on the first resume, so coming back from another screen does
     * not reload progress again.
     */
    private boolean isFirstResume = true;

    @Override
    protected void onResume() {
        Data.activePlayAudio = this;
        Data.isFragmentLoaded = true;
        // Restarts the track that onStop paused.
        if (Data.isAudioOn && !Data.mpPlayTest.isPlaying()) {
            Data.mpPlayTest.start();
        }
        // A lesson whose status is "in progress" resumes from its saved tasks instead of waiting
        // for the user to start it.
        if (isFirstResume && lessonStatus.equals(LESSON_STATUS_IN_PROGRESS)) {
            continueLesson();
        }
        isFirstResume = false;
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        // The countdown is stopped before leaving, so it cannot call lessonCompleted after the
        // user backs out; back from the full-screen video stays in the lesson and keeps it running.
        if (Data.lessonTime != null && activeFragment != fragmentYouTube) countDownTimer.cancel();
        if (activeFragment == fragmentYouTube) {
            fragmentYouTube.exitFullScreen();
        } else {
            super.onBackPressed();
        }
    }

    //listen to the cooperate session status and its users in Firebase
    public void initFirebaseListeners(final String sessionId) {
        // Listeners are attached only once, because mDatabase stays set afterwards, and only while
        // at least one task remains after the current one. For example, with 5 tasks and
        // taskIterator 4, nothing is attached.
        if (mDatabase == null && (taskIterator + 1) < Data.lessonTasksList.size()) {
            this.sessionId = sessionId;
            mDatabase = FirebaseDatabase.getInstance().getReference();

            // Watches sessions/<sessionId>; its child values drive every client's step from the
            // score screen to the next task.
            sessionListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    // A removed session (null value) closes the activity for non-admin users. The
                    // loop below then finds no children.
                    if (dataSnapshot.getValue() == null) {
                        if (!isCooperateAdmin) {
                            Toast.makeText(ActivityPlayLesson_v2.this, R.string.toast_admin_cancel_cooperate, Toast.LENGTH_LONG).show();
                            finish();
                        }
                    }
                    System.out.println("session change " + dataSnapshot.toString());

                    // Each child value of the session is compared. "1" resets all users and
                    // advances; "2" shows scores, and the admin then schedules "1".
                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        if (ds.getValue().equals("1")) {
                            // Every listed user's status and isCorrect are reset to 0 before
                            // advancing, so the readiness check starts over for the next task.
                            for (HashMap<String, String> user : Data.cooperateUserList) {
                                mDatabase.child("sessionUsers").child(sessionId).child(user.get("name")).child("status").setValue(0);
                                mDatabase.child("sessionUsers").child(sessionId).child(user.get("name")).child("isCorrect").setValue(0);
                            }
                            isCooperate = true;
                            continuePlay();
                        } else if (ds.getValue().equals("2")) {
                            // With the flag cleared, the continuePlay triggered by the later "1"
                            // advances instead of stopping on the score screen again.
                            isNeedShowCooperateResult = false;
                            fragmentShowCooperateScore.showInfo();
                            // The admin writes "1" after 3000 ms, which leaves the scores on
                            // screen for that time. Nothing is scheduled once no task remains
                            // after the current one.
                            if (isCooperateAdmin && (taskIterator + 1) < Data.lessonTasksList.size())
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mDatabase.child("sessions").child(sessionId).child("status").setValue("1");
                                    }
                                }, 3000);
                        }
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    System.out.println("loadPost:onCancelled " + error.toException());
                }
            };

            // Rebuilds Data.cooperateUserList from sessionUsers/<sessionId>. Each user becomes a
            // map holding "name" from the child key, plus each field of that child as a string.
            userListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() == null) {
                        return;
                    }
                    System.out.println("user change " + dataSnapshot.toString());
                    LinkedList<HashMap<String, String>> userList = new LinkedList<>();

                    for (DataSnapshot ds : dataSnapshot.getChildren()) {
                        HashMap<String, String> userMap = new HashMap<>();
                        userMap.put("name", ds.getKey());
                        for (DataSnapshot ds1 : ds.getChildren()) {
                            // Every field value must be non-null, because toString is called on
                            // it.
                            userMap.put(ds1.getKey(), ds1.getValue().toString());
                        }
                        userList.add(userMap);
                    }

                    // A single pass that moves a lower score one place right whenever its
                    // neighbour is higher, which carries the lowest score to the end. For example,
                    // scores [1,3,2] become [3,1,2] at i=0 and [3,2,1] at i=1. Every user needs a
                    // numeric "score" field, or parseInt throws.
                    if (userList.size() > 1) {
                        for (int i = 0; i < userList.size() - 1; i++) {
                            int lScore = Integer.parseInt(userList.get(i).get("score"));
                            int rScore = Integer.parseInt(userList.get(i + 1).get("score"));
                            if (lScore < rScore) {
                                HashMap<String, String> left = userList.get(i);
                                userList.remove(i);
                                userList.add(i + 1, left);
                            }
                        }
                    }

                    // The whole list is replaced, and the adapter is told to redraw from it.
                    Data.cooperateUserList = userList;

                    adapterCooperatePlay.notifyDataSetChanged();

                    // Only the admin checks readiness, so only one client writes the session value
                    // "2".
                    if (isCooperateAdmin)
                        checkIsAllReadyToContinue();

                    if (isNeedListenExit)
                        checkIsAllExit();
                }

                @Override
                public void onCancelled(@NonNull DatabaseError error) {
                    System.out.println("loadPost:onCancelled " + error.toException());
                }
            };

            // Both listener objects exist before they are attached. Firebase calls a value
            // listener once with the current data right after it is attached, so callbacks can
            // arrive at once.
            mDatabase.child("sessions").child(sessionId).addValueEventListener(sessionListener);
            mDatabase.child("sessionUsers").child(sessionId).addValueEventListener(userListener);
        }
    }

    /**
     * Returns while any user still has status "0". Once all users have written 1 through
     * continuePlay, it sets the session status to "2". Every user entry needs a status field.
     * While the lesson info screen is active, nothing is written.
     */
    private void checkIsAllReadyToContinue() {
        for (HashMap<String, String> user : Data.cooperateUserList) {
            if (user.get("status").equals("0")) {
                return;
            }
        }
        if (activeFragment != fragmentLessonInfoPlay)
            mDatabase.child("sessions").child(sessionId).child("status").setValue("2");
    }

    /**
     * Once no user has status "1", it deletes the session and its user list and detaches both
     * listeners.
     */
    private void checkIsAllExit() {
        for (HashMap<String, String> user : Data.cooperateUserList) {
            if (user.get("status").equals("1")) {
                return;
            }
        }

        mDatabase.child("sessions").child(sessionId).removeValue();
        mDatabase.child("sessionUsers").child(sessionId).removeValue();
        mDatabase.child("sessions").child(sessionId).removeEventListener(sessionListener);
        mDatabase.child("sessionUsers").child(sessionId).removeEventListener(userListener);
    }

    /**
     * Both maps are keyed by task type, so playNextTask and showCorrectResult can pick a fragment
     * straight from the type string of the current task.
     */
    public void initMaps() {
        fragmentTaskTypeMap = new HashMap<>();
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_QUIZ, fragmentPlayQuiz);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_SORTING, fragmentPlaySorting);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_SEQUENCE, fragmentPlaySequence);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_MATCHING, fragmentPlayMatching);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_CHECKBOX, fragmentPlayCheckbox);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_WORDS, fragmentPlayWord);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_INFO, fragmentPlayInfo);

        fragmentResultTypeMap = new HashMap<>();
        fragmentResultTypeMap.put(Constants.TASK_TYPE_QUIZ, fragmentResultQuiz);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_CHECKBOX, fragmentResultCheckbox);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_SORTING, fragmentResultSorting);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_SEQUENCE, fragmentResultSequence);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_MATCHING, fragmentResultMatching);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_WORDS, fragmentResultWords);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_INFO, fragmentResultInfo);
    }

    //add only unique fragments by task type
    private void initFragments() {
        for (int i = 0; i < Data.lessonTasksList.size(); i++) {
            String type = Data.lessonTasksList.get(i).get("type");
            // A play and result pair is created on the first task of each type and then reused,
            // which the null checks ensure. For example, [quiz, words, quiz] creates two play and
            // two result fragments. A type outside these seven creates nothing.
            if (type.equals(Constants.TASK_TYPE_QUIZ) && fragmentPlayQuiz == null) {
                fragmentPlayQuiz = new FragmentPlayQuiz(this);
                fragmentResultQuiz = new FragmentResultQuiz(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentPlayQuiz).hide(fragmentPlayQuiz).commit();
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultQuiz).hide(fragmentResultQuiz).commit();
            } else if (type.equals(Constants.TASK_TYPE_SEQUENCE) && fragmentPlaySequence == null) {
                fragmentPlaySequence = new FragmentPlaySequence(this);
                fragmentResultSequence = new FragmentResultSequence(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentPlaySequence).hide(fragmentPlaySequence).commit();
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultSequence).hide(fragmentResultSequence).commit();
            } else if (type.equals(Constants.TASK_TYPE_SORTING) && fragmentPlaySorting == null) {
                fragmentPlaySorting = new FragmentPlaySorting(this);
                fragmentResultSorting = new FragmentResultSorting(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentPlaySorting).hide(fragmentPlaySorting).commit();
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultSorting).hide(fragmentResultSorting).commit();
            } else if (type.equals(Constants.TASK_TYPE_MATCHING) && fragmentPlayMatching == null) {
                fragmentPlayMatching = new FragmentPlayMatching(this);
                fragmentResultMatching = new FragmentResultMatching(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentPlayMatching).hide(fragmentPlayMatching).commit();
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultMatching).hide(fragmentResultMatching).commit();
            } else if (type.equals(Constants.TASK_TYPE_WORDS) && fragmentPlayWord == null) {
                fragmentPlayWord = new FragmentPlayWord(this);
                fragmentResultWords = new FragmentResultWords(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentPlayWord).hide(fragmentPlayWord).commit();
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultWords).hide(fragmentResultWords).commit();
            } else if (type.equals(Constants.TASK_TYPE_CHECKBOX) && fragmentPlayCheckbox == null) {
                fragmentPlayCheckbox = new FragmentPlayCheckbox(this);
                fragmentResultCheckbox = new FragmentResultCheckbox(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentPlayCheckbox).hide(fragmentPlayCheckbox).commit();
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultCheckbox).hide(fragmentResultCheckbox).commit();
            } else if (type.equals(Constants.TASK_TYPE_INFO) && fragmentPlayInfo == null) {
                fragmentPlayInfo = new FragmentPlayInfo(this);
                fragmentResultInfo = new FragmentResultInfo(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentPlayInfo).hide(fragmentPlayInfo).commit();
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultInfo).hide(fragmentResultInfo).commit();
            }
        }
    }

    /**
     * Restores an in-progress lesson. get blocks until the SQLExecutor call finishes, and only
     * then is Data.completedTasksList read.
     */
    private void continueLesson() {
        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            sqlExecutor.execute("64", lessonId, Data.userId);
            sqlExecutor.get();
            // The next task shown is the first one after the completed ones. For example, 3
            // completed tasks set taskIterator to 3, and the fourth task is shown as "4/N".
            // continuePlay is bypassed, so lessonStarted does not run.
            taskIterator = Data.completedTasksList.size();

            // Each completed task adds one to the counter for its type code, so result fragments
            // get the same counts as if the tasks had been played in this session.
            for (TreeMap<String, String> map : Data.completedTasksList) {
                if (map.get("type").equals("1")) {
                    quizIterator++;
                } else if (map.get("type").equals("2")) {
                    sortIterator++;
                } else if (map.get("type").equals("3")) {
                    wordsIterator++;
                } else if (map.get("type").equals("4")) {
                    checkboxIterator++;
                } else if (map.get("type").equals("5")) {
                    sequenceIterator++;
                } else if (map.get("type").equals("6")) {
                    matchingIterator++;
                } else if (map.get("type").equals("7")) {
                    infoIterator++;
                }
            }

            // Makes lessonCompleted open the results screen in load mode with lessonId and
            // studentId, since Data.lessonResults holds only this session's answers.
            isContinuedTest = true;
            // lessonStarted is not run again (it would overwrite the saved start time), so the
            // countdown starts here.
            if (Data.lessonTime != null) countDownTimer.start();
            playNextTask();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    //increase taskIterator
    //update iterators
    //get task
    @Override
    public void continuePlay() {
        // In cooperative play after a task, this client marks itself ready (status 1) and waits on
        // the score screen without advancing. The session listener calls continuePlay again once
        // the session value reaches "1".
        if (taskIterator >= 0 && isCooperate && isNeedShowCooperateResult) {
            mDatabase.child("sessionUsers").child(sessionId).child(Data.userName).child("status").setValue(1);
            fm.beginTransaction().hide(activeFragment).show(fragmentShowCooperateScore).commit();
            activeFragment = fragmentShowCooperateScore;
            return;
        }

        // The increment comes first, so the first call moves from -1 to 0 and starts the lesson
        // exactly once.
        taskIterator++;
        if (taskIterator == 0) {
            lessonStarted();
        }
        if (taskIterator < Data.lessonTasksList.size()) {
            // There is no previous task at index 0, so the counters are left unchanged.
            if (taskIterator != 0) {
                updateIterators();
            }

            playNextTask();
        } else {
            // Running past the last task completes the lesson normally.
            lessonCompleted(FINISH_REASON_COMPLETED);
        }
    }

    private void playNextTask() {
        // The counter is 1-based; for example, taskIterator 0 in a lesson of 5 shows "1/5".
        taskPosition.setText(getString(R.string.results_task_number) + (taskIterator + 1) + "/" + Data.lessonTasksList.size());
        String taskType = Data.lessonTasksList.get(taskIterator).get("type");
        FragmentBasePlay baseFragment = fragmentTaskTypeMap.get(taskType);
        // The fragment is reused across tasks of its type, so its data is reloaded and its scroll
        // reset before it is shown.
        baseFragment.initData();
        baseFragment.basePlayQuestion.scrollTo(0, 0);
        fm.beginTransaction().hide(activeFragment).show(baseFragment).commit();
        activeFragment = baseFragment;
    }

    @Override
    public void showFullYouTube(String link, float time, YouTubePlayer youTubePlayer) {
        try {
            // The embedded player is kept so hideFullYouTube can seek it to the full-screen
            // position.
            this.youTubePlayer = youTubePlayer;
            fragmentFullScreen = activeFragment;
            // The top bar and multimedia row are hidden so the video fills the screen.
            findViewById(R.id.rlTopBar).setVisibility(View.GONE);
            findViewById(R.id.llMultimedia).setVisibility(View.GONE);
            fragmentYouTube.initYouTube(link, time);
            fm.beginTransaction().hide(activeFragment).show(fragmentYouTube).commit();
            activeFragment = fragmentYouTube;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void hideFullYouTube(float time) {
        try {
            // A time of 0 leaves the embedded player where it is.
            if (time != 0) {
                youTubePlayer.seekTo(time);
            }
            findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
            findViewById(R.id.llMultimedia).setVisibility(View.VISIBLE);
            fm.beginTransaction().hide(fragmentYouTube).show(fragmentFullScreen).commit();
            activeFragment = fragmentFullScreen;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds one to the counter for the type of the task just finished (taskIterator - 1). For
     * example, with [quiz, sort, quiz], reaching index 2 raises sortIterator to 1. quizIterator
     * was already raised to 1 at index 1, so the second quiz gets count 1.
     */
    private void updateIterators() {
        String prevTaskType = Data.lessonTasksList.get(taskIterator - 1).get("type");
        if (prevTaskType.equals(Constants.TASK_TYPE_QUIZ)) {
            quizIterator++;
        } else if (prevTaskType.equals(Constants.TASK_TYPE_SEQUENCE)) {
            sequenceIterator++;
        } else if (prevTaskType.equals(Constants.TASK_TYPE_SORTING)) {
            sortIterator++;
        } else if (prevTaskType.equals(Constants.TASK_TYPE_MATCHING)) {
            matchingIterator++;
        } else if (prevTaskType.equals(Constants.TASK_TYPE_WORDS)) {
            wordsIterator++;
        } else if (prevTaskType.equals(Constants.TASK_TYPE_CHECKBOX)) {
            checkboxIterator++;
        } else if (prevTaskType.equals(Constants.TASK_TYPE_INFO)) {
            infoIterator++;
        }
    }

    public void showCorrectResult() {
        // Re-arms the cooperative wait, so the next continuePlay stops on the score screen.
        isNeedShowCooperateResult = true;
        String taskType = Data.lessonTasksList.get(taskIterator).get("type");
        FragmentBaseResult baseFragment = fragmentResultTypeMap.get(taskType);
        // Data.lessonResults must already hold an entry for the current task. A "correct" value of
        // "0" vibrates for 300 ms.
        if (Data.lessonResults.get(taskIterator).get("correct").equals("0")) {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(300);
        }
        // Picks the counter that matches the task type. Info, and any type not listed here, gets
        // 0.
        int iterator = taskType.equals(Constants.TASK_TYPE_QUIZ) ? quizIterator : taskType.equals(Constants.TASK_TYPE_SEQUENCE) ? sequenceIterator : taskType.equals(Constants.TASK_TYPE_SORTING) ? sortIterator : taskType.equals(Constants.TASK_TYPE_MATCHING) ? matchingIterator : taskType.equals(Constants.TASK_TYPE_WORDS) ? wordsIterator : taskType.equals(Constants.TASK_TYPE_CHECKBOX) ? checkboxIterator : 0;

        baseFragment.initData(iterator, taskIterator);
        baseFragment.baseResultsQuestion.scrollTo(0, 0);
        fm.beginTransaction().hide(activeFragment).show(baseFragment).commit();
        activeFragment = baseFragment;
    }

    private void lessonStarted() {
        // Only continuePlay's first step reaches this, so the countdown starts here for a new
        // lesson.
        if (Data.lessonTime != null) countDownTimer.start();

        Data.startTestTime = simpleDateFormat.format(new Date());

        if (mode == MODE_PLAY) {
            // Play mode saves the in-progress status with the start time and does not wait for the
            // result, unlike the completion update.
            new SQLExecutor().execute("26", lessonId, Data.userId, LESSON_STATUS_IN_PROGRESS, simpleDateFormat.format(new Date()), null);
        }
    }

    private void lessonCompleted(int finishReason) {
        Data.cooperatePlayTestLink = null;
        // Records the end time and clears the cooperative link before the results screen opens.
        Data.endTestTime = simpleDateFormat.format(new Date());
        if (mode == MODE_PLAY) {
            try {
                SQLExecutor sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("26", lessonId, Data.userId, LESSON_STATUS_IN_COMPLETED, null, simpleDateFormat.format(new Date()));
                // get blocks until the update returns a token string.
                String token = sqlExecutor.get();
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.METHOD, "test_complete");
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                mFirebaseAnalytics.logEvent("test_complete", bundle);
                // A non-empty token sends a notification to that token with the teacher and test
                // names from Data.
                if (!token.equals("")) {
                    FcmNotificationsSender notificationsSender =
                            new FcmNotificationsSender(token, getString(R.string.notification_test_finished),
                                    Data.notificationTeacherName + getString(R.string.notification_test_finished_message) +
                                            "\"" + Data.notificationTestName + "\"", this);
                    notificationsSender.sendNotifications();
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Training runs skip the database update and only log their own analytics event.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.METHOD, "training_complete");
            mFirebaseAnalytics.logEvent("training_complete", bundle);
        }

        if (finishReason == FINISH_REASON_COMPLETED) {
            Toast.makeText(this, getString(R.string.toast_lesson_completed), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, getString(R.string.toast_test_play_timeout), Toast.LENGTH_SHORT).show();
        }

        // Stops the countdown so it cannot finish after the lesson has ended.
        if (Data.lessonTime != null)
            countDownTimer.cancel();

        Intent intent = new Intent(this, ActivityLessonDetailedResults.class);

        // The coin extra is added only for a public lesson with no existing grade, played by a
        // user who is not a guest.
        if (Data.myPublicTestGrade == null && isPublic && !Data.isUserGuest) {
            intent.putExtra("showCoin", true);
        }

        if (isContinuedTest) {
            intent.putExtra("showMode", ActivityLessonDetailedResults.MODE_LOAD_RESULTS);
            intent.putExtra("lessonId", lessonId);
            intent.putExtra("studentId", Data.userId);
        }
        // The activity finishes right after starting the results screen, so the results take its
        // place.
        startActivityForResult(intent, 6);
        // The caller gets result code 7 under the same condition as the coin extra, and
        // PLAY_FINISHED otherwise.
        if (isPublic && Data.myPublicTestGrade == null && !Data.isUserGuest) {
            setResult(7);
        } else {
            setResult(PLAY_FINISHED);
        }

        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A child activity returning result code 44 advances to the next task.
        if (resultCode == 44) {
            continuePlay();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onStop() {
        // Pauses the track when the activity is hidden; onResume starts it again.
        if (Data.isAudioOn && Data.mpPlayTest.isPlaying()) {
            Data.mpPlayTest.pause();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Runs only if listeners were attached. The admin deletes the whole session, so the other
        // clients' session listeners see null and close. Other users remove only their own entry.
        // In both cases the listeners are detached.
        if (!isNeedListenExit && mDatabase != null && isCooperateAdmin) {
            mDatabase.child("sessions").child(sessionId).removeValue();
            mDatabase.child("sessionUsers").child(sessionId).removeValue();
            mDatabase.child("sessions").child(sessionId).removeEventListener(sessionListener);
            mDatabase.child("sessionUsers").child(sessionId).removeEventListener(userListener);
        } else if (!isNeedListenExit && mDatabase != null) {
            mDatabase.child("sessionUsers").child(sessionId).child(Data.userName).removeValue();
            mDatabase.child("sessions").child(sessionId).removeEventListener(sessionListener);
            mDatabase.child("sessionUsers").child(sessionId).removeEventListener(userListener);
        }
        // A closed lesson must not time out later and complete itself.
        if (countDownTimer != null) countDownTimer.cancel();
        super.onDestroy();
    }
}
