/*
 * Launches the app and drives the route features through menu options, context items and touches,
 * using static helpers imported from WayPointsTest. Most checks read back the working route file
 * routes/~route, which the app keeps up to date. Route files under bsb_root/routes are written
 * with GpxWriter through writeRte. A ~route written before launch becomes the current route at
 * start. followRouteWithFixes feeds Location fixes into onLocationChanged and reads the route page
 * of the dashboard through row.
 */
package de.taldevan.marinenavigator;

import static de.taldevan.marinenavigator.WayPointsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Routes from the app's start: edit on the chart and from the waypoint list, reverse, route
 * files, and following a route with given fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	static ArrayList<NauticalLocation> readRte(File file) {
		return readGpx(file, true);
	}

	static File tempRoute(MarineNavigator a) {
		// Working copy of the current route in the app's external files; it holds no points after
		// the route is closed.
		return new File(a.getExternalFilesDir(null), "routes/~route");
	}

	static NauticalLocation at(float x, float y) {
		ChartView cv = MarineNavigator.getChartView();
		// Converts a screen point to map coordinates with toMap and then to a position with
		// pixelToGeo.
		return cv.getChart().pixelToGeo(cv.toMap(new DefaultFloatPoint(x, y)));
	}

	/** The route's points on screen, as "x,y" rounded to whole pixels. */
	static String route(MarineNavigator a) {
		// Rounding to whole pixels lets a round trip through geographic positions compare exactly.
		// An empty route gives "".
		StringBuilder b = new StringBuilder();
		for (NauticalLocation p : readRte(tempRoute(a))) {
			DefaultFloatPoint s = onScreen(p);
			b.append(Math.round(s.x)).append(',').append(Math.round(s.y)).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void editRouteOnTheChartAndFromTheWaypointList() {
		// Provides the waypoint at 12,-12 that the list picks later as row 0.
		keep("12,-12,W");
		MarineNavigator a = App.launch().get();
		RouteView rv = (RouteView) a.findViewById(R.id.route_view);
		// A new route starts in Edit mode, with the route view made visible.
		a.onOptionsItemSelected(option(a, R.id.new_rte));
		assertEquals(RouteView.OpMode.Edit, rv.getOpMode());
		assertEquals(View.VISIBLE, rv.getVisibility());

		contextItem(a, R.id.append_routepoint, 100, 100);
		// Each placement happens one second after the menu choice, hence the 1.1 s idle. Trace:
		// append 100,100, append 220,100, then prepend 100,350 at the start.
		idle(1100);
		contextItem(a, R.id.append_routepoint, 220, 100);
		idle(1100);
		contextItem(a, R.id.prepend_routepoint, 100, 350);
		idle(1100);
		assertEquals("100,350 100,100 220,100", route(a));

		// Insert: into the segment under the finger, even next to its start point; then dragged.
		contextItem(a, R.id.insert_routepoint, 130, 101);
		// The point inserted at 130,101 lands between 100,100 and 220,100 and ends at 130,121
		// after the drag.
		drag(a, 0, 40);
		assertEquals("100,350 100,100 130,121 220,100", route(a));

		// Move and delete need a touch within 30 dp of the point.
		contextItem(a, R.id.move_routepoint, 110, 345);
		// The touch at 110,345 is near 100,350, so that point moves, to 120,350.
		drag(a, 40, 0);
		assertEquals("120,350 100,100 130,121 220,100", route(a));
		// 225,95 is within reach of 220,100, so the last point is deleted.
		contextItem(a, R.id.delete_routepoint, 225, 95);
		assertEquals("120,350 100,100 130,121", route(a));
		// A tap selects the point under it; "Delete route point" removes the selected point.
		View nav = a.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 130, 121, 0));
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 130, 121, 0));
		// The tap selects 130,121; after the wait, delete_rpt removes it.
		idle(1100);
		a.onOptionsItemSelected(option(a, R.id.delete_rpt));
		assertEquals("120,350 100,100", route(a));
		// After "Deselect route point", "Delete route point" deletes nothing.
		t = SystemClock.uptimeMillis();
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		idle(1100);
		// The tap on 100,100 selected it, and the deselect clears that, so the delete below leaves
		// both points.
		a.onOptionsItemSelected(option(a, R.id.deselect_rpt));
		a.onOptionsItemSelected(option(a, R.id.delete_rpt));
		assertEquals("120,350 100,100", route(a));

		// From the waypoint list: append and prepend the picked waypoint.
		a.onOptionsItemSelected(option(a, R.id.append_wpt));
		// Request codes 8 and 9 tell append from prepend. Afterwards the waypoint is first and
		// last, so 2 + 2 gives 4 points.
		WayPointsList list = open(a, WayPointsList.class, 8);
		tapRow(list, 0);
		finish(a, list, 8);
		a.onOptionsItemSelected(option(a, R.id.prepend_wpt));
		list = open(a, WayPointsList.class, 9);
		tapRow(list, 0);
		finish(a, list, 9);
		ArrayList<NauticalLocation> points = readRte(tempRoute(a));
		assertEquals(4, points.size());
		assertEquals(12, points.get(0).getLatitude(), 1e-9);
		assertEquals(-12, points.get(3).getLongitude(), 1e-9);

		a.onOptionsItemSelected(option(a, R.id.exit_editor));
		// Reversing turns the four points around, so the old points 2 and 1 become points 1 and 2,
		// and the route counts as modified.
		a.onOptionsItemSelected(option(a, R.id.reverse_rte));
		assertEquals(points.get(2).getLatitude(), readRte(tempRoute(a)).get(1).getLatitude(), 1e-9);
		assertEquals(points.get(1).getLatitude(), readRte(tempRoute(a)).get(2).getLatitude(), 1e-9);
		assertTrue(rv.isModified());
		assertFalse(option(a, R.id.save_rte).isVisible()); // no name yet
	}

	/** A GPX route file with one rtept per "lat,lon". */
	static void writeRte(File file, String... pts) {
		ArrayList<NauticalLocation> list = new ArrayList<NauticalLocation>();
		for (String p : pts) {
			String[] f = p.split(",");
			// The constructor takes longitude first, so the "lat,lon" fields are swapped.
			list.add(new NauticalLocation(Double.parseDouble(f[1]), Double.parseDouble(f[0])));
		}
		file.getParentFile().mkdirs();
		GpxWriter w = new GpxWriter(file);
		// Only the route list is given; the other arguments are null.
		w.writeGpx(null, null, list, null);
		w.close();
	}

	@Test
	public void routeFilesOpenSaveSaveAsCloseAndDelete() {
		// Route files are listed and saved here, apart from the app's ~route.
		File dir = new File(Environment.getExternalStorageDirectory(), "bsb_root/routes");
		writeRte(new File(dir, "north.gpx"), "1,1", "2,2");
		writeRte(new File(dir, "Baltic.gpx"), "54,10", "55,11", "56,12");
		writeRte(new File(dir, "canal.gpx"), "53,9", "54,10");
		MarineNavigator a = App.launch().get();
		RouteView rv = (RouteView) a.findViewById(R.id.route_view);

		// Open: the files sorted by name; one deleted from the list; the picked one loaded.
		a.onOptionsItemSelected(option(a, R.id.open_rte));
		RouteFileList files = open(a, RouteFileList.class, 7);
		assertEquals("Baltic.gpx", rowText(files, 0, R.id.route_filename));
		assertEquals("canal.gpx", rowText(files, 1, R.id.route_filename));
		assertEquals("north.gpx", rowText(files, 2, R.id.route_filename));
		// The row's context item deletes the file at once.
		rowContextItem(files, 2, R.id.delete_route);
		assertFalse(new File(dir, "north.gpx").exists());
		tapRow(files, 0);
		finish(a, files, 7);
		assertEquals(RouteView.OpMode.Display, rv.getOpMode());
		assertEquals("Baltic", rv.getFileName());
		// In Display mode legs has one entry per route point, here three.
		assertEquals(3, rv.legs.size());

		// Save: the named file; save as (dialog 4, prefilled with the name): a new file.
		a.onOptionsItemSelected(option(a, R.id.reverse_rte));
		a.onOptionsItemSelected(option(a, R.id.save_rte));
		// Reversed, then saved under its name, the file now starts at 56.
		assertEquals(56, readRte(new File(dir, "Baltic.gpx")).get(0).getLatitude(), 1e-9);
		assertFalse(rv.isModified());
		showing(a, 4);
		a.onOptionsItemSelected(option(a, R.id.save_as_rte));
		android.app.AlertDialog name = dialog();
		android.widget.EditText input = (android.widget.EditText) name.findViewById(0);
		// The name field is found by id 0 and prefilled with the route name, without ".gpx".
		assertEquals("Baltic", input.getText().toString());
		input.setText("home");
		press(name, android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(3, readRte(new File(dir, "home.gpx")).size());

		// Close a changed route (dialog 5): yes saves it under its name, then closes.
		a.onOptionsItemSelected(option(a, R.id.reverse_rte));
		// A second reversal brings home.gpx back to a first latitude of 54 when "yes" saves it.
		// Closing turns the view off and empties ~route.
		a.onOptionsItemSelected(option(a, R.id.close_rte));
		press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(54, readRte(new File(dir, "home.gpx")).get(0).getLatitude(), 1e-9);
		assertEquals(RouteView.OpMode.Off, rv.getOpMode());
		assertEquals(View.GONE, rv.getVisibility());
		assertEquals(0, readRte(tempRoute(a)).size());

		// An unnamed new route: yes asks for a name (dialog 6), saves and closes.
		a.onOptionsItemSelected(option(a, R.id.new_rte));
		contextItem(a, R.id.append_routepoint, 100, 100);
		idle(1100);
		a.onOptionsItemSelected(option(a, R.id.close_rte));
		// Without a name, the save question uses dialog 6; its "yes" opens the name dialog.
		showing(a, 6);
		press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
		name = dialog();
		((android.widget.EditText) name.findViewById(0)).setText("new");
		press(name, android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, readRte(new File(dir, "new.gpx")).size());
		assertEquals(RouteView.OpMode.Off, rv.getOpMode());
	}

	@Test
	public void newAndOpenRouteRunAfterTheSaveQuestion() {
		// Written before launch, this ~route is loaded as the current route at start.
		writeRte(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "routes/~route"), "0,0", "10,0");
		MarineNavigator a = App.launch().get();
		RouteView rv = (RouteView) a.findViewById(R.id.route_view);
		// New route on a changed route: "No" (dialog 5) closes it, then the new one is edited.
		a.onOptionsItemSelected(option(a, R.id.reverse_rte));
		a.onOptionsItemSelected(option(a, R.id.new_rte));
		// "No" discards the changed route, and the new route then opens in Edit mode.
		press(dialog(), android.app.AlertDialog.BUTTON_NEGATIVE);
		assertEquals(RouteView.OpMode.Edit, rv.getOpMode());
		// Open route: the file list comes only after "Yes" and the name (dialog 6) saved the route.
		contextItem(a, R.id.append_routepoint, 100, 100);
		idle(1100);
		a.onOptionsItemSelected(option(a, R.id.exit_editor));
		a.onOptionsItemSelected(option(a, R.id.open_rte));
		// Nothing starts until the save question is answered.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
		showing(a, 6);
		press(dialog(), android.app.AlertDialog.BUTTON_POSITIVE);
		android.app.AlertDialog name = dialog();
		((android.widget.EditText) name.findViewById(0)).setText("one");
		press(name, android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(1, readRte(new File(Environment.getExternalStorageDirectory(), "bsb_root/routes/one.gpx")).size());
		// Only after the named save does the file list start, with request code 7.
		open(a, RouteFileList.class, 7);
	}

	@Test
	public void routeAcrossTheDateLineKeepsItsPoints() {
		writeRte(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "routes/~route"),
				"0,170", "0,-170");
		MarineNavigator a = App.launch().get();
		RouteView rv = (RouteView) a.findViewById(R.id.route_view);
		// From 0,170 to 0,-170 the short way is 20° eastward across 180°, so the bearing is 90 and
		// not 270.
		assertEquals(90, rv.legs.get(1).bearing, 0.01); // east, the short way across 180°
		a.onOptionsItemSelected(option(a, R.id.reverse_rte));
		ArrayList<NauticalLocation> points = readRte(tempRoute(a));
		// Reversal keeps the two longitudes as they are, with no value wrapped past 180.
		assertEquals(-170, points.get(0).getLongitude(), 1e-9);
		assertEquals(170, points.get(1).getLongitude(), 1e-9);
	}

	static Location fix(double lat, double lon, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		// Stamped with the current time; the ETA check uses the same clock.
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** Row `leg` of the route dashboard's table (after its header row) as "index course distance total eta". */
	static String row(DashBoard dashBoard, int leg) {
		// Child 0 is the header row, hence leg + 1. The short idle lets the table refresh.
		idle(20);
		View row = dashBoard.getDashBoardRoute().routeList.getChildAt(leg + 1);
		StringBuilder b = new StringBuilder();
		for (int id : new int[] { R.id.route_point_index, R.id.route_point_course, R.id.route_point_distance,
				R.id.route_point_total, R.id.route_point_eta })
			b.append(((TextView) row.findViewById(id)).getText().toString().trim()).append(' ');
		return b.toString().trim();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void followRouteWithFixes() throws Exception {
		writeRte(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "routes/~route"),
				"0,0", "10,0", "20,10");
		// Stored before launch, so the app starts with this heading mode.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("HeadingMode", "TRUE").commit();
		MarineNavigator a = App.launch().get();
		RouteView rv = (RouteView) a.findViewById(R.id.route_view);
		DashBoard dashBoard = (DashBoard) a.findViewById(R.id.dashboard);
		// Two left swipes bring the dashboard to its route page.
		DashboardTest.swipeLeft(dashBoard);
		DashboardTest.swipeLeft(dashBoard);
		assertEquals(DashBoard.ViewMode.ROUTE, dashBoard.getViewMode());
		assertEquals(RouteView.OpMode.Display, rv.getOpMode());
		a.onOptionsItemSelected(option(a, R.id.follow_rte));
		assertTrue(option(a, R.id.stop_follow).isVisible());

		// On the first leg: the target is its end point; rows from the boat on, ETA at its speed.
		// (Man over board, picked before, puts its waypoint at this fix.)
		contextItem(a, R.id.mob, 100, 100);
		a.onLocationChanged(fix(5, 0, 5));
		assertEquals("MOB", MarineNavigator.getWayPointsView().getList().get(0).getExtras().getString("Symbol"));
		assertEquals(5, MarineNavigator.getWayPointsView().getList().get(0).getLatitude(), 0);
		// At 5,0 the boat is on the first leg, so the legs run from the boat to 10,0 and on to
		// 20,10. The course is 0, 300.2 nm north.
		assertEquals(2, rv.legs.size());
		String eta = new SimpleDateFormat("HH:mm", Locale.US).format(new Date(1000 * rv.legs.get(0).eta));
		assertEquals("1 0 300.2 300.2 " + eta, row(dashBoard, 0));
		// 300.2 nm is 555970 m; at 5 m/s that is 111194 s past now, with 3 s of slack.
		assertEquals(System.currentTimeMillis() / 1000 + 555970 / 5, rv.legs.get(0).eta, 3.0);   // 300.2 nm = 555970 m at 5 m/s
		// The second leg is 834.2 nm at course 44. The total 1134 is 300.2 + 834.2 rounded.
		assertTrue(row(dashBoard, 1).startsWith("2 44 834.2 1134 "));

		// A tap on the last point while following highlights its row, counted from the target.
		DefaultFloatPoint last = onScreen(new NauticalLocation(10, 20));
		View nav = a.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, last.x, last.y, 0));
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, last.x, last.y, 0));
		idle(20);
		// Child 2 is the second data row, the last point counted from the target.
		View highlighted = dashBoard.getDashBoardRoute().routeList.getChildAt(2);
		assertEquals(R.drawable.bg_translucent_day_highlight, shadowOf(highlighted.getBackground()).getCreatedFromResId());
		App.drawToPng(a.getWindow().getDecorView(), "follow-route.png");

		// Past the first leg's end, on the second leg: the next point is the target.
		a.onLocationChanged(fix(15, 5, 5));
		assertEquals(1, rv.legs.size());
		// At 15,5 the first leg's end is passed, so one leg of 414.8 nm to 20,10 remains.
		assertTrue(row(dashBoard, 0).startsWith("1 44 414.8 414.8 "));

		a.onOptionsItemSelected(option(a, R.id.stop_follow));
		assertEquals(RouteView.OpMode.Display, rv.getOpMode());
		assertEquals(3, rv.legs.size());
		// Without the boat, all three points are rows again. The total adds about 600 nm for 0,0
		// to 10,0 to the 834.2.
		assertTrue(row(dashBoard, 2).startsWith("2 44 834.2 1435 ")); // without a fix: 6 km/h
		// A row of the table puts the cursor on its point and centres the chart there.
		ListView table = dashBoard.getDashBoardRoute().routeList;
		// Position 3 is the row of the point at 20,10. The chart's centre, converted through at,
		// must land within 0.5° of it.
		table.performItemClick(table.getChildAt(3), 3, 3);
		NauticalLocation centre = at(MarineNavigator.getChartView().getMidScreenOffset().x,
				MarineNavigator.getChartView().getMidScreenOffset().y);
		assertEquals(20, centre.getLatitude(), 0.5);
		assertEquals(10, centre.getLongitude(), 0.5);
	}
}
