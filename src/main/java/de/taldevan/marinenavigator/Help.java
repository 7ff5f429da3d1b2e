/*
 * Shows a fixed help text built entirely in code, with no layout resource. The text is a constant,
 * the padding is scaled to the screen density, and the text view sits inside a scroll view so that
 * text taller than the screen can be scrolled.
 */
package de.taldevan.marinenavigator;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Shows a short help text. Started from the main menu, the chart list and the chart set chooser.
 */
public class Help extends Activity {

	/**
	 * Paragraphs are separated by the blank lines that the double newlines make. The text is a
	 * single hard-coded string, so a change here shows in every locale.
	 */
	private static final String HELP_TEXT = "Marine Navigator\n\n"
			+ "Importing charts\n"
			+ "Copy BSB/KAP chart files (*.KAP) or ZIP archives with charts (*.ZIP) into the folder "
			+ "bsb_root on the device storage, or into its sub folders. Charts in the Download folder "
			+ "are found as well. Then choose MENU->Import chart and tap the chart or archive to "
			+ "import it. The bsb_root folder can be changed on the import screen.\n\n"
			+ "Chart list\n"
			+ "Tap the earth button to open the list of charts and tap a chart to show it. A long "
			+ "press on a chart deletes it or moves it to another chart set. Long press the earth "
			+ "button to switch the automatic chart selection on or off.\n\n"
			+ "Chart sets\n"
			+ "Charts are kept in chart sets. Tap the icon at the top of the chart list to create, "
			+ "delete or select a chart set. Charts from the old MNX_ROOT folder are moved into chart "
			+ "sets with \"Migrate charts\" in the menu of the chart list.\n\n"
			+ "Chart display\n"
			+ "The zoom buttons change the scale; a long press changes to the next chart. The compass "
			+ "button changes the orientation of the chart. The scroll mode button follows the ship, "
			+ "follows the marker or leaves the chart where you moved it.";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme is applied before super.onCreate, as in the other activities.
		ActivityHelper.applyTheme(this);
		super.onCreate(savedInstanceState);

		// Converts 16 density-independent pixels to device pixels, truncated. A density of 1.5
		// gives 24 px, and a density of 2.75 gives 44 px.
		int padding = (int) (16 * getResources().getDisplayMetrics().density);
		TextView text = new TextView(this);
		text.setPadding(padding, padding, padding, padding);
		text.setText(HELP_TEXT);
		// The text view is the scroll view's only child, since a ScrollView accepts no more than
		// one.
		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(text);
		setContentView(scrollView);
	}
}
