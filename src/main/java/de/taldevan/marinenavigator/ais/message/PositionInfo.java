package de.taldevan.marinenavigator.ais.message;

/**
 * This interface gives access to the position information of a boat. The position information is the latitude and
 * longitude. The course over ground describes the direction of movement over surface of the earth. The speed over
 * ground describes the speed.
 */
public interface PositionInfo {

	/**
	 * @return the mmsi of this boat
	 */
	int getMmsi();

	/**
	 * @return the speed over ground
	 */
	float getSpeedOverGround();

	/**
	 * @return true if the provided position is valid
	 */
	boolean isPositionValid();

	/**
	 * If the position is not valid, the latitude is 91.0.
	 * 
	 * @return the latitude of the boat position
	 * @see #isPositionValid()
	 */
	double getLatitude();

	/**
	 * If the position is not valid, the longitude is 181.0.
	 * 
	 * @return the longitude of the boat position
	 * @see #isPositionValid()
	 */
	double getLongitude();

	/**
	 * The course over ground describes the track over surface of the earth.
	 * 
	 * @return course over ground
	 */
	float getCourseOverGround();

}
