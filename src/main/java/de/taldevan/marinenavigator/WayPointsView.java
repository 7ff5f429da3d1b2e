/*
 * Holds the waypoint list that the chart overlay draws and edits, and stores it as GPX.
 * Construction loads the list from "~waypoints" in the app's external files directory. Adding,
 * removing, clearing, loading, renaming and deleting by touch all write it back there, and
 * exportGpx copies a named set to bsb_root/waypoints on external storage. onDraw converts each
 * point through the ChartView, so setChartView must come before the view is shown, and the view
 * stays hidden while the list is empty. handleTouch deletes or edits the nearest point, or arms a
 * cursor for move and set, which setCursorPosition drags and resetCursor clears.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class WayPointsView extends View implements CursorController {

	private final static String TAG = WayPointsView.class.getName();

	private Paint paint;
	private Display display;
	private ArrayList<NauticalLocation> wayPoints;
	private ChartView chartView;
	/**
	 * A touch tolerance of 30 density-independent pixels, converted to screen pixels: at density
	 * 2.0 it is 60 px.
	 */
	private final float hitRadius;
	private Context context;
	private SharedPreferences preferences;
	private DisplayMetrics dm;
	/**
	 * The screen point where the moving or newly placed symbol is drawn. Null means there is no
	 * cursor, and onDraw then skips movingSymbol.
	 */
	private DefaultFloatPoint cursorPosition;
	private SymbolCatalog.Symbol movingSymbol;
	private static final int NUM_SYMBOL_TEXT_SIZE = 12;
	/**
	 * The index picked by the last handleTouch. setCursorPosition reuses it, so the list must not
	 * change while a move is in progress.
	 */
	private int selectedIndex;
	/**
	 * The action id from the last handleTouch. setCursorPosition moves a waypoint only when this
	 * is move_waypoint.
	 */
	private int command;
	private int color;
	/**
	 * GPX metadata of the current set. It is null until a file is loaded or a name is set, and
	 * again after clear.
	 */
	private GpxMetadata wayPointSet;
	private File waypointsDir;
	private SimpleDateFormat mFormat;

	/**
	 * All three constructors repeat the same setup because the final hitRadius must be assigned in
	 * each. init comes last because it loads points into the list created just before it.
	 */
	public WayPointsView(Context context) {
		super(context);
		this.context = context;
		this.mFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
		this.paint = new Paint();
		this.wayPoints = new ArrayList<NauticalLocation>();
		this.wayPointSet = null;
		this.command = 0;
		this.color = 0xFFF000C0;
		this.display = ((WindowManager) MarineNavigator.getInstance().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.dm = getResources().getDisplayMetrics();
		this.hitRadius = 30.0f * dm.density;
		init();
	}

	public WayPointsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.mFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
		this.paint = new Paint();
		this.wayPoints = new ArrayList<NauticalLocation>();
		this.wayPointSet = null;
		this.command = 0;
		this.color = 0xFFF000C0;
		this.display = ((WindowManager) MarineNavigator.getInstance().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.dm = getResources().getDisplayMetrics();
		this.hitRadius = 30.0f * dm.density;
		init();
	}

	public WayPointsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		this.mFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
		this.paint = new Paint();
		this.wayPoints = new ArrayList<NauticalLocation>();
		this.wayPointSet = null;
		this.command = 0;
		this.color = 0xFFF000C0;
		this.display = ((WindowManager) MarineNavigator.getInstance().getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		this.dm = getResources().getDisplayMetrics();
		this.hitRadius = 30.0f * dm.density;
		init();
	}

	/**
	 * The view starts hidden even when points were loaded, so nothing is drawn before setChartView
	 * supplies the chart it converts through.
	 */
	private void init() {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		loadWayPoints();
		setVisibility(View.GONE);
	}

	public void setChartView(ChartView chartView) {
		this.chartView = chartView;
		if (!wayPoints.isEmpty()) {
			setVisibility(View.VISIBLE);
		}
	}

	public String getFileName() {
		return wayPointSet != null ? wayPointSet.name : null;
	}

	/**
	 * Public entry for callers that changed a waypoint object in place, such as the list screen
	 * after an edit.
	 */
	public void save() {
		saveTempFile();
	}

	private void saveTempFile() {
		File file = new File(waypointsDir, "~waypoints");
		if (file != null) {
			GpxWriter gpxWriter = new GpxWriter(file);
			gpxWriter.writeGpx(wayPointSet, wayPoints, null, null);
			gpxWriter.close();
		} else {
			Toast.makeText(
					context,
					"Cannot save way points.",
					Toast.LENGTH_LONG).show();
		}
	}

	private void loadWayPoints() {
		// Also sets waypointsDir, which every later save relies on. On first run the directory is
		// created and the list starts empty.
		File dirFile = context.getExternalFilesDir(null);
		waypointsDir = new File(dirFile, "waypoints");
		if (waypointsDir.exists()) {
			File file = new File(waypointsDir, "~waypoints");
			if (file.exists()) {
				GpxReader gpxReader = new GpxReader(file);
				wayPointSet = gpxReader.parse(wayPoints, null, null);
				gpxReader.close();
			}
		} else {
			if (!waypointsDir.mkdirs()) {
				Log.w(TAG, "Cannot create waypoints tmp directory.");
			}
		}
	}

	/**
	 * Creates the metadata on first use, then rewrites the temp file and exports the set under the
	 * new name.
	 */
	public void setFileName(String value) {
		if (wayPointSet == null) {
			wayPointSet = new GpxMetadata();
		}
		wayPointSet.name = value;
		saveTempFile();
		exportGpx();
	}

	public void exportGpx() {
		// Exports only a named set, and only when external storage is mounted; otherwise it
		// returns without any message. A set named "route" is written to
		// bsb_root/waypoints/route.gpx.
		if (wayPointSet != null && wayPointSet.name != null
				&& ActivityHelper.isExternalStorageMounted()) {
			File dir = new File(Environment.getExternalStorageDirectory(),
					"bsb_root" + File.separator + "waypoints");
			if (dir.exists() || dir.mkdirs()) {
				File file = new File(dir, wayPointSet.name + ".gpx");
				GpxWriter gpxWriter = new GpxWriter(file);
				gpxWriter.writeGpx(wayPointSet, wayPoints, null, null);
				gpxWriter.close();
			} else {
				Toast.makeText(
						context,
						"Cannot create waypoints data directory on external storage. Check permissions.",
						Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Merges a GPX file into the current list. An empty path does nothing. A point is skipped when
	 * both latitude and longitude lie within 0.00001 degrees (about 1.1 m of latitude) of a listed
	 * one. Points added earlier from the same file count as listed. The set name is taken from the
	 * file name without its extension: "route.gpx" gives "route", and a name without a dot is
	 * taken whole.
	 */
	public void loadFile(String path) {
		if (!path.equals("")) {
			File file = new File(path);
			if (file != null) {
				// Loaded points go into a separate list first, so each one can be checked against
				// the current points before merging.
				ArrayList<NauticalLocation> loadedPoints = new ArrayList<NauticalLocation>();
				GpxReader gpxReader = new GpxReader(file);
				// The loaded file's metadata replaces the current set's metadata.
				wayPointSet = gpxReader.parse(loadedPoints, null, null);
				gpxReader.close();
				for (NauticalLocation loadedPoint : loadedPoints) {
					boolean duplicate = false;
					for (NauticalLocation wp : wayPoints) {
						if (Math.abs(loadedPoint.getLongitude() - wp.getLongitude()) < 0.00001)
							if (Math.abs(loadedPoint.getLatitude() - wp.getLatitude()) < 0.00001)
								duplicate = true;
					}
					if (!duplicate)
						wayPoints.add(loadedPoint);
				}
				String name = file.getName();
				wayPointSet.name = name.lastIndexOf(".") < 0 ? name : name.substring(0, name.lastIndexOf("."));
				if (!wayPoints.isEmpty()) {
					saveTempFile();
					setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public boolean hasFileName() {
		return wayPointSet != null && wayPointSet.name != null;
	}

	/**
	 * elapsedMillis is the time since the man over board was marked. Above 30 s, "-<minutes>" is
	 * appended, rounded to the nearest minute: 90000 gives "-2" and 45000 gives "-1".
	 */
	public void addManOverBoard(NauticalLocation l, long elapsedMillis) {
		Bundle bundle = new Bundle();
		bundle.putString("Description", "Man Over Board");
		String minutesSuffix = "";
		if (elapsedMillis > 30000) {
			minutesSuffix = "-"
					+ Long.toString((elapsedMillis + 30000) / (60 * 1000));
		}
		// The text uses the current time rather than the moment of marking, so the label reads
		// "MOB " followed by the time and, for example, "-2".
		bundle.putString("Comment",
				"at " + mFormat.format(new Date(System.currentTimeMillis()))
						+ minutesSuffix);
		bundle.putString("Label", "MOB "
				+ mFormat.format(new Date(System.currentTimeMillis())) + minutesSuffix);
		bundle.putString("Symbol", "MOB");
		l.setExtras(bundle);
		addWayPoint(l);
	}

	public void addWayPoint(NauticalLocation wayPoint) {
		wayPoints.add(wayPoint);
		saveTempFile();
		setVisibility(View.VISIBLE);
		invalidate();
	}

	public void clear() {
		// Also drops the set metadata, so the next save writes an unnamed set.
		wayPoints.clear();
		wayPointSet = null;
		saveTempFile();
		setVisibility(View.GONE);
		invalidate();
	}

	public void removeWayPoint(NauticalLocation wayPoint) {
		// Removes the first element equal to the argument and hides the view once the last point
		// is gone.
		wayPoints.remove(wayPoint);
		saveTempFile();
		if (wayPoints.isEmpty()) {
			setVisibility(View.GONE);
		}
		invalidate();
	}

	public ArrayList<NauticalLocation> getList() {
		// A shallow copy: callers may reorder or drop entries freely, but the waypoint objects are
		// shared, so changing one changes it here too.
		return (ArrayList<NauticalLocation>) wayPoints.clone();
	}

	@Override
	public void onDraw(android.graphics.Canvas c) {
		super.onDraw(c);
		c.setDensity(android.graphics.Bitmap.DENSITY_NONE);

		if ((wayPoints != null)
				&& preferences.getBoolean("nav_way_points", true)) {
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			// "symbol_size" is a string preference divided by 40, so the default "120" gives a
			// factor of 3.0.
			float f = Float.parseFloat(preferences.getString("symbol_size",
					"120")) / 40.0f;
			// Zoom is clamped to the range 0.5 to 2.0, so 3.5 draws as 2.0. With the default size
			// at zoom 1, the text size is 12 × 3.0 × 1 = 36.
			float zoom = chartView.getZoom() > 2.0f ? 2.0f
					: (chartView.getZoom() < 0.5 ? 0.5f : chartView.getZoom());
			paint.setTextSize(NUM_SYMBOL_TEXT_SIZE * f * zoom);
			int count = 0;
			for (NauticalLocation l : wayPoints) {
				SymbolCatalog.Symbol symbol;
				String text = null;
				Bundle extras = l.getExtras();
				// Points without extras get the cross-hairs symbol and no text. An empty label
				// falls back to the name.
				if (extras != null) {
					symbol = SymbolCatalog.getInstance().getSymbol(
							extras.getString("Symbol"));
					text = extras.getString("Label");
					if (text == null || text.length() == 0) {
						text = extras.getString("Name");
					}
				} else {
					symbol = SymbolCatalog.getInstance().getSymbol(
							"Cross Hairs");
				}
				if (symbol.isVisible()
						&& drawWayPoint(c, chartView.toScreen(chartView
								.getChart().geoToPixel(l)), symbol, text, f,
								zoom)) {
					// Only points actually drawn on screen are counted, and drawing stops once the
					// 101st has been drawn.
					++count;
					if (101 == count) {
						break;
					}
				}
			}
			if ((movingSymbol != null) && (cursorPosition != null)) {
				drawWayPoint(c, cursorPosition, movingSymbol, null, f, zoom);
			}
		}
	}

	private boolean drawWayPoint(Canvas c, DefaultFloatPoint point,
			SymbolCatalog.Symbol symbol, String text, float f, float zoom) {
		boolean result = false;
		// Points outside the display bounds, where the edges count as inside, are not drawn and
		// return false, so they are not counted.
		if ((!(point.x < 0))
				&& (!(point.x > display.getWidth()))
				&& (!(point.y < 0))
				&& (!(point.y > display.getHeight()))) {
			Bitmap bm = symbol.getBitmap();
			Matrix m = new Matrix();
			m.setScale(zoom, zoom);
			Bitmap bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
					bm.getHeight(), m, false);
			// The bitmap's top-left corner sits at the point minus the symbol size scaled by f and
			// zoom.
			c.drawBitmap(bitmap, point.x - symbol.getWidth() * f * zoom,
					point.y - symbol.getHeight() * f * zoom, paint);
			if (text != null) {
				// The text is drawn twice at the same spot. The first pass is white with a stroke
				// width of f, which under FILL_AND_STROKE gives an outline. The second pass is in
				// color with no stroke, on top of it.
				paint.setStrokeWidth(f);
				paint.setColor(Color.WHITE);
				int s = 3;
				c.drawText(text, point.x + bitmap.getWidth()
						- (symbol.getWidth() - s) * f * zoom, point.y, paint);
				paint.setStrokeWidth(0);
				paint.setColor(color);
				c.drawText(text, point.x + bitmap.getWidth()
						- (symbol.getWidth() - s) * f * zoom, point.y, paint);
			}
			result = true;
		}
		return result;
	}

	@Override
	public boolean handleTouch(int action, DefaultFloatPoint touchPoint) {
		// Clearing cursorPosition first hides any earlier moving symbol, because onDraw draws it
		// only when both fields are set.
		command = action;
		cursorPosition = null;
		NauticalLocation location = chartView.getChart().pixelToGeo(
				chartView.toMap(touchPoint));
		switch (command) {
		case R.id.delete_waypoint:
			selectedIndex = ActivityHelper.nearestWaypointFiltered(
					location, wayPoints, true);
			if (selectedIndex >= 0) {
				NauticalLocation waypoint = wayPoints.get(selectedIndex);
				DefaultFloatPoint wpp = chartView
						.toScreen(chartView.getChart().geoToPixel(waypoint));
				// Squared distances avoid a square root. With a 60 px radius, a tap 50 px away
				// (2500 < 3600) hits and one 70 px away (4900) misses.
				float maxDistanceSquared = (hitRadius * hitRadius);
				float distanceSquared = (touchPoint.x - wpp.x) * (touchPoint.x - wpp.x)
						+ (touchPoint.y - wpp.y) * (touchPoint.y - wpp.y);
				if (distanceSquared < maxDistanceSquared) {
					wayPoints.remove(selectedIndex);
					saveTempFile();
					if (wayPoints.isEmpty()) {
						setVisibility(View.GONE);
					}
					invalidate();
				}
			}
			// Delete and edit never arm a cursor, so both return false.
			return false;
		case R.id.edit_waypoint:
			selectedIndex = ActivityHelper.nearestWaypointFiltered(
					location, wayPoints, true);
			if (selectedIndex >= 0) {
				NauticalLocation waypoint = wayPoints.get(selectedIndex);
				// The chosen point is stored on the MarineNavigator instance for the result of
				// request 4. The context must be that activity for the cast below to work.
				MarineNavigator.getInstance().editedWaypoint = waypoint;
				Intent intent = new Intent(context, EditWayPoint.class);
				Bundle extras = waypoint.getExtras();
				if (extras != null) {
					intent.putExtras(extras);
				}
				intent.putExtra("Longitude", waypoint.getLongitude());
				intent.putExtra("Latitude", waypoint.getLatitude());
				((MarineNavigator) context).startActivityForResult(intent, 4);
			}
			return false;
		case R.id.move_waypoint:
			selectedIndex = ActivityHelper.nearestWaypointFiltered(
					location, wayPoints, true);
			if (selectedIndex >= 0) {
				NauticalLocation waypoint = wayPoints.get(selectedIndex);
				DefaultFloatPoint wpp = chartView
						.toScreen(chartView.getChart().geoToPixel(waypoint));
				float maxDistanceSquared = (hitRadius * hitRadius);
				float distanceSquared = (touchPoint.x - wpp.x) * (touchPoint.x - wpp.x)
						+ (touchPoint.y - wpp.y) * (touchPoint.y - wpp.y);
				if (distanceSquared < maxDistanceSquared) {
					// A move needs the point's extras to pick its symbol. Without them, or when
					// the tap falls outside hitRadius, no cursor is armed.
					Bundle extras = waypoint.getExtras();
					if (extras != null) {
						cursorPosition = wpp;
						movingSymbol = SymbolCatalog.getInstance().getSymbol(
								extras.getString("Symbol"));
					} else {
						return false;
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
			break;
		case R.id.set_waypoint:
			// Set only places cross hairs at the touch point; no waypoint is added here.
			cursorPosition = touchPoint;
			movingSymbol = SymbolCatalog.getInstance()
					.getSymbol("Cross Hairs");
			break;
		default:
			return false;
		}
		// Only an armed move or set cursor reaches this point and returns true.
		invalidate();
		return true;
	}

	@Override
	public void resetCursor() {
		movingSymbol = null;
		cursorPosition = null;
		invalidate();
	}

	@Override
	public DefaultFloatPoint getCursorPosition() {
		return cursorPosition;
	}

	@Override
	public void setCursorPosition(float offsetX, float offsetY) {
		if (cursorPosition != null) {
			// The cursor moves against the offset at half its size: an offset of (10, -4) shifts
			// it by (-5, +2).
			cursorPosition.x -= offsetX / 2.0f;
			cursorPosition.y -= offsetY / 2.0f;
			switch (command) {
			case R.id.move_waypoint:
				// During a move the point follows the cursor on every call. The temp file is not
				// rewritten here, so a later save() or list change persists the new position.
				NauticalLocation source = wayPoints.get(selectedIndex);
				NauticalLocation target = chartView.getChart().pixelToGeo(
						chartView.toMap(cursorPosition));
				source.setLongitude(target.getLongitude());
				source.setLatitude(target.getLatitude());
				wayPoints.set(selectedIndex, source);
				break;
			}
			invalidate();
		}
	}

}
