/*
 * Launches MarineNavigator and exercises its NavigationView the way a user would: App.giveFix
 * delivers a position, and taps and menu items drive the marker. The expected screen and
 * geographic positions come from the chart's own geoToPixel, toMap and pixelToGeo, so the checks
 * do not depend on where the chart lies on screen. pinch builds a two-finger gesture from events
 * that fingers makes, to check that the marker waiting for placement survives a zoom.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MenuItem;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import de.taldevan.marinenavigator2.R;

import java.time.Duration;

/**
 * NavigationView as the main screen joins it: a fix moves own ship, and the context menu sets and
 * clears the marker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NavigationViewTest {

	@Test
	public void fixMovesOwnShip() throws Exception {
		MarineNavigator activity = App.launch().get();
		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		// No fix has arrived yet, so own ship is not valid.
		assertFalse(navigationView.ship.isValid());

		App.giveFix(54.5, 10.25, 90f, 5f);

		assertTrue(navigationView.ship.isValid());
		assertEquals(54.5, navigationView.ship.getPosition().getLatitude(), 1e-9);
		// The ship's pixel position must match the chart's own conversion of the same position.
		ScreenPoint expected = MarineNavigator.getChartView().getChart().geoToPixel(navigationView.ship.getPosition());
		assertEquals(expected.x, navigationView.ship.getPixelPosition().x, 1e-3);
		App.drawToPng(activity.getWindow().getDecorView(), "navigation-fix.png");
	}

	@Test
	public void contextMenuSetsAndClearsTheMarker() {
		MarineNavigator activity = App.launch().get();
		NavigationView navigationView = activity.findViewById(R.id.navigation_view);
		ChartView chartView = MarineNavigator.getChartView();
		float x = 100, y = 200;
		long now = SystemClock.uptimeMillis();
		// A short tap at 100,200 gives the position the marker is later placed at. The down
		// event's raw coordinates are used as the reference point.
		MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
		navigationView.dispatchTouchEvent(down);
		navigationView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		DefaultFloatPoint touched = new DefaultFloatPoint(down.getRawX(), down.getRawY());

		// The PopupMenu only supplies a Menu to inflate into. Its items are passed straight to
		// onContextItemSelected, so no menu is ever shown.
		Menu menu = new PopupMenu(activity, navigationView).getMenu();
		activity.getMenuInflater().inflate(R.menu.context_marker, menu);
		MenuItem setMarker = menu.findItem(R.id.set_marker);
		activity.onContextItemSelected(setMarker);
		// The marker is set one second after the choice, so the looper is advanced 1.1 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		assertTrue(navigationView.mark.isValid());
		// The expected position follows the same path as the tap: screen point, then map point via
		// toMap, then geo via pixelToGeo.
		NauticalLocation expected = chartView.getChart().pixelToGeo(chartView.toMap(touched));
		assertEquals(expected.getLatitude(), navigationView.mark.getPosition().getLatitude(), 1e-6);
		assertEquals(expected.getLongitude(), navigationView.mark.getPosition().getLongitude(), 1e-6);

		activity.onContextItemSelected(menu.findItem(R.id.clear_marker));
		// Clearing hides the marker.
		assertFalse(navigationView.mark.isVisible());

		// A pinch while the marker cursor waits: the marker is set 1 s after the fingers lift.
		activity.onContextItemSelected(setMarker);
		pinch(navigationView);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertTrue(navigationView.mark.isValid());
	}

	/** Two fingers on the view move apart and lift: a pinch to zoom in. */
	static void pinch(View view) {
		long t = SystemClock.uptimeMillis();
		// Pointer index 1 goes into the action bits, so POINTER_DOWN and POINTER_UP refer to the
		// second finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 110));
		view.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | second, 110, 210));
		// Five moves of 20 px outwards each: the first finger goes from 110 to 10 and the second
		// from 210 to 310, so the gap grows from 100 to 300 px.
		for (int i = 1; i <= 5; i++)
			view.dispatchTouchEvent(fingers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, 110 - 20 * i, 210 + 20 * i));
		// The second finger lifts first, at the last move's positions; then the first finger
		// lifts.
		view.dispatchTouchEvent(fingers(t, t + 130, MotionEvent.ACTION_POINTER_UP | second, 10, 310));
		view.dispatchTouchEvent(fingers(t, t + 140, MotionEvent.ACTION_UP, 10));
	}

	/** A touch event with a finger at each x, all at y = 300. */
	static MotionEvent fingers(long down, long time, int action, float... xs) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[xs.length];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
		// Pointer ids equal their index, matching the index put into the action.
		for (int i = 0; i < xs.length; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xs[i];
			coords[i].y = 300;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Source is the touchscreen; meta and button state, device id, edge flags and flags are
		// all 0, with precision 1.
		return MotionEvent.obtain(down, time, action, xs.length, properties, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0);
	}
}
