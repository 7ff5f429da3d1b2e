/*
 * Shows the navigation callbacks as text on a compact dashboard: course and speed over ground,
 * clock or GPS status, bearing, distance and ETA to a marker, and bearing, remaining total and ETA
 * of a route. Every update rereads two preferences. HeadingMode subtracts the declination from
 * bearings when it is MAGNETIC, which is the default. unit_systems selects metric with 1, statute
 * miles with 2 and nautical units with any other number. The time panel is shared: location
 * updates put the clock there, while status messages and a fix-less satellite count replace it and
 * blank course and speed.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.taldevan.marinenavigator2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

public class SimpleDashboardView extends FrameLayout implements NavigationDisplay {
  private static final String TAG = SimpleDashboardView.class.getName();
  private TextView cogView;
  private TextView sogView;
  private TextView sogUnitView;
  private TextView timeView;
  private TextView timeUnitView;
  private TextView brgView;
  private TextView disView;
  private TextView disUnitView;
  private TextView brgRteView;
  private TextView totalView;
  private TextView totalUnitView;
  private TextView markeretaView;
  private TextView etaRteView;
  private TextView timeLabelView;
  private LinearLayout routeLayout;
  private LinearLayout bearingLayout;

  private SharedPreferences prefs;
  /**
   * No time zone is set, so times show in the device's default zone in 24-hour form.
   */
  private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

  public SimpleDashboardView(Context context, AttributeSet attrs) {
    super(context, attrs);

    prefs = PreferenceManager.getDefaultSharedPreferences(context);
    LayoutInflater inflater = (LayoutInflater)
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    inflater.inflate(R.layout.dash_board_simple, this);
    cogView = (TextView) findViewById(R.id.cogValue);
    sogView = (TextView) findViewById(R.id.sogValue);
    sogUnitView = (TextView) findViewById(R.id.sogUnit);
    timeView = (TextView) findViewById(R.id.timeValue);
    timeUnitView = (TextView) findViewById(R.id.timeUnit);
    timeLabelView = (TextView) findViewById(R.id.time);
    bearingLayout = (LinearLayout) findViewById(R.id.bearing);
    brgView = (TextView) findViewById(R.id.brgValue);
    disView = (TextView) findViewById(R.id.disValue);
    disUnitView = (TextView) findViewById(R.id.disUnit);
    markeretaView = (TextView) findViewById(R.id.markerEtaValue);
    routeLayout = (LinearLayout) findViewById(R.id.route);
    brgRteView = (TextView) findViewById(R.id.brgRteValue);
    totalView = (TextView) findViewById(R.id.totalValue);
    totalUnitView = (TextView) findViewById(R.id.totalUnit);
    etaRteView = (TextView) findViewById(R.id.etaValue);

    timeView.setText(timeFormat.format(new Date(System.currentTimeMillis())));
    // Route fields stay hidden until onNavigationUpdate receives a route name.
    routeLayout.setVisibility(GONE);
  }

  @Override
  public void onLocationUpdate(NauticalLocation currentLoc, float decl) {
    if (currentLoc != null) {
      if (currentLoc.hasBearing()) {
        boolean isMagnHeading = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).
            equals(CompassScaleView.HeadingMode.MAGNETIC.name());
        // In magnetic mode the declination is subtracted from the reported bearing; otherwise the
        // bearing is shown unchanged.
        float heading = currentLoc.getBearing() - (isMagnHeading ? decl : 0f);
        // The bearing is rounded, then folded into 0..359 even when negative: bearing 5 with
        // declination 12 gives -7, -7 % 360 is -7, and adding 360 then taking % 360 gives 353.
        cogView.setText(String.format("%3d", (Math.round(heading) % 360 + 360) % 360));
      }
      if (currentLoc.hasSpeed()) {
        // Speed is taken in metres per second: multiplying by 3.6 gives km/h, by 3600/1609.344 mph
        // and by 3600/1852 knots, so 5 m/s shows 9.7 kn.
        switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
          case 1:
            sogView.setText(String.format("%.1f", currentLoc.getSpeed() * 3.6));
            sogUnitView.setText("km/h");
            break;
          case 2:
            sogView.setText(String.format("%.1f", currentLoc.getSpeed() * 3600f / 1609.344f));
            sogUnitView.setText("mph");
            break;
          default:
            sogView.setText(String.format("%.1f", currentLoc.getSpeed() * 3600f / 1852f));
            sogUnitView.setText("kn");
            break;
        }
      }
      timeView.setText(timeFormat.format(new Date(System.currentTimeMillis())));
      // Restores the clock labels that status messages or a fix-less satellite count overwrite.
      timeUnitView.setText("loc");
      timeLabelView.setText("TIME");
    }
  }

  @Override
  public void setGpsStatus(GpsStatus status) {
    if (status != null) {
      int numSat = 0;
      int numFix = 0;
      Iterator<GpsSatellite> i = status.getSatellites().iterator();
      while (i.hasNext()) {
        GpsSatellite satellite = i.next();
        // A satellite counts as in view only with a positive signal-to-noise ratio, so one used in
        // the fix but reporting zero SNR is not counted.
        if (satellite.getSnr() > 0) {
          numSat++;
          if (satellite.usedInFix()) {
            numFix++;
          }
        }
      }
      // With at least one satellite used in the fix, nothing changes here. Without a fix the panel
      // shows the counts, so seven heard satellites show as " 7/0".
      if (numFix == 0) {
        timeView.setText(String.format("%2d/%d", numSat, numFix));
        timeUnitView.setText("view");
        timeLabelView.setText("used");
        cogView.setText("---");
        sogView.setText("--.-");
        bearingLayout.setVisibility(GONE);
      }
    }
  }

  @Override
  public void onMessage(String message) {
    // Gives the same display as onStatusMessage: the text takes the time panel, course and speed
    // are blanked and the marker block is hidden.
    timeView.setText(message);
    timeUnitView.setText("GPS");
    timeLabelView.setText("STAT");
    cogView.setText("---");
    sogView.setText("--.-");
    bearingLayout.setVisibility(GONE);
  }

  @Override
  public void onStatusMessage(String status) {
    timeView.setText(status);
    timeUnitView.setText("GPS");
    timeLabelView.setText("STAT");
    cogView.setText("---");
    sogView.setText("--.-");
    bearingLayout.setVisibility(GONE);
  }

  @Override
  public void onGpsData(float bearing, float decl, float distance, long eta, String markerName) {
    if (markerName != null) {
      boolean isMagnHeading = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).
          equals(CompassScaleView.HeadingMode.MAGNETIC.name());
      // The parameter is reused for the adjusted bearing, which is then folded into 0..359 as in
      // onLocationUpdate.
      bearing = bearing - (isMagnHeading ? decl : 0);
      brgView.setText(String.format("%3d", (Math.round(bearing) % 360 + 360) % 360));
      float dis;
      switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
        case 1:
          dis = distance / 1000f;
          disUnitView.setText("km");
          break;
        case 2:
          dis = distance / 1609.344f;
          disUnitView.setText("mi");
          break;
        default:
          dis = distance / 1852f;
          disUnitView.setText("nm");
          break;
      }

      // Fewer decimals are shown as the value grows, to keep the width near five characters:
      // 6.666, 12.35, 123.5, 1235.
      if (dis < 10) {
        disView.setText(String.format("%5.3f", dis));
      } else if (dis < 100) {
        disView.setText(String.format("%5.2f", dis));
      } else if (dis < 1000) {
        disView.setText(String.format("%5.1f", dis));
      } else {
        disView.setText(String.format("%5.0f", dis));
      }
      // A negative eta means unknown. Otherwise it counts seconds since the epoch, is turned into
      // milliseconds for Date and is shown as local HH:mm.
      if (eta < 0) {
        markeretaView.setText("--:--");
      } else {
        markeretaView.setText(timeFormat.format(new Date(eta * 1000)));
      }
      // Made visible again here because status updates hide it; a null marker name hides it
      // instead.
      bearingLayout.setVisibility(VISIBLE);
    } else {
      bearingLayout.setVisibility(GONE);
    }
  }

  @Override
  public void setMarkPosition(NauticalLocation location) {

  }

  @Override
  public void onNavigationUpdate(NauticalLocation nextLocation, float bearing, float decl, float total, String name, long eta) {
    // A null route name hides the route block. Otherwise bearing, total and ETA follow the same
    // heading-mode, unit and precision rules as the marker fields.
    if (name != null) {
      boolean isMagnHeading = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).
          equals(CompassScaleView.HeadingMode.MAGNETIC.name());
      bearing = bearing - (isMagnHeading ? decl : 0);
      brgRteView.setText(String.format("%3d", (Math.round(bearing) % 360 + 360) % 360));

      float tot;
      switch (Integer.parseInt(prefs.getString("unit_systems", "0"))) {
        case 1:
          tot = total / 1000f;
          totalUnitView.setText("km");
          break;
        case 2:
          tot = total / 1609.344f;
          totalUnitView.setText("mi");
          break;
        default:
          tot = total / 1852f;
          totalUnitView.setText("nm");
          break;
      }

      if (tot < 10) {
        totalView.setText(String.format("%5.3f", tot));
      } else if (tot < 100) {
        totalView.setText(String.format("%5.2f", tot));
      } else if (tot < 1000) {
        totalView.setText(String.format("%5.1f", tot));
      } else {
        totalView.setText(String.format("%5.0f", tot));
      }

      String time = "--:--";
      if (eta >= 0) {
        // eta is in seconds, as for the marker ETA; a negative value keeps the --:-- placeholder.
        time = timeFormat.format(new Date(eta * 1000));
      }
      etaRteView.setText(time);
      routeLayout.setVisibility(VISIBLE);
    } else {
      routeLayout.setVisibility(GONE);
    }
  }
}
