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
			TAG = GpxWriter.class.getName();
	private XmlSerializer
			serializer;
	private BufferedWriter
			writer;
	private File
			file;
	private SimpleDateFormat
	  	dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

	/**
	 * Creates a <tt>ChartXmlWriter</tt> for the given chart file.
	 * @param file the chart file to create
	 */
	public ChartXmlWriter(File file)  {
		super();
		this.file = file;
		try {
			XmlPullParserFactory factory =
				XmlPullParserFactory.newInstance(
						System.getProperty(XmlPullParserFactory.PROPERTY_NAME), null);

			serializer = factory.newSerializer();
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
		writer = null;
	}

/**
	 * Writes all charts located in the same directory as the output file.
	 */
	public void writeCharts(ConcurrentHashMap<String, Chart> charts) {
		if (writer != null) {
			try {
				serializer.startDocument(null, null);
			    serializer.setPrefix("", "http://www.w3.org/2001/XMLSchema-instance");
				serializer.startTag(null, "");
				serializer.attribute(null, "version", "1");
				serializer.attribute(null, "creator", "Marine Navigator");
				serializer.attribute(null, "", "http://www.chartfiles.example/MNX/1");

				serializer.startTag(null, "metadata");
					serializer.startTag(null, "time");
						serializer.text(dateFormat.format(new Date()));
					serializer.endTag(null, "time");
				serializer.endTag(null, "metadata");
				serializer.startTag(null, "");
				if (charts != null) {
					for(Chart e : charts.values())
				      if (e.mnxFile != null && e.mnxFile.getParent().equalsIgnoreCase(file.getParent()))
				        writeChartEntry(e);
				}
				serializer.endTag(null, "");
				serializer.endTag(null, "");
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
		if (writer != null) {
			try {
				serializer.startDocument(null, null);
			    serializer.setPrefix("", "http://www.w3.org/2001/XMLSchema-instance");
				serializer.startTag(null, "");
				serializer.attribute(null, "version", "1");
				serializer.attribute(null, "creator", "Marine Navigator");
				serializer.attribute(null, "", "http://www.chartfiles.example/MNX/1");

				serializer.startTag(null, "metadata");
					serializer.startTag(null, "time");
						serializer.text(dateFormat.format(new Date()));
					serializer.endTag(null, "time");
				serializer.endTag(null, "metadata");
				if (chart.mnxFile != null)
					writeChartEntry(chart);
				serializer.endTag(null, "");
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
		serializer.startTag(null, "");

			serializer.attribute(null, "", chart.mnxFile.getName());
			serializer.startTag(null, "");
				serializer.text(chart.name);
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Long.toString(chart.timestamp));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Integer.toString(chart.rasterSize.x));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Integer.toString(chart.rasterSize.y));
				serializer.endTag(null, "");
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				float scale = chart.scale;
				serializer.text(
						(scale != (long)scale)?
							Float.toString(scale):
							Long.toString((long)scale));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Double.toString(chart.skew));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Integer.toString(chart.unitCount));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Integer.toString(chart.ostValue));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Boolean.toString(chart.valid));
			serializer.endTag(null, "");
			if (chart.valid) {
				serializer.startTag(null, "");
					serializer.text(Boolean.toString(chart.crossesDateline));
				serializer.endTag(null, "");
			}
			serializer.startTag(null, "");

			for(NauticalLocation l : chart.polygon) {
				serializer.startTag(null, "");
					serializer.startTag(null, "lon");
						serializer.text(Double.toString(l.getLongitude()));
					serializer.endTag(null, "lon");
					serializer.startTag(null, "lat");
						serializer.text(Double.toString(l.getLatitude()));
					serializer.endTag(null, "lat");
				serializer.endTag(null, "");
			}
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Integer.toString(chart.sourceEdition));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Integer.toString(chart.rasterEdition));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				if (chart.editionDate != null) serializer.text(dateFormat.format(chart.editionDate));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Integer.toString(chart.ntmEdition));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				serializer.text(Integer.toString(chart.ntmSubEdition));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				if (chart.mapDate != null) serializer.text(dateFormat.format(chart.mapDate));
			serializer.endTag(null, "");
			if (chart.projection2 instanceof Chart.MercatorProjection) {
				serializer.startTag(null, "");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).scale));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).yScale));
				serializer.endTag(null, "");
				serializer.startTag(null, "lonb");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).xOffset));
				serializer.endTag(null, "lonb");
				serializer.startTag(null, "latb");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).yOffset));
				serializer.endTag(null, "latb");
				serializer.startTag(null, "");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).xRef));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(((Chart.MercatorProjection) chart.projection2).yRef));
				serializer.endTag(null, "");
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
			serializer.startTag(null, "");
				serializer.text(Boolean.toString(chart.headerValid));
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				if (chart.headerKey != null) serializer.text(chart.headerKey);
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				if (chart.projection != null) serializer.text(chart.projection);
			serializer.endTag(null, "");
			serializer.startTag(null, "");
				if (chart.units != null) serializer.text(chart.units);
			serializer.endTag(null, "");
			if (chart.datum.lonShift != 0.0 || chart.datum.latShift != 0.0) {
				serializer.startTag(null, "");
					serializer.startTag(null, "dlon");
						serializer.text((Double.toString(chart.datum.lonShift)));
					serializer.endTag(null, "dlon");
					serializer.startTag(null, "dlat");
						serializer.text((Double.toString(chart.datum.latShift)));
					serializer.endTag(null, "dlat");
				serializer.endTag(null, "");
			}
			if (chart.projection2 instanceof Chart.PolynomialProjection) {
				writePolynomial("", ((Chart.PolynomialProjection) chart.projection2).toX);
				writePolynomial("", ((Chart.PolynomialProjection) chart.projection2).toY);
				writePolynomial("", ((Chart.PolynomialProjection) chart.projection2).toLon);
				writePolynomial("", ((Chart.PolynomialProjection) chart.projection2).toLat);
		 	}
		serializer.endTag(null, "");
	}

	private void writePolynomial(String name, PolynomialModel polynomial) throws IOException {
		serializer.startTag(null, name);
		  int dim = polynomial.getDimension();
			if (dim <= 3) {
			if (dim >= 1) {
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[0]));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[1]));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[2]));
				serializer.endTag(null, "");
			}
			if (dim >= 2) {
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[3]));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[4]));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[5]));
				serializer.endTag(null, "");
			}
			if (dim == 3) {
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[6]));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[7]));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[8]));
				serializer.endTag(null, "");
				serializer.startTag(null, "");
					serializer.text(Double.toString(polynomial.coefficients[9]));
				serializer.endTag(null, "");
			}
			serializer.startTag(null, "err");
				serializer.text(Double.toString(polynomial.error));
			serializer.endTag(null, "err");
			}
		serializer.endTag(null, name);
	}
}
