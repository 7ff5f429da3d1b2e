/*
 * A vertical bar in which a highlighted window selects the part of the logged track that TrackView
 * draws. offset and length are in units of 0 to 10000, with length at least 1000 and offset +
 * length at most 10000. TrackView reads offset as points back from the newest and length/1000 as
 * its sampling step. One finger drags the window and two fingers spread vertically resize it; each
 * change also invalidates the track view, which shows time labels while opMode is not IDLE.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import de.taldevan.marinenavigator2.R;

public class TrackViewControl extends View {
	
	public enum OpMode { IDLE, MOVE, ZOOM };

	private float offset = 0;
	private float length = 1000;
	private float touchStartY;
	private float zoomSpread;
	private Context context;
	private OpMode opMode = OpMode.IDLE;
	
	public TrackViewControl(Context context) {
		super(context);
		this.context = context;
	}

	public TrackViewControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public TrackViewControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}
	
	public float getOffset() {
		return offset;
	}
	
	public float getLength() {
		return length;
	}
	
	/**
	 * Stores both values as given, without the clamping that touch input applies.
	 */
	public void setRange(float offset, float length) {
		this.offset = offset;
		this.length = length;
	}
	
	public OpMode getOpMode() {
		return opMode;
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		super.onDraw(canvas);

		Paint p = new Paint();

		p.setStyle(Paint.Style.STROKE);		
		p.setStrokeWidth(2f);
		p.setAntiAlias(true);
		p.setShadowLayer(2f, 0.0f, 0.0f, Color.GRAY);
		p.setColor(0xff3465a4);

		RectF rect = new RectF(3, 3, getWidth()-3, getHeight()-3);
		// Units map to pixels as height/10000, so offset 0 puts the window at the top of the bar,
		// inset 8 px.
		float off = (offset/10000f)*getHeight();
		RectF select = new RectF(8, 8+off, getWidth()-8, 8+off+(length/10000f)*getHeight()-8);

		canvas.drawRoundRect(rect, 5, 5, p);

		p.setStyle(Paint.Style.FILL);		
		p.setColor(0x803465a4);
		p.setShadowLayer(0f, 0.0f, 0.0f, Color.GRAY);
		canvas.drawRoundRect(select, 5, 5, p);

		p.setStyle(Paint.Style.STROKE);		
		p.setColor(0xff3465a4);
		p.setShadowLayer(2f, 0.0f, 0.0f, Color.GRAY);
		canvas.drawRoundRect(select, 5, 5, p);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// The mask drops the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// match for any pointer.
		switch(event.getAction() & 0xf){


		case MotionEvent.ACTION_DOWN:
			touchStartY = event.getY();
			opMode = OpMode.MOVE;
			invalidate();
			((MarineNavigator)context).findViewById(R.id.track_view).invalidate();
			break;

		case MotionEvent.ACTION_MOVE:

			if(opMode==OpMode.ZOOM) {
				float d = Math.abs(event.getY(1)-event.getY(0));
				// The change in spread is scaled from pixels to units; e.g. 25 px more on a 500 px
				// bar adds 500. The result is capped at 10000 - offset, then raised to at least
				// 1000.
				length += ((d-zoomSpread) * 10000f / getHeight());
				length = (length+offset>10000f ? 10000f-offset : length);
				length = (length<1000 ? 1000 : length);
				zoomSpread = d;
			}
			else if(opMode==OpMode.MOVE) {
				// touchStartY is -1 after a finger lifts, so the first move only re-anchors and
				// the window does not jump.
				if(touchStartY>0) {
					offset += ((event.getY()-touchStartY) * 10000f / getHeight());
					offset = (offset>10000f-length ? 10000f-length : offset);
					offset = (offset<0 ? 0 : offset);				
				}
				touchStartY = event.getY();
			}			
			invalidate();
			((MarineNavigator)context).findViewById(R.id.track_view).invalidate();
			break;

		case MotionEvent.ACTION_UP:
			opMode = OpMode.IDLE;
			invalidate();
			((MarineNavigator)context).findViewById(R.id.track_view).invalidate();
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			touchStartY = event.getY();
			zoomSpread = Math.abs(event.getY(1)-event.getY(0));
			// Zoom starts only when the fingers are more than 10 px apart vertically.
			if(zoomSpread>10f) opMode = OpMode.ZOOM;
			break;

		case MotionEvent.ACTION_POINTER_UP:
			opMode = OpMode.MOVE;
			touchStartY = -1;
			break;
		}

		return true;

	}
}
