/*
 * Launches NetTypeActivity with a launcher intent and checks the welcome page: its title and body
 * text, and that the accept button works only with the box ticked. The first click is made with
 * the box unticked and leaves the welcome layout in place. A second click, after ticking, swaps in
 * the network page, and the test then waits for that page's loading dialog to close.
 */
package cn.nornetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The welcome page of a launcher start and its accept button. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs before every test, so each launch starts on a freshly installed host.
	 */
	@Before
	public void setUp() throws Exception {
		AppHost.install();
	}

	@Test
	public void acceptOpensTheNetworkPageOnlyWithTheBoxTicked() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		NetTypeActivity activity = Robolectric.buildActivity(NetTypeActivity.class, launch).setup().get();
		assertEquals("欢迎参加语音识别测试",
				((TextView) activity.findViewById(R.id.info_title)).getText().toString());
		assertTrue(((TextView) activity.findViewById(R.id.info_main)).getText().length() > 0);
		CheckBox box = activity.findViewById(R.id.acceptbox);

		// The box has not been ticked yet, so this click must be refused.
		activity.findViewById(R.id.info_welcome_accept).performClick();
		// The accept button is still found and the network page's view is not, so the welcome
		// layout was kept.
		assertNotNull(activity.findViewById(R.id.info_welcome_accept));
		assertNull(activity.findViewById(R.id.info_nettype_env));

		box.setChecked(true);
		activity.findViewById(R.id.info_welcome_accept).performClick();
		// findViewById gives null once the welcome layout has been replaced, so these two checks
		// show that the page changed.
		assertNull(activity.findViewById(R.id.info_welcome_accept));
		assertNotNull(activity.findViewById(R.id.info_nettype_env));
		// The network page asks the server; its answer closes the loading dialog.
		assertTrue(AppHost.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
	}
}
