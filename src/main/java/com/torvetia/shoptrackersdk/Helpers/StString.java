/*
 * Returns true for null or empty strings; whitespace-only strings count as non-empty.
 */
package com.torvetia.shoptrackersdk.Helpers;

public class StString {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
