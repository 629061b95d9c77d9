/*
 * Stand-in for DatabaseError of the Firebase Realtime Database (firebase-database), written for
 * this project. The in-memory FirebaseDatabase stand-in has no rules and no network, so it never
 * cancels a listener; the class exists for the listeners' onCancelled signature.
 */
package com.google.firebase.database;

public class DatabaseError {

    private final String message;

    DatabaseError(String message) {
        this.message = message;
    }

    public DatabaseException toException() {
        return new DatabaseException("Firebase Database error: " + message);
    }

    @Override
    public String toString() {
        return "DatabaseError: " + message;
    }
}
