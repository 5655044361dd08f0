package com.zalratra.android.model;

public interface CachedRequestListener {

  public void onRequestStart();

  /**
   * Reports a payload and whether it came from the cache, with an error or null.
   */
  public void onRequestComplete(Object result, boolean fromCache, ErrorInfo error);
}
