/*
 * Base for the fragments that show a lesson's results one task at a time, holding the views and
 * media fields subclasses fill and wiring the shared footer, next-task button and question text.
 * The constants name argument keys and the values for the two display modes and two directions.
 * initMediaResources binds the views. In MODE_ALL_RESULTS it hides the button and footer;
 * otherwise a press plays the click sound when audio is on and calls the host's continuePlay.
 * Hiding the fragment stops the host's multimedia.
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
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public abstract class FragmentBaseResult extends Fragment {

    /**
     * Argument-key names, followed by the values for the mode and direction settings; the mode
     * values are compared with Data.showResultMode.
     */
    static final String DIRECTION = "direction";
    static final String POSITION = "position";
    static final String MODE = "mode";
    static final String STUDENT_ID = "studentId";
    static final String TASK_ID = "taskId";
    static final String TASK_POSITION = "task_position";

    static final int MODE_SHOW_CORRECT = 0;
    static final int MODE_ALL_RESULTS = 1;
    static final int DIRECTION_LEFT = 0;
    static final int DIRECTION_RIGHT = 1;

    TextView basePlayExplanation;
    LinearLayout baseExplanationLayout;
    TextView taskNumber;
    TextView baseResultsQuestion;
    File attachedFile;
    InputStream attachedFileStream, audioStream;
    String attachedFileName;

    ImageView image, playAudioButton, fileImage;
    CardView imageView;
    CardView youTubeView;
    LinearLayout audioLayout, fileLayout;
    LinearLayout footer;
    Handler handler;
    Runnable runnable;
    String youtubeId = "";
    TextView fileName;
    MediaPlayer player;
    private FileInputStream file;
    private SeekBar seekBar;
    File tempAudio;
    FileInputStream localAudio;
    YouTubePlayerTracker tracker;
    YouTubePlayer youTubePlayer1;
    YouTubePlayerView youTubePlayerView;

    FloatingActionButton fab;
    /**
     * Host given at construction; continuePlay and multimediaStop are called on it.
     */
    BaseMultimediaPlay activityPlayLesson;

    public FragmentBaseResult(BaseMultimediaPlay activityPlayLesson) {
        super();
        this.activityPlayLesson = activityPlayLesson;
    }

    public abstract void initData(int index, int indexResult);

    public void initMediaResources(View v) {

        basePlayExplanation = v.findViewById(R.id.tvExplanation);
        baseExplanationLayout = v.findViewById(R.id.llExplanation);
        taskNumber = v.findViewById(R.id.tvResultsTaskNumber);
        footer = v.findViewById(R.id.llFooter);
        baseResultsQuestion = v.findViewById(R.id.tvResultsQuestion);
        fab = v.findViewById(R.id.fabNextTask);

        // In MODE_ALL_RESULTS both the button and the footer are taken out of the layout (GONE,
        // not just invisible); the click listener below is still attached.
        if (Data.showResultMode == MODE_ALL_RESULTS) {
            fab.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
        }

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }

                // The host decides what follows; this fragment only forwards the press.
                activityPlayLesson.continuePlay();
            }
        });

        baseResultsQuestion.setMovementMethod(new ScrollingMovementMethod());
        baseResultsQuestion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Holds the parent off while the question is touched so a drag scrolls the text,
                // and releases it on ACTION_UP; returning false lets the TextView still handle the
                // event.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (hidden && Data.isFragmentLoaded) {
            activityPlayLesson.multimediaStop();

            // The transition sound plays only in MODE_SHOW_CORRECT; in MODE_ALL_RESULTS hiding is
            // silent, though playback still stops.
            if (Data.isAudioOn && Data.showResultMode == MODE_SHOW_CORRECT) {
                Data.mpPlayTest.start();
            }
        }
    }
}
