package com.torvetia.shoptrackersdk;

import static com.torvetia.shoptrackersdk.HostApp.run;

import android.webkit.CookieManager;

import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.Helpers.StLogManager;
import com.torvetia.shoptrackersdk.Network.AddAmazonAccountInDevice;
import com.torvetia.shoptrackersdk.Network.AmazonAccountDateRangeRunnable;
import com.torvetia.shoptrackersdk.Network.AmazonAccountSyncRequiredRunnable;
import com.torvetia.shoptrackersdk.Network.GetPanelistProfileRunnable;
import com.torvetia.shoptrackersdk.Network.HttpsAmazonRequests.HttpsDownloadFile;
import com.torvetia.shoptrackersdk.Network.HttpsAmazonRequests.HttpsGetDownloadReportURL;
import com.torvetia.shoptrackersdk.Network.InitiatePassiveDataCollection;
import com.torvetia.shoptrackersdk.Network.PasswordUpdatedRequest;
import com.torvetia.shoptrackersdk.Network.ValidateMobileDevice;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import standin.AmazonReportsStandIn;
import standin.PanelServiceStandIn;

/**
 * The SDK's example: a host app's part, run under Robolectric against the stand-ins in stubs/.
 * Run it with: mvn -q test -Dtest=ShopTrackerExample
 */
@RunWith(RobolectricTestRunner.class)
public class ShopTrackerExample {

    @Test
    public void runTheJobs() throws Exception {
        PanelServiceStandIn panel = new PanelServiceStandIn("example-app-key");
        // Reports are served from stubs/reports, so report 100200300 must exist there for jobs 9
        // and 10.
        AmazonReportsStandIn amazon = new AmazonReportsStandIn(new File("stubs/reports"));
        try {
            HostApp.configure(panel, "example-app-key", "Example.Buyer@example.com");

            HostApp.Result validated = run(delegate -> new ValidateMobileDevice(delegate, "example-push-token"));
            print("1 ValidateMobileDevice", validated);
            // Later jobs read panelistId from StDataManager. If validation failed, output is null
            // and this line throws.
            StDataManager.panelistId = new JSONObject(validated.output).getString("panelistId");
            print("2 GetPanelistProfileRunnable", run(GetPanelistProfileRunnable::new));
            print("3 AddAmazonAccountInDevice", run(AddAmazonAccountInDevice::new));
            print("4 AmazonAccountSyncRequiredRunnable", run(AmazonAccountSyncRequiredRunnable::new));
            // Kept in a variable because its output later supplies the file-name dates.
            HostApp.Result dateRange = run(AmazonAccountDateRangeRunnable::new);
            print("5 AmazonAccountDateRangeRunnable", dateRange);
            print("6 PasswordUpdatedRequest", run(PasswordUpdatedRequest::new));
            print("7 InitiatePassiveDataCollection", run(InitiatePassiveDataCollection::new));
            String message = "Example host app started passive data collection";
            StLogManager.writeLog(message, "Info");
            // writeLog returns before the upload is stored. awaitLogEntry polls for up to 30
            // seconds and prints null if the entry never arrives.
            print("8 SendMobileLog (StLogManager.writeLog)", "stored by the panel service: " + HostApp.awaitLogEntry(panel, message));

            // After its WebView sign-in, the app hands the SDK the session and the report's dates.
            CookieManager.getInstance().setCookie("https://www.amazon.com", "session-id=example-session");
            StDataManager.webViewUserAgent = "Mozilla/5.0 (Linux; Android 15) ExampleWebView";
            JSONObject dates = new JSONObject(dateRange.output);
            SimpleDateFormat serviceDate = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // parse throws if the service's dates are not in yyyy-MM-dd form.
            StDataManager.startDateForFileName = serviceDate.parse(dates.getString("startDate"));
            StDataManager.endDateForFileName = serviceDate.parse(dates.getString("endDate"));

            HostApp.Result link = run(delegate -> new HttpsGetDownloadReportURL(delegate, "100200300"));
            print("9 HttpsGetDownloadReportURL", link);
            // Job 9's output is the link, or null if that job failed.
            print("10 HttpsDownloadFile", run(delegate -> new HttpsDownloadFile(delegate, link.output, true)));
            // Both values are written by HttpsDownloadFile into StDataManager.
            print("   trimmed copy", StDataManager.pathToCsvFile);
            print("   recordCount", StDataManager.recordCount);
        } finally {
            amazon.stop();
            panel.stop();
        }
    }

    private static void print(String job, Object result) {
        // %-42s pads each job name to 42 columns so the results line up.
        System.out.printf("%-42s %s%n", job, result);
    }
}
