/*
 * Robolectric tests of a test's task list and of the editor that adds and changes its tasks. Each
 * result is checked after saving, reloading the test from the database and reading the reloaded
 * editor. Before each test a new user logs in and a new empty test is inserted, with its id in
 * Data.lessonId. openTasks loads the test's tasks into Data and then builds the list screen. An
 * editor's starting intent is kept in editorIntent so that back() can save it and return its
 * result to the list. Swipes and drags are driven by calling the adapters' touch callbacks
 * directly, and dialogs are answered with ok().
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.canhub.cropper.CropImageActivity;
import com.google.android.gms.common.util.IOUtils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import uk.co.samuelwall.materialtaptargetprompt.MaterialTapTargetPrompt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.text.InputType;
import android.widget.FrameLayout;
import org.robolectric.android.controller.ActivityController;
import java.util.LinkedList;
import java.util.TreeMap;
import android.os.AsyncTask;
import java.util.concurrent.CountDownLatch;

/** The task list of a test (ActivityLessonTasks) and the seven editors of ActivityCreateTest, against the local MariaDB. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditorsTest extends TestSupport {

    /**
     * The list screen the next editor opens from and returns to. openTasks replaces it, and every
     * helper uses its current value.
     */
    ActivityLessonTasks tasks;
    /**
     * The intent that started the open editor, kept so its result can be delivered to the list
     * against the same intent.
     */
    Intent editorIntent;

    @Before
    public void newTest() throws Exception {
        // The instance isn't kept; only what its constructor sets up on the application matters.
        new SystemInitialization(RuntimeEnvironment.getApplication());
        // Confirmations stay on because the tests rely on back asking before leaving an unfinished
        // task. Hints stay off unless a test checks one.
        Data.isShowConfirmation = true;
        Data.isShowHints = false;
        String email = newUser("editor", "secret1");
        sql("1", email, "secret1");
        // A fresh test with a unique name; every task below belongs to its id.
        Data.lessonId = sql("4", "test" + System.nanoTime(), Data.userId, "2", "", "", "", "");
        tasks = openTasks();
    }

    /** As FragmentLessons.openTestTasks: LoadTestTasks (getAllTestTasks), whose start opens the task list. */
    static ActivityLessonTasks openTasks() {
        // A one-element array, because the callback lambda can't assign a local.
        boolean[] loaded = {false};
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // Code 55 with the test id loads its tasks. The plain host activity only serves as the
        // loader's context, and the callback sets the flag.
        new LoadTestTasks(host, id -> loaded[0] = true).execute("55", Data.lessonId);
        waitFor(() -> loaded[0]);
        // Built only after the load finishes, so the tasks are already in Data.
        return Robolectric.buildActivity(ActivityLessonTasks.class).setup().get();
    }

    /** fab → type dialog → ActivityCreateTest in add mode. */
    ActivityCreateTest addTask(int typeView) {
        // The fab opens the type dialog; clicking typeView in it starts the editor for that task
        // type.
        tasks.findViewById(R.id.fabLessonTasks).performClick();
        ShadowDialog.getLatestDialog().findViewById(typeView).performClick();
        return editor();
    }

    /** Reloads the test from the database and opens the task at position in the editor. */
    ActivityCreateTest reopen(int position) {
        tasks = openTasks();
        // idle lets the RecyclerView lay out its rows, since findViewHolderForAdapterPosition
        // gives null for a position without a bound holder.
        idle();
        tasks.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.llLessonTask).performClick();
        return editor();
    }

    ActivityCreateTest editor() {
        // Takes the next intent the list started for result and keeps it, because back() must
        // answer it.
        editorIntent = shadowOf(tasks).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivityCreateTest.class, editorIntent).setup().get();
    }

    /** Back saves the task; the result goes to the task list as it would. */
    void back(ActivityCreateTest editor) {
        // idle lets the save's work run before isFinishing is checked.
        editor.onBackPressed();
        idle();
        assertTrue(editor.isFinishing());
        // The result carries no data, only the editor's result code.
        shadowOf(tasks).receiveResult(editorIntent, shadowOf(editor).getResultCode(), null);
    }

    /** Swipe a row of the task list and confirm. */
    void swipeDelete(int position) {
        idle();
        RecyclerView.ViewHolder row = tasks.recyclerView.findViewHolderForAdapterPosition(position);
        // ItemTouchHelper gestures aren't simulated, so the callback is called as after a finished
        // swipe: onSwiped, then clearView, then OK on the confirmation.
        SimpleItemTouchHelperCallbackTasks swipe = new SimpleItemTouchHelperCallbackTasks(tasks.recyclerAdapter);
        swipe.onSwiped(row, ItemTouchHelper.START);
        swipe.clearView(tasks.recyclerView, row);
        ok();
    }

    static void set(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** fab of the editor → item dialog → OK. */
    static void addItem(ActivityCreateTest e, int[] ids, String... texts) {
        e.findViewById(R.id.fabAddSubtask).performClick();
        // ids and texts pair by index, so texts needs at least as many entries as ids.
        for (int i = 0; i < ids.length; i++)
            ((EditText) ShadowDialog.getLatestDialog().findViewById(ids[i])).setText(texts[i]);
        ok();
    }

    /** A new matching task: its question, then its pairs (left and right in turn); left open. */
    private ActivityCreateTest matchingTask(String question, String... pairs) {
        ActivityCreateTest e = addTask(R.id.tvTypeMatching);
        set(e, R.id.etQuestion, question);
        // pairs is read two at a time; an odd count would throw at pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2)
            addItem(e, new int[]{R.id.etFirst, R.id.etSecond}, pairs[i], pairs[i + 1]);
        return e;
    }

    /** A new sequence task: its question and these items, in this order; left open. */
    private ActivityCreateTest sequenceTask(String question, String... items) {
        ActivityCreateTest e = addTask(R.id.tvTypeSequence);
        set(e, R.id.etQuestion, question);
        for (String item : items) addItem(e, new int[]{R.id.etTask}, item);
        // idle after the last item so the sequence RecyclerView has a holder for every item.
        idle();
        return e;
    }

    /** A new sorting task: its question, the groups Fruit and Vegetable, and these items; left open. */
    private ActivityCreateTest sortingTask(String question, String... items) {
        ActivityCreateTest e = addTask(R.id.tvTypeSorting);
        set(e, R.id.etQuestion, question);
        set(e, R.id.etSortAnswer1, "Fruit");
        set(e, R.id.etSortAnswer2, "Vegetable");
        // Items go in with the dialog's default group, which later asserts show as 1 (Fruit).
        for (String item : items) addItem(e, new int[]{R.id.etSortTask}, item);
        return e;
    }

    static View row(ListView list, int position) {
        // getView with no recycled view builds a fresh row from the adapter, so rows can be read
        // and clicked without laying out the ListView. Clicks on such rows still change the
        // adapter's data, as the later reloads show.
        return list.getAdapter().getView(position, null, list);
    }

    static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            texts.add(text(row(list, i), textId));
        return texts;
    }

    void deleteTaskAndCheckGone() {
        // Deletes row 0 and reloads; the list is only empty afterwards if that was the last task.
        swipeDelete(0);
        tasks = openTasks();
        assertTrue(Data.lessonTasksList.isEmpty());
    }

    @Test
    public void taskListReordersAndDeletes() throws Exception {
        for (String name : new String[]{"A", "B", "C"}) {
            // The position is the current count plus one, so the list is reloaded after each
            // insert to make the next position 2, then 3.
            sql("119", Data.lessonId, "" + (Data.lessonTasksList.size() + 1), "7", name, "");
            tasks = openTasks();
        }
        idle();
        RecyclerView rv = tasks.recyclerView;
        RecyclerView.ViewHolder a = rv.findViewHolderForAdapterPosition(0);
        SimpleItemTouchHelperCallbackTasks drag = new SimpleItemTouchHelperCallbackTasks(tasks.recyclerAdapter);
        // Dragging A from 0 past rows 1 and 2 gives B, C, A. Deleting row 0 then removes B and
        // leaves C, A.
        drag.onSelectedChanged(a, ItemTouchHelper.ACTION_STATE_DRAG);
        drag.onMove(rv, a, rv.findViewHolderForAdapterPosition(1));
        drag.onMove(rv, a, rv.findViewHolderForAdapterPosition(2));
        drag.clearView(rv, a);
        idle();
        swipeDelete(0);

        // The order is checked in memory first, then by opening row 1 to find A, then after a
        // reload from the database.
        assertEquals("[C, A]", names());
        tasks.recyclerView.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.llLessonTask).performClick();
        assertEquals("A", text(editor(), R.id.etInfo));
        tasks = openTasks();
        assertEquals("[C, A]", names());
    }

    static String names() {
        List<String> names = new ArrayList<>();
        // Reads each task's name field from Data.lessonTasksList in list order, e.g. [C, A].
        for (java.util.TreeMap<String, String> task : Data.lessonTasksList) names.add(task.get("name"));
        return names.toString();
    }

    @Test
    public void addSwitchAndRefuseTasks() throws Exception {
        Data.isShowHints = true;                                        // a new test's list: its message and the hint
        tasks = openTasks();
        assertEquals(tasks.getString(R.string.empty_list_task), text(tasks, tasks.emptyTextId));
        ViewGroup decor = (ViewGroup) tasks.getWindow().getDecorView();  // at the add button
        // The prompt view is the decor view's last child, so that child is the one checked.
        assertTrue(decor.getChildAt(decor.getChildCount() - 1) instanceof MaterialTapTargetPrompt.PromptView);
        Data.isShowHints = false;
        ActivityCreateTest e = addTask(R.id.tvTypeQuiz);
        // An empty quiz isn't saved on back. The editor stays open until the confirmation is
        // accepted, and afterwards no task exists.
        e.onBackPressed();
        assertFalse(e.isFinishing());
        ok();
        assertTrue(e.isFinishing());
        shadowOf(tasks).receiveResult(editorIntent, shadowOf(e).getResultCode(), null);
        assertTrue(Data.lessonTasksList.isEmpty());
        assertEquals(2, tasks.layout.getChildCount());                 // the list and one message

        e = addTask(R.id.tvTypeInfo);
        set(e, R.id.etInfo, "first");
        e.findViewById(R.id.llAddVideo).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etYouTubeLink)).setText("https://youtu.be/first1");
        ok();
        // addTask(null) opens the type dialog inside the editor, starting a second task without
        // leaving. The first task's text must survive switching back through the editor's own task
        // list.
        e.addTask(null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvTypeWords).performClick();
        set(e, R.id.etQuestion, "second?");
        set(e, R.id.etAnswer, "yes");
        idle();
        e.rvTaskList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llLessonTask).performClick();
        assertEquals("first", text(e, R.id.etInfo));
        set(e, R.id.etInfo, "first!");
        // playTest starts the play screen for result. Returning from it with result code 4 must
        // leave the unsaved text in place.
        e.playTest(null);
        Intent play = shadowOf(e).getNextStartedActivityForResult().intent;
        assertEquals(ActivityPlayLesson_v2.class.getName(), play.getComponent().getClassName());
        idle();
        shadowOf(e).receiveResult(play, 4, null);
        assertEquals("first!", text(e, R.id.etInfo));
        // One back saves both tasks in editor order and removes the empty-list message.
        back(e);
        assertEquals("[first!, second?]", names());
        assertNull(tasks.findViewById(tasks.emptyTextId));

        e = reopen(1);
        assertEquals("yes", text(e, R.id.etAnswer));
        // The words task has no video, so the first task's video card must not carry over to it.
        assertEquals(View.GONE, e.findViewById(R.id.cvYoutube).getVisibility());
        tasks = openTasks();
        assertEquals("[first!, second?]", names());
    }

    @Test
    public void quiz() throws Exception {
        ActivityCreateTest e = addTask(R.id.tvTypeQuiz);
        set(e, R.id.etQuestion, "2+2?");
        set(e, R.id.etQuizAnswer1, "3");
        set(e, R.id.etQuizAnswer2, "4");
        set(e, R.id.etQuizAnswer3, "5");
        set(e, R.id.etQuizAnswer4, "6");
        ((RadioGroup) e.findViewById(R.id.rgCorrectAnsw)).check(R.id.but2);
        set(e, R.id.etExplanation, "two twos");
        back(e);

        // The saved quiz comes back with its four answers in field order, the explanation and the
        // checked radio button.
        e = reopen(0);
        assertEquals("2+2?", text(e, R.id.etQuestion));
        assertEquals("3 4 5 6", text(e, R.id.etQuizAnswer1) + " " + text(e, R.id.etQuizAnswer2) + " "
                + text(e, R.id.etQuizAnswer3) + " " + text(e, R.id.etQuizAnswer4));
        assertEquals("two twos", text(e, R.id.etExplanation));
        assertEquals(R.id.but2, ((RadioGroup) e.findViewById(R.id.rgCorrectAnsw)).getCheckedRadioButtonId());
        set(e, R.id.etQuizAnswer3, "four");
        ((RadioGroup) e.findViewById(R.id.rgCorrectAnsw)).check(R.id.but3);
        // The changed answer and correct choice must overwrite the saved task, since one delete
        // afterwards leaves the list empty.
        back(e);

        e = reopen(0);
        assertEquals("four", text(e, R.id.etQuizAnswer3));
        assertEquals(R.id.but3, ((RadioGroup) e.findViewById(R.id.rgCorrectAnsw)).getCheckedRadioButtonId());
        deleteTaskAndCheckGone();
    }

    @Test
    public void words() throws Exception {
        ActivityCreateTest e = addTask(R.id.tvTypeWords);
        set(e, R.id.etQuestion, "Capital of France?");
        set(e, R.id.etAnswer, "Paris");
        back(e);
        // Spinner index 1 is the answer type that the reload shows as Number.
        e = addTask(R.id.tvTypeWords);
        set(e, R.id.etQuestion, "6*7?");
        ((Spinner) e.findViewById(R.id.spinAnswerType)).setSelection(1);
        set(e, R.id.etAnswer, "42");
        back(e);

        e = reopen(1);
        assertEquals("6*7?", text(e, R.id.etQuestion));
        assertEquals("42", text(e, R.id.etAnswer));
        assertEquals("Number", ((Spinner) e.findViewById(R.id.spinAnswerType)).getSelectedItem());
        ((Spinner) e.findViewById(R.id.spinAnswerType)).setSelection(0);
        set(e, R.id.etAnswer, "forty-two");
        // Index 0 with a text answer is saved over the number answer.
        back(e);

        e = reopen(1);
        assertEquals("forty-two", text(e, R.id.etAnswer));
        assertEquals(0, ((Spinner) e.findViewById(R.id.spinAnswerType)).getSelectedItemPosition());
        e = reopen(0);
        assertEquals("Paris", text(e, R.id.etAnswer));
        // The second task is deleted first so that the final check deletes the only one left.
        swipeDelete(1);
        deleteTaskAndCheckGone();
    }

    @Test
    public void checkbox() throws Exception {
        ActivityCreateTest e = addTask(R.id.tvTypeCheckbox);
        set(e, R.id.etQuestion, "Even numbers?");
        int[] text = {R.id.etTask};
        addItem(e, text, "1");
        addItem(e, text, "2");
        addItem(e, text, "4");
        ListView list = e.findViewById(R.id.lvCheckTasks);
        // Rows 1 and 2 (items 2 and 4) are marked correct, giving [false, true, true] after the
        // reload.
        row(list, 1).findViewById(R.id.cbTask).performClick();
        row(list, 2).findViewById(R.id.cbTask).performClick();
        back(e);

        e = reopen(0);
        list = e.findViewById(R.id.lvCheckTasks);
        assertEquals("[1, 2, 4]", rows(list, R.id.tvTask).toString());
        assertEquals("[false, true, true]", checked(list));
        // Tapping llCheckbox opens row 0 for editing, changing 1 to 6; its box is then checked.
        row(list, 0).findViewById(R.id.llCheckbox).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etTask)).setText("6");
        ok();
        row(list, 0).findViewById(R.id.cbTask).performClick();
        // textPop on row 1 deletes item 2 after confirmation. 7 is added unchecked, so the result
        // is [6, 4, 7] with [true, true, false].
        row(list, 1).findViewById(R.id.textPop).performClick();
        ok();
        addItem(e, text, "7");
        back(e);

        e = reopen(0);
        list = e.findViewById(R.id.lvCheckTasks);
        assertEquals("[6, 4, 7]", rows(list, R.id.tvTask).toString());
        assertEquals("[true, true, false]", checked(list));
        deleteTaskAndCheckGone();
    }

    static String checked(ListView list) {
        // Each row is built fresh, so the check states come from the adapter's data.
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            checked.add(((CheckBox) row(list, i).findViewById(R.id.cbTask)).isChecked());
        return checked.toString();
    }

    @Test
    public void sorting() throws Exception {
        ActivityCreateTest e = sortingTask("Sort them", "apple");
        int[] text = {R.id.etSortTask};
        // carrot goes through the dialog by hand so its second group can be chosen before OK.
        e.findViewById(R.id.fabAddSubtask).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSortTask)).setText("carrot");
        ((RadioButton) ShadowDialog.getLatestDialog().findViewById(R.id.rbSort2)).setChecked(true);
        ok();
        addItem(e, text, "pear");
        ListView list = e.findViewById(R.id.lvSortingTasks);
        // Tapping row 2 opens pear for editing.
        row(list, 2).findViewById(R.id.llTask).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSortTask)).setText("pear!");
        ok();
        back(e);

        e = reopen(0);
        assertEquals("Fruit Vegetable", text(e, R.id.etSortAnswer1) + " " + text(e, R.id.etSortAnswer2));
        list = e.findViewById(R.id.lvSortingTasks);
        assertEquals("[apple, carrot, pear!]", rows(list, R.id.tvSortTaskName).toString());
        // apple and pear took the default group 1, carrot group 2.
        assertEquals("[1, 2, 1]", rows(list, R.id.tvSortTaskAnswer).toString());
        ((RadioButton) row(list, 0).findViewById(R.id.rbSort2)).setChecked(true);
        // apple was moved to group 2, and carrot at row 1 is deleted, leaving [2, 1].
        row(list, 1).findViewById(R.id.textPop).performClick();
        ok();
        back(e);

        e = reopen(0);
        list = e.findViewById(R.id.lvSortingTasks);
        assertEquals("[apple, pear!]", rows(list, R.id.tvSortTaskName).toString());
        assertEquals("[2, 1]", rows(list, R.id.tvSortTaskAnswer).toString());
        deleteTaskAndCheckGone();
    }

    @Test
    public void sequence() throws Exception {
        ActivityCreateTest e = sequenceTask("Count", "one", "two", "three");
        RecyclerView rv = e.findViewById(R.id.rvSequenceTasks);
        // The holder of three is kept. After the drags it sits at position 0, and its view is
        // clicked to edit three into 3.
        RecyclerView.ViewHolder three = rv.findViewHolderForAdapterPosition(2);
        SimpleItemTouchHelperCallback drag = new SimpleItemTouchHelperCallback(e.fragmentCreateSequence.recyclerAdapter);
        drag.onSelectedChanged(three, ItemTouchHelper.ACTION_STATE_DRAG);
        // Each onMove swaps with the row above, 2 to 1 then 1 to 0, giving three, one, two.
        drag.onMove(rv, three, rv.findViewHolderForAdapterPosition(1));
        drag.onMove(rv, three, rv.findViewHolderForAdapterPosition(0));
        drag.clearView(rv, three);
        idle();
        three.itemView.findViewById(R.id.llSeqTask).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etTask)).setText("3");
        ok();
        back(e);

        e = reopen(0);
        assertEquals("[3, one, two]", sequence(e));
        idle();
        rv = e.findViewById(R.id.rvSequenceTasks);
        // Deletes one at position 1 and then appends four: [3, two, four].
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textPop).performClick();
        ok();
        addItem(e, new int[]{R.id.etTask}, "four");
        back(e);

        e = reopen(0);
        assertEquals("[3, two, four]", sequence(e));
        deleteTaskAndCheckGone();
    }

    static String sequence(ActivityCreateTest e) {
        // A holder exists only for a laid-out position, so idle runs first.
        idle();
        RecyclerView rv = e.findViewById(R.id.rvSequenceTasks);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++)
            texts.add(text(rv.findViewHolderForAdapterPosition(i).itemView, R.id.tvTask));
        return texts.toString();
    }

    @Test
    public void matchingAndInfo() throws Exception {
        ActivityCreateTest e = matchingTask("Who says what?", "cat", "meow", "dog", "woof");
        back(e);
        e = addTask(R.id.tvTypeInfo);
        set(e, R.id.etInfo, "Animals talk.");
        back(e);

        e = reopen(0);
        ListView list = e.findViewById(R.id.lvMatching);
        assertEquals("[cat, dog]", rows(list, R.id.tvTask).toString());
        assertEquals("[meow, woof]", rows(list, R.id.tvAnswer).toString());
        // dog's answer becomes bark, cat's pair is deleted and cow-moo is added, so [dog, cow] and
        // [bark, moo].
        row(list, 1).findViewById(R.id.llTasks).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSecond)).setText("bark");
        ok();
        row(list, 0).findViewById(R.id.ivDelete).performClick();
        ok();
        addItem(e, new int[]{R.id.etFirst, R.id.etSecond}, "cow", "moo");
        back(e);
        // The info task is edited and saved on its own; the matching task must keep its saved
        // pairs.
        e = reopen(1);
        assertEquals("Animals talk.", text(e, R.id.etInfo));
        set(e, R.id.etInfo, "Animals talk!");
        back(e);

        e = reopen(0);
        list = e.findViewById(R.id.lvMatching);
        assertEquals("[dog, cow]", rows(list, R.id.tvTask).toString());
        assertEquals("[bark, moo]", rows(list, R.id.tvAnswer).toString());
        e = reopen(1);
        assertEquals("Animals talk!", text(e, R.id.etInfo));
        swipeDelete(1);
        deleteTaskAndCheckGone();
    }

    @Test
    public void mediaAttachPlayOpenAndDelete() throws Exception {
        // The permission is granted before any pick. The FileProvider is created for the authority
        // that shared() uses, so its content Uris resolve.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(PROVIDER, PackageManager.GET_META_DATA));
        ActivityCreateTest e = addTask(R.id.tvTypeInfo);
        set(e, R.id.etInfo, "With media");
        e.findViewById(R.id.tvAspectRatio).performClick();
        e.findViewById(R.id.ivImage).performClick();
        // The image tap starts the cropper for result. The cropper starts its own picker, which is
        // answered with a 400 by 100 PNG, and the cropper's result is passed back to the editor.
        Intent cropping = shadowOf(e).getNextStartedActivityForResult().intent;
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropping).setup().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(shared("photo.png", png.toByteArray())));
        shadowOf(e).receiveResult(cropping, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());

        e.findViewById(R.id.llAddAudio).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popAudioLocal));
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(shared("sound.mp3", new byte[1000])));
        e.findViewById(R.id.ivPlayAudio).performClick();
        assertTrue(e.player.isPlaying());
        e.findViewById(R.id.ivPlayAudio).performClick();
        SeekBar seek = e.findViewById(R.id.seekbar);
        // A user change to 250 on the seek bar must move the player to 250.
        assertEquals(500, seek.getMax());
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 250, true);
        idle();
        assertEquals(250, e.player.getCurrentPosition());

        e.findViewById(R.id.llAddAttachment).performClick();
        // One byte over Data.MAX_FILE_SIZE is refused with the saving error and no file row. The
        // small text file after it is accepted and named.
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(shared("big.bin", new byte[Data.MAX_FILE_SIZE + 1])));
        assertEquals(e.getString(R.string.saving_file_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, e.findViewById(R.id.llFile).getVisibility());
        e.findViewById(R.id.llAddAttachment).performClick();
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(shared("notes.txt", "hello".getBytes())));
        assertEquals("notes.txt", text(e, R.id.tvFileName));

        // Only the v parameter becomes the video id: abc123, with t=30 dropped.
        e.findViewById(R.id.llAddVideo).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etYouTubeLink)).setText("https://www.youtube.com/watch?v=abc123&t=30");
        ok();
        back(e);

        e = reopen(0);
        assertEquals(View.VISIBLE, e.findViewById(R.id.ivDeleteImage).getVisibility());
        // The saved image comes back at the picked 400 by 100.
        assertEquals(400, Data.taskImage.getWidth());
        assertEquals(100, Data.taskImage.getHeight());
        assertEquals(View.VISIBLE, e.findViewById(R.id.cvYoutube).getVisibility());
        assertEquals("abc123", ActivityCreateTest.youtubeId);
        set(e, R.id.etInfo, "Saved again");
        // A second save with only the text changed must keep every attachment.
        back(e);

        e = reopen(0);
        assertEquals(View.VISIBLE, e.findViewById(R.id.cvYoutube).getVisibility());
        e.findViewById(R.id.ivPlayAudio).performClick();
        assertTrue(e.player.isPlaying());
        e.findViewById(R.id.tvFileName).performClick();
        Intent open = shadowOf(e).getNextStartedActivity();
        // Tapping the file name views it as text/plain through the same provider, and the content
        // read back is hello.
        assertEquals(Intent.ACTION_VIEW + " text/plain " + PROVIDER, open.getAction() + " " + open.getType() + " " + open.getData().getAuthority());
        assertEquals("hello", new String(IOUtils.toByteArray(e.getContentResolver().openInputStream(open.getData()))));
        e.findViewById(R.id.ivImage).performClick();
        assertEquals(CropImageActivity.class.getName(), shadowOf(e).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Each delete control is reached by its place in the layout: the audio row's third child,
        // the file row's second child, and a nested child of the video card, clicked after
        // playerReady.
        e.findViewById(R.id.ivDeleteImage).performClick();
        ((ViewGroup) e.findViewById(R.id.llAudio)).getChildAt(2).performClick();
        ((ViewGroup) e.findViewById(R.id.llFile)).getChildAt(1).performClick();
        playerReady(e.youTubePlayerView);
        ((ViewGroup) ((ViewGroup) ((ViewGroup) e.findViewById(R.id.cvYoutube)).getChildAt(0)).getChildAt(1)).getChildAt(1).performClick();
        back(e);
        e = reopen(0);
        // After saving, the image delete icon is INVISIBLE and the audio, file and video blocks
        // are GONE.
        assertEquals(View.INVISIBLE, e.findViewById(R.id.ivDeleteImage).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.llAudio).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.llFile).getVisibility());
        assertEquals(View.GONE, e.findViewById(R.id.cvYoutube).getVisibility());
    }

    static final String PROVIDER = "com.welneZo.android.playground.provider";

    /** A file the user picks, as a content Uri. */
    static Uri shared(String name, byte[] bytes) throws Exception {
        // Writes the bytes into the cache directory under name, replacing any file of that name,
        // and returns its content Uri for PROVIDER.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), PROVIDER, file);
    }

    /** The device reports its network (a sticky broadcast), then the player's page says it is ready (no video service here). */
    static void playerReady(View view) {
        // The broadcast is sent and idle runs before the bridge calls, so the connectivity report
        // comes first.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        bridgeReady(view);
    }

    static void bridgeReady(View view) {
        // Walks the view tree depth first and calls both ready callbacks on every WebView's
        // YouTubePlayerBridge interface.
        if (view instanceof WebView) {
            YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf((WebView) view).getJavascriptInterface("YouTubePlayerBridge");
            bridge.sendYouTubeIFrameAPIReady();
            bridge.sendReady();
            idle();
        } else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) bridgeReady(((ViewGroup) view).getChildAt(i));
    }

    /** fab → type dialog → ActivityCreateTest in add mode, in a controller for lifecycle steps. */
    private ActivityController<ActivityCreateTest> addTaskController(int typeView) {
        // Same steps as addTask, but the controller is returned so a test can recreate the editor
        // or step its lifecycle.
        tasks.findViewById(R.id.fabLessonTasks).performClick();
        ShadowDialog.getLatestDialog().findViewById(typeView).performClick();
        editorIntent = shadowOf(tasks).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivityCreateTest.class, editorIntent).setup();
    }

    @Test
    public void recreatedEditorAndWordsTextType() throws Exception {
        ActivityController<ActivityCreateTest> c = addTaskController(R.id.tvTypeSequence);
        c.recreate();                                                   // e.g. a rotation
        ActivityCreateTest e = c.get();
        set(e, R.id.etQuestion, "Order");
        // Items go into the recreated editor, which must work after recreation.
        int[] text = {R.id.etTask};
        addItem(e, text, "a");
        addItem(e, text, "b");
        idle();
        RecyclerView rv = e.findViewById(R.id.rvSequenceTasks);
        // a is edited to a!, b deleted and c added, giving [a!, c].
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.llSeqTask).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etTask)).setText("a!");
        ok();
        idle();
        rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.textPop).performClick();
        ok();
        addItem(e, text, "c");
        back(e);
        assertEquals("[a!, c]", sequence(reopen(0)));

        e = addTask(R.id.tvTypeWords);
        Spinner type = e.findViewById(R.id.spinAnswerType);
        // Index 1 then 0 must switch the answer field back to text input. Masking with
        // TYPE_MASK_CLASS compares only the class bits and ignores flags.
        type.setSelection(1);
        idle();
        type.setSelection(0);
        idle();
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) e.findViewById(R.id.etAnswer)).getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void sequenceNewItemsAfterADeleteAndASwipe() throws Exception {
        ActivityCreateTest e = sequenceTask("Count", "one", "two");
        int[] text = {R.id.etTask};
        RecyclerView rv = e.findViewById(R.id.rvSequenceTasks);
        rv.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textPop).performClick();
        ok();
        addItem(e, text, "three");                                      // gets the temporary id of "two"
        addItem(e, text, "four");
        addItem(e, text, "five");
        idle();
        // After the delete and three adds the list is two, three, four, five, so swiping position
        // 2 removes four.
        new SimpleItemTouchHelperCallback(e.fragmentCreateSequence.recyclerAdapter)
                .onSwiped(rv.findViewHolderForAdapterPosition(2), ItemTouchHelper.START);
        ok();
        assertEquals("[two, three, five]", sequence(e));
        back(e);

        e = reopen(0);
        assertEquals("[two, three, five]", sequence(e));
        // The stored correct order must equal the reloaded item ids joined with ';' in list order,
        // so no id of the deleted or swiped item remains.
        List<String> ids = new ArrayList<>();
        for (TreeMap<String, String> item : Data.test_sequence_tasks.get(0)) ids.add(item.get("id"));
        assertEquals(String.join(";", ids), Data.sequenceList.get(0).get("correct"));
    }

    @Test
    public void editsLeftUnsavedDontReachTheStoredSubtasks() throws Exception {
        ActivityCreateTest e = matchingTask("Pairs", "cat", "meow", "dog", "woof");
        back(e);
        e = sortingTask("Sort", "apple");
        back(e);

        e = reopen(0);
        ListView list = e.findViewById(R.id.lvMatching);
        // lion is entered but never saved.
        row(list, 0).findViewById(R.id.llTasks).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etFirst)).setText("lion");
        ok();
        leaveWithoutSaving(e);
        // The list is opened without a reload, so cat only shows if the editor's change never
        // reached the list's in-memory data.
        e = openFromList(0);
        assertEquals("[cat, dog]", rows(e.findViewById(R.id.lvMatching), R.id.tvTask).toString());

        e = openFromList(1);
        row(e.findViewById(R.id.lvSortingTasks), 0).findViewById(R.id.llTask).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSortTask)).setText("pear");
        ok();
        leaveWithoutSaving(e);
        e = openFromList(1);
        assertEquals("[apple]", rows(e.findViewById(R.id.lvSortingTasks), R.id.tvSortTaskName).toString());
    }

    /** Empties the question, so back asks whether to leave without saving; OK leaves. */
    private void leaveWithoutSaving(ActivityCreateTest e) {
        set(e, R.id.etQuestion, "");
        e.onBackPressed();
        ok();
        assertTrue(e.isFinishing());
        // The result still goes to the list, so the list's handling of an unsaved return is
        // included.
        shadowOf(tasks).receiveResult(editorIntent, shadowOf(e).getResultCode(), null);
    }

    /** Opens the task at position from the task list as it is, without loading the test again. */
    private ActivityCreateTest openFromList(int position) {
        // idle lays the list out so the row's holder exists.
        idle();
        tasks.recyclerView.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.llLessonTask).performClick();
        return editor();
    }

    @Test
    public void playSortingDragMovesTheItemWhereTheViewShowsIt() {
        LinkedList<TreeMap<String, String>> items = new LinkedList<>();
        for (String name : new String[]{"a", "b", "c"}) {
            TreeMap<String, String> item = new TreeMap<>();
            item.put("id", name);
            item.put("task_text", name);
            items.add(item);
        }
        RecyclerSortingListAdapter adapter = new RecyclerSortingListAdapter(null, items);
        adapter.onItemMove(0, 1);                                       // a drag of "a" one row down
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position is bound to a fresh holder, so the text read is what onBindViewHolder
            // shows for that position after the move.
            RecyclerSortingListAdapter.ItemViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            adapter.onBindViewHolder(row, i);
            shown.add(row.name.getText().toString());
        }
        // a moved down one swaps with b: [b, a, c].
        assertEquals("[b, a, c]", shown.toString());
    }

    @Test
    public void audioPlaysAgainAfterTheScreenStopped() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(PROVIDER, PackageManager.GET_META_DATA));
        ActivityController<ActivityCreateTest> c = addTaskController(R.id.tvTypeInfo);
        ActivityCreateTest e = c.get();
        e.findViewById(R.id.llAddAudio).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.popAudioLocal));
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(shared("sound.mp3", new byte[1000])));
        e.findViewById(R.id.ivPlayAudio).performClick();
        c.pause().stop().restart().start().resume();                  // stopped while playing
        // Play must start again after the stop, and the temporary audio file must still hold the
        // 1000 picked bytes.
        e.findViewById(R.id.ivPlayAudio).performClick();
        assertTrue(e.player.isPlaying());
        assertEquals(1000, e.tempAudio.length());
    }

    @Test
    public void anInterruptedSaveIsShownAndWritesNoPartialAnswers() throws Exception {
        // All three items take the default group, so the stored answers are 1;1;1.
        ActivityCreateTest e = sortingTask("Sort", "apple", "pear", "plum");
        back(e);
        e = matchingTask("Pairs", "cat", "meow", "dog", "woof", "cow", "moo");
        back(e);

        e = reopen(0);
        row(e.findViewById(R.id.lvSortingTasks), 1).findViewById(R.id.llTask).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSortTask)).setText("pear!");
        ok();
        // The edit is saved through an interrupted back.
        interruptedBack(e);
        e = reopen(1);
        row(e.findViewById(R.id.lvMatching), 1).findViewById(R.id.llTasks).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.etSecond)).setText("bark");
        ok();
        interruptedBack(e);
        tasks = openTasks();
        // After the reload the stored answers are still complete: three groups for sorting and
        // three ids for matching, not a part of them.
        assertEquals("1;1;1", Data.sortingList.get(0).get("correct"));
        assertEquals(3, Data.matchingList.get(0).get("correct").split(";").length);

        // A new task saved the same way must show the same connection error.
        e = addTask(R.id.tvTypeWords);
        set(e, R.id.etQuestion, "Yes?");
        set(e, R.id.etAnswer, "yes");
        interruptedBack(e);
    }

    /** Back saves while its queries wait behind another task and the waiting UI thread is interrupted. */
    private void interruptedBack(ActivityCreateTest e) {
        // The latch holds the background task until after the save.
        CountDownLatch busy = new CountDownLatch(1);
        // AsyncTask.execute uses the serial executor, so any AsyncTask that the save starts with
        // execute waits behind this one.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                try { busy.await(); } catch (InterruptedException ignored) { }
                return null;
            }
        }.execute();
        // Cleared so the toast checked is the one this save shows.
        ShadowToast.reset();
        // The interrupt flag on the UI thread makes its next blocking wait throw
        // InterruptedException.
        Thread.currentThread().interrupt();
        back(e);
        // Released after back so the queued work can run and later tests aren't blocked.
        busy.countDown();
        assertEquals(e.getString(R.string.error_connection_to_server), ShadowToast.getTextOfLatestToast());
    }
}
