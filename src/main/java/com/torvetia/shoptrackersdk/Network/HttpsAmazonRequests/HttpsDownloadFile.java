/*
 * Fetches a report CSV over HTTPS with a client certificate and the WebView's cookies, saves it as
 * orderlist.csv in app-private storage, writes a column-trimmed copy whose path and row count go
 * into StDataManager, and on an initial submission judges from the first data row whether the
 * first order is more than 30 days old. run() drives the whole flow on the calling thread.
 * removeColumnsInFile and CheckAmazonAccountAge both read orderlist.csv, so they must run before
 * run() deletes it. The fields validAccount and isDownloadingCompleted carry state between run()
 * and CheckAmazonAccountAge, and every path ends in one handleResult call that hands a single
 * outcome to the delegate on the main looper.
 */
package com.torvetia.shoptrackersdk.Network.HttpsAmazonRequests;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.webkit.CookieManager;

import com.torvetia.shoptrackersdk.CSVFileReader.CSVReader;
import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.Helpers.StFileManager;
import com.torvetia.shoptrackersdk.Helpers.StLogManager;
import com.torvetia.shoptrackersdk.Network.AsyncResponse;
import com.torvetia.shoptrackersdk.STErrorCode;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.security.KeyStore;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * This class responsible to download Amazon csv file
 *
 * Downloads the report CSV with the WebView session, trims columns into a renamed file,
 * optionally checks account age, then reports one outcome to the delegate on the main thread.
 */

public class HttpsDownloadFile implements Runnable {
    /**
     * Receives the outcome; when it is null, handleResult only logs what would have been
     * delivered.
     */
    private AsyncResponse delegate = null;
    private String downloadFileURL;
    /**
     * Result of the account-age check; run() sets it back to false before reporting, and
     * CheckAmazonAccountAge only reads the file while it is false.
     */
    private boolean validAccount;
    private boolean isInitialSubmission;
    /**
     * Set once the body has been copied without an IOException; CheckAmazonAccountAge does nothing
     * unless it is true.
     */
    private boolean isDownloadingCompleted;

    /**
     * isInitialSubmission decides whether the account-age check runs; when it is false, any
     * successful download counts as a valid account.
     */
    public HttpsDownloadFile(AsyncResponse delegate, String url, boolean isInitialSubmission){
        this.delegate = delegate;
        this.downloadFileURL = url;
        this.isInitialSubmission = isInitialSubmission;
    }

    @Override
    public void run() {
        StFileManager.ShopTrackerSDKLog("HttpsDownloadFile() method called");
        StLogManager.writeLog("FileDownload started", "Info");

        HttpsURLConnection conn = null;
        try {
            conn = (HttpsURLConnection) new URL(downloadFileURL).openConnection();

            // Builds a TLS context from a PKCS12 client certificate held Base64-encoded in
            // StDataManager, unlocked with a Base64-decoded literal for both the keystore and its
            // key; no trust managers are passed, so server certificates are checked by the
            // platform default.
            KeyStore clientKeys = KeyStore.getInstance("PKCS12");
            InputStream is = new ByteArrayInputStream(Base64.decode(StDataManager.CertificateFile.getBytes(), Base64.DEFAULT));
            clientKeys.load(is, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());
            KeyManagerFactory keyManager = KeyManagerFactory.getInstance("X509");
            keyManager.init(clientKeys, new String(Base64.decode("U2hAcHRyQGMhck5lMg==".getBytes(), Base64.DEFAULT)).toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(keyManager.getKeyManagers(), null, null);
            conn.setSSLSocketFactory(ctx.getSocketFactory());

            conn.setRequestMethod("GET");
            // The request carries the cookies the WebView holds for this URL, so it runs under
            // whatever session the WebView has.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookieStr = cookieManager.getCookie(downloadFileURL);
            conn.setRequestProperty("Upgrade-Insecure-Requests","1");
            conn.setRequestProperty("User-Agent", StDataManager.webViewUserAgent);
            conn.setRequestProperty("Accept","text/html, application/xhtml+xml, */*");
            conn.setRequestProperty("Referer",downloadFileURL);
            conn.setRequestProperty("Accept-Language","en-US,en;q=0.7,he;q=0.3");
            conn.setRequestProperty("Cookie", cookieStr);

            int responseCode = conn.getResponseCode();
            StFileManager.ShopTrackerSDKLog("HttpsDownloadFile Response Code : " + responseCode);

            // Only 200 and 202 count as success; any other code is reported as STNetworkHttpsError
            // and the body is never read.
            if(responseCode == HttpsURLConnection.HTTP_OK || responseCode == HttpsURLConnection.HTTP_ACCEPTED) {

                BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                boolean isFileDownloadingSuccessful = true;
                // MODE_PRIVATE replaces any orderlist.csv left from an earlier run.
                FileOutputStream outputStream = StDataManager.appContext.openFileOutput("orderlist.csv", Context.MODE_PRIVATE);
                PrintWriter pWriter = new PrintWriter(new OutputStreamWriter(outputStream));
                String nextLine;
                // Each line is flushed at once, so an IOException mid-stream leaves the lines read
                // so far in orderlist.csv. Both streams are closed whether or not it is thrown.
                try (in; pWriter) {
                    // readLine strips line endings and println adds the platform separator, so the
                    // saved file's line endings can differ from the server's.
                    while ((nextLine = in.readLine()) != null) {
                        pWriter.println(nextLine);
                        pWriter.flush();
                    }
                }catch (IOException ioEx){
                    isFileDownloadingSuccessful = false;
                    StFileManager.ShopTrackerSDKLog("HttpsDownloadFile() method exception while writing file: " + ioEx.getMessage());
                }

                if(isFileDownloadingSuccessful){
                    isDownloadingCompleted = true;
                    StLogManager.writeLog("FileDownload completed successfully", "Info");

                    // Both steps read orderlist.csv, so they must run before it is deleted further
                    // down. A trimmed copy that could not be written makes the result "Fail".
                    isFileDownloadingSuccessful = removeColumnsInFile();
                    if(isInitialSubmission){
                        validAccount = CheckAmazonAccountAge();
                    }else{
                        // Later submissions skip the age check, so any download whose trimmed copy
                        // was written reports Success.
                        validAccount = true;
                    }
                } else {
                    StLogManager.writeLog("FileDownload failed", "Error");
                }

                // Clears every WebView cookie, not only those for this URL, once a 200/202 body
                // has been handled, whatever the download outcome; the non-OK and exception paths
                // leave cookies in place.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    cookieManager.removeAllCookies(null);
                } else {
                    cookieManager.removeAllCookie();
                }
                StFileManager .ShopTrackerSDKLog("HttpsDownloadFile: validAccount: " + validAccount);
                // The raw download is removed here, so only the trimmed copy at
                // StDataManager.pathToCsvFile remains.
                StFileManager.deleteInternalFile("orderlist.csv");
                // All three outcomes go out as STNoError and so reach processFinished: Success
                // needs the trimmed copy and a valid account, ShortOrderHistory a trimmed copy
                // without one, and a failed copy or download gives Fail.
                if(isFileDownloadingSuccessful && validAccount) {
                    // Resetting validAccount lets another run() on this instance pass the
                    // !validAccount check in CheckAmazonAccountAge.
                    validAccount = false;
                    this.handleResult(STErrorCode.STNoError, "Success");
                } else if(isFileDownloadingSuccessful && !validAccount) {
                    validAccount = false;
                    this.handleResult(STErrorCode.STNoError, "ShortOrderHistory");
                }else {
                    validAccount = false;
                    this.handleResult(STErrorCode.STNoError, "Fail");
                }
            } else {
                this.handleResult(STErrorCode.STNetworkHttpsError, "");
            }

        } catch (Exception ex) {
            // Any exception before a result is posted, from certificate loading, connecting or
            // file work, is reported as STNetworkError.
            StFileManager.ShopTrackerSDKLog("HttpsDownloadFile() method exception: " + ex.getMessage());
            this.handleResult(STErrorCode.STNetworkError, "");
        } finally {
            if(conn != null)
                conn.disconnect();
        }
    }

    /**
     * Posts to the main looper so the delegate is called on the main thread whatever thread runs
     * run(); STNoError goes to processFinished with the text, any other code to processFailed.
     */
    private void handleResult(final STErrorCode errorCode, final String response) {
        StFileManager.ShopTrackerSDKLog("HttpsDownloadFile() handleResult : errorCode = " + errorCode + ", response = " + response);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if(delegate != null) {
                    if(errorCode == STErrorCode.STNoError) {
                        StFileManager.ShopTrackerSDKLog("HttpsDownloadFile succeed: run in Main thread");
                        delegate.processFinished(response);
                    } else {
                        StFileManager.ShopTrackerSDKLog("HttpsDownloadFile failed: run in Main thread");
                        delegate.processFailed(errorCode);
                    }
                } else {
                    StFileManager.ShopTrackerSDKLog("HttpsDownloadFile: delegate == null, errorCode = "+errorCode+", response = "+response);
                }
            }
        });
    }

    /**
     * Returns true when the date in the first column of the file's second line, the first being
     * taken as a header, lies more than 30 days in the past; if isDownloadingCompleted is false it
     * returns validAccount unchanged.
     */
    private boolean CheckAmazonAccountAge(){
        BufferedReader br = null;
        try {
            StFileManager.ShopTrackerSDKLog("CheckAmazonAccountAge() started");

            if (isDownloadingCompleted) {
                String path = StFileManager.getInternalFilePath("orderlist.csv");

                if (StFileManager.fileExists(path) && !validAccount) {
                    int j = 0;
                    br = new BufferedReader(new FileReader(path));
                    String line, value[] = null;

                    // The header is skipped and the second line split on commas; a file with fewer
                    // than two lines gives a null line, and the resulting NullPointerException
                    // lands in the outer catch, which returns validAccount still false.
                    while (j < 2) {
                        line = br.readLine();

                        if (j == 1) {
                            value = line.split(",");
                            StFileManager.ShopTrackerSDKLog("CheckAmazonAccountAge() date value = " + value[0]);
                            break;
                        }

                        j++;
                    }

                    try {
                        // Year 1, February 1 serves as a sentinel: if neither format parses,
                        // firstOrderDate still equals it and the account is judged invalid.
                        Calendar cal = new GregorianCalendar(1,Calendar.FEBRUARY,1,0,0,0);
                        Date firstOrderDate = cal.getTime();

                        Date defaultDate = cal.getTime();

                        Date firstOrderDateSlashFormat = null, firstOrderDateDashFormat = null;
                        try {
                            // Lenient parsing is off, so 13/05/21 fails rather than rolling month
                            // 13 into the next year; each format is tried on its own and a failure
                            // only logs.
                            DateFormat slashFormatter = new SimpleDateFormat("MM/dd/yy");
                            slashFormatter.setLenient(false);
                            firstOrderDateSlashFormat = slashFormatter.parse(value[0]);
                        } catch (ParseException e) {
                            StFileManager.ShopTrackerSDKLog("CheckAmazonAccountAge() ParseException1: " + e.getMessage());
                            e.printStackTrace();
                        }

                        try {
                            DateFormat dashFormatter = new SimpleDateFormat("MM-dd-yy");
                            dashFormatter.setLenient(false);
                            firstOrderDateDashFormat = dashFormatter.parse(value[0]);
                        } catch (ParseException e) {
                            StFileManager.ShopTrackerSDKLog("CheckAmazonAccountAge() ParseException3: " + e.getMessage());
                            e.printStackTrace();
                        }

                        if(firstOrderDateSlashFormat != null) {
                            firstOrderDate = firstOrderDateSlashFormat;
                        }

                        if(firstOrderDateDashFormat != null) {
                            firstOrderDate = firstOrderDateDashFormat;
                        }

                        //no date could be parsed, the default date is still set
                        if(firstOrderDate.equals(defaultDate)){
                            validAccount = false;
                            return validAccount;
                        }

                        // The cutoff is now minus 30 calendar days: a first order 45 days ago lies
                        // before it and gives true, one 10 days ago gives false.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.DATE, -30);
                        Date cutoff = calendar.getTime();
                        boolean result = firstOrderDate.before(cutoff);

                        StFileManager.ShopTrackerSDKLog("CheckAmazonAccountAge(): FirstOrderDate: " + firstOrderDate + ", result:" + result);
                        validAccount = result;
                        return result;
                    } catch (Exception ex) {
                        StLogManager.writeLog("CheckAmazonAccountAge() method exception (internal): " + ex.toString(), "Error");
                        validAccount = false;
                        return validAccount;
                    }
                } else {
                    // It waits 5 seconds and calls itself again, then returns validAccount as that
                    // nested call left it.
                    StFileManager.ShopTrackerSDKLog("CheckAmazonAccountAge() wait 5 sec");
                    Thread.sleep(5000);//wait for 5 second before next try
                    CheckAmazonAccountAge();
                }
            }
        }catch (Exception e) {
            // Any failure outside the inner try is logged, and the current validAccount is
            // returned below.
            StLogManager.writeLog("CheckAmazonAccountAge() method exception: " + e.toString(), "Error");
        }finally {
            try {
                if (br != null)
                    br.close();
            } catch (Exception ex) {
                StLogManager.writeLog("CheckAmazonAccountAge() method exception ex: " + ex.toString(), "Error");
                ex.printStackTrace();
            }
        }
        StFileManager.ShopTrackerSDKLog("CheckAmazonAccountAge() method finally returns " +  validAccount);
        return validAccount;
    }

    /**
     * Writes a column-trimmed copy of orderlist.csv beside it and records its path and row count
     * in StDataManager. Returns false when the copy could not be written.
     */
    private boolean removeColumnsInFile() {
        StFileManager.ShopTrackerSDKLog("StFileManager - removeColumnsInFile() method called");
        try {
            String path = StFileManager.getInternalFilePath("orderlist.csv");
            // If orderlist.csv is not there yet, it sleeps 5 seconds and retries by recursion,
            // returning that attempt's result.
            if (StFileManager.fileExists(path)) {
                // The name joins panelist id, the report's start and end dates, SDK version and
                // the current time, each formatted by StDataManager's formatters.
                String fileNameParam = String.format("Temp_%1$s_%2$s_to_%3$s_%4$s_%5$s.csv",
                        StDataManager.panelistId,
                        StDataManager.stDateFormatterUS.format(StDataManager.startDateForFileName),
                        StDataManager.stDateFormatterUS.format(StDataManager.endDateForFileName),
                        StDataManager.sdkVersion,
                        StDataManager.stUniversalDateFormatter.format(Calendar.getInstance().getTime()));

                StFileManager.ShopTrackerSDKLog("StFileManager - removeColumnsInFile() : output file name = " + fileNameParam);

                // Only the file name is swapped in the path, so the copy lands in the same
                // directory as orderlist.csv.
                StDataManager.pathToCsvFile = path.replace("orderlist.csv", fileNameParam);
                CSVReader reader = new CSVReader();
                //Calculate rows count and set it for future record
                StDataManager.recordCount = reader.getNumberOfRows(path);
                reader.removeCSVFileColumns(path,StDataManager.CSVColumns,StDataManager.pathToCsvFile,StDataManager.amazonUserIdSHA1);
                return true;
            } else {
                StFileManager.ShopTrackerSDKLog("StFileManager - removeColumnsInFile() wait 5 sec");
                Thread.sleep(5000);//wait for 5 second before next try
                return removeColumnsInFile();
            }
        }catch (Exception e) {
            // Any exception, including one from the formatters or CSVReader, returns false, which
            // makes run() report Fail.
            StFileManager.ShopTrackerSDKLog("StFileManager - removeColumnsInFile exception: " + e.getMessage());
            StLogManager.writeLog("StFileManager - removeColumnsInFile() method exception: " + e.toString(), "Error");
            return false;
        }
    }
}
