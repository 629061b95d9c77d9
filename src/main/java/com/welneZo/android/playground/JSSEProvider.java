package com.welneZo.android.playground;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Security provider for javax.mail's SSL/TLS. It registers the TLS SSLContext and the X509 key and
 * trust manager factories under the classes of the platform's default implementations, looked
 * up at run time, so it works on Android and on the JVM alike.
 */
public final class JSSEProvider extends Provider {

    public JSSEProvider() {
        super("HarmonyJSSE", 1.0, "Harmony JSSE Provider");
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            putImplementation("SSLContext.TLS", sslContext.getProvider(), "SSLContext", "TLS");
            putImplementation("KeyManagerFactory.X509", keyManagerFactory.getProvider(), "KeyManagerFactory", keyManagerFactory.getAlgorithm());
            putImplementation("TrustManagerFactory.X509", trustManagerFactory.getProvider(), "TrustManagerFactory", trustManagerFactory.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    private void putImplementation(String key, Provider provider, String type, String algorithm) {
        put(key, provider.getService(type, algorithm).getClassName());
    }
}
