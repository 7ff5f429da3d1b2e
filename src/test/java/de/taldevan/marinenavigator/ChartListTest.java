/*
 * Tests the chart list, chart sets, and the moves of charts out of older storage layouts, with a
 * fresh MarineNavigator launched before each test. importChart imports a 500x700 KAP from bsb_root
 * into the Default set, openChartList opens ChartList from the earth button, and contextItem picks
 * long-press menu entries. Results between activities are delivered by hand with receiveResult.
 * Background work is awaited with ChartFiles.waitFor, on the static loaded-chart map or on files
 * appearing.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartListTest {

	/**
	 * Set in start. main is replaced whenever a test relaunches, so the helpers act on the latest
	 * instance.
	 */
	private SharedPreferences prefs;
	private MarineNavigator main;
	private File root;

	@Before
	public void start() {
		// Preferences come from the application, so they outlive relaunches. root is read after
		// the launch, once bsb_root holds a value.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		main = App.launch().get();
		root = new File(prefs.getString("bsb_root", null));
	}

	/**
	 * The chart spans 0.2 degrees south and 0.4 east of the given corner. ("Near", 54.0, 10.0)
	 * covers 54.0..53.8 N by 10.0..10.4 E, and the chart last imported is the one shown.
	 */
	private void importChart(String name, double north, double west) throws Exception {
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, name + ".KAP"), name, 500, 700, north, west, north - 0.2, west + 0.4, ""));
	}

	private File charts() {
		return new File(main.getExternalFilesDir(null), "charts");
	}

	/** The chart list as the earth button opens it. */
	private ChartList openChartList() {
		// The earth button must start ChartList. The list is built from that very intent and idled
		// so its rows are loaded.
		main.findViewById(R.id.earth).performClick();
		Intent request = shadowOf(main).getNextStartedActivity();
		assertEquals(ChartList.class.getName(), request.getComponent().getClassName());
		ChartList list = Robolectric.buildActivity(ChartList.class, request).setup().get();
		App.idle();
		return list;
	}

	/**
	 * Collects each row's filename text in adapter order; the base chart reads Navigator Base
	 * Chart.
	 */
	private static List<String> rows(ListView view) {
		List<String> rows = new ArrayList<>();
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			rows.add(((TextView) adapter.getView(i, null, view).findViewById(R.id.chart_filename)).getText().toString());
		return rows;
	}

	/** Long-presses a row and picks the item with this title from the context menu dialog. */
	private static void contextItem(ListView view, int position, String title) {
		// populateItems lays out the rows so getChildAt works, with the child index being the
		// position less the first visible one. The long click opens an AlertDialog whose items are
		// MenuItems, matched by title.
		shadowOf(view).populateItems();
		view.getChildAt(position - view.getFirstVisiblePosition()).performLongClick();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView items = menu.getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (((MenuItem) items.getAdapter().getItem(i)).getTitle().toString().equals(title)) {
				items.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no item " + title);
	}

	@Test
	public void chartListShowsChartsInViewOrAllByDistanceAndATapShowsTheChart() throws Exception {
		// With nothing imported, one of the two hints is visible and only the base chart is
		// listed.
		ChartList empty = openChartList();
		assertTrue(empty.findViewById(R.id.showHintEmptyChartListOverflowButton).getVisibility() == View.VISIBLE
				|| empty.findViewById(R.id.showHintEmptyChartListMenuKey).getVisibility() == View.VISIBLE);
		assertEquals(List.of("Navigator Base Chart"), rows((ListView) empty.findViewById(R.id.list)));
		empty.finish();

		importChart("Far", 54.0, 20.0);
		importChart("Near", 54.0, 10.0);   // shown, so the view centre lies on it
		ChartList list = openChartList();
		ListView view = (ListView) list.findViewById(R.id.list);
		assertEquals(View.GONE, list.findViewById(R.id.showHintEmptyChartListOverflowButton).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.showHintEmptyChartListMenuKey).getVisibility());
		assertEquals(List.of("Near.mnx", "Navigator Base Chart"), rows(view));   // short list: in view
		list.findViewById(R.id.radio_all_charts).performClick();
		assertEquals("ALL_CHARTS", prefs.getString("ListMode", null));
		// ALL_CHARTS lists every chart by distance from the view centre, which lies on Near. Near
		// thus precedes Far, 10 degrees of longitude further east, and the base chart comes last.
		assertEquals(List.of("Near.mnx", "Far.mnx", "Navigator Base Chart"), rows(view));
		assertEquals(0, new ChartDistanceComparator().compare(new Chart(), new Chart()));   // both invalid: equal

		// Row 1 is Far. The tap finishes the list with chart_name Far.mnx; once main gets that
		// result it shows Far in switch mode MANUAL.
		view.performItemClick(null, 1, 1);
		assertTrue(list.isFinishing());
		assertEquals("Far.mnx", shadowOf(list).getResultIntent().getStringExtra("chart_name"));
		shadowOf(main).receiveResult(new Intent(main, ChartList.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		assertEquals("Far", MarineNavigator.getChartView().getChart().name);
		assertEquals(ChartView.SwitchMode.MANUAL, MarineNavigator.getChartView().getSwitchMode());
	}

	@Test
	public void contextMenuDeletesAChartOrMovesItToAnotherSet() throws Exception {
		importChart("One", 54.0, 10.0);
		importChart("Two", 54.0, 10.1);
		// An empty Other folder already counts as a chart set, so the context menu offers Move to
		// Other.
		new File(charts(), "Other").mkdirs();
		ChartList list = openChartList();
		list.findViewById(R.id.radio_all_charts).performClick();
		ListView view = (ListView) list.findViewById(R.id.list);
		List<String> rows = rows(view);

		// Moving takes both MNX and tile folder. The chart leaves the loaded charts, which hold
		// only the current Default set.
		contextItem(view, rows.indexOf("One.mnx"), "Move to Other");
		assertTrue(new File(charts(), "Other/One.mnx").isFile());
		assertTrue(new File(charts(), "Other/One/1").isFile());
		assertFalse(new File(charts(), "Default/One.mnx").exists());
		assertFalse(MarineNavigator.getCharts().containsKey("One.mnx"));

		// Rows are read again because the move shifted the positions.
		rows = rows(view);
		// Delete removes the MNX and its tiles, leaving only the base chart listed.
		contextItem(view, rows.indexOf("Two.mnx"), "Delete chart");
		assertFalse(new File(charts(), "Default/Two.mnx").exists());
		assertFalse(new File(charts(), "Default/Two").exists());
		assertEquals(List.of("Navigator Base Chart"), rows(view));
	}

	@Test
	public void chartSetsAreCreatedCountedPickedAndDeleted() throws Exception {
		importChart("One", 54.0, 10.0);
		new File(charts(), "Coast").mkdirs();
		ChartList list = openChartList();
		// An ACTION_UP touch on the chart list opens ChartSetChooser for a result.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Intent request = shadowOf(list).getNextStartedActivity();
		ChartSetChooser chooser = Robolectric.buildActivity(ChartSetChooser.class, request).setup().get();
		// Create chart set shows a dialog whose EditText has id 0; its positive button makes the
		// Harbour folder.
		chooser.onOptionsItemSelected(ChartFiles.menuItem(chooser, R.menu.basic_menu, R.id.create_chartset));
		AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) create.findViewById(0)).setText("Harbour");
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue(new File(charts(), "Harbour").isDirectory());
		chooser.onWindowFocusChanged(true);
		ListView sets = chooser.getListView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < sets.getAdapter().getCount(); i++) {
			View row = sets.getAdapter().getView(i, null, sets);
			names.add(((TextView) row.findViewById(R.id.folder_filename)).getText() + " "
					+ ((TextView) row.findViewById(R.id.folder_data)).getText());
		}
		// Sets appear in name order with their MNX count, using the singular for one chart.
		assertEquals(List.of("Coast 0 charts", "Default 1 chart", "Harbour 0 charts"), names);

		// Deleting Coast at position 0 removes its folder, and Default and Harbour then sit at 0
		// and 1.
		contextItem(sets, 0, "Delete chart set");
		assertFalse(new File(charts(), "Coast").exists());

		// pick Harbour, then Default again: the loaded charts and the list follow the set
		sets.performItemClick(null, 1, 1);
		// The result switches the loaded charts. The test waits until One.mnx is unloaded; then
		// the ChartSetName preference, the title and the rows show Harbour.
		shadowOf(list).receiveResult(request, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		ChartFiles.waitFor(() -> !MarineNavigator.getCharts().containsKey("One.mnx"));
		App.idle();
		assertEquals("Harbour", prefs.getString("ChartSetName", null));
		assertEquals("Harbour", list.getTitle().toString());
		assertEquals(List.of("Navigator Base Chart"), rows((ListView) list.findViewById(R.id.list)));

		// A result carrying ChartSetName Default, given by hand, switches back, and One.mnx is
		// loaded again.
		Intent again = new Intent(list, ChartSetChooser.class);
		list.startActivityForResult(again, 2);
		shadowOf(list).receiveResult(again, Activity.RESULT_OK, new Intent().putExtra("ChartSetName", "Default"));
		ChartFiles.waitFor(() -> MarineNavigator.getCharts().containsKey("One.mnx"));
		App.idle();
		assertTrue(rows((ListView) list.findViewById(R.id.list)).contains("One.mnx"));
	}

	@Test
	public void firstStartTakesOverTheLiteVersionsChartsWithCopyOrMove() throws Exception {
		importChart("Lite", 54.0, 10.0);
		// externalChartsDir is a static MarineNavigator field read by reflection. The imported
		// Lite chart is moved there for the takeover dialog to find.
		File lite = org.robolectric.util.ReflectionHelpers.getStaticField(MarineNavigator.class, "externalChartsDir");
		lite.mkdirs();
		assertTrue(new File(charts(), "Default/Lite.mnx").renameTo(new File(lite, "Lite.mnx")));
		assertTrue(new File(charts(), "Default/Lite").renameTo(new File(lite, "Lite")));
		// Copy (POSITIVE) runs before Move (NEUTRAL): copying leaves the source in place, so the
		// second round still has a chart to move. The last assert checks exactly that difference.
		for (int button : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL }) {
			// Wiping the files folder and the preferences makes each launch a first start, which
			// offers the takeover.
			ActivityHelper.deleteRecursive(main.getExternalFilesDir(null));   // a fresh install
			prefs.edit().clear().commit();
			main = App.launch().get();
			AlertDialog takeOver = null;   // dialog 11
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("Lite found"))
					takeOver = (AlertDialog) d;
			takeOver.getButton(button).performClick();   // Copy, then Move
			ChartFiles.waitFor(() -> MarineNavigator.getCharts().containsKey("Lite.mnx"));
			assertTrue(new File(charts(), "Default/Lite/8").isFile());
			assertEquals(button == DialogInterface.BUTTON_POSITIVE, new File(lite, "Lite.mnx").isFile());
		}
	}

	@Test
	public void chartsMoveIntoTheChartSetsAtStartAndFromMnxRoot() throws Exception {
		importChart("Old", 54.0, 10.0);
		importChart("Legacy", 54.0, 11.0);
		File files = main.getExternalFilesDir(null);
		// the layout before chart sets: MNX files in the files folder itself
		assertTrue(new File(charts(), "Default/Old.mnx").renameTo(new File(files, "Old.mnx")));
		assertTrue(new File(charts(), "Default/Old").renameTo(new File(files, "Old")));
		// Legacy moves to MNX_ROOT/Harbour on shared storage. The charts folder is then deleted,
		// so both charts must be brought back by the app.
		File mnxRoot = new File(Environment.getExternalStorageDirectory(), "MNX_ROOT");
		new File(mnxRoot, "Harbour").mkdirs();
		assertTrue(new File(charts(), "Default/Legacy.mnx").renameTo(new File(mnxRoot, "Harbour/Legacy.mnx")));
		assertTrue(new File(charts(), "Default/Legacy").renameTo(new File(mnxRoot, "Harbour/Legacy")));
		ActivityHelper.deleteRecursive(charts());

		// The launch moves the single MNX from the files folder into Default behind a progress
		// dialog counting files.
		main = App.launch().get();
		ProgressDialog moving = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog && "Moving charts. Please wait...".equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage())))
				moving = (ProgressDialog) d;
		assertEquals(1, moving.getMax());   // one MNX file to move
		ChartFiles.waitFor(() -> MarineNavigator.getCharts().containsKey("Old.mnx"));
		assertTrue(new File(charts(), "Default/Old.mnx").isFile());
		assertTrue(new File(charts(), "Default/Old/8").isFile());

		AlertDialog migrateNow = null;   // dialog 13, shown at the start
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getMessage()).contains("MNX_ROOT"))
				migrateNow = (AlertDialog) d;
		// Its positive button migrates MNX_ROOT/Harbour into a set of the same name.
		migrateNow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChartFiles.waitFor(() -> new File(charts(), "Harbour/Legacy/8").isFile());
		assertEquals("Legacy", Chart.readHeader(new File(charts(), "Harbour/Legacy.mnx")).name);

		// later, from the chart list's menu
		new File(mnxRoot, "Bay").mkdirs();
		// Harbour still holds Legacy after the first migration, so this copy leaves two charts in
		// MNX_ROOT, the count the migrate screen reports.
		ActivityHelper.copyRecursive(new File(mnxRoot, "Harbour"), new File(mnxRoot, "Bay"));
		ChartList list = openChartList();
		// The migrate menu item starts MigrateChartSetsActivity, which migrates once set up. Its
		// text is the first child of the content view.
		list.onOptionsItemSelected(ChartFiles.menuItem(list, R.menu.basic_menu, R.id.migrate_chart));
		MigrateChartSetsActivity migrate = Robolectric.buildActivity(MigrateChartSetsActivity.class,
				shadowOf(list).getNextStartedActivity()).setup().get();
		ChartFiles.waitFor(() -> new File(charts(), "Bay/Legacy/8").isFile());
		String text = ((TextView) ((android.view.ViewGroup) migrate.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
		assertTrue(text, text.startsWith("Migrating 2 charts from "));
		assertTrue(new File(charts(), "Bay/Legacy.mnx").isFile());
	}

	@Test
	public void migrateAskedAtTheStartStillMigratesAfterTheScreenTurns() throws Exception {
		importChart("Legacy", 54.0, 11.0);
		File mnxRoot = new File(Environment.getExternalStorageDirectory(), "MNX_ROOT");
		new File(mnxRoot, "Harbour").mkdirs();
		assertTrue(new File(charts(), "Default/Legacy.mnx").renameTo(new File(mnxRoot, "Harbour/Legacy.mnx")));
		assertTrue(new File(charts(), "Default/Legacy").renameTo(new File(mnxRoot, "Harbour/Legacy")));
		ActivityHelper.deleteRecursive(charts());

		org.robolectric.android.controller.ActivityController<MarineNavigator> controller = App.launch();
		controller.recreate();   // the screen turns while dialog 13 is shown
		App.idle();
		// Android builds the dialog anew in the new instance (Robolectric's managed dialogs do not)
		AlertDialog migrateNow = TrackLoggingTest.show(controller.get(), 13);
		// The positive button on the rebuilt dialog must still migrate Harbour, though the
		// instance that asked is gone.
		migrateNow.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ChartFiles.waitFor(() -> new File(charts(), "Harbour/Legacy/8").isFile());
		assertEquals("Legacy", Chart.readHeader(new File(charts(), "Harbour/Legacy.mnx")).name);
	}
}
