/*
 * Sorts files alphabetically by their name without the path, ignoring case.
 */
package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Comparator;

public class FileNameComparator implements Comparator {

	@Override
	public int compare(Object lhs, Object rhs) {
		return compareFileNames((File)lhs, (File)rhs);
	}

	public int compareFileNames(File l, File r) {
		return l.getName().compareToIgnoreCase(r.getName());
	}

}
