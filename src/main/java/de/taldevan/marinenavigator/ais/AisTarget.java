package de.taldevan.marinenavigator.ais;

import de.taldevan.marinenavigator.Chart;
import de.taldevan.marinenavigator.NauticalLocation;
import de.taldevan.marinenavigator.ScreenPoint;
import de.taldevan.marinenavigator.ais.message.NameMarker;
import de.taldevan.marinenavigator.ais.message.PositionInfo;
import de.taldevan.marinenavigator.ais.message.PositionMarker;
import de.taldevan.marinenavigator.ais.message.ShipStaticInfo;
import de.taldevan.marinenavigator.ais.message.StaticDataMessage;
import de.taldevan.marinenavigator.ais.message.VoyageMessage;

import java.util.ArrayList;

/**
 * An AisTarget is a vessel about which additional information can be
 * retrieved. AisView displays the vessel on the chart, AisTarget provides the
 * specific data and methods to access it.
 */
public class AisTarget {

	/**
	 * First half of a two-part static report, held until a matching second part arrives.
	 */
	StaticDataMessage pendingStaticPart = null;

	protected TransponderClass transponderClass = TransponderClass.CLASS_A;

	// The static information of the vessel.
	private ShipStaticInfo staticInfo = null;
	// The last position information fix of the vessel.
	private PositionInfo positionInfo = null;
	// The track history of this vessel.
	private ArrayList<NauticalLocation>	fixes = new ArrayList<NauticalLocation>();

	/** Constructor. Initializes the vessel with a position information object.
	 * 
	 * @param message An initial position information object.
	 */
	AisTarget(PositionInfo message) {
		updatePosition(message);
	}
	
	/**
	 * Update the last known position of the target.
	 * 
	 * @param info The position information.
	 */
	public void updatePosition(PositionInfo info) {
		// An invalid position adds no fix but still updates the transponder class. A target
		// created from one has no last fix, so getLastFix returns null.
		if (info.isPositionValid()) {
			// Record as current position.
			positionInfo = info;
			NauticalLocation l = new NauticalLocation(positionInfo.getLongitude(), positionInfo.getLatitude(), positionInfo.getCourseOverGround());
			l.setTime(System.currentTimeMillis());
			// Knots to m/s: × 1852 / 3600, so 10 kn ≈ 5.14 m/s.
			l.setSpeed(positionInfo.getSpeedOverGround() * 1852 / 3600);
			// Newest fix at index 0. getLastFix and the track order depend on this.
			fixes.add(0, l);
		}
		if (info instanceof PositionMarker) {
			transponderClass = TransponderClass.CLASS_A;			
		} else if (info instanceof NameMarker) {
			transponderClass = TransponderClass.CLASS_B;			
		}
	};

	/**
	 * Update the static info.
	 * 
	 * @param info The static info.
	 */
	public void updateStaticInfo(ShipStaticInfo info) {
		if (info instanceof StaticDataMessage) {
			// If merging fails, the incoming message replaces the pending one and waits for its
			// own partner.
			if (pendingStaticPart != null &&
				pendingStaticPart.mergePartB((StaticDataMessage)info)) {
				// Merged successfully.
				staticInfo = pendingStaticPart;
				pendingStaticPart = null;				
			} else {
				pendingStaticPart = (StaticDataMessage)info;
			}
		} else if (info instanceof VoyageMessage) {
			staticInfo = info;
		}
		if (info instanceof PositionMarker) {
			transponderClass = TransponderClass.CLASS_A;			
		} else if (info instanceof NameMarker) {
			transponderClass = TransponderClass.CLASS_B;			
		}
	}
	
	/**
	 * Get the static information about the ship.
	 * 
	 * @return The static information about the ship, null if unknown.
	 */
	public ShipStaticInfo getStaticInfo() {
		return staticInfo;
	}

	/**
	 * Get the known position information of the ship. This information was
	 * received from the AIS transceiver on the ship as a message.
	 * 
	 * @return The position info of the vessel.
	 */
	public PositionInfo getPositionInfo() {
		return positionInfo;
	}

	public NauticalLocation getLastFix() {
		return !fixes.isEmpty() ? fixes.get(0) : null;
	}

	public NauticalLocation getPredictedFix() {
		// Dead reckoning uses speed in m/s times elapsed seconds. For example, 5 m/s with 60 s
		// elapsed moves the position 300 m along the bearing. Returns null when there is no fix.
		return (getLastFix() != null) ? getLastFix().destinationPoint(getLastFix().getBearing(), getLastFix().getSpeed() * (System.currentTimeMillis() - getLastFix().getTime()) / 1000) : null;
	}

	public ArrayList<ScreenPoint> toScreenPoints(Chart chart) {
		ArrayList<ScreenPoint> points = new ArrayList<ScreenPoint>();
		// Screen points come out newest first, matching the order of the fixes.
		for (NauticalLocation location : fixes) {
			points.add(chart.geoToPixel(location));
		}
		return points;
	}

	public enum TransponderClass { CLASS_A, CLASS_B }

}
