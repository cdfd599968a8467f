/*
 * Plays vibration patterns (Vibe objects) and stores the user's vibration switch and per-type
 * status in SharedPreferences. play picks one of three players by the vibe's type: the system
 * Vibrator for DEFAULT, CustomViBeRecorder playback for CUSTOM, and a Launcher effect number
 * otherwise. It runs that player on an AsyncTask or on the calling thread, and each play first
 * stops the previous player so only one is current. shouldVibe combines the master switch, the
 * per-type VibeStatus and the ringer mode. isSystemVibrationOn and turnSystemVibrationOff read and
 * change the device's ringer vibration through AudioManager, with extra handling of the
 * vibrate_in_silent system setting on builds below API 15.
 */
package com.misalor.vibes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.util.Log;

import com.misalor.vibes.R;
import com.misalor.vibes.domain.Vibe;
import com.misalor.vibes.view.util.UIHelperFunctions;
import com.immersion.uhl.Launcher;

public class VibrationManager {

	public static final String VIBRATE_IN_SILENT = "vibrate_in_silent";

	/**
	 * API level from which the vibrate_in_silent system setting is no longer read or cleared;
	 * builds below it handle that setting too.
	 */
	public static final int ICS_VIBRATE_SETTING_CHANGE_BUILD = 15;

	private static final String PREFS_VIBE_ON = "preft_vibe_on";

	private static final String PREFS_VIBE_SMS_ON = "preft_vibe_sms_on";
	
	private static final String PREFS_VIBE_PHONE_STATUS = "prefs_vibe_phone_status";

	private static final String PREFS_VIBE_SMS_STATUS = "preft_vibe_sms_status";

	/**
	 * Name of the private SharedPreferences file that holds every preference key above.
	 */
	private static final String PREFS_VIBE_ON_NAME = "prefs_vibe_on_name";
	
	private static final String TAG = VibrationManager.class.getSimpleName();

	private Context ctx;

	private Vibrator systemVibrator;

	private Launcher launcher;

	private AudioManager _audioManager;

	private CustomViBeRecorder vibeRecorder;

	/**
	 * Player last started by play; stop cancels it, possibly from a different thread than the
	 * AsyncTask that is running it.
	 */
	private AbstractVibePlayer currentplayer;

	public static enum VibeType {
		PHONE(0), SMS(1);

		private int type;

		VibeType(int type) {
			this.type = type;
		}

		public int intValue() {
			return type;
		}
	}

	public static enum VibeStatus {
		/**
		 * The numeric codes are what gets stored in preferences, so changing them would
		 * reinterpret saved settings.
		 */
		ALWAYS(0), NEVER(1), NOT_IN_SILENT(2);

		private int status;

		private VibeStatus(int _status) {
			this.status = _status;
		}

		/**
		 * Maps a stored code back to a status; any code other than 0 to 2 yields null. An unset
		 * preference reads as 0, which gives ALWAYS.
		 */
		public static VibeStatus valueOf(int _status) {
			VibeStatus status = null;

			switch (_status) {
			case 0:
				status = ALWAYS;
				break;
			case 1:
				status = NEVER;
				break;
			case 2:
				status = NOT_IN_SILENT;
				break;
			}
			return status;
		}

		public int intValue() {
			return status;
		}

		/**
		 * Returns a localized label; NOT_IN_SILENT uses the "ringer only" string.
		 */
		public String getString(Context ctx) {
			String retStr = null;

			switch (status) {
			case 0:
				retStr = ctx.getString(R.string.vibe_status_always);
				break;
			case 1:
				retStr = ctx.getString(R.string.vibe_status_never);
				break;
			case 2:
				retStr = ctx.getString(R.string.vibe_status_ringer_only);
				break;
			default:
				retStr = super.toString();
				break;
			}
			return retStr;
		}

	}

	public VibrationManager(Context ctx) {
		this.ctx = ctx;
	}

	/**
	 * The lazy getters are synchronized so concurrent callers end up sharing one instance.
	 */
	private synchronized Launcher getLauncher() {
		if (this.launcher == null) {
			this.launcher = new Launcher(this.ctx);
		}
		return this.launcher;
	}

	private synchronized Vibrator getSystemVibrator() {
		if (this.systemVibrator == null) {
			this.systemVibrator = (Vibrator) ctx
					.getSystemService(Context.VIBRATOR_SERVICE);
		}
		return this.systemVibrator;
	}

	private synchronized CustomViBeRecorder getCustomVibeRecorder() {
		if (this.vibeRecorder == null) {
			this.vibeRecorder = new CustomViBeRecorder(ctx);
		}
		return this.vibeRecorder;
	}


	/**
	 * Plays the vibe's preview repetition count asynchronously.
	 */
	public void play(Vibe vibe) {
		play(vibe, vibe.getVibePreviewRepetitions());
	}

	/**
	 * With playAsync false the caller blocks until every repetition has finished.
	 */
	public void play(Vibe vibe,
			final boolean playAsync) {
		play(vibe, vibe.getVibePreviewRepetitions(), playAsync);
	}

	public void play(Vibe vibe, int nbvibes) {
		play(vibe, nbvibes, true);
	}

	/**
	 * Stopping first keeps a single current player. A VIBE_OFF vibe plays nothing but still stops
	 * whatever was running, so switching from a ringing pattern to VIBE_OFF only silences it.
	 */
	private void play(Vibe vibe, int nbvibes,
			final boolean playAsync) {
		stop();
		
		if (!(vibe.getId().equals(DataProvider.VIBE_OFF))) {

			Log.i(TAG, "playing vibe " + vibe.getId());

			if (vibe.getType() == Vibe.ItemType.DEFAULT) {
				currentplayer = new DefaultVibePlayer(vibe, nbvibes);
			} else if (vibe.getType() == Vibe.ItemType.CUSTOM) {
				currentplayer = new CustomVibePlayer(vibe, nbvibes);
			} else {
				currentplayer = new VibePlayer(vibe, nbvibes);
			}

			if (playAsync) {
				// The player is passed as an execute argument, so the task keeps running that
				// exact object even after currentplayer is replaced; only its stop flag ends it.
				new AsyncTask<AbstractVibePlayer, Void, Void>() {

					@Override
					protected Void doInBackground(
							AbstractVibePlayer... players) {
						try {
							if (players.length > 0 && players[0] != null) {
								players[0].play();
							}
						} catch (Throwable thr) {
							UIHelperFunctions.logException(thr, TAG);
						}
						return null;
					}
				}.execute(currentplayer);
			} else {
				// The synchronous path clears the player as soon as play returns.
				currentplayer.play();
				stop();
			}
		}
	}

	private synchronized AudioManager getAudioManager() {
		if (this._audioManager == null) {
			this._audioManager = (AudioManager) ctx
					.getSystemService(Context.AUDIO_SERVICE);
		}

		return this._audioManager;
	}

	/**
	 * True when the ringer vibrate setting is not OFF or the ringer mode is VIBRATE. Below API 15
	 * it is also true when vibrate_in_silent is 1, and that value defaults to 1 when the setting
	 * is missing. Example: on API 10 with vibration off, a normal ringer and no stored setting,
	 * the result is true.
	 */
	@SuppressWarnings("deprecation")
	public boolean isSystemVibrationOn() {

		boolean retVal = false;
		AudioManager aman = getAudioManager();
		int handsetVsetting = aman.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER);
		int currentRingMode = aman.getRingerMode();

		if (Build.VERSION.SDK_INT < ICS_VIBRATE_SETTING_CHANGE_BUILD) {
			int vibeInSilent = 1;
			try {
				vibeInSilent = Settings.System.getInt(ctx.getContentResolver(),
						VIBRATE_IN_SILENT);
				Log.d(TAG, "System setting vibrate_in_silent = " + vibeInSilent);
			} catch (SettingNotFoundException snfe) {
			}

			if (!(handsetVsetting == AudioManager.VIBRATE_SETTING_OFF) || vibeInSilent == 1
					|| currentRingMode == AudioManager.RINGER_MODE_VIBRATE) {
				retVal = true;
			} // if
		} else {
			// ICS+
			if (!(handsetVsetting == AudioManager.VIBRATE_SETTING_OFF)
					|| currentRingMode == AudioManager.RINGER_MODE_VIBRATE) {
				retVal = true;
			}
		} // if .. else

		return retVal;
	}

	/**
	 * Clears the ringer vibrate setting and, on older builds, vibrate_in_silent. VIBRATE ringer
	 * mode is moved to SILENT rather than NORMAL, so the device stays quiet instead of starting to
	 * ring.
	 */
	@SuppressWarnings("deprecation")
	public void turnSystemVibrationOff() {
		//TODO make better to work for Ics also
		Log.d(TAG, "Turn system vibration off");
		AudioManager aman = getAudioManager();
		aman.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
		if (Build.VERSION.SDK_INT < ICS_VIBRATE_SETTING_CHANGE_BUILD) {
			Settings.System.putInt(ctx.getContentResolver(), VIBRATE_IN_SILENT,
					0);
		} 
		
		if (aman.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
			aman.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		}
	}

	/**
	 * Sets the notification vibrate setting on or off, leaving the ringer setting untouched.
	 */
	@Deprecated @SuppressWarnings("deprecation")
	public void turnSmsSystemSettingOn(boolean on) {
		AudioManager aman = getAudioManager();
		aman.setVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION, (on ? AudioManager.VIBRATE_SETTING_ON : AudioManager.VIBRATE_SETTING_OFF));
	}

	/**
	 * Does nothing when no player is current, so repeated calls have no effect.
	 */
	public void stop() {
		if (currentplayer != null) {
			currentplayer.stop();
			currentplayer = null;
		}
	}

	public void setVibeOn(boolean on) {
		setBooleanPrefsValue(PREFS_VIBE_ON, on);
	}

	public boolean isVibeOn() {
		return getBooleanPrefsValue(PREFS_VIBE_ON);
	}
	
	@Deprecated
	public boolean isVibeSmsOn() {
		return getBooleanPrefsValue(PREFS_VIBE_SMS_ON);
	}
	
	public void setVibeStatus(VibeType type, VibeStatus status) {
		if (type == VibeType.PHONE) {
			setIntPrefsValue(PREFS_VIBE_PHONE_STATUS, status.intValue());
		} else if (type == VibeType.SMS) {
			setIntPrefsValue(PREFS_VIBE_SMS_STATUS, status.intValue());
		}
	}
	
	public VibeStatus getVibeStatus(VibeType type) {
		VibeStatus status = null;
		
		if (type == VibeType.PHONE) {
			status = VibeStatus.valueOf(getIntPrefsValue(PREFS_VIBE_PHONE_STATUS));
		} else if (type == VibeType.SMS) {
			status = VibeStatus.valueOf(getIntPrefsValue(PREFS_VIBE_SMS_STATUS));
		}
		return status;
	}
	
	/**
	 * Any ringer mode other than NORMAL counts as silent. Example: switch on, status
	 * NOT_IN_SILENT, mode VIBRATE gives false; the same with status ALWAYS gives true.
	 */
	public boolean shouldVibe(VibeType type) {
		boolean retVal = false;
		
		boolean vibeOn = isVibeOn();
		
		if (vibeOn) {
			VibeStatus status = getVibeStatus(type);
			if (!(status == VibeStatus.NEVER)) {
				AudioManager am = getAudioManager();
				boolean silent =  (am.getRingerMode() != AudioManager.RINGER_MODE_NORMAL);
				if (!((status == VibeStatus.NOT_IN_SILENT) && silent)) {
					retVal = true;
				}
			}
		}
		
		return retVal;
	}

	private void setBooleanPrefsValue(String valName, boolean newValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_VIBE_ON_NAME, Context.MODE_PRIVATE);
		Editor settingsEdit = settings.edit();
		settingsEdit.putBoolean(valName, newValue);
		settingsEdit.commit();
	}

	/**
	 * Defaults to true, so vibration counts as on until the user turns it off.
	 */
	private boolean getBooleanPrefsValue(String valName) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_VIBE_ON_NAME, Context.MODE_PRIVATE);
		return settings.getBoolean(valName, true);
	}
	
	private void setIntPrefsValue(String valName, int newValue) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_VIBE_ON_NAME, Context.MODE_PRIVATE);
		Editor settingsEdit = settings.edit();
		settingsEdit.putInt(valName, newValue);
		settingsEdit.commit();
	}
	
	/**
	 * Defaults to 0, so an unset status reads as ALWAYS.
	 */
	private int getIntPrefsValue(String valName) {
		SharedPreferences settings = ctx.getSharedPreferences(PREFS_VIBE_ON_NAME, Context.MODE_PRIVATE);
		return settings.getInt(valName, 0);
	}
	
	/**
	 * Each repetition starts the effect, sleeps for the vibe's preview sleep, then stops it.
	 * shouldPlay is volatile so a stop from another thread ends the loop after the current
	 * repetition; a count of Integer.MAX_VALUE therefore loops until stopped.
	 */
	private abstract class AbstractVibePlayer {
		
		private volatile boolean shouldPlay = true;
		private Vibe vibe;
		private int count;
		
		public AbstractVibePlayer(Vibe vibe, int count) {
			this.vibe = vibe;
			this.count = count;
		}
		
		public void play() {
			
			for(int i = 0; i < count && shouldPlay; i++) {
				try {
					// A runtime failure in one repetition is logged and the loop goes on to the
					// next.
					internalplay(vibe.getVibeNumber());
				} catch (RuntimeException exp) {
					Log.e(TAG, "Could not play the vibration" , exp);
				}
				
				try {
					// The sleep sets how long each repetition lasts, because internalStop follows
					// it; an interruption just ends the sleep early.
					Thread.sleep(vibe.getVibePreviewSleep());
				} catch (Exception exp) {
				}
				
				internalStop();
			}
		}
		
		public void stop() {
			shouldPlay = false;
			internalStop();
		}
		
		abstract void internalplay(int vibeNumber);
		abstract void internalStop();
	}
	
	/**
	 * Uses the system Vibrator, buzzing for a fixed 1000 ms per repetition.
	 */
	private class DefaultVibePlayer extends AbstractVibePlayer {

		private Vibrator vibrator;
		
		public DefaultVibePlayer(Vibe vibe, int count) {
			super(vibe, count);
			this.vibrator =  getSystemVibrator();
		}

		@Override
		void internalplay(int vibeNumber) {
			// vibeNumber is ignored here. Each repetition vibrates for 1000 ms.
			vibrator.vibrate(1000);
		}

		@Override
		void internalStop() {
			vibrator.cancel();
		}
		
	}
	
	private class CustomVibePlayer extends AbstractVibePlayer {

		private CustomViBeRecorder recorder;
		
		public CustomVibePlayer(Vibe vibe, int count) {
			super(vibe, count);
			recorder = getCustomVibeRecorder();
			
			// Loads the recorded data for the vibe's id. On failure the recorder is null, so the
			// player stays silent while the loop still sleeps through its repetitions; the
			// DataProvider is closed either way.
			DataProvider dp = DataProvider.getNewInstance(ctx);
			try {
				recorder.setRecord(dp.getCustomVibeData(vibe.getId()));
			} catch (Exception exp) {
				recorder = null;
				UIHelperFunctions.logException(exp, TAG);
			} finally {
				dp.close();
			}
		}

		@Override
		void internalplay(int vibeNumber) {
			if (recorder != null) {
				recorder.playback();
			}
		}

		@Override
		void internalStop() {
			if (recorder != null) {
				recorder.stopPlayback();
			}
		}
	}
	
	/**
	 * Plays a built-in Launcher effect selected by the vibe's number.
	 */
	private class VibePlayer extends AbstractVibePlayer {

		private Launcher launcher;
		
		public VibePlayer(Vibe vibe, int count) {
			super(vibe, count);
			this.launcher = getLauncher();
		}

		@Override
		void internalplay(int vibeNumber) {
			launcher.play(vibeNumber);
		}

		@Override
		void internalStop() {
			launcher.stop();
		}
		
	}
}
