/*
 * A screen position paired with a GPS-provider Location, written by hand through Externalizable.
 * Only integer screen coordinates and the longitude and latitude are kept.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.location.LocationManager;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SerializedPosition implements
                             Externalizable
{
  public ScreenPoint position = new ScreenPoint();
  public Location    location = new Location( LocationManager.GPS_PROVIDER );
  /**
   * 
   * @see java.io.Externalizable#writeExternal(java.io.ObjectOutput)
   */
  @Override
  public void writeExternal( ObjectOutput output ) throws IOException
  {
    // The fractional part of the screen coordinates is dropped. The write order here (x, y,
    // longitude, latitude) must match readExternal.
    output.writeInt( (int)position.x );
    output.writeInt( (int)position.y );
    output.writeDouble( location.getLongitude() );
    output.writeDouble( location.getLatitude() );
  }

  /**
   * 
   * @see java.io.Externalizable#readExternal(java.io.ObjectInput)
   */
  @Override
  public void readExternal( ObjectInput input ) throws IOException
  {
    // Fills the objects created by the field initializers; every other Location field keeps its
    // default value.
    position.x = input.readInt();
    position.y = input.readInt();
    location.setLongitude( input.readDouble() );
    location.setLatitude( input.readDouble() );
  }
}
