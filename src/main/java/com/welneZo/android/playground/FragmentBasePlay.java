/*
 * Base for the lesson-playing fragments: it keeps the views and media fields its subclasses fill,
 * wires the shared question text and answer button, and reports to the hosting
 * ActivityPlayLesson_v2. A subclass calls initMediaResources with its inflated view. After that, a
 * press of the button plays the click sound when audio is enabled and then calls the subclass's
 * checkAnswer. updateCooperateUserScore reads the shared Data lists and writes the player's new
 * score and correctness flag under the session in the activity's database reference. Hiding the
 * fragment stops the activity's multimedia playback.
 */
package com.welneZo.android.playground;

import android.media.MediaPlayer;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;

public abstract class FragmentBasePlay extends Fragment {

    /**
     * Host activity given at construction; every call to the activity in this class goes through
     * this field.
     */
    ActivityPlayLesson_v2 activityPlayLesson;

    FloatingActionButton fab;
    TextView basePlayQuestion;
    int correctAnswer;
    /**
     * Static, so one value is shared by all instances of every subclass rather than held per
     * fragment.
     */
    static String taskId;
    File attachedFile;
    InputStream attachedFileStream, audioStream;
    String attachedFileName;

    ImageView image, playAudioButton, fileImage;
    CardView imageView;
    CardView youTubeView;
    LinearLayout audioLayout, fileLayout;
    Handler handler;
    Runnable runnable;
    String youtubeId = "";
    TextView fileName;
    MediaPlayer player;
    private FileInputStream file;
    private SeekBar seekBar;
    File tempAudio;
    FileInputStream localAudio;
    YouTubePlayerListener youTubePlayerListener;
    YouTubePlayerTracker tracker;
    YouTubePlayer youTubePlayer1;
    YouTubePlayerView youTubePlayerView;

    /**
     * The host is stored, not looked up, so onHiddenChanged and updateCooperateUserScore act on
     * whatever activity was passed here.
     */
    public FragmentBasePlay(ActivityPlayLesson_v2 activityPlayLesson) {
        super();
        this.activityPlayLesson = activityPlayLesson;
    }

    public abstract void initData();

    public abstract void checkAnswer();

    public void initMediaResources(View v) {

        fab = v.findViewById(R.id.btSave);

        basePlayQuestion = v.findViewById(R.id.tvPlayQuestion);
        // Lets a long question scroll inside its own bounds.
        basePlayQuestion.setMovementMethod(new ScrollingMovementMethod());
        basePlayQuestion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stops the parent from taking the gesture while the finger is on the question, so
                // a drag scrolls the text; the request is lifted on ACTION_UP. Masking with
                // ACTION_MASK drops the pointer-index bits so multi-touch events still compare
                // correctly. Returning false leaves the event to the TextView so its scrolling
                // still runs.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        // Instances of these three types get no click handler from this method.
        if (!(this instanceof FragmentLessonInfoPlay) && !(this instanceof  FragmentPlayQuiz) &&
                !(this instanceof  FragmentPlaySorting)) {


            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Data.isAudioOn) {
                        Data.mpButton.start();
                    }
                    checkAnswer();
                }
            });

        }
    }

    public void showFullScreen(String youtubeId, float second, YouTubePlayer youTubePlayer1) {
        activityPlayLesson.showFullYouTube(youtubeId, second, youTubePlayer1);
    }

    public void updateCooperateUserScore(ActivityPlayLesson_v2 activityPlayLesson) {
        // Only a correct answer for the current task, found by taskIterator in Data.lessonResults,
        // earns points.
        if (Data.lessonResults.get(activityPlayLesson.taskIterator).get("correct").equals("1")) {
            // Starts at 100 and takes 10 for each cooperating user already marked correct, so
            // answering later pays less: with three such users the player adds 70.
            int addScore = 100;
            for (HashMap<String, String> user : Data.cooperateUserList) {
                if (user.get("isCorrect").equals("1")) {
                    addScore -= 10;
                }
            }
            activityPlayLesson.cooperateUserScore += addScore;
            // Both the new running total and isCorrect = 1 are written under
            // sessionUsers/sessionId/userName.
            activityPlayLesson.mDatabase.child("sessionUsers").child(activityPlayLesson.sessionId).
                    child(Data.userName).child("score").setValue(activityPlayLesson.cooperateUserScore);
            activityPlayLesson.mDatabase.child("sessionUsers").child(activityPlayLesson.sessionId).
                    child(Data.userName).child("isCorrect").setValue(1);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Only on becoming hidden, and only once Data.isFragmentLoaded is set, is playback stopped
        // and the transition sound played.
        if (hidden && Data.isFragmentLoaded) {
            activityPlayLesson.multimediaStop();

            if (Data.isAudioOn) {
                Data.mpPlayTest.start();
            }
        }
    }
}
