/*
 * Runs the lesson task editor: a horizontal list of the lesson's tasks, seven editor fragments
 * (one per task type) of which only the selected task's is shown, and shared media controls for an
 * image, an audio clip, an attached file and a YouTube video. Selecting a task saves the current
 * one, or drops it once the user confirms. It then recomputes the task's index within its type's
 * lists in Data and shows the matching fragment, while initMedia fills the media area from the
 * streams it is given. Much of the state is shared through static fields here and through Data.
 * Pending media changes wait in flags until updateMedia writes them into Data's per-type lists and
 * runs SQLExecutor calls. Pickers, the cropper and the lesson player report back through
 * onActivityResult, keyed by request codes 5 for audio, 3 for files, 2 for the player and the
 * cropper's own code.
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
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
import android.view.ViewTreeObserver;
import android.view.WindowManager;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageView;
import com.google.android.gms.common.util.IOUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.YouTubePlayerCallback;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class ActivityCreateTest extends AppCompatActivity {

    /**
     * Stream of the attachment loaded for the current task by initMedia; openFile copies it into a
     * cache file the first time the attachment is opened.
     */
    InputStream attachedFileStream;
    /**
     * Static, so it outlives this activity instance; initMedia, the file picker result and
     * deleteFile set it, and openFile takes the MIME type from its last dot-separated part.
     */
    static String attachedFileName = "";
    /**
     * mode is MODE_ADD while the selected task is a new entry not yet stored, and MODE_EDIT
     * otherwise; the delete handlers change Data's per-type lists and run SQLExecutor only in
     * MODE_EDIT.
     */
    final static int MODE_ADD = 1;
    final static int MODE_EDIT = 2;
    static final String EXTRA_MODE = "mode";
    static final String EXTRA_TASK_POSITION = "task_position";
    /**
     * Cleared when an unsaved new task is dropped just before the player starts, so that on return
     * onActivityResult selects the task before it rather than the removed position.
     */
    static boolean isCanBackToCurrentPositionAfterPlay = true;
    /**
     * Pending-change flags for the current task, read by updateMedia to decide what to write;
     * selectTask clears them on every task switch.
     */
    static boolean isNeedUpdateYouTube;
    static boolean isNeedUpdateSubtasks;
    static boolean isNeedUpdateFile;
    /**
     * Set by addTaskWithType just before it calls selectTask, which turns it into MODE_ADD and
     * clears it again.
     */
    static boolean isNeedAddNewTask;
    /**
     * Index of the selected task in Data.lessonTasksList, and also the index of its preview in
     * Data.testTasksImages, which is kept parallel to that list.
     */
    static int taskPosition;
    static int taskIterator; // итератор задания в SQL
    /**
     * Read from the EXTRA_MODE extra at start, then overwritten by selectTask and playTest.
     */
    int mode;

    static String taskId; // id задания (системное)
    String taskType;
    static String taskTypeTableName; // имя таблицы БД для типа задания
    static String testTaskId; // id теста в контексте задания
    static String youtubeId = ""; // id youtube видео

    /**
     * isHasImage tells whether the image view shows a real image: a click on it then re-crops,
     * otherwise it opens the picker. isNeedUpdateImage marks an image change that updateMedia must
     * store.
     */
    boolean isNeedUpdateImage = false;
    boolean isHasImage = false;
    boolean isNeedUpdateAudio = false;
    boolean isHasAudio = false;
    /**
     * True when the attachment was just picked and is opened through its content URI; false when
     * it came from a stored stream that openFile first copies into a cache file.
     */
    boolean isNeedOpenFileByUri = false;
    /**
     * Tells the confirm dialog that playTest opened it, so its positive button starts the player
     * instead of leaving the screen or switching tasks.
     */
    boolean isTryPlay = false;
    /**
     * onResume fills and shows the fragment only on the first resume; later resumes, such as
     * returning from a picker, keep what is already on screen.
     */
    boolean isFirstResume = true;
    /**
     * When false, the next selectTask or addTaskWithType skips saving the current task, because it
     * was just saved or the user chose to drop it; selectTask sets it back to true after skipping
     * once.
     */
    boolean isNeedTrySave = true;
    /**
     * Screen density from initMediaResources; decodeImageFile multiplies its requested size by it
     * to get pixels.
     */
    float scale;

    FloatingActionButton fab;
    /**
     * Editor fragment of the selected task; every save check and save in this activity goes
     * through it.
     */
    ICreateTestTask activeFragment;
    FragmentCreateQuiz fragmentCreateQuiz;
    FragmentCreateWords fragmentCreateWords;
    FragmentCreateCheckbox fragmentCreateCheckbox;
    FragmentCreateInfo fragmentCreateInfo;
    FragmentCreateSorting fragmentCreateSorting;
    FragmentCreateMatching fragmentCreateMatching;
    FragmentCreateSequence fragmentCreateSequence;
    FragmentManager fm;
    /**
     * These maps are keyed by the task type constants and hold Data's per-type lists, so a task's
     * entries are found by its type plus taskIterator, not by taskPosition.
     */
    HashMap<String, LinkedList<TreeMap<String, String>>> taskTypeListMap;
    HashMap<String, LinkedList<InputStream>> taskTypeImageMap;
    HashMap<String, LinkedList<InputStream>> taskTypeAudioMap;
    HashMap<String, LinkedList<InputStream>> taskTypeFileMap;
    /**
     * Maps each type constant to its editor fragment; filled by initMaps after initFragments has
     * created the fragments.
     */
    HashMap<String, ICreateTestTask> fragmentTaskTypeMap;
    AdapterTaskList adapterTaskList;
    String[] from;
    int[] to;

    YouTubePlayerTracker tracker;
    YouTubePlayer youTubePlayer;
    /**
     * Set only once the player view reports ready; selectTask, deleteYouTube and onStop pause it.
     */
    YouTubePlayer youTubePlayer1;
    YouTubePlayerView youTubePlayerView;

    private SeekBar seekBar;
    /**
     * Opened on tempAudio by initPlayer; MediaPlayer reads the audio through its file descriptor.
     */
    private FileInputStream file;
    /**
     * handler and runnable drive the once-a-second seek bar refresh in playCycle; stopAudio
     * removes the pending runnable.
     */
    Runnable runnable;
    Handler handler;
    MediaPlayer player;
    InputStream localAudio;
    /**
     * Audio bytes of the current task, from initMedia or a picked file; initPlayer resets and
     * copies it each time a player is built.
     */
    InputStream audioStream;
    RecyclerView rvTaskList;

    TextView fileName;
    TextView aspectRatio;
    TextView taskImageHint;
    LinearLayout llAddAudio;
    LinearLayout addVideo;
    LinearLayout addAttachment;
    LinearLayout audioLayout;
    LinearLayout fileLayout;
    ImageView deleteImageIcon;
    ImageView image;
    ImageView playAudioButton;
    CardView youtube;
    static EditText baseCreateExplanation;
    static EditText baseQuestion;
    String lessonId;
    /**
     * Content URIs of media picked while this task is open; selectTask clears them, and
     * updateMedia reads the new bytes from them.
     */
    Uri audioFileUri;
    Uri fileUri;
    Uri imageUri;

    /**
     * Cache-dir copies made for playback and for opening the attachment; selectTask deletes both
     * when another task is chosen.
     */
    File tempAudio;
    File attachedFile;

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_test);
        setTitle(R.string.title_lesson_tasks);

        lessonId = Data.lessonId;
        mode = getIntent().getIntExtra(EXTRA_MODE, 0);
        // The static update flags may still be set by an earlier editor; they belong to its tasks.
        isNeedUpdateSubtasks = false;
        isNeedUpdateFile = false;
        isNeedUpdateYouTube = false;

        rvTaskList = findViewById(R.id.rvTaskList);

        fab = findViewById(R.id.fabAddSubtask);
        // The button hands adding a subtask to the active fragment, since each task type keeps its
        // own subtasks.
        fab.setOnClickListener(view -> {
            if (Data.isAudioOn)
                Data.mpButton.start();

            activeFragment.addSubtask();
        });
//        Определяем, показана ли клавиатура, и если да, то скрываем fab
        final CoordinatorLayout clRoot = findViewById(R.id.clRoot);
        clRoot.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver
                .OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Quiz, words and info editors never show the button, so the keyboard check must
                // not show it again for them.
                if (activeFragment instanceof FragmentCreateQuiz ||
                    activeFragment instanceof FragmentCreateWords ||
                    activeFragment instanceof FragmentCreateInfo) return;

                Rect r = new Rect();
                clRoot.getWindowVisibleDisplayFrame(r);
                int screenHeight = clRoot.getRootView().getHeight();
                // The visible frame ends where the keyboard begins, so the rest of the root height
                // is taken as keyboard height. With a 2000 px root and a frame bottom of 1200, 800
                // exceeds 300 (15%) and the button hides; a frame bottom of 1900 leaves 100 and it
                // shows.
                int keypadHeight = screenHeight - r.bottom;

                if (keypadHeight > screenHeight * 0.15)
                    fab.hide();
                else
                    fab.show();
            }
        });
//        Экранная клавиатура скрыта при открытии экрана
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
//        Собираем задания в recyclerView
        adapterTaskList = new AdapterTaskList(this, this, Data.lessonTasksList);
        rvTaskList.setAdapter(adapterTaskList);
        LinearLayoutManager horizontalLayoutManager = new LinearLayoutManager(this);
        horizontalLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        rvTaskList.setLayoutManager(horizontalLayoutManager);
//        Собираем остальное
        initMediaResources();
//        Если это редактирование, то у нас уже есть сборка заданий в Data.
//        Ее надо перенаправить на корректный фрагмент, где еще произойдет заполнение View
        fm = getSupportFragmentManager();
        // Editors that the framework re-created belong to the screen before; initFragments adds
        // new ones.
        for (Fragment restored : fm.getFragments())
            if (restored instanceof ICreateTestTask) fm.beginTransaction().remove(restored).commit();
        // initFragments must run before initMaps, because initMaps stores the fragment fields that
        // initFragments creates.
        initFragments();
        initMaps();

        // The extra defaults to 0, so without it the first task of the lesson is opened.
        taskPosition = getIntent().getIntExtra(EXTRA_TASK_POSITION, 0);
        // The type string picks both the per-type index and the editor fragment; it must be one of
        // the seven keys initMaps registers, or the map returns null for activeFragment.
        taskType = Data.lessonTasksList.get(taskPosition).get("type");
        updateIterators(taskType, taskPosition);
        activeFragment = fragmentTaskTypeMap.get(taskType);
        // Only the button state is set here; the fragment is filled and shown in the first
        // onResume.
        if (activeFragment instanceof FragmentCreateQuiz ||
                activeFragment instanceof FragmentCreateWords ||
                activeFragment instanceof FragmentCreateInfo)
            fab.hide();
        else
            fab.show();
    }

    @Override
    protected void onResume() {

        // Runs once per activity instance, so the starting task is filled a single time; later
        // switches go through selectTask.
        if (isFirstResume) {
            activeFragment.initData();
            fm.beginTransaction().show((Fragment) activeFragment).commit();
            rvTaskList.scrollToPosition(taskPosition);

            // Over 210 characters the field gets a listener that stops the parent scroll view from
            // taking the drag, so the text scrolls inside the field until the finger lifts.
            // Shorter text gets a listener that does nothing, replacing the one initMediaResources
            // set.
            if (baseQuestion.length() > 210) {
                baseQuestion.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        // Returning false leaves the touch to the EditText, so cursor placement
                        // and selection still work.
                        return false;
                    }
                });
            } else
                baseQuestion.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

            // Same length rule for the explanation field, chosen independently of the question.
            if (baseCreateExplanation.length() > 210) {
                baseCreateExplanation.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                        }
                        return false;
                    }
                });
            } else
                baseCreateExplanation.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        return false;
                    }
                });

        }
        isFirstResume = false;
        super.onResume();
    }

    public void selectTask(final int taskPosition) { // аналог onClick

        stopAudio(); // обрубаем все плееры
        aspectRatio.setText("16:9"); // возвращаем в начальное состояние

        // The cache copies belong to the task being left; dropping them makes openFile and
        // initPlayer build fresh ones for the next task.
        if (tempAudio != null) // обрубаем временные файлы
            tempAudio.delete();

        if (attachedFile != null)
            attachedFile.delete();

        if (youTubePlayer1 != null)
            youTubePlayer1.pause();

        // The save check comes first: if the current task cannot be saved, the dialog is shown and
        // this method returns before anything changes, so taskPosition still points at the task
        // being left.
        if (isNeedTrySave) {
            if (!activeFragment.isCanSaveTask()) {
                showDialogConfirmDontSaveTask(taskPosition, false);
                return;
            }
            else {
                activeFragment.saveTask();
                adapterTaskList.updateAdapter();
            }
        }
        else {
            // Arriving after a discard or a play, the current task is not saved here; the flag is
            // restored so the next switch saves again.
            adapterTaskList.updateAdapter();
            isNeedTrySave = true;
        }

        // addTaskWithType has just appended this task, so it is edited as a new one; every other
        // switch edits a stored task.
        if (isNeedAddNewTask) {
            mode = MODE_ADD;
            isNeedAddNewTask = false;
        }
        else
            mode = MODE_EDIT;

        ActivityCreateTest.taskPosition = taskPosition;
        taskType = Data.lessonTasksList.get(taskPosition).get("type");
        // stopAudio already released the old player; null makes startPlay build a new one from the
        // new task's audio.
        player = null;
        attachedFile = null;
        audioFileUri = null;
        imageUri = null;
        fileUri = null;
        tempAudio = null;
        isNeedUpdateSubtasks = false;
        isNeedUpdateAudio = false;
        isNeedUpdateFile = false;
        isNeedUpdateImage = false;
        isNeedUpdateYouTube = false;
        isNeedOpenFileByUri = false;
//        Определяем тип задания и первоочередные данные о нем (id, вопрос, картинка)
        updateIterators(taskType, taskPosition);
        ICreateTestTask task = fragmentTaskTypeMap.get(taskType);
        // taskIterator was recomputed just above, before initData, so the static index already
        // refers to the new task when the fragment fills itself.
        task.initData();
        // Hide and show run in one transaction; when both tasks share a type the fragment is the
        // same object and ends up shown.
        fm.beginTransaction().hide((Fragment) activeFragment).show((Fragment) task).commit();
        activeFragment = task;

        // The scroll-lock listeners are chosen again because the new task's text lengths differ
        // from the old one's.
        if (baseQuestion.length() > 210) {
            baseQuestion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
        } else
            baseQuestion.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

        if (baseCreateExplanation.length() > 210) {
            baseCreateExplanation.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    }
                    return false;
                }
            });
        } else
            baseCreateExplanation.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });

//        для всех типов, кроме INFO, показываем базовые поля с полем ввода вопроса
        if (!(activeFragment instanceof FragmentCreateInfo)) {
            baseQuestion.setVisibility(View.VISIBLE);
            baseCreateExplanation.setVisibility(View.VISIBLE);
        }

//        Выставляем статус плавающей кнопки
        if (activeFragment instanceof FragmentCreateQuiz ||
                activeFragment instanceof FragmentCreateWords ||
                activeFragment instanceof FragmentCreateInfo)
            fab.hide();
        else
            fab.show();

    }

    /**
     * Saves and opens the lesson player with request code 2. isNeedTrySave is cleared because
     * onActivityResult clicks the current row again on return, and the task is already saved.
     */
    public void playTest(MenuItem item) {
        if (activeFragment.isCanSaveTask()) {
            activeFragment.saveTask();
            adapterTaskList.updateAdapter();

            isNeedTrySave = false;
            isNeedAddNewTask = false;
            isCanBackToCurrentPositionAfterPlay = true;
            mode = MODE_EDIT;
            isNeedUpdateSubtasks = false;
            Intent intent = new Intent(this, ActivityPlayLesson_v2.class);
            intent.putExtra("recordId", Data.lessonId);
            intent.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
            intent.putExtra("mode", ActivityPlayLesson_v2.MODE_TEST);
            startActivityForResult(intent, 2);
        } else {
            // Only the unsaveable current task exists, so there is nothing to play.
            if (Data.lessonTasksList.size() == 1) {
                Toast.makeText(getApplicationContext(),
                        getApplicationContext().getString(R.string.play_error_no_tasks), Toast.LENGTH_LONG).show();
            } else {
                // 0 and -1 are markers here, not positions: in the dialog's play branch 0 means
                // drop the unsaved new task, and -1 keeps the edited task as it is stored.
                if (mode == MODE_ADD) {
                    isTryPlay = true;
                    showDialogConfirmDontSaveTask(0, false);
                } else if (mode == MODE_EDIT) {
                    isTryPlay = true;
                    showDialogConfirmDontSaveTask(-1, false);
                }
            }
        }
    }

    /**
     * Confirms dropping the current task's edits. isTryExit and isTryPlay choose what follows on
     * continue: leaving the screen, starting the player, or opening the task at position.
     */
    public void showDialogConfirmDontSaveTask(final int position, boolean isTryExit) {

        AlertDialog.Builder newBuilder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.dialog_confirm_dont_save_task, null);
        newBuilder.setView(v);

        newBuilder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
//                Если отказываемся от нового задания, то удаляем и его картинку
                if (isTryExit) {
                    // Position 0 marks an unsaved new task in the exit and play branches;
                    // addTaskWithType appends new tasks, so it is the last entry of both parallel
                    // lists.
                    if (position == 0) {
                        Data.lessonTasksList.remove(Data.lessonTasksList.size() - 1);
                        Data.testTasksImages.remove(Data.testTasksImages.size() - 1);
                    }
                    setResult(ActivityLessonTasks.CREATE_TASK_OK);
                    finish();
                } else if (isTryPlay) {
                    // Example: with four tasks and a new one at index 3, index 3 is removed from
                    // both lists, and after the player onActivityResult selects index 2.
                    if (position == 0) {
                        Data.lessonTasksList.remove(Data.lessonTasksList.size() - 1);
                        Data.testTasksImages.remove(Data.testTasksImages.size() - 1);
                        isNeedAddNewTask = false;
                        isCanBackToCurrentPositionAfterPlay = false;
                    }
                    isNeedUpdateSubtasks = false;
                    isNeedTrySave = false;
                    isTryPlay = false;
                    Intent intent = new Intent(getApplicationContext(), ActivityPlayLesson_v2.class);
                    intent.putExtra("recordId", Data.lessonId);
                    intent.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
                    intent.putExtra("mode", ActivityPlayLesson_v2.MODE_TEST);
                    startActivityForResult(intent, 2);
                } else {
                    // In this branch position is a real index from selectTask; a new task being
                    // left is removed from the end of both lists.
                    if (mode == MODE_ADD) {
                        Data.lessonTasksList.remove(Data.lessonTasksList.size() - 1);
                        Data.testTasksImages.remove(Data.testTasksImages.size() - 1);
                    }
                    isNeedTrySave = false;
                    rvTaskList.scrollToPosition(position);
                    taskPosition = position;
                    // The row is clicked with isNeedTrySave false, so a save attempt in selectTask
                    // is skipped. findViewHolderForAdapterPosition returns a holder only for a row
                    // that is bound, so the target row must be in the list's view.
                    rvTaskList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.llLessonTask).performClick();
                }
            }
        });

        newBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
                dialogInterface.cancel();
            }
        });

        newBuilder.create().show();
    }

    /**
     * Same confirmation before adding a task: on continue the unsaved new task, if any, is removed
     * and the type picker opens with saving turned off. Cancelling the picker turns saving back
     * on.
     */
    public void showDialogAddTakConfirmDontSaveTask(final int position) {

        AlertDialog.Builder newBuilder = new AlertDialog.Builder(this);
        View v = View.inflate(this, R.layout.dialog_confirm_dont_save_task, null);
        newBuilder.setView(v);

        newBuilder.setPositiveButton(R.string.btn_continue, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn)
                    Data.mpButton.start();

                if (mode == MODE_ADD) {
                    Data.lessonTasksList.remove(Data.lessonTasksList.size() - 1);
                    Data.testTasksImages.remove(Data.testTasksImages.size() - 1);
                }
                isNeedTrySave = false;
                selectNewTaskType();
            }
        });

        newBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
                dialogInterface.cancel();
            }
        });

        newBuilder.create().show();
    }

    /**
     * A saveable task goes straight to the type picker, and addTaskWithType saves it; otherwise
     * the user must first agree to drop the edits.
     */
    public void addTask(MenuItem item) {
        if (this.activeFragment.isCanSaveTask()) {
            selectNewTaskType();
        } else {
            showDialogAddTakConfirmDontSaveTask(taskPosition);
        }
    }

    /**
     * Appends a task of the given type and selects it. Saving happens here once, then
     * isNeedTrySave is cleared so selectTask does not save a second time.
     */
    public void addTaskWithType(String type) {
        if (isNeedTrySave)
            activeFragment.saveTask();
        isNeedTrySave = false;
        final TreeMap<String, String> taskMap = new TreeMap<>();
        taskMap.put("type", type);
        taskMap.put("id", "000");
        taskMap.put("name", "");
        // Positions are 1-based: with five tasks the new entry gets "6".
        taskMap.put("position", "" + (Data.lessonTasksList.size() + 1));
        Data.lessonTasksList.add(taskMap);
        // Keeps Data.testTasksImages the same length as the task list, with an empty preview for
        // the new entry.
        Data.testTasksImages.add(new ByteArrayInputStream("".getBytes()));
        isNeedAddNewTask = true;
        System.out.println(Data.lessonTasksList.toString());
        // isNeedAddNewTask makes selectTask open the entry in MODE_ADD; the list then scrolls to
        // it as the last row.
        selectTask(Data.lessonTasksList.size() - 1);
        rvTaskList.scrollToPosition(Data.lessonTasksList.size() - 1);
    }

//    у адаптера по различным типам заданий разные итераторы,
//    но на входе у нас всегда taskPosition,
//    поэтому необходимо каждый раз пересчитывать итератор
    @SuppressWarnings("ConstantConditions")
    private void updateIterators(String taskType, int taskPosition) {
        // Counts earlier tasks of the same type. For types A, B, A, A and position 3 with type A,
        // indices 0 and 2 match, so taskIterator is 2, the task's index in type A's lists.
        taskIterator = 0;
        for (int i = 0; i < taskPosition; i++) {
            if (Data.lessonTasksList.get(i).get("type").equals(taskType)) {
                taskIterator++;
            }
        }
    }

    /**
     * Binds the shared media views and their listeners and starts the YouTube player; it must run
     * before initMedia or selectTask touch these views.
     */
    public void initMediaResources() {
        ((ScrollView) findViewById(R.id.scrollView1)).smoothScrollTo(0, 0);
        llAddAudio = findViewById(R.id.llAddAudio);
        addVideo = findViewById(R.id.llAddVideo);
        addAttachment = findViewById(R.id.llAddAttachment);
        playAudioButton = findViewById(R.id.ivPlayAudio);
        seekBar = findViewById(R.id.seekbar);
        llAddAudio.setOnClickListener(this::addAudio);
        addVideo.setOnClickListener(view -> addYouTube());
        addAttachment.setOnClickListener(view -> addFile());
        image = findViewById(R.id.ivImage);
        aspectRatio = findViewById(R.id.tvAspectRatio);
        deleteImageIcon = findViewById(R.id.ivDeleteImage);
        audioLayout = findViewById(R.id.llAudio);
        fileLayout = findViewById(R.id.llFile);
        fileName = findViewById(R.id.tvFileName);
        taskImageHint = findViewById(R.id.tvTaskImageHint);
        youtube = findViewById(R.id.cvYoutube);

        youTubePlayerView = findViewById(R.id.youtube_player_view_v2);
        getLifecycle().addObserver(youTubePlayerView);
        // Automatic initialization is off so the player can be initialized just below with a
        // listener that keeps the ready player and a tracker.
        youTubePlayerView.setEnableAutomaticInitialization(false);

        youTubePlayerView.initialize(new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(@NonNull YouTubePlayer youTubePlayer) {
                youTubePlayer1 = youTubePlayer;
                tracker = new YouTubePlayerTracker();
                youTubePlayer.addListener(tracker);
                super.onReady(youTubePlayer);
            }
        });

        // The density is read before any image decoding, which multiplies by it.
        scale = getResources().getDisplayMetrics().density;
        baseCreateExplanation = findViewById(R.id.etExplanation);
        baseQuestion = findViewById(R.id.etQuestion);
        playAudioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPlay();
            }
        });

        // Both text fields start with the scroll lock; onResume and selectTask later keep it only
        // for text over 210 characters.
        baseQuestion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        baseCreateExplanation.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
            }
        });

        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
                // An image already present is re-cropped; with none, the picker and cropper start
                // from scratch.
                if (isHasImage)
                    zoomImage(v);
                else
                    chooseNewImage();
            }
        });

        // Toggles between "16:9" and "Random"; zoomImage and chooseNewImage read the label to fix
        // the crop at 16:9 or leave it free. selectTask and deleteImage set it back to "16:9".
        aspectRatio.setOnClickListener(view -> {
            TextView tv = (TextView) view;
            if (tv.getText().equals("16:9"))
                tv.setText("Random");
            else
                tv.setText("16:9");
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * All five maps use the same seven type keys. The list maps hold the list objects Data's
     * fields referred to when this runs, so removals and inserts through them change those lists.
     */
    public void initMaps() {
        fragmentTaskTypeMap = new HashMap<>();
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_QUIZ, fragmentCreateQuiz);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_WORDS, fragmentCreateWords);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_CHECKBOX, fragmentCreateCheckbox);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_INFO, fragmentCreateInfo);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_SORTING, fragmentCreateSorting);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_MATCHING, fragmentCreateMatching);
        fragmentTaskTypeMap.put(Constants.TASK_TYPE_SEQUENCE, fragmentCreateSequence);

        taskTypeListMap = new HashMap<>();
        taskTypeListMap.put(Constants.TASK_TYPE_QUIZ, Data.quizList);
        taskTypeListMap.put(Constants.TASK_TYPE_SORTING, Data.sortingList);
        taskTypeListMap.put(Constants.TASK_TYPE_WORDS, Data.wordsList);
        taskTypeListMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxList);
        taskTypeListMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceList);
        taskTypeListMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingList);
        taskTypeListMap.put(Constants.TASK_TYPE_INFO, Data.infoList);

        taskTypeImageMap = new HashMap<>();
        taskTypeImageMap.put(Constants.TASK_TYPE_QUIZ, Data.quizImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_SORTING, Data.sortingImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_WORDS, Data.wordsImages);
        taskTypeImageMap.put(Constants.TASK_TYPE_INFO, Data.infoImages);

        taskTypeAudioMap = new HashMap<>();
        taskTypeAudioMap.put(Constants.TASK_TYPE_QUIZ, Data.quizAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_SORTING, Data.sortingAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_WORDS, Data.wordsAudio);
        taskTypeAudioMap.put(Constants.TASK_TYPE_INFO, Data.infoAudio);

        taskTypeFileMap = new HashMap<>();
        taskTypeFileMap.put(Constants.TASK_TYPE_QUIZ, Data.quizFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_CHECKBOX, Data.checkboxFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_SORTING, Data.sortingFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_SEQUENCE, Data.sequenceFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_MATCHING, Data.matchingFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_WORDS, Data.wordsFile);
        taskTypeFileMap.put(Constants.TASK_TYPE_INFO, Data.infoFile);
    }

    /**
     * Сразу добавляем все фрагменты и скрываем их
     */
    private void initFragments() {

        /**
         Создаем фрагменты со связью на активити и добавляем на страницу
         */
        fragmentCreateQuiz = new FragmentCreateQuiz(this);
        // Each fragment gets this activity and is added hidden to the same container, so switching
        // tasks only hides one and shows another. commit() schedules each transaction rather than
        // applying it at once.
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentCreateQuiz).hide(fragmentCreateQuiz).commit();

        fragmentCreateWords = new FragmentCreateWords(this);
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentCreateWords).hide(fragmentCreateWords).commit();

        fragmentCreateCheckbox = new FragmentCreateCheckbox(this);
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentCreateCheckbox).hide(fragmentCreateCheckbox).commit();

        fragmentCreateInfo = new FragmentCreateInfo(this);
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentCreateInfo).hide(fragmentCreateInfo).commit();

        fragmentCreateSorting = new FragmentCreateSorting(this);
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentCreateSorting).hide(fragmentCreateSorting).commit();

        fragmentCreateMatching = new FragmentCreateMatching(this);
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentCreateMatching).hide(fragmentCreateMatching).commit();

        fragmentCreateSequence = new FragmentCreateSequence(this);
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentCreateSequence).hide(fragmentCreateSequence).commit();
    }

    public void initMedia(InputStream imageFileStream, InputStream audioFileStream, InputStream attachedFileStream, String attachedFileName, String youtubeId) { // работает с картинкой из базы

        // The streams are reset first so one already read is used from its start; a stream that
        // cannot reset throws, and the catch then skips all the media setup below.
        try {
            imageFileStream.reset();
            audioFileStream.reset();
            attachedFileStream.reset();
            ActivityCreateTest.youtubeId = youtubeId;
            ActivityCreateTest.attachedFileName = attachedFileName;

            // available() above 0 counts as content; an empty stream gives 0 and the no-image
            // drawable is shown.
            if (imageFileStream.available() > 0) {
                isHasImage = true;
                Data.imageFileStream = imageFileStream; // картинка
                deleteImageIcon.setVisibility(View.VISIBLE);
                taskImageHint.setVisibility(View.INVISIBLE);
                image.setAdjustViewBounds(true);
                // The decoded bitmap goes to Data.taskImage, while the stream stays in
                // Data.imageFileStream for getImageUri to copy when the image is cropped again.
                Data.taskImage = BitmapFactory.decodeStream(imageFileStream);
                image.setImageBitmap(Data.taskImage);
            } else {
                isHasImage = false;
                deleteImageIcon.setVisibility(View.INVISIBLE);
                taskImageHint.setVisibility(View.VISIBLE);
                image.setAdjustViewBounds(false);
                image.setImageResource(R.drawable.no_image_task);
            }

            if (audioFileStream.available() > 0) { // аудио
                audioLayout.setVisibility(View.VISIBLE);
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
                seekBar.setProgress(0);
                // The stream is only kept here; initPlayer copies it into a cache file when play
                // is pressed.
                this.audioStream = audioFileStream; // передаем на воспроизведение
            } else {
                audioLayout.setVisibility(View.GONE);
            }

            if (attachedFileStream.available() > 0) {
                // Both branches clear the flag: a stored attachment is opened from a copy of its
                // stream, not through a URI.
                isNeedOpenFileByUri = false;
                fileLayout.setVisibility(View.VISIBLE);
                fileName.setText(attachedFileName);
                ActivityCreateTest.attachedFileName = attachedFileName;
                this.attachedFileStream = attachedFileStream;
            } else {
                isNeedOpenFileByUri = false;
                fileLayout.setVisibility(View.GONE);
            }

            // An empty id hides the video card; otherwise the video is cued in the player.
            if (!youtubeId.equals("")) {
                ActivityCreateTest.youtubeId = youtubeId;
                initYouTube(youtubeId);
            } else
                youtube.setVisibility(View.GONE);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the media area to its empty look and clears the pending image, audio and file flags;
     * Data's streams and per-type lists are left as they are.
     */
    public void deleteMedia() {
        isHasImage = false;
        deleteImageIcon.setVisibility(View.INVISIBLE);
        taskImageHint.setVisibility(View.VISIBLE);
        image.setAdjustViewBounds(false);
        image.setImageResource(R.drawable.no_image_task);
        audioLayout.setVisibility(View.GONE);
        isNeedOpenFileByUri = false;
        fileLayout.setVisibility(View.GONE);
        youtube.setVisibility(View.GONE);
        youtubeId = "";
        isNeedUpdateAudio = false;
        isNeedUpdateFile = false;
        isNeedUpdateImage = false;
    }

    public void initYouTube(String link) {
        youtube.setVisibility(View.VISIBLE);
        getLifecycle().addObserver(youTubePlayerView);

        // The callback runs once the player is ready; cueVideo loads the video from 0 seconds
        // without starting it.
        youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
            @Override
            public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                //   String videoId, float startSeconds
                youTubePlayer.cueVideo(link, 0);
            }
        });
    }

    /**
     * Both menu choices return through request code 5, so onActivityResult handles recorded and
     * picked audio the same way.
     */
    public void addAudio(View view) { // работает с меню
        PopupMenu popupMenu = new PopupMenu(view.getContext(), view);
        popupMenu.inflate(R.menu.add_audio_popup_menu);
        FileUtils.insertMenuItemIcons(view.getContext(), popupMenu);
        popupMenu.show();
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
                switch (item.getItemId()) {
                    case R.id.popAudioDictaphone:
                        addFileFromDictaphone();
                        break;
                    case R.id.popAudioLocal:
                        addFileFromLocalStorage();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
    }

    private void addFileFromDictaphone() {
        Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        startActivityForResult(intent, 5);
        // Logs a use_dictaphone event to Firebase Analytics each time the recorder is opened,
        // before any result arrives.
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
        Bundle mBundle = new Bundle();
        mBundle.putString("method", "use_dictaphone");
        mFirebaseAnalytics.logEvent("use_dictaphone", mBundle);
    }

    private void addFileFromLocalStorage() {
        // Without WRITE_EXTERNAL_STORAGE granted only a toast is shown; this method makes no
        // permission request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.toast_allow_access_to_device, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.setType("audio/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 5);
    }

    /**
     * Re-crops the current image: a freshly cropped one is at imageUri, otherwise getImageUri
     * writes the stored bytes to a cache file. The result comes back under the cropper's request
     * code.
     */
    public void zoomImage(View view) {
        Uri uri = imageUri;
        if (uri == null)
            uri = getImageUri();

        if (aspectRatio.getText().equals("16:9"))
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setAspectRatio(16, 9)
                    .start(this);
        else
            CropImage.activity(uri)
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this);
    }

    /**
     * Reads the DISPLAY_NAME column of the first row the provider returns; the name is shown under
     * the attachment and stored as attachedFileName.
     */
    public String getNameFromURI(Uri uri) {
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        c.moveToFirst();
        return c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME));
    }

    public void openFile(View view) throws IOException {
        if (Data.isAudioOn)
            Data.mpButton.start();

        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The extension is the part after the last dot: report.final.pdf gives pdf, and a name
        // without a dot is used whole. An extension MimeTypeMap does not know leaves type null.
        String[] split = attachedFileName.split("\\.");
        String extension = split[split.length - 1];
        String type = null;
        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        // A stored attachment is copied into a cache file only once; the copy is reused until
        // selectTask or a new pick deletes it.
        if (attachedFile == null && !isNeedOpenFileByUri) {
            attachedFile = File.createTempFile("test_maker_", "." + extension, getCacheDir());
            FileUtils.copyInputStreamToFile(attachedFileStream, attachedFile);
        }

        // From Android N on, file URIs may not be passed to other apps, so the copy is shared
        // through FileProvider; a picked file is passed by its own content URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (!isNeedOpenFileByUri)
                fileUri = FileProvider.getUriForFile(getApplicationContext(), "com.welneZo.android.playground.provider", attachedFile);
            intent.setDataAndType(fileUri, type);
        } else {
            if (isNeedOpenFileByUri)
                intent.setDataAndType(fileUri, type);
            else
                intent.setDataAndType(Uri.fromFile(attachedFile), type);
        }
        // The read grant lets the viewing app open the content URI; NEW_TASK starts it in its own
        // task.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException a) {
            Toast.makeText(this, getString(R.string.toast_cant_open_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Encodes as JPEG at quality 100 into memory; the returned stream can be reset and its
     * available() gives the full byte count, which updateMedia stores as the size.
     */
    public InputStream bitmap2InputStream(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        return new ByteArrayInputStream(baos.toByteArray());
    }

    /**
     * Reads the image twice: the first pass only fills outWidth and outHeight, the second decodes
     * it down-sampled by a power of two. Each pass opens its own stream, since the first is
     * consumed.
     */
    private Bitmap decodeImageFile(Uri uri, int size) throws IOException {

        // Decode image size
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(getApplicationContext().getContentResolver().openInputStream(uri), null, o);

        // The new size we want to scale to
        final int REQUIRED_SIZE = (int) (size * scale);
        // Find the correct scale value. It should be the power of 2.
        int width_tmp = o.outWidth, height_tmp = o.outHeight;
        // This local is the sample factor; REQUIRED_SIZE above was computed from the density field
        // of the same name before this declaration hides it.
        int scale = 1;
        // Halves while both halves stay at or above the target. With density 2 and size 80 the
        // target is 160; 1280x720 halves to 640x360 and 320x180, then 90 falls below 160, so the
        // factor is 4.
        while (true) {
            if (width_tmp / 2 < REQUIRED_SIZE || height_tmp / 2 < REQUIRED_SIZE)
                break;
            width_tmp /= 2;
            height_tmp /= 2;
            scale *= 2;
        }

        // Decode bitmap with inSampleSize set
        BitmapFactory.Options o2 = new BitmapFactory.Options();
        // inSampleSize 4 makes the decoder return a bitmap a quarter as wide and high, 320x180 in
        // that example.
        o2.inSampleSize = scale;
        return BitmapFactory.decodeStream(getApplicationContext().getContentResolver().openInputStream(uri), null, o2);
    }

    /**
     * Without a URI the cropper first lets the user pick an image; the result arrives in
     * onActivityResult under the cropper's request code.
     */
    public void chooseNewImage() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.toast_allow_access_to_device, Toast.LENGTH_LONG).show();
            return;
        }

        if (aspectRatio.getText().equals("16:9"))
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .setAspectRatio(16, 9)
                    .start(this);
        else
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setMultiTouchEnabled(true)
                    .start(this);
    }

    public void addFile() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, R.string.toast_allow_access_to_device, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        // Any MIME type is accepted; the choice returns with request code 3 and is checked against
        // Data.MAX_FILE_SIZE there.
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, "Choose a file"), 3);
    }

    /**
     * Resets Data.imageFileStream, writes it into a new cache file and exposes that through
     * FileProvider, keeping the URI in imageUri. Returns null if the copy fails.
     */
    public Uri getImageUri() {
        try {
            Data.imageFileStream.reset();
            File file = File.createTempFile("temp", null, getCacheDir());
            FileUtils.copyInputStreamToFile(Data.imageFileStream, file);
            imageUri = FileProvider.getUriForFile(getApplicationContext(), "com.welneZo.android.playground.provider", file);
            return imageUri;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteImage(View view) {
        if (Data.isAudioOn)
            Data.mpButton.start();

        image.setImageResource(R.drawable.no_image_task);
        deleteImageIcon.setVisibility(View.INVISIBLE);
        taskImageHint.setVisibility(View.VISIBLE);
        aspectRatio.setText("16:9");
        image.setAdjustViewBounds(false);
        // The empty streams report 0 bytes, which initMedia reads as no image.
        Data.imageFileStream = new ByteArrayInputStream("".getBytes());
        Data.imagePreviewStream = new ByteArrayInputStream("".getBytes());
        Data.imageFileSize = 0;
        Data.imagePreviewSize = 0;
        // The preview is replaced in place at taskPosition, so the list stays parallel to the task
        // list.
        Data.testTasksImages.remove(taskPosition);
        Data.testTasksImages.add(taskPosition, Data.imagePreviewStream);
        // A new task has nothing stored, so nothing is queued. An edited task has its per-type
        // image replaced by the empty stream and the database call below.
        if (mode == MODE_ADD) {
            isHasImage = false;
            isNeedUpdateImage = false;
        } else if (mode == MODE_EDIT) {
            isNeedUpdateImage = true;
            isHasImage = false;
            taskTypeImageMap.get(taskType).remove(taskIterator);
            taskTypeImageMap.get(taskType).add(taskIterator, Data.imageFileStream);
            SQLExecutor sqlExecutor = new SQLExecutor();
            sqlExecutor.execute("92", taskTypeTableName, taskId);
            try {
                // get() blocks until the SQLExecutor task ends, so in edit mode the adapter
                // refresh comes after it.
                sqlExecutor.get();
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        adapterTaskList.updateAdapter();
    }

    public void deleteAudio(View view) {
        if (Data.isAudioOn)
            Data.mpButton.start();

        // Playback stops first, because the player reads the cache copy of the audio being
        // removed. Unlike deleteImage, the database call below is not awaited.
        stop();
        audioLayout.setVisibility(View.GONE);
        Data.audioFileSize = 0;
        Data.audioFileStream = new ByteArrayInputStream("".getBytes());
        if (mode == MODE_ADD) {
            isNeedUpdateAudio = false;
        } else if (mode == MODE_EDIT) {
            taskTypeAudioMap.get(taskType).remove(taskIterator);
            taskTypeAudioMap.get(taskType).add(taskIterator, Data.audioFileStream);
            isNeedUpdateAudio = true;
            new SQLExecutor().execute("93", taskTypeTableName, taskId);
        }
    }

    public void deleteFile(View view) {
        if (Data.isAudioOn)
            Data.mpButton.start();

        fileLayout.setVisibility(View.GONE);
        Data.fileSize = 0;
        Data.fileStream = new ByteArrayInputStream("".getBytes());
        // attachedFileName is cleared before the SQLExecutor call, so in edit mode that call
        // receives an empty name.
        attachedFileName = "";

        if (mode == MODE_ADD) {
            isNeedUpdateFile = false;
        } else if (mode == MODE_EDIT) {
            taskTypeFileMap.get(taskType).remove(taskIterator);
            taskTypeFileMap.get(taskType).add(taskIterator, Data.fileStream);
            isNeedUpdateFile = true;
            new SQLExecutor().execute("116", taskTypeTableName, taskId, attachedFileName);
        }
    }

    public void deleteYouTube(View view) {
        if (Data.isAudioOn)
            Data.mpButton.start();

        youtube.setVisibility(View.GONE);
        // youTubePlayer1 is set only after the player view reports ready.
        youTubePlayer1.pause();
        youtubeId = "";
        // In edit mode the cleared id waits for updateMedia, which writes it into the task map; a
        // new task needs nothing more.
        if (mode == MODE_EDIT) {
            isNeedUpdateYouTube = true;
        }
    }

    public void addYouTube() {

        AlertDialog.Builder newBuilder = new AlertDialog.Builder(this, R.style.AlertDialogTheme);
        View newView = View.inflate(this, R.layout.dialog_add_youtube, null);
        newBuilder.setView(newView);
        final EditText link = newView.findViewById(R.id.etYouTubeLink);

        newBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
                String youtubeID;
                // Splits on "=": text ending in watch?v=abc123 gives watch?v and abc123, and the
                // second part is the id.
                String[] linkParts = link.getText().toString().split("=");

                if (linkParts.length < 2) {
                    // With no "=" the short form is tried: youtu.be/abc123 gives abc123; anything
                    // else shows a parse error and keeps the old video.
                    linkParts = link.getText().toString().split("youtu.be/");
                    if (linkParts.length < 2) {
                        Toast.makeText(getApplicationContext(), R.string.youtube_link_parse_error, Toast.LENGTH_LONG).show();
                        return;
                    } else
                        youtubeID = linkParts[1];
                } else {
                    youtubeID = linkParts[1];
                    // Text ending in watch?v=abc&t=30 splits into watch?v, abc&t and 30; the
                    // trailing &t is cut, leaving abc.
                    if (youtubeID.endsWith("&t"))
                        youtubeID = youtubeID.substring(0, youtubeID.length() - 2);
                }
                youtubeId = youtubeID;
                isNeedUpdateYouTube = true;
                // initYouTube already cues the video; the callback below cues the same id again
                // once the player is ready.
                initYouTube(youtubeId);
                youTubePlayerView.getYouTubePlayerWhenReady(new YouTubePlayerCallback() {
                    @Override
                    public void onYouTubePlayer(@NonNull YouTubePlayer youTubePlayer) {
                        youTubePlayer.cueVideo(youtubeId, 0);
                    }
                });
            }
        });

        newBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
                dialogInterface.cancel();
            }
        });

        newBuilder.create().show();
    }

    /**
     * Opens the YouTube home page with ACTION_VIEW in whichever app handles it.
     */
    public void openYoutube(View view) {
        if (Data.isAudioOn)
            Data.mpButton.start();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/"));
        startActivity(intent);
    }

    public void initPlayer() {
        try {

            // MediaPlayer is given a file descriptor, so the stream is first copied to a temp
            // file. selectTask deletes that file when the task changes. The stream is reset first,
            // since a stopped player is built again from it.
            tempAudio = File.createTempFile("temp", null, getCacheDir());
            audioStream.reset();
            FileUtils.copyInputStreamToFile(audioStream, tempAudio);
            file = new FileInputStream(tempAudio);

            player = new MediaPlayer();
            handler = new Handler();
            player.setDataSource(file.getFD());
            player.prepare();

            // The bar counts milliseconds: its maximum is the clip length, and only drags by the
            // user seek the player.
            seekBar.setMax(player.getDuration());
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        player.seekTo(progress);
                    }
                }

                @SuppressWarnings("EmptyMethod")
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @SuppressWarnings("EmptyMethod")
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A player that could not be set up is dropped, and startPlay stops with a toast.
            player = null;
        }
    }

    public void startPlay() { // запуск воспроизведения

        if (Data.isAudioOn)
            Data.mpButton.start();

        // initPlayer runs only when there is no player yet. If it fails, player stays null.
        if (player == null)
            initPlayer();
        if (player == null) {
            Toast.makeText(this, R.string.toast_cant_open_file, Toast.LENGTH_LONG).show();
            return;
        }

        // Toggles: a paused or stopped player starts and the button shows stop; a playing one
        // pauses and the button shows play.
        try {
            if (!isPlaying()) { // плеер остановлен либо игра не запускалась
                if (player == null) { // игра не запускалась
                    player = new MediaPlayer();
                    player.setDataSource(file.getFD());
                    player.prepare();
                }
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.audio_stop));
                player.start();
                playCycle();
                // On completion the bar and button return to their start state; the player is
                // kept, so the next press plays it again.
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        seekBar.setProgress(0);
                        playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
                    }
                });
            } else { // плеер запущен
                player.pause();
                playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-null player; startPlay calls it only after making sure one exists.
     */
    public boolean isPlaying() {
        return player.isPlaying();
    }

    /**
     * Moves the bar to the current position and repeats every second while playing, stopping after
     * a pause or the end. At 4500 ms into the clip the bar shows 4500.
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
     * Same as stopAudio; the delete and result handlers use this name.
     */
    public void stop() {
        stopAudio();
    }

    public void stopAudio() { // остановка воспроизведения
        if (player != null) {
            player.stop();
            // The pending refresh is removed before release so playCycle never runs on a released
            // player; the next play builds a new player from audioStream.
            handler.removeCallbacks(runnable);
            seekBar.setProgress(0);
            player.release();
            player = null;
            playAudioButton.setImageDrawable(getResources().getDrawable(R.drawable.menu_play));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Data.isAudioOn)
            Data.mpButton.start();

        // Up acts like back: a saveable task is saved and the screen finishes with CREATE_TASK_OK;
        // otherwise the confirm dialog opens, where 0 marks a new task to remove.
        if (item.getItemId() == android.R.id.home) {
            if (activeFragment.isCanSaveTask()) {
                activeFragment.saveTask();
                setResult(ActivityLessonTasks.CREATE_TASK_OK);
                finish();
            } else {
                if (mode == MODE_ADD)
                    showDialogConfirmDontSaveTask(0, true);
                else if (mode == MODE_EDIT)
                    showDialogConfirmDontSaveTask(-1, true);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_test_tasks, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Writes the current task's pending media into Data's per-type lists at index iterator and
     * runs the database calls; each block runs only when its flag is set. One exception stops all
     * the blocks after it.
     */
    public void updateMedia(int iterator) { // внесение в базу добавленных медиа

        try {
            if (isNeedUpdateImage) {
                if (isHasImage) {
                    // Two sizes are made from the crop result: 80 for the image and 30 for the
                    // list preview, both multiplied by density.
                    Bitmap bm = decodeImageFile(imageUri, 80);
                    Bitmap preview = decodeImageFile(imageUri, 30);
                    InputStream imageFileStream = bitmap2InputStream(bm);
                    InputStream imagePreviewStream = bitmap2InputStream(preview);
                    Data.imageFileStream = imageFileStream;
                    // available() is read before any byte is consumed, so it is the full JPEG
                    // size.
                    Data.imageFileSize = imageFileStream.available();
                    Data.imagePreviewStream = imagePreviewStream;
                    Data.imagePreviewSize = imagePreviewStream.available();
                    imageFileStream.reset();
                    taskTypeImageMap.get(taskType).remove(iterator);
                    taskTypeImageMap.get(taskType).add(iterator, imageFileStream);
                    imagePreviewStream.reset();
                    Data.testTasksImages.remove(taskPosition);
                    Data.testTasksImages.add(taskPosition, imagePreviewStream);
                }
                // With isHasImage false the image was deleted, so only the database call runs for
                // it.
                SQLExecutor sqlExecutor = new SQLExecutor();
                sqlExecutor.execute("92", taskTypeTableName, taskId);
                // The image call is awaited; the audio and file calls below are not.
                sqlExecutor.get();
            }

            if (isNeedUpdateAudio) {
                // The entry is replaced in place, so the list keeps its per-type order.
                taskTypeAudioMap.get(taskType). remove(iterator);
                if (audioFileUri != null) {
                    InputStream audioStream = getApplicationContext().getContentResolver().openInputStream(audioFileUri);
                    // The picked audio is read fully into memory so the stored stream can be reset
                    // later; without a picked URI an empty stream marks no audio.
                    taskTypeAudioMap.get(taskType).add(iterator, new ByteArrayInputStream(IOUtils.toByteArray(audioStream)));
                } else
                    taskTypeAudioMap.get(taskType).add(iterator, new ByteArrayInputStream("".getBytes()));
                new SQLExecutor().execute("93", taskTypeTableName, taskId);
            }

            if (isNeedUpdateFile) {
                taskTypeFileMap.get(taskType). remove(iterator);
                if (fileUri != null) {
                    InputStream fileStream = getApplicationContext().getContentResolver().openInputStream(fileUri);
                    taskTypeFileMap.get(taskType).add(iterator, new ByteArrayInputStream(IOUtils.toByteArray(fileStream)));
                } else
                    taskTypeFileMap.get(taskType).add(iterator, new ByteArrayInputStream("".getBytes()));
                new SQLExecutor().execute("116", taskTypeTableName, taskId, attachedFileName);
            }

            if (isNeedUpdateYouTube) {
                // Only the id in the type's task map changes here; no database call is made for
                // the video.
                taskTypeListMap.get(taskType).get(iterator).put("youtube", youtubeId);
            }

        } catch (IOException | ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5) { // добавлено аудио (диктофон или файл)
            try {
                // The old clip stops first, so the next play builds a player from the new audio; a
                // null result, such as a cancel, then leaves everything else unchanged.
                stop();
                if (data == null)
                    return;
                audioFileUri = data.getData();
                // The size is checked with available() on a freshly opened stream; a file over
                // Data.MAX_FILE_SIZE is rejected with a toast and nothing is kept.
                if (getApplicationContext().getContentResolver().openInputStream(audioFileUri).available() > Data.MAX_FILE_SIZE) {
                    Toast.makeText(this, getString(R.string.saving_audio_error), Toast.LENGTH_LONG).show();
                    return;
                }
                // audioStream gets an in-memory copy that initPlayer can reset, while
                // Data.audioFileStream gets a separate stream of the same URI for its size.
                audioStream = new ByteArrayInputStream(IOUtils.toByteArray(getApplicationContext().getContentResolver().openInputStream(audioFileUri)));
                Data.audioFileStream = getApplicationContext().getContentResolver().openInputStream(audioFileUri);
                Data.audioFileSize = Data.audioFileStream.available();
                isHasAudio = true;
                isNeedUpdateAudio = true;
                audioLayout.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == 3) { // добавлен файл
            try {
                if (data == null)
                    return;
                if (getApplicationContext().getContentResolver().openInputStream(data.getData()).available() > Data.MAX_FILE_SIZE) {
                    Toast.makeText(this, getString(R.string.saving_file_error), Toast.LENGTH_LONG).show();
                    return;
                }
                // The old cache copy is deleted so openFile does not show the previous attachment.
                if (attachedFile != null)
                    attachedFile.delete();
                fileUri = data.getData();
                attachedFileName = getNameFromURI(fileUri);
                Data.fileStream = getApplicationContext().getContentResolver().openInputStream(fileUri);
                Data.fileSize = Data.fileStream.available();
                isNeedUpdateFile = true;
                // The new file is opened through its URI until it is stored.
                isNeedOpenFileByUri = true;
                fileName.setText(attachedFileName);
                fileLayout.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) { // добавлено изображение
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // The cropped image is shown from its content URI; updateMedia later decodes it again
            // from imageUri into the stored sizes.
            if (resultCode == RESULT_OK) {
                imageUri = result.getUriContent();
                image.setImageURI(imageUri);
                isHasImage = true;
                isNeedUpdateImage = true;
                image.setAdjustViewBounds(true);
                deleteImageIcon.setVisibility(View.VISIBLE);
                taskImageHint.setVisibility(View.INVISIBLE);
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
                result.getError().printStackTrace();
        } else if (requestCode == 2 || resultCode == RESULT_CANCELED) { // возврат после прохождения теста либо отмена
            // Reached for request code 2, or for a cancelled result of a request code not matched
            // above. If the new task was dropped before playing, the row before it is selected;
            // otherwise the current row is clicked again to reload it, with no save because
            // playTest cleared isNeedTrySave.
            if (mode == MODE_ADD && !isCanBackToCurrentPositionAfterPlay) { // новое задание было удалено перед запуском, возвращаемся на предыдущее
                rvTaskList.scrollToPosition(taskPosition - 1);
                rvTaskList.findViewHolderForAdapterPosition(taskPosition - 1).itemView.findViewById(R.id.llLessonTask).performClick();
            } else {
                rvTaskList.findViewHolderForAdapterPosition(taskPosition).itemView.findViewById(R.id.llLessonTask).performClick();
            }
        }
    }

    /**
     * Shows the seven type choices; each one adds a task of that type through addTaskWithType and
     * closes the dialog.
     */
    public void selectNewTaskType() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_select_task_type, null);
        builder.setView(view);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (Data.isAudioOn)
                    Data.mpButton.start();
                // Cancelling turns saving back on, which showDialogAddTakConfirmDontSaveTask may
                // have turned off.
                isNeedTrySave = true;
                dialogInterface.cancel();
            }
        });

        final AlertDialog choseTaskTypeDialog = builder.create();

//        Всплывающее окно со списком возможных типов заданий

        view.findViewById(R.id.tvTypeQuiz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                addTaskWithType(Constants.TASK_TYPE_QUIZ);
                choseTaskTypeDialog.cancel();
            }
        });

        view.findViewById(R.id.tvTypeSequence).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                addTaskWithType(Constants.TASK_TYPE_SEQUENCE);
                choseTaskTypeDialog.cancel();
            }
        });

        view.findViewById(R.id.tvTypeSorting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                addTaskWithType(Constants.TASK_TYPE_SORTING);
                choseTaskTypeDialog.cancel();
            }
        });

        view.findViewById(R.id.tvTypeCheckbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                addTaskWithType(Constants.TASK_TYPE_CHECKBOX);
                choseTaskTypeDialog.cancel();
            }
        });

        view.findViewById(R.id.tvTypeWords).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                addTaskWithType(Constants.TASK_TYPE_WORDS);
                choseTaskTypeDialog.cancel();
            }
        });

        view.findViewById(R.id.tvTypeMatching).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                addTaskWithType(Constants.TASK_TYPE_MATCHING);
                choseTaskTypeDialog.cancel();
            }
        });

        view.findViewById(R.id.tvTypeInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn) {
                    Data.mpButton.start();
                }
                addTaskWithType(Constants.TASK_TYPE_INFO);
                choseTaskTypeDialog.cancel();
            }
        });

        choseTaskTypeDialog.show();
    }

    /**
     * True when the question, explanation, video id or attachment name on screen differs from the
     * given values. With equal texts but youtube "abc" against an empty youtubeId, it returns
     * true.
     */
    public boolean isNeedUpdateBaseFields(String question, String explanation, String youtube, String file) {
        return !baseQuestion.getText().toString().equals(question) ||
                !baseCreateExplanation.getText().toString().equals(explanation) ||
                !ActivityCreateTest.youtubeId.equals(youtube) ||
                !ActivityCreateTest.attachedFileName.equals(file);
    }

    @Override
    public void onBackPressed() {
        // Same rule as the Up button: save and finish with CREATE_TASK_OK, or confirm dropping the
        // edits.
        if (activeFragment.isCanSaveTask()) {
            activeFragment.saveTask();
            setResult(ActivityLessonTasks.CREATE_TASK_OK);
            finish();
            super.onBackPressed();
        } else {
            if (mode == MODE_ADD)
                showDialogConfirmDontSaveTask(0, true);
            else if (mode == MODE_EDIT)
                showDialogConfirmDontSaveTask(-1, true);
        }
    }

    @Override
    protected void onStop() {
        // Audio is released only if it is playing; a paused player stays until stopAudio runs
        // elsewhere. The video is paused as well.
        if (player != null && player.isPlaying())
            stopAudio();
        if (youTubePlayer1 != null)
            youTubePlayer1.pause();

        super.onStop();
    }
}
