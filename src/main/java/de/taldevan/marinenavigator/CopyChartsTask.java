/*
 * Copies or moves the MNX chart files from an old storage directory to a new one on a background
 * thread, while a non-cancelable horizontal progress dialog shows how many files are done.
 * ActivityHelper does the file work and reports each step through the ProgressCallback methods.
 * setProgress hands the count to publishProgress, so it reaches the dialog on the UI thread
 * through updateProgress. attach and detach let an activity that is recreated rebuild the dialog
 * from the saved message, total and progress. When the work ends, the current chart is redrawn.
 */
package de.taldevan.marinenavigator;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class CopyChartsTask extends AsyncTask<File, Integer, Boolean> implements ActivityHelper.ProgressCallback {
  private int totalFiles;
  private int progress;
  private boolean isCopy = false;
  private ConcurrentHashMap<String, Chart> charts;
	private ProgressDialog progressDialog;
	private ChartView  chartView;
	private String message;


  @Override
  protected 	Boolean doInBackground(File... files)    {
    return copyFiles(files);
  }

  @Override
  protected void onProgressUpdate(Integer... values)  {
    updateProgress(values);
  }

  @Override
  protected void onPostExecute(Boolean result)    {
    showResult(result);
  }

  /**
   * The dialog maximum is fixed here from the number of MNX files found at construction; files
   * added later are not counted. A missing or unreadable directory (listFiles returning null)
   * gives a maximum of 0. The dialog is shown immediately, before execute is called.
   */
  public CopyChartsTask(MarineNavigator activity, boolean copy, File oldStorageDir) {
    totalFiles = 0;
    progress = 0;
    File[] mnxFiles = oldStorageDir.listFiles(
        new ActivityHelper.ExtensionFilter("MNX"));

    if(mnxFiles != null) {
      totalFiles = mnxFiles.length;
    }
    charts = MarineNavigator.getCharts();

    isCopy = copy;
    chartView = (ChartView)activity.findViewById(R.id.chart_view);

    if(isCopy) {
      message = "Copying charts. Please wait...";
    } else {
      message = "Moving charts. Please wait...";
    }
    progressDialog = new ProgressDialog(activity);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(totalFiles);
    progressDialog.setProgress(progress);
    progressDialog.show();
  }

  /**
   * Rebuilds the dialog for a new activity, using the message, totalFiles and progress saved in
   * this task, so the bar resumes where it was.
   */
  public void attach(MarineNavigator activity) {
  	chartView = (ChartView)activity.findViewById(R.id.chart_view);
    progressDialog = new ProgressDialog(activity);
    progressDialog.setMessage(message);
    progressDialog.setCancelable(false);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    progressDialog.setMax(totalFiles);
    progressDialog.setProgress(progress);
    progressDialog.show();
  }

  /**
   * Dismisses the dialog and drops the view reference so no old activity view is touched
   * afterwards; showResult then skips the redraw.
   */
  public void detach() {
    progressDialog.dismiss();
    chartView = null;
  }

  @Override
  protected void onPreExecute()    {
  }

  /**
   * Kopiert oder verschiebt die Kartendateien
   * @param files altes und neues Speicherverzeichnis
   * @return immer true
   */
  protected Boolean copyFiles(File... files)  {
  	// execute must be given exactly two directories in this order, the source directory and then
  	// the target directory.
  	File oldStorageDir = files[0];
  	File newStorageDir = files[1];
    if(isCopy) {
      ActivityHelper.copyCharts(oldStorageDir, newStorageDir, this);
    } else {
      ActivityHelper.moveCharts(oldStorageDir, newStorageDir, this);
    }
    return true;
  }

  @Override
  public void setProgress(Integer progress)
  {
    // Called from the background worker; publishProgress moves the value to the UI thread rather
    // than touching the dialog here.
    publishProgress(progress);
  }

  @Override
  public Integer getProgress()
  {
    // Returns the last count already applied on the UI thread, which can lag behind the most
    // recent published value.
    return progress;
  }

  /**
   * Wird von Android aufgerufen um die Progressbar zu aktualisieren
   * @param values Ein Wert, die Anzahl bereits kopierter Dateien
   */
  protected void updateProgress(Integer... values)  {
    // Saved before the dialog check so a later attach can restore the count even while no dialog
    // exists.
    progress = values[0];
    if(progressDialog != null) {
      progressDialog.setProgress(progress);
    }
  }

  /**
   * Wird nach dem Kopieren ausgeführt. Schließt den Dialog und zeichnet die aktuelle Karte neu.
   * @param result Ergebnis aus copyFiles
   */
  protected void showResult(Boolean result)  {
  	// The dialog is dismissed first, then the chart is redrawn at its current mid-screen position
  	// and zoom so it reflects the new storage location, and detach finally clears the view
  	// reference.
  	progressDialog.dismiss();

    if (chartView != null) {
      chartView.applyChart(chartView.getChart(), chartView.getmidScreenPosition(), chartView.getZoom());
    }

  	detach();
  }
}
