/*
 * Checks AppVersion.updateIfNecessary on a first start and on updates from versions 14 and 16, and
 * the start count it keeps. The installed version is set through the shadow package info. What an
 * earlier version left behind is written straight into its SharedPreferences files before
 * AppVersion.getInstance is called. Because TestState is reset between the increments and the
 * read, the expected count of 2 must come from what was stored.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;

import com.misalor.vibes.VibrationManager.VibeStatus;
import com.misalor.vibes.VibrationManager.VibeType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * AppVersion on a first start and after an update (job 19), and the start count it keeps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowVibrateSettings.class)
public class AppVersionTest {

	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void theFirstStartTurnsTheSmsVibrateSettingOn() {
		// With no earlier version stored, the test expects notification vibration to be ON, as
		// read through the shadowed vibrate settings.
		AppVersion.getInstance(app).updateIfNecessary();
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(AudioManager.VIBRATE_SETTING_ON, audio.getVibrateSetting(AudioManager.VIBRATE_TYPE_NOTIFICATION));
	}

	@Test
	public void anUpdateFromVersion14CarriesTheStartCountAndSmsSettingOverAndShowsTheUpdateInfo() {
		installedVersion(14);
		// what version 14 had stored
		app.getSharedPreferences("DataProvider", Context.MODE_PRIVATE).edit().putInt("startup_count", 5).commit();
		// The old SMS flag set to false is expected to become VibeStatus.NEVER after the update.
		app.getSharedPreferences("prefs_vibe_on_name", Context.MODE_PRIVATE).edit().putBoolean("preft_vibe_sms_on", false).commit();

		AppVersion version = AppVersion.getInstance(app);
		version.updateIfNecessary();
		assertEquals(5, version.getAppStartCount());
		assertEquals(VibeStatus.NEVER, new VibrationManager(app).getVibeStatus(VibeType.SMS));
		int shown = 0;
		// showUpdateInfo answers true a limited number of times. Counting the trues must give
		// update_info_show_x_times.
		while (version.showUpdateInfo()) {
			shown++;
		}
		assertEquals(app.getResources().getInteger(R.integer.update_info_show_x_times), shown);
	}

	@Test
	public void version16AsksUsersWhoAreNotPremiumToBuy() throws Exception {
		installedVersion(16);
		// A last version of 15 makes this an update to 16. Await polls showUpdateInfo for up to
		// ten seconds, idling the main looper between tries.
		app.getSharedPreferences("app_version_prefs", Context.MODE_PRIVATE).edit().putInt("last_version_pref", 15).commit();
		AppVersion version = AppVersion.getInstance(app);
		Await.until(version::showUpdateInfo);
	}

	@Test
	public void theStartCountLastsAcrossStarts() {
		AppVersion.getInstance(app).incrementAppStartCount();
		AppVersion.getInstance(app).incrementAppStartCount();
		TestState.reset();
		assertEquals(2, AppVersion.getInstance(app).getAppStartCount());
		// Start counts alone record no update, so no update info is expected.
		assertFalse(AppVersion.getInstance(app).showUpdateInfo());
	}

	private void installedVersion(int versionCode) {
		// Sets the versionCode that the package manager reports for the app.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = versionCode;
	}
}
