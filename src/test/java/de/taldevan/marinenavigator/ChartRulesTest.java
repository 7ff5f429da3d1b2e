/*
 * Checks the chart rules through the app itself. These cover parsing a KAP header with BsbHeader
 * and writing and reading MNX back, both per chart and in the list form written by ChartXmlWriter.
 * They also cover ActivityHelper's point-in-polygon test, the zipped tile levels made on import,
 * the conversion of a serialized legacy chart file, and the Mercator fallback. Most tests launch
 * the app with App.launch, build a KAP under the directory named by the bsb_root preference with
 * ChartFiles.kap, and import it with ChartFiles.importFile. Import leaves a .mnx file and a raster
 * directory under charts/Default of the external files dir, and registers the chart in
 * MarineNavigator.getCharts(). The private assertSame compares a chart with one read back, field
 * by field and by one projected point.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The rules the chart jobs rest on: the KAP header, the MNX format, the polygon test and the tile
 * store.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChartRulesTest {

	@Test
	public void kapHeaderRecordsContinuationsCommentsAndDatum() throws Exception {
		// The header covers a comment line and an empty line, a BSB record continued on an
		// indented line, and KNP with lower-case projection and units. It also has palette entry
		// 5, the edition records, two REF points, one good and one malformed PLY record, a DTM
		// shift, and a REF placed after the 0x1A byte that must not be read.
		String text = "! comment\r\n\r\nBSB/NA=Bay, North Part\r\n    NU=12,RA=500,700\r\n"
				+ "KNP/SC=25000.5,PR=transverse mercator,SK=2.5,UN=fathoms\r\nOST/3\r\nIFM/4\r\n"
				+ "RGB/5,1,2,3\r\nCED/SE=7,RE=2,ED=01/02/2020\r\nNTM/NE=4.3,ND=05/06/2021\r\n"
				+ "REF/1,0,0,54.0,10.0\r\nREF/2,500,700,53.0,11.0\r\nPLY/1,54.0,10.0\r\nPLY/2,bad\r\nDTM/36.0,-72.0\r\n"
				+ "\u001aREF/3,1,1,1.0,1.0\r\n";
		BsbHeader h = new BsbHeader(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)));
		SimpleDateFormat date = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		// The NA value keeps its inner comma and space, and NU and RA from the continuation line
		// still count as fields of the BSB record.
		assertEquals("Bay, North Part", h.name);
		assertEquals(12, h.unitCount);
		assertEquals(500, h.rasterSize.width);
		assertEquals(700, h.rasterSize.height);
		assertEquals(25000.5f, h.scale, 0);
		assertEquals(2.5, h.skew, 0);
		// Projection and units come back upper-cased from the lower-case KNP text.
		assertEquals("TRANSVERSE MERCATOR", h.projection);
		assertEquals("FATHOMS", h.units);
		assertEquals(3, h.ostValue);
		assertEquals(4, h.imageFormat);
		// Palette entries are opaque ARGB built from the RGB triple: 0xff000000 | 1<<16 | 2<<8 | 3
		// gives 0xff010203.
		assertEquals(0xff010203, h.palette[5]);
		assertEquals(7, h.sourceEdition);
		assertEquals(2, h.rasterEdition);
		assertEquals(4, h.ntmEdition);
		// NE=4.3 is split into NTM edition 4 and sub-edition 3.
		assertEquals(3, h.ntmSubEdition);
		assertEquals(date.parse("01/02/2020"), h.editionDate);
		assertEquals(date.parse("05/06/2021"), h.mapDate);
		assertEquals(2, h.refPoints.size());   // the header ends at 0x1A
		// PLY/2,bad is dropped, so only PLY/1 is left.
		assertEquals(1, h.polygon.size());
		// DTM is in arc seconds (latitude first) and shifts the polygon only
		assertEquals(54.01, h.polygon.get(0).getLatitude(), 1e-9);
		// 36 arc seconds is 0.01 degree, so latitude 54.0 becomes 54.01. -72 arc seconds is -0.02
		// degree, so longitude 10.0 becomes 9.98.
		assertEquals(9.98, h.polygon.get(0).getLongitude(), 1e-9);
		// The REF point keeps its longitude of 10.0 because DTM leaves it unshifted.
		assertEquals(10.0, h.refPoints.get(0).location.getLongitude(), 0);
		assertTrue(h.valid);

		// A header with two REF points but no KNP record, and so no scale, is marked invalid.
		BsbHeader noScale = new BsbHeader(new ByteArrayInputStream("BSB/NA=x,RA=1,1\r\nREF/1,0,0,1,1\r\nREF/2,1,1,0,2\r\n".getBytes()));
		assertFalse(noScale.valid);
	}

	@Test
	public void mnxWrittenAndReadBackKeepsItsFieldsAlsoInTheListForm() throws Exception {
		MarineNavigator main = App.launch().get();
		File root = new File(PreferenceManager.getDefaultSharedPreferences(main).getString("bsb_root", null));
		// Merc gets a DTM record and the default projection. Poly gets TRANSVERSE MERCATOR, which
		// the checks below expect to read back as a polynomial projection.
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, "Merc.KAP"), "Merc", 500, 700, 54.0, 10.0, 53.8, 10.4, "DTM/36.0,-72.0\r\n"));
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, "Poly.KAP"), "Poly", 300, 200, 54.0, 10.0, 53.9, 10.2, "TRANSVERSE MERCATOR", ""));
		// Import puts each chart's .mnx file and its raster directory, named after the chart, into
		// this set directory.
		File set = new File(main.getExternalFilesDir(null), "charts/Default");
		for (String name : new String[] { "Poly", "Merc" }) {
			Chart written = MarineNavigator.getCharts().get(name + ".mnx");
			Chart read = Chart.readHeader(new File(set, name + ".mnx"));
			// The chart registered on import must match, field by field, the one parsed again from
			// its .mnx file.
			assertSame(written, read);
			assertEquals(new File(set, name), read.rasterDir);
		}
		Chart merc = Chart.readHeader(new File(set, "Merc.mnx"));
		// Merc reads back with a Mercator fit and with its DTM longitude offset of -72.0 still in
		// place.
		assertTrue(merc.projection2 instanceof Chart.MercatorProjection);
		assertEquals(-72.0, merc.datum.longitudeOffset, 0);
		assertTrue(Chart.readHeader(new File(set, "Poly.mnx")).projection2 instanceof Chart.PolynomialProjection);

		// list form, polynomial chart first: every entry is read
		File list = new File(set, "list");
		// All charts go into one list file, and close() is called before readCharts reads it.
		ChartXmlWriter writer = new ChartXmlWriter(list);
		ConcurrentHashMap<String, Chart> charts = new ConcurrentHashMap<>(MarineNavigator.getCharts());
		writer.writeCharts(charts);
		writer.close();
		ConcurrentHashMap<String, Chart> read = ChartFiles.readCharts(list);
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Merc.mnx", "Poly.mnx")), read.keySet());
		// The polynomial chart read from the list must match its source field by field.
		assertSame(charts.get("Poly.mnx"), read.get("Poly.mnx"));
	}

	/**
	 * Compares two charts field by field: polygon points to within 1e-12, then the projection
	 * through one sample point mapped to pixels to within 1e-3, and through maxError.
	 */
	private static void assertSame(Chart a, Chart b) {
		assertEquals(a.name, b.name);
		assertEquals(a.timestamp, b.timestamp);
		assertEquals(a.rasterSize.width, b.rasterSize.width);
		assertEquals(a.rasterSize.height, b.rasterSize.height);
		assertEquals(a.scale, b.scale, 0);
		assertEquals(a.skew, b.skew, 0);
		assertEquals(a.unitCount, b.unitCount);
		assertEquals(a.ostValue, b.ostValue);
		assertEquals(a.valid, b.valid);
		assertEquals(a.crossesDateline, b.crossesDateline);
		assertEquals(a.polygon.size(), b.polygon.size());
		for (int i = 0; i < a.polygon.size(); i++) {
			assertEquals(a.polygon.get(i).getLatitude(), b.polygon.get(i).getLatitude(), 1e-12);
			assertEquals(a.polygon.get(i).getLongitude(), b.polygon.get(i).getLongitude(), 1e-12);
		}
		assertEquals(a.sourceEdition, b.sourceEdition);
		assertEquals(a.rasterEdition, b.rasterEdition);
		assertEquals(a.ntmEdition, b.ntmEdition);
		assertEquals(a.ntmSubEdition, b.ntmSubEdition);
		assertEquals(a.editionDate, b.editionDate);
		assertEquals(a.mapDate, b.mapDate);
		assertEquals(a.headerValid, b.headerValid);
		assertEquals(a.headerKey, b.headerKey);
		assertEquals(a.projection, b.projection);
		assertEquals(a.units, b.units);
		assertEquals(a.datum.latitudeOffset, b.datum.latitudeOffset, 0);
		assertEquals(a.datum.longitudeOffset, b.datum.longitudeOffset, 0);
		// NauticalLocation takes longitude first, so this is 53.95 N 10.05 E, which lies inside
		// the corners of every chart built in these tests.
		NauticalLocation l = new NauticalLocation(10.05, 53.95);
		assertEquals(a.geoToPixel(l).x, b.geoToPixel(l).x, 1e-3);
		assertEquals(a.geoToPixel(l).y, b.geoToPixel(l).y, 1e-3);
		assertEquals(a.projection2.maxError(), b.projection2.maxError(), 1e-9);
	}

	@Test
	public void polygonTestAcrossTheDateLine() {
		// A square from 170 E to 170 W across the date line, between 10 N and 10 S.
		NauticalLocation[] across = { new NauticalLocation(170, 10), new NauticalLocation(-170, 10),
				new NauticalLocation(-170, -10), new NauticalLocation(170, -10) };
		// With the date line flag set, points on both sides of 180 inside the square count as
		// inside. Longitude 0, longitude -160 and latitude 11 do not.
		assertTrue(ActivityHelper.isInsidePolygon(new NauticalLocation(179, 0), across, true));
		assertTrue(ActivityHelper.isInsidePolygon(new NauticalLocation(-175, 5), across, true));
		assertFalse(ActivityHelper.isInsidePolygon(new NauticalLocation(0, 0), across, true));
		assertFalse(ActivityHelper.isInsidePolygon(new NauticalLocation(-160, 0), across, true));
		assertFalse(ActivityHelper.isInsidePolygon(new NauticalLocation(179, 11), across, true));
		// isInsidePolygon changes the array it is given: -170 becomes -170 + 360 = 190.
		assertEquals(190.0, across[1].getLongitude(), 0);   // the points stay shifted (documented)
		NauticalLocation[] plain = { new NauticalLocation(10, 54), new NauticalLocation(11, 54),
				new NauticalLocation(11, 53), new NauticalLocation(10, 53) };
		assertTrue(ActivityHelper.isInsidePolygon(new NauticalLocation(10.5, 53.5), plain, false));
		assertFalse(ActivityHelper.isInsidePolygon(new NauticalLocation(11.5, 53.5), plain, false));
		// An empty polygon contains no point.
		assertFalse(ActivityHelper.isInsidePolygon(new NauticalLocation(10.5, 53.5), new NauticalLocation[0], false));
	}

	@Test
	public void tilesAreNamedByTheirCornerAtEachLevel() throws Exception {
		MarineNavigator main = App.launch().get();
		File root = new File(PreferenceManager.getDefaultSharedPreferences(main).getString("bsb_root", null));
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, "Bay.KAP"), "Bay", 500, 700, 54.0, 10.0, 53.8, 10.4, ""));
		File dir = new File(main.getExternalFilesDir(null), "charts/Default/Bay");
		// Tiles are 240 by 320 pixels and are named x-y after their top-left corner. At level 1
		// the 500 by 700 raster needs x at 0, 240 and 480 and y at 0, 320 and 640, which is nine
		// tiles. At level 2 the 250 by 350 raster needs two by two tiles, and levels 4 and 8 fit
		// in one.
		String[][] names = { { "0-0", "0-320", "0-640", "240-0", "240-320", "240-640", "480-0", "480-320", "480-640" },
				{ "0-0", "0-320", "240-0", "240-320" }, { "0-0" }, { "0-0" } };
		// Each level is a zip file inside the chart's raster directory, named after its reduction
		// factor.
		int[] levels = { 1, 2, 4, 8 };
		for (int i = 0; i < 4; i++) {
			try (ZipFile zip = new ZipFile(new File(dir, String.valueOf(levels[i])))) {
				ArrayList<String> entries = new ArrayList<>();
				for (ZipEntry e : Collections.list(zip.entries())) {
					entries.add(e.getName());
					// Every entry must be stored uncompressed.
					assertEquals(ZipEntry.STORED, e.getMethod());
				}
				// Sorting the entries as strings gives the same order as the expected lists.
				Collections.sort(entries);
				assertArrayEquals(names[i], entries.toArray());
			}
		}
		// level 1: the blue half ends at x 250, tile 240-0 holds its last 10 columns; edge tiles are white
		try (ZipFile zip = new ZipFile(new File(dir, "1"))) {
			Bitmap tile = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("240-320")));
			assertEquals(240, tile.getWidth());
			assertEquals(320, tile.getHeight());
			// Tile 240-320 starts at x 240, so column 9 is x 249, the last blue column, and column
			// 10 is x 250, the first yellow one.
			assertEquals(ChartFiles.BLUE, tile.getPixel(9, 100));
			assertEquals(ChartFiles.YELLOW, tile.getPixel(10, 100));
			Bitmap edge = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("480-640")));
			// Tile 480-640 starts at x 480 and y 640, but the raster ends at 500 by 700. So its
			// pixels from column 20 and from row 60 on are white fill.
			assertEquals(ChartFiles.YELLOW, edge.getPixel(19, 59));
			assertEquals(0xffffffff, edge.getPixel(20, 59));
			assertEquals(0xffffffff, edge.getPixel(19, 60));
		}
		// level 8: the whole chart in one tile at 1/8
		try (ZipFile zip = new ZipFile(new File(dir, "8"))) {
			Bitmap tile = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("0-0")));
			// At 1/8 the raster is 62.5 px wide and the blue half ends at 31.25. So x 10 is blue,
			// x 50 is yellow, and x 100 lies past the chart in white.
			assertEquals(ChartFiles.BLUE, tile.getPixel(10, 40));
			assertEquals(ChartFiles.YELLOW, tile.getPixel(50, 40));
			assertEquals(0xffffffff, tile.getPixel(100, 40));
		}
	}

	@Test
	public void legacyChartInfoFileIsConvertedWithItsProjection() throws Exception {
		MarineNavigator main = App.launch().get();
		File root = new File(PreferenceManager.getDefaultSharedPreferences(main).getString("bsb_root", null));
		File kap = ChartFiles.kap(new File(root, "Bay.KAP"), "Bay", 500, 700, 54.0, 10.0, 53.8, 10.4, "");
		ChartFiles.importFile(main, kap);
		Chart imported = MarineNavigator.getCharts().get("Bay.mnx");
		// The imported chart's Mercator fit supplies the parameters that the legacy file keeps in
		// the chart's own fields: scales, offsets, and the reference point in xSkew and ySkew.
		Chart.MercatorProjection fit = (Chart.MercatorProjection) imported.projection2;
		// a chart info file as older versions stored it: the serialized header with the Mercator
		// parameters in the chart's own fields
		Chart info = new Chart();
		try (java.io.FileInputStream in = new java.io.FileInputStream(kap)) {
			info.parseStream(in);
		}
		info.xScale = fit.scale;
		info.yScale = fit.yScale;
		info.xOffset = fit.xOffset;
		info.yOffset = fit.yOffset;
		info.xSkew = fit.xRef;
		info.ySkew = fit.yRef;
		// The legacy object carries no datum. The converted chart must still project like the
		// imported one.
		info.datum = null;
		File set = new File(main.getExternalFilesDir(null), "charts/Default");
		// Plain Java serialization, written as Old.kap into the chart set directory, where the
		// next launch finds it.
		try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(new java.io.FileOutputStream(new File(set, "Old.kap")))) {
			out.writeObject(info);
		}

		// The second launch converts the file. waitFor polls until Old.kap is gone, and only then
		// is Old.mnx read.
		App.launch();
		ChartFiles.waitFor(() -> !new File(set, "Old.kap").exists());
		Chart converted = Chart.readHeader(new File(set, "Old.mnx"));
		NauticalLocation l = new NauticalLocation(10.05, 53.95);
		// The converted chart must map the sample point to the same pixel as the imported chart,
		// to within 1e-3.
		assertEquals(imported.geoToPixel(l).x, converted.geoToPixel(l).x, 1e-3);
		assertEquals(imported.geoToPixel(l).y, converted.geoToPixel(l).y, 1e-3);
	}

	@Test
	public void mnxEntriesWithoutProjectionAndUnitsAreRead() throws Exception {
		MarineNavigator main = App.launch().get();
		File root = new File(PreferenceManager.getDefaultSharedPreferences(main).getString("bsb_root", null));
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, "Merc.KAP"), "Merc", 500, 700, 54.0, 10.0, 53.8, 10.4, "DTM/36.0,-72.0\r\n"));
		// Plain has no DTM record and the default projection.
		ChartFiles.importFile(main, ChartFiles.kap(new File(root, "Plain.KAP"), "Plain", 500, 700, 54.0, 11.0, 53.8, 11.4, ""));
		File set = new File(main.getExternalFilesDir(null), "charts/Default");
		File list = new File(set, "list");
		ChartXmlWriter writer = new ChartXmlWriter(list);
		writer.writeCharts(new ConcurrentHashMap<>(MarineNavigator.getCharts()));
		writer.close();
		// the "pr" and "un" pair is optional
		for (File f : new File[] { new File(set, "Merc.mnx"), list }) {
			String xml = new String(java.nio.file.Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			// The regex removes each adjacent pr and un element pair from Merc's single-chart file
			// and from the list file, and leaves the rest of the XML untouched.
			java.nio.file.Files.write(f.toPath(), xml.replaceAll("<pr>[^<]*</pr><un>[^<]*</un>", "").getBytes(StandardCharsets.UTF_8));
		}

		Chart merc = Chart.readHeader(new File(set, "Merc.mnx"));
		assertEquals("Merc", merc.name);
		// Without the pair, the DTM longitude offset still reads back.
		assertEquals(-72.0, merc.datum.longitudeOffset, 0);
		ConcurrentHashMap<String, Chart> read = ChartFiles.readCharts(list);
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("Merc.mnx", "Plain.mnx")), read.keySet());
	}

	@Test
	public void chartWhoseReferencePointsLieOnALineFallsBackToMercator() throws Exception {
		MarineNavigator main = App.launch().get();
		File root = new File(PreferenceManager.getDefaultSharedPreferences(main).getString("bsb_root", null));
		File kap = ChartFiles.kap(new File(root, "Line.KAP"), "Line", 750, 700, -10.0, 10.0, -11.5, 11.5, "POLYCONIC", "");
		// three REF points on one line (latitude = -longitude) in place of the four corners, the
		// header kept at its length by a comment line, so the row offsets still hold
		byte[] bytes = java.nio.file.Files.readAllBytes(kap.toPath());
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		// The text from the first REF record up to the first PLY record, which ChartFiles.kap
		// writes in that order.
		String corners = text.substring(text.indexOf("REF/1,"), text.indexOf("PLY/1,"));
		// The points (lat -10, lon 10), (-10.5, 10.5) and (-11.5, 11.5) all lie on one line in
		// degrees. The last one sits at pixel 750,700, the raster's far corner.
		String line = "REF/1,0,0,-10.0,10.0\r\nREF/2,250,230,-10.5,10.5\r\nREF/3,750,700,-11.5,11.5\r\n";
		// The padding makes the new text exactly as long as corners. The new text gets a '!', the
		// spaces and CRLF, three chars more than the spaces alone, so the header's byte length and
		// the row offsets behind it stay the same.
		line += "!" + " ".repeat(corners.length() - line.length() - 3) + "\r\n";
		java.nio.file.Files.write(kap.toPath(), text.replace(corners, line).getBytes(StandardCharsets.ISO_8859_1));
		ChartFiles.importFile(main, kap);

		Chart chart = MarineNavigator.getCharts().get("Line.mnx");
		// Although the projection is POLYCONIC, REF points on one line yield a Mercator
		// projection.
		assertTrue(chart.projection2 instanceof Chart.MercatorProjection);
		// Longitude 11.5, latitude -11.5, the third REF point, must map back to pixel 750,700 to
		// within 1e-3.
		ScreenPoint corner = chart.geoToPixel(new NauticalLocation(11.5, -11.5));
		assertEquals(750, corner.x, 1e-3);
		assertEquals(700, corner.y, 1e-3);
	}
}
