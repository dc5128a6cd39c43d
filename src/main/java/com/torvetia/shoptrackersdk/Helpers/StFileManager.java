package com.torvetia.shoptrackersdk.Helpers;

import android.util.Log;

import java.io.File;

/**
 * The SDK's log line and its files in the app's internal storage (StDataManager.appContext).
 */
public class StFileManager {
    private static final String TAG = "ShopTrackerSDK";

    public static void ShopTrackerSDKLog(String message) {
        Log.d(TAG, message);
    }

    /** The absolute path that appContext.openFileOutput(name) writes to. */
    public static String getInternalFilePath(String name) {
        return StDataManager.appContext.getFileStreamPath(name).getAbsolutePath();
    }

    public static boolean fileExists(String path) {
        return new File(path).exists();
    }

    public static boolean deleteInternalFile(String name) {
        return StDataManager.appContext.deleteFile(name);
    }
}
