package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.misalor.vibes.Await;
import com.misalor.vibes.DataProvider;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;
import com.misalor.vibes.VibrationManager;
import com.misalor.vibes.VibrationManager.VibeStatus;
import com.misalor.vibes.VibrationManager.VibeType;
import com.misalor.vibes.domain.Vibe;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings screen (job 11): each row shows the stored setting and its dialog changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogTest {

	private Context app;
	private SettingsDialog settings;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void rowsShowTheStoredSettingsAndTheirDialogsChangeThem() throws Exception {
		VibrationManager stored = new VibrationManager(app);
		stored.setVibeStatus(VibeType.SMS, VibeStatus.NEVER);
		DataProvider dataProvider = DataProvider.getInstance(app);
		dataProvider.setVibeDuringCall(true);
		settings = Robolectric.buildActivity(SettingsDialog.class).setup().get();
		assertEquals("Vibration is on", text(R.id.vibe_is_on_text));
		assertEquals("Calls: Always", text(R.id.vibe_phone_status_text));
		assertEquals("Text messages: Never", text(R.id.vibe_sms_status_text));
		assertEquals("Default vibe: Default", text(R.id.default_vibe_text));
		assertEquals("During a call: On", text(R.id.vibe_during_call_text));
		assertEquals(View.GONE, settings.findViewById(R.id.vibe_payment_method_group).getVisibility());

		choose(R.id.vibe_phone_status_group, 2);
		assertEquals(VibeStatus.NOT_IN_SILENT, stored.getVibeStatus(VibeType.PHONE));
		assertEquals("Calls: Not in silent mode", text(R.id.vibe_phone_status_text));
		choose(R.id.vibe_sms_status_group, 0);
		assertEquals(VibeStatus.ALWAYS, stored.getVibeStatus(VibeType.SMS));
		choose(R.id.vibe_during_call_group, 0);
		assertFalse(dataProvider.getVibeDuringCall());
		assertEquals("During a call: Off", text(R.id.vibe_during_call_text));

		AlertDialog vibes = open(R.id.default_vibe_group);
		ListAdapter items = vibes.getListView().getAdapter();
		int bee = 0;
		while (!((Vibe) items.getItem(bee)).getId().equals("bee")) {
			bee++;
		}
		shadowOf(vibes).clickOnItem(bee);
		assertEquals("bee", dataProvider.getDefaultVibe().getId());
		assertEquals("Default vibe: Bee", text(R.id.default_vibe_text));
		Await.until(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE))::isVibrating);
		vibes.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		choose(R.id.vibe_on_group, 1);
		assertFalse(stored.isVibeOn());
		assertEquals("Vibration is off", text(R.id.vibe_is_on_text));
		assertFalse(settings.findViewById(R.id.vibe_sms_status_group).isEnabled());
	}

	private String text(int id) {
		return ((TextView) settings.findViewById(id)).getText().toString();
	}

	/** Taps the row and returns the dialog that it opens. */
	private AlertDialog open(int row) {
		settings.findViewById(row).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	private void choose(int row, int item) {
		shadowOf(open(row)).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
