package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/**
 * The app's start as Android launches it. Run alone (README), it writes the main screen to
 * target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	@Test
	public void startShowsWorldChartBehindTheLicenceDialog() throws Exception {
		MarineNavigator activity = App.launch().get();

		assertEquals(activity, MarineNavigator.getInstance());
		assertNotNull(activity.findViewById(de.taldevan.marinenavigator2.R.id.navigation_view));
		assertEquals("world", MarineNavigator.getChartView().getChart().name);
		assertTrue(MarineNavigator.getCharts().containsKey("world.kap"));
		assertTrue(App.service(GpsLogger.class) != null);

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof AlertDialog && dialog.isShowing());

		File png = App.drawToPng(activity.getWindow().getDecorView(), "main-screen.png");
		assertTrue(png.length() > 0);
	}
}
