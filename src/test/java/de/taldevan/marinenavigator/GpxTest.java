/*
 * Checks the GPX rules on files in a JUnit temporary folder: what GpxWriter writes, what GpxReader
 * reads from it and from foreign files, and how an opened waypoint file is merged in
 * WayPointsView. point builds a NauticalLocation from latitude and longitude, which its
 * constructor takes the other way round, and puts its key and value pairs into the extras Bundle
 * that carries the names, comments, symbols and labels. file writes raw text for the reader tests.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The GPX rules: waypoints, routes and metadata as GpxWriter writes them and GpxReader reads
 * them, and the order in which an opened waypoint file is merged.
 */
@RunWith(RobolectricTestRunner.class)
public class GpxTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	static NauticalLocation point(double lat, double lon, String... keyValues) {
		NauticalLocation p = new NauticalLocation(lon, lat);
		if (keyValues.length > 0) {
			Bundle b = new Bundle();
			// keyValues must hold key and value pairs, read two at a time.
			for (int i = 0; i < keyValues.length; i += 2)
				b.putString(keyValues[i], keyValues[i + 1]);
			p.setExtras(b);
		}
		return p;
	}

	File file(String name, String text) throws Exception {
		File f = new File(dir.getRoot(), name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	@Test
	public void waypointsRoutesAndMetadataOpenAgainAsWritten() throws Exception {
		GpxMetadata meta = new GpxMetadata();
		meta.name = "Baltic";
		meta.time = new Date(1700000000000L);
		// The Label value holds &, < and >, which the writer must escape.
		NauticalLocation full = point(54.5, -10.25, "Name", "Kiel", "Comment", "c", "Description", "d",
				"Symbol", "Marina", "Label", "K & L <1>");
		full.setAltitude(3.5);
		full.setTime(1700000001000L);
		// bare has no extras, altitude or time.
		NauticalLocation bare = point(-1, 2);
		File f = new File(dir.getRoot(), "set.gpx");
		GpxWriter w = new GpxWriter(f);
		// Two waypoints and a route of two points, the second of them named R2. The last argument
		// is null.
		w.writeGpx(meta, new ArrayList<NauticalLocation>(Arrays.asList(full, bare)),
				new ArrayList<NauticalLocation>(Arrays.asList(point(1, 1), point(2, 2, "Name", "R2"))), null);
		w.close();
		String xml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertTrue(xml.contains("<gpx version=\"1.1\" creator=\"Marine Navigator\" xmlns=\"http://www.topografix.com/GPX/1/1\""));
		assertTrue(xml.contains("<metadata><name>Baltic</name><time>2023-11-14T22:13:20Z</time></metadata><wpt"));
		assertTrue(xml.contains("<label xmlns=\"http://www.topografix.com/GPX/gpx_overlay/0/3\"><label_text>K &amp; L &lt;1&gt;</label_text>"));
		assertTrue(xml.contains("<ele>0.0</ele><time>1970-01-01T00:00:00Z</time>")); // a bare point still has both

		ArrayList<NauticalLocation> wpts = new ArrayList<NauticalLocation>();
		ArrayList<NauticalLocation> rte = new ArrayList<NauticalLocation>();
		GpxReader r = new GpxReader(f);
		// parse fills the lists it is given and returns the metadata.
		GpxMetadata read = r.parse(wpts, rte, null);
		r.close();
		assertEquals("Baltic", read.name);
		assertEquals(meta.time, read.time);
		NauticalLocation back = wpts.get(0);
		assertEquals(54.5, back.getLatitude(), 0);
		assertEquals(-10.25, back.getLongitude(), 0);
		assertEquals(3.5, back.getAltitude(), 0);
		assertEquals(1700000001000L, back.getTime());
		for (String key : new String[] { "Name", "Comment", "Description", "Symbol", "Label" })
			assertEquals(full.getExtras().getString(key), back.getExtras().getString(key));
		// Unnamed points take the file's base name and a counter shared by all point kinds.
		assertEquals("set-0000", wpts.get(1).getExtras().getString("Name"));
		assertEquals(2, rte.size());
		// The counter runs on from the waypoints: set-0000 went to bare, so the first route point
		// gets set-0001.
		assertEquals("set-0001", rte.get(0).getExtras().getString("Name"));
		assertEquals("R2", rte.get(1).getExtras().getString("Name"));

		// No metadata and an empty route list: an empty rte, which reads back as no points.
		w = new GpxWriter(f);
		w.writeGpx(null, null, new ArrayList<NauticalLocation>(), null);
		w.close();
		assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").contains("<rte />"));
		rte.clear();
		r = new GpxReader(f);
		read = r.parse(null, rte, null);
		r.close();
		assertNull(read.name);
		assertTrue(rte.isEmpty());
	}

	@Test
	public void foreignFilesAreReadAsFarAsTheyFollowTheRules() throws Exception {
		// GPX 1.0 (no metadata element), two routes, a bad latitude, a time with fractions, and
		// waypoints after the routes.
		File f = file("trip.gpx", "\ufeff<?xml version=\"1.0\"?><gpx version=\"1.0\" xmlns=\"http://www.topografix.com/GPX/1/0\">"
				+ "<name>not metadata</name>"
				+ "<rte><name>a</name><rtept lat=\"1\" lon=\"1\"/><rtept lat=\"x\" lon=\"2\"/></rte>"
				+ "<rte><rtept lat=\"3\" lon=\"3\"><time>2020-01-01T00:00:00.5Z</time></rtept></rte>"
				+ "<wpt lat=\"4\" lon=\"4\"><name>W</name></wpt></gpx>");
		ArrayList<NauticalLocation> wpts = new ArrayList<NauticalLocation>();
		ArrayList<NauticalLocation> rte = new ArrayList<NauticalLocation>();
		GpxReader r = new GpxReader(f);
		GpxMetadata meta = r.parse(wpts, rte, null);
		r.close();
		// A name directly under gpx, where GPX 1.0 puts it, is not taken as metadata.
		assertNull(meta.name);
		assertEquals(2, rte.size()); // both routes in one list; the bad point dropped
		assertEquals(3, rte.get(1).getLatitude(), 0);
		// A time with a fraction of a second leaves the point's time at 0.
		assertEquals(0, rte.get(1).getTime());
		assertEquals("W", wpts.get(0).getExtras().getString("Name"));

		// Metadata that is not the gpx element's first child is not read.
		f = file("late.gpx", "<gpx><wpt lat=\"1\" lon=\"1\"/><metadata><name>late</name></metadata></gpx>");
		r = new GpxReader(f);
		assertNull(r.parse(null, null, null).name);
		r.close();
		// A broken file keeps the points read before the break.
		f = file("broken.gpx", "<gpx><wpt lat=\"1\" lon=\"1\"/><wpt lat=\"2\" lon=\"2\"><name>");
		wpts.clear();
		r = new GpxReader(f);
		r.parse(wpts, null, null);
		r.close();
		assertEquals(1, wpts.size());
	}

	@Test
	public void anOpenedWaypointFileIsMergedBehindTheListedPoints() throws Exception {
		WayPointsTest.keep("1,1,A", "2,2,B");
		File m = new File(dir.getRoot(), "more.gpx");
		// Entries are latitude, longitude and name. A2 lies within 1e-5° of A and C2 repeats C
		// from the same file, so both are left out. E is 2e-5° from B and is kept.
		WayPointsTest.write(m, "3,3,C", "1.000005,0.999995,A2", "4,4,D", "3,3,C2", "2.00002,2,E");
		App.launch();
		WayPointsView view = MarineNavigator.getWayPointsView();
		view.loadFile(m.getAbsolutePath());
		// In file order behind the listed ones; a point within 1e-5 degrees of a listed one, or of
		// one added before it from the same file, is left out.
		StringBuilder names = new StringBuilder();
		for (NauticalLocation p : WayPointsTest.readWpts(new File(RuntimeEnvironment.getApplication()
				.getExternalFilesDir(null), "waypoints/~waypoints")))
			names.append(p.getExtras().getString("Name"));
		assertEquals("ABCDE", names.toString());
		// The view takes the opened file's base name, without the .gpx extension.
		assertEquals("more", view.getFileName());
	}
}
