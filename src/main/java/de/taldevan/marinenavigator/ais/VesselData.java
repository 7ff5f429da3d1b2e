/*
 * Panel showing a target's predicted position, course, speed and the current time, plus its name,
 * call sign and destination once static data is known. While it is visible, it takes the place of
 * the dashboard view. The constructor inflates the layout, caches the child views and resolves the
 * normal and alert backgrounds from the theme. bindTarget fills and shows the panel, and hide
 * restores the dashboard.
 */
package de.taldevan.marinenavigator.ais;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import de.taldevan.marinenavigator.NauticalLocation;
import de.taldevan.marinenavigator.ais.message.PositionInfo;
import de.taldevan.marinenavigator.ais.message.ShipStaticInfo;
import de.taldevan.marinenavigator2.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class VesselData extends FrameLayout {

	private static final String TAG = VesselData.class.getName();
	
	private TextView latitudeView;
	private TextView longitudeView;
	private TextView speedView;
	private TextView courseView;
	private TextView timeView;
	private View shipIcon;
	private View staticDataView;
	private TextView nameView;
	private TextView callSignView;
	private TextView destinationView;
	
	/**
	 * Records which background is set, so the drawable is swapped only when the alert state
	 * changes.
	 */
	boolean alertActive = false;

	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);

	private Drawable normalBackground;
	private Drawable alertBackground;
	private int screenMinSize;
	
	// Settings.
	private SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());
	
	public VesselData(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.vessel_data, this);
		
		latitudeView = (TextView) findViewById(R.id.ship_lat);
		longitudeView = (TextView) findViewById(R.id.ship_lon);
		speedView = (TextView) findViewById(R.id.ship_sog);
		courseView = (TextView) findViewById(R.id.ship_cog);
		timeView = (TextView) findViewById(R.id.time);
		shipIcon = findViewById(R.id.ship);
		staticDataView = findViewById(R.id.static_data);
		nameView = (TextView) findViewById(R.id.vessel_name);
		callSignView = (TextView) findViewById(R.id.call_sign);
		destinationView = (TextView) findViewById(R.id.destination);
		
		// Retrieve backgrounds for normal and alert mode.
		TypedValue value = new TypedValue();
		Resources.Theme theme = getContext().getTheme();
		// With resolveRefs false, value.data holds the drawable resource id that
		// getResources().getDrawable then loads.
		theme.resolveAttribute(R.attr.translucent_background_drawable, value, false);
		normalBackground = getResources().getDrawable(value.data);
		theme.resolveAttribute(R.attr.translucent_background_alert_drawable, value, false);
		alertBackground = getResources().getDrawable(value.data);
		setBackgroundDrawable(normalBackground);
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		screenMinSize = Math.min(metrics.heightPixels, metrics.widthPixels);
		
	}
	
	public void bindTarget(AisTarget target, boolean alert) {
		
		// Swapping the dashboard out happens only on the first bind; repeated binds each frame
		// skip the lookup.
		if (getVisibility() != View.VISIBLE) {
			// Hide dashboard and show vessel data.
			((Activity)getContext()).findViewById(R.id.dashboard).setVisibility(View.GONE);
			setVisibility(View.VISIBLE);
		}
		
		if (!alert && alertActive) {
			// Reset background to normal mode.
			setBackgroundDrawable(normalBackground);
		} else if (alert && !alertActive) {
			// Set background to alert mode.
			setBackgroundDrawable(alertBackground);
		}
		alertActive = alert;
		
		PositionInfo positionInfo = target.getPositionInfo();

		// Position format.
		int preferencedPositionFormat = Integer.parseInt(preferences.getString("position_format", "0"));
		// Use predicted position.
		NauticalLocation location = target.getPredictedFix();
		
		latitudeView.setText(String.format("%s", location.formatLatitude(preferencedPositionFormat)));
		longitudeView.setText(String.format("%s", location.formatLongitude(preferencedPositionFormat)));
		timeView.setText(timeFormat.format(new Date(System.currentTimeMillis())));
		courseView.setText(String.format("%3.1f°", positionInfo.getCourseOverGround()));

		// Knots are converted through 1852 m per nautical mile, so 10 kn shows as 18.5 km/h or
		// 11.5 mph.
		switch (Integer.parseInt(preferences.getString("unit_systems", "0"))) {
		case 1:
			// Metric.
			speedView.setText(String.format("%.1fkm/h", positionInfo.getSpeedOverGround() * 1852f / 1000));
			break;
		case 2:
			// Miles.
			speedView.setText(String.format("%.1fmph", positionInfo.getSpeedOverGround() * 1852f / 1609.344f));
			break;
		default:
			// Nauts.
			speedView.setText(String.format("%.1fkn", positionInfo.getSpeedOverGround()));
		}
		
		ShipStaticInfo staticInfo = target.getStaticInfo();
		// Static data exists only after a voyage report or both parts of a static data report have
		// been merged, so until then this section stays hidden.
		if (staticInfo != null) {
			nameView.setText(staticInfo.getVesselName().trim());
			callSignView.setText(staticInfo.getCallSign().trim());
			destinationView.setText(staticInfo.getDestination().trim());
			staticDataView.setVisibility(View.VISIBLE);
		} else {
			staticDataView.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Reverses bindTarget's swap, putting the dashboard back in place of the panel.
	 */
	public void hide() {
		// Hide vessel data and show dashboard.
		setVisibility(View.GONE);
		((Activity)getContext()).findViewById(R.id.dashboard).setVisibility(View.VISIBLE);
	}
	
}
