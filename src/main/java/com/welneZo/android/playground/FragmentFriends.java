/*
 * Shows the user's friends in a swipeable list and lets the user add, invite or remove friends.
 * onCreateView binds a RecyclerView to AdapterRecycleFriends over the shared Data.friendsList,
 * turns on swipe handling, wires a button that opens the invite dialog, and handles any pending
 * invite link in Data.addFriendLink. Adding by email or link, deleting and refreshing each start
 * an SQLExecutor request and wait on get() before the adapter is told to update. Pull-to-refresh
 * queries the database directly on a background thread, replaces Data.friendsList and
 * Data.friendsImages, and posts the adapter update back to the main thread.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.dynamiclinks.DynamicLink;
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks;
import com.mysql.jdbc.exceptions.jdbc4.CommunicationsException;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Implements OnRefreshListener so that the SwipeRefreshLayout calls onRefresh when the user pulls
 * the list down.
 */
public class FragmentFriends extends Fragment implements SwipeRefreshLayout.OnRefreshListener
{
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView recyclerView;
    AdapterRecycleFriends recyclerAdapter;
    FloatingActionButton fab;
    ItemTouchHelper touchHelper;
    /**
     * True means the invite dialog's OK button shares a link, and false means it submits the typed
     * email. It is a field because the anonymous radio and button listeners in addFriend must
     * change it, and captured locals cannot be reassigned in Java. It keeps its value between
     * openings of the dialog.
     */
    boolean isSetLink = true;
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.activity_friends_v3, container, false);
        //объект для отображения списка
        recyclerView = view.findViewById(R.id.rvFriends);
        //экземпляр SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swiperefresh);
        //присваиваем слушателя
        mSwipeRefreshLayout.setOnRefreshListener(this);
        //адаптер для формирования списка по макету item_friends_v2.xml
        recyclerAdapter = new AdapterRecycleFriends(this, getContext(), R.layout.item_friends_v2, Data.friendsList);
        //присваиваем адаптер списку из макета
        recyclerView.setAdapter(recyclerAdapter);
        //менеджер разметки списка
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        //записываем данные по класу
        Data.activContext = getContext();
        //свайп включён, перетаскивание выключено
        final ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(recyclerAdapter);
        ((SimpleItemTouchHelperCallback) callback).setSwipeEnabled(true);
        ((SimpleItemTouchHelperCallback) callback).setDragEnabled(false);

        // ItemTouchHelper turns swipe gestures on rows into calls on the callback, which was built
        // around the same adapter the list shows.
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        fab = view.findViewById(R.id.fabAddFriend);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                addFriend();
            }
        });
        //запускам добавление друга по ссылке если она есть
        if(Data.addFriendLink != null) {
            // addFriendByLink clears Data.addFriendLink on every path, so a given link is handled
            // once even if the view is created again.
            addFriendByLink();
        }
        return view;
    }
    /**
     * Runs SQLExecutor with code "32" and the user's id, and blocks on get() so the adapter update
     * happens only after the request has finished. If get() is interrupted or the task fails, the
     * stack trace is printed and the adapter is not updated.
     */
    public void refreshFriendsList() {
        try {
            SQLExecutor ex = new SQLExecutor();
            ex.execute("32", Data.userId);
            ex.get();
            recyclerAdapter.updateData();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }
    /**
     * Data.isShowConfirmation decides whether the user must confirm in a dialog first or the
     * friend is removed at once.
     */
    public void delete(final String userId) {
        if(Data.isShowConfirmation) {
            deleteConfirmation(userId);
        } else {
            deleteFriend(userId);
        }
    }
    /**
     * The list refresh comes after the try block, so it runs even when the delete request threw.
     */
    private void deleteFriend(final String userId) {
        try {
            SQLExecutor ex = new SQLExecutor();
            ex.execute("34", userId);
            ex.get();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        refreshFriendsList();
    }
    /**
     * The friend is removed only from the OK button. Cancel just dismisses the dialog. userId is
     * final so that the anonymous listener can capture it.
     */
    public void deleteConfirmation(final String userId) {
        AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
        ad.setMessage(R.string.delete_confirmation);
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1)
            {
                deleteFriend(userId);
            }
        });
        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1)
            {
                dialog.cancel();
            }
        });
        ad.create().show();
    }
    /**
     * Logs a send_invite analytics event, builds an invite dynamic link, and passes a plain-text
     * ACTION_SEND intent holding the invite message and the link to startActivity.
     */
    private void sendLink()
    {
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        Bundle param = new Bundle();
        param.putString(FirebaseAnalytics.Param.METHOD, "send_invite");
        mFirebaseAnalytics.logEvent("send_invite", param);
        // The user's id is the last path segment of the deep link, which is the segment that
        // addFriendByLink later reads back as the friend id.
        Uri uri = FirebaseDynamicLinks.getInstance().createDynamicLink()
                .setLink(Uri.parse("https://invites.example/?link=https://app.example&apn=com.welneZo.android.playground/" + Data.userId))
                .setDomainUriPrefix("https://invites.example")
                .setAndroidParameters(
                        new DynamicLink.AndroidParameters.Builder().build())
                .buildDynamicLink().getUri();
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        String text = getString(R.string.invite_friend_link) + "\n" + uri.toString();
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(sendIntent);
    }
    /**
     * The friend id is whatever follows the last '/'. For example, ".../playground/17" gives "17".
     * Because String.split drops trailing empty strings, "a/b/" gives "b". A link with no '/' is
     * used whole as the id.
     */
    public void addFriendByLink() {
        String [] link = Data.addFriendLink.split("/");
        final String friendId = link[link.length-1];
        // A link carrying the user's own id only shows a toast, and no request is sent.
        if(Data.userId.equals(friendId)) {
            Toast.makeText(getContext(), R.string.toast_friends_add_yourself, Toast.LENGTH_LONG).show();
        } else {
            try {
                SQLExecutor ex = new SQLExecutor();
                ex.execute("144", Data.userId, friendId);
                // The returned string is only shown as a prefix of the toast. Whether the friend
                // already existed is read from the shared flag Data.isRecordByLinkExists, so that
                // flag must be checked only after get() returns.
                String result = ex.get();//isRecordByLinkExists
                if(Data.isRecordByLinkExists) {//запись существует
                    Toast.makeText(getContext(), result + getString(R.string.toast_friend_exists), Toast.LENGTH_LONG).show();
                } else {//записи не было и добавляется
                    // The list is refreshed only when a new record was added. For an existing
                    // friend only the toast is shown.
                    refreshFriendsList();
                    Toast.makeText(getContext(), result + getString(R.string.toast_friend_added), Toast.LENGTH_LONG).show();
                    FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                    Bundle param = new Bundle();
                    param.putString(FirebaseAnalytics.Param.METHOD, "add_friend");
                    mFirebaseAnalytics.logEvent("add_friend", param);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Cleared on every path, including the self-link case and exceptions, so the same link is
        // never handled twice.
        Data.addFriendLink = null;
    }
    /**
     * Opens the invite dialog. A radio group switches between link mode and email mode, and OK
     * acts on whichever mode isSetLink holds at that moment.
     */
    public void addFriend() {
        if (Data.isAudioOn) Data.mpButton.start();
        AlertDialog.Builder ad = new AlertDialog.Builder(getContext());
        final View settingsView = View.inflate(getContext(), R.layout.dialog_invite_friend, null);
        ad.setView(settingsView);
        // Captured by every listener below so that the keyboard opens when email mode is picked
        // and closes for link mode, OK and Cancel.
        final InputMethodManager imm  = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final EditText email = settingsView.findViewById(R.id.etFriendEmail);
        RadioGroup rgInviteFriend = settingsView.findViewById(R.id.rgInvite);
        rgInviteFriend.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
        {
            public void onCheckedChanged(RadioGroup group, int checkedId)
            {
                if (Data.isAudioOn) Data.mpButton.start();
                // Ids other than the two radio buttons are ignored, leaving visibility and
                // isSetLink unchanged.
                switch (checkedId)
                {
                    case R.id.rbLink:
                        email.setVisibility(View.GONE);
                        isSetLink = true;
                        imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                        break;
                    case R.id.rbEmail:
                        email.setVisibility(View.VISIBLE);
                        email.requestFocus();
                        isSetLink = false;
                        imm.showSoftInput(email, 0);
                        break;
                }
            }
        });
        ad.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1)
            {
                // In link mode nothing is sent to the database. The user only shares a link built
                // from their own id.
                if(isSetLink) {
                    if (Data.isAudioOn) Data.mpButton.start();
                    sendLink();
                } else {
                    if (Data.isAudioOn) Data.mpButton.start();
                    try {
                        SQLExecutor ex = new SQLExecutor();
                        // The typed email is sent as it is, with no trimming or format check, and
                        // get() blocks until the request returns its result string.
                        ex.execute("33",
                                email.getText().toString(),
                                Data.userId);
                        String result = ex.get();
                        // Two marker strings give error toasts. Any other result counts as
                        // success, which logs add_friend and shows the sent toast. A non-empty
                        // result is then passed as FcmNotificationsSender's first argument. An
                        // empty result still counts as success but sends no notification.
                        switch (result)
                        {
                            case "friendAlreadyExist":
                                Toast.makeText(getContext(), R.string.friend_already_exists, Toast.LENGTH_SHORT).show();
                                break;
                            case "emailNotExists":
                                Toast.makeText(getContext(), R.string.friends_user_not_found, Toast.LENGTH_LONG).show();
                                break;
                            default:
                                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                                Bundle param = new Bundle();
                                param.putString(FirebaseAnalytics.Param.METHOD, "add_friend");
                                mFirebaseAnalytics.logEvent("add_friend", param);
                                Toast.makeText(getContext(), R.string.toast_invite_sended, Toast.LENGTH_LONG).show();
                                if(!result.equals("")) {
                                    FcmNotificationsSender notificationsSender = new FcmNotificationsSender(result,
                                            getContext().getString(R.string.notification_new_friend_request),
                                            Data.notificationTeacherName + getContext().getString(R.string.notification_message_friend_request),
                                            getContext());
                                    notificationsSender.sendNotifications();
                                }
                                break;
                        }
                    } catch (ExecutionException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after both modes and after caught exceptions, so the keyboard is closed and
                // the list reloaded whatever the outcome.
                imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
                refreshFriendsList();//обновление списка друзей
            }
        });
        ad.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int arg1)
            {
                if (Data.isAudioOn) Data.mpButton.start();
                dialog.cancel();
                imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
            }

        });
        AlertDialog alert = ad.create();
        alert.show();
    }
    /**
     * Called by SwipeRefreshLayout while its spinner is showing. The spinner is stopped only by
     * the Runnable posted at the end.
     */
    @Override
    public void onRefresh()
    {
        // A new single-thread executor is created on each call, because Android rejects network
        // access such as JDBC on the main thread.
        Executor e = Executors.newSingleThreadExecutor();
        // Handler on the main looper, used to get back onto the UI thread after the query.
        final Handler handler = new Handler(Looper.getMainLooper());
        e.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedList<TreeMap<String, String>> listFriends = new LinkedList<>();
                    LinkedList<InputStream> listStream = new LinkedList<>();
                    // Each row of the stored procedure becomes a TreeMap with six string keys.
                    // Each row's image stream is added to listStream at the same index, so
                    // friendsList.get(i) and friendsImages.get(i) describe the same friend.
                    String sqlRequest = "CALL getFriends3(?);";
                    PreparedStatement ps = Data.connection.prepareStatement(sqlRequest);
                    ps.setString(1, Data.userId);
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        TreeMap<String, String> tempTreeFriends = new TreeMap<String, String>();
                        tempTreeFriends.put("id", rs.getString("id"));
                        tempTreeFriends.put("friendId", rs.getString("friendId"));
                        tempTreeFriends.put("name", rs.getString("name"));
                        tempTreeFriends.put("inviter", rs.getString("inviter"));
                        tempTreeFriends.put("status", rs.getString("status"));
                        tempTreeFriends.put("email", rs.getString("email"));
                        //получим картинку
                        Blob blob = rs.getBlob("image");
                        //Добавим в array friends
                        listFriends.add(tempTreeFriends);
                        // JDBC Blob positions start at 1, so starting at 1 with length
                        // blob.length() covers the whole image.
                        InputStream is = blob.getBinaryStream(1L, blob.length());
                        listStream.add(is);
                    }
                    // The shared lists are replaced only after every row has been read. If an
                    // exception is thrown, they keep their old contents.
                    ps.close();
                    Data.friendsList = listFriends;
                    Data.friendsImages = listStream;
                }catch (com.mysql.jdbc.exceptions.jdbc4.CommunicationsException cE) {
                    //соединение потеряно: переподключаемся и повторяем запрос
                    try {
                        // After a communications failure, the connection and statement are
                        // reopened and onRefresh starts a fresh task. This task still goes on to
                        // the UI post below, so the spinner stops before the retried query
                        // finishes.
                        Data.connection = DriverManager.getConnection(Data.urlConnection, "DB_USER", "DB_PASSWORD");
                        Data.statement = Data.connection.createStatement();
                        onRefresh();
                    } catch (SQLException esq) {
                        esq.printStackTrace();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // Update the UI.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread whether the query succeeded or an exception was
                        // caught, so the adapter is updated and the spinner is cleared in both
                        // cases.
                        recyclerAdapter.updateData();
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
}
