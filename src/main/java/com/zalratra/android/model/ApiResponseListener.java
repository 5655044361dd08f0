/*
 * Callback for a request: called at its start, then with a result object or an error.
 */
package com.zalratra.android.model;

public interface ApiResponseListener {
	void onRequestStarted();
	void onRequestResult(Object o, ErrorInfo err);
}
