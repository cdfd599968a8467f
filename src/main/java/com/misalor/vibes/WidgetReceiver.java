/*
 * Home-screen widget provider: for every widget id given to onUpdate, it makes the header icon and
 * text open Splash and the config button open SettingsDialog. A single RemoteViews is built in the
 * constructor and reused for each id.
 */
package com.misalor.vibes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

import com.misalor.vibes.R;
import com.misalor.vibes.view.SettingsDialog;
import com.misalor.vibes.view.Splash;

public class WidgetReceiver extends AppWidgetProvider {

private static final String TAG = WidgetReceiver.class.getSimpleName();
	
	private RemoteViews views;
	
	public WidgetReceiver() {
		super();
		views = new RemoteViews(WidgetReceiver.class.getPackage()
				.getName(), R.layout.widget);
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		try {
			final int N = appWidgetIds.length;
			for (int i = 0; i < N; i++) {
				int appWidgetId = appWidgetIds[i];

				Intent li = new Intent(context, Splash.class);
				// With request code 0 and no flags, getActivity hands back the same PendingIntent
				// for an equal intent, so repeated updates reuse it. The two targets differ by
				// component, so they don't collide.
				PendingIntent lpi = PendingIntent.getActivity(context, 0, li, 0);
				views.setOnClickPendingIntent(R.id.widget_header_icon, lpi);
				views.setOnClickPendingIntent(R.id.widget_header_text, lpi);

				Intent si = new Intent(context, SettingsDialog.class);
				PendingIntent spi = PendingIntent.getActivity(context, 0, si, 0);
				views.setOnClickPendingIntent(R.id.widget_config_button, spi);

				appWidgetManager.updateAppWidget(appWidgetId, views);

			}
		} catch(Throwable thr) {
			// Failures are logged and not rethrown, so one bad update cannot crash the provider.
			Log.e(TAG, thr.getMessage(), thr);
		}
	}
}
