/*
 * Drives the dashboard, the GPS status and the compass in the launched app. Fixes, GNSS status and
 * sensor events are fed through Robolectric shadows of LocationManager and SensorManager, and the
 * shown TextViews are read back. satellites posts a three-satellite status, and swipeLeft sends a
 * down, move and up gesture that DashBoard takes as a swipe to its next view mode. magnetic
 * formats a true bearing the way it is shown as magnetic, using GeomagneticField's declination at
 * the fix. Each event is followed by idling the main looper, so that callbacks posted to it run
 * before the assertions.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import de.taldevan.marinenavigator2.R;

import java.time.Duration;

/**
 * Dashboards, GPS status and compass from the app's start, with fixes, satellites and sensor
 * events given through the system services the app registers with.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DashboardTest {

	/**
	 * With position format 1 this shows as 47°07.407'N and 8°07.407'E, since 0.123456 × 60 =
	 * 7.407.
	 */
	static final double LAT = 47.123456, LON = 8.123456;

	static LocationManager locationManager() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	static void satellites(boolean usedInFix) {
		// GPS satellites 1 to 3 with SNR 45, elevation 30 and azimuths 90, 180 and 270, each with
		// ephemeris and almanac.
		GnssStatus.Builder status = new GnssStatus.Builder();
		for (int svid = 1; svid <= 3; svid++)
			status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, 45f, 30f, 90f * svid, true, true, usedInFix,
					false, 0f, false, 0f);
		shadowOf(locationManager()).simulateGnssStatus(status.build());
		// Runs the status callback that the shadow posts to the main looper before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger moving 100 px to the left over the view: DashBoard's swipe to the next mode. */
	static void swipeLeft(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 20, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, 100, 20, 0));
		// Advances the looper clock by 50 ms so that work posted by the gesture runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static float declination(double lat, double lon) {
		// Declination at zero altitude for the current time. The expected magnetic texts are built
		// from it.
		return new GeomagneticField((float) lat, (float) lon, 0, System.currentTimeMillis()).getDeclination();
	}

	/** A true bearing shown magnetic, as whole degrees in 0..359. */
	static String magnetic(float bearing, float declination) {
		// floorMod keeps negative results in range. For example, bearing 1 with declination 3.2
		// rounds -2.2 to -2, which becomes 358. %3d pads to width 3, so 5 shows as "  5".
		return String.format("%3d", Math.floorMod(Math.round(bearing - declination), 360));
	}

	@Test
	public void dashboardsShowTheGivenFixesMarkerAndSatellites() throws Exception {
		// Going by the asserted texts, format 1 gives degrees with decimal minutes and unit system
		// 1 gives km and km/h. The marker lies 0.1° north of the fix and is shown.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("position_format", "1").putString("unit_systems", "1")
				.putFloat("MarkerLat", (float) (LAT + 0.1)).putFloat("MarkerLon", (float) LON)
				.putBoolean("MarkerVisibility", true).commit();
		MarineNavigator activity = App.launch().get();
		DashBoard dash = (DashBoard) activity.findViewById(R.id.dashboard);
		assertEquals(DashBoard.ViewMode.SIMPLE, dash.getViewMode());

		satellites(false);
		// Three satellites in view, none used in the fix, show as " 3/0" in the time slot labelled
		// "used".
		assertEquals(" 3/0", text(dash, R.id.timeValue));
		assertEquals("used", text(dash, R.id.time));

		// COG 1° true with an easterly declination: the magnetic course wraps to 35x°
		float decl = declination(LAT, LON);
		assertTrue(decl > 1.5f);
		// Course 1° true and speed 5 m/s, which shows as 5 × 3.6 = 18.0 km/h.
		Location ship = App.giveFix(LAT, LON, 1f, 5f);
		assertEquals(magnetic(1f, decl), text(dash, R.id.cogValue));
		assertTrue(text(dash, R.id.cogValue).startsWith("35"));
		assertEquals("18.0", text(dash, R.id.sogValue));
		assertEquals("km/h", text(dash, R.id.sogUnit));
		// The marker is rebuilt from the same float-rounded values stored in the preferences.
		Location mark = new Location("");
		mark.setLatitude((float) (LAT + 0.1));
		mark.setLongitude((float) LON);
		assertEquals(View.VISIBLE, dash.findViewById(R.id.bearing).getVisibility());
		assertEquals(magnetic(ship.bearingTo(mark), decl), text(dash, R.id.brgValue));
		assertEquals(String.format("%5.2f", ship.distanceTo(mark) / 1000f), text(dash, R.id.disValue));
		assertEquals("km", text(dash, R.id.disUnit));
		// The ETA only has to be in hh:mm form.
		assertTrue(text(dash, R.id.markerEtaValue).matches("\\d\\d:\\d\\d"));

		satellites(true);
		swipeLeft(dash);
		assertEquals(DashBoard.ViewMode.GPS, dash.getViewMode());
		assertEquals("47°07.407'N", text(dash, R.id.ship_lat));
		assertEquals("  8°07.407'E", text(dash, R.id.ship_lon));
		assertEquals("COG:" + magnetic(1f, decl) + "°", text(dash, R.id.ship_cog));
		assertEquals("SOG:18.0km/h", text(dash, R.id.ship_sog));
		assertEquals("BRG:" + magnetic(ship.bearingTo(mark), decl) + "°", text(dash, R.id.mark_brg));
		assertEquals(String.format("DIS:%5.2fkm", ship.distanceTo(mark) / 1000f), text(dash, R.id.mark_dis));
		App.drawToPng(dash, "dashboard-gps.png");
		// three used satellites with SNR 45: three yellow-green bars
		Bitmap graph = ((BitmapDrawable) ((ImageView) dash.findViewById(R.id.ship_gps_status)).getDrawable()).getBitmap();
		// Samples the middle of each of three bar slots, after a 2 px margin, 3 px above the
		// bottom of the graph.
		int bar = (graph.getWidth() - 4) / 3;
		for (int i = 0; i < 3; i++)
			assertEquals(0xff7fff00, graph.getPixel(2 + bar * i + bar / 2, graph.getHeight() - 3));

		// without a route the swipe skips the route table
		swipeLeft(dash);
		assertEquals(DashBoard.ViewMode.SIMPLE, dash.getViewMode());

		// the cleared marker stays gone on the next dashboard
		android.view.Menu menu = new android.widget.PopupMenu(activity, dash).getMenu();
		activity.getMenuInflater().inflate(R.menu.context_marker, menu);
		// The clear_marker item is passed straight to onContextItemSelected from a menu inflated
		// only for that, so no context menu is opened.
		activity.onContextItemSelected(menu.findItem(R.id.clear_marker));
		assertEquals(View.GONE, dash.findViewById(R.id.bearing).getVisibility());
		swipeLeft(dash);
		// The GPS view reached by the swipe hides the marker bearing too.
		assertEquals(View.GONE, dash.findViewById(R.id.mark_brg).getVisibility());
	}

	@Test
	public void followedRouteShowsOnEveryDashboard() {
		MarineNavigator activity = App.launch().get();
		DashBoard dash = (DashBoard) activity.findViewById(R.id.dashboard);
		RouteView route = (RouteView) activity.findViewById(R.id.route_view);
		// The route is made, closed and followed through the menu items a user would pick, using
		// TrackLoggingTest.select.
		TrackLoggingTest.select(activity, R.id.new_rte);
		// NauticalLocation takes longitude first, so the first waypoint lies 0.1° north of the
		// fix.
		route.appendWaypoint(new NauticalLocation(LON, LAT + 0.1));
		route.appendWaypoint(new NauticalLocation(LON + 0.1, LAT + 0.2));
		TrackLoggingTest.select(activity, R.id.exit_editor);
		TrackLoggingTest.select(activity, R.id.follow_rte);

		float decl = declination(LAT, LON);
		Location ship = App.giveFix(LAT, LON, 0f, 5f);
		Location target = new Location("");
		target.setLatitude(LAT + 0.1);
		target.setLongitude(LON);
		// The first waypoint is the target, so the route bearing is the bearing from the ship to
		// that waypoint.
		String bearing = magnetic(ship.bearingTo(target), decl);
		assertEquals(View.VISIBLE, dash.findViewById(R.id.route).getVisibility());
		assertEquals(bearing, text(dash, R.id.brgRteValue));
		// With no unit preference set, route distances show in nm.
		assertEquals("nm", text(dash, R.id.totalUnit));

		swipeLeft(dash);
		assertEquals("BRG:" + bearing + "°", text(dash, R.id.rtp_brg));
		assertEquals("47.22345°N", text(dash, R.id.rtp_lat));

		swipeLeft(dash);
		assertEquals(DashBoard.ViewMode.ROUTE, dash.getViewMode());
		// The third swipe reaches the route table, which holds both waypoints of the followed
		// route.
		assertEquals(2, dash.getDashBoardRoute().getRoutePointCount());

		// following stopped: the next fix clears the target, and the next dashboard shows none
		TrackLoggingTest.select(activity, R.id.stop_follow);
		swipeLeft(dash);
		App.giveFix(LAT, LON, 0f, 5f);
		// The fix given after following stopped hides the route block.
		assertEquals(View.GONE, dash.findViewById(R.id.route).getVisibility());
		swipeLeft(dash);
		assertEquals(View.GONE, dash.findViewById(R.id.routepoint).getVisibility());
	}

	@Test
	public void gpsProviderOffAndOnShowsOnTheDashboard() {
		MarineNavigator activity = App.launch().get();
		DashBoard dash = (DashBoard) activity.findViewById(R.id.dashboard);
		App.giveFix(LAT, LON, 0f, 5f);
		NavigationView navigation = (NavigationView) activity.findViewById(R.id.navigation_view);
		assertTrue(navigation.ship.isValid());

		// Turning the GPS provider off shows OFF under STAT and invalidates the ship position.
		// Turning it on again shows ON.
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("OFF", text(dash, R.id.timeValue));
		assertEquals("STAT", text(dash, R.id.time));
		assertFalse(navigation.ship.isValid());

		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ON", text(dash, R.id.timeValue));
	}

	@Test
	public void compassEventsTurnTheScaleAndTheChart() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("compass_low_pass_tc", "0").putBoolean("animation", false).commit();
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// The shadow SensorManager lists these sensors so that the app finds them when it
		// registers.
		for (int type : new int[] { Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ROTATION_VECTOR })
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(type));
		MarineNavigator activity = App.launch().get();
		CompassScaleView scale = (CompassScaleView) activity.findViewById(R.id.compass_scale);
		ChartView chart = MarineNavigator.getChartView();

		// compass button: true north -> true course -> compass heading
		activity.findViewById(R.id.compass).performClick();
		activity.findViewById(R.id.compass).performClick();
		assertEquals(ChartView.ChartOrientation.COMPASS_HEADING, chart.getChartOrientation());

		// device flat, turned 60° clockwise: rotation vector about -z (the default sensor type, fusion)
		double half = Math.toRadians(-60) / 2;
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR))
				.setValues(new float[] { 0f, 0f, (float) Math.sin(half), (float) Math.cos(half) }).build());
		shadowOf(Looper.getMainLooper()).idle();
		// heading is private in CompassScaleView, so it is read through reflection.
		java.lang.reflect.Field heading = CompassScaleView.class.getDeclaredField("heading");
		heading.setAccessible(true);
		assertEquals(60f, heading.getFloat(scale), 0.01f);
		// The chart is turned by the negated heading.
		assertEquals(-60f, chart.getAngle(), 0.01f);

		// a tap on the scale turns it to true headings, and the mode is kept
		assertEquals(CompassScaleView.HeadingMode.MAGNETIC, scale.getHeadingMode());
		scale.performClick();
		assertEquals(CompassScaleView.HeadingMode.TRUE, scale.getHeadingMode());
		// The new heading mode is stored in the preferences under HeadingMode.
		assertEquals("TRUE", PreferenceManager.getDefaultSharedPreferences(activity).getString("HeadingMode", null));
	}
}
