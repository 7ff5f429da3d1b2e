/*
 * Holds the String hash code of the application name, widened to a long.
 */
package de.taldevan.marinenavigator;

/**
 * Application identifier.
 * 
 *
 */
public class AppIdentifier {
	public static final long appNameHash = "Marine Navigator".hashCode();
}
