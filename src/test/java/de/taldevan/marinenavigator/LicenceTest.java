/*
 * Drives the real app under Robolectric to check the licence dialogs at start and the chart-set
 * licence flow, with no key available anywhere. The static helpers build fixtures on disk first:
 * hdx composes a header, chartSet writes it with a matching chart description and zipped tiles,
 * and chartList and activate open ChartList and pick the only set in the activation choice. Tests
 * that need chart sets write them before App.launch. The LicenseReader tests skip the activity and
 * parse header strings directly through read.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.vending.licensing.e;

import de.taldevan.licenceserver.RefusingLicenceServer;
import de.taldevan.marinenavigator.license.LicenseChecker;
import de.taldevan.marinenavigator2.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The app's licence check at start, and the chart-set licences with their three ways of
 * activation. No key exists here: every activation ends in the app's refusal message.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicenceTest {

	/**
	 * JUnit makes a fresh folder before each test and deletes it afterwards. Only
	 * tokenFileWithoutKeyIsRefused uses it, to hold a token file outside the app's own storage.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A token of the bound form; without a key in KeyCache it binds nothing. */
	static final String BOUND_TOKEN = "<token><provider>vendor</provider>"
			+ "<keyReference>2b8f0c6e-1d1a-4c0e-9d7a-5f4e3c2b1a09</keyReference>"
			+ "<initialVector>000102030405060708090a0b0c0d0e0f</initialVector>"
			+ "<tokenValue>q83vEjRWeJCrze8SNFZ4kA==</tokenValue></token>";

	/**
	 * Elements come in a fixed order: metadata, description, eula, contact, optional
	 * activationUrl, token. licenseReaderTakesTheElementsInTheirOrderOnly depends on that order. A
	 * null activationUrl drops the element, which makes the activation choice start the e-mail
	 * chooser instead of the unlock-code dialog.
	 */
	static String hdx(String activationUrl, String token) {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<hdx>\n"
				+ "  <metadata><time>12/31/2030</time></metadata>\n"
				+ "  <description>Test chart set</description>\n  <eula>terms</eula>\n"
				+ "  <contact>charts@vendor.example</contact>\n"
				+ (activationUrl == null ? "" : "  <activationUrl>" + activationUrl + "</activationUrl>\n")
				+ "  " + token + "\n</hdx>\n";
	}

	static File write(File file, String text) throws Exception {
		// Parent folders are created first because Files.write does not create them. An existing
		// file is overwritten, and the file is returned so a call can be nested.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Writes headers/&lt;set&gt;.hdx and the encrypted chart &lt;set&gt;1 of that set (480x640 pixels
	 * over 10-11E 54-55N) with tiles of scale 1 that hold an IV and cipher text.
	 */
	static File chartSet(String set, String hdx) throws Exception {
		// Both the chart under charts/Default and the header under headers sit below the app's
		// external files root.
		File files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
		File dir = new File(files, "charts/Default");
		// The csn element names the set, which ties this chart to headers/<set>.hdx;
		// unboundChartSetIsLockedAndItsTilesStayBlank sees it as the chart's headerKey "baltic".
		// The file attribute and the tile folder share the name set + "1".
		write(new File(dir, set + "1.mnx"), "<?xml version=\"1.0\"?><mnx><metadata><time>01/01/2020</time></metadata>"
				+ "<bc file=\"" + set + "1.mnx\"><na>" + set + " 1</na><crc>1</crc><sz><x>480</x><y>640</y></sz>"
				+ "<sc>50000</sc><sk>0</sk><nu>1</nu><os>0</os><hld>true</hld><dlc>false</dlc><plg>"
				+ "<ml><lon>10</lon><lat>55</lat></ml><ml><lon>11</lon><lat>55</lat></ml>"
				+ "<ml><lon>11</lon><lat>54</lat></ml><ml><lon>10</lon><lat>54</lat></ml></plg>"
				+ "<se>1</se><re>1</re><ed></ed><nae>0</nae><nie>0</nie><nd></nd>"
				+ "<xpr>27501.974</xpr><ypr>-21292.637</ypr><lonb>10</lonb><latb>55</latb><xb>4800</xb><yb>-24576.698</yb>"
				+ "<ie>true</ie><csn>" + set + "</csn><pr>MERCATOR</pr><un>METERS</un></bc></mnx>");
		new File(dir, set + "1").mkdirs();
		// The tile folder holds one zip for scale 1, named "1".
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, set + "1/1")))) {
			// Entries are named "x-y" by their pixel offset, so 240x320 tiles cover the 480x640
			// chart in a 2x2 grid.
			for (String tile : new String[] { "0-0", "240-0", "0-320", "240-320" }) {
				zip.putNextEntry(new ZipEntry(tile));
				zip.write("000102030405060708090a0b0c0d0e0f\r\n0123456789abcdef0123456789abcdef".getBytes(StandardCharsets.US_ASCII));
			}
		}
		// The header is written last and its File returned, so a test can compare its bytes
		// afterwards.
		return write(new File(files, "headers/" + set + ".hdx"), hdx);
	}

	/** Opens ChartList as the chart button does, showing all charts. */
	static ChartList chartList(MarineNavigator activity) {
		// Robolectric only records the started intent, so the test builds ChartList from it
		// itself.
		activity.startActivityForResult(new Intent(activity, ChartList.class), 2);
		ChartList list = Robolectric.buildActivity(ChartList.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		((RadioGroup) list.findViewById(R.id.radioGroup)).check(R.id.radio_all_charts);
		// Lets the list refresh after the all-charts choice, before rows are read.
		App.idle();
		return list;
	}

	/** The activation button, then the set in dialog 1. */
	static void activate(ChartList list) {
		list.findViewById(R.id.activation_button).performClick();
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		// Exactly one header exists in these tests, so the choice holds one item; a second header
		// left on disk would fail here.
		assertEquals(1, choice.getListView().getAdapter().getCount());
		// What follows depends on the header: an activationUrl gives the unlock-code dialog
		// fragment, none gives the mail chooser.
		shadowOf(choice).clickOnItem(0);
		App.idle();
	}

	static Object field(Object owner, String name) throws Exception {
		// getDeclaredField searches only the object's own class, so an inherited field throws
		// NoSuchFieldException.
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	@Test
	public void startRefusesAndBuyOpensTheStore() {
		MarineNavigator activity = App.launch().get();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// With no licence available, launching shows the unlicensed dialog at once, and no public
		// key gets set.
		assertEquals(activity.getString(R.string.unlicensed_dialog_message), shadowOf(dialog).getMessage());
		assertNull(LicenseChecker.publicKey);

		// The positive button opens the store page with ACTION_VIEW and finishes the main
		// activity.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=de.taldevan.marinenavigator2", store.getDataString());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void retryChecksAgainAndExitFinishes() throws Exception {
		MarineNavigator activity = App.launch().get();
		AlertDialog unlicensed = (AlertDialog) ShadowDialog.getLatestDialog();
		// The licence library answers "retry" (reason 0) through the app's own callback.
		e callback = (e) field(field(activity, "licenseChecker"), "licenseChecker");
		callback.b(0);
		AlertDialog retry = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.unlicensed_dialog_retry_message), shadowOf(retry).getMessage());

		// Retry checks again; the stand-in refuses, so dialog 8 comes back.
		retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertFalse(retry.isShowing());
		// assertSame shows that the first dialog instance is shown again rather than a new one
		// being built.
		assertSame(unlicensed, ShadowDialog.getLatestDialog());
		assertTrue(unlicensed.isShowing());

		// The negative button finishes without starting any activity, unlike the buy button.
		unlicensed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void unboundChartSetIsLockedAndItsTilesStayBlank() throws Exception {
		// The token is well formed but KeyCache holds no key for it, so the licence is read with a
		// null binding and its charts stay locked.
		chartSet("baltic", hdx(null, BOUND_TOKEN));
		MarineNavigator activity = App.launch().get();
		License license = MarineNavigator.getHeaders().get("baltic");
		assertEquals("Test chart set", license.productName);
		assertNull(license.binding);

		ChartList list = chartList(activity);
		assertEquals(View.VISIBLE, list.findViewById(R.id.activation_button).getVisibility());
		ListView rows = (ListView) list.findViewById(R.id.list);
		int row = 0;
		// The row is found by the chart name "baltic 1", made as set + " 1" in chartSet.
		while (!"baltic 1".equals(((Chart) rows.getItemAtPosition(row)).name))
			row++;
		assertEquals(Chart.ChartState.LOCKED, ((Chart) rows.getItemAtPosition(row)).state);
		// Renders the window into a PNG so the locked row can be looked at.
		App.drawToPng(list.getWindow().getDecorView(), "locked-chart-list.png");

		shadowOf(rows).performItemClick(row);
		// The row click only sets ChartList's result, so the test hands it back to MarineNavigator
		// by hand.
		shadowOf(activity).receiveResult(new Intent(activity, ChartList.class), shadowOf(list).getResultCode(),
				shadowOf(list).getResultIntent());
		App.idle();
		assertEquals("baltic", MarineNavigator.getChartView().getChart().headerKey);
		Field cache = ChartView.class.getDeclaredField("tileCache");
		cache.setAccessible(true);
		// tileCache is static, hence get(null). It stays empty because no tile of the locked chart
		// was loaded.
		assertTrue(((Map<?, ?>) cache.get(null)).isEmpty());
	}

	@Test
	public void onlineActivationIsRefusedByTheLicenceServer() throws Exception {
		RefusingLicenceServer server = new RefusingLicenceServer(0);
		try {
			// The activation URL points at the local refusing server on the port it reports.
			String hdx = hdx("http://127.0.0.1:" + server.port() + "/activate", "<token/>");
			File header = chartSet("north", hdx);
			MarineNavigator activity = App.launch().get();
			ChartList list = chartList(activity);
			activate(list);

			DialogFragment fragment = (DialogFragment) list.getSupportFragmentManager().findFragmentByTag("dialog");
			View view = fragment.getView();
			assertEquals("north", ((TextView) view.findViewById(R.id.chartSetName)).getText().toString());
			((EditText) view.findViewById(R.id.unlockCode)).setText("1234567");
			view.findViewById(R.id.submit).performClick();
			assertEquals("unlock code too short", ShadowToast.getTextOfLatestToast());
			assertTrue(fragment.isAdded());

			((EditText) view.findViewById(R.id.unlockCode)).setText("ABCD 1234");
			view.findViewById(R.id.submit).performClick();
			// Waits up to 20 idle rounds while the latest toast is still the unlock-code one,
			// because the server's answer arrives after the click.
			for (int i = 0; i < 20 && ShadowToast.getTextOfLatestToast().startsWith("unlock"); i++)
				App.idle();
			assertEquals("chart set activation failed\nwrong activation server response (403)",
					ShadowToast.getTextOfLatestToast());
			// The form carries the install id URL-encoded, the set name and the code.
			assertEquals("hw_id=" + URLEncoder.encode(MarineNavigator.installId.toString(), "UTF-8")
					+ "&chart_set_name=north&unlock_code=ABCD+1234", server.lastForm());
			// After the refusal the header file is left unchanged byte for byte.
			assertEquals(hdx, new String(Files.readAllBytes(header.toPath()), StandardCharsets.UTF_8));
			assertFalse(list.isFinishing());
		} finally {
			server.stop();
		}
	}

	@Test
	public void emailActivationSendsTheHdxThroughTheFileProvider() throws Exception {
		// Without an activationUrl the choice goes to the e-mail path.
		String hdx = hdx(null, "<token></token>");
		chartSet("south", hdx);
		MarineNavigator activity = App.launch().get();
		ChartList list = chartList(activity);
		activate(list);

		Intent chooser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real mail intent in EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] { "charts@vendor.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("ActivationRequest", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith(list.getString(R.string.fill_out_instructions)
				+ list.getString(R.string.unique_hw_id) + MarineNavigator.installId));
		// The read-permission flag lets the chosen mail app open the attached content URI.
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri stream = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		// The file provider maps headers/south.hdx below the external files root to this URI.
		assertEquals("content://de.taldevan.marinenavigator2.fileprovider/external_files/headers/south.hdx", stream.toString());
	}

	@Test
	public void tokenFileWithoutKeyIsRefused() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Android's path glob does not backtrack, so the folder holds no '.' before ".hdx".
		File token = write(new File(tmp.getRoot(), "east.hdx"), hdx(null, BOUND_TOKEN));
		// resolveActivity shows that the manifest's filter sends such a file to ActivateChartSet.
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(token), "application/octet-stream");
		assertEquals(ActivateChartSet.class.getName(),
				app.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		// setup runs the activity's start-up, which reads the token and refuses it. It then
		// returns to MarineNavigator with CLEAR_TOP and finishes without copying the file into
		// headers.
		Activity activity = Robolectric.buildActivity(ActivateChartSet.class, view).setup().get();
		assertEquals("chart set not activated - wrong token", ShadowToast.getTextOfLatestToast());
		Intent back = shadowOf(activity).getNextStartedActivity();
		assertEquals(MarineNavigator.class.getName(), back.getComponent().getClassName());
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(activity.isFinishing());
		assertFalse(new File(app.getExternalFilesDir(null), "headers/east.hdx").exists());
	}

	static License read(String hdx) {
		// Parses a header from memory and closes the reader before returning what was read.
		LicenseReader reader = new LicenseReader(new ByteArrayInputStream(hdx.getBytes(StandardCharsets.UTF_8)));
		License license = reader.readLicense();
		reader.close();
		return license;
	}

	@Test
	public void licenseReaderTakesTheElementsInTheirOrderOnly() throws Exception {
		// Shows the mapping of elements to fields: time to expiryDate as MM/dd/yyyy, description
		// to productName, eula to signature, contact to customerName, activationUrl to renewalUrl.
		License full = read(hdx("http://127.0.0.1:1/activate", "<token/>"));
		assertEquals(new SimpleDateFormat("MM/dd/yyyy", Locale.US).parse("12/31/2030"), full.expiryDate);
		assertEquals("Test chart set", full.productName);
		assertEquals("terms", full.signature);
		assertEquals("charts@vendor.example", full.customerName);
		assertEquals("http://127.0.0.1:1/activate", full.renewalUrl.toString());
		assertNull(full.binding);

		// eula before description: parsing ends at the first element out of order
		License swapped = read(hdx(null, "<token/>").replace("<description>Test chart set</description>\n  <eula>terms</eula>",
				"<eula>terms</eula>\n  <description>Test chart set</description>"));
		// The expiry comes before the out-of-order eula, so it is kept, while every later field
		// stays null.
		assertNotNull(swapped.expiryDate);
		assertNull(swapped.productName);
		assertNull(swapped.customerName);

		// a URL without a protocol handler ("email:") ends parsing too
		License email = read(hdx("email:charts@vendor.example", BOUND_TOKEN));
		// The contact comes before the URL, so it is still read.
		assertEquals("charts@vendor.example", email.customerName);
		assertNull(email.renewalUrl);
	}

	@Test
	public void licenseReaderBindsNothingWithoutAUsableToken() {
		// An empty token still leaves every earlier field read.
		License noToken = read(hdx(null, ""));
		assertEquals("charts@vendor.example", noToken.customerName);
		assertNull(noToken.binding);

		// A tokenValue that is not Base64 is logged under the reader's class name as an
		// IllegalArgumentException and leaves the binding null.
		assertNull(read(hdx(null, BOUND_TOKEN.replace("q83vEjRWeJCrze8SNFZ4kA==", "not*base64!"))).binding);
		assertTrue(ShadowLog.getLogsForTag(LicenseReader.class.getName()).stream()
				.anyMatch(log -> "invalid token value - IllegalArgumentException".equals(log.msg)));
		// well-formed, but KeyCache holds no key for its reference
		assertNull(read(hdx(null, BOUND_TOKEN)).binding);
	}
}
