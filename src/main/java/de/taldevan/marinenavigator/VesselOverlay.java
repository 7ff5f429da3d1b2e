/*
 * Draws a vessel marker on the chart canvas: a symbol bitmap at its position, an optional course
 * line ahead, and an optional range ring with distance labels. The position is held both as a
 * geographic NauticalLocation and as a chart-pixel ScreenPoint. setPosition and setFromScreenPoint
 * set both, and updateChartPoint recomputes the pixel point from the stored position. draw does
 * nothing until a position makes the overlay visible. Shared preferences are read again on every
 * draw, so setting changes apply at the next redraw.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class VesselOverlay {
	protected NauticalLocation position;
	private Bitmap symbolBitmap;
	private boolean visible = false;
	/**
	 * The paints are static, so all instances share them, and each constructor reconfigures them.
	 */
	private static final Paint strokePaint = new Paint();
	private static final Paint textPaint = new Paint();
	private ScreenPoint chartPoint;
	private SharedPreferences prefs;
	private DisplayMetrics displayMetrics;


	/**
	 * The bitmap is decoded as if drawn at density 120 and scaled to the "symbol_size" preference,
	 * so 240 doubles it. DENSITY_NONE then stops the canvas from rescaling it again for the
	 * screen.
	 */
	public VesselOverlay(int resId) {
		// Requires MarineNavigator.getAppContext() to be an Activity.
		Activity activity = (Activity) MarineNavigator.getAppContext();
		prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDensity = 120;
	    options.inTargetDensity = Integer.parseInt(prefs.getString("symbol_size", "120"));
	    options.inScaled = true;
	    symbolBitmap=BitmapFactory.decodeResource(activity.getResources(), resId,options);
	    symbolBitmap.setDensity(Bitmap.DENSITY_NONE);
		
		displayMetrics = activity.getResources().getDisplayMetrics();

		strokePaint.setAntiAlias(true);
		strokePaint.setFilterBitmap(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(15* displayMetrics.density);
		textPaint.setAntiAlias(true);
	}
	
	/**
	 * Does nothing while no position is set.
	 */
	public void updateChartPoint() {
		if(position!=null) {
			chartPoint = MarineNavigator.getChartView().getChart().geoToPixel(position);
		}
	}
	
	public void setPosition(NauticalLocation position) {
		if(position!=null) {
			this.position = position;
			this.visible = true;
			chartPoint = MarineNavigator.getChartView().getChart().geoToPixel(position);
		}
	}
	
	public NauticalLocation getPosition() {
		return this.position;
	}
	
	/**
	 * Converts screen to chart pixels, then to geographic coordinates, so both stored forms agree.
	 */
	public void setFromScreenPoint(DefaultFloatPoint screenPoint) {
		if(screenPoint!=null) {
			this.chartPoint = MarineNavigator.getChartView().toMap(screenPoint);
			position = MarineNavigator.getChartView().getChart().pixelToGeo(this.chartPoint);
			this.visible=true;
		}
	}
		
	public ScreenPoint getChartPoint() {
		return this.chartPoint;
	}
	
	protected void hide() {
		visible = false;
	}

	/**
	 * Becomes visible only once a position exists.
	 */
	protected void show() {
		if(this.position != null) {
			this.visible = true;
		}

	}

	protected boolean isVisible() {
		return visible;
	}


	public void draw(Canvas canvas) {
		if (!visible)
			return;
		
		if(chartPoint==null) 
			return;

		// "line_thickness" / 120 gives the stroke multiplier, so the default 120 gives 1.0.
		float penscale=Float.parseFloat(prefs.getString("line_thickness", "120"))/120;

		// transform chartPoint to screen point and draw the marker bitmap
		float zoom = MarineNavigator.getChartView().getZoom();
		
		canvas.save();
		// The marker angle is the chart point's bearing plus the view's bearing at that point.
		float symbolRotation=chartPoint.bearing+MarineNavigator.getChartView().getBearingTo(chartPoint);
		
		WindowManager wm = (WindowManager) MarineNavigator.getAppContext().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		
		DefaultFloatPoint screenPoint=MarineNavigator.getChartView().toScreen(chartPoint);
		// Rotating the canvas about the marker makes a line drawn straight up (toward negative y)
		// point along that angle.
		canvas.rotate(symbolRotation, screenPoint.x, screenPoint.y);

		canvas.drawBitmap(symbolBitmap,
				screenPoint.x - symbolBitmap.getWidth()/2,
				screenPoint.y - symbolBitmap.getHeight()/2,
				strokePaint);

		if (position.hasBearing()) {
			// 0 means no course line, and -1 means a dashed line to beyond the screen edge. Any
			// other value is in minutes of travel: 10 minutes at 5 m/s is 10·5·60 = 3000 m.
			int true_course_line_length=Integer.parseInt(prefs.getString("nav_true_course_line_length", "0"));
			if (true_course_line_length != 0) {
				float courseLineLength;
				Path p = new Path();
				if(true_course_line_length == -1) { // all the way to the border of the screen
					// Height plus width is longer than any on-screen distance, so the line always
					// leaves the screen.
					courseLineLength = display.getHeight()+display.getWidth();
					strokePaint.setPathEffect(new DashPathEffect(new float[] {10*displayMetrics.density*penscale, 5*displayMetrics.density*penscale}, 0));
				} else { // use the length of line as defined from the setting
			    	NauticalLocation true_course_point = position.destinationPoint(position.getBearing(), true_course_line_length * position.getSpeed() * 60.0F);        
					ScreenPoint true_course_point_dest=MarineNavigator.getChartView().getChart().geoToPixel(true_course_point);
					// if speed zero distance is 0
					DefaultFloatPoint tc_dest_screenPoint=MarineNavigator.getChartView().toScreen(true_course_point_dest);
					// The length is measured in screen pixels after projection, so it already
					// includes zoom. A zero speed gives zero length.
					courseLineLength = (float) Math.sqrt(((tc_dest_screenPoint.x-screenPoint.x)*(tc_dest_screenPoint.x-screenPoint.x))+
							(tc_dest_screenPoint.y-screenPoint.y)*(tc_dest_screenPoint.y-screenPoint.y));
					// A dash and a gap of one sixth each gives three dashes along the line.
					strokePaint.setPathEffect(new DashPathEffect(new float[] {(courseLineLength/6), (courseLineLength/6)}, 0));
				}
				
				
				
				p.moveTo(screenPoint.x, screenPoint.y-courseLineLength);
				p.lineTo(screenPoint.x,screenPoint.y);
				

				// black outline first, then the red line on top
				strokePaint.setStrokeCap(Paint.Cap.BUTT);
				// The black pass is wider than the red one (5 vs 3, end dot 9 vs 7), so a black
				// border shows around the red line.
				strokePaint.setStrokeWidth(5* displayMetrics.density*penscale);
				strokePaint.setColor(Color.BLACK);
				canvas.drawPath(p,strokePaint);
				strokePaint.setStrokeCap(Paint.Cap.ROUND);
				strokePaint.setStrokeWidth(9* displayMetrics.density*penscale);
				canvas.drawPoint(screenPoint.x, screenPoint.y-courseLineLength, strokePaint);

				strokePaint.setStrokeCap(Paint.Cap.BUTT);
				strokePaint.setStrokeWidth(3* displayMetrics.density*penscale);
				strokePaint.setColor(Color.RED);
				canvas.drawPath(p,strokePaint);
				strokePaint.setStrokeCap(Paint.Cap.ROUND);
				strokePaint.setStrokeWidth(7* displayMetrics.density*penscale);
				canvas.drawPoint(screenPoint.x, screenPoint.y-courseLineLength, strokePaint);
			}
		}

		// Restoring here drops the vessel rotation, so the ring below gets only the view rotation.
		canvas.restore();

		
		// distance circle around the vessel, if enabled in preferences
		if(prefs.getBoolean("nav_circles", false) && Math.abs(position.getLatitude())<85){
            double degreesPerNm = 1 / 60.00;
			double pixelPerNm = MarineNavigator.getChartView().getChart().getResolution(position) * zoom;
			// The ring radius in nautical miles is at most a quarter of the display width. The
			// next check also keeps its north edge below 86°: at 80° the limit is (86−80)·60 = 360
			// nm.
			double maxDistance = display.getWidth()/4/pixelPerNm;
            double maxDistanceLat = (86 - Math.abs(position.getLatitude())) * 60;
            if (maxDistanceLat < maxDistance)
            	maxDistance = maxDistanceLat;
			
            String unit="nm";
			double distance = maxDistance;
			double degreesPerUnit=degreesPerNm;
			// "unit_systems" 1 is km (falling back to m below 1), 2 is statute miles (yd below 1),
			// and anything else is nautical miles (m below 1). pixelPerNm and degreesPerUnit are
			// divided by the same factor, so they become per-unit values.
			switch(Integer.parseInt(prefs.getString("unit_systems","0"))) {
				case 1:
					unit="km";
					distance*=1.8519999980926514;			
					pixelPerNm=pixelPerNm/1.8519999980926514;
					degreesPerUnit/=1.8519999980926514;
				if (distance < 1.0) {
					unit="m";
					distance*=1000;			
					pixelPerNm=pixelPerNm/1000F;
					degreesPerUnit/=1000;
				}
				break;
				case 2:
					unit="mi";
					distance*=1.1507794857025146;			
					pixelPerNm=pixelPerNm/1.1507794857025146;
					degreesPerUnit/=1.1507794857025146;
					if (distance < 1.0) {
						unit="yd";
						distance*=1760;			
						pixelPerNm=pixelPerNm/1760;
						degreesPerUnit/=1760;
					}
					break;
				default:
					if (distance < 1.0) {
						unit="m";
						distance*=1852;
						pixelPerNm=pixelPerNm/1852;
						degreesPerUnit/=1852;
					}				
			}
			
			// Rounds down to one significant digit: 37.4 gives scale 10 and 30, and 4.7 gives 4.
			double scale = Math.pow(10.0, Math.floor(Math.log10(distance)));
			double scaledDistance = scale * Math.floor(distance/scale);
			float majorHeight;
			float minorHeight;
			// majorHeight and minorHeight are the pixel distances to the points due north and
			// south. They differ because Mercator stretches the north side more. Dividing by
			// cos(skew) compensates for the chart's skew. When that cosine is zero, the north
			// offset lies along x, so x differences are used.
			double lambda = MarineNavigator.getChartView().getChart().skew;
			if((float)Math.cos(lambda/180*Math.PI)==0) {
				majorHeight = (chartPoint.x - MarineNavigator.getChartView().getChart().geoToPixel(new  NauticalLocation(position.getLongitude(),position.getLatitude() + degreesPerUnit*scaledDistance)).x)*zoom;
				minorHeight = (MarineNavigator.getChartView().getChart().geoToPixel(new  NauticalLocation(position.getLongitude(),position.getLatitude() - degreesPerUnit*scaledDistance)).x - chartPoint.x)*zoom;
			} else {
				majorHeight = (chartPoint.y - MarineNavigator.getChartView().getChart().geoToPixel(new  NauticalLocation(position.getLongitude(),position.getLatitude() + degreesPerUnit*scaledDistance)).y)*zoom/(float)Math.cos(lambda/180*Math.PI);
				minorHeight = (MarineNavigator.getChartView().getChart().geoToPixel(new  NauticalLocation(position.getLongitude(),position.getLatitude() - degreesPerUnit*scaledDistance)).y - chartPoint.y)*zoom/(float)Math.cos(lambda/180*Math.PI);
			}
			
			float midHeight = (majorHeight + minorHeight) / 2;
			float halfMinorHeight = (majorHeight - minorHeight) / 2;
			// The half-width scales the plain radius by mid/sqrt(mid² − half²). The oval spans
			// majorHeight above the marker and minorHeight below.
			float majorWidth = (float)(pixelPerNm * scaledDistance) * midHeight / (float) Math.sqrt(midHeight * midHeight - halfMinorHeight * halfMinorHeight);
			
			canvas.save();
			canvas.rotate(symbolRotation-chartPoint.bearing, screenPoint.x, screenPoint.y);
			textPaint.setStyle(Style.STROKE);
			textPaint.setStrokeWidth(2 * displayMetrics.density);
			textPaint.setColor(Color.rgb(0, 192, 0)); // darkgreen (0x00c000)  
			RectF rectF = new RectF(screenPoint.x - majorWidth, screenPoint.y - majorHeight, screenPoint.x + majorWidth, screenPoint.y + minorHeight);
			canvas.drawOval(rectF, textPaint);
			
				
			textPaint.setStyle(Style.FILL_AND_STROKE);
			textPaint.setStrokeWidth(1 * displayMetrics.density);
			// The label, for example "30nm", is drawn twice at each spot: a black stroked pass,
			// then a green fill on top. The lower copy sits 18 dp below so its text clears the
			// ring.
			String LabelString = String.format("%.0f%s", scaledDistance, unit);
			textPaint.setColor(Color.BLACK);
			canvas.drawText(LabelString, screenPoint.x, screenPoint.y - majorHeight - 5 * displayMetrics.density, textPaint);
			canvas.drawText(LabelString, screenPoint.x, screenPoint.y + minorHeight + 18 * displayMetrics.density, textPaint);
			
			textPaint.setStyle(Style.FILL);
			textPaint.setColor(Color.GREEN);
			canvas.drawText(LabelString, screenPoint.x, screenPoint.y - majorHeight - 5 * displayMetrics.density, textPaint);
			canvas.drawText(LabelString, screenPoint.x, minorHeight + screenPoint.y + 18 * displayMetrics.density, textPaint);

			canvas.restore();
		}
	}
}
