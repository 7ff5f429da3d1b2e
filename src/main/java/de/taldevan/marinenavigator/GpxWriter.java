/*
 * Writes navigation data as a GPX 1.1 XML document to the file given to the constructor. The
 * constructor sets up a UTC timestamp format, a pull-parser serializer and a buffered file writer;
 * if any of these fail, writer stays null and both write methods return without writing. writeGpx
 * emits optional metadata, waypoints, one route and one track from in-memory lists, while
 * writeTrackDirectory reads every track file in a directory with GpxReader and concatenates them
 * into a single track. Both write methods share writePoint for each point's body. Call close after
 * writing so the buffered output reaches the file.
 */
package de.taldevan.marinenavigator;

import android.os.Bundle;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class GpxWriter {
	private static final String TAG = GpxWriter.class.getName();
	private XmlSerializer serializer;
	/**
	 * Static, so it is shared by all instances and replaced each time a writer is constructed.
	 */
	private static SimpleDateFormat dateFormat;
	private BufferedWriter writer;

	public GpxWriter(File file) {
		// The literal Z suffix is only correct because the time zone is forced to UTC on the next
		// line.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try {
			// The property value is passed as the factory's class-name list; when it is unset this
			// is null and the factory uses its default lookup.
			String systemProperty = System.getProperty("org.xmlpull.v1.XmlPullParserFactory");
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance(systemProperty, null);
			serializer = factory.newSerializer();
			// A failure before or at this step leaves writer null, which turns writeGpx and
			// writeTrackDirectory into no-ops.
			writer = new BufferedWriter(new FileWriter(file));
			serializer.setOutput(writer);
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Close the GPX file.
	 */
	public void close() {
		try {
			if (writer != null)
				writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot close resources");
		}
		// Nulling the field makes repeated close calls harmless and stops later writes through the
		// guard in each write method.
		writer = null;
	}

	/**
	 * Write the GPX file.
	 * @param track the track
	 */
	public void writeGpx(GpxMetadata metadata, ArrayList<NauticalLocation> waypoints,
				ArrayList<NauticalLocation> route, ArrayList<NauticalLocation> track) {
		// The serializer may also be unset here, so this check keeps both write methods off a
		// half-built instance.
		if (writer == null)
			return;
		try {
			serializer.startDocument(null, null);
			// The prefix must be bound before the gpx start tag so the xsi declaration is written
			// on that element.
			serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.startTag(null, "gpx");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", "Marine Navigator");
			// Written as a plain attribute rather than a namespace binding, so the default
			// namespace appears literally and elements stay unprefixed.
			serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
			serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation",
					"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.topografix.com/GPX/gpx_overlay/0/3 http://www.topografix.com/GPX/gpx_overlay/0/3/gpx_overlay.xsd");

			if (metadata != null) {
				serializer.startTag(null, "metadata");
				if (metadata.name != null) {
					serializer.startTag(null, "name");
					serializer.text(metadata.name);
					serializer.endTag(null, "name");
				}
				if (metadata.time != null) {
					serializer.startTag(null, "time");
					serializer.text(dateFormat.format(metadata.time));
					serializer.endTag(null, "time");
				}
				serializer.endTag(null, "metadata");
			}

			if (waypoints != null)
				for (NauticalLocation p : waypoints) {
					serializer.startTag(null, "wpt");
					writePoint(p);
					serializer.endTag(null, "wpt");
				}

			// A non-null but empty list still produces an empty rte element.
			if (route != null) {
				serializer.startTag(null, "rte");
				for (NauticalLocation p : route) {
					serializer.startTag(null, "rtept");
					writePoint(p);
					serializer.endTag(null, "rtept");
				}
				serializer.endTag(null, "rte");
			}

			if (track != null) {
				serializer.startTag(null, "trk");
				serializer.startTag(null, "trkseg");
				for (NauticalLocation p : track) {
					// Null entries split the track, e.g. [a, b, null, c] gives two trkseg elements
					// holding {a, b} and {c}; a leading null leaves an empty first segment.
					if (p == null) {
						// segmentation
						serializer.endTag(null, "trkseg");
						serializer.startTag(null, "trkseg");
					} else {
						serializer.startTag(null, "trkpt");
						writePoint(p);
						serializer.endTag(null, "trkpt");
					}
				}
				serializer.endTag(null, "trkseg");
				serializer.endTag(null, "trk");
			}
			// end tag gpx
			serializer.endTag(null, "gpx");
			serializer.endDocument();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	public void writeTrackDirectory(File path) {
		if (writer == null)
			return;
		try {
			serializer.startDocument(null, null);
			serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
			serializer.startTag(null, "gpx");
			serializer.attribute(null, "version", "1.1");
			serializer.attribute(null, "creator", "Marine Navigator");
			serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/1/1");
			serializer.attribute("http://www.w3.org/2001/XMLSchema-instance", "schemaLocation",
					"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd http://www.topografix.com/GPX/gpx_overlay/0/3 http://www.topografix.com/GPX/gpx_overlay/0/3/gpx_overlay.xsd");

			// metadata
			serializer.startTag(null, "metadata");
			serializer.startTag(null, "time");
			// Uses the time of export, since there is no metadata object here.
			serializer.text(dateFormat.format(new Date()));
			serializer.endTag(null, "time");
			serializer.endTag(null, "metadata");
			serializer.startTag(null, "trk");
			serializer.startTag(null, "trkseg");

			ArrayList<File> tracks = new ArrayList<File>();
			// An unreadable or empty directory still yields a valid document with one empty track
			// segment.
			if (path.canRead()) {
				FilenameFilter filter = new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// Names starting with a tilde are excluded from the merge.
						return !name.startsWith("~");
					}
				};
				File[] files = path.listFiles(filter);
				if (files != null)
					for (File file : files)
						tracks.add(file);
			}
			// Files are merged in case-insensitive name order, e.g. a.gpx, B.gpx, c.gpx.
			Collections.sort(tracks, new FileOrderComparator() {
				@Override
				public int compare(Object o1, Object o2) {
					return compareFiles((File) o1, (File) o2);
				}

				@Override
				public int compareFiles(File file1, File file2) {
					return file1.getName().compareToIgnoreCase(file2.getName());
				}
			});

			// Points of all files go into the same track; a file boundary starts a new segment
			// only if the parsed list contains a null.
			for (File file : tracks) {
				GpxReader parser = new GpxReader(file);
				ArrayList<NauticalLocation> points = new ArrayList<NauticalLocation>();
				// Only the third list is supplied, so only the points collected there are merged.
				parser.parse(null, null, points);
				parser.close();
				for (NauticalLocation p : points)
					if (p == null) {
						// segmentation
						serializer.endTag(null, "trkseg");
						serializer.startTag(null, "trkseg");
					} else {
						serializer.startTag(null, "trkpt");
						writePoint(p);
						serializer.endTag(null, "trkpt");
					}
			}

			serializer.endTag(null, "trkseg");
			serializer.endTag(null, "trk");
			// end tag gpx
			serializer.endTag(null, "gpx");
			serializer.endDocument();
		} catch (Exception e) {
			Log.w(TAG, e);
		}
	}

	private void writePoint(NauticalLocation p) throws IOException {
		// Attributes must come straight after the caller's start tag, before any child element is
		// written.
		serializer.attribute(null, "lat", String.valueOf(p.getLatitude()));
		serializer.attribute(null, "lon", String.valueOf(p.getLongitude()));
		serializer.startTag(null, "ele");
		serializer.text(String.valueOf(p.getAltitude()));
		serializer.endTag(null, "ele");
		serializer.startTag(null, "time");
		// The point's epoch milliseconds are formatted in UTC.
		serializer.text(dateFormat.format(new Date(p.getTime())));
		serializer.endTag(null, "time");
		// bundle
		Bundle extra = p.getExtras();
		// Each optional extra key maps to one GPX child element, written only when present.
		if (extra != null) {
			String name = extra.getString("Name");
			if (name != null) {
				serializer.startTag(null, "name");
				serializer.text(name);
				serializer.endTag(null, "name");
			}

			String cmt = extra.getString("Comment");
			if (cmt != null) {
				serializer.startTag(null, "cmt");
				serializer.text(cmt);
				serializer.endTag(null, "cmt");
			}

			String desc = extra.getString("Description");
			if (desc != null) {
				serializer.startTag(null, "desc");
				serializer.text(desc);
				serializer.endTag(null, "desc");
			}

			String sym = extra.getString("Symbol");
			if (sym != null) {
				serializer.startTag(null, "sym");
				serializer.text(sym);
				serializer.endTag(null, "sym");
			}

			String label = extra.getString("Label");
			if (label != null) {
				serializer.startTag(null, "extensions");
				serializer.startTag(null, "label");
				// The overlay namespace is declared on the label element so label and label_text
				// belong to it.
				serializer.attribute(null, "xmlns", "http://www.topografix.com/GPX/gpx_overlay/0/3");
				serializer.startTag(null, "label_text");
				serializer.text(label);
				serializer.endTag(null, "label_text");
				serializer.endTag(null, "label");
				serializer.endTag(null, "extensions");
			}
		}
	}

}
