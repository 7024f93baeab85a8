/*
 * Drives a speech-recognition dialog from RecognitionListener callbacks. show() opens the
 * recording screen and, after 700 ms, starts a poll that keeps an idle pulse going. A loudness
 * update above a fraction of the utterance's running mean plays a wave animation instead. When
 * speech ends, the circles grow for 400 ms, then the recognizing screen appears, three dots blink
 * in turn and a 20 ms timer spins the halo. Results and errors go to OnResultBackListener and
 * button presses to OnBtnClickListener; hiding the view cancels the pending loops.
 */
package com.lenovo.lasf.speech.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognitionListener;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import cn.nornetro.app.R;

public class LasfLiteDialogView extends LinearLayout implements
		RecognitionListener, View.OnClickListener {
	/**
	 * Message codes for mHandler: the first schedules the three dot toggles, and the others each
	 * flip one dot.
	 */
	protected static final int WHAT_START_POINT_ANIM = 0;
	private static final int WHAT_POINT1 = 1;
	private static final int WHAT_POINT2 = 2;
	private static final int WHAT_POINT3 = 3;

	/**
	 * Milliseconds between flips of one dot, so one full on-off cycle of a dot takes 2400 ms.
	 */
	private static final int CENTER_POINT_ANIM_PERIOD = 1200;

	/**
	 * The default constructor binds it to the looper of the thread that builds the view; the dot
	 * messages reschedule themselves until onVisibilityChanged removes them on GONE.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_START_POINT_ANIM:
				// First flips come at 400, 800 and 1200 ms; since each dot then repeats every 1200
				// ms, the dots stay 400 ms apart and light in the order 1, 2, 3.
				mHandler.sendEmptyMessageDelayed(WHAT_POINT1, 400);
				mHandler.sendEmptyMessageDelayed(WHAT_POINT2, 800);
				mHandler.sendEmptyMessageDelayed(WHAT_POINT3, 1200);
				break;
			case WHAT_POINT1:
				if (mRecognizingPointAnim1.isPressed()) {
					mRecognizingPointAnim1.setPressed(false);
				} else {
					mRecognizingPointAnim1.setPressed(true);
				}
				mHandler.sendEmptyMessageDelayed(WHAT_POINT1,
						CENTER_POINT_ANIM_PERIOD);
				break;
			case WHAT_POINT2:
				if (mRecognizingPointAnim2.isPressed()) {
					mRecognizingPointAnim2.setPressed(false);
				} else {
					mRecognizingPointAnim2.setPressed(true);
				}
				mHandler.sendEmptyMessageDelayed(WHAT_POINT2,
						CENTER_POINT_ANIM_PERIOD);
				break;
			case WHAT_POINT3:
				if (mRecognizingPointAnim3.isPressed()) {
					mRecognizingPointAnim3.setPressed(false);
				} else {
					mRecognizingPointAnim3.setPressed(true);
				}
				mHandler.sendEmptyMessageDelayed(WHAT_POINT3,
						CENTER_POINT_ANIM_PERIOD);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Redraws the halo view every 20 ms so its drawable picks up a new clock angle; it stops on
	 * its own once the view is not VISIBLE, and removeCallbacks keeps only one copy pending.
	 */
	private Runnable timerRunnable = new Runnable() {
		@Override
		public void run() {
			if (getVisibility() == View.VISIBLE) {
				mRecognizingHaloAnim.invalidate();
				removeCallbacks(timerRunnable);
				postDelayed(timerRunnable, 20);
			}
		}
	};
	/**
	 * Polls every 50 ms for a chance to start the idle pulse; it reposts without checking
	 * visibility, so only the removeCallbacks in onVisibilityChanged on GONE ends the loop.
	 */
	Runnable defaultAnim = new Runnable() {
		@Override
		public void run() {
			startdefaultAnim();
			postDelayed(defaultAnim, 50);
		}
	};
	/**
	 * Field initializers run after the LinearLayout constructor, so getContext() is already set
	 * here; each animation is loaded once and reused for every utterance.
	 */
	Animation mWavAnimation = AnimationUtils.loadAnimation(getContext(),R.anim.lasf_lite_recoging_wav_anim);
	Animation mCenterCircleDefaultAnimation = AnimationUtils.loadAnimation(getContext(),R.anim.lasf_lite_recoging_center_default_anim);
	Animation mCenterCircleAnimation = AnimationUtils.loadAnimation(getContext(),R.anim.lasf_lite_recoging_center_anim);
	/**
	 * These track whether the wave and idle animations are playing, and they act as the guards
	 * that stop either one from restarting over the other.
	 */
	MyAnimationListener mAnimationListener = new MyAnimationListener();
	MyAnimationListener2 mAnimationListener2 = new MyAnimationListener2();
	/**
	 * Running sum, mean and count of loudness values for the current utterance, reset in
	 * onBeginningOfSpeech.
	 */
	float totalRms;
	float avgRms;
	
	int rmsCount;
	
	Context mContext;
	private RelativeLayout mContainerLayout;
	private ViewAnimator mCenterViewAnimator;
	private RelativeLayout mRecordingLayout;
	private TextView mRecordingWavCircle;
	private TextView mRecordingOutSideCircle;
	private StripView mRecordingInSideCircle;
	private RelativeLayout mRecordingCenterMicLayout;
	private TextView mRecordingCenterMic;
	private RelativeLayout mRcognizingLayout;
	private TextView mRecognizingDarkView;
	private TextView mRecognizingHaloAnim;
	private TextView mRecognizingPointAnim1;
	private TextView mRecognizingPointAnim2;
	private TextView mRecognizingPointAnim3;
	private RelativeLayout mBottomRecordingLayout;
	private RelativeLayout mBottomRecognizingLayout;
	private Button mBottomRecordingBtnStop;
	private Button mBottomRecordingBtnCancle;
	private Button mBottomRecognizingBtnCancle;

	OnBtnClickListener mOnBtnClickListener;
	OnResultBackListener mOnResultBackListener;

	public LasfLiteDialogView(Context context) {
		super(context);
		mContext = context;
		// Inflates the layout into this view; each cast below must match the type the layout
		// declares for that id, and bindEvent needs every field set first.
		inflate(context, R.layout.sc_speech_view, this);

		mContainerLayout = (RelativeLayout) findViewById(R.id.lasf_lite_bg);
		mCenterViewAnimator = (ViewAnimator) findViewById(R.id.lasf_lite_center_layout);

		mRecordingLayout = (RelativeLayout) findViewById(R.id.lasf_lite_recording_center_layout);
		mRecordingWavCircle = (TextView) findViewById(R.id.lasf_lite_recording_center_wav_circle);
		mRecordingOutSideCircle = (TextView) findViewById(R.id.lasf_lite_recording_center_outside_circle);
		mRecordingInSideCircle = (StripView) findViewById(R.id.lasf_lite_recording_center_inside_halo_circle);
		mRecordingCenterMicLayout = (RelativeLayout) findViewById(R.id.lasf_lite_recording_center_mic_layout);
		mRecordingCenterMic = (TextView) findViewById(R.id.lasf_lite_recording_center_mic);

		mRcognizingLayout = (RelativeLayout) findViewById(R.id.lasf_lite_recognizing_center_layout);
		mRecognizingDarkView = (TextView) findViewById(R.id.lasf_lite_recognizing_dark_circle);
		mRecognizingHaloAnim = (TextView) findViewById(R.id.lasf_lite_recognizing_halo_circle);
		mRecognizingPointAnim1 = (TextView) findViewById(R.id.lasf_lite_recogizing_center_point1);
		mRecognizingPointAnim2 = (TextView) findViewById(R.id.lasf_lite_recogizing_center_point2);
		mRecognizingPointAnim3 = (TextView) findViewById(R.id.lasf_lite_recogizing_center_point3);

		mBottomRecordingLayout = (RelativeLayout) findViewById(R.id.lasf_lite_bottom_two_element_layout);
		mBottomRecognizingLayout = (RelativeLayout) findViewById(R.id.lasf_lite_bottom_one_element_layout);
		mBottomRecordingBtnStop = (Button) findViewById(R.id.lasf_lite_bottom_left);
		mBottomRecordingBtnCancle = (Button) findViewById(R.id.lasf_lite_bottom_right);

		mBottomRecognizingBtnCancle = (Button) findViewById(R.id.lasf_lite_bottom_btncancle);
		bindEvent();
	}

	private void bindEvent() {
		// The view sets each background's bounds to its own size, which is when the dark and halo
		// drawables build their cached bitmaps.
		mRcognizingLayout.setBackgroundDrawable(new RecognizingStaticDrawable(getContext(), getResources()));
		mRecognizingDarkView.setBackgroundDrawable(new CircleDarkDrawable(getContext(), getResources()));
		mRecognizingHaloAnim.setBackgroundDrawable(new CircleDanimicHaloDrawable(getContext(), getResources()));

		// Stop only notifies the listener and leaves the dialog showing; both cancel buttons hide
		// first, so their listener sees a GONE view.
		mBottomRecordingBtnStop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnBtnClickListener != null){
					mOnBtnClickListener.onBtnStopClick();
				}
			}
		});
		mBottomRecordingBtnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				if (mOnBtnClickListener != null){
					mOnBtnClickListener.onBtnCancelClick();
				}
			}
		});
		mBottomRecognizingBtnCancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
				if (mOnBtnClickListener != null) {
					mOnBtnClickListener.onBtnCancelClick();
				}
			}
		});
	}

	@Override
	public void onReadyForSpeech(Bundle params) {
	}

	@Override
	public void onBeginningOfSpeech() {
		totalRms = 0.0f;
		avgRms = 0.0f;
		rmsCount = 0;
	}

	@Override
	public void onRmsChanged(float rmsdB) {
		Log.d("xxx", rmsdB + "");
		// rmsCount is raised before dividing, so the average never divides by zero.
		rmsCount++;
		totalRms += rmsdB;
		avgRms = totalRms / rmsCount;
		Log.d("xxx", "平均数：：："+avgRms);
		// The mean includes the current value: inputs 10, 2 and 8 give a total of 20, a count of 3
		// and a mean of 6.67, so 8 > 1.33 plays the wave, which startWavAnim ignores while one is
		// already running.
		if (rmsdB > avgRms * 0.2f) {
			startWavAnim();
		}
	}

	@Override
	public void onBufferReceived(byte[] buffer) {
	}

	@Override
	public void onEndOfSpeech() {
		// Stops the recording pulses and then grows the circles; the 500 ms delay for the dots is
		// longer than the 400 ms growth that leads to the recognizing screen.
		clearRecordingAnim();
		transferView();
		mHandler.sendEmptyMessageDelayed(WHAT_START_POINT_ANIM, 500);
	}

	private void transferView() {
		mRecordingWavCircle.setVisibility(View.GONE);
		mRecordingCenterMicLayout.clearAnimation();
		// Scales from 1.0 to 1.2 about each view's centre; one instance serves both circles, and
		// with fillAfter false they snap back afterwards.
		ScaleAnimation animation = new ScaleAnimation(1.0f, 1.2f, 1.0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(400);
		animation.setFillAfter(false);
		mRecordingOutSideCircle.startAnimation(animation);
		mRecordingInSideCircle.startAnimation(animation);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				showRecognizingLayout();
			}
		});
	}

	/**
	 * This also fires when an ancestor's visibility changes. INVISIBLE matches neither branch, so
	 * the poll and the dot messages keep running until GONE.
	 */
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.GONE) {
			removeCallbacks(defaultAnim);
			removeCallbacks(timerRunnable);
			mHandler.removeMessages(WHAT_START_POINT_ANIM);
			mHandler.removeMessages(WHAT_POINT1);
			mHandler.removeMessages(WHAT_POINT2);
			mHandler.removeMessages(WHAT_POINT3);
		} else if (visibility == View.VISIBLE) {
			// On each change to visible, the show animation plays and the halo timer restarts
			// after 500 ms, with only one copy kept pending.
			Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.lasf_lite_show_anim);
			startAnimation(animation);
			removeCallbacks(timerRunnable);
			postDelayed(timerRunnable, 500);
		}
	}

	@Override
	public void onError(int error) {
		// Without a listener, errors and results are dropped; partial results and events are
		// ignored.
		if (mOnResultBackListener != null){
			mOnResultBackListener.onErrorBack(error);
		}
	}

	@Override
	public void onResults(Bundle results) {
		if (mOnResultBackListener != null){
			mOnResultBackListener.onResultBack(results);
		}
	}

	@Override
	public void onPartialResults(Bundle partialResults) {
	}

	@Override
	public void onEvent(int eventType, Bundle params) {
	}
	@Override
	public void onClick(View v) {
		if (mOnBtnClickListener != null){
			mOnBtnClickListener.onBtnStopClick();
		}
	}
	
	public void setOnBtnClickListener(OnBtnClickListener listener) {
		mOnBtnClickListener = listener;
	}
	
	public void setOnResultBackListener(OnResultBackListener listener) {
		mOnResultBackListener = listener;
	}
	
	void showRecordingLayout() {
		mContainerLayout.setVisibility(View.VISIBLE);
		// Child 0 of the animator is the recording screen; the wave circle is shown again because
		// transferView hides it.
		mCenterViewAnimator.setDisplayedChild(0);
		mBottomRecordingLayout.setVisibility(View.VISIBLE);
		mBottomRecognizingLayout.setVisibility(View.GONE);
		mRecordingWavCircle.setVisibility(View.VISIBLE);
	}
    void showRecognizingLayout() {
		mCenterViewAnimator.setDisplayedChild(1);
		mContainerLayout.setVisibility(View.VISIBLE);
		mBottomRecordingLayout.setVisibility(View.GONE);
		mBottomRecognizingLayout.setVisibility(View.VISIBLE);
	}
	public void show() {
		// If this changes visibility, onVisibilityChanged runs at this point, before the recording
		// screen is chosen.
		setVisibility(VISIBLE);
		showRecordingLayout();
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Only one loop runs, and none once the view was hidden in these 700 ms.
				removeCallbacks(defaultAnim);
				if (getVisibility() == VISIBLE) {
					post(defaultAnim);
				}
			}
		}, 700);
	}
	private void startdefaultAnim() {
		Log.d("xxx","default in::::::");
		// Starts the idle pulse only when neither it nor the wave is playing; attaching the
		// listener after the start still works because the animation begins on the next frame.
		if (!isWavAnimRunning() && !isDefaultAnimRunning()) {
			Log.d("xxx","default run;;;;;");
			mRecordingCenterMicLayout.startAnimation(mCenterCircleDefaultAnimation);
			mCenterCircleDefaultAnimation.setAnimationListener(mAnimationListener2);
		}
	}
	private void startWavAnim() {
		if (!isWavAnimRunning()) {
			mCenterCircleDefaultAnimation.cancel();
			mRecordingWavCircle.startAnimation(mWavAnimation);
			mRecordingCenterMicLayout.startAnimation(mCenterCircleAnimation);
			mWavAnimation.setAnimationListener(mAnimationListener);
		}
	}
	private void clearRecordingAnim() {
		mRecordingWavCircle.clearAnimation();
		mRecordingCenterMicLayout.clearAnimation();
		
	}
	private boolean isWavAnimRunning() {
		return mAnimationListener.isRunning();
	}
	
	private boolean isDefaultAnimRunning() {
		return mAnimationListener2.isRunning();
	}

	public void hide() {
		setVisibility(GONE);
	}
	class MyAnimationListener implements Animation.AnimationListener {
		/**
		 * Starts as over, so the first check reports not running; only the start and end callbacks
		 * change it.
		 */
		private boolean isAnimOver = true;

		boolean isRunning() {
			return !isAnimOver;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			isAnimOver = false;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimOver = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

	}
	class MyAnimationListener2 implements Animation.AnimationListener {
		private boolean isAnimOver = true;

		boolean isRunning() {
			return !isAnimOver;
		}

		@Override
		public void onAnimationStart(Animation animation) {
			isAnimOver = false;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			isAnimOver = true;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
	}
	 
}
