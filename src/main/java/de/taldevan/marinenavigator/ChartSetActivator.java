/*
 * Activates a chart set off the UI thread: it posts the install id, the chart set name and the
 * unlock code to the activation server, checks that the returned license is bound to this install,
 * and writes the response bytes over the chart set file. doInBackground delegates to activate,
 * whose null-or-message result goes through onPostExecute to showResult on the UI thread. The
 * activity passed to the constructor is used only there, for toasts and for restarting the chart
 * list.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class ChartSetActivator extends AsyncTask< ChartSetActivator.ActivationParams, Void, String > {

    private static final String LOG_TAG = ChartSetActivator.class.getName();
    
    private Activity activity;
    
    /**
     * The caller fills this in before execute; activate rejects the call if any of its three
     * fields is null.
     */
    static public class ActivationParams {
    	
    	public URL activationUrl;
    	public File chartSetFile;
    	public String unlockCode;
    	
    }
    
    public ChartSetActivator( Activity _activity ) {
    	super();
    	activity = _activity;
    }

	@Override
	protected String doInBackground( ChartSetActivator.ActivationParams... params ) {
		// Only params[0] is used; any further parameter objects are ignored.
		return activate(params);
	}

	@Override
	protected void onPostExecute(String response) {
		showResult(response);
	}
    
    // Returns null on success, otherwise an error message.
    protected String activate(ActivationParams... params) {
    	if (params[0].activationUrl != null && params[0].chartSetFile != null && params[0].unlockCode != null) {
   			HttpURLConnection conn = null;
			try {
				conn = (HttpURLConnection) params[0].activationUrl.openConnection();
				conn.setReadTimeout(5000);
	    		conn.setConnectTimeout(5000);
	    		conn.setRequestMethod("POST");
	    		conn.setDoInput(true);
	    		conn.setDoOutput(true);
	    		conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded; charset=utf-8");
	    		conn.setRequestProperty("Accept", "application/xml");
	    		
	    		OutputStream os = null;
	    		BufferedWriter writer = null;
	    		try {
		    		os = conn.getOutputStream();
		    		writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		    		// The body is form-encoded in a fixed order, e.g. hw_id=<install
		    		// id>&chart_set_name=baltic&unlock_code=ABCD1234, with each value URL-encoded
		    		// so that spaces become '+'.
		    		writer.write( "hw_id=" + URLEncoder.encode( MarineNavigator.installId.toString(), "UTF-8" ) );
				    String chartSetName = params[0].chartSetFile.getName();
					// Same name rule as the dialog: the file name up to its first dot.
					writer.write( "&chart_set_name=" + URLEncoder.encode( chartSetName.substring( 0, chartSetName.indexOf( '.' )), "UTF-8" ) );
		    		writer.write( "&unlock_code=" + URLEncoder.encode(params[0].unlockCode, "UTF-8") );
		    		writer.flush();
	    		} finally {
					if (writer!=null) writer.close();
					if (os!=null) os.close();
	    		}
	    		
				conn.connect();
				int responseCode = conn.getResponseCode();
				// Both 200 and 201 count as success; any other code, for example 403, yields the
				// message "wrong activation server response (403)".
				if (responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_OK) {
					BufferedInputStream inputStream = null;
					ByteArrayOutputStream baos = null;
					ByteArrayInputStream byteInputStream = null;
					FileOutputStream fileOutputStream = null;
					try {
						inputStream = new BufferedInputStream( conn.getInputStream() );
						baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int count;
						// The whole body is buffered in memory so that it can be parsed as a
						// license and then written unchanged to the file; cancellation stops the
						// reading early.
						while( (count = inputStream.read(buffer)) != -1 && !isCancelled()) {
							baos.write(buffer, 0, count);
					    }
						
						byteInputStream = new ByteArrayInputStream(baos.toByteArray());
						
						LicenseReader reader = new LicenseReader(byteInputStream);
						License license = reader.readLicense();
						reader.close();
						if (license != null) {
							if (license.binding != null) {
								// Only a license whose binding names this install's id is stored,
								// and the chart set file is opened for writing only after this
								// check, so a mismatch leaves it untouched.
								if (license.binding.deviceId.equals(MarineNavigator.installId)) {
									fileOutputStream = new FileOutputStream(params[0].chartSetFile);
						    		baos.writeTo(fileOutputStream);
								} else {
									Log.e(LOG_TAG, "device id mismatch");
									return "device id mismatch";
								}
							} else {
								Log.e(LOG_TAG, "invalid token");
								return "invalid token";
							}
				    	} else {
				    		Log.e(LOG_TAG, "invalid token");
				    		return "internal error";
				    	}
					} finally {
						if (fileOutputStream!=null) fileOutputStream.close();
						if (byteInputStream!=null) byteInputStream.close();
						if (baos!=null) baos.close();
						if (inputStream!=null) inputStream.close();
					}
				} else {
					Log.e(LOG_TAG, "wrong activation server response (" + responseCode + ")");
					return "wrong activation server response (" + responseCode + ")";
				}
			} catch (IOException e) {
				Log.e(LOG_TAG, "activation server " + params[0].activationUrl + " not reachable", e);
				return "activation server " + params[0].activationUrl + " not reachable";
			} finally {
				// The connection is released on every return path, whether success or error.
				if (conn!=null) conn.disconnect();
			}
    	} else {
    		Log.e(LOG_TAG, "wrong activation parameter");
    		return "wrong activation parameter";
    	}
    	return null;
    }

    protected void showResult( String response ) {
        super.onPostExecute(response);
        // On success the headers are reloaded and the chart list is started on a cleared task
        // stack while this activity finishes, so the newly activated set is listed; on failure
        // only the message is shown.
        if (response == null) {
        	Toast.makeText(activity, "chart set activated", Toast.LENGTH_LONG).show();
   			MarineNavigator.reloadHeaders();
   			activity.startActivity(new Intent(activity, ChartList.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
   			activity.finish();
        } else {
        	Toast.makeText(activity, "chart set activation failed\n" + response, Toast.LENGTH_LONG).show(); 
        }
    }

}
