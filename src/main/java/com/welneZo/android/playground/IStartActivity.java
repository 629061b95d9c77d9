/*
 * Callback for opening a screen for the record with a given id.
 */
package com.welneZo.android.playground;

public interface IStartActivity {
    public void start(String id);
}
