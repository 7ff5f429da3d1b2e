/*
 * Orders charts by how close the geographic position of their raster center lies to a reference
 * point. That point is fixed at construction: the chart view's mid-screen position converted
 * through the current chart, or a NauticalLocation built with "gps" when there is no view or no
 * chart.
 */
package de.taldevan.marinenavigator;

import java.util.Comparator;

/**
 * A comparator to sort charts by their distance to a reference point.
 * The reference point is the position of the center of the view.
 * 
 *
 */
public class ChartDistanceComparator implements Comparator {
	NauticalLocation referencePoint;
	
    @Override
    public int compare(Object lhs, Object rhs) {
    	return compareDistance((Chart)lhs, (Chart)rhs);
    }
    
    ChartDistanceComparator() {
    	ChartView cv = MarineNavigator.getChartView();
    	if (cv != null) {
    		ScreenPoint p = cv.getmidScreenPosition();
    		Chart c = cv.getChart();
    		if (c != null) {
    			referencePoint = c.pixelToGeo(p);
    		} else {
    			referencePoint = new NauticalLocation("gps");
    		}
    	} else {
    		referencePoint = new NauticalLocation("gps");
    	}
    }

    public int compareDistance(Chart l, Chart r) {
        return Double.compare(distanceTo(l), distanceTo(r));
    }
    
    /**
     * Returns the squared difference in degrees of latitude and longitude, which keeps the same
     * order as the plain distance. Invalid charts get Double.MAX_VALUE and sort last.
     */
    private double distanceTo(Chart c) {
    	double distance = Double.MAX_VALUE;
    	if (c.valid) {
        	float x, y;
        	x = c.rasterSize.width / 2;
        	y = c.rasterSize.height / 2;

        	NauticalLocation chartCenter = c.pixelToGeo(new ScreenPoint(x, y));
    		double dlat = chartCenter.getLatitude() - referencePoint.getLatitude();
    		double dlon = chartCenter.getLongitude() - referencePoint.getLongitude();
    		distance = dlon * dlon + dlat * dlat;
    	}
    	return distance;
    }
}
