/*
 * Decodes message types 1 to 3, built when the payload starts with '1', '2' or '3', reading
 * navigation status, rate of turn, speed, position, course, heading and radio status at fixed bit
 * offsets in the constructor. The getters expose only the PositionInfo values.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisException;

public class PositionReport extends AisMessage implements PositionMarker, PositionInfo {

	private final int messageType;
	
	private final int repeatIndicator;
	
	private final int mmsi;
	
	private final int navigationStatus;
	
	private final float rateOfTurn;
	
	private final boolean hasRateOfTurn;

	private final float speedOverGround;

	private final boolean positionAccuracy;

	private boolean positionValid;
	
	private final double longitude;
	
	private final double latitude;
	
	private final float courseOverGround;
	
	private final float heading;
	
	private final boolean hasHeading;
	
	private final int timestamp;
	
	private final int maneuverIndicator;
	
	private final boolean raimFlag;
	
	private final int radioStatus;

	PositionReport(final String sentenceType, final int fragmentCount, final int sequenceId, final String channel, final String payload) throws AisException {
		super(sentenceType, fragmentCount, sequenceId, channel, payload);

		this.messageType = readBits(0, 6, false);
	
		this.repeatIndicator = readBits(6, 2, false);
		this.mmsi = readBits(8, 30, false);
		this.navigationStatus = readBits(38, 4, false);
		int rawRateOfTurn = readBits(42, 8, true);
		// Raw -128 means no rate of turn, which is then stored as 0.
		this.hasRateOfTurn = (rawRateOfTurn != -128);
		if (this.hasRateOfTurn) {
			// The raw value is divided by 4.733, cut to an int and squared: raw 10 gives 2.11,
			// then 2, then 4.
			int root = (int) (rawRateOfTurn / 4.733F);
			this.rateOfTurn = root * root;
		} else {
			this.rateOfTurn = 0;
		}
		
		int speed = readBits(50, 10, false);
		// Raw 1023 gives speed 0; otherwise tenths, so 55 gives 5.5.
		this.speedOverGround = ((speed == 1023) ? 0 : (speed / 10f));

		this.positionAccuracy = readBits(60, 1, false) != 0 ? true : false;
		int trueLongitude = readBits(61, 28, true);
		int trueLatitude = readBits(89, 27, true);
		// Same invalid markers as the other position reports: 181 × 600000 for longitude, 91 ×
		// 600000 for latitude.
		if (trueLongitude == 108600000 || trueLatitude == 54600000) {
			this.positionValid = false;
			this.longitude = 181;
			this.latitude = 91;
		} else {
			this.positionValid = true;
			this.longitude = trueLongitude / 600000.0;
			this.latitude = trueLatitude / 600000.0;
		}
		this.courseOverGround = readBits(116, 12, false) / 10.0F;
		int headingDegree = readBits(128, 9, false);
		this.hasHeading = (headingDegree != 511);
		if (this.hasHeading) {
			this.heading = headingDegree;
		} else {
			this.heading = 0;
		}
		this.timestamp = readBits(137, 6, false);
		this.maneuverIndicator = readBits(143, 2, false);
		// Bits 145 to 147 are skipped; RAIM is bit 148 and radio status fills bits 149 to 167, the
		// last of 168.
		this.raimFlag = readBits(148, 1, false) != 0;
		this.radioStatus = readBits(149, 19, false);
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
