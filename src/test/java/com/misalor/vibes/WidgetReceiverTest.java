/*
 * Drives WidgetReceiver the way the home screen does. It binds widget id 7 to the receiver,
 * broadcasts the update for that id and lets the main looper deliver it. It then checks where each
 * clickable part of the rendered widget leads. The helper clicks one view at a time and reads the
 * next activity that the application started, so each click is expected to start one activity.
 */
package com.misalor.vibes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.misalor.vibes.view.SettingsDialog;
import com.misalor.vibes.view.Splash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home-screen widget (job 16) as the home screen updates it.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetReceiverTest {

	private Application app;

	@Before
	public void setUp() {
		TestState.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void anUpdateShowsTheWidgetWhoseHeaderOpensTheAppAndWhoseButtonOpensSettings() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		widgets.bindAppWidgetId(7, new ComponentName(app, WidgetReceiver.class));
		// setPackage limits the broadcast to this app, and the ids extra names the single bound
		// widget to update.
		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 7 }));
		// The broadcast is delivered only when the main looper runs, so the widget's view is read
		// after idling.
		shadowOf(Looper.getMainLooper()).idle();

		View widget = widgets.getViewFor(7);
		assertEquals(Splash.class.getName(), clicked(widget, R.id.widget_header_icon));
		assertEquals(Splash.class.getName(), clicked(widget, R.id.widget_header_text));
		assertEquals(SettingsDialog.class.getName(), clicked(widget, R.id.widget_config_button));
	}

	/** Clicks the widget's view and returns the activity that it starts. */
	private String clicked(View widget, int id) {
		widget.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity removes the intent it returns, so consecutive calls each see only
		// the click just before them. A click that starts nothing would give null here.
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}
}
