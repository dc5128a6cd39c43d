/*
 * Sends the panel name, device id, a fixed device type, the token given to the constructor, and
 * the SDK and app versions to StDataManager.ValidateMobileDeviceUrl over client-certificate HTTPS.
 * The server's reply goes to an AsyncResponse on the main thread. The token is fixed at
 * construction, while every other value is read from StDataManager when run() executes. Statuses
 * 200, 202 and 401 all deliver the body through processFinished, so the delegate must tell them
 * apart from the body's content. Other statuses and exceptions go to processFailed. run() blocks
 * on I/O and belongs on a worker thread.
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

public class ValidateMobileDevice implements Runnable {
    /**
     * Null means outcomes are only logged.
     */
    private AsyncResponse delegate = null;
    /**
     * Captured once in the constructor, so a later token change needs a new instance.
     */
    private String deviceToken;

    public ValidateMobileDevice(AsyncResponse delegate, String deviceToken) {
        this.delegate = delegate;
        this.deviceToken = deviceToken;
    }

    @Override
    public void run() {
        StFileManager.ShopTrackerSDKLog("ValidateMobileDevice() method called");

        StringBuilder response = new StringBuilder();
        HttpsURLConnection connection = null;

        try {
            URL url = new URL(StDataManager.ValidateMobileDeviceUrl);
            // No connection is made until getOutputStream, so the settings below still take
            // effect.
            connection = (HttpsURLConnection) url.openConnection();

            KeyStore ks = KeyStore.getInstance("PKCS12");
            // A bad CertificateFile or password throws before any request goes out and is reported
            // as STNetworkError.
            InputStream is = new ByteArrayInputStream(Base64.decode(StDataManager.CertificateFile.getBytes(), Base64.DEFAULT));
            ks.load(is, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            // Client certificate authentication, default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), null, null);

            connection.setSSLSocketFactory(sc.getSocketFactory());

            // The panel id travels as a header here, while the panel name goes in the body.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("panelListId", StDataManager.panelistId);
            connection.setRequestProperty("Thumbprint", StDataManager.Thumbprint);
            connection.setRequestProperty("appKey", StDataManager.applicationKey);

            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // Six fields, each value URL-encoded. A null deviceToken is sent as
            // "deviceToken=null". For example, with panelName "p" and deviceId "d1" the body
            // starts "panelName=p&deviceId=d1&deviceType=1".
            String postString = String.format("%1$s=%2$s&%3$s=%4$s&%5$s=%6$s&%7$s=%8$s&%9$s=%10$s&%11$s=%12$s",
                    "panelName", Uri.encode(StDataManager.panelName), "deviceId", Uri.encode(StDataManager.deviceId),
                    "deviceType", "1", "deviceToken", Uri.encode(deviceToken),
                    "sdkVersion", Uri.encode(StDataManager.sdkVersion),
                    "appVersion", Uri.encode(StDataManager.appVersion));
            // Every variable value passes through Uri.encode and the device type is the fixed "1",
            // so the body is pure ASCII and the default charset of getBytes makes no difference.
            wr.write(postString.getBytes());
            wr.flush();
            wr.close();

            StFileManager.ShopTrackerSDKLog("ValidateMobileDevice parameters: " + postString);

            int responseCode = connection.getResponseCode();
            StFileManager.ShopTrackerSDKLog("ValidateMobileDevice Response Code : " + responseCode);

            // A 401 body is read from the error stream and still passed on as a result
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_ACCEPTED || responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                String inputLine;
                BufferedReader in;
                // getInputStream throws on a 4xx status, so the 401 body has to come from
                // getErrorStream instead.
                if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                    in = new BufferedReader(
                            new InputStreamReader(connection.getInputStream()));
                } else {
                    in = new BufferedReader(
                            new InputStreamReader(connection.getErrorStream()));
                }
                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                StFileManager.ShopTrackerSDKLog("ValidateMobileDevice response : " + response.toString());
                // Reported as STNoError for 200, 202 and 401 alike. For example, a 401 whose body
                // is {"error":1} reaches processFinished with that text.
                handleResult(STErrorCode.STNoError, response.toString());
            } else {
                // Any other status, such as 500, yields STServerError and discards whatever body
                // was sent.
                handleResult(STErrorCode.STServerError, "");
            }
        } catch (Exception e) {
            StFileManager.ShopTrackerSDKLog("ValidateMobileDevice exception: " + e.getMessage());
            // Every exception, from URL parsing to reading the body, maps to STNetworkError, and
            // the message only reaches the log.
            handleResult(STErrorCode.STNetworkError, "");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Switches to the main thread; delegate is checked there when the posted Runnable runs, not at
     * posting time.
     */
    private void handleResult(final STErrorCode errorCode, final String response) {
        StFileManager.ShopTrackerSDKLog("ValidateMobileDevice handleResult : errorCode = " + errorCode + ", response = " + response);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {

                if (delegate != null) {
                    // processFinished gets the body only on STNoError, while processFailed gets
                    // the code and never the response.
                    if (errorCode == STErrorCode.STNoError) {
                        StFileManager.ShopTrackerSDKLog("ValidateMobileDevice succeed: run in Main thread");
                        delegate.processFinished(response);
                    } else {
                        StFileManager.ShopTrackerSDKLog("ValidateMobileDevice failed: run in Main thread");
                        delegate.processFailed(errorCode);
                    }
                } else {
                    StFileManager.ShopTrackerSDKLog("ValidateMobileDevice delegate == null, errorCode = " + errorCode + ", response = " + response);
                }
            }
        });
    }

}
