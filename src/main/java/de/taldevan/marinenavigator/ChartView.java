/*
 * Draws a raster chart as a grid of 240x320 tiles, rotated and zoomed around an anchor point on
 * the screen. The tiles live in a static cache whose key encodes scale, column and row, and a
 * background TileLoader fills it from a zip file for each power-of-two scale, or from bundled
 * assets. Panning, pinching, zoom steps, centering and orientation changes move midScreenPosition
 * (the chart pixel at the anchor), midScreenOffset (the anchor on screen), zoom or chartRotation,
 * then call updateTiles, which recomputes the tile window, replaces the loader and invalidates the
 * overlay views. applyChart swaps charts and clears the cache, and autoSwitchChart picks the chart
 * whose resolution best matches. A chart must be set before drawing or changing orientation,
 * because most methods dereference chart without a check.
 */
package de.taldevan.marinenavigator;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Debug;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class is responsible to display nautical charts.
 * 
 * Charts are drawn from tiles with the size 240x320, which are loaded in the
 * background.
 * 
 * @see ScreenPoint
 * @see DefaultFloatPoint
 * 
 */
public class ChartView extends View {

	/**
	 * Log tag, also used by the nested loader.
	 */
	private static final String TAG = ChartView.class.getName();

	/**
	 * Static, so every ChartView shares it; applyChart sets or clears its night-mode color filter
	 * on this one instance.
	 */
	private static final Paint bitmapPaint = new Paint();

	/**
	 * Maps each RGB channel c to 255 - c and keeps alpha unchanged, so it inverts colors. init
	 * applies it after the hue rotation.
	 */
	private float nightMatrixValues[] = { -1.0f, 0, 0, 0, 255,
			0, -1.0f, 0, 0, 255,
			0, 0, -1.0f, 0, 255,
			0, 0, 0, 1.0f, 0 };

	/**
	 * Current chart; null until setChart or applyChart runs, and nearly every method reads it.
	 */
	private Chart chart;
	/**
	 * Diameter, in scaled chart pixels, of a circle around the anchor that reaches the screen
	 * origin; it sets how many extra tiles updateTiles requests so any rotation stays covered.
	 */
	private int tileZoom = 0;
	/**
	 * Chart raster pixel drawn at the anchor; toScreen, toMap, pan and the tile window all measure
	 * from it.
	 */
	private ScreenPoint midScreenPosition = new ScreenPoint();

	/**
	 * Screen position of the anchor: the view center, or a point near the bottom in TRUE_COURSE;
	 * the scroll animation moves it.
	 */
	private DefaultFloatPoint midScreenOffset = new DefaultFloatPoint();
	
	/**
	 * Degrees; onDraw rotates the canvas by the negative of this around the anchor.
	 */
	private float chartRotation = 0.0f;
	private ChartOrientation chartOrientation = ChartOrientation.TRUE_NORTH;
	private SwitchMode switchMode = SwitchMode.AUTOMATIC;
	/**
	 * Screen pixels per chart pixel, as toScreen multiplies by it and toMap divides by it.
	 */
	private float zoom = 1.0f;
	private ColorMatrix colorMatrix;

	/**
	 * Shared by all views and the loader thread, hence concurrent. Key = scale * 1000000 + column
	 * * 1000 + row, so it decodes correctly only while column and row stay in 0..999.
	 */
	private static ConcurrentHashMap<Integer, Bitmap> tileCache = new ConcurrentHashMap<Integer, Bitmap>();

	private static final Paint outlinePaint = new Paint();

	/**
	 * The tile window updateTiles last requested: first column and row, tile counts at scale
	 * scaleFactor, and tileOffsetX/Y, the window origin's distance from the screen origin.
	 */
	private int tileX;
	private int tileY;
	private int tileCountX;
	private int tileCountY;
	private int scaleFactor;
	private float tileOffsetX;
	private float tileOffsetY;

	private SharedPreferences prefs;

	/**
	 * Outlines of every valid chart, keyed by chart name and rebuilt in applyChart; the
	 * chart-switching methods also use the keys as their list of candidates.
	 */
	private HashMap<String, ChartOutline> outlines = new HashMap<String, ChartOutline>();
	
	/**
	 * Each constructor stores context before init, because init reads it; invalidateViews later
	 * casts it to Activity.
	 */
	public ChartView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public ChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		init();
	}
	
	/**
	 * Returns the live field, so a caller that changes it moves the anchor.
	 */
	public DefaultFloatPoint getMidScreenOffset() {
		return midScreenOffset;
	}

	/**
	 * Loads resources, builds the night color matrix, configures the static paints, and creates
	 * the animators and the scroller only when animations are enabled. Otherwise those fields stay
	 * null, and every animated path checks for that.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		tileX = 0;
		tileY = 0;

		outOfRangeBitmap = BitmapFactory.decodeResource(getResources(),
				R.drawable.out_of_range);

		blankBitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);
		blankBitmap.eraseColor(Color.WHITE);

		bitmapPaint.setAntiAlias(false);
		bitmapPaint.setFilterBitmap(true);

		// cos(PI) is -1 and sin(PI) is almost 0, so each matrix entry reduces to about 2 * lum - 1
		// on the diagonal and 2 * lum elsewhere; for example, the first entry is 2 * 0.38 - 1 =
		// -0.24.
		final float greyStrength = 0.95f;

		final float cosDeg = (float) Math.cos(Math.PI);
		final float sinDeg = (float) Math.sin(Math.PI);

		// Luminance weights of the hue rotation, reduced by the grey strength
		final float lumR = 0.4f * greyStrength;
		final float lumG = 0.5f * greyStrength;
		final float lumB = greyStrength * 0.1f;

		// Hue rotation by 180 degrees
		// @formatter:off
		float backGreyMatrixValues[] = {
				(1.0f - lumR) * cosDeg + lumR + -lumR * sinDeg,
				-lumG * cosDeg + lumG + -lumG * sinDeg,
				-lumB * cosDeg + lumB + (1.0f - lumB) * sinDeg,

				0, 0,

				-lumR * cosDeg + lumR + 0.143f * sinDeg,
				(1.0f - lumG) * cosDeg + lumG + 0.14f * sinDeg,
				-lumB * cosDeg + lumB + -0.283f * sinDeg,

				0, 0,

				-(1.0f - lumR) * sinDeg + (-lumR * cosDeg + lumR),
				lumG * sinDeg + (-lumG * cosDeg + lumG),
				cosDeg * (1.0f - lumB) + lumB + sinDeg * lumB,

				0, 0,

				0, 0, 0, 1, 0 };
		// @formatter:on

		colorMatrix = new ColorMatrix(backGreyMatrixValues);
		// postConcat applies the inversion after the hue rotation.
		colorMatrix.postConcat(new ColorMatrix(nightMatrixValues));

		// Semi-transparent red. drawLines strokes lines of width 2 even though the style is FILL.
		outlinePaint.setAntiAlias(false);
		outlinePaint.setColor(0x80FF0000);
		outlinePaint.setStyle(Paint.Style.FILL);
		outlinePaint.setStrokeWidth(2.0f);
		
		// Created only when animations are enabled; the orientation and heading setters fall back
		// to jumping straight to the target.
		if (ActivityHelper.areAnimationsEnabled(context)) {
			rotationAnimator = ValueAnimator.ofFloat(0.0f, 1.0f);
			rotationAnimator.setInterpolator(new LinearInterpolator());
			
			// Each frame changes only the rotation, so a redraw is enough; the tile window does
			// not depend on rotation.
			rotationAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					chartRotation = (Float) animation.getAnimatedValue();
					invalidateViews();
				}
			});
			
			scroller = new Scroller(context);
			
			// Repeats forever as a frame clock for the Scroller and cancels itself once the
			// scroller has finished.
			scrollAnimator = ValueAnimator.ofInt(0, 1);
			scrollAnimator.setRepeatCount(ValueAnimator.INFINITE);
			scrollAnimator.setRepeatMode(ValueAnimator.RESTART);
		
			scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {					
					// The anchor moves every frame, so updateTiles recomputes the window rather
					// than only invalidating.
					if (!scroller.isFinished()) {
						scroller.computeScrollOffset();
						midScreenOffset.x = scroller.getCurrX();
						midScreenOffset.y = scroller.getCurrY();						
						updateTiles();
					} else {
						animation.cancel();
					}
				}
			});
		}
	}

	/**
	 * Reapplying the orientation recomputes the anchor from the new width and height; this needs
	 * chart to be set.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		setChartOrientation(chartOrientation);
		updateTiles();
	}

	/**
	 * Returning to AUTOMATIC immediately re-runs chart selection at the current position; the view
	 * with id earth is redrawn in both directions.
	 */
	public SwitchMode toggleSwitchMode() {
		if (switchMode == SwitchMode.AUTOMATIC) {
			switchMode = SwitchMode.MANUAL;
		} else {
			switchMode = SwitchMode.AUTOMATIC;
			refreshChart();
		}
		MarineNavigator.getInstance().findViewById(R.id.earth).invalidate();
		return switchMode;
	}

	/**
	 * Same effect as toggleSwitchMode, but sets the mode directly.
	 */
	public void setSwitchMode(SwitchMode switchMode) {
		this.switchMode = switchMode;

		if (switchMode == SwitchMode.AUTOMATIC) {
			refreshChart();
		}
		MarineNavigator.getInstance().findViewById(R.id.earth).invalidate();
	}

	public SwitchMode getSwitchMode() {
		return switchMode;
	}

	public enum SwitchMode {
		MANUAL, AUTOMATIC
	}

	/**
	 * CHART_UP keeps the raster upright; the other modes rotate it so north, the course or the
	 * heading points up.
	 */
	public enum ChartOrientation {
		TRUE_COURSE, TRUE_NORTH, CHART_UP, COMPASS_HEADING
	}
	
	
	/**
	 * Null when animations are disabled.
	 */
	private ValueAnimator rotationAnimator;
	private ValueAnimator scrollAnimator;
	private Scroller scroller;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setChartOrientation(ChartOrientation chartOrientation) {
		this.chartOrientation = chartOrientation;
		float rotation = 0.0f;

		switch (chartOrientation) {
		case CHART_UP:
			rotation = 0.0f;

			if (Math.abs(rotation - chartRotation) > 180) {
				chartRotation = chartRotation
						+ (rotation - chartRotation > 0 ? 360.0f
								: -360.0f);
			}

			// Duration is 4 ms per degree plus 40 ms; the Scroller moves the anchor to the view
			// center over 800 ms.
			if (ActivityHelper.areAnimationsEnabled(context) && rotationAnimator != null && scroller != null && scrollAnimator != null) {
				rotationAnimator.setDuration((int) Math.abs(chartRotation
						- rotation) * 4 + 40);
				rotationAnimator.setFloatValues(chartRotation, rotation);
				rotationAnimator.start();
				
				scroller.startScroll(
						(int) midScreenOffset.x, 
						(int) midScreenOffset.y, 
						getWidth()/2 - (int) midScreenOffset.x, 
						getHeight()/2 - (int) midScreenOffset.y, 
						800);
				scrollAnimator.start();
			} else {
				chartRotation = rotation;
				midScreenOffset.x = getWidth()/2;
				midScreenOffset.y = getHeight()/2;
				updateTiles();				
			}
			break;

		case TRUE_COURSE:
			// Same target as north-up; setTrueCourse adds the course later.
			rotation = (float) chart.skew
					- (float) chart.getNorthAngle(midScreenPosition);
			
			if (Math.abs(rotation - chartRotation) > 180) {
				chartRotation = chartRotation
						+ (rotation - chartRotation > 0 ? 360.0f
								: -360.0f);
			}
			
			if (ActivityHelper.areAnimationsEnabled(context) && rotationAnimator != null && scroller != null && scrollAnimator != null) {
				rotationAnimator.setDuration((int) Math.abs(chartRotation
						- rotation) * 4 + 40);
				rotationAnimator.setFloatValues(chartRotation, rotation);
				rotationAnimator.start();
				
				// The anchor goes to 9/10 of the height in landscape and 8/10 in portrait, e.g. y
				// = 648 on a 1080x720 view.
				scroller.startScroll(
						(int) midScreenOffset.x, 
						(int) midScreenOffset.y, 
						getWidth()/2 - (int) midScreenOffset.x, 
						(getHeight()<getWidth() ? 9*getHeight()/10 : 8*getHeight()/10) - (int) midScreenOffset.y, 
						800);				
				scrollAnimator.start();
			} else {
				chartRotation = rotation;
				midScreenOffset.x = getWidth()/2;
				midScreenOffset.y = getHeight()<getWidth() ? 9*getHeight()/10 : 8*getHeight()/10;
				updateTiles();				
			}
			break;

		// COMPASS_HEADING starts like TRUE_NORTH; setCompassHeading adds the heading afterwards.
		case COMPASS_HEADING:
		case TRUE_NORTH:
			rotation = (float) chart.skew
					- (float) chart.getNorthAngle(midScreenPosition);
			
			if (Math.abs(rotation - chartRotation) > 180) {
				chartRotation = chartRotation
						+ (rotation - chartRotation > 0 ? 360.0f
								: -360.0f);
			}
			
			if (ActivityHelper.areAnimationsEnabled(context) && rotationAnimator != null && scroller != null && scrollAnimator != null) {
				rotationAnimator.setDuration((int) Math.abs(chartRotation
						- rotation) * 4 + 40);
				rotationAnimator.setFloatValues(chartRotation, rotation);
				rotationAnimator.start();
				
				scroller.startScroll(
						(int) midScreenOffset.x, 
						(int) midScreenOffset.y, 
						getWidth()/2 - (int) midScreenOffset.x, 
						getHeight()/2 - (int) midScreenOffset.y, 
						800);
				scrollAnimator.start();
			} else {
				chartRotation = rotation;
				midScreenOffset.x = getWidth()/2;
				midScreenOffset.y = getHeight()/2;
				updateTiles();				
			}
			break;
		}
	}

	public ChartOrientation getChartOrientation() {
		return chartOrientation;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setTrueCourse(float trueCourse) {
		if (chartOrientation == ChartOrientation.TRUE_COURSE) {

			float r = (float) chart.skew + trueCourse
					- (float) chart.getNorthAngle(midScreenPosition);

			if (Math.abs(r - chartRotation) > 180) {
				chartRotation = chartRotation
						+ (r - chartRotation > 0 ? 360 : -360);
			}

			if (ActivityHelper.areAnimationsEnabled(context) && rotationAnimator != null) {
				rotationAnimator.setDuration(1000);
				rotationAnimator.setFloatValues(chartRotation, r);
				rotationAnimator.start();
			} else {
				chartRotation = r;
				invalidateViews();				
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void setCompassHeading(float heading, float deviation) {
		if (chartOrientation == ChartOrientation.COMPASS_HEADING) {
			float r = (float) chart.skew + heading
					- (float) chart.getNorthAngle(midScreenPosition);

			if (!Float.isNaN(deviation))
				r += deviation;

			if (Math.abs(r - chartRotation) > 180) {
				chartRotation = chartRotation
						+ (r - chartRotation > 0 ? 360 : -360);
			}

			if (ActivityHelper.areAnimationsEnabled(context) && rotationAnimator != null && Math.abs(chartRotation - r) > 5) {
				rotationAnimator.setDuration((int) Math.abs(chartRotation
						- r) * 2 + 50);				
				rotationAnimator.setFloatValues(chartRotation, r);
				rotationAnimator.start();
			} else {
				chartRotation = r;
				invalidateViews();				
			}

		}
	}

	public float getZoom() {
		return zoom;
	}

	/**
	 * North direction relative to the screen at the anchor; it is 0 while TRUE_NORTH keeps
	 * chartRotation at skew minus the north angle.
	 */
	public float getAngle() {
		return (float) chart.skew
				- (float) chart.getNorthAngle(midScreenPosition)
				- chartRotation;
	}

	/**
	 * Same as getAngle, but takes the north angle at the given chart pixel.
	 */
	public float getBearingTo(ScreenPoint point) {
		return (float) chart.skew - (float) chart.getNorthAngle(point)
				- chartRotation;
	}

	@SuppressLint("NewApi")
	private void updateTiles() {
		int dFac = 8;

		while (dFac > 1) {
			if (dFac < 2 / zoom)
				break;

			dFac /= 2;
		}

		float effectiveZoom = dFac * zoom;

		// That is 2 * |midScreenOffset| / effectiveZoom. An offset of (240, 400) at effective zoom
		// 1 gives 933, so countX = 2 + 3 = 5 and countY = 2 + 2 = 4.
		tileZoom = (int) (Math.sqrt(4.0f * (midScreenOffset.x
				* midScreenOffset.x + midScreenOffset.y * midScreenOffset.y)) / effectiveZoom);

		int countX = 2 + tileZoom / 240;
		int countY = 2 + tileZoom / 320;

		// Subtracts half the window, then adds or subtracts half a tile before the truncating
		// division, so both signs round to the nearest column. At x 1000, dFac 1 and countX 4:
		// 1000 - 480 = 520, 640 / 240 = 2.
		int newX = (int) midScreenPosition.x / dFac - countX * 240 / 2;
		if (newX > 0)
			newX = newX + 120;
		else
			newX = newX - 120;
		newX /= 240;

		// The remaining pixel shift, which onDraw applies as a translation.
		tileOffsetX = midScreenPosition.x / dFac - midScreenOffset.x - newX
				* 240;

		int newY = (int) midScreenPosition.y / dFac - countY * 320 / 2;
		if (newY > 0)
			newY = newY + 160;
		else
			newY = newY - 160;
		newY /= 320;

		tileOffsetY = midScreenPosition.y / dFac - midScreenOffset.y - newY
				* 320;

		// The loader restarts only if the window, the scale or the cache state changed; otherwise
		// the call just redraws.
		if (tileCache.isEmpty() || tileCountX != countX
				|| tileCountY != countY || tileX != newX || tileY != newY
				|| scaleFactor != dFac) {

			tileCountX = countX;
			tileCountY = countY;
			tileX = newX;
			tileY = newY;
			scaleFactor = dFac;

			// A running loader is cancelled and its replacement is only stored; the cancelled
			// loader's onCancelled executes the replacement. The thread-pool executor lets the
			// loader run in parallel with other AsyncTasks on newer APIs.
			if (currentLoader != null) {
				currentLoader.cancel(true);
				currentLoader = new TileLoader(this);
			} else {
				currentLoader = new TileLoader(this);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					currentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					currentLoader.execute();
				}
			}
		}

		invalidateViews();
	}

	/**
	 * Redraws this view and every overlay view the activity has; views it does not find are
	 * skipped.
	 */
	private void invalidateViews() {
		this.invalidate();

		View view = ((Activity) context).findViewById(R.id.navigation_view);
		if (view != null)
			view.invalidate();

		view = ((Activity) context).findViewById(R.id.route_view);
		if (view != null)
			view.invalidate();

		view = ((Activity) context).findViewById(R.id.way_points_view);
		if (view != null)
			view.invalidate();

		view = ((Activity) context).findViewById(R.id.track_view);
		if (view != null)
			view.invalidate();

		view = ((Activity) context).findViewById(R.id.ais_view);
		if (view != null)
			view.invalidate();

		view = ((Activity) context).findViewById(R.id.compass);
		if (view != null)
			view.invalidate();
	}

	/**
	 * Static, so at most one loader slot exists across all ChartView instances.
	 */
	private static TileLoader currentLoader = null;

	/**
	 * Loads one window snapshot. The weak reference keeps the background task from holding the
	 * view alive.
	 */
	public static class TileLoader extends AsyncTask<Void, Integer, Boolean> {

		private WeakReference<View> viewRef;

		private String chartName;
		private int tileStartX;
		private int tileStartY;
		private int countX;
		private int countY;
		private int zoom;		
		private boolean encrypted;
		private File chartDir;
		private File fallbackDir;
		private int xTiles;
		private int yTiles;
		private BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		/**
		 * Treated as low until loadTiles measures memory, which disables the fallback pass and
		 * fallback-tile retention.
		 */
		private boolean lowMemory = true;
		/**
		 * Mutable bitmaps evicted from the cache, reused as decode targets by loadTile.
		 */
		private ArrayList<Bitmap> recycledBitmaps = new ArrayList<Bitmap>();

		@Override
		protected Boolean doInBackground(Void... params) {
			return loadTiles(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onLoadDone(result);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			reportMemory(values);
		}

		/**
		 * Copies the window the view holds at this moment, so it must be built after updateTiles
		 * stores the new window. chartDir is the zip for this scale; fallbackDir, the next coarser
		 * scale, exists only below scale 8.
		 */
		public TileLoader(ChartView chartView) {
			super();
			this.viewRef = new WeakReference<View>(chartView);
			this.tileStartX = chartView.tileX;
			this.tileStartY = chartView.tileY;
			this.countX = chartView.tileCountX;
			this.countY = chartView.tileCountY;
			this.zoom = chartView.scaleFactor;			
			this.encrypted = chartView.chart.headerValid;
			this.chartName = chartView.chart.headerKey != null ? chartView.chart.headerKey
					: null;
			
			xTiles = chartView.chart.rasterSize.width / 240  + 1;
			yTiles = chartView.chart.rasterSize.height / 320  + 1;
			
			if(chartView.chart.rasterDir != null) {				
				chartDir = new File(chartView.chart.rasterDir, String.valueOf(zoom));
				if(zoom < 8) fallbackDir = new File(chartView.chart.rasterDir, String.valueOf(zoom * 2));
			}			
			decodeOptions.inSampleSize = 1;
		}

		/**
		 * Measures memory, evicts tiles outside the window, loads the center tile and then square
		 * rings outward, checking for cancellation after each tile, and finally loads the coarser
		 * fallback window if memory allows.
		 */
		protected Boolean loadTiles(Void... params) {	

			Runtime rt = Runtime.getRuntime();

			if(Build.VERSION.SDK_INT <= 10) {
				long unallocatedMemory = rt.maxMemory() - rt.totalMemory();
				long freeMemory = rt.freeMemory();
				// The estimate counts two scales of tiles at 240 * 320 * 4 bytes each, plus
				// 5000000 bytes of margin: a 4x4 window needs 32 * 307200 + 5000000 = 14830400
				// bytes. Newer APIs subtract the tiles already cached.
				lowMemory = unallocatedMemory + freeMemory < countX * 2 * countY * 320 * 240 * 4 + 5000000;
			} else {				
				long unallocatedMemory = rt.maxMemory() - rt.totalMemory();
				long freeMemory = rt.freeMemory();
				lowMemory = unallocatedMemory + freeMemory < ( countX * 2 * countY - ChartView.tileCache.size()) * 320 * 240 * 4 + 5000000;
			}

			// We remove unused Bitmaps if not needed any longer
			int smallTileStartX = (tileStartX +  countX / 2) / 2 - countX / 2;
			int smallTileStartY = (tileStartY +  countY / 2)  / 2 - countY / 2;
			for (Iterator<Integer> it = ChartView.tileCache.keySet().iterator(); it.hasNext();) {				
				int key = it.next();		

				// A tile stays if it lies in the current window, or, when memory is not low, in
				// the coarser window.
				if( (key / 1000000 == zoom && key % 1000000 / 1000 >= tileStartX && key % 1000000 / 1000 < tileStartX + countX 
						&& key % 1000 >=  tileStartY && key % 1000 < tileStartY + countY)

						|| (!lowMemory && key / 1000000 == zoom * 2 && key % 1000000 / 1000 >= smallTileStartX && key % 1000000 / 1000 < smallTileStartX + countX
						&& key % 1000 >=  smallTileStartY && key % 1000 < smallTileStartY + countY)) {

					// tile is still needed, keep it

				} else {

					// From API 19 evicted mutable bitmaps go to recycledBitmaps for reuse; earlier
					// APIs only drop them.
					if(Build.VERSION.SDK_INT >= 19) {
						Bitmap bitmap = ChartView.tileCache.remove(key);

						if(bitmap != null && bitmap.isMutable())
							recycledBitmaps.add(bitmap);

					} else {
						ChartView.tileCache.remove(key);
					}
				}	
			}

			ZipFile zipFile = null;

			if(chartDir != null) {
				try {
					zipFile = new ZipFile(chartDir, ZipFile.OPEN_READ);
				} catch (IOException e) {
					Log.w(TAG, "Cannot open zip file", e);
				}
			}

			// Number of tile columns and rows at this scale: with xTiles 11 and scale 4, (11 - 1)
			// / 4 + 1 = 3.
			int maxX = (xTiles-1) / zoom + 1;
			int maxY = (yTiles-1) / zoom + 1;

			int midX = countX / 2;
			int midY = countY / 2;

			// The center tile comes first and the view is invalidated right away, so the middle of
			// the screen appears before the rest.
			if(tileStartX + midX >= 0 && tileStartX + midX < maxX && tileStartY + midY >= 0	&& tileStartY + midY < maxY) {
				loadTile(zipFile, zoom, tileStartX + midX, tileStartY + midY);				
			}

			View view = viewRef.get();
			if(view != null) {
				view.postInvalidate();
			}

			// Ring i walks the top row left to right, the right column downward, the bottom row
			// right to left and the left column upward. Each walk is clipped to the window and the
			// chart, and the view is invalidated after every ring.
			rings: for(int i = 1; i <= Math.max(Math.min(maxX, midX), Math.min(maxY, midY)); i++) {

				int y = tileStartY + midY - i;
				
				if(midY >= i && y >= 0 && y < maxY) {
					
					for(int x = Math.max(Math.max(midX - i, 0), -tileStartX);
							x < midX + i && x < countX && tileStartX + x < maxX;
							x++) {
						loadTile(zipFile, zoom, tileStartX + x, y);
						
						// Cancellation is checked after every tile. Leaving the rings here closes
						// the zip file and returns false below; onCancelled runs instead of
						// onPostExecute.
						if(isCancelled()) break rings;
					}
				}

				int x = tileStartX + midX + i;
				
				if (midX + i < countX && x >= 0 && x < maxX) {

					for (int yy = Math.max(Math.max(midY - i, 0), -tileStartY);
							yy < midY + i && yy < countY
							&& tileStartY + yy < maxY;
							yy++) {
						loadTile(zipFile, zoom, x, tileStartY + yy);
						
						if(isCancelled()) break rings;
					}
				}

				int yy = tileStartY + midY + i;
				
				if (midY + i < countY && yy >= 0 && yy < maxY) {

					for (int xx = Math.min(Math.min(midX + i, countX - 1),
							maxX - tileStartX - 1); xx > midX - i
							&& xx >= 0 && xx >= -tileStartX; xx--) {
						loadTile(zipFile, zoom, tileStartX + xx, yy);
						
						if(isCancelled()) break rings;
					}
				}

				x = tileStartX + midX - i;
				
				if (midX >= i && x >= 0 && x < maxX) {

					for (int ii = Math.min(Math.min(midY + i, countY - 1),
							maxY - tileStartY - 1); ii > midY - i
							&& ii >= 0 && ii >= -tileStartY; ii--) {
						loadTile(zipFile, zoom, x, tileStartY + ii);
						
						if(isCancelled()) break rings;
					}
				}

				if (view != null) {
					view.postInvalidate();
				}
			}		

			// The main zip is closed before the fallback zip is opened, and on cancellation too.
			if(zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}

			if(isCancelled()) return false;

			// if memory is still free, fill tile cache
			
			ZipFile fallbackZip = null;

			// The fallback tiles at twice the scale let onDraw upscale a quarter of a coarse tile
			// where a fine tile is still missing.
			if(!lowMemory && fallbackDir != null) {
				try {
					fallbackZip = new ZipFile(fallbackDir, ZipFile.OPEN_READ);
					// (maxX + 1) / 2 is the number of columns at the coarser scale.
					fallback: for (int xx = Math.max(0, -smallTileStartX); xx < countX && xx + smallTileStartX < (maxX + 1) / 2 ; xx++) {
						for (int yy = Math.max(0, -smallTileStartY); yy < countY && yy + smallTileStartY < (maxY + 1) / 2 ; yy++) {
							loadTile(fallbackZip, zoom * 2, xx + smallTileStartX, yy + smallTileStartY);
							
							if(isCancelled()) break fallback;
						}
					}					
				} catch (IOException e) {
					Log.w(TAG, "Cannot open zip file", e);
				}
			}			

			if(fallbackZip != null) {
				try {
					fallbackZip.close();
				} catch (IOException e) {
					Log.e(TAG, "Cannot close resources");
				}
			}

			// A cancelled pass ends with false, as after the rings above.
			return !isCancelled();
		}

		/**
		 * Asks the view to recheck its window, then drops the view reference and empties the
		 * static loader slot, so the next window change creates and executes a new loader.
		 */
		protected void onLoadDone(Boolean result) {
			ChartView view = (ChartView) viewRef.get();
			if (view != null) {
				view.updateTiles();
			}
			viewRef = null;
			currentLoader = null;
		}

		@SuppressLint("NewApi")
		@Override
		protected void onCancelled() {
			// AsyncTask calls this on the UI thread once doInBackground has returned, so the
			// replacement stored by updateTiles or applyChart starts only after the cancelled pass
			// ends; it is skipped if the replacement is already running.
			if (currentLoader != null && currentLoader.getStatus() != Status.RUNNING) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					currentLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				} else {
					currentLoader.execute();
				}
			}
		}
		
		/**
		 * Shows six values in the sounding_units field, the first three in MiB. When values[0] -
		 * values[1] + values[2] falls under 4 MiB, it writes a heap dump once, skipping this while
		 * the dump file exists.
		 */
		protected void reportMemory(Integer... values) {			
			TextView soundingField = (TextView) MarineNavigator.getInstance()
					.findViewById(R.id.sounding_units);
			
			String message = String.format("m:%3d t:%3d f:%3d c:%3d b:%3d p:%1d", 
					values[0] / 1024 / 1024, 
					values[1] / 1024 / 1024, 
					values[2] / 1024 / 1024, 
					values[3],
					values[4], 
					values[5]);
			
			soundingField.setText(message);
			
			if(values[0] - values[1] + values[2] < 4*1024*1024) {
				File dump = new File("/sdcard/dump.hprof");
				if(!dump.exists()) {								
					try {							
						Debug.dumpHprofData(
								"/sdcard/dump.hprof");							
						File f = new File("/sdcard/dump-"+message);
						f.createNewFile();	
						Toast.makeText(MarineNavigator.getInstance(), "Writing dump", Toast.LENGTH_LONG).show();
					} catch (Exception e) {								
						Toast.makeText(MarineNavigator.getInstance(), "Cannot write dump", Toast.LENGTH_LONG).show();
					}						
				}	
			}		
		}

		@SuppressLint("NewApi")
		private void loadTile(ZipFile zipFile, int zoom, int x, int y) {

			// Same encoding as the cache key: scale 2, column 15, row 7 gives 2015007.
			int hash = zoom * 1000000 + x * 1000 + y;

			// not loaded yet?
			if (!ChartView.tileCache.containsKey(hash)) {

				int cacheTileX = x * 240;
				int cacheTileY = y * 320;

				InputStream is = null;

				try {
					is = openTileStream(zipFile, cacheTileX, cacheTileY);

					if(is != null) {
						Bitmap scaledBitmap = null;
						
						// inBitmap makes BitmapFactory decode into the reused bitmap;
						// decodeOptions is shared across this loader's decodes.
						if(recycledBitmaps.size() > 0) {
							Bitmap reusableBitmap = recycledBitmaps.remove(0);
							decodeOptions.inBitmap = reusableBitmap;
							scaledBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);												
						} else {
							// Before API 19 a plain decode is used. From 19 on, each tile decodes
							// into a fresh mutable 240x320 bitmap, so later evictions can recycle
							// it.
							if(Build.VERSION.SDK_INT < 19) {
								scaledBitmap = BitmapFactory.decodeStream(is);
							} else {
								Bitmap reusableBitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);										
								decodeOptions.inBitmap = reusableBitmap;
								scaledBitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
							}
						}

						ChartView.tileCache.put(hash,
								scaledBitmap);

						// A loader cancelled meanwhile may be one of the previous chart, whose
						// tile must not stay in the cache that setChart cleared.
						if (isCancelled())
							ChartView.tileCache.remove(hash);

					}
				}

				catch (Exception e) {
					// The tile is skipped; onDraw then falls back to a coarse tile or leaves the
					// spot empty.
					Log.e(TAG, "Exception when opening image: " + zoom + " - "
							+ x + " - " + y + ")");
				}

				finally {
					if (is != null) {
						try {
							is.close();

						} catch (IOException e) {
							Log.e(TAG, "Cannot close input stream", e);
						}
					}
				}
			}
		}

		/**
		 * Entries are named "x-y" in scaled pixels. Encrypted entries begin with 32 bytes read as
		 * hex text for the IV, then two skipped bytes, then ciphertext; TileDecryptor decrypts it
		 * with the key of the license found under the chart name without its .hdx or .HDX suffix.
		 * With no key, or a zip that failed to open, the result is null and no tile is cached.
		 */
		private InputStream openTileStream(ZipFile zipFile, int cacheTileX,
				int cacheTileY) throws IOException,
				InvalidAlgorithmParameterException, InvalidKeyException,
				NoSuchAlgorithmException, NoSuchPaddingException {
			InputStream is = null;

			if (zipFile != null) {
				if (encrypted) {
					byte[] buffer = new byte[32];
					is = zipFile.getInputStream(zipFile.getEntry(String
							.valueOf(cacheTileX)
							+ "-"
							+ String.valueOf(cacheTileY)));
					is.read(buffer);

					IvParameterSpec ivSpec = new IvParameterSpec(
							ActivityHelper.hexToBytes(new String(buffer)));
					
					is.read();
					is.read();
					
					License lic = MarineNavigator.getHeaders().get(
							chartName.replaceAll("(\\.hdx$|\\.HDX)$", ""));

					SecretKeySpec key = lic != null ? lic.binding.key : null;

					if (key != null) {
						is = TileDecryptor.decrypt(is, ivSpec, key);
					} else
						is = null;
				} else {
					is = zipFile.getInputStream(zipFile.getEntry(String
							.valueOf(cacheTileX)
							+ "-" + String.valueOf(cacheTileY)));
				}
			} else if (chartDir == null) {
				is = MarineNavigator.getAssetManager().open(
						"world/" + String.valueOf(zoom) + "/"
								+ String.valueOf(cacheTileX) + "-"
								+ String.valueOf(cacheTileY));
			}

			return is;
		}
	}

	private Bitmap outOfRangeBitmap;

	private Bitmap blankBitmap;
	Rect srcRect = new Rect();
	Rect dstRect = new Rect();

	private float lastPinchDistance;
	private Context context;
	
	/**
	 * Translates by the tile offset, rotates and scales around the anchor, then draws the window's
	 * tiles at x * 240, y * 320 in scaled units; after restoring the canvas, it draws the outlines
	 * in plain screen coordinates.
	 */
	@Override
	protected void onDraw(Canvas canvas) {

		canvas.save();
		canvas.translate(-tileOffsetX, -tileOffsetY);
		
		canvas.rotate(-chartRotation, tileOffsetX + midScreenOffset.x, tileOffsetY
				+ midScreenOffset.y);

		int dFac = 8;

		// Reduce zoom to only use zoom factors that are power of two
		
		while (dFac > 1) {
			if (dFac < 2 / zoom) {
				break;
			} else {
				dFac /= 2;
			}
		}

		canvas.scale(zoom * dFac, zoom * dFac, tileOffsetX
				+ midScreenOffset.x, tileOffsetY + midScreenOffset.y);
		

		// Columns before 0 and past the chart's edge are skipped; minSizeX is the column count at
		// this scale.
		int minX = tileX < 0 ? -tileX : 0;

		int minSizeX = chart.rasterSize.width / (240 * dFac) + 1;

		int maxX = tileCountX - tileX < minSizeX ? tileCountX
				: minSizeX - tileX;

		int minY = tileY < 0 ? -tileY : 0;

		int minSizeY = chart.rasterSize.height / (320 * dFac) + 1;

		int maxY = tileCountY - tileY < minSizeY ? tileCountY
				: minSizeY - tileY;

		for (int x = minX; x < maxX; x++) {
			for (int y = minY; y < maxY; y++) {				
				Bitmap bitmap = ChartView.tileCache
						.get(dFac * 1000000 + (tileX + x) * 1000 + (tileY + y));

				if (bitmap != null) {					
					canvas.drawBitmap(bitmap, x * 240, y * 320, bitmapPaint);					
				} else {					
					// Missing tile: draws the matching quarter of the coarser tile. Column 5, row
					// 2 uses coarse column 2, row 1, with source left 120 and top 0, stretched to
					// a full 240x320 cell.
					Bitmap smallTile = tileCache.get(dFac * 2 * 1000000 + (tileX + x) / 2 * 1000 + (tileY + y) / 2);
					
					if(smallTile != null) {
						srcRect.left = Math.abs(tileX + x) % 2 * 240/2;						
						srcRect.top = Math.abs(tileY + y) % 2 * 320/2;
						srcRect.right = srcRect.left + 240/2;					
						srcRect.bottom = srcRect.top + 320/2;
						
						dstRect.left = x * 240; 						
						dstRect.top = y * 320; 
						dstRect.right = dstRect.left + 240; 
						dstRect.bottom = dstRect.top + 320;
						
						canvas.drawBitmap(smallTile, srcRect, dstRect, bitmapPaint);
					}
				}
								
			}
		}

		canvas.restore();
		
		// Each polygon becomes one segment per point in a closed loop: segment k fills
		// coords[4k..4k+3], and the last segment ends at point 0. Three points give 12 floats:
		// p0-p1, p1-p2, p2-p0.
		boolean showOutlines = prefs.getBoolean("nav_chart_outlines", true);
		
		if(showOutlines) {			
			for(ChartOutline outline:outlines.values()) {
				
				if(outline.points.length > 2) {					
					float[] coords = new float[outline.points.length * 4];
					
					DefaultFloatPoint start = toScreen(outline.points[0]);					
					coords[coords.length-2] = start.x;
					coords[coords.length-1] = start.y;
					
					coords[0] = start.x;
					coords[1] = start.y;
					
					for(int idx = 1; idx < outline.points.length; idx++) {
						DefaultFloatPoint point = toScreen(outline.points[idx]);
						coords[4*idx] = point.x;
						coords[4*idx-2] = point.x;
						
						coords[4*idx+1] = point.y;
						coords[4*idx-1] = point.y;
					}
					
					canvas.drawLines(coords, outlinePaint);
				}
				
			}
		}
	}
	
	/**
	 * Only the distance is kept; the center is not used.
	 */
	public void startPinch(float distance, DefaultFloatPoint center) {
		lastPinchDistance = Math.abs(distance);
	}

	/**
	 * Scales zoom by the distance ratio and shifts the anchor pixel by (center - offset) * (ratio
	 * - 1) / newZoom, which keeps the chart pixel under the unrotated pinch center in place.
	 */
	public void updatePinch(float distance, DefaultFloatPoint center) {
		distance = Math.abs(distance);
		
		zoom *= distance / lastPinchDistance;
		midScreenPosition.x += (center.x - midScreenOffset.x) * (distance / lastPinchDistance - 1) / zoom;
		midScreenPosition.y += (center.y - midScreenOffset.y) * (distance / lastPinchDistance - 1) / zoom;
		lastPinchDistance = distance;
				
		updateTiles();
	}

	/**
	 * Applies the final ratio without moving the anchor pixel.
	 */
	public void endPinch(float distance, DefaultFloatPoint center) {
		
		distance = Math.abs(distance);
		
		zoom *= distance / lastPinchDistance;
		
		updateTiles();
	}

	/**
	 * true doubles zoom and false halves it; the new value is returned for the caller to show.
	 */
	public float zoomStep(boolean down) {
		if (down)
			zoom *= 2;
		else
			zoom /= 2;

		updateTiles();

		return zoom;
	}

	/**
	 * Values of zero or below are ignored.
	 */
	public void setZoom(float zoom) {
		if (zoom > 0) {			
			this.zoom = zoom;
			updateTiles();
		}
	}

	public Chart getChart() {
		return chart;
	}

	/**
	 * Shows the chart centered on its raster at zoom 1.
	 */
	public void setChart(Chart chart) {
		applyChart(chart, null, 1.0f);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void applyChart(Chart chart, ScreenPoint midScreenPosition, float zoom) {

		if(chart == null && zoom > 0)
			return;

		// Night mode needs the day_mode preference to differ from "day", and never applies to the
		// chart named "world".
		boolean nightMode = !prefs.getString("day_mode", "day").equals("day") && !chart.name.equals("world");

		if (!nightMode)
			bitmapPaint.setColorFilter(null);
		else 
			bitmapPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));


		this.zoom = zoom;



		if (midScreenPosition != null) {
			this.midScreenPosition = midScreenPosition;
		} else {
			this.midScreenPosition.x = chart.rasterSize.width / 2;
			this.midScreenPosition.y = chart.rasterSize.height / 2;
		}

		if (this.chart != chart) {

			float rotation = 0.0f;

			switch (chartOrientation) {
			case CHART_UP:
				rotation = 0;

				// Starts from the skew difference and animates back to 0, so the raster turns
				// smoothly upright; a difference of 200 degrees wraps to -160.
				chartRotation = (float) (chart.skew - this.chart.skew);

				if (Math.abs(chartRotation) > 180) {
					chartRotation = chartRotation	+ (chartRotation < 0 ? 360.0f : -360.0f);
				}

				if (ActivityHelper.areAnimationsEnabled(context) && rotationAnimator != null) {
					rotationAnimator.cancel();
					rotationAnimator.setDuration((int) Math.abs(chartRotation	- rotation) * 4 + 40);
					rotationAnimator.setFloatValues(chartRotation, rotation);
					rotationAnimator.start();
				} else {
					chartRotation = rotation;					
				}
				break;

			case TRUE_COURSE:
			case COMPASS_HEADING:
				// Keeps the on-screen orientation unchanged across the switch by adding the
				// new chart's angle minus the previous one's.
				chartRotation += (float) chart.skew - (float) this.chart.skew;
				break;
			case TRUE_NORTH:				
				chartRotation = (float) chart.skew - (float) chart.getNorthAngle(this.midScreenPosition);
				break;
			}

			this.chart = chart;

			// The loader of the previous chart is cancelled before the clear, so none of its
			// tiles stays behind; as in updateTiles, its onCancelled starts the replacement.
			if (currentLoader != null) {
				currentLoader.cancel(true);
				currentLoader = new TileLoader(this);
			}
			// Cleared after the cancel, so tiles of the new chart cannot mix with tiles of the old
			// one.
			tileCache.clear();
		} 

		NavigationView navigationView = (NavigationView) MarineNavigator.getInstance()
				.findViewById(R.id.navigation_view);
		navigationView.resetSymbols();

		// Print projection type
		TextView projTextView = (TextView) MarineNavigator.getInstance().findViewById(R.id.projection);

		// Red with exclamation marks when the maximum error is over 10, or is exactly 0 on a
		// non-Mercator chart; hidden for Mercator within 10; green otherwise.
		if (chart.projection != null && chart.projection2 != null) {			

			if (chart.projection2.maxError() > 10) {
				projTextView.setTextColor(0xffc00000);
				projTextView.setText("!" + chart.projection + "!");
				projTextView.setVisibility(View.VISIBLE);
			} else if (chart.projection.equals("MERCATOR")) {
				projTextView.setVisibility(View.GONE);
			} else {
				if (chart.projection2.maxError() == 0) {
					projTextView.setTextColor(0xffc00000);
					projTextView.setText("!" + chart.projection + "!");
				} else {
					projTextView.setTextColor(0xff008000);
					projTextView.setText(chart.projection);
				}
				projTextView.setVisibility(View.VISIBLE);
			}
		} else {
			projTextView.setVisibility(View.GONE);
		}


		// Shown only for known units and when the sounding_units preference is on.
		TextView soundingField = (TextView) ((MarineNavigator) getContext())
				.findViewById(R.id.sounding_units);
		if (chart.units != null
				&& !chart.units.equals("UNKNOWN")
				&& PreferenceManager.getDefaultSharedPreferences(getContext())
				.getBoolean("sounding_units", false)) {
			soundingField.setText(chart.units);
			soundingField.setVisibility(View.VISIBLE);
		} else {
			soundingField.setVisibility(View.GONE);
		}

		updateTiles();

		// Outlines are built after this.chart is set, because ChartOutline projects into it. They
		// are rebuilt only if the new chart is valid, while holding the charts map's lock.
		outlines.clear();
		ConcurrentHashMap<String, Chart> charts = MarineNavigator.getCharts();

		if (chart.valid) {
			synchronized (charts) {
				for (Map.Entry<String, Chart> entry : charts.entrySet()) {					
					if (entry.getValue().valid) {						
						outlines.put(entry.getKey(), new ChartOutline(entry.getValue()));
					}
				}
			}
		}

	}

	public ScreenPoint getmidScreenPosition() {
		return midScreenPosition;
	}

	/**
	 * The chart may switch before the anchor moves; in TRUE_NORTH the rotation is recomputed
	 * because the north angle depends on position.
	 */
	public void centerOn(ScreenPoint point) {

		selectChartAt(point);

		midScreenPosition.x = point.x;
		midScreenPosition.y = point.y;

		if (chartOrientation == ChartOrientation.TRUE_NORTH) {
			chartRotation = (float) chart.skew
					- (float) chart.getNorthAngle(midScreenPosition);
		}

		updateTiles();
	}

	/**
	 * The chart is switched first, so geoToPixel uses the chart that was selected; if that chart
	 * is not valid, the anchor stays where it was.
	 */
	public void setGeoCenter(NauticalLocation location) {
		autoSwitchChart(location);

		if (chart.valid) {
			midScreenPosition = chart.geoToPixel(location);
		}

		if (chartOrientation == ChartOrientation.TRUE_NORTH) {
			chartRotation = (float) chart.skew
					- (float) chart.getNorthAngle(midScreenPosition);
		}

		updateTiles();
	}

	/**
	 * Rotates the screen delta into chart axes and divides by zoom. At 90 degrees, zoom 2 and
	 * delta (10, 0): diffX 0, diffY 10, so y grows by 5.
	 */
	public void pan(float deltaX, float deltaY) {

		float rotation = chartRotation / 180.0f * (float) Math.PI;
		
		double diffX = deltaX * Math.cos(rotation) - deltaY * Math.sin(rotation);
		double diffY = deltaX * Math.sin(rotation) + deltaY * Math.cos(rotation);
		
		midScreenPosition.x += diffX / zoom;
		midScreenPosition.y += diffY / zoom;

		if (chartOrientation == ChartOrientation.TRUE_NORTH) {
			chartRotation = (float) chart.skew - (float) chart.getNorthAngle(midScreenPosition);
		}

		updateTiles();
	}

	/**
	 * Among outlined charts containing the center, down picks the one with the smallest resolution
	 * ratio above the current resolution, and !down the one with the smallest ratio below it;
	 * currRes 10 with candidates 20 and 40 going down picks 20. Equal resolutions are counted but
	 * never chosen, and the counts of lower and higher charts feed the zoom buttons.
	 */
	public void zoomByChartCount(boolean down) {
		NauticalLocation location = chart.pixelToGeo(getmidScreenPosition());

		double leastDiff = Double.MAX_VALUE;

		double currRes = chart.getResolution(location);
		int[] chartCount = {0, 0};

		Chart chartToSwitch = null;
		double bestRes = 0;

		for (String name : outlines.keySet()) {
			Chart otherChart = MarineNavigator.getCharts().get(name);

			if (otherChart != chart 
					&& ActivityHelper.isInsidePolygon(location, otherChart.polygon.toArray(
							new NauticalLocation[otherChart.polygon.size()]), 
							otherChart.crossesDateline)) {

				double res = otherChart.getResolution(location);

				double diff = Double.MAX_VALUE;

				if (currRes > res) {
					++chartCount[0];

					if (!down)
						diff = currRes / res;
				} else if (currRes < res) {
					++chartCount[1];

					if (down)
						diff = res / currRes;
				} else {
					if (down)
						++chartCount[0];
					else
						++chartCount[1];
				}

				if (diff < leastDiff) {
					leastDiff = diff;
					chartToSwitch = otherChart;
					bestRes = res;
				}
			}
		}

		// After a switch, the chosen chart leaves its count, and when the old chart contains the
		// location, the old chart joins the opposite count.
		if (chartToSwitch != null) {

			if (ActivityHelper.isInsidePolygon(location,
					chart.polygon.toArray(new NauticalLocation[chart.polygon
					                                           .size()]), chart.crossesDateline)) {
				if (down) {
					--chartCount[1];
					++chartCount[0];
				} else {
					--chartCount[0];
					++chartCount[1];
				}

			} else {
				if (currRes > bestRes)
					--chartCount[0];
				else
					--chartCount[1];
			}


			// Opens the new chart at the same location with zoom 1.
			applyChart(chartToSwitch, chartToSwitch.geoToPixel(location), 1f);
			Toast.makeText(context, chartToSwitch.name,
					Toast.LENGTH_SHORT).show();
		}

		ZoomOutView minusView = (ZoomOutView) MarineNavigator.getInstance()
				.findViewById(R.id.lupe_minus);
		minusView.setNumberOfCharts(chartCount[0]);
		minusView.invalidate();

		ZoomInView plusView = (ZoomInView) MarineNavigator.getInstance()
				.findViewById(R.id.lupe_plus);
		plusView.setNumberOfCharts(chartCount[1]);
		plusView.invalidate();
	}
	
	public void refreshChart() {
		selectChartAt(midScreenPosition);
	}

	/**
	 * Converts the chart pixel to a location with the current chart before selecting.
	 */
	public void selectChartAt(ScreenPoint point) {
		NauticalLocation geoPos = chart.pixelToGeo(point);

		autoSwitchChart(geoPos);
	}

	/**
	 * Runs only when the auto_chart_switching preference is on. It picks the containing chart
	 * whose resolution is closest by ratio to currRes * zoom; the current chart is a candidate
	 * too, so staying is possible. currRes 10 at zoom 0.5 gives 5, so candidates 4 (ratio 1.25)
	 * and 8 (ratio 1.6) choose 4. MANUAL mode only updates the button counts.
	 */
	public void autoSwitchChart(NauticalLocation location) {

		if (prefs.getBoolean("auto_chart_switching", true)) {
			double leastDiff = Double.MAX_VALUE;
			double currRes = chart.getResolution(location);
			double scaledRes = currRes * zoom;

			int[] chartCount = { 0, 0 };
			Chart chartToSwitch = null;
			double bestRes = 0;

			for (String name : outlines.keySet()) {


				Chart otherChart = MarineNavigator.getCharts().get(name);

				if (otherChart != null && ActivityHelper.isInsidePolygon(location,
						otherChart.polygon.toArray(new NauticalLocation[otherChart.polygon.size()]), otherChart.crossesDateline)) {



					double res = otherChart.getResolution(location);

					double diff;

					if (scaledRes > res)
						diff = scaledRes / res;
					else
						diff = res / scaledRes;

					if (diff < leastDiff) {
						leastDiff = diff;
						chartToSwitch = otherChart;
						bestRes = res;
					}

					if (otherChart != chart) {
						if (currRes > res)
							++chartCount[0];
						else
							++chartCount[1];
					}

				}
			}

			if (chartToSwitch != null && chartToSwitch != chart) {

				if (switchMode == SwitchMode.AUTOMATIC) {

					// Keeps the on-screen scale: 5 / 4 gives a zoom of 1.25 on the new chart.
					float innerZoom = (float) (scaledRes / bestRes);

					if (ActivityHelper.isInsidePolygon(location, chart.polygon.toArray(new NauticalLocation[chart.polygon.size()]), chart.crossesDateline)) {
						if (currRes > bestRes) {
							--chartCount[0];
							++chartCount[1];
						} else {
							++chartCount[0];
							--chartCount[1];
						}
					} else {
						if (currRes > bestRes)
							--chartCount[0];
						else
							--chartCount[1];
					}

					applyChart(chartToSwitch, chartToSwitch.geoToPixel(location), innerZoom);

					Toast.makeText(context, chartToSwitch.name,
							Toast.LENGTH_SHORT).show();
				}
			}

			ZoomOutView minusView = (ZoomOutView) MarineNavigator.getInstance()
					.findViewById(R.id.lupe_minus);
			minusView.setNumberOfCharts(chartCount[0]);
			minusView.invalidate();

			ZoomInView plusView = (ZoomInView) MarineNavigator.getInstance()
					.findViewById(R.id.lupe_plus);
			plusView.setNumberOfCharts(chartCount[1]);
			plusView.invalidate();
		}
	}

	/**
	 * Uses the same rotation and zoom as onDraw. At rotation 0 and zoom 2, a pixel 10 right of the
	 * anchor lands 20 right of midScreenOffset.
	 */
	public DefaultFloatPoint toScreen(ScreenPoint point) {
		float rotation = chartRotation / 180.0f * (float) Math.PI;
		float deltaX = point.x - midScreenPosition.x;
		float deltaY = point.y - midScreenPosition.y;
		
		float diffX = midScreenOffset.x + (float) (deltaX * Math.cos(rotation) + deltaY * Math.sin(rotation)) * zoom;
		float diffY = midScreenOffset.y + (float) (-deltaX * Math.sin(rotation) + deltaY * Math.cos(rotation)) * zoom;
				
		return new DefaultFloatPoint(diffX, diffY);
	}

	/**
	 * Inverse of toScreen: rotates the other way and divides by zoom.
	 */
	public ScreenPoint toMap(DefaultFloatPoint point) {
		float rotation = chartRotation / 180.0f * (float) Math.PI;
		float deltaX = point.x - midScreenOffset.x;
		float deltaY = point.y - midScreenOffset.y;
		
		float diffX = midScreenPosition.x + (float) (deltaX * Math.cos(rotation) - deltaY * Math.sin(rotation)) / zoom;
		float diffY = midScreenPosition.y + (float) (deltaX * Math.sin(rotation) + deltaY * Math.cos(rotation)) / zoom;

		return new ScreenPoint(diffX, diffY);
	}

	/**
	 * Projects another chart's polygon into the current chart's pixels, adding 360 to longitudes
	 * when exactly one of the two charts crosses the dateline. It reads the enclosing chart when
	 * constructed, so outlines go stale after a chart change until applyChart rebuilds them.
	 */
	private class ChartOutline {
		private ScreenPoint[] points;

		ChartOutline(Chart outlineChart) {
			

			points = new ScreenPoint[outlineChart.polygon.size()];
			int idx = 0;

			for (NauticalLocation rawLocation : outlineChart.polygon) {

				NauticalLocation adjLocation = new NauticalLocation(rawLocation);
				
				if(outlineChart.crossesDateline && !chart.crossesDateline && rawLocation.getLongitude() < 0)
					adjLocation.setLongitude(rawLocation.getLongitude() + 360.0); 

				if(chart.crossesDateline && !outlineChart.crossesDateline &&
						outlineChart.projection2.toGeo(new ScreenPoint(20.0f, 20.0f)).getLongitude() < 0 && 
						rawLocation.getLongitude() >= 0)
					adjLocation.setLongitude(rawLocation.getLongitude() + 360.0); 

				points[idx] = chart.geoToPixel(adjLocation);
				++idx;
			}
		}		
	}
}
