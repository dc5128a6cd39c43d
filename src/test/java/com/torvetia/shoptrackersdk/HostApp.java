package com.torvetia.shoptrackersdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.Network.AsyncResponse;

import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Map;
import java.util.function.Function;

import standin.PanelServiceStandIn;

/** What a host app does around the SDK's jobs, shared by the example and the tests. */
public final class HostApp {

    /** What the delegate got: processFinished's output or processFailed's code, and how often. */
    public static final class Result implements AsyncResponse {
        public String output;
        public STErrorCode error;
        public int callbacks;
        public boolean onMainThread = true;

        @Override
        public void processFinished(String output) {
            this.output = output;
            delivered();
        }

        @Override
        public void processFailed(STErrorCode errorCode) {
            this.error = errorCode;
            delivered();
        }

        private void delivered() {
            callbacks++;
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
        }

        @Override
        public String toString() {
            return error != null ? "failed: " + error : "finished: " + output;
        }
    }

    private HostApp() {
    }

    /** Sets StDataManager as a host app does for the panel service at the stand-in. */
    public static void configure(PanelServiceStandIn panel, String appKey, String amazonUserId) throws Exception {
        StDataManager.appContext = RuntimeEnvironment.getApplication();
        StDataManager.ValidateMobileDeviceUrl = panel.url("ValidateMobileDevice");
        StDataManager.GetPanelistProfileURL = panel.url("GetPanelistProfile");
        StDataManager.AddAmazonAccountsInDevice = panel.url("AddAmazonAccountInDevice");
        StDataManager.AmazonAccountSyncURL = panel.url("AmazonAccountSyncRequired");
        StDataManager.GetStartEndDatesURL = panel.url("AmazonAccountDateRange");
        StDataManager.PasswordUpdatedUrl = panel.url("PasswordUpdated");
        StDataManager.InitiatePassiveDataCollectionUrl = panel.url("InitiatePassiveDataCollection");
        StDataManager.MobileLogURL = panel.url("MobileLog");
        StDataManager.CertificateFile = new String(Files.readAllBytes(Paths.get("stubs/client.p12.b64")), StandardCharsets.US_ASCII);
        StDataManager.applicationKey = appKey;
        StDataManager.Thumbprint = "example-thumbprint";
        StDataManager.appVersion = "2.3.0";
        StDataManager.panelName = "example-panel";
        StDataManager.deviceId = "example-device-1";
        StDataManager.panelistId = "";
        StDataManager.amazonUserIdSHA1 = sha1(amazonUserId);
        StDataManager.amazonUserIdSHA1LowerCase = sha1(amazonUserId.toLowerCase());
    }

    /** Runs a job on a background thread, then lets the main looper deliver its callback. */
    public static Result run(Function<AsyncResponse, Runnable> job) throws InterruptedException {
        Result result = new Result();
        Thread thread = new Thread(job.apply(result));
        thread.start();
        thread.join(60_000);
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Waits, for 30 seconds at most, until the stand-in has the log entry with this message, and returns it. */
    public static Map<String, String> awaitLogEntry(PanelServiceStandIn panel, String message) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (Map<String, String> entry : panel.logEntries()) {
                if (message.equals(entry.get("errorMessage"))) {
                    return entry;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return null;
    }

    /** Asserts that the delegate got exactly one processFinished, on the main thread, and returns its output. */
    public static String finished(Result result) {
        assertEquals(result.toString(), null, result.error);
        assertDelivered(result);
        return result.output;
    }

    /** Asserts that the delegate got exactly one processFailed, on the main thread, and returns its code. */
    public static STErrorCode failed(Result result) {
        assertEquals(result.toString(), null, result.output);
        assertDelivered(result);
        return result.error;
    }

    private static void assertDelivered(Result result) {
        assertEquals(1, result.callbacks);
        assertTrue(result.onMainThread);
    }

    public static String sha1(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%040x", new BigInteger(1, digest));
    }
}
