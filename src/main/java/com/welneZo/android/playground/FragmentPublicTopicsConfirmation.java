/*
 * Builds a screen of ten public-test topics, each a heading TextView above a horizontal
 * RecyclerView whose AdapterPublicTestsConfirmation reads the shared Data.publicTopicTestsList.
 * onCreateView fills three parallel lists (headings, recycler views, adapters) so that one index
 * ties a heading to its list and adapter, then calls refreshTopicList. Headings are shown in
 * English when Data.publicTestLanguage is 0 and in the current locale otherwise; changeLanguage
 * flips that flag, rewrites the headings, reruns a query and asks every adapter to update.
 * startTest passes this fragment, as an IStartActivity, to LoadTestTasks; start launches the
 * player in test mode, and a finished result opens the detailed results.
 */
package com.welneZo.android.playground;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

public class FragmentPublicTopicsConfirmation extends Fragment implements IStartActivity {
    /**
     * Used both as the request code for the player and as the result code onActivityResult waits
     * for, so the player must finish with result code 5 for the detailed results to open.
     */
    static final int PLAY_FINISHED = 5;
    RecyclerView
            recyclerViewFacts,
            recyclerViewFilms,
            recyclerViewKids,
            recyclerViewGames,
            recyclerViewPuzzle,
            recyclerViewMelody,
            recyclerViewGeography,
            recyclerViewArt,
            recyclerViewOther,
            recyclerViewRajasthan;
    TextView
            topic1,
            topic2,
            topic3,
            topic4,
            topic5,
            topic6,
            topicGames,
            topicRajasthan,
            topicArt,
            topicOther;
    /**
     * Parallel lists: entry i of textViewList, recyclerViewList and adapterPublicTestsList belong
     * to the same topic, and topics[i] gives the heading text for textViewList entry i.
     */
    List<RecyclerView> recyclerViewList = new LinkedList<>();
    List<TextView> textViewList = new LinkedList<>();
    AdapterPublicTestsConfirmation adapterFacts,adapterGames,adapterOther,adapterArt,
            adapterRajasthan;
    List<AdapterPublicTestsConfirmation> adapterPublicTestsList = new LinkedList<>();
    /**
     * String resource ids of the ten headings, in the order of textViewList; the heading loops
     * index it with the heading list's index, so it needs at least as many entries as that list.
     */
    Integer[] topics;
    AdapterPublicTestsConfirmation
            adapter2,
            adapter3,
            adapter4,
            adapter5,
            adapter6;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.activity_public_topics, container, false);

        topics = new Integer[]{R.string.public_topic_interesting_facts,
                R.string.public_topic_films,
                R.string.public_topic_kids,
                R.string.public_topic_games,
                R.string.public_topic_puzzle,
                R.string.public_topic_music,
                R.string.public_topic_geography,
                R.string.public_topic_art,
                R.string.public_topic_other,
                R.string.public_topic_rajasthan
        };

        topic1 = v.findViewById(R.id.tvTopic1);
        topic2 = v.findViewById(R.id.tvTopic2);
        topic3 = v.findViewById(R.id.tvTopic3);
        topic4 = v.findViewById(R.id.tvTopic4);
        topic5 = v.findViewById(R.id.tvTopic5);
        topic6 = v.findViewById(R.id.tvTopic6);
        topicArt = v.findViewById(R.id.tvTopicMelody);
        topicOther = v.findViewById(R.id.tvTopicPuzzle);
        topicRajasthan = v.findViewById(R.id.tvTopicRajasthan);
        topicGames = v.findViewById(R.id.tvTopicGames);

        recyclerViewFacts = v.findViewById(R.id.rvTopic1);
        recyclerViewFilms = v.findViewById(R.id.rvTopic2);
        recyclerViewKids = v.findViewById(R.id.rvTopic3);
        recyclerViewGames = v.findViewById(R.id.rvTopicGames);
        recyclerViewPuzzle = v.findViewById(R.id.rvTopic4);
        recyclerViewMelody = v.findViewById(R.id.rvTopic5);
        recyclerViewGeography = v.findViewById(R.id.rvTopic6);
        recyclerViewArt = v.findViewById(R.id.rvTopic7);
        recyclerViewOther = v.findViewById(R.id.rvTopic8);
        recyclerViewRajasthan = v.findViewById(R.id.rvTopicRajasthan);

        // topicGames is added fourth, which puts it at the same index as recyclerViewGames and
        // adapterGames. A view made again (back stack, re-attach) starts the three lists afresh.
        textViewList.clear();
        recyclerViewList.clear();
        adapterPublicTestsList.clear();
        textViewList.add(topic1);
        textViewList.add(topic2);
        textViewList.add(topic3);
        textViewList.add(topicGames);
        textViewList.add(topic4);
        textViewList.add(topic5);
        textViewList.add(topic6);
        textViewList.add(topicArt);
        textViewList.add(topicOther);
        textViewList.add(topicRajasthan);

        recyclerViewList.add(recyclerViewFacts);
        recyclerViewList.add(recyclerViewFilms);
        recyclerViewList.add(recyclerViewKids);
        recyclerViewList.add(recyclerViewGames);
        recyclerViewList.add(recyclerViewPuzzle);
        recyclerViewList.add(recyclerViewMelody);
        recyclerViewList.add(recyclerViewGeography);
        recyclerViewList.add(recyclerViewArt);
        recyclerViewList.add(recyclerViewOther);
        recyclerViewList.add(recyclerViewRajasthan);

        // topics initialization

        for (int i = 0; i < textViewList.size(); i++) {

            // refreshTopicList at the end of this method sets the headings again with the same
            // rule.
            if (Data.publicTestLanguage == 0){ // EN
                textViewList.get(i).setText(translate(Locale.ENGLISH,topics[i]));
            } else {
                textViewList.get(i).setText(topics[i]);
            }

        }

        // Every adapter gets this fragment, the shared Data.publicTopicTestsList and the same item
        // layout; the integer is the only argument that differs between the ten, so it is what
        // tells them apart.
        adapterFacts = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 1, R.layout.item_public_test_confirmation_list);
        adapter2 = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 2, R.layout.item_public_test_confirmation_list);
        adapter3 = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 5, R.layout.item_public_test_confirmation_list);
        adapter4 = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 8, R.layout.item_public_test_confirmation_list);
        adapter5 = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 7, R.layout.item_public_test_confirmation_list);
        adapter6 = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 3, R.layout.item_public_test_confirmation_list);
        adapterArt = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 4, R.layout.item_public_test_confirmation_list);
        adapterOther = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 6, R.layout.item_public_test_confirmation_list);
        adapterRajasthan = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 9, R.layout.item_public_test_confirmation_list);
        adapterGames = new AdapterPublicTestsConfirmation(this,getContext(), Data.publicTopicTestsList, 10, R.layout.item_public_test_confirmation_list);

        // Added in the same order as the heading and recycler lists, so adapterGames (built with
        // 10) sits at index 3 next to recyclerViewGames; moving one add here without the matching
        // add in the other lists attaches an adapter to the wrong topic.
        adapterPublicTestsList.add(adapterFacts);
        adapterPublicTestsList.add(adapter2);
        adapterPublicTestsList.add(adapter3);
        adapterPublicTestsList.add(adapterGames);
        adapterPublicTestsList.add(adapter4);
        adapterPublicTestsList.add(adapter5);
        adapterPublicTestsList.add(adapter6);
        adapterPublicTestsList.add(adapterArt);
        adapterPublicTestsList.add(adapterOther);
        adapterPublicTestsList.add(adapterRajasthan);

        // Handles two recycler views per pass, so the lists must have an even size: with ten
        // entries i takes 0, 2, 4, 6, 8 and covers indices 0 to 9, while an odd size would make
        // get(i+1) throw IndexOutOfBoundsException on the last pass.
        for (int i = 0; i < recyclerViewList.size(); i+=2) {
            recyclerViewList.get(i).setAdapter(adapterPublicTestsList.get(i));
            // Each recycler view gets a fresh manager from getNewLayoutManager, because a
            // RecyclerView refuses a LayoutManager that is already attached to another one.
            recyclerViewList.get(i).setLayoutManager(getNewLayoutManager());

            recyclerViewList.get(i+1).setAdapter(adapterPublicTestsList.get(i+1));
            recyclerViewList.get(i + 1).setLayoutManager(getNewLayoutManager());
        }

        // Runs the query and refreshes the adapters before the view is returned, and blocks until
        // the query ends (see refreshTopicsTests).
        refreshTopicList();

        return v;
    }

    /**
     * Horizontal, so each topic's tests scroll sideways in a single row.
     */
    private LinearLayoutManager getNewLayoutManager() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        return layoutManager;
    }

    /**
     * Passes "55" and the test id to LoadTestTasks together with this fragment as its
     * IStartActivity; start below is this fragment's side of that interface.
     */
    public void startTest(String testId) {
        new LoadTestTasks(getActivity(),this).execute("55",testId);
    }

    /**
     * Opens ActivityPlayLesson_v2 in test mode for the given record, marked not started, and waits
     * for its result under request code PLAY_FINISHED.
     */
    @Override
    public void start(String recordId) {
        Intent intent = new Intent(getContext(), ActivityPlayLesson_v2.class);
        intent.putExtra("recordId", recordId);
        intent.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
        intent.putExtra("mode", ActivityPlayLesson_v2.MODE_TEST);
        startActivityForResult(intent, PLAY_FINISHED);
    }

    /**
     * Flips Data.publicTestLanguage between 0 (English headings) and 1; any value other than 0
     * becomes 0. The menu icon then shows the flag for 0 and the other drawable for 1. The field
     * is static, so the choice also holds when this fragment's view is built again.
     */
    public void changeLanguage(MenuItem item) {
        if (Data.publicTestLanguage == 0){
            Data.publicTestLanguage = 1;
        } else {
            Data.publicTestLanguage = 0;
        }
        if (Data.publicTestLanguage == 0){
            item.setIcon(R.drawable.united_kingdom_flag);
        } else {
            item.setIcon(R.drawable.multilanguage);
        }

        refreshTopicList();
    }

    /**
     * Needs textViewList already filled, so it works only after onCreateView; after the headings
     * it reloads the tests for the same language value.
     */
    public void refreshTopicList() {
        for (int i = 0; i < textViewList.size(); i++) {
            if (Data.publicTestLanguage == 0){ // EN
                textViewList.get(i).setText(translate(Locale.ENGLISH,topics[i]));
            } else {
                textViewList.get(i).setText(topics[i]);
            }
        }

        refreshTopicsTests();
    }

    /**
     * Runs query "140" with the language and user id, waits for it to finish, and only then calls
     * updateTests on every adapter.
     */
    public void refreshTopicsTests() {
        SQLExecutor sqlExecutor = new SQLExecutor();
        sqlExecutor.execute("140" /* sql id */, "" + Data.publicTestLanguage, Data.userId);
        try {
            // get() blocks the calling thread, here the UI thread, until the query finishes; on
            // failure or interruption the trace is printed and the adapters are refreshed anyway.
            sqlExecutor.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }

        for (int i = 0; i < adapterPublicTestsList.size(); i++) {
            adapterPublicTestsList.get(i).updateTests();
        }
    }

    /**
     * Reads a string resource in a given locale without touching the fragment's own configuration:
     * a copy of the current Configuration gets the locale, and a context built from that copy
     * resolves the id. Needs the fragment attached, since getContext() and getResources() are
     * used.
     */
    public String translate(Locale locale, int strId) {
        Configuration conf = new Configuration(getResources().getConfiguration());
        conf.setLocale(locale);
        return getContext().createConfigurationContext(conf).getText(strId).toString();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Checks the result code, not the request code, so any activity started from this fragment
        // that finishes with 5 opens ActivityLessonDetailedResults.
        if (resultCode == PLAY_FINISHED){
            startActivity(new Intent(getContext(), ActivityLessonDetailedResults.class));
        }
    }

}
