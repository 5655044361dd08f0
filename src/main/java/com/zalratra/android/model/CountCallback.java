package com.zalratra.android.model;

/**
 * Callback that receives a start notice, then data, a count and an error.
 */
public interface CountCallback {

  public void onStart();

  public void onResult(Object data, int count, ErrorInfo error);
}
