/*
 * Draws a horizontally scrolling compass tape that keeps the current heading at the view's center.
 * The tape carries a fixed center marker, a second marker offset by the magnetic declination, and
 * an "M" or "T" label for the heading mode. setOrientation stores heading and declination and
 * requests a redraw. A NaN declination means unknown and suppresses the north bitmap and the
 * second marker. The heading mode is read from the "HeadingMode" preference when the view is built
 * and written back by setHeadingMode. The tape's pixels per degree come from the east bitmap's
 * width, which spans 180 degrees.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import de.taldevan.marinenavigator2.R;

public class CompassScaleView extends View {

    /**
     * Display scaling factor
     */
    private DisplayMetrics displayMetrics;

    /**
     * Compass width in pixel per degree
     */
    private float scale;

    /**
     * Compass bitmap
     */
    private Bitmap eastBitmap, westBitmap, northBitmap;

    /**
     * Paint objects
     */
    private static final Paint bitmapPaint = new Paint();
    /**
     * Both paints are static and therefore shared by all instances; each construction resets their
     * settings, so the text size follows the east bitmap loaded last.
     */
    private static final Paint linePaint = new Paint();

    /**
     * Current heading value
     */
    private float heading;

    /**
     * Magnetic declination
     */
    private float declination;

    /**
     * Global shared preferences
     */
    private SharedPreferences preferences;

    /**
     * Heading mode
     */
    private HeadingMode headingMode;

    /**
     * True north vs. magnetic north
     */
    public enum HeadingMode {
        TRUE, MAGNETIC;
    }

    public CompassScaleView(Context context) {
        super(context);
        // NaN marks the declination as unknown until setOrientation supplies one.
        declination = Float.NaN;
        heading = 0f;
        displayMetrics = getResources().getDisplayMetrics();
        // Only a default; loadResources replaces it with the stored preference.
        headingMode = HeadingMode.MAGNETIC;
        loadResources(context);
    }

    public CompassScaleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        declination = Float.NaN;
        heading = 0f;
        displayMetrics = getResources().getDisplayMetrics();
        headingMode = HeadingMode.MAGNETIC;
        loadResources(context);
    }

    public CompassScaleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        declination = Float.NaN;
        heading = 0f;
        displayMetrics = getResources().getDisplayMetrics();
        headingMode = HeadingMode.MAGNETIC;
        loadResources(context);
    }

    /**
     * Set heading
     *
     * @param heading     New heading value
     * @param declination New declination value
     */
    public void setOrientation(float heading, float declination) {
        this.heading = heading;
        this.declination = declination;
        // Requests a redraw; onDraw reads both values in degrees, multiplied by scale to get
        // pixels.
        invalidate();
    }

    private void loadResources(Context context) {
        // Shared preferences
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Bitmaps are taken to be drawn for 300 dpi and scaled to the screen while decoding: a 600
        // px wide bitmap becomes 960 px on a 480 dpi screen.
        opts.inDensity = 300;
        opts.inTargetDensity = displayMetrics.densityDpi;
        opts.inScaled = true;
        TypedValue outValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // With resolveRefs false the attribute's reference is not followed, so outValue.data holds
        // the drawable's resource id that decodeResource expects.
        theme.resolveAttribute(R.attr.compass_scale_east_drawable, outValue, false);
        eastBitmap = BitmapFactory.decodeResource(getResources(), outValue.data, opts);
        theme.resolveAttribute(R.attr.compass_scale_west_drawable, outValue, false);
        westBitmap = BitmapFactory.decodeResource(getResources(), outValue.data, opts);
        northBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.tn, opts);
        // The east bitmap spans 180 degrees: 960 px wide gives about 5.33 px per degree.
        scale = (float) eastBitmap.getWidth() / 180;

        // Paint settings
        linePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Integer division: a bitmap 101 px high gives a text size of 50.
        linePaint.setTextSize(eastBitmap.getHeight() / 2);
        linePaint.setTextAlign(Paint.Align.RIGHT);
        linePaint.setTypeface(Typeface.DEFAULT_BOLD);
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setFilterBitmap(true);

        // Fetch heading mode
        headingMode = HeadingMode.valueOf(preferences.getString("HeadingMode", HeadingMode.MAGNETIC.name()));
    }

    /**
     * Return current heading mode
     *
     * @return True vs. magnetic north
     */
    public HeadingMode getHeadingMode() {
        return headingMode;
    }

    /**
     * Set new heading mode
     *
     * @param headingMode New heading mode
     */
    public void setHeadingMode(HeadingMode headingMode) {
        this.headingMode = headingMode;

        // Persist heading mode
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("HeadingMode", headingMode.name());
        // commit writes synchronously, so a view built next reads the new mode in loadResources.
        editor.commit();

        // Trigger rendering
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Desired height is the compass bitmap height plus padding
        int desiredHeight = eastBitmap.getHeight() + getPaddingTop() + getPaddingBottom();

        int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

        // Measure Height
        int height;
        // Under AT_MOST the desired height is capped: a desired 120 px with a 100 px limit gives
        // 100 px.
        if (heightSpecMode == MeasureSpec.EXACTLY) {
            // Must be this size
            height = heightSpecSize;
        } else if (heightSpecMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            height = Math.min(desiredHeight, heightSpecSize);
        } else {
            // Be whatever you want
            height = desiredHeight;
        }

        // Measure Width
        int width;
        // Both branches take the offered size, so the view always spans the width its parent
        // passes.
        if (widthSpecMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSpecSize;
        } else {
            // Be whatever you want
            width = widthSpecSize;
        }

        // MUST CALL THIS
        setMeasuredDimension(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The tape is drawn in translated coordinates; restore puts the markers and label back
        // into view coordinates.
        canvas.save();
        // DENSITY_NONE stops drawBitmap from rescaling again, since the bitmaps were already
        // scaled while decoding.
        canvas.setDensity(Bitmap.DENSITY_NONE);

        // Translate for background paint
        if (headingMode == HeadingMode.MAGNETIC || Float.isNaN(declination)) {
            // The tape moves left by the heading in pixels: heading 90 at scale 5 shifts it 450
            // px. In TRUE mode with a known declination, heading 90 and declination 3 shift it by
            // 93 degrees instead.
            canvas.translate(-scale * heading, 0);
        } else {
            canvas.translate(-scale * (heading + declination), 0);
        }

        // Display background
        if (!Float.isNaN(declination)) {
            // In MAGNETIC mode the north bitmap sits one declination to the left of tape zero; in
            // TRUE mode it sits exactly at tape zero.
            if (headingMode == HeadingMode.MAGNETIC) {
                canvas.drawBitmap(northBitmap, getWidth() / 2 - northBitmap.getWidth() / 2 - scale * declination, 0, CompassScaleView.bitmapPaint);
            } else {
                canvas.drawBitmap(northBitmap, getWidth() / 2 - northBitmap.getWidth() / 2, 0, CompassScaleView.bitmapPaint);
            }
        }
        int eastWidth = eastBitmap.getWidth();
        // Four bitmaps, alternating east and west, run from two widths left of center to two
        // widths right, covering 720 degrees, so the center stays covered for any shifted heading
        // from -360 to 360.
        canvas.drawBitmap(eastBitmap, getWidth() / 2 - eastWidth * 2, 0, CompassScaleView.bitmapPaint);
        canvas.drawBitmap(westBitmap, getWidth() / 2 - eastWidth, 0, CompassScaleView.bitmapPaint);
        canvas.drawBitmap(eastBitmap, getWidth() / 2, 0, CompassScaleView.bitmapPaint);
        canvas.drawBitmap(westBitmap, getWidth() / 2 + eastWidth, 0, CompassScaleView.bitmapPaint);
        canvas.restore();

        // Marker
        linePaint.setStrokeWidth(2 * displayMetrics.density);

        // Declination
        float position;
        // MAGNETIC mode, or an unknown declination, gives a red center marker and, if the
        // declination is known, a green line offset by it. TRUE mode swaps the colors and draws
        // the red line on the opposite side.
        if (headingMode == HeadingMode.MAGNETIC || Float.isNaN(declination)) {
            if (!Float.isNaN(declination)) {
                position = getWidth() / 2 + scale * declination;
                linePaint.setColor(0xFF00C000);
                canvas.drawLine(position, 0, position, getHeight() - 10, linePaint);
            }
            position = getWidth() / 2;
            linePaint.setColor(0xFFC00000);
        } else {
            position = getWidth() / 2 - scale * declination;
            linePaint.setColor(0xFFC00000);
            canvas.drawLine(position, 0, position, getHeight() - 10, linePaint);
            position = getWidth() / 2;
            linePaint.setColor(0xFF00C000);
        }
        // A vertical line ends 6 dp above the bottom, and the next three lines form a triangle.
        // Its tip is at that end and its base, 10 dp wide, lies 1 dp above the bottom edge.
        canvas.drawLine(position, 0, position, getHeight() - 6 * displayMetrics.density, linePaint);
        canvas.drawLine(position - 5 * displayMetrics.density, getHeight() - 1 * displayMetrics.density,
                position, getHeight() - 6 * displayMetrics.density, linePaint);
        canvas.drawLine(position + 5 * displayMetrics.density, getHeight() - 1 * displayMetrics.density,
                position, getHeight() - 6 * displayMetrics.density, linePaint);
        canvas.drawLine(position + 5 * displayMetrics.density, getHeight() - 1 * displayMetrics.density,
                position - 5 * displayMetrics.density, getHeight() - 1 * displayMetrics.density, linePaint);

        // Show heading mode
        int color;
        String text;
        if (headingMode == HeadingMode.MAGNETIC) {
            color = 0xFFFF0000;
            text = "M";
        } else {
            color = 0xFF00FF00;
            text = "T";
        }
        // The letter is drawn twice, first black with a stroke one dp wide, then in the mode color
        // with no stroke, giving a black outline. It is right-aligned 2 dp from the edge with its
        // baseline one text size down.
        linePaint.setColor(0xFF000000);
        linePaint.setStrokeWidth(displayMetrics.density);
        canvas.drawText(text, getWidth() - 2 * displayMetrics.density, linePaint.getTextSize(), linePaint);
        linePaint.setColor(color);
        linePaint.setStrokeWidth(0);
        canvas.drawText(text, getWidth() - 2 * displayMetrics.density, linePaint.getTextSize(), linePaint);
    }

}
