/*
 * Draws an image button that shows chart-switch progress. A translucent red rounded bar rises from
 * the bottom in proportion to a 0 to 100 progress value, and the button's bitmap is centred over
 * it. When the auto_chart_switching setting is on, a letter at the top right shows whether the
 * chart view switches charts automatically (A) or manually (M).
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.taldevan.marinenavigator2.R;

public class SwitchChartView extends android.support.v7.widget.AppCompatImageView {
	private Context context;
	private SharedPreferences prefs;
	private float progress = -1;
	/**
	 * Letter colour, taken from the theme's translucent_text_color attribute.
	 */
	private int textColor;

	public SwitchChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initPrefs();
	}

	public SwitchChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initPrefs();
	}

	public SwitchChartView(Context context) {
		super(context);
		this.context = context;
		initPrefs();
	}

	private void initPrefs() {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(R.attr.translucent_text_color, value, false);
		textColor = value.data;
	}

	/**
	 * Values above 100 are held at 100 and negative values are stored as -1, then the view
	 * redraws.
	 */
	public void setProgress(float progress) {
		if (progress > 100f)
			this.progress = 100f;
		else if (progress < 0) 
			this.progress = -1f;
		else
			this.progress = progress;
		
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The chart view is looked up on each draw from the hosting activity, which must be the
		// MarineNavigator activity.
		ChartView chartView = (ChartView) ((MarineNavigator)context).findViewById(R.id.chart_view);
		Paint paint = new Paint();
		paint.setColor(0x60FF0000);
        paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		// The image must be a BitmapDrawable for this cast.
		Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		// The bar's top lies at (1 - progress / 100) of the height: progress 25 on a height of 80
		// puts it at 60, filling the bottom 20 pixels.
		canvas.drawRoundRect(new RectF(0, (1f - progress / 100f) * getHeight(), getWidth(), getHeight()), getWidth() / 20, getHeight() / 20, paint);
		paint.setColor(0xFF000000);
		canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() -  bitmap.getHeight()) / 2, paint);
		// Letter size is two sevenths of the shorter side, e.g. 20 for 70. The letter's baseline
		// sits at that size and its right edge 2 pixels from the right.
		int size = Math.min(getWidth(), getHeight()) * 2 / 7;
		paint.setColor(textColor);
		paint.setTextSize(size);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		if (prefs.getBoolean("auto_chart_switching", true))
			canvas.drawText(chartView.getSwitchMode() == ChartView.SwitchMode.AUTOMATIC ? "A" : "M", getWidth()-2 , size, paint);
	}
}
