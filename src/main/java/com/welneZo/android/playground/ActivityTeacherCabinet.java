/*
 * Runs the main cabinet screen: a bottom navigation bar switches among five tab fragments that
 * live together in one container, under a custom toolbar with avatar, score, language, filter,
 * help and sound controls. onCreate reads toolbar state from the shared Data holder, makes
 * blocking SQLExecutor calls, adds the fragments with only the public topics tab visible, and then
 * picks a starting tab from pending share or friend links or the TAB intent extra. activeFragment
 * records the visible tab and decides which filter, help layout and music apply. The shared Data
 * media players are paused and resumed around tab changes, lifecycle stops, incoming calls and
 * rewarded ads.
 */
package com.welneZo.android.playground;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;

public class ActivityTeacherCabinet extends AppCompatActivity {

    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, but verifyStoragePermissions only checks
     * the write permission to decide whether to ask.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    FirebaseAuth mAuth;
    LinearLayout scoreLayout;
    TextView score;
    ImageView language;
    ImageView profilePhoto;
    TelephonyManager mgr;
    PhoneStateListener phoneStateListener;
    /**
     * Remembers the player that the call listener paused, so the same one restarts when the call
     * ends; null means nothing is waiting. Because the field is static, every instance of this
     * activity shares it.
     */
    static MediaPlayer activeMusic = null;
    /**
     * Sent as the request code when the profile screen opens; onActivityResult reloads the avatar
     * when the returned result code equals this value (1).
     */
    static final int AVATAR_UPDATE = 1;
    FragmentManager fm;
    /**
     * Holds the tab currently shown. changeFragment hides it before showing the next tab, and
     * applyFilter, showHelp, changeLanguage and the music checks all branch on its class.
     */
    Fragment activeFragment;
    ImageView filter;
    /**
     * Holds the last loaded rewarded ad; set to null when a load fails.
     */
    RewardedAd mRewardedAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_cabinet);

        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.main_toolbar);
        // The avatar view lives inside this custom toolbar layout, so it is looked up here rather
        // than through the activity's findViewById.
        View view = getSupportActionBar().getCustomView();

        if(Data.isAdministratorMode) findViewById(R.id.ivPublicValidate).setVisibility(View.VISIBLE);

        // Loop the public topics music
        Data.mpPublic.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override public void onCompletion(MediaPlayer mediaPlayer) { mediaPlayer.start(); }});

        score = findViewById(R.id.tvScore);
        // Concatenating with an empty string turns the int into text; setText(int) would instead
        // treat the score as a string resource id.
        score.setText(""+Data.userScore);

        scoreLayout = findViewById(R.id.llScore);

        filter = findViewById(R.id.ivFilters);
        language = findViewById(R.id.ivLanguage);
        // A value of 0 shows the UK flag; any other value shows the multilanguage icon.
        if (Data.publicTestLanguage == 0) 
            language.setImageResource(R.drawable.united_kingdom_flag);
        else 
            language.setImageResource(R.drawable.multilanguage);
            
        if(!Data.isAudioOn) ((ImageView) findViewById(R.id.ivAudio)).setImageResource(R.drawable.volume_off);

        try{
            SQLExecutor sqlExecutor = new SQLExecutor();
            sqlExecutor.execute("6", Data.userId);
            // get() blocks the UI thread until the task finishes, so the read of Data.usersList
            // below only happens after this call has completed.
            sqlExecutor.get();
        }catch (ExecutionException | InterruptedException e){e.printStackTrace();}
        
        profilePhoto = view.findViewById(R.id.toolBarPicture);
        // Needs at least one entry in Data.usersList, because get(0) throws on an empty list; an
        // empty "image" value leaves the default toolbar picture in place.
        String usersPhoto = Data.usersList.get(0).get("image");
        if(!usersPhoto.equals(""))
        {
            // Reading from this stream consumes it, which is why onActivityResult rewinds it with
            // reset() before it decodes the avatar again.
            profilePhoto.setImageBitmap(BitmapFactory.decodeStream(Data.imageAvatarStream));
        }
        profilePhoto.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            if (Data.isAudioOn) Data.mpButton.start();
            Intent intent = new Intent(getApplicationContext(), ActivityProfile.class);
            // The result comes back through onActivityResult, where the avatar is refreshed.
            startActivityForResult(intent, AVATAR_UPDATE);
        }});

        verifyStoragePermissions(this);
        // The hint calls in the tab listener below take this static reference as the host
        // activity.
        Data.teacherCabinet = this;
        final FragmentLessons fragmentMyTests = new FragmentLessons();
        final Fragment fragmentAvailableTests = new FragmentStudentTests(FragmentStudentTests.MODE_AVAILABLE);
        final Fragment fragmentFriends = new FragmentFriends();
        final Fragment fragmentPublicTopic = new FragmentPublicTopics();
        final FragmentMyResults fragmentMyResults = new FragmentMyResults();

        fm = getSupportFragmentManager();
        // Tabs that the framework re-created belong to the screen before; new ones are added below.
        for (Fragment restored : fm.getFragments()) fm.beginTransaction().remove(restored).commit();
        // Each tab is added once and hidden; after that, switching only toggles visibility, so
        // every fragment keeps its state. Tags "1" to "5" label the fragments in the manager.
        fm.beginTransaction()
                .add(R.id.fragment_container_main, fragmentMyTests, "1")
                .hide(fragmentMyTests)
                .commit();
        fm.beginTransaction()
                .add(R.id.fragment_container_main, fragmentFriends, "4")
                .hide(fragmentFriends)
                .commit();
        fm.beginTransaction()
                .add(R.id.fragment_container_main, fragmentMyResults, "3")
                .hide(fragmentMyResults)
                .commit();
        fm.beginTransaction()
                .add(R.id.fragment_container_main, fragmentAvailableTests, "2")
                .hide(fragmentAvailableTests)
                .commit();
        // Public topics is the only tab that is added without being hidden, which makes it the
        // visible default and explains why activeFragment starts out as this fragment.
        fm.beginTransaction()
                .add(R.id.fragment_container_main, fragmentPublicTopic, "5")
                .commit();

        BottomNavigationView navView = findViewById(R.id.nav_view);

        activeFragment = fragmentPublicTopic;
        // If more than one link is pending, the later checks win, because each call hides whatever
        // the previous one showed.
        if (Data.shareLinkCode!=null) changeFragment(fragmentAvailableTests);
        if (Data.addFriendLink!=null) changeFragment(fragmentFriends);
        if (Data.sharePublicTest !=null) changeFragment(fragmentPublicTopic);
        filter.setVisibility(View.GONE);
        // Each case swaps the fragment and sets which toolbar icons appear: the filter shows on
        // the create, results and available tabs, while language and score show only on the public
        // tab. A hint is drawn when that tab's list is empty and hints are enabled.
        navView.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if(Data.isAudioOn) Data.mpButton.start();
                switch (item.getItemId()) {
                    case R.id.tab_create:
                        changeFragment(fragmentMyTests);
                        filter.setVisibility(View.VISIBLE);
                        language.setVisibility(View.GONE);
                        scoreLayout.setVisibility(View.GONE);
                        if (Data.lessonsList.size() == 0 && Data.isShowHints)
                            CustomCirclePromptBackground.drawCustomCircleHint(Data.teacherCabinet, R.id.tab_create, R.string.tab_hint_description_my_tests);
                        return true;
                    case R.id.tab_friends:
                        changeFragment(fragmentFriends);
                        filter.setVisibility(View.GONE);
                        language.setVisibility(View.GONE);
                        scoreLayout.setVisibility(View.GONE);
                        if (Data.friendsList.size() == 0 && Data.isShowHints)
                            CustomCirclePromptBackground.drawCustomCircleHint(Data.teacherCabinet, R.id.tab_friends, R.string.tab_hint_description_friends);
                        return true;
                    case R.id.tab_results:
                        changeFragment(fragmentMyResults);
                        filter.setVisibility(View.VISIBLE);
                        language.setVisibility(View.GONE);
                        scoreLayout.setVisibility(View.GONE);
                        if (Data.resultList.size() == 0 && Data.isShowHints)
                            CustomCirclePromptBackground.drawCustomCircleHint(Data.teacherCabinet, R.id.tab_results, R.string.tab_hint_description_results);
                        return true;
                    case R.id.tab_available:
                        changeFragment(fragmentAvailableTests);
                        filter.setVisibility(View.VISIBLE);
                        language.setVisibility(View.GONE);
                        scoreLayout.setVisibility(View.GONE);
                        if (Data.AvailableTestsList.size() == 0 && Data.isShowHints)
                            CustomCirclePromptBackground.drawCustomCircleHint(Data.teacherCabinet, R.id.tab_available, R.string.tab_hint_description_available_tests);
                        return true;
                    case R.id.tab_public:
                        changeFragment(fragmentPublicTopic);
                        filter.setVisibility(View.GONE);
                        language.setVisibility(View.VISIBLE);
                        scoreLayout.setVisibility(View.VISIBLE);
                        // This case is the only place a tab switch starts the public music;
                        // changeFragment only pauses it.
                        if (Data.isAudioOn) Data.mpPublic.start();
                        return true;
                }
                // Returning false for an unknown item tells the navigation view not to mark that
                // item as selected.
                return false;
            }
        });

        // The listener is registered before this point, so selecting the item here runs it and
        // sets the icons too, not just the fragment. A share code takes priority over a friend
        // link or TAB extra 3.
        if(Data.shareLinkCode!=null)navView.setSelectedItemId(R.id.tab_available);
        else
        if (Data.addFriendLink!=null || getIntent().getIntExtra("TAB", 0) == 3) navView.setSelectedItemId(R.id.tab_friends);// TAB 3: ActivityShareLesson.goFriends

        // The token is sent when none is recorded yet, or when the stored token differs from the
        // current one. This call runs without get(), so it does not block.
        if(!Data.isHasFirebaseToken||!Data.fireBaseToken.equals(FirebaseInstanceId.getInstance().getToken()))
        {
            String token = FirebaseInstanceId.getInstance().getToken();
            SQLExecutor sqlExecutor = new SQLExecutor();
            // The flag is set right after the task starts, without waiting for it to finish.
            sqlExecutor.execute("146",Data.userId, token);
            Data.isHasFirebaseToken = true;
        }

        // Pause playing music on an incoming call and resume it when the call ends
        phoneStateListener = new PhoneStateListener() {
            @Override public void onCallStateChanged(int state, String incomingNumber) {
                // getMyMemoryState fills in the importance of this process; the listener reacts
                // only while the app is in the foreground.
                ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
                ActivityManager.getMyMemoryState(myProcess);
                boolean isForeground = myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                // If several players are playing, all of them are paused, but only the last one
                // matched (show result, then play test, then public) is remembered in activeMusic
                // and restarted later.
                if(state == TelephonyManager.CALL_STATE_RINGING && isForeground)
                {
                    if(Data.isAudioOn && Data.mpPublic.isPlaying())
                    {
                        Data.mpPublic.pause();
                        activeMusic = Data.mpPublic;
                    }
                    if(Data.isAudioOn&& Data.mpPlayTest.isPlaying())
                    {
                        Data.mpPlayTest.pause();
                        activeMusic = Data.mpPlayTest;
                    }
                    if(Data.isAudioOn && Data.mpShowResult !=null && Data.mpShowResult.isPlaying())
                    {
                        Data.mpShowResult.pause();
                        activeMusic = Data.mpShowResult;
                    }
                }
                else if(state == TelephonyManager.CALL_STATE_IDLE && isForeground && activeMusic != null)
                {
                    activeMusic.start();
                    activeMusic = null;
                }
                super.onCallStateChanged(state, incomingNumber);
            }};
        mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // The listener stays registered until onDestroy removes it with LISTEN_NONE.
        if(mgr != null) {mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);}
        // Pushes the stored Data.audioVolume into the players when the screen opens.
        changeVolume();
    }

    /**
     * Asks for confirmation before a rewarded ad is loaded; only the positive button goes on to
     * showAdd.
     */
    public void showAddDialog(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewInflater = inflater.inflate(R.layout.dialog_view_add, null);
        builder.setView(viewInflater);
        builder.setPositiveButton(R.string.view_ads, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { if(Data.isAudioOn) Data.mpButton.start(); showAdd(); }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { if(Data.isAudioOn) Data.mpButton.start(); dialog.cancel(); }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Pauses the public music, loads a rewarded ad and shows it as soon as it loads. When the user
     * earns the reward, a blocking SQLExecutor call with "148", the user id and "1000" returns the
     * new score as text. That text is parsed into Data.userScore and shown in the toolbar.
     */
    public void showAdd(){
        if(Data.isAudioOn && Data.mpPublic.isPlaying()) Data.mpPublic.pause();

        RewardedAd.load(this, "YOUR_REWARDED_AD_UNIT_ID",
                new AdRequest.Builder().build(), new RewardedAdLoadCallback() {
                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        Toast.makeText(ActivityTeacherCabinet.this,
                                getString(R.string.toast_ad_load_error), Toast.LENGTH_SHORT).show();
                        mRewardedAd = null;
                    }

                    @Override
                    public void onAdLoaded(RewardedAd rewardedAd) {
                        mRewardedAd = rewardedAd;
                        mRewardedAd.show(ActivityTeacherCabinet.this, new OnUserEarnedRewardListener() {
                            @Override
                            public void onUserEarnedReward(@NonNull RewardItem rewardItem) {
                                rewardItem.getAmount();
                                rewardItem.getType();
                                try{
                                    SQLExecutor sqlExecutor = new SQLExecutor();
                                    String points = "1000";
                                    sqlExecutor.execute("148", Data.userId, points);
                                    String result = sqlExecutor.get();
                                    // Integer.parseInt throws NumberFormatException unless the
                                    // returned text is a decimal integer.
                                    Data.userScore = Integer.parseInt(result);
                                    score.setText(result);
                                    Toast.makeText(ActivityTeacherCabinet.this,
                                            getString(R.string.toast_add_1000_point), Toast.LENGTH_SHORT).show();
                                    // The music comes back only when the public tab is active,
                                    // which matches the tab rule used elsewhere.
                                    if(Data.isAudioOn&&activeFragment instanceof FragmentPublicTopics)Data.mpPublic.start();
                                }catch (ExecutionException | InterruptedException e){e.printStackTrace();}
                            }
                        });
                    }
                });
    }

    /**
     * Applies Data.audioVolume, which runs from 0 to 1, to both channels of ten shared players;
     * mpShowResult is not among them.
     */
    void changeVolume(){
        Data.mpButton.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpSwipe.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpUnpress.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpCorrectAnswer.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpIncorrectAnswer.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpPublic.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpPlayTest.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpResult5.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpResult4.setVolume(Data.audioVolume, Data.audioVolume);
        Data.mpResultBad.setVolume(Data.audioVolume, Data.audioVolume);
    }

    /**
     * The hide and show happen in one transaction, so no fragment is created again. activeFragment
     * changes straight away, even though commit() is carried out later.
     */
    private void changeFragment(Fragment fr) {
        // Leaving the public tab pauses its music; switching to it does not start the music here.
        if (Data.isAudioOn && Data.mpPublic.isPlaying() && !(fr instanceof FragmentPublicTopics))
            Data.mpPublic.pause();
        fm.beginTransaction()
                .hide(activeFragment)
                .show(fr)
                .commit();
        activeFragment = fr;
    }

    public void validatePublic(View view) {
        if(Data.isAudioOn) Data.mpButton.start();
        startActivity(new Intent(this, ActivityPublicConfirmation.class));
    }

    /**
     * The exact class is compared, so a subclass would not match. On the friends or public tabs
     * nothing happens apart from the click sound.
     */
    public void applyFilter(View v){
        if(Data.isAudioOn) Data.mpButton.start();
        if(activeFragment.getClass() == FragmentLessons.class)
            ((FragmentLessons) activeFragment).applyFilter();
        else if (activeFragment.getClass() == FragmentStudentTests.class)
            ((FragmentStudentTests) activeFragment).applyFilter(true);
        else if (activeFragment.getClass() == FragmentMyResults.class)
            ((FragmentMyResults) activeFragment).applyFilter();
    }

    /**
     * Opens the feedback box and forces the soft keyboard open. Either button toggles the keyboard
     * again to close it, and Send blocks on an SQLExecutor call with "139", the user id and the
     * typed text.
     */
    public void sendFeedback(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = View.inflate(this, R.layout.dialog_send_feedback, null);
        builder.setView(view);

        final EditText fb = view.findViewById(R.id.etFeedback);
        fb.requestFocus();
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        builder.setPositiveButton(R.string.messenger_send_button_text, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) Data.mpButton.start();
                SQLExecutor sqlData = new SQLExecutor();
                sqlData.execute("139", Data.userId, fb.getText().toString());
                try{
                    sqlData.get();
                }catch (ExecutionException | InterruptedException e){e.printStackTrace();}
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
                imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Opens a popup with a volume slider. Moving the slider updates the volume live, and releasing
     * it saves the setting and switches audio on or off.
     */
    public void changeSound(final View view) {
        if(Data.isAudioOn) Data.mpButton.start();
        LayoutInflater layoutInflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
        View popupView = layoutInflater.inflate(R.layout.popup_sound, null);
        PopupWindow popupWindow = new PopupWindow(popupView,ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        SeekBar seekBar = popupView.findViewById(R.id.sbAudioVolume);
        // Turns the 0 to 1 volume into slider progress; for example, 0.4 becomes 40.
        seekBar.setProgress((int) (Data.audioVolume * 100));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // progress 40 gives a volume of 0.4f, which changeVolume then applies to the players
            // at once while the slider is dragged.
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) { Data.audioVolume = progress * 0.01f;
                changeVolume();}
            public void onStartTrackingTouch(SeekBar seekBar) {if(Data.isAudioOn) Data.mpButton.start();}
            public void onStopTrackingTouch(SeekBar seekBar) {
                SharedPreferences.Editor e = Data.sPref.edit();
                // A volume of zero counts as muting: audio is saved as 0, isAudioOn becomes false,
                // the music pauses and the icon switches to volume off.
                if(Data.audioVolume  <= 0) {
                    Data.audioVolume = 0f;
                    e.putInt("audio", 0);
                    Data.isAudioOn = false;
                    Data.mpPublic.pause();
                    ((ImageView) view).setImageResource(R.drawable.volume_off);
                }
                else {
                    if(Data.audioVolume  > 100) Data.audioVolume = 100f;
                    Data.mpUnpress.start();
                    e.putInt("audio", 1);
                    Data.isAudioOn = true;
                    // Playing mpUnpress here acts as an audible check of the new volume. The
                    // public music restarts only when the public tab is active.
                    if(activeFragment instanceof FragmentPublicTopics )Data.mpPublic.start();
                    ((ImageView) view).setImageResource(R.drawable.base_media_audio);
                }
                // apply() writes the preferences in the background and does not report failures.
                e.putFloat("audio_volume", Data.audioVolume);
                e.apply();
            }
        });
        popupWindow.showAsDropDown(view, 0, 0);
    }

    /**
     * Picks the help layout from the exact class of the active tab. resourcesId stays 0 when no
     * class matches.
     */
    public void showHelp(View view){
        if(Data.isAudioOn) Data.mpButton.start();
        int resourcesId = 0;
        if(activeFragment.getClass() == FragmentLessons.class) resourcesId = R.layout.dialog_help_tests;
        else if(activeFragment.getClass() == FragmentMyResults.class) resourcesId = R.layout.dialog_help_results;
        else if(activeFragment.getClass() == FragmentStudentTests.class) resourcesId = R.layout.dialog_help_available;
        else if(activeFragment.getClass() == FragmentFriends.class) resourcesId = R.layout.dialog_help_friends;
        else if(activeFragment.getClass() == FragmentPublicTopics.class) resourcesId = R.layout.dialog_help_public;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View viewInflater = View.inflate(this, resourcesId, null);
        builder.setView(viewInflater);
        builder.setMessage("").setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { if(Data.isAudioOn) Data.mpButton.start();dialog.cancel(); }
        });
        // The view-ads button is added only on the public topics tab, where the score is shown.
        if(activeFragment.getClass() == FragmentPublicTopics.class)builder.setNegativeButton(R.string.view_ads, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) Data.mpButton.start();
                showAdd();
                dialog.cancel(); }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The cast only works while the public topics tab is active, which is the only tab whose
     * navigation case makes the language icon visible.
     */
    public void changeLanguage(View v){
        if(Data.isAudioOn) Data.mpButton.start();
        ((FragmentPublicTopics) activeFragment).changeLanguage(v.findViewById(R.id.ivLanguage));
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == AVATAR_UPDATE)
        {
            // Rewinds the shared avatar stream to its mark so it can be decoded from the start
            // once more; reset() throws IOException when no mark is available.
            try {Data.imageAvatarStream.reset();} catch (IOException e)
            {e.printStackTrace();}
            profilePhoto.setImageBitmap(BitmapFactory.decodeStream(Data.imageAvatarStream));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override protected void onResume()
    {
        // Music resumes only for the public tab. This check runs before super.onResume.
        if(Data.isAudioOn && activeFragment instanceof FragmentPublicTopics)Data.mpPublic.start();
        super.onResume();
    }
    @Override protected void onStop()
    {
        // Pauses when the screen is no longer visible; onResume starts the music again.
        if(Data.isAudioOn && Data.mpPublic.isPlaying())Data.mpPublic.pause();
        super.onStop();
    }
    @Override protected void onDestroy()
    {
        // Without this, the TelephonyManager would keep calling the listener, and holding on to
        // this activity, after it is destroyed.
        if(mgr != null) mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(Data.isAudioOn) Data.mpButton.start();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.dialog_exit))
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if(Data.isAudioOn) Data.mpButton.start();
                            try
                            { if(Data.statement!=null){Data.statement.close();Data.statement=null;}
                              if(Data.connection!=null){Data.connection.close();Data.connection=null;}
                            }
                            catch (SQLException throwables) { throwables.printStackTrace(); }
                            // The pending links are cleared so that the next launch does not route
                            // to a tab because of them again.
                            Data.shareLinkCode = null;
                            Data.addFriendLink = null;
                            Data.sharePublicTest = null;
                            // finishAffinity closes this activity and every activity below it in
                            // the same task.
                            finishAffinity();
                    }
                }).setNeutralButton(R.string.feedback, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if(Data.isAudioOn) Data.mpButton.start();
                sendFeedback();
            }
        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
            }
        });
        builder.show();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE and, when it is not granted, asks for both storage
     * permissions with request code 1. The user's answer arrives through
     * onRequestPermissionsResult, which this class does not override.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
    }
}
