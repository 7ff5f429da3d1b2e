/*
 * Shows a dialog that asks for an unlock code for one chart set file and, once the code is long
 * enough, starts a background activation against the given server URL. newInstance stores the URL
 * and the file path as strings in the argument bundle, onCreate reads them back, and the submit
 * button turns them into a URL and a File again for ChartSetActivator. The dialog closes as soon
 * as the task is started, so the outcome is reported by the task, not here.
 */
package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ChartSetActivationFragment extends DialogFragment {
    
	private static final String LOG_TAG = ChartSetActivationFragment.class.getName();
    
    private String activationUrl;
    private String chartSetFilePath;
    
    /**
     * Use this factory rather than the constructor, because the values travel in the arguments
     * bundle and are restored from it by onCreate.
     */
    public static ChartSetActivationFragment newInstance(URL activationUrl, File chartSetFile) {
    	ChartSetActivationFragment f = new ChartSetActivationFragment();
        Bundle args = new Bundle();
        args.putString("activation_url", activationUrl.toString());
        args.putString("chart_set_file_path", chartSetFile.getPath());
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive recreation of the fragment, so the fields are refilled from them each
        // time the fragment is created.
        if (getArguments() != null) {
        	activationUrl = getArguments().getString("activation_url");
            chartSetFilePath = getArguments().getString("chart_set_file_path");
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
    	
        getDialog().setTitle("Chart Set Activation");
    	
        View view = layoutInflater.inflate(R.layout.fragment_activate_chart_set_web, viewGroup, false);
        
        TextView chartSetName = (TextView)view.findViewById(R.id.chartSetName);
        String chartSetFileName = new File(chartSetFilePath).getName();
        // The label is the file name cut before its first dot, so "baltic.v2.chart" shows
        // "baltic"; the name needs a dot, as indexOf otherwise returns -1.
        chartSetName.setText(chartSetFileName.substring(0, chartSetFileName.indexOf('.')));
        
        ((Button)view.findViewById(R.id.submit)).setOnClickListener(new Button.OnClickListener() {
        	
        	public void onClick(View v) {
        		
        		ChartSetActivator.ActivationParams params = new ChartSetActivator.ActivationParams();
        		try {
        			// The URL is parsed again on each click because only its string form is kept;
        			// a malformed URL is reported once and the dialog is closed, since another try
        			// cannot succeed.
        			params.activationUrl = new URL(activationUrl);
        			
        			params.chartSetFile = new File(chartSetFilePath);
        			EditText unlockCode = (EditText)getView().findViewById(R.id.unlockCode);
        			String code = unlockCode.getText().toString();
        			// A code shorter than eight characters, such as the seven-character "ABCD123",
        			// only raises a toast and leaves the dialog open for another try.
        			if (code.length() >= 8) {
        				params.unlockCode = code;
        			
        				ChartSetActivator chartSetActivator = new ChartSetActivator(getActivity());
	        			chartSetActivator.execute(params);
	        			
	        			// Dismissing right after execute works because the task holds the
	        			// activity, not this fragment, for its result toast.
	        			dismiss();
        			} else {
        				Toast.makeText(getContext(), "unlock code too short", Toast.LENGTH_LONG).show();
        			}
        		} catch (MalformedURLException e) {
        			Log.e(LOG_TAG, "wrong activation url");
        			Toast.makeText(getContext(), "wrong activation url " + activationUrl + " - please contact provider of chart set", Toast.LENGTH_LONG).show();                    				
        			dismiss();
       			}
        		
        	}
        	
        });
        
        ((Button)view.findViewById(R.id.cancel)).setOnClickListener(new Button.OnClickListener() {
        	
        	public void onClick(View v) {
       			dismiss();
        	}
        	
        });

        return view;
        
    }
    
}
