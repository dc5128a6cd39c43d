/*
 * Callback interface that receives a request's body or its error code.
 */
package com.torvetia.shoptrackersdk.Network;

import com.torvetia.shoptrackersdk.STErrorCode;

public interface AsyncResponse {
  void processFinished(String output);

  void processFailed(STErrorCode errorCode);
}
