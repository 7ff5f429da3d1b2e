/*
 * Static helpers for the app's chart storage, navigation geometry and device settings. moveCharts
 * and copyCharts transfer each X.mnx file together with its same-named image folder between
 * chart-set folders, and register the result in the shared chart map when the destination is the
 * chart set named in preferences. Both report progress through a ProgressCallback that carries a
 * running count across calls. The geometric helpers work on latitude and longitude in degrees:
 * nearest waypoint, nearest route leg, and a winding-number polygon test. The remaining helpers
 * cover hex parsing, zip extraction, theme choice, a device UUID, storage roots, the animation
 * setting and IP address syntax.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ActivityHelper {
    private static final String TAG = ActivityHelper.class.getName();

    /**
     * Environment variable names that getStorageDirs probes in this order before KitKat. Only the
     * first one that is set and non-empty is used, and its value may list several paths joined by
     * the platform path separator.
     */
    static final String[] SECONDARY_STORAGE_VARS = {
            "SECONDARY_STORAGE", "EXTERNAL_SDCARD_STORAGE", "PHONE_STORAGE"
    };

    private static final Pattern IPV4_PATTERN = Pattern.compile(
            "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$"
    );

    /**
     * Matches only the full form: exactly eight colon-separated groups of one to four hex digits.
     * Shortened forms such as "::1" do not match here.
     */
    private static final Pattern IPV6_PATTERN = Pattern.compile(
            "^(?:[0-9a-fA-F]{1,4}:){7}[0-9a-fA-F]{1,4}$"
    );

    /**
     * Accepts a single "::" with optional runs of colon-separated hex groups on either side, e.g.
     * "fe80::1" or "::". Group one captures the part before the double colon and group two the
     * part after it.
     */
    private static final Pattern IPV6_COMPRESSED_PATTERN = Pattern.compile(
            "^((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)::((?:[0-9A-Fa-f]{1,4}(?::[0-9A-Fa-f]{1,4})*)?)$"
    );



    /**
     * Accepts only directories the process can read; plain files are rejected even when readable.
     */
    public static class ReadableDirFilter implements FileFilter {

        @Override
        public boolean accept(File fl) {
            return fl.isDirectory() ? fl.canRead() : false;
        }
    }

    /**
     * Accepts a file whose name ends in .zip (case ignored) only if the archive opens and contains
     * at least one entry ending in .KAP or .MNX. The scan stops at the first such entry.
     */
    public static class ChartZipFilter implements FileFilter {
        @Override
        public boolean accept(File fl) {
            if (!fl.getName().toUpperCase().endsWith(".ZIP")) {
                // Wrong filetype.
                return false;
            }

            // try-with-resources closes the archive on every path, including the early return of
            // true.
            try (ZipFile zipFile = new ZipFile(fl)) {
                Enumeration<? extends ZipEntry> entries = zipFile.entries();

                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String name = entry.getName().toUpperCase();
                    if (name.endsWith(".KAP") || name.endsWith(".MNX")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // A corrupt or unreadable archive is logged at debug level and then rejected, so
                // one bad file does not abort the directory listing.
                Log.d(TAG, fl.getName() + ": exception - " + e.getMessage());
                Log.d(TAG, e.toString(), e);
            }

            return false;
        }
    }

    /**
     * Case-insensitive suffix match on the file name. The dot is added in the constructor, so
     * callers pass the bare extension: "MNX" matches "Harbour.mnx" but not "Harbourmnx".
     */
    public static class ExtensionFilter implements FilenameFilter {

        private String suffix;

        public ExtensionFilter(String ext) {
            this.suffix = "." + ext.toUpperCase();
        }

        @Override
        public boolean accept(File dir, String filename) {
            return filename.toUpperCase().endsWith(suffix);
        }
    }

    /**
     * Carries a running count across several moveCharts or copyCharts calls. Each call reads the
     * current value once at its start and writes its advanced count back.
     */
    public interface ProgressCallback {
        void setProgress(Integer progress);
        Integer getProgress();
    }

    /**
     * Moves each X.mnx in source that has a sibling directory X into dest, keeping both names, and
     * returns how many pairs moved. Some MNX files stay where they are: one without its folder,
     * one named only ".mnx", one already present in dest, and one whose header cannot be read.
     */
    public static int moveCharts(File source, File dest, ProgressCallback cb) {
        File[] mnxFiles;
        int movedMnx = 0;

        // Starting from the callback's value lets counts continue from earlier calls instead of
        // restarting at zero.
        int progress = cb.getProgress();
        long lastUpdate = System.currentTimeMillis();

        mnxFiles = source.listFiles(new ExtensionFilter("MNX"));
        if (mnxFiles != null) {
            for (File mnxFile : mnxFiles) {
                // Locale.US keeps the upper-casing independent of the device language. For
                // "Bay.mnx" extIdx is 3, giving the folder name "Bay"; for ".mnx" it is 0 and the
                // file is left alone.
                int extIdx = mnxFile.getName().toUpperCase(Locale.US).lastIndexOf(".MNX");
                if (extIdx > 0) {
                    File imgDir = new File(source, mnxFile.getName().substring(0, extIdx));
                    if (imgDir.isDirectory()) {
                        File dstMnx = new File(dest, mnxFile.getName());
                        // An existing destination chart is never overwritten; the source pair
                        // stays where it is.
                        if (dstMnx.exists()) {
                            Log.w(TAG, "Chart already exists: " + mnxFile.getName());
                        } else {
                            // The header is parsed before anything moves, so an unreadable MNX
                            // never leaves source.
                            Chart navChart = Chart.readHeader(mnxFile);
                            if (navChart != null) {
                                // The MNX file moves before its image folder.
                                if (mnxFile.renameTo(dstMnx)) {
                                    if (imgDir.renameTo(new File(dest, imgDir.getName()))) {
                                        movedMnx++;
                                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
                                        String chartSet = pref.getString("ChartSetName", "Default");
                                        // Only charts landing in the chart set selected in
                                        // preferences (default "Default") enter the in-memory
                                        // chart map, keyed by file name. The header is re-read
                                        // from the file at its new path.
                                        if (chartSet.equals(dest.getName())) {
                                            navChart = Chart.readHeader(dstMnx);
                                            MarineNavigator.getCharts().put(dstMnx.getName(), navChart);
                                        }
                                    } else {
                                        Log.w(TAG, "Cannot rename chart folder: " + imgDir.getName());
                                        // Renames the MNX back so that file and image folder stay
                                        // together in source.
                                        dstMnx.renameTo(mnxFile);
                                    }
                                } else {
                                    Log.w(TAG, "Cannot rename chart file: " + mnxFile.getName());
                                }
                            } else {
                                Log.w(TAG, "Invalid MNX file: " + mnxFile.getName());
                            }
                        }
                    }
                }
                // Counted for every listed MNX, including skipped and failed ones, so the count
                // advances by the number of MNX files.
                progress++;
                long now = System.currentTimeMillis();
                // Callback updates are throttled to at most one every 200 ms. Increments inside
                // that window are not pushed, which can include the last ones before the method
                // returns.
                if (now - lastUpdate > 200) {
                    cb.setProgress(progress);
                    lastUpdate = now;
                }
            }
        }

        return movedMnx;
    }


    /**
     * Applies the same selection rules as moveCharts but copies the MNX file and its image folder,
     * leaving source untouched. Returns the number of pairs copied.
     */
    public static int copyCharts(File source, File dest, ProgressCallback cb) {
        File[] mnxFiles;
        int copiedMnx = 0;

        int progress = cb.getProgress();
        long lastUpdate = System.currentTimeMillis();

        mnxFiles = source.listFiles(new ExtensionFilter("MNX"));
        if (mnxFiles != null) {
            for (File mnxFile : mnxFiles) {
                int extIdx = mnxFile.getName().toUpperCase(Locale.US).lastIndexOf(".MNX");
                if (extIdx > 0) {
                    File imgDir = new File(source, mnxFile.getName().substring(0, extIdx));
                    if (imgDir.isDirectory()) {
                        File dstMnx = new File(dest, mnxFile.getName());
                        if (dstMnx.exists()) {
                            Log.w(TAG, "Chart already exists: " + mnxFile.getName());
                        } else {
                            Chart navChart = Chart.readHeader(mnxFile);
                            if (navChart != null) {
                                try {
                                    // The MNX file is copied before the folder, so an IOException
                                    // in either step reaches the catch below.
                                    copyRecursive(mnxFile, dstMnx);
                                    copyRecursive(imgDir, new File(dest, imgDir.getName()));
                                    copiedMnx++;
                                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
                                    String chartSet = pref.getString("ChartSetName", "Default");
                                    if (chartSet.equals(dest.getName())) {
                                        navChart = Chart.readHeader(dstMnx);
                                        MarineNavigator.getCharts().put(dstMnx.getName(), navChart);
                                    }
                                } catch (IOException e) {
                                    Log.w(TAG, "Cannot copy chart: " + imgDir.getName());
                                    // Removes the copied MNX file so a later copy does not skip
                                    // the chart with its images incomplete.
                                    dstMnx.delete();
                                    if (e.getMessage() != null)
                                        Log.w(TAG, "Message: " + e.getMessage());
                                    if (e.getCause() != null)
                                        Log.w(TAG, "Cause: " + e.getCause());
                                }
                            } else {
                                Log.w(TAG, "Invalid MNX file: " + mnxFile.getName());
                            }
                        }
                    }
                }
                progress++;
                long now = System.currentTimeMillis();
                if (now - lastUpdate > 200) {
                    cb.setProgress(progress);
                    lastUpdate = now;
                }
            }
        }
        return copiedMnx;
    }

    /**
     * Recreates directories and walks them by name. Each file is copied in one channel transfer of
     * the source's full size; FileOutputStream replaces any existing content of the destination.
     * An IOException stops the walk and propagates, leaving what was already copied in place.
     */
    public static void copyRecursive(File src, File dst) throws IOException {
        FileChannel inChannel = null;
        if (src.isDirectory()) {
            if (!dst.exists())
                dst.mkdir();
            for (String file : src.list()) {
                File srcFile = new File(src, file);
                File dstFile = new File(dst, file);
                copyRecursive(srcFile, dstFile);
            }
        } else {
            if (!dst.exists())
                dst.createNewFile();
            FileChannel outChannel = null;
            // Both channels are closed in the finally block, even when opening the output or the
            // transfer throws.
            try {
                inChannel = new FileInputStream(src).getChannel();
                outChannel = new FileOutputStream(dst).getChannel();
                outChannel.transferFrom(inChannel, 0, inChannel.size());
            } finally {
                if (inChannel != null) {
                    inChannel.close();
                }
                if (outChannel != null) {
                    outChannel.close();
                }
            }
        }
    }

    /**
     * Deletes a directory tree depth first and returns whether the top directory itself was
     * removed. Null or a plain file returns false and deletes nothing. Failed child deletions are
     * not reported separately, but they leave the directory non-empty, so its own delete then
     * returns false.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        boolean result = false;

        if(fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            File[] childFiles = fileOrDirectory.listFiles();
            if (childFiles != null) {
                for (File child : childFiles) {
                    if (child.isDirectory())
                        deleteRecursive(child);
                    else
                        child.delete();
                }
            }
            result = fileOrDirectory.delete();
        }

        return result;
    }

    /**
     * Nearest-point search over all waypoints, with no symbol filtering.
     */
    public static int nearestWaypoint(NauticalLocation loc, ArrayList<NauticalLocation> route) {
        return nearestWaypointFiltered(loc, route, false);
    }

    /**
     * Returns the index of the waypoint with the smallest squared difference in degrees, or -1 for
     * a null or empty route. Unlike nearestSegment, longitude is not scaled by latitude here. Ties
     * keep the earlier index because the comparison is strict.
     */
    public static int nearestWaypointFiltered(NauticalLocation loc, ArrayList<NauticalLocation> route, boolean filter) {
        int nearestWpt = -1;
        double minDist = Double.MAX_VALUE;
        if (route != null && !route.isEmpty()) {
            for (int i = 0; i < route.size(); i++) {
                double dLat = route.get(i).getLatitude() - loc.getLatitude();
                double dLon = route.get(i).getLongitude() - loc.getLongitude();
                if ((dLat * dLat + dLon * dLon) < minDist) {
                    // The symbol lookup runs only for a waypoint that would beat the current
                    // minimum. A waypoint with no extras is judged by the "Cross Hairs" symbol.
                    if (filter) {
                        boolean visible = false;
                        Bundle extras = route.get(i).getExtras();
                        SymbolCatalog.Symbol s;
                        if (extras != null) {
                            s = SymbolCatalog.getInstance().getSymbol(extras.getString("Symbol"));
                        } else {
                            s = SymbolCatalog.getInstance().getSymbol("Cross Hairs");
                        }
                        visible = s.isVisible();
                        // A waypoint with an invisible symbol is passed over.
                        if (!visible) {
                            continue;
                        }
                    }
                    minDist = (dLat * dLat + dLon * dLon);
                    nearestWpt = i;
                }
            }
        }
        return nearestWpt;
    }

    /**
     * Returns the index of the end waypoint of the leg closest to loc. A leg counts only if loc's
     * perpendicular projection falls strictly inside it. With filter set, waypoints 0 to size-2
     * are also measured, and a closer waypoint's own index is returned instead. Without filter,
     * the result is -1 when the route has fewer than two points or no leg qualifies.
     */
    public static int nearestSegment(NauticalLocation loc, ArrayList<NauticalLocation> route, boolean filter) {
        int nearestSeg = -1;
        int nearestWpt = -1;
        double minDist2 = Double.MAX_VALUE;
        double minWptDist2 = Double.MAX_VALUE;
        if (route != null && route.size() > 1) {
            for (int i = 1; i < route.size(); i++) {

                // Calculate the distance to a line segment between two geographic positions:
                // find the perpendicular projection of the waypoint on the line segment and check if it lies between the two nodes
                double lonScale = 1.0 / Math.cos(loc.getLatitude() * Math.PI / 180.0);
                // Dividing by lonScale multiplies longitude differences by cos(latitude of loc),
                // so both axes carry roughly equal lengths near loc. At 60° latitude, 1° of
                // longitude counts as 0.5.
                double Lon21 = (route.get(i - 1).getLongitude() - loc.getLongitude()) / lonScale;
                double Lat21 = route.get(i - 1).getLatitude() - loc.getLatitude();
                double Lon22 = (route.get(i).getLongitude() - loc.getLongitude()) / lonScale;
                double Lat22 = route.get(i).getLatitude() - loc.getLatitude();
                // Cross product of the leg vector with the vector from loc to the leg start. Its
                // square divided by the squared leg length is the squared distance from loc to the
                // leg's line.
                double dist2 = (Lon22 - Lon21) * Lat21 - (Lat22 - Lat21) * Lon21;
                dist2 = dist2 * dist2 / ((Lon22 - Lon21) * (Lon22 - Lon21) + (Lat22 - Lat21) * (Lat22 - Lat21));
                // The projection lies strictly inside the leg exactly when the difference of the
                // squared end distances is below the squared leg length. Ends at 3 and 4 on a leg
                // of 5 give |9-16|-25 = -18, so the leg counts; collinear ends at 1 and 4 on a leg
                // of 3 give |1-16|-9 = 6, so it is skipped.
                double check = Math.abs(Lon21 * Lon21 + Lat21 * Lat21 - Lon22 * Lon22 - Lat22 * Lat22)
                        - ((Lon22 - Lon21) * (Lon22 - Lon21) + (Lat22 - Lat21) * (Lat22 - Lat21));
                // A leg with identical ends makes dist2 NaN and check 0, so that leg is never
                // chosen.
                if (dist2 < minDist2 && check < 0) {
                    minDist2 = dist2;
                    nearestSeg = i;
                }
                if (filter) {
                    dist2 = Lon21 * Lon21 + Lat21 * Lat21;
                    if (dist2 < minWptDist2) {
                        nearestWpt = i - 1;
                        minWptDist2 = dist2;
                    }
                }
            }
        }
        // Both minima are squared scaled distances, so they compare directly. Without filter,
        // minWptDist2 stays at Double.MAX_VALUE and the leg result is returned.
        return (minWptDist2 < minDist2) ? nearestWpt : nearestSeg;
    }

    /**
     * Treats longitude as x and latitude as y. Returns true when the polygon winds around loc a
     * non-zero number of times, so overlapping parts of a self-crossing polygon count as inside.
     * The polygon is closed implicitly by wrapping from the last point back to the first.
     */
    public static boolean isInsidePolygon(NauticalLocation loc, NauticalLocation[] polygon, boolean crossDateLine) {
        // determine if point is within complex closed polygon
        // winding number method
        // note: assumes geo-coordinates (lat/long) in (-180...180) range

        if (crossDateLine) {
            // fix for polygon containing points with neg. and pos. longitude values:
            // shift negative longitudes into the range (0-360)
            if (loc.getLongitude() < 0) {
                // loc is rebound to a new object, so the caller's location keeps its original
                // longitude.
                loc = new NauticalLocation(loc.getLongitude() + 360, loc.getLatitude());
            }
            for (int i = 0; i < polygon.length; i++) {
                // setLongitude is called on the array's own elements, so the caller's polygon
                // keeps the 0 to 360 values after the call. A repeated call finds no negative
                // values left to shift.
                if (polygon[i].getLongitude() < 0) {
                    polygon[i].setLongitude(polygon[i].getLongitude() + 360);
                }
            }
        }

        int windingNumber = 0; // start with a winding number of zero;

        for (int i = 0; i < polygon.length; i++) {
            // determine "upward" or "downward" crossing of an edge pointing east of the point
            if (polygon[i].getLatitude() <= loc.getLatitude()) {
                // An upward edge (start at or below loc's latitude, end above it) with loc on its
                // left adds one. The half-open test keeps a vertex at loc's latitude from being
                // counted by both adjacent edges.
                if (polygon[(i + 1) % polygon.length].getLatitude() > loc.getLatitude())
                    if (crossProduct(polygon[i], polygon[(i + 1) % polygon.length], loc) > 0)
                        windingNumber++;
            } else {
                // A downward edge with loc on its right subtracts one. For a counter-clockwise
                // square with corners at ±1 around loc at (0,0), the east edge adds one, the west
                // edge has a positive cross product and adds nothing, and the result is 1.
                if (polygon[(i + 1) % polygon.length].getLatitude() <= loc.getLatitude())
                    if (crossProduct(polygon[i], polygon[(i + 1) % polygon.length], loc) < 0)
                        windingNumber--;
            }
        }

        return windingNumber != 0;
    }

    /**
     * The sign is positive when pos0 lies left of the directed line from pos1 to pos2. For
     * example, pos1 at (0,0), pos2 at lon 0 lat 1, and pos0 at lon -1 lat 0.5 give 0·0.5 − (−1)·1
     * = 1.
     */
    private static double crossProduct(NauticalLocation pos1, NauticalLocation pos2, NauticalLocation pos0) {
        // perform 2D cross product to determine if pos0 is left, right, or on the infinite line thru pos1 and pos2
        return (pos2.getLongitude() - pos1.getLongitude()) * (pos0.getLatitude() - pos1.getLatitude())
                - (pos0.getLongitude() - pos1.getLongitude()) * (pos2.getLatitude() - pos1.getLatitude());
    }

    /**
     * Parses two hex digits per byte, upper or lower case. An odd-length string yields null and an
     * empty one yields an empty array. Values above 0x7F wrap on the byte cast, so "ff" gives -1,
     * and a pair that Integer.parseInt rejects throws NumberFormatException.
     */
    public static byte[] hexToBytes(String hex) {
        byte[] cmd;
        if (hex.length() % 2 != 0) {
            cmd = null;
        } else {
            cmd = new byte[hex.length()/2];
            for (int i = 0; i < hex.length()/2; i++) {
                cmd[i] = (byte) Integer.parseInt(hex.substring(i*2, i*2 + 2), 16);
            }
        }
        return cmd;
    }

    /**
     * Streams one named entry into outFile in 1 KB chunks. Returns true only after the whole entry
     * was written. A missing entry returns false without touching outFile, and an IOException
     * while copying also gives false.
     */
    public static boolean extractZipEntry(ZipFile zipFile, String entryName, File outFile) {
        ZipEntry entry;
        boolean ok = false;
        InputStream in = null;
        OutputStream out = null;

        entry = zipFile.getEntry(entryName);
        if (entry != null) {
            try {
                in = zipFile.getInputStream(entry);
                out = new FileOutputStream(outFile);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                ok = true;
            } catch (IOException e) {
                // extraction failed, result stays false
            } finally {
                // Close failures are only logged and do not change the returned result.
                try {
                    if (in != null) {
                        in.close();
                    }
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "Cannot close resources");
                }
            }
        }
        return ok;
    }

    /**
     * Picks the dark style only when the "day_mode" preference is exactly "night"; any other
     * value, or none, gives the light style. setTheme affects only views inflated afterwards, so
     * the call belongs before the activity's layout is set.
     */
    public static void applyTheme(Activity activity) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
        String theme = pref.getString("day_mode", "day");
        if (theme.equals("night")) {
            activity.setTheme(R.style.DarkTheme);
        } else {
            activity.setTheme(R.style.LightTheme);
        }
    }

    /**
     * The high half is a fixed constant. The low half combines AppIdentifier.appNameHash with the
     * hash of the platform ANDROID_ID string, so the result depends only on those two values.
     */
    public static UUID deviceUuid(Context ctx) {
        final String androidId;
        androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

        return new UUID(0x0001000000000000L,
                AppIdentifier.appNameHash << 32 | androidId.hashCode());
    }

    /**
     * Returns the app-specific external files folders, primary first. Before KitKat the list
     * starts with getExternalFilesDir, which can be null, followed by Android/data/<package>/files
     * under each path of the first set secondary-storage variable. From KitKat on, the support
     * library supplies the list, whose entries may be null for unavailable volumes.
     */
    public static File[] getStorageDirs(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ArrayList<File> folders = new ArrayList<>();
            folders.add(ctx.getExternalFilesDir(null));
            for (String envName : SECONDARY_STORAGE_VARS) {
                String storageDirs = System.getenv(envName);
                if (storageDirs != null && storageDirs.length() > 0) {
                    String[] all = storageDirs.split(File.pathSeparator);
                    for (String path : all) {
                        File dir = new File(path + File.separator + "Android" + File.separator + "data" + File.separator + ctx.getPackageName() + File.separator + "files");
                        // mkdirs fails on a volume that cannot be written, and such a path is left
                        // out.
                        if (dir.isDirectory() || dir.mkdirs()) {
                            try {
                                // A null primary folder cannot be compared, so in that case every
                                // secondary folder is kept; one that resolves to the primary
                                // folder is skipped.
                                if (folders.get(0) == null || !dir.getCanonicalPath().equals(folders.get(0).getCanonicalPath())) {
                                    folders.add(dir);
                                    Log.i(TAG, "add secondary storage: " + dir.getPath());
                                }
                            } catch (IOException e) {
                                Log.e(TAG, "getCanonicalPath-IO-Failure: " + dir.getPath());
                            }
                        }
                    }
                    // Stops after the first variable that has a value, even if none of its paths
                    // yielded a folder.
                    break;
                }
            }
            return folders.toArray(new File[folders.size()]);
        } else {
            return ContextCompat.getExternalFilesDirs(ctx, null);
        }
    }

    /**
     * Returns true only when both the window and transition animation scales are non-zero and the
     * app's "animation" preference is on (default true). A missing scale setting counts as 1. From
     * Lollipop on, the power manager check below must also pass.
     */
    public static boolean areAnimationsEnabled(Context ctx) {
        boolean systemEnabled;
        // API 17 moved these settings from Settings.System to Settings.Global, hence the branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            systemEnabled = Settings.Global.getFloat(ctx.getContentResolver(), Settings.Global.WINDOW_ANIMATION_SCALE, 1) != 0.0f
                    && Settings.Global.getFloat(ctx.getContentResolver(), Settings.Global.TRANSITION_ANIMATION_SCALE, 1) != 0.0f;
        } else {
            systemEnabled = Settings.System.getFloat(ctx.getContentResolver(), Settings.System.WINDOW_ANIMATION_SCALE, 1) != 0.0f
                    && Settings.System.getFloat(ctx.getContentResolver(), Settings.System.TRANSITION_ANIMATION_SCALE, 1) != 0.0f;
        }
        if (!systemEnabled || !PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("animation", true)) {
            return false;
        }
        // isPowerSaveMode exists only from API 21, so older devices skip that check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return true;
        }
        // no animations while the device is in power save mode
        return !((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    /**
     * True only for the read-write mounted state; a read-only mount reports a different state and
     * returns false.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isIPv4(String ipAddress) {
        return IPV4_PATTERN.matcher(ipAddress).matches();
    }

    public static boolean isIPv6(String ipAddress) {
        return IPV6_PATTERN.matcher(ipAddress).matches();
    }

    public static boolean isIPv6Compressed(String ipAddress) {
        return IPV6_COMPRESSED_PATTERN.matcher(ipAddress).matches();
    }
}
