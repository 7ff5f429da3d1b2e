/*
 * Runs on a background thread to bring chart folders from a source directory into the app's
 * storage directories, with a non-cancellable progress dialog shown meanwhile. A subdirectory of
 * the source is skipped if its name is already under "charts" in any storage directory. Otherwise
 * it is moved when the source is writable and lies under the same path prefix as the first storage
 * directory, and copied into the storage directory with the most free space when it is not. Header
 * files with the HDX extension go to "headers" in the first storage directory, and their licenses
 * are stored in the application's header map. ActivityHelper reports progress through setProgress
 * on the worker thread, and the UI thread stores each value so attachView can rebuild the dialog
 * for a new activity.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.StatFs;
import android.util.Log;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.io.IOException;

/**
 * Migrates charts from a source directory into the chart directories of the application. Charts are moved if the
 * source is on the same volume as the destination and copied otherwise.
 */
public class ChartMigrator extends AsyncTask<Void, Integer, Boolean> implements ActivityHelper.ProgressCallback {

  private static final String TAG = ChartMigrator.class.getName();

  /**
   * Storage directories from ActivityHelper. The first one receives moved charts and all header
   * files, and every one is checked for existing charts and, when copying, for free space.
   */
  private File[] chartDirs;

  private File source;

  /**
   * Maximum of the progress bar, in the units ActivityHelper passes to setProgress.
   */
  private int total;

  private ProgressDialog progressDialog;

  private String message;

  /**
   * Last progress value seen on the UI thread, kept so that a dialog rebuilt by attachView starts
   * at the same position.
   */
  private int progress = 0;

  private ChartView chartView;

  /**
   * Shows the dialog at construction with the given activity; the source folder is only read
   * later, in doInBackground.
   */
  public ChartMigrator(Activity activity, File source, int total) {

    this.chartDirs = ActivityHelper.getStorageDirs(activity);
    this.source = source;
    this.total = total;
    this.chartView = (ChartView) activity.findViewById(R.id.chart_view);

    this.message = "Migrating charts. Please wait...";
    this.progressDialog = new ProgressDialog(activity);
    this.progressDialog.setMessage(message);
    this.progressDialog.setCancelable(false);
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    this.progressDialog.setMax(this.total);
    this.progressDialog.setProgress(this.progress);
    this.progressDialog.show();
  }

  /**
   * Rebinds the task to a new activity by looking up its chart view and building a fresh dialog
   * from the stored message, total and progress. It pairs with dismissDialog, which releases the
   * previous dialog and view.
   */
  public void attachView(Activity activity) {

    this.chartView = (ChartView) activity.findViewById(R.id.chart_view);
    this.progressDialog = new ProgressDialog(activity);
    this.progressDialog.setMessage(message);
    this.progressDialog.setCancelable(false);
    this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    this.progressDialog.setMax(this.total);
    this.progressDialog.setProgress(this.progress);
    this.progressDialog.show();
  }

  public void dismissDialog() {

    this.progressDialog.dismiss();
    // Clearing the view makes onPostExecute skip the chart reload while no activity is attached.
    this.chartView = null;
  }

  @Override
  protected void onPreExecute() {
  }

  @Override
  protected Boolean doInBackground(Void... params) {

    // When the source is not a directory or cannot be listed, nothing is migrated and the task
    // still returns true.
    if (source.isDirectory()) {
      File[] folders = source.listFiles();
      if (folders != null) {
        for (File folder : folders) {

          // check if chart has already been migrated to destination
          boolean alreadyMigrated = false;
          // A name that already exists under "charts" in any storage directory counts as migrated,
          // whether it is a file or a directory there.
          for (File chartDir : chartDirs) {
            if (new File(chartDir, "charts" + File.separator + folder.getName()).exists()) {
              alreadyMigrated = true;
              break;
            }
          }

          // only migrate directories
          if (!alreadyMigrated) {
            if (folder.isDirectory()) {

              // Moves always target the first storage directory; only the copy branch picks a
              // directory by free space.
              File copyDirectory = new File(chartDirs[0], "charts" + File.separator + folder.getName());

              // check if source charts is on a writable volume and has the same parent name as the base
              // directory
              // of the destination volume
              boolean parentsMatch = false;
              try {
                if (folder.canWrite()) {
                  String targetCanonicalDir = copyDirectory.getCanonicalPath();
                  String sourceCanonicalDir = folder.getCanonicalPath();
                  // The destination path up to "Android" serves as the volume prefix: a target
                  // under /storage/emulated/0/Android/... yields /storage/emulated/0/, which a
                  // source under /storage/emulated/0/Foo matches. A path without "Android" makes
                  // substring throw, which is swallowed, and a non-writable folder never gets
                  // here, so both cases fall through to copying.
                  String targetParent = targetCanonicalDir.substring(0, targetCanonicalDir.indexOf("Android"));
                  parentsMatch = sourceCanonicalDir.startsWith(targetParent);
                }
              }
              catch (Exception e) {
                // no operation
              }

              if (parentsMatch) {
                // volumes identical-> move

                // make sure that target directory exists
                if (!copyDirectory.exists()) {
                  // moveCharts is given a target directory that already exists.
                  copyDirectory.mkdirs();
                }

                int result = ActivityHelper.moveCharts(folder, copyDirectory, this);
                // A result of zero means nothing was moved, so the empty target created above is
                // removed again.
                if (result == 0) {
                  // remove target directory if nothing has been moved
                  copyDirectory.delete();
                }
                else {
                  // rename all .hdx files and read license information
                  File[] hdxFiles = folder.listFiles(new ActivityHelper.ExtensionFilter("HDX"));
                  if (hdxFiles != null) {
                    for (File hdxFile : hdxFiles) {
                      // Headers are moved with renameTo, relying on source and destination having
                      // been found to share a volume. A failed rename is only logged, and that
                      // header's license is not read.
                      File target = new File(chartDirs[0], "headers" + File.separator + hdxFile.getName());
                      if (!hdxFile.renameTo(target)) {
                        Log.e(TAG, "Cannot move " + hdxFile.getName());
                      }
                      else {
                        // read license information and store it in application map
                        LicenseReader reader = new LicenseReader(target);
                        License license = reader.readLicense();
                        reader.close();
                        // Licenses are keyed by header file name, so a later header with the same
                        // name replaces the earlier entry.
                        MarineNavigator.getHeaders().put(target.getName(), license);
                      }
                    }
                  }
                  // Removes the emptied source folder; File.delete leaves a directory that still
                  // has contents in place.
                  folder.delete();
                }
              }
              else {

                // no shared volume-> copy

                // check if there is enough space available

                long requiredSize = 0;
                File[] mnxFiles = folder.listFiles(new ActivityHelper.ExtensionFilter("MNX"));
                if (mnxFiles != null) {
                  for (File mnxFile : mnxFiles) {

                    // Required space is the length of each MNX file plus the files named 1, 2, 4
                    // and 8 in the folder of the same base name. For example, "X/A.MNX" adds
                    // "X/A/1" through "X/A/8", and missing files count as zero.
                    requiredSize += mnxFile.length();

                    String folderName = mnxFile.getPath().substring(0, mnxFile.getPath().lastIndexOf('.'));
                    requiredSize += new File(folderName + File.separator + "1").length();
                    requiredSize += new File(folderName + File.separator + "2").length();
                    requiredSize += new File(folderName + File.separator + "4").length();
                    requiredSize += new File(folderName + File.separator + "8").length();
                  }
                }

                long maxAvailable = 0;
                File maxDir = null;
                for (File chartDir : chartDirs) {
                  StatFs stat = new StatFs(chartDir.getPath());
                  // Block count and block size are widened to long before multiplying, so large
                  // volumes do not overflow int.
                  long available = ((long) stat.getAvailableBlocks() * (long) stat.getBlockSize());

                  if (maxAvailable < available) {
                    maxAvailable = available;
                    maxDir = chartDir;
                  }
                }

                // The comparison is strict. When no storage directory reports free space, maxDir
                // stays null and this branch is skipped with a log entry.
                if (requiredSize < maxAvailable) {

                  File target = new File(maxDir, "charts" + File.separator + folder.getName());
                  if (!target.exists()) {
                    target.mkdirs();
                  }

                  int result = ActivityHelper.copyCharts(folder, target, this);
                  if (result == 0) {
                    // remove target directory if nothing has been copied
                    target.delete();
                  }

                  // Headers are copied even when no chart was copied, and always to the first
                  // storage directory rather than to maxDir. A failed copy skips only that
                  // header's license.
                  File[] hdxFiles = folder.listFiles(new ActivityHelper.ExtensionFilter("HDX"));
                  if (hdxFiles != null) {
                    for (File hdxFile : hdxFiles) {
                      try {
                        File headerFile = new File(chartDirs[0], "headers" + File.separator + hdxFile.getName());
                        ActivityHelper.copyRecursive(hdxFile, headerFile);

                        // read license information and store it in application map
                        LicenseReader reader = new LicenseReader(headerFile);
                        License license = reader.readLicense();
                        reader.close();
                        MarineNavigator.getHeaders().put(headerFile.getName(), license);
                      }
                      catch (IOException ex) {
                        Log.e(TAG, "Cannot copy " + hdxFile.getName());
                      }
                    }
                  }
                }
                else {
                  Log.e(TAG, "Not enough space available: " + requiredSize);
                }
              }
            }
          }
        }
      }
    }

    return true;
  }

  @Override
  protected void onProgressUpdate(Integer... values) {

    // Stored even with no dialog attached, so that attachView can restore it.
    this.progress = values[0];

    if (progressDialog != null) {
      this.progressDialog.setProgress(this.progress);
    }
  }

  @Override
  protected void onPostExecute(Boolean result) {

    this.progressDialog.dismiss();

    // force chart to be reloaded
    if (chartView != null) {
      chartView.applyChart(chartView.getChart(), chartView.getmidScreenPosition(), chartView.getZoom());
    }
    dismissDialog();
  }

  @Override
  public void setProgress(Integer progress) {
    // Called from ActivityHelper on the worker thread; publishProgress hands the value to
    // onProgressUpdate on the UI thread.
    publishProgress(progress);
  }

  @Override
  public Integer getProgress() {
    // Returns the last value recorded on the UI thread, not a value still pending in
    // publishProgress.
    return this.progress;
  }
}
