/*
 * Stand-in for ChildEventListener of the Firebase Realtime Database (firebase-database), written
 * for this project. The app only declares a field of this type and never registers one, so the
 * in-memory FirebaseDatabase stand-in has no addChildEventListener and raises no child events.
 */
package com.google.firebase.database;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface ChildEventListener {

    void onChildAdded(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildChanged(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onChildRemoved(@NonNull DataSnapshot snapshot);

    void onChildMoved(@NonNull DataSnapshot snapshot, @Nullable String previousChildName);

    void onCancelled(@NonNull DatabaseError error);
}
