/*
 * Loads chart headers from the app's storage folders on a background thread and reports progress
 * to a replaceable listener on the UI thread. The first pass fills the shared chart map for the
 * selected chart set, either from a cache file or by scanning MNX and KAP files. A second pass
 * over every root collects charts into a separate map, which onPostExecute hands to
 * MarineNavigator.updateCharts. A progress value of -1 marks the end of a load phase.
 */
package de.taldevan.marinenavigator;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class ChartLoadTask extends AsyncTask<Void, Float, Boolean> implements ChartReader.LoadListener {

    public interface ChartLoadListener {
        void onLoadProgress(float progress);
        void onDone();
    }

    private ChartLoadListener listener;
    /**
     * The map returned by MarineNavigator.getCharts(), filled directly during the first pass.
     */
    private final ConcurrentHashMap<String, Chart> charts = MarineNavigator.getCharts();
    /**
     * Seeded with world.kap, filled in the second pass, and handed over only when the task
     * finishes.
     */
    private ConcurrentHashMap<String, Chart> extraCharts = new ConcurrentHashMap<>();

    public ChartLoadTask(ChartLoadListener cb) {
        extraCharts.put("world.kap", Chart.loadFromName("world.kap"));
        listener = cb;
    }

    /**
     * With a null listener, progress is dropped, and onPostExecute also skips the extra-chart
     * merge.
     */
    public void setListener(ChartLoadListener cb) {
        listener = cb;
    }

    public void clearListener() {
        listener = null;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        File[] roots = ActivityHelper.getStorageDirs(MarineNavigator.getAppContext());
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
        String chartSet = pref.getString("ChartSetName", "Default");
        // The first pass runs only while the shared map holds fewer than three charts and the
        // primary folder is a directory. Otherwise only the extra pass below runs.
        if (charts.size() < 3 && roots[0] != null && roots[0].isDirectory()) {
            // The cache file named "cash" sits inside charts/<chart set>. It is used only when it
            // was modified after the root folder.
            File cache = new File(roots[0], "charts" + File.separator + chartSet + File.separator + "cash");
            if (cache.exists() && cache.lastModified() > roots[0].lastModified()) {
                ChartReader reader = new ChartReader(cache);
                reader.loadCharts(charts, this);
                reader.closeReader();
                // The cache is deleted after a single read, so the next load rescans unless a new
                // cache is written.
                cache.delete();
                publishProgress(-1.0f);
                if (isCancelled()) return false;
            } else {
                for (File root : roots) {
                    // A null root is passed on as null, and loadChartsFrom ignores it.
                    loadChartsFrom((root != null) ? new File(root, "charts" + File.separator + chartSet) : null, false);
                    if (isCancelled()) return false;
                }
            }
        }
        // Runs on every execution, regardless of the first pass, and gathers charts into
        // extraCharts without reporting progress.
        for (File root : roots) {
            loadChartsFrom((root != null) ? new File(root, "charts" + File.separator + chartSet) : null, true);
            if (isCancelled()) return false;
        }
        return true;
    }

    /**
     * Runs on the UI thread with the values published from doInBackground.
     */
    @Override
    protected void onProgressUpdate(Float... progress) {
        if (listener != null) {
            listener.onLoadProgress(progress[0]);
        }
    }


    /**
     * ChartReader's progress is routed through publishProgress, so the listener receives it on the
     * UI thread.
     */
    @Override
    public void onProgress(float progress) {
        publishProgress(progress);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The merge happens only while a listener is attached. Clearing the listener afterwards
        // means it is notified once.
        if (listener != null) {
            if (extraCharts != null) {
                MarineNavigator.updateCharts(extraCharts);
            }
            listener.onDone();
            clearListener();
        }
    }

    /**
     * After cancellation, completion is reported the same way, but the extra charts are never
     * merged.
     */
    @Override
    protected void onCancelled(Boolean result) {
        if (listener != null) {
            listener.onDone();
            clearListener();
        }
    }

    /**
     * Reads MNX headers, then KAP chart info, from one folder, keyed by file name; files that fail
     * to read are skipped. In the first pass, results go to the shared map with a percentage per
     * file: 4 files report 0, 25, 50 and 75, then -1 after each file type. In the extra pass,
     * results go to extraCharts silently.
     */
    private void loadChartsFrom(File root, boolean extra) {
        if (root != null && root.isDirectory()) {
            float progress = 0.0f;
            File[] mnxFiles = root.listFiles(new ActivityHelper.ExtensionFilter("MNX"));
            if (mnxFiles != null) {
                for (File mnxFile : mnxFiles) {
                    Chart mnxChart = Chart.readHeader(mnxFile);
                    if (extra) {
                        if (mnxChart != null) {
                            extraCharts.put(mnxFile.getName(), mnxChart);
                        }
                    } else {
                        if (mnxChart != null) {
                            charts.put(mnxFile.getName(), mnxChart);
                        }
                        publishProgress(progress * 100.0f / mnxFiles.length);
                        progress++;
                    }
                }
            }
            if (!extra) {
                publishProgress(-1.0f);
            }

            File[] kapFiles = root.listFiles(new ActivityHelper.ExtensionFilter("KAP"));
            if (kapFiles != null) {
                progress = 0.0f;
                for (File kapFile : kapFiles) {
                    Chart navChart = Chart.readChartInfo(kapFile);
                    if (extra) {
                        if (navChart != null) {
                            extraCharts.put(kapFile.getName(), navChart);
                        }
                    } else {
                        if (navChart != null) {
                            charts.put(kapFile.getName(), navChart);
                        }
                        publishProgress(progress * 100.0f / kapFiles.length);
                        progress++;
                    }
                }
            }
            if (!extra) {
                publishProgress(-1.0f);
            }
        }
    }

    /**
     * Lets ChartReader poll for task cancellation while it reads the cache.
     */
    @Override
    public boolean isLoadCancelled() {
        return isCancelled();
    }


}
