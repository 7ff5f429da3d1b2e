/*
 * Drives chart import end to end under Robolectric. Each test launches MarineNavigator, writes KAP
 * or ZIP files with ChartFiles, imports them through ImportList or a faked ImportList result, and
 * waits until importTask is null. It then checks the files under the external charts folder and
 * the loaded charts. Single files land in the Default set, while archive entries land in a set
 * named after the archive or after their own folder. The loaded-chart map and the chart view are
 * static, so one test clears the map as a new process would start.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartImportTest {


	/**
	 * The folder ImportList scans, read from the bsb_root preference the launched app holds.
	 * PathChooser's choice is stored there too.
	 */
	private static File bsbRoot(Activity a) {
		return new File(PreferenceManager.getDefaultSharedPreferences(a).getString("bsb_root", null));
	}

	/**
	 * Imported charts live here, one subfolder per chart set, each holding name.mnx beside a name
	 * folder of tile files.
	 */
	private static File charts(Activity a) {
		return new File(a.getExternalFilesDir(null), "charts");
	}

	@Test
	public void menuImportListTapImportsAndShowsTheChart() throws Exception {
		MarineNavigator main = App.launch().get();
		File kap = ChartFiles.kap(new File(bsbRoot(main), "Bay.KAP"), "Test Bay", 500, 700, 54.0, 10.0, 53.8, 10.4, "");
		// Alpha lies outside bsb_root, in the storage Download folder, yet is expected as a row.
		// pack.zip holds a copy of Bay.
		File download = new File(Environment.getExternalStorageDirectory(), "Download");
		download.mkdirs();
		ChartFiles.kap(new File(download, "Alpha.KAP"), "Alpha", 100, 100, 54.0, 10.0, 53.9, 10.1, "");
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("Bay.KAP", Files.readAllBytes(kap.toPath()));
		ChartFiles.zip(new File(bsbRoot(main), "pack.zip"), entries);

		// The menu item starts ImportList for a result. Its intent is kept so the result can later
		// be delivered under the same request.
		main.onOptionsItemSelected(ChartFiles.menuItem(main, R.menu.menu, R.id.import_chart));
		Intent request = shadowOf(main).getNextStartedActivity();
		ImportList list = Robolectric.buildActivity(ImportList.class, request).setup().get();
		App.idle();
		ListAdapter rows = list.getListAdapter();
		// Rows are expected as archive, Download chart, then bsb_root chart. Each row text is
		// filename | name | data, where data shows the KNP scale and the pixel size.
		assertEquals(3, rows.getCount());
		String[] texts = new String[3];
		for (int i = 0; i < 3; i++) {
			View row = rows.getView(i, null, list.getListView());
			texts[i] = ((TextView) row.findViewById(R.id.chart_filename)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.chart_name)).getText() + " | "
					+ ((TextView) row.findViewById(R.id.chart_data)).getText();
		}
		assertTrue(texts[0], texts[0].startsWith("pack.zip") && texts[0].endsWith("Archive with 1 chart"));
		assertTrue(texts[1], texts[1].startsWith("Alpha.KAP") && texts[1].endsWith("Alpha | 1:50000 (100x100)"));
		assertTrue(texts[2], texts[2].endsWith("Test Bay | 1:50000 (500x700)"));

		// Position 2 is Bay.KAP. The click finishes ImportList, whose result is handed back to
		// main by hand.
		list.getListView().performItemClick(null, 2, 2);
		assertTrue(list.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		// The import runs behind a ProgressDialog, still showing because the looper has not run
		// yet.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		ChartFiles.waitFor(() -> ChartFiles.importTask(main) == null);

		// A single file goes to the Default set, with tile levels 1, 2, 4 and 8 in a folder named
		// after the chart.
		File mnx = new File(charts(main), "Default/Bay.mnx");
		assertTrue(mnx.isFile());
		for (String level : new String[] { "1", "2", "4", "8" })
			assertTrue(level, new File(charts(main), "Default/Bay/" + level).isFile());
		// After import the new chart is shown, and the loaded charts are keyed by MNX file name.
		assertEquals("Test Bay", MarineNavigator.getChartView().getChart().name);
		assertEquals(mnx, MarineNavigator.getCharts().get("Bay.mnx").mnxFile);
	}

	@Test
	public void archiveImportsKapAndPreTiledEntriesWithSkipOneAndCancel() throws Exception {
		MarineNavigator main = App.launch().get();
		// the pre-tiled entry is a chart this app has imported before
		ChartFiles.importFile(main, ChartFiles.kap(new File(bsbRoot(main), "Pre.KAP"), "Pre", 200, 300, 54.0, 10.0, 53.9, 10.1, ""));
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// Big is the first entry, so it is the chart in progress when the dialog button is
		// pressed. sub/Small.KAP checks whether an inner folder is kept.
		entries.put("Big.KAP", Files.readAllBytes(ChartFiles.kap(new File(main.getCacheDir(), "b"), "Big", 2400, 3200, 55, 9, 53, 12, "").toPath()));
		entries.put("sub/Small.KAP", Files.readAllBytes(ChartFiles.kap(new File(main.getCacheDir(), "s"), "Small", 300, 200, 54, 10, 53.9, 10.2, "").toPath()));
		// Pre's MNX and tiles from the earlier import are packed under Harbour/, making a
		// pre-tiled entry.
		entries.put("Harbour/Pre.mnx", Files.readAllBytes(new File(charts(main), "Default/Pre.mnx").toPath()));
		for (String level : new String[] { "1", "2", "4", "8" })
			entries.put("Harbour/Pre/" + level, Files.readAllBytes(new File(charts(main), "Default/Pre/" + level).toPath()));
		File zip = ChartFiles.zip(new File(bsbRoot(main), "Pack.zip"), entries);

		// NEGATIVE is Skip One and drops only Big. The title counts three charts, Big, Small and
		// Pre, since tile entries are not counted.
		importAndPress(main, zip, DialogInterface.BUTTON_NEGATIVE);   // Skip One: Big
		assertEquals("Importing chart 1 of 3", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getTitle());
		ChartFiles.waitFor(() -> ChartFiles.importTask(main) == null);
		assertFalse(new File(charts(main), "Pack/Big.mnx").exists());
		assertFalse(new File(charts(main), "Pack/Big").exists());
		// Small lands in Pack, named after the archive rather than sub, while Pre keeps its
		// Harbour folder with every tile level.
		assertTrue(new File(charts(main), "Pack/Small/8").isFile());
		assertEquals("Small", Chart.readHeader(new File(charts(main), "Pack/Small.mnx")).name);
		Chart pre = Chart.readHeader(new File(charts(main), "Harbour/Pre.mnx"));
		assertEquals("Pre", pre.name);
		for (String level : new String[] { "1", "2", "4", "8" })
			assertTrue(level, new File(charts(main), "Harbour/Pre/" + level).isFile());

		// Without this delete the second run could not show that Cancel also stops the entries
		// after Big, because Pre.mnx would already exist.
		new File(charts(main), "Harbour/Pre.mnx").delete();
		importAndPress(main, zip, DialogInterface.BUTTON_POSITIVE);   // Cancel: Big and the rest
		ChartFiles.waitFor(() -> ChartFiles.importTask(main) == null);
		assertFalse(new File(charts(main), "Pack/Big.mnx").exists());
		assertFalse(new File(charts(main), "Harbour/Pre.mnx").exists());
	}

	/**
	 * Like ChartFiles.importFile but without waiting, so the button is pressed on the just-opened
	 * dialog before the main looper runs any import step.
	 */
	private static void importAndPress(MarineNavigator main, File file, int button) {
		Intent request = new Intent(main, ImportList.class);
		main.startActivityForResult(request, 1);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("file_to_import", file.getPath()));
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
	}

	@Test
	public void importedChartIsBackAfterARestartThroughItsMnxAndTheCache() throws Exception {
		org.robolectric.android.controller.ActivityController<MarineNavigator> run = App.launch();
		MarineNavigator main = run.get();
		// After destroy the Default set holds a cash file, read here with ChartReader the way
		// ChartLoadTask reads it.
		ChartFiles.importFile(main, ChartFiles.kap(new File(bsbRoot(main), "Bay.KAP"), "Test Bay", 500, 700, 54.0, 10.0, 53.8, 10.4, ""));
		run.pause().stop().destroy();
		File cache = new File(charts(main), "Default/cash");
		assertEquals("Test Bay", ChartFiles.readCharts(cache).get("Bay.mnx").name);

		MarineNavigator.getCharts().clear();   // a new process
		main = App.launch().get();
		// The relaunch shows the last chart again and reloads Bay.mnx without a new import.
		assertEquals("Test Bay", MarineNavigator.getChartView().getChart().name);
		assertTrue(MarineNavigator.getCharts().containsKey("Bay.mnx"));
		assertFalse(cache.exists());   // read once, then deleted
	}

	@Test
	public void filesThatAreNoChartsEndInAMessage() throws Exception {
		MarineNavigator main = App.launch().get();
		File junk = new File(bsbRoot(main), "Junk.KAP");
		Files.write(junk.toPath(), "no chart at all".getBytes());
		// Text without a KAP header ends in a toast naming the file, writes no MNX and leaves the
		// world base chart shown.
		ChartFiles.importFile(main, junk);
		assertEquals("Unable to import chart: Junk.KAP", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(charts(main), "Default/Junk.mnx").exists());
		assertEquals("world", MarineNavigator.getChartView().getChart().name);

		// in an archive the next entry follows
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("junk.kap", "no chart".getBytes());
		entries.put("Good.KAP", Files.readAllBytes(ChartFiles.kap(new File(main.getCacheDir(), "g"), "Good", 100, 100, 54, 10, 53.9, 10.1, "").toPath()));
		ChartFiles.importFile(main, ChartFiles.zip(new File(bsbRoot(main), "Mixed.zip"), entries));
		// Good gets its MNX in Mixed, named after the archive, while the junk entry leaves
		// nothing.
		assertTrue(new File(charts(main), "Mixed/Good.mnx").isFile());
		assertFalse(new File(charts(main), "Mixed/junk.mnx").exists());
	}

	@Test
	public void downloadButtonsOpenTheSitesAndPathChooserSetsBsbRoot() throws Exception {
		MarineNavigator main = App.launch().get();
		main.onOptionsItemSelected(ChartFiles.menuItem(main, R.menu.menu, R.id.import_chart));
		ImportList list = Robolectric.buildActivity(ImportList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		App.idle();
		// The six buttons map in order onto chart_download_sites; each click starts ACTION_VIEW
		// with that site as its data.
		int[] buttons = { R.id.b1, R.id.b2, R.id.b3, R.id.b4, R.id.b5, R.id.b6 };
		String[] sites = list.getResources().getStringArray(R.array.chart_download_sites);
		for (int i = 0; i < 6; i++) {
			list.findViewById(buttons[i]).performClick();
			Intent view = shadowOf(list).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			assertEquals(sites[i], view.getDataString());
		}

		File folder = new File(Environment.getExternalStorageDirectory(), "mycharts");
		folder.mkdirs();
		ChartFiles.kap(new File(folder, "Mine.KAP"), "Mine", 100, 100, 54, 10, 53.9, 10.1, "");
		// An ACTION_UP touch on the list opens PathChooser, passing the current bsb_root in the
		// Path extra.
		list.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
		Intent choose = shadowOf(list).getNextStartedActivity();
		assertEquals(bsbRoot(main).getPath(), choose.getStringExtra("Path"));
		PathChooser chooser = Robolectric.buildActivity(PathChooser.class, choose).setup().get();
		ListAdapter dirs = chooser.getListAdapter();
		// The .. row goes up one level. The adapter is searched again after that click, when it
		// lists the parent, which must hold mycharts.
		int up = -1;
		for (int i = 0; i < dirs.getCount(); i++)
			if (((File) dirs.getItem(i)).getName().equals(".."))
				up = i;
		chooser.getListView().performItemClick(null, up, up);
		int mine = -1;
		for (int i = 0; i < dirs.getCount(); i++)
			if (((File) dirs.getItem(i)).getName().equals("mycharts"))
				mine = i;
		chooser.getListView().performItemClick(null, mine, mine);
		// set_path finishes the chooser with the picked folder. Delivered to ImportList, it
		// becomes bsb_root, retitles the list and rescans, which finds only Mine.KAP.
		chooser.findViewById(R.id.set_path).performClick();
		assertTrue(chooser.isFinishing());
		shadowOf(list).receiveResult(choose, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
		App.idle();
		assertEquals(folder.getPath(), bsbRoot(main).getPath());
		assertEquals("Charts: " + folder.getPath(), list.getTitle().toString());
		assertEquals(1, list.getListAdapter().getCount());
	}

	@Test
	public void downloadFolderChartsAreListedOnceAndANewArchiveIsReadAndClosed() throws Exception {
		MarineNavigator main = App.launch().get();
		File storage = Environment.getExternalStorageDirectory();
		File download = new File(storage, "Download");
		download.mkdirs();
		ChartFiles.kap(new File(download, "Alpha.KAP"), "Alpha", 100, 100, 54.0, 10.0, 53.9, 10.1, "");
		Map<String, byte[]> entries = new LinkedHashMap<>();
		entries.put("Beta.KAP", Files.readAllBytes(ChartFiles.kap(new File(main.getCacheDir(), "b"), "Beta", 100, 100, 54, 10, 53.9, 10.1, "").toPath()));
		// Gamma.zip lies in the storage root, above the Download folder that holds Alpha.KAP.
		File listed = ChartFiles.zip(new File(storage, "Gamma.zip"), entries);
		// bsb_root as it is by default: the storage root, which holds the Download folder
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("bsb_root", storage.getPath()).commit();
		ImportList list = Robolectric.buildActivity(ImportList.class, new Intent(main, ImportList.class)).setup().get();
		App.idle();
		// Download lies inside this bsb_root and is also listed on its own, yet Alpha must appear
		// once.
		assertEquals(1, rowsStartingWith(list, "Alpha.KAP"));
		// the scan's zip filter and the list both open the archive, and both close it again
		assertEquals(1, rowsStartingWith(list, "Gamma.zip"));
		// Zero descriptors in /proc/self/fd point at Gamma.zip after the scan.
		assertEquals(0, ChartFiles.openFiles(listed));

		// an archive that arrives in the watched downloads folder is added to the list
		File zip = ChartFiles.zip(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Beta.zip"), entries);
		// The private FileObserver is fetched by reflection and sent a CLOSE_WRITE for Beta.zip by
		// hand. Two seconds of main-looper time then let any queued or delayed handling run.
		java.lang.reflect.Field observer = ImportList.class.getDeclaredField("observer");
		observer.setAccessible(true);
		((android.os.FileObserver) observer.get(list)).onEvent(android.os.FileObserver.CLOSE_WRITE, zip.getName());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(0, ChartFiles.openFiles(zip));
		assertEquals(1, rowsStartingWith(list, "Beta.zip"));
	}

	/**
	 * Builds a fresh row view per position, so the count covers every row whatever is on screen.
	 */
	private static int rowsStartingWith(ImportList list, String text) {
		ListAdapter rows = list.getListAdapter();
		int n = 0;
		for (int i = 0; i < rows.getCount(); i++) {
			View row = rows.getView(i, null, list.getListView());
			if (((TextView) row.findViewById(R.id.chart_filename)).getText().toString().startsWith(text))
				n++;
		}
		return n;
	}
}
