/*
 * Decodes message type 18, built when the payload starts with 'B', at fixed bit offsets in its
 * constructor, using the same speed, position, course and heading rules as the other position
 * reports, and exposes the PositionInfo values through its getters.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisException;

public class PositionReportB extends AisMessage implements NameMarker, PositionInfo {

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

	private final boolean raimFlag;

	private final int radioStatus;

	PositionReportB(final String sentenceType, final int fragmentCount, final int sequenceId, final String channel, final String payload) throws AisException {
		super(sentenceType, fragmentCount, sequenceId, channel, payload);

		this.messageType = readBits(0, 6, false);
		this.repeatIndicator = readBits(6, 2, false);
		this.mmsi = readBits(8, 30, false);
		// Speed starts at bit 46, so bits 38 to 45 are not read; raw 1023 gives 0.
		int speed = readBits(46, 10, false);
		this.speedOverGround = ((speed == 1023) ? 0 : (speed / 10f));

		this.positionAccuracy = readBits(56, 1, false) != 0 ? true : false;
		int trueLongitude = readBits(57, 28, true);
		int trueLatitude = readBits(85, 27, true);
		// Either marker, 181 or 91 degrees in 1/600000 degree units, makes the position invalid.
		if (trueLongitude == 108600000 || trueLatitude == 54600000) {
			this.positionValid = false;
			this.longitude = 181;
			this.latitude = 91;
		} else {
			this.positionValid = true;
			this.longitude = trueLongitude / 600000.0;
			this.latitude = trueLatitude / 600000.0;
		}
		// Course in tenths of a degree: raw 905 gives 90.5.
		this.courseOverGround = readBits(112, 12, false) / 10.0F;
		int headingDegree = readBits(124, 9, false);
		// Raw heading 511 means none, stored as 0.
		this.hasHeading = (headingDegree != 511);
		if (this.hasHeading) {
			this.heading = headingDegree;
		} else {
			this.heading = 0;
		}
		this.timestamp = readBits(133, 6, false);
		// bits 139 to 146 are not read
		this.raimFlag = readBits(147, 1, false) != 0;
		// Radio status takes the last 20 bits, 148 to 167, of the 168-bit message.
		this.radioStatus = readBits(148, 20, false);
	}

	@Override
	public int getMmsi() {
		return mmsi;
	}

	/**
	 * @return the speed over ground
	 */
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

}
