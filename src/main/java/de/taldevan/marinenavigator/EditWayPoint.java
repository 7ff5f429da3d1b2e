/*
 * Lets the user edit a way point's name, texts, symbol and position, then hands the values back to
 * the calling activity as a result. onCreate fills the fields from the intent extras, with the
 * position in decimal degrees. Choosing a coordinate format in the radio group makes
 * onCheckedChanged re-split the position into degree, minute and second fields. Six
 * CoordinateWatcher instances cap each typed number and move focus along a chain of fields once a
 * field is full. The format choice and both hemisphere letters persist in the default shared
 * preferences; handleOk recombines the fields, applies the hemisphere sign and finishes.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import de.taldevan.marinenavigator2.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Serves as the focus listener of all six coordinate fields and as the check listener of the
 * format radio group.
 */
public class EditWayPoint extends Activity implements View.OnFocusChangeListener, RadioGroup.OnCheckedChangeListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		this.setTitle("Edit Way Point");
		
		setContentView(R.layout.edit_waypoint);
		nameField = (EditText)findViewById(R.id.name);
		lonDegrees = (EditText)findViewById(R.id.lon_degrees);
		lonDegrees.addTextChangedListener(lonDegWatcher);
		lonDegrees.setOnFocusChangeListener(this);
		lonMinutes = (EditText)findViewById(R.id.lon_minutes);
		lonMinutes.addTextChangedListener(lonMinWatcher);
		lonMinutes.setOnFocusChangeListener(this);
		lonMinRow = findViewById(R.id.lon_min);
		lonSeconds = (EditText)findViewById(R.id.lon_seconds);
		lonSeconds.addTextChangedListener(lonSecWatcher);
		lonSeconds.setOnFocusChangeListener(this);
		lonSecRow = findViewById(R.id.lon_sec);
		lonHemi = (TextView)findViewById(R.id.lon_hemi);
		latDegrees = (EditText)findViewById(R.id.lat_degrees);
		latDegrees.addTextChangedListener(latDegWatcher);
		latDegrees.setOnFocusChangeListener(this);
		latMinutes = (EditText)findViewById(R.id.lat_minutes);
		latMinutes.addTextChangedListener(latMinWatcher);
		latMinutes.setOnFocusChangeListener(this);
		latMinRow = findViewById(R.id.lat_min);
		latSeconds = (EditText)findViewById(R.id.lat_seconds);
		latSeconds.addTextChangedListener(latSecWatcher);
		latSeconds.setOnFocusChangeListener(this);
		latSecRow = findViewById(R.id.lat_sec);
		latHemi = (TextView)findViewById(R.id.lat_hemi);
		descriptionField = (EditText)findViewById(R.id.description);
		commentField = (EditText)findViewById(R.id.comment);
		labelField = (EditText)findViewById(R.id.label);
		symbolSpinner = (Spinner)findViewById(R.id.symbol);
		
		// The catalog names are copied into one list so the same order drives both the adapter and
		// the selection loop below.
		ArrayList<String> symbolNames = new ArrayList<String>(SymbolCatalog.getInstance().getSymbolNames());
		IconArrayAdapter<Object> adapter = new IconArrayAdapter<Object>(this,
			android.R.layout.simple_spinner_item, symbolNames.toArray());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		symbolSpinner.setAdapter(adapter);
		
		Intent intent = getIntent();		
		String name = intent.getStringExtra("Name");
		if (name != null)
		{
			nameField.setText(name);
		}
		
		String description = intent.getStringExtra("Description");
		if (description != null)
		{
			descriptionField.setText(description);
		}
		
		String comment = intent.getStringExtra("Comment");
		if (comment != null)
		{
			commentField.setText(comment);
		}
		
		String label = intent.getStringExtra("Label");
		if (label != null)
		{
			labelField.setText(label);
		}
		
		String symbol = intent.getStringExtra("Symbol");
		// A missing or unknown symbol falls back to "Cross Hairs"; if that name is not in the list
		// either, the loop finds no match and the selection is not set.
		if (symbol == null || !SymbolCatalog.getInstance().hasSymbol(symbol))
		{
			symbol = "Cross Hairs";
		}
		for (String symbolName : symbolNames)
		{
			if (symbolName.equals(symbol))
			{
				symbolSpinner.setSelection(adapter.getPosition(symbolName));
				break;
			}
		}
		
		// Missing coordinate extras read as 0.0, which the hemisphere choice below treats as
		// having no sign.
		Double longitude = intent.getDoubleExtra("Longitude", 0.0);
		Double latitude = intent.getDoubleExtra("Latitude", 0.0);
		
		// by default use decimal notation
		lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		// The fields always hold absolute values and the sign lives only in the hemisphere letter;
		// with five decimals the zero-pad width has no effect, e.g. 8.25 shows as "8.25000".
		lonDegrees.setText(String.format(Locale.US, "%03.5f", Math.abs(longitude)));
		// Minutes and seconds start at "0" so the degrees + minutes/60 + seconds/3600 sum used
		// later reduces to the decimal degrees.
		lonMinutes.setText("0");
		lonSeconds.setText("0");
		// At exactly zero the sign tells no hemisphere, so the letter last saved by toggleValue is
		// reused, defaulting to E.
		if (longitude == 0.0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			lonHemi.setText(pref.getString("wpt_coordinate_lon_hemi", "E"));
		}
		else
		{
			lonHemi.setText(longitude > 0.0 ? "E" : "W");
		}
		
		latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		latDegrees.setText(String.format(Locale.US, "%02.5f", Math.abs(latitude)));
		latMinutes.setText("0");
		latSeconds.setText("0");
		if (latitude == 0.0)
		{
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			latHemi.setText(pref.getString("wpt_coordinate_lat_hemi", "N"));
		}
		else
		{
			latHemi.setText(latitude > 0.0 ? "N" : "S");
		}
		
		RadioGroup group = (RadioGroup)findViewById(R.id.radioGroup1);
		// The listener is registered before check() so a selection change made there reaches
		// onCheckedChanged and lays the fields out for the stored format.
		group.setOnCheckedChangeListener(this);
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		group.check(pref.getInt("wpt_coordinate_format", R.id.format_ddd));
		
		// set focus to the label text
		labelField.requestFocus();
	}
	
	/**
	 * Caps the value typed into one coordinate field and, once a length limit is set, moves focus
	 * to the next field when the text reaches that length.
	 */
	private class CoordinateWatcher implements TextWatcher
	{
		/**
		 * Inclusive upper bound; only values strictly greater are replaced.
		 */
		private double maxValue;
		/**
		 * Zero until setLengthLimit is called, which onCheckedChanged does for each format it
		 * handles.
		 */
		private int maxLength;
		private View nextField;
		
		public CoordinateWatcher(double max)
		{
			this.maxValue = max;
		}
		
		/**
		 * Called again for every format, since each layout needs other lengths and another
		 * successor, e.g. in DMS the lat degrees stop at 2 digits and continue in lat minutes.
		 */
		public void setLengthLimit(int limit, View next)
		{
			this.maxLength = limit;
			this.nextField = next;
		}
		
		@Override
		public void afterTextChanged(Editable text)
		{
			try
			{
				// Double.parseDouble expects a '.' decimal point; empty or partial input such as
				// "." throws and is left as typed.
				double value = Double.parseDouble(text.toString());
				if (value > maxValue)
				{
					NumberFormat fmt = NumberFormat.getInstance(Locale.US);
					// An over-limit value becomes one below the whole-number limit, e.g. 95 in a
					// latitude field (limit 90.0000001) becomes floor(90.0000001) - 1 = 89, and 61
					// minutes becomes 59. The replace fires this watcher again, but the new value
					// is under the limit, so it stops there.
					text.replace(0, text.length(), fmt.format(Math.floor(maxValue) - 1));
				}
			}
			catch (NumberFormatException e)
			{
			}
			
			// jump to next field if max length is reached
			if (text.length() == maxLength && nextField != null)
			{
				// Focus runs lat degrees, lat minutes, lat seconds, lon degrees and onward to the
				// description, skipping fields hidden in the current format; the test is equality,
				// so longer pasted text does not jump.
				nextField.requestFocus();
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
	
	/**
	 * Selecting all text lets a new entry overwrite the old value; this runs on both gaining and
	 * losing focus, and the cast holds because only EditText fields register this listener here.
	 */
	@Override
	public void onFocusChange(View v, boolean hasFocus)
	{
		EditText text = (EditText)v;
		text.selectAll();
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		// Both coordinates are first rebuilt as absolute decimal degrees from the current fields;
		// because hidden fields hold "0", the same sum works whatever the previous format was. If
		// any of a coordinate's three fields fails to parse, that coordinate becomes 0.
		double longitude = 0, latitude = 0;
		NumberFormat fmt = NumberFormat.getInstance(Locale.US);
		try
		{
			longitude = fmt.parse(lonDegrees.getText().toString()).doubleValue()
				+ fmt.parse(lonMinutes.getText().toString()).doubleValue() / 60.0
				+ fmt.parse(this.lonSeconds.getText().toString()).doubleValue() / 3600.0;
		}
		catch (ParseException e)
		{
		}
		
		try
		{
			latitude = fmt.parse(latDegrees.getText().toString()).doubleValue()
				+ fmt.parse(latMinutes.getText().toString()).doubleValue() / 60.0
				+ fmt.parse(this.latSeconds.getText().toString()).doubleValue() / 3600.0;
		}
		catch (ParseException e)
		{
		}
		
		switch (checkedId)
		{
			// Decimal degrees: lon "123.45678" is 9 characters and lat "12.34567" is 8, the
			// lengths at which focus moves on.
			case R.id.format_ddd:
			{
				lonDegWatcher.setLengthLimit(9, descriptionField);
				latDegWatcher.setLengthLimit(8, lonDegrees);
				LinearLayout.LayoutParams degreesParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 40);
				lonDegrees.setLayoutParams(degreesParams);
				lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				lonDegrees.setText(String.format(Locale.US, "%03.5f", longitude));
				// Hidden fields are reset to "0" so later sums ignore them.
				lonMinutes.setVisibility(View.GONE);
				lonMinutes.setText("0");
				this.lonMinRow.setVisibility(View.GONE);
				this.lonSeconds.setVisibility(View.GONE);
				this.lonSeconds.setText("0");
				this.lonSecRow.setVisibility(View.GONE);
				
				latDegrees.setLayoutParams(degreesParams);
				latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				latDegrees.setText(String.format(Locale.US, "%02.5f", latitude));
				this.latMinutes.setVisibility(View.GONE);
				this.latMinutes.setText("0");
				this.latMinRow.setVisibility(View.GONE);
				this.latSeconds.setVisibility(View.GONE);
				this.latSeconds.setText("0");
				this.latSecRow.setVisibility(View.GONE);
				break;
			}
			case R.id.format_dmm:
			{
				this.lonDegWatcher.setLengthLimit(3, lonMinutes);
				this.latDegWatcher.setLengthLimit(2, this.latMinutes);
				// Decimal minutes such as "12.345" are 6 characters long.
				this.lonMinWatcher.setLengthLimit(6, descriptionField);
				this.latMinWatcher.setLengthLimit(6, lonDegrees);
				LinearLayout.LayoutParams degreesParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 40);
				LinearLayout.LayoutParams minutesParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 60);
				lonDegrees.setLayoutParams(degreesParams);
				lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
				// E.g. longitude 12.5 gives floor 12, shown as "012", and minutes (12.5 - 12) * 60
				// = 30, shown as "30.000"; degrees become integer-only while minutes keep
				// decimals.
				Double intPart = Math.floor(longitude);
				lonDegrees.setText(String.format(Locale.US, "%03.0f", intPart));
				lonMinutes.setLayoutParams(minutesParams);
				lonMinutes.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				lonMinutes.setVisibility(View.VISIBLE);
				lonMinutes.setText(String.format(Locale.US, "%02.3f", (longitude - intPart) * 60));
				this.lonMinRow.setVisibility(View.VISIBLE);
				this.lonSeconds.setVisibility(View.GONE);
				this.lonSeconds.setText("0");
				lonSecRow.setVisibility(View.GONE);
				
				intPart = Math.floor(latitude);
				latDegrees.setLayoutParams(degreesParams);
				latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
				latDegrees.setText(String.format(Locale.US, "%02.0f", intPart));
				this.latMinutes.setLayoutParams(minutesParams);
				this.latMinutes.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				this.latMinutes.setVisibility(View.VISIBLE);
				this.latMinutes.setText(String.format(Locale.US, "%02.3f", (latitude - intPart) * 60));
				this.latMinRow.setVisibility(View.VISIBLE);
				this.latSeconds.setVisibility(View.GONE);
				this.latSeconds.setText("0");
				this.latSecRow.setVisibility(View.GONE);
				break;
			}
			case R.id.format_dms:
			{
				this.lonDegWatcher.setLengthLimit(3, lonMinutes);
				this.latDegWatcher.setLengthLimit(2, this.latMinutes);
				this.lonMinWatcher.setLengthLimit(2, this.lonSeconds);
				this.latMinWatcher.setLengthLimit(2, this.latSeconds);
				this.lonSecWatcher.setLengthLimit(2, descriptionField);
				this.latSecWatcher.setLengthLimit(2, this.lonDegrees);
				LinearLayout.LayoutParams degreesParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 60);
				LinearLayout.LayoutParams minutesParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 50);
				LinearLayout.LayoutParams secondsParams = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 50);
				
				lonDegrees.setLayoutParams(degreesParams);
				lonDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
				Double intPart = Math.floor(longitude);
				lonDegrees.setText(String.format(Locale.US, "%03.0f", intPart));
				lonMinutes.setLayoutParams(minutesParams);
				lonMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
				// E.g. 12.5125 gives degrees 12, minutes floor(0.5125 * 60) = floor(30.75) = 30
				// and seconds (12.5125 - 12 - 30/60) * 3600 = 45; seconds are rounded by %.0f
				// rather than floored.
				Double minPart = Math.floor((longitude - intPart) * 60);
				lonMinutes.setVisibility(View.VISIBLE);
				lonMinutes.setText(String.format(Locale.US, "%02.0f", minPart));
				lonMinRow.setVisibility(View.VISIBLE);
				lonSeconds.setLayoutParams(secondsParams);
				lonSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
				lonSeconds.setVisibility(View.VISIBLE);
				double sec = (longitude - intPart - minPart / 60.0) * 3600.0;
				lonSeconds.setText(String.format(Locale.US, "%02.0f", sec));
				this.lonSecRow.setVisibility(View.VISIBLE);
				
				latDegrees.setLayoutParams(degreesParams);
				latDegrees.setInputType(InputType.TYPE_CLASS_NUMBER);
				intPart = Math.floor(latitude);
				latDegrees.setText(String.format(Locale.US, "%02.0f", intPart));
				latMinutes.setLayoutParams(minutesParams);
				latMinutes.setInputType(InputType.TYPE_CLASS_NUMBER);
				minPart = Math.floor((latitude - intPart) * 60);
				latMinutes.setVisibility(View.VISIBLE);
				latMinutes.setText(String.format(Locale.US, "%02.0f", minPart));
				latMinRow.setVisibility(View.VISIBLE);
				latSeconds.setLayoutParams(secondsParams);
				latSeconds.setInputType(InputType.TYPE_CLASS_NUMBER);
				latSeconds.setVisibility(View.VISIBLE);
				sec = (latitude - intPart - minPart / 60.0) * 3600.0;
				latSeconds.setText(String.format(Locale.US, "%02.0f", sec));
				latSecRow.setVisibility(View.VISIBLE);
				break;
			}
		}
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = pref.edit();
		// The resource id of the checked button is stored, and onCreate passes it straight back to
		// check() on the next opening.
		editor.putInt("wpt_coordinate_format", checkedId);
		editor.commit();
	}
	
	/**
	 * Always finishes; it returns RESULT_OK with every value only when all six coordinate fields
	 * parse and stay within 90 and 180, otherwise RESULT_CANCELED with no data, which drops the
	 * text fields too.
	 */
	public void handleOk(View view)
	{
		Bundle bundle = new Bundle();
		bundle.putString("Name", nameField.getText().toString());
		bundle.putString("Description", descriptionField.getText().toString());
		bundle.putString("Comment", commentField.getText().toString());
		bundle.putString("Label", labelField.getText().toString());
		
		try
		{
			NumberFormat fmt = NumberFormat.getInstance(Locale.US);
			double longitude = fmt.parse(lonDegrees.getText().toString()).doubleValue()
				+ fmt.parse(lonMinutes.getText().toString()).doubleValue() / 60.0
				+ fmt.parse(lonSeconds.getText().toString()).doubleValue() / 3600.0;
			double latitude = fmt.parse(latDegrees.getText().toString()).doubleValue()
				+ fmt.parse(latMinutes.getText().toString()).doubleValue() / 60.0
				+ fmt.parse(latSeconds.getText().toString()).doubleValue() / 3600.0;
			// The bounds test compares absolute values because the sign is applied only
			// afterwards, e.g. latitude 45 degrees 30 minutes with hemisphere S passes as 45.5 and
			// is returned as -45.5.
			if (latitude <= 90.0 && longitude <= 180.0)
			{
				if (latHemi.getText().toString().contains("S"))
				{
					latitude = -latitude;
				}
				if (lonHemi.getText().toString().contains("W"))
				{
					longitude = -longitude;
				}
				bundle.putDouble("Longitude", longitude);
				bundle.putDouble("Latitude", latitude);
				
				// The Symbol extra is left out when nothing is selected.
				int idx = symbolSpinner.getSelectedItemPosition();
				if (idx != Spinner.INVALID_POSITION)
				{
					String symbol = symbolSpinner.getAdapter().getItem(idx).toString();
					bundle.putString("Symbol", symbol);
				}
				
				Intent intent = new Intent();
				intent.putExtras(bundle);
				setResult(RESULT_OK, intent);
			}
			else
			{
				setResult(RESULT_CANCELED);
			}
		}
		catch (ParseException e)
		{
			setResult(RESULT_CANCELED);
		}
		
		finish();
	}
	
	public void handleCancel(View view)
	{
		setResult(RESULT_CANCELED);
		finish();
	}
	
	/**
	 * Flips the tapped hemisphere letter and saves it, so the next way point opened with a zero
	 * coordinate starts in that hemisphere; handleOk reads the letter to set the sign.
	 */
	public void toggleValue(View view)
	{
		if (view == latHemi)
		{
			if (latHemi.getText().toString().equals("N"))
			{
				latHemi.setText("S");
			}
			else
			{
				latHemi.setText("N");
			}
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("wpt_coordinate_lat_hemi", latHemi.getText().toString());
			editor.commit();
		}
		if (view == lonHemi)
		{
			if (lonHemi.getText().toString().equals("E"))
			{
				lonHemi.setText("W");
			}
			else
			{
				lonHemi.setText("E");
			}
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString("wpt_coordinate_lon_hemi", lonHemi.getText().toString());
			editor.commit();
		}
	}
	
	private EditText nameField, descriptionField, commentField, labelField;
	
	private EditText latDegrees, latMinutes, latSeconds;
	private EditText lonDegrees, lonMinutes, lonSeconds;
	private View latMinRow, latSecRow;
	private View lonMinRow, lonSecRow;
	private TextView latHemi, lonHemi;
	
	/**
	 * The limits sit just above 90 and 180 so that exactly 90 or 180 passes the watcher's value >
	 * maxValue test; for minutes and seconds 60 itself also passes.
	 */
	private CoordinateWatcher latDegWatcher = new CoordinateWatcher(90.0000001);
	private CoordinateWatcher lonDegWatcher = new CoordinateWatcher(180.0000001);
	private CoordinateWatcher latMinWatcher = new CoordinateWatcher(60.0);
	private CoordinateWatcher lonMinWatcher = new CoordinateWatcher(60.0);
	private CoordinateWatcher latSecWatcher = new CoordinateWatcher(60.0);
	private CoordinateWatcher lonSecWatcher = new CoordinateWatcher(60.0);
	
	private Spinner symbolSpinner;
}
