/*
 * Settings screen that applies each change at once to the running main activity, reached through
 * MarineNavigator.getAppContext(), and to the AIS service. onCreate inflates the preference tree,
 * keeps references to the preferences that get hidden and shown, and shapes the logging and AIS
 * categories from the stored values. The change listener is registered only between onResume and
 * onPause. onSharedPreferenceChanged dispatches on the changed key: display keys update or restart
 * the main activity, logging keys go to its TrackView, and AIS keys validate input and start or
 * stop AisService through setAisRunning.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator.ais.AisFragment;
import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator2.R;

public class Preferences extends PreferenceActivity implements OnSharedPreferenceChangeListener
{
	/**
	 * Held in fields because updateLoggingPreferences and updateAisPreferences detach these
	 * preferences from their categories and must add the same objects back later.
	 */
	private Preference aisOnOffPref;
	private Preference loggingModePref;
	private Preference maxTurnPref;
	private Preference maxXtePref;
	private Preference maxTimePref;
	private Preference maxDistancePref;
	private Preference aisUdpPortPref;
	private Preference aisTcpServerAddressPref;
	private Preference aisTcpServerPortPref;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		
		aisOnOffPref = findPreference("ais_on_off");
		loggingModePref = findPreference("logging_mode");
		maxTurnPref = findPreference("max_turn");
		maxXtePref = findPreference("max_xte");
		maxTimePref = findPreference("max_time");
		maxDistancePref = findPreference("max_distance");
		aisUdpPortPref = findPreference("ais_udp_port");
		aisTcpServerAddressPref = findPreference("ais_tcp_server_address");
		aisTcpServerPortPref = findPreference("ais_tcp_server_port");
		
		SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
		// Shapes both categories to the stored values before the screen is shown; the defaults
		// match those used in the listener.
		updateLoggingPreferences(prefs.getString("logging_mode", "power_saving"));
		updateAisPreferences(prefs.getString("ais_internet_protocol", "UDP"));
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Paired with the unregister in onPause, so changes are handled only while this screen is
		// in the foreground.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{ 
		super.onPause(); 
		getPreferenceScreen().getSharedPreferences ().unregisterOnSharedPreferenceChangeListener(this); 
	} 
	
	@SuppressLint("NewApi")
	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key)
	{
		switch (key)
		{
			case "sounding_units":
				TextView soundingUnitsView = (TextView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.sounding_units);
				Chart chart = MarineNavigator.getChartView().getChart();
				if(chart != null)
				{
					// The units label is shown only when the chart has units other than "UNKNOWN"
					// and the option is on; with no chart loaded, nothing changes.
					if (chart.units != null && (!chart.units.equals("UNKNOWN")) && pref.getBoolean("sounding_units", false))
					{
						soundingUnitsView.setText(chart.units);
						soundingUnitsView.setVisibility(View.VISIBLE);
					}
					else
					{
						soundingUnitsView.setVisibility(View.GONE);
					}
				}
				break;
			
			case "day_mode":
			case "symbol_size":
				// Theme and symbol size take effect only when the main activity is built again:
				// recreate is used where the platform offers it; otherwise the main activity and
				// this screen are both finished and restarted with their own intents.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				{
					((Activity)MarineNavigator.getAppContext()).recreate();
				}
				else
				{
					Intent intent = ((Activity)MarineNavigator.getAppContext()).getIntent();
				    ((Activity)MarineNavigator.getAppContext()).finish();
				    ((Activity)MarineNavigator.getAppContext()).startActivity(intent);
				    intent = getIntent();
				    finish();
				    startActivity(intent);
				}
				break;
			
			case "screen_orientation":
				((Activity)MarineNavigator.getAppContext()).setRequestedOrientation(Integer.parseInt(pref.getString(key, "-1")));
				break;

			case "keep_screen_on":
				if (pref.getBoolean("keep_screen_on", false))
				{
					((Activity)MarineNavigator.getAppContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				else
				{
					((Activity)MarineNavigator.getAppContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
				break;
			
			case "logging_mode":
				String loggingMode = pref.getString(key, "power_saving");
				((TrackView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.track_view)).setLoggingMode(loggingMode);
				
				// After the track view gets the new mode string, the visible threshold preferences
				// are swapped to match it.
				updateLoggingPreferences(loggingMode);
				break;
			
			case "max_turn":
			case "max_xte":
			case "max_time":
			case "max_distance":
				((TrackView)((MarineNavigator)MarineNavigator.getAppContext()).findViewById(R.id.track_view)).setLoggingMode(pref.getString("logging_mode", "power_saving"));
				break;
				
			case "ais_on_off":
				boolean aisOnOff = pref.getBoolean(key, false);
				if (aisOnOff)
				{
					//trying to activate
					//1) check transmission protocol settings
					if (pref.getString("ais_internet_protocol", "UDP").equals("UDP"))
					{
						//UDP
						//- port number valid?
						try
						{
							// Ports from 0 to 65535 pass. "70000" gives the range toast and "abc"
							// the parse toast, and either one turns aisOnOff to false.
							int udpPort = Integer.parseInt(pref.getString("ais_udp_port", "10111"));
							if (udpPort < 0 || udpPort > 65535)
							{
								Toast.makeText(this, "udp port out of range", Toast.LENGTH_LONG).show();
								aisOnOff = false;
							}
						}
						catch (NumberFormatException e)
						{
							Toast.makeText(this, "invalid udp port", Toast.LENGTH_LONG).show();
							aisOnOff = false;
						}
					}
					else
					{
						//TCP
						//- port number valid?
						//- inet address string valid?
						try
						{
							int tcpPort = Integer.parseInt(pref.getString("ais_tcp_server_port", "2000"));
							if (tcpPort < 0 || tcpPort > 65535)
							{
								Toast.makeText(this, "tcp port out of range", Toast.LENGTH_LONG).show();
								aisOnOff = false;
							}
						}
						catch (NumberFormatException e)
						{
							Toast.makeText(this, "invalid tcp port", Toast.LENGTH_LONG).show();
							aisOnOff = false;
						}
						
						// Port and address are checked independently, so a bad port and a bad
						// address show two toasts; the address must pass one of the IPv4, IPv6 or
						// compressed IPv6 checks.
						String inetAddressText = pref.getString("ais_tcp_server_address", "192.168.1.100");
						if (!ActivityHelper.isIPv4(inetAddressText)
								&& !ActivityHelper.isIPv6(inetAddressText)
								&& !ActivityHelper.isIPv6Compressed(inetAddressText))
						{
							Toast.makeText(this, "invalid tcp ip address", Toast.LENGTH_LONG).show();
							aisOnOff = false;
						}
					}
					
					// Unchecks the box so the screen shows AIS as off when validation failed.
					if (!aisOnOff) ((CheckBoxPreference) aisOnOffPref).setChecked(false);
				}

				//start/stop the service
				setAisRunning(aisOnOff);
			break;
			
			case "ais_internet_protocol":
				// No break follows, so a protocol change also falls into the parameter cases
				// below, stopping AIS and unchecking its box.
				updateAisPreferences(pref.getString(key, "UDP"));
			
			case "ais_udp_port":
			case "ais_tcp_server_address":
			case "ais_tcp_server_port":
				//changes to the communication parameter imply the AIS service to stop
				setAisRunning(false);
				//We have to update the ais_on_off check box preference in this case,
				//since the change was made programatically and not throug the
				//preference dialog
				((CheckBoxPreference) aisOnOffPref).setChecked(false);
			break;
			
			case "ais_collision_detection_range":
			case "ais_safe_passing_distance":
				//update information on the status panel
				AisFragment aisFrag = (AisFragment) ((FragmentActivity)MarineNavigator.getAppContext()).getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
				// The fragment is absent when the main activity's layout has no AIS panel, and
				// then nothing is refreshed.
				if (aisFrag != null) aisFrag.loadSettings();
	
			break;
			
		}
	}
	
	/**
	 * Starts or stops AisService and tells the AIS fragment in the main activity, if it has one,
	 * about the new state.
	 */
	private void setAisRunning(boolean on)
	{
		// Looked up in the main activity, not in this one; the fragment is told of the change only
		// if it is present.
		AisFragment aisFragment = (AisFragment) ((FragmentActivity)MarineNavigator.getAppContext()).getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
		if (on)
		{
			this.startService(new Intent(this, AisService.class));
			if (aisFragment != null) aisFragment.onServiceStarted();
		}
		else
		{
			this.stopService(new Intent(this, AisService.class));
			if (aisFragment != null) aisFragment.onServiceStopped();
		}
	}
	
	private void updateLoggingPreferences(String loggingMode)
	{
		// Rebuilds the category for each known mode, always keeping the mode selector first:
		// power_saving shows it alone, max_xte_turn adds turn and XTE, and max_distance_time adds
		// time and distance. An unknown mode leaves the category as it is.
		PreferenceCategory loggingPrefs = (PreferenceCategory)findPreference("logging");
		switch(loggingMode)
		{
			case "power_saving":
				loggingPrefs.removeAll();
				loggingPrefs.addPreference(loggingModePref);
				break;
			case "max_xte_turn":
				loggingPrefs.removeAll();
				loggingPrefs.addPreference(loggingModePref);
				loggingPrefs.addPreference(maxTurnPref);
				loggingPrefs.addPreference(maxXtePref);
				break;
				
			case "max_distance_time":
				loggingPrefs.removeAll();
				loggingPrefs.addPreference(loggingModePref);
				loggingPrefs.addPreference(maxTimePref);
				loggingPrefs.addPreference(maxDistancePref);
				break;
		}
	}
	
	private void updateAisPreferences(String internetProtocol)
	{
		PreferenceCategory aisPrefs = (PreferenceCategory)findPreference("ais");
		// Removing all three first means repeated calls leave each field in the category at most
		// once; any protocol value other than "UDP" shows the TCP address and port.
		aisPrefs.removePreference(aisUdpPortPref);
		aisPrefs.removePreference(aisTcpServerAddressPref);
		aisPrefs.removePreference(aisTcpServerPortPref);
		
		if ("UDP".equals(internetProtocol))
		{
			aisPrefs.addPreference(aisUdpPortPref);
		}
		else
		{
			aisPrefs.addPreference(aisTcpServerAddressPref);
			aisPrefs.addPreference(aisTcpServerPortPref);
		}
	}
}
