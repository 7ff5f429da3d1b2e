/*
 * Spinner adapter that shows each item with the symbol bitmap looked up in SymbolCatalog by the
 * item's toString. getView builds the closed spinner display from the given layout resource;
 * getDropDownView builds each list row entirely in code. Both methods ignore convertView and build
 * a new icon-plus-text LinearLayout on every call. The context must be an Activity, and every
 * item's text must name a symbol the catalog returns, because the bitmap is read from the result
 * directly.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class IconArrayAdapter<T>
    extends ArrayAdapter<T>
{
  /**
   * The same array handed to ArrayAdapter; rows read items by position from here.
   */
  private T[] items;
  private Context context;
  private int resourceId;

  public IconArrayAdapter(Context context, int textViewResourceId, T[] objects)
  {
    super( context, textViewResourceId, objects );
    this.context = context;
    this.items = objects;
    resourceId = textViewResourceId;
  }


  /**
   * The larger vertical padding of 24 on the icon makes drop-down rows taller than the closed
   * display.
   */
  @Override
  public View getDropDownView( int position, View convertView, ViewGroup parent )
  {
    SymbolCatalog catalog = SymbolCatalog.getInstance();
    TextView textView = new TextView( context );
    textView.setText(items[position].toString());
    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    textView.setGravity(Gravity.CENTER_VERTICAL);

    ImageView imageView = new ImageView(context);
    imageView.setImageBitmap(catalog.getSymbol(items[position].toString()).getBitmap());
    imageView.setPadding(10, 24, 10, 24);

    LinearLayout entrylayout = new LinearLayout(context);
    entrylayout.setOrientation(LinearLayout.HORIZONTAL);

    entrylayout.addView(imageView);
    entrylayout.addView(textView);

    return entrylayout;
  }


  @Override
  public View getView( int position, View convertView, ViewGroup parent )
  {
    LayoutInflater inflater = ((Activity)context).getLayoutInflater();
    // The layout resource's root view must be a TextView, because the inflated view is cast to
    // one.
    TextView textView = (TextView)inflater.inflate(resourceId, parent, false);
    SymbolCatalog catalog = SymbolCatalog.getInstance();
    textView.setText(items[position].toString());
    textView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

    textView.setGravity(Gravity.CENTER_VERTICAL);

    ImageView imageView = new ImageView(context);
    imageView.setImageBitmap(catalog.getSymbol(items[position].toString()).getBitmap());
    // Only right padding is set, which leaves a 10-pixel gap between the icon and the text.
    imageView.setPadding(0, 0, 10, 0);

    LinearLayout entrylayout = new LinearLayout(context);
    entrylayout.setOrientation(LinearLayout.HORIZONTAL);

    entrylayout.addView(imageView);
    entrylayout.addView(textView);

    return entrylayout;
  }
}
