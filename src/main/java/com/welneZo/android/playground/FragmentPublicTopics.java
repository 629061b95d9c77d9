/*
 * Shows public tests grouped into ten topic rows, each a horizontal RecyclerView whose title, list
 * view and adapter share one index in three parallel lists built in onCreateView. From here the
 * user can join a cooperative session by code, open a shared test, submit one of their own lessons
 * to the public list, buy priced tests through Play Billing, share a test link, and rate a test
 * after playing it. Most state lives in static fields of Data, such as the loaded test rows, the
 * language choice and purchase info. Callbacks update that state first and then ask the adapters
 * to re-read it with updateTests. Server work goes through SQLExecutor, LoadTestTasks and
 * LoadPublicTest, and several calls wait for their answer with get().
 */
package com.welneZo.android.playground;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;

public class FragmentPublicTopics extends Fragment implements IStartActivity {

    static final int RESULT_FINISHED = 6;
    /**
     * Result code from the play screen that makes onActivityResult open the rating dialog with
     * isFromShared set to true.
     */
    static final int PLAY_FINISHED_NEED_RATE = 7;
    FloatingActionButton fab;
    TextView topic2,topic3,topic4,topic5,topic6,topicArt,topicOther,topicGames,topicFacts,topicRajasthan;
    RecyclerView recyclerViewFacts,recyclerViewFilms, recyclerViewKids, recyclerViewPuzzle, recyclerViewGeography,
            recyclerViewArt, recyclerViewOther, recyclerViewMelody, recyclerViewGames, recyclerViewRajasthan;
    AdapterPublicTests adapter2, adapter3, adapter4, adapter5, adapter6, adapterFacts, adapterArt, adapterOther,
            adapterGames, adapterRajasthan;
    BillingClient billingClient;
    /**
     * Title string ids, index-aligned with textViewList. Each title is read in English when
     * Data.publicTestLanguage is 0, otherwise in the app's current locale.
     */
    Integer topics[];
    /**
     * Id taken from the last shared link. rateTest sends the rating for this id while
     * Data.isNeedLoadAllTests is set.
     */
    String sharedTestId;
    Button joinCooperateGame;
    EditText cooperateTestCode;

    /**
     * The three lists are parallel: index i holds the title, the list view and the adapter of one
     * topic row, and topics[i] supplies its name.
     */
    List<RecyclerView> recyclerViewList = new LinkedList<>();
    List<TextView> textViewList = new LinkedList<>();
    List<AdapterPublicTests> adapterPublicTestsList = new LinkedList<>();

    //region CREATE VIEW
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_public_topics, container, false);

        topics = new Integer[]{R.string.public_topic_interesting_facts,R.string.public_topic_films,R.string.public_topic_kids, R.string.public_topic_games,R.string.public_topic_puzzle, R.string.public_topic_music,
                R.string.public_topic_geography,R.string.public_topic_art,R.string.public_topic_other, R.string.public_topic_rajasthan};

        joinCooperateGame = v.findViewById(R.id.byJoinCooperateGame);
        cooperateTestCode = v.findViewById(R.id.etCooperateTestCode);
        joinCooperateGame.setOnClickListener(v1 -> {
            // A code shorter than five characters is rejected at once. Five or more characters
            // guarantee both the four-character session key below and a non-empty remainder for
            // startCooperatePlay.
            if (cooperateTestCode.getText().length()<5){
                Toast.makeText(getContext(),getString(R.string.toast_cooperate_game_not_found),Toast.LENGTH_LONG).show();
            }else {
                // The first four characters name the session node checked under sessions; for
                // example, the code ABCD123 looks up sessions/ABCD.
                String publicTestId = cooperateTestCode.getText().toString().substring(0,4);
                final DatabaseReference dr = FirebaseDatabase.getInstance().getReference();
                dr.child("sessions")
                    .child(publicTestId)
                    .addListenerForSingleValueEvent(new ValueEventListener() {
                        @Override
                        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                            if (!dataSnapshot.exists()){
                                Toast.makeText(getContext(),getString(R.string.toast_cooperate_game_not_found),Toast.LENGTH_LONG).show();
                            }else {
                                // Prefixing a fixed segment and a slash makes the typed code the
                                // last path part, which startCooperatePlay then cuts after its
                                // fourth character. The field is left set, and start() marks the
                                // launch as cooperative while it is non-null.
                                Data.cooperatePlayTestLink = "aaaa/"+cooperateTestCode.getText().toString();
                                cooperateTestCode.setText("");
                                startCooperatePlay();
                            }
                        }
                        // A failed or denied read shows nothing to the user.
                        @Override
                        public void onCancelled(@NonNull DatabaseError databaseError) {
                        }
                    });
            }
        });

        fab = v.findViewById(R.id.fabAddTest);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Data.isAudioOn){Data.mpButton.start();}
                addTestToPublic();
            }
        });

        topicFacts = v.findViewById(R.id.tvTopic1);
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

        // Cleared before refilling, so a recreated view does not append a second set of rows to
        // lists that outlive the view.
        textViewList.clear();
        recyclerViewList.clear();
        adapterPublicTestsList.clear();
        // The order of these add calls, matched by the other two lists, decides which title from
        // topics and which adapter go with each view. Moving one entry without the others
        // mislabels a row.
        textViewList.add(topicFacts);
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

        // Needs topics to hold at least as many entries as textViewList; both hold ten.
        for (int i = 0; i < textViewList.size(); i++) {
            if (Data.publicTestLanguage==0){
                textViewList.get(i).setText(translate(Locale.ENGLISH,topics[i]));
            }else {
                textViewList.get(i).setText(topics[i]);
            }
        }

        // All adapters share Data.publicTopicTestsList. The fourth argument is the topic number
        // each one receives, and it differs from the row position: the fourth row (games) gets 10
        // and the fifth row gets 8.
        adapterFacts = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,1,R.layout.item_public_test_list);
        adapter2 = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,2,R.layout.item_public_test_list);
        adapter3 = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,5,R.layout.item_public_test_list);
        adapter4 = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,8,R.layout.item_public_test_list);
        adapter5 = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,7,R.layout.item_public_test_list);
        adapter6 = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,3,R.layout.item_public_test_list);
        adapterArt = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,4,R.layout.item_public_test_list);
        adapterOther = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,6,R.layout.item_public_test_list);
        adapterRajasthan = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,9,R.layout.item_public_test_list);
        adapterGames = new AdapterPublicTests(this,getContext(),Data.publicTopicTestsList,10,R.layout.item_public_test_list);

        // Added in row order rather than creation order, so that index i lines up with
        // recyclerViewList.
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

        for (int i = 0; i < recyclerViewList.size(); i++) {
            recyclerViewList.get(i).setAdapter(adapterPublicTestsList.get(i));
            // Each view gets its own LinearLayoutManager, because a layout manager can serve only
            // one RecyclerView.
            recyclerViewList.get(i).setLayoutManager(getNewLayoutManager());
        }

        // Builds and connects billingClient; buyTest relies on this having run.
        getTestsPrice();

        // Pending links left in Data open their test right away. startSharedTest clears its link
        // so it runs only once, while the cooperative link stays set.
        if (Data.sharePublicTest!=null){
            startSharedTest();
        }

        if (Data.cooperatePlayTestLink!=null){
            startCooperatePlay();
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    //endregion

    //region BILLING

    public void getTestsPrice(){
        // Sets up billing rather than fetching any prices: it builds a purchase listener and
        // connects the client. Prices are read from Data in buyTest and startSharedTest.
        PurchasesUpdatedListener purchasesUpdatedListener= new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult,
                                           @Nullable List<Purchase> list) {

                System.out.println("onPurchasesUpdated "+billingResult.getResponseCode()+" "+billingResult.getDebugMessage());

                // On success, each purchase's first product id is reported to the server with the
                // user id. Its row in the loaded list gets a non-null bought value, and every
                // adapter reloads. startSharedTest then no longer treats that test as needing
                // purchase.
                if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK&&list!=null){
                    for (Purchase purchase : list) {
                        System.out.println(purchase.toString()+""+ "\n" +purchase.getProducts().get(0));
                        new SQLExecutor().execute("149",Data.userId,purchase.getProducts().get(0));
                        for (TreeMap<String, String> s: Data.publicTopicTestsList) {
                            if (s.get("id").equals(purchase.getProducts().get(0))){
                                s.put("bought","11111");
                                break;
                            }
                        }
                        for (int i = 0; i < adapterPublicTestsList.size(); i++) {
                            adapterPublicTestsList.get(i).updateTests();
                        }
                    }
                }else if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.USER_CANCELED){
                    System.out.println("user cancel buy");
                }
                else if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED){
                    System.out.println("already owned");
                }
                else {
                    System.out.println("other error");
                }
            }
        };

        // A new client replaces any earlier one each time this runs, which happens on every
        // onCreateView.
        billingClient = BillingClient.newBuilder(getContext())
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases()
            .build();

        // The setup outcome and any disconnect are only logged; nothing reconnects here.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode()== BillingClient.BillingResponseCode.OK){System.out.println("onBillingSetupFinished");}
            }
            @Override
            public void onBillingServiceDisconnected() {
                System.out.println("onBillingServiceDisconnected");
            }
        });
    }

    /**
     * Opens the Play purchase sheet for one product, whose ProductDetails must already be in
     * Data.testWithPriceProductDetails under idTest. The outcome arrives in the listener built in
     * getTestsPrice.
     */
    public void buyTest(String idTest){
        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
            new LinkedList<>();
        productDetailsParamsList.add(
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(Data.testWithPriceProductDetails.get(idTest))
                .build()
        );
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productDetailsParamsList)
            .build();
        billingClient.launchBillingFlow(getActivity(), billingFlowParams);
    }
    //endregion

    //region MISC METHODS

    public void startCooperatePlay(){
        // Takes the last slash-separated part of the link and drops its first four characters,
        // which are the session key; a link ending in ABCD123 gives the test id 123.
        String[] parts = Data.cooperatePlayTestLink.split("/");
        String publicTestId = parts[parts.length - 1].substring(4);
        startTest(publicTestId);
    }

    //start shared test
    public void startSharedTest(){
        // Resets the grade and purchase info first, so values from an earlier test do not carry
        // over when this id is not in the loaded list.
        Data.myPublicTestGrade = null;
        Data.publicTestInfo = new HashMap<>();
        Data.publicTestInfo.put("isNeedBuy", false);
        String[] parts = Data.sharePublicTest.split("/");
        // Only the last path segment is used: a/b/42 gives the id 42. Clearing
        // Data.sharePublicTest makes a later onCreateView skip it.
        String publicTestId = parts[parts.length - 1];
        Data.sharePublicTest = null;
        //take the user's grade for this test if it is already in the loaded list
        for (Map<String,String> m: Data.publicTopicTestsList){
            String id = m.get("id");
            if (id.equals(publicTestId)){
                Data.myPublicTestGrade = m.get("my_grade");
                // A purchase is needed only when the id has a price and the row has no bought
                // value. When the id is not in the list at all, isNeedBuy stays false.
                Data.publicTestInfo.put("isNeedBuy", Data.testWithPrice.containsKey(id) && m.get("bought") == null);
                Data.publicTestInfo.put("testPrice", Data.testWithPrice.get(id));
                break;
            }
        }
        sharedTestId = publicTestId;
        // Marks that the full list still needs loading, so rateTest takes its shared path and
        // reloads all tests afterwards.
        Data.isNeedLoadAllTests=true;
        startTest(publicTestId);
    }

    //new Layout Manager for RecyclerView's
    private LinearLayoutManager getNewLayoutManager() {
        // Horizontal, so each topic row scrolls sideways.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        return linearLayoutManager;
    }

    //start play public test
    public void startTest(String id_test){
        // Remembers the id, then runs LoadTestTasks with the host activity and this fragment,
        // passing the task code as its first argument.
        lessonId = id_test;
        LoadTestTasks mPostTask = new LoadTestTasks(getActivity(), this);
        mPostTask.execute("55", id_test);
    }

    String lessonId = "";

    @Override
    public void start(String recordId){
        // Opens the play screen for the loaded record as a public, not-yet-started test in test
        // mode. Its result returns to onActivityResult with request code 4.
        Intent intent = new Intent(getContext(), ActivityPlayLesson_v2.class);
        intent.putExtra("recordId", recordId);
        intent.putExtra("isPublic", true);
        intent.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
        intent.putExtra("mode",ActivityPlayLesson_v2.MODE_TEST);

        // Any non-null cooperative link marks this launch as cooperative.
        if (Data.cooperatePlayTestLink!=null){
            intent.putExtra("isCooperate",true);
        }

        startActivityForResult(intent,4);
    }

    //switch public tests language and reload them
    public void changeLanguage(ImageView flag){
        // A null flag skips the toggle and only reloads; rateTest uses this to fetch all tests
        // after a shared one.
        if (flag!=null){
            // Toggles between 0 and 1, saves the value under language in Data.sPref, and swaps the
            // flag icon to match.
            if (Data.publicTestLanguage==0){
                Data.publicTestLanguage = 1;
            }else Data.publicTestLanguage=0;

            SharedPreferences.Editor ed = Data.sPref.edit();
            ed.putInt("language",Data.publicTestLanguage);
            ed.apply();
            if (Data.publicTestLanguage==0){
                flag.setImageResource(R.drawable.united_kingdom_flag);
            }else {
                flag.setImageResource(R.drawable.multilanguage);
            }
        }

        // Reloads the public list for the current language value.
        LoadPublicTest mPostTask = new LoadPublicTest(getActivity(),this);
        mPostTask.execute();
    }
    //endregion

    //region FINISH LOADING TEST TASK
    public void finishUpdateTask(){

        // Re-applies the titles for the current language and asks every adapter to re-read the
        // shared list. Call it after the list or the language changes.
        for (int i = 0; i < textViewList.size(); i++) {
            if (Data.publicTestLanguage==0){
                textViewList.get(i).setText(translate(Locale.ENGLISH,topics[i]));
            }else {
                textViewList.get(i).setText(topics[i]);
            }
        }

        for (int i = 0; i < adapterPublicTestsList.size(); i++) {
            adapterPublicTestsList.get(i).updateTests();
        }
    }
    //endregion

    //region ADD TEST TO PUBLIC
    //dialog to add test to publicList
    public void addTestToPublic(){
        // With no lessons of their own there is nothing to submit, so only a short toast is shown.
        if (Data.lessonsList.size()==0){
            Toast.makeText(getContext(),getContext().getString(R.string.toast_public_no_tests),Toast.LENGTH_SHORT).show();
            return;
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        final View dialogView = View.inflate(getContext(), R.layout.dialog_add_test_public, null);
        adb.setView(dialogView);

        final Spinner topicSpinner = dialogView.findViewById(R.id.spinPublicTopic);
        final Spinner testSpin = dialogView.findViewById(R.id.spinTest);

        // The spinner shows each lesson's name, and its position indexes Data.lessonsList
        // directly.
        SimpleAdapter adapter = new SimpleAdapter(getContext(), Data.lessonsList,
            android.R.layout.simple_spinner_item, new String[] {"name"}, new int[] {android.R.id.text1});
        testSpin.setAdapter(adapter);

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton){
                if (Data.isAudioOn){Data.mpButton.start();}

                // The topic number is the spinner position plus one, so the first entry gives 1.
                String topic = ""+ (topicSpinner.getSelectedItemPosition()+1);
                String idLesson = Data.lessonsList.get(testSpin.getSelectedItemPosition()).get("id");

                try {
                    SQLExecutor sqlExecutor = new SQLExecutor();
                    // Asks the server about this lesson in the current language and waits for the
                    // answer. A reply of 2 leads to the submit call, 1 shows the already-shared
                    // toast, and anything else is shown as under validation.
                    sqlExecutor.execute("138",idLesson,Data.publicTestLanguage+"");
                    String result = sqlExecutor.get();

                    if (result.equals("2")){
                        SQLExecutor sqlExecutor1 = new SQLExecutor();
                        // Submits lesson, user, topic and language, and waits for completion
                        // before showing the toast.
                        sqlExecutor1.execute("125",idLesson,Data.userId,topic,Data.publicTestLanguage+"");
                        sqlExecutor1.get();
                        Toast.makeText(getContext(),R.string.toast_public_verify_message,Toast.LENGTH_LONG).show();
                    }else if (result.equals("1")){
                        Toast.makeText(getContext(),R.string.toast_public_already_shared,Toast.LENGTH_LONG).show();
                    }else {
                        Toast.makeText(getContext(),R.string.toast_public_on_validation,Toast.LENGTH_LONG).show();
                    }

                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (Data.isAudioOn){Data.mpButton.start();}
                dialog.cancel();
            }
        });

        AlertDialog ad = adb.create();
        ad.show();

    }
    //endregion

    //region TRANSLATE
    public String translate(Locale locale, int resource) {
        // Copies the current configuration so the fragment's own resources keep their locale, then
        // reads the string from a context built for the given locale.
        Configuration configuration = new Configuration(getResources().getConfiguration());
        configuration.setLocale(locale);
        return getContext().createConfigurationContext(configuration).getText(resource).toString();
    }
    //endregion

    //region SHARE PUBLIC TEST
    public void sharePublicTest(String id) {
        // The test id ends the link string right after the package name, and the dynamic link is
        // built locally from it with the share prefix.
        Uri deepLink = null;

        String temp = "https://share.example/?" +
            "link=https://publictest.example"+
            "&apn=" + "com.welneZo.android.playground" +
            "/"+id;

        DynamicLink dynamicLink = FirebaseDynamicLinks.getInstance()
            .createDynamicLink()
            .setLink(Uri.parse(temp))
            .setDomainUriPrefix("https://share.example")
            .setAndroidParameters(new DynamicLink.AndroidParameters.Builder().build())
            .buildDynamicLink();

        deepLink = dynamicLink.getUri();

        // A plain-text send of a message plus the link, started straight from the context without
        // a chooser.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.send_link_public_test)+"\n"+deepLink.toString());
        getContext().startActivity(intent);

        // Logs the share as an analytics event with a method parameter.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.METHOD,"share_test_from_public");
        firebaseAnalytics.logEvent("share_test_from_public", bundle);
    }
    //endregion

    //region RATE PUBLIC TEST
    public void rateTest(boolean isFromShared) {

        AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
        final View dialogView = View.inflate(getContext(), R.layout.dialog_rate_test, null);
        adb.setView(dialogView);

        RatingBar ratingBar = dialogView.findViewById(R.id.ratingTest);

        // Back presses and outside taps cannot dismiss the dialog, so it closes only through OK.
        adb.setCancelable(false);

        adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton){
                if (Data.isAudioOn){Data.mpButton.start();}
                SQLExecutor sqlExecutor = new SQLExecutor();
                try {

                    // Shared path: the rating is sent for sharedTestId without waiting for a
                    // reply. The whole list is then reloaded through changeLanguage(null), and the
                    // flag is cleared so the next rating takes the list path.
                    if (Data.isNeedLoadAllTests){
                        sqlExecutor.execute("127",Data.userId,sharedTestId,ratingBar.getRating()+"","0");
                        //load all tests
                        changeLanguage(null);
                        Data.isNeedLoadAllTests=false;
                    }else {
                        // List path: reads the row map, id, position and row views stored in
                        // Data.publicTestInfo for the opened test. A missing key fails the cast or
                        // the unboxing.
                        TreeMap<String,String> t = (TreeMap<String,String>) Data.publicTestInfo.get("map");
                        String myGrad = null;
                        if (t.get("my_grade")!=null){
                            myGrad = t.get("my_grade");
                        }

                        String id = (String) Data.publicTestInfo.get("id");
                        int position = (Integer) Data.publicTestInfo.get("position");
                        RatingBar rb = (RatingBar) Data.publicTestInfo.get("ratingBar");
                        TextView rCount = (TextView) Data.publicTestInfo.get("ratingCountView");
                        ImageView ivIs = (ImageView) Data.publicTestInfo.get("ivIsDone");

                        // Sends the rating and waits; the reply is parsed as the new average and
                        // shown on the row's rating bar.
                        sqlExecutor.execute("127",Data.userId,id,ratingBar.getRating()+"","0");
                        Float newGrad = Float.parseFloat(sqlExecutor.get()) ;
                        rb.setRating(newGrad);
                        // A first-time rating adds one to the shown count and shows the done mark,
                        // so a rating_count of 12 becomes (13). A re-rating changes neither.
                        if (t.get("my_grade")==null){
                            int globalGrad = Integer.parseInt(t.get("rating_count"));
                            rCount.setText("("+(globalGrad+1)+")");
                            ivIs.setVisibility(View.VISIBLE);
                        }

                        // Stores the grade on the row, so a later rating counts as a re-rating.
                        Data.publicTopicTestsList.get(position).put("my_grade",ratingBar.getRating()+"");
                    }
                    // After a play that asked for a rating, the lesson results also change the
                    // user's score.
                    if (isFromShared) updateScore();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });

        final AlertDialog ad = adb.create();
        ad.show();
        // OK stays disabled until the rating bar changes, so a rating is always chosen before it
        // can be sent.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                ad.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
            }
        });



    }
    //endregion

    public void showAdd(){
        ((ActivityTeacherCabinet) getActivity()).showAdd();
    }

    //region START PUBLIC TEST AND RETURN
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Purchase info changed while playing, so every adapter re-reads the list. The flag is
        // then cleared so this runs only once.
        if (Data.isNeedUpdateBuyTestInfo){
            for (int i = 0; i < adapterPublicTestsList.size(); i++) {
                adapterPublicTestsList.get(i).updateTests();
            }
            Data.isNeedUpdateBuyTestInfo=false;
        }

        // Any request code is accepted; only the result code decides whether the rating dialog
        // opens.
        if (resultCode==PLAY_FINISHED_NEED_RATE){
            rateTest(true);
        }
    }

    private void updateScore(){
        // Sums the score change: each non-info result adds 100 if correct is 1 and takes away 100
        // otherwise. Three right, one wrong and one info give 200.
        int s = 0;

        //add or remove 100 score for every lesson result; if 1 - plus, otherwise minus, skip info
        for (TreeMap<String,String> t: Data.lessonResults){
            if (t.get("type").equals(Constants.TASK_TYPE_INFO)){continue;}
            if (t.get("correct").equals("1")){s+=100;}else s-=100;
        }

        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            // Sends the change and waits. The reply is the new total, parsed into Data.userScore
            // and shown in the host activity, which must be an ActivityTeacherCabinet.
            sqlExecutor.execute("148",Data.userId,s+"");
            String tempString = sqlExecutor.get();
            Data.userScore = Integer.parseInt(tempString);
            ((ActivityTeacherCabinet) getActivity()).score.setText(tempString);
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
    //endregion
}
