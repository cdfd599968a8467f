package com.misalor.vibes.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Touch pad that shows where the finger touches it. While fading runs, the trace of earlier touches
 * fades out; clear() wipes it.
 */
public class CustomViBeTouchView extends View {
	private static final int COLOR = 0xFF33B5E5;
	private static final int FADE_INTERVAL = 50; // milliseconds
	private static final int FADE_STEP = 25; // alpha per interval
	private static final float RADIUS = 24; // dp

	/** Touch points as x, y and alpha. */
	private List<float[]> trace = new ArrayList<float[]>();
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private float radius;
	private boolean fading;

	private Runnable fadeStep = new Runnable() {
		public void run() {
			for (int i = trace.size() - 1; i >= 0; i--) {
				float[] point = trace.get(i);
				point[2] -= FADE_STEP;
				if (point[2] <= 0) {
					trace.remove(i);
				}
			}
			invalidate();
			if (fading) {
				postDelayed(this, FADE_INTERVAL);
			}
		}
	};

	public CustomViBeTouchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(COLOR);
		radius = RADIUS * context.getResources().getDisplayMetrics().density;
	}

	public void startFading() {
		if (!fading) {
			fading = true;
			postDelayed(fadeStep, FADE_INTERVAL);
		}
	}

	public void stopFading() {
		fading = false;
		removeCallbacks(fadeStep);
	}

	public void clear() {
		trace.clear();
		invalidate();
	}

	/**
	 * Adds each touch to the trace and takes the whole gesture.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_CANCEL) {
			trace.add(new float[] { event.getX(), event.getY(), 255 });
			invalidate();
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (float[] point : trace) {
			paint.setAlpha((int) point[2]);
			canvas.drawCircle(point[0], point[1], radius, paint);
		}
	}
}
