/*
 * A FloatPoint with an extra bearing, which both constructors leave at zero.
 */
package de.taldevan.marinenavigator;

public class ScreenPoint extends FloatPoint
{
	public float bearing;

    public ScreenPoint () {
    }

    public ScreenPoint (float x, float y) {
        super (x, y);
    }

}
