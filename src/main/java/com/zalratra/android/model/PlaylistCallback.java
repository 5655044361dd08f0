package com.zalratra.android.model;

public interface PlaylistCallback {

  public void onStart();

  /**
   * Callback that receives a start notice, then data, a next-page token and an error.
   */
  public void onResult(Object data1, String nextPageToken, ErrorInfo error);
}
