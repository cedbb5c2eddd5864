/*
 * Builds a TLS socket factory for the Apache HTTP client whose sockets come from its own
 * SSLContext, set up with one custom trust manager. For server chains that manager first rejects
 * any certificate outside its validity window, then hands the chain to the platform's default
 * trust manager; client chains get only the date check. Both createSocket overrides draw from that
 * context, so the constructor must finish initialising it before any socket is made.
 */
package com.lorvavo.flashcards.https;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustSSLSocketFactory extends SSLSocketFactory {

    /**
     * Initialised before the constructor body runs; SSLContext.getInstance can throw
     * NoSuchAlgorithmException, which the constructor declares, so this field initialiser is
     * allowed to throw it.
     */
    SSLContext sslContext = SSLContext.getInstance ("TLS");

    public TrustSSLSocketFactory (KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException,
            UnrecoverableKeyException, UnsupportedEncodingException, CertificateException {
        super (truststore);

        // The system's trusted certificates decide whether a server's chain is valid.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The cast picks the KeyStore overload of init, and passing null makes the factory use the
        // platform's default trusted certificates.
        trustManagerFactory.init((KeyStore) null);
        // Takes the first manager and assumes it is an X509TrustManager; any other type would
        // throw ClassCastException here.
        final X509TrustManager systemTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        X509TrustManager tm = new X509TrustManager () {
            public void checkClientTrusted (X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {

                // Missing arguments raise IllegalArgumentException rather than
                // CertificateException, so callers see a different exception type for them.
                if (chain ==null || chain.length == 0) throw new IllegalArgumentException("Null or zero-length certificate chain.");
                if (authType == null || authType.length() == 0) throw new IllegalArgumentException("Null or zero-length authentication type.");

                Date today = Calendar.getInstance().getTime();
                // Every certificate in the chain must be valid at this moment: one whose notAfter
                // is earlier than now, or whose notBefore is later than now, fails the whole
                // chain.
                for (X509Certificate cert : chain)
                {
                    // Make sure that it hasn't expired.
                    if(cert.getNotAfter().before(today) || cert.getNotBefore().after(today)) throw new java.security.cert.CertificateException("Wrong certificate time.");
                }
            }

            public void checkServerTrusted (X509Certificate[] chain, String authType) throws java.security.cert.CertificateException {
                if (chain ==null || chain.length == 0) throw new IllegalArgumentException("Null or zero-length certificate chain.");
                if (authType == null || authType.length() == 0) throw new IllegalArgumentException("Null or zero-length authentication type.");

                Date today = Calendar.getInstance().getTime();
                for (X509Certificate cert : chain)
                {
                    // Make sure that it hasn't expired.
                    if(cert.getNotAfter().before(today) || cert.getNotBefore().after(today)) throw new java.security.cert.CertificateException("Wrong certificate time.");
                }
                // Runs only after every date check has passed, so a server chain must also
                // validate against the system's trusted roots.
                systemTrustManager.checkServerTrusted(chain, authType);
            }

            public X509Certificate[] getAcceptedIssuers () {
                return systemTrustManager.getAcceptedIssuers();
            }
        };

        // The nulls leave key managers and the random source to the installed provider's defaults,
        // while tm alone judges the peer's certificates.
        sslContext.init (null, new TrustManager[] { tm }, null);
    }

    @Override
    public Socket createSocket (Socket socket , String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket, such as a proxy tunnel; autoClose decides whether
        // closing the TLS layer also closes that socket.
        return sslContext.getSocketFactory ().createSocket (socket , host, port, autoClose);
    }

    @Override
    public Socket createSocket () throws IOException {
        // Returns an unconnected TLS socket from the same context; the caller connects it later.
        return sslContext.getSocketFactory ().createSocket ();
    }
}
