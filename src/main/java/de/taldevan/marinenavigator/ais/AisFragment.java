/*
 * Tracks AIS targets reported by AisService and, on each GPS fix with nonzero own speed, checks
 * which moving targets cross the own ship's course close enough to count as a collision risk.
 * Messages arrive through onMessage() once the service connection has registered this fragment as
 * listener. Position reports create or update entries in targets keyed by getMmsi(), and static
 * reports only enrich entries that already exist. onLocationChanged() reads those targets, refills
 * collisions and pins the nearest candidate in the AisView, which a 100 ms refresh loop redraws
 * while the fragment is started. While demo mode is on, a report counter switches AIS off after
 * 100 reports.
 */
package de.taldevan.marinenavigator.ais;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.taldevan.marinenavigator.ChartView;
import de.taldevan.marinenavigator.LocationMultiplexer;
import de.taldevan.marinenavigator.NauticalLocation;
import de.taldevan.marinenavigator.ScreenPoint;
import de.taldevan.marinenavigator.ais.message.AisMessage;
import de.taldevan.marinenavigator.ais.message.PositionInfo;
import de.taldevan.marinenavigator.ais.message.ShipStaticInfo;
import de.taldevan.marinenavigator2.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AisFragment extends Fragment implements LocationListener, AisService.AisListener {

    /**
     * Keyed by getMmsi(). Entries are never removed one by one; the whole map is cleared when the
     * demo ends or the service is stopped.
     */
    protected final HashMap<Integer, AisTarget> targets = new HashMap();
    /**
     * Rebuilt on each GPS fix. It holds one entry for each target that passed every filter in the
     * last check.
     */
    protected final ArrayList<CollisionInfo> collisions = new ArrayList<>();
    private AisService service;
    /**
     * Defaults apply until loadSettings() reads the preferences. collisionRange bounds the
     * distance from the own position to the course crossing, and passingDistance bounds
     * closestApproach.
     */
    private int collisionRange = 10000;
    private int passingDistance = 1000;

    /**
     * Result for one target: the course crossing; where the own ship is when the target reaches
     * the crossing; where the target is when the own ship reaches it; the gaps from each predicted
     * point to the crossing; and the target's course.
     */
    public static class CollisionInfo {
        NauticalLocation intersection;
        NauticalLocation ownPredicted;
        NauticalLocation targetPredicted;
        float closestApproach;
        float distanceToTarget;
        float bearing;
    }

    /**
     * Starts true, so the report limit in onMessage() applies until setDemoMode(false) is called.
     */
    private boolean demoMode = true;
    private int reportCount = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance across activity re-creation such as rotation, so targets, collisions
        // and the report counter survive it, and onCreate() and onDestroy() run only once for it.
        setRetainInstance(true);

        // This listener is removed again in onDestroy(); every GPS fix runs the collision check.
        LocationMultiplexer.getInstance(getContext()).addListener(LocationManager.GPS_PROVIDER, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_ais, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs here and not in onCreate() because looking up the AisView needs the view that
        // onCreateView() has inflated.
        loadSettings();
        ((AisView)getView().findViewById(R.id.ais_view)).loadSettings();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Binds only while the AIS switch preference is on. onServiceConnected() then sets bound
        // and registers this fragment as listener.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("ais_on_off", false)) {
            getContext().bindService(new Intent(getContext(), AisService.class), this.connection, Context.BIND_AUTO_CREATE);
        }
        // The refresh stopped in onStop() runs again while there are targets to draw.
        if (!this.targets.isEmpty()) {
            this.handler.post(this.refreshTask);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Ends the redraw loop. The binding is released only if the connection has actually been
        // made.
        this.handler.removeCallbacks(this.refreshTask);
        if (this.bound) {
            getContext().unbindService(this.connection);
            this.bound = false;
        }
    }

    @Override
    public void onDestroy() {
        LocationMultiplexer.getInstance(getContext()).removeListener(this);
        super.onDestroy();
    }

    public void loadSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Both values are stored as strings. A non-numeric entry in either keeps the values read
        // before, at first the defaults.
        try {
            // If the first value parses and the second does not, the new range is kept and only
            // the passing distance stays at its earlier value.
            this.collisionRange = Integer.parseInt(settings.getString("ais_collision_detection_range", "10000"));
            this.passingDistance = Integer.parseInt(settings.getString("ais_safe_passing_distance", "1000"));
        } catch (NumberFormatException e) {
            // keep the values read before
        }
    }

    @Override
    public void onMessage(AisMessage message) {
        // each report adds 13, so the demo ends after 100 reports
        this.reportCount += 13;
        // Every message counts, whatever its type. At the limit, AIS is switched off in the
        // preferences, the service is unbound and stopped, and all targets are dropped before this
        // message can update anything.
        if ((demoMode) && (1300 <= this.reportCount)) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
            editor.putBoolean("ais_on_off", false);
            editor.commit();
            if (this.bound) {
                this.service.clearListener();
                getContext().unbindService(this.connection);
                this.bound = false;
            }
            getContext().stopService(new Intent(getContext(), AisService.class));

            getView().findViewById(R.id.ais_view).setVisibility(View.GONE);
            getView().findViewById(R.id.ais_demo_watermark).setVisibility(View.GONE);

            targets.clear();

            // If show() throws IllegalStateException, a toast reports that the demo has expired
            // instead.
            try {
                PurchaseDialog.newInstance("AIS demo mode expired\n(100 reports received)",
                            "Do you want to purchase AIS feature?")
                        .show(getFragmentManager(), "dialog");
            } catch (IllegalStateException e) {
                Toast.makeText(getView().findViewById(R.id.ais_view).getContext(), "AIS-Demo expired", Toast.LENGTH_LONG).show();
            }
            return;
        }
        if ((message instanceof PositionInfo)) {
            PositionInfo pi = (PositionInfo) message;
            // A report for a known MMSI always updates the target, even when its position is not
            // valid. A new MMSI is added only with a valid position.
            if (this.targets.containsKey(pi.getMmsi())) {
                this.targets.get(pi.getMmsi()).updatePosition(pi);
            } else if (pi.isPositionValid()) {
                this.targets.put(pi.getMmsi(), new AisTarget(pi));
            }
        } else if ((message instanceof ShipStaticInfo)) {
            ShipStaticInfo si = (ShipStaticInfo) message;
            // Static data for an MMSI not yet seen in a position report is dropped.
            if (this.targets.containsKey(si.getMmsi())) {
                this.targets.get(si.getMmsi()).updateStaticInfo(si);
            }
        }

        // Removing first keeps a single refresh chain. refreshTask reposts itself every 100 ms, so
        // the view is redrawn about ten times a second from the first message on. onStop() ends the
        // chain and unbinds; messages that still arrive then leave it to onStart().
        if (this.bound) {
            this.handler.removeCallbacks(this.refreshTask);
            this.handler.post(this.refreshTask);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (getActivity() == null) {
            return;
        }
        float minDistanceToIntercept = Float.MAX_VALUE;
        // This is cleared before the speed check, so a fix with own speed 0 leaves collisions
        // empty while the target pinned by an earlier fix stays pinned. Own speed is a divisor for
        // targetPredicted below.
        collisions.clear();
        AisTarget candidate = null;
        if (location.getSpeed() == 0) {
            return;
        }
        NauticalLocation ownPosition = new NauticalLocation(location);
        ChartView chartView = (ChartView) getActivity().findViewById(R.id.chart_view);
        ScreenPoint ownScreen = chartView.getChart().geoToPixel(ownPosition);
        for (AisTarget target : targets.values()) {
            // The position comes from the predicted fix, while speed and course come from the last
            // reported fix.
            NauticalLocation targetPosition = target.getPredictedFix();
            float targetSpeed = target.getLastFix().getSpeed();
            float targetBearing = target.getLastFix().getBearing();
            // Stationary targets are skipped; targetSpeed is a divisor further down. So are targets on
            // the same or the opposite course, whose course lines do not cross.
            if ((targetSpeed == 0) || ((ownPosition.getBearing() - targetBearing) % 180 == 0)) {
                continue;
            }
            ScreenPoint targetScreen = chartView.getChart().geoToPixel(
                    new NauticalLocation(targetPosition));
            // intersection of both courses on screen
            ScreenPoint intersection = new ScreenPoint();
            // Each course is taken as the screen line y = y0 - (x - x0) / tan(bearing) through the
            // ship's pixel. A tangent of 0 (course 0 or 180) makes that line vertical, which the
            // first two branches handle.
            double tanOwn = Math.tan(ownPosition.getBearing() * Math.PI / 180.0D);
            double tanTarget = Math.tan(targetBearing * Math.PI / 180.0D);
            if (tanOwn == 0.0D) {
                intersection.x = ownScreen.x;
                intersection.y = (float)
                        (targetScreen.y - (intersection.x - targetScreen.x) / tanTarget);
            } else if (tanTarget == 0.0D) {
                intersection.x = targetScreen.x;
                intersection.y = (float)
                        (ownScreen.y - (intersection.x - ownScreen.x) / tanOwn);
            } else {
                // Writing both lines as -y = x / tan + c gives the constants a and b. Equating the
                // lines yields x = (b - a) * tanOwn * tanTarget / (tanTarget - tanOwn). The % 180
                // test above has already ruled out equal course directions.
                double a = -ownScreen.y - ownScreen.x / tanOwn;
                double b = -targetScreen.y - targetScreen.x / tanTarget;
                intersection.x = (float) ((b - a) * tanOwn * tanTarget / (tanTarget - tanOwn));
                intersection.y = (float)
                        (ownScreen.y - (intersection.x - ownScreen.x) / tanOwn);
            }
            NauticalLocation intersectionLocation
                    = chartView.getChart().pixelToGeo(intersection);
            // The crossing is kept only when its bearing from the own ship matches the own course
            // within 1 degree. The +1 and % 360 also let a difference near 360 pass: 0 gives 1 and
            // 359.5 gives 0.5, both kept, while 180 gives 181 and is skipped. Crossings behind the
            // own ship are thus ignored.
            if ((Math.abs(ownPosition.bearingTo(intersectionLocation) - ownPosition.getBearing()) + 1) % 360 > 2) {
                continue;
            }
            float distanceToIntercept = ownPosition.distanceTo(intersectionLocation);
            if (distanceToIntercept > collisionRange) {
                continue;
            }
            // Uses the same 1-degree test from the target's side. It is true when the crossing is
            // not ahead on the target's course, meaning the target has already passed it.
            boolean targetIsBehind
                = (Math.abs(targetPosition.bearingTo(intersectionLocation)-targetBearing)+1)%360 > 2;
            float targetDistanceToIntercept = targetPosition.distanceTo(intersectionLocation);
            // Where the own ship is once the target has covered its distance to the crossing; if
            // the target has already passed, the own ship is moved back along its course. Example:
            // target 2000 away at speed 5, own speed 4, so the own ship moves 1600 and, starting
            // 2000 from the crossing, ends 400 short of it.
            NauticalLocation ownPredicted
                    = ownPosition.destinationPoint(
                            targetIsBehind ? ownPosition.getBearing() - 180 : ownPosition.getBearing(),
                            targetDistanceToIntercept * ownPosition.getSpeed() / targetSpeed);
            // Where the target is when the own ship reaches the crossing: the own travel time
            // distanceToIntercept / own speed, times the target speed.
            NauticalLocation targetPredicted
                    = targetPosition.destinationPoint(
                            targetBearing,
                            targetSpeed * distanceToIntercept / ownPosition.getSpeed());
            // In the example above this is 400, so the target is recorded when passingDistance is
            // 1000.
            float closestApproach = intersectionLocation.distanceTo(ownPredicted);
            if (closestApproach > passingDistance) {
                continue;
            }
            CollisionInfo collision = new CollisionInfo();
            collision.intersection = intersectionLocation;
            collision.ownPredicted = ownPredicted;
            collision.targetPredicted = targetPredicted;
            collision.closestApproach = closestApproach;
            collision.distanceToTarget = intersectionLocation.distanceTo(targetPredicted);
            collision.bearing = targetBearing;
            collisions.add(collision);
            // Of all recorded collisions, the one with the nearest crossing is pinned. With none
            // recorded, null is passed.
            if (distanceToIntercept < minDistanceToIntercept) {
                minDistanceToIntercept = distanceToIntercept;
                candidate = target;
            }
        }
        ((AisView) getView().findViewById(R.id.ais_view)).setPinnedTarget(candidate);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    public void setDemoMode(boolean on) {
        View watermark = getView().findViewById(R.id.ais_demo_watermark);
        // Turning demo mode on shows the watermark only while the AIS view is visible; turning it
        // off always hides the watermark.
        if (on) {
            this.demoMode = true;
            if (getView().findViewById(R.id.ais_view).getVisibility() == View.VISIBLE) {
                watermark.setVisibility(View.VISIBLE);
            }
        } else {
            this.demoMode = false;
            watermark.setVisibility(View.GONE);
        }
    }

    public boolean isDemoMode() {
        return this.demoMode;
    }

    public void showAisView() {
        getView().findViewById(R.id.ais_view).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.ais_demo_watermark).setVisibility(
                demoMode ? View.VISIBLE : View.GONE
        );
    }

    public void hideAis() {
        getView().findViewById(R.id.ais_view).setVisibility(View.GONE);
        getView().findViewById(R.id.ais_demo_watermark).setVisibility(View.GONE);
    }

    /**
     * Called when the AIS switch has started AisService: binds to it and shows the AIS view.
     */
    public void onServiceStarted() {
        // Skipped once connected. onServiceConnected() registers the listener after binding.
        if (!this.bound) {
            getContext().bindService(new Intent(getContext(), AisService.class), this.connection, Context.BIND_AUTO_CREATE);
        }
        showAisView();
    }

    /**
     * Called when the AIS switch has stopped AisService: unbinds, drops the targets and hides the
     * AIS view.
     */
    public void onServiceStopped() {
        if (this.bound) {
            // clearListener() runs first, so messages posted by the service but not yet delivered
            // reach no one after the targets are cleared.
            this.service.clearListener();
            getContext().unbindService(this.connection);
            this.bound = false;
        }
        targets.clear();
        hideAis();
    }

    /**
     * Created with the fragment, so it posts to the looper of the thread that constructs it.
     * refreshTask, onStart(), onStop() and onMessage() all use it.
     */
    Handler handler = new Handler();
    /**
     * Invalidates the AisView and reposts itself 100 ms later with no end. Only removeCallbacks()
     * breaks the chain. A null view skips the redraw but keeps the loop going.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            View currentView = AisFragment.this.getView();
            if (currentView != null) {
                currentView.findViewById(R.id.ais_view).invalidate();
            }
            AisFragment.this.handler.postDelayed(AisFragment.this.refreshTask, 100L);
        }
    };
    private boolean bound = false;
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast holds because AisService.onBind() returns its LocalBinder for every intent.
            AisService.LocalBinder serviceBinding = (AisService.LocalBinder) binder;
            AisFragment.this.service = serviceBinding.getService();
            // bound is set only here, so unbinding in onStop() is skipped until the service has
            // actually connected.
            AisFragment.this.bound = true;
            AisFragment.this.service.setListener(AisFragment.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Clearing bound here keeps onStop() and onServiceStopped() from unbinding a lost
            // connection.
            AisFragment.this.service = null;
            AisFragment.this.bound = false;
        }
    };
}
