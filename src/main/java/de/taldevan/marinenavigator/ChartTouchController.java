/*
 * Turns touches on the navigation and route overlays, and clicks on the chart buttons, into chart
 * pans, zooms, pinches, flings and overlay target actions. onTouch passes each event to the scale
 * detector first, and to the gesture detector only while no pinch is in progress. One Handler runs
 * a delayed recenterTask that scrolls back to the ship or the marker according to scrollMode, and
 * many interactions restart its countdown through scheduleRecenter. Starting a target action arms
 * a PendingAction that runs one second later, unless scroll or scale callbacks remove it first.
 * The flags scrollPending, targetSelected and idle carry state between these callbacks.
 */
package de.taldevan.marinenavigator;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Scroller;

import de.taldevan.marinenavigator.ais.AisView;
import de.taldevan.marinenavigator.ais.VesselData;
import de.taldevan.marinenavigator2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ChartTouchController implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	private static final String TAG = ChartTouchController.class.getName();
	/**
	 * 30 density-independent pixels converted to screen pixels: at density 2.0 this is 60 px.
	 * Being static, it needs MarineNavigator.getInstance() to be ready when the class is first
	 * loaded.
	 */
	private static final float touchSlopPx = 30f * MarineNavigator.getInstance().getResources().getDisplayMetrics().density;
	
	/**
	 * SimpleDateFormat is not thread-safe; this instance is used only in onLongPress.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US); 
	
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;

    /**
     * Raw screen coordinates of the last ACTION_DOWN, written by onDown. selectTarget and
     * startTargetAction pass them to handleTouch, so they describe the most recent touch, not the
     * current one. Being static, all instances share them.
     */
    private static float lastTouchRawX, lastTouchRawY;
    /**
     * Whether quick info was already showing when the gesture began. It is sampled in onDown
     * before scheduleRecenter shows quick info, so a first tap on a hidden display does not count
     * as a centre tap.
     */
    private boolean navigationActive;
    
    /**
     * Overlay that owns the visible cursor. selectTarget and startTargetAction set it, and
     * clearTarget resets and nulls it.
     */
    private CursorController activeTarget = null;
    private Runnable pendingAction;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates the
     * controller, so recenterTask and pending actions run on that thread.
     */
    static class UiHandler extends Handler { };
    private class PendingAction implements Runnable {
    	private int actionId;
    	
    	public PendingAction(int actionId) {
    		this.actionId = actionId;
    	}
    	
		@Override
		public void run() {
	    	if (activeTarget != null) {
	    		// The cursor position must be read before clearTarget, because clearTarget resets
	    		// the cursor and nulls activeTarget.
	    		DefaultFloatPoint cursorPos = activeTarget.getCursorPosition();
				NauticalLocation chartLoc = chartView.getChart().pixelToGeo(chartView.toMap(cursorPos));
				clearTarget();  // clear target before performing the action
				switch (actionId) {
				case R.id.set_waypoint :
					Intent addWayPointIntent = new Intent(MarineNavigator.getInstance(), EditWayPoint.class);
	        		addWayPointIntent.putExtra("Longitude", chartLoc.getLongitude());
	        		addWayPointIntent.putExtra("Latitude", chartLoc.getLatitude());
	        		MarineNavigator.getInstance().editedWaypoint = null;  // clear old WPT data
	        		MarineNavigator.getInstance().startActivityForResult(addWayPointIntent, 4);  // calls EditWaypoint
	        		break;
				case R.id.set_marker :
	        		navigationView.mark.setFromScreen(cursorPos);
		    		break;
				case R.id.prepend_routepoint:
					routeView.prependWaypoint(chartLoc);
					break;
				case R.id.append_routepoint:
					routeView.appendWaypoint(chartLoc);
					break;
				case R.id.insert_routepoint:
				// Both cases only finish the route edit; chartLoc is not used for them.
				case R.id.move_routepoint:
					routeView.finishEdit();
					break;
				case R.id.move_waypoint:
					wayPointsView.save();
					break;
				default:
					break;
				}
	    	}
			// This also runs when activeTarget was already null, so the countdown restarts in
			// every case.
			scheduleRecenter(2000);  // make sure recentering is scheduled after returning from WPT dialog
		}
    };
    private final Handler handler = new UiHandler();
	
	/**
	 * A click on the scroll mode button cycles through these in declared order.
	 */
	public static enum ScrollMode { FollowShip, FollowMarker, Manual }
	private ScrollMode scrollMode = ScrollMode.FollowShip;
	/**
	 * True only after startTargetAction accepts a touch; selectTarget alone never sets it.
	 */
	private Boolean targetSelected = false;
	/**
	 * Set to false by every scheduleRecenter call, and back to true once recentering ends or finds
	 * nothing to centre on.
	 */
	private Boolean idle = true;

	/**
	 * Picks the marker's chart point in FollowMarker mode and the ship's pixel position in
	 * FollowShip mode, each only when valid. Manual mode, or an invalid marker or ship, leaves
	 * chartCenter null, and the controller just becomes idle.
	 */
	private Runnable recenterTask = new Runnable() {
		@Override
		@TargetApi(11)
		public void run() {
			navigationView.hideQuickInfo();
			ScreenPoint chartCenter = null;
			if (scrollMode == ScrollMode.FollowMarker && navigationView.mark.isValid() && navigationView.mark.getPosition() != null) {
				chartCenter = navigationView.mark.getChartPoint();
			} else if (scrollMode == ScrollMode.FollowShip && navigationView.ship.isValid() && navigationView.ship.getFix() != null) {
				chartCenter = navigationView.ship.getPixelPosition();
			}
			if (chartCenter != null) {
				// scroller and scrollAnimator exist only if animations were enabled at
				// construction, so both the current setting and the objects are checked.
				if (ActivityHelper.areAnimationsEnabled(activity) && (scroller != null) && (scrollAnimator != null)) {
					DefaultFloatPoint chartCenterScreenPos = chartView.toScreen(chartCenter);
					DefaultFloatPoint centerScreenPos = chartView.toScreen(chartView.getmidScreenPosition());
					// Starting at 0,0 lets the update listener pan by per-frame increments.
					// Example: target 120 px right of and 40 px below the middle gives
					// startScroll(0, 0, 120, 40, 1000).
					scrollStartX = 0; scrollStartY = 0;
					scroller.startScroll(scrollStartX, scrollStartY,
							(int) (chartCenterScreenPos.x - centerScreenPos.x),
							(int) (chartCenterScreenPos.y - centerScreenPos.y), 1000);
					scrollAnimator.start();
				} else {
					idle = true;
					chartView.centerOn(chartCenter);
				}
			} else {
				idle = true;
			}
		}
	};
	private Activity activity;
	private ChartView chartView;
	private NavigationView navigationView;
	private WayPointsView wayPointsView;
	private RouteView routeView;
	private AisView aisView;
	private CompassScaleView compassScaleView;
	private DashBoard dashBoard;
	private VesselData vesselData;
	private ImageView earthButton;
	private ImageView scrollModeButton;
	private ImageView zoomInButton;
	private ImageView zoomOutButton;
	private ImageView menuButton;
	private SharedPreferences prefs;
	/**
	 * scroller and scrollAnimator are null when animations are disabled; scrollStartX and
	 * scrollStartY hold the scroller position already applied to the chart.
	 */
	private Scroller scroller;
	private ValueAnimator scrollAnimator;
	private int scrollStartX = 0;
	private int scrollStartY = 0;
	/**
	 * Set by onScroll, onFling and onScale to mark user movement. When the scroller settles or
	 * ACTION_UP arrives, it makes the controller reschedule recentering or re-arm the pending
	 * action instead of going idle.
	 */
	boolean scrollPending = false;

	/**
	 * Expects the activity's layout to contain every id looked up here, since each result is
	 * dereferenced at once. Only navigationView and routeView get this controller as touch
	 * listener.
	 */
	public ChartTouchController(Activity activity) {
		this.activity = activity;
		// The waypoint labels are marked 'Z', so the time is written in UTC.
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Gesture detection
	    gestureDetector = new GestureDetector(activity, this);
	    scaleDetector = new ScaleGestureDetector(activity, this);

	    prefs = PreferenceManager.getDefaultSharedPreferences(activity);
	    
	    menuButton = (ImageView) activity.findViewById(R.id.menu);
		menuButton.setOnClickListener(this);
	    zoomOutButton = (ImageView) activity.findViewById(R.id.lupe_minus);
		zoomOutButton.setOnClickListener(this);
		zoomOutButton.setOnLongClickListener(this);
	    zoomInButton = (ImageView) activity.findViewById(R.id.lupe_plus);
		zoomInButton.setOnClickListener(this);
		zoomInButton.setOnLongClickListener(this);
	    earthButton = (ImageView) activity.findViewById(R.id.earth);
	    earthButton.setOnClickListener(this);
		earthButton.setOnLongClickListener(this);
	    scrollModeButton =  (ImageView) activity.findViewById(R.id.scroll_mode);
		scrollModeButton.setOnClickListener(this);
		scrollModeButton.setOnLongClickListener(this);
		ImageView rotateButton = (ImageView) activity.findViewById(R.id.compass);
		rotateButton.setOnClickListener(this);

	    chartView = (ChartView) activity.findViewById(R.id.chart_view);
	    navigationView = (NavigationView) activity.findViewById(R.id.navigation_view);
	    wayPointsView = (WayPointsView) activity.findViewById(R.id.way_points_view);
	    navigationView.setOnTouchListener(this);
	    routeView = (RouteView) activity.findViewById(R.id.route_view);
	    routeView.setOnTouchListener(this);
	    aisView = (AisView) activity.findViewById(R.id.ais_view);
	    compassScaleView = (CompassScaleView) activity.findViewById(R.id.compass_scale);
	    compassScaleView.setOnClickListener(this);
	    dashBoard = (DashBoard) activity.findViewById(R.id.dashboard);
	    vesselData = (VesselData) activity.findViewById(R.id.vessel_data);
	    
		// Defaults to FollowShip when nothing is stored; valueOf throws IllegalArgumentException
		// if the stored text is not a constant name.
		scrollMode = ScrollMode.valueOf(prefs.getString("ScrollMode", ScrollMode.FollowShip.name()));
		switch (scrollMode) {
		case FollowShip: scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_ship); break;
		case FollowMarker: scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_marker); break;
		case Manual: scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_manual); break;
		}

	    this.initScroller();
	}
	
	@TargetApi(11)
	private void initScroller() {
	    if (ActivityHelper.areAnimationsEnabled(activity)) {
			scroller = new Scroller(activity); 
		    // Sets how fast flings decelerate.
		    scroller.setFriction(0.1f);
		    // The animator's 0 to 1 value is never read; it serves only as a frame tick for up to
		    // 10 seconds, and the listener cancels it once the scroller settles.
		    scrollAnimator = ValueAnimator.ofFloat(0, 1);
  			scrollAnimator.setDuration(10000);
			scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
				@TargetApi(11)
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					scroller.computeScrollOffset();
					// Pans by the distance moved since the last frame. Example: currX going 0, 35,
					// 60 pans by 35 and then by 25.
					chartView.pan(scroller.getCurrX()-scrollStartX , scroller.getCurrY()-scrollStartY);
					if (!scroller.isFinished()) {
						scrollStartX = scroller.getCurrX();
						scrollStartY = scroller.getCurrY();
					} else { // scroller is settled
						if (scrollPending) {  // user might have fling / scrolled, reschedule Recentering
							scrollPending = false;  // reset scroll pending flag
							scheduleRecenter(2000);
						}else {  // scroller was running trough automatic recentering
							idle = true;
						}
						animation.cancel();
						// Once the motion has ended, the chart under the middle of the screen is
						// selected.
						chartView.selectChartAt(chartView.getmidScreenPosition());
					}
				}});
	    }
	}
	
	/**
	 * A running scroller is stopped first. forceFinished leaves a user fling where it is;
	 * abortAnimation jumps an automatic recenter to its end, which the next animator frame applies
	 * as one pan.
	 */
	@Override public void onClick(View v) {
		if (scroller != null && !scroller.isFinished()) {
			if (scrollPending) {
    			scroller.forceFinished(true);
			}else {
			    scroller.abortAnimation();
			}
		}
		switch (v.getId()) {
		  case R.id.earth:
			Intent chartListInt = new Intent(MarineNavigator.getInstance(), ChartList.class);
			MarineNavigator.getInstance().startActivityForResult(chartListInt, 2);
			break;
		  case R.id.lupe_minus:
			chartView.zoomStep(false);
			chartView.refreshChart();
			break;
		  case R.id.lupe_plus:
			chartView.zoomStep(true);
			chartView.refreshChart();
			break;
		  case R.id.scroll_mode:
			  // Because setScrollMode falls through to Manual when the marker is invalid, one
			  // click can go straight from FollowShip to Manual.
			  switch (scrollMode) {
			    case FollowShip:
			  	  setScrollMode(ScrollMode.FollowMarker, 500);
				  break;
			    case FollowMarker:
			      setScrollMode(ScrollMode.Manual, 500);
				  break;
			    case Manual:
			  	  setScrollMode(ScrollMode.FollowShip, 500);
				  break;
			  }
			  break;
		  case R.id.menu:
			  MarineNavigator.getInstance().openOptionsMenu();
			  break;
		  case R.id.compass_scale:
			  if (compassScaleView.getHeadingMode() == CompassScaleView.HeadingMode.MAGNETIC) {
				  compassScaleView.setHeadingMode(CompassScaleView.HeadingMode.TRUE);
			  }else {
				  compassScaleView.setHeadingMode(CompassScaleView.HeadingMode.MAGNETIC); 
			  }
			  if (dashBoard.getViewMode() == DashBoard.ViewMode.ROUTE) {
				  dashBoard.setViewMode(DashBoard.ViewMode.ROUTE);  // trigger updating widget content
			  }
			  break;
		  case R.id.compass:
			  // Cycles TRUE_COURSE, COMPASS_HEADING, CHART_UP, TRUE_NORTH, then back to
			  // TRUE_COURSE.
			  switch (chartView.getChartOrientation()) {
				case TRUE_COURSE: chartView.setChartOrientation(ChartView.ChartOrientation.COMPASS_HEADING); break;
				case COMPASS_HEADING: chartView.setChartOrientation(ChartView.ChartOrientation.CHART_UP); break;
				case CHART_UP: chartView.setChartOrientation(ChartView.ChartOrientation.TRUE_NORTH); break;
				case TRUE_NORTH: chartView.setChartOrientation(ChartView.ChartOrientation.TRUE_COURSE); break;
			  }
			  break;
		}
	}
	/**
	 * While a scroll is running, a long click only stops it and returns false, leaving the event
	 * unconsumed.
	 */
	@Override public boolean onLongClick(View v) {
		if (scroller != null && !scroller.isFinished()) {
			if (scrollPending) {
    			scroller.forceFinished(true);
			}else {
			    scroller.abortAnimation();
			}
		}else {
			if (v == zoomOutButton) {
				if (prefs.getBoolean("auto_chart_switching", true)) {
					chartView.zoomByChartCount(false);
				}else {
					// Without auto chart switching, the zoom jumps to the fixed factors 0.125 or
					// 8.
					chartView.setZoom(0.125f);
				}
				return true;
			} else if (v == zoomInButton) {
				if (prefs.getBoolean("auto_chart_switching", true)) {
					chartView.zoomByChartCount(true);
				}else {
					chartView.setZoom(8f);
				}
				return true;
			} else if (v == scrollModeButton) {
				// Centres on the middle of the current chart's raster, e.g. pixel 2000,1500 for a
				// 4000 by 3000 raster.
				chartView.centerOn(new ScreenPoint(((chartView.getChart().rasterSize.width)/2), ((chartView.getChart().rasterSize.height)/2)));
				scheduleRecenter(2000);
			    return true;
			} else if (v == earthButton){
				if (prefs.getBoolean("auto_chart_switching", true)) {
					chartView.toggleSwitchMode();
				}
				return true;
			}
		}
		return false;
	}
	
	// Central Touch Event Routing, dispatches gestures autonomous and targeted
	@Override public boolean onTouch(View v, MotionEvent event) {
		// Always returns true, so the touched overlay consumes every event. While a pinch is in
		// progress, the gesture detector sees no events, so onScroll and onFling cannot fire
		// mid-pinch.
		scaleDetector.onTouchEvent(event);
		if (!scaleDetector.isInProgress()) {
			boolean touchHandled = gestureDetector.onTouchEvent(event);
			if (!touchHandled) {
				int eventaction = event.getActionMasked();
				switch (eventaction) {
				// ACTION_UP only gets here when the gesture detector did not consume it, e.g. at
				// the end of a scroll, fling or pinch. With a target selected, this re-arms the
				// pending action that onScroll or onScale cancelled. Otherwise it recenters only if
				// no fling animation is running, because a running fling reschedules recentering
				// itself once it settles.
				case MotionEvent.ACTION_UP:
				    if (scrollPending) {
				    	if (targetSelected) {
				    		scrollPending = false; // reset scroll pending flag
				    		handler.postDelayed(pendingAction, 1000);  //  wait for pending actions to go off
				    	}else {
					    	if (scroller == null || scroller.isFinished()) {
								scrollPending = false;  // reset scroll pending flag
								scheduleRecenter(2000);
								chartView.selectChartAt(chartView.getmidScreenPosition());
				    		}
				    	}
				    }
					break;
				default:
					break;
				}
			}
		}
		return true;
	}
	 
	/**
	 * Stops a running scroller in the same way as onClick. A -1 delay removes the recenter task
	 * without reposting it, and unless a target is selected it also shows quick info.
	 */
	@Override public boolean onDown(MotionEvent event) {
		if (scroller != null && !scroller.isFinished()) {
			if (scrollPending) {
    			scroller.forceFinished(true);
			}else {
				scroller.abortAnimation();
			}
		}
		// Read before scheduleRecenter below, which would otherwise always show quick info first.
		navigationActive = navigationView.isQuickInfoShown();
		scheduleRecenter(-1);  // reset Recenter Task countdown
		lastTouchRawX = event.getRawX(); lastTouchRawY = event.getRawY();
		return false;  // pass this event to any other controllers
	}
    
    @Override public void onShowPress(MotionEvent event) {
    }
	 
    /**
     * With the route view hidden, a centre tap while quick info was already showing moves the
     * marker to the screen centre; other taps try the AIS overlay. With the route view visible, a
     * tap does nothing while a target is active. In Edit mode, a centre tap appends a route point
     * and any other tap starts moving a route point.
     */
    @Override public boolean onSingleTapUp(MotionEvent event) {
    	scheduleRecenter(2000);
		vesselData.hide();
		if (!(routeView.getVisibility() == View.VISIBLE)) {
			if (navigationActive && isTapNearCenter(event)) {
				navigationView.mark.setFromScreen(chartView.getMidScreenOffset());
				return true;
			}
			// "&& true" leaves the selectTarget result unchanged.
			return selectTarget(aisView, 0) && true;
		}else {
			if (hasTarget()) return true;  // edit in progress
			switch (routeView.getOpMode()) {
			case Edit:
				if (navigationActive && isTapNearCenter(event)) {
					routeView.appendWaypoint(chartView.getChart().pixelToGeo(chartView.getmidScreenPosition()));
					return true;
				}
				startTargetAction(routeView, R.id.move_routepoint);
				return true;
			case Display:
			case Off:
			case Follow:
				if (navigationActive && isTapNearCenter(event)) {
					navigationView.mark.setFromScreen(chartView.getMidScreenOffset());
					return true;
				}
				return selectTarget(routeView, 0) || selectTarget(aisView, 0);
			}
		}
		return false;
    }
    
	/**
	 * Compares squared distances to avoid a square root. Example: at slop 60 px, a tap 30 px right
	 * of and 40 px below the middle gives 900 + 1600 = 2500 < 3600, so it counts. Returns false
	 * whenever quick info is hidden.
	 */
	private boolean isTapNearCenter(MotionEvent event) {
		if (navigationView.isQuickInfoShown()) {
			float dX = (event.getRawX() - chartView.getMidScreenOffset().x);
			float dY = (event.getRawY() - chartView.getMidScreenOffset().y);
			if ((dX*dX + dY*dY) < touchSlopPx*touchSlopPx) return true;
		}
		return false;
	}
	 
	/**
	 * With a target selected, the scroll moves the overlay cursor, and the pending action is
	 * removed until ACTION_UP posts it again. Otherwise the chart pans, except during a pinch.
	 */
	@Override public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    	scrollPending = true;  // set scroll pending flag
    	if (targetSelected) {
			activeTarget.setCursorPosition(distanceX, distanceY);
			handler.removeCallbacks(pendingAction);
    	}else if (!scaleDetector.isInProgress()) {
			chartView.pan(distanceX, distanceY);
    	}
        return true;
    }
	 
    /**
     * A centre long press while quick info is showing adds a waypoint at the screen centre,
     * labelled with the UTC time. Any other long press opens the navigation view's context menu.
     */
    @Override public void onLongPress(MotionEvent event) {
		scheduleRecenter(-1);  // halt recentering countdown
    	if (!scaleDetector.isInProgress()) {  // ignore long press after pinch to zoom
    		if (navigationActive && isTapNearCenter(event)) {
				NauticalLocation wpt = new NauticalLocation(chartView.getChart().pixelToGeo(chartView.getmidScreenPosition()));
				Bundle wptdata = new Bundle();
				wptdata.putString("Description", "Auto Way Point");
				wptdata.putString("Comment", "at "+timeFormat.format(new Date(System.currentTimeMillis())));
				wptdata.putString("Label", "WP-"+timeFormat.format(new Date(System.currentTimeMillis())));
				wptdata.putString("Symbol", "Cross Hairs");
				wpt.setExtras(wptdata);
				wayPointsView.addWayPoint(wpt);
				scheduleRecenter(2000);
			}else {
      			((Activity) navigationView.getContext()).openContextMenu(navigationView);
	    	}
    	}
    }
	 
	@TargetApi(11)
	@Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    	if (!targetSelected && (scroller != null)) {  // ignore Fling while a target is selected
		    scrollStartX = 0; scrollStartY = 0;
		    scroller.fling(0, 0, (int) (-1 * velocityX), (int) (-1 * velocityY), -Integer.MAX_VALUE, Integer.MAX_VALUE, -Integer.MAX_VALUE, Integer.MAX_VALUE);
		    scrollPending = true;  // set scroll pending flag
    		scheduleRecenter(10000);  // long delay until scroller has settled
		    scrollAnimator.start();
		}
        return false;
    }
    
	/*
	 * ScaleGestureListener
	 */
	@Override public boolean onScaleBegin(ScaleGestureDetector scaleGD) {
		// The pinch focus is the target cursor when a target is selected, otherwise the midpoint
		// of the fingers.
		DefaultFloatPoint cursorScreenPos;
		if (targetSelected) {
			cursorScreenPos = activeTarget.getCursorPosition();
		} else {
			cursorScreenPos = new DefaultFloatPoint(scaleGD.getFocusX(), scaleGD.getFocusY());
		} 
		chartView.startPinch(scaleGD.getScaleFactor(), cursorScreenPos);
		return true;
	}
	
	/**
	 * Returning false makes ScaleGestureDetector keep its reference span, so each getScaleFactor
	 * here is cumulative since the pinch began. Example: fingers 100 px apart at the start and 150
	 * px now give 1.5, not a per-event ratio.
	 */
	@Override public boolean onScale(ScaleGestureDetector scaleGD) {
		DefaultFloatPoint cursorScreenPos;
		if (targetSelected) {
			scrollPending = true;  // lets ACTION_UP re-arm the pending action removed here
			handler.removeCallbacks(pendingAction);
			cursorScreenPos = activeTarget.getCursorPosition();
		} else {
			cursorScreenPos = new DefaultFloatPoint(scaleGD.getFocusX(), scaleGD.getFocusY());
		} 
		chartView.updatePinch(scaleGD.getScaleFactor(), cursorScreenPos);
		return false;
	}
	
	/**
	 * The pending action stays removed here. ACTION_UP re-arms it, because onScale set
	 * scrollPending.
	 */
	@Override public void onScaleEnd(ScaleGestureDetector scaleGD) {
		DefaultFloatPoint cursorScreenPos;
		if (targetSelected) {
			handler.removeCallbacks(pendingAction);
			cursorScreenPos = activeTarget.getCursorPosition();
		} else {
			cursorScreenPos = new DefaultFloatPoint(scaleGD.getFocusX(), scaleGD.getFocusY());
		} 
		chartView.endPinch(scaleGD.getScaleFactor(), cursorScreenPos);
	}

	// idle time to Recenter Task (-1 resets, positive time restarts countdown, 0 stays halted)
	private void scheduleRecenter(long millis) {
		// Both 0 and -1 only remove the task. Every call still clears idle and, without a target,
		// shows quick info. Example: onDown(-1) followed by onSingleTapUp(2000) runs the task 2 s
		// after the tap.
		idle  = false;  // cancel idle state, wait for recentering
		if (!targetSelected) {
			navigationView.showQuickInfo();
		}
		handler.removeCallbacks(recenterTask);
		if (millis > 0) handler.postDelayed(recenterTask, millis);
	}
	
	/**
	 * A zero delay changes the mode without scheduling recentering. FollowMarker without a valid
	 * marker falls through to Manual.
	 */
	public void setScrollMode(ScrollMode newMode, long delay) {
		switch (newMode) {
		  case FollowShip:
			scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_ship);
			scrollMode = ScrollMode.FollowShip;
		    if (delay != 0) scheduleRecenter(delay);
		    break;
		  case FollowMarker:
			if (navigationView.mark.isValid()) {
				scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_marker);
				scrollMode = ScrollMode.FollowMarker;
			    if (delay != 0) scheduleRecenter(delay);
			    break;
			}  // otherwise fall through
		  case Manual:
			scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_manual);
			scrollMode = ScrollMode.Manual;
			break;
		}
	}
	
	/** 
	 * @return ScrollMode (Enum FollowShip, FollowMarker, Manual)
	 */
	public ScrollMode getScrollMode() { return scrollMode; };
	
	/** 
	 * @return True if controller is currently idle, i.e. not recentering, false otherwise
	 */
	public boolean isIdle() { return idle; };
	
	/** 
	 * @return True if an overlay's map cursor is currently selected, false otherwise
	 */
	public boolean hasTarget() {
		// Reflects targetSelected only, so an overlay chosen by selectTarget does not count.
		if (targetSelected) return true; else return false; 
	}	

	/**
	 * Maps a menu item's group to the overlay that owns it; other groups yield null, which
	 * handleContextItem ignores.
	 */
	private CursorController findContextView(MenuItem item) {
		switch (item.getGroupId()) {
		case R.id.marker_context:
			return navigationView;
		case R.id.routing_context:
			return routeView;
		case R.id.waypoint_context:
			return wayPointsView;
		}
		return null;
	}
	
	/**
	 * Clears any previous target, then lets the overlay decide whether the last touch position
	 * hits something. On success, only activeTarget is set, with no pending action and no
	 * targetSelected flag.
	 */
	public boolean selectTarget(CursorController targetOverlay, int actionId) {
		clearTarget();  // remove any leftover overlay cursor
    	if (targetOverlay.handleTouch(actionId, new DefaultFloatPoint(lastTouchRawX, lastTouchRawY))) {
    		activeTarget = targetOverlay;
    		return true;
    	}else {
    		return false;
    	}
	}
	
	/**
	 * A null item restarts the 2 s countdown directly, without scheduleRecenter, so idle and quick
	 * info are left unchanged.
	 */
	public void handleContextItem(MenuItem item) {
		if (item != null) {
			CursorController src = findContextView(item);
			if (src != null) startTargetAction(src, item.getItemId());
		}else {
			handler.removeCallbacks(recenterTask);  // restart recenter countdown
			handler.postDelayed(recenterTask, 2000);
		}
	};
	
	/**
	 * If the overlay accepts the touch, the action is armed to run 1 s later; scroll and scale
	 * callbacks can postpone it until ACTION_UP. For set_marker, the marker is reset after the
	 * overlay has accepted the touch.
	 */
	private void startTargetAction(CursorController src, int actionId) {
		clearTarget();  // remove any leftover overlay cursor
    	if (src.handleTouch(actionId, new DefaultFloatPoint(lastTouchRawX, lastTouchRawY))) {
    		activeTarget = src;  // no other target should be active now
    		targetSelected = true;
    		pendingAction = new PendingAction(actionId);
			if (actionId == R.id.set_marker) navigationView.mark.reset();
    		handler.postDelayed(pendingAction, 1000);  // 1s immediate effect of fine positioning
    	}
	}

	/**
	 * Repeat calls find null fields and only reset the flag again.
	 */
	public void clearTarget() {
    	targetSelected = false;
		if (pendingAction != null) {
			handler.removeCallbacks(pendingAction);
			pendingAction = null;
		}
		if (activeTarget != null) {
			activeTarget.resetCursor();  // clear visible cursor from overlay
			activeTarget = null;  // no other target should be active now
		}
	}
	
	public CursorController getTarget() {
		return activeTarget;
	}
	
	/**
	 * Unlike setScrollMode, this schedules nothing. A recenterTask that is still pending then
	 * finds no centre in Manual mode and only sets idle.
	 */
	public void setManualMode() { 
		scrollModeButton.setImageResource(R.drawable.ic_launcher_focus_manual);
		scrollMode = ScrollMode.Manual;
	}
	
	
}
