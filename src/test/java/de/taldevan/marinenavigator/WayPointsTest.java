/*
 * Runs waypoints from the app's start. Waypoints are added from the options menu, the chart's
 * context menu and a long press, then edited, moved and deleted. The tests also cover the waypoint
 * list, the symbol filter, delete all, and named GPX sets under bsb_root/waypoints. The helpers
 * fake what Robolectric does not do by itself: they build context menus, drive touch sequences
 * with timed idles, run sub-screens started for a result, and hand results back through
 * onActivityResult. Each test checks both the in-memory WayPointsView list and the ~waypoints
 * file, read back with GpxReader, and sometimes a relaunch.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Waypoints from the app's start: add (menu, chart context menu, long press), edit, move, delete,
 * the waypoint list, delete all, shown symbols, and waypoint files.
 */
@RunWith(RobolectricTestRunner.class)
public class WayPointsTest {

	/**
	 * The animation clock at this test's time: Robolectric keeps AnimationUtils' last reported
	 * time from the test before, which stalls the chart's scroll animation until the clock
	 * passes it.
	 */
	/** The options menu as the app inflates and prepares it; the item with this id. */
	static MenuItem option(MarineNavigator a, int id) {
		// onPrepareOptionsMenu sets visibility, so isVisible() on the returned item reflects the
		// app's current state.
		Menu menu = new PopupMenu(a, a.findViewById(R.id.chart_view)).getMenu();
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu.findItem(id);
	}

	/** Touches the chart at (x, y) and picks a chart context menu item there, as a long press does. */
	static void contextItem(MarineNavigator a, int id, float x, float y) {
		View nav = a.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		// The finger stays down for 600 ms of looper time, so the view's timed long-press handling
		// runs before the up.
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(600);
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x, y, 0));
		// Robolectric shows no context menu for the press, so the menu is built here and filled by
		// the activity with no menu info.
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		a.onCreateContextMenu(menu, nav, null);
		MenuItem item = menu.findItem(id);
		// A touch too far from any waypoint would hide the item, and this check then fails instead
		// of picking an item that is not offered.
		assertTrue(item.isVisible());
		a.onContextItemSelected(item);
	}

	/** Drags a finger by (dx, dy) on the chart, then waits out the 1 s a selected cursor waits. */
	static void drag(MarineNavigator a, float dx, float dy) {
		View nav = a.findViewById(R.id.navigation_view);
		long t = SystemClock.uptimeMillis();
		// The finger goes from (150, 300) in four moves of a quarter of (dx, dy) each, 20 ms
		// apart, and lifts at 100 ms.
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 300, 0));
		for (int i = 1; i <= 4; i++)
			nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, 150 + dx * i / 4, 300 + dy * i / 4, 0));
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150 + dx, 300 + dy, 0));
		// 1100 ms covers the 1 s a selected cursor waits, with margin.
		idle(1100);
	}

	static void idle(long millis) {
		// Advances the main looper's clock by millis and runs every task that falls due in that
		// time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the sub-screen the app started for a result and hands its result back. */
	static <T extends Activity> T open(MarineNavigator a, Class<T> type, int requestCode) {
		IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// The class and request code must both match, so a wrong screen or code fails here instead
		// of later.
		assertEquals(type.getName(), started.intent.getComponent().getClassName());
		assertEquals(requestCode, started.requestCode);
		return Robolectric.buildActivity(type, started.intent).setup().get();
	}

	static void finish(MarineNavigator a, Activity sub, int requestCode) {
		// The sub-screen must have finished itself, for example from its OK button.
		assertTrue(sub.isFinishing());
		// The result goes straight to onActivityResult.
		a.onActivityResult(requestCode, shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
	}

	static void click(Activity activity, String text) {
		assertTrue(click(activity.getWindow().getDecorView(), text));
	}

	private static boolean click(View v, String text) {
		// Depth-first over the view tree: the first Button whose text matches is clicked, and the
		// result is performClick's return value.
		if (v instanceof Button && text.equals(((Button) v).getText().toString()))
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	/**
	 * setText fires the field's text watchers just as typing does; the latitude clamp test relies
	 * on this.
	 */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The waypoints of a GPX file, or its route points, as GpxReader reads them. */
	static ArrayList<NauticalLocation> readGpx(File file, boolean route) {
		ArrayList<NauticalLocation> points = new ArrayList<NauticalLocation>();
		GpxReader reader = new GpxReader(file);
		// parse fills the first list with waypoints and the second with route points, so the flag
		// decides which list receives them.
		reader.parse(route ? null : points, route ? points : null, null);
		reader.close();
		return points;
	}

	static ArrayList<NauticalLocation> readWpts(File file) {
		return readGpx(file, false);
	}

	static File tempWaypoints(Activity a) {
		// The working waypoint file the app keeps under its own external files directory.
		return new File(a.getExternalFilesDir(null), "waypoints/~waypoints");
	}

	@Test
	public void addWaypointFromMenuContextMenuAndLongPress() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// Only the launch runs on UTC+5:30, and the default is restored right after. A label
		// written in local time would then be 5.5 h off, far beyond the 60 s tolerance below.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // a device not on UTC
		MarineNavigator a = App.launch().get();
		TimeZone.setDefault(zone);
		WayPointsView view = MarineNavigator.getWayPointsView();

		// Menu: EditWayPoint opens at the screen centre, and OK adds the waypoint there.
		ChartView cv = MarineNavigator.getChartView();
		NauticalLocation centre = cv.getChart().pixelToGeo(cv.getmidScreenPosition());
		a.onOptionsItemSelected(option(a, R.id.add_waypoint));
		// Request code 4 is the one for EditWayPoint.
		EditWayPoint edit = open(a, EditWayPoint.class, 4);
		type(edit, R.id.label, "Kiel");
		type(edit, R.id.name, "wp1");
		((android.widget.Spinner) edit.findViewById(R.id.symbol)).setSelection(
				new ArrayList<String>(SymbolCatalog.getInstance().getSymbolNames()).indexOf("Marina"));
		// The spinner is set by the symbol's index in the catalog's name order, which must match
		// the spinner's order.
		click(edit, "OK");
		finish(a, edit, 4);

		assertEquals(View.VISIBLE, view.getVisibility());
		NauticalLocation wp = view.getList().get(0);
		// 1e-5° is about a metre, so the waypoint sits at the screen centre computed before the
		// menu was used.
		assertEquals(centre.getLatitude(), wp.getLatitude(), 1e-5);
		assertEquals(centre.getLongitude(), wp.getLongitude(), 1e-5);
		assertEquals("Marina", wp.getExtras().getString("Symbol"));
		// The ~waypoints file is written as soon as the waypoint is added, label included.
		NauticalLocation kept = readWpts(tempWaypoints(a)).get(0);
		assertEquals("Kiel", kept.getExtras().getString("Label"));
		assertEquals(wp.getLongitude(), kept.getLongitude(), 1e-9);

		// Context menu: the cursor at the touched chart point; after 1 s EditWayPoint opens there.
		NauticalLocation touched = cv.getChart().pixelToGeo(cv.toMap(new DefaultFloatPoint(200, 150)));
		// The geo position of (200, 150) is computed first, via screen-to-map and then
		// pixel-to-geo, to compare with the intent extras below.
		contextItem(a, R.id.set_waypoint, 200, 150);
		idle(1100);
		edit = open(a, EditWayPoint.class, 4);
		// 99 lies outside the latitude range, so a missing extra cannot pass by chance.
		assertEquals(touched.getLatitude(), edit.getIntent().getDoubleExtra("Latitude", 99), 1e-6);
		click(edit, "OK");
		finish(a, edit, 4);
		assertEquals(2, view.getList().size());
		assertEquals(touched.getLongitude(), view.getList().get(1).getLongitude(), 1e-4);

		// Long press near the centre while the quick info shows: an "Auto Way Point" at once.
		View nav = a.findViewById(R.id.navigation_view);
		DefaultFloatPoint mid = cv.getMidScreenOffset();
		long t = SystemClock.uptimeMillis();
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mid.x, mid.y, 0));
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, mid.x, mid.y, 0));
		t = SystemClock.uptimeMillis();
		// A second press 5 px right of the centre, held for 700 ms, is a long press while the
		// quick info from the first tap is shown.
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, mid.x + 5, mid.y, 0));
		idle(700);
		// The new waypoint is in the file before the finger lifts.
		assertEquals(3, readWpts(tempWaypoints(a)).size());
		assertEquals("Auto Way Point", view.getList().get(2).getExtras().getString("Description"));
		SimpleDateFormat utc = new SimpleDateFormat("'WP-'yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		utc.setTimeZone(TimeZone.getTimeZone("UTC"));
		String label = view.getList().get(2).getExtras().getString("Label");
		// The label is parsed as a UTC time of the form WP-…T…Z and must lie within 60 s of now.
		assertEquals(System.currentTimeMillis(), utc.parse(label).getTime(), 60000.0);
		// The recentre countdown runs again after the long press: it ends the quick info.
		nav.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, mid.x + 5, mid.y, 0));
		// 2100 ms lets the recentre countdown run out.
		idle(2100);
		assertFalse(((NavigationView) nav).isQuickInfoShown());
	}

	/** Writes waypoints as the app keeps them, before it starts. */
	static void keep(String... pts) {
		File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "waypoints");
		// mkdirs is needed because the app has not created the directory before its first launch.
		dir.mkdirs();
		write(new File(dir, "~waypoints"), pts);
	}

	/** A GPX file with one wpt per "lat,lon,name[,symbol]". */
	static void write(File file, String... pts) {
		ArrayList<NauticalLocation> list = new ArrayList<NauticalLocation>();
		for (String p : pts) {
			String[] f = p.split(",");
			// The constructor receives f[1] first, which is the longitude, then the latitude;
			// "20,30,A" is latitude 20, longitude 30, named A. A name must not contain a comma.
			NauticalLocation l = new NauticalLocation(Double.parseDouble(f[1]), Double.parseDouble(f[0]));
			Bundle b = new Bundle();
			b.putString("Name", f[2]);
			if (f.length > 3)
				b.putString("Symbol", f[3]);
			l.setExtras(b);
			list.add(l);
		}
		file.getParentFile().mkdirs();
		GpxWriter w = new GpxWriter(file);
		// The list is passed in the second slot and read back as wpt entries by readWpts.
		w.writeGpx(null, list, null, null);
		w.close();
	}

	static DefaultFloatPoint onScreen(NauticalLocation l) {
		ChartView cv = MarineNavigator.getChartView();
		// Geo to chart pixel to screen: the reverse of the screen-to-geo mapping used for touches.
		return cv.toScreen(cv.getChart().geoToPixel(l));
	}

	@Test
	public void editMoveAndDeleteOnTheChart() {
		keep("20,30,A", "-20,-30,B");
		MarineNavigator a = App.launch().get();
		WayPointsView view = MarineNavigator.getWayPointsView();
		NauticalLocation wp = view.getList().get(0);
		DefaultFloatPoint p = onScreen(wp);

		// Move: the cursor takes the waypoint, the drag moves it; when the drag ends it is saved.
		contextItem(a, R.id.move_waypoint, p.x + 3, p.y);
		drag(a, -40, -40);
		DefaultFloatPoint moved = onScreen(wp);
		assertEquals(p.x - 20, moved.x, 1); // the cursor follows the finger at half its way
		assertEquals(p.y - 20, moved.y, 1);
		// The saved latitude matches the object already in the list, so the move changed that
		// waypoint in place and saved it.
		assertEquals(wp.getLatitude(), readWpts(tempWaypoints(a)).get(0).getLatitude(), 1e-9);

		// Edit: EditWayPoint shows the moved position, and OK keeps it.
		contextItem(a, R.id.edit_waypoint, moved.x, moved.y);
		EditWayPoint edit = open(a, EditWayPoint.class, 4);
		assertEquals(wp.getLatitude(), edit.getIntent().getDoubleExtra("Latitude", 0), 1e-9);
		type(edit, R.id.description, "moved");
		click(edit, "OK");
		finish(a, edit, 4);
		// 0.5 px: after OK the waypoint still sits where the drag left it.
		assertEquals(moved.y, onScreen(view.getList().get(0)).y, 0.5);
		assertEquals("moved", readWpts(tempWaypoints(a)).get(0).getExtras().getString("Description"));

		// Delete: only within 30 dp of the waypoint.
		DefaultFloatPoint b = onScreen(view.getList().get(1));
		// At Robolectric's default mdpi density a pixel is a dp, so 40 px lies outside the 30 dp
		// reach and 20 px inside it.
		contextItem(a, R.id.delete_waypoint, b.x + 40, b.y);
		assertEquals(2, view.getList().size());
		contextItem(a, R.id.delete_waypoint, b.x + 20, b.y);
		assertEquals(1, readWpts(tempWaypoints(a)).size());
		assertEquals("A", view.getList().get(0).getExtras().getString("Name"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void waypointSymbolCentredOnItsPositionAtEachSymbolSize() {
		keep("10,20,A,Marina");
		// The app is relaunched for each size so that the new symbol_size is read at start.
		for (String size : new String[] { "120", "40" }) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
					.putString("symbol_size", size).commit();
			App.launch();
			WayPointsView view = MarineNavigator.getWayPointsView();
			DefaultFloatPoint p = onScreen(view.getList().get(0));
			// Marina: a 24 dp disc, scaled by symbol_size / 40 and the zoom (clamped to 0.5..2)
			float r = 12 * Float.parseFloat(size) / 40
					* Math.min(2, Math.max(0.5f, MarineNavigator.getChartView().getZoom()));
			// With zoom 1, size 120 gives r = 12 × 3 = 36, so pixels 34 px out must be disc and 38
			// px out must not; size 40 gives r = 12, with the checks at 10 and 14 px.
			Bitmap bm = App.draw(view);
			int marina = 0xFF1565C0;
			// The exact symbol pixel must sit at the waypoint's screen position, which proves the
			// disc is centred.
			assertEquals(marina, bm.getPixel((int) p.x, (int) p.y));
			for (int[] d : new int[][] { { 1, 0 }, { -1, 0 }, { 0, 1 }, { 0, -1 } }) {
				assertEquals(marina, bm.getPixel((int) (p.x + d[0] * (r - 2)), (int) (p.y + d[1] * (r - 2))));
				assertNotEquals(marina, bm.getPixel((int) (p.x + d[0] * (r + 2)), (int) (p.y + d[1] * (r + 2))));
			}
		}
	}

	/** Long-presses row `position` of a list screen and picks its context menu item `id`. */
	static void rowContextItem(ListActivity list, int position, int id) {
		ListView lv = list.getListView();
		// getChildAt counts visible rows, which equals the position only while the short list is
		// not scrolled.
		View row = lv.getChildAt(position);
		// showContextMenuForChild sets the row's menu info; the builder is then filled through the
		// activity before the item is selected.
		lv.showContextMenuForChild(row);
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		lv.createContextMenu(menu);
		list.onContextItemSelected(menu.findItem(id));
	}

	static void tapRow(ListActivity list, int position) {
		ListView lv = list.getListView();
		lv.performItemClick(lv.getChildAt(position), position, position);
	}

	static String rowText(ListActivity list, int position, int id) {
		// 20 ms lets pending list layout run, so the child rows exist and show the current adapter
		// data.
		idle(20);
		return ((TextView) list.getListView().getChildAt(position).findViewById(id)).getText().toString();
	}

	@Test
	public void waypointListSortedByDistanceFromTheScreenCentre() {
		keep("40,40,far", "1,1,near", "10,-10,mid");
		MarineNavigator a = App.launch().get();
		a.onOptionsItemSelected(option(a, R.id.list_waypoints));
		WayPointsList list = open(a, WayPointsList.class, 5);
		assertEquals("near", rowText(list, 0, R.id.wp_name));
		assertEquals("mid", rowText(list, 1, R.id.wp_name));
		assertEquals("far", rowText(list, 2, R.id.wp_name));
		// Row 0 shows the distance and bearing of "near" from the screen centre in this fixed
		// format.
		assertEquals("DIS:84.91nm - BRG: 45°", rowText(list, 0, R.id.wp_location));

		// Pick: the chart centres there.
		tapRow(list, 1);
		finish(a, list, 5);
		ChartView cv = MarineNavigator.getChartView();
		NauticalLocation centre = cv.getChart().pixelToGeo(cv.getmidScreenPosition());
		// Picking row 1, "mid", centres the chart within 0.05° of 10, -10.
		assertEquals(10, centre.getLatitude(), 0.05);
		assertEquals(-10, centre.getLongitude(), 0.05);

		// Context menu: set the marker there.
		a.onOptionsItemSelected(option(a, R.id.list_waypoints));
		list = open(a, WayPointsList.class, 5);
		// Measured from 10, -10, the order becomes mid, near, far, so row 2 below is "far" and the
		// marker goes to latitude 40.
		assertEquals("mid", rowText(list, 0, R.id.wp_name)); // now nearest to the new centre
		rowContextItem(list, 2, R.id.set_marker);
		finish(a, list, 5);
		NavigationView nav = (NavigationView) a.findViewById(R.id.navigation_view);
		assertEquals(40, nav.mark.getPosition().getLatitude(), 1e-9);

		// Context menu: edit (saved at once) and delete (from the list and the chart).
		a.onOptionsItemSelected(option(a, R.id.list_waypoints));
		list = open(a, WayPointsList.class, 5);
		// Row 1 is "near". Its edit is started by the list, not the main screen, so its result is
		// handed back to the list.
		rowContextItem(list, 1, R.id.edit_way_point);
		IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("near", started.intent.getStringExtra("Name"));
		EditWayPoint edit = Robolectric.buildActivity(EditWayPoint.class, started.intent).setup().get();
		type(edit, R.id.name, "nearer");
		click(edit, "OK");
		shadowOf(list).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		assertEquals("nearer", rowText(list, 1, R.id.wp_name));
		// The file keeps the order of keep(): far, near, mid, so index 1 is the renamed "near",
		// saved without leaving the list.
		assertEquals("nearer", readWpts(tempWaypoints(a)).get(1).getExtras().getString("Name"));
		// Row 2 is now "far"; deleting it removes it from the list, the chart and the file.
		rowContextItem(list, 2, R.id.delete_way_point);
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals(2, MarineNavigator.getWayPointsView().getList().size());
		assertEquals(2, readWpts(tempWaypoints(a)).size());
	}

	static AlertDialog dialog() {
		// Idling for zero time runs work already posted, so a dialog the app shows through the
		// looper exists before it is read.
		idle(0);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Android's showDialog creates a new dialog with its onCreate and runs onPrepareDialog at every
	 * showing; Robolectric's skips the onCreate, and onPrepareDialog for a dialog shown before. So
	 * this does both for dialog `id`, right before the app shows it.
	 */
	static void showing(MarineNavigator a, int id) {
		// Reads Robolectric's private map of dialogs by id. A dialog made here once is stored, so
		// the app's later showDialog(id) finds it prepared; call this before the action that shows
		// it.
		Map<Integer, Dialog> dialogs = ReflectionHelpers.getField(shadowOf(a), "dialogForId");
		Dialog d = dialogs.get(id);
		if (d == null) {
			d = a.onCreateDialog(id);
			d.create();
			dialogs.put(id, d);
		}
		a.onPrepareDialog(id, d);
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle(0);
	}

	/** Pixels the view paints. */
	static int painted(View v) {
		// Counts every pixel that is not fully transparent.
		return App.count(App.draw(v), c -> Color.alpha(c) != 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void shownSymbolsAndDeleteAll() throws Exception {
		// A and B carry no symbol and disappear below when "Cross Hairs" is hidden; C has the
		// Marina symbol and stays.
		keep("5,5,A", "-5,-5,B", "-20,20,C,Marina");
		File named = new File(Environment.getExternalStorageDirectory(), "bsb_root/waypoints/set.gpx");
		write(named, "5,5,A", "-5,-5,B");
		MarineNavigator a = App.launch().get();
		WayPointsView view = MarineNavigator.getWayPointsView();
		a.onOptionsItemSelected(option(a, R.id.open_waypoints));
		WayPointsFileList files = open(a, WayPointsFileList.class, 6);
		tapRow(files, 0);
		// Picking the set gives it the file's name, which makes "Save waypoints" available; the
		// list still holds three waypoints, as asserted below.
		finish(a, files, 6);
		assertTrue(option(a, R.id.save_waypoints).isVisible());
		App.drawToPng(a.getWindow().getDecorView(), "waypoints.png");
		int all = painted(view);
		assertTrue(all > 0);

		// Dialog 10: unticking "Cross Hairs" hides those waypoints; cancel keeps the choice.
		a.onOptionsItemSelected(option(a, R.id.select_waypoints));
		AlertDialog symbols = dialog();
		ListView items = symbols.getListView();
		// The dialog rows are taken to follow the catalog's name order, so the index found here
		// selects the same row in the dialog.
		int crossHairs = new ArrayList<String>(SymbolCatalog.getInstance().getSymbolNames()).indexOf("Cross Hairs");
		items.performItemClick(items.getChildAt(crossHairs), crossHairs, crossHairs);
		// Cancelling does not undo the tap: the hidden state is already stored as wptt-Cross Hairs
		// = false.
		symbols.cancel();
		idle(0);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(a).getBoolean("wptt-Cross Hairs", true));
		assertTrue(painted(view) < all);
		// Hidden waypoints cannot be picked on the chart; the others still can.
		DefaultFloatPoint hidden = onScreen(view.getList().get(0));
		contextItem(a, R.id.delete_waypoint, hidden.x, hidden.y);
		// A tap on a hidden waypoint finds nothing to delete, so all three remain.
		assertEquals(3, view.getList().size());
		DefaultFloatPoint marina = onScreen(view.getList().get(2));
		contextItem(a, R.id.delete_waypoint, marina.x, marina.y);
		assertEquals(2, view.getList().size());
		// Only hidden waypoints are left, so nothing is painted.
		assertEquals(0, painted(view));

		// Dialog 12: yes deletes every waypoint; the set's name goes too, so after a restart
		// "Save waypoints" cannot overwrite set.gpx with the empty set.
		a.onOptionsItemSelected(option(a, R.id.del_all_waypoints));
		press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(0, readWpts(tempWaypoints(a)).size());
		a = App.launch().get();
		// After delete all and a relaunch the set has no file name, so "Save" is hidden and
		// set.gpx keeps its two points.
		assertFalse(option(a, R.id.save_waypoints).isVisible());
		assertEquals(2, readWpts(named).size());
	}

	@Test
	public void waypointFilesSaveAsSaveOpenAndDelete() {
		keep("5,5,A", "-5,-5,B");
		File dir = new File(Environment.getExternalStorageDirectory(), "bsb_root/waypoints");
		write(new File(dir, "b.gpx"), "1,1,x");
		write(new File(dir, "Anchorages.gpx"), "5,5,same", "7,7,C");
		// notes.txt is not a .gpx file and must not show in the file list.
		write(new File(dir, "notes.txt"), "1,1,x");
		MarineNavigator a = App.launch().get();
		WayPointsView view = MarineNavigator.getWayPointsView();
		// A set read only from ~waypoints has no file name yet, so "Save" is hidden.
		assertFalse(option(a, R.id.save_waypoints).isVisible());

		// Save as (dialog 7): bsb_root/waypoints/<name>.gpx; then "Save waypoints" shows.
		showing(a, 7);
		a.onOptionsItemSelected(option(a, R.id.save_as_waypoints));
		AlertDialog named = dialog();
		((EditText) named.findViewById(0)).setText("harbour");
		press(named, AlertDialog.BUTTON_POSITIVE);
		File harbour = new File(dir, "harbour.gpx");
		assertEquals(2, readWpts(harbour).size());
		assertTrue(option(a, R.id.save_waypoints).isVisible());
		// Deleting the file and then choosing "Save" proves that "Save" writes harbour.gpx again
		// under the name just chosen.
		assertTrue(harbour.delete());
		a.onOptionsItemSelected(option(a, R.id.save_waypoints));
		assertEquals(2, readWpts(harbour).size());

		// Open: the .gpx files in name order; delete one from its context menu.
		a.onOptionsItemSelected(option(a, R.id.open_waypoints));
		WayPointsFileList files = open(a, WayPointsFileList.class, 6);
		// Sorted by name: "Anchorages.gpx" comes before "b.gpx" and "harbour.gpx", and notes.txt
		// is left out.
		assertEquals("Anchorages.gpx", rowText(files, 0, R.id.way_points_filename));
		assertEquals("b.gpx", rowText(files, 1, R.id.way_points_filename));
		assertEquals("harbour.gpx", rowText(files, 2, R.id.way_points_filename));
		// Row 1 is "b.gpx"; deleting it from the context menu removes the file and its row.
		rowContextItem(files, 1, R.id.delete_way_points_file);
		assertFalse(new File(dir, "b.gpx").exists());
		assertEquals(2, files.getListAdapter().getCount());

		// Pick: the set takes the file's name, and "Save waypoints" writes that file.
		tapRow(files, 0);
		finish(a, files, 6);
		a.onOptionsItemSelected(option(a, R.id.save_waypoints));
		// Three points are written, more than the two of the set or of the picked file alone.
		assertEquals(3, readWpts(new File(dir, "Anchorages.gpx")).size());
		a = App.launch().get();
		// After a relaunch the set keeps the picked file's name, without ".gpx".
		assertEquals("Anchorages", MarineNavigator.getWayPointsView().getFileName());
	}

	@Test
	public void editWayPointFormatsHemispheresAndLimits() {
		App.launch();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditWayPoint.class)
				.putExtra("Latitude", 54.5125).putExtra("Longitude", -10.25);
		EditWayPoint edit = Robolectric.buildActivity(EditWayPoint.class, intent).setup().get();
		// Decimal format to five places by default.
		assertEquals("54.51250", text(edit, R.id.lat_degrees));
		// A negative longitude shows as W, with positive degrees.
		assertEquals("W", text(edit, R.id.lon_hemi));
		edit.findViewById(R.id.format_dms).performClick();
		// 0.5125° is 30.75′, that is 30′ 45″.
		assertEquals("54 30 45", text(edit, R.id.lat_degrees) + " " + text(edit, R.id.lat_minutes) + " "
				+ text(edit, R.id.lat_seconds));
		edit.findViewById(R.id.format_dmm).performClick();
		// Degrees take three digits and minutes three decimals: 10.25° gives "010 15.000", and the
		// seconds field is hidden.
		assertEquals("010 15.000", text(edit, R.id.lon_degrees) + " " + text(edit, R.id.lon_minutes));
		assertEquals(View.GONE, edit.findViewById(R.id.lon_seconds).getVisibility());
		type(edit, R.id.lat_degrees, "95"); // past 90: clamped as the degree field's watcher does
		assertEquals("89", text(edit, R.id.lat_degrees));
		click(edit, "OK");
		// The minutes field still holds 30.750, so the clamped 89° gives 89 + 30.75/60 = 89.5125.
		assertEquals(89 + 30.75 / 60, shadowOf(edit).getResultIntent().getDoubleExtra("Latitude", 0), 1e-9);
		assertEquals(-10.25, shadowOf(edit).getResultIntent().getDoubleExtra("Longitude", 0), 1e-9);

		// The format chosen last and, at exactly 0, the hemisphere chosen last are kept.
		edit = Robolectric.buildActivity(EditWayPoint.class, new Intent(intent).putExtra("Latitude", 0.0)).setup().get();
		// The degrees-and-minutes format chosen last is still used in a new activity.
		assertEquals(View.VISIBLE, edit.findViewById(R.id.lat_minutes).getVisibility());
		assertEquals("N", text(edit, R.id.lat_hemi));
		// At exactly 0 the hemisphere is N first; one click sets S, and the next activity at 0
		// shows S.
		edit.findViewById(R.id.lat_hemi).performClick();
		edit = Robolectric.buildActivity(EditWayPoint.class, new Intent(intent).putExtra("Latitude", 0.0)).setup().get();
		assertEquals("S", text(edit, R.id.lat_hemi));
		// A field that does not parse cancels.
		type(edit, R.id.lat_minutes, "");
		click(edit, "OK");
		// An empty minutes field does not parse, so OK returns RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
	}
}
