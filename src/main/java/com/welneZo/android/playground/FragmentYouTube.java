/*
 * Hosts a YouTube player in landscape full screen over a BaseMultimediaPlay screen and hands the
 * playback position back when it closes. initYouTube switches the host into landscape full screen
 * and loads the video once the player is ready; exitFullScreen undoes those window changes,
 * pauses, and reports the tracked second through hideFullYouTube. While Data.isAudioOn is set, the
 * background audio in Data.mpPlayTest pauses during video playback and resumes when the video
 * pauses. The player's own full-screen button closes this view.
 */
package com.welneZo.android.playground;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

public class FragmentYouTube extends Fragment {

    YouTubePlayerView youTubePlayerView;
    ScrollView scrollView;
    LinearLayout layout;
    YouTubePlayerListener youTubePlayerListener;
    YouTubePlayer youTubePlayer1;
    float startTime;
    /**
     * Host whose window and action bar are changed; the no-argument constructor leaves it null, so
     * initYouTube and exitFullScreen need the other constructor.
     */
    BaseMultimediaPlay activityPlayLesson;
    /**
     * Created once the player is ready; exitFullScreen reads its current second, so initYouTube's
     * player callback must have run first.
     */
    YouTubePlayerTracker tracker;

    public FragmentYouTube(BaseMultimediaPlay activityPlayLesson) {
        this.activityPlayLesson = activityPlayLesson;
    }

    // for the framework, which re-creates a fragment with no arguments
    public FragmentYouTube() {
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {

        View view =  inflater.inflate(R.layout.youtube_fullscrean, container, false);
        youTubePlayerView = view.findViewById(R.id.youtube_player_view_v3);
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                // Keeps the two audio sources from overlapping: video playing pauses the
                // background track, video paused resumes it.
                if (Data.isAudioOn &&  state == PlayerConstants.PlayerState.PLAYING) {
                    Data.mpPlayTest.pause();
                }
                else if (Data.isAudioOn &&  state == PlayerConstants.PlayerState.PAUSED) {
                    Data.mpPlayTest.start();
                }
                super.onStateChange(youTubePlayer, state);
            }
        });
        youTubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                // The fragment already fills the screen, so the player's full-screen request is
                // treated as the request to leave.
                exitFullScreen();
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
                System.out.println("exit full fragment");
            }
        });
        return view;
    }

    public void initYouTube(String youtubeId, float startTime) {
        this.startTime = startTime;
        activityPlayLesson.getSupportActionBar().hide();
        activityPlayLesson.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activityPlayLesson.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
            @Override
            public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                youTubePlayer1 = youTubePlayer;
                tracker = new YouTubePlayerTracker();
                youTubePlayer1.addListener(tracker);
                // At second 0 the video is only cued and waits for play; any other start time
                // loads and plays from that second.
                if (startTime == 0f)
                    youTubePlayer.cueVideo(youtubeId, startTime);
                else
                    youTubePlayer.loadVideo(youtubeId, startTime);
            }
        });
    }

    public void exitFullScreen() {
        youTubePlayerView.exitFullScreen();
        youTubePlayer1.pause();
        activityPlayLesson.getSupportActionBar().show();
        activityPlayLesson.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activityPlayLesson.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Passes the last tracked second back so the host can continue from where the video was
        // left.
        activityPlayLesson.hideFullYouTube(tracker.getCurrentSecond());
    }
}
