/*
 * Sorts NauticalLocation objects by rhumb-line distance from the geographic point at the centre of
 * the chart view. That centre point is read once, when the comparator is built, so panning the
 * chart later does not change the ordering.
 */
package de.taldevan.marinenavigator;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
	NauticalLocation referencePosition=MarineNavigator.getChartView().getChart().pixelToGeo(MarineNavigator.getChartView().getmidScreenPosition());	
	
    @Override
    public int compare(Object location1, Object location2)
    {
    	return compareDistance((NauticalLocation)location1, (NauticalLocation)location2);
    }
	
	DistanceComparator() {
	}

	public int compareDistance(NauticalLocation location1, NauticalLocation location2) {
		return Float.compare(referencePosition.distanceTo(location1), referencePosition.distanceTo(location2));
	}

}
