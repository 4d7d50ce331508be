package com.velrozo.muell.widgetproviders;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;

/**
 * Widget provider whose instances all open MainActivity when tapped. Every broadcast it receives
 * rebuilds every instance of this provider.
 */
public class MuellWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			// Get reference to RemoteViews
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget);

		    // Open the main activity when the widget is tapped
		    Intent intent = new Intent(context, MainActivity.class);
		    // The same request code and intent are used for every widget instance, so all
		    // instances share one PendingIntent.
		    PendingIntent pendingIntentUpdate = PendingIntent.getActivity(
		            context,
		            0,
		            intent,
		            0);
		    remoteViews.setOnClickPendingIntent(R.id.outer, pendingIntentUpdate);

			// Update the widget
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast, whatever its action, ends in a full refresh below, after super has done
		// its own dispatch.
		super.onReceive(context, intent);

		// The AppWidgetManager instance
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

		ComponentName thisAppWidgetComponentName = new ComponentName(context
				.getPackageName(), MuellWidgetProvider.class.getName());

		// Get all appwidget ids for our widgets in a int array
		int[] appWidgetIds = appWidgetManager
				.getAppWidgetIds(thisAppWidgetComponentName);

		// Send ids to update the widgets
		onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
