/*
 * Draws a recorded ViBe as a filled area chart and can replay it with a moving white time line.
 * Magnitude callbacks from the record view set the current height. A task on a thread pool
 * advances the x position every 50 ms and, while recording, appends a point to the shared path.
 * That path is extended by the timer thread and copied by onDraw on the UI thread, so both sides
 * take the view's lock, and redraws are posted through a Handler. The path exists only after
 * onRecordStart; clear drops it, and onDraw then draws nothing.
 */
package com.misalor.vibes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CustomViBeDisplayView extends View implements CustomViBeRecordView.ViBeRecordListener {
	private static final int UPDATE_INTERVAL = 50;
	private static final int COLOR = 0xFF1D222A;
	private Paint recordPaint;
	private Path path;

	private static final int TIME_LINE_WIDTH = 2;
	private static final int TIME_COLOR = Color.WHITE;
	private Paint timePaint;

	private float magnitudeRatio;
	private boolean recording;
	/**
	 * Seconds that the full view width stands for; with the default 5 and a 50 ms tick the chart
	 * spans 100 steps.
	 */
	private int maxVibeLenght = 5;
	private float newX;
	private float newY;
	private float deltaX = 2;
	/**
	 * Bound to the thread that builds the view, normally the UI thread, so posts from timer
	 * threads run there.
	 */
	private Handler handler = new Handler();
	private ScheduledFuture<?> updateTimer;
	private ScheduledThreadPoolExecutor threadExecutor = new ScheduledThreadPoolExecutor(5);
	private Runnable updateTask = new Runnable() {
		public void run() {
			makeStep();
		}
	};

	public CustomViBeDisplayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		recordPaint = new Paint();
		recordPaint.setColor(COLOR);

		timePaint = new Paint();
		timePaint.setColor(TIME_COLOR);
		timePaint.setStrokeWidth(TIME_LINE_WIDTH);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		calculateDeltaX();
	}

	public void setMaxVibeLength(int lenght) {
		this.maxVibeLenght = lenght;
		calculateDeltaX();
	}

	private void calculateDeltaX() {
		// Ticks needed to cross the width, computed in int before widening: 5 * 1000 / 50 = 100,
		// so a 500 px wide view gives deltaX 5 px per tick. It is recomputed on resize because
		// getWidth is 0 before layout.
		float count = maxVibeLenght * 1000 / UPDATE_INTERVAL;
		float w = getWidth();
		deltaX = w / count;
	}

	private void makeStep() {
		// x moves on every tick, during playback too, so the time line sweeps at the same rate the
		// recording was drawn.
		newX = newX + deltaX;
		if (recording) {
			// The UI thread copies the path in onDraw, so it is changed and copied under this lock.
			synchronized (this) {
				path.lineTo(newX, getHeight() - newY);
			}
		}
		// makeStep runs on a pool thread, so the redraw is posted instead of calling invalidate
		// directly.
		invalidateOnUiThread();
	}

	private void invalidateOnUiThread() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (path != null) {
			Path p;
			synchronized (this) {
				// The drawing works on a copy so the closing segments below do not alter the
				// shared path, and the lock is held only while copying.
				p = new Path(path);
			}
			// Going down to the baseline at the current x and closing gives a filled shape under
			// the line.
			p.lineTo(newX, getHeight());
			p.close();
			canvas.drawPath(p, recordPaint);
			// updateTimer is non-null only while a timer runs, so the cursor shows only during
			// recording or playback.
			if (updateTimer != null) {
				// draw time line
				canvas.drawLine(newX, 0, newX, getHeight(), timePaint);
			}
		}
	}

	public void startPlaying() {
		// With recording false, ticks only move x and add no points to the path.
		recording = false;
		newX = 0;
		// start thread
		updateTimer = threadExecutor.scheduleAtFixedRate(updateTask, UPDATE_INTERVAL, UPDATE_INTERVAL,
				TimeUnit.MILLISECONDS);
	}

	public void stopPlaying() {
		if (updateTimer != null) {
			updateTimer.cancel(false);
			updateTimer = null;
			threadExecutor.purge();
		}
		invalidateOnUiThread();
	}

	@Override
	public void onRecordStart(View source, int magnitude, int maxMagnitude) {
		recording = true;
		// Pixels per magnitude unit; height 400 and maxMagnitude 10000 give 0.04, so magnitude
		// 5000 is drawn 200 px above the bottom.
		magnitudeRatio = getHeight() / ((float) maxMagnitude);
		newX = 0;
		newY = magnitude * magnitudeRatio;

		int h = getHeight();
		path = new Path();
		path.moveTo(newX, h);
		path.lineTo(newX, h - newY);

		// start thread
		updateTimer = threadExecutor.scheduleAtFixedRate(updateTask, UPDATE_INTERVAL, UPDATE_INTERVAL,
				TimeUnit.MILLISECONDS);
	}

	@Override
	public void onRecordStop(View source) {
		// The timer is cancelled first so no tick appends a point after the path is brought down
		// to the baseline.
		stopPlaying();
		synchronized (this) {
			path.lineTo(newX, getHeight());
		}
		invalidateOnUiThread();
	}

	@Override
	public void onMagnitudeChange(View source, int magnitude) {
		newY = magnitude * magnitudeRatio;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// the screen is closing, so its timer threads end
		threadExecutor.shutdownNow();
	}

	public void clear() {
		// clear view
		path = null;
		invalidate();
	}
}
