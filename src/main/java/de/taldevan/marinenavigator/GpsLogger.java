/*
 * Runs as an Android service that records GPS fixes into a fixed 10,000-slot in-memory track,
 * tagging each stored point with a segment number. Fixes arrive in onLocationChanged, which thins
 * them according to the logging mode and hands kept ones to addPoint. When the buffer fills, it is
 * written to a timestamped GPX file in the private tracks directory and filling restarts at slot
 * zero. A working copy named ~track is reloaded in the background on creation and rewritten from
 * onStartCommand, which a repeating alarm triggers every two minutes while tracking. Export merges
 * the tracks directory into one GPX file on external storage through a background task.
 */
package de.taldevan.marinenavigator;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GpsLogger extends Service implements LocationListener {

	private static final String TAG = GpsLogger.class.getName();
	private File trackDir;

	private LocationManager locationManager;

	/**
	 * Set only by startTracking and cleared only by stopTracking.
	 */
	private boolean running = false;
	/**
	 * False while the ~track reload is pending; saveTrack and persistWorkingTrack write nothing
	 * until it turns true.
	 */
	private boolean trackLoaded = false;
	/**
	 * Set while an export task runs, so a second export is refused until onTrackSaved clears it.
	 */
	private boolean saving = false;

	/**
	 * trackPoints and segmentIds are parallel arrays sharing one slot index; pointCount is the
	 * next slot to fill.
	 */
	public NauticalLocation trackPoints[];
	public int segmentIds[];
	public GpxMetadata currentTrack = new GpxMetadata();
	public int pointCount = 0;

	private SimpleDateFormat timestampFormat = new SimpleDateFormat(
			"yyyyMMddHHmm", Locale.US);
	/**
	 * Reset to 10 after a gap of more than 5 s between fixes, so the first eleven fixes after such
	 * a gap are discarded before any mode logic runs.
	 */
	private int skipCount = 10;

	private LocalBinder binder = new LocalBinder();

	private TrackLoadTask loadTask;
	private TrackSaveTask saveTask;

	/** Hands out segment numbers, starting a new segment after a pause of more than five minutes. */
	private class SegmentCounter {
		private int segment = 0;
		private long lastTime;

		SegmentCounter(int segment) {
			super();
			this.segment = segment;
			this.lastTime = 0;
		}

		public int nextSegment() {
			long now = System.currentTimeMillis();

			// 300000 ms is five minutes; since lastTime starts at 0, the first call after
			// construction or reset moves to the next segment.
			if (now - lastTime > 300000.) {
				segment += 1;
			}

			lastTime = now;
			return segment;
		}

		public void reset(int segment) {
			this.segment = segment;
			this.lastTime = 0;
		}
	}

	private SegmentCounter segmentCounter;

	/**
	 * lastRecorded is the last stored fix, lastFix the last received one, stored or not.
	 */
	private Location lastRecorded = null;
	private Location lastFix = null;

	private String loggingMode;
	private int maxXte, maxTimeGap, maxDistance;
	private double maxTurnRadians;
	/**
	 * Used only by max_xte_turn: bearings in radians and distances in meters from lastRecorded to
	 * the anchor and far fixes; anchorDistance 0 means no anchor yet.
	 */
	private double anchorBearing, anchorDistance, farBearing, farDistance;
	private AlarmManager alarmManager;
	public long lastFlushTime;

	@Override
	public void onCreate() {
		Log.i(TAG, "Create: " + running);

		trackDir = new File(getExternalFilesDir(null), "tracks");
		if (!trackDir.exists() && !trackDir.mkdirs()) {
			Log.w(TAG, "Cannot create tracks tmp directory.");
		}

		trackPoints = new NauticalLocation[10000];
		segmentIds = new int[10000];
		segmentCounter = new SegmentCounter(0);
		pointCount = 0;

		if (trackDir.exists()) {
			// The working copy, rewritten by persistWorkingTrack and read back here after a
			// restart.
			File workingTrack = new File(trackDir, "~track");
			if (workingTrack.exists()) {
				loadTask = new TrackLoadTask();
				loadTask.execute(workingTrack);
				trackLoaded = false;
			} else {
				trackLoaded = true;
			}
		} else {
			trackLoaded = true;
		}

		locationManager = (LocationManager) getApplicationContext()
				.getSystemService(Context.LOCATION_SERVICE);
		alarmManager = (AlarmManager) getApplicationContext()
				.getSystemService(Context.ALARM_SERVICE);

		// The counter starts at 0 with lastTime 0, so this call moves it to segment 1 when GPS is
		// on.
		if (locationManager != null
				&& locationManager
						.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			segmentCounter.nextSegment();
		}

		lastFlushTime = System.currentTimeMillis();

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		setLoggingMode(prefs.getString("logging_mode", "power_saving"));

		// The flag persisted by startLogging and stopLogging lets a restarted service resume
		// tracking on its own.
		if (prefs.getBoolean("LoggingRequested", false)) {
			startTracking();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Start: " + running);

		if (running) {
			// Registers the GPS listener again when no fix has arrived for over 5 s.
			if (lastFix == null
					|| System.currentTimeMillis() > lastFix.getTime() + 5000) {
				LocationMultiplexer.getInstance(this).addListener("gps", this);
			}
			long currentTime = System.currentTimeMillis();
			// Flushes ~track at most once per five minutes; lastFlushTime advances only when a
			// write actually happened.
			if (currentTime > lastFlushTime + 300000) {
				if (persistWorkingTrack()) {
					lastFlushTime = currentTime;
				}
			}
		}

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, "Bind: " + running);
		return binder;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Destroy: " + running);
		stopTracking();
		// While the reload is still pending the buffer does not hold the stored track, so the task
		// is cancelled rather than the buffer written over ~track.
		if (!trackLoaded) {
			if (loadTask != null) {
				loadTask.cancel(true);
			}
		} else {
			persistWorkingTrack();
		}
		if (saving && saveTask != null) {
			saveTask.cancel(false);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	public void onLocationChanged(Location location) {
		// Trace: first fix sets skipCount to 10, the next ten fixes each decrement it to 0, and
		// the twelfth reaches the mode switch.
		if (lastFix == null || location.getTime() > lastFix.getTime() + 5000) {
			skipCount = 10;
		} else if (skipCount > 0) {
			skipCount--;
		} else {

			switch (loggingMode) {
			case "max_distance_time":
				// Stores a fix once maxTimeGap ms have passed or maxDistance meters are covered
				// since the last stored point, by default 30 s or 100 m.
				if (lastRecorded == null
						|| location.getTime() - lastRecorded.getTime() > maxTimeGap
						|| lastRecorded.distanceTo(location) > maxDistance) {
					addPoint(location);
				}
				break;
			case "max_xte_turn":
				// After more than two minutes without a stored point, the fix is stored
				// unconditionally.
				if (lastRecorded == null
						|| location.getTime() > lastRecorded.getTime() + 120000) {
					addPoint(location);
					break;
				}
				double distance = lastRecorded.distanceTo(location);
				// Fixes within maxXte meters of the last stored point are ignored entirely.
				if (distance > maxXte) {

					// The first fix beyond maxXte becomes both anchor and far reference.
					if (anchorDistance == 0) {
						anchorBearing = lastRecorded.bearingTo(location) * Math.PI / 180.;
						anchorDistance = lastRecorded.distanceTo(location);
						farBearing = anchorBearing;
						farDistance = anchorDistance;
						break;
					}

					double bearing = lastRecorded.bearingTo(location) * Math.PI / 180.;
					double heading = location.getBearing() * Math.PI / 180.;
					double headingChange = 0.;
					// Turn angle between course over ground and the bearing from lastRecorded,
					// folded into 0..π; e.g. bearing 350° and heading 10° give 340°, folded to
					// 20°.
					if (location.hasBearing()) {
						headingChange = Math.abs(bearing - heading);
						if (headingChange > Math.PI) {
							headingChange = Math.abs(headingChange - 2 * Math.PI);
						}
					}

					// sin of the bearing difference times distance is the perpendicular offset of
					// this fix from the line through the anchor or far fix; exceeding maxXte or
					// maxTurnRadians stores the previous fix, which becomes the new lastRecorded.
					if (Math.abs(Math.sin(anchorBearing - bearing) * distance) > maxXte
							|| Math.abs(Math.sin(farBearing - bearing) * distance) > maxXte
							|| headingChange > maxTurnRadians) {
						// Save as anchor
						addPoint(lastFix);
					} else {
						// Far moves to this fix when its signed offset from the anchor line
						// exceeds far's own; anchor moves when this fix's offset from the previous
						// far line falls below anchor's own.
						double prevFarBearing = farBearing;
						if (Math.sin(bearing - anchorBearing) * distance > farDistance * Math.sin(farBearing - anchorBearing)) {
							farBearing = bearing;
							farDistance = distance;
						}
						if (Math.sin(bearing - prevFarBearing) * distance < anchorDistance * Math.sin(anchorBearing - prevFarBearing)) {
							anchorBearing = bearing;
							anchorDistance = distance;
						}
					}
				}
				break;
			default:
				// Default mode stores every fix that survives the skip counter and also registers
				// for passive updates.
				addPoint(location);
				LocationMultiplexer.getInstance(this).addListener("passive",
						this);
				break;
			}
		}
		// Updated for every fix, including skipped ones, so the 5 s gap test and the
		// stored-previous-fix case see the latest fix.
		lastFix = location;
		// When full, the buffer is written to a file named with the first and last point times in
		// yyyyMMddHHmm, replacing the _now file made by an export; refilling then starts at slot 0
		// and overwrites old slots.
		if (pointCount == trackPoints.length) {
			if (trackDir.exists()) {
				File nowFile = new File(trackDir, timestampFormat.format(new Date(trackPoints[0].getTime())) + "_now");
				nowFile.delete();
				saveTrack(
						new File(trackDir, timestampFormat.format(new Date(trackPoints[0].getTime())) + "_" +
								timestampFormat.format(new Date(trackPoints[trackPoints.length-1].getTime()))),
						trackPoints.length);
			} else {
				Toast.makeText(getApplicationContext(),
						"Couldn't save track data on SD-Card.",
						Toast.LENGTH_LONG).show();
			}
			pointCount = 0;
		}
	}

	private void addPoint(Location location) {
		// A fix at exactly the same latitude and longitude as the last stored one is dropped;
		// storing resets anchorDistance so max_xte_turn starts a new anchor.
		if (lastRecorded == null
				|| (location.getLongitude() != lastRecorded.getLongitude() || location
						.getLatitude() != lastRecorded.getLatitude())) {
			segmentIds[pointCount] = segmentCounter.nextSegment();
			trackPoints[pointCount++] = new NauticalLocation(location);
			lastRecorded = location;
			anchorDistance = 0.0;
		}
	}

	private boolean persistWorkingTrack() {
		if (trackLoaded) {
			if (trackDir.exists()) {
				// Passes the whole capacity; saveTrack stops at the first empty slot.
				saveTrack(new File(trackDir, "~track"), trackPoints.length);
				return true;
			} else {
				Toast.makeText(getApplicationContext(),
						"Couldn't save track data on SD-Card.",
						Toast.LENGTH_LONG).show();
			}
		}
		return false;
	}

	private void saveTrack(File file, int length) {
		if (trackLoaded) {
			ArrayList<NauticalLocation> savePoints = new ArrayList<NauticalLocation>();
			// A null entry is inserted wherever the segment id changes, and applyLoadedTrack
			// counts nulls back into segment numbers, so segments survive a save and reload.
			int lastSegment = segmentIds[0];
			for (int i = 0; i < length && trackPoints[i] != null; i++) {
				if (segmentIds[i] != lastSegment) {
					savePoints.add(null);
					lastSegment = segmentIds[i];
				}

				savePoints.add(trackPoints[i]);
			}

			GpxWriter writer = new GpxWriter(file);
			writer.writeGpx(currentTrack, null, null, savePoints);
			writer.close();
		}
	}

	public void startLogging() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LoggingRequested", true);
		editor.commit();
		startTracking();
	}

	private void startTracking() {
		if (!running) {
			showForegroundNotification();
			LocationMultiplexer.getInstance(this).addListener("gps", this);
			// The alarm starts the service through onStartCommand after 1 s and then every 120000
			// ms.
			alarmManager.setRepeating(
					AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis() + 1000, 120000,
					PendingIntent.getService(getApplicationContext(), 0,
							new Intent(getApplicationContext(), GpsLogger.class),
							0));
			running = true;
			// A null lastRecorded makes the next fix past the skip counter be stored in both
			// threshold modes.
			lastRecorded = null;
		}
	}

	/**
	 * Thresholds are stored as strings; max_time is seconds and is converted to ms here. Modes
	 * other than these two leave the thresholds unchanged.
	 */
	public void setLoggingMode(String loggingMode) {
		this.loggingMode = loggingMode;
		switch (loggingMode) {
		case "max_distance_time":
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(this);
			maxTimeGap = Integer.parseInt(prefs.getString("max_time", "30")) * 1000;
			maxDistance = Integer.parseInt(prefs.getString("max_distance",
					"100"));
			break;

		case "max_xte_turn":
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			maxTurnRadians = Integer.parseInt(prefs.getString("max_turn", "30"))
					* Math.PI / 180.;
			maxXte = Integer.parseInt(prefs.getString("max_xte", "10"));
			break;
		}
		
		// While tracking, the listener is registered again and the next fix starts fresh under the
		// new mode.
		if (running) {
			LocationMultiplexer.getInstance(this).addListener("gps", this);
			lastRecorded = null;
		}
	}

	public void stopLogging() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("LoggingRequested", false);
		editor.commit();
		stopTracking();
	}

	private void stopTracking() {
		if (running) {
			stopForeground(true);
			// The same request code and intent match the PendingIntent given to setRepeating, so
			// this removes that alarm.
			alarmManager.cancel(PendingIntent.getService(
					getApplicationContext(),
					0,
					new Intent(getApplicationContext(), GpsLogger.class), 0));
			LocationMultiplexer.getInstance(this).removeListener(this);
			running = false;
		}
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isTrackLoaded() {
		return trackLoaded;
	}

	private class TrackLoadTask extends
			AsyncTask<File, GpxMetadata, LoadedTrack> {
		@Override
		protected LoadedTrack doInBackground(File... files) {
			return readTrack(files);
		}

		protected LoadedTrack readTrack(File... files) {
			GpxReader reader = new GpxReader(files[0]);
			ArrayList<NauticalLocation> points = new ArrayList<NauticalLocation>();
			GpxMetadata meta = reader.parse(null, null, points);
			reader.close();
			return new LoadedTrack(meta, points);
		}

		protected void onPostExecute(LoadedTrack result) {
			applyLoadedTrack(result);
		}

		/**
		 * Null entries mark segment breaks. The slot index wraps at capacity, and pointCount ends
		 * just after the newest fix by time; e.g. 10,002 points with rising times fill all slots,
		 * wrap into slots 0 and 1, and leave pointCount at 2.
		 */
		protected void applyLoadedTrack(LoadedTrack result) {
			currentTrack = result.track;
			pointCount = 0;
			long maxTime = 0;
			int segment = 0;
			int index = 0;
			for (NauticalLocation fix : result.points) {
				if (fix != null) {
					segmentIds[index] = segment;
					trackPoints[index++] = fix;
					index %= trackPoints.length;
					if (fix.getTime() > maxTime) {
						maxTime = fix.getTime();
						pointCount = index;
					}
				} else {
					segment++;
				}
			}
			// lastTime returns to 0, so the next stored point opens a segment after the loaded
			// ones.
			segmentCounter.reset(segment);
			trackLoaded = true;
		}
	}

	private class LoadedTrack {
		public GpxMetadata track;
		public ArrayList<NauticalLocation> points;

		public LoadedTrack(GpxMetadata track, ArrayList<NauticalLocation> points) {
			super();
			this.track = track;
			this.points = points;
		}
	}

	public void exportCurrentTrack() {
		if (currentTrack != null) {
			exportTrack(currentTrack.name);
		}
	}

	/**
	 * Writes bsb_root/tracks/<name>.gpx under external storage; a directory creation failure is
	 * only reported, and the export is refused while loading or while another export runs.
	 */
	public void exportTrack(String trackName) {
		if (currentTrack == null) {
			currentTrack = new GpxMetadata();
		}
		currentTrack.name = trackName;

		if (ActivityHelper.isExternalStorageMounted()) {
			File exportDir = new File(
					Environment.getExternalStorageDirectory(), "bsb_root"
							+ File.separator + "tracks");

			if (!exportDir.exists() && !exportDir.mkdirs()) {
				Toast.makeText(
						getApplicationContext(),
						"Cannot create track data directory on external storage. Check permissions.",
						Toast.LENGTH_LONG).show();
			}

			File trackFile = new File(exportDir, currentTrack.name + ".gpx");

			if (saving) {
				Toast.makeText(getApplicationContext(),
						"Saving of track still runs. Try later again.",
						Toast.LENGTH_LONG).show();
			} else {
				if (trackLoaded) {
					saving = true;
					saveTask = new TrackSaveTask();
					saveTask.execute(trackFile);
				} else {
					Toast.makeText(
							getApplicationContext(),
							"Loading of track data not yet finished. Try later again.",
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	private class TrackSaveTask extends AsyncTask<File, Void, Boolean> {
		@Override
		protected Boolean doInBackground(File... files) {
			return writeTrack(files);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onTrackSaved(result);
		}

		@Override
		protected void onPreExecute() {
			// Runs before the background work and saves slots up to pointCount to a <start>_now
			// file, so the directory merge in writeTrack includes the current buffer.
			if (trackDir.exists()) {
				File nowFile = new File(trackDir,
						timestampFormat.format(new Date(
								trackPoints[0].getTime()))
								+ "_now");
				if (nowFile != null) {
					saveTrack(nowFile, pointCount);
				}
			}
		}

		/**
		 * Merges every file in the tracks directory into the single export file; returns false
		 * when that directory is absent.
		 */
		protected Boolean writeTrack(File... files) {
			Boolean success = false;
			if (trackDir.exists()) {
				GpxWriter writer = new GpxWriter(files[0]);
				writer.writeTrackDirectory(trackDir);
				writer.close();
				success = true;
			}
			return success;
		}

		/**
		 * Clears saving so another export may start.
		 */
		protected void onTrackSaved(Boolean result) {
			saving = false;
			Toast.makeText(getApplicationContext(), "Track data saved",
					Toast.LENGTH_LONG).show();
		}
	}

	public boolean isTrackEmpty() {
		// Slot 0 is filled first and only emptied by clearTrack, so a null there means nothing was
		// recorded.
		return trackPoints[0] == null;
	}

	/**
	 * Empties the buffer and deletes every file in the tracks directory, including ~track.
	 */
	public void clearTrack() {
		currentTrack = new GpxMetadata();
		for (int i = 0; i < trackPoints.length; i++) {
			trackPoints[i] = null;
			segmentIds[i] = 0;
			pointCount = 0;
		}
		clearTrackFiles(this);
	}

	/**
	 * Static so callers can clear files without a bound service; it builds the same directory path
	 * as onCreate.
	 */
	public static void clearTrackFiles(Context context) {
		File trackDir = new File(context.getExternalFilesDir(null), "tracks");
		if (trackDir.exists()) {
			File[] trackFiles = trackDir.listFiles();
			if (trackFiles != null) {
				for (File trackFile : trackFiles) {
					trackFile.delete();
				}
			}
		}
	}

	private void showForegroundNotification() {
		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.setClassName(getApplicationContext(),
				MarineNavigator.class.getName());
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				notificationIntent, 0);
		Notification notification = new android.support.v4.app.NotificationCompat.Builder(
				getApplicationContext(), "logger")
		.setContentTitle("Marine Navigator: GPS-Tracker").setContentText("GPS-Tracker active")
				.setTicker("Marine Navigator: GPS-Tracker").setAutoCancel(false)
				.setSmallIcon(R.drawable.notification).setContentIntent(contentIntent)
				.setOngoing(true).build();
		// The notification id 1 ties this to the stopForeground call in stopTracking.
		startForeground(1, notification);
	}

	public class LocalBinder extends Binder {
		/**
		 * Lets a client bound through onBind call the service's public methods directly.
		 */
		GpsLogger getService() {
			return GpsLogger.this;
		}
	}
}
