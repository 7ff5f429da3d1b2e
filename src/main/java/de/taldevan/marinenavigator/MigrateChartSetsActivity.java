/*
 * Migrates charts from the old folder into chart sets in a background ChartMigrator and shows a
 * one-line status. The task survives configuration changes: onRetainNonConfigurationInstance hands
 * it to the next instance, whose onCreate reattaches it instead of starting a second migration.
 * onDestroy closes this instance's dialog only in that case.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;

/**
 * Migrates the charts of the old MNX_ROOT folder into the chart sets, for users who chose to
 * migrate later in MarineNavigator's dialog 13. The source folder and the chart count are found as
 * in MarineNavigator.onCreate.
 */
public class MigrateChartSetsActivity extends Activity {

	/**
	 * Stays null until a migration starts or a retained task is taken over. It is also what a
	 * configuration change passes on to the next instance.
	 */
	private ChartMigrator migrateTask = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		File mnxRootDir = MarineNavigator.getMnxRootDir(PreferenceManager.getDefaultSharedPreferences(this));
		int mnxFileCount = MarineNavigator.countMnxFiles(mnxRootDir);

		TextView text = new TextView(this);
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		text.setPadding(padding, padding, padding, padding);
		setContentView(text);

		// A task still running from before a configuration change is taken over, not restarted.
		migrateTask = (ChartMigrator) getLastNonConfigurationInstance();
		// Exactly one of four states applies: a running task is reattached, a finished task is
		// reported, charts are present so a new task starts, or there is nothing to do.
		if (migrateTask != null && migrateTask.getStatus() != AsyncTask.Status.FINISHED) {
			migrateTask.attachView(this);
			text.setText("Migrating charts from " + mnxRootDir.getPath());
		} else if (migrateTask != null) {
			text.setText("Charts from " + mnxRootDir.getPath() + " have been migrated.");
		} else if (mnxFileCount > 0) {
			text.setText("Migrating " + mnxFileCount + " charts from " + mnxRootDir.getPath());
			// execute() returns the task itself, so its result can be cast and kept for retention.
			migrateTask = (ChartMigrator) new ChartMigrator(this, mnxRootDir, mnxFileCount).execute();
		} else {
			text.setText("No charts to migrate in " + mnxRootDir.getPath());
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		return migrateTask;
	}

	@Override
	protected void onDestroy() {
		// The progress dialog belongs to this instance; the next one shows its own.
		if (migrateTask != null && migrateTask.getStatus() != AsyncTask.Status.FINISHED
				&& isChangingConfigurations())
			migrateTask.dismissDialog();
		super.onDestroy();
	}
}
