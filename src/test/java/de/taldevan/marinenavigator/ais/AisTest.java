/*
 * Drives the navigator's AIS feature end to end under Robolectric. Each test first calls launch,
 * which picks a free loopback port, writes it into the default shared preferences and starts the
 * activity. The test then feeds sentences through udp or serve and waits with await until the
 * AisFragment's targets or collisions reach the expected state. launch must come first, because
 * udp, listening and serve read the port and sender it sets, and named reads the fragment it
 * finds. Every socket opened goes into sockets, which tearDown closes before calling onDestroy on
 * the AisService, so no port or service outlives a test.
 */
package de.taldevan.marinenavigator.ais;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.billingclient.api.b;
import com.android.billingclient.api.g;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import de.taldevan.marinenavigator.App;
import de.taldevan.marinenavigator.ChartView;
import de.taldevan.marinenavigator.DefaultFloatPoint;
import de.taldevan.marinenavigator.MarineNavigator;
import de.taldevan.marinenavigator.NauticalLocation;
import de.taldevan.marinenavigator.Preferences;
import de.taldevan.marinenavigator.license.LicenseChecker;
import de.taldevan.marinenavigator2.R;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * AIS as the app runs it: the test takes the place of the boat's AIS receiver and sends real NMEA
 * sentences (made with an AIS encoder from the values asserted here) over loopback UDP and TCP to
 * the port the settings name.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AisTest {

	/** Type 1, MMSI 211234560, 54.5N 10.25E, 12.3 kn, 45°. */
	static final String CLASS_A = "!AIVDM,1,1,,A,139Lg00P1s0frsPO;nH1hgvt0000,0*4D";
	/** Type 5 in two parts, MMSI 211234560: DL1234, SEA STAR, to KIEL. */
	static final String[] VOYAGE_A = { "!AIVDM,2,1,3,A,539Lg000Bm`L@k7;?@1<D61=@5800000000000161pI565WdN=jjAC0,0*2C",
			"!AIVDM,2,2,3,A,0000000000000000,2*17" };
	/** Type 18, MMSI 338123456, 37.8N 122.4W, then 37.7N 122.5W. */
	static final String CLASS_B = "!AIVDM,1,1,,A,B52MJh00=mks:05J4L2`kwg00000,0*50";
	/**
	 * Same MMSI as CLASS_B at its second position; tcpClientReadsAndReconnects sends it over the
	 * new connection, so the changed latitude proves that connection is read.
	 */
	static final String CLASS_B_MOVED = "!AIVDM,1,1,,A,B52MJh00=mkkm@5I9n2`kwg00000,0*43";

	/**
	 * Robolectric's application, used for the default preferences, the notification manager shadow
	 * and the queue of stopped services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every socket the test opens, the UDP sender and each accepted TCP connection alike, closed
	 * by tearDown in the order added.
	 */
	private final List<Closeable> sockets = new ArrayList<>();
	/**
	 * Kept so targetRefreshPausesWhileTheAppIsStopped can drive the activity through pause, stop,
	 * restart and resume.
	 */
	private ActivityController<MarineNavigator> controller;
	/**
	 * Set by launch; tearDown destroys the AisService only when it is non-null, so tests without a
	 * launch skip that step.
	 */
	private AisFragment fragment;
	private DatagramSocket sender;
	/**
	 * Chosen by launch; the app listens on it for UDP and dials it for TCP, and serve binds it
	 * when acting as the TCP server.
	 */
	private int port;

	@After
	public void tearDown() throws Exception {
		b.clearPurchasesForTest();
		// Closing the sockets ends any TCP connection the app still holds and frees the port
		// before the next test.
		for (Closeable socket : sockets) {
			socket.close();
		}
		if (fragment != null) {
			App.service(AisService.class).onDestroy();
		}
	}

	/**
	 * Frees a loopback port for the app and launches it with the AIS settings given; the chart
	 * moves without animation, so it stands where the test puts it.
	 */
	private MarineNavigator launch(boolean on, String protocol) throws Exception {
		// Binding port 0 lets the system choose a free loopback port; closing the probe at once
		// frees it for the app, which only learns the number through the settings.
		ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		port = probe.getLocalPort();
		probe.close();
		// commit writes synchronously, so the app reads these values when it starts; the one port
		// serves both the UDP listener and the TCP client settings.
		settings().edit().putBoolean("animation", false).putBoolean("ais_on_off", on).putString("ais_internet_protocol", protocol)
				.putString("ais_udp_port", "" + port).putString("ais_tcp_server_address", "127.0.0.1")
				.putString("ais_tcp_server_port", "" + port).commit();
		controller = App.launch();
		MarineNavigator activity = controller.get();
		// The fragment is looked up by its layout id; the tests read its targets, collisions and
		// demo state directly.
		fragment = (AisFragment) activity.getSupportFragmentManager().findFragmentById(R.id.ais_fragment);
		// An unbound DatagramSocket gets an ephemeral local port, so the sender never competes
		// with the app for port.
		sender = new DatagramSocket();
		sockets.add(sender);
		return activity;
	}

	private SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Once the app's receiver, which opens its socket on its own thread, holds the port, each
	 * sentence goes out as one datagram, as a receiver on the boat's network sends it; then the
	 * main looper runs until done holds.
	 */
	private void udp(BooleanSupplier done, String... sentences) throws Exception {
		// UDP keeps nothing for an unbound port, so a datagram sent before the app binds would be
		// lost; waiting up to 5 s for listening avoids that.
		assertTrue(await(this::listening, 5000));
		for (String sentence : sentences) {
			// Each sentence gets the CR LF ending NMEA uses; a caller may join several sentences
			// with CR LF into one argument, which then travels as a single datagram.
			byte[] data = (sentence + "\r\n").getBytes(StandardCharsets.US_ASCII);
			sender.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
		// await idles the main looper while polling, so work posted there by the app gets done;
		// the test fails if done is still false after 5 s.
		assertTrue(await(done, 5000));
	}

	/** Whether the app's receiver holds the UDP port: binding it here then fails. */
	private boolean listening() {
		// Binding the same port throws SocketException while another socket holds it; a successful
		// bind means the app has not bound yet, and try-with-resources releases the probe at once.
		try (DatagramSocket probe = new DatagramSocket(port)) {
			return false;
		} catch (SocketException e) {
			return true;
		}
	}

	/** The boat's receiver as a TCP server on the port: it takes the app's connection and sends the sentence. */
	private Socket serve(String sentence) throws Exception {
		// setReuseAddress must precede bind; it lets the port be bound again while the previous
		// connection on it is still closing, which the reconnect test needs.
		try (ServerSocket server = new ServerSocket()) {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			// accept waits at most 8 s for the app and then throws SocketTimeoutException, failing
			// the test instead of hanging it.
			server.setSoTimeout(8000);
			// Only the listening socket closes when this block ends; the accepted connection stays
			// open for the app to read and is closed in tearDown.
			Socket connection = server.accept();
			sockets.add(connection);
			connection.getOutputStream().write((sentence + "\r\n").getBytes(StandardCharsets.US_ASCII));
			return connection;
		}
	}

	/**
	 * True once a target exists for mmsi and carries static data, which the tests take as proof
	 * that a multi-part message was joined and merged into it.
	 */
	private boolean named(int mmsi) {
		return fragment.targets.containsKey(mmsi) && fragment.targets.get(mmsi).getStaticInfo() != null;
	}

	/** Runs the main looper until done holds or the time is up. */
	private static boolean await(BooleanSupplier done, long millis) throws InterruptedException {
		// Polls in 10 ms steps, idling the main looper before each sleep; done is read once more
		// after the deadline, so a condition that turns true on the last step still counts.
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return done.getAsBoolean();
	}

	private boolean visible(MarineNavigator activity, int id) {
		// A missing id makes findViewById return null and this throw NullPointerException.
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	@Test
	public void aisSwitchInSettingsStartsAndStopsReceiver() throws Exception {
		// Starting with AIS off shows that the overlay appears only once the settings switch is
		// checked.
		MarineNavigator activity = launch(false, "UDP");
		assertFalse(visible(activity, R.id.ais_view));

		// The settings screen is its own activity; checking the box writes ais_on_off, and
		// App.idle lets the main activity react to it.
		Preferences settingsScreen = Robolectric.buildActivity(Preferences.class).setup().get();
		CheckBoxPreference aisSwitch = (CheckBoxPreference) settingsScreen.findPreference("ais_on_off");
		aisSwitch.setChecked(true);
		App.idle();
		assertTrue(visible(activity, R.id.ais_view));
		assertTrue(visible(activity, R.id.ais_demo_watermark));
		// Notification id 0 is read from the NotificationManager shadow; the same id must be gone
		// once the service has been destroyed.
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getNotification(0);
		assertEquals("AIS", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("AIS-Receiver active", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// A decoded report proves the receiver really listens, not merely that the overlay is
		// shown.
		udp(() -> fragment.targets.containsKey(211234560), CLASS_A);

		aisSwitch.setChecked(false);
		App.idle();
		assertFalse(visible(activity, R.id.ais_view));
		assertTrue(fragment.targets.isEmpty());
		// The stop is read from Robolectric's record of stopped services; onDestroy is then called
		// by hand, and only after it is the notification absent.
		Intent stopped = shadowOf(app).getNextStoppedService();
		assertEquals(AisService.class.getName(), stopped.getComponent().getClassName());
		App.service(AisService.class).onDestroy();
		assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0));
	}

	@Test
	public void tcpClientReadsAndReconnects() throws Exception {
		launch(true, "TCP");
		// serve blocks until the app connects, which also shows the app dials the configured
		// address and port.
		Socket connection = serve(CLASS_B);
		assertTrue(await(() -> fragment.targets.containsKey(338123456), 5000));
		assertEquals(37.8, fragment.targets.get(338123456).getLastFix().getLatitude(), 1e-6);

		// The receiver goes away and comes back on the same port: the app connects again.
		connection.close();
		// The app must dial again on its own; serve waits up to 8 s for that second connection.
		serve(CLASS_B_MOVED);
		// The wait is on the latitude dropping below 37.75, not on the MMSI, because the target
		// already exists from the first connection.
		assertTrue(await(() -> fragment.targets.get(338123456).getLastFix().getLatitude() < 37.75, 5000));
		assertEquals(-122.5, fragment.targets.get(338123456).getLastFix().getLongitude(), 1e-6);
	}

	@Test
	public void decodedMessagesMergePerMmsi() throws Exception {
		launch(true, "UDP");
		// type 3, MMSI 244123456 at 52N 4E; type 1 and two-part type 5 for 211234560; type 2 for
		// 244123457; type 18 then both parts of type 24 for 261000111; type 19 for 338654321; type 1
		// for 233333333 with a wrong checksum (*4E is right)
		udp(() -> fragment.targets.containsKey(244123456) && fragment.targets.containsKey(244123457)
				&& named(211234560) && named(261000111) && fragment.targets.containsKey(338654321),
				"!AIVDM,1,1,,A,33`l7@0P1@0BCp0MhC03Q?vt0000,0*34", CLASS_A, VOYAGE_A[0], VOYAGE_A[1],
				"!AIVDM,1,1,,A,23`l7@@P0t0Bi;0MkuH72?vt0000,0*3B",
				"!AIVDM,1,1,,A,B3pr;ch0:0<UbP7h=l0pCwg00000,0*29", "!AIVDM,1,1,,A,H3pr;chhUA@hF1L5HD0000000000,0*39",
				"!AIVDM,1,1,,A,H3pr;clT1234005C@lkji0104220,0*3C",
				"!AIVDM,1,1,,A,C52ulL@0Ah59Uh7L4h1howg0LNT8fBL8000000000000BP`:1R20,0*79",
				"!AIVDM,1,1,,A,13NQRE@P0N0Fpn0NDrh0I?vt0000,0*4F");

		assertEquals(52.1, fragment.targets.get(244123457).getLastFix().getLatitude(), 1e-6);
		assertEquals("KIEL", fragment.targets.get(211234560).getStaticInfo().getDestination());
		assertEquals(AisTarget.TransponderClass.CLASS_B, fragment.targets.get(261000111).transponderClass);
		assertEquals(AisTarget.TransponderClass.CLASS_B, fragment.targets.get(338654321).transponderClass);
		// The report with the wrong checksum must leave no target behind.
		assertFalse(fragment.targets.containsKey(233333333));
	}

	/** Taps on the chart where the app's touch controller listens. */
	private static void tap(MarineNavigator activity, float x, float y) {
		// Down and up at one point, 50 ms apart, form a tap rather than a drag; idling the looper
		// lets the tap's effects land before the caller asserts.
		View touched = activity.findViewById(R.id.navigation_view);
		long now = SystemClock.uptimeMillis();
		touched.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		touched.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scrolls the chart so that the place lies 60 px right of and 55 px above the centre. */
	private static void showRightOfCentre(ChartView chartView, double lon, double lat) {
		chartView.setGeoCenter(new NauticalLocation(lon, lat));
		// Negative x moves the place right of centre and positive y moves it up; idling lets the
		// chart settle before screen positions are read.
		chartView.pan(-60, 55);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void targetOnChartAndVesselDataOnTap() throws Exception {
		MarineNavigator activity = launch(true, "UDP");
		udp(() -> named(211234560), CLASS_A, VOYAGE_A[0], VOYAGE_A[1]);
		ChartView chartView = MarineNavigator.getChartView();
		showRightOfCentre(chartView, 10.25, 54.5);

		// The screen point is derived from the predicted position through the chart's geo-to-pixel
		// mapping and then the view's screen mapping.
		DefaultFloatPoint p = chartView.toScreen(chartView.getChart().geoToPixel(
				fragment.targets.get(211234560).getPredictedFix()));
		View decor = activity.getWindow().getDecorView();
		// Also saves the frame as a PNG; the pixel check below uses a fresh bitmap from App.draw.
		App.drawToPng(decor, "ais-targets.png");
		int x = (int) p.x, y = (int) p.y;
		// At least one pixel of exactly opaque 0xFF00C0F0 must lie within 20 px on each side of
		// the point.
		assertTrue(App.count(App.draw(decor), x - 20, y - 20, x + 20, y + 20, c -> c == 0xFF00C0F0) > 0);

		// Tapping the symbol replaces the dashboard with the vessel panel, filled from the joined
		// type 5 data and the course of the type 1 report.
		tap(activity, p.x, p.y);
		assertTrue(visible(activity, R.id.vessel_data));
		assertFalse(visible(activity, R.id.dashboard));
		assertEquals("SEA STAR", ((TextView) activity.findViewById(R.id.vessel_name)).getText().toString());
		assertEquals("DL1234", ((TextView) activity.findViewById(R.id.call_sign)).getText().toString());
		assertEquals("45.0°", ((TextView) activity.findViewById(R.id.ship_cog)).getText().toString());

		// A tap 150 px below the symbol, near the left edge, hits no target and closes the panel
		// again.
		tap(activity, 40, p.y + 150);
		assertFalse(visible(activity, R.id.vessel_data));
		assertTrue(visible(activity, R.id.dashboard));
	}

	@Test
	public void crossingAheadIsWarnedCrossingBehindIsNot() throws Exception {
		MarineNavigator activity = launch(true, "UDP");
		// 50000 widens the detection range; loadSettings makes the fragment take it up
		// immediately.
		settings().edit().putString("ais_collision_detection_range", "50000").commit();
		fragment.loadSettings();
		// Own ship at 54N 10E, 10 kn, course 45°. Both targets run 10 kn, course 315°: 211111111 from
		// 54N 10.5E crosses ahead, 222222222 from 54N 9.5E crossed behind.
		// 211111111 is named NORTHERN LIGHTS STAR (type 5).
		udp(() -> named(211111111) && fragment.targets.containsKey(222222222),
				"!AIVDM,1,1,,A,139E<ihP1T0h4;0NqRP<Cgvt0000,0*10", "!AIVDM,1,1,,A,13CsGSPP1T0cO=0NqRP<Cgvt0000,0*53",
				"!AIVDM,2,1,3,A,539E<ih0Bm`L@7CO740pu9@PE8r0hTLQA>1=@5961@:335WdN=klk3h,0*18",
				"!AIVDM,2,2,3,A,0000000000000000,2*17");

		// Speed is in m/s: 10 kn is 10 × 1852 m / 3600 s, about 5.14 m/s.
		App.giveFix(54.0, 10.0, 45f, 10f * 1852 / 3600);

		// Exactly one entry: the target ahead is warned, the one that crossed behind is not.
		assertEquals(1, fragment.collisions.size());
		AisFragment.CollisionInfo collision = fragment.collisions.get(0);
		// the courses meet about 16.4 km east and north of the own ship
		assertEquals(54.147, collision.intersection.getLatitude(), 0.01);
		assertEquals(10.25, collision.intersection.getLongitude(), 0.01);
		assertTrue(collision.closestApproach < 1000);
		// The target ahead is pinned: the next frame shows its data on the alert panel.
		ChartView chartView = MarineNavigator.getChartView();
		showRightOfCentre(chartView, 10.5, 54.0);
		App.drawToPng(activity.getWindow().getDecorView(), "ais-collision.png");
		assertTrue(visible(activity, R.id.vessel_data));

		// In the same frame the name is drawn right of the symbol, after the centred distance
		// label; and the two collision segments leave no dot in the view's corner.
		View aisView = activity.findViewById(R.id.ais_view);
		// Draws only the AIS overlay view, so any pixel with non-zero alpha was drawn by the
		// overlay.
		Bitmap overlay = App.draw(aisView);
		DefaultFloatPoint p = chartView.toScreen(chartView.getChart().geoToPixel(
				fragment.targets.get(211111111).getPredictedFix()));
		int x = (int) p.x, y = (int) p.y;
		// The box from 110 to 30 px left of the symbol and 12 to 2 px above it must stay fully
		// transparent, so nothing is drawn left of the symbol there.
		assertEquals(0, App.count(overlay, x - 110, y - 12, x - 30, y - 2, c -> Color.alpha(c) != 0));
		// Pixel (1, 1) must stay transparent.
		assertEquals(0, Color.alpha(overlay.getPixel(1, 1)));
	}

	// Billing: a purchase is signed with the test's own key, which the billing code gets through
	// LicenseChecker.publicKey. LicenseChecker sets that key in MarineNavigator.onCreate, and the
	// licence check then writes its policy preferences: the test points the key at its own there,
	// before onCreate makes the BillingManager.
	private final KeyPair keys = newKeyPair();
	/**
	 * Kept in a field because SharedPreferences holds its change listeners weakly; a listener held
	 * only by a lambda could be collected before it fires.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener keyHook;

	private static KeyPair newKeyPair() {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			// 1024-bit RSA keeps key generation quick; purchase signs with SHA1withRSA.
			generator.initialize(1024);
			return generator.generateKeyPair();
		} catch (Exception e) {
			// A missing RSA provider fails the test while the instance is being built.
			throw new AssertionError(e);
		}
	}

	private void useTestKey() {
		// The X.509-encoded public key as Base64, the form assigned to LicenseChecker.publicKey.
		final String key = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
		// Every change to the licence policy preferences sets LicenseChecker.publicKey back to the
		// test key, replacing the key onCreate set.
		keyHook = (preferences, changed) -> LicenseChecker.publicKey = key;
		app.getSharedPreferences("com.android.vending.licensing.OneTimeVerificationPolicy", Context.MODE_PRIVATE)
				.registerOnSharedPreferenceChangeListener(keyHook);
	}

	/**
	 * The json is signed with SHA1withRSA and passed to g with its Base64 signature; the order id,
	 * product, time and token appear both as arguments and inside the json.
	 */
	private static g purchase(KeyPair signer) throws Exception {
		String json = "{\"orderId\":\"GPA.1234-5678-9012\",\"productId\":\"ais\",\"purchaseTime\":1765800000000,"
				+ "\"purchaseToken\":\"token-ais\"}";
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(signer.getPrivate());
		signature.update(json.getBytes(StandardCharsets.UTF_8));
		return new g("GPA.1234-5678-9012", "ais", 1765800000000L, "token-ais", json,
				Base64.getEncoder().encodeToString(signature.sign()));
	}

	private void chooseUpgradeAis(MarineNavigator activity) {
		// The menu button opens a PopupMenu; its listener is called with the upgrade_ais item,
		// just as a click on that item would call it.
		activity.findViewById(R.id.menu).performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.upgrade_ais));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage() {
		// The dialog's text is in its android.R.id.message TextView.
		return ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void demoExpiresAfterHundredReports() throws Exception {
		MarineNavigator activity = launch(true, "UDP");
		assertTrue(fragment.isDemoMode());
		assertTrue(visible(activity, R.id.ais_demo_watermark));
		// Sends 100 identical class A reports; the wait ends only when the app itself turns
		// ais_on_off off.
		String[] reports = new String[100];
		Arrays.fill(reports, CLASS_A);
		udp(() -> !settings().getBoolean("ais_on_off", true), reports);

		assertFalse(visible(activity, R.id.ais_view));
		assertFalse(visible(activity, R.id.ais_demo_watermark));
		assertTrue(fragment.targets.isEmpty());
		assertEquals(AisService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Do you want to purchase AIS feature?", latestDialogMessage());

		// Its Purchase button and the menu start the purchase; the Play stand-in answers
		// "cancelled", so demo mode stays.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		chooseUpgradeAis(activity);
		assertTrue(fragment.isDemoMode());
	}

	@Test
	public void signedPurchaseEndsDemo() throws Exception {
		// The key hook and the purchase must both be in place before launch, because onCreate sets
		// the key and builds the billing manager.
		useTestKey();
		b.addPurchaseForTest(purchase(keys));
		MarineNavigator activity = launch(true, "UDP");
		assertFalse(fragment.isDemoMode());
		assertFalse(visible(activity, R.id.ais_demo_watermark));

		chooseUpgradeAis(activity);
		// Once bought, the menu item opens a dialog with the purchase details instead of starting
		// a purchase.
		assertTrue(latestDialogMessage().startsWith("AIS purchased on "));
		assertTrue(latestDialogMessage().endsWith("Order ID: GPA.1234-5678-9012"));
	}

	@Test
	public void purchaseSignedByAnotherKeyKeepsDemo() throws Exception {
		useTestKey();
		// A signature from a fresh key pair does not verify against the test key, so demo mode
		// stays on.
		b.addPurchaseForTest(purchase(newKeyPair()));
		launch(true, "UDP");
		assertTrue(fragment.isDemoMode());
	}

	@Test
	public void datagramWithTwoMessagesGivesBoth() throws Exception {
		launch(true, "UDP");
		// a receiver that sends what it heard at once: two messages in one datagram
		udp(() -> fragment.targets.containsKey(211234560) && fragment.targets.containsKey(338123456), CLASS_A + "\r\n" + CLASS_B);
		assertEquals(54.5, fragment.targets.get(211234560).getLastFix().getLatitude(), 1e-6);
		assertEquals(37.8, fragment.targets.get(338123456).getLastFix().getLatitude(), 1e-6);
	}

	@Test
	public void courseDueNorthIsCheckedAndOppositeCourseSkipped() throws Exception {
		launch(true, "UDP");
		settings().edit().putString("ais_collision_detection_range", "50000").commit();
		fragment.loadSettings();
		// 211000001 at 54.1N 10.11E runs 5.9 kn due west; 211000002 at 54N 10.01E runs 10 kn due north.
		udp(() -> fragment.targets.containsKey(211000001) && fragment.targets.containsKey(211000002),
				"!AIVDM,1,1,,A,139>Jh@P0s0fArPNu<p:S?vt0000,0*44", "!AIVDM,1,1,,A,139>JhPP1T0elWPNqRP00?vt0000,0*5A");

		// Own ship at 54N 10.01E, 10 kn due north: 211000001 reaches 54.1N 10.01E as it does.
		App.giveFix(54.0, 10.01, 0f, 10f * 1852 / 3600);
		assertEquals(1, fragment.collisions.size());
		// In both cases bearing equals the target's course: 270 for the westbound target, 0 for
		// the northbound one.
		assertEquals(270f, fragment.collisions.get(0).bearing, 0);
		// The own ship's northward track along 10.01E meets the westbound track at 54.1N.
		assertEquals(54.1, fragment.collisions.get(0).intersection.getLatitude(), 0.001);
		assertTrue(fragment.collisions.get(0).closestApproach < 1000);

		// Own ship at 54.1N 9.91E, 5.86 kn due east: 211000002 reaches 54.1N 10.01E as it does.
		App.giveFix(54.1, 9.91, 90f, 5.86f * 1852 / 3600);
		// Exactly one entry, and its bearing 0 identifies it as the northbound target.
		assertEquals(1, fragment.collisions.size());
		assertEquals(0f, fragment.collisions.get(0).bearing, 0);
		assertTrue(fragment.collisions.get(0).closestApproach < 1000);

		// 211000003 at 55.05N 12.2E runs 10 kn on 220°, own ship from 55N 12E on 40°: side by
		// side on opposite courses, the two never meet.
		udp(() -> fragment.targets.containsKey(211000003), "!AIVDM,1,1,,A,139>JhhP1T0on>0OOwL8V?vt0000,0*0B");
		App.giveFix(55.0, 12.0, 40f, 10f * 1852 / 3600);
		assertTrue(fragment.collisions.isEmpty());
	}

	@Test
	public void clearedDistanceInSettingsKeepsTheLastOne() throws Exception {
		launch(true, "UDP");
		Preferences settingsScreen = Robolectric.buildActivity(Preferences.class).setup().get();
		((EditTextPreference) settingsScreen.findPreference("ais_collision_detection_range")).setText("50000");
		((EditTextPreference) settingsScreen.findPreference("ais_safe_passing_distance")).setText("");
		// App.idle lets the edits from the settings screen reach the fragment without a call to
		// loadSettings.
		App.idle();
		// the target of crossingAheadIsWarnedCrossingBehindIsNot: it passes within 1000 m
		udp(() -> fragment.targets.containsKey(211111111), "!AIVDM,1,1,,A,139E<ihP1T0h4;0NqRP<Cgvt0000,0*10");
		App.giveFix(54.0, 10.0, 45f, 10f * 1852 / 3600);
		// The target passes within 1000 m and is still warned, so the cleared passing distance did
		// not replace the value in use.
		assertEquals(1, fragment.collisions.size());
	}

	@Test
	public void targetRefreshPausesWhileTheAppIsStopped() throws Exception {
		MarineNavigator activity = launch(true, "UDP");
		udp(() -> fragment.targets.containsKey(211234560), CLASS_A);
		View aisView = activity.findViewById(R.id.ais_view);
		// While the activity is paused and stopped the receiver keeps running, so CLASS_B is still
		// decoded.
		controller.pause().stop();
		// The receiver goes on while the app is stopped: a report still updates the targets.
		udp(() -> fragment.targets.containsKey(338123456), CLASS_B);
		// Clearing the flag first means any redraw counted below happened during the second of
		// looper time while the activity was stopped.
		shadowOf(aisView).clearWasInvalidated();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(shadowOf(aisView).wasInvalidated());

		controller.restart().resume();
		App.idle();
		// After restart and resume, 200 ms of looper time must bring a redraw of the overlay
		// again.
		shadowOf(aisView).clearWasInvalidated();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(shadowOf(aisView).wasInvalidated());
	}
}
