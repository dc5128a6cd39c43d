package com.torvetia.shoptrackersdk.Helpers;

import com.torvetia.shoptrackersdk.Network.SendMobileLog;

public class StLogManager {

    /** Logs the entry, then uploads it to the panel service with SendMobileLog. */
    public static void writeLog(String message, String type) {
        StFileManager.ShopTrackerSDKLog(type + ": " + message);
        new SendMobileLog().execute(message, type);
    }
}
