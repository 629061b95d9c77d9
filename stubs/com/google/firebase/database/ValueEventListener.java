/*
 * Stand-in for ValueEventListener of the Firebase Realtime Database (firebase-database), written
 * for this project: receives the value of a location of the in-memory FirebaseDatabase stand-in on
 * the main thread.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;

public interface ValueEventListener {

    void onDataChange(@NonNull DataSnapshot snapshot);

    void onCancelled(@NonNull DatabaseError error);
}
