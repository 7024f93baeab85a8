/*
 * Plays whole rounds of MFE against AppHost's server under Robolectric. startRound builds the
 * activity the way NetTypeActivity starts it and waits for the first sentence. recognise plays a
 * tone through AppHost.speak, taps recognise and reads the score, and finished checks the end
 * dialog and the level its average earns. The controllers from startRound are collected in rounds,
 * and tearDown destroys them only after every upload thread is idle. checkMenu and checkBack are
 * run against both the network page and a round.
 */
package cn.nornetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.lenovo.lasf.speech.LasfConstant;
import com.lenovo.lps.sus.SUS;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import set.AppConfig;
import set.SetActivity;

/** A round of ten sentences and its end, help, the menus and BACK. */
@RunWith(RobolectricTestRunner.class)
public class RoundTest {
	private Application app;
	/**
	 * Controllers built by startRound in this test, kept so that tearDown can drive each one
	 * through pause, stop and destroy.
	 */
	private final List<ActivityController<MFE>> rounds = new ArrayList<ActivityController<MFE>>();

	@Before
	public void setUp() throws Exception {
		app = AppHost.install();
	}

	/** Lets the uploads end, so they don't reach into the next test, and closes the rounds. */
	@After
	public void tearDown() throws Exception {
		// Every thread named doUploadTask must be parked in WAITING. With no such thread the
		// stream is empty, allMatch is true, and the wait ends at once.
		assertTrue(AppHost.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.getName().equals("doUploadTask")).allMatch(t -> t.getState() == Thread.State.WAITING)));
		for (ActivityController<MFE> round : rounds) {
			round.pause().stop().destroy();
		}
	}

	/** MFE as NetTypeActivity starts it, with its first sentence shown. */
	private MFE startRound(int totalFinished) throws Exception {
		// The same extras that the network page puts on the intent when it starts a round.
		Intent intent = new Intent(app, MFE.class).putExtra("testEnv", "安静").putExtra("itemcount", 10)
				.putExtra("totalFinished", totalFinished).putExtra("tasktype", "app");
		rounds.add(Robolectric.buildActivity(MFE.class, intent).setup());
		MFE mfe = rounds.get(rounds.size() - 1).get();
		TextView text = mfe.findViewById(R.id.main_random_text);
		assertTrue(AppHost.waitFor(() -> text.getText().toString().startsWith("“")));
		return mfe;
	}

	private String html(int id) {
		// Renders the resource's markup the way a TextView shows it, so rendered text can be
		// compared as plain strings.
		return Html.fromHtml(app.getString(id)).toString();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Reads the sentence aloud (a tone of toneMs) and waits for its result; returns its score. */
	private static int recognise(MFE mfe, int toneMs) throws Exception {
		TextView result = mfe.findViewById(R.id.textResult);
		// Clearing the result first keeps the wait below from matching the previous sentence's
		// score.
		result.setText("");
		AppHost.speak(500, toneMs);
		mfe.findViewById(R.id.ButtonRecognize).performClick();
		assertTrue(AppHost.waitFor(() -> result.getText().toString().endsWith("%")));
		// The score is the digits between 有声占比 and the closing %. For example, "…有声占比63%" gives
		// 63.
		return Integer.parseInt(result.getText().toString().replaceAll(".*有声占比(\\d+)%", "$1"));
	}

	/** The finished dialog once shown; it tells the count, the average and its level. */
	private AlertDialog finished(int count, int average) throws Exception {
		// The latest dialog is null until one has been shown, so both null and a closed dialog
		// keep the wait going.
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View view = dialog.getWindow().getDecorView();
		assertEquals(app.getString(R.string.info_main_finished_title), text(view, R.id.info_finished_title));
		assertEquals(Html.fromHtml(app.getString(R.string.info_main_finished, count)).toString(),
				text(view, R.id.info_finished));
		assertEquals(average + "分", text(view, R.id.info_finished_score));
		// Maps the integer average to a level: 90 and above is level 1, 70 to 89 is 2, 50 to 69 is
		// 3, 30 to 49 is 4, 1 to 29 is 5, and 0 or below gets the debug text. An average of 65
		// gives level 3.
		int level = average >= 90 ? R.string.info_main_test_result_leve1
				: average >= 70 ? R.string.info_main_test_result_leve2
						: average >= 50 ? R.string.info_main_test_result_leve3
								: average >= 30 ? R.string.info_main_test_result_leve4
										: average > 0 ? R.string.info_main_test_result_leve5
												: R.string.info_main_test_result_debug;
		assertEquals(html(level), text(view, R.id.info_finished_com));
		assertEquals("退出应用", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		return dialog;
	}

	@Test
	public void tenRecognisedSentencesFinishTheRound() throws Exception {
		MFE mfe = startRound(0);
		TextView counter = mfe.findViewById(R.id.main_text_counter);
		TextView sentence = mfe.findViewById(R.id.main_random_text);
		View next = mfe.findViewById(R.id.main_next_text);
		assertEquals("1/10", counter.getText().toString());
		int sum = 0;
		// Each pass after the first taps next, waits for the counter to read i/10 with a new
		// quoted sentence, and checks that next stays disabled until this sentence is recognised.
		for (int i = 1; i <= 10; i++) {
			if (i > 1) {
				assertTrue(next.isEnabled());
				String shown = sentence.getText().toString();
				next.performClick();
				String count = i + "/10";
				assertTrue(AppHost.waitFor(() -> count.equals(counter.getText().toString())
						&& sentence.getText().toString().startsWith("“")));
				// Each sentence must differ from the one shown before it.
				assertFalse(shown.equals(sentence.getText().toString()));
				assertFalse(next.isEnabled());
			}
			sum += recognise(mfe, 1000);
		}
		// The average uses integer division, so a sum of 655 over ten sentences gives 65.
		AlertDialog dialog = finished(10, sum / 10);
		// After the last sentence, next stays disabled.
		assertFalse(next.isEnabled());
		assertEquals("继续学习", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Continue sends the tester back to the network page, started without an action, and
		// closes the round.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent network = shadowOf(mfe).getNextStartedActivity();
		assertEquals(NetTypeActivity.class.getName(), network.getComponent().getClassName());
		assertNull(network.getAction());
		assertTrue(mfe.isFinishing());
	}

	@Test
	public void reachingTheTotalOffersMoreStudy() throws Exception {
		// 499 done earlier of the 500 in all: the first sentence reaches the total
		MFE quit = startRound(499);
		// A short 200 ms tone. With one sentence in the round, its score is also the average.
		int score = recognise(quit, 200);
		// The negative button exits: the round finishes and starts nothing.
		finished(1, score).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(quit.isFinishing());
		assertNull(shadowOf(quit).getNextStartedActivity());

		// the tester sets a total of 1
		AppConfig.getInstance(app).setTotalTimes(1);
		MFE mfe = startRound(0);
		// Totals are read from AppConfig, so this round ends after its first sentence.
		score = recognise(mfe, 4000);
		AlertDialog dialog = finished(1, score);
		// When the total is reached, the positive button offers more study instead of continue.
		assertEquals("更多学习", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(more != dialog && more.isShowing());
		View view = more.getWindow().getDecorView();
		assertEquals(html(R.string.info_more_test_title), text(view, R.id.info_more_test_title));
		assertEquals(html(R.string.info_more_test_content), text(view, R.id.info_more_test_content));
		TextView sentence = mfe.findViewById(R.id.main_random_text);
		String shown = sentence.getText().toString();
		assertEquals("进入更多学习", more.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// Entering more study fetches a new sentence in the same activity.
		more.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> sentence.getText().toString().startsWith("“")
				&& !shown.equals(sentence.getText().toString())));
		// an open-ended task counts without a total
		assertEquals("1", ((TextView) mfe.findViewById(R.id.main_text_counter)).getText().toString());
		assertFalse(mfe.isFinishing());
	}

	@Test
	public void helpShowsTitleTextAndContactUntilBack() throws Exception {
		MFE mfe = startRound(0);
		// The main_last_text view opens the help dialog.
		mfe.findViewById(R.id.main_last_text).performClick();
		AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(help.isShowing());
		View view = help.getWindow().getDecorView();
		assertEquals(html(R.string.info_help_title), text(view, R.id.info_title));
		assertEquals(html(R.string.info_help_content), text(view, R.id.info_title_content));
		assertEquals(app.getString(R.string.info_help_contactus), text(view, R.id.info_contactus));
		assertEquals(html(R.string.info_help_contactus_content), text(view, R.id.info_contactus_content));
		assertEquals("返回", help.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
		// Back only closes the help; the round stays.
		help.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(help.isShowing());
	}

	@Test
	public void menusOpenSettingsRunUpdateAndQuit() throws Exception {
		// Built with ACTION_MAIN, as the launcher starts the network page.
		checkMenu(Robolectric.buildActivity(NetTypeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
		// The round's settings intent is used to build the settings page below.
		Intent set = checkMenu(startRound(0));
		// The settings page points the app at a server and sets the total, refusing a non-number.
		SetActivity settings = Robolectric.buildActivity(SetActivity.class, set).setup().get();
		edit(settings, "edittext_asr_ip", " 10.0.0.7 ");
		assertEquals("10.0.0.7", AppConfig.getInstance(app).getAsrIP());
		assertEquals("http://10.0.0.7", LasfConstant.getLasfServerBaseUrl(app));
		assertEquals("30", edit(settings, "edittext_total_times", "30"));
		assertEquals(30, AppConfig.getInstance(app).getTotalTimes());
		// A non-number is refused with a toast and the stored total stays 30.
		assertEquals("30", edit(settings, "edittext_total_times", "many"));
		assertEquals("请输入数字", ShadowToast.getTextOfLatestToast());
		assertEquals(30, AppConfig.getInstance(app).getTotalTimes());
	}

	/** Taps the setting in the list, types the value into its dialog and taps OK; returns the kept value. */
	private static String edit(SetActivity settings, String key, String value) {
		EditTextPreference preference = (EditTextPreference) settings.findPreference(key);
		// The list row clicked is the preference's order, which is taken as its position in the
		// list.
		settings.getListView().performItemClick(null, preference.getOrder(), 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		preference.getEditText().setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the preference store the value before getText reads it back.
		shadowOf(Looper.getMainLooper()).idle();
		return preference.getText();
	}

	/**
	 * Through the real options menu: update runs only when none runs, quit closes; returns what
	 * settings started.
	 */
	private Intent checkMenu(Activity activity) throws Exception {
		// Opening the real menu and idling the looper builds the options menu that shadowOf then
		// returns.
		activity.openOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		Menu menu = shadowOf(activity).getOptionsMenu();
		// The first item starts SetActivity for a result.
		menu.performIdentifierAction(Menu.FIRST, 0);
		Intent set = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(SetActivity.class.getName(), set.getComponent().getClassName());

		// The stand-in's flag marks a check as running: with it set, "升级" starts none.
		int updates = ShadowLog.getLogsForTag("SUS").size();
		// The static field started is set by reflection. It must be reset to false afterwards, or
		// later update checks would be skipped.
		Field started = SUS.class.getDeclaredField("started");
		started.setAccessible(true);
		started.set(null, true);
		menu.performIdentifierAction(Menu.FIRST + 6, 0);
		// Update checks run on threads named SUS, so they are joined before the log is counted.
		joinUpdates();
		assertEquals(updates, ShadowLog.getLogsForTag("SUS").size());
		started.set(null, false);
		menu.performIdentifierAction(Menu.FIRST + 6, 0);
		joinUpdates();
		assertEquals(updates + 1, ShadowLog.getLogsForTag("SUS").size());

		assertFalse(activity.isFinishing());
		// The quit item finishes the activity.
		menu.performIdentifierAction(Menu.FIRST + 5, 0);
		assertTrue(activity.isFinishing());
		return set;
	}

	private static void joinUpdates() throws InterruptedException {
		// Joins the SUS threads alive at the time of the snapshot; a thread started after it is
		// not waited for.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if ("SUS".equals(thread.getName())) {
				thread.join();
			}
		}
	}

	@Test
	public void secondBackWithinTwoSecondsEndsTheApp() throws Exception {
		checkBack(Robolectric.buildActivity(NetTypeActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get());
		checkBack(startRound(0));
	}

	/**
	 * The first BACK shows the hint, one after more than 2 s (the app reads the real clock) shows it
	 * again, one within 2 s finishes the activity and calls System.exit(0), which a security manager
	 * turns into an exception here so that the test JVM lives on.
	 */
	private static void checkBack(Activity activity) throws InterruptedException {
		SecurityManager previous = System.getSecurityManager();
		// Allows every permission, so the previous manager can be restored later, and refuses only
		// exit, reporting its status in the exception message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			int toasts = ShadowToast.shownToastCount();
			KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			// The first BACK is consumed and shows the hint toast.
			assertTrue(activity.dispatchKeyEvent(back));
			assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
			// 2100 ms is past the 2 s window, so the next BACK counts as a first press again.
			Thread.sleep(2100);
			assertTrue(activity.dispatchKeyEvent(back));
			// One toast for each of the first two presses.
			assertEquals(toasts + 2, ShadowToast.shownToastCount());
			assertFalse(activity.isFinishing());
			try {
				// The third press comes within 2 s of the second, so it finishes the activity and
				// exits. The exit comes back here as the exception the manager throws.
				activity.dispatchKeyEvent(back);
				fail("no exit");
			} catch (SecurityException e) {
				assertEquals("exit 0", e.getMessage());
			}
			assertTrue(activity.isFinishing());
			// The exiting press shows no further toast.
			assertEquals(toasts + 2, ShadowToast.shownToastCount());
		} finally {
			// Restored even when an assertion fails, so later tests run with the JVM's own
			// manager.
			System.setSecurityManager(previous);
		}
	}
}
