/*
 * Lets a teacher pick one friend from a server-loaded list and then either share a test record
 * (or the tests of a topic) with that friend or copy it to them, depending on the mode extra. onCreate fills
 * Data.friendsList synchronously through SQLExecutor, binds it to the list through
 * AdapterShareLesson, and shows a centered message instead when the list is empty. A row tap
 * stores userId and userEmail, which the menu action allowHomework checks before calling
 * shareLesson, shareTopic or copyTest. Each of these sends one server request; shareLesson and
 * copyTest show a toast chosen by the reply string and, when the reply is a non-empty notification
 * token, send a notification through FcmNotificationsSender.
 */
package com.welneZo.android.playground;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.concurrent.ExecutionException;

public class ActivityShareLesson extends AppCompatActivity {

    /**
     * Values expected in EXTRA_MODE; allowHomework acts on each of them.
     */
    static final int MODE_SHARE_LESSON = 1;
    static final int MODE_SHARE_TOPIC  = 2;
    static final int MODE_COPY_TEST    = 3;

    /**
     * Intent extra keys read in onCreate; the record id and play mode are passed unchanged to the
     * server requests.
     */
    static final String EXTRA_RECORD_ID = "recordId";
    static final String EXTRA_MODE      = "mode";
    static final String EXTRA_PLAY_MODE = "playMode";

    String userId; //идентификатор выбранного пользователя ("0" - пользователь не выбран)
    String userEmail; //e-mail пользователя - получателя задания
    String recordId; //Идентификатор записи таблицы с тестом, который учитель выбрал, чтобы поделиться
    String playMode; //режим, в котором тест будет запускаться у получателя
    int mode; //режим экрана: поделиться тестом или скопировать его
    /**
     * Paired by index for the adapter: "friendId" goes to R.id.tvUserId and "name" to
     * R.id.tvUserName.
     */
    String[] from; //переменные для адаптера, который заполняет список из данных, которые вытащил из таблицы преподавателя его друзей-студентов
    int[] to; //  --
    ListView listView; //Содержит список друзей-студентов. Преподаватель выбирает одного из них, чтобы поделиться заданим
    AdapterShareLesson adapter; //адаптер, который заполняет список из данных, которые вытащил из таблицы преподавателя его друзей-студентов
    LinearLayout studentLayout;
    /**
     * 0 means no message has been added; View.generateViewId never returns 0.
     */
    int emptyTextId; //нужна для случая, когда список друзей пуст. Тогда заменяем список на сообщение об этом


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_lesson);
        setTitle(R.string.title_share);

        // Reset on every creation so no selection carries over; "0" is what allowHomework treats
        // as nothing chosen.
        userId = "0";
        userEmail = "";
        emptyTextId = 0;
        recordId = getIntent().getStringExtra(EXTRA_RECORD_ID);
        // A missing mode extra gives 0, for which allowHomework sends nothing.
        mode = getIntent().getIntExtra(EXTRA_MODE, 0);
        playMode = getIntent().getStringExtra(EXTRA_PLAY_MODE);


        listView = (ListView) findViewById(R.id.lvShareUsers);
        studentLayout = (LinearLayout) findViewById(R.id.llShareStudentsList);
        from = new String[] {"friendId", "name"};
        to = new int[] {R.id.tvUserId, R.id.tvUserName};

        //получаем список друзей для вывода его на экран (из серверной таблицы)
        SQLExecutor sqlExecutor = new SQLExecutor();
        // The reply is ignored; the adapter below reads Data.friendsList, so the code relies on
        // that list being filled by the time get() returns.
        sqlExecutor.execute("32", Data.userId);
        try {
            sqlExecutor.get();
        } catch (ExecutionException | InterruptedException ex) {
            // On failure the adapter is still built from whatever Data.friendsList already holds.
            ex.printStackTrace();
        }
        //добавляем адаптер в ListView
        adapter = new AdapterShareLesson(this, Data.friendsList, R.layout.item_share_lesson, from, to);
        listView.setAdapter(adapter);
        listView.setDividerHeight(0);
        registerForContextMenu(listView);
        //запоминаем id и e-mail друга, которого выбрал учитель
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (Data.isAudioOn) Data.mpButton.start();
                TextView tvUserId = (TextView) view.findViewById(R.id.tvUserId);
                // The id comes from the row's text view and the e-mail from the list map at the
                // same position, so both rely on the adapter keeping the list's order.
                userId = tvUserId.getText().toString();
                userEmail = Data.friendsList.get(position).get("email");
            }
        });

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Asks the framework to run onPrepareOptionsMenu again.
        invalidateOptionsMenu();

        //удаляем прежнее сообщение о пустом списке
        if(studentLayout.findViewById(emptyTextId) != null){
            studentLayout.removeView(studentLayout.findViewById(emptyTextId));
        }
        //если список друзей пуст
        if(Data.friendsList.size() == 0){
            TextView tvEmptyFriendList = new TextView(this);
            tvEmptyFriendList.setText(getString(R.string.share_list_empty));
            // A fresh id lets this message be found again through emptyTextId and removed.
            emptyTextId = View.generateViewId();
            tvEmptyFriendList.setId(emptyTextId);
            tvEmptyFriendList.setGravity(Gravity.CENTER);
            tvEmptyFriendList.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            studentLayout.addView(tvEmptyFriendList);
        }
    }

    //================================================================================================================================

    public boolean onOptionsItemSelected(MenuItem item){
        if (Data.isAudioOn) Data.mpButton.start();
        //кнопка возврата на предыдущий экран
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    //--------------------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int visibility = Data.friendsList.size() == 0 && Data.isShowHints ? View.VISIBLE : View.GONE;
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.allow_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    //================================================================================================================================
    //выполняет делегирование задания
    public void allowHomework(MenuItem item) {
        if (Data.isAudioOn) Data.mpButton.start();
        //перестаховка - вдруг студент не выбран
        if(userId.equals("0")){
            Toast.makeText(this, getString(R.string.share_no_selected_student), Toast.LENGTH_SHORT).show();
            return;
        }
        // A missing mode sends nothing and leaves the screen open.
        if (mode == MODE_SHARE_LESSON) shareLesson();
        if (mode == MODE_SHARE_TOPIC) shareTopic();
        if (mode == MODE_COPY_TEST) copyTest();
    }

    public void goFriends(MenuItem item){
        Intent intent = new Intent(this, ActivityTeacherCabinet.class);
        // This screen isn't finished, so Back from the opened activity returns here.
        intent.putExtra("TAB", 3);
        startActivity(intent);
    }

    //================================================================================================================================

    public void copyTest(){
        String notificationToken;
        try {
            //копируем тест выбранному пользователю; сервер возвращает токен для уведомления
            SQLExecutor sqlExecutor = new SQLExecutor();
            // Arguments after the request selector: recipient e-mail, own user id, record id and a
            // localized suffix string.
            sqlExecutor.execute("147", userEmail, Data.userId, recordId, getString(R.string.copy_suffix));
            switch (sqlExecutor.get()){
                case "emailNotExists":
                    Toast.makeText(this, R.string.friends_user_not_found, Toast.LENGTH_LONG).show();
                    break;
                default:
                    Toast.makeText(this, R.string.toast_completed, Toast.LENGTH_LONG).show();
                    // A reply other than "emailNotExists" that is non-empty is used as the
                    // notification token; an empty reply still counts as done, with no
                    // notification.
                    if (!sqlExecutor.get().equals("")) {
                        notificationToken = sqlExecutor.get();
                        String title = getString(R.string.notification_new_test_access);
                        // Built by concatenation: teacher name, localized text, then the test name
                        // in double quotes.
                        String body = Data.notificationTeacherName + getString(R.string.notification_test_copy) + "\"" + Data.notificationTestName + "\"";
                        FcmNotificationsSender notificationsSender = new FcmNotificationsSender(notificationToken, title, body, this);
                        notificationsSender.sendNotifications();
                    }
            }
            // Closes the screen after any reply, "emailNotExists" included, unlike shareLesson,
            // which stays open on its error replies.
            finish();

        }catch (ExecutionException | InterruptedException e){
            e.printStackTrace();
        }
    }

    //================================================================================================================================
    //делимся всеми тестами темы (recordId) с выбранным пользователем
    private void shareTopic(){
        try {
            SQLExecutor sqlExecutor = new SQLExecutor();
            sqlExecutor.execute("7", userEmail, Data.userId, recordId, playMode);
            sqlExecutor.get();
            Toast.makeText(this, R.string.toast_completed, Toast.LENGTH_LONG).show();
            finish();
        }catch (ExecutionException | InterruptedException e){
            e.printStackTrace();
        }
    }

    //================================================================================================================================
    //делимся тестом с выбранным пользователем
    private void shareLesson(){
        String notificationToken;
        try {
            //открываем доступ к тесту; сервер возвращает токен для уведомления
            SQLExecutor sqlExecutor = new SQLExecutor();
            // The play mode from the intent is forwarded so the recipient runs the test in that
            // mode.
            sqlExecutor.execute("111", userEmail, Data.userId, recordId, playMode);
            String result = sqlExecutor.get();
            switch (result){
                case "emailNotExists":
                    Toast.makeText(this, R.string.friends_user_not_found, Toast.LENGTH_LONG).show();
                    break;
                // These two exact replies keep the screen open so another friend can be picked.
                case "testAlreadyShared":
                    Toast.makeText(this, R.string.share_lesson_already_shared, Toast.LENGTH_SHORT).show();
                    break;
                default:
                    //фиксация в логе сервиса FIREBASE
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getApplicationContext());
                    Bundle bundle = new Bundle();
                    bundle.putString("method", "share_test");
                    mFirebaseAnalytics.logEvent("share_test", bundle);

                    Toast.makeText(this, R.string.toast_completed, Toast.LENGTH_LONG).show();
                    // A non-empty reply doubles as the recipient's notification token.
                    if (!result.equals("")) {
                        //уведомляем о том, что стали доступны новые тесты
                        notificationToken = result;
                        String title = getString(R.string.notification_new_test_access);
                        String body = Data.notificationTeacherName + getString(R.string.notification_test_share) + "\"" + Data.notificationTestName + "\"";
                        FcmNotificationsSender notificationsSender = new FcmNotificationsSender(notificationToken, title, body, this);
                        notificationsSender.sendNotifications();
                    }
                    // Finishing happens only on success; the two error replies above leave the
                    // screen open.
                    finish();
            }

        }catch (ExecutionException | InterruptedException e){
            // On interruption or executor failure nothing is shown and the screen stays open.
            e.printStackTrace();
        }
    }
}
