/*
 * Builds, once per process until reset, a catalogue of map symbols keyed by display name, each
 * holding a bitmap, a declared width and height, and a visibility flag. getInstance creates it on
 * first use. The constructor reads the symbol size and the per-symbol visibility from the default
 * shared preferences, loads every drawable into a Symbol, and keeps them in insertion order.
 * getSymbol maps "MOB" to a separate symbol and any other unmatched name to "Cross Hairs". reset
 * drops the instance, so the next getInstance rebuilds it and reads the preferences again.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import de.taldevan.marinenavigator2.R;

import java.util.LinkedHashMap;
import java.util.Set;

public class SymbolCatalog {
    /**
     * Created lazily by getInstance and cleared by reset. The constructor is private, so callers
     * can only reach a catalogue through getInstance.
     */
    private static SymbolCatalog instance = null;
    /**
     * Parsed from the "symbol_size" preference. Symbol's constructor reads it only when it has to
     * rasterize a drawable that is not a BitmapDrawable, so a later change here does not resize
     * symbols that are already built.
     */
    private float symbolSize;
    /**
     * A LinkedHashMap keeps the order of the puts in the constructor, so getSymbolNames iterates
     * in that order rather than in hash order.
     */
    private LinkedHashMap<String, Symbol> symbolsByName;
    /**
     * Kept outside symbolsByName, so hasSymbol reports "MOB" as absent and getSymbolNames never
     * lists it. getSymbol still returns it for that exact key.
     */
    private Symbol mobSymbol;

    /**
     * Pairs one drawable, rendered as a bitmap, with the width and height the catalogue passed in
     * and a mutable visibility flag that the catalogue constructor sets from the preferences.
     */
    public class Symbol {
        private Bitmap bitmap;
        /**
         * Defaults to shown. The constructor's preference loop overwrites it for every symbol in
         * symbolsByName.
         */
        private boolean visible = true;
        private float width = 0, height = 0;

        /**
         * Inner (non-static) class, because the rasterizing branch reads the enclosing catalog's
         * symbolSize. Symbols can therefore only be created after that field is set. width and
         * height are kept as given. They do not depend on the bitmap or on symbolSize.
         */
        public Symbol(Context context, int resId, float width, float height) {
            Drawable drawable = android.support.v7.widget.AppCompatDrawableManager.get().getDrawable(context, resId);
            // The bitmap of a BitmapDrawable is reused as it is, with no scaling by symbolSize.
            // Every other drawable type is painted into a new bitmap sized from its intrinsic
            // size.
            if (drawable instanceof BitmapDrawable)
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            else {
                final float scale = context.getResources().getDisplayMetrics().density;
                // Example: an intrinsic width of 72 px on a density-3 screen is 24 dp, so with the
                // default symbolSize of 120 the bitmap is 24 * 120 / 40 = 72 px wide, and with 40
                // it is 24 px. The int casts truncate toward zero. Bitmap.createBitmap throws
                // IllegalArgumentException when either size comes out zero or negative, for
                // instance when symbolSize is 0 or the drawable reports no intrinsic size (-1).
                bitmap = Bitmap.createBitmap((int) (drawable.getIntrinsicWidth() / scale * symbolSize / 40.f), (int) (drawable.getIntrinsicHeight() / scale * symbolSize / 40.f), Bitmap.Config.ARGB_8888); // intrinsic size in dp, scaled by symbolSize / 40
                Canvas bmpCanvas = new Canvas(bitmap);
                // The bounds are set to the bitmap's own size so the drawable fills exactly the
                // scaled area. A drawable's bounds start out empty, and without this call nothing
                // would be drawn.
                drawable.setBounds(0, 0, bmpCanvas.getWidth(), bmpCanvas.getHeight());
                drawable.draw(bmpCanvas);
            }
            // Stored as passed, independent of the bitmap's pixel size. getWidth and getHeight
            // therefore return these catalogue values, never the bitmap's dimensions.
            this.width = width;
            this.height = height;
        }

        /**
         * Returns the stored Bitmap itself, not a copy, so any change a caller makes to it shows
         * in every later draw of this symbol.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * One of the catalogue's per-symbol values from the constructor call. For example,
         * "Mooring" returns 11 here and 21 from getHeight.
         */
        public float getWidth() {
            return width;
        }

        public float getHeight() {
            return height;
        }

        /**
         * Changes only this in-memory flag. The "wptt-" preference that the catalogue constructor
         * reads is not written here, so the value is lost when reset leads to a rebuild.
         */
        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }

    private SymbolCatalog() {
        // The same preferences object serves both the size and the visibility loop further down.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MarineNavigator.getAppContext());
        // The preference is stored as a string, hence the parse. A missing value gives 120. A
        // non-numeric string makes Float.parseFloat throw NumberFormatException, which aborts
        // construction and leaves instance null.
        symbolSize = Float.parseFloat(prefs.getString("symbol_size", "120"));
        symbolsByName = new LinkedHashMap<String, Symbol>();
        // Each Symbol uses this context to load its drawable and to read the display density.
        Context context = MarineNavigator.getAppContext();
        // Each put builds the bitmap right away and fixes the iteration order. A repeated name
        // would replace the earlier symbol but keep its original position. The two numbers are the
        // width and height handed to Symbol.
        symbolsByName.put("Airport", new Symbol(context, R.drawable.ic_wpt_airport, 12, 12));
        symbolsByName.put("Anchorage Area", new Symbol(context, R.drawable.ic_wpt_anchorage_area, 12, 12));
        symbolsByName.put("City", new Symbol(context, R.drawable.ic_wpt_city, 12, 12));
        symbolsByName.put("Cross Hairs", new Symbol(context, R.drawable.ic_wpt_cross_hairs, 12, 12));
        symbolsByName.put("Dive Spot", new Symbol(context, R.drawable.ic_wpt_dive_spot, 12, 12));
        symbolsByName.put("Fishing Harbour", new Symbol(context, R.drawable.ic_wpt_fishing_harbour, 12, 12));
        symbolsByName.put("Fishing Spot", new Symbol(context, R.drawable.ic_wpt_fishing_spot, 12, 12));
        symbolsByName.put("Harbour", new Symbol(context, R.drawable.ic_wpt_harbour, 12, 12));
        symbolsByName.put("Marina", new Symbol(context, R.drawable.ic_wpt_marina, 12, 12));
        symbolsByName.put("Mooring", new Symbol(context, R.drawable.ic_wpt_mooring, 11, 21));
        symbolsByName.put("Small Marina", new Symbol(context, R.drawable.ic_wpt_small_marina, 12, 12));

        // Sizes follow the shape family in this table. Every "Can Buoy" entry passes 12 by 21, and
        // every "Pillar Buoy" entry passes 12 by 34.
        symbolsByName.put("Barrel Buoy Green", new Symbol(context, R.drawable.ic_nchart_symbol_int_barrelbuoy_green, 13, 21));
        symbolsByName.put("Barrel Buoy Red", new Symbol(context, R.drawable.ic_nchart_symbol_int_barrelbuoy_red, 13, 21));
        symbolsByName.put("Barrel Buoy White", new Symbol(context, R.drawable.ic_nchart_symbol_int_barrelbuoy_white, 13, 21));
        symbolsByName.put("Can Buoy Green", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_green, 12, 21));
        symbolsByName.put("Can Buoy Green Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_conicaltm, 12, 21));
        symbolsByName.put("Can Buoy Green Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_cylindricaltm, 12, 21));
        symbolsByName.put("Can Buoy Green Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_spheretm, 12, 21));
        symbolsByName.put("Can Buoy Green X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_green_xshapetm, 12, 21));
        symbolsByName.put("Can Buoy Red", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_red, 12, 21));
        symbolsByName.put("Can Buoy Red Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_conicaltm, 12, 21));
        symbolsByName.put("Can Buoy Red Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_cylindricaltm, 12, 21));
        symbolsByName.put("Can Buoy Red Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_spheretm, 12, 21));
        symbolsByName.put("Can Buoy Red X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_canbuoy_red_xshapetm, 12, 21));
        symbolsByName.put("Cardinal Mark Pillar East", new Symbol(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_e, 13, 39));
        symbolsByName.put("Cardinal Mark Pillar North", new Symbol(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_n, 13, 39));
        symbolsByName.put("Cardinal Mark Pillar South", new Symbol(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_s, 13, 39));
        symbolsByName.put("Cardinal Mark Pillar West", new Symbol(context, R.drawable.ic_nchart_symbol_int_cardinal_mark_pillar_w, 13, 39));
        symbolsByName.put("Conical Buoy Green", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green, 12, 21));
        symbolsByName.put("Conical Buoy Green Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_conicaltm, 12, 23));
        symbolsByName.put("Conical Buoy Green Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_cylindricaltm, 12, 23));
        symbolsByName.put("Conical Buoy Green Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_spheretm, 12, 23));
        symbolsByName.put("Conical Buoy Green X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_green_xshapetm, 12, 23));
        symbolsByName.put("Conical Buoy Red", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red, 12, 23));
        symbolsByName.put("Conical Buoy Red Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_conicaltm, 12, 23));
        symbolsByName.put("Conical Buoy Red Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_cylindricaltm, 12, 23));
        symbolsByName.put("Conical Buoy Red Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_spheretm, 12, 23));
        symbolsByName.put("Conical Buoy Red X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_conicalbuoy_red_xshapetm, 12, 23));
        symbolsByName.put("Isolated Danger Mark Pillar", new Symbol(context, R.drawable.ic_nchart_symbol_int_isolateddanger_mark_pillar, 12, 39));
        symbolsByName.put("Pillar Buoy Green", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green, 12, 34));
        symbolsByName.put("Pillar Buoy Green Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_conicaltm, 12, 34));
        symbolsByName.put("Pillar Buoy Green Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_cylindricaltm, 12, 34));
        symbolsByName.put("Pillar Buoy Green Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_spheretm, 12, 34));
        symbolsByName.put("Pillar Buoy Green X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_green_xshapetm, 12, 34));
        symbolsByName.put("Pillar Buoy Green-Red-Green", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_grg, 12, 34));
        symbolsByName.put("Pillar Buoy Red", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red, 12, 34));
        symbolsByName.put("Pillar Buoy Red Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_conicaltm, 12, 34));
        symbolsByName.put("Pillar Buoy Red Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_cylindricaltm, 12, 34));
        symbolsByName.put("Pillar Buoy Red Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_spheretm, 12, 34));
        symbolsByName.put("Pillar Buoy Red X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_red_xshapetm, 12, 34));
        symbolsByName.put("Pillar Buoy Red-Green-Red", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_rgr, 12, 34));
        symbolsByName.put("Pillar Buoy White", new Symbol(context, R.drawable.ic_nchart_symbol_int_pillarbuoy_white, 12, 34));
        symbolsByName.put("Rock Uncovers and Covers", new Symbol(context, R.drawable.ic_nchart_symbol_int_rock_covers_uncovers, 12, 13));
        symbolsByName.put("Rock Awash", new Symbol(context, R.drawable.ic_nchart_symbol_int_rock_awash, 12, 13));
        symbolsByName.put("Rock Underwater", new Symbol(context, R.drawable.ic_nchart_symbol_int_rock_underwater, 12, 13));
        symbolsByName.put("Safe Water Mark Pillar", new Symbol(context, R.drawable.ic_nchart_symbol_int_safewater_mark_pillar, 12, 34));
        symbolsByName.put("Spar Green Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_spar_green_conicaltm, 12, 33));
        symbolsByName.put("Spar Green Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_spar_green_cylindricaltm, 12, 33));
        symbolsByName.put("Spar Green Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_spar_green_spheretm, 12, 33));
        symbolsByName.put("Spar Red Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_spar_red_conicaltm, 12, 33));
        symbolsByName.put("Spar Red Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_spar_red_cylindricaltm, 12, 33));
        symbolsByName.put("Spar Red Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_spar_red_spheretm, 12, 33));
        symbolsByName.put("Special Barrel Buoy", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_barrelbuoy, 13, 21));
        symbolsByName.put("Special Can Buoy", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_canbuoy, 12, 21));
        symbolsByName.put("Special Can Buoy X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_canbuoy_xshapetm, 12, 21));
        symbolsByName.put("Special Conical Buoy", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_conicalbuoy, 12, 21));
        symbolsByName.put("Special Conical Buoy X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_conicalbuoy_xshapetm, 12, 23));
        symbolsByName.put("Special Pillar Buoy", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_pillarbuoy, 12, 34));
        symbolsByName.put("Special Pillar Buoy X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_pillarbuoy_xshapetm, 12, 34));
        symbolsByName.put("Special Spar X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_spar_xshapetm, 12, 33));
        symbolsByName.put("Special Sperical Buoy", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_sphericalbuoy, 9, 12));
        symbolsByName.put("Special Sperical Buoy X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_sphericalbuoy_xshapetm, 9, 23));
        symbolsByName.put("Special Tower Beacon", new Symbol(context, R.drawable.ic_nchart_symbol_int_special_towerbeacon, 9, 16));
        symbolsByName.put("Spherical Buoy Green", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green, 9, 12));
        symbolsByName.put("Spherical Buoy Green Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_conicaltm, 9, 23));
        symbolsByName.put("Spherical Buoy Green Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_cylindricaltm, 9, 23));
        symbolsByName.put("Spherical Buoy Green Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_spheretm, 9, 23));
        symbolsByName.put("Spherical Buoy Green X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_green_xshapetm, 9, 23));
        symbolsByName.put("Spherical Buoy Red", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red, 9, 12));
        symbolsByName.put("Spherical Buoy Red Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_conicaltm, 9, 23));
        symbolsByName.put("Spherical Buoy Red Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_cylindricaltm, 9, 23));
        symbolsByName.put("Spherical Buoy Red Spere Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_spheretm, 9, 23));
        symbolsByName.put("Spherical Buoy Red X-Shape Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_red_xshapetm, 9, 23));
        symbolsByName.put("Spherical Buoy White", new Symbol(context, R.drawable.ic_nchart_symbol_int_sphericalbuoy_white, 9, 12));
        symbolsByName.put("Tower Beacon Green Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_towerbeacon_green_conicaltm, 9, 28));
        symbolsByName.put("Tower Beacon Green Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_towerbeacon_green_cylindricaltm, 9, 28));
        symbolsByName.put("Tower Beacon Red Conical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_towerbeacon_red_conicaltm, 9, 28));
        symbolsByName.put("Tower Beacon Red Cylindrical Top Mark", new Symbol(context, R.drawable.ic_nchart_symbol_int_towerbeacon_red_cylindricaltm, 9, 28));

        // per-symbol visibility from the preferences
        for (String key : symbolsByName.keySet())
            symbolsByName.get(key).setVisible(prefs.getBoolean("wptt-" + key, true));

        // Created after the visibility loop and outside the map, so no "wptt-" preference applies
        // to it and it keeps its default of visible.
        mobSymbol = new Symbol(context, R.drawable.mob, 24, 24);
    }

    /**
     * The first call runs the constructor, which loads every drawable and reads the preferences.
     * Later calls return that same object until reset is called.
     */
    public static SymbolCatalog getInstance() {
        if (instance == null) {
            instance = new SymbolCatalog();
        }
        return instance;
    }

    /**
     * The next getInstance builds a fresh catalogue that picks up changed size and visibility
     * preferences. Callers still holding the old instance or its Symbols keep using those objects.
     */
    public static void reset() {
        instance = null;
    }

    // unknown keys fall back to "Cross Hairs"
    public Symbol getSymbol(String key) {
        Symbol symbol;
        // "MOB" is matched case-sensitively and before the map lookup. The null check keeps
        // key.equals from throwing.
        if (key != null && key.equals("MOB"))
        	symbol = mobSymbol;
        else {
        	// LinkedHashMap accepts a null key, so a null name also yields null here and then
        	// falls back to "Cross Hairs".
        	symbol = symbolsByName.get(key);
        	// The fallback ignores visibility, so an unknown name returns the Cross Hairs symbol
        	// even when that symbol is hidden.
        	if (symbol == null)
        		symbol = symbolsByName.get("Cross Hairs");
        }
    	return symbol;
    }
    
    /**
     * Looks only in the named map, so it returns false for "MOB" and for unknown names, even
     * though getSymbol returns a symbol for both.
     */
    public boolean hasSymbol(String key) {
    	return symbolsByName.containsKey(key);
    }
    
    /**
     * Returns the map's live key view in insertion order. Removing a name through this set also
     * removes its symbol from the catalogue.
     */
    public Set<String> getSymbolNames() {
    	return symbolsByName.keySet();
    }
}
