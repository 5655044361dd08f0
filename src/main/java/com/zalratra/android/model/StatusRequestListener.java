package com.zalratra.android.model;

public interface StatusRequestListener {

  public void onRequestStart();

  /**
   * Reports a payload and the HTTP status, with an error or null.
   */
  public void onRequestComplete(Object result, int status, ErrorInfo error);
}
