/*
 * Checked exception that carries only a text message for AIS failures.
 */
package de.taldevan.marinenavigator.ais;

public class AisException extends Exception {

	public AisException(String message) {
		super(message);
	}

}
