/*
 * Decodes one voyage-related AIS payload into final fields. Field initializers read the header,
 * identity, name, ship type, dimensions and fix type at fixed bit offsets, and the constructor
 * then adds the ETA, draught, destination and DTE flag. The getters only return these values
 * through the position and static-info interfaces.
 */
package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisException;

import java.util.Date;

public class VoyageMessage extends AisMessage implements PositionMarker, ShipStaticInfo {
	
	/**
	 * Field initializers run after the superclass constructor has taken the payload, so these
	 * reads happen on it; each call gives a bit offset and width, for example 30 bits from bit 8
	 * for the MMSI.
	 */
	private final int messageType = readBits( 0,6,false );
	private final int repeatIndicator = readBits( 6,2,false );
	private final int mmsi = readBits( 8,30,false );
	private final int aisVersion = readBits( 38,2,false );
	private final int imoNumber = readBits( 40,30,false );
	private final String callSign = readText( 70,42 );
	private final String shipName = readText( 112,120 );
	private final int shipType = readBits( 232,8,false );
	private final int dimensionToBow = readBits( 240,9,false );
	private final int dimensionToStern = readBits( 249,9,false );
	private final int dimensionToPort = readBits( 258,6,false );
	private final int dimensionToStarboard = readBits( 264,6,false );
	private final int epfdType = readBits( 270,4,false );
	private final Date eta;
	private final float draught;
	private final String destination;
	private final boolean dteAvailable;
	
	VoyageMessage(String aSentenceType, int aFragmentCount, int aSequenceId, String aChannel, String aPayload) throws AisException {
		super(aSentenceType, aFragmentCount, aSequenceId, aChannel, aPayload);
		int etaMonth = readBits(274, 4, false);
		// A month of 0 leaves eta null.
		if(etaMonth != 0 ) {
			// The message carries no year. If the ETA month lies before the current month,
			// the ETA is taken to be in the next year. The message counts months from 1, Date
			// from 0.
			Date currentDate = new Date();
			int currentYear = currentDate.getYear();
			// Example: in June getMonth() is 5, so an ETA month of 3 (index 2) rolls to next year,
			// while an ETA month of 6 (index 5) stays in this year.
			if(etaMonth - 1 < currentDate.getMonth()) {
				// Assume next year
				currentYear++;
			}
			// Day, hour and minute follow the month at bits 278, 283 and 288. getYear and this
			// Date constructor both count years from 1900, so currentYear can be passed back
			// unchanged.
			eta = new Date( currentYear, etaMonth - 1, readBits(278, 5, false), readBits(283, 5, false), readBits(288, 6, false));
		} else {
			eta = null;
		}
		// The raw value is in tenths, so 57 gives 5.7 and the 8-bit maximum 255 gives 25.5.
		draught = readBits( 294,8,false )/10f;
		destination = readText( 302,120 );
		// True when the bit is 0, false when it is 1.
		dteAvailable = readBits(422, 1, false) != 1;
	}

	@Override
	public int getMmsi() {
		return mmsi;
	}

	@Override
	public String getCallSign() {
		return callSign;
	}

	@Override
	public String getVesselName() {
		return shipName;
	}

	@Override
	public int getDimensionA() {
		return dimensionToBow;
	}

	@Override
	public int getDimensionB() {
		return dimensionToStern;
	}

	@Override
	public int getDimensionC() {
		return dimensionToPort;
	}

	@Override
	public int getDimensionD() {
		return dimensionToStarboard;
	}

	@Override
	public String getDestination() {
		return destination;
	}
}
