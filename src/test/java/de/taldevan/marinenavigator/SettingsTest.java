/*
 * Drives the settings screen through Robolectric the way a user reaches it: the main menu starts
 * Preferences for a result, and the test builds that activity from the recorded intent. The
 * helpers tap an entry by key, pick an item in a list dialog or type into an edit dialog, and
 * back() hands a cancelled result to the main screen. Each test then checks where a setting lands:
 * the main window, GpsLogger's mode, the AIS switch, the theme of later screens, or the state at
 * launch. Other test classes reuse openSettings, click, help and centrePixel, so their looper
 * idling is part of what those tests rely on.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import de.taldevan.marinenavigator.ais.AisService;
import de.taldevan.marinenavigator2.R;

/**
 * The settings screen as the main menu opens it, the theme, help and the start-up preferences.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/** Opens the settings from the main menu as Android starts the intent the app sends. */
	static Preferences openSettings(MarineNavigator activity) {
		// The settings item starts Preferences for a result instead of showing anything itself, so
		// the started intent is read from the shadow and run here.
		TrackLoggingTest.select(activity, R.id.settings);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		// 10 is the request code the main screen gives the settings; any other code means the menu
		// item started a different screen.
		assertEquals(10, started.requestCode);
		// setup() takes the activity through create, start, resume and visible, so its preference
		// list exists before App.idle() is called.
		Preferences settings = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
		App.idle();
		return settings;
	}

	/** A tap on the settings entry with this key (services the screen starts stay queued). */
	static Preference click(Preferences settings, String key) {
		ListView list = settings.getListView();
		// Adapter positions also count category rows and hidden entries are absent, so the entry
		// is found by key instead of by a fixed index.
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A null view is enough here: the tap goes to the preference at position i through
				// the list's item-click path, as a finger would.
				list.performItemClick(null, i, i);
				// Only the main looper is idled, so the services a tap starts stay queued and
				// tests can read them one by one with getNextStartedService.
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference) item;
			}
		}
		// Also fires for a key that exists but is not on screen, such as max_time while
		// logging_mode is at index 0.
		throw new AssertionError("no setting " + key);
	}

	/**
	 * index counts the rows of the list dialog the tap opens; for example, screen_orientation at 2
	 * gives the summary "Portrait" in the first test.
	 */
	static Preference choose(Preferences settings, String key, int index) {
		Preference preference = click(settings, key);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	/**
	 * The text is set before OK is pressed, so the change listener sees it as a confirmed value;
	 * the cast fails for a key that is not an EditTextPreference.
	 */
	static Preference type(Preferences settings, String key, String text) {
		EditTextPreference preference = (EditTextPreference) click(settings, key);
		preference.getEditText().setText(text);
		((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return preference;
	}

	/**
	 * Robolectric does not deliver a finished activity's result to the one that started it, so a
	 * RESULT_CANCELED without data is handed over by hand.
	 */
	static void back(MarineNavigator activity, Activity settings) {
		settings.finish();
		// The intent names Preferences so that Robolectric can match it to the pending request the
		// main screen made with code 10.
		shadowOf(activity).receiveResult(new Intent(activity, Preferences.class), Activity.RESULT_CANCELED, null);
		App.idle();
	}

	@Test
	public void settingsTakeEffectInTheMainScreen() throws Exception {
		MarineNavigator activity = App.launch().get();
		Preferences settings = openSettings(activity);

		// The checkbox starts unticked, so this tap turns it on and the flag must already be on
		// the main window while the settings are still in front.
		click(settings, "keep_screen_on");
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertEquals("Portrait", choose(settings, "screen_orientation", 2).getSummary());
		// 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, the value the "Portrait" entry maps to.
		assertEquals(1, activity.getRequestedOrientation());
		assertEquals("Imperial (mph, mi)", choose(settings, "unit_systems", 2).getSummary());

		// the logging category holds the mode and the limits of the chosen mode only
		PreferenceCategory logging = (PreferenceCategory) settings.findPreference("logging");
		// At first only logging_mode is in the category; choosing mode 1 adds its two limits,
		// max_time and max_distance, at positions 1 and 2.
		assertEquals(1, logging.getPreferenceCount());
		choose(settings, "logging_mode", 1);
		assertEquals(3, logging.getPreferenceCount());
		assertEquals("max_time", logging.getPreference(1).getKey());
		assertEquals("max_distance", logging.getPreference(2).getKey());
		assertEquals("45", type(settings, "max_time", "45").getSummary());
		// The typed limit is stored as a string in the default shared preferences, not as a
		// number.
		assertEquals("45", PreferenceManager.getDefaultSharedPreferences(activity).getString("max_time", null));
		choose(settings, "logging_mode", 2);
		assertEquals("max_turn", logging.getPreference(1).getKey());
		assertEquals("max_xte", logging.getPreference(2).getKey());
		// loggingMode is private to GpsLogger, so reflection reads it to prove that mode 2 reached
		// the running service as "max_xte_turn".
		java.lang.reflect.Field mode = GpsLogger.class.getDeclaredField("loggingMode");
		mode.setAccessible(true);
		assertEquals("max_xte_turn", mode.get(App.service(GpsLogger.class)));

		click(settings, "compass_visibility");
		// Still visible while the settings are open: the new compass setting only takes effect
		// once back() delivers the result.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.compass_scale).getVisibility());
		back(activity, settings);
		assertEquals(View.GONE, activity.findViewById(R.id.compass_scale).getVisibility());
		App.giveFix(DashboardTest.LAT, DashboardTest.LON, 0f, 5f);
		// Read as 5 m/s, the fix's speed gives 5 × 2.2369 = 11.18 mph, shown to one place as 11.2
		// under the imperial units chosen above.
		assertEquals("11.2", DashboardTest.text(activity.findViewById(R.id.dashboard), R.id.sogValue));
		assertEquals("mph", DashboardTest.text(activity.findViewById(R.id.dashboard), R.id.sogUnit));
	}

	@Test
	public void aisServerAddressIsCheckedBeforeTheReceiverStarts() {
		MarineNavigator activity = App.launch().get();
		Preferences settings = openSettings(activity);
		assertEquals(null, settings.findPreference("ais_tcp_server_address"));
		choose(settings, "ais_internet_protocol", 1);
		assertEquals("192.168.1.100", settings.findPreference("ais_tcp_server_address").getSummary());

		type(settings, "ais_tcp_server_address", "192.168.1.300");
		CheckBoxPreference on = (CheckBoxPreference) click(settings, "ais_on_off");
		// 300 is not a valid octet, so switching AIS on is refused with this toast and the box
		// stays unticked.
		assertEquals("invalid tcp ip address", ShadowToast.getTextOfLatestToast());
		assertFalse(on.isChecked());

		type(settings, "ais_tcp_server_address", "::1");
		// Drains every service started so far, so that the next one read after the tap can only be
		// the one the switch started.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			;
		click(settings, "ais_on_off");
		// The IPv6 loopback literal "::1" passes the check, so this time the switch turns on and
		// starts AisService.
		assertTrue(on.isChecked());
		assertEquals(AisService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void aisSwitchWorksWhileTheMainScreenBehindIsDestroyed() {
		ActivityController<MarineNavigator> controller = App.launch();
		Preferences settings = openSettings(controller.get());
		// Only the main screen goes away here; the Preferences instance built from its intent
		// keeps running.
		controller.pause().stop().destroy();   // Android may destroy the screen behind the settings
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null)
			;
		CheckBoxPreference on = (CheckBoxPreference) click(settings, "ais_on_off");
		assertTrue(on.isChecked());
		assertEquals(AisService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		type(settings, "ais_udp_port", "10112");
		// A new UDP port while AIS is on unticks the switch again.
		assertFalse(on.isChecked());
	}

	/** Help from the activity's options menu: the intent it sends, started as Android would. */
	static Help help(Activity activity) {
		// A PopupMenu gives a real Menu without showing anything; this works for any activity
		// whose options menu has show_help.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.show_help));
		// Help is started with a plain startActivity, not for a result, so it is read with
		// getNextStartedActivity.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Help.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Help.class, intent).setup().get();
	}

	@Test
	public void helpOpensFromMainScreenChartListAndChartSetChooser() {
		MarineNavigator activity = App.launch().get();
		Help help = help(activity);
		// The help text is the first child of the content layout's first child, and its opening
		// section must mention importing charts.
		View text = ((android.view.ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(((android.widget.TextView) ((android.view.ViewGroup) text).getChildAt(0)).getText().toString()
				.contains("Importing charts"));

		activity.findViewById(R.id.earth).performClick();
		// A tap on the earth view starts ChartList for a result; the test runs that intent itself,
		// as it does for settings.
		Intent list = shadowOf(activity).getNextStartedActivityForResult().intent;
		ChartList chartList = Robolectric.buildActivity(ChartList.class, list).setup().get();
		App.idle();
		help(chartList);

		// An ACTION_UP at (10, 10) on the chart list starts the chart-set chooser for a result,
		// and its help is checked the same way.
		chartList.onTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 10, 10, 0));
		Intent chooser = shadowOf(chartList).getNextStartedActivityForResult().intent;
		ChartSetChooser chartSets = Robolectric.buildActivity(ChartSetChooser.class, chooser).setup().get();
		App.idle();
		help(chartSets);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void nightModeGivesTheDarkThemeAndTheChartsNightColours() throws Exception {
		ActivityController<MarineNavigator> controller = App.launch();
		assertEquals(R.style.LightTheme, controller.get().getThemeResId());
		// day_mode index 1 is the night setting; the idle after the choice lets the main screen
		// take the dark theme before controller.get() is read again.
		choose(openSettings(controller.get()), "day_mode", 1);
		App.idle();
		MarineNavigator activity = controller.get();
		assertEquals(R.style.DarkTheme, activity.getThemeResId());
		assertEquals(R.style.DarkTheme, openSettings(activity).getThemeResId());
		assertEquals(R.style.DarkTheme, help(activity).getThemeResId());

		// night colours go to every chart but the world chart: the same tiles under another name
		ChartView view = MarineNavigator.getChartView();
		// Taken while the world chart is shown, as the day-versus-night baseline for the same
		// tiles.
		int worldColour = centrePixel(view);
		Chart harbour = Chart.loadFromName("world.kap");
		harbour.name = "harbour";
		// The chart is drawn at the current centre and zoom, so only its name differs from the
		// world chart and the sampled pixel must change.
		view.applyChart(harbour, view.getmidScreenPosition(), view.getZoom());
		App.idle();
		assertNotEquals(worldColour, centrePixel(view));
		App.drawToPng(activity.findViewById(R.id.screen), "night-screen.png");
	}

	/**
	 * The pixel is taken at a third of the width and height, not the middle; for a 480 × 800 view
	 * that is (160, 266) by integer division.
	 */
	static int centrePixel(View view) {
		return App.draw(view).getPixel(view.getWidth() / 3, view.getHeight() / 3);
	}

	@Test
	public void keepScreenOnAndOrientationApplyAtStart() {
		// The preferences are written before launch, so this test checks that they are applied at
		// start and not only when changed.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("keep_screen_on", true).putString("screen_orientation", "0").commit();
		MarineNavigator activity = App.launch().get();
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// "0" maps to requested orientation 0, which is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE.
		assertEquals(0, activity.getRequestedOrientation());
	}
}
