/*
 * Builds an Apache HttpClient set to HTTP/1.1, UTF-8 content and the given user agent. Its scheme
 * registry sends http to a plain socket factory on port 80 and https to TrustSSLSocketFactory on
 * 443.
 */
package com.lorvavo.flashcards.https;

import android.util.Log;

import java.security.KeyStore;

import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * Makes the HTTP client of the sharing requests: https through TrustSSLSocketFactory, with the
 * given user agent.
 */
public class HttpsClient {

    private static final String LOG_TAG = HttpsClient.class.getName();

    public static HttpClient getNewDefaultHttpClient(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
        HttpProtocolParams.setUserAgent(params, userAgent);
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream and a null password yields an empty key store, which is
            // handed to TrustSSLSocketFactory.
            trustStore.load(null, null);
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            registry.register(new Scheme("https", new TrustSSLSocketFactory(trustStore), 443));
            // ThreadSafeClientConnManager lets one client serve requests from several threads at
            // once.
            return new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getMessage()));
            return new DefaultHttpClient(params);
        }
    }
}
