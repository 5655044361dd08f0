package com.zalratra.android.model;

public interface RequestListener {

  public void onRequestStart();

  /**
   * Reports the result, or an error with a null result.
   */
  public void onRequestComplete(Object result, ErrorInfo error);
}
