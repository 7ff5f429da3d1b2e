/*
 * Runs track logging end to end. MarineNavigator starts and binds GpsLogger, menu selections start
 * and stop it, and fixes reach it through the shadow LocationManager the app listens to, each one
 * second after the one before. The tests check which fixes each logging mode keeps in trackPoints
 * and pointCount, how the track is drawn, saved to GPX, cleared and restored after a restart, and
 * that exit stops the services. The shared time field orders all fixes within one test, and the
 * static helpers (select, menu, show, clickPositive) are reused by other test classes.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.nio.file.Files;

/**
 * Track logging as the app runs it: GpsLogger started and bound by MarineNavigator, fixes given
 * through the LocationManager the app registers with.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackLoggingTest {

	/**
	 * The timestamp of the last fix in milliseconds; each fix adds 1000 first, and one test adds
	 * 10000 to make a gap. It is an instance field, so every test starts from the same time.
	 */
	private long time = 1700000000000L;

	/** The options menu as the app builds and prepares it before a selection. */
	static Menu menu(MarineNavigator activity) {
		// A PopupMenu gives a Menu without showing anything.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		// onPrepareOptionsMenu sets the titles and visibility that tests assert, such as "Start
		// logging" against "Stop logging".
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	static void select(MarineNavigator activity, int id) {
		// The item is found in a freshly prepared menu, so its state matches what a user would see
		// right then.
		activity.onOptionsItemSelected(menu(activity).findItem(id));
		App.idle();
		// the next frame lays out what the selection has shown
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
	}

	/** A fix one second after the one before, with a course when course >= 0. */
	void fix(double lat, double lon, float course) {
		// simulateLocation on the shadow delivers the fix to the listeners the app registered;
		// idling the main looper then runs their callbacks.
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		// A negative course leaves the bearing unset, so Location.hasBearing() is false for that
		// fix.
		if (course >= 0)
			fix.setBearing(course);
		// Pre-increment: the first fix of a test is stamped 1700000001000, one second after the
		// starting value.
		fix.setTime(time += 1000);
		shadowOf(lm).simulateLocation(fix);
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** Fixes one second apart, moving north-east by the given step in degrees. */
	void fixes(int n, double lat, double lon, double step) {
		// For example, fixes(14, 54.0, 10.0, 0.001) gives latitudes 54.000 to 54.013 and
		// longitudes 10.000 to 10.013.
		for (int i = 0; i < n; i++)
			fix(lat + i * step, lon + i * step, -1);
		App.idle();
	}

	/**
	 * Shows a dialog of the activity as Android's showDialog does (Robolectric's prepares it before
	 * its content exists).
	 */
	static AlertDialog show(MarineNavigator activity, int dialogId) {
		// create() builds the dialog's views, so onPrepareDialog can fill them and getButton works
		// before show().
		AlertDialog dialog = (AlertDialog) activity.onCreateDialog(dialogId);
		dialog.create();
		activity.onPrepareDialog(dialogId, dialog);
		dialog.show();
		return dialog;
	}

	static void clickPositive(AlertDialog dialog) {
		// The button only exists after the dialog was created; show() does that.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
	}

	@Test
	public void startLoggingRecordsGivenFixesInTheForeground() {
		MarineNavigator activity = App.launch().get();
		GpsLogger logger = App.service(GpsLogger.class);
		assertEquals("Start logging", menu(activity).findItem(R.id.start_logging).getTitle());

		select(activity, R.id.start_logging);
		assertTrue(logger.isRunning());
		assertEquals("Stop logging", menu(activity).findItem(R.id.start_logging).getTitle());
		Notification notification = shadowOf(logger).getLastForegroundNotification();
		assertEquals("logger", notification.getChannelId());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(nm.getNotificationChannel("logger"));

		// power_saving: the 11 fixes after a gap are dropped, then each new position is kept
		fixes(14, 54.0, 10.0, 0.001);
		// Fixes 0 to 10 are dropped, and fixes 11, 12 and 13 are kept: 54.000 + 11 × 0.001 =
		// 54.011 for the first point.
		assertEquals(3, logger.pointCount);
		assertEquals(54.011, logger.trackPoints[0].getLatitude(), 1e-9);

		select(activity, R.id.start_logging);
		assertFalse(logger.isRunning());
		// Stopping also stores LoggingRequested as false, so a restart does not resume logging.
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("LoggingRequested", true));
		fixes(14, 55.0, 10.0, 0.001);
		// After the stop, new fixes leave the three points unchanged.
		assertEquals(3, logger.pointCount);
	}

	@Test
	public void loggingModesKeepFixesByTheirLimits() {
		// Written before launch, so the logger starts with max_distance_time and these limits.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("logging_mode", "max_distance_time").putString("max_time", "30")
				.putString("max_distance", "100").putString("max_turn", "30").putString("max_xte", "10").commit();
		MarineNavigator activity = App.launch().get();
		GpsLogger logger = App.service(GpsLogger.class);
		select(activity, R.id.start_logging);

		fixes(12, 54.0, 10.0, 0);
		// Twelve identical fixes: the eleven after the start are dropped and one point is kept at
		// 54.0.
		assertEquals(1, logger.pointCount);
		// 22 m steps: kept each time more than max_distance 100 m lies behind the last point
		for (int i = 0; i < 20; i++)
			fix(54.0 + i * 0.0002, 10.0, -1);
		// 0.0002° is about 22 m, so five steps (0.001°, about 111 m) first exceed 100 m; the
		// points land at i = 5, 10 and 15, and the last four fixes reach only about 89 m.
		assertEquals(4, logger.pointCount);
		assertEquals(54.003, logger.trackPoints[3].getLatitude(), 1e-9);
		// hardly moving: kept once more than max_time 30 s lies behind the last point
		for (int i = 0; i < 30; i++)
			fix(54.0038 + (i % 2) * 1e-6, 10.0, -1);
		// The last point was kept four fixes before this loop, so the 30 s limit is passed once
		// during its 30 one-second fixes, adding exactly one point.
		assertEquals(5, logger.pointCount);

		// max_xte_turn: a straight course adds nothing; a turn beyond max_turn keeps the fix before it
		logger.setLoggingMode("max_xte_turn");
		fix(54.01, 10.0, 0);
		fix(54.0102, 10.0, 0);
		fix(54.0104, 10.0, 0);
		fix(54.0106, 10.0, 0);
		// The jump to 54.01 and the straight run on course 0 add one point in all.
		assertEquals(6, logger.pointCount);
		fix(54.0108, 10.0, 90);
		assertEquals(7, logger.pointCount);
		// The 90° change from course 0 exceeds max_turn 30, so the fix before the turn, at
		// 54.0106, becomes point 6.
		assertEquals(54.0106, logger.trackPoints[6].getLatitude(), 1e-9);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void showTrackDrawsTheLoggedPoints() throws Exception {
		// the chart moves to the ship at once
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("animation", false).commit();
		MarineNavigator activity = App.launch().get();
		select(activity, R.id.start_logging);
		// 0.2° steps spread the 20 fixes from 53.0, 8.0 to 56.8, 11.8, a track long enough to draw
		// at the zoom below.
		fixes(20, 53.0, 8.0, 0.2);
		TrackView trackView = (TrackView) activity.findViewById(R.id.track_view);
		TrackViewControl control = (TrackViewControl) activity.findViewById(R.id.track_control);
		// The track is shown by default, so the first selection hides both the track and its
		// control.
		assertEquals("Hide track", menu(activity).findItem(R.id.show_track).getTitle());
		select(activity, R.id.show_track);
		assertEquals(View.GONE, trackView.getVisibility());
		assertEquals(View.GONE, control.getVisibility());
		assertEquals("Show track", menu(activity).findItem(R.id.show_track).getTitle());
		select(activity, R.id.show_track);
		assertEquals(View.VISIBLE, trackView.getVisibility());

		MarineNavigator.getChartView().setZoom(16f);
		App.idle();
		App.drawToPng(activity.findViewById(R.id.screen), "track-screen.png");
		// Counts only pure Color.GREEN pixels, the colour the track is expected to be drawn in.
		assertTrue(App.count(App.draw(trackView), c -> c == Color.GREEN) > 50);

		// an empty track with a widened range draws nothing and does not fail
		clickPositive(show(activity, 2));
		// Dialog 2 cleared the track, so this range runs past every index of an empty track.
		control.setRange(0, 5000);
		assertEquals(0, App.count(App.draw(trackView), c -> c == Color.GREEN));
	}

	@Test
	public void saveSaveAsAndClearTheTrack() throws Exception {
		MarineNavigator activity = App.launch().get();
		GpsLogger logger = App.service(GpsLogger.class);
		Menu menu = menu(activity);
		// With no points yet, "Save as" is hidden.
		assertFalse(menu.findItem(R.id.save_as_track).isVisible());
		select(activity, R.id.start_logging);
		fixes(14, 54.0, 10.0, 0.001);

		// "Save" needs a file name the track does not have yet, while "Save as" appears once
		// points exist.
		assertFalse(menu(activity).findItem(R.id.save_track).isVisible());
		assertTrue(menu(activity).findItem(R.id.save_as_track).isVisible());
		// Dialog 3 asks for the track's name; its EditText carries id 0.
		AlertDialog dialog = show(activity, 3);
		((EditText) dialog.findViewById(0)).setText("evening");
		clickPositive(dialog);
		// The name is saved under bsb_root/tracks on external storage, with .gpx added.
		File gpx = new File(Environment.getExternalStorageDirectory(), "bsb_root/tracks/evening.gpx");
		assertEquals("[54.011, 54.012, 54.013]", trackLatitudes(gpx));

		assertTrue(menu(activity).findItem(R.id.save_track).isVisible());
		// Deleting the file before "Save" proves that "Save" writes it again under the name chosen
		// above.
		gpx.delete();
		// A 10 s gap before the next run: it keeps only 55.011 to 55.013, as after the start, and
		// they follow the first three points.
		time += 10000;
		fixes(14, 55.0, 10.0, 0.001);
		select(activity, R.id.save_track);
		assertEquals("[54.011, 54.012, 54.013, 55.011, 55.012, 55.013]", trackLatitudes(gpx));

		clickPositive(show(activity, 2));
		assertEquals(0, logger.pointCount);
		// Clearing empties the app's own tracks directory; listFiles needs that directory to still
		// exist, or it returns null.
		assertEquals(0, new File(activity.getExternalFilesDir(null), "tracks").listFiles().length);
		assertFalse(menu(activity).findItem(R.id.clear_track).isVisible());
	}

	/** The latitudes of the file's track points, to three places. */
	static String trackLatitudes(File gpx) throws Exception {
		// Collects the lat attribute of each trkpt in file order; it must directly follow "<trkpt
		// ".
		java.util.List<String> lats = new java.util.ArrayList<>();
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("<trkpt lat=\"([^\"]+)\"")
				.matcher(new String(Files.readAllBytes(gpx.toPath()), "UTF-8"));
		while (m.find())
			lats.add(String.format(java.util.Locale.US, "%.3f", Double.parseDouble(m.group(1))));
		return lats.toString();
	}

	@Test
	public void trackAndLoggingSurviveARestart() {
		ActivityController<MarineNavigator> controller = App.launch();
		select(controller.get(), R.id.start_logging);
		fixes(14, 54.0, 10.0, 0.001);
		// Destroying the screen and then the logger leaves only the ~track file in the app's files
		// directory for the next launch to read.
		controller.pause().stop().destroy();
		App.services.get(GpsLogger.class).destroy();
		assertTrue(new File(controller.get().getExternalFilesDir(null), "tracks/~track").exists());

		MarineNavigator activity = App.launch().get();
		GpsLogger logger = App.service(GpsLogger.class);
		// The new logger loads the saved points and resumes logging, since LoggingRequested was
		// never set to false.
		assertTrue(logger.isTrackLoaded());
		assertTrue(logger.isRunning());
		assertEquals(3, logger.pointCount);
		assertEquals(54.013, logger.trackPoints[2].getLatitude(), 1e-9);
		assertEquals("Stop logging", menu(activity).findItem(R.id.start_logging).getTitle());
	}

	@Test
	public void exitStopsLoggingAndTheServices() {
		MarineNavigator activity = App.launch().get();
		GpsLogger logger = App.service(GpsLogger.class);
		select(activity, R.id.start_logging);
		select(activity, R.id.exit);
		// Exit while logging asks for confirmation first.
		assertEquals("Logging will be stopped!\nAre you sure?",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

		activity.onBackPressed();
		App.idle();
		// The positive button of the latest dialog, shown after back is pressed, confirms the
		// exit.
		clickPositive((AlertDialog) ShadowDialog.getLatestDialog());
		assertFalse(logger.isRunning());
		assertTrue(activity.isFinishing());
		java.util.Set<String> stopped = new java.util.HashSet<>();
		// Drains every stopped service into a set, so the order in which they stop does not
		// matter.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null;)
			stopped.add(i.getComponent().getClassName());
		assertTrue(stopped.contains(GpsLogger.class.getName()));
		assertTrue(stopped.contains(AisService.class.getName()));
	}
}
