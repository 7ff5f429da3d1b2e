/*
 * Shows the ship's own position, speed and course, a satellite signal chart, and bearing, distance
 * and ETA to a mark and to the current route point, as callbacks of NavigationDisplay. The
 * constructor inflates the layout and caches each field view; every callback reads the shared
 * preferences "position_format", "HeadingMode" and "unit_systems" anew, so a changed setting shows
 * on the next update. A null location or name hides the matching fields, which are shown again
 * only together with fresh text. setGpsStatus draws a new bitmap on each call, with one bar per
 * satellite that reports a signal.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.taldevan.marinenavigator2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This class combines GPS data and navigation data in one tiny view.
 * 
 */
public class ShipDashboardView extends FrameLayout implements NavigationDisplay {
	private static final String TAG = ShipDashboardView.class.getName();
	
	/**
	 * Shared by the clock and both ETA fields; 24-hour format in the default time zone.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	private SharedPreferences prefs;

	private TextView shipLatView;
	private TextView shipLonView;
	private TextView shipSogView;
	private TextView shipCogView;
	private TextView timeView;
	private ImageView gpsStatusView;
	/**
	 * Container whose visibility setMarkPosition toggles; the mark bearing, distance and ETA
	 * fields are toggled separately by onGpsData.
	 */
	private View waypointView;
	private TextView markLatView;
	private TextView markLonView;
	private TextView markBearingView;
	private TextView markDistanceView;
	private TextView markEtaView;

	private View routePointView;
	private TextView routePointLatView;
	private TextView routePointLonView;
	private TextView routePointBearingView;
	private TextView routeTotalView;
	private TextView routeEtaView;

	/**
	 * The shorter screen side, so the signal chart bitmap has the same size in both orientations.
	 */
	private int screenSize;

	public ShipDashboardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dash_board_gps, this);
		
		shipLatView = (TextView) findViewById(R.id.ship_lat);
		shipLonView = (TextView) findViewById(R.id.ship_lon);
		shipSogView = (TextView) findViewById(R.id.ship_sog);
		shipCogView = (TextView) findViewById(R.id.ship_cog);
		timeView = (TextView) findViewById(R.id.time);
		gpsStatusView = (ImageView) findViewById(R.id.ship_gps_status);

		waypointView = findViewById(R.id.waypoint);
		markLatView = (TextView) findViewById(R.id.mark_lat);
		markLonView = (TextView) findViewById(R.id.mark_lon);
		markBearingView = (TextView) findViewById(R.id.mark_brg);
		markDistanceView = (TextView) findViewById(R.id.mark_dis);
		markEtaView = (TextView) findViewById(R.id.mark_eta);

		routePointView = findViewById(R.id.routepoint);
		routePointLatView = (TextView) findViewById(R.id.rtp_lat);
		routePointLonView = (TextView) findViewById(R.id.rtp_lon);
		routePointBearingView = (TextView) findViewById(R.id.rtp_brg);
		routeTotalView = (TextView) findViewById(R.id.rte_total);
		routeEtaView = (TextView) findViewById(R.id.rte_eta);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenSize = Math.min(metrics.heightPixels, metrics.widthPixels);
	}

	@Override
	public void onLocationUpdate(NauticalLocation location, float magneticDeclination) {
		if(null != location) {
			int positionFormat = Integer.parseInt(prefs.getString("position_format", "0"));
			shipLatView.setText(String.format("%s", location.formatLatitude(positionFormat)));
			shipLonView.setText(String.format("%s", location.formatLongitude(positionFormat)));
			// The clock shows the device time at the moment of the update, not a time taken from
			// the location.
			timeView.setText(timeFormat.format(new Date(System.currentTimeMillis())));
			shipLatView.setVisibility(View.VISIBLE);
			shipLonView.setVisibility(View.VISIBLE);
			timeView.setVisibility(View.VISIBLE);

			boolean isMagnetic = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
			// Rounding after subtracting the declination, then (x % 360 + 360) % 360, keeps the
			// course in 0..359: a course of 2 with declination 5 in magnetic mode gives -3 and is
			// shown as 357.
			shipCogView.setText(String.format("COG:%3d\u00b0", (Math.round(location.getBearing() - (isMagnetic ? magneticDeclination : 0.0f)) % 360 + 360) % 360));
			int unitTo = Integer.parseInt(prefs.getString("unit_systems", "0"));
			// The factors treat the speed as metres per second: 5 m/s shows SOG:18.0km/h,
			// SOG:11.2mph or SOG:9.7kn.
			switch(unitTo) {
				case 1:
					shipSogView.setText(String.format("SOG:%.1fkm/h", location.getSpeed() * 3.6));
					break;
				case 2:
					shipSogView.setText(String.format("SOG:%.1fmph", location.getSpeed() * 3600.0f / 1609.344f));
					break;
				default:
					shipSogView.setText(String.format("SOG:%.1fkn", location.getSpeed() * 3600.0f / 1852.0f));
					break;
			}
			shipSogView.setVisibility(View.VISIBLE);
			shipCogView.setVisibility(View.VISIBLE);
		} else {
			shipLatView.setVisibility(View.GONE);
			shipLonView.setVisibility(View.GONE);
			timeView.setVisibility(View.GONE);
			shipSogView.setVisibility(View.GONE);
			shipCogView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setGpsStatus(GpsStatus gpsStatus) {
		// A chart a quarter of the shorter side wide and a tenth high; 720 px gives 180 by 72.
		int w = screenSize/4;
		int h = screenSize/10;
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint paint = new Paint();
		paint.setStrokeWidth(0.0f);

		// A null status draws only the empty grid, which is how onMessage and onStatusMessage
		// clear the chart.
		if(null != gpsStatus && gpsStatus.getMaxSatellites() > 0) {
			Iterable<GpsSatellite> gpsSatellites = gpsStatus.getSatellites();
			// Sized by getMaxSatellites; only satellites with a positive SNR are kept, packed from
			// index 0 in iteration order.
			GpsSatellite[] satellites = new GpsSatellite[gpsStatus.getMaxSatellites()];
			int nSatellites = 0;
			for(GpsSatellite sat: gpsSatellites) {
				if(sat.getSnr() > 0.0f) {
					satellites[nSatellites++] = sat;
				}
			}
			
			if(nSatellites > 0) {
				int border = 2;
				// Bars share the width inside a 2 px border on each side, rounded down: 180 px and
				// 8 satellites give 22 px bars, and any remainder stays blank on the right.
				int barWidth = (w-2*border)/nSatellites;
				int barStart = border;
				
				for(int i = 0; i<nSatellites; i++) {
					float snr = satellites[i].getSnr();

					// Satellites in the fix shade from red at SNR 0 through yellow at 30 to green
					// at 60 and above, with one channel scaled linearly; SNR 15 gives green 127 on
					// full red. Satellites outside the fix are gray.
					if(satellites[i].usedInFix()) {
						if(snr < 30.0f) {
							paint.setARGB(0xff, 0xff, (int)(0xff*snr/30.0f), 0x00);
						} else if(snr < 60.0f) {						
							paint.setARGB(0xff, (int)(0xff*(60.0f-snr)/30.0f), 0xff, 0x00);
						} else {
							paint.setARGB(0xff, 0x00, 0xff, 0x00);
						}
					} else {
						paint.setColor(Color.GRAY);
					}
					paint.setStyle(Paint.Style.FILL);

					// The bar top moves up as SNR rises and reaches the top edge at SNR 60: with h
					// 72 and SNR 30 the bar starts at y 36 and fills to the bottom row.
					int barHeight = snr < 60.0f ? (int)((60.0f - snr) * h/60.0f) : 0;
					canvas.drawRect(barStart, barHeight, barStart+barWidth, h-1, paint);
					// Each bar is filled first and then outlined in black; the next pass sets its
					// own fill colour and style again.
					paint.setColor(Color.BLACK);
					paint.setStyle(Paint.Style.STROKE);
					canvas.drawRect(barStart, barHeight, barStart+barWidth, h-1, paint);
					barStart += barWidth;
				}
			}			
		}

		// paint is either black stroke after the bars or a fresh default Paint, black in both
		// cases, and the dashed copy inherits it.
		canvas.drawLine(0.0f, h, w, h, paint);
		Paint dashedPaint = new Paint(paint);
		dashedPaint.setPathEffect(new DashPathEffect(new float[] {5, 5}, 0));
		// Dashed guides use the same height formula: y 4h/6 is SNR 20, 2h/6 is SNR 40 and 0 is SNR
		// 60, each rounded down by integer division.
		canvas.drawLine(0.0f, 4*h/6, w, 4*h/6, dashedPaint);
		canvas.drawLine(0.0f, 2*h/6, w, 2*h/6, dashedPaint);
		canvas.drawLine(0.0f, 0.0f, w, 0.0f, dashedPaint);
		
		gpsStatusView.setImageBitmap(bitmap);
	}
	
	@Override
	public void onMessage(String msg) {
		// Whatever the text, hides the own-ship fields and blanks the signal chart.
		setGpsStatus(null);
		shipLatView.setVisibility(View.GONE);
		shipLonView.setVisibility(View.GONE);
		timeView.setVisibility(View.GONE);
		shipCogView.setVisibility(View.GONE);
		shipSogView.setVisibility(View.GONE);
	}

	@Override
	public void onStatusMessage(String msg) {
		// Reacts to status messages the same way onMessage does.
		setGpsStatus(null);
		shipLatView.setVisibility(View.GONE);
		shipLonView.setVisibility(View.GONE);
		timeView.setVisibility(View.GONE);
		shipCogView.setVisibility(View.GONE);
		shipSogView.setVisibility(View.GONE);
	}

	@Override
	public void setMarkPosition(NauticalLocation location) {
		if(null != location) {
			int positionFormat = Integer.parseInt(prefs.getString("position_format", "0"));
			markLatView.setText(String.format("%s", location.formatLatitude(positionFormat)));
			markLonView.setText(String.format("%s", location.formatLongitude(positionFormat)));
			waypointView.setVisibility(View.VISIBLE);
		} else {
			waypointView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onGpsData(float mark_bearing, float magneticDeclination, float distance, long eta, String markerName) {
		// Bearing, distance and ETA are shown only when markerName is non-null.
		if(null != markerName) {
			boolean isMagnetic = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
			// Same wrap as the course: in magnetic mode a bearing of 2 with declination 5 shows as
			// 357 degrees.
			markBearingView.setText(String.format("BRG:%3d\u00b0", (Math.round(mark_bearing - (isMagnetic ? magneticDeclination : 0.0f)) % 360 + 360) % 360));
			int unitTo = Integer.parseInt(prefs.getString("unit_systems", "0"));
			float unit;
			String formatString;
			// distance is divided by metres per unit and formatted by size band: 15000 with option
			// 1 gives 15.00km through the %5.2f branch.
			switch(unitTo) {
				case 1:
					unit = 1000.0f;
					formatString = "km";
					break;
				case 2:
					unit = 1609.344f;
					formatString = "mi";
					break;
				default:
					unit = 1852.0f;
					formatString = "nm";
					break;
			}
			float dis = distance/unit;
			if(dis < 10.0f) {
				markDistanceView.setText(String.format("DIS:%5.3f%s", dis, formatString));
			} else if(dis < 100.0f) {
				markDistanceView.setText(String.format("DIS:%5.2f%s", dis, formatString));
			} else if(dis < 1000.0f) {
				markDistanceView.setText(String.format("DIS:%5.1f%s", dis, formatString));
			} else {
				markDistanceView.setText(String.format("DIS:%5.0f%s", dis, formatString));
			}
	
			// eta is in seconds since the epoch, scaled to milliseconds for Date; a negative value
			// shows dashes.
			if(eta < 0) {
				markEtaView.setText("ETA:--:--");
			} else {
				markEtaView.setText("ETA:" + timeFormat.format(new Date(1000*eta)));
			}
			markBearingView.setVisibility(View.VISIBLE);
			markDistanceView.setVisibility(View.VISIBLE);
			markEtaView.setVisibility(View.VISIBLE);
		} else {
			markBearingView.setVisibility(View.GONE);
			markDistanceView.setVisibility(View.GONE);
			markEtaView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNavigationUpdate(NauticalLocation location, float bearing, float magneticDeclination, float totalDistance, String name, long eta) {
		// The route-point position and its navigation fields toggle independently: location
		// controls the first, and name the second.
		if(null != location) {
			int positionFormat = Integer.parseInt(prefs.getString("position_format", "0"));
			routePointLatView.setText(String.format("%s", location.formatLatitude(positionFormat)));
			routePointLonView.setText(String.format("%s", location.formatLongitude(positionFormat)));
			routePointView.setVisibility(View.VISIBLE);
		} else {
			routePointView.setVisibility(View.GONE);
		}

		if(null != name) {
			boolean isMagnetic = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
			// Same bearing wrap and unit choice as onGpsData, applied to the route point bearing
			// and the total distance.
			routePointBearingView.setText(String.format("BRG:%3d\u00b0", (Math.round(bearing - (isMagnetic ? magneticDeclination : 0.0f)) % 360 + 360) % 360));

			int unitTo = Integer.parseInt(prefs.getString("unit_systems", "0"));
			float unit;
			String formatString;
			switch(unitTo) {
				case 1:
					unit = 1000.0f;
					formatString = "km";
					break;
				case 2:
					unit = 1609.344f;
					formatString = "mi";
					break;
				default:
					unit = 1852.0f;
					formatString = "nm";
					break;
			}
			float dis = totalDistance/unit;
			if(dis < 10.0f) {
				routeTotalView.setText(String.format("TOT:%5.3f%s", dis, formatString));
			} else if(dis < 100.0f) {
				routeTotalView.setText(String.format("TOT:%5.2f%s", dis, formatString));
			} else if(dis < 1000.0f) {
				routeTotalView.setText(String.format("TOT:%5.1f%s", dis, formatString));
			} else {
				routeTotalView.setText(String.format("TOT:%5.0f%s", dis, formatString));
			}

			// Route ETA uses the same seconds-to-milliseconds conversion and negative placeholder
			// as the mark ETA.
			if(eta < 0) {
				routeEtaView.setText("ETA:--:--");
			} else {
				routeEtaView.setText("ETA:" + timeFormat.format(new Date(1000*eta)));
			}
			routePointBearingView.setVisibility(View.VISIBLE);
			routeTotalView.setVisibility(View.VISIBLE);
			routeEtaView.setVisibility(View.VISIBLE);
		} else {
			routePointBearingView.setVisibility(View.GONE);
			routeTotalView.setVisibility(View.GONE);
			routeEtaView.setVisibility(View.GONE);
		}
	}
}
