/*
 * An image view that rotates its bitmap about the view's center by the chart view's angle and
 * labels it with a two-letter code for the chart orientation. Each onDraw looks up the ChartView
 * through the hosting MarineNavigator activity, so the view depends on that activity and its
 * chart_view. The label color is read once from a theme attribute when the view is built.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import de.taldevan.marinenavigator2.R;

public class CompassView extends android.support.v7.widget.AppCompatImageView {

    private Context context;

    /**
     * Translucent text color
     */
    private int textColor;

    public CompassView(Context context) {
        super(context);
        this.context = context;
        loadTextColor();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        loadTextColor();
    }

    public CompassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        loadTextColor();
    }

    private void loadTextColor() {
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(R.attr.translucent_text_color, outValue, false);
        // The attribute is read without following references, and data is used directly as the
        // color value.
        textColor = outValue.data;
    }

    /**
     * Overwritten paint function
     */
    @Override
    public void onDraw(Canvas canvas) {
        // The lookup repeats on every draw, and the cast requires the view's context to be a
        // MarineNavigator.
        ChartView chartView = (ChartView) ((MarineNavigator) context).findViewById(R.id.chart_view);
        Paint paint = new Paint();

        // Draw bitmap
        canvas.save();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        // The drawable must be a BitmapDrawable, or the cast throws.
        Bitmap bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
        // The rotation applies only to the bitmap; restore returns to the unrotated canvas so the
        // label stays upright.
        canvas.rotate(chartView.getAngle(), getWidth() / 2, getHeight() / 2);
        canvas.drawBitmap(bitmap, (getWidth() - bitmap.getWidth()) / 2, (getHeight() - bitmap.getHeight()) / 2, paint);
        canvas.restore();

        String text;
        switch (chartView.getChartOrientation()) {
            case TRUE_NORTH:
                text = "TN";
                break;
            case CHART_UP:
                text = "CU";
                break;
            case TRUE_COURSE:
                text = "TC";
                break;
            case COMPASS_HEADING:
                text = "CH";
                break;
            default:
                text = "";
                break;
        }

        // Integer arithmetic: a 140 by 140 view gives 280 / 7 = 40.
        int textSize = Math.min(getWidth(), getHeight()) * 2 / 7;
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(4);
        paint.setTextAlign(Paint.Align.RIGHT);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        // Right-aligned 2 px from the right edge, with the baseline one text size below the top.
        canvas.drawText(text, getWidth() - 2, textSize, paint);
    }
}
