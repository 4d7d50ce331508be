package com.velrozo.muell;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.InternetHelper;

import org.robolectric.android.controller.ActivityController;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helpers: waiting for the app's network work, and a town stored as the wizard leaves it.
 */
public final class TestTowns {

    private TestTowns() {
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until no background task of the app runs, no request of the screens is pending and
     * the main looper has no answer left to deliver, so that none answers into the next test.
     */
    public static void settle(List<ActivityController<? extends Activity>> screens) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        await(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && screens.stream().map(ActivityController::get).allMatch(screen -> Ion.getDefault(screen).getPendingRequestCount(screen) == 0)
                && shadowOf(Looper.getMainLooper()).isIdle());
    }

    /**
     * The visible texts under a view, in order.
     */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts;
    }

    /**
     * The first view of the type under a view, or null.
     */
    public static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The visible text view that shows exactly this text, or null.
     */
    public static TextView text(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = text(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the row around it that takes taps. */
    public static void click(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        await(() -> true);
    }

    /**
     * A GET to the backend stand-in, as JSON.
     */
    public static JsonObject get(String url) throws Exception {
        try (InputStreamReader reader = new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }

    /**
     * Stores the town with all waste types of the address selected and reminded, selects it and
     * saves, as the wizard's last step does.
     */
    public static TownData storeTown(String townId, String streetId, String addressId) throws Exception {
        TownData townData = new TownData(new InternetHelper.getSingleTown().execute(townId).get(), false, true, 19, 0,
                addressId, null, null, streetId, null, null, null, null, null, null, null, null, null, null);
        List<Trash> trash = Arrays.asList(new Gson().fromJson(
                get("https://backend.example/api/address_trash/" + addressId).getAsJsonArray("address_trash"), Trash[].class));
        townData.setTrashAreas(trash);
        townData.setTrashAlarms(trash);
        ApplicationData.addTown(townData);
        ApplicationData.setSelectedTownIndex(ApplicationData.getTownCount() - 1);
        return townData;
    }
}
