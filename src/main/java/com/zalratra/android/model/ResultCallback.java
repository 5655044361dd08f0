package com.zalratra.android.model;

public interface ResultCallback {

  public void onStart();

  /**
   * Reports the result, or an error with a null result.
   */
  public void onResult(Object result, ErrorInfo error);
}
