/*
 * Turns touches into a magnitude from 0 at the bottom edge to maxMagnitude at the top, and reports
 * recordings to listeners. The view's enabled state serves as the recording flag: enableRecording
 * turns it on and stopRecording turns it off, so touches are ignored until the next
 * enableRecording. The first press starts a recording and schedules a stop after maxVibeLength
 * seconds. Lifting the finger sends magnitude 0 and schedules a stop after a one second pause,
 * which another press cancels. Scheduled stops run on the pool thread, so listeners then get the
 * final zero and onRecordStop off the UI thread.
 */
package com.misalor.vibes.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.misalor.vibes.view.util.UIHelperFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomViBeRecordView extends CustomViBeTouchView {
	private static final String TAG = CustomViBeRecordView.class.getSimpleName();

	public interface ViBeRecordListener {
		void onRecordStart(View source, int magnitude, int maxMagnitude);

		void onRecordStop(View source);

		void onMagnitudeChange(View source, int magnitude);
	}

	private Handler handler = new Handler();
	private float minChange;
	private float lastYPos;
	private float touchYPos;
	private float height;

	/**
	 * Non-null from the first press of a recording until stopThreads, which is how a new press is
	 * told apart from a resumed one.
	 */
	private ScheduledFuture<?> maxLenStopSchedule;
	private ScheduledFuture<?> pauseStopSchedule;
	private static final int maxPauseLength = 1; // seconds
	private int maxVibeLength;

	private Runnable enableView = new Runnable() {
		public void run() {
			CustomViBeRecordView.this.setEnabled(true);
		}
	};

	/**
	 * setEnabled is called from pool threads too, so enabling and disabling go through these
	 * Runnables posted to the handler.
	 */
	private Runnable disbleView = new Runnable() {
		public void run() {
			CustomViBeRecordView.this.setEnabled(false);
		}
	};

	private Runnable stopCommand = new Runnable() {
		public void run() {
			stopRecording();
		}
	};

	private List<ViBeRecordListener> recordListeners = new ArrayList<ViBeRecordListener>();

	private int maxMagnitude = 10000;

	private int magnitude;

	/**
	 * Runs stopCommand for both the length limit and the pause limit.
	 */
	private ScheduledThreadPoolExecutor threadPoolExecuter = new ScheduledThreadPoolExecutor(5);

	public CustomViBeRecordView(Context context, AttributeSet attrs) {
		super(context, attrs);

		handler = new Handler();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// the screen is closing, so its timer threads end
		threadPoolExecuter.shutdownNow();
	}

	public void setMaxVibeLength(int ml) {
		Log.i(TAG, "Set max ViBe length to " + ml + " seconds.");
		this.maxVibeLength = ml;
	}

	public void enableRecording() {
		handler.post(enableView);
	}

	public void start() {
		Log.i(TAG, "Start recodrder");
		startFading();
	}

	public void stop() {
		// Cancels pending stops without notifying listeners, so a recording in progress is left
		// for the caller to end.
		stopThreads();
		stopFading();
	}

	/**
	 * Recording is on exactly while the view is enabled.
	 */
	private boolean isRecording() {
		return isEnabled();
	}

	private void stopRecording() {
		Log.i(TAG, "Stop recording");
		// disable
		handler.post(disbleView);
		try {
			// Both schedules are cancelled before notifying, so the other timer does not start a
			// second stop for the same recording.
			stopThreads();
			// zero magnitude
			for (ViBeRecordListener l : recordListeners) {
				l.onMagnitudeChange(this, 0);
				// stop recording
				l.onRecordStop(this);
			}
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}
	}

	private synchronized void stopThreads() {
		if (pauseStopSchedule != null) {
			pauseStopSchedule.cancel(false);
			pauseStopSchedule = null;
		}
		if (maxLenStopSchedule != null) {
			maxLenStopSchedule.cancel(false);
			maxLenStopSchedule = null;
		}
		threadPoolExecuter.purge();
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		// calculate max record size
		minChange = h / 100f;
		height = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retVal = true;
		try {
			if (isRecording()) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Lifting the finger counts as touching the bottom edge, which maps to
						// magnitude 0.
						calculateMagnitude(height);
						// notify listeners
						for (ViBeRecordListener l : recordListeners) {
							l.onMagnitudeChange(this, magnitude);
						}

						pauseStopSchedule = threadPoolExecuter.schedule(stopCommand, maxPauseLength, TimeUnit.SECONDS);
						break;
					case MotionEvent.ACTION_DOWN:
						calculateMagnitude(event.getY());

						// Later move thresholds are measured from where the finger came down.
						lastYPos = touchYPos;

						if (pauseStopSchedule != null) {
							// A press within the pause window keeps the same recording going.
							pauseStopSchedule.cancel(true);
							pauseStopSchedule = null;
							threadPoolExecuter.purge();
						}

						if (maxLenStopSchedule == null) {
							Log.i(TAG, "start recording");
							// notify listeners
							for (ViBeRecordListener l : recordListeners) {
								l.onRecordStart(this, magnitude, maxMagnitude);
							}

							maxLenStopSchedule = threadPoolExecuter.schedule(stopCommand, maxVibeLength,
									TimeUnit.SECONDS);
						} else {
							for (ViBeRecordListener l : recordListeners) {
								l.onMagnitudeChange(this, magnitude);
							}
						}
						break;
					case MotionEvent.ACTION_MOVE:
						calculateMagnitude(event.getY());
						// Also reports when the finger first reaches the bottom edge, so dragging
						// to the bottom always sends 0 even if the last step was under the
						// threshold.
						if (Math.abs(lastYPos - touchYPos) >= minChange || (touchYPos == height && lastYPos != height)) {
							lastYPos = touchYPos;
							// notify listeners
							for (ViBeRecordListener l : recordListeners) {
								l.onMagnitudeChange(this, magnitude);
							}
						}
						break;
				}
				// Reached only while recording; otherwise the event is consumed with true and
				// nothing else happens.
				retVal = super.onTouchEvent(event);
			}
		} catch (Throwable thr) {
			UIHelperFunctions.logException(thr, TAG);
		}

		return retVal;
	}

	private void calculateMagnitude(float y) {
		if (y < 0) {
			this.touchYPos = 0;
		} else if (y > height) {
			this.touchYPos = height;
		} else {
			this.touchYPos = y;
		}

		// The clamped y scales linearly: with height 400 and maxMagnitude 10000, y 100 gives 10000
		// - 25 * 100 = 7500, y 0 gives 10000 and y 400 gives 0.
		magnitude = (int) (maxMagnitude - maxMagnitude / height * touchYPos);
	}

	public void addRecordListener(ViBeRecordListener l) {
		recordListeners.add(l);
	}

	public void removeRecordListener(ViBeRecordListener l) {
		// Removes one occurrence; a listener that is not registered is ignored.
		if (recordListeners.contains(l)) {
			recordListeners.remove(l);
		}
	}

}
