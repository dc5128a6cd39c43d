/*
 * Posts StDataManager.amazonUserIdSHA1LowerCase and the device id to
 * StDataManager.PasswordUpdatedUrl over HTTPS with a client certificate, then passes the result to
 * an AsyncResponse on the main thread. run() does blocking I/O and belongs on a worker thread. It
 * builds a fresh keystore and SSLContext on every call, so separate instances share nothing but
 * StDataManager's static fields. Success, a non-200 status and any exception each lead into
 * handleResult, which posts to the main looper before the delegate sees anything.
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

public class PasswordUpdatedRequest implements Runnable {
    /**
     * May be null, in which case results are only logged; it is dereferenced on the main thread,
     * inside the posted callback.
     */
    private AsyncResponse delegate = null;

    public PasswordUpdatedRequest(AsyncResponse delegate) {
        this.delegate = delegate;
    }

    @Override
    public void run() {
        StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest() method called");

        StringBuilder response = new StringBuilder();
        // Kept outside the try so finally can release it whichever step fails.
        HttpsURLConnection connection = null;

        try {
            URL url = new URL(StDataManager.PasswordUpdatedUrl);

            connection = (HttpsURLConnection) url.openConnection();

            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Decoding and loading happen before any request is sent, so a bad CertificateFile
            // fails the call as STNetworkError without touching the network.
            InputStream is = new ByteArrayInputStream(Base64.decode(StDataManager.CertificateFile.getBytes(), Base64.DEFAULT));
            ks.load(is, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            // The decoded literal serves twice: as the store password above and here as the key
            // password.
            kmf.init(ks, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            // Client certificate authentication, default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), null, null);
            // Must be set before the output stream is opened, because opening it is what makes the
            // connection, and the TLS handshake uses this factory.
            connection.setSSLSocketFactory(sc.getSocketFactory());

            connection.setRequestMethod("POST");
            connection.setRequestProperty("panelListId", StDataManager.panelistId);
            connection.setRequestProperty("Thumbprint", StDataManager.Thumbprint);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("appKey", StDataManager.applicationKey);

            // Required for a POST body, since without it getOutputStream throws a
            // ProtocolException.
            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // The device id is URL-encoded, the hex hash is not. For example, "ab12" and "d1" give
            // "encryptedAmazonAccountId=ab12&deviceId=d1", and a null field is sent as the text
            // "null".
            String postString = String.format("%1$s=%2$s&%3$s=%4$s",
                    "encryptedAmazonAccountId", StDataManager.amazonUserIdSHA1LowerCase, "deviceId", Uri.encode(StDataManager.deviceId));
            // The field names and Uri.encode output are ASCII, while the unencoded account id is
            // written in the platform's default charset by getBytes.
            wr.write(postString.getBytes());
            wr.flush();
            wr.close();

            StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest() parameters: " + postString);

            int responseCode = connection.getResponseCode();
            StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest() Response Code : " + responseCode);

            if (responseCode == HttpsURLConnection.HTTP_OK) {
                String inputLine;
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest() response : " + response.toString());
                handleResult(STErrorCode.STNoError, response.toString());
            } else {
                // Any status other than 200 reports STServerError with no body, even when the
                // server sent one.
                handleResult(STErrorCode.STServerError, "");
            }
        } catch (Exception e) {
            StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest() method exception: " + e.getMessage());
            // Every failure in the try, from a malformed URL to keystore errors and I/O, maps to
            // the single code STNetworkError, and only the log keeps the message.
            handleResult(STErrorCode.STNetworkError, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void handleResult(final STErrorCode errorCode, final String response) {
        StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest() handleResult : errorCode = " + errorCode + ", response = " + response);

        // A Handler on the main looper can be created from this worker thread because the looper
        // is given explicitly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (delegate != null) {
                    // On failure the delegate learns only the error code, so the response string
                    // is used just for success.
                    if (errorCode == STErrorCode.STNoError) {
                        StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest succeed: run in Main thread");
                        delegate.processFinished(response);
                    } else {
                        StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest failed: run in Main thread");
                        delegate.processFailed(errorCode);
                    }
                } else {
                    StFileManager.ShopTrackerSDKLog("PasswordUpdatedRequest: delegate == null, errorCode = " + errorCode + ", response = " + response);
                }
            }
        });
    }

}
