package cn.nornetro.app;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lenovo.lasf.speech.view.LasfLiteDialogView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The voice dialog's spinning halo, painted for real. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HaloRingTest {

	@Test
	public void haloRingFollowsANewSize() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Drawable halo = new LasfLiteDialogView(activity).findViewById(R.id.lasf_lite_recognizing_halo_circle)
				.getBackground();
		halo.setBounds(0, 0, 100, 100);
		int small = paintedPixels(halo);
		halo.setBounds(0, 0, 200, 200);
		// four times the area: the ring is drawn again at the new size
		int large = paintedPixels(halo);
		assertTrue(small + " then " + large, large > 3 * small);
	}

	/** Pixels the drawable paints, on a canvas wide enough for any turn of its ring. */
	private static int paintedPixels(Drawable drawable) {
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.translate(150 - drawable.getBounds().centerX(), 150 - drawable.getBounds().centerY());
		drawable.draw(canvas);
		int[] pixels = new int[300 * 300];
		bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
		return (int) Arrays.stream(pixels).filter(p -> p != 0).count();
	}
}
