/*
 * Base activity for the task editing screens. It gathers the media attached to a task (a cropped
 * image, an audio clip, one arbitrary file and a YouTube video id), shows them and lets the user
 * play, open, replace or delete them. The media travel through the static Data fields as streams
 * and sizes, and instance flags record what is shown (isHas*) and what updateMedia must send
 * through SQLExecutor (isNeedUpdate*). Subclasses must call initMediaResources before initMedia or
 * any picker result, because the listeners and visibility changes use the views it looks up. Audio
 * plays through a MediaPlayer that is built on first play, updated once a second by a Handler and
 * released by stopAudio.
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class BaseTask extends AppCompatActivity
{
    //Logic
    int emptyTextId = 0;
    String[] from;
    int[] to;
    /**
     * Cache file holding audio fetched from the server, so the MediaPlayer can read it through a
     * file descriptor.
     */
    File tempAudio;
    Uri imageUri;
    /**
     * Screen density from initMediaResources; decodeImageFile multiplies dp sizes by it to get
     * pixels.
     */
    float scale;
    static String taskId;
    String lessonId;
    String taskType;
    /**
     * Compared with MODE_ADD and MODE_EDIT in the delete methods; any other value leaves their
     * update flags unchanged.
     */
    int mode;
    MediaPlayer player;
    Handler handler;
    Runnable runnable;
    /**
     * Stream opened on the audio picked in this session; initPlayer plays from it instead of
     * fetching audio from the server.
     */
    InputStream localAudio;
    static ProgressDialog progressDialog;
    static final int MODE_ADD = 1;
    static final int MODE_EDIT = 2;
    static final String EXTRA_MODE = "mode";

    /**
     * isNeedUpdate* marks media whose change updateMedia must write; isHas* marks media currently
     * shown in the form.
     */
    boolean isNeedUpdateImage = false;
    boolean isHasImage = false;
    boolean isNeedUpdateAudio = false;
    boolean isHasAudio = false;
    String youtubeId = "";
    boolean isNeedUpdateYouTube = false;
    boolean isNeedUpdateFile = false;
    /**
     * True when the attachment was picked in this session, so openFile opens fileUri directly and
     * does not download the stored file into attachedFile.
     */
    boolean isNeedOpenFileByUri = false;

    /**
     * Must be non-null before initMedia runs, which calls equals on it; an empty string means no
     * attachment.
     */
    String attachedFileName;
    Uri fileUri;
    /**
     * Temp copy of a downloaded attachment, reused by later openFile calls and deleted when a new
     * file is picked or in onDestroy.
     */
    File attachedFile;

    //UI
    LinearLayout addAudio, addAttachment, addVideo;
    LinearLayout audioLayout;
    LinearLayout fileLayout;
    CardView youtube;
    TextView fileName;
    ImageView image;
    ImageView playAudioButton;
    ImageView deleteImageIcon;
    TextView aspectRatio;
    Intent intent;
    EditText baseCreateExplanation, baseQuestion;

    YouTubePlayerView youTubePlayerView;

    private SeekBar seekBar;
    private FileInputStream file;

    TextView taskImageHint;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Validates before a save in a fixed order: an empty question, then audio size (only for newly
     * picked audio), image size (always), then file size (only for a newly picked file). The first
     * failure shows a toast and returns false; the size failures also re-enable the menu item. On
     * success the item is disabled, so repeated taps can't start a second save while this one
     * runs.
     */
    public boolean checkOnSaveTask(MenuItem item, Activity thisActivity)
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        EditText question = thisActivity.findViewById(R.id.etQuestion);
        // An empty question returns false without touching the item's enabled state.
        if (question.getText().toString().equals(""))
        {
            Toast toast = Toast.makeText(this,
                    R.string.toast_question_empty,
                    Toast.LENGTH_SHORT);
            toast.show();
            return false;
        }
        if (isNeedUpdateAudio && Data.audioFileSize > Data.MAX_FILE_SIZE)
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.saving_audio_error),
                    Toast.LENGTH_LONG);
            toast.show();
            item.setEnabled(true);
            return false;
        }
        // Unlike audio and file, the image size is checked even when the image is unchanged, so an
        // oversized stored image blocks every save.
        if (Data.imageFileSize > Data.MAX_FILE_SIZE)
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.saving_image_error),
                    Toast.LENGTH_LONG);
            toast.show();
            item.setEnabled(true);
            return false;
        }
        if (isNeedUpdateFile && Data.fileSize > Data.MAX_FILE_SIZE)
        {
            Toast toast = Toast.makeText(this,
                    getString(R.string.saving_file_error),
                    Toast.LENGTH_LONG);
            toast.show();
            item.setEnabled(true);
            return false;
        }
        // The caller must re-enable the item itself once saving ends, because no path here does it
        // after a successful check.
        item.setEnabled(false);
        return true;
    }

    public void initMediaResources()
    {
        // Jumps back to the top so the form opens at the question.
        ScrollView scrollView = findViewById(R.id.scrollView1);
        scrollView.smoothScrollTo(0, 0);
        addAudio = findViewById(R.id.llAddAudio);
        addVideo = findViewById(R.id.llAddVideo);
        addAttachment = findViewById(R.id.llAddAttachment);
        playAudioButton = findViewById(R.id.ivPlayAudio);
        seekBar = findViewById(R.id.seekbar);

        // The three add buttons open the audio source menu, the YouTube link dialog and the file
        // picker.
        addAudio.setOnClickListener(v -> addAudio(v));
        addVideo.setOnClickListener(v -> addYouTube());
        addAttachment.setOnClickListener(v -> addFile());

        image = findViewById(R.id.ivImage);
        aspectRatio = findViewById(R.id.tvAspectRatio);
        deleteImageIcon = findViewById(R.id.ivDeleteImage);
        audioLayout = findViewById(R.id.llAudio);
        fileLayout = findViewById(R.id.llFile);
        fileName = findViewById(R.id.tvFileName);
        taskImageHint = findViewById(R.id.tvTaskImageHint);

        youtube = findViewById(R.id.cvYoutube);
        youTubePlayerView = findViewById(R.id.youtube_player_view_v2);

        // Read before any image is decoded; decodeImageFile depends on this value.
        scale = getResources().getDisplayMetrics().density;

        baseCreateExplanation = (EditText) findViewById(R.id.etExplanation);
        baseQuestion = (EditText) findViewById(R.id.etQuestion);

        playAudioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startPlay();
            }
        });

        //Disable scroll when using the EditText
        baseQuestion.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Stops the ScrollView from taking the gesture so the text field can scroll its
                // own text; the lock is lifted on ACTION_UP.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                // Returning false lets the EditText handle the event normally (cursor, selection,
                // scrolling).
                return false;
            }
        });
        baseCreateExplanation.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK)
                {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                return false;
            }
        });

        image.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (Data.isAudioOn)
                    Data.mpButton.start();

                // With an image shown, a tap reopens it in the cropper; without one, it starts
                // picking a new image.
                if (isHasImage)
                    zoomImage(v);
                else
                    chooseNewImage();
            }
        });
        // Toggles between "16:9" and "Random"; zoomImage and chooseNewImage read this text to
        // decide whether the cropper locks a 16:9 ratio.
        aspectRatio.setOnClickListener(v ->
        {
            TextView aspectRatio = (TextView) v;
            if (aspectRatio.getText().equals("16:9"))
                aspectRatio.setText("Random");
            else
                aspectRatio.setText("16:9");
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        int id = item.getItemId();
        // The toolbar Up arrow just closes the screen without saving.
        if (id == android.R.id.home)
        {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_task, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fills the form from media already loaded into Data. It needs initMediaResources to have run
     * and attachedFileName and youtubeId to be set. Any IOException is only logged, and the steps
     * after the failing one are skipped.
     */
    public void initMedia()
    {
        try
        {
            // available() > 0 is the test for a stored image; an empty stream leaves the
            // placeholder and hint shown.
            if (Data.imageFileStream.available() > 0)
            {
                isHasImage = true;
                deleteImageIcon.setVisibility(View.VISIBLE);
                taskImageHint.setVisibility(View.INVISIBLE);
                image.setAdjustViewBounds(true);
                // decodeStream reads the shared stream to its end; getImageUri later calls reset()
                // to read it again.
                Data.taskImage = BitmapFactory.decodeStream(Data.imageFileStream);
                image.setImageBitmap(Data.taskImage);
            }
            if (Data.isTaskHasAudio)
            {
                audioLayout.setVisibility(View.VISIBLE);
            }
            // A stored attachment is opened by download, so the by-URI flag is cleared here.
            if (!attachedFileName.equals(""))
            {
                isNeedOpenFileByUri = false;
                fileLayout.setVisibility(View.VISIBLE);
                fileName.setText(attachedFileName);
            }
            initYouTube();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Only acts on a non-empty id; it shows the video card, ties the player view to the activity
     * lifecycle and queues the video.
     */
    public void initYouTube()
    {
        if (!youtubeId.equals(""))
        {
            youtube.setVisibility(View.VISIBLE);
            getLifecycle().addObserver(youTubePlayerView);
            loadYoutubeVideo();
        }
    }

    public void loadYoutubeVideo()
    {
        youTubePlayerView.addYouTubePlayerListener(new AbstractYouTubePlayerListener()
        {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer)
            {
                // cueVideo loads the video at 0 s without playing it. youtubeId is read when the
                // player becomes ready, so it uses the value current at that moment.
                youTubePlayer.cueVideo(youtubeId, 0);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled picker, recorder or cropper leaves all current media untouched.
        if (resultCode == RESULT_CANCELED)
            return;

        // Request code 2 comes from both the recorder and the audio document picker, so both
        // sources end here.
        if (requestCode == 2)
        {
            try
            {
                // Releases any current player so the next play builds one from the new clip.
                stop();
                Uri audio = intent.getData();
                // This first stream is opened only to check the size; the two streams opened next
                // are kept, one for playback and one for upload, because each one is read
                // separately.
                InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(audio);
                // An oversized clip is rejected with a toast and keeps the previous audio and
                // flags.
                if (inputStream.available() > Data.MAX_FILE_SIZE)
                {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.saving_audio_error),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                localAudio = getApplicationContext().getContentResolver().openInputStream(audio);
                Data.audioFileStream = getApplicationContext().getContentResolver().openInputStream(audio);
                Data.audioFileSize = Data.audioFileStream.available();
                isHasAudio = true;
                isNeedUpdateAudio = true;
                audioLayout.setVisibility(View.VISIBLE);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else if (requestCode == 3)
        {
            try
            {
                Uri file = intent.getData();
                InputStream inputStream = getApplicationContext().getContentResolver().openInputStream(file);
                if (inputStream.available() > Data.MAX_FILE_SIZE)
                {
                    Toast toast = Toast.makeText(this,
                            getString(R.string.saving_file_error),
                            Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // Removes a previously downloaded copy, since openFile will now open the picked
                // URI instead.
                if (attachedFile != null)
                    attachedFile.delete();
                fileUri = intent.getData();
                // Keeps the name the provider reports, including its extension, which openFile
                // uses to find the MIME type.
                attachedFileName = getNameFromURI(fileUri);
                Data.fileStream = getApplicationContext().getContentResolver().openInputStream(fileUri);
                Data.fileSize = Data.fileStream.available();
                isNeedUpdateFile = true;
                // Marks the file for upload and makes openFile use the picked content URI.
                isNeedOpenFileByUri = true;
                fileName.setText(attachedFileName);
                fileLayout.setVisibility(View.VISIBLE);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            // The CanHub cropper returns the cropped image as a content URI; it is shown at once
            // and encoded later in updateMedia.
            CropImage.ActivityResult result = CropImage.getActivityResult(intent);
            if (resultCode == RESULT_OK)
            {
                imageUri = result.getUriContent();
                System.out.println("imageUri = " + imageUri);
                image.setImageURI(imageUri);
                isHasImage = true;
                // Both flags are set: the image is shown and updateMedia must re-encode and send
                // it.
                isNeedUpdateImage = true;
                image.setAdjustViewBounds(true);
                deleteImageIcon.setVisibility(View.VISIBLE);
                taskImageHint.setVisibility(View.INVISIBLE);
            }
            else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
            {
                result.getError().printStackTrace();
            }
        }
    }

    /**
     * Reopens the current image in the cropper. An image loaded in initMedia has no URI yet, so
     * getImageUri first writes it to a cache file.
     */
    public void zoomImage(View v)
    {
        if (imageUri == null)
            imageUri = getImageUri();

        // "16:9" locks the crop frame to that ratio; "Random" leaves it free.
        if (aspectRatio.getText().equals("16:9"))
        {
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setAspectRatio(16, 9)
                    .start(this);
        }
        else
        {
            CropImage.activity(imageUri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this);
        }
    }

    /**
     * Reads the DISPLAY_NAME column of the first row the content resolver returns for the URI.
     */
    public String getNameFromURI(Uri uri)
    {
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    }

    /**
     * Opens the attachment in another app. The extension is the text after the last dot:
     * "notes.v2.pdf" gives "pdf", while a name with no dot gives the whole name, which usually
     * maps to no MIME type and so to a null type.
     */
    public void openFile(View v) throws IOException
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        String[] split = attachedFileName.split("\\.");
        String extension = split[split.length - 1];
        String mimetype = null;
        if (extension != null)
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            mimetype = mime.getMimeTypeFromExtension(extension);
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);

        // No local copy and no picked URI: SQLExecutor is run with "131" and get() is called, and
        // then Data.fileStream is copied into a cache temp file that keeps the extension, so later
        // calls reuse it.
        if (attachedFile == null && !isNeedOpenFileByUri)
        {
            SQLExecutor sqlExecutor = new SQLExecutor();
            sqlExecutor.execute("131", taskType, Data.taskId);
            try
            {
                sqlExecutor.get();
            }
            catch (ExecutionException | InterruptedException e)
            {
                e.printStackTrace();
            }
            attachedFile = File.createTempFile("test_maker_", "." + extension, super.getCacheDir());
            FileUtils.copyInputStreamToFile(Data.fileStream, attachedFile);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (!isNeedOpenFileByUri)
                fileUri = FileProvider.getUriForFile(getApplicationContext(),
                        "com.welneZo.android.playground.provider", attachedFile);
            intent.setDataAndType(fileUri, mimetype);
        }
        else
        {
            if (isNeedOpenFileByUri)
                intent.setDataAndType(fileUri, mimetype);
            else
                intent.setDataAndType(Uri.fromFile(attachedFile), mimetype);
        }
        // The read grant lets the receiving app open the content URI; NEW_TASK starts it in its
        // own task.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        try
        {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e)
        {
            Toast toast = Toast.makeText(this, getString(R.string.toast_cant_open_file), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Writes the changed media in sequence: image, then audio, then file, waiting on get() after
     * each. One InterruptedException or ExecutionException stops the remaining updates, since a
     * single try covers them all.
     */
    public void updateMedia()
    {
        try
        {
            if (isNeedUpdateImage)
            {
                try
                {
                    // When the image was deleted, nothing is encoded and the update runs with the
                    // zero sizes that deleteImage set.
                    if (isHasImage)
                    {
                        // Two encodings are made from the same URI: a main one sampled against 80
                        // dp and a preview sampled against 30 dp.
                        Bitmap bitmap = decodeImageFile(imageUri, 80);
                        Bitmap previewBitmap = decodeImageFile(imageUri, 30);
                        InputStream image = bitmap2InputStream(bitmap);
                        InputStream previewImage = bitmap2InputStream(previewBitmap);

                        Data.imageFileStream = image;
                        // available() on the in-memory stream equals the full JPEG byte count, so
                        // it serves as the size.
                        Data.imageFileSize = image.available();
                        Data.imagePreviewStream = previewImage;
                        Data.imagePreviewSize = previewImage.available();
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                SQLExecutor sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("92", taskType, taskId);
                sqlExecutor.get();
            }
            if (isNeedUpdateAudio)
            {
                SQLExecutor sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("93", taskType, taskId);
                sqlExecutor.get();
            }
            if (isNeedUpdateFile)
            {
                SQLExecutor sqlExecutor = new SQLExecutor();
                // The file name is sent with the file update; after deleteFile it is the empty
                // string.
                sqlExecutor.execute("116", taskType, taskId, attachedFileName);
                sqlExecutor.get();
            }
        }
        catch (InterruptedException | ExecutionException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Encodes the whole bitmap as JPEG at quality 100 in memory and returns a stream over those
     * bytes.
     */
    public InputStream bitmap2InputStream(Bitmap bitmap)
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return new ByteArrayInputStream(bos.toByteArray());
    }

    /**
     * Decodes the image shrunk by a power of two so both sides stay at least dimensionDp dp. The
     * URI is opened twice because the bounds pass reads up the first stream.
     */
    private Bitmap decodeImageFile(Uri imageUri, int dimensionDp) throws IOException
    {
        //Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        // Bounds-only mode fills outWidth and outHeight without allocating pixels.
        o.inJustDecodeBounds = true;
        BitmapFactory
                .decodeStream(getApplicationContext().getContentResolver().openInputStream(imageUri), null, o);

        //The new size we want to scale to
        final int REQUIRED_SIZE = (int) (dimensionDp * scale);

        //Find the correct scale value. It should be the power of 2
        int scale = 1;
        // Halves until one more halving would drop a side below the target. Example: density 2.0
        // and 80 dp give 160 px; for 2000x1500 the scale goes 1, 2, 4, 8 and stops because
        // 2000/8/2 = 125 < 160, giving about 250x187.
        while (o.outWidth / scale / 2 >= REQUIRED_SIZE && o.outHeight / scale / 2 >= REQUIRED_SIZE)
        {
            scale *= 2;
        }

        //Decode with inSampleSize
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // The decoder keeps one pixel in every scale along each axis, so 8 reduces each side to an
        // eighth.
        o2.inSampleSize = scale;
        return BitmapFactory
                .decodeStream(getApplicationContext().getContentResolver().openInputStream(imageUri), null, o2);
    }

    /**
     * Without the storage permission it only shows a toast and does not request the permission.
     * Otherwise the cropper lets the user choose the image source, and the result comes back in
     * onActivityResult under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    public void chooseNewImage()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            Toast toast = Toast.makeText(this,
                    R.string.toast_allow_access_to_device,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        if (aspectRatio.getText().equals("16:9"))
        {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setAspectRatio(16, 9)
                    .start(this);
        }
        else
        {
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this);
        }
    }

    public void addAudio(View v)
    {
        // Offers two audio sources; the icons are added before the menu is shown.
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.inflate(R.menu.add_audio_popup_menu);
        FileUtils.insertMenuItemIcons(v.getContext(), popup);
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                if (Data.isAudioOn)
                    Data.mpButton.start();

                switch (item.getItemId())
                {
                case R.id.popAudioDictaphone:
                    addFileFromDictaphone();
                    break;
                case R.id.popAudioLocal:
                    addFileFromLocalStorage();
                    break;
                default:
                    break;
                }
                // Returning true marks every item click as handled, including ids that match no
                // case.
                return true;
            }

        });
    }

    /**
     * Starts the system sound recorder under request code 2 and logs a use_dictaphone analytics
     * event.
     */
    private void addFileFromDictaphone()
    {
        Intent intent = new Intent(
                MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        startActivityForResult(intent, 2);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle parameters = new Bundle();
        parameters.putString("method", "use_dictaphone");
        firebaseAnalytics.logEvent("use_dictaphone", parameters);
    }

    /**
     * Needs the storage permission; the picked clip comes back under request code 2.
     */
    private void addFileFromLocalStorage()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            Toast toast = Toast.makeText(this,
                    R.string.toast_allow_access_to_device,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        // ACTION_OPEN_DOCUMENT returns a content URI that the content resolver can open in
        // onActivityResult.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 2);
    }

    /**
     * Lets the user pick any type of file, returned under request code 3; without the storage
     * permission it only shows a toast.
     */
    public void addFile()
    {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            Toast toast = Toast.makeText(this,
                    R.string.toast_allow_access_to_device,
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 3);
    }

    /**
     * Rewinds the shared image stream, copies it into a cache temp file and wraps that in a
     * FileProvider content URI the cropper can read. The URI is also stored in imageUri so later
     * zooms reuse it. On IOException, including a stream whose reset fails, it returns null.
     */
    public Uri getImageUri()
    {
        try
        {
            Data.imageFileStream.reset();
            File image = File.createTempFile("temp", null, this.getCacheDir());
            FileUtils.copyInputStreamToFile(Data.imageFileStream, image);
            imageUri = FileProvider.getUriForFile(getApplicationContext(),
                    "com.welneZo.android.playground.provider", image);
            return imageUri;
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
        return null;
    }

    public void deleteImage(View view)
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        // Puts back the placeholder and the "16:9" default ratio and shows the hint again.
        image.setImageResource(R.drawable.no_image_task);
        deleteImageIcon.setVisibility(View.INVISIBLE);
        taskImageHint.setVisibility(View.VISIBLE);
        aspectRatio.setText("16:9");
        image.setAdjustViewBounds(false);
        // Zero sizes let checkOnSaveTask pass and give updateMedia the sizes for the removal.
        Data.imageFileSize = 0;

        Data.imagePreviewSize = 0;
        Data.imagePreviewStream = new InputStream()
        {
            @Override
            public int read() throws IOException
            {
                return 0;
            }
        };

        // When editing, the stored image must be cleared on save; when adding, nothing was stored,
        // so there is nothing to send.
        if (mode == MODE_EDIT)
        {
            isNeedUpdateImage = true;
            isHasImage = false;
        }
        else if (mode == MODE_ADD)
        {
            isHasImage = false;
            isNeedUpdateImage = false;
        }
    }

    public void deleteAudio(View view)
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        // Playback is released before the row is hidden, so no player keeps running for removed
        // audio.
        stop();
        audioLayout.setVisibility(View.GONE);
        Data.audioFileSize = 0;
        // Same rule as deleteImage: only an existing task needs an update to remove stored audio.
        if (mode == MODE_EDIT)
            isNeedUpdateAudio = true;
        else if (mode == MODE_ADD)
            isNeedUpdateAudio = false;
    }

    public void deleteFile(View view)
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        fileLayout.setVisibility(View.GONE);
        Data.fileSize = 0;
        // The empty name also means no attachment to initMedia.
        attachedFileName = "";
        if (mode == MODE_EDIT)
            isNeedUpdateFile = true;
        else if (mode == MODE_ADD)
            isNeedUpdateFile = false;
    }

    public void deleteYouTube(View view)
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        youtube.setVisibility(View.GONE);
        // An empty id makes initYouTube do nothing.
        youtubeId = "";
    }

    /**
     * Shows a dialog for a YouTube link; OK extracts the video id, shows the player card and cues
     * the video, and an unparseable link only gets a toast.
     */
    public void addYouTube()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View dialog = View.inflate(this, R.layout.dialog_add_youtube, null);
        builder.setView(dialog);

        EditText link = dialog.findViewById(R.id.etYouTubeLink);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                if (Data.isAudioOn)
                    Data.mpButton.start();

                String shareId;
                // Accepts links like watch?v=ID, where the text after the first "=" is taken and a
                // trailing "&t" is trimmed, and short youtu.be/ID links, whose query is dropped.
                String[] split = link.getText().toString().split("=");
                if (split.length < 2 || link.getText().toString().contains("youtu.be/"))
                {
                    String[] shareSplit = link.getText().toString().split("youtu.be/");
                    if (shareSplit.length < 2)
                    {
                        Toast toast = Toast.makeText(getApplicationContext(),
                                R.string.youtube_link_parse_error,
                                Toast.LENGTH_LONG);
                        toast.show();
                        // Returning leaves the id and the card unchanged.
                        return;
                    }
                    shareId = shareSplit[1].split("\\?")[0];
                }
                else if (split[1].endsWith("&t"))
                    shareId = split[1].substring(0, split[1].length() - 2);
                else
                    shareId = split[1];
                youtubeId = shareId;
                isNeedUpdateYouTube = true;
                // Shows the card and registers the ready listener; the callback below also cues
                // the video on a player that is already ready.
                initYouTube();
                youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback()
                {
                    @Override
                    public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer)
                    {
                        youTubePlayer.cueVideo(youtubeId, 0);
                    }
                });
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(final DialogInterface dialog, int id)
            {
                if (Data.isAudioOn)
                    Data.mpButton.start();

                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Opens the YouTube home page in a browser so the user can find a link to paste.
     */
    public void openYoutube(View view)
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        Intent browserIntent = new
                Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/"));
        startActivity(browserIntent);
    }

    /**
     * Builds the player from either the picked local stream or, when nothing was picked, audio
     * fetched from the server and cached in a temp file. Any failure is only logged and leaves
     * player null.
     */
    public void initPlayer()
    {
        try
        {
            // No audio was picked in this session, so the stored clip is fetched: SQLExecutor runs
            // with "130", get() is called, then Data.audioFileStream is copied into a cache file
            // that MediaPlayer can open.
            if (localAudio == null)
            {
                SQLExecutor sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("130", taskType, Data.taskId);
                sqlExecutor.get();

                tempAudio = File.createTempFile("temp", null, super.getCacheDir());
                FileUtils.copyInputStreamToFile(Data.audioFileStream, tempAudio);
                file = new FileInputStream(tempAudio);
            }
            else
            {
                // The picked stream must be a FileInputStream for this cast; if it isn't, the cast
                // throws and the catch below leaves player null.
                file = (FileInputStream) localAudio;
            }

            player = new MediaPlayer();
            handler = new Handler();
            // MediaPlayer reads through the stream's file descriptor, and prepare() blocks until
            // the clip is ready.
            player.setDataSource(file.getFD());
            player.prepare();
            // The seek bar range is the duration in milliseconds, so progress values pass straight
            // to seekTo.
            seekBar.setMax(player.getDuration());

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // Only drags by the user seek; playCycle's setProgress calls report fromUser
                    // as false, so they don't seek.
                    if (fromUser)
                    {
                        player.seekTo(progress);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            player = null; // an unprepared player can't start
        }
    }

    /**
     * Toggles playback: it builds the player on first use, starts it or resumes from the paused
     * position, or pauses it when playing. The button icon shows stop while playing and play
     * otherwise.
     */
    public void startPlay()
    {
        if (Data.isAudioOn)
            Data.mpButton.start();

        if (player == null)
        {
            initPlayer();
        }
        if (player == null)
            return; // initPlayer failed: nothing to play
        try
        {
            if (!isPlaying())
            {
                // Not reached with a null player: a failed initPlayer returns above.
                if (player == null)
                {
                    player = new MediaPlayer();
                    player.setDataSource(file.getFD());
                    player.prepare();
                }
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_stop));
                player.start();
                playCycle();
                // On completion the seek bar and icon reset; the player stays in memory, so the
                // next tap plays the clip from the start.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                {
                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        seekBar.setProgress(0);
                        playAudioButton
                                .setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
                    }
                });
            }
            else
            {
                player.pause();
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Requires a non-null player; startPlay calls it only after checking for one.
     */
    public boolean isPlaying()
    {
        return player.isPlaying();
    }

    /**
     * Moves the seek bar to the current position and reposts itself every 1000 ms while the player
     * is playing; after a pause or the end of the clip the chain stops.
     */
    public void playCycle()
    {
        if (player.isPlaying())
        {
            seekBar.setProgress(player.getCurrentPosition());
            runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    playCycle();
                }
            };
            handler.postDelayed(runnable, 1000);
        }
    }

    /**
     * Also used by onActivityResult, deleteAudio and onDestroy to release the player before the
     * audio changes or the screen closes.
     */
    public void stop()
    {
        stopAudio();
    }

    /**
     * Stops and releases the player and cancels the pending seek bar updates. Leaving player null
     * makes the next startPlay build a new one.
     */
    public void stopAudio()
    {
        if (player != null)
        {
            player.stop();
            handler.removeCallbacksAndMessages(null); // a pause and resume within 1 s leaves two chains
            seekBar.setProgress(0);
            player.release();
            player = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        try
        {
            // Each shared stream is closed only when it is non-null and still reports remaining
            // bytes; a stream read to its end is left as is.
            if (Data.imageFileStream != null
                    && Data.imageFileStream.available() != 0)
            {
                Data.imageFileStream.close();
            }
            if (Data.fileStream != null
                    && Data.fileStream.available() != 0)
            {
                Data.fileStream.close();
            }
            if (Data.audioFileStream != null
                    && Data.audioFileStream.available() != 0)
            {
                Data.audioFileStream.close();
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        // The downloaded attachment copy is removed unless isNeedUpdateFile is set.
        if (attachedFile != null && !isNeedUpdateFile)
            attachedFile.delete();
        // Releasing the player view frees its embedded web player.
        if (youTubePlayerView != null)
            youTubePlayerView.release();
        // Stops and releases any audio still playing when the screen is destroyed.
        stop();
    }
}
