/*
 * Keeps a route as an ordered list of waypoints drawn over the chart view, and lets the user
 * create, edit, reverse, save and follow it. Each change to the waypoints is written to a
 * temporary GPX file in the app's external files directory. The constructor reads that file back,
 * so a route survives a restart, while saveRoute writes a separate named copy to shared storage.
 * recomputeLegs and updateFollowPosition fill the public legs list that the dashboard's route
 * panel shows. Touch handling and the animated cursor let a waypoint be picked, inserted, dragged
 * or deleted. attach must run before anything that recomputes legs, since that step uses the
 * dashboard it looks up.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.util.ArrayList;

public class RouteView extends View implements CursorController {
	private static final Paint linePaint = new Paint();
	private static final String logTag = RouteView.class.getName();

	/**
	 * One row of the route table: the bearing and distance of a stretch, the magnetic declination
	 * at its start, the distance summed from the first row, and an arrival time in epoch seconds,
	 * or -1 when no speed is known.
	 */
	public class Leg {
		int index;
		float bearing;
		float declination;
		float distance;
		float totalDistance;
		long eta;
	}

	/**
	 * Off goes with a closed route, Display draws it, Edit draws waypoints as squares and accepts
	 * appended or prepended waypoints, and Follow lets position fixes drive the legs.
	 */
	public enum OpMode {
		Off,
		Display,
		Edit,
		Follow
	}

	private SharedPreferences prefs;

	private ChartView chartView;
	private DashBoard dashBoard;

	private float cursorRadius;
	/**
	 * Cursor held at a fixed screen position; it wins over cursorWaypoint both in drawing and in
	 * getCursorPosition.
	 */
	private DefaultFloatPoint cursorPoint;
	/**
	 * Waypoint the cursor sits on; it is projected again on every draw, so the cursor stays on it
	 * when the chart moves.
	 */
	private NauticalLocation cursorWaypoint;
	private AnimationDrawable cursorDrawable;

	private Context context;
	private File routesDir;

	private ArrayList<NauticalLocation> waypoints = new ArrayList<NauticalLocation>();
	/**
	 * Set by waypoint changes and cleared only when the named file is written or the route is
	 * closed.
	 */
	private Boolean modified = false;
	private OpMode opMode = OpMode.Off;
	/**
	 * Menu action id of the last touch, 0 for a plain selection tap; setCursorPosition reads it to
	 * decide whether a drag moves a waypoint.
	 */
	private int touchAction = 0;
	private GpxMetadata route = null;
	/**
	 * Latest position fix, drawn as the start of the first remaining segment while following.
	 */
	private NauticalLocation followWaypoint = null;
	/**
	 * Index of the waypoint being steered to while following, -1 otherwise; onDraw splits the
	 * route there into passed and remaining segments.
	 */
	private int followIndex = -1;

	public ArrayList<Leg> legs = new ArrayList<Leg>();
	/**
	 * Waypoint chosen by the last touch, or the insertion index for a new one; -1 after
	 * deselecting.
	 */
	private int selectedIndex;

	private final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	/**
	 * Hit radius of 30 dp for picking a waypoint by touch, e.g. 90 px at density 3; handleTouch
	 * compares it squared.
	 */
	private final float touchRadius = 30 * displayMetrics.density;

	public RouteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	public RouteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public RouteView(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	/**
	 * The view starts hidden even when a saved route was restored; attach makes it visible.
	 */
	private void initView() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		restoreTempRoute();

		cursorRadius = 18 * getResources().getDisplayMetrics().density;

		setVisibility(GONE);
	}

	/**
	 * Links the view to the chart and to the activity's dashboard. An empty route leaves the view
	 * hidden and the mode unchanged; otherwise a null mode means Display.
	 */
	public void attach(ChartView chartView, OpMode opMode, DashBoard.ViewMode viewMode) {
		this.chartView = chartView;

		dashBoard = (DashBoard) ((Activity) context).findViewById(R.id.dashboard);

		if (viewMode != null)
			dashBoard.setViewMode(viewMode);

		if (waypoints.isEmpty())
			return;

		setVisibility(VISIBLE);

		this.opMode = opMode == null ? OpMode.Display : opMode;

		recomputeLegs();
	}

	/**
	 * Writes the current metadata and waypoints to the fixed file "~route", the copy that
	 * restoreTempRoute reads at start-up.
	 */
	private void saveTempRoute() {
		File outputFile = new File(routesDir, "~route");
		if (outputFile != null) {
			GpxWriter gpxWriter = new GpxWriter(outputFile);
			gpxWriter.writeGpx(route, null, waypoints, null);
			gpxWriter.close();
		} else {
			Toast.makeText(context, "Cannot save route.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Loads the temporary route into waypoints if one was saved; when the directory is missing it
	 * is created and nothing is loaded.
	 */
	private void restoreTempRoute() {
		routesDir = new File(context.getExternalFilesDir(null), "routes");

		/*
		 * Create route data directory.
		 */
		if (routesDir.exists()) {
			/*
			 * Open temp route file on device local storage if it exists.
			 */
			File gpxFile = new File(routesDir, "~route");

			if (gpxFile.exists()) {
				GpxReader gpxReader = new GpxReader(gpxFile);
				route = gpxReader.parse(null, waypoints, null);
				gpxReader.close();
			}
		} else {
			if (!routesDir.mkdirs())
				Log.w(logTag, "Cannot create route tmp directory.");
		}
	}
	
	public String getFileName(){	
		return route != null ? route.name : null;
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Names the route, creating metadata if there is none, then writes both the temporary and the
	 * named copy.
	 */
	public void saveRouteAs(String name) {
		if (route == null)
			route = new GpxMetadata();

		route.name = name;

		saveTempRoute();
		saveRoute();
	}

	public void closeRoute() {
		waypoints.clear();
		modified = false;

		// The emptied list is written before route is dropped, so the next start restores no
		// waypoints and attach keeps the view hidden.
		saveTempRoute();

		route = null;
		setVisibility(GONE);
		opMode = OpMode.Off;
		followIndex = -1;

		recomputeLegs();

		invalidate();
	}

	/**
	 * Writes the route as <name>.gpx under bsb_root/routes on shared storage. Without metadata, a
	 * name or mounted storage nothing is written and modified stays set.
	 */
	public void saveRoute() {
		if (route == null)
			return;

		if (route.name == null || !ActivityHelper.isExternalStorageMounted())
			return;

		File gpxRoot = new File(Environment.getExternalStorageDirectory(), "bsb_root" + File.separator + "routes");

		// A failed directory creation only shows a message; the write below is still tried.
		if (!gpxRoot.exists() && !gpxRoot.mkdirs())
			Toast.makeText(context, "Cannot create routes data directory on external storage. Check permissions.", Toast.LENGTH_LONG).show();

		File gpxFile = new File(gpxRoot, route.name + ".gpx");

		GpxWriter gpxWriter = new GpxWriter(gpxFile);
		gpxWriter.writeGpx(route, null, waypoints, null);
		gpxWriter.close();

		modified = false;
	}

	/**
	 * Replaces the waypoints with those parsed from the given path and shows the route in Display
	 * mode; an empty path does nothing.
	 */
	public void loadRouteFile(String routeUri) {
		if (!routeUri.equals("")) {
			File routeFile = new File(routeUri);

			if (routeFile != null) {
				GpxReader gpxReader = new GpxReader(routeFile);

				waypoints.clear();
				route = gpxReader.parse(null, waypoints, null);
				gpxReader.close();

				setVisibility(VISIBLE);
				opMode = OpMode.Display;

				recomputeLegs();

				String routeName = routeFile.getName();
				// The route is named after the file without its extension, e.g. "harbour.gpx"
				// becomes "harbour"; a name without a dot is taken whole.
				route.name = routeName.lastIndexOf(".") < 0 ? routeName : routeName.substring(0, routeName.lastIndexOf("."));

				// The renamed route is copied to the temporary file so it is restored under this
				// name.
				saveTempRoute();
			}
		}
	}

	public boolean hasRouteName() {
		return route != null && route.name != null;
	}

	public void handleMenuAction(int itemId) {
		NauticalLocation waypoint;
		switch (itemId) {
			case R.id.new_rte:
				setVisibility(VISIBLE);
				opMode = OpMode.Edit;
				invalidate();
				break;
			case R.id.edit_rte:
				opMode = OpMode.Edit;
				invalidate();
				break;
			case R.id.exit_editor:
				opMode = OpMode.Display;
				invalidate();
				break;
			// The waypoint list is opened with request code 8 here and 9 for prepending, so the
			// two requests differ.
			case R.id.append_wpt:
				((MarineNavigator) context).startActivityForResult(new Intent(context, WayPointsList.class), 8);
				break;
			case R.id.prepend_wpt:
				((MarineNavigator) context).startActivityForResult(new Intent(context, WayPointsList.class), 9);
				break;
			case R.id.delete_rpt:
				resetCursor();
				// Only an index inside the list is removed, so a -1 or stale selection is ignored.
				if (selectedIndex >= 0 && selectedIndex < waypoints.size()) {
					waypoints.remove(selectedIndex);
					modified = true;
					saveTempRoute();
					recomputeLegs();
					invalidate();
				}
				break;
			case R.id.deselect_rpt:
				resetCursor();
				selectedIndex = -1;
				break;
			case R.id.reverse_rte:
				// Swaps pairs from both ends in place: with 5 waypoints it swaps 0 with 4 and 1
				// with 3, leaving 2 where it is.
				for (int i = 0; i < waypoints.size()/2; i++) {
					waypoint = waypoints.get(i);
					waypoints.set(i, waypoints.get(waypoints.size()-1-i));
					waypoints.set(waypoints.size()-1-i, waypoint);
				}
				modified = true;
				saveTempRoute();
				recomputeLegs();
				resetCursor();
				invalidate();
				break;
			case R.id.follow_rte:
				// Following takes effect with the next fix passed to updateFollowPosition.
				opMode = OpMode.Follow;
				break;
			case R.id.stop_follow:
				opMode = OpMode.Display;
				followIndex = -1;
				recomputeLegs();
				invalidate();
			default:
				break;
		}
	}

	public OpMode getOpMode() {
		return opMode;
	}

	/**
	 * Stores the fix and, while following, rebuilds legs from it. The first leg runs from the fix
	 * to the waypoint that nearestSegment picks, then one leg follows per waypoint pair after it.
	 * The dashboard target is set to that waypoint with the remaining total and final arrival
	 * time. Outside Follow mode, or with no fix, the target is cleared and the plain route legs
	 * are rebuilt.
	 */
	public void updateFollowPosition(NauticalLocation fix) {
		followWaypoint = fix;

		if (opMode == OpMode.Follow && fix != null) {
			int index = ActivityHelper.nearestSegment(fix, waypoints, true);

			// No segment found: the target is cleared and legs keep their previous rows.
			if (index < 0) {
				followIndex = -1;
				dashBoard.setTarget(null, 0, 0, 0, null, 0, 0);
				return;
			}

			long now = System.currentTimeMillis() / 1000L;
			followIndex = index;

			legs.clear();

			Leg leg = new Leg();
			leg.index = 1;
			leg.bearing = fix.bearingTo(waypoints.get(index));
			leg.declination =
				new GeomagneticField(
						(float) fix.getLatitude(),
						(float) fix.getLongitude(),
						fix.hasAltitude() ?  (float) fix.getAltitude() : 0,
						System.currentTimeMillis()).getDeclination();
			leg.distance = fix.distanceTo(waypoints.get(index));
			leg.totalDistance = leg.distance;
			// Arrival from the fix's speed: a distance of 1800 at speed 3 gives now + 600 seconds;
			// with no speed or zero speed it is -1.
			leg.eta = fix.hasSpeed() && fix.getSpeed() != 0 ? now + (long) (leg.distance / fix.getSpeed()) : -1;
			legs.add(leg);

			// j numbers the rows after the first, so the leg leaving the target waypoint is row 2.
			for (int i=index, j=2; i<waypoints.size()-1; i++, j++) {
				leg = new Leg();
				leg.index = j;
				leg.bearing = waypoints.get(i).bearingTo(waypoints.get(i + 1));
				leg.declination =
					new GeomagneticField(
						(float) waypoints.get(i).getLatitude(),
						(float) waypoints.get(i).getLongitude(),
						waypoints.get(i).hasAltitude() ?  (float) waypoints.get(i).getAltitude() : 0,
						System.currentTimeMillis()).getDeclination();
				leg.distance = waypoints.get(i).distanceTo(waypoints.get(i + 1));
				// Each row adds its own distance to the previous row's total, so the last row
				// holds the whole remaining distance.
				leg.totalDistance = legs.get(legs.size()-1).totalDistance + leg.distance;
				leg.eta = fix.hasSpeed() && fix.getSpeed() != 0 ? (long) (now + leg.totalDistance / fix.getSpeed()) : -1;
				legs.add(leg);
			}

			dashBoard.getDashBoardRoute().refresh();

			// The default loxodrome setting is shown as LD, any other setting as OD.
			String bearingType = prefs.getString("bearing_type", "loxodrome").equals("loxodrome") ? "LD" : "OD";
			float declination = new GeomagneticField(
					(float) fix.getLatitude(),
					(float) fix.getLongitude(),
					fix.hasAltitude() ?  (float) fix.getAltitude() : 0,
					System.currentTimeMillis()).getDeclination();
			dashBoard.setTarget(
					waypoints.get(index),
					fix.bearingTo(waypoints.get(index)),
					declination,
					legs.get(0).distance,
					bearingType,
					legs.get(legs.size()-1).totalDistance,
					legs.get(legs.size()-1).eta);
		} else {
			followIndex = -1;
			dashBoard.setTarget(null, 0, 0, 0, null, 0, 0);

			if (opMode != OpMode.Off) {
				recomputeLegs();
			}
		}
		invalidate();
	}

	/**
	 * Builds legs for the whole route: a start row 0 with zero values and arrival now, then one
	 * row per pair of consecutive waypoints. Arrival times assume a constant 6000 distance units
	 * per hour, so a total of 9000 gives now + 5400 seconds. A route of 0 or 1 waypoints yields
	 * only the start row. It calls into the dashboard, so attach must have run.
	 */
	public void recomputeLegs() {
		long now = System.currentTimeMillis() / 1000L;
		legs.clear();
		Leg leg = new Leg();
		leg.index = 0;
		leg.bearing = 0;
		leg.declination = 0;
		leg.distance = 0;
		leg.totalDistance = 0;
		leg.eta = now;
		legs.add(leg);
		for (int i=0, j=1; i<waypoints.size()-1; i++, j++) {
			leg = new Leg();
			leg.index = j;
			leg.bearing = waypoints.get(i).bearingTo(waypoints.get(i + 1));
			leg.declination =
				new GeomagneticField(
					(float) waypoints.get(i).getLatitude(),
					(float) waypoints.get(i).getLongitude(),
					waypoints.get(i).hasAltitude() ?  (float) waypoints.get(i).getAltitude() : 0,
					System.currentTimeMillis()).getDeclination();
			leg.distance = waypoints.get(i).distanceTo(waypoints.get(i + 1));
			leg.totalDistance = legs.get(legs.size()-1).totalDistance + leg.distance;
			leg.eta = (long) (leg.totalDistance / 6000 * 3600) + now;
			legs.add(leg);
		}

		dashBoard.getDashBoardRoute().refresh();
	}

	/**
	 * Commits an edit: marks the route changed, saves the temporary file and rebuilds legs; in
	 * other modes it does nothing.
	 */
	public void finishEdit() {
		if (opMode == OpMode.Edit) {
			modified = true;
			saveTempRoute();
			invalidate();
			recomputeLegs();
		}
	}

	/**
	 * Adds at the end; ignored unless in Edit mode, like prependWaypoint below.
	 */
	public void appendWaypoint(NauticalLocation waypoint) {
		if (opMode == OpMode.Edit) {
			waypoints.add(waypoint);
			modified = true;
			saveTempRoute();
			invalidate();
			recomputeLegs();
		}
	}

	public void prependWaypoint(NauticalLocation waypoint) {
		if (opMode == OpMode.Edit) {
			waypoints.add(0, waypoint);
			modified = true;
			saveTempRoute();
			invalidate();
			recomputeLegs();
		}
	}

	/**
	 * Accepts the cursor animation so its frame callbacks redraw this view.
	 */
	@Override
	protected boolean verifyDrawable(Drawable who) {
		return who == cursorDrawable || super.verifyDrawable(who);
	}

	/**
	 * Turns the waypoints into line arrays holding x0, y0, x1, y1 per segment, then draws them in
	 * two passes, followed by the cursor.
	 */
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (this.waypoints != null && !this.waypoints.isEmpty()) {
			DefaultFloatPoint p;

			// line_thickness scales all sizes relative to 120, so "180" draws 1.5 times as thick.
			final float scaleFactor = Float.parseFloat(prefs.getString("line_thickness", "120")) / 120f;

			float[] undone = null;
			float[] done = null;

			int toIndex = 1;
			int fromSegment;
			int segmentCount;

			// Passed segments go into done, and the remaining ones start at the fix. With 5
			// waypoints and followIndex 2, done holds 0-1 and 1-2, and undone holds fix-2, 2-3 and
			// 3-4.
			if (followIndex >= 0) { // Route is followed
				if (followIndex != 0) {
					done = new float[followIndex * 4];
					for (int i = 0; i < followIndex; i++) {
						p = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(i)));
						done[i*4 + 0] = p.x;
						done[i*4 + 1] = p.y;
						p = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(i+1)));
						done[i*4 + 2] = p.x;
						done[i*4 + 3] = p.y;
					}
				}
				segmentCount = waypoints.size() - followIndex;
				undone = new float[segmentCount * 4];
				p = chartView.toScreen(chartView.getChart().geoToPixel(followWaypoint));
				undone[0] = p.x;
				undone[1] = p.y;
				p = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(followIndex)));
				canvas.drawCircle(p.x, p.y, 4 * displayMetrics.density * scaleFactor, linePaint);
				undone[2] = p.x;
				undone[3] = p.y;
				// The first segment runs from the current position to the next waypoint
				fromSegment = 1;
				toIndex = followIndex;
			} else {
				p = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(0)));
				segmentCount = waypoints.size() - 1;
				// A single waypoint becomes a zero-length segment so its point is still drawn.
				if (segmentCount != 0)
					undone = new float[segmentCount * 4];
				else {
					undone = new float[4];
					undone[0] = undone[2] = p.x;
					undone[1] = undone[3] = p.y;
				}
				fromSegment = 0;
				toIndex = 1;
			}
			// Each segment starts where the previous one ended, at p, and ends at waypoint i +
			// toIndex; in follow mode segment 0 is already filled.
			for (int i = fromSegment; i < segmentCount; i++) {
				undone[i*4] = p.x;
				undone[i * 4 + 1] = p.y;
				p = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(i + toIndex)));
				undone[i * 4 + 2] = p.x;
				undone[i * 4 + 3] = p.y;
			}

			linePaint.setStyle(Paint.Style.FILL);
			linePaint.setAntiAlias(true);
			float lineWidth = 5 * displayMetrics.density * scaleFactor;
			float pointRadius = 5 * displayMetrics.density * scaleFactor;

			int undoneColor = 0xFF000000;
			int doneColor = 0xFF000000;
			// The first pass draws wide black lines and points as an outline; the second draws
			// narrower ones over them, grey for passed and light blue for remaining segments.
			for (int i = 0; i < 2; i++) {
				linePaint.setStrokeWidth(lineWidth);
				linePaint.setColor(doneColor);
				if (done != null && done.length > 1) {
					canvas.drawLines(done, linePaint);
					// Points mark segment starts; for undone the end of the last segment is added
					// after the loop.
					for (int j = 0; j < done.length-2; j+=4)
						drawPoint(canvas, done[j], done[j+1], pointRadius, linePaint);
				}	
				linePaint.setColor(undoneColor);
				if (undone != null && undone.length > 1) { 
					canvas.drawLines(undone, linePaint);
					for (int j = 0; j < undone.length-2; j+=4) 
						drawPoint(canvas, undone[j], undone[j+1], pointRadius, linePaint);
					drawPoint(canvas, undone[undone.length-2], undone[undone.length-1], pointRadius, linePaint);
				}
				lineWidth = 3 * displayMetrics.density * scaleFactor;
				pointRadius = 4 * displayMetrics.density * scaleFactor;
				undoneColor = 0xFF00C0F0;
				doneColor = 0xFFC0C0C0;
			}
		}

		drawCursor(canvas);
	}

	/**
	 * Edit mode marks waypoints with squares, the other modes with circles.
	 */
	private void drawPoint(Canvas canvas, float x, float y, float radius, Paint linePaint) {
		if (opMode == OpMode.Edit)
			canvas.drawRect(x-radius, y-radius, x+radius, y+radius, linePaint);
		else
			canvas.drawCircle(x, y, radius, linePaint);
	}

	/**
	 * Puts the animated cursor on a waypoint chosen by row. While following, the index counts from
	 * the target waypoint, the same offset handleTouch uses when it focuses a dashboard row.
	 */
	public void setCursor(int index) {
		if (waypoints.size() > 0) {
			if (cursorDrawable == null) {
				cursorDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.cursor);
				cursorDrawable.setCallback(this);
				cursorDrawable.start();
			}

			cursorPoint = null;
			if (followIndex > 0)
				cursorWaypoint = waypoints.get(followIndex + index);
			else
				cursorWaypoint = waypoints.get(index);

			invalidate();
		}
	}

	/**
	 * Handles a chart touch for the given menu action and returns true when the cursor was placed,
	 * false otherwise. Hitting a waypoint needs the touch within touchRadius of its screen
	 * position.
	 */
	@Override
	public boolean handleTouch(int action, DefaultFloatPoint point) {
		touchAction = action;

		cursorWaypoint = null;
		cursorPoint = null;

		NauticalLocation touchLocation = chartView.getChart().pixelToGeo(chartView.toMap(point));

		switch (touchAction) {
			case R.id.insert_routepoint:
				// nearestSegment gives the list position for a new waypoint on the touched
				// segment, and the waypoint is inserted there so a drag can move it.
				selectedIndex = ActivityHelper.nearestSegment(touchLocation, waypoints, false);
				if (selectedIndex >= 0) {
					cursorPoint = point;
					waypoints.add(selectedIndex, new NauticalLocation(touchLocation));
				} else {
					return false;
				}
				break;
			case R.id.append_routepoint:
			case R.id.prepend_routepoint:
				cursorPoint = point;
				break;
			case R.id.move_routepoint:
				selectedIndex = ActivityHelper.nearestWaypoint(touchLocation, waypoints);
				if (selectedIndex >= 0) {
					DefaultFloatPoint s = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(selectedIndex)));
					// Squared distances are compared, so no square root is needed.
					if (((point.x - s.x) * (point.x - s.x) + (point.y - s.y) * (point.y - s.y)) < touchRadius * touchRadius) {
						cursorPoint = s;
						dashBoard.getDashBoardRoute().setFocus(selectedIndex);
					} else {
						return false;
					}
				} else {
					return false;
				}
				break;
			case R.id.delete_routepoint:
				selectedIndex = ActivityHelper.nearestWaypoint(touchLocation, waypoints);
				if (selectedIndex >= 0) {
					DefaultFloatPoint s = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(selectedIndex)));
					if (((point.x-s.x) * (point.x-s.x) + (point.y-s.y) * (point.y-s.y)) < touchRadius * touchRadius) {

						waypoints.remove(selectedIndex);
						modified = true;
						saveTempRoute();
						invalidate();
						recomputeLegs();
					}
				}
				// Delete always returns false, so no cursor is shown even after a removal.
				return false;
			case 0:
				selectedIndex = ActivityHelper.nearestWaypoint(touchLocation, waypoints);
				if (selectedIndex >= 0) {
					DefaultFloatPoint s = chartView.toScreen(chartView.getChart().geoToPixel(waypoints.get(selectedIndex)));
					if (((point.x-s.x) * (point.x-s.x) + (point.y-s.y) * (point.y-s.y)) < touchRadius * touchRadius) {
						cursorWaypoint = waypoints.get(selectedIndex);
						// While following, dashboard rows start at the target, so the index is
						// shifted by followIndex.
						dashBoard.getDashBoardRoute().setFocus(followIndex > 0 ? selectedIndex - followIndex : selectedIndex);
					} else {
						return false;
					}
				} else {
					return false;
				}
				break;
			default:
				return false;
		}

		// The cursor animation is created on first use and dropped again by resetCursor.
		if (cursorDrawable == null) {
			cursorDrawable = (AnimationDrawable) context.getResources().getDrawable(R.drawable.cursor);
			cursorDrawable.setCallback(this);
			cursorDrawable.start();
		}

		invalidate();

		return true;
	}

	/**
	 * Stops and drops the cursor animation; cursorWaypoint is kept, but drawCursor draws nothing
	 * without the drawable.
	 */
	@Override
	public void resetCursor() {
		if (cursorDrawable != null) {
			cursorDrawable.stop();
			cursorDrawable = null;
		}
		cursorPoint = null;
		invalidate();
	}

	/**
	 * A fixed cursor point wins; a waypoint cursor is projected anew so it follows chart
	 * scrolling; null means there is no cursor.
	 */
	@Override
	public DefaultFloatPoint getCursorPosition() {
		if (cursorPoint != null)
			return cursorPoint;

		if (cursorWaypoint != null)
			return chartView.toScreen(chartView.getChart().geoToPixel(cursorWaypoint));

		return null;
	}

	/**
	 * Moves the cursor by half of the given offset in the opposite direction, e.g. (20, -10)
	 * shifts it by -10 in x and +5 in y. For insert and move actions the selected waypoint follows
	 * to the cursor's new chart position.
	 */
	@Override
	public void setCursorPosition(float x, float y) {
		if (cursorPoint != null) {
			cursorPoint.x -= x / 2;
			cursorPoint.y -= y / 2;

			invalidate();

			switch (touchAction) {
				case R.id.insert_routepoint:
				case R.id.move_routepoint:
					waypoints.set(selectedIndex, chartView.getChart().pixelToGeo(chartView.toMap(cursorPoint)));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Draws the animation as a square twice cursorRadius wide, centred on the cursor point or on
	 * the projected cursor waypoint.
	 */
	private void drawCursor(Canvas canvas) {
		if (cursorDrawable != null) {
			if (cursorPoint != null) {
				cursorDrawable.setBounds((int) (cursorPoint.x - cursorRadius), (int) (cursorPoint.y - cursorRadius),
						(int) (cursorPoint.x + cursorRadius), (int) (cursorPoint.y + cursorRadius));
				cursorDrawable.draw(canvas);
			} else if (cursorWaypoint != null) {
				DefaultFloatPoint point = chartView.toScreen(chartView.getChart().geoToPixel(cursorWaypoint));
				cursorDrawable.setBounds((int) (point.x - cursorRadius), (int) (point.y - cursorRadius),
						(int) (point.x + cursorRadius), (int) (point.y + cursorRadius));
				cursorDrawable.draw(canvas);
			}
		}
	}

}
