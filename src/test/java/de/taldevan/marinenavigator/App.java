/*
 * Test helper that starts MarineNavigator under Robolectric the way a device would: permissions
 * granted, a device id set, storage mounted, static state reset, and the two bindable services
 * ready. idle() then drives the app's service starts and the main looper until background work
 * settles. The other helpers feed a GPS position and render views to bitmaps for pixel counting.
 * The static services map links launch, idle and service(), and is rebuilt on every launch.
 */
package de.taldevan.marinenavigator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.AnimationUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import de.taldevan.marinenavigator.ais.AisService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntPredicate;

/**
 * The test's stand-in for what Android does around the app: it grants the permissions, launches
 * MarineNavigator from its launcher intent, and runs the services the app starts or binds.
 */
public class App {

	/**
	 * Services created for the current launch, keyed by class. launch clears and refills it; idle
	 * uses it to deliver starts and service() reads from it.
	 */
	public static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

	public static ActivityController<MarineNavigator> launch() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Every device has an ANDROID_ID; Robolectric's settings start without one.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5e11a2b3c4d5e6f7");
		// Must run before the activity is built, so that its onCreate finds the singletons and
		// tables empty.
		freshProcess();
		// A device has its shared storage mounted and space on it; Robolectric's starts without.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Registers the root path with non-zero block counts, so free-space queries there do not
		// come back as zero.
		ShadowStatFs.registerStats("/", 1000000, 1000000, 1000000);
		// Robolectric carries the animation clock over from the test before; reading it starts it anew.
		AnimationUtils.currentAnimationTimeMillis();
		services.clear();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// Built from the launcher intent, so the activity sees the same intent a home-screen start
		// would give. Only create() runs before the services are registered.
		ActivityController<MarineNavigator> controller = Robolectric.buildActivity(MarineNavigator.class, intent).create();
		// Android creates the services only once the app starts or binds them: after its onCreate.
		bindable(GpsLogger.class);
		bindable(AisService.class);
		controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		idle();
		return controller;
	}

	/**
	 * Robolectric keeps static fields from one test to the next; a launch starts a new process,
	 * so the app's singletons and shared tables start empty.
	 */
	private static void freshProcess() {
		try {
			// The fields are found by name, so renaming one of them in the app makes every launch
			// fail with an AssertionError.
			for (Class<?> type : new Class<?>[] { SymbolCatalog.class, GpsStatusMonitor.class, LocationMultiplexer.class })
				setStatic(type, "instance", null);
			setStatic(MarineNavigator.class, "charts", new java.util.concurrent.ConcurrentHashMap<String, Chart>());
			MarineNavigator.getHeaders().clear();
			setStatic(ChartView.class, "currentLoader", null);
			setStatic(ImportList.class, "loadTask", null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/**
	 * A bind of this service gets the binder of a service created here, as Android would.
	 */
	private static <T extends Service> void bindable(Class<T> type) {
		Application app = RuntimeEnvironment.getApplication();
		// Each service is created once per launch, so every bind and start during the test reaches
		// this one instance.
		ServiceController<T> service = Robolectric.buildService(type).create();
		services.put(type, service);
		Intent intent = new Intent(app, type);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
				service.get().onBind(intent));
	}

	@SuppressWarnings("unchecked")
	public static <T extends Service> T service(Class<T> type) {
		// Throws NullPointerException for a class not registered by bindable during the last
		// launch.
		return (T) services.get(type).get();
	}

	/** The app's service connections bound when idle() last handed out the starts. */
	private static final List<ServiceConnection> bound = new ArrayList<>();

	/**
	 * Hands each startService of the app to its service, then runs the main looper until the
	 * background tasks have handed their results to it. Robolectric records a bindService among the
	 * started services as well; a bind starts nothing, so an intent a new bind left is skipped.
	 */
	public static void idle() {
		Application app = RuntimeEnvironment.getApplication();
		// Runs at most 50 rounds with a 10 ms pause each, which gives background threads time to
		// post their results. An interrupt ends the loop early.
		for (int i = 0; i < 50; i++) {
			// runs the posted onServiceConnected calls, which tell each new bind's service
			shadowOf(Looper.getMainLooper()).idle();
			Map<ServiceConnection, Object> bindings = ReflectionHelpers.getField(
					Shadow.extract(ShadowInstrumentation.getInstrumentation()), "serviceConnectionDataForServiceConnection");
			// Collects components bound since the last round. Connections not yet in bound are
			// new, and their component is read by reflection from Robolectric's private
			// bookkeeping.
			List<ComponentName> binds = new ArrayList<>();
			for (ServiceConnection connection : shadowOf(app).getBoundServiceConnections())
				if (!bound.contains(connection))
					binds.add(ReflectionHelpers.getField(bindings.get(connection), "componentNameForBindService"));
			bound.clear();
			bound.addAll(shadowOf(app).getBoundServiceConnections());
			Intent started;
			while ((started = shadowOf(app).getNextStartedService()) != null) {
				// Each new bind cancels one matching recorded start. If AisService was just bound,
				// the first AisService intent in the start list is dropped and a second one is
				// delivered.
				if (binds.remove(started.getComponent()))
					continue;
				// A start of a service not registered by bindable is taken from the list and
				// dropped. startCommand always uses flags 0 and start id 1.
				for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : services.entrySet())
					if (e.getKey().getName().equals(started.getComponent().getClassName()))
						e.getValue().withIntent(started).startCommand(0, 1);
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	/**
	 * A GPS fix as the location manager hands it to the app, with the main looper run after it.
	 */
	public static Location giveFix(double lat, double lon, float course, float speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setBearing(course);
		fix.setSpeed(speed);
		fix.setTime(System.currentTimeMillis());
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
		return fix;
	}

	/** The view as it draws itself. */
	public static Bitmap draw(View view) {
		// The bitmap takes the view's current laid-out size, so the view must already be measured;
		// a zero width or height makes createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}

	/** How many pixels of the bitmap have a colour that passes. */
	public static int count(Bitmap bitmap, IntPredicate colour) {
		return count(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), colour);
	}

	/** How many pixels from (left, top) up to, not including, (right, bottom) have a colour that passes. */
	public static int count(Bitmap bitmap, int left, int top, int right, int bottom, IntPredicate colour) {
		int n = 0;
		// Right and bottom are exclusive: count(b, 0, 0, 2, 2, c) tests the four pixels (0,0),
		// (0,1), (1,0) and (1,1).
		for (int x = left; x < right; x++)
			for (int y = top; y < bottom; y++)
				if (colour.test(bitmap.getPixel(x, y)))
					n++;
		return n;
	}

	public static File drawToPng(View view, String name) throws Exception {
		Bitmap bitmap = draw(view);
		// The path is relative to the working directory. The target folder must already exist, or
		// the stream cannot be opened.
		File file = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
