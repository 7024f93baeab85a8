/*
 * Runs the network page (NetTypeActivity) and the opening of a round (MFE) under Robolectric
 * against the server that AppHost installs. It checks the status and count texts, the registration
 * dialog, the extras that start a round, and the retry after a sentence fetch times out. setUp
 * gives each test a fresh ANDROID_ID, and knownDevice seeds the server for that id through post
 * before networkPage builds the page, because the page asks the server as it opens. Work on other
 * threads is awaited with AppHost.waitFor on a condition, and AppHost.pointAt switches the app
 * between the live HOST and the DOWN address.
 */
package cn.nornetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.provider.Settings;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lenovo.upload.domain.UserUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import set.AppConfig;
import stubserver.StubServer;

/** The network page, registering a tester, beginning a round and its first sentence. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * Suffix the page appends to the network label when the server query got any answer.
	 */
	private static final String ANSWERED = "（服务器连接正常）";
	/**
	 * Suffix appended when the query got no answer, for example after pointAt(DOWN).
	 */
	private static final String UNREACHABLE = "（服务器无法连接）";
	private Application app;

	@Before
	public void setUp() throws Exception {
		// Every test starts from the Application that AppHost.install returns; the ANDROID_ID
		// below is written into it.
		app = AppHost.install();
		// The stub server keeps its registrations for the whole run: each test has a device of its own.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID,
				"reg" + System.nanoTime());
	}

	@Test
	public void networkPageShowsTheServersCountAndRefreshes() throws Exception {
		// Seeds the server before the page exists: the page asks for the finished count during
		// setup, and the note is read right after that first query.
		knownDevice(2);
		// The note shows this total next to the server's count, which gives "300 … 2".
		AppConfig.getInstance(app).setTotalTimes(300);
		NetTypeActivity page = networkPage();
		// No network is set here, so the label comes from Robolectric's default active network,
		// which this test expects to be mobile data.
		assertEquals("当前网络：移动数据" + ANSWERED, text(page, R.id.info_nettype_env));
		assertEquals("测试总量 300 条，您已完成 2 条。", text(page, R.id.info_nettype_note));

		// The refresh below now queries the unreachable address.
		AppHost.pointAt(app, AppHost.DOWN);
		page.findViewById(R.id.info_nettype_refresh).performClick();
		// The query shows a dialog while it runs, so the latest dialog no longer showing marks the
		// query's end.
		assertTrue(AppHost.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		assertEquals("当前网络：移动数据" + UNREACHABLE, text(page, R.id.info_nettype_env));
	}

	@Test
	public void networkPageOnWifiAndWithoutNetwork() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Replaces the active network with a connected Wi-Fi one before the page is built, so its
		// first query sees WLAN.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		NetTypeActivity page = networkPage();
		// an unregistered device is answered with 400, which still tells the server is there
		assertEquals("当前网络：WLAN" + ANSWERED, text(page, R.id.info_nettype_env));

		// With no active network, the refresh should skip the server query entirely.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// The dialog is captured before the click, so an identity check afterwards shows that no
		// new query dialog appeared.
		AlertDialog query = ShadowAlertDialog.getLatestAlertDialog();
		page.findViewById(R.id.info_nettype_refresh).performClick();
		assertEquals("当前网络：无网络连接", text(page, R.id.info_nettype_env));
		assertSame("no server query without a network", query, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void registerFromEnterThenEnterOpensTheTest() throws Exception {
		NetTypeActivity page = networkPage();
		page.findViewById(R.id.info_nettype_enter).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.username)).setText("");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the posted toast be shown before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(dialog.isShowing());

		((EditText) dialog.findViewById(R.id.username)).setText("张三");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A valid name is saved through the server on another thread; the success toast is the
		// signal to go on.
		assertTrue(AppHost.waitFor(() -> "保存用户信息成功".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals("张三", UserUtil.getInstance(app).loadUserInfo().getUserName());
		assertFalse(dialog.isShowing());

		((Spinner) page.findViewById(R.id.testenv)).setSelection(1);
		page.findViewById(R.id.info_nettype_enter).performClick();
		Intent round = shadowOf(page).getNextStartedActivity();
		assertEquals(MFE.class.getName(), round.getComponent().getClassName());

		// the user info menu of both activities shows the saved tester
		page.onOptionsItemSelected(new RoboMenuItem(page.ITEM_USERINFO));
		assertEquals("张三", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.username));
		MFE test = Robolectric.buildActivity(MFE.class, round).setup().get();
		// The round is built from the very intent the page started, and the check waits until a
		// quoted sentence has arrived.
		assertTrue(AppHost.waitFor(() -> text(test, R.id.main_random_text).startsWith("“")));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		test.onOptionsItemSelected(new RoboMenuItem(test.ITEM_USERINFO));
		// The round must open a dialog of its own, not leave the page's dialog as the latest one.
		assertNotSame(before, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("张三", text(ShadowAlertDialog.getLatestAlertDialog(), R.id.username));
	}

	@Test
	public void enterOnARegisteredDeviceBeginsARoundOfTen() throws Exception {
		knownDevice(2);
		NetTypeActivity page = networkPage();
		// no test environment chosen yet: a warning, and no round
		page.findViewById(R.id.info_nettype_enter).performClick();
		// With no environment picked, enter shows the warning toast and starts nothing.
		assertEquals(app.getString(R.string.info_nettype_warn_environment), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(page).getNextStartedActivity());

		((Spinner) page.findViewById(R.id.testenv)).setSelection(2);
		page.findViewById(R.id.info_nettype_enter).performClick();
		Intent round = shadowOf(page).getNextStartedActivity();
		assertEquals(MFE.class.getName(), round.getComponent().getClassName());
		assertEquals("app", round.getStringExtra("tasktype"));
		assertEquals(10, round.getIntExtra("itemcount", -1));
		// The totalFinished extra carries the count of 2 that knownDevice seeded on the server.
		assertEquals(2, round.getIntExtra("totalFinished", -1));
		// testEnv is the label at the chosen spinner position, taken from the same array resource.
		assertEquals(app.getResources().getStringArray(R.array.user_test_env)[2], round.getStringExtra("testEnv"));
		// Once the round is started, the page closes itself.
		assertTrue(page.isFinishing());
	}

	@Test
	public void sentenceTimesOutThenRetryFetchesIt() throws Exception {
		Intent round = new Intent(app, MFE.class).putExtra("tasktype", "app").putExtra("itemcount", 10)
				.putExtra("totalFinished", 0).putExtra("testEnv", "室外");
		// The round starts while the server is unreachable, so its first fetch times out.
		AppHost.pointAt(app, AppHost.DOWN);
		MFE test = Robolectric.buildActivity(MFE.class, round).setup().get();
		String timeout = app.getString(R.string.info_main_getting_text_timeout);
		assertTrue(AppHost.waitFor(() -> timeout.equals(text(test, R.id.main_random_text))));
		Button next = test.findViewById(R.id.main_next_text);
		// After the timeout the next button turns into an enabled retry button.
		assertEquals(R.drawable.btn_retry, shadowOf(next.getBackground()).getCreatedFromResId());
		assertTrue(next.isEnabled());

		AppHost.pointAt(app, AppHost.HOST);
		next.performClick();
		BufferedReader sentences = new BufferedReader(new InputStreamReader(
				StubServer.class.getResourceAsStream("sentences.txt"), StandardCharsets.UTF_8));
		// The expected sentence is the second tab-separated field of the first line of the
		// server's sentences.txt, wrapped in the quotes the app adds.
		String first = "“" + sentences.readLine().split("\t")[1] + "”";
		assertTrue(AppHost.waitFor(() -> first.equals(text(test, R.id.main_random_text))));
		// A fetch that succeeds on retry still counts as the first of the ten.
		assertEquals("1/10", text(test, R.id.main_text_counter));
	}

	/**
	 * Builds the page with an empty intent and returns only after its first server query ends.
	 * This relies on the page having shown a query dialog during setup.
	 */
	private static NetTypeActivity networkPage() throws Exception {
		NetTypeActivity page = Robolectric.buildActivity(NetTypeActivity.class, new Intent()).setup().get();
		assertTrue(AppHost.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing()));
		return page;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(AlertDialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** Registers this device at the server as an earlier run did, with that many results uploaded. */
	private void knownDevice(int finished) throws Exception {
		// The device id set in setUp is the id the server registers.
		String id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Registers the id first; the uploads below name it as their userId.
		post("UserServlet", "add", "text/plain", "{\"id\":\"" + id + "\"}");
		// Each upload is a multipart body with boundary b and two parts: reconizeresponse, holding
		// a JSON object with the userId, and rvd, holding the single byte x. finished = 2 makes
		// one add and two uploads.
		String part = "--b\r\nContent-Disposition: form-data; name=\"";
		for (int i = 0; i < finished; i++) {
			post("UploadServlet", "uploadPcm", "multipart/form-data; boundary=b", part + "reconizeresponse\"\r\n\r\n"
					+ "{\"userId\":\"" + id + "\"}\r\n" + part + "rvd\"\r\n\r\nx\r\n--b--\r\n");
		}
	}

	/**
	 * Sends one POST to the given servlet under /ASRStore on AppHost.HOST. The servlet's operation
	 * goes in a "method" request header, and any answer other than 200 fails the test.
	 */
	private static void post(String servlet, String method, String type, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + AppHost.HOST + "/ASRStore/" + servlet)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("method", method);
		c.setRequestProperty("Content-Type", type);
		try (OutputStream out = c.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, c.getResponseCode());
		c.disconnect();
	}
}
