/*
 * Runs a shared play session in Firebase Realtime Database. onCreate makes a session under a
 * random numeric id, writes the current user under sessionUsers/<id>/<userName>, then attaches one
 * listener to the session node and one to its user list. The user-list listener rebuilds the
 * shared Data.cooperateUserList, which the adapter shows, and the buttons write score, status and
 * name into the same user node. createSession also reads the session back once and starts
 * LoadTestTasks with its testId. sessionId must be set before addUser and before the listeners are
 * attached, because every path is built from its current value.
 */
package com.welneZo.android.playground;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedList;

public class ActivityCooperatePlay extends AppCompatActivity implements IStartActivity {

    public final static String COOPERATE_TEST_ID = "cooperate_test_id";

    /**
     * One generator shared by all instances, used only to draw session ids.
     */
    private static final SecureRandom SESSION_RANDOM = new SecureRandom();

    /**
     * Stays "0" only until createSession in onCreate replaces it.
     */
    String sessionId = "0";
    /**
     * Used as the key of the user node, and read from the text field only in addUser.
     */
    String userName = "";
    int userStatus = 0;
    String sessionStatus = "0";
    String testId;
    RecyclerView recyclerView;
    private DatabaseReference mDatabase;
    private ValueEventListener sessionListener, sessionUsersListener;

    User user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooperate_play);
        mDatabase = FirebaseDatabase.getInstance().getReference();
        recyclerView = (RecyclerView) findViewById(R.id.rvCooperateUsers);
        // Final because the user-list listener below captures it to refresh the list.
        final AdapterCooperatePlay adapterCooperatePlay = new AdapterCooperatePlay(this);
        recyclerView.setAdapter(adapterCooperatePlay);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        sessionListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                System.out.println("session change " + dataSnapshot.toString());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("loadPost:onCancelled " + databaseError.toException());
            }
        };

        sessionUsersListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Each user child becomes one map: its key goes in as "name", then each field is
                // added as a string. Because the fields are put after the key, a "name" field
                // written by updateUserName replaces the key-derived name. For example, a child
                // "ann" holding {status: 0, score: 300, name: "Anna"} gives {name: "Anna", status:
                // "0", score: "300"}.
                LinkedList<HashMap<String, String>> tempList = new LinkedList<>();
                for (DataSnapshot data : dataSnapshot.getChildren()) {
                    HashMap<String, String> tempMap = new HashMap<>();
                    tempMap.put("name", data.getKey());
                    for (DataSnapshot param : data.getChildren()) {
                        tempMap.put(param.getKey(), param.getValue().toString());
                    }
                    tempList.add(tempMap);
                }
                // The shared list is replaced as a whole before the adapter is told to redraw.
                Data.cooperateUserList = tempList;
                adapterCooperatePlay.notifyDataSetChanged();
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                System.out.println("loadPost:onCancelled " + databaseError.toException());
            }
        };

        createSession();
        addUser();

        mDatabase.child("sessions").child(sessionId).addValueEventListener(sessionListener);
        mDatabase.child("sessionUsers").child(sessionId).addValueEventListener(sessionUsersListener);
    }

    public void addUser (View view) {
        addUser();
    }
    /**
     * A fresh User with status 0 and score 0 is written, which replaces any node already stored
     * under the same name.
     */
    public void addUser () {
        EditText usernameEditText = (EditText) findViewById(R.id.etUsername);
        userName = usernameEditText.getText().toString();
        user = new User();
        mDatabase.child("sessionUsers").child(sessionId).child(userName).setValue(user);
    }

    /**
     * A new session from the button: the listeners and the user node move to it.
     */
    public void createSession (View view) {
        // The listeners are removed while sessionId still holds the old id, because removal needs
        // the same path they were added on.
        mDatabase.child("sessions").child(sessionId).removeEventListener(sessionListener);
        mDatabase.child("sessionUsers").child(sessionId).removeEventListener(sessionUsersListener);
        createSession();
        addUser();
        mDatabase.child("sessions").child(sessionId).addValueEventListener(sessionListener);
        mDatabase.child("sessionUsers").child(sessionId).addValueEventListener(sessionUsersListener);
    }

    public void updateUserScore (View view) {
        // The local copy is the source of the score: 0 becomes 300, then 600. After addUser
        // creates a new User, the count starts again from 0.
        user.score += 300;
        mDatabase.child("sessionUsers").child(sessionId).child(userName).child("score").setValue(user.score);
    }

    public void updateUserStatus (View view) {
        // Written as the string "1", while User writes an int. The user-list listener converts
        // both forms with toString, so setGameReady can compare them as strings.
        mDatabase.child("sessionUsers").child(sessionId).child(userName).child("status").setValue("1");
    }

    public void updateUserName (View view) {
        EditText userNameTextView = (EditText) findViewById(R.id.etUsername);
        mDatabase.child("sessionUsers").child(sessionId).child(userName).child("name").setValue(userNameTextView.getText().toString());
    }

    public void createSession() {
        // Reassigning sessionId does not move the listeners; onCreate and the button attach them
        // to the new id afterwards.
        sessionId = "" + SESSION_RANDOM.nextInt(1000000);
        mDatabase.child("sessions").child(sessionId).child("status").setValue("0");
        // Every new session gets the same testId, 4166.
        mDatabase.child("sessions").child(sessionId).child("testId").setValue("4166");
        // The read runs after the two writes. Any child other than "status" is taken as the testId
        // and starts loading that test's tasks.
        mDatabase.child("sessions").child(sessionId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                for (DataSnapshot tempData : dataSnapshot.getChildren()) {
                    if (tempData.getKey().equals("status")) {
                        System.out.println("status = " + tempData.getValue().toString());
                    } else {
                        testId = tempData.getValue().toString();
                        System.out.println("testId = " + testId);
                        new LoadTestTasks(ActivityCooperatePlay.this, ActivityCooperatePlay.this).execute("55", testId);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    public void setGameReady (View view) {
        // The session status is written before the readiness check, so it stays "1" even when the
        // toast is shown and the method returns early.
        sessionStatus = "1";
        mDatabase.child("sessions").child(sessionId).child("status").setValue(sessionStatus);
        for (HashMap<String, String> tempMap : Data.cooperateUserList) {
            // A user map without a "status" entry is not counted as waiting.
            if ("0".equals(tempMap.get("status"))) {
                Toast.makeText(this, "not all users ready to play", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent intent = new Intent(ActivityCooperatePlay.this, ActivityPlayLesson_v2.class);
        // testId is set only by the one-time read in createSession, so it is null if that read has
        // not arrived yet.
        intent.putExtra("recordId", testId);
        intent.putExtra("status", Constants.LESSON_STATUS_NOT_STARTED);
        // Mode 2 is training, the mode of every cooperative play.
        intent.putExtra("mode", ActivityPlayLesson_v2.MODE_TEST);
        startActivityForResult(intent, 2);
    }

    @Override
    public void start(String lessonRecordId) {
        // Marks the user ready both locally and in the database.
        user.status = 1;
        mDatabase.child("sessionUsers").child(sessionId).child(userName).child("status").setValue("1");
        System.out.println("loaded");
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a finished play (ActivityPlayLesson_v2 returns PLAY_FINISHED) is handled; other codes
        // fall through to the superclass.
        if (resultCode == ActivityPlayLesson_v2.PLAY_FINISHED) {
            //Test done, show result
            System.out.println("test done, show result");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Firebase writes the public fields of this class as the user node's "status" and "score"
     * children.
     */
    public static class User {

        public int status = 0;
        public int score = 0;

    }
}
