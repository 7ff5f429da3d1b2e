/*
 * Shares one platform satellite-status subscription among any number of GpsStatusListener objects
 * through a single process-wide instance. The LocationManager subscription opens when the first
 * listener is added and closes when the last one is removed. On API 31 and later a
 * GnssStatus.Callback is registered, and each of its events is mapped to the matching legacy
 * GpsStatus event code. On older releases this object is itself the legacy listener and fetches a
 * fresh GpsStatus for each event.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class GpsStatusMonitor implements GpsStatus.Listener {
  private static final String TAG = GpsStatusMonitor.class.getName();
  private LocationManager locationManager;
  private ArrayList<GpsStatusListener> listeners = new ArrayList<GpsStatusListener>();
  private static GpsStatusMonitor instance = null;
  /**
   * From API 31 on the GpsStatus listener is refused; the GNSS callback hands on the same events.
   */
  private GnssStatus.Callback gnssCallback = null;

  private GpsStatusMonitor(Context context) {
    // The application context is used so the instance does not hold on to the activity that first
    // asked for it.
    locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
  }

  /**
   * Only the first call's context matters; later calls return the existing instance and ignore
   * their argument.
   */
  public static GpsStatusMonitor getInstance(Context context) {
    if (instance == null)
      instance = new GpsStatusMonitor(context);
    return instance;
  }

  public void addListener(GpsStatusListener listener) {
    if (listener != null && !listeners.contains(listener)) {
      // A permission failure is only logged and the listener is still added; later adds never
      // retry registration, because the list is then non-empty.
      if (locationManager != null && listeners.isEmpty()) {
        try {
          if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R)
            locationManager.registerGnssStatusCallback(gnssCallback = new GnssStatus.Callback() {
              public void onStarted() { notifyListeners(GpsStatus.GPS_EVENT_STARTED, null); }
              public void onStopped() { notifyListeners(GpsStatus.GPS_EVENT_STOPPED, null); }
              // The time-to-first-fix value is dropped and no status object is passed on.
              public void onFirstFix(int ttff) { notifyListeners(GpsStatus.GPS_EVENT_FIRST_FIX, null); }
              public void onSatelliteStatusChanged(GnssStatus status) {
                notifyListeners(GpsStatus.GPS_EVENT_SATELLITE_STATUS, GpsStatus.create(status, 0));
              }
            }, null);
          else
            locationManager.addGpsStatusListener(this);
        } catch (SecurityException e) {
          Log.i(TAG, "GPS missing permission");
        }
      }
      listeners.add(listener);
    }
  }

  public void removeListener(GpsStatusListener listener) {
    if (listener != null) {
      listeners.remove(listener);
      if (locationManager != null && listeners.isEmpty()) {
        if (gnssCallback != null)
          locationManager.unregisterGnssStatusCallback(gnssCallback);
        else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R)
          locationManager.removeGpsStatusListener(this);
        gnssCallback = null;
      }
    }
  }

  @Override
  public void onGpsStatusChanged(int event) {
    if (locationManager != null) {
      try {
        notifyListeners(event, locationManager.getGpsStatus(null));
      } catch (SecurityException e) {
        Log.i(TAG, "GPS missing permission");
      }
    }
  }

  private void notifyListeners(int event, GpsStatus status) {
    for (GpsStatusListener listener : listeners) {
      listener.onGpsStatusChanged(event, status);
    }
  }
}
