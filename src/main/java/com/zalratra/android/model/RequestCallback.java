package com.zalratra.android.model;

public interface RequestCallback {

  /**
   * Callback that receives a start notice, then data, a code, a message and an error.
   */
  public void onStart();

  public void onResult(Object data, String code, String message, ErrorInfo error);
}
