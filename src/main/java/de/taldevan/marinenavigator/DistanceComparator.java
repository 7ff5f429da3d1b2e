package de.taldevan.marinenavigator;

import java.util.Comparator;

public class DistanceComparator implements Comparator {
	/**
	 * Fixed to the mid-screen position when the comparator is created. Ordering is by rhumb-line
	 * distance from it.
	 */
	NauticalLocation referencePosition=MarineNavigator.getChartView().getChart().pixelToGeo(MarineNavigator.getChartView().getmidScreenPosition());	
	
    @Override
    public int compare(Object NauticalLocation1, Object NauticalLocation2)
    {
    	return compareDistance((NauticalLocation)NauticalLocation1, (NauticalLocation)NauticalLocation2);
    }
	
	DistanceComparator() {
	}

	public int compareDistance(NauticalLocation NauticalLocation1, NauticalLocation NauticalLocation2) {
		return Float.compare(referencePosition.distanceTo(NauticalLocation1), referencePosition.distanceTo(NauticalLocation2));
	}

}
