/*
 * Imports nautical raster charts (KAP files, plain or inside a zip, and prepared MNX archives)
 * into on-device chart sets and converts between geographic and chart pixel coordinates. importKap
 * and importMnx call resolveStorageFile to pick a storage location and isNewer to compare editions
 * with any existing header. importKap then decodes the run-length raster into tile zips for zoom
 * levels 1, 2, 4 and 8 in a temporary folder and swaps that folder into place. Both write or
 * extract the MNX header and register the chart in the shared chart map when its folder is the
 * selected chart set. buildProjection chooses a Mercator or polynomial Projection; geoToPixel and
 * pixelToGeo wrap it with the chart's datum shift. Progress and cancellation go through the
 * NavigationState handler and are checked after each stored tile.
 */
package de.taldevan.marinenavigator;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Chart header plus projection state. Fields marked transient are not serialized, so after
 * deserialization state is null and rasterDir and tempRasterDir must be set again.
 */
public class Chart extends BsbHeader implements Serializable {
	private final static String TAG = Chart.class.getName();

	/**
	 * Display and availability state of a chart; readChartInfo replaces a null value with
	 * UNSPECIFIED.
	 */
	public enum ChartState {
		UNSPECIFIED, ACTIVE, IN_VIEW, OUT_OF_VIEW, NO_CHART, LOCKED, CHART_SET_MISSING;
	}

	/**
	 * Maps between geographic locations and unrotated chart pixels. toScreen and toGeo are
	 * inverses of one fitted model. scaleAt gives pixels per minute of latitude, that is per
	 * nautical mile, and bearingAt gives the screen angle of north in degrees at a pixel.
	 */
	public interface Projection {
		public ScreenPoint toScreen(NauticalLocation where);

		public NauticalLocation toGeo(ScreenPoint where);

		public double scaleAt(NauticalLocation where, double rotation);
		
		public double bearingAt(ScreenPoint where, double rotation);
		
		public double maxError();
		
	}

	/**
	 * Mercator model rotated by the chart skew. Screen x is linear in longitude (scale pixels per
	 * radian), and screen y is linear in the Mercator ordinate atanh(sin(lat)) (yScale pixels per
	 * unit). The result is then rotated by the skew angle. The max*Error fields hold the worst
	 * round-trip residuals measured by fit.
	 */
	public static class MercatorProjection implements Projection {
		public double xRef;
		public double yRef;
		public double xOffset;
		public double yOffset;
		double cosRot;
		double sinRot;
		public double scale;
		public double yScale;
		public double maxXError;
		public double maxYError;
		public double maxLonError;
		public double maxLatError;
		private boolean wrapLongitude;

		/**
		 * skew is in degrees; only its cosine and sine are kept. With wrapLongitude, negative
		 * longitudes are shifted by 360 so that a chart spanning the dateline has one continuous x
		 * axis.
		 */
		public MercatorProjection(double skew, boolean wrapLongitude) {
			this.wrapLongitude = wrapLongitude;

			cosRot = Math.cos(skew / 180.0 * Math.PI);
			sinRot = Math.sin(skew / 180.0 * Math.PI);
		}

		/**
		 * Arguments are positional and are stored unchanged; callers must pass them in exactly
		 * this order, because no fitting or validation is done here.
		 */
		public void setParameters(double xScale, double yScale, double xOffset,
				double yOffset, double xRef, double yRef, double maxXError,
				double maxYError, double maxLonError, double maxLatError) {
			scale = xScale;
			this.yScale = yScale;
			this.xOffset = xOffset;
			this.yOffset = yOffset;
			this.xRef = xRef;
			this.yRef = yRef;
			this.maxXError = maxXError;
			this.maxYError = maxYError;
			this.maxLonError = maxLonError;
			this.maxLatError = maxLatError;
		}

		/**
		 * Fits the model from reference points. The horizontal scale comes from the two points
		 * with the smallest and largest rotated x, and the vertical scale from the southmost and
		 * northmost points. The list must not be empty, or Pmax stays null and the dereference
		 * below throws. The two x-extreme points need different longitudes, or dTheta is zero.
		 * Example: P0 at longitude 10 with rotated x 0 and Pmax at longitude 11 with rotated x
		 * 1000 give dTheta = 0.017453 rad and scale of about 57296 pixels per radian.
		 */
		public void fit(ArrayList<SerializedPosition> refPoints) {
			double minLat = 90;
			double maxLat = -90;
			double minProjection = Double.MAX_VALUE;
			double maxProjection = -Double.MAX_VALUE;
			SerializedPosition P0 = null;
			SerializedPosition Pmax = null;
			SerializedPosition N0 = null;
			SerializedPosition Nmax = null;
			for (SerializedPosition point : refPoints) {
				double value = point.location.getLatitude();
				if (value < minLat) {
					N0 = point;
					minLat = value;
				}
				if (value > maxLat) {
					Nmax = point;
					maxLat = value;
				}
				// Projects the pixel onto the skew-rotated x axis; the extremes of this value
				// along with the latitude extremes select the four anchor points.
				value = point.position.x * cosRot + point.position.y * sinRot;
				if (value < minProjection) {
					P0 = point;
					minProjection = value;
				}
				if (value > maxProjection) {
					Pmax = point;
					maxProjection = value;
				}
			}
			// Across the dateline the eastern anchor has a negative longitude. For example, P0 at
			// 179 and Pmax at -179 become 179 and 181, so dTheta is 2 degrees rather than -358.
			double maxLon = Pmax.location.getLongitude();
			if (wrapLongitude)
				maxLon += 360.0;
			maxProjection = Pmax.position.x * cosRot + Pmax.position.y * sinRot;
			minProjection = P0.position.x * cosRot + P0.position.y * sinRot;
			// Rotated y coordinates of the northmost and southmost anchors, using the same
			// rotation as toScreen.
			double yMax = Nmax.position.x * sinRot
					- Nmax.position.y * cosRot;
			double yMin = N0.position.x * sinRot
					- N0.position.y * cosRot;
			double dTheta = (maxLon - P0.location.getLongitude())
					/ 180.0 * Math.PI;
			scale = (maxProjection - minProjection) / dTheta;
			// Mercator ordinate ln((1+sin φ)/(1-sin φ))/2 of the southmost anchor. For φ = 45°
			// this is ln(5.828)/2 ≈ 0.8814, and for the equator it is 0.
			double minMerc = ((Math.log((1.0 + Math.sin(N0.location.getLatitude() / 180.0
					* Math.PI))
					/ (1.0 - Math.sin(N0.location.getLatitude() / 180.0
							* Math.PI))) / 2.0));
			double maxMerc = ((Math.log((1.0 + Math.sin(Nmax.location.getLatitude() / 180.0
					* Math.PI))
					/ (1.0 - Math.sin(Nmax.location.getLatitude() / 180.0
							* Math.PI))) / 2.0));
			// Pixels per unit of Mercator ordinate, taken between the southmost and northmost
			// anchors; equal latitudes there give a division by zero.
			yScale = (yMin - yMax) / (maxMerc - minMerc);
			// Longitude in degrees that maps to rotated x = 0, found by walking back minProjection
			// pixels from P0.
			xOffset = P0.location.getLongitude() - minProjection / scale * 180.0 / Math.PI;
			// The same offset in pixels; toScreen subtracts it and toGeo adds xOffset back, so the
			// two stay inverse.
			xRef = xOffset / 180.0 * Math.PI * scale;
			yRef = yScale * maxMerc + yMax;
			// Latitude whose Mercator ordinate is yRef / yScale, using atan(sinh(·)) as the
			// inverse of the ordinate formula.
			yOffset = Math.atan(Math.sinh(yRef / yScale)) / Math.PI * 180.0;
			// Round-trips every reference point both ways. The max*Error fields only grow here, so
			// they start from zero only on a new instance.
			for (SerializedPosition point : refPoints) {
				ScreenPoint aPrime = toScreen(new NauticalLocation(point.location));
				NauticalLocation aDoublePrime = toGeo(point.position);
				double xError = aPrime.x - point.position.x;
				if (Math.abs(xError) > maxXError)
					maxXError = Math.abs(xError);
				double yError = aPrime.y - point.position.y;
				if (Math.abs(yError) > maxYError)
					maxYError = Math.abs(yError);
				// longitude difference taken the short way around the globe
				double lonError = Math.abs(aDoublePrime.getLongitude() - point.location.getLongitude());
				// Takes the longitude difference the short way round; a raw 359.8 degree
				// difference counts as 0.2.
				if (360.0 - lonError < lonError)
					lonError = 360.0 - lonError;
				if (lonError > maxLonError)
					maxLonError = lonError;
				double latError = aDoublePrime.getLatitude() - point.location.getLatitude();
				if (Math.abs(latError) > maxLatError)
					maxLatError = Math.abs(latError);
			}
		}

		@Override
		public ScreenPoint toScreen(NauticalLocation where) {
			ScreenPoint result = new ScreenPoint();
			double lon = where.getLongitude();
			if (wrapLongitude && lon < 0)
				lon += 360.0;

			double x = (lon / 180.0 * Math.PI * scale) - xRef;
			double y = ((Math.log((1.0 + Math.sin(where.getLatitude() / 180.0 * Math.PI))
					/ (1.0 - Math.sin(where.getLatitude() / 180.0 * Math.PI))) / 2.0))
					* yScale - yRef;
			result.x = (float) (cosRot * x - sinRot * y);
			result.y = (float) (sinRot * x + cosRot * y);
			result.bearing = where.getBearing();
			return result;
		}

		@Override
		public NauticalLocation toGeo(ScreenPoint where) {
			NauticalLocation result = new NauticalLocation("gps");
			double xr = cosRot * where.x + sinRot * where.y;
			double y = -sinRot * where.x + cosRot * where.y;
			double lon = xr / scale / Math.PI * 180.0 + xOffset;
			if (lon > 180.0)
				lon -= 360;
			result.setLongitude(lon);
			double lat = (Math.atan(Math.sinh((yRef + y) / yScale)) / Math.PI) * 180.0;
			result.setLatitude(lat);
			return result;
		}

		@Override
		public double scaleAt(NauticalLocation where, double rotation) {
			return scale * Math.PI / 180.0 / 60.0
					/ Math.cos(where.getLatitude() / 180.0 * Math.PI);
		}

		@Override
		public double bearingAt(ScreenPoint where, double rotation) {
			return 0.0;
		}

		@Override
		public double maxError() {
			return Math.max(maxXError, maxYError);
		}
	}

	/**
	 * Model made of four fitted 2-D polynomials: toX and toY map (lon, lat) to pixels, and toLon
	 * and toLat map (x, y) back. It is used when the header carries coefficients or when enough
	 * reference points exist.
	 */
	public static class PolynomialProjection implements Projection {
		public PolynomialModel toX;
		public PolynomialModel toY;
		public PolynomialModel toLon;
		public PolynomialModel toLat;
		private boolean wrapLongitude;

		public PolynomialProjection(boolean wrapLongitude) {
			this.wrapLongitude = wrapLongitude;
		}

		public void setCoefficients(PolynomialModel toX_, PolynomialModel toY_,
				PolynomialModel toLon_, PolynomialModel toLat_) {
			toX = toX_;
			toY = toY_;
			toLon = toLon_;
			toLat = toLat_;
		}

		/**
		 * Polynomial order depends on the number of points: under 12 gives order 1, 12 to 19 gives
		 * order 2, and 20 or more gives order 3; 15 points therefore fit quadratics. If any of the
		 * four fits fails, the later fits are skipped and all models are set to null. Returns
		 * false in that case, and buildProjection then falls back to Mercator.
		 */
		public boolean fitPoints(ArrayList<SerializedPosition> refPoints) {
			int order = 3;
			if (refPoints.size() < 12)
				order = 1;
			else if (refPoints.size() < 20)
				order = 2;
			double[] x = new double[refPoints.size()];
			double[] y = new double[refPoints.size()];
			double[] lon = new double[refPoints.size()];
			double[] lat = new double[refPoints.size()];
			for (int i = 0; i < refPoints.size(); i++) {
				x[i] = refPoints.get(i).position.x;
				y[i] = refPoints.get(i).position.y;
				lon[i] = refPoints.get(i).location.getLongitude();
				// Uses the same longitude wrapping as toScreen, so fitted and evaluated inputs
				// match.
				if (wrapLongitude && lon[i] < 0.0)
					lon[i] += 360.0;
				lat[i] = refPoints.get(i).location.getLatitude();
			}
			toX = new PolynomialModel(order);
			toY = new PolynomialModel(order);
			toLon = new PolynomialModel(order);
			toLat = new PolynomialModel(order);
			boolean result = toX.fit(lon, lat, x) && toY.fit(lon, lat, y)
					&& toLon.fit(x, y, lon) && toLat.fit(x, y, lat);
			if (!result) {
				toLat = null;
				toLon = null;
				toY = null;
				toX = null;
			}
			return result;
		}

		@Override
		public ScreenPoint toScreen(NauticalLocation where) {
			double lon = where.getLongitude();
			if (wrapLongitude && lon < 0.0)
				lon += 360.0;
			double lat = where.getLatitude();
			ScreenPoint result = new ScreenPoint((float) toX.evaluate(lon, lat),
					(float) toY.evaluate(lon, lat));
			result.bearing = where.getBearing();
			return result;
		}

		@Override
		public NauticalLocation toGeo(ScreenPoint where) {
			double lon = toLon.evaluate(where.x, where.y);
			if (lon > 180.0)
				lon -= 360.0;
			NauticalLocation result = new NauticalLocation("gps");
			result.setLongitude(lon);
			result.setLatitude(toLat.evaluate(where.x, where.y));
			return result;
		}

		@Override
		public double scaleAt(NauticalLocation where, double rotation) {
			NauticalLocation north = new NauticalLocation(where.getLongitude(),
					where.getLatitude() + 0.5 / 60.0);
			NauticalLocation south = new NauticalLocation(where.getLongitude(),
					where.getLatitude() - 0.5 / 60.0);
			if (Math.cos(rotation * Math.PI / 180.0) > 1.0E-8)
				return Math.abs((toScreen(north).y - toScreen(south).y)
						/ Math.cos(rotation * Math.PI / 180.0));
			return Math.abs(toScreen(north).x - toScreen(south).x);
		}

		@Override
		public double bearingAt(ScreenPoint where, double rotation) {
			NauticalLocation location = toGeo(where);
			NauticalLocation here = new NauticalLocation(location.getLongitude(), location.getLatitude());
			where = toScreen(here);
			NauticalLocation north = new NauticalLocation(location.getLongitude(), location.getLatitude()+1.0/100.0);
			ScreenPoint result = toScreen(north);
			if (result.y != where.y)
				return Math.atan((result.x-where.x)/(result.y-where.y))*180.0 / Math.PI + rotation;
			else 
				if (result.x > where.x)
					return 90.0+rotation; // East
				else
					return -90.0+rotation; // West
		}
		
		@Override
		public double maxError() {
			return toX != null && toY != null ? Math.max(toX.error, toY.error) : 0.0;
		}
	}

	/**
	 * MNX header file; rasterDir is the same path without its extension and holds the tile zips
	 * "1", "2", "4" and "8".
	 */
	public File mnxFile;
	public transient File rasterDir;
	/**
	 * Stored Mercator parameters used only by readChartInfo to rebuild a MercatorProjection for
	 * serialized charts.
	 */
	public double xOffset;
	public double yOffset;
	public double xScale;
	public double yScale;
	public double xSkew;
	public double ySkew;

	public transient ChartState state;
	/**
	 * Active projection model chosen by buildProjection or readChartInfo; while it is null, the
	 * coordinate methods return empty results.
	 */
	public Projection projection2;

	/**
	 * Folder where writeRasterTiles builds the tile zips before importKap renames it to rasterDir.
	 */
	public transient File tempRasterDir;
	boolean headerValid;
	/**
	 * Name of the chart set header (.hdx); importMnx also uses it as the chart set folder name.
	 */
	public String headerKey;
	/**
	 * True when the eastern projection reference has a smaller longitude than the western one; it
	 * turns on longitude wrapping in the projections.
	 */
	boolean crossesDateline;
	/**
	 * Number of tiles stored so far across all zoom levels; writeRasterTiles sends it as progress.
	 */
	private transient int progressCount;

	public Chart() {
		super();
		headerValid = false;
		state = ChartState.UNSPECIFIED;
		headerKey = null;
		crossesDateline = false;
	}

	/**
	 * Returns null when loadAsset reports failure; otherwise the projection is built from the
	 * loaded header before returning.
	 */
	public static Chart loadFromName(String name) {
		Chart result = new Chart();
		if (!result.loadAsset(name))
			result = null;
		else
			result.buildProjection();
		return result;
	}

	/**
	 * Parses only the header through ChartReader and closes the reader before returning.
	 */
	public static Chart readHeader(File file) {
		ChartReader rdr = new ChartReader(file);
		Chart result = rdr.readChart();
		rdr.closeReader();
		return result;
	}

	/**
	 * An IOException is logged and turns into a null result.
	 */
	public static Chart readHeader(ZipFile zipFile, String name) {
		Chart result = null;
		try {
			InputStream in = zipFile.getInputStream(zipFile.getEntry(name));
			ChartReader rdr = new ChartReader(in);
			result = rdr.readChart();
			rdr.closeReader();
		} catch (IOException e) {
			Log.w(TAG, e);
		}
		return result;
	}

	/**
	 * Reads a serialized chart info file, converts it into an MNX header file next to it and deletes the
	 * original file on success.
	 */
	public static Chart readChartInfo(final File file) {
		Chart result = null;
		FileInputStream in = null;
		ObjectInputStream ois = null;
		try {
			in = new FileInputStream(file);
			ois = new ObjectInputStream(in);
			result = (Chart) ois.readObject();
			// Files without a validity flag are treated as valid only when they have a nonzero
			// scale and two distinct north and south reference objects.
			if (result.valid == null) {
				if ((result.scale != 0.0f) && (result.northmostRef != null)
						&& (result.southmostRef != null)
						&& (result.northmostRef != result.southmostRef)) {
					result.valid = true;
				} else {
					result.valid = false;
				}
			}
			// state is transient, so it is always null after deserialization.
			if (result.state == null)
				result.state = ChartState.UNSPECIFIED;
			// Rebuilds a Mercator projection from the stored offsets and scales without refitting.
			// The error bounds are left at zero.
			if (result.valid) {
				result.projection = "UNKNOWN";
				if (result.maxProjectionRef.location.getLongitude() < result.minProjectionRef.location.getLongitude())
					result.crossesDateline = true;
				result.projection2 = new MercatorProjection(result.skew, result.crossesDateline);
				((MercatorProjection) result.projection2).setParameters(result.xScale, result.yScale,
						result.xOffset, result.yOffset, result.xSkew, result.ySkew, 0.0, 0.0, 0.0, 0.0);
				result.datum = result.new DatumOffset();
			}
			// Falls back to the four raster corners, clockwise from the top-left pixel, as the
			// coverage polygon. This needs the projection from the step above.
			if ((result.polygon == null) || (result.polygon.size() < 3)) {
				result.polygon = new ArrayList<NauticalLocation>();
				result.polygon.add(new NauticalLocation(result.pixelToGeo(new ScreenPoint(0.0f, 0.0f))));
				result.polygon
						.add(new NauticalLocation(result.pixelToGeo(new ScreenPoint(
								result.rasterSize.width - 1, 0.0f))));
				result.polygon.add(new NauticalLocation(result.pixelToGeo(new ScreenPoint(
						result.rasterSize.width - 1, result.rasterSize.height - 1))));
				result.polygon
						.add(new NauticalLocation(result.pixelToGeo(new ScreenPoint(0.0f,
								result.rasterSize.height - 1))));
			}

			// Replaces a trailing ".kap" or ".KAP" with ".mnx", so "/c/a.KAP" becomes "/c/a.mnx";
			// other names keep their path.
			File mnx = new File(file.getPath().replaceAll("(\\.kap$|\\.KAP)$", ".mnx"));
			result.mnxFile = mnx;
			result.rasterDir = new File(mnx.getPath().substring(0,
					mnx.getPath().lastIndexOf('.')));
			ChartXmlWriter out = new ChartXmlWriter(mnx);
			out.writeChart(result);
			out.close();
			ois.close();
			ois = null;
			in.close();
			in = null;
			// The source file is deleted only after the MNX header is written and both streams are
			// closed. A chart already read is still returned when a later step throws; the source
			// file is then kept.
			file.delete();
		} catch (IOException e) {
			Log.w(TAG, String.format("Cannot open chart info file %s", file.getPath()));
		} catch (ClassNotFoundException e) {
			Log.w(TAG, String.format("Incompatible chart info file %s", file.getPath()));
		} finally {
			try {
				if (ois != null) {
					ois.close();
					ois = null;
				}
				if (in != null) {
					in.close();
					in = null;
				}
			} catch (IOException e) {
				Log.e(TAG, "Cannot close resources");
			}
		}
		return result;
	}

	/**
	 * Copies a prepared chart from an MNX archive. The header entry is read first and its
	 * headerKey picks the chart set folder. Then the header and the four tile zips are extracted,
	 * with progress 75, 86, 96 and 100. Cancellation throws and deletes the partial raster folder
	 * and MNX file. An IOException returns null without that cleanup.
	 */
	public static Chart importMnx(File file, String entryName, MarineNavigator.NavigationState state) {
		ZipFile zipFile = null;
		File rasterDir = null;
		File mnxFile = null;
		Chart result = null;
		try {
			zipFile = new ZipFile(file);
			result = readHeader(zipFile, entryName);
			if (result == null) {
				Log.i(TAG, "Invalid MNX header: " + entryName);
				return result;
			}

			// The chart set folder is named after headerKey when present, otherwise after the
			// first directory in entryName.
			mnxFile = resolveStorageFile(file, entryName, result.headerKey);
			if (mnxFile == null) {
				Log.e(TAG, "Storage not available to store charts");
				return null;
			}

			rasterDir = new File(mnxFile.getPath().substring(0,
					mnxFile.getPath().lastIndexOf('.')));

			// A raster folder without a parent cannot be created below a storage root, so the
			// archive is rejected.
			if (rasterDir.getParent() == null) {
				Log.e(TAG, "Invalid MNX archive structure");
				return null;
			}

			// Tile zips are stored in the archive as "<entry without extension>/<level>".
			final String name = entryName.substring(0, entryName.lastIndexOf('.'));
			if (mnxFile.exists()) {
				Chart oldHeader = readHeader(mnxFile);
				// An installed header that isNewer does not beat is kept and returned as is, and
				// nothing is extracted.
				if ((oldHeader != null) && !isNewer(result, oldHeader)) {
					Log.i(TAG, "chart is already up-to-date: " + entryName);
					return oldHeader;
				}
			}
			if (!rasterDir.exists()) {
				if (!rasterDir.mkdirs()) {
					Log.e(TAG, "Could not create destination folder \"" + rasterDir.getPath()
							+ "\" to store raster data");
					return null;
				}
			}
			ActivityHelper.extractZipEntry(zipFile, entryName, mnxFile);

			result.mnxFile = mnxFile;
			result.rasterDir = rasterDir;
			ActivityHelper.extractZipEntry(zipFile, name + File.separator + "1", new File(rasterDir,
					"1"));
			sendProgress(state.getHandler(), 75);
			if (state.isCancelled()) {
				// Cancellation is signalled by a plain Exception so the generic catch below
				// removes the partially copied files.
				throw new Exception("thread cancelled");
			}
			ActivityHelper.extractZipEntry(zipFile, name + File.separator + "2", new File(rasterDir,
					"2"));
			sendProgress(state.getHandler(), 86);
			if (state.isCancelled()) {
				throw new Exception("thread cancelled");
			}
			ActivityHelper.extractZipEntry(zipFile, name + File.separator + "4", new File(rasterDir,
					"4"));
			sendProgress(state.getHandler(), 96);
			if (state.isCancelled()) {
				throw new Exception("thread cancelled");
			}
			ActivityHelper.extractZipEntry(zipFile, name + File.separator + "8", new File(rasterDir,
					"8"));
			sendProgress(state.getHandler(), 100);
			if (state.isCancelled()) {
				throw new Exception("thread cancelled");
			}

			// Copies the chart set header to the app's "headers" folder once. It is taken from the
			// entry's own archive directory, so "SetA/c.mnx" with key "SetA" reads
			// "SetA/SetA.hdx". Missing entries are skipped, and paths that resolve outside the
			// folder are ignored.
			if (result != null && result.headerKey != null) {
				File headersDir = new File(MarineNavigator.getInstance().getExternalFilesDir(null),
						"headers");
				File existingHeader = new File(headersDir, result.headerKey + ".hdx");
				if (isInsideFolder(headersDir, existingHeader) && !existingHeader.exists()) {
					if (!headersDir.exists() && !headersDir.mkdirs()) {
						Log.e(TAG, "Could not create folder \"" + headersDir.getPath()
								+ "\" to store chart set header");
						return null;
					} else {
						String path = entryName.substring(0, entryName.lastIndexOf(File.separatorChar))
								+ File.separator + result.headerKey + ".hdx";
						if (zipFile.getEntry(path) != null)
							ActivityHelper.extractZipEntry(zipFile, path, existingHeader);
					}
				}
			}

		} catch (IOException e) {
			Log.w(TAG, String.format("Cannot open zip entry of file %s", file.getName()));
			result = null;
		} catch (Exception e) {
			Log.w(TAG, String.format("Import Cancelled"));
			ActivityHelper.deleteRecursive(rasterDir);
			if (mnxFile != null) {
				mnxFile.delete();
			}
			result = null;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
					zipFile = null;
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
		}

		// Only a fully imported chart reaches this point; the early returns above leave through
		// the try block. It is added to the live chart map only when its folder is the selected
		// chart set.
		if (result != null) {
			if ((MarineNavigator.getInstance() != null)
					&& PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getInstance())
							.getString("ChartSetName", "").equals(mnxFile.getParentFile().getName())) {
				MarineNavigator.getCharts().put(result.mnxFile.getName(), result);
			}
		}

		return result;
	}

	/**
	 * Imports a raw KAP file (entryName null) or a KAP entry inside a zip. The header is parsed,
	 * and the header and raster are rewritten only when they differ from an installed copy. Raster
	 * tiles go to a temporary folder that replaces rasterDir only after all tiles are written.
	 */
	public static Chart importKap(File file, String entryName, MarineNavigator.NavigationState state) {
		Chart result = null;

		// Without a header key the chart set is "Default" for a plain file or the zip's base name
		// for a zip entry.
		File mnxFile = resolveStorageFile(file, entryName, null);
		if (mnxFile == null) {
			Log.e(TAG, "Storage not available to store charts");
			return null;
		}

		final File destDir = mnxFile.getParentFile();

		if (!destDir.exists()) {
			if (!destDir.mkdirs()) {
				Log.e(TAG, "Could not create destination folder \"" + destDir.getPath()
						+ "\" to store charts");
				return null;
			}
		} else if (!destDir.isDirectory() || !(destDir.canWrite())) {
			Log.e(TAG, "Cannot write into folder " + destDir.getPath());
			return null;
		}

		result = new Chart();
		ZipFile zipFile = null;
		try {
			boolean valid;

			if (entryName == null) {
				valid = result.parseStream(new FileInputStream(file));
			} else {
				zipFile = new ZipFile(file);
				ZipEntry entry = zipFile.getEntry(entryName);
				// For zip entries, the entry CRC serves as the timestamp, so an unchanged entry is
				// recognized on reimport without comparing editions.
				result.timestamp = entry.getCrc();
				valid = result.parseStream(zipFile.getInputStream(entry));
			}
			if (!valid) {
				return null;
			}
			result.mnxFile = mnxFile;
			result.rasterDir = new File(mnxFile.getPath().substring(0,
					mnxFile.getPath().lastIndexOf('.')));
		} catch (FileNotFoundException e) {
			Log.w(TAG, String.format("Cannot find file %s", file.getName()));
			return null;
		} catch (IOException e) {
			Log.w(TAG, String.format("Cannot open zip entry of file %s", file.getName()));
			return null;
		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
					zipFile = null;
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
		}

		boolean writeHeader;
		boolean writeData;

		// Decision table. With the same CRC, the raster is kept, and the header is rewritten only
		// if the force_bsb_header_update preference is set. Newer editions rewrite both. Equal
		// editions with a changed raster size rewrite both. Anything else rewrites nothing. A
		// missing or unreadable old header means both are written.
		if (result.mnxFile.exists()) {
			Chart oldHeader = readHeader(mnxFile);
			if (oldHeader != null) {
				if ((result.timestamp != -1) && (result.timestamp == oldHeader.timestamp)) {
					if (MarineNavigator.getInstance() != null)
						writeHeader = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getInstance())
								.getBoolean("force_bsb_header_update", false);
					else
						writeHeader = false;
					writeData = false;
				} else {
					if (isNewer(result, oldHeader)) {
						writeHeader = writeData = true;
					} else if ((result.sourceEdition == oldHeader.sourceEdition)
							&& (result.rasterEdition == oldHeader.rasterEdition)
							&& (result.ntmEdition == oldHeader.ntmEdition)
							&& (result.ntmSubEdition == oldHeader.ntmSubEdition)
							&& ((result.rasterSize.width != oldHeader.rasterSize.width) || (result.rasterSize.height != oldHeader.rasterSize.height))) {
						writeHeader = writeData = true;
					} else {
						writeHeader = writeData = false;
					}
				}
			} else {
				writeHeader = writeData = true;
			}
		} else {
			writeHeader = writeData = true;
		}

		// Built in every case, so the returned chart can convert coordinates even when nothing was
		// written.
		result.buildProjection();

		if (writeData) {
			// All imports into one chart set use the same scratch folder, which is cleared first.
			result.tempRasterDir = new File(destDir, "rasterDataTmp");
			if (result.tempRasterDir.exists() && !ActivityHelper.deleteRecursive(result.tempRasterDir)) {
				Log.w(TAG, String.format("Cannot delete file %s", result.tempRasterDir.getName()));
			}
			if (!result.tempRasterDir.mkdirs()) {
				Log.w(TAG, String.format("Cannot make directory %s", result.tempRasterDir.getName()));
				return null;
			}
			if (!result.writeRasterTiles(file, entryName, state)) {
				if (result.tempRasterDir.exists()) {
					Log.w(TAG, "Could not read raster data");
					if (!ActivityHelper.deleteRecursive(result.tempRasterDir)) {
						Log.w(TAG, String.format("Cannot clean up %s", result.tempRasterDir.getName()));
					}
				}
				return null;
			}
			// Swap: the old rasterDir is renamed to "<rasterDir>-tmp", the new tiles are renamed
			// in, and the backup is deleted. If the second rename fails, the backup is renamed
			// back so a working raster stays in place.
			File tmpDir = new File(result.rasterDir.getPath() + "-tmp");
			if (result.rasterDir.exists()) {
				if (tmpDir.exists() && !ActivityHelper.deleteRecursive(tmpDir)) {
					Log.w(TAG, String.format("Cannot delete existing tmp dir %s", tmpDir.getName()));
					return null;
				}
				if (!result.rasterDir.renameTo(tmpDir)) {
					Log.w(TAG, String.format("Cannot rename file %s to tmp", result.rasterDir.getName()));
					return null;
				}
			}
			if (!result.tempRasterDir.renameTo(result.rasterDir)) {
				Log.w(TAG, String.format("Cannot rename file %s to rasterDataDir", result.tempRasterDir.getName()));
				if (tmpDir.exists()) {
					if (!tmpDir.renameTo(result.rasterDir)) {
						Log.w(TAG, String.format("Cannot rename file %s back to rasterDataDir", tmpDir.getName()));
					}
				}
				if (!ActivityHelper.deleteRecursive(result.tempRasterDir)) {
					Log.w(TAG, String.format("Cannot clean up dir %s", result.tempRasterDir.getName()));
				}
				return null;
			}
			if (!ActivityHelper.deleteRecursive(tmpDir)) {
				Log.w(TAG, String.format("Cannot delete tmp dir %s", tmpDir.getName()));
			}
		}

		// The chart is removed from the live map before its header file is replaced. It is added
		// back only if its folder is the selected chart set.
		if (writeHeader) {
			MarineNavigator.getCharts().remove(result.mnxFile.getName());
			if (result.mnxFile.exists() && !result.mnxFile.delete()) {
				Log.w(TAG, String.format("Cannot delete file %s", result.mnxFile.getName()));
			}
			ChartXmlWriter out = new ChartXmlWriter(result.mnxFile);
			out.writeChart(result);
			out.close();
			if ((MarineNavigator.getInstance() != null)
					&& PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getInstance())
							.getString("ChartSetName", "").equals(destDir.getName())) {
				MarineNavigator.getCharts().put(result.mnxFile.getName(), result);
			}
		}

		return result;

	}

	/**
	 * Builds "charts/<set>/<name>.mnx". For example, a plain "abc.kap" gives "Default/abc.mnx",
	 * the entry "Set/c.mnx" gives "Set/c.mnx", and the entry "d/c.kap" in "pack.zip" gives
	 * "pack/c.mnx"; hdxName replaces the set name. A storage location that already holds the file
	 * wins at once. Otherwise the location with the most free space is chosen. Returns null when
	 * no location qualifies.
	 */
	private static File resolveStorageFile(File file, String entryName, String hdxName) {
		File result = null;
		long bestStore = 0;
		String mnxSetName = null;
		String mnxName = null;

		if (entryName == null) {
			if (hdxName == null) {
				mnxSetName = "Default";
			} else {
				mnxSetName = hdxName;
			}
			mnxName = file.getName().substring(0, file.getName().lastIndexOf('.')) + ".mnx";
		} else if (entryName.toUpperCase(Locale.US).endsWith(".MNX")) {
			if (hdxName == null) {
				mnxSetName = entryName.substring(0, entryName.indexOf(File.separator));
			} else {
				mnxSetName = hdxName;
			}
			mnxName = entryName.substring(entryName.lastIndexOf(File.separator) + 1);
		} else {
			if (hdxName == null) {
				mnxSetName = file.getName().substring(0, file.getName().lastIndexOf('.'));
			} else {
				mnxSetName = hdxName;
			}
			mnxName = entryName.substring(entryName.lastIndexOf(File.separator) + 1,
					entryName.lastIndexOf('.'))
					+ ".mnx";
		}
		String store = "charts" + File.separator + mnxSetName + File.separator + mnxName;
		for (File storage : ActivityHelper.getStorageDirs(MarineNavigator.getInstance())) {
			if (storage != null) {
				File newName = new File(storage, store);
				// Rejects names whose canonical path leaves the "charts" folder, for example
				// through ".." in an archive entry.
				if (!isInsideFolder(new File(storage, "charts"), newName)) {
					Log.e(TAG, "illegal chart path: " + store);
					continue;
				}
				if (newName.exists())
					return newName;
				try {
					StatFs stat = new StatFs(storage.getPath());
					// The block count is widened before multiplying, so 1,000,000 blocks of 4096
					// bytes give 4,096,000,000 instead of an overflowed int.
					long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
					if (bestStore < available) {
						bestStore = available;
						result = newName;
					}
				} catch (IllegalArgumentException e) {
					Log.e(TAG, "illegal path: " + storage.getPath(), e);
				}
			}
		}
		return result;
	}

	private static boolean isInsideFolder(File base, File file) {
		try {
			// The trailing separator keeps "/x/charts2/a" from counting as inside "/x/charts".
			// Canonicalization failure counts as outside.
			String basePath = base.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Compares (sourceEdition, rasterEdition, ntmEdition, ntmSubEdition) in that order and needs
	 * the new header to be strictly greater. Old (3,1,5,0) against new (3,2,0,0) is newer because
	 * rasterEdition rises. Identical tuples are not newer. A null old header always is.
	 */
	private static boolean isNewer(Chart newHeader, Chart oldHeader) {
		return ((oldHeader == null)
				|| ((newHeader.sourceEdition >= oldHeader.sourceEdition)
						&& ((newHeader.sourceEdition != oldHeader.sourceEdition) || (newHeader.rasterEdition >= oldHeader.rasterEdition)
								&& ((newHeader.rasterEdition != oldHeader.rasterEdition) || (newHeader.ntmEdition >= oldHeader.ntmEdition)
										&& (((newHeader.ntmEdition != oldHeader.ntmEdition) || (newHeader.ntmSubEdition > oldHeader.ntmSubEdition)))))));
	}

	/**
	 * Only valid headers get a projection. A header declared MERCATOR is fitted as Mercator.
	 * Otherwise the header's polynomial coefficients are used with their errors measured on the
	 * reference points. Without coefficients, three or more points get a fitted polynomial that
	 * falls back to Mercator on failure, and fewer points go straight to Mercator.
	 */
	private void buildProjection() {
		// Set up projection parameters
		if (valid) {
			if (maxProjectionRef.location.getLongitude() < minProjectionRef.location.getLongitude())
				crossesDateline = true;
			if (projection == null)
				projection = "UNKNOWN";
			if (projection.equals("MERCATOR")) {
				projection2 = new MercatorProjection(skew, crossesDateline);
				((MercatorProjection) projection2).fit(refPoints);
			} else if ((waypointX != null) && (waypointY != null) && (plotX != null)
					&& (plotY != null)) {
				double[] x = new double[refPoints.size()];
				double[] y = new double[refPoints.size()];
				double[] lat = new double[refPoints.size()];
				double[] lon = new double[refPoints.size()];
				for (int i = 0; i < refPoints.size(); i++) {
					x[i] = refPoints.get(i).position.x;
					y[i] = refPoints.get(i).position.y;
					lat[i] = refPoints.get(i).location.getLatitude();
					lon[i] = refPoints.get(i).location.getLongitude();
				}
				// Residuals are computed on unwrapped longitudes; the projection wraps them only
				// when evaluating.
				waypointX.error = waypointX.computeError(lon, lat, x);
				waypointY.error = waypointY.computeError(lon, lat, y);
				plotX.error = plotX.computeError(x, y, lon);
				plotY.error = plotY.computeError(x, y, lat);
				projection2 = new PolynomialProjection(crossesDateline);
				((PolynomialProjection) projection2).setCoefficients(waypointX, waypointY,
						plotX, plotY);
			} else if (refPoints.size() >= 3) {
				projection2 = new PolynomialProjection(crossesDateline);
				if (!((PolynomialProjection) projection2).fitPoints(refPoints)) {
					projection2 = new MercatorProjection(skew, crossesDateline);
					((MercatorProjection) projection2).fit(refPoints);
				}
			} else {
				projection2 = new MercatorProjection(skew, crossesDateline);
				((MercatorProjection) projection2).fit(refPoints);
			}
			// Corners are appended only after projection2 exists, because pixelToGeo needs it. Any
			// one or two existing polygon points are kept in front of them.
			if (polygon.size() < 3) {
				polygon.add(new NauticalLocation(pixelToGeo(new ScreenPoint(0.0f, 0.0f))));
				polygon.add(new NauticalLocation(pixelToGeo(new ScreenPoint((float) rasterSize.width - 1, 0.0f))));
				polygon.add(new NauticalLocation(pixelToGeo(new ScreenPoint(rasterSize.width - 1, (float) rasterSize.height - 1))));
				polygon.add(new NauticalLocation(pixelToGeo(new ScreenPoint(0.0f, (float) rasterSize.height - 1))));
			}
		}
	}

	/**
	 * Convert a latitude/longitude position to a pixel position. The datum shift of the chart is removed
	 * before the projection model transforms the geographic location to an x/y position.
	 * 
	 * @param where
	 *            the geographic location
	 * @return the pixel position, or an empty point if the chart has no valid projection
	 */
	public ScreenPoint geoToPixel(NauticalLocation where) {
		if (!valid || (projection2 == null))
			return new ScreenPoint();
		// Datum offsets are in arcseconds and divided by 3600 to get degrees, so a longitude
		// offset of 36 shifts the location by 0.01°.
		NauticalLocation location = new NauticalLocation(where.getLongitude() - datum.longitudeOffset / 3600.0,
				where.getLatitude() - datum.latitudeOffset / 3600.0, where.getBearing());
		return projection2.toScreen(location);
	}

	/**
	 * Convert a pixel position back to a geographic location. The projection model transforms the x/y
	 * position and the datum shift of the chart is added to the result.
	 * 
	 * @param where
	 *            a pixel position on the chart
	 * @return the geographic location, or an empty "gps" location if the chart has no valid projection
	 */
	public NauticalLocation pixelToGeo(ScreenPoint where) {
		NauticalLocation location;
		if (valid && (projection2 != null)) {
			NauticalLocation geo = projection2.toGeo(where);
			// Adds the same arcsecond datum offsets that geoToPixel subtracts, keeping the two
			// conversions inverse.
			location = new NauticalLocation(geo.getLongitude() + datum.longitudeOffset / 3600.0,
					geo.getLatitude() + datum.latitudeOffset / 3600.0);
		} else {
			location = new NauticalLocation("gps");
		}
		return location;
	}

	/**
	 * The chart skew is passed as the rotation; returns 0 when the chart has no projection.
	 */
	public double getResolution(NauticalLocation location) {
		return valid && (projection2 != null) ? projection2.scaleAt(location, skew) : 0.0;
	}

	public double getNorthAngle(ScreenPoint where) {
		return valid && (projection2 != null) ? projection2.bearingAt(where, skew) : 0.0;
	}
	
	/**
	 * Decodes the run-length encoded raster data into 240x320 tiles stored in the zip file "1" and builds
	 * the down-scaled tile sets "2", "4" and "8" from it.
	 */
	@SuppressLint("NewApi")
	private boolean writeRasterTiles(File file, String entryName, MarineNavigator.NavigationState navigation) {
		int imageQuality;
		Bitmap.CompressFormat compressFormat;

		if (MarineNavigator.getInstance() != null) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getInstance());
			// The stored value must name a Bitmap.CompressFormat constant, and the quality must be
			// an integer string. Both are read before the try block, so errors here are not
			// caught.
			compressFormat = Bitmap.CompressFormat.valueOf(prefs.getString("bitmap_compress_format", "PNG"));
			imageQuality = Integer.parseInt(prefs.getString("bitmap_compress_quality", "50"));
		} else {
			compressFormat = Bitmap.CompressFormat.valueOf("PNG");
			imageQuality = 50;
		}

		ZipFile zipFile = null;
		ZipFile tileZip = null;
		FileOutputStream fileOutputStream = null;
		ZipOutputStream zipOutputStream = null;
		InputStream inputStream = null;
		DataInputStream dataStream = null;
		ByteArrayOutputStream byteArrayOutputStream = null;
		progressCount = 0;
		boolean result = true;

		try {
			long zipEntrySize;
			// The uncompressed size is needed to find the row index table at the end of the data.
			if (entryName != null) {
				zipFile = new ZipFile(file);
				zipEntrySize = zipFile.getEntry(entryName).getSize();
			} else {
				zipEntrySize = file.length();
			}
			fileOutputStream = new FileOutputStream(new File(tempRasterDir, String.valueOf(1)));
			zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
			// Tiles are already compressed images, so entries are STORED and the deflater is
			// switched off.
			zipOutputStream.setLevel(Deflater.NO_COMPRESSION);
			// Initial capacity equals one uncompressed 240×320 ARGB tile (240·320·4 bytes).
			byteArrayOutputStream = new ByteArrayOutputStream(307200);
			if (entryName == null) {
				inputStream = new FileInputStream(file);
			} else {
				inputStream = zipFile.getInputStream(zipFile.getEntry(entryName));
			}
			dataStream = new DataInputStream(inputStream);
			// the row index table is stored at the end of the raster data
			int index[] = new int[rasterSize.height];
			// The last (height + 1) 4-byte words hold the table; the first height of them are read
			// as row start offsets. For height 1000, 4004 bytes before the end are skipped. An
			// offset beyond the data throws.
			dataStream.skipBytes((int) zipEntrySize - (1 + rasterSize.height) * 4);
			for (int i = 0; i < rasterSize.height; i++) {
				index[i] = dataStream.readInt();
				if (index[i] >= zipEntrySize)
					throw new Exception("corrupt file - wrong index table entry");
			}
			// The first pass consumed the stream, so it is reopened to read the rows from the
			// start.
			dataStream.close();
			inputStream.close();

			if (entryName == null) {
				inputStream = new FileInputStream(file);
			} else {
				inputStream = zipFile.getInputStream(zipFile.getEntry(entryName));
			}
			dataStream = new DataInputStream(inputStream);
			int pixels[] = new int[240 * 320];
			int pixptr = 0;
			int firstRowOffset = index[0];
			// Each run byte holds a continuation flag in bit 7, the color id in the next
			// imageFormat bits, and run length bits below. For imageFormat 4, colorShift is 3,
			// runLengthMask 0x07 and colorMask 0x78.
			int colorShift = 7 - imageFormat;
			int runLengthMask = (1 << colorShift) - 1;
			int colorMask = ((1 << imageFormat) - 1) << colorShift;

			// One bitmap is reused for every tile; setPixels overwrites it each time.
			Bitmap tile = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);

			byte row[];
			// Per strip row: rCode and rCount keep a run that spilled past the tile's right edge
			// into the next tile column, and offset is the read position in the row buffer.
			int rCode[] = new int[320];
			int rCount[] = new int[320];
			int offset[] = new int[320];

			int cellX = 0;
			dataStream.skip(index[0]);
			// Loads the bytes of the first strip of up to 320 rows. Each row starts with a
			// variable-length row number whose bytes have bit 7 set except the last, and that
			// number is skipped.
			if (rasterSize.height <= 320) {
				int len = (int) zipEntrySize - (1 + rasterSize.height) * 4 - firstRowOffset;
				row = new byte[len];
				int lenRead = 0;
				while (len > lenRead) {
					int count = inputStream.read(row, lenRead, len - lenRead);
					if (count < 0)
						throw new Exception("unexpected end of file");
					lenRead += count;
				}
				for (int i = 0; i < rasterSize.height; i++) {
					rCode[i] = 0;
					rCount[i] = 0;
					offset[i] = index[i] - firstRowOffset;
					while ((row[offset[i]] & 0x80) != 0)
						offset[i]++;
					offset[i]++;
				}
			} else {
				// Heights above 320 read only up to the start of row 320; the next strips are
				// loaded later.
				int len = index[320] - firstRowOffset;
				row = new byte[len];
				int lenRead = 0;
				while (len > lenRead) {
					int count = inputStream.read(row, lenRead, len - lenRead);
					if (count < 0)
						throw new Exception("unexpected end of file");
					lenRead += count;
				}
				for (int i = 0; i < 320; i++) {
					rCode[i] = 0;
					rCount[i] = 0;
					offset[i] = index[i] - firstRowOffset;
					while ((row[offset[i]] & 0x80) != 0)
						offset[i]++;
					offset[i]++;
				}
			}
			// Color ids are masked to 7 bits before lookup.
			int realColors[] = new int[palette.length]; // use only 7-bit color ids
			System.arraycopy(palette, 0, realColors, 0, palette.length);
			int i = 0;
			// Each pass of the outer loop produces one 240×320 tile. The inner loop decodes 240
			// pixels of every row in the current strip at column cellX.
			while (i < rasterSize.height) {
				// decode 240 pixels of each row of the current strip of up to 320 rows
				do {
					int stripRow = i % 320;
					// A carried run shorter than 240 is drawn first and decoding continues. A run
					// of 240 or more fills the whole tile row and is reduced by 240.
					if (rCount[stripRow] < 240) {
						for (int j = 0; j < rCount[stripRow]; j++) {
							pixels[pixptr] = realColors[rCode[stripRow] & 0x7F];
							pixptr++;
						}
						int rLength = rCount[stripRow];
						while (rLength < 240) {
							// A zero byte ends the row's data; the rest of that tile row is not
							// decoded.
							if (row[offset[stripRow]] == 0) {
								rCount[stripRow] = 0;
								break;
							}
							// Example with imageFormat 4: 0x9A then 0x05 gives color 3, starting
							// bits 2 and then (2<<7)+5 = 261. The stored length is one less than
							// the run, so the run is 262 pixels. From rLength 0, 240 pixels are
							// drawn and 22 are carried into the next tile column.
							int colorId = (row[offset[stripRow]] & colorMask) >> colorShift;
							int value = row[offset[stripRow]] & runLengthMask;
							if ((row[offset[stripRow]++] & 0x80) != 0) {
								while ((row[offset[stripRow]] & 0x80) != 0) {
									value = (value << 7) + (row[offset[stripRow]++] & 0x7F);
								}
								value = (value << 7) + row[offset[stripRow]++];
							}
							value++;
							if ((rLength + value) < 240) {
								for (int j = 0; j < value; j++) {
									pixels[pixptr] = realColors[colorId & 0x7F];
									pixptr++;
								}
								rLength += value;
							} else {
								for (int j = rLength; j < 240; j++) {
									pixels[pixptr] = realColors[colorId & 0x7F];
									pixptr++;
								}
								rCode[stripRow] = colorId;
								rCount[stripRow] = rLength + value - 240;
								rLength = 240;
							}
						}
						// In the last column only rasterSize.width - cellX pixels per row belong
						// in the tile. Moving pixptr back keeps the row stride at tileWidth: with
						// width 1000 and cellX 960, 240 are written and 200 taken back, leaving
						// 40.
						if (cellX + 240 >= rasterSize.width) {
							pixptr = pixptr + rasterSize.width - (rLength + cellX);
						}
						i++;
					} else {
						for (int j = 0; j < 240; j++) {
							pixels[pixptr] = realColors[rCode[stripRow] & 0x7F];
							pixptr++;
						}
						rCount[stripRow] -= 240;
						i++;
					}
				} while (((i % 320) != 0) && (i < rasterSize.height));
				int tileWidth = 240;
				int tileHeight = 320;
				// The last strip holds height % 320 rows (40 for 1000), or a full 320. The bitmap
				// is cleared to white so no rows from an earlier tile remain.
				if (i == rasterSize.height) {
					tileHeight = rasterSize.height % 320;
					if (tileHeight == 0)
						tileHeight = 320;
					tile.eraseColor(Color.WHITE);
				}
				// The name uses the strip's top row, so cellX 480 in rows 320 to 639 gives
				// "480-320".
				String fileName = String.valueOf(cellX) + "-" + String.valueOf(i - tileHeight);
				// After the last column the next strip's row bytes are loaded and cellX returns to
				// 0. Otherwise i is moved back to the strip's first row so the same rows are
				// decoded for the next column.
				if ((cellX + 240) >= rasterSize.width) {
					tileWidth = rasterSize.width % 240;
					if (tileWidth == 0)
						tileWidth = 240;
					tile.eraseColor(Color.WHITE);
					// Read new indices
					if (i < rasterSize.height - 320) {
						int len = index[i + 320] - index[i];
						row = new byte[len];
						int lenRead = 0;
						while (len > lenRead) {
							int count = inputStream.read(row, lenRead, len - lenRead);
							if (count < 0)
								throw new Exception("unexpected end of file");
							lenRead += count;
						}
						for (int j = 0; j < 320; j++) {
							rCode[j] = 0;
							rCount[j] = 0;
							offset[j] = index[i + j] - index[i];
							while ((row[offset[j]] & 0x80) != 0)
								offset[j]++;
							offset[j]++;
						}
					} else if (i < rasterSize.height) {
						// The final strip ends where the index table begins.
						int len = (int) zipEntrySize - (1 + rasterSize.height) * 4 - index[i];
						row = new byte[len];
						int lenRead = 0;
						while (len > lenRead) {
							int count = inputStream.read(row, lenRead, len - lenRead);
							if (count < 0)
								throw new Exception("unexpected end of file");
							lenRead += count;
						}
						for (int j = 0; j < rasterSize.height - i; j++) {
							rCode[j] = 0;
							rCount[j] = 0;
							offset[j] = index[i + j] - index[i];
							while ((row[offset[j]] & 0x80) != 0)
								offset[j]++;
							offset[j]++;
						}
					}
					cellX = 0;
				} else {
					i -= tileHeight;
					cellX += 240;
				}
				// The stride is tileWidth, matching the packed rows that the pixptr adjustment
				// produced.
				tile.setPixels(pixels, 0, tileWidth, 0, 0, tileWidth, tileHeight);
				byteArrayOutputStream.reset();
				tile.compress(compressFormat, imageQuality, byteArrayOutputStream);
				byte[] buffer = byteArrayOutputStream.toByteArray();
				// A STORED entry must carry its size, compressed size and CRC before putNextEntry.
				ZipEntry entry = new ZipEntry(fileName);
				entry.setMethod(ZipEntry.STORED);
				entry.setSize(buffer.length);
				entry.setCompressedSize(buffer.length);
				CRC32 crc = new CRC32();
				crc.update(buffer);
				entry.setCrc(crc.getValue());
				zipOutputStream.putNextEntry(entry);
				zipOutputStream.write(buffer);
				zipOutputStream.closeEntry();
				// Progress here is a running tile count, not a percentage.
				sendProgress(navigation.getHandler(), ++progressCount);
				if (navigation.isCancelled()) {
					throw new Exception("thread cancelled");
				}
				pixptr = 0;
			}
			dataStream.close();
			inputStream.close();
			zipOutputStream.close();
			fileOutputStream.close();

			// Decoded tiles reuse one bitmap through inBitmap where supported, so each one must be
			// drawn before the next decode.
			BitmapFactory.Options options = createDecodeOptions(Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888));
			Bitmap bmOverlay = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
			Canvas canvasOverlay = new Canvas(bmOverlay);
			// With a scale of 0.5, a 2×2 block of 240×320 tiles drawn at 240 and 320 offsets fits
			// into one 240×320 tile.
			canvasOverlay.scale(0.5f, 0.5f);
			Paint iconPaint = new Paint();
			iconPaint.setAntiAlias(true);
			iconPaint.setFilterBitmap(true);
			int zoomLevel = 1;
			// Builds level 2 from "1", level 4 from "2" and level 8 from "4", one zip each.
			do {
				// combine 2x2 tiles of the previous level into one tile of half the resolution
				tileZip = new ZipFile(new File(tempRasterDir, String.valueOf(zoomLevel)),
						ZipFile.OPEN_READ);
				zoomLevel = zoomLevel * 2;
				fileOutputStream = new FileOutputStream(new File(tempRasterDir,
						String.valueOf(zoomLevel)));
				zipOutputStream = new ZipOutputStream(new BufferedOutputStream(fileOutputStream));
				zipOutputStream.setLevel(Deflater.NO_COMPRESSION);

				int baseRow = 0;
				int baseIndex = 0;

				do {
					bmOverlay.eraseColor(Color.WHITE);
					for (int tileRow = 0; tileRow < 2; tileRow++) {
						for (int tileCol = 0; tileCol < 2; tileCol++) {
							// Reads the block whose top-left source tile is baseIndex-baseRow.
							// Tiles missing at the right or bottom edge stay white.
							ZipEntry entry = tileZip.getEntry(String.valueOf(tileCol * 240 + baseIndex)
									+ "-" + String.valueOf(tileRow * 320 + baseRow));
							if (entry != null) {
								Bitmap bitmap = BitmapFactory.decodeStream(
										tileZip.getInputStream(entry), null, options);
								if (bitmap != null) {
									canvasOverlay.drawBitmap(bitmap, bmOverlay.getWidth() * tileCol,
											bmOverlay.getHeight() * tileRow, iconPaint);
								}
							}
						}
					}
					byteArrayOutputStream.reset();
					bmOverlay.compress(compressFormat, imageQuality, byteArrayOutputStream);
					byte[] buffer = byteArrayOutputStream.toByteArray();
					// Halving the coordinates keeps output names on the 240×320 grid, so block
					// "480-640" becomes "240-320" and the next level can step the same way.
					ZipEntry entry = new ZipEntry(String.valueOf(baseIndex / 2) + "-"
							+ String.valueOf(baseRow / 2));
					entry.setMethod(ZipEntry.STORED);
					entry.setSize(buffer.length);
					entry.setCompressedSize(buffer.length);
					CRC32 crc = new CRC32();
					crc.update(buffer);
					entry.setCrc(crc.getValue());
					zipOutputStream.putNextEntry(entry);
					zipOutputStream.write(buffer);
					zipOutputStream.closeEntry();
					sendProgress(navigation.getHandler(), ++progressCount);
					if (navigation.isCancelled()) {
						zipOutputStream.close();
						fileOutputStream.close();
						tileZip.close();
						throw new Exception("thread cancelled");
					}
					// Moves 480 pixels right. When no tile starts there, it moves 640 down to the
					// next block row, and when that row has no "0-" tile the level is finished.
					baseIndex += 480;
					if (tileZip.getEntry(String.valueOf(baseIndex) + "-" + String.valueOf(baseRow)) == null) {
						baseRow += 640;
						if (tileZip.getEntry(String.valueOf(0) + "-" + String.valueOf(baseRow)) == null) {
							zipOutputStream.close();
							fileOutputStream.close();
							tileZip.close();
							break;
						}
						baseIndex = 0;
					}
				} while (true);
			} while (zoomLevel < 8);

		} catch (Exception e) {
			Log.w(TAG, e);
			result = false;
		} finally {
			if (dataStream != null) {
				try {
					dataStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
			if (zipOutputStream != null) {
				try {
					zipOutputStream.close();
				} catch (Exception e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
			if (byteArrayOutputStream != null) {
				try {
					byteArrayOutputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
			if (tileZip != null) {
				try {
					tileZip.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}
		}

		return result;
	}

	@SuppressLint("NewApi")
	private BitmapFactory.Options createDecodeOptions(Bitmap bmOverlay) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		if (Build.VERSION.SDK_INT >= 11) {
			options.inBitmap = bmOverlay;
			options.inSampleSize = 1;
		}
		return options;
	}

	/**
	 * Sends message 0 with the value under the key "progress"; nothing is sent when the handler is
	 * null.
	 */
	private static void sendProgress(Handler handler, int progress) {
		if (handler != null) {
			Message msg = handler.obtainMessage(0);
			Bundle data = new Bundle();
			data.putInt("progress", progress);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

}
