/*
 * Extends Android's Location with rhumb-line (constant-course, Mercator) navigation maths and
 * coordinate formatting. bearingTo and distanceTo replace Location's own results with
 * constant-course values. destinationPoint goes the other way, from a bearing and distance to a
 * point. The two format methods produce hemisphere-labelled strings. The class can be parcelled
 * through CREATOR and serialised through Externalizable as a string-keyed map.
 */
package de.taldevan.marinenavigator;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

public class NauticalLocation extends Location implements Externalizable {

	/**
	 * Reads a plain Location from the parcel and wraps it, so the parcel layout is Location's.
	 */
	public static final Parcelable.Creator<NauticalLocation> CREATOR = new Parcelable.Creator<NauticalLocation>() {
		@Override
		public NauticalLocation createFromParcel(Parcel in) {
			return new NauticalLocation(Location.CREATOR.createFromParcel(in));
		}

		@Override
		public NauticalLocation[] newArray(int size) {
			return new NauticalLocation[size];
		}
	};
		
	/**
	 * Externalizable needs this public no-argument constructor. The provider defaults to GPS.
	 */
	public NauticalLocation () {
		super(LocationManager.GPS_PROVIDER);
	}

	public NauticalLocation (String provider) {
		super(provider);
		this.setLongitude(0.0);
		this.setLatitude(0.0);
	}

	/**
	 * The parameter order is longitude first, then latitude.
	 */
	public NauticalLocation(double lon, double lat) {
		super(LocationManager.GPS_PROVIDER);
		this.setLongitude(lon);
		this.setLatitude(lat);
	}
	
	public NauticalLocation(double lon, double lat, float bearing) {
		super(LocationManager.GPS_PROVIDER);
		this.setLongitude(lon);
		this.setLatitude(lat);
		this.setBearing(bearing);
	}

	public NauticalLocation (Location loc) {
		super(loc);
	}

	/**
	 * Writes a HashMap of boxed values whose types (Double, Float, Long) match the casts in
	 * readExternal. Bearing and provider are not written. Of the extras, only these four string
	 * keys are kept.
	 */
	@Override
	public void writeExternal(ObjectOutput oo) throws IOException {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("Latitude", this.getLatitude());
		map.put("Longitude", this.getLongitude());
		map.put("Altitude", this.getAltitude());
		map.put("Accuracy", this.getAccuracy());
		map.put("Speed", this.getSpeed());
		map.put("Time", this.getTime());
		Bundle extras = this.getExtras();
		if (extras != null) {
			String name = extras.getString("Name");
			if (name != null) {
				map.put("Name", name);
			}
			String description = extras.getString("Description");
			if (description != null) {
				map.put("Description", description);
			}
			String comment = extras.getString("Comment");
			if (comment != null) {
				map.put("Comment", comment);
			}
			String symbol = extras.getString("Symbol");
			if (symbol != null) {
				map.put("Symbol", symbol);
			}
		}
		oo.writeObject(map);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public void readExternal(ObjectInput oi) throws IOException {
		try {
			// All six numeric keys must be present, since a missing one yields null and unboxing
			// it throws NullPointerException.
			Map<String,Object> object = (Map<String,Object>)oi.readObject();
			this.setLatitude((Double)object.get("Latitude"));
			this.setLongitude((Double)object.get("Longitude"));
			this.setAltitude((Double)object.get("Altitude"));
			this.setAccuracy((Float)object.get("Accuracy"));
			this.setSpeed((Float)object.get("Speed"));
			this.setTime((Long)object.get("Time"));
			Bundle extras = new Bundle();
			if (object.containsKey("Name")) {
				extras.putString("Name", (String)object.get("Name"));
			}
			if (object.containsKey("Description")) {
				extras.putString("Description", (String)object.get("Description"));
			}
			if (object.containsKey("Comment")) {
				extras.putString("Comment", (String)object.get("Comment"));
			}
			if (object.containsKey("Symbol")) {
				extras.putString("Symbol", (String)object.get("Symbol"));
			}
			// Extras are only replaced when at least one of the four keys was stored.
			if (!extras.isEmpty()) {
				this.setExtras(extras);
			}
		}
		catch(ClassNotFoundException cnfe) {
			// ClassNotFoundException is rewrapped because the method may only throw IOException.
			throw new IOException("Class Map not found");
		}
	}

	@Override
	public float bearingTo(Location dest)
	{

		// This shifts a copy of this location's longitude, so the location itself keeps its own.
		// For example, this=170 and dest=-170 gives a difference of 340, so the copy becomes -190
		// and the difference becomes 20.
		double thisLongitude = this.getLongitude();
		if(Math.abs(dest.getLongitude()-thisLongitude)>180) {
			// adjusting longitude to avoid crossing 180 or -180 behaviour	
			if(thisLongitude<0) {
				thisLongitude += 360;
			} else {
				thisLongitude -= 360;
			}

		}
		
		// py1 and py2 are the mercator y-values of the latitudes of points 1 and 2,
	    // deltax is the difference between the longitudes in radians.
		
		// Mercator projection
		double py2 = Math.log(Math.tan(dest.getLatitude()/360.00*Math.PI+Math.PI/4));
		// ln(tan(lat/2 + 45°)) is the Mercator y. lat/360*PI is half the latitude in radians.
		double py1 = Math.log(Math.tan(this.getLatitude()/360.00*Math.PI+Math.PI/4));
		
		// After the longitude shift above, deltax already lies within ±PI for normal longitudes.
		// The two checks below keep it in that range regardless.
		double deltax = dest.getLongitude()/180*Math.PI - thisLongitude/180*Math.PI;
		
		if (deltax > Math.PI)
		{
		    // decrease deltax by 2 PI
		    deltax -= 2 * Math.PI;
		}
		if (deltax < -Math.PI)
		{
		    // increase deltax by 2 PI
		    deltax += 2 * Math.PI;
		}
		
		double deltay = py2-py1;
		
	    // atan2 gives a mathematical angle, counter-clockwise from east. 90 minus it gives a
	    // compass bearing, clockwise from north. North: atan2=90 gives 0. East: atan2=0 gives 90.
	    // West: atan2=180 gives -90, which becomes 270.
	    float tc1 = 90.0f - (float)(Math.atan2(deltay,deltax)/Math.PI*180);
	    
	    if (tc1 < 0) 
	    {
	      tc1 += 360.0f;
	    }
	    
	    return tc1;
	}
	
	// rhumb line distance in meters
	@Override
	public float distanceTo(Location dest)
	{
		// w is the Mercator-stretched latitude difference. deltalat/w is the east-west scale
		// factor q along the rhumb line.
		double w=Math.log(Math.tan(dest.getLatitude()/2.00/180*Math.PI+Math.PI/4)/Math.tan(this.getLatitude()/2.00/180*Math.PI+Math.PI/4));
		double deltalat = (dest.getLatitude() - this.getLatitude())/180*Math.PI;
		double deltay;

		// Equal latitudes make both deltalat and w zero, and 0/0 is NaN. For that east-west course
		// q is cos(lat), for example 0.5 at 60°.
		if(!Double.isNaN(deltalat/w)) {
			deltay= deltalat/w;
		} 
		else { // wenn lat = 90 --> ln tan phi(lat1) same like ln tan phi(lat2) --> /0 
			deltay = Math.cos(this.getLatitude()/180*Math.PI);
		}
		
		double deltax=(dest.getLongitude() - this.getLongitude())/180*Math.PI;

		// Takes the short way across the antimeridian. From 170 to -170, deltax is -340°, which
		// becomes 360° - 340° = 20°.
		if(Math.abs(deltax)>Math.PI) {
			if(deltax>0) {
				deltax=-(2*Math.PI - deltax);		
			} else {
				deltax=2*Math.PI + deltax;
			}
		}
		// Distance = sqrt((q·Δlon)² + Δlat²) × 6 371 000 m (mean Earth radius). One degree along
		// the equator gives q=1, so 0.01745 rad × 6 371 000 ≈ 111 195 m.
		return (float) (Math.sqrt( (deltay*deltay*deltax*deltax) +(deltalat*deltalat) ) *6.371E06);
	}
	
	/**
	 * brng is in degrees and dist in metres. A zero distance returns a copy of the coordinates
	 * only.
	 */
	public NauticalLocation destinationPoint(float brng, float dist) {
		NauticalLocation dest;
		if(dist==0) {
			dest = new NauticalLocation(this.getLongitude(),this.getLatitude());
		} else {
			dist = dist / 6.371E06F;  // convert dist to angular distance in radians
			
			double brngRad = brng/180F*Math.PI;
	
		  	// deltax holds the north-south angular component, dist·cos(bearing). The new latitude
		  	// y is the start latitude plus this.
		  	double deltax = dist * Math.cos(brngRad);
		 	// destination latitude in radians
		 	double y = (this.getLatitude())/180*Math.PI+deltax;
		 	// mercator stretching between start and destination latitude
		 	double w=Math.log(Math.tan(y/2.00+Math.PI/4)/Math.tan(this.getLatitude()/360*Math.PI+Math.PI/4));
		 	double deltay;
		 	if(!Double.isInfinite(deltax/w))
		 		deltay= deltax/w;
		 	else
		 		deltay = Math.cos((this.getLatitude())/180*Math.PI);
			// The longitude change is the east-west component dist·sin(bearing) divided by the
			// factor q.
			double deltax2 = dist * Math.sin(brngRad)/deltay;
			
			// Latitudes past a pole are reflected back, for example y = 100° becomes 80°.
			if(Math.abs(y)>Math.PI/2) {
				if(y>0) {
					y=Math.PI-y;		
				} else {
					y=-Math.PI-y;
				}
			}
			// Wraps across the antimeridian both ways: 179 + 2 degrees gives (181+180)%360-180 =
			// -179, and -179 - 2 degrees gives ((-181+180)%360+360)%360-180 = 179.
			double x=((((this.getLongitude())/180*Math.PI + deltax2+Math.PI) % (2*Math.PI) + 2*Math.PI) % (2*Math.PI)) - Math.PI; 
			
			dest = new NauticalLocation(x*180/Math.PI,y*180/Math.PI);
			
		}
		return dest;
	}
	
	/**
	 * @param format 0=decimal degrees 1=degrees and minutes 2=degrees, minutes and seconds
	 * @return the formatted latitude, or null for an unknown format
	 */
	public String formatLatitude(int format) {
		// format selects 0, 1 or 2; any other value returns null.
		String lat=null;
		// Whole degrees of the absolute latitude. The sign is carried only by N_S, and exactly 0
		// is labelled S.
		Double lat_deg = Math.floor(Math.abs(this.getLatitude()));
		Double lat_min;
		String N_S;
		if(this.getLatitude()>0) {
			N_S="N";
		} else {
			N_S="S";
		}
		switch(format) {
			case 0: //degree
				// Subtracting half a unit of the last printed digit makes the format truncate
				// instead of rounding up. For example 9.9999996 prints 9.99999, not 10.00000.
				lat=String.format("%8.5f\u00B0"+N_S,Math.abs(Math.abs(this.getLatitude())-0.000005));
			  break;	
			case 1: // deg + minutes
				// The 0.0005 shift keeps minutes below 60. Minutes of 59.9996 print 59.999, not an
				// impossible 60.000.
				lat=String.format("%2.0f\u00B0%06.3f'"+N_S,lat_deg,Math.abs((Math.abs(this.getLatitude())-lat_deg)*60-0.0005));
				break;
			case 2: // deg:min:sec
				lat_min =Math.floor((Math.abs(this.getLatitude())-lat_deg)*60);
				// Minutes are floored, and the remaining seconds are printed to one decimal with
				// the same half-unit shift.
				lat=String.format("%2.0f\u00B0%02.0f'%04.1f\"" + N_S, lat_deg,lat_min,Math.abs((Math.abs(this.getLatitude())-lat_deg-lat_min/60)*3600-0.05));
				break;
		}
		return lat;
	}
	/**
	 * Same scheme as formatLatitude with E/W and a three-digit degree field for up to 180°.
	 * Exactly 0 is labelled W, and an unknown format gives null.
	 */
	public String formatLongitude(int format) {
		String lon=null;
		Double lng_deg = Math.floor(Math.abs(this.getLongitude()));
		Double lng_min;
		String E_W;
		if(this.getLongitude()>0) {
			E_W="E";
		} else {
			E_W="W";
		}
		switch(format) {
			case 0:
				lon=String.format("%9.5f\u00B0"+E_W,Math.abs(Math.abs(this.getLongitude())-0.000005));
			  break;
			case 1: // deg + minutes
				lon=String.format("%3.0f\u00B0%06.3f'"+E_W,lng_deg,Math.abs((Math.abs(this.getLongitude())-lng_deg)*60-0.0005));
				break;
			case 2: // deg:min:sec
				lng_min =Math.floor((Math.abs(this.getLongitude())-lng_deg)*60);
				lon=String.format("%3.0f\u00B0%02.0f'%04.1f\"" + E_W, lng_deg,lng_min,Math.abs((Math.abs(this.getLongitude())-lng_deg-lng_min/60)*3600-0.05));
				break;
		}
		return lon;
	}

}
