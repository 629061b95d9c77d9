/*
 * Tests password recovery and AuthorizeEmailSender against a GreenMail SMTP server that each test
 * starts in its own class loader. Server classes are not visible to the test's code, so they are
 * reached through reflection with the loader and the call helper. startSmtp registers the two
 * sending accounts and points mail.smtp.host and port at the server; stopSmtp clears both
 * properties and stops it. received reads back the recipient, subject and body of delivered mail.
 * forgetDefaultSession resets javax.mail's default session after the unreachable-server test.
 */
package com.welneZo.android.playground;

import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import java.lang.reflect.Field;
import javax.mail.Session;

/**
 * ActivityPasswordRecovery and AuthorizeEmailSender (started by nothing in the app) against a local GreenMail SMTP server.
 * GreenMail runs on its own copy of javax.mail: it takes javax.mail's process-wide default session without an
 * authenticator, which AuthorizeEmailSender takes with one, and one javax.mail lets only one of them have it.
 */
@RunWith(RobolectricTestRunner.class)
public class MailTest extends TestSupport {

    /**
     * The loader holds the GreenMail, javax.mail, activation and slf4j jars, with only the
     * platform loader as its parent, so none of its classes come from the test's class path.
     */
    private ClassLoader mailServer;
    private Object smtp;

    @Before
    public void startSmtp() throws Exception {
        // Each jar is located through a class file that it contains.
        mailServer = new URLClassLoader(new URL[]{jarOf("com/icegreen/greenmail/util/GreenMail.class"),
                jarOf("javax/mail/Session.class"), jarOf("javax/activation/DataHandler.class"),
                jarOf("org/slf4j/Logger.class")}, ClassLoader.getPlatformClassLoader());
        Class<?> setup = mailServer.loadClass("com.icegreen.greenmail.util.ServerSetup");
        smtp = mailServer.loadClass("com.icegreen.greenmail.util.GreenMail").getConstructor(setup)
                .newInstance(setup.getConstructor(int.class, String.class, String.class).newInstance(0, "127.0.0.1", "smtp"));
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(mailServer); // inherited by the server's threads
        try {
            // The finally block restores the old loader even when start fails, so the test thread
            // does not keep the server's loader.
            call(smtp, "start");
        } finally {
            Thread.currentThread().setContextClassLoader(context);
        }
        // Accounts the senders authenticate as, registered so the server accepts their logins.
        call(smtp, "setUser", "recovery.sender@mail.example", "YOUR_MAIL_PASSWORD");
        call(smtp, "setUser", "mailer@sender.example", "YOUR_PASSWORD");
        System.setProperty("mail.smtp.host", "127.0.0.1");
        // The port the server actually bound, read back because port 0 was requested.
        System.setProperty("mail.smtp.port", String.valueOf(call(call(smtp, "getSmtp"), "getPort")));
    }

    @After
    public void stopSmtp() throws Exception {
        System.clearProperty("mail.smtp.host");
        System.clearProperty("mail.smtp.port");
        call(smtp, "stop");
    }

    /**
     * Turns a resource URL such as jar:file:/lib/x.jar!/a/B.class into file:/lib/x.jar; a resource
     * that is not inside a jar makes indexOf return -1, and substring throws.
     */
    private static URL jarOf(String resource) throws Exception {
        String url = MailTest.class.getClassLoader().getResource(resource).toString(); // jar:file:…!/resource
        return new URL(url.substring("jar:".length(), url.indexOf("!/")));
    }

    /**
     * Invokes the first public method with this name and argument count; among overloads with the
     * same count, the order of getMethods decides which runs. Exceptions thrown by the method
     * arrive wrapped in InvocationTargetException.
     */
    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length)
                return method.invoke(target, args);
        throw new NoSuchMethodException(name);
    }

    /** recipient, subject and body of the n-th mail the server received */
    private String[] received(int n) throws Exception {
        // Mail index n in the order the server received it; fewer mails throw
        // ArrayIndexOutOfBoundsException.
        Object mail = ((Object[]) call(smtp, "getReceivedMessages"))[n];
        // getBody is looked up with the javax.mail.Part of the server's loader, since only that
        // type matches the method's parameter.
        Object body = mailServer.loadClass("com.icegreen.greenmail.util.GreenMailUtil")
                .getMethod("getBody", mailServer.loadClass("javax.mail.Part")).invoke(null, mail);
        return new String[]{((Object[]) call(mail, "getAllRecipients"))[0].toString(), (String) call(mail, "getSubject"), (String) body};
    }

    @Test
    public void passwordRecoveryByMailedCode() throws Exception {
        String email = newUser("mailed", "oldpass1");
        ActivityPasswordRecovery activity = Robolectric.buildActivity(ActivityPasswordRecovery.class).setup().get();
        ((EditText) activity.findViewById(R.id.etRecoveryEmail)).setText(email);
        activity.findViewById(R.id.btSendEmail).performClick();
        // The confirmation dialog is expected once the mail is on its way; waitFor polls until it
        // exists.
        waitFor(() -> dialog() != null && dialog().findViewById(R.id.etConfirmCode) != null);

        String[] mail = received(0);
        assertEquals(email, mail[0]);
        // The code is the last space-separated word of the subject; for example, "Code 123456"
        // gives "123456".
        String code = mail[1].substring(mail[1].lastIndexOf(' ') + 1);

        ((EditText) dialog().findViewById(R.id.etConfirmCode)).setText(code + "9");
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.toast_registr_wrong_code), ShadowToast.getTextOfLatestToast());
        ((EditText) dialog().findViewById(R.id.etConfirmCode)).setText(code);
        press(AlertDialog.BUTTON_POSITIVE);
        ((EditText) dialog().findViewById(R.id.etRecPass1)).setText("mailed22");
        ((EditText) dialog().findViewById(R.id.etRecPass2)).setText("mailed22");
        press(AlertDialog.BUTTON_POSITIVE);

        // On success the screen finishes with RESULT_CODE_PASS_RECOVERY_OK and returns the e-mail
        // as "login", and the new password is saved exactly as typed.
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(ActivityAuthorization.RESULT_CODE_PASS_RECOVERY_OK, shadowOf(activity).getResultCode());
        assertEquals(email, result.getStringExtra("login"));
        assertEquals("mailed22", query("SELECT password FROM users WHERE email = '" + email + "'"));
    }

    @Test
    public void authorizeEmailSenderDeliversMail() throws Exception {
        AuthorizeEmailSender sender = new AuthorizeEmailSender();
        sender.execute("someone@test.example", "Code", "Your code: 123456");
        // get blocks until the background send ends; "ok" means the server accepted the mail.
        assertEquals("ok", sender.get());

        assertArrayEquals(new String[]{"someone@test.example", "Code", "Your code: 123456"}, received(0));
    }

    @Test
    public void authorizeEmailSenderReportsAnUnreachableServer() throws Exception {
        // The server is stopped before sending, so the connection fails and the sender must report
        // "fail".
        call(smtp, "stop");
        AuthorizeEmailSender sender = new AuthorizeEmailSender();
        sender.execute("someone@test.example", "Code", "Your code: 123456");
        try {
            assertEquals("fail", sender.get());
        } finally {
            // Runs in finally, so the default session is reset even when the assertion fails.
            forgetDefaultSession();
        }
    }

    /** The sender's process-wide mail session keeps the port of its first server; the next test starts another. */
    private static void forgetDefaultSession() throws Exception {
        // Clears javax.mail's static default session through reflection, so the next
        // getDefaultInstance builds one with the next test's port.
        Field session = Session.class.getDeclaredField("defaultSession");
        session.setAccessible(true);
        session.set(null, null);
    }
}
