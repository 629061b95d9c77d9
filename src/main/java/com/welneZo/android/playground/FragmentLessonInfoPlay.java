/*
 * Shows a lesson's title and description before a test and lets the player start alone, host or
 * join a cooperative session in Firebase Realtime Database, or first buy the test through Google
 * Play Billing. onCreateView binds the views and decides whether the buy panel or the play buttons
 * show. It wires every button and, when an invite link is pending in Data.cooperatePlayTestLink,
 * joins that session at once or after asking a guest for a name. A hosted session gets a
 * four-character id. The code shared with other players is that id followed by the lesson id, and
 * joiners recover the id as the first four characters of the link's last path segment. sessionId,
 * user and billingClient are shared by the click handlers, the billing callbacks and onDestroy,
 * and billing results flow from initBillingClient through queryTestPrice to showPlayOrBuy.
 */
package com.welneZo.android.playground;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class FragmentLessonInfoPlay extends FragmentBasePlay {

    TextView infoText;
    LinearLayout startSinglePlay;
    LinearLayout createCooperateGame;
    LinearLayout timerLayout, llPlayMode, llCooperateInfo, llInviteByLink;
    TextView timer, testCode;
    ImageView copyTestCode;
    Button cancelCooperate, startCooperateGame;
    Spinner topicSpinner;
    RecyclerView recyclerView;
    AdapterCooperatePlay adapterCooperatePlay;
    /**
     * Intent for ExitService, started once the player is written into a session and stopped when
     * the host cancels it.
     */
    Intent exitService;
    /**
     * Four-character session key under "sessions" and "sessionUsers", set by createCooperateGame
     * or connectToGame before any cooperative handler uses it.
     */
    String sessionId;
    User user;
    /**
     * Created only for public tests in onCreateView, so it stays null for other lessons and
     * onDestroy checks for that.
     */
    BillingClient billingClient;
    LinearLayout llBuyTest;
    TextView tvTestCost;


    public FragmentLessonInfoPlay(ActivityPlayLesson_v2 activityPlayLesson) {
        super(activityPlayLesson);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {


        final View v = inflater.inflate(R.layout.activity_lesson_info_play, container, false);
        initMediaResources(v);


        exitService = new Intent(activityPlayLesson, ExitService.class);


        infoText = v.findViewById(R.id.etLessonInfoo);
        timer = v.findViewById(R.id.tvTestTimer);
        timerLayout = v.findViewById(R.id.llTimer);
        startSinglePlay = v.findViewById(R.id.startPlayTest);
        topicSpinner = v.findViewById(R.id.spinTopic);
        llPlayMode = v.findViewById(R.id.llPlayMode);
        llCooperateInfo = v.findViewById(R.id.llCooperateInfo);
        llInviteByLink = v.findViewById(R.id.llInviteByLink);
        cancelCooperate = v.findViewById(R.id.cancelPlayCooperate);
        createCooperateGame = v.findViewById(R.id.startPlayTestCooperate);
        copyTestCode = v.findViewById(R.id.btCopyTestCode);
        testCode = v.findViewById(R.id.tvTestCode);
        startCooperateGame = v.findViewById(R.id.startPlayCooperate);
        recyclerView = v.findViewById(R.id.rvCooperateUsers);
        llBuyTest = v.findViewById(R.id.llBuyTest);
        tvTestCost = v.findViewById(R.id.tvTestCost);



        // Both play buttons are hidden here until showPlayOrBuy decides between them and the buy
        // panel.
        if(activityPlayLesson.isPublic && Data.publicTestInfo == null){// guest: the price is unknown until Play answers
            createCooperateGame.setVisibility(View.GONE);
            startSinglePlay.setVisibility(View.GONE);
            initBillingClient();
        } else if(activityPlayLesson.isPublic && Boolean.TRUE.equals(Data.publicTestInfo.get("isNeedBuy"))){
            llBuyTest.setVisibility(View.VISIBLE);
            createCooperateGame.setVisibility(View.GONE);
            startSinglePlay.setVisibility(View.GONE);

            tvTestCost.setText((String) Data.publicTestInfo.get("testPrice"));
            initBillingClient();
        }



        llBuyTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The purchase uses the ProductDetails stored under the lesson id, which
                // queryTestPrice or earlier loading must have put in
                // Data.testWithPriceProductDetails before this click.
                List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new LinkedList<>();

                productDetailsParamsList.add(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(Data.testWithPriceProductDetails.get(activityPlayLesson.lessonId))
                                .build()
                );



        System.out.println( "Data.testWithPriceProductDetails.get(activityPlayLesson.lessonId) = "+  Data.testWithPriceProductDetails.get(activityPlayLesson.lessonId).toString() +  " " +
                String.valueOf(Data.testWithPriceProductDetails.get(activityPlayLesson.lessonId)));




                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();
                billingClient.launchBillingFlow(getActivity(), billingFlowParams);
            }
        });



        startCooperateGame.setOnClickListener(v12 -> {
            if (Data.isAudioOn) Data.mpButton.start();

            // A size of one or less means nobody has joined besides the host, so the game is not
            // started.
            if(Data.cooperateUserList.size() <= 1) {
                Toast.makeText(getContext(), getContext().getString(R.string.toast_cooperate_no_players),
                        Toast.LENGTH_LONG).show();
                return;
            }

            // Switches the activity to cooperative test mode and clears isPublic before flipping
            // the session status from "0", as written by createCooperateGame, to "1" for the other
            // players.
            activityPlayLesson.isCooperate = true;
            activityPlayLesson.isPublic = false;
            activityPlayLesson.mode = ActivityPlayLesson_v2.MODE_TEST;
            activityPlayLesson.mDatabase.child("sessions")
                    .child(sessionId)
                    .child("status").setValue("1");


            Bundle params1 = new Bundle();
            params1.putString("method", "play_test_cooperate");
            FirebaseAnalytics.getInstance(getContext()).logEvent("play_test_cooperate", params1);

        });


        copyTestCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                // The copied code matches the text put in testCode: four-character session id,
                // then lesson id, e.g. "4200" plus the lesson id.
                ClipData clip = ClipData.newPlainText("", sessionId + activityPlayLesson.lessonId);
                clipboard.setPrimaryClip(clip);
                Toast.makeText(getContext(), getContext().getString(R.string.toast_test_code_copied), Toast.LENGTH_SHORT).show();
            }
        });


        startSinglePlay.setOnClickListener(v1 -> {
            if (Data.isAudioOn) Data.mpButton.start();

            activityPlayLesson.continuePlay();
        });


        createCooperateGame.setOnClickListener(v13 -> {
            if (Data.isAudioOn) Data.mpButton.start();
            llPlayMode.setVisibility(View.GONE);
            llCooperateInfo.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.VISIBLE);
            // cancelCooperate sets mDatabase to null, so a session is only created when none is
            // active and a tap after cancelling starts a new one.
            if(activityPlayLesson.mDatabase == null)
            createCooperateGame();
        });


        cancelCooperate.setOnClickListener(v14 -> {
            if (Data.isAudioOn) Data.mpButton.start();
            llPlayMode.setVisibility(View.VISIBLE);
            llCooperateInfo.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            // The session nodes are removed through mDatabase before the reference is cleared
            // below, so this order must stay.
            activityPlayLesson.stopService(exitService);
            activityPlayLesson.mDatabase.child("sessions").child(sessionId).removeValue();
            activityPlayLesson.mDatabase.child("sessionUsers").child(sessionId).removeValue();
            activityPlayLesson.mDatabase = null;
        });


        llInviteByLink.setOnClickListener(v1 -> {

            if (Data.isAudioOn) Data.mpButton.start();


            // The session id and lesson id form the last path segment, which connectToGame later
            // splits off to take the first four characters.
            String link = "https://share.example/?link=https://cooperate.example&apn=com.welneZo.android.playground/" +
                    sessionId + activityPlayLesson.lessonId;

            // buildDynamicLink assembles the long link on the device, so the Uri is ready at once
            // without waiting for a network call.
            Uri deeplink = FirebaseDynamicLinks.getInstance()
                    .createDynamicLink()
                    .setLink(Uri.parse(link))
                    .setDomainUriPrefix("https://share.example")
                    .setAndroidParameters(
                            new DynamicLink.AndroidParameters.Builder()
                                    .build()
                    ).buildDynamicLink().getUri();

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            // putExtra из строкового ресурса:
            sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.cooperate_message) + "\n" + deeplink.toString());
            getContext().startActivity(sendIntent);


            Bundle params = new Bundle();
            params.putString("method", "cooperate_send_link");
            FirebaseAnalytics.getInstance(getContext()).logEvent("cooperate_send_link", params);

        });


        // With no description the info box is hidden rather than left empty.
        if (Data.lessonInfo.equals(""))
            infoText.setVisibility(View.GONE);


        // A pending invite link skips the mode choice. Guests must pick a name first because the
        // name is their key in the session, while others join under Data.userName directly.
        if(Data.cooperatePlayTestLink != null){
            recyclerView.setVisibility(View.VISIBLE);
            llPlayMode.setVisibility(View.GONE);
            if (Data.isUserGuest) showDialogEnterName();
            else connectToGame();
        }


        // initData fills the views bound above, so it must run after them.
        initData();

        return v;
    }


    public void initBillingClient() {
        PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

                System.out.println("onPurchasesUpdated " + billingResult.getResponseCode() + " " + billingResult.getDebugMessage());

                // A null list can accompany an OK code, so both are checked before reading the
                // first purchase.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK
                        && list != null) {

                    // Only the first purchase and its first product are used, matching the single
                    // product the buy button launches.
                    Purchase purchase = list.get(0);
                    System.out.println(purchase.toString() + "\n" + purchase.getProducts().get(0));


                    new SQLExecutor().execute("149", Data.userId, purchase.getProducts().get(0));

                    // Marks the matching entry in the public topic list as bought, stopping at the
                    // first entry whose "id" equals the product id.
                    for (TreeMap<String, String> item : Data.publicTopicTestsList){
                        if(item.get("id").equals(purchase.getProducts().get(0))){
                            item.put("bought", "11111");
                            break;
                        }
                    }

                    // Reveals the same play buttons that showPlayOrBuy hides while a purchase is
                    // needed.
                    llBuyTest.setVisibility(View.GONE);
                    createCooperateGame.setVisibility(View.VISIBLE);
                    startSinglePlay.setVisibility(View.VISIBLE);
                    Data.isNeedUpdateBuyTestInfo = true;



                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    // Handle an error caused by a user cancelling the purchase flow.
                    System.out.println("user cancel buy");
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    System.out.println("already owned");
                }
                else {
                    // Handle any other error codes.
                    System.out.println("other error");
                }

            }
        };


        billingClient = BillingClient.newBuilder(getContext())
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();



        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The price query runs only when publicTestInfo is unknown. If setup fails in that
                // case, showPlayOrBuy still runs so the screen is not left with every button
                // hidden.
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {

                    System.out.println("onBillingSetupFinished");
                    if (Data.publicTestInfo == null) queryTestPrice();
                } else if (Data.publicTestInfo == null) showPlayOrBuy();
            }
            @Override
            public void onBillingServiceDisconnected() {
                System.out.println("onBillingServiceDisconnected");
            }
        });
    }

    // a guest's test: ask Play whether it has a price, as LoadMainAppInfo does for the public list
    void queryTestPrice() {
        // Asks for a single one-time product whose id is the lesson id.
        List<QueryProductDetailsParams.Product> productList = new LinkedList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(activityPlayLesson.lessonId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        billingClient.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(productList).build(),
                (billingResult, list) -> activityPlayLesson.runOnUiThread(() -> {
                    // An empty list stores nothing, so showPlayOrBuy then treats the test as free
                    // and shows the play buttons.
                    for (ProductDetails item : list) {
                        Data.testWithPrice.put(item.getProductId(), item.getOneTimePurchaseOfferDetails().getFormattedPrice());
                        Data.testWithPriceProductDetails.put(item.getProductId(), item);
                    }
                    showPlayOrBuy();
                }));
    }

    void showPlayOrBuy() {
        // A test needs buying exactly when a price was stored under its lesson id. The buy panel
        // and the two play buttons are then shown as opposites of each other.
        boolean isNeedBuy = Data.testWithPrice.containsKey(activityPlayLesson.lessonId);
        llBuyTest.setVisibility(isNeedBuy ? View.VISIBLE : View.GONE);
        tvTestCost.setText(Data.testWithPrice.get(activityPlayLesson.lessonId));
        startSinglePlay.setVisibility(isNeedBuy ? View.GONE : View.VISIBLE);
        createCooperateGame.setVisibility(isNeedBuy ? View.GONE : View.VISIBLE);
    }

    /**
     * The info screen has no answer to check, so the inherited hook does nothing.
     */
    @Override
    public void checkAnswer() {
    }

    @Override
    public void initData() {

        basePlayQuestion.setText(Data.lessonName);
        infoText.setText(Data.lessonInfo);

        // Returning false lets the question view keep its normal touch handling.
        basePlayQuestion.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return false;
            }
        });

        // Only a description longer than 210 characters is made scrollable inside its own box.
        if (infoText.length() > 210) {
            infoText.setMovementMethod(new ScrollingMovementMethod());


            infoText.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Отключаем перехват нажатия родителем
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    // Если пользователь убрал палец,
                    // то возвращаем перехват обратно
                    if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP)
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                    // Returning false leaves the scroll itself to the TextView's movement method.
                    return false;
                }
            });
        }

        // Hands the test's image, audio, file and video link to the activity for the media area
        // set up by initMediaResources.
        activityPlayLesson.initMedia(Data.testImageFileStream, Data.testAudioFileStream,
                Data.testFileStream, Data.testFileName, Data.lessonYoutube);


    }


    private void showDialogEnterName() {

        AlertDialog.Builder alert = new AlertDialog.Builder(activityPlayLesson);

        View viewInflated = View.inflate(activityPlayLesson, R.layout.dialog_enter_name, null);
        alert.setView(viewInflated);

        EditText name = viewInflated.findViewById(R.id.etPlayerName);
        // Focus and the soft keyboard go to the name field so the guest can type at once.
        name.requestFocus();

        InputMethodManager imm2 = (InputMethodManager)
                activityPlayLesson.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm2.showSoftInput(name, 0);

        // The dialog cannot be dismissed without a name, so a guest cannot reach the lesson
        // without joining.
        alert.setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        if (Data.isAudioOn) Data.mpButton.start();

                        // The name is the player's key in the session: characters that keys
                        // may not hold become "_", and a name already in the session is asked again.
                        Data.userName = name.getText().toString().replaceAll("[./#$\\[\\]]", "_");
                        // The session key is the first four characters of the link's last path
                        // segment, as in connectToGame.
                        String[] code = Data.cooperatePlayTestLink.split("/");
                        FirebaseDatabase.getInstance().getReference().child("sessionUsers")
                                .child(code[code.length - 1].substring(0, 4)).child(Data.userName)
                                .addListenerForSingleValueEvent(new ValueEventListener() {
                                    @Override
                                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                        // A free name joins the game. A taken name shows a toast
                                        // and opens the dialog again, repeating until a free name
                                        // is given.
                                        if (!dataSnapshot.exists()) connectToGame();
                                        else {
                                            Toast.makeText(activityPlayLesson, R.string.toast_regist_name_exist, Toast.LENGTH_LONG).show();
                                            showDialogEnterName();
                                        }
                                    }

                                    // A failed or denied read does nothing, leaving the guest with
                                    // no dialog and no connection.
                                    @Override
                                    public void onCancelled(@NonNull DatabaseError databaseError) {
                                    }
                                });
                    }
                });

        final AlertDialog alertDialog = alert.create();

        alertDialog.show();

        name.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
                // The OK button is enabled only while the field holds at least one character.
                if (arg0.length() == 0)
                    alertDialog.getButton(alertDialog.BUTTON_POSITIVE).setEnabled(false);
                else alertDialog.getButton(alertDialog.BUTTON_POSITIVE).setEnabled(true);
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        // getButton returns a button only after show, so the initial disabled state is set here
        // after the dialog is shown.
        alertDialog.getButton(alertDialog.BUTTON_POSITIVE).setEnabled(false);
    }


    private void connectToGame() {

        String[] sessionIdSplit = Data.cooperatePlayTestLink.split("/");
        // For example, a last segment "4200xyz" gives the session id "4200".
        sessionId = sessionIdSplit[sessionIdSplit.length - 1].substring(0, 4);

        // Runs before the writes through activityPlayLesson.mDatabase below.
        activityPlayLesson.initFirebaseListeners(sessionId);
        // The adapter is the activity's static one, so host and joiner list the session's players
        // through the same object.
        recyclerView.setAdapter(ActivityPlayLesson_v2.adapterCooperatePlay);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        user = new User();
        // Status 1 is written for both the joiner here and the host in createCooperateGame.
        user.status = 1;
        activityPlayLesson.mDatabase.child("sessionUsers").child(sessionId).child(Data.userName).setValue(user);

        activityPlayLesson.startService(exitService);
    }


    private void createCooperateGame() {

        // Math.random gives 0 to 9999, and short values are padded on the right with "0" to four
        // characters. For example 42 becomes "4200" and 7 becomes "7000", so different draws can
        // share one id.
        sessionId = (int)(Math.random() * 10000) + "";
        while (sessionId.length() < 4) sessionId += "0";

        testCode.setText(sessionId + activityPlayLesson.lessonId);
        // Only the creator is flagged as admin. Joiners going through connectToGame never set it.
        activityPlayLesson.isCooperateAdmin = true;
        activityPlayLesson.initFirebaseListeners(sessionId);
        recyclerView.setAdapter(ActivityPlayLesson_v2.adapterCooperatePlay);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        // Status "0" marks a session still waiting for players until startCooperateGame sets "1";
        // the start time is stored as local-time text.
        activityPlayLesson.mDatabase.child("sessions").child(sessionId).child("status").setValue("0");
        activityPlayLesson.mDatabase.child("sessions").child(sessionId).child("startDate").setValue(sdf.format(new Date()));

        user = new User();
        user.status = 1;
        activityPlayLesson.mDatabase.child("sessionUsers").child(sessionId).child(Data.userName).setValue(user);

        activityPlayLesson.startService(exitService);

    }


    /**
     * Player record stored under sessionUsers/sessionId/name. Firebase maps its public fields and
     * needs the no-argument constructor.
     */
    public static class User {

        public int status;
        public int score;
        public int isCorrect;

        public User() {
            // A new record starts with status, score and isCorrect at zero; both callers set
            // status to 1 before writing.
            this.status = 0;
            this.score = 0;
            this.isCorrect = 0;
        }
    }

    @Override
    public void onDestroy() {

        // Ends the Play connection opened by initBillingClient when this fragment goes away.
        if (billingClient != null) {
            billingClient.endConnection();
        }

        super.onDestroy();
    }

}
