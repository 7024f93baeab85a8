package cn.nornetro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import cn.nornetro.upload.util.AndroidUtil;

import com.lenovo.lasf.speech.LasfConstant;
import com.lenovo.upload.domain.UserUtil;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import set.AppConfig;
import stubserver.StubServer;

/**
 * The host's part of a run, as an install and a launcher do it: the stub server on 127.0.0.1:80,
 * the app's own settings pointed at it, an ANDROID_ID and the manifest's permissions granted.
 */
public final class AppHost {
	public static final String DEVICE_ID = "a1b2c3d4e5f60708";
	public static final String HOST = "127.0.0.1";
	/** An address where nothing listens: the app pointed here sees its server down. */
	public static final String DOWN = "127.0.0.1:9";
	public static StubServer server;

	private AppHost() {
	}

	public static Application install() throws Exception {
		if (server == null) {
			server = StubServer.start(80);
		}
		Application app = RuntimeEnvironment.getApplication();
		// AppConfig, AndroidUtil and UserUtil keep the first Context (or its preferences, with a
		// saved tester) in static fields, which outlive a test.
		clearStatic(AppConfig.class, "instance");
		clearStatic(AndroidUtil.class, "instance");
		clearStatic(UserUtil.class, "instance");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE_ID);
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(),
				PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		pointAt(app, HOST);
		return app;
	}

	/** Points the app at a server through its own settings. */
	public static void pointAt(Application app, String host) {
		AppConfig.getInstance(app).setUploadIP(host);
		AppConfig.getInstance(app).setAsrIP(host);
		LasfConstant.setLasfServerBaseUrl(app, "http://" + host);
	}

	/** Feeds the microphone silence, then a loud 300 Hz tone (lengths in ms), then silence. */
	public static void speak(int leadMs, int toneMs) {
		sound(300, leadMs, leadMs + toneMs, 0);
	}

	/**
	 * The microphone hears 16 kHz mono 16-bit audio: a loud tone of hz from fromMs to toMs, silence
	 * before and after, for as long as it is read; each read waits sleepMs.
	 */
	public static void sound(double hz, long fromMs, long toMs, long sleepMs) {
		// One source for all reads: Robolectric asks the provider again on every read.
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			long position;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				for (int i = 0; i + 1 < size; i += 2, position++) {
					short v = position >= fromMs * 16 && position < toMs * 16
							? (short) (8000 * Math.sin(2 * Math.PI * hz * position / 16000.0)) : 0;
					data[offset + i] = (byte) v;
					data[offset + i + 1] = (byte) (v >> 8);
				}
				try {
					Thread.sleep(sleepMs);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	/** Runs the main looper until the condition holds, for up to 20 s. */
	public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			Thread.sleep(20);
		}
		return false;
	}

	private static void clearStatic(Class<?> type, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, null);
	}
}
