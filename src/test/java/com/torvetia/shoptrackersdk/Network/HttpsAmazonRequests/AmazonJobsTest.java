package com.torvetia.shoptrackersdk.Network.HttpsAmazonRequests;

import static com.torvetia.shoptrackersdk.HostApp.failed;
import static com.torvetia.shoptrackersdk.HostApp.finished;
import static com.torvetia.shoptrackersdk.HostApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.webkit.CookieManager;

import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.HostApp;
import com.torvetia.shoptrackersdk.STErrorCode;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.AmazonReportsStandIn;
import standin.PanelServiceStandIn;

/** Jobs 9 and 10 as a host app runs them after its WebView sign-in, against the Amazon stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AmazonJobsTest {
    /**
     * Each test expects the link job to return this prefix plus the report id, and download passes
     * the same value.
     */
    private static final String REPORT_URL = "https://www.amazon.com/b2b/reports/download/";

    @Rule
    public TemporaryFolder reports = new TemporaryFolder();
    private PanelServiceStandIn panel;
    private AmazonReportsStandIn amazon;

    /**
     * StDataManager is static and shared by every test, so each field a test reads is reset here.
     * pathToCsvFile and recordCount are cleared so the asserts see values from this test only.
     */
    @Before
    public void signIn() throws Exception {
        panel = new PanelServiceStandIn("test-app-key");
        amazon = new AmazonReportsStandIn(reports.getRoot());
        HostApp.configure(panel, "test-app-key", "Test.Buyer@example.com");
        StDataManager.panelistId = "1000";
        StDataManager.webViewUserAgent = "Mozilla/5.0 (Linux; Android 15) TestWebView";
        StDataManager.startDateForFileName = daysAgo(365);
        StDataManager.endDateForFileName = daysAgo(0);
        StDataManager.pathToCsvFile = null;
        StDataManager.recordCount = 0;
        // Clears all cookies before setting one, so each test starts with exactly one session
        // cookie.
        CookieManager.getInstance().removeAllCookies(null);
        setSessionCookie();
    }

    private static void setSessionCookie() {
        CookieManager.getInstance().setCookie("https://www.amazon.com", "session-id=test-session");
    }

    @After
    public void stopStandIns() {
        amazon.stop();
        panel.stop();
    }

    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, -days);
        return calendar.getTime();
    }

    /** Writes a report whose orders were placed the given numbers of days ago. */
    private void report(String reportId, String firstDate, int... laterDaysAgo) throws Exception {
        // Buyer Name is not among StDataManager.CSVColumns, so trimming drops it. The first row's
        // quoted commas check that the columns do not shift. firstDate goes in as given, so a test
        // can pass a date that does not parse.
        StringBuilder csv = new StringBuilder("Order Date,Buyer Name,Order ID,Title,Item Total\n")
                .append(firstDate).append(",\"Buyer, Jane\",112-1,\"Lamp, LED\",$27.05\n");
        for (int days : laterDaysAgo) {
            // Later rows use the MM/dd/yy form, with dates counted back from today.
            csv.append(daysAgoUS(days)).append(",Jane,112-2,Pen,$1.00\n");
        }
        Files.write(new File(reports.getRoot(), reportId + ".csv").toPath(), csv.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static String daysAgoUS(int days) {
        return new SimpleDateFormat("MM/dd/yy", Locale.US).format(daysAgo(days));
    }

    private HostApp.Result download(String reportId, boolean isInitialSubmission) throws Exception {
        return run(delegate -> new HttpsDownloadFile(delegate, REPORT_URL + reportId, isInitialSubmission));
    }

    @Test
    public void httpsGetDownloadReportURLFindsTheLink() throws Exception {
        report("r1", daysAgoUS(60));

        assertEquals(REPORT_URL + "r1", finished(run(delegate -> new HttpsGetDownloadReportURL(delegate, "r1"))));
    }

    @Test
    public void httpsDownloadFileWritesTheTrimmedCopyOfAnOldEnoughAccount() throws Exception {
        // Three orders placed 60, 40 and 2 days ago.
        report("r1", daysAgoUS(60), 40, 2);

        assertEquals("Success", finished(download("r1", true)));

        List<String> lines = Files.readAllLines(new File(StDataManager.pathToCsvFile).toPath());
        // The copy keeps the CSVColumns the report has, in CSVColumns order: Order Date, Order ID,
        // Title and Item Total. The hash column comes last.
        assertEquals("Order Date,Order ID,Title,Item Total,AmazonUserIdSHA1", lines.get(0));
        assertEquals(daysAgoUS(60) + ",112-1,\"Lamp, LED\",$27.05," + StDataManager.amazonUserIdSHA1, lines.get(1));
        // The header plus three data rows.
        assertEquals(4, lines.size());
        assertEquals(3, StDataManager.recordCount);
        // The test requires that the downloaded original, orderlist.csv in internal storage, no
        // longer exists after the download.
        assertFalse(StDataManager.appContext.getFileStreamPath("orderlist.csv").exists());
        // After a download the session cookie for amazon.com must be gone.
        assertNull(CookieManager.getInstance().getCookie("https://www.amazon.com"));
    }

    @Test
    public void thePageWithoutTheReportGivesAnEmptyLink() throws Exception {
        // No report r9 exists, so the page has no link; the job finishes with an empty string
        // rather than failing.
        assertEquals("", finished(run(delegate -> new HttpsGetDownloadReportURL(delegate, "r9"))));
    }

    @Test
    public void noCookieGivesHttpsError() throws Exception {
        report("r1", daysAgoUS(60));
        // Without a session cookie, both jobs fail with STNetworkHttpsError.
        CookieManager.getInstance().removeAllCookies(null);

        assertEquals(STErrorCode.STNetworkHttpsError, failed(run(delegate -> new HttpsGetDownloadReportURL(delegate, "r1"))));
        assertEquals(STErrorCode.STNetworkHttpsError, failed(download("r1", true)));
    }

    @Test
    public void aShortOrUnreadableHistoryOnTheInitialSubmissionIsShortOrderHistory() throws Exception {
        // One history starts 5 days ago, and the other starts with a date that does not parse as
        // MM/dd/yy. On an initial submission both finish with ShortOrderHistory rather than
        // failing, while the 60-day report above gives Success.
        report("recent", daysAgoUS(5), 2);
        report("unreadable", "2024.01.05", 90);

        assertEquals("ShortOrderHistory", finished(download("recent", true)));
        setSessionCookie(); // the download cleared the cookies
        assertEquals("ShortOrderHistory", finished(download("unreadable", true)));
    }

    @Test
    public void aLaterSubmissionSucceedsWhateverTheDates() throws Exception {
        // With isInitialSubmission false, a 5-day history still gives Success.
        report("recent", daysAgoUS(5));

        assertEquals("Success", finished(download("recent", false)));
    }

    @Test
    public void anUnknownReportGivesHttpsError() throws Exception {
        // Unlike the link job, which finishes with an empty string for a missing report, the
        // download fails on an unknown report.
        assertEquals(STErrorCode.STNetworkHttpsError, failed(download("r9", true)));
    }
}
