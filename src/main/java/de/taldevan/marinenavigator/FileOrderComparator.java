package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Comparator;

/**
 * A comparator for the sorting of a chart list. 
 * The order of values is -1, 0, +1, describing if left is smaller than or larger than right or both are equal.
 * 
 * Files are sorted .zip before .kap. 
 * 
 *
 */
public class FileOrderComparator implements Comparator {

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFiles((File)lhs, (File)rhs);
    }

    /**
     * Zip files come first, in case-insensitive name order.
     */
    public int compareFiles(File l, File r) {
        if (l.getName().toUpperCase().endsWith(".ZIP")) {
            if (r.getName().toUpperCase().endsWith(".ZIP")) {
                return l.getName().compareToIgnoreCase(r.getName());
            } else {
                return -1; //l is a zip but r is not. put l first
            }
        } else { //we got a non zip file on the left side
            if (!r.getName().toUpperCase().endsWith(".ZIP")) {
                //we got a non zip file on the right side too. - return alphabetical order
                return l.getName().compareToIgnoreCase(r.getName());
            } else {
                //r is a zip but l is not. put l last
                return 1;
            }

        }
    }
}
