/*
 * Shows a finished lesson's detailed results one task at a time, starting at the taskPosition
 * extra. initFragments adds a hidden FragmentYouTube plus one hidden result fragment for each task
 * type found in Data.lessonTasksList, and initMaps maps the type constants to those fragments.
 * onResume and changeTask hand the chosen fragment its per-type index and position before it is
 * shown. Data.lessonResults supplies the order and type of the tasks, so its types must be among
 * those created from Data.lessonTasksList or the map returns null. showFullYouTube and
 * hideFullYouTube swap the active fragment for a full-screen player and back, hiding the top bar
 * and multimedia row meanwhile.
 */
package com.welneZo.android.playground;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;

import java.util.HashMap;

public class ActivityShowTestResult extends BaseMultimediaPlay {

    FragmentManager fm; //для замены статического отображения вопроса на видео
    Fragment activeFragment; //в каком из фрагментов находится или находился пользоватеть прежде, чем переключиться на ютуб и вернуться обратно
    FragmentYouTube fragmentYouTube;
    /**
     * Remembers which fragment to show again when the full-screen player is closed.
     */
    Fragment fragmentFullScreen;
    /**
     * Zero-based index into Data.lessonResults; the header shows it one-based.
     */
    int taskPosition;
    TextView taskNumber;

    HashMap<String, Integer> mapTaskTypeIterator; //порядковые номера заданий среди заданий каждого типа

    FragmentResultCheckbox fragmentResultCheckbox;
    FragmentResultMatching fragmentResultMatching;
    FragmentResultQuiz fragmentResultQuiz;
    FragmentResultSequence fragmentResultSequence;
    FragmentResultSorting fragmentResultSorting;
    FragmentResultWords fragmentResultWords;
    FragmentResultInfo fragmentResultInfo;
    /**
     * Filled in initMaps; a type with no created fragment maps to null.
     */
    HashMap<String, FragmentBaseResult> fragmentResultTypeMap;

    YouTubePlayer youTubePlayer;

    @Override

    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_test_result);
        setTitle(R.string.detailed_results);
        initMediaResources();


        taskPosition = getIntent().getIntExtra("taskPosition", 0);
        mapTaskTypeIterator = new HashMap<>();
        taskNumber = findViewById(R.id.tvResultsTaskNumber);
        // E.g. taskPosition 0 with 5 results shows the label followed by "1/5".
        taskNumber.setText(getString(R.string.results_task_number) + (taskPosition + 1) + "/" + Data.lessonResults.size());

        // Stays false from here until onResume sets it true.
        Data.isFragmentLoaded = false; //фрагменты еще не загружены

        fm = getSupportFragmentManager();

        // initMaps copies the fragment fields into the map, so initFragments must run first or
        // every value would be null.
        initFragments();
        initMaps();

        // Only shown here; the fragment gets its data in onResume.
        activeFragment = fragmentResultTypeMap.get(Data.lessonResults.get(taskPosition).get("type"));
        fm.beginTransaction().show(activeFragment).commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    void continuePlay() {
    }

    @Override
    public void onStop() {
        // Pauses mpPlayTest when stopping, whenever the audio flag is on.
        if(Data.isAudioOn) Data.mpPlayTest.pause();
        super.onStop();
    }

    void showFullYouTube(String youtubeId, float second, YouTubePlayer ytPlayer) {
        // Kept so hideFullYouTube can seek this same player afterwards.
        youTubePlayer = ytPlayer;

        fragmentFullScreen = activeFragment;
        findViewById(R.id.rlTopBar).setVisibility(View.GONE);
        findViewById(R.id.llMultimedia).setVisibility(View.GONE);
        fragmentYouTube.initYouTube(youtubeId, second);
        fm.beginTransaction().hide(activeFragment).show(fragmentYouTube).commit();
        activeFragment = fragmentYouTube;
    }

    void hideFullYouTube(float second) {
        // 0f means "don't seek", e.g. 42.5f moves the stored player to 42.5 s, while a position of
        // exactly zero isn't applied.
        if(second != 0f) youTubePlayer.seekTo(second);
        findViewById(R.id.rlTopBar).setVisibility(View.VISIBLE);
        findViewById(R.id.llMultimedia).setVisibility(View.VISIBLE);
        fm.beginTransaction().hide(fragmentYouTube).show(fragmentFullScreen).commit();
        activeFragment = fragmentFullScreen;
    }

    //================================================================================================================================

    public boolean onOptionsItemSelected(MenuItem item){
        //кнопка возврата на предыдущий экран
        if (item.getItemId() == android.R.id.home) {
            // Here the click sound plays only for the home arrow.
            if (Data.isAudioOn) Data.mpButton.start();
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume(){
        // Set before initData; the active result fragment is given its data on every resume, not
        // only the first. The full-screen video, when active, is left as it is.
        Data.isFragmentLoaded = true;
        if (activeFragment instanceof FragmentBaseResult)
            ((FragmentBaseResult)activeFragment).initData(getTaskIterator(taskPosition), taskPosition);
        super.onResume();
    }

    public void initMaps(){
        fragmentResultTypeMap = new HashMap<>();
        fragmentResultTypeMap.put(Constants.TASK_TYPE_QUIZ, fragmentResultQuiz);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_CHECKBOX, fragmentResultCheckbox);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_SORTING, fragmentResultSorting);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_SEQUENCE, fragmentResultSequence);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_MATCHING, fragmentResultMatching);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_WORDS, fragmentResultWords);
        fragmentResultTypeMap.put(Constants.TASK_TYPE_INFO, fragmentResultInfo);
    }

    /**
     * Counts earlier tasks that share the type of the task at taskPosition; e.g. types [quiz,
     * words, quiz, quiz] with taskPosition 3 give 2 (indexes 0 and 2). Both callers pass
     * taskPosition as position.
     */
    public int getTaskIterator(int position){
        String taskType = Data.lessonResults.get(taskPosition).get("type");
        int iterator = 0;
        for(int i = 0; i < position; i++){
            if(Data.lessonResults.get(i).get("type").equals(taskType)) {
                iterator++;
            }
        }
        return iterator;
    }

    //переключение между заданиями (по id нажатой кнопки)
    public void changeTask(View view){
        if (Data.isAudioOn) Data.mpButton.start();
        // Next moves only below the last index and previous only above 0; any other press,
        // including one at either end, returns with nothing changed.
        if(view.getId() == R.id.ivNextTask && taskPosition < Data.lessonResults.size() - 1) taskPosition++;
        else if(view.getId() == R.id.ivPreviousTask && taskPosition > 0) taskPosition--;
        else return;
        taskNumber.setText(getString(R.string.results_task_number) + (taskPosition + 1) + "/" + Data.lessonResults.size());

        String taskType = Data.lessonResults.get(taskPosition).get("type");
        
        FragmentBaseResult fragment = fragmentResultTypeMap.get(taskType);
        // Data is set before the show below, so the fragment is already up to date when it
        // appears.
        fragment.initData(getTaskIterator(taskPosition), taskPosition);
        //показываем фрагмент нового задания
        fm.beginTransaction().hide(activeFragment).show(fragment).commit();
        activeFragment = fragment;
    }

//================================================================================================================================

    private void initFragments(){
        fragmentYouTube = new FragmentYouTube(this);
        // Every fragment shares one container and is switched only by hide and show; none is ever
        // removed.
        fm.beginTransaction().add(R.id.fragment_container_main, fragmentYouTube).hide(fragmentYouTube).commit();

        // Creates at most one fragment per type, since the null checks skip types already made;
        // three quiz tasks share a single FragmentResultQuiz.
        for (int i = 0; i < Data.lessonTasksList.size(); i++) {
            String type = Data.lessonTasksList.get(i).get("type");
            if (type.equals(Constants.TASK_TYPE_QUIZ) && fragmentResultQuiz == null) {
                fragmentResultQuiz = new FragmentResultQuiz(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultQuiz).hide(fragmentResultQuiz).commit();
            }else if (type.equals(Constants.TASK_TYPE_SEQUENCE) && fragmentResultSequence == null){
                fragmentResultSequence = new FragmentResultSequence(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultSequence).hide(fragmentResultSequence).commit();
            }else if (type.equals(Constants.TASK_TYPE_SORTING) && fragmentResultSorting == null){
                fragmentResultSorting = new FragmentResultSorting(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultSorting).hide(fragmentResultSorting).commit();
            }else if (type.equals(Constants.TASK_TYPE_MATCHING) && fragmentResultMatching == null){
                fragmentResultMatching = new FragmentResultMatching(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultMatching).hide(fragmentResultMatching).commit();
            }else if (type.equals(Constants.TASK_TYPE_WORDS) && fragmentResultWords == null){
                fragmentResultWords = new FragmentResultWords(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultWords).hide(fragmentResultWords).commit();
            }else if (type.equals(Constants.TASK_TYPE_CHECKBOX) && fragmentResultCheckbox == null){
                fragmentResultCheckbox = new FragmentResultCheckbox(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultCheckbox).hide(fragmentResultCheckbox).commit();
            }else if (type.equals(Constants.TASK_TYPE_INFO) && fragmentResultInfo == null){
                fragmentResultInfo = new FragmentResultInfo(this);
                fm.beginTransaction().add(R.id.fragment_container_main, fragmentResultInfo).hide(fragmentResultInfo).commit();
            }
        }
    }

}
