/*
 * Wraps a title and body in a notification object addressed to one device token, posts it with the
 * server key header, and logs the HTTP status and reply body. The constructor only stores its
 * arguments, and all the work happens in sendNotifications. Each call to sendNotifications starts
 * a new thread and sends a new request, so calling it twice sends two notifications. Errors never
 * reach the caller and appear only in the log.
 */
package com.welneZo.android.playground;

import android.content.Context;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sends one push notification to a device token through the FCM legacy HTTP endpoint, authorized
 * with Data.fcmServerKey. The request runs on its own thread; the result is only logged.
 * The endpoint can be changed with the system property "fcm.url".
 */
public class FcmNotificationsSender {

    static final String TAG = "FcmNotificationsSender";
    static final String FCM_URL = "https://fcm.googleapis.com/fcm/send";

    String userFcmToken;
    String title;
    String body;
    Context mContext;

    public FcmNotificationsSender(String userFcmToken, String title, String body, Context mContext) {
        this.userFcmToken = userFcmToken;
        this.title = title;
        this.body = body;
        this.mContext = mContext;
    }

    public void sendNotifications() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can disconnect it even when
                // building the JSON or writing fails; it stays null if the failure comes before
                // openConnection.
                HttpURLConnection connection = null;
                try {
                    JSONObject notification = new JSONObject();
                    notification.put("title", title);
                    notification.put("body", body);
                    // The resulting body has the shape {"to": token, "notification": {"title":
                    // ..., "body": ...}}.
                    JSONObject message = new JSONObject();
                    message.put("to", userFcmToken);
                    message.put("notification", notification);

                    connection = (HttpURLConnection) new URL(System.getProperty("fcm.url", FCM_URL)).openConnection();
                    connection.setRequestMethod("POST");
                    // Must be set before getOutputStream, which otherwise refuses to give a stream
                    // for the request body.
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Authorization", "key=" + Data.fcmServerKey);
                    connection.setRequestProperty("Content-Type", "application/json");

                    OutputStream outputStream = connection.getOutputStream();
                    // Encoded as UTF-8 explicitly, so non-ASCII titles and bodies do not depend on
                    // the platform's default charset.
                    outputStream.write(message.toString().getBytes(StandardCharsets.UTF_8));
                    outputStream.close();

                    int code = connection.getResponseCode();
                    // For status 400 and above the reply body is on the error stream, and
                    // getInputStream would throw instead; getErrorStream can return null when
                    // there is no body, hence the check below.
                    InputStream inputStream = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream response = new ByteArrayOutputStream();
                    if (inputStream != null) {
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = inputStream.read(buffer)) != -1) {
                            response.write(buffer, 0, length);
                        }
                        inputStream.close();
                    }
                    Log.d(TAG, "response " + code + ": " + response.toString("UTF-8"));
                } catch (IOException | JSONException e) {
                    // The exception stays inside the thread: the caller of sendNotifications
                    // learns nothing of the failure.
                    Log.e(TAG, "sending failed", e);
                } finally {
                    // Runs on success and on failure alike, so no connection is left open.
                    if (connection != null) connection.disconnect();
                }
            }
        }).start();
    }
}
