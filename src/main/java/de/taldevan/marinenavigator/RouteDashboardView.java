/*
 * Shows the route's legs as a table in a list, one row per leg with its index, course, leg
 * distance, total distance and ETA. init inflates the layout and places the column header either
 * as a fixed row above the list or as a scrolling list header, depending on the
 * "scroll_route_table_header" preference. setRouteView must run before refresh,
 * getRoutePointCount, setFocus or any row tap, because it creates the adapter over routeView.legs
 * and resolves the two row backgrounds. Tapping a row moves the route cursor to that leg and
 * recenters the chart on it, and setFocus marks the row that the adapter paints highlighted.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.taldevan.marinenavigator2.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * This class shows the current Route.
 * 
 */
public class RouteDashboardView extends FrameLayout {
	private static final String TAG = RouteDashboardView.class.getName();
	
	private RoutePointAdapter routeAdapter;
	private RouteView routeView;
	private SharedPreferences prefs;
	/**
	 * Shared by every row for ETAs in 24-hour hours and minutes, using the default time zone.
	 */
	private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	
	private Context context;
	public ListView routeList;
	
	/**
	 * Resource ids of the row background drawables, read from theme attributes in setRouteView and
	 * applied by getView.
	 */
	private int normalBackground;
	private int highlightBackground;

    /**
     * Constructors
     * 
     * @param context
     */
    public RouteDashboardView(Context context) {
        super(context);

        this.context = context;
        init();
    }

    /**
     * Constructors
     * 
     * @param context
     * @param attrs
     */
    public RouteDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        init();
    }

    private void init() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.dash_board_route, this);
		
		routeList = (ListView) findViewById(R.id.list_view);
		// The header reuses the data row layout. With the preference on, it becomes the first
		// child of the surrounding LinearLayout and stays fixed; otherwise addHeaderView makes it
		// scroll with the rows and take list position 0.
		if(prefs.getBoolean("scroll_route_table_header", false)) {
			// put the table header into the layout above the list
			LinearLayout llayout = (LinearLayout) findViewById(R.id.linear_layout);
			llayout.addView(inflater.inflate(R.layout.list_route_point, llayout, false), 0);
		} else {
			routeList.addHeaderView(inflater.inflate(R.layout.list_route_point, routeList, false));
		}
		
		routeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The preference must be read the same way here as in init, since only the
				// addHeaderView branch shifts row positions by one; tapping the first leg then
				// gives position 1, which becomes leg index 0.
				if(!prefs.getBoolean("scroll_route_table_header", false)) {
					// the list header takes the first position
					position--;
				}
				// A negative position means the header row itself was tapped, which selects
				// nothing.
				if(position>=0) {
					// goto screen coordinate
					setFocus(position);
					routeView.setCursor(position);
					DefaultFloatPoint point = routeView.getCursorPosition();
					// When the cursor has no position, the chart is left where it is.
					if(null!=point) {
						ChartView chartView = MarineNavigator.getChartView();
						// The cursor point is mapped to map pixels by toMap, then to a geographic
						// position by the chart, which becomes the new chart center before a
						// redraw is requested.
						chartView.setGeoCenter(chartView.getChart().pixelToGeo(chartView.toMap(point)));
						chartView.invalidate();
					}
				}
			}
		});
    }

	/**
	 * Set the route view
	 * 
	 * @param routeView
	 */
	public void setRouteView(RouteView routeView) {
		this.routeView = routeView;
		// The adapter is backed by routeView.legs itself, so refresh picks up changes made to that
		// list.
		routeAdapter = new RoutePointAdapter(context, R.id.route_point_index, routeView.legs);
		
		routeList.setAdapter(routeAdapter);
		
		TypedValue outValue = new TypedValue();
		Resources.Theme currentTheme = context.getTheme();

		// With resolveRefs false, a reference-valued attribute leaves the referenced resource id
		// in data, which getView later hands to getDrawable.
		currentTheme.resolveAttribute(R.attr.translucent_background_drawable, outValue, false);
		normalBackground = outValue.data;

		currentTheme.resolveAttribute(R.attr.translucent_background_highlight_drawable, outValue, false);
		highlightBackground = outValue.data;
	}
	
	/**
	 * Refresh the displayed data
	 * 
	 * @return whether the list shows any rows
	 */
	public boolean refresh() {
		routeAdapter.notifyDataSetChanged();
		// Counts through the ListView's own adapter, which wraps routeAdapter and includes the
		// header row when addHeaderView was used.
		return (routeList.getAdapter().getCount()  != 0);
	}

	public int getRoutePointCount() {
		return routeAdapter.getCount();
	}

	/**
	 * position is a leg index; notifying the adapter redraws the rows so the previously
	 * highlighted one returns to the normal background.
	 */
	public void setFocus(int position) {
		routeAdapter.selectedIndex = position;
		routeAdapter.notifyDataSetChanged();
		routeList.setSelection(position);
	}
	
    private class RoutePointAdapter extends ArrayAdapter<RouteView.Leg> {

        public ArrayList<RouteView.Leg> points;
        /**
         * -1 matches no row, so nothing is highlighted until setFocus is called.
         */
        public int selectedIndex = -1;
        private Context context;

        public RoutePointAdapter(Context context, int textViewResourceId, ArrayList<RouteView.Leg> items) {
            super(context, textViewResourceId, items);
            this.points = items;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;

            // Check if an existing view is being reused, otherwise inflate the view
            if (view == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.list_route_point, null);
            }

            RouteView.Leg point = points.get(position);

            if (point != null) {
                TextView indexView = (TextView) view.findViewById(R.id.route_point_index);
                TextView courseView = (TextView) view.findViewById(R.id.route_point_course);
                TextView distanceView = (TextView) view.findViewById(R.id.route_point_distance);
                TextView totalView = (TextView) view.findViewById(R.id.route_point_total);
                TextView etaView = (TextView) view.findViewById(R.id.route_point_eta);

                if(indexView != null) {
                	indexView.setText(String.format("%3d", point.index));
                }
                	
                if(courseView != null) {
                	boolean isMagnetic = prefs.getString("HeadingMode", CompassScaleView.HeadingMode.MAGNETIC.name()).equals(CompassScaleView.HeadingMode.MAGNETIC.name());
                	// Subtracts the declination when HeadingMode is magnetic, then wraps into
                	// 0..359 even for negative values: bearing 5 with declination 10 rounds to -5,
                	// -5 % 360 is -5, adding 360 and taking % 360 gives 355.
                	courseView.setText(String.format("%3d", (Math.round(point.bearing - (isMagnetic ? point.declination : 0.0f)) % 360 + 360) % 360));
                }
         
            	float unit;
            	// The unit is metres per display unit: 1 selects kilometres, 2 statute miles, any
            	// other number nautical miles; a non-numeric preference value makes parseInt
            	// throw.
            	switch(Integer.parseInt(prefs.getString("unit_systems", "0"))) {
            		case 1:
            			unit = 1000.0f;
            			break;
            		case 2:
            			unit = 1609.344f;
            			break;
            		default:
            			unit = 1852.0f;
            			break;
            	}
            	if(distanceView != null) {
            	    // Fewer decimals as the value grows keep the field about five characters wide:
            	    // in nautical miles 3704 m shows 2.000 and 185200 m shows 100.0.
            	    if(point.distance < 10.0f*unit) {
            	    	distanceView.setText(String.format("%5.3f", point.distance/unit));
            	    } else if(point.distance < 100.0f*unit) {
            	    	distanceView.setText(String.format("%5.2f", point.distance/unit));
            	    } else if(point.distance < 1000.0f*unit) {
            	    	distanceView.setText(String.format("%5.1f", point.distance/unit));
            	    } else {
            	    	distanceView.setText(String.format("%5.0f", point.distance/unit));
            	    }
            	}

            	if(totalView != null) {
            	    if(point.totalDistance < 10.0f*unit) {
            	    	totalView.setText(String.format("%5.3f", point.totalDistance/unit));
            	    } else if(point.totalDistance < 100.0f*unit) {
            	    	totalView.setText(String.format("%5.2f", point.totalDistance/unit));
            	    } else if(point.totalDistance < 1000.0f*unit) {
            	    	totalView.setText(String.format("%5.1f", point.totalDistance/unit));
            	    } else {
            	    	totalView.setText(String.format("%5.0f", point.totalDistance/unit));
            	    }
            	}
                    
                if(etaView != null) {
                    // eta is in seconds and is scaled to milliseconds for Date; a negative eta
                    // shows dashes instead of a time.
                    etaView.setText(String.format(point.eta >= 0 ? timeFormat.format(new Date(1000*point.eta)) : "--:--"));
                }
                // The background is set on every bind because recycled row views keep the
                // background of the row they showed before.
                if (position == selectedIndex) {
                	view.setBackgroundDrawable(getResources().getDrawable(highlightBackground));
                } else {
                	view.setBackgroundDrawable(getResources().getDrawable(normalBackground));
                }
            }
            
            return view;
        }
    }
}
