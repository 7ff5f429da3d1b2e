package de.taldevan.marinenavigator.ais.message;

/**
 * Carries no methods. ExtendedPositionReport and PositionReportB implement it.
 */
public interface NameMarker {
	// marker interface
}
