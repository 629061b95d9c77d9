/*
 * Stand-in for BackgroundMail of the gmail background library (com.creativityapps), written for
 * this project because that library is not served here. send() really sends the mail with
 * javax.mail (android-mail) on a background thread, from the given user to the given address, and
 * calls the success or fail callback on the main thread. It shows no progress dialog.
 * The SMTP server comes from the System properties mail.smtp.host (default smtp.gmail.com) and
 * mail.smtp.port (default 587), so runs can point it at a local server. STARTTLS is used only on
 * port 587; mail.smtp.auth is set when a username is given, and the username/password are then
 * used if the server offers authentication.
 */
package com.creativityapps.gmailbackgroundlibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

public class BackgroundMail {

    public interface OnSuccessCallback {
        void onSuccess();
    }

    public interface OnFailCallback {
        void onFail();
    }

    private BackgroundMail() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private String username;
        private String password;
        private String mailto;
        private String type = "text/plain";
        private String subject = "";
        private String body = "";
        private OnSuccessCallback onSuccessCallback;
        private OnFailCallback onFailCallback;

        private Builder() {
        }

        public Builder withUsername(String username) {
            this.username = username;
            return this;
        }

        public Builder withPassword(String password) {
            this.password = password;
            return this;
        }

        public Builder withMailto(String mailto) {
            this.mailto = mailto;
            return this;
        }

        public Builder withType(String type) {
            this.type = type;
            return this;
        }

        public Builder withSubject(String subject) {
            this.subject = subject;
            return this;
        }

        public Builder withBody(String body) {
            this.body = body;
            return this;
        }

        public Builder withOnSuccessCallback(OnSuccessCallback onSuccessCallback) {
            this.onSuccessCallback = onSuccessCallback;
            return this;
        }

        public Builder withOnFailCallback(OnFailCallback onFailCallback) {
            this.onFailCallback = onFailCallback;
            return this;
        }

        public void send() {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean sent;
                    try {
                        sendMail();
                        sent = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        sent = false;
                    }
                    final boolean success = sent;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (success && onSuccessCallback != null)
                                onSuccessCallback.onSuccess();
                            else if (!success && onFailCallback != null)
                                onFailCallback.onFail();
                        }
                    });
                }
            }, "BackgroundMail").start();
        }

        private void sendMail() throws Exception {
            String host = System.getProperty("mail.smtp.host", "smtp.gmail.com");
            String port = System.getProperty("mail.smtp.port", "587").trim();
            boolean hasUser = username != null && !username.isEmpty();

            Properties props = new Properties();
            props.put("mail.smtp.host", host);
            props.put("mail.smtp.port", port);
            props.put("mail.smtp.auth", String.valueOf(hasUser));
            if (port.equals("587"))
                props.put("mail.smtp.starttls.enable", "true");
            props.put("mail.smtp.connectiontimeout", "30000");
            props.put("mail.smtp.timeout", "30000");
            props.put("mail.smtp.writetimeout", "30000");

            Session session = Session.getInstance(props, new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });

            MimeMessage message = new MimeMessage(session);
            if (hasUser)
                message.setFrom(new InternetAddress(username));
            else
                message.setFrom();
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailto));
            message.setSubject(subject, "UTF-8");
            String subtype = type != null && type.startsWith("text/") ? type.substring(5) : "plain";
            message.setText(body, "UTF-8", subtype);
            Transport.send(message);
        }
    }
}
