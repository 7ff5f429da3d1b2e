package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Iterator;

/**
 * Mutable state of a stepwise chart load; all fields are public and shared.
 */
public class ChartLoadContext {
    public boolean done = false;
    public int processed = 0;
    public File folder;
    public int count;
    public Iterator<String> pending;
    public String path;
    public String name;
    public int index;
    public MarineNavigator.NavigationState chart;
    public Boolean success = false;
}
