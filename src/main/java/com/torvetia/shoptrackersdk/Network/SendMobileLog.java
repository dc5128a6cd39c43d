/*
 * Uploads an error message and a type to StDataManager.MobileLogURL over client-certificate HTTPS
 * as an AsyncTask started with execute(message, type). doInBackground builds and sends the POST
 * and records the outcome in the errorCode field. onPostExecute, which AsyncTask runs on the main
 * thread afterwards, only logs that code. Nothing reaches a caller: the result string is always
 * empty, and there is no callback.
 */
package com.torvetia.shoptrackersdk.Network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;

import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.Helpers.StFileManager;
import com.torvetia.shoptrackersdk.Helpers.StString;
import com.torvetia.shoptrackersdk.STErrorCode;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SendMobileLog extends AsyncTask<String, String, String> {

    /**
     * Written in doInBackground and read in onPostExecute. AsyncTask makes the background write
     * visible there, and because a task instance runs only once, the field never needs resetting.
     */
    private STErrorCode errorCode = STErrorCode.STNoError;

    @Override
    protected String doInBackground(String... params) {
        StFileManager.ShopTrackerSDKLog("SendMobileLog() method called");

        HttpsURLConnection connection = null;
        String id = StDataManager.panelistId;

        // Fall back to the device id when no panelist id is known
        if (StString.isNullOrEmpty(id)) {
            // If both ids are null or empty, id keeps the panelist value, which is then passed to
            // Uri.encode. For example, panelistId "" and deviceId "d1" send panelListId=d1 and
            // deviceId=d1.
            if (!StString.isNullOrEmpty(StDataManager.deviceId)) {
                id = StDataManager.deviceId;
            }
        }
        try {
            URL url = new URL(StDataManager.MobileLogURL);
            connection = (HttpsURLConnection) url.openConnection();

            KeyStore ks = KeyStore.getInstance("PKCS12");
            // Uses the same client certificate setup as the request classes; a failure here sets
            // STNetworkError before anything is sent.
            InputStream is = new ByteArrayInputStream(Base64.decode(StDataManager.CertificateFile.getBytes(), Base64.DEFAULT));
            ks.load(is, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
            kmf.init(ks, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

            // Client certificate authentication, default trust managers
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(kmf.getKeyManagers(), null, null);

            connection.setSSLSocketFactory(sc.getSocketFactory());

            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Thumbprint", StDataManager.Thumbprint);
            connection.setRequestProperty("appKey", StDataManager.applicationKey);

            connection.setDoOutput(true);
            DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
            // The id travels in the body here, not as a header. The values are URL-encoded.
            // Passing fewer than two params throws inside the try and ends as STNetworkError.
            String postString = String.format("%1$s=%2$s&%3$s=%4$s&%5$s=%6$s&%7$s=%8$s&%9$s=%10$s",
                    "panelListId", Uri.encode(id), "deviceId", Uri.encode(StDataManager.deviceId),
                    "deviceType", "1", "errorMessage", Uri.encode(params[0]),
                    "type", Uri.encode(params[1]));
            wr.write(postString.getBytes());
            wr.flush();
            wr.close();

            StFileManager.ShopTrackerSDKLog("SendMobileLog() parameters: " + postString);

            int responseCode = connection.getResponseCode();
            StFileManager.ShopTrackerSDKLog("SendMobileLog Response Code : " + responseCode);

            // Both 200 and 202 count as success, and the response body is never read.
            if (responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                StFileManager.ShopTrackerSDKLog("SendMobileLog() succeed");
            } else {
                errorCode = STErrorCode.STServerError;
            }
        } catch (Exception e) {
            StFileManager.ShopTrackerSDKLog("SendMobileLog() method exception:" + e.getMessage());
            errorCode = STErrorCode.STNetworkError;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // The return value carries nothing; the outcome lives only in errorCode.
        return "";
    }

    @Override
    protected void onPostExecute(String response) {
        // Runs on the main thread after doInBackground, and response is always the empty string.
        StFileManager.ShopTrackerSDKLog("SendMobileLog() onPostExecute : errorCode = " + errorCode + ", response = " + response);
    }

}
