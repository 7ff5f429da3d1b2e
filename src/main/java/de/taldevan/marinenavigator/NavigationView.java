/*
 * Overlay that holds own ship and the marker as two inner symbol objects and keeps the dashboard
 * in step with them. Every change of either symbol goes to the dashboard found through the hosting
 * Activity, then through updateRoute, which recomputes bearing, distance, declination and arrival
 * time, and finally to invalidate so onDraw redraws the marker, ship, cursor and centre crosshair.
 * attachChart must be called before anything is drawn. A set_marker touch only places a cursor,
 * which callers move and read back through CursorController.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.util.AttributeSet;
import android.view.View;

import de.taldevan.marinenavigator2.R;

import java.util.Date;

/**
 * Full-screen overlay above the chart. It takes the chart's touches and context menu, draws own
 * ship and the marker, shows the quick info at the screen centre, and hands the ship's fix, its GPS
 * status and the way to the marker on to the dashboard.
 */
public class NavigationView extends View implements CursorController {

	/**
	 * Own ship: the last fix, its time, and whether it is still current.
	 */
	public class Ship extends VesselOverlay {
		/**
		 * Holds the device time of the last setLocation call; no time is read from the position
		 * itself.
		 */
		private Date timestamp;
		private boolean valid = false;

		Ship() {
			super(R.drawable.symbol_ship);
		}

		public void setLocation(NauticalLocation fix) {
			setPosition(fix);
			timestamp = new Date();
			valid = true;
			DashBoard dashboard = getDashBoard();
			if (dashboard != null)
				dashboard.setShipPosition(fix);
			updateRoute();
			invalidate();
		}

		public NauticalLocation getFix() {
			return getPosition();
		}

		public ScreenPoint getPixelPosition() {
			return getChartPoint();
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public boolean isValid() {
			// A cleared location keeps the last position but reads as invalid, so the route is
			// dropped while getFix still returns that position.
			return valid && getPosition() != null;
		}

		public void setProviderStatus(String status) {
			DashBoard dashboard = getDashBoard();
			if (dashboard != null)
				dashboard.setGpsProvider(status);
		}

		public void clearLocation(String status) {
			valid = false;
			DashBoard dashboard = getDashBoard();
			if (dashboard != null)
				dashboard.setPositionSource(status);
			updateRoute();
			invalidate();
		}

		public void setGpsStatus(GpsStatus status) {
			DashBoard dashboard = getDashBoard();
			if (dashboard != null)
				dashboard.setGpsStatus(status);
		}
	}

	/**
	 * The marker: a position the chart can follow and the dashboard shows the way to.
	 */
	public class Mark extends VesselOverlay {

		Mark() {
			super(R.drawable.symbol_marker);
		}

		@Override
		public void setPosition(NauticalLocation position) {
			super.setPosition(position);
			markChanged();
		}

		public void setFromScreen(DefaultFloatPoint screen) {
			setFromScreenPoint(screen);
			markChanged();
		}

		@Override
		public void show() {
			super.show();
			markChanged();
		}

		@Override
		public void hide() {
			super.hide();
			markChanged();
		}

		/**
		 * A hidden marker counts as absent even when it has a position, so hiding it clears the
		 * dashboard's marker and route.
		 */
		public boolean isValid() {
			return isVisible() && getPosition() != null;
		}

		/**
		 * Only hides the marker and keeps its position, so after show() isValid is true again with
		 * the old position.
		 */
		public void reset() {
			hide();
		}

		private void markChanged() {
			DashBoard dashboard = getDashBoard();
			if (dashboard != null)
				dashboard.setMarkPosition(isValid() ? getPosition() : null);
			updateRoute();
			invalidate();
		}
	}

	public Ship ship;
	public Mark mark;
	private ChartView chartView;
	private DefaultFloatPoint cursorPosition;
	private boolean quickInfoShown = false;
	private final Paint paint = new Paint();

	public NavigationView(Context context) {
		this(context, null);
	}

	public NavigationView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NavigationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(16 * getResources().getDisplayMetrics().density);
		// In the layout editor the symbols are not created, so ship and mark stay null there;
		// updateRoute checks for that.
		if (!isInEditMode()) {
			ship = new Ship();
			mark = new Mark();
		}
	}

	public void attachChart(ChartView chartView) {
		this.chartView = chartView;
	}

	/**
	 * Called after a chart change: the symbols' chart pixels belong to the old chart.
	 */
	public void resetSymbols() {
		ship.updateChartPoint();
		mark.updateChartPoint();
		invalidate();
	}

	public void showQuickInfo() {
		quickInfoShown = true;
		invalidate();
	}

	public void hideQuickInfo() {
		if (quickInfoShown) {
			quickInfoShown = false;
			invalidate();
		}
	}

	public boolean isQuickInfoShown() {
		return quickInfoShown;
	}

	/**
	 * The view's context must be an Activity or the cast fails. The result is null when the layout
	 * has no dashboard, and every caller checks for that.
	 */
	private DashBoard getDashBoard() {
		return (DashBoard) ((Activity) getContext()).findViewById(R.id.dashboard);
	}

	/**
	 * Bearing, distance and arrival time from the ship to the visible marker, or nothing.
	 */
	private void updateRoute() {
		DashBoard dashboard = getDashBoard();
		if (dashboard == null || ship == null || mark == null)
			return;
		NauticalLocation fix = ship.getPosition();
		if (!ship.isValid() || !mark.isValid()) {
			dashboard.setRoute(0f, 0f, 0f, -1, null);
			return;
		}
		NauticalLocation target = mark.getPosition();
		float distance = fix.distanceTo(target);
		// -1 means there is no arrival time. It is kept when speed is missing or zero, so the
		// division never runs. For example, a distance of 1000 at speed 4 gives now plus 250
		// seconds.
		long eta = -1;
		if (fix.hasSpeed() && fix.getSpeed() > 0)
			eta = System.currentTimeMillis() / 1000 + (long) (distance / fix.getSpeed());
		// Declination is computed at the ship's position for the current time, with altitude 0
		// when the position has none, and is passed alongside the true bearing.
		float declination = new GeomagneticField((float) fix.getLatitude(), (float) fix.getLongitude(),
				fix.hasAltitude() ? (float) fix.getAltitude() : 0, System.currentTimeMillis()).getDeclination();
		dashboard.setRoute(fix.bearingTo(target), declination, distance, eta, "Marker");
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (chartView == null || chartView.getChart() == null)
			return;
		// The marker is drawn first, so the ship symbol lies over it where they overlap.
		mark.draw(canvas);
		ship.draw(canvas);
		if (cursorPosition != null) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.RED);
			canvas.drawCircle(cursorPosition.x, cursorPosition.y, 20 * getResources().getDisplayMetrics().density, paint);
		}
		if (quickInfoShown) {
			DefaultFloatPoint mid = chartView.getMidScreenOffset();
			float size = 20 * getResources().getDisplayMetrics().density;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.BLACK);
			canvas.drawLine(mid.x - size, mid.y, mid.x + size, mid.y, paint);
			canvas.drawLine(mid.x, mid.y - size, mid.x, mid.y + size, paint);
			// The label shows the geographic position of the chart pixel at the screen centre,
			// drawn 8 px above the top of the crosshair.
			NauticalLocation centre = chartView.getChart().pixelToGeo(chartView.getmidScreenPosition());
			paint.setStyle(Paint.Style.FILL);
			canvas.drawText(centre.formatLatitude(0) + "  " + centre.formatLongitude(0), mid.x, mid.y - size - 8, paint);
		}
	}

	@Override
	public void resetCursor() {
		cursorPosition = null;
		invalidate();
	}

	@Override
	public void setCursorPosition(float offsetX, float offsetY) {
		// Moves the cursor against the offset by half of it: an offset of (10, -4) moves it by
		// (-5, +2). Nothing happens while no cursor is set.
		if (cursorPosition != null) {
			cursorPosition.x -= offsetX / 2.0f;
			cursorPosition.y -= offsetY / 2.0f;
			invalidate();
		}
	}

	@Override
	public boolean handleTouch(int action, DefaultFloatPoint touch) {
		if (action != R.id.set_marker)
			return false;
		// Keeps the caller's point object itself, so setCursorPosition later changes that same
		// object.
		cursorPosition = touch;
		invalidate();
		return true;
	}

	@Override
	public DefaultFloatPoint getCursorPosition() {
		return cursorPosition;
	}
}
