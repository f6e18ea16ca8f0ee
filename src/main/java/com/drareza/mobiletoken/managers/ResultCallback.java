/*
 * A callback pair for asynchronous calls: one typed result, or an error string.
 */
package com.drareza.mobiletoken.managers;

public interface ResultCallback<T> {
	void onResultsAvailable(T data);
	void onError(String errorString);
}
