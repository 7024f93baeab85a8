/*
 * Launches NetTypeActivity the way a launcher does under Robolectric, after AppHost.install() has
 * prepared the host, and reports what the first screen shows. The decor view tree is walked depth
 * first to print every visible non-empty text, then drawn into an ARGB bitmap that is written as a
 * PNG.
 */
package cn.nornetro.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher does, on the host that AppHost sets up, prints the texts that the
 * screen shows and saves a picture of it to target/start.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		AppHost.install();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() drives the activity through create, start, resume and making it visible, so the
		// decor view is laid out before it is measured below.
		NetTypeActivity activity = Robolectric.buildActivity(NetTypeActivity.class, launch).setup().get();
		View root = activity.getWindow().getDecorView();
		// The condition passed here is already true when it is first checked.
		AppHost.waitFor(() -> true);
		printTexts(root);
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
		// 0. The NATIVE graphics mode on the class is what lets draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		// The path is relative to the working directory, and the target folder must already exist
		// or the stream cannot be opened.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			// PNG is lossless, so the quality value of 100 has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen saved to target/start.png");
	}

	/**
	 * A view that is INVISIBLE or GONE returns before its children are visited, so a whole hidden
	 * subtree is skipped. Buttons and check boxes are TextView subclasses, so they print too, for
	 * example as "[CheckBox] ...".
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
