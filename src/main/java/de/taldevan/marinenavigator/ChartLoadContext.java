/*
 * Public mutable fields bundling stepwise load state: done flag, counts, pending names, file,
 * path, name, worker and archive flag.
 */
package de.taldevan.marinenavigator;

import java.io.File;
import java.util.Iterator;

public class ChartLoadContext {
    public boolean done = false;
    public int processed = 0;
    public File file;
    public int count;
    public Iterator<String> pending;
    public String path;
    public String name;
    public int progressMax;
    public MarineNavigator.NavigationState worker;
    public Boolean isArchive = false;
}
