/*
 * Checks that the home screen widgets of MuellWidgetProvider open the main screen. It creates two
 * widgets and sends an update broadcast so that the provider fills their views. It then clicks
 * each widget's outer view in turn.
 */
package com.velrozo.muell.widgetproviders;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;

import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    @Test
    public void everyWidgetOpensTheMainScreen() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Each update rebuilds the views, so getViewFor shows what the provider's latest update
        // set.
        widgets.setAlwaysRecreateViewsDuringUpdate(true);
        int[] ids = widgets.createWidgets(MuellWidgetProvider.class, R.layout.widget, 2);

        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, MuellWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();

        for (int id : ids) {
            widgets.getViewFor(id).findViewById(R.id.outer).performClick();
            // Each click must leave MainActivity as the next started activity; the queue is read
            // once per widget.
            assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
