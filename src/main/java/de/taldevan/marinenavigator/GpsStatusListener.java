/*
 * Callback receiving a GPS status event code with its status snapshot.
 */
package de.taldevan.marinenavigator;

import android.location.GpsStatus;

public interface GpsStatusListener {

    public void onGpsStatusChanged(int event, GpsStatus status);
}
