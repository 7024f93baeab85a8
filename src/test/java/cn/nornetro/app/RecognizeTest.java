/*
 * Drives the MFE page end to end against the local server: AppHost feeds the microphone a chosen
 * sound, a test clicks record and polls the result text, then checks the page's state, the score
 * and what the server stored. Private state of the page (its recording and HTTP threads, its
 * ReconizeTask) is read by reflection. One test runs DoUpLoadTask alone against its own HttpServer
 * to check its bounded queue, stop and shutdown; another round-trips a PCM file through Jspeex.
 * tearDown waits for every upload thread to go idle before destroying a page still open.
 */
package cn.nornetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.nornetro.upload.DoUpLoadTask;
import cn.nornetro.upload.util.NetworkClient;

import com.java.expand.domain.ReconizeResponse;

import com.java.expand.domain.ReconizeTask;
import com.java.jspeex.Jspeex;
import com.lenovo.lasf.speech.LasfMainActivity;
import com.lenovo.lasf.speech.engine.ThinkitWebEngineHttpThread;
import com.lenovo.upload.domain.UserInfo;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import set.AppConfig;

/** Record and recognise a sentence, and upload the result. */
@RunWith(RobolectricTestRunner.class)
public class RecognizeTest {
	/**
	 * Holds the PCM and Speex files of a test and is deleted after it.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Application app;
	/**
	 * Null when no page was started or a test has already destroyed it; tearDown checks this.
	 */
	private ActivityController<MFE> controller;
	private MFE mfe;
	/**
	 * The textResult view, where MFE shows the outcome of a recognition; tests poll its length to
	 * know a session has ended.
	 */
	private TextView result;

	@Before
	public void setUp() throws Exception {
		app = AppHost.install();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null) {
			// A page destroyed while an upload is still running could leave it unfinished, so
			// teardown first waits for every doUploadTask thread to be waiting, and fails if that
			// takes over 20 s.
			assertTrue(AppHost.waitFor(RecognizeTest::uploadsDone));
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void recordButtonRecognisesTheSentenceAndScoresIt() throws Exception {
		start();
		View next = mfe.findViewById(R.id.main_next_text);
		// Stays disabled until a sentence has passed.
		assertFalse(next.isEnabled());
		ImageView volume = mfe.findViewById(R.id.ImageViewVolume);
		// Resource ids of every drawable the volume image showed during the recording.
		Set<Integer> shown = new HashSet<Integer>();

		// 500 ms of silence, 1 s of tone, then silence for as long as the microphone is read.
		AppHost.speak(500, 1000);
		mfe.findViewById(R.id.ButtonRecognize).performClick();
		// one main-looper task at a time, to see each volume frame the handler shows
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = System.currentTimeMillis() + 20000;
		while (result.length() == 0 && System.currentTimeMillis() < end) {
			// With nothing queued, a short sleep lets the recording and HTTP threads post their
			// next message instead of spinning.
			if (looper.isIdle()) {
				Thread.sleep(5);
			} else {
				looper.runOneTask();
				// Read after each single task, so a frame set and replaced within one idle() pass
				// is not missed.
				shown.add(shadowOf(volume.getDrawable()).getCreatedFromResId());
			}
		}
		// besides listen_0 (set by the click) and recog_0 (end of speech), a louder listen_N showed
		shown.removeAll(Set.of(R.drawable.listen_0, R.drawable.recog_0));
		assertFalse(shown.isEmpty());
		// the stand-in server answers what it heard: the 1 s tone and the 1 s pause that ends it
		String text = result.getText().toString();
		assertTrue(text, text.matches("听到2\\.\\d秒语音，有声占比\\d+%"));
		// Takes the number before the percent sign: "听到2.1秒语音，有声占比45%" gives 45.
		int confidence = Integer.parseInt(text.replaceAll(".*占比(\\d+)%", "$1"));
		assertTrue(confidence > 0);
		// The percentage on screen must equal the score held in the page's ReconizeTask.
		assertEquals(confidence, task().getSumScore());
		assertTrue(next.isEnabled());
	}

	@Test
	public void resultHiddenBySettingStillPassesTheSentence() throws Exception {
		// With the result hidden, the page shows the pass text instead of the server's text, yet
		// still records the score and enables next.
		AppConfig.getInstance(app).setDisplayResult(false);
		start();
		AppHost.speak(500, 1000);
		mfe.findViewById(R.id.ButtonRecognize).performClick();
		assertTrue(AppHost.waitFor(() -> result.length() > 0));
		assertEquals(app.getString(R.string.info_test_result_pass), result.getText().toString());
		assertTrue(task().getSumScore() > 0);
		assertTrue(mfe.findViewById(R.id.main_next_text).isEnabled());
	}

	@Test
	public void soundWithoutVoiceFailsAndServerDownShowsConnectionError() throws Exception {
		start();
		View next = mfe.findViewById(R.id.main_next_text);
		View record = mfe.findViewById(R.id.ButtonRecognize);
		// a whistle starts speech, but the wideband codec does not carry it: no voiced frame reaches
		// the server, which answers an empty text
		AppHost.sound(7900, 0, 1000, 0);
		record.performClick();
		assertTrue(AppHost.waitFor(() -> result.length() > 0));
		// The failed text shows and next stays disabled.
		assertEquals(app.getString(R.string.info_test_result_failed), result.getText().toString());
		assertFalse(next.isEnabled());

		// Moves the upload address, the recognition address and the recognition client's base URL
		// to port 9, where nothing listens.
		AppHost.pointAt(app, AppHost.DOWN);
		AppHost.speak(500, 1000);
		record.performClick();
		assertTrue(AppHost.waitFor(() -> result.getText().toString().equals(app.getString(R.string.text_wrong_connect))));
		assertFalse(next.isEnabled());
		// After 500 ms the page is back to its idle state: record button shown, volume hidden,
		// record-again shown.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, record.getVisibility());
		assertEquals(View.INVISIBLE, mfe.findViewById(R.id.ImageViewVolume).getVisibility());
		assertEquals(View.VISIBLE, mfe.findViewById(R.id.ImageViewRecordAgain).getVisibility());
	}

	@Test
	public void silenceEndsTheRecordingByItself() throws Exception {
		start();
		View record = mfe.findViewById(R.id.ButtonRecognize);
		// zeros read as fast as asked: the front end reports no voice (3) before the 10 s timer
		AppHost.sound(0, 0, 0, 0);
		record.performClick();
		assertTrue(AppHost.waitFor(() -> result.length() > 0));
		// the session closes as after the timeout: no voiced frame, the connection-error text
		assertEquals(app.getString(R.string.text_wrong_connect), result.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, record.getVisibility());
	}

	@Test
	public void tappingTheVolumeImageStopsTheRecording() throws Exception {
		ImageView volume = recordEndlessSpeech();
		// The tap hides the volume and brings back the record button at once; the result still
		// arrives, starting with "听到".
		volume.performClick();
		assertEquals(View.INVISIBLE, volume.getVisibility());
		assertEquals(View.VISIBLE, mfe.findViewById(R.id.ButtonRecognize).getVisibility());
		assertTrue(AppHost.waitFor(() -> result.length() > 0));
		assertTrue(result.getText().toString(), result.getText().toString().startsWith("听到"));
	}

	@Test
	public void closingThePageEndsTheRecording() throws Exception {
		recordEndlessSpeech();
		// MFE is a LasfMainActivity, so its two worker threads are read from that class's private
		// fields, for waiting on them after the page is gone.
		Thread record = thread("recordThread");
		Thread http = thread("httpThread");
		controller.pause().stop().destroy();
		// Already destroyed, so tearDown must not destroy it again.
		controller = null;
		record.join(5000);
		http.join(5000);
		// Each thread must have ended within 5 s of the page being destroyed.
		assertFalse(record.isAlive());
		assertFalse(http.isAlive());
	}

	@Test
	public void recognisedResultIsUploadedWithItsAudio() throws Exception {
		start();
		UserInfo user = new UserInfo();
		user.setId(AppHost.DEVICE_ID);
		user.setUserName("tester");
		// Saves a tester whose id is the device id, so the count queried below belongs to this
		// device.
		UploadTask.upLoadUser(mfe, mfe.mHandler, user, MFE.mConfig);
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast("保存用户信息成功")));
		// an upload left from an earlier test would count too
		assertTrue(AppHost.waitFor(RecognizeTest::uploadsDone));
		// Only logs from the recording below are searched.
		ShadowLog.clear();
		int count = uploadedCount();

		AppHost.speak(500, 1000);
		mfe.findViewById(R.id.ButtonRecognize).performClick();
		// Waits for any upload response log, then requires the one that reports success.
		assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag("MFE").stream()
				.anyMatch(log -> log.msg.startsWith("upload response result is"))));
		assertTrue(ShadowLog.getLogsForTag("MFE").stream()
				.anyMatch(log -> log.msg.equals("upload response result is {\"status\":\"success\"}")));
		// This recording added exactly one upload to the tester's count.
		assertEquals(count + 1, uploadedCount());
		// The audio is stored under ASRStore/ and the ixid kept in ThinkitWebEngineHttpThread, and
		// it must begin with "OggS", the mark at the start of every Ogg page.
		byte[] audio = AppHost.server.getAudio().get("ASRStore/" + ThinkitWebEngineHttpThread.ixid + ".spx");
		assertEquals("OggS", new String(audio, 0, 4, "ISO-8859-1"));
	}

	@Test
	public void uploadWorkerDrainsAFullQueueAndWaitsAfterStop() throws Exception {
		// Keeps the first request open at the server, so the worker stays busy with it while tasks
		// pile up.
		CountDownLatch firstHeld = new CountDownLatch(1);
		AtomicInteger posts = new AtomicInteger();
		// Port 0 lets the system choose a free port, read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(AppHost.HOST, 0), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			if (posts.incrementAndGet() == 1) {
				try {
					firstHeld.await();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			byte[] body = "{\"status\":\"success\"}".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		AppConfig config = AppConfig.getInstance(app);
		// Uploads go to this server and read their audio from the temporary folder.
		config.setUploadIP(AppHost.HOST + ":" + server.getAddress().getPort());
		config.setPcmDir(folder.getRoot().getPath());
		// 32000 zero bytes, one second of 16 kHz 16-bit mono audio, named after ixid 7 set on the
		// response below.
		Files.write(new File(folder.getRoot(), "7.pcm").toPath(), new byte[32000]);
		ReconizeResponse response = new ReconizeResponse();
		response.setIxid(7);
		DoUpLoadTask upload = new DoUpLoadTask(new Handler(Looper.getMainLooper()), config);
		Thread worker = new Thread(upload, "upload worker");
		// Daemon, so a worker that never ends cannot keep the test JVM alive.
		worker.setDaemon(true);
		worker.start();
		// the first upload is held at the server while seven more come: the queue of five fills
		Thread adder = new Thread(() -> {
			for (int i = 0; i < 7; i++) {
				try {
					upload.addTask(response);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		adder.setDaemon(true);
		adder.start();
		// Worker holds task 1 at the server, tasks 2 to 6 fill the queue of five, and the seventh
		// add blocks, leaving the adder WAITING.
		assertTrue(AppHost.waitFor(() -> posts.get() == 1 && adder.getState() == Thread.State.WAITING));
		firstHeld.countDown();
		// Releasing the first post lets the queue drain, the seventh add goes in and the adder
		// ends.
		adder.join(10000);
		assertFalse("adding waits for ever", adder.isAlive());
		assertTrue(AppHost.waitFor(() -> posts.get() == 7));

		// stop: the worker waits (it does not spin) until work comes again; shutdown ends it
		upload.stop();
		// Twenty checks 5 ms apart must all find the worker WAITING; a worker that spins or sleeps
		// on a timer would show another state.
		assertTrue(AppHost.waitFor(() -> {
			for (int i = 0; i < 20; i++) {
				if (worker.getState() != Thread.State.WAITING) {
					return false;
				}
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return true;
		}));
		// Work added after stop is still taken up: the eighth post.
		upload.addTask(response);
		assertTrue(AppHost.waitFor(() -> posts.get() == 8));
		// Only shutdown ends the worker, within 5 s.
		upload.shutdown();
		worker.join(5000);
		assertFalse(worker.isAlive());
		server.stop(0);
	}

	@Test
	public void speexFileDecodesToTheSameLength() throws Exception {
		File pcm = folder.newFile("a.pcm");
		File spx = new File(folder.getRoot(), "a.spx");
		File back = new File(folder.getRoot(), "b.pcm");
		// 16050 samples, not a multiple of a frame: 100 frames of 160 and 50 more; the sine sets
		// only the high byte of each little-endian sample.
		byte[] samples = new byte[2 * 16050];
		for (int i = 0; i < samples.length; i += 2) {
			samples[i + 1] = (byte) (40 * Math.sin(i / 20.0));
		}
		Files.write(pcm.toPath(), samples);
		Jspeex.encode(pcm.getPath(), spx.getPath());
		Jspeex.decode(spx.getPath(), back.getPath());
		// Decoded samples minus the 16050 written; padding the last partial frame to a whole one
		// would give 101 frames, 16160 samples, extra 110.
		long extra = back.length() / 2 - samples.length / 2;
		// narrowband frames: 160 samples
		assertTrue("extra samples: " + extra, extra >= 0 && extra < 160);
	}

	/** MFE as NetTypeActivity starts it, once its first sentence shows. */
	private void start() throws Exception {
		Intent intent = new Intent(app, MFE.class)
				.putExtra("testEnv", app.getResources().getStringArray(R.array.user_test_env)[3])
				.putExtra("itemcount", 10).putExtra("totalFinished", 0).putExtra("tasktype", "app");
		controller = Robolectric.buildActivity(MFE.class, intent).setup();
		mfe = controller.get();
		result = mfe.findViewById(R.id.textResult);
		TextView sentence = mfe.findViewById(R.id.main_random_text);
		// The sentence has loaded once its text starts with the opening quote mark, and only then
		// is recording started.
		assertTrue(AppHost.waitFor(() -> sentence.getText().toString().startsWith("“")));
	}

	/** Starts the page and records speech that never ends by itself, until its volume shows. */
	private ImageView recordEndlessSpeech() throws Exception {
		start();
		ImageView volume = mfe.findViewById(R.id.ImageViewVolume);
		// A tone from the first sample with no end, so speech never ends by itself; each read
		// waits 5 ms, keeping the audio at a bounded pace.
		AppHost.sound(300, 0, Integer.MAX_VALUE, 5);
		mfe.findViewById(R.id.ButtonRecognize).performClick();
		// Any drawable other than listen_0 means the volume has changed and the recording is under
		// way.
		assertTrue(AppHost.waitFor(() -> shadowOf(volume.getDrawable()).getCreatedFromResId() != R.drawable.listen_0));
		return volume;
	}

	/** Every upload thread of the app waits for work (or has ended). */
	private static boolean uploadsDone() {
		// allMatch is true for an empty stream, so having no upload thread at all also counts as
		// done.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("doUploadTask"))
				.allMatch(t -> t.getState() == Thread.State.WAITING);
	}

	/** The tester's count on the server, as the network page asks for it. */
	private static int uploadedCount() throws Exception {
		// The "$" in the URL template is replaced by the host.
		String url = NetworkClient.ServerInterfaceURL.ASR_SERVER_URL_USER.replace("$", AppHost.HOST);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("method", "query");
		headers.put("id", AppHost.DEVICE_ID);
		// The server answers the query with the count as a plain integer in the body.
		return Integer.parseInt(EntityUtils.toString(NetworkClient.sendRequest(url, headers, null, 10).getEntity()));
	}

	private Thread thread(String name) throws Exception {
		Field field = LasfMainActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return (Thread) field.get(mfe);
	}

	private ReconizeTask task() throws Exception {
		Field field = MFE.class.getDeclaredField("reconizeTask");
		field.setAccessible(true);
		return (ReconizeTask) field.get(mfe);
	}
}
