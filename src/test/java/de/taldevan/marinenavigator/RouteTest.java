package de.taldevan.marinenavigator;

import static de.taldevan.marinenavigator.WayPointsTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Routes from the app's start: edit on the chart and from the waypoint list, reverse, route
 * files, and following a route with given fixes.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	@Before
	public void storageMounted() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void symbolsFromPrefs() {
		SymbolCatalog.reset();
	}

	static ArrayList<NauticalLocation> readRte(File file) {
		ArrayList<NauticalLocation> points = new ArrayList<NauticalLocation>();
		GpxReader reader = new GpxReader(file);
		reader.parse(null, points, null);
		reader.close();
		return points;
	}

	static File tempRoute(MarineNavigator a) {
		return new File(a.getExternalFilesDir(null), "routes/~route");
	}

	static NauticalLocation at(float x, float y) {
		ChartView cv = MarineNavigator.getChartView();
		return cv.getChart().pixelToGeo(cv.toMap(new DefaultFloatPoint(x, y)));
	}

	/** The route's points on screen, as "x,y" rounded to whole pixels. */
	static String route(MarineNavigator a) {
		StringBuilder b = new StringBuilder();
		for (NauticalLocation p : readRte(tempRoute(a))) {
			DefaultFloatPoint s = onScreen(p);
			b.append(Math.round(s.x)).append(',').append(Math.round(s.y)).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void editRouteOnTheChartAndFromTheWaypointList() {
		keep("12,-12,W");
		MarineNavigator a = App.launch().get();
		RouteView rv = (RouteView) a.findViewById(R.id.route_view);
		a.onOptionsItemSelected(option(a, R.id.new_rte));
		assertEquals(RouteView.OpMode.Edit, rv.getOpMode());
		assertEquals(View.VISIBLE, rv.getVisibility());

		contextItem(a, R.id.append_routepoint, 100, 100);
		idle(1100);
		contextItem(a, R.id.append_routepoint, 220, 100);
		idle(1100);
		contextItem(a, R.id.prepend_routepoint, 100, 350);
		idle(1100);
		assertEquals("100,350 100,100 220,100", route(a));

		// Insert: into the segment under the finger, even next to its start point; then dragged.
		contextItem(a, R.id.insert_routepoint, 130, 101);
		drag(a, 0, 40);
		assertEquals("100,350 100,100 130,121 220,100", route(a));

		// Move and delete need a touch within 30 dp of the point.
		contextItem(a, R.id.move_routepoint, 110, 345);
		drag(a, 40, 0);
		assertEquals("120,350 100,100 130,121 220,100", route(a));
		contextItem(a, R.id.delete_routepoint, 225, 95);
		assertEquals("120,350 100,100 130,121", route(a));

		// From the waypoint list: append and prepend the picked waypoint.
		a.onOptionsItemSelected(option(a, R.id.append_wpt));
		WayPointsList list = open(a, WayPointsList.class, 8);
		tapRow(list, 0);
		finish(a, list, 8);
		a.onOptionsItemSelected(option(a, R.id.prepend_wpt));
		list = open(a, WayPointsList.class, 9);
		tapRow(list, 0);
		finish(a, list, 9);
		ArrayList<NauticalLocation> points = readRte(tempRoute(a));
		assertEquals(5, points.size());
		assertEquals(12, points.get(0).getLatitude(), 1e-9);
		assertEquals(-12, points.get(4).getLongitude(), 1e-9);

		a.onOptionsItemSelected(option(a, R.id.exit_editor));
		a.onOptionsItemSelected(option(a, R.id.reverse_rte));
		assertEquals(points.get(4).getLatitude(), readRte(tempRoute(a)).get(0).getLatitude(), 1e-9);
		assertEquals(points.get(1).getLatitude(), readRte(tempRoute(a)).get(3).getLatitude(), 1e-9);
		assertTrue(rv.isModified());
		assertFalse(option(a, R.id.save_rte).isVisible()); // no name yet
	}
}
