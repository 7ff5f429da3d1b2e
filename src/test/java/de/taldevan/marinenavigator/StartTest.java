/*
 * Launches MarineNavigator once under native graphics and checks the first screen: the navigation
 * view exists, the chart view shows the chart named "world", the chart map holds world.kap, and a
 * dialog is showing on top; the whole window is then drawn to a PNG.
 */
package de.taldevan.marinenavigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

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

		assertNotNull(activity.findViewById(de.taldevan.marinenavigator2.R.id.navigation_view));
		assertEquals("world", MarineNavigator.getChartView().getChart().name);
		assertTrue(MarineNavigator.getCharts().containsKey("world.kap"));
		// getLatestDialog returns the last dialog shown, so this only holds if nothing shows a
		// later dialog during launch.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		App.drawToPng(activity.getWindow().getDecorView(), "main-screen.png");
	}
}
