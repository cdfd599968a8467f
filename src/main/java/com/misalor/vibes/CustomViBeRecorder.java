package com.misalor.vibes;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;

import com.misalor.vibes.view.CustomViBeRecordView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores magnitude changes with times in milliseconds since recording started. Playback blocks the
 * calling thread.
 */
public class CustomViBeRecorder implements CustomViBeRecordView.ViBeRecordListener {

	private final int MAX_SLEEP_TIME = 100;
	private long startTime;
	private List<RecordElement> recordList = new ArrayList<RecordElement>();
	private CustomViBePlayer player;
	private volatile boolean playing = false;
	private boolean recording = false;

	public CustomViBeRecorder(Context ctx) {
		player = CustomViBePlayer.getInstance(ctx);
	}

	@Override
	public void onRecordStart(View v, int magnitude, int maxMagnitude) {
		// start the recording
		recording = true;
		startTime = SystemClock.uptimeMillis();
		recordList.clear();
		// The first element sits at time 0 so playback starts at once.
		recordList.add(new RecordElement(0, magnitude));
		// vibrate
		player.setRunning();
		player.setMagnitude(magnitude);
	}

	@Override
	public void onRecordStop(View v) {
		recording = false;
		// stop vibration
		player.stop();
		// clean the record list
		RecordElement cur;
		RecordElement prev;
		// Removes trailing zeros but keeps the first zero of the final run, so playback ends on a
		// stop. For example, 5,0,0,0 becomes 5,0. Index 0 is never removed.
		for (int i = recordList.size() - 1; i > 0; i--) {
			cur = recordList.get(i);
			prev = recordList.get(i - 1);

			if (cur.magnitude == 0 && prev.magnitude == 0) {
				// in this case we don't need the element
				recordList.remove(i);
			} else {
				// first element to keep, as value not 0
				break;
			}
		}
	}

	@Override
	public void onMagnitudeChange(View v, int magnitude) {
		if(recording) {
			recordList.add(new RecordElement(SystemClock.uptimeMillis() - startTime, magnitude));
			player.setMagnitude(magnitude);
		}
	}

	public boolean isRecording() {
		return recording;
	}

	
	/**
	 * Runs until the last element is played, stopPlayback clears the flag or the thread is
	 * interrupted. An empty record returns without touching the player.
	 */
	public void playback() {
		if (recordList == null || recordList.size() <= 0) {
			// no recorded elements
			return;
		}
		// start the playback of the record
		playing = true;
		player.setRunning();
		startTime = SystemClock.uptimeMillis();
		int idx = 0;
		int compare = recordList.size() - 1;
		RecordElement rec = recordList.get(idx);
		try {
			while (playing && idx <= compare) {
				// in milliseconds
				long timePlayed = SystemClock.uptimeMillis() - startTime;
				if (rec.time <= timePlayed) {
					// playback needs to be triggered, as time has arrived
					player.setMagnitude(rec.magnitude);
					// After the last element the loop exits straight away, and finally stops the
					// vibration.
					if (idx < compare) {
						rec = recordList.get(++idx);
					} else {
						// we can finish as we are facing the last element
						break;
					}
				} else {
					try {
						// we can sleep ...
						long st = rec.time - timePlayed;
						// The sleep is capped so stopPlayback takes effect within about 100 ms. An
						// element 350 ms away is reached after sleeps of 100, 100, 100 and 50.
						if (st > MAX_SLEEP_TIME) {
							// take the max sleep time as it is refreshed more often
							st = MAX_SLEEP_TIME;
						}
						Thread.sleep(st);
					} catch (InterruptedException exp) {
						// an interrupt cancels the playback
						Thread.currentThread().interrupt();
						break;
					}
				}
			}
		} finally {
			playing = false;
			player.stop();
		}
	}

	public void stopPlayback() {
		playing = false;
	}

	public List<RecordElement> getRecord() {
		return recordList;
	}

	/**
	 * The list is used as given. A null record makes playback return at once.
	 */
	public void setRecord(List<RecordElement> record) {
		this.recordList = record;
	}

	public static class RecordElement implements Serializable {
		private static final long serialVersionUID = -6142284259158757367L;
		public long time;
		public int magnitude;

		public RecordElement(long time, int magnitude) {
			this.time = time;
			this.magnitude = magnitude;
		}
	}

}
