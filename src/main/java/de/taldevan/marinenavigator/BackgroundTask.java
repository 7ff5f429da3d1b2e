/*
 * An AsyncTask whose background step hands its parameters to computeResult, which returns null
 * here; the constructor, bindActivity, prepare and reset have empty bodies.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.os.AsyncTask;

public class BackgroundTask extends AsyncTask<Void, Integer, String> {
	private static final String TAG = BackgroundTask.class.getName();
	
	public BackgroundTask(Activity context) {}
	public void bindActivity(Activity context) {}

	@Override protected String doInBackground(Void... params) {
		return computeResult(params);
	}

	protected String computeResult(Void... params) {
		return null;
	}
	
	public static void prepare() {
	}
	
	public void reset() {
	}
}
