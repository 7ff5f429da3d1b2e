/*
 * Robolectric tests with native graphics that import generated KAP charts and check the chart view
 * both by its state and by the colours it actually draws. Each test launches the app afresh
 * through App.launch with animation off, imports its charts into the bsb_root folder, and waits
 * for tile loading before every drawing so no half-loaded frame is measured. The tests cover tile
 * levels with fallback tiles, zoom-driven chart switching, orientation and scroll modes, labels
 * and outlines, encrypted chart sets, and a loader that outlives its chart.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import de.taldevan.marinenavigator2.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntPredicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartDisplayTest {

	private SharedPreferences prefs;
	private MarineNavigator main;
	private ChartView view;
	private File root;

	@Before
	public void start() {
		// Preferences are written before the launch, so the new activity reads them from its first
		// onCreate.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("animation", false).commit();   // no animated scrolling or turning
		main = App.launch().get();
		view = MarineNavigator.getChartView();
		// Relies on bsb_root being set once the launch is done; a null value would make new File
		// throw NullPointerException.
		root = new File(prefs.getString("bsb_root", null));
	}

	private Chart importChart(String name, double north, double west, double south, double east, String projection)
			throws Exception {
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, name + ".KAP"), name, 500, 700, north, west, south, east, projection, ""));
		// The import runs in the background, so the chart is looked up only after its tiles are
		// loaded. The lookup key is the name plus .mnx.
		ChartFiles.waitFor(ChartFiles::tilesLoaded);
		return MarineNavigator.getCharts().get(name + ".mnx");
	}

	private Bitmap draw() {
		ChartFiles.waitFor(ChartFiles::tilesLoaded);
		return App.draw(view);
	}

	/** The drawn colour of a chart pixel. */
	private int colourAt(float x, float y) {
		// Converts a chart pixel to its screen position under the current view, then truncates to
		// whole pixels before reading the colour.
		DefaultFloatPoint p = view.toScreen(new ScreenPoint(x, y));
		return draw().getPixel((int) p.x, (int) p.y);
	}

	@Test
	public void tilesShowAtEveryZoomLevelWithHalfResolutionTilesInPlaceOfMissingOnes() throws Exception {
		Chart bay = importChart("Bay", 54.0, 10.0, 53.8, 10.4, "MERCATOR");
		assertEquals(1f, view.getZoom(), 0);
		assertEquals(ChartFiles.BLUE, colourAt(200, 350));
		assertEquals(ChartFiles.YELLOW, colourAt(300, 350));
		// Each minus click halves the zoom from 1 down to 0.125 while the chart stays Bay. The
		// colours at the two chart pixels must hold at every level.
		for (float zoom : new float[] { 0.5f, 0.25f, 0.125f }) {
			main.findViewById(R.id.lupe_minus).performClick();
			assertEquals(zoom, view.getZoom(), 0);
			assertEquals("Bay", view.getChart().name);
			assertEquals(ChartFiles.BLUE, colourAt(100, 350));
			assertEquals(ChartFiles.YELLOW, colourAt(400, 350));
		}
		// Only writes a screenshot for viewing; nothing is asserted on it.
		App.drawToPng(main.getWindow().getDecorView(), "chart-screen.png");

		// without its full tile, a place shows the quarter of the half-resolution tile
		File level1 = new File(bay.rasterDir, "1");
		// Every entry of the level 1 archive except 480-0 is copied, and the archive is rewritten
		// without it.
		Map<String, byte[]> tiles = new LinkedHashMap<>();
		try (ZipFile zip = new ZipFile(level1)) {
			for (ZipEntry e : Collections.list(zip.entries()))
				if (!e.getName().equals("480-0"))
					tiles.put(e.getName(), zip.getInputStream(e).readAllBytes());
		}
		ChartFiles.zip(level1, tiles);
		// Switching away and back makes the view load Bay's tiles again, now from the rewritten
		// archive.
		view.setChart(MarineNavigator.getCharts().get("world.kap"));
		ChartFiles.waitFor(ChartFiles::tilesLoaded);
		view.applyChart(bay, new ScreenPoint(400, 160), 1f);
		// Both pixels are expected to be yellow even though their full-resolution tile is gone.
		assertEquals(ChartFiles.YELLOW, colourAt(490, 100));
		assertEquals(ChartFiles.YELLOW, colourAt(470, 100));
	}

	@Test
	public void zoomButtonsSwitchToTheChartThatFitsTheScale() throws Exception {
		importChart("Detail", 53.6, 10.9, 53.4, 11.1, "MERCATOR");
		importChart("Coarse", 54.0, 10.0, 53.0, 12.0, "MERCATOR");
		View plus = main.findViewById(R.id.lupe_plus), minus = main.findViewById(R.id.lupe_minus);
		plus.performClick();
		assertEquals("Coarse", view.getChart().name);
		plus.performClick();   // zoom 4 on Coarse is nearer Detail's scale
		assertEquals("Detail", view.getChart().name);
		assertEquals("Detail", ShadowToast.getTextOfLatestToast());
		// On Detail the zoom becomes about 0.4, and the new chart's name is shown as a toast.
		assertEquals(0.4f, view.getZoom(), 0.01f);
		// Long presses jump between charts: minus goes to Coarse at zoom 1, and plus goes back to
		// Detail.
		minus.performLongClick();
		assertEquals("Coarse", view.getChart().name);
		assertEquals(1f, view.getZoom(), 0);
		plus.performLongClick();
		assertEquals("Detail", view.getChart().name);

		// switching by position: centred on Coarse outside Detail at zoom 1, then on Detail's area
		view.setGeoCenter(new NauticalLocation(10.2, 53.2));
		assertEquals("Coarse", view.getChart().name);
		view.setZoom(10f);
		view.setGeoCenter(new NauticalLocation(11.0, 53.5));
		assertEquals("Detail", view.getChart().name);

		main.findViewById(R.id.earth).performLongClick();   // manual switching
		assertEquals(ChartView.SwitchMode.MANUAL, view.getSwitchMode());
		// In manual mode, three zoom-out clicks keep Detail instead of switching to Coarse.
		minus.performClick();
		minus.performClick();
		minus.performClick();
		assertEquals("Detail", view.getChart().name);

		// With automatic switching off in the preferences, long presses jump to the zoom limits
		// the test expects, 8 and 0.125, without leaving Detail.
		prefs.edit().putBoolean("auto_chart_switching", false).commit();
		plus.performLongClick();
		assertEquals(8f, view.getZoom(), 0);
		minus.performLongClick();
		assertEquals(0.125f, view.getZoom(), 0);
		assertEquals("Detail", view.getChart().name);
	}

	@Test
	public void orientationScrollModesLabelsAndOutlines() throws Exception {
		Chart bay = importChart("Bay", 54.0, 10.0, 53.8, 10.4, "MERCATOR");
		ChartTouchController controller = main.getFollowController();
		View compass = main.findViewById(R.id.compass);
		// Five clicks run through four orientations and back to TRUE_COURSE, so the cycle repeats
		// after four.
		ChartView.ChartOrientation[] cycle = { ChartView.ChartOrientation.TRUE_COURSE,
				ChartView.ChartOrientation.COMPASS_HEADING, ChartView.ChartOrientation.CHART_UP,
				ChartView.ChartOrientation.TRUE_NORTH, ChartView.ChartOrientation.TRUE_COURSE };
		for (ChartView.ChartOrientation o : cycle) {
			compass.performClick();
			assertEquals(o, view.getChartOrientation());
		}

		// own ship: the course turns the chart in TRUE_COURSE; the ship is followed in FollowShip only
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLongitude(10.1);
		fix.setLatitude(53.9);
		fix.setBearing(90f);
		ImageView scrollMode = (ImageView) main.findViewById(R.id.scroll_mode);
		assertEquals(ChartTouchController.ScrollMode.Manual, controller.getScrollMode());   // set by the import
		// In Manual mode the centre stays at x 250, while the course of 90 sets the angle to -90.
		main.onLocationChanged(fix);
		assertEquals(250f, view.getmidScreenPosition().x, 0);
		assertEquals(-90f, view.getAngle(), 0.01f);
		scrollMode.performClick();
		assertEquals(ChartTouchController.ScrollMode.FollowShip, controller.getScrollMode());
		assertEquals(R.drawable.ic_launcher_focus_ship, shadowOf(scrollMode.getDrawable()).getCreatedFromResId());
		// Follow mode recentres on the ship over time; a second of looper time lets that finish
		// before the next position arrives.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // recentering
		main.onLocationChanged(fix);
		ScreenPoint ship = bay.geoToPixel(new NauticalLocation(10.1, 53.9));
		// The screen centre is now the ship's chart pixel, to within half a pixel.
		assertEquals(ship.x, view.getmidScreenPosition().x, 0.5f);
		assertEquals(ship.y, view.getmidScreenPosition().y, 0.5f);
		scrollMode.performClick();   // no marker: straight on to Manual
		assertEquals(ChartTouchController.ScrollMode.Manual, controller.getScrollMode());
		assertEquals(R.drawable.ic_launcher_focus_manual, shadowOf(scrollMode.getDrawable()).getCreatedFromResId());
		// Goes back to FollowShip. Once a marker exists, the next click goes to FollowMarker
		// instead of Manual.
		scrollMode.performClick();
		((NavigationView) main.findViewById(R.id.navigation_view)).mark.setPosition(new NauticalLocation(10.2, 53.85));
		scrollMode.performClick();
		assertEquals(ChartTouchController.ScrollMode.FollowMarker, controller.getScrollMode());
		assertEquals(R.drawable.ic_launcher_focus_marker, shadowOf(scrollMode.getDrawable()).getCreatedFromResId());

		// labels: Mercator shows none, sounding units on request
		TextView projection = (TextView) main.findViewById(R.id.projection), units = (TextView) main.findViewById(R.id.sounding_units);
		assertEquals(View.GONE, projection.getVisibility());
		assertEquals(View.GONE, units.getVisibility());
		prefs.edit().putBoolean("sounding_units", true).commit();
		// Importing the second chart makes it current, which updates both labels.
		Chart poly = importChart("Poly", 54.0, 10.0, 53.8, 10.4, "TRANSVERSE MERCATOR");
		assertEquals(View.VISIBLE, projection.getVisibility());
		assertTrue(projection.getText().toString().contains("TRANSVERSE MERCATOR"));
		assertEquals(View.VISIBLE, units.getVisibility());
		assertEquals("METERS", units.getText().toString());

		// chart outlines
		view.setChartOrientation(ChartView.ChartOrientation.TRUE_NORTH);
		view.applyChart(poly, new ScreenPoint(250, 350), 0.5f);
		// Matches strongly red, non-transparent pixels. The count with outlines on must exceed the
		// count with them off by more than 50, so stray red pixels elsewhere cannot decide the
		// result.
		IntPredicate red = c -> Color.red(c) > 200 && Color.green(c) < 150 && Color.blue(c) < 150 && Color.alpha(c) > 0;
		int outlined = App.count(draw(), red);
		prefs.edit().putBoolean("nav_chart_outlines", false).commit();
		assertTrue(outlined > App.count(draw(), red) + 50);
	}

	@Test
	public void encryptedTilesShowWithTheKeyOfTheChartSetLicence() throws Exception {
		Chart plain = importChart("Bay", 54.0, 10.0, 53.8, 10.4, "MERCATOR");
		// A fresh random 16-byte AES key for each run; only the licence below carries it.
		byte[] key = new byte[16];
		SecureRandom random = new SecureRandom();
		random.nextBytes(key);
		Map<String, byte[]> entries = new LinkedHashMap<>();
		// The header's ie element becomes true and its csn element becomes Secure. The assertion
		// makes sure the pattern really matched before anything is encrypted.
		String mnx = new String(Files.readAllBytes(plain.mnxFile.toPath()), StandardCharsets.UTF_8)
				.replaceFirst("<ie>false</ie><csn ?/>(</csn>)?", "<ie>true</ie><csn>Secure</csn>");
		assertTrue(mnx.contains("<csn>Secure</csn>"));
		entries.put("Secure/Bay.mnx", mnx.getBytes(StandardCharsets.UTF_8));
		for (String level : new String[] { "1", "2", "4", "8" }) {
			Map<String, byte[]> tiles = new LinkedHashMap<>();
			try (ZipFile zip = new ZipFile(new File(plain.rasterDir, level))) {
				for (ZipEntry e : Collections.list(zip.entries())) {
					// Every tile gets its own random IV, written before the ciphertext as 32
					// lowercase hex characters followed by a CRLF.
					byte[] iv = new byte[16];
					random.nextBytes(iv);
					Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
					cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
					ByteArrayOutputStream tile = new ByteArrayOutputStream();
					for (byte b : iv)
						tile.write(String.format("%02x", b).getBytes(StandardCharsets.US_ASCII));
					tile.write("\r\n".getBytes(StandardCharsets.US_ASCII));
					tile.write(cipher.doFinal(zip.getInputStream(e).readAllBytes()));
					tiles.put(e.getName(), tile.toByteArray());
				}
			}
			// Each level is first zipped into the cache folder, then stored whole inside the outer
			// archive as Secure/Bay/ plus the level.
			File levelZip = ChartFiles.zip(new File(main.getCacheDir(), level), tiles);
			entries.put("Secure/Bay/" + level, Files.readAllBytes(levelZip.toPath()));
		}
		// The chart set name is set before the import, and the assertion below shows the chart
		// then lands under charts/Secure.
		prefs.edit().putString("ChartSetName", "Secure").commit();
		ChartFiles.importFile(main, ChartFiles.zip(new File(root, "Secure.zip"), entries));
		// This key is the same one the plain chart used; the assertion on mnxFile shows the entry
		// now points to the imported copy.
		Chart locked = MarineNavigator.getCharts().get("Bay.mnx");
		assertEquals(new File(main.getExternalFilesDir(null), "charts/Secure/Bay.mnx"), locked.mnxFile);
		assertTrue(locked.headerValid);

		// the licence as LicenseReader leaves it for a bound chart set
		License licence = new License();
		licence.binding = new License.DeviceBinding();
		// The binding names this device through the same deviceUuid the app computes, and it
		// carries the test key.
		licence.binding.deviceId = ActivityHelper.deviceUuid(main);
		licence.binding.key = new SecretKeySpec(key, "AES");
		// Licences are looked up by chart set name.
		MarineNavigator.getHeaders().put("Secure", licence);
		view.setChart(locked);
		assertEquals(ChartFiles.BLUE, colourAt(200, 350));
		assertEquals(ChartFiles.YELLOW, colourAt(300, 350));

		MarineNavigator.getHeaders().clear();   // without the licence the tiles stay empty
		// Switching away and back forces a new load, this time without a licence.
		view.setChart(MarineNavigator.getCharts().get("world.kap"));
		ChartFiles.waitFor(ChartFiles::tilesLoaded);
		view.setChart(locked);
		App.idle();
		DefaultFloatPoint p = view.toScreen(new ScreenPoint(200, 350));
		// A pixel value of 0 is fully transparent, meaning nothing was drawn there.
		assertEquals(0, App.draw(view).getPixel((int) p.x, (int) p.y));
		view.setChart(MarineNavigator.getCharts().get("world.kap"));
		ChartFiles.waitFor(ChartFiles::tilesLoaded);
	}

	@Test
	public void aLoaderOfThePreviousChartLeavesNoTileBehindAndNoArchiveOpen() throws Exception {
		Chart bay = importChart("Bay", 54.0, 10.0, 53.8, 10.4, "MERCATOR");   // yellow from x 250
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, "Wide.KAP"), "Wide", 1000, 700, 54.0, 10.0, 53.8, 10.8, ""));
		Chart wide = MarineNavigator.getCharts().get("Wide.mnx");   // blue up to x 500
		view.applyChart(bay, new ScreenPoint(360, 350), 1f);
		ChartFiles.waitFor(ChartFiles::tilesLoaded);

		// Bay's loader is still decoding when the chart changes to Wide, and ends only after it
		ChartView.TileLoader bayLoader = new ChartView.TileLoader(view);
		java.lang.reflect.Field current = ChartView.class.getDeclaredField("currentLoader");
		current.setAccessible(true);
		current.set(null, bayLoader);
		view.applyChart(wide, new ScreenPoint(360, 350), 1f);
		// Its decoding runs only after the chart has changed; afterwards, no archive in Bay's
		// raster folder may still be open.
		bayLoader.loadTiles();
		assertEquals(0, ChartFiles.openFiles(bay.rasterDir));
		bayLoader.onCancelled();   // as AsyncTask calls it then: starts Wide's loader
		// Bay is yellow at x 360 and Wide is blue, so blue here shows Wide's tiles with none of
		// Bay's left in the view.
		assertEquals(ChartFiles.BLUE, colourAt(360, 350));
	}
}
