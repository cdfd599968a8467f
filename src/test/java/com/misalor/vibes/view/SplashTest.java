package com.misalor.vibes.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;

import com.misalor.vibes.AppVersion;
import com.misalor.vibes.Await;
import com.misalor.vibes.R;
import com.misalor.vibes.TestState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	@Before
	public void setUp() {
		TestState.reset();
	}

	@Test
	public void vibratesCountsTheStartAndOpensTheContactsList() throws Exception {
		ActivityController<Splash> controller = Robolectric.buildActivity(Splash.class).create().start();
		assertNotNull(controller.get().findViewById(R.id.splash_icon).getAnimation());
		// the vibration runs on a background thread for the splash time, then the next screen opens
		Splash splash = controller.postCreate(null).resume().visible().get();
		Await.until(() -> shadowOf(splash).peekNextStartedActivity() != null);
		assertNotNull(shadowOf((Vibrator) splash.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		assertEquals(1, AppVersion.getInstance(splash).getAppStartCount());
		assertEquals(ContactsListActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}
}
