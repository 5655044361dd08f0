/*
 * Callback that receives a start notice, then data, a boolean and an error.
 */
package com.zalratra.android.model;

public interface BooleanCallback {

  public void onStart();

  public void onResult(Object data, boolean boolValue, ErrorInfo error);
}
