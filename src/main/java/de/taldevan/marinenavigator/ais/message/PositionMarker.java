package de.taldevan.marinenavigator.ais.message;

/**
 * Carries no methods. PositionReport implements it.
 */
public interface PositionMarker {
	// marker interface
}
