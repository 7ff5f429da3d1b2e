package de.taldevan.marinenavigator.ais.message;

import de.taldevan.marinenavigator.ais.AisException;

/**
 * A static data message comes in one of two parts.
 * Part A contains the name of the ship.
 * Part B contains the type, call sign and dimensions of the ship.
 */
public class StaticDataMessage extends AisMessage implements NameMarker, ShipStaticInfo {

	/**
	 * The part number is 0 for part A, 1 for part B, and 2 once mergePartB has combined both.
	 * Fields not carried by the received part keep these defaults.
	 */
	private int partNumber = -1;
	private String shipName = "";
	private int shipType = 0;
	private String vendorId = "";
	private int unitModel = 0;
	private int serialNumber = 0;
	private String callSign ="";
	private int dimensionToBow = 0;
	private int dimensionToStern = 0;
	private int dimensionToPort = 0;
	private int dimensionToStarboard = 0;
	private int motherShipMmsi = 0;
	private final int messageType = readBits( 0,6,false );
	private final int repeatIndicator = readBits( 6,2,false );
	private final int mmsi = readBits( 8,30,false );
	
	StaticDataMessage(String aSentenceType, int aFragmentCount, int aSequenceId, String aChannel, String aPayload) throws AisException {
		super(aSentenceType, aFragmentCount, aSequenceId, aChannel, aPayload);
		// Get part
		partNumber = readBits( 38,2,false );
		// Any other part number leaves every field at its default.
		if( partNumber == 0 ) {
			shipName = readText( 40,120 );
		}
		else if( partNumber == 1 ) {
			shipType = readBits( 40,8,false );
			vendorId = readText( 48,18 );
			unitModel = readBits( 66,4,false );
			serialNumber = readBits( 70,20,false );
			callSign = readText( 90,42 );
			// Bits 132 to 161 are read twice, once as the four dimensions and once as
			// motherShipMmsi, so both are always filled from the same bits.
			dimensionToBow = readBits(132, 9, false);
			dimensionToStern = readBits(141, 9, false);
			dimensionToPort = readBits(150, 6, false);
			dimensionToStarboard = readBits(156, 6, false);
			motherShipMmsi = readBits(132, 30, false );
		}
	}
	
	
	/**
	 * Adds the information from the given message to this message.
	 * @param aPartB The message carrying the contents of part B.
	 * @return True if the messages were merged. False if this message is not part A or the given one is not part B.
	 */
	public boolean mergePartB(StaticDataMessage aPartB) {
		// Only the part numbers are checked, so the caller must pair parts of the same vessel. A
		// merged message has part number 2 and rejects further merges.
		boolean success = true;
		if( partNumber == 0 && aPartB.partNumber == 1 ) {
			// Part A keeps its own ship name, and everything else is copied from part B.
			shipType = aPartB.shipType;
			vendorId = aPartB.vendorId;
			unitModel = aPartB.unitModel;
			serialNumber = aPartB.serialNumber;
			callSign = aPartB.callSign;
			dimensionToBow = aPartB.dimensionToBow;
			dimensionToStern = aPartB.dimensionToStern;
			dimensionToPort = aPartB.dimensionToPort;
			dimensionToStarboard = aPartB.dimensionToStarboard;
			motherShipMmsi = aPartB.motherShipMmsi;
			// We now have the full contents of the message.
			partNumber = 2;
		}
		else {
			success = false;
		}
		return success;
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
		// These messages carry no destination, so an empty string is returned.
		return "";
	}
}
