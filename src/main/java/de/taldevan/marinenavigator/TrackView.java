/*
 * Draws the logged GPS track over the chart as a green line with a black outline, reading its
 * points from a bound GpsLogger service. bindLogger starts the binding. On connection the view
 * keeps the service and looks up the chart, navigation and track-control views in its activity,
 * and onDraw needs all of them from then on. Each draw takes the window set in TrackViewControl
 * (offset and length), walks the logger's ring buffer backwards from the newest point at that
 * offset, and turns up to 1000 sampled points into line segments. Until the track is loaded it
 * shows a loading notice and redraws once a second.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import de.taldevan.marinenavigator2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class TrackView extends View {
	
	private static final String TAG = TrackView.class.getName();

	/**
	 * Static, so all instances share one Paint; onDraw sets style, cap, text size and colours on
	 * each pass before drawing with it.
	 */
	private static final Paint sharedPaint = new Paint();
	
	static final Handler uiHandler = new Handler();

	private SharedPreferences preferences;

	private ChartView chartView;
	private NavigationView navigationView;
	private TrackViewControl trackControl;
	
	/**
	 * Reused by onDraw for the two time labels, so no Date is allocated per frame.
	 */
	private Date oldTime = new Date();
	private Date newTime = new Date();

	/**
	 * Holds segment end points in pairs, start then end, as Canvas.drawLines expects; each draw
	 * clears and refills it.
	 */
	private ArrayList<DefaultFloatPoint> points = new ArrayList<DefaultFloatPoint>();

	private final DisplayMetrics metrics = getResources().getDisplayMetrics();

	/**
	 * Label height in pixels, also used to test whether the two labels overlap; e.g. 27 px at
	 * density 1.5.
	 */
	private final float textSize = 18f * metrics.density;

	private SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, HH:mm", Locale.US);
	
	private GpsLogger gpsLogger = null;
	private boolean bound = false;
	
	private ServiceConnection connection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// bound to the GpsLogger service, get its instance from the binder
			GpsLogger.LocalBinder binder = (GpsLogger.LocalBinder) service;
			gpsLogger = binder.getService();
			bound = true;
			
			// The views are looked up only on the first connection. onDraw dereferences them
			// whenever gpsLogger is set, so they must exist in the activity's layout.
			if(chartView==null) {
				chartView = (ChartView) ((Activity)getContext()).findViewById(R.id.chart_view);
				navigationView = (NavigationView) ((Activity)getContext()).findViewById(R.id.navigation_view);
				trackControl = (TrackViewControl) ((Activity)getContext()).findViewById(R.id.track_control);
			}
			
			invalidate();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// With no logger, onDraw draws nothing and the wrappers below fall back to their
			// defaults.
			gpsLogger = null;
			bound = false;
		}
	};

	public TrackView(Context context) {
		super(context);
		init();
	}

	public TrackView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public TrackView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {		
		preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	}
	
	public String getFileName() {
		if(gpsLogger!=null && gpsLogger.currentTrack!=null) return gpsLogger.currentTrack.name;
		return null;
	}

	public GpsLogger getGpsLogger() {
		return gpsLogger;
	}
	
	public void setLoggingMode(String mode) {
		if(gpsLogger!=null) gpsLogger.setLoggingMode(mode);
	}

	public void startLogging() {
		if(gpsLogger!=null) {
			gpsLogger.startLogging();
		}
	}

	public void stopLogging() {
		if(gpsLogger!=null) {
			gpsLogger.stopLogging();
		}
	}

	public boolean isLogging() {
		if(gpsLogger!=null) {
			return gpsLogger.isRunning();
		}
		return false;
	}
	
	public void saveTrack() {
		if(gpsLogger!=null) gpsLogger.exportCurrentTrack();
	}
	
	public void saveTrackAs(String name) {
		if(gpsLogger!=null) {
			gpsLogger.exportTrack(name);
		}
	}

	/**
	 * True only when the current track has a non-null name, the same name getFileName returns.
	 */
	public boolean hasFile() {
		return gpsLogger!=null && gpsLogger.currentTrack!=null && gpsLogger.currentTrack.name!=null;
	}
	
	public boolean isTrackEmpty() {
		if(gpsLogger!=null) {
			return gpsLogger.isTrackEmpty();
		}
		// Without a logger the track counts as empty.
		return true;
	}

	public void clearTrack() {
		if(gpsLogger!=null) {
			gpsLogger.clearTrack();
			this.invalidate();
		}
		else {
			// Without a bound logger the stored track files are cleared through the static helper,
			// and nothing is redrawn.
			GpsLogger.clearTrackFiles(getContext());
		}
	}
	
	public void bindLogger() {
		// Bind to the logger service
		Intent intent = new Intent(this.getContext(), GpsLogger.class);
		this.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	public void unbindLogger() {
		// Unbind from the service
        if (bound) {
        	this.getContext().unbindService(connection);
            bound = false;
        }
	}
	
	/**
	 * Posted by onDraw while track data are loading, so the view polls once a second until
	 * isTrackLoaded is true.
	 */
	private Runnable refreshTask = new Runnable() {
		
		@Override
		public void run() {
			invalidate();
		}
	};

	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		if(gpsLogger!=null) {
			
			final float lineThickness = (Float.parseFloat(preferences.getString("line_thickness", "120")) / 120.0f);

			sharedPaint.setStyle(Paint.Style.FILL);
			sharedPaint.setStrokeCap(Paint.Cap.ROUND);
			sharedPaint.setTextSize(textSize);
			sharedPaint.setAntiAlias(true);
			
			if(gpsLogger.isTrackLoaded()) {
				
				// The control keeps length between 1000 and 10000, so step is 1 to 10 and at most
				// 1000 samples are drawn. The full 1000 is used when the buffer's last slot is
				// filled or enough points lie behind the offset. Otherwise the count is the
				// available points divided by step, rounded up: pointCount 250, offset 0 and step
				// 2 give 249/2+1 = 125 samples.
				int step = (int) (trackControl.getLength() / 1000);
				int count = 1000;
				if(gpsLogger.trackPoints[gpsLogger.trackPoints.length-1]!=null || gpsLogger.pointCount-(int)trackControl.getOffset()>=1000*step) {
					count = 1000;
				}
				else {
					count = gpsLogger.pointCount-(int)trackControl.getOffset() <= 0 ? 0 : ((gpsLogger.pointCount-1-(int)trackControl.getOffset()) / step) + 1; 
				}				

				// Zero samples means no point lies behind the offset, so nothing is drawn.
				if(count>=1) {

					NauticalLocation latest;
					NauticalLocation old;
					
					if(count==1) {
						points.clear();
						// pointCount is the next write slot; the point at the offset lies that many
						// slots behind the newest, wrapping round the ring buffer.
						latest = gpsLogger.trackPoints[(gpsLogger.pointCount-1-(int)trackControl.getOffset()+gpsLogger.trackPoints.length) % gpsLogger.trackPoints.length];
						// While logging live at the newest end, a point less than 120000 ms (two
						// minutes) older than the ship's fix is joined to the ship's current
						// position. Otherwise the lone point becomes a zero-length segment, which
						// the round cap shows as a dot.
						if(gpsLogger.isRunning() && navigationView.ship.isValid() && trackControl.getOffset()==0.0f && latest.getTime()>navigationView.ship.getTimestamp().getTime()-120000) {
							points.add(chartView.toScreen(navigationView.ship.getPixelPosition()));
							points.add(chartView.toScreen(chartView.getChart().geoToPixel(latest)));
						}
						else {
							DefaultFloatPoint p1 = chartView.toScreen(chartView.getChart().geoToPixel(latest));
							points.add(p1);
							points.add(p1);
						}
						old = latest;
					}
					else {
						points.clear();
						// walk backwards through the ring buffer of track points
						int i = (gpsLogger.pointCount-1-(int)trackControl.getOffset()+gpsLogger.trackPoints.length) % gpsLogger.trackPoints.length;
						// s counts samples consumed. In the live case it starts at 0, so the
						// newest stored point is still visited after the ship position takes the
						// first slot.
						int s = 1;

						latest = gpsLogger.trackPoints[i];
						old = latest;
						int oldSId = gpsLogger.segmentIds[i];

						DefaultFloatPoint p1;
						if(gpsLogger.isRunning() && navigationView.ship.isValid() && trackControl.getOffset()==0.0f && latest.getTime()>navigationView.ship.getTimestamp().getTime()-120000) {
							p1 = chartView.toScreen(navigationView.ship.getPixelPosition());
							s = 0;
						}
						else {
							p1 = chartView.toScreen(chartView.getChart().geoToPixel(latest));
							i = (i - step + gpsLogger.trackPoints.length) % gpsLogger.trackPoints.length;
						}					
						// Each pass adds the previous point as a segment start, then adds the next
						// older sample as its end if both share a segment id. Across a segment
						// boundary the start is removed instead, so no line joins separate
						// segments and the list stays in pairs. p1 carries over as the next start.
						while(s<count) {
							points.add(p1);

							if(i<0) Log.e(TAG, "out of bound");

							// After the loop, old holds the oldest sample drawn, which labels the
							// older end.
							old = gpsLogger.trackPoints[i];							
							p1 = chartView.toScreen(chartView.getChart().geoToPixel(old));
							
							if(oldSId==gpsLogger.segmentIds[i]) {
								points.add(p1);
							}
							else {
								oldSId = gpsLogger.segmentIds[i];
								points.remove(points.size()-1);
							}

							i = (i - step + gpsLogger.trackPoints.length) % gpsLogger.trackPoints.length;
							s++;
						}
					}

					// The list always has even length, so copying it in reverse keeps the pairs
					// aligned; only each segment's direction flips.
					float[] pts = new float[points.size()*2];

					for(int i=0; i<points.size(); i++) {
						DefaultFloatPoint p1 = points.get(points.size()-i-1);
						pts[i*2] = p1.x;
						pts[i*2+1] = p1.y;
					}

					// A wide black pass, then a narrower green pass over the same points, gives a
					// green line with a black outline (5 and 3 dp, scaled by the preference
					// factor).
					sharedPaint.setStrokeWidth(5f*metrics.density*lineThickness);
					sharedPaint.setColor(Color.BLACK);							
					canvas.drawLines(pts, 0, pts.length, sharedPaint);
					sharedPaint.setStrokeWidth(3f*metrics.density*lineThickness);
					sharedPaint.setColor(Color.GREEN);							
					canvas.drawLines(pts, 0, pts.length, sharedPaint);

					// Time labels for the oldest and newest drawn points appear only while the
					// control is being dragged or zoomed. TrackViewControl invalidates this view
					// on each touch.
					if(trackControl.getOpMode()!=TrackViewControl.OpMode.IDLE) {
						DefaultFloatPoint p1 = chartView.toScreen(chartView.getChart().geoToPixel(old));
						oldTime.setTime(old.getTime());
						DefaultFloatPoint p2 = chartView.toScreen(chartView.getChart().geoToPixel(latest));
						newTime.setTime(latest.getTime());

						// Stroke-and-fill in black, then a green fill with no stroke on top,
						// outlines the text.
						sharedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
						sharedPaint.setTypeface(Typeface.DEFAULT);
						sharedPaint.setColor(Color.BLACK);
						sharedPaint.setStrokeWidth(metrics.density*lineThickness);
						canvas.drawText(dateFormat.format(oldTime), p1.x, p1.y, sharedPaint);
						// If the labels are less than textSize + 2 px apart vertically, the newer
						// one is lifted by that much; e.g. with textSize 27 and y values 400 and
						// 410, it is drawn at 381.
						canvas.drawText(dateFormat.format(newTime), p2.x, Math.abs(p1.y-p2.y)+2f<textSize ? p2.y-textSize-2f : p2.y, sharedPaint);
						sharedPaint.setColor(0xff00c000);
						sharedPaint.setStrokeWidth(0f);
						canvas.drawText(dateFormat.format(oldTime), p1.x, p1.y, sharedPaint);
						canvas.drawText(dateFormat.format(newTime), p2.x, Math.abs(p1.y-p2.y)+2f<textSize ? p2.y-textSize-2f : p2.y, sharedPaint);
					}
				}
			}
			else {
				// The notice is centred on the whole display, not on this view's own size.
				Display d = ((WindowManager) MarineNavigator.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

				sharedPaint.setStyle(Paint.Style.FILL_AND_STROKE);
				sharedPaint.setTypeface(Typeface.DEFAULT);
				sharedPaint.setColor(Color.BLACK);
				sharedPaint.setStrokeWidth(metrics.density);
				canvas.drawText("track data", d.getWidth()/2+20, d.getHeight()/2, sharedPaint);
				canvas.drawText("are loading", d.getWidth()/2+20, d.getHeight()/2+textSize+2f, sharedPaint);
				sharedPaint.setColor(Color.RED);
				sharedPaint.setStrokeWidth(0f);
				canvas.drawText("track data", d.getWidth()/2+20, d.getHeight()/2, sharedPaint);
				canvas.drawText("are loading", d.getWidth()/2+20, d.getHeight()/2+textSize+2f, sharedPaint);

				// Removing first keeps at most one refresh pending, however often onDraw runs.
				uiHandler.removeCallbacks(refreshTask);
				uiHandler.postDelayed(refreshTask, 1000);
			}
		}
	}
}
