/*
 * A service that refuses binding and stops itself when the user removes the app's task, printing a
 * line for each of these calls.
 */
package com.welneZo.android.playground;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ExitService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("bind call");
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        System.out.println("onTaskRemoved called ");
        super.onTaskRemoved(rootIntent);
        //stop service
        this.stopSelf();
    }
}
