/*
 * Exercises the voice dialog view, JSONTool, UploadTask.accept and MediaManager through their
 * public calls, each test starting from AppHost.install. The dialog tests call the recognizer
 * callbacks by hand, then check which centre child and button row show and in what order the
 * listeners hear. Time passes only when a test idles the main looper for a set duration.
 * MediaManager runs on Robolectric's media player, which finds each clip's length and errors by
 * its data source.
 */
package cn.nornetro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ViewAnimator;

import cn.nornetro.upload.util.CloundResult;
import cn.nornetro.upload.util.JSONTool;
import cn.nornetro.upload.util.MediaManager;

import com.lenovo.lasf.speech.view.LasfLiteDialogView;
import com.lenovo.lasf.speech.view.OnBtnClickListener;
import com.lenovo.lasf.speech.view.OnResultBackListener;
import com.lenovo.lasf.speech.view.StripView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The voice dialog view and the remaining public calls. */
@RunWith(RobolectricTestRunner.class)
public class PublicCallsTest {
	/**
	 * The Application from AppHost.install, used as the Context, for its files directory and for
	 * its package name in resource URIs.
	 */
	private Context app;

	@Before
	public void setUp() throws Exception {
		// Clears the static singletons and points the settings at the local server before every
		// test, so no test sees another's AppConfig or saved user.
		app = AppHost.install();
	}

	@Test
	public void dialogViewFollowsTheRecognizer() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LasfLiteDialogView view = new LasfLiteDialogView(activity);
		// The view is attached to a live activity, so its clicks and the animations it starts
		// behave as they do in the app.
		activity.setContentView(view);
		// Every listener call is recorded in order, and the last assertion compares the whole
		// list, so an extra, missing or reordered call fails the test.
		List<Object> heard = new ArrayList<>();
		view.setOnBtnClickListener(new OnBtnClickListener() {
			public void onBtnStopClick() {
				heard.add("stop");
			}

			public void onBtnCancelClick() {
				// Records the visibility at the moment of cancel; the expected GONE shows the view
				// is already hidden when the listener runs.
				heard.add("cancel, visibility " + view.getVisibility());
			}
		});
		view.onError(1); // no result listener yet: dropped
		view.setOnResultBackListener(new OnResultBackListener() {
			public void onErrorBack(int error) {
				heard.add(error);
			}

			public void onResultBack(Bundle results) {
				heard.add(results);
			}
		});
		StripView strip = view.findViewById(R.id.lasf_lite_recording_center_inside_halo_circle);
		assertNotNull(strip.getBackground());
		// Child 0 is the layout shown while recording and child 1 the one shown while recognising,
		// as the assertions after show and after the end of speech check.
		ViewAnimator centre = view.findViewById(R.id.lasf_lite_center_layout);
		View wav = view.findViewById(R.id.lasf_lite_recording_center_wav_circle);
		View recordingButtons = view.findViewById(R.id.lasf_lite_bottom_two_element_layout);
		View recognizingButtons = view.findViewById(R.id.lasf_lite_bottom_one_element_layout);

		view.show();
		assertEquals(0, centre.getDisplayedChild());
		assertEquals(View.VISIBLE, recordingButtons.getVisibility());
		assertEquals(View.GONE, recognizingButtons.getVisibility());
		// The wave pulses only for a level above a fifth of the running average (a silent start
		// has an average of 0).
		view.onBeginningOfSpeech();
		view.onRmsChanged(0f);
		assertNull(wav.getAnimation());
		view.onRmsChanged(10f);
		assertNotNull(wav.getAnimation());
		// The left button reports stop and the right reports cancel, which also hides the whole
		// view.
		view.findViewById(R.id.lasf_lite_bottom_left).performClick();
		view.findViewById(R.id.lasf_lite_bottom_right).performClick();
		assertEquals(View.GONE, view.getVisibility());

		// The same view is shown again and starts once more from the recording layout.
		view.show();
		view.onEndOfSpeech();
		// The switch to the recognising layout is checked only after 500 ms of main-looper time
		// has run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, centre.getDisplayedChild());
		assertEquals(View.GONE, recordingButtons.getVisibility());
		assertEquals(View.VISIBLE, recognizingButtons.getVisibility());
		Bundle results = new Bundle();
		// Both the result and the error 7 now reach the result listener, in that order, because it
		// was set after the first onError.
		view.onResults(results);
		view.onError(7);
		// The single button of the recognising row reports cancel too and hides the view.
		view.findViewById(R.id.lasf_lite_bottom_btncancle).performClick();
		assertEquals(View.GONE, view.getVisibility());
		assertEquals(Arrays.asList("stop", "cancel, visibility " + View.GONE, results, 7,
				"cancel, visibility " + View.GONE), heard);
	}

	@Test
	public void hiddenDialogStartsNoLoops() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LasfLiteDialogView view = new LasfLiteDialogView(activity);
		activity.setContentView(view);
		View point = view.findViewById(R.id.lasf_lite_recogizing_center_point1);
		// speech ends and the dialog is closed at once: before the points and the idle mic start
		view.show();
		view.onEndOfSpeech();
		view.hide();
		// One second of looper time is long enough for the delayed starts that hide has to cancel;
		// the first point never turns pressed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(point.isPressed());
		// nothing is left to run: neither the blinking points nor the idle mic loop
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void jsonToolReadsResultsAndWritesFriendsAndFiles() throws Exception {
		// Each object's distance and name become a CloundResult's distance and text, keeping the
		// array's order.
		List<CloundResult> results = JSONTool.processJsonResult(
				"[{\"distance\":3,\"name\":\"张三\"},{\"distance\":0,\"name\":\"李四\"}]");
		assertEquals(2, results.size());
		assertEquals(3, results.get(0).distance);
		assertEquals("张三", results.get(0).text);
		assertEquals(0, results.get(1).distance);
		assertEquals("李四", results.get(1).text);
		// A body that is not JSON gives null rather than an empty list.
		assertNull(JSONTool.processJsonResult("<html>busy</html>"));
		// An entry without a name makes the whole result null, not a shorter list.
		assertNull(JSONTool.processJsonResult("[{\"distance\":3}]"));

		// The numbers go into an "add" array in the given order; an empty input gives an empty
		// array.
		assertEquals("{\"add\":[\"138\",\"139\"]}", JSONTool.getFriendsList(new String[] {"138", "139"}));
		assertEquals("{\"add\":[]}", JSONTool.getFriendsList(new String[0]));

		File file = new File(app.getFilesDir(), "friends.json");
		// Storing the short text after this longer one shows no leftover tail, so storeFile
		// replaces the file's contents.
		JSONTool.storeFile(file, "an older, longer text");
		JSONTool.storeFile(file, "{\"add\":\n[\"138\"]}\r\n");
		// Reading back drops the line breaks: "{\"add\":\n[\"138\"]}\r\n" comes back as
		// {"add":["138"]}.
		assertEquals("{\"add\":[\"138\"]}", JSONTool.inputStreamTOString(new FileInputStream(file)));
		// a file that cannot be opened is reported, not taken as stored
		assertThrows(IOException.class, () -> JSONTool.storeFile(new File(app.getFilesDir(), "no/such.json"), "{}"));
	}

	@Test
	public void uploadTaskAcceptRecordsNothingForAnUnknownFlag() {
		// Clears UploadTask's recorded state first, so calls from earlier tests cannot change what
		// accept returns; both calls below must return false.
		UploadTask.reset();
		assertFalse(UploadTask.accept(100, 9, System.currentTimeMillis(), "?", 0, app, 1, 0));
		assertFalse(UploadTask.accept(120, 1, System.currentTimeMillis(), "?", 0, app, 1, 0));
	}

	@Test
	public void mediaManagerTellsTheCallbackWhenPlaybackEndsFailsOrCannotStart() {
		List<Object> updates = new ArrayList<>();
		// The two drawable ids only supply distinct android.resource URIs; each gets a 100 ms
		// clip, the second with an error at 50 ms.
		int ends = R.drawable.app_icon;
		int fails = R.drawable.btn_recognize;
		ShadowMediaPlayer.addMediaInfo(source(ends), new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(100, 0);
		// Error what 1, extra 0, raised 50 ms into playback.
		failing.scheduleErrorAtOffset(50, 1, 0);
		ShadowMediaPlayer.addMediaInfo(source(fails), failing);

		MediaManager.getInstance().play(app, ends, (o, arg) -> updates.add(arg));
		// Nothing is reported before looper time passes; the single true comes after the 100 ms
		// clip ends.
		assertEquals(0, updates.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Arrays.asList(true), updates);

		updates.clear();
		MediaManager.getInstance().play(app, fails, (o, arg) -> updates.add(arg));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// A playback error is reported the same way as an end: one true.
		assertEquals(Arrays.asList(true), updates);

		// a sound played over a shorter one: only the second one's end is told, when it comes
		List<Object> second = new ArrayList<>();
		// Registering the same URI again replaces the failing clip with a 1000 ms one that plays
		// to its end.
		ShadowMediaPlayer.addMediaInfo(source(fails), new ShadowMediaPlayer.MediaInfo(1000, 0));
		updates.clear();
		// The second play replaces the first, whose callback is never called, not even after its
		// 100 ms.
		MediaManager.getInstance().play(app, ends, (o, arg) -> updates.add(arg));
		MediaManager.getInstance().play(app, fails, (o, arg) -> second.add(arg));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(Arrays.asList(), updates);
		assertEquals(Arrays.asList(), second);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The second clip's end arrives between 500 ms and 1100 ms of looper time, matching its
		// 1000 ms length.
		assertEquals(Arrays.asList(true), second);

		updates.clear();
		// An id with no resource cannot start playing, and the callback gets true at once, without
		// any looper time.
		MediaManager.getInstance().play(app, 0x7f0affff /* no such resource */, (o, arg) -> updates.add(arg));
		assertEquals(Arrays.asList(true), updates);
	}

	/**
	 * Robolectric's player looks up MediaInfo by DataSource, so each clip is registered under the
	 * android.resource URI of its id.
	 */
	private DataSource source(int resId) {
		return DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + resId);
	}
}
