/*
 * Builds tiny BSB/KAP charts and ZIP archives on disk, and runs the Robolectric main looper until
 * the app's background work is done. kap builds the whole file in memory: a text header,
 * run-length rows, then a row offset table, with varint and int32 encoding the numbers. importFile
 * fakes ImportList's result and then waits, through waitFor, until MarineNavigator's private
 * importTask field is null. readCharts, openFiles and menuItem let tests inspect what the app
 * wrote, keeps open or shows.
 */
package de.taldevan.marinenavigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the small chart files the chart tests import, and waits for the app's background work.
 */
class ChartFiles {

	/**
	 * Opaque ARGB forms of the header's RGB/1 and RGB/2, the two colours every generated row uses.
	 */
	static final int BLUE = 0xff0000ff, YELLOW = 0xffffff00;

	/**
	 * A BSB/KAP chart w x h between the given corners: a header, then per row its number, a blue
	 * run over the left half, a yellow run over the rest and 0, then the row offset table.
	 */
	static File kap(File file, String name, int w, int h, double north, double west, double south, double east,
			String extra) throws IOException {
		// extra goes in verbatim after the PLY lines, so callers can add header lines.
		return kap(file, name, w, h, north, west, south, east, "MERCATOR", extra);
	}

	static File kap(File file, String name, int w, int h, double north, double west, double south, double east,
			String projection, String extra) throws IOException {
		// REF ties the pixel corners (0,0), (w,0), (w,h) and (0,h) to NW, NE, SE and SW, and PLY
		// outlines the same box, so the image covers exactly north..south by west..east.
		String header = "! test chart\r\nVER/3.0\r\nBSB/NA=" + name + ",NU=7,RA=" + w + "," + h + ",DU=254\r\n"
				+ "KNP/SC=50000,GD=WGS84,PR=" + projection + ",PP=0,SK=0.0,TA=90,UN=METERS,SD=MLLW\r\n"
				+ "CED/SE=3,RE=2,ED=01/02/2020\r\nNTM/NE=4.1,ND=05/06/2021\r\nOST/1\r\nIFM/3\r\n"
				+ "RGB/1,0,0,255\r\nRGB/2,255,255,0\r\n"
				+ "REF/1,0,0," + north + "," + west + "\r\nREF/2," + w + ",0," + north + "," + east + "\r\n"
				+ "REF/3," + w + "," + h + "," + south + "," + east + "\r\nREF/4,0," + h + "," + south + "," + west + "\r\n"
				+ "PLY/1," + north + "," + west + "\r\nPLY/2," + north + "," + east + "\r\nPLY/3," + south + "," + east
				+ "\r\nPLY/4," + south + "," + west + "\r\n" + extra;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header.getBytes(StandardCharsets.ISO_8859_1));
		// These bytes follow the text header; the 3 equals the IFM/3 value.
		out.write(new byte[] { 0x1a, 0, 3 });
		int[] index = new int[h];
		for (int row = 0; row < h; row++) {
			index[row] = out.size();
			// Row numbers start at 1, with 7 bits in the first byte: row 700 is written 0x85 0x3c.
			varint(out, row + 1, 0, 7);
			// A run holds the colour index in bits 4-6 and its length minus one below that. For w
			// = 500 the blue run is 249 (250 pixels), written 0x91 0x79. Yellow gets w - 250 - 1 =
			// 249, and for an odd width it takes the extra pixel.
			varint(out, w / 2 - 1, 1 << 4, 4);
			varint(out, w - w / 2 - 1, 2 << 4, 4);
			out.write(0);
		}
		// Each row offset is written as a big-endian 32-bit int, and the table's own start fills
		// the file's last four bytes.
		int table = out.size();
		for (int offset : index)
			int32(out, offset);
		int32(out, table);
		try (FileOutputStream f = new FileOutputStream(file)) {
			out.writeTo(f);
		}
		return file;
	}

	/** value in the low bits of a first byte (above them: prefix), then 7-bit groups, 0x80 = more */
	private static void varint(ByteArrayOutputStream out, int value, int prefix, int bits) {
		// Counts the 7-bit groups needed until what is left fits in bits bits: 249 with 4 bits
		// needs one (249 >> 7 = 1 < 16), while 15 needs none.
		int groups = 0;
		while ((value >> (7 * groups)) >= (1 << bits))
			groups++;
		// 0x80 marks every byte but the last. prefix must not overlap the value bits or bit 7.
		out.write((groups > 0 ? 0x80 : 0) | prefix | (value >> (7 * groups)));
		for (int g = groups - 1; g >= 0; g--)
			out.write((g > 0 ? 0x80 : 0) | ((value >> (7 * g)) & 0x7f));
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		// write(int) keeps only the low 8 bits, so these calls give big-endian order without
		// masking.
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	/** A ZIP with the given entries (name to content), in this order. */
	static File zip(File file, Map<String, byte[]> entries) throws IOException {
		// Entries follow the map's iteration order, so callers pass a LinkedHashMap.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue());
				zip.closeEntry();
			}
		}
		return file;
	}

	/** Hands the file to MarineNavigator as ImportList's result would, after the menu opened it. */
	static void importFile(MarineNavigator main, File file) {
		// receiveResult hands this result to onActivityResult at once, which starts the import.
		Intent request = new Intent(main, ImportList.class);
		main.startActivityForResult(request, 1);
		shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("file_to_import", file.getPath()));
		waitFor(() -> importTask(main) == null);
	}

	/** True once no tile loader is left running. */
	/** Reads a chart list or cache file as ChartLoadTask does, never cancelled. */
	static ConcurrentHashMap<String, Chart> readCharts(File list) {
		// The listener ignores progress and never cancels, and the reader is closed so the file is
		// not left open.
		ConcurrentHashMap<String, Chart> read = new ConcurrentHashMap<>();
		ChartReader reader = new ChartReader(list);
		reader.loadCharts(read, new ChartReader.LoadListener() {
			public void onProgress(float progress) {}
			public boolean isLoadCancelled() { return false; }
		});
		reader.closeReader();
		return read;
	}

	static boolean tilesLoaded() throws Exception {
		java.lang.reflect.Field f = ChartView.class.getDeclaredField("currentLoader");
		f.setAccessible(true);
		// A null currentLoader counts as loaded.
		return f.get(null) == null;
	}

	static Object importTask(MarineNavigator main) throws Exception {
		java.lang.reflect.Field f = MarineNavigator.class.getDeclaredField("importTask");
		f.setAccessible(true);
		return f.get(main);
	}

	/** A real item of the menu the activity inflates from menuRes. */
	static android.view.MenuItem menuItem(Activity activity, int menuRes, int id) {
		// PopupMenu supplies a real Menu to inflate into. findItem gives null if id is not in
		// menuRes.
		android.view.Menu menu = new android.widget.PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.getMenuInflater().inflate(menuRes, menu);
		return menu.findItem(id);
	}

	/** Runs the main looper (its clock too, for delayed messages) until the condition holds. */
	static void waitFor(Callable<Boolean> condition) {
		try {
			// At most 100 rounds, each idling the app, checking, then moving the clock 500 ms, so
			// up to 50 s of simulated time pass. A condition already true returns without moving
			// the clock.
			for (int i = 0; i < 100; i++) {
				App.idle();
				if (condition.call())
					return;
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		throw new AssertionError("timed out");
	}

	/** How many times the process holds the file, or a file inside the folder, open. */
	static int openFiles(File file) throws IOException {
		// Canonical form is used because the fd links resolve to real paths; /proc/self/fd exists
		// on Linux only.
		String path = file.getCanonicalPath();
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles()) {
			try {
				String target = java.nio.file.Files.readSymbolicLink(fd.toPath()).toString();
				// The added separator counts files inside a folder without matching siblings that
				// merely share the prefix, such as charts2 for charts.
				if (target.equals(path) || target.startsWith(path + File.separator))
					n++;
			} catch (IOException e) {
				// closed meanwhile
			}
		}
		return n;
	}
}
