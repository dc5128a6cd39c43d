package com.torvetia.shoptrackersdk;

/**
 * Outcome codes that the network classes hand to AsyncResponse.processFailed.
 */
public enum STErrorCode {
    STNoError,
    STServerError,
    STNetworkError,
    STNetworkHttpsError
}
