/*
 * Base activity for task screens that can show an image, an audio clip, an attached file and a
 * YouTube video with a question. initMediaResources binds the views and listeners and must run
 * first, because initMedia, initYouTube and startPlay all use the views it binds. initMedia is
 * then called per task, and it shows each section only when its stream has bytes available or the
 * video id is non-empty. Audio is copied to a cache file on the first play, played through
 * MediaPlayer, and tracked on the seek bar by a one-second handler loop. While Data.isAudioOn, the
 * shared Data.mpPlayTest sound pauses while the clip or video plays. multimediaStop releases the
 * player, pauses the video and deletes the cached copies.
 */
package com.welneZo.android.playground;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerFullScreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class BaseMultimediaPlay extends AppCompatActivity {
    int correctAnswer;
    static String taskId;
    MediaPlayer player;
    LinearLayout audioLayout, fileLayout;
    /**
     * initMedia sets these streams, and initPlayer and openFile later copy them into cache files.
     */
    InputStream audioStream, attachedFileStream;
    FloatingActionButton fab;
    private SeekBar seekBar;
    ImageView image;
    TextView basePlayQuestion;
    CardView imageView, youTubeView;
    Handler handler;
    Runnable runnable;
    ImageView playAudioButton, fileImage;
    TextView fileName;
    String youtubeId = "", attachedFileName, lessonId;
    YouTubePlayerView youTubePlayerView;
    YouTubePlayerListener youTubePlayerListener;
    YouTubePlayer youTubePlayer1;
    YouTubePlayerTracker tracker;
    /**
     * These are cache copies made on demand. A non-null attachedFile means the attachment is
     * already extracted, and multimediaStop deletes both files and nulls both fields.
     */
    File tempAudio, attachedFile;

    FileInputStream localAudio;
    /**
     * Stays open after initPlayer because the player reads from its descriptor, and the rebuild
     * branch in startPlay uses it again.
     */
    private FileInputStream file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void initMediaResources() {
        image = findViewById(R.id.ivImage);
        audioLayout = findViewById(R.id.llAudio);
        youTubeView = findViewById(R.id.cvYoutube);
        imageView = findViewById(R.id.cvTaskImage);
        youTubePlayerView = findViewById(R.id.youtube_player_view);
        fileLayout = findViewById(R.id.llFile);
        seekBar = findViewById(R.id.seekbar);
        fileImage = findViewById(R.id.ivFile);
        fileName = findViewById(R.id.tvFileName);
        //play audio btn
        playAudioButton = findViewById(R.id.ivPlayAudio);
        playAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPlay();
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), FullScreenImage.class));
            }
        });
        fileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFile();
            }
        });
        // init youtube player view
        getLifecycle().addObserver(youTubePlayerView);
        // Automatic initialization is off, so the initialize call below, with its listener, is the
        // player's only setup.
        youTubePlayerView.setEnableAutomaticInitialization(false);
        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(YouTubePlayer youTubePlayer) {
                // Saved so the full-screen handoff and multimediaStop can reach the player. Until
                // the player is ready, this field and tracker stay null.
                youTubePlayer1 = youTubePlayer;
                tracker = new YouTubePlayerTracker();
                youTubePlayer.addListener(tracker);
                super.onReady(youTubePlayer);
            }

            @Override
            public void onStateChange(YouTubePlayer youTubePlayer, PlayerConstants.PlayerState state) {
                // Only PLAYING and PAUSED affect the background sound. Other states, such as
                // buffering or ended, leave it as it is.
                if (Data.isAudioOn && state == PlayerConstants.PlayerState.PLAYING) {
                    Data.mpPlayTest.pause();
                } else if (Data.isAudioOn && state == PlayerConstants.PlayerState.PAUSED) {
                    Data.mpPlayTest.start();
                }
                super.onStateChange(youTubePlayer, state);
            }
        });

        youTubePlayerView.addFullScreenListener(new YouTubePlayerFullScreenListener() {
            @Override
            public void onYouTubePlayerEnterFullScreen() {
                try {
                    System.out.println("youtube onYouTubePlayerEnterFullScreen");
                    // The library's own full screen is undone at once and replaced by the
                    // subclass's. The current second is passed so the video resumes where it was.
                    youTubePlayerView.exitFullScreen();
                    showFullScreen(youtubeId, tracker.getCurrentSecond(), youTubePlayer1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onYouTubePlayerExitFullScreen() {
            }
        });
    }

    public void showFullScreen(String youtubeId, float current, YouTubePlayer youTubePlayer) {
        showFullYouTube(youtubeId, current, youTubePlayer);
    }

    abstract void showFullYouTube(String youtubeId, float current, YouTubePlayer youTubePlayer);

    abstract void hideFullYouTube(float current);

    public void initMedia(InputStream mediaFile, InputStream audioFile, InputStream attachedFile, String fileName, String youtubeId) {
        try {
            // reset rewinds each stream so a stream shown before is read from the start. A stream
            // without mark support throws IOException here, and then none of the sections below
            // are updated.
            mediaFile.reset();
            audioFile.reset();
            attachedFile.reset();
            this.youtubeId = youtubeId;
            this.attachedFileName = fileName;
            if (mediaFile.available() > 0) {
                imageView.setVisibility(View.VISIBLE);
                // The decoded bitmap is kept in Data.taskImage as well as being shown in the image
                // view.
                Data.taskImage = BitmapFactory.decodeStream(mediaFile);
                image.setImageBitmap(Data.taskImage);
            } else imageView.setVisibility(View.GONE);
            if (audioFile.available() > 0) {
                audioLayout.setVisibility(View.VISIBLE);
                // Resets the play icon and the seek bar so the new clip appears unplayed.
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
                seekBar.setProgress(0);
                audioStream = audioFile;
            } else audioLayout.setVisibility(View.GONE);
            if (attachedFile.available() > 0) {
                fileLayout.setVisibility(View.VISIBLE);
                this.fileName.setText(fileName);
                this.attachedFileStream = attachedFile;
            } else {
                fileLayout.setVisibility(View.GONE);
            }
            initYouTube();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void initYouTube() {
        // An empty id hides the card. Otherwise the video is cued at 0 s without autoplay, and the
        // callback waits until the player is ready.
        if (!youtubeId.equals("")) {
            youTubeView.setVisibility(View.VISIBLE);
            youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                @Override
                public void onYouTubePlayer(YouTubePlayer youTubePlayer) {
                    youTubePlayer.cueVideo(youtubeId, 0);
                }
            });
        } else
            youTubeView.setVisibility(View.GONE);
    }

    /**
     * Copies audioStream into a cache temp file and prepares MediaPlayer synchronously from its
     * descriptor. The seek bar's maximum is the duration in milliseconds, so progress values map
     * directly to seekTo positions; for example, a 90 s clip gives a maximum of 90000.
     */
    public void initPlayer() {
        try {
            tempAudio = File.createTempFile("temp", null, getCacheDir());
            FileUtils.copyInputStreamToFile(audioStream, tempAudio);
            file = new FileInputStream(tempAudio);
            player = new MediaPlayer();
            handler = new Handler();
            player.setDataSource(file.getFD());
            player.prepare();
            seekBar.setMax(player.getDuration());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags during playback seek. The setProgress calls from playCycle
                    // report fromUser as false, so they never feed back into seekTo.
                    if (fromUser && player != null && player.isPlaying()) player.seekTo(progress);
                }
            });

        } catch (IOException e) {
            e.printStackTrace();
            player = null; // an unprepared player can't start
        }
    }


    /**
     * Toggles playback. The first call builds the player lazily; after that, a playing clip is
     * paused and a stopped or paused one is started.
     */
    public void startPlay() {
        if (Data.isAudioOn) Data.mpButton.start();
        if (player == null) initPlayer();
        if (player == null) return; // initPlayer failed: nothing to play
        try {
            if (!isPlaying()) {
                // The background sound is paused while the clip plays and restarted when the clip
                // is paused or finishes.
                if (Data.isAudioOn) Data.mpPlayTest.pause();
                // Rebuilds from the already-open file; not reached with a null player, since a
                // failed initPlayer returns above.
                if (player == null) {
                    player = new MediaPlayer();
                    player.setDataSource(file.getFD());
                    player.prepare();
                }
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_stop));
                player.start();
                playCycle();
                // The listener is attached again on each start. After completion, calling start
                // again replays the clip from the beginning.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        if (Data.isAudioOn) Data.mpPlayTest.start();
                        seekBar.setProgress(0);
                        playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
                    }
                });
            } else {
                if (Data.isAudioOn) Data.mpPlayTest.start();
                player.pause();
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public boolean isPlaying() {
        // Throws NullPointerException when no player exists, so callers check player first.
        return player.isPlaying();
    }

    /**
     * Reposts itself every 1000 ms while the clip plays and ends the chain once it stops. For
     * example, at 3.5 s the progress is 3500, and each new start begins a new chain.
     */
    public void playCycle() {
        if (player.isPlaying()) {
            seekBar.setProgress(player.getCurrentPosition());
            runnable = new Runnable() {
                @Override
                public void run() {
                    playCycle();
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Removes the pending progress callbacks before releasing, so playCycle never touches a
     * released player.
     */
    public void stopAudio() {
        if (player != null) {
            player.stop();
            handler.removeCallbacksAndMessages(null); // a pause and resume within 1 s leaves two chains
            seekBar.setProgress(0);
            player.release();
            // Nulling the field makes the next startPlay go through initPlayer again.
            player = null;
        }
    }

    /**
     * The first call copies attachedFileStream to a cache file named with the last dot-separated
     * part of the name as its extension. For example, "notes.v2.pdf" gives "pdf", a temp file
     * ending in ".pdf", and a MIME type looked up from "pdf". Later calls reuse the copy until
     * multimediaStop clears it.
     */
    public void openFile() {
        String mimeType = null;
        try {
            if (Data.isAudioOn) Data.mpButton.start();
            if (attachedFile == null) {
                String[] split = attachedFileName.split("\\.");
                String fileType = split[split.length - 1];
                File file = File.createTempFile("test_maker_", "." + fileType, getCacheDir());
                this.attachedFile = file;
                FileUtils.copyInputStreamToFile(attachedFileStream, file);
                if (fileType != null) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileType);
                }
            }
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            if (Build.VERSION.SDK_INT >= 24) {
                Uri uri = FileProvider.getUriForFile(getApplicationContext(), "com.welneZo.android.playground.provider", attachedFile);
                newIntent.setDataAndType(uri, mimeType);
            } else {
                newIntent.setDataAndType(Uri.fromFile(attachedFile), mimeType);
            }

            // The read grant lets the chosen viewer open the content URI.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(newIntent);
        } catch (ActivityNotFoundException | IOException anfe) {
            // Shown when no app can view the type or the copy fails.
            Toast.makeText(getApplicationContext(), getString(R.string.toast_cant_open_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Cleans up in a fixed order: the attachment, then the audio, then the video, then the temp
     * audio. The single catch means an exception in one step skips every step after it.
     */
    public void multimediaStop() {
        try {
            if (attachedFile != null) {
                attachedFile.delete();
                attachedFile = null;
            }
            stopAudio();
            if (youTubePlayer1 != null) {
                youTubePlayer1.pause();
            }
            if (tempAudio != null) {
                tempAudio.delete();
                tempAudio = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void continuePlay();

    @Override
    public void onStop() {
        // Pauses rather than releases, so the clip stays prepared and the next tap resumes it from
        // the same position.
        if (player != null) {
            player.pause();
            playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
        }
        super.onStop();
    }

}
