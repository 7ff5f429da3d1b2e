/*
 * Keeps the preference summary equal to the stored text. The summary is set once the initial value
 * is restored or defaulted, and again only when the edit dialog closes with a positive result, so
 * a cancelled edit leaves it unchanged.
 */
package de.taldevan.marinenavigator;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EnhancedEditTextPreference extends EditTextPreference
{
	public EnhancedEditTextPreference(Context context)
	{
		super(context);
	}
	
	public EnhancedEditTextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue)
	{
		super.onSetInitialValue(restorePersistedValue, defaultValue);
		
		setSummary(getText());
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);
		
		if (positiveResult)
		{
			setSummary(getText());
		}
	}
}
