/*
 * Tests container tracking for town 101 against the backend. Each test gives the app a fresh
 * random push token, then registers a chip through the screen or attaches one directly through the
 * API before opening it. Server state is read back by that token. The tests cover registration
 * errors, monthly evaluation cards, score classes and unregistering.
 */
package com.velrozo.muell.containertracking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.MainScreenTest;
import com.velrozo.muell.R;
import com.velrozo.muell.TestTowns;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.containerTracking.ContainerCollectionEvent;
import com.velrozo.muell.helper.Helper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Container tracking of town 101 against the backend stand-in: register a chip, its evaluation,
 * unregister.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerTrackingTest {

    /**
     * Base of the query endpoint; trackedContainers appends the token, so each test sees only the
     * containers tied to its own token.
     */
    private static final String SERVICE = "https://service.example/api/container-tracking/";

    private String token;
    private TownData town;

    @Before
    public void setUp() throws Exception {
        town = TestTowns.storeTown("101", "1001", "100101");
        // A random UUID makes each test's token unique, so containers attached in other tests
        // don't show up.
        token = "issue12-" + UUID.randomUUID();
        // Hands the token to the app, so the app's requests and this test's direct calls refer to
        // the same device.
        Helper.handleNewToken(RuntimeEnvironment.getApplication(), token);
    }

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void registerChip() throws Exception {
        MainActivity activity = openTracking();
        type(activity, "CHIP-4711", "1234");

        // A successful registration replaces the register form with the evaluation layout; waiting
        // for that layout ends the wait.
        TestTowns.await(() -> activity.findViewById(R.id.linearla) != null);
        assertEquals("Der Behälter wurde registriert.", ShadowToast.getTextOfLatestToast());
        assertEquals("CHIP-4711", ApplicationData.getSelectedTownData().getAttachedContainerTrackingChipId());
        assertEquals(1, trackedContainers().size());
    }

    @Test
    public void registrationNeedsChipAndPinAndShowsTheServersErrors() throws Exception {
        MainActivity activity = openTracking();
        // An empty PIN is refused locally with a toast, before any request.
        type(activity, "CHIP-4711", "");
        assertEquals("Bitte gib Chip-Nummer und PIN ein.", ShadowToast.getTextOfLatestToast());

        type(activity, "CHIP-4711", "9999");
        // ProgressDialog is an AlertDialog too and shows while the request runs, so the wait ends
        // only at the error alert.
        TestTowns.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Die PIN passt nicht zur Chip-ID.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().trim());
        assertNull(ApplicationData.getSelectedTownData().getAttachedContainerTrackingChipId());
        // After the error the screen stays on the register form, and the server tracks nothing.
        assertNotNull(activity.findViewById(R.id.registerContainer));
        assertEquals(0, trackedContainers().size());
    }

    @Test
    public void evaluationShowsOneCardPerMonthNewestFirst() throws Exception {
        MainActivity activity = openAttached("CHIP-4711", "1234");
        ViewGroup cards = activity.findViewById(R.id.linearla);
        TestTowns.await(() -> cards.getChildCount() > 0);

        List<String> months = new ArrayList<>();
        for (JsonElement event : trackedContainers().get(0).getAsJsonObject().getAsJsonArray("collection_events")) {
            // Each event is converted to the system zone, so a time of 2024-03-31T23:30Z counts as
            // April in a UTC+1 zone.
            java.time.ZonedDateTime at = Instant.parse(event.getAsJsonObject().get("collected_at").getAsString()).atZone(ZoneId.systemDefault());
            String month = at.getMonth().getDisplayName(TextStyle.FULL, Locale.getDefault()) + " " + at.getYear();
            // Months are kept in the order the server lists the events, each on its first
            // occurrence.
            if (!months.contains(month)) {
                months.add(month);
            }
        }
        // More than one month is needed, or the order check below proves nothing.
        assertTrue(months.size() > 1);
        assertEquals(months.size(), cards.getChildCount());
        for (int i = 0; i < months.size(); i++) {
            assertEquals(months.get(i), ((TextView) cards.getChildAt(i).findViewById(R.id.monthNameTV)).getText().toString());
        }
    }

    @Test
    public void evaluationWithoutEventsShowsTheNoDataCard() throws Exception {
        MainActivity activity = openAttached("CHIP-0815", "9876");
        ViewGroup cards = activity.findViewById(R.id.linearla);
        TestTowns.await(() -> cards.getChildCount() > 0);

        assertEquals(1, cards.getChildCount());
        assertEquals("Keine Daten vorhanden.", ((TextView) cards.getChildAt(0).findViewById(R.id.date)).getText().toString());
    }

    @Test
    public void scoreClasses() throws Exception {
        MainActivity activity = openAttached("CHIP-0815", "9876");
        // The private getEvaluationView is called through reflection on the fragment in the
        // content frame, with a one-event list built here.
        Method getEvaluationView = ContainerTrackingEvaluationFragment.class.getDeclaredMethod("getEvaluationView", ArrayList.class);
        getEvaluationView.setAccessible(true);

        // Each score is checked against its text, background color and score line, e.g. 0.5 gives
        // "Geringe Fehlwürfe" on green_400.
        String[] scores = {"0.5", "0.75", "1.0"};
        String[] texts = {"Geringe Fehlwürfe", "Mittlere Fehlwürfe", "Viele Fehlwürfe"};
        int[] colors = {R.color.green_400, R.color.orange_400, R.color.red_A400};
        for (int i = 0; i < scores.length; i++) {
            ContainerCollectionEvent event = new Gson().fromJson(
                    "{\"collected_at\":\"2024-03-05T06:30:00Z\",\"score\":" + scores[i] + "}", ContainerCollectionEvent.class);
            View row = ((ViewGroup) ((View) getEvaluationView.invoke(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame),
                    new ArrayList<>(Arrays.asList(event)))).findViewById(R.id.list)).getChildAt(0);
            assertEquals(texts[i], ((TextView) row.findViewById(R.id.evaluationText)).getText().toString());
            // getColor resolves the resource to the same color int that the drawable's
            // ColorStateList holds.
            assertEquals(activity.getColor(colors[i]), ((GradientDrawable) row.findViewById(R.id.view1).getBackground()).getColor().getDefaultColor());
            assertEquals("Bewertung: " + scores[i], ((TextView) row.findViewById(R.id.evaluationScore)).getText().toString());
        }
    }

    @Test
    public void unregister() throws Exception {
        MainActivity activity = openAttached("CHIP-4711", "1234");
        // The toolbar gets its one menu item only when a chip is attached, so this waits for it.
        TestTowns.await(() -> activity.getToolbar().getMenu().size() == 1);
        activity.getToolbar().getMenu().performIdentifierAction(activity.getToolbar().getMenu().getItem(0).getItemId(), 0);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Behälter abmelden", shadowOf(ask).getTitle().toString());
        // The server still tracks the container until the dialog is confirmed.
        assertEquals(1, trackedContainers().size());

        // Confirming unregisters: the form returns, the menu empties and the server no longer
        // tracks the container.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestTowns.await(() -> activity.findViewById(R.id.registerContainer) != null);
        assertEquals("Der Behälter wurde abgemeldet.", ShadowToast.getTextOfLatestToast());
        assertNull(ApplicationData.getSelectedTownData().getAttachedContainerTrackingChipId());
        assertEquals(0, activity.getToolbar().getMenu().size());
        assertEquals(0, trackedContainers().size());
    }

    @Test
    public void unregisterRefusedByTheServerKeepsTheChip() throws Exception {
        town.setAttachedContainerTrackingChipId("CHIP-4711"); // attached on another device only
        // Saved before launching, so the screen opens in the attached state.
        ApplicationData.saveData();
        // The server never attached this chip for the token and refuses, so the chip and
        // evaluation layout stay.
        MainActivity activity = openTracking();
        activity.getToolbar().getMenu().performIdentifierAction(activity.getToolbar().getMenu().getItem(0).getItemId(), 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        TestTowns.await(() -> "Der Behälter konnte nicht abgemeldet werden.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("CHIP-4711", ApplicationData.getSelectedTownData().getAttachedContainerTrackingChipId());
        assertNotNull(activity.findViewById(R.id.linearla));
    }

    /**
     * Starts the main screen and chooses the drawer's container tracking entry.
     */
    private static MainActivity openTracking() {
        MainActivity activity = MainScreenTest.launch().get();
        MainScreenTest.clickDrawer(activity, "Behälterauswertung");
        // Waits for either layout, since which one shows depends on whether the selected town has
        // a chip.
        TestTowns.await(() -> activity.findViewById(R.id.registerContainer) != null || activity.findViewById(R.id.linearla) != null);
        return activity;
    }

    /**
     * The chip attached on the server for this device, as an earlier registration leaves it.
     */
    private MainActivity openAttached(String chipId, String pin) throws Exception {
        // Attaches the chip on the server directly, with chip id, PIN and token as JSON. Code 200
        // confirms it was accepted.
        HttpURLConnection post = (HttpURLConnection) new URL("https://api.example/api/container-tracking/attach-container").openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("{\"chip_id\":\"" + chipId + "\",\"pin\":\"" + pin + "\",\"token\":\"" + token + "\"}").getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
        // Mirrors the attachment in the town and saves it, so the screen opens on the evaluation.
        town.setAttachedContainerTrackingChipId(chipId);
        ApplicationData.saveData();
        return openTracking();
    }

    private static void type(MainActivity activity, String chipId, String pin) {
        ((TextView) activity.findViewById(R.id.chipid)).setText(chipId);
        ((TextView) activity.findViewById(R.id.pinCode)).setText(pin);
        // Registers with the values just typed.
        activity.findViewById(R.id.registerContainer).performClick();
    }

    private JsonArray trackedContainers() throws Exception {
        // The tracked_containers array the server holds for this test's token.
        return TestTowns.get(SERVICE + "collection-events?token=" + token).getAsJsonArray("tracked_containers");
    }
}
