/*
 * Requests the reports page for one report id, using the same client-certificate TLS setup and
 * WebView cookies as the file download, and scans the returned HTML for the report's download
 * path. run() makes the request on the calling thread, getDownloadURL extracts the link, and
 * handleResult posts one outcome to the delegate on the main looper. A page without the link still
 * counts as success and delivers an empty string, so callers must test for empty text. HTTP codes
 * other than 200 or 202 give STNetworkHttpsError, and exceptions give STNetworkError.
 */
package com.torvetia.shoptrackersdk.Network.HttpsAmazonRequests;

import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.Helpers.StFileManager;
import com.torvetia.shoptrackersdk.Helpers.StLogManager;
import com.torvetia.shoptrackersdk.Helpers.StString;
import com.torvetia.shoptrackersdk.Network.AsyncResponse;
import com.torvetia.shoptrackersdk.STErrorCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * This class is responsible to get download link of the file
 *
 * Asks the reports page for a report's download link and hands the absolute URL, or an empty
 * string, to the delegate on the main thread.
 */

public class HttpsGetDownloadReportURL implements Runnable {
    private AsyncResponse delegate = null;
    /**
     * Appended to the query string exactly as given, with no URL encoding.
     */
    private String reportId = "";

    public HttpsGetDownloadReportURL(AsyncResponse delegate, String reportId){
        this.delegate = delegate;
        this.reportId = reportId;
    }

    @Override
    public void run() {
        StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL() method called");

        HttpsURLConnection conn = null;
        try {
            String url = "https://www.amazon.com/gp/b2b/reports/?ie=UTF8&download-report.x=1&isInternal=0&js=1&reportId=" + reportId;
            conn = (HttpsURLConnection) new URL(url).openConnection();

            // Same client-certificate setup as HttpsDownloadFile: a PKCS12 store decoded from
            // StDataManager.CertificateFile, unlocked with a Base64-decoded literal, and
            // platform-default server trust.
            KeyStore clientKeys = KeyStore.getInstance("PKCS12");
            InputStream is = new ByteArrayInputStream(Base64.decode(StDataManager.CertificateFile.getBytes(), Base64.DEFAULT));
            clientKeys.load(is, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());
            KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
            keyManager.init(clientKeys, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManager.getKeyManagers(), null, null);
            conn.setSSLSocketFactory(ctx.getSocketFactory());

            conn.setRequestMethod("GET");
            CookieManager cookieManager = CookieManager.getInstance();
            // Uses the cookies the WebView holds for this URL; this class does not clear them
            // afterwards, so they remain for later requests.
            String cookieStr = cookieManager.getCookie(url);
            conn.setRequestProperty("Upgrade-Insecure-Requests","1");
            conn.setRequestProperty("User-Agent", StDataManager.webViewUserAgent);
            conn.setRequestProperty("Accept","text/html, application/xhtml+xml, */*");
            // The Referer is a fixed reports page address rather than the request URL itself.
            conn.setRequestProperty("Referer","https://www.amazon.com/gp/b2b/reports?ie=UTF8&internal=0&message=success");
            conn.setRequestProperty("Accept-Language","en-US,en;q=0.7,he;q=0.3");
            conn.setRequestProperty("Cookie", cookieStr);

            int responseCode = conn.getResponseCode();
            StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL Response Code : " + responseCode);

            // Only 200 and 202 are read; any other code gives STNetworkHttpsError without touching
            // the body.
            if(responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_ACCEPTED) {
                StringBuilder response = new StringBuilder();
                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String inputLine;
                while ((inputLine = in.readLine()) != null) {
                    // Lines are joined without separators, so the whole page becomes one string
                    // and the marker search runs across what were line breaks.
                    response.append(inputLine);
                }
                in.close();
                String downloadUrl = getDownloadURL(response.toString());
                StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL() Response : = " + downloadUrl);
                // An empty downloadUrl is still reported as STNoError and reaches processFinished.
                this.handleResult(STErrorCode.STNoError, downloadUrl);
            } else {
                this.handleResult(STErrorCode.STNetworkHttpsError, "");
            }

        } catch (Exception ex) {
            // Certificate, connection or read failures all become STNetworkError with an empty
            // response.
            StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL() method exception: " + ex.getMessage());
            this.handleResult(STErrorCode.STNetworkError, "");
        } finally {
            if(conn != null)
                conn.disconnect();
        }
    }

    /**
     * Runs the delegate call on the main thread; STNoError passes the URL text to processFinished,
     * other codes go to processFailed, and a null delegate is only logged.
     */
    private void handleResult(final STErrorCode errorCode, final String response) {
        StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL() handleResult : errorCode = " + errorCode + ", response = " + response);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    if(errorCode == STErrorCode.STNoError) {
                        StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL succeed: run in Main thread");
                        delegate.processFinished(response);
                    } else {
                        StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL failed: run in Main thread");
                        delegate.processFailed(errorCode);
                    }
                } else {
                    StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL: delegate == null, errorCode = "+errorCode+", response = "+response);
                }
            }
        });
    }

    /**
     * Returns the site's host joined with the text running from the /b2b/reports/download/ marker
     * up to the next quote-semicolon, so a page holding "/b2b/reports/download/r1"; yields the
     * host followed by /b2b/reports/download/r1. A marker at index 0 is ignored because pos must
     * be above 0, and a missing end marker makes substring throw, which is caught and leaves the
     * empty string.
     */
    private String getDownloadURL(String htmlData) {
        String downloadUrl = "";
        try {
            if(!StString.isNullOrEmpty(htmlData)) {
                String substrStart = "/b2b/reports/download/";
                String substrEnd = "\";";
                int pos = htmlData.indexOf(substrStart);
                if(pos > 0){
                    int posEnd = htmlData.indexOf(substrEnd, pos);
                    downloadUrl = "https://www.amazon.com" + htmlData.substring(pos, posEnd);
                }
            }
        } catch (Exception ex) {
            StFileManager.ShopTrackerSDKLog("HttpsGetDownloadReportURL : The following error occurred while getting downloadURL : " + ex);
            StLogManager.writeLog(ex.toString(), "Error");
        }

        return downloadUrl;
    }

}
