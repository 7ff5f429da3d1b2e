/*
 * Runs the main chart screen of a marine navigation app. onCreate builds the chart, waypoint,
 * route, track and navigation views and restores them from a SavedState object retained across
 * configuration changes, or else from shared preferences; onDestroy writes position, zoom and
 * marker back to preferences. While the activity is resumed, location fixes and compass sensor
 * events are low-pass filtered and pushed into the views. A chart import runs on a NavigationState
 * thread, which reports through NavigatorHandler to handleImportMessage; that method steps through
 * archive entries one at a time. Menu actions chain a permission request code to a numbered dialog
 * or activity request code, and the views, chart map and license headers are shared through static
 * fields.
 */
package de.taldevan.marinenavigator;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.android.billingclient.api.g;

import de.taldevan.marinenavigator.ais.AisFragment;
import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator.billing.BillingManager;
import de.taldevan.marinenavigator.billing.PurchaseDialog;
import de.taldevan.marinenavigator.license.LicenseChecker;
import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import lombok.SneakyThrows;

/**
 * The activity is its own listener for location, GPS status, sensors, billing and chart loading,
 * so each registration passes this, and the removals in onPause and onDestroy must match those
 * made in onResume and onCreate.
 */
public class MarineNavigator extends FragmentActivity implements SensorEventListener,
		LocationListener, BillingManager.BillingListener, GpsStatusListener,
		ChartLoadTask.ChartLoadListener {

	public BillingManager getInAppBilling() {
		return inAppBilling;
	}

	public ChartTouchController getFollowController() {
		return followController;
	}

	/**
	 * Returns the shared map itself, keyed by chart file name, with world.kap for the built-in
	 * chart; callers read and fill the same instance until updateCharts swaps it.
	 */
	public static ConcurrentHashMap<String, Chart> getCharts() {
		return charts;
	}

	/**
	 * Replaces the map reference as a whole; onDone later looks up the shown chart by file name in
	 * whatever map is current, and falls back to world.kap when it is missing.
	 */
	public static void updateCharts(
			ConcurrentHashMap<String, Chart> charts_) {
		charts = charts_;
	}

	public static MarineNavigator getInstance() {
		return instance;
	}

	/**
	 * Stops a chart load still running, so that it cannot hand the old chart set back after the
	 * set has been changed.
	 */
	public static void releaseCharts() {
		// The listener is cleared before cancel so the task is detached from this activity first;
		// the field is then dropped, so onRetainCustomNonConfigurationInstance and onDestroy no
		// longer see it.
		if (instance != null && instance.chartLoadTask != null) {
			instance.chartLoadTask.clearListener();
			instance.chartLoadTask.cancel(true);
			instance.chartLoadTask = null;
		}
	}

	/**
	 * Filled only by reloadHeaders, keyed by header file name without extension.
	 */
	public static Hashtable<String, License> getHeaders() {
		return headers;
	}

	public static Context getAppContext() {
		return appContext;
	}

	public static ChartView getChartView() {
		return chartView;
	}

	public static WayPointsView getWayPointsView() {
		return wayPointsView;
	}

	public static AssetManager getAssetManager() {
		return assetManager;
	}

	/**
	 * Takes the parent folder of the stored "mnx_root" path, e.g. "/a/b/c" gives "/a/b". A missing
	 * preference, or a path with no parent such as a bare name, falls back to MNX_ROOT under
	 * external storage. The folder may not exist; callers check isDirectory first.
	 */
	static File getMnxRootDir(SharedPreferences preferences) {
		String path = preferences.getString("mnx_root", null);
		if (path != null) {
			path = new File(path).getParent();
			if (path == null)
				path = new File(
						Environment.getExternalStorageDirectory(),
						"MNX_ROOT").getPath();
		} else
			path = new File(
					Environment.getExternalStorageDirectory(),
					"MNX_ROOT").getPath();
		return new File(path);
	}

	/**
	 * Counts .MNX files one level deep, in readable subfolders of the root only.
	 */
	static int countMnxFiles(File mnxRootDir) {
		int mnxFileCount = 0;
		File[] dirs = mnxRootDir
				.listFiles(new ActivityHelper.ReadableDirFilter());
		// listFiles returns null for a missing or unlistable folder, and both levels count that as
		// zero files.
		if (dirs != null) {
			for (File dir_ : dirs) {
				File[] mnxFiles = dir_
						.listFiles(new ActivityHelper.ExtensionFilter(
								"MNX"));
				if (mnxFiles != null)
					mnxFileCount += mnxFiles.length;
			}
		}
		return mnxFileCount;
	}

	/**
	 * Views sit in static fields so static getters such as getChartView work from other classes;
	 * every onCreate reassigns them, so after a recreation they point into the new layout.
	 */
	private static MarineNavigator instance;
	private static ChartView chartView;
	private static WayPointsView wayPointsView;
	private static NavigationView navigationView;
	private static RouteView routeView;
	private static SwitchChartView switchChartView;
	private static ImageView lupePlusView;
	private static ImageView lupeMinusView;
	private static ImageView scrollModeView;
	private static ImageView compassView;
	private static ImageView menuButtonView;
	/**
	 * Default shared preferences, fetched in onCreate and read by almost every callback, so no
	 * callback may run before onCreate.
	 */
	private SharedPreferences preferences;
	private static Context appContext;
	private static AssetManager assetManager;
	/**
	 * Reassigned from ActivityHelper.deviceUuid in every onCreate.
	 */
	public static UUID installId;
	/**
	 * True between onResume and onPause. Location and GPS callbacks skip view updates while it is
	 * false, because with gps_activation set the listeners stay registered during a pause.
	 */
	private boolean resumed;
	private SensorManager sensorManager;
	private PopupMenu popupMenu;
	private static final String TAG = MarineNavigator.class
			.getName();
	/**
	 * Folder checked on a fresh installation for .MNX files; dialog 11 copies or moves its content
	 * into charts/Default.
	 */
	private static final File externalChartsDir = new File(
			Environment.getExternalStorageDirectory(),
			"Android/data/de.taldevan.marinenavigator/files");
	/**
	 * Shared by all instances and replaceable through updateCharts. world.kap is always put here on
	 * startup.
	 */
	private static ConcurrentHashMap<String, Chart> charts = new ConcurrentHashMap<>();
	/**
	 * Cleared and refilled by reloadHeaders. A license bound to another device keeps its entry but
	 * loses its binding.
	 */
	private final static Hashtable<String, License> headers = new Hashtable<>();
	/**
	 * Non-null from the start of an import until its last step ends. Its worker field holds the
	 * running thread and is null between archive entries and after completion.
	 */
	private ChartLoadContext importTask = null;
	/**
	 * The import progress dialog; handleImportMessage writes progress values into it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Set by onRetainCustomNonConfigurationInstance. onDestroy then hands running work to the next
	 * instance and skips the cancelling and the chart cache write.
	 */
	boolean savingState = false;
	/**
	 * Set by the man-over-board item. The next fix in onLocationChanged consumes it, so the
	 * waypoint is placed at a real position.
	 */
	private boolean mobPending = false;
	/**
	 * Time of the man-over-board request, in milliseconds; the waypoint records how long the first
	 * fix took after it.
	 */
	private long mobTime;
	/**
	 * Like migrateTask, chartLoadTask and updateTask, this is kept so a configuration change can
	 * pass the running task through SavedState to the next instance.
	 */
	private CopyChartsTask copyTask = null;
	/** The menu action (new_rte or open_rte) that asked dialog 5 first; run once the route is closed. */
	private int routeAction;
	private ChartMigrator migrateTask = null;
	private ChartLoadTask chartLoadTask = null;
	private BackgroundTask updateTask = null;
	/**
	 * When set, a result for request 4 updates this waypoint in place and saves; when null, the
	 * result adds a new waypoint. add_waypoint clears it.
	 */
	public NauticalLocation editedWaypoint = null;
	private LicenseChecker licenseChecker;
	private BillingManager inAppBilling;
	/**
	 * Smoothed course over ground in degrees, kept in the range 0 to 360 and carried across
	 * configuration changes.
	 */
	private float trueCourse;
	/**
	 * Smoothed compass heading in degrees, kept around the range -180 to 180 and carried across
	 * configuration changes.
	 */
	private float compassHeading;
	/**
	 * Gates automatic chart movement: location and compass updates move or turn the chart only
	 * while it is idle and has no target.
	 */
	private ChartTouchController followController;
	/**
	 * Receives import progress from the worker thread. Each instance has its own handler, so a
	 * retained worker must be given the new one after a recreation.
	 */
	private final Handler messageHandler = new NavigatorHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup notification channels for API >= 26
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// createNotificationChannel with an existing ID only updates its name and description,
			// so running this on every onCreate does not duplicate the channels.
			NotificationChannel aisChannel = new NotificationChannel("ais",
					getString(R.string.ais_channel_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			aisChannel
					.setDescription(getString(R.string.ais_channel_description));
			NotificationChannel loggerChannel = new NotificationChannel(
					"logger", getString(R.string.logger_channel_name),
					NotificationManager.IMPORTANCE_DEFAULT);
			loggerChannel
					.setDescription(getString(R.string.logger_channel_description));
			NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			manager.createNotificationChannel(aisChannel);
			manager.createNotificationChannel(loggerChannel);
		}

		// The title bar is removed on every API level except 11 to 13, the Honeycomb range.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// The static fields are set before reloadHeaders and the tasks below, which reach this
		// activity through getAppContext.
		installId = ActivityHelper.deviceUuid(this);
		instance = this;
		appContext = this;
		assetManager = getAssets();
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		ActivityHelper.applyTheme(this);
		if (preferences.getBoolean("keep_screen_on", false))
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		else
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Non-null only when this instance replaces one that retained its state on a configuration
		// change. It carries live objects such as the chart and running tasks, whereas preferences
		// hold only position, zoom and marker.
		SavedState state = (SavedState) getLastCustomNonConfigurationInstance();
		if (state != null) {
			trueCourse = state.trueCourse;
			compassHeading = state.compassHeading;
		} else {
			trueCourse = 0;
			compassHeading = 0;
		}

		boolean filesDirHasContent = false;
		// A null directory or an empty listing marks a fresh installation for the branch below.
		File externalFilesDir = getExternalFilesDir(null);

		String[] filesDirContent = externalFilesDir != null ? externalFilesDir.list() : null;
		if (filesDirContent != null && filesDirContent.length > 0)
			filesDirHasContent = true;
		File[] storageDirs = ActivityHelper.getStorageDirs(this);
		Chart chart = null;
		// Without a writable first storage folder, only the bundled world chart is used. If the
		// storage permission is already granted, the user is told the folder cannot be used;
		// otherwise request code 12 asks for it, and a grant recreates the activity so this check
		// runs again.
		if (storageDirs[0] == null || !storageDirs[0].canWrite()) {
			// use worldchart only
			chart = Chart.loadFromName("world.kap");
			charts.put("world.kap", chart);
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(
						appContext,
						"Cannot access storage. Only built-in world chart can be used.",
						Toast.LENGTH_LONG).show();
			} else
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 12);
		}
		else {
			// check default charts
			File dir = new File(storageDirs[0], "charts");
			// An empty or unlisted external files directory (getExternalFilesDir creates it) counts as
			// a fresh installation: default folders are created and charts from the Lite folder are
			// offered via dialog 11.
			if (!filesDirHasContent) {
				// fresh installation: create default folders and look for charts of the Lite version
				if (!new File(dir, "Default").mkdirs()) {
					Toast.makeText(appContext,
							"Cannot create default chart folder.",
							Toast.LENGTH_LONG).show();
					// finish() only schedules the end of the activity, so onCreate still runs to
					// its last line.
					finish();
				}
				new File(storageDirs[0], "headers").mkdirs();
				chart = Chart.loadFromName("world.kap");
				charts.put("world.kap", chart);
				// Only .MNX files directly inside externalChartsDir count; dialog 11 is offered if
				// at least one exists.
				if (externalChartsDir.isDirectory()) {
					File[] liteFiles = externalChartsDir
							.listFiles(new ActivityHelper.ExtensionFilter("MNX"));
					if (liteFiles != null && liteFiles.length > 0)
						showDialog(11);
				}
			} else if (dir.exists()) {
				// A retained chart object wins over preferences. The static map is left untouched
				// in this case, since it survives the recreation with the old instance's content.
				if (state != null && state.chart != null)
					chart = state.chart;
				else {
					// Restore Chart from preferences
					String chartFileName = preferences.getString(
							"BSBChartFileName", null);
					if (chartFileName != null) {
						String chartSetName = preferences.getString(
								"ChartSetName", "Default");
						File mnxFile = null;
						if (chartSetName != null) {
							for (File storageDir : storageDirs) {
								mnxFile = new File(storageDir, "charts"
										+ File.separator + chartSetName
										+ File.separator + chartFileName);
								if (mnxFile.exists())
									break;
							}
						}
						// Only a file ending in .MNX, in any case, is accepted; any other stored
						// name leads to the world chart.
						if (mnxFile != null
								&& mnxFile.exists()
								&& mnxFile.getPath()
								.toUpperCase(Locale.US)
								.endsWith(".MNX")) {
							chart = Chart.readHeader(mnxFile);
						}
					}
					// The restored chart goes in under its file name, the key that onDone and
					// onActivityResult use to look it up again.
					if (chart != null)
						charts.put(chart.mnxFile.getName(), chart);
					else {
						// Load initial Chart
						chart = Chart.loadFromName("world.kap");
						// The world chart fallback drops the saved mid-screen position and zoom,
						// which are pixel values of the chart that could not be loaded.
						SharedPreferences.Editor editor = preferences.edit();
						editor.remove("BSBChartFileName");
						editor.remove("MidScreenPosX");
						editor.remove("MidScreenPosY");
						editor.remove("Zoom");
						editor.commit();
					}
					// world.kap is added in both cases, so later fallbacks through
					// charts.get("world.kap") find an entry.
					charts.put("world.kap", Chart.loadFromName("world.kap"));
				}
			} else {
				// The files folder has content but there is no charts folder: a Default set is
				// created, and CopyChartsTask runs from the first storage folder into it with
				// false as its flag, the value dialog 11's Move answer uses.
				File chartSet = new File(dir, "Default");
				if (!chartSet.mkdirs()) {
					Toast.makeText(appContext,
							"Cannot create charts directory \"Default\".",
							Toast.LENGTH_LONG).show();
					finish();
				}
				new File(storageDirs[0], "headers").mkdirs();
				copyTask = (CopyChartsTask) new CopyChartsTask(this,
						false, storageDirs[0]).execute(storageDirs[0],
						chartSet);
				chart = Chart.loadFromName("world.kap");
				charts.put("world.kap", chart);
				File mnxRootDir = getMnxRootDir(preferences);
				// Dialog 13 finds and counts them again for ChartMigrator.
				if (mnxRootDir.isDirectory()) {
					int mnxFileCount = countMnxFiles(mnxRootDir);
					if (mnxFileCount > 0)
						showDialog(13);
				}
			}
			// bsb_root on external storage is the folder for saved waypoints, routes and tracks.
			// Without the storage permission, request code 11 asks for it, and a grant creates the
			// folder.
			File bsbRootDir = new File(Environment.getExternalStorageDirectory(),
					"bsb_root");
			if (!bsbRootDir.exists()) {
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
						== PackageManager.PERMISSION_GRANTED) {
					if (!bsbRootDir.mkdirs()) {
						Toast.makeText(
								appContext,
								"Cannot create default bsb_root directory. Saving waypoints, routes and tracks will not work.",
								Toast.LENGTH_LONG).show();
					}
				} else
					ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 11);
			}
			// The preference gets the path even if the folder could not be created, so later
			// readers always find a value.
			if (!preferences.contains("bsb_root")) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("bsb_root", bsbRootDir.getPath());
				editor.commit();
			}
			// The chart set defaults to Default, whose folder is created if needed; failing that
			// ends the activity.
			if (!preferences.contains("ChartSetName")) {
				File chartSetDir = new File(storageDirs[0], "charts"
						+ File.separator + "Default");
				if (!chartSetDir.exists() && !chartSetDir.mkdirs()) {
					Toast.makeText(appContext,
							"Cannot create default chart set folder on SD-Card.",
							Toast.LENGTH_LONG).show();
					finish();
				}
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("ChartSetName", chartSetDir.getName());
				editor.commit();
			}
		}

		// The layout is inflated only after storage and chart setup, and before any findViewById
		// below.
		setContentView(R.layout.main);
		// The preference string holds an orientation constant; the default "-1" is the unspecified
		// orientation.
		setRequestedOrientation(Integer.parseInt(preferences.getString(
				"screen_orientation", "-1")));

		View menuAnchor = findViewById(R.id.menu);
		// The on-screen menu button is shown only from Ice Cream Sandwich on, and only on devices
		// without a hardware menu key.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
				|| ViewConfiguration.get(this).hasPermanentMenuKey())
			menuAnchor.setVisibility(View.GONE);
		else
			menuAnchor.setVisibility(View.VISIBLE);

		chartView = (ChartView) findViewById(R.id.chart_view);
		wayPointsView = (WayPointsView) findViewById(R.id.way_points_view);
		wayPointsView.setChartView(chartView);
		navigationView = (NavigationView) findViewById(R.id.navigation_view);
		registerForContextMenu(navigationView);
		navigationView.attachChart(chartView);
		routeView = (RouteView) findViewById(R.id.route_view);
		((DashBoard) findViewById(R.id.dashboard)).getDashBoardRoute()
				.setRouteView(routeView);

		// On a fresh start both modes stay null and routeView.attach receives them as null.
		DashBoard.ViewMode dashBoardMode = null;
		RouteView.OpMode routeOpMode = null;
		if (state != null) {
			routeOpMode = state.routeOpMode;
			dashBoardMode = state.dashboardMode;
		}
		routeView.attach(chartView, routeOpMode, dashBoardMode);
		registerForContextMenu(routeView);

		TrackView trackView = (TrackView) findViewById(R.id.track_view);
		TrackViewControl trackControl = (TrackViewControl) findViewById(R.id.track_control);
		// A fresh start launches the GpsLogger service and hides the track. After a configuration
		// change, the old track visibility and the control's offset and length are carried over
		// instead.
		if (state == null) {
			startService(new Intent(this, GpsLogger.class));
		} else {
			trackView.setVisibility(state.trackVisibility);
			trackControl.setVisibility(state.trackVisibility);
			trackControl.setRange(state.trackOffset, state.trackLength);
		}

		if (state == null)
			trackView.setVisibility(View.GONE);

		lupeMinusView = (ImageView) findViewById(R.id.lupe_minus);
		lupePlusView = (ImageView) findViewById(R.id.lupe_plus);
		compassView = (ImageView) findViewById(R.id.compass);

		float zoom;
		ScreenPoint midScreenPosition;
		try {
			// With no retained state, reading state.zoom throws a NullPointerException, which
			// sends a fresh start to the preferences; the mid-screen position below works the same
			// way.
			zoom = state.zoom;
		} catch (NullPointerException e) {
			try {
				zoom = preferences.getFloat("Zoom", 1.0F);
			} catch (ClassCastException e2) {
				// A Zoom preference stored as an int makes getFloat throw a ClassCastException.
				// The value is read as an int and written back as a float, so the next start takes
				// the first path; e.g. a stored 2 becomes 2.0f.
				zoom = preferences.getInt("Zoom", 1);
				SharedPreferences.Editor editor = preferences.edit();
				editor.remove("Zoom");
				editor.putFloat("Zoom", zoom);
				editor.commit();
			}
		}
		try {
			midScreenPosition = state.midScreenPosition;
		} catch (NullPointerException e) {
			// Both coordinates must be present. With one or none, the position is null and
			// applyChart gets no saved centre.
			if (preferences.contains("MidScreenPosX")
					&& preferences.contains("MidScreenPosY")) {
				midScreenPosition = new ScreenPoint();
				midScreenPosition.x = preferences.getInt("MidScreenPosX", 0);
				midScreenPosition.y = preferences.getInt("MidScreenPosY", 0);
			} else {
				midScreenPosition = null;
			}
		}

		scrollModeView = (ImageView) findViewById(R.id.scroll_mode);
		switchChartView = (SwitchChartView) findViewById(R.id.earth);
		menuButtonView = (ImageView) findViewById(R.id.menu);
		CompassScaleView compassScale = (CompassScaleView) findViewById(R.id.compass_scale);

		followController = new ChartTouchController(this);

		// The chart, position and zoom are applied together, since the position is given in that
		// chart's pixels.
		chartView.applyChart(chart, midScreenPosition, zoom);
		if (state != null) {
			chartView.setSwitchMode(state.switchMode);
			chartView.setChartOrientation(state.chartOrientation);
		}
		// A NullPointerException from either restore is ignored, so the rest of onCreate still
		// runs.
		if (state != null) {
			try {
				navigationView.ship.setLocation(state.navigationMarker);
			} catch (NullPointerException ignored) {
			}
			try {
				navigationView.mark.setPosition(state.markerPosition);
				if (!state.markerVisible)
					navigationView.mark.hide();
			} catch (NullPointerException ignored) {
			}
		} else if (preferences.contains("MarkerLon")
				&& preferences.contains("MarkerLat")) {
			NauticalLocation marker = new NauticalLocation(preferences.getFloat(
					"MarkerLon", 0), preferences.getFloat("MarkerLat", 0));
			navigationView.mark.setPosition(marker);
			if (preferences.getBoolean("MarkerVisibility", false))
				navigationView.mark.show();
			else
				navigationView.mark.hide();
		}

		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		compassScale.setVisibility(preferences.getBoolean("compass_visibility",
				true) ? View.VISIBLE : View.GONE);

		if (state != null) {
			// The import thread survives the configuration change. If it is still running it gets
			// this instance's handler; if it finished (status 2) while no handler was attached,
			// its completion message was never delivered, so a progress -1 message is posted here
			// instead.
			if (state.importTask != null) {
				importTask = state.importTask;
				if (importTask.worker != null) {
					// import thread still running: hand over the new handler, else report completion
					if (importTask.worker.status != 2)
						importTask.worker.handler = messageHandler;
					else {
						Message msg = messageHandler
								.obtainMessage(1);
						Bundle data = new Bundle();
						data.putInt("progress", -1);
						msg.setData(data);
						messageHandler.sendMessage(msg);
					}
				}
			}
			mobPending = state.mobPending;
			mobTime = state.mobTime;
			editedWaypoint = state.editedWaypoint;
		}

		// Headers are read only after appContext is set, because reloadHeaders does nothing
		// without it.
		reloadHeaders();

		if (state != null) {
			// Only tasks that have not finished are taken over, and each is re-bound so its
			// callbacks reach this instance's views.
			if (state.chartLoadTask != null
					&& state.chartLoadTask.getStatus() != AsyncTask.Status.FINISHED) {
				chartLoadTask = state.chartLoadTask;
				chartLoadTask.setListener(this);
			}
			if (state.copyTask != null
					&& state.copyTask.getStatus() != AsyncTask.Status.FINISHED) {
				copyTask = state.copyTask;
				copyTask.attach(this);
			}
			if (state.migrateTask != null
					&& state.migrateTask.getStatus() != AsyncTask.Status.FINISHED) {
				migrateTask = state.migrateTask;
				migrateTask.attachView(this);
			}
			if (state.updateTask != null
					&& state.updateTask.getStatus() != AsyncTask.Status.FINISHED) {
				updateTask = state.updateTask;
				updateTask.bindActivity(this);
			}
		} else {
			// A fresh start always loads the chart set in the background. From Honeycomb on it
			// uses the thread pool, so it does not wait behind other AsyncTasks on the default
			// serial executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				chartLoadTask = (ChartLoadTask) new ChartLoadTask(this)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			else
				chartLoadTask = (ChartLoadTask) new ChartLoadTask(this)
						.execute();
			BackgroundTask.prepare();
		}

		// check license
		licenseChecker = new LicenseChecker(this);
		licenseChecker.checkLicense();
		// initiate In-App Billing
		inAppBilling = new BillingManager(this, this);
		((AisFragment) getSupportFragmentManager().findFragmentById(de.taldevan.marinenavigator2.R.id.ais_fragment))
				.setDemoMode(getInAppBilling().isAvailable());

		// start AIS service
		if (preferences.getBoolean("ais_on_off", false)) {
			startService(new Intent(this, AisService.class));
			((AisFragment) getSupportFragmentManager().findFragmentById(de.taldevan.marinenavigator2.R.id.ais_fragment))
					.showAisView();
		}

		LocationMultiplexer multiplexer = LocationMultiplexer
				.getInstance(this);
		// Fine location is checked only when GPS is enabled. Request code 0 then registers the
		// listeners once the permission is granted.
		if (multiplexer.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)  {
				navigationView.ship.setProviderStatus(multiplexer.getProviderStatus(LocationManager.GPS_PROVIDER));
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
						0);
			}
		}
	}

	@Override
	public void onPurchases(List<g> purchases) {
		if (inAppBilling != null) {
			boolean bought = false;
			for (g purchase : purchases) {
				if ("ais".equals(purchase.b())) {
					bought = true;
					break;
				}
			}
			// set demo mode dependent on ais purchase
			((AisFragment) ((FragmentActivity) getAppContext()).getSupportFragmentManager()
					.findFragmentById(de.taldevan.marinenavigator2.R.id.ais_fragment))
					.setDemoMode(!bought);
		}
	}

	@Override
	public void onBillingReady() {
		// The fragment may be absent, so it is checked before the demo flag is taken from the
		// billing manager's availability.
		AisFragment fragment = (AisFragment) getSupportFragmentManager().findFragmentById(
				de.taldevan.marinenavigator2.R.id.ais_fragment);
		if (fragment != null)
			fragment.setDemoMode(inAppBilling.isAvailable());
	}

	/**
	 * Reads every .HDX file in the headers folder of the external files folder into the shared
	 * table, keyed by the name without extension; e.g. "harbour.HDX" is stored under "harbour".
	 * Clearing first means a deleted file also drops out. A file that yields no license is
	 * skipped, and each reader is closed either way.
	 */
	public static void reloadHeaders() {
		headers.clear();
		if (getAppContext() != null) {
			File dataDir = getAppContext().getExternalFilesDir(null);
			File headersDir = new File(dataDir, "headers");
			File[] files = headersDir.listFiles(new ActivityHelper.ExtensionFilter(
					"HDX"));
			if (files != null)
				for (File header : files) {
					LicenseReader reader = new LicenseReader(header);
					License license = reader.readLicense();
					if (license != null) {
						// check for valid binding
						if (license.binding != null) {
							// A binding whose deviceId differs from this device's UUID is removed,
							// but the license itself is kept.
							if (!license.binding.deviceId
									.equals(ActivityHelper.deviceUuid(getAppContext())))
								license.binding = null;
						}
						String baseName = header.getName().substring(0,
								header.getName().lastIndexOf('.'));
						headers.put(baseName, license);
					}
					reader.close();
				}
		}
	}

	@Override
	public void onLoadProgress(float value) {
		if (switchChartView != null) {
			switchChartView.setProgress(value);
		}
		if (value == -1 && chartView != null)
			chartView.applyChart(chartView.getChart(),
					chartView.getmidScreenPosition(), chartView.getZoom());
	}

	@Override
	public void onDone() {
		if (switchChartView != null)
			switchChartView.setProgress(-1);
		if (chartView != null) {
			Chart chart_ = chartView.getChart();
			if (chart_ != null && chart_.mnxFile != null) {
				chart_ = charts.get(chart_.mnxFile.getName());
				if (chart_ != null)
					chartView.applyChart(chart_,
							chartView.getmidScreenPosition(),
							chartView.getZoom());
				else {
					chart_ = charts.get("world.kap");
					chartView.setChart(chart_);
				}
			} else {
				chart_ = charts.get("world.kap");
				chartView.setChart(chart_);
			}
		}
		chartView.refreshChart();
		chartLoadTask = null;
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		int sizeOverride = Configuration.SCREENLAYOUT_SIZE_SMALL;
		boolean isLargeLayout = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE;
		if (isLargeLayout) {
			sizeOverride = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			showOptionsPopup();
		else
			super.openOptionsMenu();
		if (isLargeLayout)
			config.screenLayout = sizeOverride;
	}

	/**
	 * The popup is built once and kept. Before each showing it runs through onPrepareOptionsMenu,
	 * so it follows the same visibility rules as the framework menu, and it is shown only if that
	 * returns true; clicks go to onOptionsItemSelected.
	 */
	private void showOptionsPopup() {
		if (popupMenu == null) {
			// The constructor with a gravity needs API 19, so older versions anchor without it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				popupMenu = new PopupMenu(this,
						findViewById(R.id.menu_anchor), Gravity.RIGHT);
			else
				popupMenu = new PopupMenu(this,
						findViewById(R.id.menu_anchor));

			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							return MarineNavigator.this.onOptionsItemSelected(item);
						}
					});
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu, popupMenu.getMenu());
		}
		if (onPrepareOptionsMenu(popupMenu.getMenu()))
			popupMenu.show();
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
			findViewById(R.id.screen).setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					|
							// Hide nav bar
							View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
							// Hide status bar
							View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "onResume");

		TrackView trackView = (TrackView) findViewById(R.id.track_view);
		trackView.bindLogger();
		LocationMultiplexer multiplexer = LocationMultiplexer
				.getInstance(this);
		// Location and GPS status listeners are registered only while the GPS provider is enabled;
		// otherwise the ship marker is cleared with the provider's current status.
		if (multiplexer.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			multiplexer.addListener(LocationManager.GPS_PROVIDER, this);
			navigationView.ship.setProviderStatus(multiplexer
					.getProviderStatus(LocationManager.GPS_PROVIDER));
			GpsStatusMonitor.getInstance(this).addListener(this);
		} else
			navigationView.ship.clearLocation(multiplexer
					.getProviderStatus(LocationManager.GPS_PROVIDER));
		routeView.updateFollowPosition(null);
		resumed = true;
		// Compass listeners are registered only when the compass is shown. In fusion mode all
		// three sensors must register; the chain stops at the first failure, and any failure
		// unregisters everything, so no compass updates arrive. A missing sensor gives null from
		// getDefaultSensor, for which registerListener returns false.
		if (sensorManager != null
				&& preferences.getBoolean("compass_visibility", true)) {
			String compassSensorString = preferences.getString("compass_sensor_type", "fusion_sensor");
			if (compassSensorString.equals("fusion_sensor")) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
						&& (!sensorManager.registerListener(this,
								sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
								SensorManager.SENSOR_DELAY_UI)
						|| !sensorManager.registerListener(this,
								sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
								SensorManager.SENSOR_DELAY_UI)
						|| !sensorManager.registerListener(this,
								sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR),
								SensorManager.SENSOR_DELAY_UI)))
					sensorManager.unregisterListener(this);
			} else if (compassSensorString.equals("acc_mag_sensor")
					&& (!sensorManager.registerListener(this,
							sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
							SensorManager.SENSOR_DELAY_UI)
					|| !sensorManager.registerListener(this,
							sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
							SensorManager.SENSOR_DELAY_UI))) {
				sensorManager.unregisterListener(this);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause");

		if (!preferences.getBoolean("gps_activation", false)) {
			LocationMultiplexer.getInstance(this).removeListener(this);
			GpsStatusMonitor.getInstance(this).removeListener(this);
		}
		TrackView trackView = (TrackView) findViewById(R.id.track_view);
		trackView.unbindLogger();
		resumed = false;
		if (sensorManager != null)
			sensorManager.unregisterListener(this);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
		case 0:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				LocationMultiplexer multiplexer = LocationMultiplexer
						.getInstance(this);
				multiplexer.addListener(LocationManager.GPS_PROVIDER, this);
				GpsStatusMonitor.getInstance(this).addListener(this);
				navigationView.ship
						.setProviderStatus(multiplexer
								.getProviderStatus(LocationManager.GPS_PROVIDER));
			} else
				navigationView.ship.clearLocation("NP");
			break;
		case 1: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showDialog(3);
			} else
				Toast.makeText(this, "Track not saved.", Toast.LENGTH_LONG).show();
			break;
		}
		case 2: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				TrackView trackView = (TrackView) findViewById(R.id.track_view);
				if (trackView != null)
					trackView.saveTrack();
			} else
				Toast.makeText(this, "Track not saved.", Toast.LENGTH_LONG).show();
			break;
		}
		case 4: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showDialog(7);
			} else
				Toast.makeText(this, "Way points not saved.", Toast.LENGTH_LONG).show();
			break;
		}
		case 5: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				wayPointsView.exportGpx();
			} else
				Toast.makeText(this, "Way points not saved.", Toast.LENGTH_LONG).show();
			break;
		}
		case 3: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startActivityForResult(new Intent(this, WayPointsFileList.class),
						6);
			}
			break;
		}
		case 6: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// Same flow as the open_rte menu item: a modified route first asks through dialog
				// 5 and records open_rte, so runRouteAction opens the file list after the close.
				RouteView routeView = (RouteView) findViewById(R.id.route_view);
				if (routeView != null) {
					if (routeView.isModified()) {
						routeAction = R.id.open_rte;
						showDialog(5);
						break;
					} else {
						routeView.closeRoute();
					}
				}
				startActivityForResult(new Intent(appContext, RouteFileList.class),
						7);
			}
			break;
		}
		case 7: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showDialog(4);
			} else
				Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
			break;
		}
		case 8: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				RouteView routeView = (RouteView) findViewById(R.id.route_view);
				if (routeView != null)
					routeView.saveRoute();
			} else
				Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
			break;
		}
		case 9: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showDialog(5);
			} else
				Toast.makeText(this, "Route not saved.", Toast.LENGTH_LONG).show();
			break;
		}
		case 10: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				licenseChecker.checkLicense();
			} else {
				Toast.makeText(this,
						"Permission to read phone identity required",
						Toast.LENGTH_LONG).show();
				// Without this permission the license check cannot run, so the activity ends.
				finish();
			}
			break;
		}
		case 11: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				File bsbRootDir = new File(
						Environment.getExternalStorageDirectory(), "bsb_root");
				if (!bsbRootDir.exists()) {
					if (!bsbRootDir.mkdirs()) {
						Toast.makeText(
								this,
								"Cannot create default bsb_root directory. Saving waypoints, routes and tracks will not work.",
								Toast.LENGTH_LONG).show();
					}
				}
			} else {
				Toast.makeText(
						this,
						"Permission to access storage isn't granted. Saving waypoints, routes and tracks will not work.",
						Toast.LENGTH_LONG).show();
			}
			break;
		}
		case 12: {
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
				// recreate() runs onCreate again, which now finds the storage writable and sets up
				// the chart folders.
				recreate();
			} else {
				Toast.makeText(this, "Permission to access storage isn't granted. Only built-in world chart can be used.", Toast.LENGTH_LONG).show();
			}
			break;
		}
		default:
			break;
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		super.onRetainCustomNonConfigurationInstance();

		savingState = true;

		SavedState state = new SavedState();
		state.trueCourse = trueCourse;
		state.compassHeading = compassHeading;
		state.chart = chartView.getChart();
		state.zoom = chartView.getZoom();
		state.midScreenPosition = chartView.getmidScreenPosition();
		state.switchMode = chartView.getSwitchMode();
		state.chartOrientation = chartView.getChartOrientation();
		state.navigationMarker = navigationView.ship.getPosition();
		state.markerPosition = navigationView.mark.getPosition();
		state.markerVisible = navigationView.mark.isVisible();
		state.routeOpMode = routeView.getOpMode();
		state.dashboardMode = ((DashBoard) findViewById(R.id.dashboard))
				.getViewMode();

		if (importTask != null) {
			if (importTask.worker != null)
				importTask.worker.handler = null;
			if (messageHandler.hasMessages(0))
				messageHandler.removeMessages(0);
			if (messageHandler.hasMessages(1))
				messageHandler.removeMessages(1);
		}
		state.importTask = importTask;

		TrackView trackView = (TrackView) findViewById(R.id.track_view);
		TrackViewControl trackControl = (TrackViewControl) findViewById(R.id.track_control);
		state.trackVisibility = trackView.getVisibility();
		state.trackOffset = trackControl.getOffset();
		state.trackLength = trackControl.getLength();
		state.mobPending = mobPending;
		state.mobTime = mobTime;
		state.editedWaypoint = editedWaypoint;
		state.chartLoadTask = chartLoadTask;
		state.copyTask = copyTask;
		state.migrateTask = migrateTask;
		state.updateTask = updateTask;

		return state;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "onDestroy");

		if (licenseChecker != null) {
			licenseChecker.destroy();
			licenseChecker = null;
		}
		Log.d(TAG, "Destroying billing manager.");
		if (inAppBilling != null)
			inAppBilling.destroy();

		LocationMultiplexer.getInstance(this).removeListener(this);
		GpsStatusMonitor.getInstance(this).removeListener(this);
		// pending is cleared as well, so handleImportMessage cannot move on to further archive
		// entries.
		if (!savingState && importTask != null && importTask.worker != null) {
			importTask.worker.cancel();
			importTask.pending = null;
		}
		SharedPreferences.Editor editor = preferences.edit();
		// A chart without a file removes the key, which makes the next onCreate fall back to
		// world.kap.
		if (chartView.getChart().mnxFile != null)
			editor.putString("BSBChartFileName", chartView.getChart().mnxFile.getName());
		else
			editor.remove("BSBChartFileName");
		ScreenPoint msp = chartView.getmidScreenPosition();
		if (msp != null) {
			// The position is truncated to whole pixels, e.g. 120.7 becomes 120, and onCreate
			// reads it back with getInt.
			editor.putInt("MidScreenPosX", (int) msp.x);
			editor.putInt("MidScreenPosY", (int) msp.y);
			editor.putFloat("Zoom", chartView.getZoom());
		} else {
			editor.remove("MidScreenPosX");
			editor.remove("MidScreenPosY");
			editor.remove("Zoom");
		}
		NauticalLocation marker = navigationView.mark.getPosition();
		if (marker != null) {
			editor.putFloat("MarkerLon", (float) marker.getLongitude());
			editor.putFloat("MarkerLat", (float) marker.getLatitude());
			editor.putBoolean("MarkerVisibility",
					navigationView.mark.isVisible());
		} else {
			editor.remove("MarkerLon");
			editor.remove("MarkerLat");
			editor.remove("MarkerVisibilty");
		}

		// Scroll mode is stored by its enum name.
		editor.putString("ScrollMode", followController.getScrollMode().name());
		editor.commit();

		if (savingState) {
			if (chartLoadTask != null)
				chartLoadTask.clearListener();
			if (copyTask != null)
				copyTask.detach();
			if (migrateTask != null)
				migrateTask.dismissDialog();
			if (updateTask != null)
				updateTask.reset();
		} else {
			// The chart cache under charts/<set>/cash is written only once loading has finished or never
			// ran. This avoids persisting a half-filled map. A still-running load is then
			// cancelled.
			if (charts != null
					&& (chartLoadTask == null || chartLoadTask.getStatus() == AsyncTask.Status.FINISHED)) {
				File cacheFile = new File(getExternalFilesDir(null), "charts"
						+ File.separator + preferences.getString("ChartSetName", "Default")
						+ File.separator + "cash");
				ChartXmlWriter writer = new ChartXmlWriter(cacheFile);
				writer.writeCharts(charts);
				writer.close();
			}
			if (chartLoadTask != null) {
				chartLoadTask.cancel(true);
				chartLoadTask = null;
			}
		}
		SymbolCatalog.reset();
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location.hasBearing()) {
			float currentTrueCourse = location.getBearing();
			float alpha = 1 / (1 / Float.parseFloat(preferences.getString("true_course_low_pass_tc", "0")) + 1);
			if (currentTrueCourse < 90f && trueCourse > 270f)
				currentTrueCourse += 360f;
			else if (currentTrueCourse > 270f && trueCourse < 90f)
				trueCourse += 360f;
			trueCourse = currentTrueCourse*(1-alpha) + trueCourse * alpha;
			if (trueCourse > 360f)
				trueCourse -= 360f;
			// The filtered course replaces the fix's bearing, so every consumer below sees the
			// smoothed value.
			location.setBearing(trueCourse);
		}
		// The chart is moved only when the user is not working with it and no target is set.
		// Centring happens only in FollowShip mode, while turning to the course happens in any
		// mode.
		if (resumed) {
			NauticalLocation posNow = new NauticalLocation(location);
			if (followController.isIdle()
					&& !followController.hasTarget()) {
				if (followController.getScrollMode() == ChartTouchController.ScrollMode.FollowShip)
					chartView.setGeoCenter(posNow);
				if (posNow.hasBearing())
					chartView.setTrueCourse(posNow.getBearing());
			}
			navigationView.ship.setLocation(posNow);
			routeView.updateFollowPosition(posNow);
			TrackView trackView = (TrackView) findViewById(R.id.track_view);
			if (trackView != null)
				trackView.invalidate();
			// A pending man-over-board request is served by this fix: the waypoint gets the
			// milliseconds since the request (e.g. 4000 for a fix 4 s later), and the marker moves
			// to the position.
			if (mobPending) {
				wayPointsView.addManOverBoard(posNow, System.currentTimeMillis() - mobTime);
				navigationView.mark.setPosition(posNow);
				mobPending = false;
			}
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (resumed && LocationManager.GPS_PROVIDER.equals(provider)) {
			navigationView.ship.setProviderStatus(LocationMultiplexer.getInstance(
					this).getProviderStatus(LocationManager.GPS_PROVIDER));
			routeView.updateFollowPosition(null);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (resumed && LocationManager.GPS_PROVIDER.equals(provider)) {
			navigationView.ship.clearLocation(LocationMultiplexer.getInstance(
					this).getProviderStatus(LocationManager.GPS_PROVIDER));
			routeView.updateFollowPosition(null);
		}
	}

	@Override
	public void onGpsStatusChanged(int event, GpsStatus status) {
		// Ignored while paused. Start and stop events refresh or clear the ship's provider status,
		// and satellite updates go to the ship view.
		if (resumed)
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				navigationView.ship.setProviderStatus(LocationMultiplexer
						.getInstance(this).getProviderStatus(
								LocationManager.GPS_PROVIDER));
				routeView.updateFollowPosition(null);
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				navigationView.ship.clearLocation(LocationMultiplexer
						.getInstance(this).getProviderStatus(
								LocationManager.GPS_PROVIDER));
				routeView.updateFollowPosition(null);
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				navigationView.ship.setGpsStatus(status);
				break;
			default:
				break;
			}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// *** code for sensor handling ***
	private float[] rotationMatrix = new float[9];
	private float[] remappedRotationMatrix = new float[9];
	private float[] orientation = new float[3];
	private float[] accelerometerValues = new float[3];
	// inclination matrix filled by getRotationMatrix, not evaluated
	private float[] inclinationMatrix = new float[9];

	@Override
	synchronized public void onSensorChanged(SensorEvent sensorEvent) {
		String compassSensorString = preferences.getString("compass_sensor_type", "fusion_sensor");
		if (compassSensorString.equals("fusion_sensor") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ROTATION_VECTOR) {
				// Copied because the framework may reuse the event's values array after this
				// callback returns.
				float[] rotationVector = new float[sensorEvent.values.length];
				System.arraycopy(sensorEvent.values, 0, rotationVector, 0,
						sensorEvent.values.length);
				updateOrientationFromRotationVector(rotationVector);
			}
		} else if (compassSensorString.equals("acc_mag_sensor")) {
			if (sensorEvent.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				System.arraycopy(sensorEvent.values, 0, accelerometerValues, 0,
						3);
			else if (sensorEvent.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
				float[] magnetometerValues = new float[3];
				System.arraycopy(sensorEvent.values, 0, magnetometerValues, 0, 3);
				updateOrientationFromAccelMag(magnetometerValues);
			}
		}
	}

	@SuppressLint("NewApi")
	private void updateOrientationFromRotationVector(float[] rotationVector) {
		// convert Rotation Vector to Remapped Rotation Matrix
		SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				if (rotationMatrix[8] > 0.7)
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X,
							remappedRotationMatrix);
				else
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_Z, SensorManager.AXIS_MINUS_X,
							remappedRotationMatrix);
				break;
			case Surface.ROTATION_180:
				if (rotationMatrix[8] > 0.7)
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y,
							remappedRotationMatrix);
				else
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Z,
							remappedRotationMatrix);
				break;
			case Surface.ROTATION_270:
				if (rotationMatrix[8] > 0.7)
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X,
							remappedRotationMatrix);
				else
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_MINUS_Z, SensorManager.AXIS_X,
							remappedRotationMatrix);
				break;
			case Surface.ROTATION_0:
			default:
				// Flat in natural orientation: the matrix is used unchanged.
				if (rotationMatrix[8] > 0.7)
					System.arraycopy(rotationMatrix, 0,
							remappedRotationMatrix, 0, 9);
				else
					SensorManager.remapCoordinateSystem(rotationMatrix,
							SensorManager.AXIS_X, SensorManager.AXIS_Z,
							remappedRotationMatrix);
				break;
		}

		SensorManager.getOrientation(remappedRotationMatrix, orientation);
		updateCompassHeading(orientation[0]);
	}

	private void updateOrientationFromAccelMag(float[] magnetometerValues) {
		// Does by hand what the remap does in the rotation-vector path: it permutes and negates
		// the axes of both readings for the display rotation, then builds the matrix. Gravity
		// decides flat or upright: if the component along the in-plane axis that points up in this
		// rotation is larger than the z component, the device is upright and z is swapped in. Both
		// readings always get the same permutation, as getRotationMatrix needs them in one frame.
		float[] remappedAccelerometerValues = new float[3];
		float[] remappedMagnetometerValues = new float[3];
		// swap values depending on rotation of display
		switch (getWindowManager().getDefaultDisplay().getRotation()) {
			case Surface.ROTATION_90:
				if (Math.abs(accelerometerValues[0]) > Math.abs(accelerometerValues[2])) {
					remappedAccelerometerValues[0] = - accelerometerValues[1];
					remappedAccelerometerValues[1] = - accelerometerValues[2];
					remappedAccelerometerValues[2] = accelerometerValues[0];

					remappedMagnetometerValues[0] = - magnetometerValues[1];
					remappedMagnetometerValues[1] = - magnetometerValues[2];
					remappedMagnetometerValues[2] = magnetometerValues[0];

					magnetometerValues = remappedMagnetometerValues;
				} else {
					remappedAccelerometerValues[0] = - accelerometerValues[1];
					remappedAccelerometerValues[1] = accelerometerValues[0];
					remappedAccelerometerValues[2] = accelerometerValues[2];

					remappedMagnetometerValues[0] = -magnetometerValues[1];
					remappedMagnetometerValues[1] = magnetometerValues[0];
					remappedMagnetometerValues[2] = magnetometerValues[2];

					magnetometerValues = remappedMagnetometerValues;
				}
				break;
			case Surface.ROTATION_180:
				if (Math.abs(accelerometerValues[1]) > Math.abs(accelerometerValues[2])) {
					remappedAccelerometerValues[0] = - accelerometerValues[0];
					remappedAccelerometerValues[1] = - accelerometerValues[2];
					remappedAccelerometerValues[2] = - accelerometerValues[1];

					remappedMagnetometerValues[0] = - magnetometerValues[0];
					remappedMagnetometerValues[1] = - magnetometerValues[2];
					remappedMagnetometerValues[2] = - magnetometerValues[1];

					magnetometerValues = remappedMagnetometerValues;
				} else {
					remappedAccelerometerValues[0] = - accelerometerValues[0];
					remappedAccelerometerValues[1] = - accelerometerValues[1];
					remappedAccelerometerValues[2] = accelerometerValues[2];

					remappedMagnetometerValues[0] = - magnetometerValues[0];
					remappedMagnetometerValues[1] = - magnetometerValues[1];
					remappedMagnetometerValues[2] = magnetometerValues[2];

					magnetometerValues = remappedMagnetometerValues;
				}
				break;
			case Surface.ROTATION_270:
				if (Math.abs(accelerometerValues[0]) > Math.abs(accelerometerValues[2])) {
					remappedAccelerometerValues[0] = accelerometerValues[1];
					remappedAccelerometerValues[1] = - accelerometerValues[2];
					remappedAccelerometerValues[2] = - accelerometerValues[0];

					remappedMagnetometerValues[0] = magnetometerValues[1];
					remappedMagnetometerValues[1] = - magnetometerValues[2];
					remappedMagnetometerValues[2] = - magnetometerValues[0];

					magnetometerValues = remappedMagnetometerValues;
				} else {
					remappedAccelerometerValues[0] = accelerometerValues[1];
					remappedAccelerometerValues[1] = - accelerometerValues[0];
					remappedAccelerometerValues[2] = accelerometerValues[2];

					remappedMagnetometerValues[0] = magnetometerValues[1];
					remappedMagnetometerValues[1] = - magnetometerValues[0];
					remappedMagnetometerValues[2] = magnetometerValues[2];

					magnetometerValues = remappedMagnetometerValues;
				}
				break;
			case Surface.ROTATION_0:
			default:
				if (Math.abs(accelerometerValues[1]) > Math.abs(accelerometerValues[2])) {
					remappedAccelerometerValues[0] = accelerometerValues[0];
					remappedAccelerometerValues[1] = - accelerometerValues[2];
					remappedAccelerometerValues[2] = accelerometerValues[1];

					remappedMagnetometerValues[0] = magnetometerValues[0];
					remappedMagnetometerValues[1] = - magnetometerValues[2];
					remappedMagnetometerValues[2] = magnetometerValues[1];

					magnetometerValues = remappedMagnetometerValues;
				} else {
					// Flat in natural orientation, both readings are used unchanged; the remapped
					// array is then the accelerometerValues field itself.
					remappedAccelerometerValues = accelerometerValues;
				}
				break;
		}

		// getRotationMatrix returns false when gravity is too weak, as in free fall or before any
		// accelerometer value has arrived and the stored readings are still zero; the heading is
		// then left unchanged.
		if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix,
				remappedAccelerometerValues, magnetometerValues)) {
			float[] orientation = new float[3];
			SensorManager.getOrientation(rotationMatrix, orientation);
			updateCompassHeading(orientation[0]);
		}
	}

	/**
	 * The azimuth is converted from radians to degrees (-180 to 180) and filtered like the course,
	 * with alpha = 1 / (60/tc + 1) and tc from compass_low_pass_tc. The default 500 gives 60/500 =
	 * 0.12 and alpha ≈ 0.893. Near south, where the sign flips, 360 is added to the negative side:
	 * previous 170, current -170 becomes 190, giving 190*0.107 + 170*0.893 ≈ 172.1. Results above
	 * 180 are wrapped by subtracting 360.
	 */
	private void updateCompassHeading(float currentHeading) {
		currentHeading = currentHeading * 180f / (float) Math.PI;
		float alpha = 1 / (60 / Float.parseFloat(preferences.getString("compass_low_pass_tc", "500")) + 1);

		if (currentHeading < -90f && compassHeading > 90f)
			currentHeading += 360f;
		else if (currentHeading > 90 && compassHeading < -90f)
			compassHeading += 360f;
		compassHeading = currentHeading*(1-alpha) + compassHeading * alpha;
		if (compassHeading > 180f)
			compassHeading -= 360f;

		// Declination stays NaN until the ship has a position. It is then computed from latitude,
		// longitude, altitude (0 when absent) and the current time.
		float declination = Float.NaN;
		if (navigationView.ship.getPosition() != null) {
			GeomagneticField field = new GeomagneticField(
					(float) navigationView.ship.getPosition().getLatitude(),
					(float) navigationView.ship.getPosition().getLongitude(),
					navigationView.ship.getPosition().hasAltitude() ? (float) navigationView.ship
							.getPosition().getAltitude() : 0, System.currentTimeMillis());
			declination = field.getDeclination();
		}

		((CompassScaleView) findViewById(R.id.compass_scale)).setOrientation(compassHeading, declination);
		// The compass scale always receives the heading; the chart turns with it only while the
		// user is not working with it.
		if (followController.isIdle()
				&& !followController.hasTarget())
			chartView.setCompassHeading(compassHeading, declination);
	}

	@Override
	public void onBackPressed() {
		showDialog(1);
	}

	@SneakyThrows
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 1:
			if (resultCode == Activity.RESULT_OK) {
				// A new import starts only when none is running; otherwise the running import's
				// progress dialog is shown again.
				if (importTask == null || importTask.worker == null) {
					importTask = new ChartLoadContext();
					importTask.file = new File(data.getExtras().getString(
							"file_to_import"));
					// For .ZIP sources, isArchive is set and the flow below reads archive entries.
					// Otherwise the file itself is imported and path stays unset.
					if (importTask.file.getName().toUpperCase(Locale.US)
							.endsWith(".ZIP")) {
						importTask.isArchive = true;
						ZipFile archive = null;
						// Entry names ending in .KAP or .MNX, in any case, are queued. An
						// unreadable archive leaves pending null and ends with the toast below.
						try {
							importTask.pending = null;
							archive = new ZipFile(importTask.file);
							Enumeration<? extends ZipEntry> entries = archive
									.entries();
							ArrayList<String> list = new ArrayList<>();
							while (entries.hasMoreElements()) {
								ZipEntry entry = entries.nextElement();
								String name = entry.getName();
								if (name.toUpperCase(Locale.US).endsWith(".KAP")
										|| name.toUpperCase(Locale.US)
										.endsWith(".MNX"))
									list.add(name);
							}
							importTask.pending = list.iterator();
							importTask.count = list.size();
						} catch (IOException ignored) {
							Log.i(TAG, "invalid zip archive");
						} finally {
							try {
								if (archive != null)
									archive.close();
							} catch (IOException ignored) {
								Log.e(TAG,
										"Cannot close resources");
							}
						}
						if (importTask.pending == null
								|| !importTask.pending.hasNext()) {
							importTask = null;
							Toast.makeText(
									appContext,
									"No charts found or all charts are up-to-date",
									Toast.LENGTH_LONG).show();
							break;
						}
						// The first entry is taken here and processed becomes 1, so dialog 0 can
						// show "chart 1 of N"; handleImportMessage takes each later entry.
						importTask.path = importTask.pending.next();
						importTask.processed += 1;
					}
					BsbHeader header;
					if (importTask.isArchive) {
						// An .MNX entry has no BSB header read here, so header stays null and the
						// fallback maximum of 100 is used.
						if (importTask.path.toUpperCase(Locale.US).endsWith(".KAP")) {
							ZipFile archive = null;
							InputStream is = null;
							try {
								archive = new ZipFile(importTask.file);
								ZipEntry entry = archive
										.getEntry(importTask.path);
								is = archive.getInputStream(entry);
								header = new BsbHeader(is);
							} catch (IOException ignored) {
								header = null;
								Log.i(TAG, String.format("Cannot open entry %s of archive %s", importTask.path, importTask.file));
							} finally {
								try {
									if (archive != null)
										archive.close();
								} catch (IOException ignored) {
									Log.e(TAG,
											"Cannot close resources");
								}
								try {
									if (is != null)
										is.close();
								} catch (IOException ignored) {
									Log.e(TAG,
											"Cannot close resources");
								}
							}
						} else
							header = null;
					} else {
						header = new BsbHeader(importTask.file);
					}
					if (header != null) {
						// The progress maximum comes from the raster size in integer arithmetic;
						// e.g. 1000x800 gives (1000/240+1)*(800/320+1) = 5*3 = 15, times 4 is 60,
						// divided by 3 is 20.
						importTask.progressMax = ((header.rasterSize.width / 240 + 1)
								* (header.rasterSize.height / 320 + 1) * 4) / 3;
						importTask.name = header.name;
					} else {
						importTask.progressMax = 100;
						importTask.name = importTask.path;
					}
					// The worker reports to messageHandler; its final message with progress -1
					// drives handleImportMessage.
					importTask.worker = new NavigationState(
							messageHandler, importTask);
					importTask.worker.start();
				}
				showDialog(0);
			}
			break;
		case 2:
			// Result 1 asks for an import: the import file list opens unless an import is already
			// running.
			if (resultCode == 1) {
				if (importTask == null || importTask.worker == null) {
					startActivityForResult(new Intent(this, ImportList.class),
							1);
				} else
					showDialog(0);
				break;
			} else if (resultCode == Activity.RESULT_OK) {
				Chart newChart = charts.get(data.getExtras().getString(
						"chart_name"));
				if (newChart != null) {
					// A chart already in view keeps the geographic centre: the current mid-screen
					// pixel becomes a position and then a pixel of the new chart, at zoom 1.0. Any
					// other chart is set directly. Either way, chart switching becomes manual.
					if (newChart.state == Chart.ChartState.IN_VIEW) {
						NauticalLocation center = chartView.getChart()
								.pixelToGeo(chartView.getmidScreenPosition());
						chartView.applyChart(newChart, newChart
								.geoToPixel(center), 1.0f);
					} else
						chartView.setChart(newChart);
					chartView.setSwitchMode(ChartView.SwitchMode.MANUAL);
					break;
				} else {
					chartView.setChart(charts.get("world.kap"));
					Log.w(TAG, "wrong chart name returned");
				}
			} else
				chartView.applyChart(chartView.getChart(),
						chartView.getmidScreenPosition(),
						chartView.getZoom());
			// Whatever the result, a chart whose file is no longer in charts is replaced by
			// world.kap.
			if (chartView.getChart().mnxFile != null
					&& !charts.containsKey(chartView.getChart().mnxFile.getName()))
				chartView.setChart(charts.get("world.kap"));
			break;
		case 4:
			if (resultCode == Activity.RESULT_OK) {
				// editedWaypoint decides whether the returned position edits an existing waypoint
				// or adds a new one.
				if (editedWaypoint != null) {
					editedWaypoint.setLongitude(data.getExtras().getDouble("Longitude"));
					editedWaypoint.setLatitude(data.getExtras().getDouble("Latitude"));
					editedWaypoint.setExtras(data.getExtras());
					wayPointsView.save();
				} else {
					NauticalLocation location = new NauticalLocation(data
							.getExtras().getDouble("Longitude"), data.getExtras()
							.getDouble("Latitude"));
					location.setExtras(data.getExtras());
					((WayPointsView) findViewById(R.id.way_points_view))
							.addWayPoint(location);
				}
			}
			break;
		case 5:
			// RESULT_OK centres the chart on the chosen waypoint; result 1 moves the marker there.
			switch (resultCode) {
			case Activity.RESULT_OK:
				NauticalLocation loc = new NauticalLocation(data.getExtras().getDouble(
						"Longitude"), data.getExtras().getDouble("Latitude"));
				chartView.setGeoCenter(loc);
				break;
			case 1:
				loc = new NauticalLocation(data.getExtras().getDouble(
						"Longitude"), data.getExtras().getDouble("Latitude"));
				navigationView.mark.setPosition(loc);
				break;
			default:
				break;
			}
			break;
		case 6:
			if (resultCode == Activity.RESULT_OK) {
				String fileName = data.getExtras().getString("waypoints_path");
				wayPointsView.loadFile(fileName);
			}
			break;
		case 7:
			if (resultCode == Activity.RESULT_OK) {
				String path = data.getExtras().getString("route_path");
				routeView.loadRouteFile(path);
			}
			break;
		case 8:
			if (resultCode == Activity.RESULT_OK) {
				NauticalLocation location = new NauticalLocation(data.getExtras()
						.getDouble("Longitude"), data.getExtras().getDouble(
						"Latitude"));
				location.setExtras(data.getExtras());
				routeView.appendWaypoint(location);
			}
			break;
		case 9:
			if (resultCode == Activity.RESULT_OK) {
				NauticalLocation location = new NauticalLocation(data.getExtras()
						.getDouble("Longitude"), data.getExtras().getDouble(
						"Latitude"));
				location.setExtras(data.getExtras());
				routeView.prependWaypoint(location);
			}
			break;
		case 10:
			// After settings, the compass scale, route header and chart switching are brought in
			// line with the new preferences; with automatic switching off, the zoom buttons'
			// numbers are cleared.
			findViewById(R.id.screen).invalidate();
			findViewById(R.id.compass_scale).setVisibility(
					preferences.getBoolean("compass_visibility", true) ? View.VISIBLE
							: View.GONE);
			((DashBoard) findViewById(R.id.dashboard)).setRouteHeader(routeView);
			if (preferences.getBoolean("auto_chart_switching", true))
				chartView.refreshChart();
			else {
				((ZoomOutView) findViewById(R.id.lupe_minus)).clearNumber();
				((ZoomInView) findViewById(R.id.lupe_plus)).clearNumber();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Dialog 5's and 6's answers close the route, then run the action that asked; nothing if none.
	 */
	private void runRouteAction() {
		if (routeAction == R.id.new_rte)
			((RouteView) findViewById(R.id.route_view)).handleMenuAction(R.id.new_rte);
		else if (routeAction == R.id.open_rte)
			startActivityForResult(new Intent(appContext, RouteFileList.class),
					7);
		// Reset, so a later route close with no pending action runs nothing extra.
		routeAction = 0;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case 0:
			if (importTask == null) {
				dialog = null;
			} else {
				progressDialog = new ProgressDialog(this);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progressDialog.setTitle("Importing...");
				progressDialog.setMessage("Raster Navigation Chart");
				progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
						"Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
												int which) {
								// Cancel stops the worker and clears pending, so when the worker
								// reports, handleImportMessage ends the import instead of starting
								// the next entry.
								if (importTask.worker != null) {
									importTask.worker.cancel();
									importTask.pending = null;
									chartView.applyChart(chartView.getChart(),
											chartView.getmidScreenPosition(),
											chartView.getZoom());
								}
							}
						});
				// Skip One stops only the current worker; pending is kept, so the next archive
				// entry starts when the worker reports.
				if (importTask.isArchive)
					progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
							"Skip One", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									if (importTask.worker != null) {
										importTask.worker.cancel();
									}
								}
							});
				dialog = progressDialog;
			}
			break;
		case 1:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Exit")
					.setMessage("")
					.setIcon(
							R.drawable.ic_dialog_exit)
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								// Leaving through this dialog also stops track logging and both
								// services before finishing.
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
								((TrackView) MarineNavigator.this
												.findViewById(R.id.track_view))
								.stopLogging();
								MarineNavigator.this
												.stopService(new Intent(
														MarineNavigator.this,
														GpsLogger.class));
								MarineNavigator.this
												.stopService(new Intent(
														MarineNavigator.this,
														AisService.class));
								MarineNavigator.this.finish();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case 2:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"This will delete all track data.\nAre you sure?\nData cannot be restored!")
					.setCancelable(false)
					.setPositiveButton("Delete",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									TrackView trackView = (TrackView) findViewById(R.id.track_view);
									if (trackView != null)
										trackView.clearTrack();
									else
										Log.e(TAG,
												"Couldn't clear track. View doesn't exist.");
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case 3:
			final EditText input = new EditText(this);
			// Id 0 lets onPrepareDialog find the field and fill in the current track file name.
			input.setId(0);
			input.setInputType(InputType.TYPE_CLASS_TEXT);
			ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			input.setLayoutParams(linearParams);

			builder = new AlertDialog.Builder(this);
			builder.setMessage("FileName:")
					.setCancelable(false)
					.setView(input)
					.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									TrackView trackView = (TrackView) findViewById(R.id.track_view);
									if (trackView != null)
										trackView.saveTrackAs(input.getText().toString());
									else
										Log.e(TAG,
												"Couldn't save track. View doesn't exist.");
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case 4:
		case 6:
			// Dialog 4 (save route as) and dialog 6 (save before closing) share this layout. For
			// 6, both answers close the route afterwards, and both run any pending route action.
			final EditText routeNameInput = new EditText(this);
			routeNameInput.setId(0);
			routeNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
			linearParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			routeNameInput.setLayoutParams(linearParams);

			builder = new AlertDialog.Builder(this);
			builder.setMessage("FileName:")
					.setCancelable(false)
					.setView(routeNameInput)
					.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									final RouteView routeView = (RouteView) findViewById(R.id.route_view);
									if (routeView != null) {
										routeView.saveRouteAs(routeNameInput.getText().toString());
										// dialog 6 is opened when closing a modified route
										if (id == 6)
											routeView.closeRoute();
										runRouteAction();
									} else
										Log.e(TAG,
												"Couldn't save route. View doesn't exist.");
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									dialog.cancel();
									RouteView routeView = (RouteView) findViewById(R.id.route_view);
									if (id == 6)
										routeView.closeRoute();
									runRouteAction();
								}
							});
			dialog = builder.create();
			break;
		case 5:
			// Asks whether to save a modified route. Yes saves under the current name when there
			// is one, otherwise it opens dialog 6 for a name; No closes without saving. Every path
			// ends by closing the route and running the action in routeAction.
			builder = new AlertDialog.Builder(this);
			builder.setMessage("Do you want to save changes to route")
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									RouteView routeView = (RouteView) findViewById(R.id.route_view);
									if (routeView.getFileName() != null) {
										routeView.saveRoute();
										routeView.closeRoute();
										runRouteAction();
									}
									else
										showDialog(6);
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
									RouteView routeView = (RouteView) findViewById(R.id.route_view);
									routeView.closeRoute();
									runRouteAction();
								}
							});
			dialog = builder.create();
			break;
		case 7:
			final EditText wayPointsNameInput = new EditText(this);
			wayPointsNameInput.setId(0);
			wayPointsNameInput.setInputType(InputType.TYPE_CLASS_TEXT);
			linearParams = new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			wayPointsNameInput.setLayoutParams(linearParams);

			builder = new AlertDialog.Builder(this);
			builder.setMessage("FileName:")
					.setCancelable(false)
					.setView(wayPointsNameInput)
					.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									WayPointsView wpview = (WayPointsView) findViewById(R.id.way_points_view);
									if (wpview != null)
										wpview.setFileName(wayPointsNameInput.getText()
												.toString());
									else
										Log.e(TAG,
												"Couldn't save way points. View doesn't exist.");
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case 8:
		case 9:
			builder = new AlertDialog.Builder(this);
			// Dialog 9 retries the license check; dialog 8 opens the app's store page and
			// finishes. Exit finishes in both.
			builder.setTitle(R.string.unlicensed_dialog_title)
					.setMessage(
							(id == 9) ? R.string.unlicensed_dialog_retry_message
									: R.string.unlicensed_dialog_message)
					.setCancelable(false)
					.setPositiveButton(
							(id == 9) ? R.string.retry_button
									: R.string.buy_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int which) {
									if (id == 9) {
										licenseChecker.recheckLicense();
									} else {
										Intent marketIntent = new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("https://play.google.com/store/apps/details?id="
														+ getPackageName()));
										startActivity(marketIntent);
										finish();
									}
								}
							})
					.setNegativeButton(R.string.exit_button,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,
													int i) {
									finish();
								}
							});
			dialog = builder.create();
			break;
		case 10:
			// Lists every symbol with its current visibility. A tap changes the symbol's
			// visibility at once; cancelling the dialog stores the checked array as "wptt-<name>"
			// booleans and redraws the waypoints.
			final SymbolCatalog catalog = SymbolCatalog.getInstance();
			final Collection<String> symbols = catalog.getSymbolNames();
			final String[] ids = symbols.toArray(new String[0]);
			final boolean[] checked = new boolean[ids.length];
			for (int i = 0; i < checked.length; ++i) {
				checked[i] = catalog.getSymbol(ids[i]).isVisible();
			}
			dialog = new AlertDialog.Builder(this).setTitle(
					"Select way points to display").setMultiChoiceItems(ids,
					checked, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which,
									boolean isChecked) {
					catalog.getSymbol(ids[which])
							.setVisible(isChecked);
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					SharedPreferences.Editor editor = preferences
							.edit();
					for (int i = 0; i < checked.length; i++)
						editor.putBoolean("wptt-" + ids[i], checked[i]);
					editor.commit();
					wayPointsView.invalidate();
				}
			}).create();
			break;
		case 11:
			// Copy and Move both run CopyChartsTask from externalChartsDir into charts/Default;
			// only the flag differs, true for Copy.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Marine Navigator Lite found.\nDo you want to take over\nimported charts?")
					.setCancelable(false)
					.setPositiveButton("Copy",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									copyTask = (CopyChartsTask) new CopyChartsTask(
											MarineNavigator.this, true,
											externalChartsDir).execute(externalChartsDir,
											new File(getExternalFilesDir(null),
													"charts/Default"));
								}
							})
					.setNeutralButton("Move",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									copyTask = (CopyChartsTask) new CopyChartsTask(
											MarineNavigator.this, false,
											externalChartsDir).execute(externalChartsDir,
											new File(getExternalFilesDir(null),
													"charts/Default"));
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case 12:
			builder = new AlertDialog.Builder(this);
			builder.setTitle("Delete Confirmation")
					.setMessage("You are about to delete all way points.\nAre you sure?")
					.setIcon(
							R.drawable.dialog_warning)
					.setCancelable(false)
					.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									wayPointsView.clear();
								}
							})
					.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case 13:
			// Offers to migrate the .MNX files under MNX_ROOT; Cancel leaves them for later.
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"Due to changed access permissions\nMarine Navigator will not support external charts folders anymore.\nDo you want to migrate imported external charts?\nPress \"Migrate Now\" to migrate all charts in MNX_ROOT.\nPress \"Cancel\" to migrate later (see menu option \"Migrate\" on Chart List Screen).")
					.setCancelable(false)
					.setPositiveButton("Migrate MNX_ROOT Now",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									SharedPreferences preferences = PreferenceManager
											.getDefaultSharedPreferences(MarineNavigator.this);
									// Found and counted again here: an instance recreated
									// after a rotation never ran onCreate's search.
									File mnxRootDir = getMnxRootDir(preferences);
									migrateTask = (ChartMigrator) new ChartMigrator(
											MarineNavigator.this, mnxRootDir,
											countMnxFiles(mnxRootDir)).execute();
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		case 14:
			// After trimming, the builder code must have at least 8 characters. Its first two are
			// parsed as a number and passed on with the rest, e.g. "12ABCDEF" gives 12 and
			// "ABCDEF". A short code, a non-numeric prefix or Cancel ends the activity.
			final EditText edittext = new EditText(this);
			builder = new AlertDialog.Builder(this);
			builder.setMessage(
					"OEM License required.\nEnter builder code to retrieve license!")
					.setCancelable(false)
					.setView(edittext)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									String builderCode = edittext.getText().toString().trim();
									try {
										if (builderCode.length() < 8) {
											Toast.makeText(MarineNavigator.this,
													"Builder Code too short",
													Toast.LENGTH_LONG).show();
											MarineNavigator.this.finish();
											return;
										}
										licenseChecker.onError(Integer.parseInt(
												builderCode.substring(0, 2)),
												builderCode.substring(2));
									} catch (NumberFormatException nfe) {
										Toast.makeText(MarineNavigator.this,
												"Invalid Builder Code",
												Toast.LENGTH_LONG).show();
										MarineNavigator.this.finish();
									}
								}
							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
													int id) {
									MarineNavigator.this.finish();
								}
							});
			dialog = builder.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		TrackView trackView;
		switch (id) {
		case 0:
			// Refreshes the title and message on every showing, since the cached dialog is reused
			// between archive entries. The maximum comes from importTask.progressMax.
			if (importTask.isArchive) {
				((ProgressDialog) dialog).setTitle(String.format("Importing chart %d of %d", importTask.processed, importTask.count));
				if (importTask.name != null)
					((ProgressDialog) dialog).setMessage(importTask.name);
			} else {
				((ProgressDialog) dialog).setTitle("Importing...");
				if (importTask.name != null)
					((ProgressDialog) dialog).setMessage(importTask.name);
			}
			((ProgressDialog) dialog).setProgress(0);
			((ProgressDialog) dialog).setMax(importTask.progressMax);
			break;
		case 1:
			trackView = (TrackView) findViewById(R.id.track_view);
			if (trackView.isLogging())
				((AlertDialog) dialog)
						.setMessage("Logging will be stopped!\nAre you sure?");
			else
				((AlertDialog) dialog).setMessage("Are you sure?");
			break;
		case 3:
			trackView = (TrackView) findViewById(R.id.track_view);
			EditText input = (EditText) dialog.findViewById(0);
			if (trackView.getFileName() != null)
				input.setText(trackView.getFileName());
			else
				input.setText("");
			break;
		case 4:
		case 6:
			routeView = (RouteView) findViewById(R.id.route_view);
			input = (EditText) dialog.findViewById(0);
			if (routeView.getFileName() != null)
				input.setText(routeView.getFileName());
			else
				input.setText("");
			break;
		case 7:
			WayPointsView wpview = (WayPointsView) findViewById(R.id.way_points_view);
			input = (EditText) dialog.findViewById(0);
			if (wpview.getFileName() != null)
				input.setText(wpview.getFileName());
			else
				input.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * Posted at the front of the UI queue by the worker after a failed import. It shows the
	 * failure and sends the same progress -1 message a success sends, so the import moves on. In
	 * an archive the message waits 3000 ms before the next entry starts; a single file ends at
	 * once.
	 */
	private static class ImportFailureToast implements Runnable {
		private final Handler handler;
		private final ChartLoadContext importTask;

		ImportFailureToast(Handler handler,
                           ChartLoadContext importTask) {
			this.handler = handler;
			this.importTask = importTask;
		}

		@Override
		public void run() {
			Message msg = handler.obtainMessage(1);
			Bundle bundle = new Bundle();
			bundle.putInt("progress", -1);
			msg.setData(bundle);
			Toast msgToast;
			if (importTask.isArchive) {
				msgToast = Toast.makeText(
						appContext,
						String.format("Unable to import chart: %s",
								importTask.path), Toast.LENGTH_SHORT);
				handler.sendMessageDelayed(msg, 3000);
			} else {
				msgToast = Toast.makeText(
						appContext,
						String.format("Unable to import chart: %s",
								importTask.file.getName()), Toast.LENGTH_SHORT);
				handler.sendMessage(msg);
			}
			msgToast.show();
		}
	}

	/**
	 * Worker thread for one import step: it imports a single .KAP or .MNX archive entry, or a
	 * single .KAP file, passing itself to the Chart import methods. handler is volatile because
	 * the UI thread replaces or clears it across configuration changes.
	 */
	public static class NavigationState extends Thread {
		// 0 = created, 1 = running, 2 = finished
		private volatile byte status = 0;
		private volatile boolean cancelled = false;
		private volatile Handler handler;
		private final ChartLoadContext importTask;

		NavigationState(Handler handler, ChartLoadContext importTask) {
			this.handler = handler;
			this.importTask = importTask;
		}

		@Override
		public void run() {
			status = 1;
			// The field is read once into this local for each check and use: the UI thread may
			// clear it in between.
			Handler handler;
			// A null result counts as a failure only when not cancelled. A cancelled import takes
			// the else branch and reports -1, so Cancel and Skip One move the import on as a
			// success would.
			if ((importTask.isArchive
					? importTask.path.toUpperCase(Locale.US).endsWith(".KAP")
							? Chart.importKap(importTask.file, importTask.path, this)
							: Chart.importMnx(importTask.file, importTask.path, this)
					: Chart.importKap(importTask.file, null, this)) == null && !isCancelled()) {
				if ((handler = this.handler) != null)
					handler.postAtFrontOfQueue(new ImportFailureToast(handler, importTask));
			} else if ((handler = this.handler) != null) {
				Message msg = handler.obtainMessage(1);
				Bundle bundle = new Bundle();
				bundle.putInt("progress", -1);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
			// status 2 is set only after the message is sent; onCreate relies on it to post the
			// message itself when no handler was attached.
			status = 2;
		}

		public Handler getHandler() {
			return handler;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}
	}

	/**
	 * Holds the activity weakly, so queued import messages do not keep a destroyed activity in
	 * memory; messages for a collected activity are dropped.
	 */
	static class NavigatorHandler extends Handler {
		private final WeakReference<MarineNavigator> navigatorRef;

		NavigatorHandler(MarineNavigator navigator) {
			navigatorRef = new WeakReference<>(
					navigator);
		}

		@Override
		public void handleMessage(Message msg) {
			MarineNavigator navigator = navigatorRef.get();
			if (navigator != null)
				navigator.handleImportMessage(msg);
		}
	}

	@SneakyThrows
	private void handleImportMessage(Message msg) {
		InputStream is = null;
		BsbHeader header = null;
		int progress = msg.getData().getInt("progress");
		if (progress == -1) {
			importTask.worker = null;
			if (importTask.isArchive) {
				if (importTask.pending != null
						&& importTask.pending.hasNext()) {
					importTask.path = importTask.pending.next();
					importTask.processed += 1;
					if (importTask.path.toUpperCase(Locale.US).endsWith(".KAP")) {
						ZipFile archive = null;
						try {
							archive = new ZipFile(importTask.file);
							ZipEntry entry = archive.getEntry(importTask.path);
							is = archive.getInputStream(entry);
							header = new BsbHeader(is);
						} catch (IOException ignored) {
							Log.i(TAG,
									String.format("Cannot open entry %s of archive %s",
											importTask.path,
											importTask.file));
						} finally {
							try {
								if (archive != null)
									archive.close();
							} catch (IOException ignored) {
								Log.e(TAG,
										"Cannot close resources");
							}
							try {
								if (is != null)
									is.close();
							} catch (IOException ignored) {
								Log.e(TAG,
										"Cannot close resources");
							}
						}
						// If the header cannot be read, progressMax and name keep the previous
						// entry's values.
						if (header != null) {
							importTask.progressMax = (header.rasterSize.width / 240 + 1)
									* (header.rasterSize.height / 320 + 1) * 4 / 3;
							importTask.name = header.name;
						}
					} else {
						importTask.progressMax = 100;
						importTask.name = importTask.path;
					}
					importTask.worker = new NavigationState(
							messageHandler, importTask);
					importTask.worker.start();
					showDialog(0);
				} else {
					removeDialog(0);
					importTask = null;
					chartView.applyChart(chartView.getChart(),
							chartView.getmidScreenPosition(), chartView.getZoom());
				}
			} else {
				removeDialog(0);
				Chart chart_ = charts
						.get(importTask.file.getName().replaceAll(
								"(\\.kap$|\\.KAP)$", ".mnx"));
				if (chart_ != null) {
					chartView.setChart(chart_);
					followController.setManualMode();
				}
				importTask = null;
			}
		} else if (progressDialog != null)
			progressDialog.setProgress(progress);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_marker, menu);
		if (routeView.getVisibility() == View.VISIBLE) {
			switch (routeView.getOpMode()) {
				case Follow:
					menu.setGroupVisible(R.id.marker_context, true);
					menu.findItem(R.id.clear_marker).setVisible(navigationView.mark.isVisible());
					menu.setGroupVisible(R.id.waypoint_context, true);
					menu.setGroupVisible(R.id.routing_context, false);
					break;
				case Edit:
					menu.setGroupVisible(R.id.marker_context, false);
					menu.setGroupVisible(R.id.waypoint_context, false);
					menu.setGroupVisible(R.id.routing_context, true);
					break;
				default:
					menu.setGroupVisible(R.id.marker_context, true);
					menu.findItem(R.id.clear_marker).setVisible(navigationView.mark.isVisible());
					menu.setGroupVisible(R.id.waypoint_context, true);
					menu.setGroupVisible(R.id.routing_context, false);
					break;
			}
		} else {
			menu.setGroupVisible(R.id.marker_context, true);
			menu.findItem(R.id.clear_marker).setVisible(navigationView.mark.isVisible());
			if (wayPointsView.getVisibility() == View.VISIBLE)
				menu.setGroupVisible(R.id.waypoint_context, true);
			else {
				menu.setGroupVisible(R.id.waypoint_context, false);
				menu.findItem(R.id.set_waypoint).setVisible(true);
			}
			menu.setGroupVisible(R.id.routing_context, false);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		navigationView.hideQuickInfo();

		switch (item.getItemId()) {
		case R.id.mob:
			// The waypoint itself is added with the next fix in onLocationChanged.
			mobPending = true;
			mobTime = System.currentTimeMillis();
			// fall through: man over board also clears the marker
		case R.id.clear_marker:
			navigationView.mark.hide();
			// Hiding the marker also ends FollowMarker scrolling, since no marker is left to
			// follow.
			if (followController
					.getScrollMode() == ChartTouchController.ScrollMode.FollowMarker)
				followController.setScrollMode(
						ChartTouchController.ScrollMode.Manual, 0);
			break;
		default:
			// Every other item is handled by the follow controller.
			followController.handleContextItem(item);
			break;
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onContextMenuClosed(Menu menu) {
		// The controller also gets a call with null when the menu closes.
		followController.handleContextItem(null);
		super.onContextMenuClosed(menu);
	}

	/**
	 * Everything handed from one instance to the next on a configuration change. Unlike
	 * preferences, it holds live objects such as the chart, the import context and running tasks.
	 */
	private class SavedState {
		private float trueCourse;
		private float compassHeading;
		private Chart chart;
		private float zoom;
		private ScreenPoint midScreenPosition;
		private ChartView.SwitchMode switchMode;
		private ChartView.ChartOrientation chartOrientation;
		private NauticalLocation navigationMarker;
		private NauticalLocation markerPosition;
		private boolean markerVisible;
		private ChartLoadContext importTask;
		private int trackVisibility;
		private float trackOffset;
		private float trackLength;
		private RouteView.OpMode routeOpMode;
		private DashBoard.ViewMode dashboardMode;
		private boolean mobPending;
		private long mobTime;
		private ChartLoadTask chartLoadTask;
		private ChartMigrator migrateTask;
		private CopyChartsTask copyTask;
		private BackgroundTask updateTask;
		private NauticalLocation editedWaypoint;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		TrackView trackView = (TrackView) findViewById(R.id.track_view);
		MenuItem toggleItem = menu.findItem(R.id.start_logging);
		toggleItem.setTitle(trackView.isLogging() ? getString(R.string.stop_logging) : getString(R.string.start_logging));
		MenuItem displayItem = menu.findItem(R.id.show_track);
		displayItem.setTitle(trackView.getVisibility()==View.GONE ? getString(R.string.display_track) : getString(R.string.hide_track));
		displayItem.setVisible(true);
		if (!trackView.isTrackEmpty()) {
			menu.findItem(R.id.save_as_track).setVisible(true);
			menu.findItem(R.id.save_track).setVisible(trackView.hasFile());
			menu.findItem(R.id.clear_track).setVisible(true);
		} else {
			menu.findItem(R.id.save_as_track).setVisible(false);
			menu.findItem(R.id.save_track).setVisible(false);
			menu.findItem(R.id.clear_track).setVisible(false);
		}
		routeView = (RouteView) findViewById(R.id.route_view);
		MenuItem showRouteItem = menu.findItem(R.id.routing);
		switch (routeView.getOpMode()) {
		case Off:
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_open, true);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_close, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_display, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_edit, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_follow, false);
			break;
		case Display:
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_open, true);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_close, true);
			if (!routeView.hasRouteName())
				showRouteItem.getSubMenu().findItem(R.id.save_rte).setVisible(false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_display, true);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_edit, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_follow, false);
			break;
		case Follow:
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_open, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_close, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_display, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_edit, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_follow, true);
			break;
		case Edit:
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_open, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_file_close, true);
			if (!routeView.hasRouteName())
				showRouteItem.getSubMenu().findItem(R.id.save_rte).setVisible(false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_display, false);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_edit, true);
			showRouteItem.getSubMenu().setGroupVisible(R.id.route_follow, false);
			break;
		default:
			break;
		}
		WayPointsView wpview = (WayPointsView) findViewById(R.id.way_points_view);
		MenuItem waypointsItem = menu.findItem(R.id.waypoints);
		if (wpview.hasFileName())
			waypointsItem.getSubMenu().findItem(R.id.save_waypoints).setVisible(true);
		else
			waypointsItem.getSubMenu().findItem(R.id.save_waypoints).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.exit:
			showDialog(1);
			break;
		case R.id.list_waypoints:
			startActivityForResult(new Intent(this, WayPointsList.class), 5);
			break;
		case R.id.new_rte:
			RouteView routeView = (RouteView) findViewById(R.id.route_view);
			if (routeView != null) {
				// A modified route first goes through dialog 5, with new_rte recorded so
				// runRouteAction starts the new route after the close.
				if (routeView.isModified()) {
					routeAction = R.id.new_rte;
					showDialog(5);
					break;
				} else {
					routeView.closeRoute();
				}
				routeView.handleMenuAction(R.id.new_rte);
			}
			break;
		case R.id.close_rte: {
			RouteView routeView_ = (RouteView) findViewById(R.id.route_view);
			if (routeView_ != null) {
				// A modified route asks to save through dialog 5 with no route action recorded;
				// code 9 returns here through that dialog after a grant.
				if (routeView_.isModified()) {
					if (ContextCompat.checkSelfPermission(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
						showDialog(5);
					else
						ActivityCompat.requestPermissions(this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								9);
				} else
					routeView_.closeRoute();
			}
			break;
		}
		case R.id.open_rte:
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				RouteView routeView_ = (RouteView) findViewById(R.id.route_view);
				if (routeView_ != null) {
					if (routeView_.isModified()) {
						routeAction = R.id.open_rte;
						showDialog(5);
						break;
					} else {
						routeView_.closeRoute();
					}
				}
				startActivityForResult(new Intent(appContext, RouteFileList.class),
						7);
			} else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						6);
			break;
		case R.id.save_as_rte:
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				showDialog(4);
			else
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						7);
			break;
		case R.id.save_rte: {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				RouteView routeView_ = (RouteView) findViewById(R.id.route_view);
				if (routeView_ != null)
					routeView_.saveRoute();
			} else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						8);
			break;
		}
		case R.id.settings:
			startActivityForResult(new Intent(this, Preferences.class),
					10);
			break;
		case R.id.clear_track:
			showDialog(2);
			break;
		case R.id.save_track:
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				TrackView trackView_ = (TrackView) findViewById(R.id.track_view);
				if (trackView_ != null)
					trackView_.saveTrack();
			} else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						2);
			break;
		case R.id.save_as_track:
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				showDialog(3);
			else
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						1);
			break;
		case R.id.show_track: {
			TrackView trackView = (TrackView) findViewById(R.id.track_view);
			TrackViewControl trackControl = (TrackViewControl) findViewById(R.id.track_control);
			if (trackView.getVisibility() == View.GONE) {
				trackView.setVisibility(View.VISIBLE);
				trackControl.setVisibility(View.VISIBLE);
			} else {
				trackView.setVisibility(View.GONE);
				trackControl.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.start_logging: {
			TrackView trackView = (TrackView) findViewById(R.id.track_view);
			TrackViewControl trackControl = (TrackViewControl) findViewById(R.id.track_control);
			// The choice follows the title set by onPrepareOptionsMenu, so logging and track
			// display stay in step.
			if (item.getTitle().equals(getString(R.string.start_logging))) {
				trackView.startLogging();
				trackView.setVisibility(View.VISIBLE);
				trackControl.setVisibility(View.VISIBLE);
			} else {
				trackView.stopLogging();
				trackView.setVisibility(View.GONE);
				trackControl.setVisibility(View.GONE);
			}
			break;
		}
		case R.id.show_help:
			startActivity(new Intent(this, Help.class));
			break;
		case R.id.add_waypoint: {
			chartView = (ChartView) findViewById(R.id.chart_view);
			NauticalLocation location;
			location = chartView.getChart().pixelToGeo(
					chartView.getmidScreenPosition());
			Intent intent = new Intent(getAppContext(), EditWayPoint.class);
			intent.putExtra("Longitude", location.getLongitude());
			intent.putExtra("Latitude", location.getLatitude());
			// Cleared so the result for request 4 adds a new waypoint at the screen centre instead
			// of editing one.
			editedWaypoint = null;
			startActivityForResult(intent, 4);
			break;
		}
		case R.id.del_all_waypoints:
			showDialog(12);
			break;
		case R.id.import_chart:
			// A running import only shows its progress again; a second import cannot start.
			if (importTask != null) {
				showDialog(0);
			} else
				startActivityForResult(new Intent(this, ImportList.class),
						1);
			break;
		case R.id.upgrade_ais: {
			if (inAppBilling != null) {
				// In demo mode the AIS item starts the purchase. Otherwise it shows the stored
				// purchase whose b() equals "ais", or null if none matches.
				if (((AisFragment)((FragmentActivity)getAppContext()).getSupportFragmentManager()
						.findFragmentById(R.id.ais_fragment)).isDemoMode())
					inAppBilling.launchPurchase("ais");
				else {
					g aisPurchase = null;
					for (g p : getInAppBilling().getPurchases()) {
						if ("ais".equals(p.b())) {
							aisPurchase = p;
							break;
						}
					}
					PurchaseDialog.newInstance("AIS Billing Info", aisPurchase).show(
							getFragmentManager(), "AIS_BILLING_INFO");
				}
			} else {
				Log.e(TAG, "billing manager not available.");
			}
			break;
		}
		case R.id.open_waypoints: {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				startActivityForResult(new Intent(this, WayPointsFileList.class),
						6);
			else
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						3);
			break;
		}
		case R.id.save_as_waypoints:
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				showDialog(7);
			else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						4);
			break;
		case R.id.save_waypoints: {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
				wayPointsView.exportGpx();
			else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						5);
			break;
		}
		case R.id.select_waypoints:
			showDialog(10);
			break;
		case R.id.update_app: {
			// A new BackgroundTask is started each time and kept so a configuration change can
			// hand it on.
			updateTask = new BackgroundTask(this);
			updateTask.execute();
			break;
		}
		default: {
			RouteView routeView_ = (RouteView) findViewById(R.id.route_view);
			if (routeView_ != null)
				routeView_.handleMenuAction(item.getItemId());
			followController.clearTarget();
			break;
		}
		}
		return true;
	}
}
