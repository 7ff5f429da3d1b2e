/*
 * Callbacks a display implements to receive the mark position, GPS status, location and speed,
 * navigation target data with bearing, declination, distance and ETA, and text messages.
 */
package de.taldevan.marinenavigator;

import android.location.GpsStatus;

public interface NavigationDisplay {

    public void setMarkPosition(NauticalLocation loc);
    public void setGpsStatus(GpsStatus status);
    public void onLocationUpdate(NauticalLocation loc, float speed);
    public void onNavigationUpdate(NauticalLocation tgtPos, float tgtBearing,
                                   float declination, float totalDistance, String tgtDesc, long eta);
    public void onGpsData(float bearing, float declination, float distance, long eta,
                          String markerName);
    public void onStatusMessage(String s);
    public void onMessage(String s);
}
