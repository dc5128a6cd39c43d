package com.torvetia.shoptrackersdk.Helpers;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The SDK's shared state. The host app sets the service URLs, ids, keys, Context and the Base64
 * PKCS12 CertificateFile before it starts a network class; they start unset.
 */
public class StDataManager {

    // Panel web service endpoints
    public static String ValidateMobileDeviceUrl;
    public static String GetPanelistProfileURL;
    public static String AddAmazonAccountsInDevice;
    public static String AmazonAccountSyncURL;
    public static String GetStartEndDatesURL;
    public static String PasswordUpdatedUrl;
    public static String InitiatePassiveDataCollectionUrl;
    public static String MobileLogURL;

    public static String CertificateFile;
    public static String panelistId;
    public static String panelName;
    public static String deviceId;
    public static String Thumbprint;
    public static String applicationKey;
    public static String appVersion;
    public static String amazonUserIdSHA1;
    public static String amazonUserIdSHA1LowerCase;
    public static String webViewUserAgent;
    public static Context appContext;
    public static Date startDateForFileName;
    public static Date endDateForFileName;

    public static String sdkVersion = "1.0.0";

    // Both go into the trimmed report's file name, so neither writes '/' or ':'.
    public static SimpleDateFormat stDateFormatterUS = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
    public static SimpleDateFormat stUniversalDateFormatter = universalDateFormatter();

    // The Amazon order report columns that the trimmed copy keeps, in this order.
    public static String[] CSVColumns = {
            "Order Date", "Order ID", "Title", "Category", "ASIN/ISBN", "Quantity",
            "List Price Per Unit", "Purchase Price Per Unit", "Item Subtotal", "Item Subtotal Tax",
            "Item Total", "Currency"
    };

    // Written by HttpsDownloadFile: the trimmed copy's path and the downloaded report's row count.
    public static String pathToCsvFile;
    public static int recordCount;

    private static SimpleDateFormat universalDateFormatter() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter;
    }
}
