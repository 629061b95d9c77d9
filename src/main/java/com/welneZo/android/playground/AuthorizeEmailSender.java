/*
 * Sends one plain-text message over SMTP with authentication and STARTTLS on the AsyncTask
 * background thread. The host and port come from system properties, falling back to smtp.gmail.com
 * and 587. It builds a session, composes a UTF-8 message from the fixed sender address to the
 * single recipient, connects, and sends. The task's result is "ok" on success or "fail" when
 * sending throws a messaging exception.
 */
package com.welneZo.android.playground;

import android.os.AsyncTask;

import java.security.Security;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail over SMTP off the UI thread. Expects params as recipient, subject,
 * body; returns "fail" when the mail could not be sent.
 */
public class AuthorizeEmailSender extends AsyncTask<String, Void, String> {

    static {
        // Runs once when the class is first loaded, so the provider is registered before any task
        // instance sends.
        Security.addProvider(new JSSEProvider());
    }

    @Override
    protected String doInBackground(String... strings) {
        // The parameters are positional, and fewer than three throws
        // ArrayIndexOutOfBoundsException, which the catches below do not cover.
        String emailAddress = strings[0], subject = strings[1], body = strings[2];
        String host_ = System.getProperty("mail.smtp.host", "smtp.gmail.com");
        String mailer = "mailer@sender.example";
        Properties properties = new Properties();

        properties.setProperty("mail.transport.protocol", "smtp");
        properties.setProperty("mail.smtp.host", host_);

        properties.put("mail.smtp.auth", "true");
        properties.put("mail.smtp.port", System.getProperty("mail.smtp.port", "587"));
        properties.put("mail.smtp.starttls.enable", "true");

        // getDefaultInstance returns the process-wide default session, and JavaMail keeps the
        // properties from its first creation, so a later task with different host or port
        // properties can get the earlier session.
        Session session = Session.getDefaultInstance(properties, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication("mailer@sender.example", "YOUR_PASSWORD");
            }
        });

        try {

            Transport transport = session.getTransport("smtp");
            InternetAddress addressFrom = new InternetAddress(mailer);

            MimeMessage message = new MimeMessage(session);
            message.setSender(addressFrom);
            message.setFrom(addressFrom);
            message.setSubject(subject);
            message.setText(body, "UTF-8");
            message.addRecipient(Message.RecipientType.TO, new InternetAddress(emailAddress));
            transport.connect(host_, mailer, "YOUR_PASSWORD");

            transport.sendMessage(message, message.getAllRecipients());
        } catch (SendFailedException e) {
            e.printStackTrace();
            return "fail";
        } catch (MessagingException e) {
            e.printStackTrace();
            return "fail";
        }

        return "ok";
    }
}
