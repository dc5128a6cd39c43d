package com.torvetia.shoptrackersdk.Network;

import static com.torvetia.shoptrackersdk.HostApp.failed;
import static com.torvetia.shoptrackersdk.HostApp.finished;
import static com.torvetia.shoptrackersdk.HostApp.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.torvetia.shoptrackersdk.Helpers.StDataManager;
import com.torvetia.shoptrackersdk.Helpers.StLogManager;
import com.torvetia.shoptrackersdk.HostApp;
import com.torvetia.shoptrackersdk.STErrorCode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.LinkedHashMap;
import java.util.Map;

import standin.PanelServiceStandIn;

/** Jobs 1 to 8 as a host app runs them, against the panel service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PanelJobsTest {
    private static final String APP_KEY = "test-app-key";
    private PanelServiceStandIn panel;

    @Before
    public void startPanelService() throws Exception {
        panel = new PanelServiceStandIn(APP_KEY);
        HostApp.configure(panel, APP_KEY, "Test.Buyer@example.com");
    }

    @After
    public void stopPanelService() {
        panel.stop();
    }

    private String validate() throws Exception {
        // The later jobs read panelistId from StDataManager, so the value is copied out of the
        // JSON body here.
        String panelistId = new JSONObject(finished(run(delegate -> new ValidateMobileDevice(delegate, "token-1")))).getString("panelistId");
        StDataManager.panelistId = panelistId;
        return panelistId;
    }

    private void linkAccount() throws Exception {
        validate();
        // The account jobs need a validated device with a linked account.
        finished(run(AddAmazonAccountInDevice::new));
    }

    @Test
    public void validateMobileDeviceRegistersTheDeviceAndItsToken() throws Exception {
        String panelistId = validate();

        Map<String, String> device = panel.device("example-device-1");
        assertEquals("example-panel", device.get("panelName"));
        assertEquals("token-1", device.get("deviceToken"));
        assertEquals(StDataManager.sdkVersion, device.get("sdkVersion"));
        assertEquals("2.3.0", device.get("appVersion"));
        assertEquals(panelistId, device.get("panelistId"));
    }

    @Test
    public void getPanelistProfileAnswersTheProfile() throws Exception {
        String panelistId = validate();

        JSONObject profile = new JSONObject(finished(run(GetPanelistProfileRunnable::new)));

        assertEquals(panelistId, profile.getString("panelistId"));
        assertEquals("example-device-1", profile.getJSONArray("devices").getString(0));
    }

    @Test
    public void addAmazonAccountInDeviceLinksTheLowerCaseHash() throws Exception {
        linkAccount();

        assertEquals(StDataManager.amazonUserIdSHA1LowerCase, panel.device("example-device-1").get("account"));
    }

    @Test
    public void amazonAccountSyncRequiredAnswersForThePanel() throws Exception {
        linkAccount();

        assertTrue(new JSONObject(finished(run(AmazonAccountSyncRequiredRunnable::new))).getBoolean("syncRequired"));
    }

    @Test
    public void amazonAccountDateRangeAnswersTheDates() throws Exception {
        linkAccount();

        JSONObject range = new JSONObject(finished(run(AmazonAccountDateRangeRunnable::new)));

        // compareTo on the strings orders the dates correctly only while both share a fixed-width,
        // year-first form such as yyyy-MM-dd.
        assertTrue(range.getString("startDate").compareTo(range.getString("endDate")) < 0);
    }

    @Test
    public void passwordUpdatedRequestIsRecorded() throws Exception {
        linkAccount();

        finished(run(PasswordUpdatedRequest::new));

        assertNotNull(panel.device("example-device-1").get("passwordUpdated"));
    }

    @Test
    public void initiatePassiveDataCollectionMarksTheDevice() throws Exception {
        validate();

        finished(run(InitiatePassiveDataCollection::new));

        assertEquals("true", panel.device("example-device-1").get("collecting"));
    }

    @Test
    public void writeLogUploadsTheEntry() throws Exception {
        StDataManager.panelistId = "p-77";

        // writeLog returns before its upload is stored, so the test polls with awaitLogEntry.
        StLogManager.writeLog("Collection started", "Warning");

        Map<String, String> expected = new LinkedHashMap<>();
        expected.put("panelListId", "p-77");
        expected.put("deviceId", "example-device-1");
        expected.put("deviceType", "1");
        expected.put("errorMessage", "Collection started");
        expected.put("type", "Warning");
        // The map must match the stored entry field for field; the field order does not matter for
        // map equality.
        assertEquals(expected, HostApp.awaitLogEntry(panel, "Collection started"));
    }

    @Test
    public void sendMobileLogSendsTheDeviceIdWhenNoPanelistIdIsKnown() throws Exception {
        StLogManager.writeLog("Before validation", "Info");

        assertEquals("example-device-1", HostApp.awaitLogEntry(panel, "Before validation").get("panelListId"));
    }

    @Test
    public void validateMobileDeviceDeliversThe401Body() throws Exception {
        StDataManager.applicationKey = "wrong-key";

        // With a wrong key, ValidateMobileDevice still finishes and hands over the 401 body, and
        // no device is registered.
        String body = finished(run(delegate -> new ValidateMobileDevice(delegate, "token-1")));

        assertEquals("appKey is not valid", new JSONObject(body).getString("error"));
        assertEquals(null, panel.device("example-device-1"));
    }

    @Test
    public void aStatusTheJobDoesNotAcceptGivesServerError() throws Exception {
        // 404: the device was never validated
        assertEquals(STErrorCode.STServerError, failed(run(GetPanelistProfileRunnable::new)));
        assertEquals(STErrorCode.STServerError, failed(run(InitiatePassiveDataCollection::new)));
        assertEquals(STErrorCode.STServerError, failed(run(PasswordUpdatedRequest::new)));

        // The account jobs are rejected here because of the wrong key.
        StDataManager.applicationKey = "wrong-key";
        assertEquals(STErrorCode.STServerError, failed(run(AddAmazonAccountInDevice::new)));
        assertEquals(STErrorCode.STServerError, failed(run(AmazonAccountSyncRequiredRunnable::new)));
        assertEquals(STErrorCode.STServerError, failed(run(AmazonAccountDateRangeRunnable::new)));
    }

    @Test
    public void anUnsetUrlOrCertificateGivesNetworkError() throws Exception {
        StDataManager.ValidateMobileDeviceUrl = null;
        // A null URL or a null certificate gives STNetworkError, not STServerError.
        assertEquals(STErrorCode.STNetworkError, failed(run(delegate -> new ValidateMobileDevice(delegate, "token-1"))));

        StDataManager.CertificateFile = null;
        assertEquals(STErrorCode.STNetworkError, failed(run(GetPanelistProfileRunnable::new)));
    }

    @Test
    public void amazonAccountDateRangeCounts202AsSuccess() throws Exception {
        validate();

        JSONObject answer = new JSONObject(finished(run(AmazonAccountDateRangeRunnable::new)));

        assertEquals(false, answer.getBoolean("linked"));
    }
}
