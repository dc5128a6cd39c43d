/*
 * Sends one HTTPS POST, authenticated with a client certificate, carrying two id values and a
 * fixed device type, and reports the reply to an AsyncResponse on the main thread. run() blocks on
 * the network on its calling thread and takes the URL, certificate, header values and body values
 * from static StDataManager fields, which must already hold data. Unlike the single-status
 * requests, both 200 and 202 lead to processFinished with the joined body text. Any other status
 * becomes STServerError, and any exception becomes STNetworkError, both with an empty response.
 */
package com.torvetia.shoptrackersdk.Network;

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

public class AmazonAccountDateRangeRunnable implements Runnable {

  /**
   * Null is allowed; the outcome is then only logged when the posted task runs.
   */
  private AsyncResponse delegate = null;

  public AmazonAccountDateRangeRunnable(AsyncResponse delegate) {
    this.delegate = delegate;
  }

  @Override
  public void run() {
    StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable() method called");

    HttpsURLConnection conn = null;
    StringBuilder response = new StringBuilder();
    try {
      // Reads GetStartEndDatesURL; a null or malformed value throws into the catch and is reported
      // as STNetworkError.
      URL url = new URL(StDataManager.GetStartEndDatesURL);

      conn = (HttpsURLConnection) url.openConnection();

      // Client certificate for mutual TLS
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      // The Base64 text is decoded to the binary PKCS12 store before loading.
      InputStream keyInput = new ByteArrayInputStream(Base64.decode(StDataManager.CertificateFile.getBytes(), Base64.DEFAULT));

      keyStore.load(keyInput, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());
      KeyManagerFactory keyFactory = KeyManagerFactory.getInstance("X509");
      // The key password has to match the one that opened the store, or KeyManagerFactory.init
      // fails.
      keyFactory.init(keyStore, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());

      SSLContext sc = SSLContext.getInstance("TLS");
      // With null trust managers and null randomness, the platform defaults check the server
      // certificate.
      sc.init(keyFactory.getKeyManagers(), null, null);

      // The factory is attached only to this connection, and it must be set before the connection
      // opens.
      conn.setSSLSocketFactory(sc.getSocketFactory());

      //add request header
      conn.setRequestMethod("POST");
      // Headers must all be set before getOutputStream, since opening the stream starts the
      // request.
      conn.setRequestProperty("Accept", "application/json");
      conn.setRequestProperty("panelListId", StDataManager.panelistId);
      conn.setRequestProperty("Thumbprint", StDataManager.Thumbprint);
      conn.setRequestProperty("appKey", StDataManager.applicationKey);

      // Send post request
      conn.setDoOutput(true);
      DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

      // Neither id value is URL-encoded and deviceType is always "1"; with values a and b the body
      // reads encryptedAmazonId=a&deviceType=1&encryptedLowerAmazonId=b.
      String parameters = String.format("%1$s=%2$s&%3$s=%4$s&%5$s=%6$s", "encryptedAmazonId", StDataManager.amazonUserIdSHA1, "deviceType", "1",
          "encryptedLowerAmazonId", StDataManager.amazonUserIdSHA1LowerCase);

      wr.write(parameters.getBytes());
      wr.flush();
      // Closing the writer ends the body before getResponseCode reads the reply.
      wr.close();

      StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable() parameters: " + parameters);

      int responseCode = conn.getResponseCode();
      StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable Response Code : " + responseCode);

      // As in ValidateMobileDevice and SendMobileLog, 202 also counts as success; its body is read.
      if ((responseCode == HttpsURLConnection.HTTP_OK) || (responseCode == HttpsURLConnection.HTTP_ACCEPTED)) {

        BufferedReader in = new BufferedReader(
            new InputStreamReader(conn.getInputStream()));
        String inputLine;

        // Lines are appended without their line breaks, so a two-line reply "[" and "]" becomes
        // "[]".
        while ((inputLine = in.readLine()) != null) {
          response.append(inputLine);
        }
        in.close();

        StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable() response : " + response.toString());

        handleResult(STErrorCode.STNoError, response.toString());
      } else {
        handleResult(STErrorCode.STServerError, "");
      }

    } catch (Exception e) {
      // Any failure, from a bad certificate to a timeout or read error, collapses into
      // STNetworkError, and only the message is logged.
      StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable() method exception: " + e.getMessage());
      handleResult(STErrorCode.STNetworkError, "");

    } finally {
      // Null only when the failure came before openConnection returned.
      if (conn != null)
        conn.disconnect();
    }
  }

  /**
   * Never calls the delegate directly; it posts a task to the main looper, so callbacks arrive
   * later and on the UI thread whatever thread ran run().
   */
  private void handleResult(final STErrorCode errorCode, final String response) {

    StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable() handleResult : errorCode = " + errorCode + ", response = " + response);

    // Deliver the result to the delegate on the main thread
    Handler mainThread = new Handler(Looper.getMainLooper());
    mainThread.post(new Runnable() {
      public void run() {
        if (delegate != null) {
          // Success passes only the body text and failure only the code.
          if (errorCode == STErrorCode.STNoError) {
            StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable succeed: run in Main thread");
            delegate.processFinished(response);
          } else {
            StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable failed: run in Main thread");
            delegate.processFailed(errorCode);
          }
        } else {
          StFileManager.ShopTrackerSDKLog("AmazonAccountDateRangeRunnable: delegate == null, errorCode = " + errorCode + ", response = " + response);
        }
      }
    });

  }
}
