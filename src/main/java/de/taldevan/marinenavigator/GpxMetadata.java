/*
 * Plain holder for a GPX file's name and time, kept in public mutable fields.
 */
package de.taldevan.marinenavigator;

import java.util.Date;

/**
 * The metadata of a GPX file: its name, which is also the base name of the waypoint set,
 * route or track file, and its time.
 */
public class GpxMetadata {

	public String name;

	public Date time;
}
