/*
 * Exercises the speech side under Robolectric against AppHost's server. It covers LasfService
 * start-up and binding, LasfProxyEngine sessions (results, silence, stop, abort, a busy
 * microphone), the log broadcast, contact sync and PCM upload, the crash handler, and
 * LogcatHelper. Engine tests build the engine with proxy, whose callback writes event names into
 * events and the result bundle or error code into fields, then script the audio with mic before
 * startRecognize. Callbacks come on other threads, so those fields are volatile, events is a
 * synchronized list, and tests wait on them with AppHost.waitFor. Two shadows, applied per test
 * with @Config, replace the permission checker and the microphone.
 */
package cn.nornetro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.AttributionSource;
import android.content.Context;
import android.content.Intent;
import android.content.PermissionChecker;
import android.media.AudioRecord;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.speech.IRecognitionListener;
import android.speech.IRecognitionService;
import android.speech.RecognitionService;

import com.lenovo.lasf.log.LasfLog;
import com.lenovo.lasf.log.WebLog;
import com.lenovo.lasf.speech.LasfConstant;
import com.lenovo.lasf.speech.LasfService;
import com.lenovo.lasf.speech.UpdateLogReceiver;
import com.lenovo.lasf.speech.engine.ICallback;
import com.lenovo.lasf.speech.engine.LasfProxyEngine;
import com.lenovo.lasf.speech.engine.ThinkitWebEngine;
import com.lenovo.lasf.speech.net.LasfClient;
import com.lenovo.lasf.speech.net.SecUtil;
import com.lenovo.lasf.util.SPUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.LockSupport;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import log.LogcatHelper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

import set.AppConfig;

/** The speech service, the recognition engine API, the logs, the crash file, logcat. */
@RunWith(RobolectricTestRunner.class)
public class SpeechServiceTest {
	private Application app;
	/**
	 * Callback names in the order they arrived, leaving out the frequent ones that race the
	 * others.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * The last results bundle; mic resets it to null before each session.
	 */
	private volatile Bundle results;
	private volatile int error;
	/**
	 * The AudioRecord the engine created most recently, captured by the source provider in mic.
	 */
	private volatile AudioRecord mic;

	@Before
	public void setUp() throws Exception {
		app = AppHost.install();
	}

	@Test
	public void serviceConnectsAndInitialisesTheWebEngine() throws Exception {
		// Removing the stored uid makes the service fetch one from the server as it is created.
		app.getSharedPreferences(LasfConstant.SP_NAME, 0).edit().remove("uid").commit();
		Robolectric.buildService(LasfService.class).create();
		assertTrue(AppHost.waitFor(() -> SPUtil.getLong("uid", Long.MIN_VALUE) != Long.MIN_VALUE));
		long stored = SPUtil.getLong("uid", Long.MIN_VALUE);
		// The uid the service stored must equal the one a direct connect2 returns.
		assertEquals(LasfClient.connect2(app).getLong("uid"), stored);
		// The web engine logs this message under this tag once its initialisation succeeds.
		assertTrue(AppHost.waitFor(() -> ShadowLog.getLogsForTag("ThinkitWebEngineCompressHandler").stream()
				.anyMatch(log -> log.msg.equals("mfe 初始化成功"))));
	}

	/** The system's check of the microphone permission, which Robolectric does not publish. */
	@Implements(PermissionChecker.class)
	public static class SystemPermissionChecker {
		@Implementation
		protected static int checkPermissionForPreflight(Context context, String permission, AttributionSource source) {
			return context.checkSelfPermission(permission);
		}

		@Implementation
		protected static int checkPermissionAndStartDataDelivery(Context context, String permission,
				AttributionSource source, String message) {
			return context.checkSelfPermission(permission);
		}

		@Implementation
		protected static void finishDataDelivery(Context context, String op, AttributionSource source) {
		}
	}

	@Test
	@Config(shadows = SystemPermissionChecker.class)
	public void clientBindsToTheServiceAndGetsTheResult() throws Exception {
		LasfService service = Robolectric.buildService(LasfService.class).create().get();
		// Binds as a client would, with the RecognitionService interface action.
		IBinder binder = service.onBind(new Intent(RecognitionService.SERVICE_INTERFACE));
		Binder client = new Binder();
		// A dynamic listener: asBinder returns a local Binder, onResults keeps the bundle, and the
		// remaining callbacks are recorded by name.
		IRecognitionListener listener = (IRecognitionListener) Proxy.newProxyInstance(
				IRecognitionListener.class.getClassLoader(), new Class<?>[] { IRecognitionListener.class },
				(p, method, args) -> {
					String name = method.getName();
					if (name.equals("asBinder")) {
						return client;
					} else if (name.equals("onResults")) {
						results = (Bundle) args[0];
					}
					// Partial results, RMS and buffer callbacks come from other threads and
					// interleave with the rest, so they are left out of the order check.
					if (!name.matches("onRmsChanged|onBufferReceived|onPartialResults")) {
						events.add(name);
					}
					return null;
				});
		AppHost.speak(500, 1000);
		IRecognitionService.Stub.asInterface(binder).startListening(new Intent().putExtra("speech_domain", "app"),
				listener, app.getAttributionSource());
		assertTrue(AppHost.waitFor(() -> results != null));
		assertEquals(Arrays.asList("onReadyForSpeech", "onBeginningOfSpeech", "onEndOfSpeech", "onResults"), events);
		assertTrue(results.getStringArrayList("results_recognition").get(0).startsWith("听到"));
	}

	@Test
	public void engineRecognisesSpeechAndReportsSilence() throws Exception {
		LasfProxyEngine proxy = proxy();
		// Server logs that existed before this session are skipped, so only logs from this session
		// can match.
		int logs = AppHost.server.getLogs().size();
		// 1000 ms of tone, then 1500 ms of silence that ends the speech.
		mic(proxy, 1000, 1500);
		proxy.startRecognize(new Intent().putExtra("speech_domain", "app"));
		assertTrue(AppHost.waitFor(() -> results != null));
		assertEquals(Arrays.asList("readyForSpeech", "beginningOfSpeech", "endOfSpeech", "results"), events);
		String text = results.getStringArrayList("results_recognition").get(0);
		assertTrue(text, text.startsWith("听到"));
		float confidence = results.getFloatArray("confidence_scores")[0];
		// The first confidence score must fall in (0, 1].
		assertTrue(confidence > 0 && confidence <= 1);
		assertTrue(AppHost.waitFor(() -> AppHost.server.getLogs().stream().skip(logs).anyMatch(l -> l.contains(text))));

		events.clear();
		// Silence only: no speech begins, and the session ends with error 3.
		mic(proxy, 0, 13000);
		proxy.startRecognize(new Intent().putExtra("speech_domain", "app"));
		assertTrue(AppHost.waitFor(() -> events.contains("error")));
		assertEquals(Arrays.asList("readyForSpeech", "error"), events);
		assertEquals(3, error);
	}

	@Test
	public void stopAndAbortEndASession() throws Exception {
		LasfProxyEngine proxy = proxy();
		// the speaker holds: after the tone the microphone gives nothing, so only stop ends it
		mic(proxy, 1000, 0);
		proxy.startRecognize(new Intent().putExtra("speech_domain", "app"));
		assertTrue(AppHost.waitFor(() -> events.contains("beginningOfSpeech")));
		proxy.stopRecognize();
		// Advances the main looper by 400 ms so that work the stop posted can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(AppHost.waitFor(() -> results != null));
		assertEquals(Arrays.asList("readyForSpeech", "beginningOfSpeech", "endOfSpeech", "results"), events);

		events.clear();
		mic(proxy, 1000, 0);
		proxy.startRecognize(new Intent().putExtra("speech_domain", "app"));
		assertTrue(AppHost.waitFor(() -> events.contains("beginningOfSpeech")));
		// An abort stops the engine at once, releases the microphone, and reports no further
		// events.
		proxy.abortRecognizeAndExit();
		assertFalse(proxy.isRunning());
		assertTrue(AppHost.waitFor(() -> mic.getRecordingState() == AudioRecord.RECORDSTATE_STOPPED));
		assertEquals(Arrays.asList("readyForSpeech", "beginningOfSpeech"), events);
	}

	@Test
	public void stopBeforeAnySpeechReportsNoSound() throws Exception {
		LasfProxyEngine proxy = proxy();
		// end is 0, so the microphone never gives data; stopping before any speech ends in error
		// 3.
		mic(proxy, 0, 0);
		proxy.startRecognize(new Intent().putExtra("speech_domain", "app"));
		proxy.stopRecognize();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue(AppHost.waitFor(() -> events.contains("error")));
		assertEquals(Arrays.asList("readyForSpeech", "error"), events);
		assertEquals(3, error);
	}

	/** A microphone that another app holds: it cannot start recording. */
	@Implements(AudioRecord.class)
	public static class BusyMicrophone {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channels, int format) {
			// A fixed minimum buffer size, so an AudioRecord can still be constructed before
			// recording fails.
			return 1280;
		}

		@Implementation
		protected void startRecording() {
			// Starting to record fails the way an uninitialised recorder does; the engine must end
			// the session with error 3 alone.
			throw new IllegalStateException("startRecording() called on an uninitialized AudioRecord.");
		}
	}

	@Test
	@Config(shadows = BusyMicrophone.class)
	public void busyMicrophoneEndsTheSessionWithAnError() throws Exception {
		LasfProxyEngine proxy = proxy();
		proxy.startRecognize(new Intent().putExtra("speech_domain", "app"));
		assertTrue(AppHost.waitFor(() -> events.contains("error")));
		assertEquals(Arrays.asList("error"), events);
		assertEquals(3, error);
		assertFalse(proxy.isRunning());
	}

	@Test
	public void logBroadcastReachesTheServer() throws Exception {
		// The nanoTime text makes this log unique, so the server check matches only this test's
		// log.
		String json = new LasfLog("", 1L, 2L, new ArrayList<WebLog>(), "[" + System.nanoTime() + "]").toString();
		app.sendBroadcast(new Intent(app, UpdateLogReceiver.class).putExtra("log_text", json));
		assertTrue(AppHost.waitFor(() -> AppHost.server.getLogs().contains(json)));
	}

	@Test
	public void syncContactsAndPostPcm() throws Exception {
		// Sends two names; the server's count and stored contacts must show both.
		JSONObject synced = LasfClient.syncContacts(app, 10001L, new String[] { "张三", "李四" });
		assertEquals(2, synced.getInt("count"));
		assertTrue(AppHost.server.getContacts().containsAll(Arrays.asList("张三", "李四")));

		byte[] pcm = { 1, 2, 3, 4, 5, 6 };
		long ixid = System.nanoTime();
		String posted = LasfClient.postPcm(LasfConstant.URL_POSTPcm(AppHost.HOST), pcm, "你好", ixid);
		assertEquals("success", new JSONObject(posted).getString("status"));
		// The server keeps each upload's audio under lasf/<ixid>.pcm.
		assertArrayEquals(pcm, AppHost.server.getAudio().get("lasf/" + ixid + ".pcm"));

		List<String> bodies = Collections.synchronizedList(new ArrayList<String>());
		// A local server on a free port that answers every request with a fail status and keeps
		// each request body.
		HttpServer refusing = HttpServer.create(new InetSocketAddress(AppHost.HOST, 0), 0);
		refusing.createContext("/", ex -> {
			bodies.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			byte[] fail = "{\"status\":\"fail\"}".getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, fail.length);
			ex.getResponseBody().write(fail);
			ex.close();
		});
		refusing.start();
		try {
			// The base URL now points at that server, so a contact sync is refused with an
			// IOException.
			LasfConstant.setLasfServerBaseUrl(app, "http://" + AppHost.HOST + ":" + refusing.getAddress().getPort());
			IOException e = assertThrows(IOException.class,
					() -> LasfClient.syncContacts(app, 10001L, new String[] { "张三" }));
			assertEquals("同步联系人失败", e.getMessage());
			// the key the upload sends is the one for the time it sends
			LasfClient.postPcm("http://" + AppHost.HOST + ":" + refusing.getAddress().getPort() + "/lasf/asr/rvd",
					pcm, "你好", ixid);
			String upload = bodies.get(bodies.size() - 1);
			// The key sent must equal SecUtil.genKey computed from the did and stm parts of the
			// same request body.
			assertEquals(SecUtil.genKey(part(upload, "did"), Long.parseLong(part(upload, "stm"))), part(upload, "key"));
		} finally {
			refusing.stop(0);
		}
	}

	/** The value of a part of a multipart body. */
	private static String part(String body, String name) {
		// Finds the part's name, skips lazily to the first blank line, and takes the value up to
		// the next CRLF. For example, name="stm" followed by two CRLFs and then 123 gives "123".
		Matcher m = Pattern.compile("name=\"" + name + "\"[\\s\\S]*?\r\n\r\n(.*?)\r\n").matcher(body);
		assertTrue(name, m.find());
		return m.group(1);
	}

	/**
	 * The handler ends the process with System.exit; a security manager that refuses the exit (and
	 * notes its status) keeps this JVM alive while the crash in a thread of its own runs the real
	 * handler. Java 17 allows installing one (with a warning).
	 */
	@Test
	public void crashWritesTheStackAndVersionThenExits() throws Exception {
		List<String> exits = Collections.synchronizedList(new ArrayList<String>());
		String boom = "boom " + System.nanoTime();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
				// Exit checks reach this method as permissions named exitVM.<status>; any other
				// permission is allowed.
				if (perm.getName().startsWith("exitVM.")) {
					exits.add(perm.getName());
					throw new SecurityException(perm.getName());
				}
			}
		});
		try {
			Thread crash = new Thread(() -> {
				throw new IllegalStateException(boom);
			});
			crash.start();
			// Joining makes sure the handler has finished before the manager is removed.
			crash.join();
		} finally {
			System.setSecurityManager(null);
		}
		// Exactly one exit, with status 0.
		assertEquals(Arrays.asList("exitVM.0"), exits);
		String file = "";
		// Concatenates every file in the crash directory, so the checks below find this crash even
		// if older files are present.
		for (File f : new File(AppConfig.getInstance(app).getCrashDir()).listFiles()) {
			file += new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		}
		assertTrue(file, file.contains("packageName:cn.nornetro.app, versionName:1.0, versionCode:1"));
		assertTrue(file, file.contains("java.lang.IllegalStateException: " + boom));
		// The stack trace runs through this test's lambda, so this class's name appears in it.
		assertTrue(file, file.contains("at cn.nornetro.app.SpeechServiceTest"));
	}

	@Test
	public void logcatMissingIsLoggedNotThrown() {
		LogcatHelper.getInstance(app).start();
		LogcatHelper.getInstance(app).stop();
		// Start and stop must not throw; the failure to save logcat is logged under this tag.
		assertTrue(ShadowLog.getLogsForTag("LogcatHelper").stream()
				.anyMatch(log -> log.msg.startsWith("logcat not saved: ")));
	}

	/** The engine as a caller sets it up, reporting to a callback that notes the events. */
	private LasfProxyEngine proxy() throws Exception {
		LasfProxyEngine proxy = new LasfProxyEngine();
		// Installs the engine class before initEngine hands it the context and the callback.
		proxy.installEngine(ThinkitWebEngine.class);
		proxy.initEngine(app, (ICallback) Proxy.newProxyInstance(ICallback.class.getClassLoader(),
				new Class<?>[] { ICallback.class }, (p, method, args) -> {
					String name = method.getName();
					if (name.equals("results")) {
						results = (Bundle) args[0];
					} else if (name.equals("error")) {
						error = (Integer) args[0];
					}
					// partial results race endOfSpeech (other threads); the rest come in order
					if (!name.matches("rmsChanged|bufferReceived|partialResults")) {
						events.add(name);
					}
					return null;
				}));
		return proxy;
	}

	/**
	 * The microphone as a speaker uses it after the prompt: nothing until the engine runs, then a
	 * loud tone and silence (ms) of 16 kHz mono 16-bit audio, then no more data.
	 */
	private void mic(LasfProxyEngine proxy, int toneMs, int quietMs) {
		// Clears the previous result, so a later wait for results sees only this session's.
		results = null;
		// 16 kHz mono 16-bit audio is 32 bytes per ms, so (1000, 1500) gives a tone of 32000 bytes
		// and an end at 80000 bytes.
		int toneEnd = toneMs * 32;
		int end = (toneMs + quietMs) * 32;
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
			int position;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// While the engine is not running, or all the data has been read, the source
				// returns nothing and parks for 1 ms instead of spinning.
				if (!proxy.isRunning() || position >= end) {
					LockSupport.parkNanos(1000000);
					return 0;
				}
				int n = Math.min(size, end - position);
				for (int i = offset; i < offset + n; i += 2, position += 2) {
					// position counts bytes, that is two per sample, so the sine runs at 300 Hz
					// with amplitude 8000, and everything after the tone is zero.
					short v = position < toneEnd ? (short) (8000 * Math.sin(Math.PI * 300 * position / 16000.0)) : 0;
					// Each sample is written little-endian: low byte first, then high byte.
					data[i] = (byte) v;
					data[i + 1] = (byte) (v >> 8);
				}
				return n;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> {
			// Keeps the recorder the engine creates, so tests can check when its recording stops.
			mic = record;
			return source;
		});
	}
}
