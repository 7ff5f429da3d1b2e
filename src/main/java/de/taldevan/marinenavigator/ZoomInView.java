/*
 * Draws its image centred and writes a bold number, such as a chart count, over the top-right
 * corner in the theme's translucent_text_color. setNumberOfCharts and clearNumber change that text
 * and redraw.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.taldevan.marinenavigator2.R;

public class ZoomInView extends android.support.v7.widget.AppCompatImageView {

	private String text;
	private int textColor;


	public ZoomInView(Context context) {
		super(context);
		text = "";
		readTextColor(context);
	}

	public ZoomInView(Context context, AttributeSet attrs) {
		super(context, attrs);
		text = "";
		readTextColor(context);
	}

	public ZoomInView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		text = "";
		readTextColor(context);
	}

	private void readTextColor(Context context) {
		TypedValue typedValue = new TypedValue();
		// resolveRefs is false, so the theme must give the colour directly; a reference would
		// leave a resource id in data.
		context.getTheme().resolveAttribute(R.attr.translucent_text_color, typedValue, false);
		textColor = typedValue.data;
	}

	public void setNumberOfCharts(int n) {
		text = String.valueOf(n);
		invalidate();
	}

	public void clearNumber() {
		text = "";
		invalidate();
	}

	@Override
	public void onDraw(Canvas canvas) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		
		// The drawable must be a BitmapDrawable. super.onDraw is not called, so the bitmap is
		// drawn unscaled.
		BitmapDrawable d = (BitmapDrawable) this.getDrawable();
		Bitmap bitmap = d.getBitmap();
		
		canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, paint);

		// The text size is two sevenths of the shorter side, so a 70 × 90 view gives 20. The text
		// is right-aligned 5 px from the edge with its baseline at that height.
		int textSize = Math.min(getWidth(), getHeight()) * 2 / 7;
		paint.setTextSize(textSize);

		paint.setColor(textColor);
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(4);
		paint.setTextAlign(Paint.Align.RIGHT);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		
		canvas.drawText(text, getWidth() - 5, textSize, paint);
	}
}
