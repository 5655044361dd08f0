package com.zalratra.android.model;

public interface StringPairResultCallback {

  public void onStart();

  /**
   * Reports a payload and two strings, with an error or null.
   */
  public void onResult(Object result, String first, String second, ErrorInfo error);
}
