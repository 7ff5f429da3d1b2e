/*
 * Shares one LocationManager subscription among many LocationListeners. The singleton registers
 * itself with the manager and keeps two lists: listeners that need GPS and listeners that accept
 * passive fixes. addListener and removeListener switch that one registration between GPS, passive
 * and none, depending on which lists still have members. Every callback it receives is passed on
 * to both lists, GPS listeners first. providerStatus records the outcome of the latest request for
 * each provider ("ON", "NA", "NP"), and getProviderStatus reports it.
 */
package de.taldevan.marinenavigator;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class LocationMultiplexer implements LocationListener {
	/**
	 * Listeners that asked for GPS. Updates are requested from the GPS provider while this list is
	 * non-empty.
	 */
	private ArrayList<LocationListener> gpsListeners;
	/**
	 * Listeners content with passive fixes. addListener keeps this list and gpsListeners disjoint,
	 * so each listener receives each fix once.
	 */
	private ArrayList<LocationListener> passiveListeners;
	private LocationManager locationManager;
	private static LocationMultiplexer instance = null;
	/**
	 * Result of the latest registration attempt for each provider. The constructor pre-sets "NP"
	 * for GPS when fine-location permission is missing.
	 */
	private HashMap<String, String> providerStatus = new HashMap<String, String>();
	private static final String TAG = LocationMultiplexer.class.getName();
	
	/**
	 * Only the LocationManager from the application context is kept. The passed context is used
	 * just for the permission check and is not stored.
	 */
	private LocationMultiplexer(Context context) {
		gpsListeners = new ArrayList<LocationListener>();
		passiveListeners = new ArrayList<LocationListener>();
		locationManager = (LocationManager) context
				.getApplicationContext().getSystemService(
						Context.LOCATION_SERVICE);
		if (ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            this.providerStatus.put(LocationManager.GPS_PROVIDER,"NP");
        }
	}

	/**
	 * Creates the instance lazily on the first call. Later calls ignore their context argument.
	 */
	public static LocationMultiplexer getInstance(Context context) {
		if(instance == null) {
			instance = new LocationMultiplexer(context);
		}
		return instance;
	}

	/**
	 * Immediately try to activate the given LocationListener 
	 * Request updates only if there isn't an LocationListener currently active.
	 * @param provider
	 * 		  either LocationManager.GPS_PROVIDER or LocationManager.PASSIVE_PROVIDER.
	 * @param locationListener
	 */
	public  void addListener(String provider, LocationListener locationListener) {
        Log.i(TAG, "add locationListener=" + locationListener + " al=" + gpsListeners.size() + " pl=" + passiveListeners.size());
		// A null listener is ignored, as is every call when no LocationManager was obtained.
		if (locationListener == null || locationManager == null) {

			return;
		}

        // Providers are matched by reference with ==, so only the LocationManager constants
        // themselves select a branch. Any other string leaves both lists unchanged.
        if(provider == LocationManager.GPS_PROVIDER) {
            // remove from passiveListeners when new listener needs GPS
            this.passiveListeners.remove(locationListener);
            if(!this.gpsListeners.contains(locationListener)){
                // Only the first GPS listener triggers a request. removeUpdates first cancels any
                // passive registration that may be active.
                if (gpsListeners.isEmpty()) {
                    locationManager.removeUpdates(this);
                    Log.i(TAG, "request Location Updates (active)");
                    // The status is set to "ON" before the request, and the catch blocks below
                    // overwrite it if the request fails.
                    this.providerStatus.put(provider,"ON");
                    try{
                        this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                                0, 0, this);
                    } catch(IllegalArgumentException e){
                        /*
                        IllegalArgumentException - if provider does not exist
                         */
                        this.providerStatus.put(provider,"NA");
                        Log.i(TAG, "GPS provider doesn't exists on this device");
                    } catch(SecurityException e){
                        /*
                        SecurityException - if the app does not have ACCESS_FINE_LOCATION permission.
                         */
                        this.providerStatus.put(provider,"NP");
                        Log.i(TAG, "GPS missing permission");
                    }


                }
                // The listener is added even when the request failed, so a later removeListener
                // still finds it.
                this.gpsListeners.add(locationListener);
            }
        } else if(provider == LocationManager.PASSIVE_PROVIDER) {
            // Falls back to passive when this listener is the last GPS listener, and requests
            // passive for the first listener when none is registered. Otherwise GPS stays on for
            // the others, and passive listeners still get those fixes because onLocationChanged
            // delivers to both lists.
            if((this.gpsListeners.contains(locationListener) && this.gpsListeners.size() == 1)
                    || (this.gpsListeners.isEmpty() && this.passiveListeners.isEmpty())){
                // disable the updates of the gpsListeners
                locationManager.removeUpdates(this);
                Log.i(TAG, "request Location Updates (passive)");
                this.providerStatus.put(provider,"ON");
                try{
                    this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                            0, 0, this);
                } catch(IllegalArgumentException e){
                    /*
                    IllegalArgumentException - if provider does not exist
                     */
                    this.providerStatus.put(provider,"NA");
                    Log.i(TAG, "GPS provider doesn't exists on this device");
                } catch(SecurityException e){
                    /*
                    SecurityException - if no permission is present
                     */
                    this.providerStatus.put(provider,"NP");
                    Log.i(TAG, "GPS no permission");
                }
            }
            // The removal must come after the check above, because that check needs this listener
            // to still be in gpsListeners.
            this.gpsListeners.remove(locationListener);
            if(!passiveListeners.contains(locationListener))
                this.passiveListeners.add(locationListener);
        }
	}

	/**
	 * When the last GPS listener leaves, GPS updates stop and passive updates resume if passive
	 * listeners remain. When the last passive listener leaves and no GPS listeners are left, all
	 * updates stop. A listener found in neither list is ignored.
	 */
	public void removeListener(LocationListener locationListener) {
        Log.i(TAG, "remove locationListener=" + locationListener + " al=" + gpsListeners.size() + " pl=" + passiveListeners.size());
		if(locationListener != null) {

			if(gpsListeners.contains(locationListener)) {
                this.gpsListeners.remove(locationListener);
                // Other GPS listeners keep the GPS request alive, so nothing is changed.
                if(!gpsListeners.isEmpty() || locationManager == null) {
                    return;
                }
                Log.i(TAG, "removeUpdates");
                this.locationManager.removeUpdates(this);
                // register passive updates, if there are still passive listeners
                if(!this.passiveListeners.isEmpty()){
                    Log.i(TAG, "request Location Updates (passive)");
                    try{
                        this.locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                                0, 0, this);
                    } catch(IllegalArgumentException e){
                        Log.i(TAG, "GPS provider doesn't exists on this device");
                    } catch(SecurityException e){
                    Log.i(TAG, "GPS no permission");
                    }
                }
			} else if(this.passiveListeners.contains(locationListener)){
                this.passiveListeners.remove(locationListener);
                // The registration is kept while any listener of either kind remains.
                if(!passiveListeners.isEmpty() || !gpsListeners.isEmpty() || locationManager == null) {
                    return;
                }
                Log.i(TAG, "removeUpdates");
                this.locationManager.removeUpdates(this);
            }
		}
	}

	public boolean isProviderEnabled(String provider) {
		if(this.locationManager != null) {
			return this.locationManager.isProviderEnabled(provider);
		}

		return false;
	}

	/**
	 * Returns "OFF" when the provider is disabled or no manager exists. Otherwise it returns the
	 * recorded status, or "NA" if this provider was never requested, for example an enabled GPS
	 * before any addListener call.
	 */
	public String getProviderStatus(String provider){
		String status;
		if(this.locationManager != null && this.locationManager.isProviderEnabled(provider)){
			status = this.providerStatus.get(provider);
			if (status == null)
				status = "NA";
		} else {
			status = "OFF";
		}
		return status;
	}

	@Override
	public void onLocationChanged(Location location) {
        Log.i(TAG, "onLocationChanged al=" + gpsListeners.size() + " pl=" + passiveListeners.size());
		// Iterating over copies lets a listener add or remove itself during its callback without
		// breaking the loop.
		ArrayList<LocationListener> gpsListenersClone = (ArrayList<LocationListener>) this.gpsListeners.clone();
		ArrayList<LocationListener> passiveListenersClone = (ArrayList<LocationListener>) this.passiveListeners.clone();
		for (LocationListener listener : gpsListenersClone) {
			listener.onLocationChanged(location);
		}
		for (LocationListener listener : passiveListenersClone) {
			listener.onLocationChanged(location);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		for (LocationListener listener : this.gpsListeners) {
			listener.onProviderDisabled(provider);
		}
		for (LocationListener listener : this.passiveListeners) {
			listener.onProviderDisabled(provider);
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		for (LocationListener listener : this.gpsListeners) {
			listener.onProviderEnabled(provider);
		}
		for (LocationListener listener : this.passiveListeners) {
			listener.onProviderEnabled(provider);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		for (LocationListener listener : this.gpsListeners) {
			listener.onStatusChanged(provider, status, extras);
		}
		for (LocationListener listener : this.passiveListeners) {
			listener.onStatusChanged(provider, status, extras);
		}
	}

}
