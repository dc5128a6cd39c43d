/*
 * Posts the device id to StDataManager.InitiatePassiveDataCollectionUrl over HTTPS with a client
 * certificate and passes the outcome to an AsyncResponse on the main thread. run() blocks on
 * network I/O, so it belongs on a worker thread. Android rejects network calls on the main thread,
 * and that exception would end here as STNetworkError. The URL, certificate, headers and device id
 * are read from StDataManager's static fields when run() executes, not when the object is built.
 * Each path through run() ends in handleResult, which switches to the main looper before calling
 * the delegate.
 */
package com.torvetia.shoptrackersdk.Network;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.Helpers.StFileManager;
import com.torvetia.shoptrackersdk.STErrorCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class InitiatePassiveDataCollection implements Runnable {
    /**
     * Null is allowed, and handleResult then only logs the outcome; it is read on the main thread
     * when the posted callback runs.
     */
    private AsyncResponse delegate = null;

    public InitiatePassiveDataCollection(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection() method called");

        StringBuilder response = new StringBuilder();
        // Declared outside the try so the finally block can disconnect even when a later step
        // throws.
        HttpsURLConnection connection = null;

        try {
            URL url = new URL(StDataManager.InitiatePassiveDataCollectionUrl);

            // openConnection does not connect yet, so the socket factory, method and headers must
            // all be set before getOutputStream opens the connection, or HttpsURLConnection throws
            // IllegalStateException.
            connection = (HttpsURLConnection) url.openConnection();

            KeyStore ks = KeyStore.getInstance("PKCS12");
            // CertificateFile holds a Base64-encoded PKCS12 bundle; bad Base64 or a store that
            // fails to load throws here and is reported as STNetworkError.
            InputStream is = new ByteArrayInputStream(Base64.decode(StDataManager.CertificateFile.getBytes(), Base64.DEFAULT));
            ks.load(is, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            // The same decoded literal that opened the store also unlocks the private key inside
            // it, and init throws if it does not match.
            kmf.init(ks, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            // Client certificate authentication, default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), null, null);

            connection.setSSLSocketFactory(sc.getSocketFactory());

            connection.setRequestMethod("POST");
            connection.setRequestProperty("panelListId", StDataManager.panelistId);
            connection.setRequestProperty("Thumbprint", StDataManager.Thumbprint);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("appKey", StDataManager.applicationKey);

            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // The value is URL-encoded. For example, deviceId "d1" gives the body "deviceId=d1".
            String postString = String.format("%1$s=%2$s", "deviceId", Uri.encode(StDataManager.deviceId));
            wr.write(postString.getBytes());
            wr.flush();
            // Closing the body stream finishes the request body before getResponseCode reads the
            // server's reply.
            wr.close();

            StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection() parameters: " + postString);

            int responseCode = connection.getResponseCode();

            StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection() Response Code : " + responseCode);
            // Only 200 counts as success; any other status, including 202 or 204, becomes
            // STServerError with an empty response.
            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String inputLine;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                // readLine drops line terminators and nothing is added between lines, so a body of
                // "{", newline, "}" reaches the delegate as "{}".
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection() response : " + response.toString());
                handleResult(STErrorCode.STNoError, response.toString());
            } else {
                handleResult(STErrorCode.STServerError, "");
            }

        } catch (Exception e) {
            StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection() method exception: " + e.getMessage());
            handleResult(STErrorCode.STNetworkError, "");
        } finally {
            if (connection != null) {
                // This runs after handleResult has already posted, and the callback only receives
                // a finished String, so disconnecting here cannot affect it.
                connection.disconnect();
            }
        }
    }

    /**
     * Moves the outcome onto the main thread, and the parameters are final because the anonymous
     * Runnable captures them. Only STNoError reaches processFinished with the body; every other
     * code goes to processFailed, and the response text is dropped.
     */
    private void handleResult(final STErrorCode errorCode, final String response) {
        StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection() handleResult : errorCode = " + errorCode + ", response = " + response);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    if (errorCode == STErrorCode.STNoError) {
                        StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection succeed: run in Main thread");
                        delegate.processFinished(response);
                    } else {
                        StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection failed: run in Main thread");
                        delegate.processFailed(errorCode);
                    }
                } else {
                    StFileManager.ShopTrackerSDKLog("InitiatePassiveDataCollection: delegate == null, errorCode = " +
                            errorCode + ", response = " + response);
                }
            }
        });
    }

}
