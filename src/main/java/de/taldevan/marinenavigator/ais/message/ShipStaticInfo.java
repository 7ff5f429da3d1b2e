package de.taldevan.marinenavigator.ais.message;

/**
 * This interface gives access to the static information of a boat. The static information is the name of the boat
 * (vesselName), the MMSI, the call sign, the destination and the 4 dimensions A, B, C and D.
 */
public interface ShipStaticInfo {

	int getMmsi();

	/**
	 * May be null, and getDestination may be empty, when the message carries neither, as in
	 * ExtendedPositionReport.
	 */
	String getCallSign();

	String getVesselName();

	int getDimensionA();

	int getDimensionB();

	int getDimensionC();

	int getDimensionD();

	String getDestination();

}
