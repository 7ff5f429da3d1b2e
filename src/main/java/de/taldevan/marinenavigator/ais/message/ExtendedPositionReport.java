/*
 * Decodes message type 19, built when the payload starts with 'C', reading position, course,
 * heading, name, ship type and dimensions at fixed bit offsets in the constructor. The getters
 * return the decoded values, while the call sign is always null and the destination always empty.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisException;

public class ExtendedPositionReport extends AisMessage implements NameMarker, ShipStaticInfo, PositionInfo {

	private final int messageType;

	private final int repeatIndicator;

	private final int mmsi;

	private final float speedOverGround;

	private final boolean positionAccuracy;

	private boolean positionValid;

	private final double longitude;

	private final double latitude;

	private final float courseOverGround;

	private final float heading;

	private final boolean hasHeading;

	private final int timestamp;

	private final String vesselName;

	private final int shipType;

	private final int dimensionA;

	private final int dimensionB;

	private final int dimensionC;

	private final int dimensionD;

	private final int positionFixType;

	private final boolean dataTerminalReady;

	private final boolean raimFlag;

	ExtendedPositionReport(final String sentenceType, final int fragmentCount, final int sequenceId, final String channel, final String payload) throws AisException {
		super(sentenceType, fragmentCount, sequenceId, channel, payload);

		this.messageType = readBits(0, 6, false);
		this.repeatIndicator = readBits(6, 2, false);
		this.mmsi = readBits(8, 30, false);
		int speed = readBits(46, 10, false);
		// Speed is in tenths: raw 123 gives 12.3, and raw 1023 gives 0.
		this.speedOverGround = ((speed == 1023) ? 0 : (speed / 10f));

		this.positionAccuracy = readBits(56, 1, false) != 0 ? true : false;
		int trueLongitude = readBits(57, 28, true);
		int trueLatitude = readBits(85, 27, true);
		// Positions come in 1/600000 degree; 108600000 is 181 × 600000 and 54600000 is 91 ×
		// 600000, and either makes the position invalid, stored as 181 and 91.
		if (trueLongitude == 108600000 || trueLatitude == 54600000) {
			this.positionValid = false;
			this.longitude = 181;
			this.latitude = 91;
		} else {
			this.positionValid = true;
			this.longitude = trueLongitude / 600000.0;
			this.latitude = trueLatitude / 600000.0;
		}
		// Course is in tenths of a degree, so raw 3600 gives 360.0.
		this.courseOverGround = readBits(112, 12, false) / 10.0F;
		int headingDegree = readBits(124, 9, false);
		// Raw heading 511 means no heading; heading is then stored as 0 with hasHeading false.
		this.hasHeading = (headingDegree != 511);
		if (this.hasHeading) {
			this.heading = headingDegree;
		} else {
			this.heading = 0;
		}
		this.timestamp = readBits(133, 6, false);
		// 120 bits give a name of 20 six-bit characters; bits 139 to 142 are not read.
		this.vesselName = readText(143, 120);
		this.shipType = readBits(263, 8, false);
		// A and B have 9 bits (0 to 511), C and D 6 bits (0 to 63).
		this.dimensionA = readBits(271, 9, false);
		this.dimensionB = readBits(280, 9, false);
		this.dimensionC = readBits(289, 6, false);
		this.dimensionD = readBits(295, 6, false);
		this.positionFixType = readBits(301, 4, false);
		this.raimFlag = readBits(305, 1, false) != 0;
		// A set bit stores dataTerminalReady as false, a clear bit as true.
		this.dataTerminalReady = readBits(306, 1, false) == 1 ? false : true;
	}

	@Override
	public int getMmsi() {
		return mmsi;
	}

	@Override
	public String getCallSign() {
		return null;
	}

	@Override
	public String getVesselName() {
		return vesselName;
	}

	@Override
	public float getSpeedOverGround() {
		return speedOverGround;
	}

	@Override
	public boolean isPositionValid() {
		return positionValid;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public float getCourseOverGround() {
		return courseOverGround;
	}

	@Override
	public int getDimensionA() {
		return dimensionA;
	}

	@Override
	public int getDimensionB() {
		return dimensionB;
	}

	@Override
	public int getDimensionC() {
		return dimensionC;
	}

	@Override
	public int getDimensionD() {
		return dimensionD;
	}

	@Override
	public String getDestination() {
		return "";
	}

}
