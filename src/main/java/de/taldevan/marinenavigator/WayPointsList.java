/*
 * Shows the saved waypoints as a filterable list and returns the user's choice to the calling
 * activity. The rows come from a copy of WayPointsView's list, sorted with DistanceComparator.
 * Each row shows the symbol, the name, the label, and the distance and bearing from the point
 * under the centre of the chart screen. A tap finishes with the coordinates as RESULT_OK. The
 * context menu can return them as RESULT_FIRST_USER, delete the point, or open EditWayPoint under
 * request code 4, whose result is written into the shared waypoint object and then saved.
 */
package de.taldevan.marinenavigator;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.taldevan.marinenavigator2.R;

import java.util.ArrayList;
import java.util.Collections;

public class WayPointsList extends ListActivity {

	/**
	 * Carries selectedWayPoint across a configuration change, so an EditWayPoint result that
	 * arrives after the activity is recreated can still be written into the waypoint that was
	 * opened.
	 */
	private class RetainedState {
		private NauticalLocation wayPoint;
	}

	/**
	 * Keeps its own reference to the list it hands to ArrayAdapter. Rows are looked up by position
	 * through getItem, since a typed filter narrows them.
	 */
	private class WayPointAdapter extends ArrayAdapter<NauticalLocation> {

		private ArrayList<NauticalLocation> wayPoints;

		public WayPointAdapter(Context context, int textViewResourceId,
				ArrayList<NauticalLocation> wayPoints) {
			super(context, textViewResourceId, wayPoints);
			this.wayPoints = wayPoints;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row already holds the list_way_point layout, so inflation happens only
			// when there is no view to reuse.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.list_way_point, null);
			}
			NauticalLocation wayPoint = getItem(position);
			if (wayPoint != null) {
				ImageView icon = (ImageView) v.findViewById(R.id.wp_icon);
				TextView name = (TextView) v.findViewById(R.id.wp_name);
				TextView label = (TextView) v.findViewById(R.id.wp_label);
				TextView location = (TextView) v.findViewById(R.id.wp_location);
				Bundle extras = wayPoint.getExtras();
				if (icon != null) {
					String symbolName = null;
					if (extras != null) {
						symbolName = extras.getString("Symbol");
					}
					SymbolCatalog.Symbol symbol = SymbolCatalog.getInstance()
							.getSymbol(symbolName);
					if (symbol != null) {
						icon.setImageBitmap(symbol.getBitmap());
					}
				}
				if (name != null) {
					String nameString = "";
					if (extras != null) {
						nameString = extras.getString("Name");
					}
					name.setText(nameString);
				}
				if (label != null) {
					String labelString = "";
					if (extras != null) {
						labelString = extras.getString("Label");
					}
					label.setText(labelString);
				}
				if (location != null) {
					// Distance and bearing are measured from the geographic point under the middle
					// of the chart screen, so they change as the chart is panned.
					ChartView chartView = MarineNavigator.getChartView();
					NauticalLocation centre = chartView.getChart().pixelToGeo(
							MarineNavigator.getChartView().getmidScreenPosition());
					float distance, bearing;
					String bearing_type = PreferenceManager
							.getDefaultSharedPreferences(WayPointsList.this)
							.getString("bearing_type", "loxodrome");
					// Preference "bearing_type" defaults to "loxodrome", which uses
					// NauticalLocation's own distanceTo and bearingTo. Any other value copies the
					// centre into a plain android.location.Location, so the platform's geodesic
					// methods run instead.
					if (bearing_type.equals("loxodrome")) {
						distance = centre.distanceTo(wayPoint);
						bearing = centre.bearingTo(wayPoint);
					} else {
						Location start = new Location(centre);
						distance = start.distanceTo(wayPoint);
						bearing = start.bearingTo(wayPoint);
						// Location.bearingTo returns -180 to 180 degrees, so negative results are
						// shifted into 0 to 360: -90 becomes 270.
						if (bearing < 0) {
							bearing += 360;
						}
					}
					// Rounding can reach 360, which the modulo wraps: 359.6 rounds to 360 and
					// shows as 0.
					int bearingDegrees = Math.round(bearing) % 360;

					float distanceValue = distance;
					String unit = "nm";
					String distance_units = PreferenceManager
							.getDefaultSharedPreferences(WayPointsList.this)
							.getString("unit_systems", "0");
					// "unit_systems" is stored as a decimal string. 1 selects kilometres, 2
					// selects statute miles, and any other number selects nautical miles of 1852
					// m, so 5556 m shows as 3.0 nm.
					switch (Integer.parseInt(distance_units)) {
					default:
						distanceValue = distance / 1852;
						unit = "nm";
						break;
					case 1:
						distanceValue = distance / 1000;
						unit = "km";
						break;
					case 2:
						distanceValue = distance / 1609.344f;
						unit = "mi";
						break;
					}
					String full_info = "?";
					// Fewer decimals are shown as the value grows, keeping the number about five
					// characters wide: 3.0 prints "3.000", 42.5 prints "42.50", 512.3 prints
					// "512.3" and 1500 prints " 1500". String.format uses the default locale, so
					// the separator may be a comma.
					if (distanceValue < 10)
						full_info = String.format("DIS:%5.3f%s - BRG:%3d°",
								distanceValue, unit, bearingDegrees);
					else if (distanceValue < 100)
						full_info = String.format("DIS:%5.2f%s - BRG:%3d°",
								distanceValue, unit, bearingDegrees);
					else if (distanceValue < 1000)
						full_info = String.format("DIS:%5.1f%s - BRG:%3d°",
								distanceValue, unit, bearingDegrees);
					else
						full_info = String.format("DIS:%5.0f%s - BRG:%3d°",
								distanceValue, unit, bearingDegrees);

					location.setText(full_info);
				}
			}
			return v;
		}
	}

	private NauticalLocation selectedWayPoint;

	/* Creates the menu items */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_list_way_points, menu);
	}

	/* Handles item selections */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.position counts the rows as shown, so when a text filter is active, getItem
		// resolves it against the filtered rows.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		WayPointAdapter adapter = (WayPointAdapter) getListAdapter();
		boolean done;
		switch (item.getItemId()) {
		// Returns the coordinates with RESULT_FIRST_USER, which lets the caller tell a marker
		// request from a plain row tap, which returns RESULT_OK.
		case R.id.set_marker:
			NauticalLocation marker = adapter.getItem(info.position);
			Bundle bundle = new Bundle();
			if (marker != null) {
				bundle.putDouble("Latitude", marker.getLatitude());
				bundle.putDouble("Longitude", marker.getLongitude());
				Intent mIntent = new Intent();
				mIntent.putExtras(bundle);
				setResult(RESULT_FIRST_USER, mIntent);
			} else {
				setResult(RESULT_CANCELED);
			}
			finish();
			done = true;
			break;
		case R.id.delete_way_point:
			NauticalLocation deleted = adapter.getItem(info.position);
			// The view's list and the adapter's copy are separate lists, so the point is removed
			// from both. removeWayPoint also rewrites the stored file.
			MarineNavigator.getWayPointsView().removeWayPoint(deleted);
			adapter.remove(deleted);
			adapter.notifyDataSetChanged();
			done = true;
			break;
		case R.id.edit_way_point:
			// Only keys that are present in the waypoint's extras are forwarded to the editor.
			selectedWayPoint = adapter.getItem(info.position);
			Intent intent = new Intent(this, EditWayPoint.class);
			intent.putExtra("Longitude", selectedWayPoint.getLongitude());
			intent.putExtra("Latitude", selectedWayPoint.getLatitude());
			Bundle extras = selectedWayPoint.getExtras();
			if (extras != null) {
				String name = extras.getString("Name");
				if (name != null)
					intent.putExtra("Name", name);
				String description = extras.getString("Description");
				if (description != null)
					intent.putExtra("Description", description);
				String comment = extras.getString("Comment");
				if (comment != null)
					intent.putExtra("Comment", comment);
				String label = extras.getString("Label");
				if (label != null)
					intent.putExtra("Label", label);
				String symbolName = extras.getString("Symbol");
				if (symbolName != null)
					intent.putExtra("Symbol", symbolName);
			}
			startActivityForResult(intent, 4);
			done = true;
			break;
		default:
			done = super.onContextItemSelected(item);
		}
		return done;
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Only the selected waypoint is retained. The list itself is rebuilt from WayPointsView in
		// onCreate.
		super.onRetainNonConfigurationInstance();
		RetainedState rs = new RetainedState();
		rs.wayPoint = selectedWayPoint;
		return rs;
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Window features must be requested before the content view exists, and setListAdapter
		// below creates it, so this call has to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Works on a copy, so sorting and filtering here never reorder the chart's own list.
		ArrayList<NauticalLocation> wayPoints = new ArrayList<NauticalLocation>(
				MarineNavigator.getWayPointsView().getList());

		// finish() does not end onCreate, so the remaining setup still runs on the empty list
		// before the activity closes.
		if (wayPoints.isEmpty()) {
			Toast.makeText(this,
					"No Waypoints Saved",
					Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
		}

		Collections.sort(wayPoints, new DistanceComparator());
		setListAdapter(new WayPointAdapter(this, R.layout.list_way_point,
				wayPoints));

		ListView listView = getListView();
		// ArrayAdapter's filter matches the typed text against each item's toString, and positions
		// then refer to the narrowed rows.
		listView.setTextFilterEnabled(true);
		registerForContextMenu(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Bundle bundle = new Bundle();
				NauticalLocation l = (NauticalLocation) parent
						.getItemAtPosition(position);
				if (l != null) {
					bundle.putDouble("Latitude", l.getLatitude());
					bundle.putDouble("Longitude", l.getLongitude());
					Intent mIntent = new Intent();
					mIntent.putExtras(bundle);
					setResult(RESULT_OK, mIntent);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		});

		// Restores the waypoint being edited when a configuration change recreated the activity.
		RetainedState rs = (RetainedState) getLastNonConfigurationInstance();
		if (rs != null) {
			selectedWayPoint = rs.wayPoint;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 4:
			// A cancelled edit, or a result with no selected waypoint, leaves everything
			// unchanged.
			if (resultCode == RESULT_OK && selectedWayPoint != null) {
				selectedWayPoint.setLongitude(data.getExtras().getDouble(
						"Longitude"));
				selectedWayPoint.setLatitude(data.getExtras().getDouble(
						"Latitude"));
				// The whole result bundle, coordinates included, replaces the waypoint's extras.
				selectedWayPoint.setExtras(data.getExtras());
				// The list copy shares its waypoint objects with WayPointsView, so saving there
				// persists this edit. notifyDataSetChanged then redraws the row.
				MarineNavigator.getWayPointsView().save();

				WayPointAdapter adapter = (WayPointAdapter) getListAdapter();
				adapter.notifyDataSetChanged();
			}
			break;
		default:
			break;
		}
	}
}
