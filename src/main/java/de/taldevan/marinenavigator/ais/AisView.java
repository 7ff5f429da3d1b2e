/*
 * Draws AIS vessels over the chart and lets the user select one by touch. Each frame, onDraw reads
 * the targets map and collision list from the AIS fragment. It projects geographic positions
 * through the chart and chart view to screen coordinates, then draws collision segments, course
 * vectors, hull outlines or generic symbols, names, and the track and animated cursor of the
 * active target. The active target is the pinned one if set, else the touch-selected one; either
 * is dropped once its last fix is older than five minutes. The cursor methods serve the app's
 * follow controller, and onDraw binds or hides the vessel data panel. loadSettings must run before
 * drawing, because it sizes symbols and paints and looks up the fragment, chart view and panel.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Cap;
import android.graphics.Paint.Style;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import de.taldevan.marinenavigator.ChartView;
import de.taldevan.marinenavigator.ChartTouchController;
import de.taldevan.marinenavigator.CursorController;
import de.taldevan.marinenavigator.DefaultFloatPoint;
import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.NauticalLocation;
import de.taldevan.marinenavigator.ScreenPoint;
import de.taldevan.marinenavigator.ais.message.ShipStaticInfo;
import de.taldevan.marinenavigator2.R;

import java.util.ArrayList;
import java.util.Locale;

public class AisView extends View implements CursorController {

	private static final String TAG = AisView.class.getName();

	// A target is retained for five minutes.
	private final int targetTimeoutMillis = 300000;
	
	/**
	 * Supplies the targets map and collision list; looked up in loadSettings.
	 */
	private AisFragment fragment;
	private ChartView chartView;

	// Holds data about the selected vessel if activated.
	private VesselData vesselData;

	private final DisplayMetrics displayMetrics;
	/**
	 * Touch tolerance and cursor half-size are fixed in dp, so at density 2.0 a touch within 60 px
	 * counts as a hit.
	 */
	private final float touchRadius;
	private final float cursorSize;

	// Currently selected target, if any.
	private AisTarget selectedTarget = null;
	
	// Currently pinned target, if any.
	private AisTarget pinnedTarget = null;
	
	// Colors.
	private final int classAColor = 0xFF00C0F0;
	private final int classBColor = 0xFF00FF00;
	private final int alertColor = 0xFFFF0000;
	private final int highlightColor = 0xFF00FF00;
	private final int shadowColor = 0xFF000000;
	
	// Drawing.
	private final Paint textPaint = new Paint();
	/**
	 * Shared paints are changed and restored around each outlined draw, so any width added for a
	 * shadow must be taken off again.
	 */
	private final Paint strokePaint = new Paint();
	private final Paint vectorPaint = new Paint();
	private final Paint dotPaint = new Paint();

	public AisView(Context aContext) {
		super(aContext);

		displayMetrics = getResources().getDisplayMetrics();
		touchRadius = 30 * displayMetrics.density;
		cursorSize = 18 * displayMetrics.density;

		// Load preferences.
		loadSettings();
	}

	public AisView(Context aContext, AttributeSet attrs) {
		super(aContext, attrs);

		displayMetrics = getResources().getDisplayMetrics();
		touchRadius = 30 * displayMetrics.density;
		cursorSize = 18 * displayMetrics.density;

		// Load preferences.
		loadSettings();
	}

	public AisView(Context aContext, AttributeSet attrs, int defStyle) {
		super(aContext, attrs, defStyle);

		displayMetrics = getResources().getDisplayMetrics();
		touchRadius = 30 * displayMetrics.density;
		cursorSize = 18 * displayMetrics.density;

		// Load preferences.
		loadSettings();
	}

	public void loadSettings() {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// The preference is stored as a string, with "120" meaning 1x density; for example "180"
		// at density 2.0 gives a factor of 3.0 and a 90 px symbol.
		float size = Integer.parseInt(prefs.getString("symbol_size", "120")) * (displayMetrics.density) / 120;
		
		symbolSize = 30.0f * size;
		// Segment endpoints for drawLines, four floats per segment: tip (0,-s/2) to the right
		// stern corner, across the stern, and back to the tip, forming a triangle whose tip points
		// along negative y before rotation.
		symbolPoints = new float[] { 0, -symbolSize / 2f, symbolSize / 4f, symbolSize / 2f,
									 symbolSize / 4f, symbolSize / 2f, -symbolSize / 4f,
							 		 symbolSize / 2f, -symbolSize / 4f, symbolSize / 2f,
							 		 0, -symbolSize / 2f };
		
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(12 * size);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setStyle(Style.FILL);

		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setStrokeWidth(2 * size + 1);
		strokePaint.setStrokeCap(Cap.ROUND);
		
		vectorPaint.setAntiAlias(true);
		vectorPaint.setColor(shadowColor);
		vectorPaint.setStyle(Style.STROKE);
		vectorPaint.setStrokeWidth(displayMetrics.density * 0.5f + 1);
		vectorPaint.setStrokeCap(Cap.ROUND);

		dotPaint.setAntiAlias(true);
		dotPaint.setColor(shadowColor);
		dotPaint.setStyle(Style.STROKE);
		dotPaint.setStrokeWidth(displayMetrics.density * 5 + 1);
		dotPaint.setStrokeCap(Cap.ROUND);

		
		// Retrieve reference to the AisFragment.
		fragment = (AisFragment)((FragmentActivity)getContext()).getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
		
		chartView = (ChartView)((Activity)getContext()).findViewById(R.id.chart_view);

		vesselData = (VesselData)((Activity)getContext()).findViewById(R.id.vessel_data);
	}


	private float symbolSize;
	private float[] symbolPoints;
	/**
	 * Buffer for five hull-outline segments (5 x 4 floats), rewritten for each target that is
	 * large enough on screen, in place of a new array per draw.
	 */
	private float[] hullPoints = new float[20];

	/**
	 * Created lazily by startCursorAnimation and nulled by resetCursor; non-null means the cursor
	 * is shown.
	 */
	private AnimationDrawable cursorAnimation;

	@Override
	protected boolean verifyDrawable(Drawable who) {
		// Accepting the cursor drawable lets its frame callbacks invalidate this view, so the
		// animation keeps advancing.
		return who == cursorAnimation || super.verifyDrawable(who);
	}
		
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (chartView != null) {
			
			// Factor turning vessel dimensions into screen lengths, computed once at the
			// mid-screen position and applied to every target in this frame.
			float scale = (float)chartView.getChart().getResolution(chartView
					.getChart().pixelToGeo(chartView.getmidScreenPosition()))
					* chartView.getZoom() / 1852;

			// The time right now (used for timeout calculation).
			long now = System.currentTimeMillis();

			// The currently active target.
			AisTarget activeTarget = null;
			
			// A pinned target takes priority over a touch selection.
			if (pinnedTarget != null) {
				if ((now - pinnedTarget.getLastFix().getTime()) < targetTimeoutMillis) {
					// Pinned target is valid.
					activeTarget = pinnedTarget;
				} else {
					// Pinned target has timed out, release it.
					pinnedTarget = null;
					// The follow controller is cleared only if this view owns it, so another
					// owner's selection is left alone.
					ChartTouchController controller = ((MarineNavigator)getContext()).getFollowController();
					if (controller.getTarget() == this) { 
						controller.clearTarget();
					}
				}
			} else if (selectedTarget != null) {
				if ((now - selectedTarget.getLastFix().getTime()) < targetTimeoutMillis) {
					// Selected target is valid.
					activeTarget = selectedTarget;
				} else {
					// Selected target has timed out, release it.
					selectedTarget = null;
					ChartTouchController controller = ((MarineNavigator)getContext()).getFollowController();
					if (controller.getTarget() == this) {
						controller.clearTarget();
					}
				}
			}
			
			if (activeTarget != null) {

				// Draw track of the active target.
				ArrayList<ScreenPoint> track = activeTarget.toScreenPoints(chartView.getChart());
				// At least two fixes are needed to form a segment.
				if (track.size() > 1) {
					// n fixes give n-1 segments; for three fixes the array holds p0,p1,p1,p2,
					// because each inner fix ends one segment and starts the next.
					float[] points = new float[(track.size() - 1) * 4];
					DefaultFloatPoint p = chartView.toScreen(track.get(0));
					points[0] = p.x;
					points[1] = p.y;
					int i;
					for (i = 1; i < track.size() - 1; i++) {
						p = chartView.toScreen(track.get(i));
						// Adjacent coordinates are duplicated.
						points[i * 4 - 2] = p.x;
						points[i * 4 - 1] = p.y;
						points[i * 4] = p.x;
						points[i * 4 + 1] = p.y;
					}
					p = chartView.toScreen(track.get(i));
					points[i * 4 - 2] = p.x;
					points[i * 4 - 1] = p.y;

					// Wider black pass first, then the colour pass on top, giving a dark outline;
					// the +2/-2 leaves the paint width unchanged.
					vectorPaint.setColor(shadowColor);
					vectorPaint.setStrokeWidth(vectorPaint.getStrokeWidth() + 2);
					canvas.drawLines(points, vectorPaint);
					vectorPaint.setColor(highlightColor);
					vectorPaint.setStrokeWidth(vectorPaint.getStrokeWidth() - 2);
					canvas.drawLines(points, vectorPaint);
				}
				
				// Rebinding every frame keeps the panel on the current predicted position; the
				// alert background marks a pinned target.
				vesselData.bindTarget(activeTarget, pinnedTarget != null);

			} else {
				vesselData.hide();
			}
			
			// Draw collision vectors.
			for (AisFragment.CollisionInfo collision : fragment.collisions) {
				// Two segments: own predicted position to the intersection, then the intersection
				// to the target predicted position.
				float[] points = new float[2 * 4];
				ScreenPoint s = chartView.getChart().geoToPixel(collision.ownPredicted);
				DefaultFloatPoint p = chartView.toScreen(s);
				points[0] = p.x;
				points[1] = p.y;
				s = chartView.getChart().geoToPixel(collision.intersection);
				p = chartView.toScreen(s);
				points[2] = p.x;
				points[3] = p.y;
				points[4] = p.x;
				points[5] = p.y;
				s = chartView.getChart().geoToPixel(collision.targetPredicted);
				p = chartView.toScreen(s);
				points[6] = p.x;
				points[7] = p.y;

				strokePaint.setColor(shadowColor);
				strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() + 2);
				canvas.drawLines(points, strokePaint);
				strokePaint.setColor(alertColor);
				strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() - 2);
				canvas.drawLines(points, strokePaint);

				// The distance label is centred on the second segment (intersection to the
				// target's predicted position) and rotated along it; atan keeps the angle within
				// ±90 degrees, so the text is never upside down, and it sits 1.2 text heights
				// below the line.
				canvas.save();
				canvas.translate(points[4]
						+ (points[6] - points[4]) / 2f, points[5]
						+ (points[7] - points[5]) / 2f);
				canvas.rotate((float) (Math.atan((points[7] - points[5])
						/ (points[6] - points[4])) * 180 / Math.PI), 0, 0);
				textPaint.setTextAlign(Align.CENTER);
				canvas.drawText(String.format(Locale.US, "%d",
						(int) collision.distanceToTarget), 0,
						textPaint.getTextSize() * 1.2f, textPaint);
				canvas.restore();

			}
			
			// Draw targets.
			for (Integer addr : fragment.targets.keySet()) {
				AisTarget target = fragment.targets.get(addr);
				ShipStaticInfo staticInfo = fragment.targets.containsKey(addr) ?
										 fragment.targets.get(addr).getStaticInfo() : null;
				// Moving targets get a vector and a symbol; zero-speed targets get only a circle
				// at the last fix.
				if (target.getLastFix().getSpeed() != 0) {
					if ((now - target.getLastFix().getTime()) < targetTimeoutMillis) {

						NauticalLocation last = target.getLastFix();
						NauticalLocation predicted = target.getPredictedFix();
						// Speed is in metres per second, so this is the point five minutes ahead:
						// 10 kn is about 5.14 m/s, which gives about 1543 m.
						NauticalLocation destination = last.destinationPoint(last.getBearing(), last.getSpeed() * (5 * 60));

						DefaultFloatPoint s = chartView.toScreen(chartView.getChart().geoToPixel(last));
						DefaultFloatPoint p = chartView.toScreen(chartView.getChart().geoToPixel(predicted));
						DefaultFloatPoint d = chartView.toScreen(chartView.getChart().geoToPixel(destination));
						
						// Draw vector to destination position.
						vectorPaint.setColor(shadowColor);
						// The vector and dot start at the last received fix, while the symbol
						// below is drawn at the dead-reckoned position.
						canvas.drawLine(s.x, s.y, d.x, d.y, vectorPaint);
						
						// Draw exact position as dot.
						canvas.drawPoint(s.x, s.y, dotPaint);
						
						// Half the generic symbol size; it also sets the name's horizontal offset.
						float dimension = symbolSize / 2;
						float[] points = symbolPoints;
						String shipName = null;
	
						if (staticInfo != null) {
	
							shipName = staticInfo.getVesselName();
	
							// The real outline is used only when the larger of the fore and aft
							// distances exceeds half the generic symbol on screen.
							float length = Math.max(staticInfo.getDimensionA(), staticInfo.getDimensionB()) * scale;
							if (length > dimension) {
								// Use actual dimensions rather than generic symbol.
								dimension = length;
	
								// Outline relative to the antenna, with negative y toward the bow:
								// A forward, B aft, C and D lateral. The bow sits midway across
								// the beam; the shoulders are set back from the bow by half the
								// beam. For example, A=80, B=20, C=D=5 at scale 1 gives bow
								// (0,-80), shoulders at y=-75, stern at y=20 and sides at x=±5.
								hullPoints[0] = ((float)staticInfo.getDimensionC() - staticInfo.getDimensionD()) / 2 * scale;
								hullPoints[1] = -staticInfo.getDimensionA() * scale;
								hullPoints[2] = staticInfo.getDimensionC() * scale;
								hullPoints[3] = (-staticInfo.getDimensionA() + ((float)staticInfo.getDimensionD() + staticInfo.getDimensionC()) / 2) * scale;
								hullPoints[4] = hullPoints[2];
								hullPoints[5] = hullPoints[3];
								hullPoints[6] = hullPoints[2];
								hullPoints[7] = staticInfo.getDimensionB() * scale;
								hullPoints[8] = hullPoints[6];
								hullPoints[9] = hullPoints[7];
								hullPoints[10] = -staticInfo.getDimensionD() * scale;
								hullPoints[11] = hullPoints[9];
								hullPoints[12] = hullPoints[10];
								hullPoints[13] = hullPoints[11];
								hullPoints[14] = hullPoints[12];
								hullPoints[15] = hullPoints[3];
								hullPoints[16] = hullPoints[14];
								hullPoints[17] = hullPoints[15];
								hullPoints[18] = hullPoints[0];
								hullPoints[19] = hullPoints[1];
								points = hullPoints;
							}
	
						}
	
						canvas.save();
						canvas.translate(p.x, p.y);
						// Adding the chart rotation keeps the symbol's bow on the course over
						// ground when the chart itself is rotated.
						canvas.rotate(last.getBearing() + chartView.getAngle(), 0, 0);
						
						strokePaint.setColor(shadowColor);
						strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() + 2);
						canvas.drawCircle(0, 0, symbolSize / 10, strokePaint);
						canvas.drawLines(points, strokePaint);
	
						// Colour reflects the transponder class last inferred for the target.
						strokePaint.setColor(target.transponderClass == AisTarget.TransponderClass.CLASS_A ? classAColor : classBColor);
						strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() - 2);
						canvas.drawCircle(0, 0, symbolSize / 10, strokePaint);
						canvas.drawLines(points, strokePaint);
						canvas.restore();
	
						if (shipName != null) {
							textPaint.setTextAlign(Align.LEFT);
							// The name starts 10% beyond the symbol's half-extent, right of the
							// predicted position.
							canvas.drawText(shipName, p.x + dimension * 1.1f, p.y, textPaint);
						}
	
					}
				} else {
					// Draw stationary target.
					DefaultFloatPoint p = chartView.toScreen(chartView.getChart().geoToPixel(target.getLastFix()));
					strokePaint.setColor(shadowColor);
					strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() + 2);
					canvas.drawCircle(p.x, p.y, symbolSize / 6, strokePaint);
					strokePaint.setColor(highlightColor);
					strokePaint.setStrokeWidth(strokePaint.getStrokeWidth() - 2);
					canvas.drawCircle(p.x, p.y, symbolSize / 6, strokePaint);
	
					if (target.getStaticInfo() != null) {
						textPaint.setTextAlign(Align.LEFT);
						canvas.drawText(target.getStaticInfo().getVesselName(),
								p.x + symbolSize / 5, p.y, textPaint);
					}
	
				}
			}

			// The cursor is drawn last so it lies above all target symbols.
			if (activeTarget != null) {
				DefaultFloatPoint cursorPos = chartView.toScreen(chartView.getChart().geoToPixel(activeTarget.getPredictedFix()));
				drawCursor(canvas, cursorPos.x, cursorPos.y);
			}

		}

	}
	
	/**
	 * Tries to select a target depending on the touch position. If a target is
	 * pinned or a target was touched, the cursor animation is started.
	 * 
	 * @param pid
	 *            The pointer ID.
	 * @param point
	 *            The description of the point which was touched in display
	 *            coordinates.
	 * @return true if a target is pinned or was selected, false otherwise.
	 */
	@Override
	public boolean handleTouch(int pid, DefaultFloatPoint point) {

		// While a target is pinned, every touch is consumed and the selection does not change.
		if (pinnedTarget != null) {

			// Already selected, just start the cursor animation, event consumed.
			startCursorAnimation();
			return true;

		} else {
	
			NauticalLocation geoPoint = chartView.getChart().pixelToGeo(chartView.toMap(point));
	
			// Find closest target to touch point.
			AisTarget closest = null;
			// Ranking uses squared latitude/longitude degree differences only to find the nearest
			// predicted position; the hit test below is in pixels.
			Double minDistance = Double.MAX_VALUE;
			for (AisTarget target : fragment.targets.values()) {
				NauticalLocation l = target.getPredictedFix();
				Double distance = (l.getLatitude() - geoPoint.getLatitude()) * (l.getLatitude() - geoPoint.getLatitude()) +
						  (l.getLongitude() - geoPoint.getLongitude()) * (l.getLongitude() - geoPoint.getLongitude());
				if (minDistance > distance) {
					minDistance = distance;
					closest = target;
				}
			}
	
			// If one found, check if touched.
			if (closest != null) {
				NauticalLocation l = closest.getPredictedFix();
				DefaultFloatPoint p = chartView.toScreen(chartView.getChart().geoToPixel(l));
				// Squared pixel distance is compared with the squared radius, which avoids a
				// square root.
				if (((point.x - p.x) * (point.x - p.x) + (point.y - p.y) * (point.y - p.y)) < touchRadius * touchRadius) {
					// Target touched, record as currently selected.
					selectedTarget = closest;

					// Bind data of selected vessel to vessel data view.
					vesselData.bindTarget(selectedTarget, false);

					startCursorAnimation();
					return true;
				}
			}
		}
		
		// Returning false lets other touch handlers process the event.
		return false;
	}

	
	/**
	 * Pinning a target whose last fix is already stale is ignored. Unpinning hides the panel and
	 * cursor only when no touch selection remains.
	 */
	public void setPinnedTarget(AisTarget target) {
		if (target != null) {
			// Pin new target, if valid.
			if ((System.currentTimeMillis() - target.getLastFix().getTime()) < targetTimeoutMillis) {
				pinnedTarget = target;
				// Mark pinned target as selected target.
				((MarineNavigator)getContext()).getFollowController().selectTarget(this, 0);
			}
		} else {
			pinnedTarget = null;
			if (selectedTarget == null) {
				// Hide vessel data.
				vesselData.hide();
				// Release reference to selection.
				ChartTouchController controller = ((MarineNavigator)getContext()).getFollowController();
				if (controller.getTarget() == this) {
					// When this view owns the follow controller, clearTarget handles the cursor;
					// otherwise it is reset here directly.
					controller.clearTarget();
				} else {
					// Reset cursor manually.
					resetCursor();
				}
			}
		}
	}
	
	/**
	 * The animation is built once; later calls only trigger a redraw.
	 */
	private void startCursorAnimation() {

		// Activate cursor animation.
		if (cursorAnimation == null) {
			cursorAnimation = (AnimationDrawable)getContext().getResources().getDrawable(R.drawable.cursor);
			cursorAnimation.setCallback(this);
			cursorAnimation.start();
		}
		// Draw selection cursor.
		invalidate();

	}
	
	/**
	 * Clears only the touch selection; a pinned target keeps its animated cursor.
	 */
	@Override
	public void resetCursor() {

		// Release reference to selected target.
		selectedTarget = null;

		if (pinnedTarget != null) {
			// Reactivate pinned target.
			startCursorAnimation();
		} else {
			// Stop cursor animation if active and destroy it.
			if (cursorAnimation != null) { 
				cursorAnimation.stop();
				cursorAnimation = null;
			}
		}

		// Redraw.
		invalidate();

	}

	@Override
	public DefaultFloatPoint getCursorPosition() {

		// Reports only the touch-selected target's last fix; with no selection it returns null.
		if (selectedTarget != null) {
			// Last known position of selection.
			return chartView.toScreen(chartView.getChart().geoToPixel(selectedTarget.getLastFix()));
		} else {
			return null;
		}

	}

	/**
	 * The cursor tracks targets, so positions set from outside are ignored.
	 */
	@Override
	public void setCursorPosition(float x, float y) {
		// Nothing.
	}

	private void drawCursor(Canvas canvas, float x, float y) {
		// Draw cursor around the given position.
		cursorAnimation.setBounds((int)(x - cursorSize), (int)(y - cursorSize), (int)(x + cursorSize), (int)(y + cursorSize));
		cursorAnimation.draw(canvas);
	}

}
