package de.taldevan.marinenavigator;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Dash board component displays speed, distance, heading and other data
 */

public class DashBoard extends FrameLayout {

    /**
     * Logging tag identifying this object
     */
    private static final String TAG = DashBoard.class.getName();

    /**
     * Current view mode
     */
    public enum ViewMode {
        GPS, SIMPLE, ROUTE
    }

    /**
     * Current view mode setting
     */
    private ViewMode viewMode = ViewMode.SIMPLE;

    /**
     * Gps mode
     */
    private boolean gpsMode = false;

    /**
     * Currently displayed data view
     */
    private NavigationDisplay currentView;

    /**
     * Ship dashboard
     */
    private ShipDashboardView gpsView;

    /**
     * Simple dashboard
     */
    private SimpleDashboardView simpleView;

    /**
     * Route dashboard
     */
    private RouteDashboardView routeView;

    /**
     * Magnetic declination at ship position
     */
    private float magneticDeclination;

    /**
     * Route distance
     */
    private float routeDistance;

    /**
     * Declination along the route
     */
    private float routeDeclination;

    /**
     * Target position
     */
    private NauticalLocation targetPosition;

    /**
     * Target name
     */
    private String targetName;

    /**
     * Target bearing
     */
    private float targetBearing;

    /**
     * Declination at the target bearing
     */
    private float targetDeclination;

    /**
     * Route distance up to the target
     */
    private float targetTotalDistance;

    /**
     * Route bearing
     */
    private float routeBearing;

    /**
     * Target time
     */
    private long targetTime;

    /**
     * Route time
     */
    private long routeTime;

    /**
     * Ship position
     */
    private NauticalLocation shipPosition;

    /**
     * Mark position
     */
    private NauticalLocation markPosition;

    /**
     * Route name
     */
    private String routeName;

    /**
     * Context of this view
     */
    private Context context;

    /**
     * Has navigation target
     */
    private boolean hasTarget;

    /**
     * Gps status
     */
    private GpsStatus gpsStatus;

    /**
     * Swipe value for current (touch) start location
     */
    private float downX;

    /**
     * Swipe value for current (touch) start location
     */
    private float downY;

    /**
     * Event was handled?
     */
    private boolean swipeHandled;

    /**
     * Display scale factor
     */
    private float density;

    /**
     * Only the simple view is attached at first. The other dashboards are built up front and
     * swapped in by setViewMode.
     */
    public DashBoard(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Create dashboard views
        gpsView = new ShipDashboardView(context, attrs);
        simpleView = new SimpleDashboardView(context, attrs);
        routeView = new RouteDashboardView(context, attrs);

        // Set default view
        currentView = simpleView;
        addView((View) currentView);

        this.context = context;
        this.density = getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Every touch goes through the swipe detector, but returning false lets the children still
        // receive the events.
        onTouchEvent(ev);
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Masking with 0xf drops the pointer index bits, so pointer down and up events compare by
        // action code alone.
        switch (event.getAction() & 0xf) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                swipeHandled = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Prevent multiple events for one movement
                if (swipeHandled) {
                    break;
                }

                // A swipe counts when the horizontal movement exceeds the vertical and passes 10
                // dp (20 px at density 2). Swiping left moves to the next mode. Only one switch
                // happens per gesture, until the next ACTION_DOWN.
                if (Math.abs(downX - event.getX()) > Math.abs(downY - event.getY())
                        && Math.abs(downX - event.getX()) > 10 * density) {
                    switchMode(downX - event.getX() > 0);
                    swipeHandled = true;
                }
                break;

            default:
                break;
        }

        return true;
    }

    /**
     * Switch to previous or next mode
     *
     * @param next Switch to next mode if true
     */
    public void switchMode(boolean next) {
        // The forward cycle is SIMPLE, GPS, ROUTE and back to SIMPLE; the backward cycle is the
        // reverse.
        ViewMode tempMode = ViewMode.SIMPLE;

        switch (viewMode) {
            case GPS:
                if (next) {
                    tempMode = ViewMode.ROUTE;
                } else {
                    tempMode = ViewMode.SIMPLE;
                }
                break;
            case ROUTE:
                if (next) {
                    tempMode = ViewMode.SIMPLE;
                } else {
                    tempMode = ViewMode.GPS;
                }
                break;
            case SIMPLE:
                if (next) {
                    tempMode = ViewMode.GPS;
                } else {
                    tempMode = ViewMode.ROUTE;
                }
                break;
        }

        // If view mode is route and no route is available,
        // switch to next available (non-route) view mode
        if (tempMode == ViewMode.ROUTE && routeView.getRoutePointCount() == 0) {
            if (next) {
                tempMode = ViewMode.SIMPLE;
            } else {
                tempMode = ViewMode.GPS;
            }
        }

        setViewMode(tempMode);
    }

    /**
     * Set current view mode
     *
     * @param viewMode New view mode
     */
    public void setViewMode(ViewMode viewMode) {
        // Setters only reach the active view, so the cached state is replayed into the newly
        // active one before it is attached.
        switch (viewMode) {
            case GPS:
                this.viewMode = ViewMode.GPS;
                currentView = gpsView;

                if (gpsMode) {
                    // GPS mode
                    if (gpsStatus != null) {
                        currentView.setGpsStatus(gpsStatus);
                    } else {
                        // In GPS mode with no status yet, the provider status is shown as a
                        // message until setGpsStatus delivers one.
                        currentView.onMessage(LocationMultiplexer.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                    }
                } else {
                    // Position mode
                    currentView.onStatusMessage(LocationMultiplexer.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                }

                // Set states
                currentView.onLocationUpdate(shipPosition, magneticDeclination);
                currentView.setMarkPosition(markPosition);
                currentView.onGpsData(routeBearing, routeDeclination, routeDistance, routeTime, routeName);
                currentView.onNavigationUpdate(targetPosition, targetBearing, targetDeclination, targetTotalDistance, targetName, targetTime);

                // Show only active display
                removeAllViews();
                addView(gpsView);

                break;

            case SIMPLE:
                this.viewMode = ViewMode.SIMPLE;
                currentView = simpleView;

                if (gpsMode) {
                    // GPS mode
                    if (gpsStatus != null) {
                        currentView.setGpsStatus(gpsStatus);
                    } else {
                        currentView.onMessage(LocationMultiplexer.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                    }
                } else {
                    // Position mode
                    currentView.onStatusMessage(LocationMultiplexer.getInstance(context).getProviderStatus(LocationManager.GPS_PROVIDER));
                }

                // Set states
                currentView.onLocationUpdate(shipPosition, magneticDeclination);
                currentView.setMarkPosition(markPosition);
                currentView.onGpsData(routeBearing, routeDeclination, routeDistance, routeTime, routeName);
                currentView.onNavigationUpdate(targetPosition, targetBearing, targetDeclination, targetTotalDistance, targetName, targetTime);

                // Show only active display
                removeAllViews();
                addView(simpleView);

                break;

            case ROUTE:
                this.viewMode = ViewMode.ROUTE;
                // While ROUTE is shown, currentView is null, so every setter below returns without
                // storing or showing its values until another mode is chosen.
                currentView = null;
                routeView.refresh();

                // Show only active display
                removeAllViews();
                addView(routeView);

                break;
        }

        if (currentView != null) {
            ((View) currentView).invalidate();
        }
    }

    /**
     * Get current view mode
     *
     * @return Current view mode
     */
    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setShipPosition(NauticalLocation position) {
        // Updates are kept only while a GPS or simple view is active. position must not be null.
        if (currentView != null) {
            this.shipPosition = position;

            // Compute magnetic declination
            GeomagneticField geoMagneticField = new GeomagneticField((float) position.getLatitude(),
                    (float) position.getLongitude(), (position.hasAltitude()
                    ? (float) position.getAltitude() : 0), System.currentTimeMillis());
            // The declination comes from the geomagnetic field model at the ship position and the
            // current time; altitude defaults to 0 when it is unknown.
            this.magneticDeclination = geoMagneticField.getDeclination();

            currentView.onLocationUpdate(position, magneticDeclination);
        }
    }

    public void setGpsStatus(GpsStatus gpsStatus) {
        if (currentView != null) {
            this.gpsStatus = gpsStatus;
            currentView.setGpsStatus(gpsStatus);
        }
    }

    public void setGpsProvider(String message) {
        if (currentView != null) {
            // Entering GPS mode drops any earlier status, so the next view switch shows this
            // provider message instead.
            gpsMode = true;
            gpsStatus = null;
            currentView.onMessage(message);
        }
    }

    public void setPositionSource(String message) {
        if (currentView != null) {
            // Position mode also clears the GPS status, and views then receive status messages
            // instead of satellite data.
            gpsMode = false;
            gpsStatus = null;
            currentView.onStatusMessage(message);
        }
    }

    public void setTarget(NauticalLocation position, float bearing,
                          float declination, float legDistance, String name,
                          float totalDistance, long estimatedTime) {
        if (currentView != null) {

            // A null name means no target: the stored target is dropped, so a view switch shows
            // none either, the view receives empty values, and mark updates are accepted again.
            if (name != null) {
                // Set navigation values
                hasTarget = true;

                this.targetPosition = position;
                this.targetBearing = bearing;
                this.targetDeclination = declination;
                this.targetName = name;
                this.targetTotalDistance = totalDistance;
                this.targetTime = estimatedTime;
                currentView.onNavigationUpdate(position, bearing, declination, totalDistance, name, estimatedTime);
            } else {
                // Trigger empty navigation values
                hasTarget = false;
                this.targetPosition = null;
                this.targetName = null;
                currentView.onNavigationUpdate(null, 0f, 0f, 0f, null, 0L);
            }
        }
    }


    public void setMarkPosition(NauticalLocation position) {
        // While a target is set, mark positions are ignored and not stored.
        if (currentView != null && !hasTarget) {
            this.markPosition = position;
            currentView.setMarkPosition(position);
        }
    }

    public void setRoute(float bearing, float declination, float distance, long estimatedTime, String name) {
        if (currentView != null) {

            // A null name shows zeroed bearing, declination and distance; the estimated time and
            // the name are passed through as given. The null name is stored, so a view switch shows
            // no route either.
            if (name != null) {
                // Set route values
                this.routeBearing = bearing;
                this.routeDeclination = declination;
                this.routeDistance = distance;
                this.routeName = name;
                this.routeTime = estimatedTime;

                currentView.onGpsData(bearing, declination, distance, estimatedTime, name);
            } else {
                // Reset route values
                this.routeName = null;
                currentView.onGpsData(0f, 0f, 0f, estimatedTime, name);
            }

        }
    }

    /**
     * Return current route view
     *
     * @return RouteDashboardView
     */
    public RouteDashboardView getDashBoardRoute() {
        return routeView;
    }

    public void setRouteHeader(RouteView routeView) {
        // Each call builds a fresh route dashboard without layout attributes and drops the
        // previous one. The new dashboard is attached at once only when ROUTE is showing.
        this.routeView = new RouteDashboardView(context);

        if(routeView != null) {
            this.routeView.setRouteView(routeView);
        }

        // Replace if currently active
        if (viewMode == ViewMode.ROUTE) {
            removeAllViews();
            addView(this.routeView);
        }
    }

}
