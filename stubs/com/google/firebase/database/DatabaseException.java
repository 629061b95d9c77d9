/*
 * Stand-in for DatabaseException of the Firebase Realtime Database (firebase-database), written for
 * this project: thrown by the in-memory stand-in for an invalid key or a value it cannot store, and
 * made by DatabaseError.toException().
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }
}
