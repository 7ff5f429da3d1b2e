/*
 * Writes chart metadata as an XML document into one file through an XmlPullParser serializer
 * wrapped around a buffered file writer. The constructor opens the file and binds the serializer.
 * Then writeChart writes a single chart, or writeCharts writes every chart that sits in the same
 * directory as the output file. Both build the same mnx root and metadata header and call
 * writeChartEntry for each chart; writeChartEntry calls writePolynomial for polynomial
 * projections. close must be called afterwards to release the file, and once it has been called,
 * further writes do nothing.
 */
package de.taldevan.marinenavigator;

import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ChartXmlWriter {
	private static final String
			TAG = ChartXmlWriter.class.getName();
	/**
	 * Created and bound to writer in the constructor; every write method emits its elements
	 * through it.
	 */
	private XmlSerializer
			serializer;
	/**
	 * Stays null when the constructor could not create the serializer or open the file, and is
	 * reset to null by close; both write methods check it and silently skip writing while it is
	 * null.
	 */
	private BufferedWriter
			writer;
	private File
			file;
	/**
	 * Month/day/year with a US locale, used both for the metadata time stamp and for the edition
	 * and map dates of each chart, so all dates in the file share one format.
	 */
	private SimpleDateFormat
	  	dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	/**
	 * Creates a <tt>ChartXmlWriter</tt> for the given chart file.
	 * @param file the chart file to create
	 */
	public ChartXmlWriter(File file)  {
		super();
		this.file = file;
		// Failures here are only logged, so a caller cannot tell from the constructor whether
		// output is possible; a failed open leaves writer null and later writes become no-ops.
		try {
			XmlPullParserFactory factory =
				XmlPullParserFactory.newInstance(
						System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);

			serializer = factory.newSerializer();
			// FileWriter creates the file or truncates an existing one as soon as the object is
			// constructed, before any chart is written.
			writer = new BufferedWriter(new FileWriter(file));
			serializer.setOutput(writer);
		} catch (XmlPullParserException e) {
			Log.w(TAG, e);
		} catch (IOException e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Closes all resources, including the underlying
	 * stream.
	 */
	public void close() {
		try {
			if (writer != null) writer.close();
		} catch (IOException e) {
			Log.e(TAG, "Cannot close resources");
		}
		// Cleared even when close threw, so the write methods refuse to touch a writer that may be
		// half closed.
		writer = null;
	}

/**
	 * Writes all charts located in the same directory as the output file.
	 */
	public void writeCharts(ConcurrentHashMap<String, Chart> charts) {
		// The header written here (root mnx with version, creator and namespace, then
		// metadata/time) is identical to the one in writeChart, but chart entries are wrapped in a
		// bcl list element.
		if (writer != null) {
			try {
				serializer.startDocument(null, null);
			    serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				serializer.startTag(null, "mnx");
				serializer.attribute(null, "version", "1");
				serializer.attribute(null, "creator", "Marine Navigator");
				// The namespace is written as an ordinary attribute while every tag uses a null
				// namespace, so the default namespace appears only as text on the root element.
				serializer.attribute(null, "xmlns", "http://www.chartfiles.example/MNX/1");

				serializer.startTag(null, "metadata");
					serializer.startTag(null, "time");
						// Only the current day is recorded, in dateFormat's pattern, with no time
						// of day.
						serializer.text(dateFormat.format(new Date()));
					serializer.endTag(null, "time");
				serializer.endTag(null, "metadata");
				serializer.startTag(null, "bcl");
				if (charts != null) {
					// Charts without an mnxFile, or whose file lives in another directory
					// (compared ignoring case), are skipped, so the list holds only charts stored
					// next to this output file.
					for(Chart e : charts.values())
				      if (e.mnxFile != null && e.mnxFile.getParent().equalsIgnoreCase(file.getParent()))
				        writeChartEntry(e);
				}
				serializer.endTag(null, "bcl");
				serializer.endTag(null, "mnx");
				serializer.endDocument();
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}
/**
	 * Writes the given chart to the output file.
	 */
	public void writeChart(Chart chart) {
		// Unlike writeCharts, the single bc element is placed directly under mnx with no bcl
		// wrapper.
		if (writer != null) {
			try {
				serializer.startDocument(null, null);
			    serializer.setPrefix("xsi", "http://www.w3.org/2001/XMLSchema-instance");
				serializer.startTag(null, "mnx");
				serializer.attribute(null, "version", "1");
				serializer.attribute(null, "creator", "Marine Navigator");
				serializer.attribute(null, "xmlns", "http://www.chartfiles.example/MNX/1");

				serializer.startTag(null, "metadata");
					serializer.startTag(null, "time");
						serializer.text(dateFormat.format(new Date()));
					serializer.endTag(null, "time");
				serializer.endTag(null, "metadata");
				// Without an mnxFile the document still gets its header and metadata but no chart
				// element.
				if (chart.mnxFile != null)
					writeChartEntry(chart);
				serializer.endTag(null, "mnx");
				serializer.endDocument();
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}
	/**
	 * Writes a single chart element to the output file.
	 */
	private void writeChartEntry(Chart chart) throws IOException {
		// Emits one bc element with child elements in a fixed order. Some groups are conditional:
		// dlc appears only for valid charts, the Mercator parameters only for a Mercator
		// projection, dtm only for a non-zero datum shift, and the four polynomials only for a
		// polynomial projection.
		serializer.startTag(null, "bc");

			// Only the file name is stored; the directory is implied by where the output file
			// itself lives.
			serializer.attribute(null, "file", chart.mnxFile.getName());
			serializer.startTag(null, "na");
				serializer.text(chart.name);
			serializer.endTag(null, "na");
			serializer.startTag(null, "crc");
				// The crc element carries the chart timestamp as a decimal long.
				serializer.text(Long.toString(chart.timestamp));
			serializer.endTag(null, "crc");
			serializer.startTag(null, "sz");
				serializer.startTag(null, "x");
					serializer.text(Integer.toString(chart.rasterSize.width));
				serializer.endTag(null, "x");
				serializer.startTag(null, "y");
					serializer.text(Integer.toString(chart.rasterSize.height));
				serializer.endTag(null, "y");
			serializer.endTag(null, "sz");
			serializer.startTag(null, "sc");
				// Whole-number scales are written without a fraction, so 25000.0 becomes "25000",
				// while 12.5 stays "12.5".
				float scale = chart.scale;
				serializer.text(
						(scale != (long)scale)?
							Float.toString(scale):
							Long.toString((long)scale));
			serializer.endTag(null, "sc");
			serializer.startTag(null, "sk");
				serializer.text(Double.toString(chart.skew));
			serializer.endTag(null, "sk");
			serializer.startTag(null, "nu");
				serializer.text(Integer.toString(chart.unitCount));
			serializer.endTag(null, "nu");
			serializer.startTag(null, "os");
				serializer.text(Integer.toString(chart.ostValue));
			serializer.endTag(null, "os");
			serializer.startTag(null, "hld");
				serializer.text(Boolean.toString(chart.valid));
			serializer.endTag(null, "hld");
			// The dateline flag is written only for valid charts.
			if (chart.valid) {
				serializer.startTag(null, "dlc");
					serializer.text(Boolean.toString(chart.crossesDateline));
				serializer.endTag(null, "dlc");
			}
			serializer.startTag(null, "plg");

			// One ml element per polygon vertex, longitude before latitude; an empty polygon
			// yields an empty plg element.
			for(NauticalLocation l : chart.polygon) {
				serializer.startTag(null, "ml");
					serializer.startTag(null, "lon");
						serializer.text(Double.toString(l.getLongitude()));
					serializer.endTag(null, "lon");
					serializer.startTag(null, "lat");
						serializer.text(Double.toString(l.getLatitude()));
					serializer.endTag(null, "lat");
				serializer.endTag(null, "ml");
			}
			serializer.endTag(null, "plg");
			serializer.startTag(null, "se");
				serializer.text(Integer.toString(chart.sourceEdition));
			serializer.endTag(null, "se");
			serializer.startTag(null, "re");
				serializer.text(Integer.toString(chart.rasterEdition));
			serializer.endTag(null, "re");
			serializer.startTag(null, "ed");
				// A null edition date still produces an empty ed element, so the element is always
				// present; nd, csn, pr and un follow the same rule.
				if (chart.editionDate != null) serializer.text(dateFormat.format(chart.editionDate));
			serializer.endTag(null, "ed");
			serializer.startTag(null, "nae");
				serializer.text(Integer.toString(chart.ntmEdition));
			serializer.endTag(null, "nae");
			serializer.startTag(null, "nie");
				serializer.text(Integer.toString(chart.ntmSubEdition));
			serializer.endTag(null, "nie");
			serializer.startTag(null, "nd");
				if (chart.mapDate != null) serializer.text(dateFormat.format(chart.mapDate));
			serializer.endTag(null, "nd");
			// The Mercator fit parameters, the reference offsets and the four maximum error values
			// are written only when projection2 is a MercatorProjection.
			if (chart.projection2 instanceof Chart.MercatorProjection) {
				serializer.startTag(null, "xpr");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).scale));
				serializer.endTag(null, "xpr");
				serializer.startTag(null, "ypr");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).yScale));
				serializer.endTag(null, "ypr");
				serializer.startTag(null, "lonb");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).xOffset));
				serializer.endTag(null, "lonb");
				serializer.startTag(null, "latb");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).yOffset));
				serializer.endTag(null, "latb");
				serializer.startTag(null, "xb");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).xRef));
				serializer.endTag(null, "xb");
				serializer.startTag(null, "yb");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).yRef));
				serializer.endTag(null, "yb");
				serializer.startTag(null, "errx");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).maxXError));
				serializer.endTag(null, "errx");
				serializer.startTag(null, "erry");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).maxYError));
				serializer.endTag(null, "erry");
				serializer.startTag(null, "errlon");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).maxLonError));
				serializer.endTag(null, "errlon");
				serializer.startTag(null, "errlat");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).maxLatError));
				serializer.endTag(null, "errlat");
			}
			serializer.startTag(null, "ie");
				serializer.text(Boolean.toString(chart.headerValid));
			serializer.endTag(null, "ie");
			serializer.startTag(null, "csn");
				if (chart.headerKey != null) serializer.text(chart.headerKey);
			serializer.endTag(null, "csn");
			serializer.startTag(null, "pr");
				if (chart.projection != null) serializer.text(chart.projection);
			serializer.endTag(null, "pr");
			serializer.startTag(null, "un");
				if (chart.units != null) serializer.text(chart.units);
			serializer.endTag(null, "un");
			// The datum block is omitted when both offsets are exactly zero.
			if (chart.datum.longitudeOffset != 0.0 || chart.datum.latitudeOffset != 0.0) {
				serializer.startTag(null, "dtm");
					serializer.startTag(null, "dlon");
						serializer.text((Double.toString(chart.datum.longitudeOffset)));
					serializer.endTag(null, "dlon");
					serializer.startTag(null, "dlat");
						serializer.text((Double.toString(chart.datum.latitudeOffset)));
					serializer.endTag(null, "dlat");
				serializer.endTag(null, "dtm");
			}
			// Writes the forward (wpx, wpy) and the inverse (pwx, pwy) polynomials, in that order.
			if (chart.projection2 instanceof Chart.PolynomialProjection) {
				writePolynomial("wpx", ((Chart.PolynomialProjection) chart.projection2).toX);
				writePolynomial("wpy", ((Chart.PolynomialProjection) chart.projection2).toY);
				writePolynomial("pwx", ((Chart.PolynomialProjection) chart.projection2).toLon);
				writePolynomial("pwy", ((Chart.PolynomialProjection) chart.projection2).toLat);
		 	}
		serializer.endTag(null, "bc");
	}

	/**
	 * Coefficient indexes map to letters: a-c are indexes 0-2 (dimension 1 and up), d-f are
	 * indexes 3-5 (dimension 2 and up), and g-j are indexes 6-9 (dimension 3 only), followed by
	 * err. For a dimension 0 model only err is written, and for a dimension above 3 the element is
	 * left empty.
	 */
	private void writePolynomial(String name, PolynomialModel polynomial) throws IOException {
		serializer.startTag(null, name);
		  int dim = polynomial.getDimension();
			if (dim <= 3) {
			if (dim >= 1) {
				serializer.startTag(null, "a");
					serializer.text(Double.toString(polynomial.coefficients[0]));
				serializer.endTag(null, "a");
				serializer.startTag(null, "b");
					serializer.text(Double.toString(polynomial.coefficients[1]));
				serializer.endTag(null, "b");
				serializer.startTag(null, "c");
					serializer.text(Double.toString(polynomial.coefficients[2]));
				serializer.endTag(null, "c");
			}
			if (dim >= 2) {
				serializer.startTag(null, "d");
					serializer.text(Double.toString(polynomial.coefficients[3]));
				serializer.endTag(null, "d");
				serializer.startTag(null, "e");
					serializer.text(Double.toString(polynomial.coefficients[4]));
				serializer.endTag(null, "e");
				serializer.startTag(null, "f");
					serializer.text(Double.toString(polynomial.coefficients[5]));
				serializer.endTag(null, "f");
			}
			if (dim == 3) {
				serializer.startTag(null, "g");
					serializer.text(Double.toString(polynomial.coefficients[6]));
				serializer.endTag(null, "g");
				serializer.startTag(null, "h");
					serializer.text(Double.toString(polynomial.coefficients[7]));
				serializer.endTag(null, "h");
				serializer.startTag(null, "i");
					serializer.text(Double.toString(polynomial.coefficients[8]));
				serializer.endTag(null, "i");
				serializer.startTag(null, "j");
					serializer.text(Double.toString(polynomial.coefficients[9]));
				serializer.endTag(null, "j");
			}
			serializer.startTag(null, "err");
				serializer.text(Double.toString(polynomial.error));
			serializer.endTag(null, "err");
			}
		serializer.endTag(null, name);
	}
}
