/*
 * Shows the display entry of the chosen list value as the preference summary. It is set after the
 * initial value is applied and refreshed only when the dialog closes with a positive result, so
 * cancelling leaves the summary as it was.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class EnhancedListPreference extends ListPreference
{
	public EnhancedListPreference(Context context)
	{
		super(context);
	}
	
	public EnhancedListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		super.onSetInitialValue(restorePersistedValue, defaultValue);
		
		setSummary(getEntry());
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		if (positiveResult)
		{
			setSummary(getEntry());
		}
	}
}
