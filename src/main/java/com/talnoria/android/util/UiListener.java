package com.talnoria.android.util;

import com.talnoria.android.data.DataObject;

/**
 * Stage callbacks for a background action. Success reports a String, while cancellation reports a
 * DataObject.
 */
public interface UiListener {
	/**
	 * Called before the action is started.
	 */
	public void onPreExecute();
	/**
	 * Called during the processing of the action.
	 */
	public void onProgressUpdate(Integer... values);
	/**
     * Called after the action completed.
     * 
     * @param result - result of the action
     */
	public void onPostExecute(String result);
	/**
	 * Called if the task is cancelled.
	 */
	public void onCancelled(DataObject object);
}
