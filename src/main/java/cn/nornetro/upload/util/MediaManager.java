package cn.nornetro.upload.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.Observer;

public class MediaManager {

	private static final String TAG = MediaManager.class.getSimpleName();

	private MediaPlayer mPlayer;

	private static MediaManager mMediaManager;
	
	public static MediaManager getInstance() {
		if (mMediaManager == null) {
			synchronized (MediaManager.class) {
				if (mMediaManager == null) { 
					mMediaManager = new MediaManager();
				}
			}
		}
		return mMediaManager;
	}
	
	private MediaManager() {
		
	}
	
	/**
	 * The callback gets update(null, true) when playback completes, errors or fails to start. Each
	 * call stops and releases the player before it, as stop() does, and replaces mPlayer.
	 */
	public void play(Context context, int resId, final Observer callback) { 
		stop();
		mPlayer = MediaPlayer.create(context, resId);
		// MediaPlayer.create returns null if the resource cannot be prepared. The calls below then
		// throw and are caught, so the callback still fires.
		try { 
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { 

				@Override
				public void onCompletion(MediaPlayer mp) { 
					playFinish(callback);
				}
			});
			mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() { 

				@Override
				public boolean onError(MediaPlayer mp, int what, int extra) { 
					playFinish(callback);
					// Handled: false would make MediaPlayer call onCompletion too, a second update.
					return true;
				}
			});

			mPlayer.start();
		} catch (Exception ex) {
			Log.e(TAG, "play", ex);
			if (callback != null) callback.update(null, true);
		}
	}
	
	/**
	 * Clearing mPlayer after release keeps a later stop() from touching a released player.
	 */
	private void playFinish(final Observer callback) { 
		try { 
			if (mPlayer != null) { 
				mPlayer.release();
				mPlayer = null;
			}
		} catch (Exception ex) {
			Log.i(TAG, "playFinish " + ex.getMessage()); 
		}
		Log.i(TAG, "playFinish");
		if (callback != null) callback.update(null, true);
	}
	
	/**
	 * stop() never notifies the callback.
	 */
	public void stop() { 
		try {
			if (mPlayer != null) {
				mPlayer.stop();
				mPlayer.release();
			}
		} catch (Exception ex) {
			Log.i(TAG, "stop " + ex.getMessage()); 
		}
	}
}
