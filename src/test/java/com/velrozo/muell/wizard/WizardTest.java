/*
 * Drives the wizard screens with Robolectric. A test either starts a screen directly or, through
 * follow(), takes the intent the current screen started, launches that screen and stops the
 * previous one, so current always holds the controller in front. Lists are read and tapped through
 * their adapters, toolbar actions through the toolbar menu, and dialogs through
 * ShadowAlertDialog's latest dialog. Waits go through TestTowns.await, which idles the main looper
 * until the awaited state appears. Before each test the push service gets a new token and
 * notifications are allowed. After each test the main screens are stopped. Results are checked
 * through ApplicationData and the backend's request log.
 */
package com.velrozo.muell.wizard;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.velrozo.muell.AlarmActivity;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.MainScreenTest;
import com.velrozo.muell.R;
import com.velrozo.muell.TestTowns;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.news.NewsSubscription;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.StringProvider;
import com.velrozo.muell.push.MuellFirebaseMessagingService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-start wizard as a user clicks through it, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class WizardTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The controller of the screen in front. Only start() and follow() replace it, and follow()
     * also pauses and stops the one it replaces.
     */
    private ActivityController<? extends Activity> current;

    @Before
    public void pushTokenAndNotifications() {
        // the push service hands the app its token at the first start; the user allows notifications
        Robolectric.setupService(MuellFirebaseMessagingService.class).onNewToken("wizard-" + System.nanoTime());
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void firstStartLeadsFromConsentToTheStoredTown() {
        // Launched without a stored town, the main screen is expected to open the intro next,
        // which follow() checks.
        current = MainScreenTest.launch();
        WizardIntro intro = follow(WizardIntro.class);
        // A tap on the agreement text ticks the consent box; introRefusesWithoutConsent shows that
        // a second tap unticks it.
        intro.findViewById(R.id.textAgreement).performClick();
        clickText(intro, "Jetzt starten");

        WizardStep1_TownSelection towns = follow(WizardStep1_TownSelection.class);
        // No location permission is granted in this test, so the towns come in name order.
        assertEquals(List.of("Altdorf", "Kleinbach", "Lindenau"), rows(towns));
        clickRow(towns, "Lindenau");
        // Waits until the accepted flag is in the default preferences before the street step is
        // followed.
        TestTowns.await(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("USER_PROFILE_DSGVO_ACCEPTED", false));

        clickRow(follow(WizardStep2_StreetSelection.class), "Ahornweg");
        clickRow(follow(WizardStep3_HouseNumberSelection.class), "1");

        WizardStep4_TrashSelection trash = follow(WizardStep4_TrashSelection.class);
        for (View row : wasteTypes(trash)) {
            assertTrue(((CheckBox) row.findViewById(R.id.checkBox1)).isChecked());
        }
        clickText(trash, "Weiter");

        WizardStep5_AlarmSelection alarms = follow(WizardStep5_AlarmSelection.class);
        // Chooses hour 7 and the spinner's second entry; the stored town later shows this entry as
        // not the day before.
        alarms.findViewById(R.id.buttonTimeChooser).performClick();
        AlertDialog time = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) time.findViewById(R.id.numberPicker)).setValue(7);
        ((Spinner) time.findViewById(R.id.spinner1)).setSelection(1);
        // The idle lets the spinner's selection reach its listener before OK reads it.
        shadowOf(Looper.getMainLooper()).idle();
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        clickText(alarms, "Speichern");
        // Saving ends in the test alarm offer; its negative button declines the offer and the
        // wizard moves on to the main screen.
        TestTowns.await(() -> StringProvider.get(R.string.alarm_test_title).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(follow(MainActivity.class).isFinishing());

        // as after a restart of the app
        ApplicationData.setTowns(new ArrayList<>());
        ApplicationData.loadData();
        assertEquals(1, ApplicationData.getTownCount());
        TownData stored = ApplicationData.getSelectedTownData();
        assertEquals("101", stored.getTown().getId());
        assertEquals("100101", stored.getAddressId());
        assertEquals("Ahornweg 1", stored.getAddressDetails().full_address);
        // Five reminders, because every waste type of the address stayed ticked.
        assertEquals(5, stored.getTrashAlarms().size());
        assertEquals(7, stored.getTrashAlarmHours());
        assertFalse(stored.getTrashAlarmOnDayBefore());
    }

    @Test
    public void introRefusesWithoutConsent() {
        WizardIntro intro = start(WizardIntro.class);
        // Two taps toggle the box on and then off again.
        intro.findViewById(R.id.textAgreement).performClick();
        intro.findViewById(R.id.textAgreement).performClick();
        assertFalse(((CheckBox) intro.findViewById(R.id.checkboxAgreement)).isChecked());

        clickText(intro, "Jetzt starten");
        assertEquals(intro.getString(R.string.agreement_error_message), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        // A refusal starts no further screen.
        assertNull(nextStarted());
    }

    @Test
    public void townListSortsByDistanceOrNameAndFilters() {
        // Grants location, switches on GPS and gives it a fix at 51.3, 12.3 with a current time,
        // so the list starts in distance order.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(51.3);
        here.setLongitude(12.3);
        here.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        WizardStep1_TownSelection towns = start(WizardStep1_TownSelection.class);
        // In distance order Lindenau comes first for this fix.
        assertEquals(List.of("Lindenau", "Altdorf", "Kleinbach"), rows(towns));
        assertTrue(menu(towns).findItem(R.id.sort).isVisible());
        // Sort item 0 orders by name, and OK applies the choice.
        menu(towns).performIdentifierAction(R.id.sort, 0);
        AlertDialog sort = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(sort).clickOnItem(0);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Altdorf", "Kleinbach", "Lindenau"), rows(towns));

        // The filter ignores case: BACH matches Kleinbach.
        search(towns, "BACH");
        assertEquals(List.of("Kleinbach"), rows(towns));

        // a sort chosen while searching orders the whole list that OK shows
        menu(towns).performIdentifierAction(R.id.sort, 0);
        sort = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 returns to distance order.
        shadowOf(sort).clickOnItem(1);
        sort.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of("Lindenau", "Altdorf", "Kleinbach"), rows(towns));
    }

    @Test
    public void editingTheAddressReplacesTheTown() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        // IS_EDIT_ADDRESS together with TOWN_EDIT_INDEX 0 makes the wizard change the stored town
        // instead of adding another one.
        Intent edit = new Intent(app, WizardStep1_TownSelection.class)
                .putExtra(WizardStep1_TownSelection.IS_EDIT_ADDRESS, true).putExtra("TOWN_EDIT_INDEX", 0);
        current = MainScreenTest.launch(WizardStep1_TownSelection.class, edit);
        WizardStep1_TownSelection towns = (WizardStep1_TownSelection) current.get();
        clickRow(towns, "Kleinbach");
        // Am Bach has no house numbers, so the street leads straight to the waste types.
        clickRow(follow(WizardStep2_StreetSelection.class), "Am Bach");
        WizardStep4_TrashSelection trash = follow(WizardStep4_TrashSelection.class);
        // Called only to wait for the types; the ticks are left as they loaded.
        wasteTypes(trash);
        clickText(trash, "Weiter");
        clickText(follow(WizardStep5_AlarmSelection.class), "Speichern");
        // Town 102 takes index 0 while the count stays one, so the old entry is replaced, not
        // kept.
        TestTowns.await(() -> ApplicationData.getTownDataForIndex(0).getTown().getId().equals("102"));
        assertEquals(1, ApplicationData.getTownCount());
    }

    @Test
    public void townNeedingANewerAppAsksForTheUpdate() {
        WizardStep1_TownSelection towns = start(WizardStep1_TownSelection.class);
        // Altdorf is the town that asks for a newer app, so an update dialog opens instead of the
        // street step.
        clickRow(towns, "Altdorf");
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(towns.getString(R.string.update_needed_title), String.valueOf(shadowOf(update).getTitle()));
        assertNull(nextStarted());

        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The idle lets the button's handler start the store intent before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.velrozo.muell", store.getDataString());
    }

    @Test
    public void skippingTheStreetRegistersTheNewsCategoriesAndStoresTheTown() {
        WizardStep2_StreetSelection streets = streetsOf("Lindenau");
        // rows() waits for the street list so that the menu acts on a loaded screen.
        rows(streets);
        menu(streets).performIdentifierAction(R.id.skipStreetSelection, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(MainActivity.class);

        TownData stored = ApplicationData.getSelectedTownData();
        assertEquals("101", stored.getTown().getId());
        assertTrue(stored.getSkippedStreetSelection());
        assertNull(stored.getAddressId());
        NewsSubscription subscription = ApplicationData.getNewsSubscriptionModel().getTowns().get(0);
        // The subscription id is the town id 101 as a number.
        assertEquals(101, subscription.getId());
        assertEquals(2, subscription.getCategories().size());
    }

    @Test
    public void withoutAPushTokenSkippingTheStreetSubscribesNoNewsAndStoresTheTown() throws Exception {
        // Without a stored registration id the app has no push token.
        Helper.getGCMPreferences(app).edit().remove("registration_id").commit();
        // The count before the skip is compared with the count after it; equal counts mean that no
        // subscribe request was sent.
        long subscriptions = subscribeRequests();
        WizardStep2_StreetSelection streets = streetsOf("Lindenau");
        rows(streets);
        menu(streets).performIdentifierAction(R.id.skipStreetSelection, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(MainActivity.class);

        assertEquals("101", ApplicationData.getSelectedTownData().getTown().getId());
        assertEquals(subscriptions, subscribeRequests());
    }

    private static long subscribeRequests() throws Exception {
        // Every line of the backend log naming /api/subscribe_categories counts as one request.
        return Files.readAllLines(Path.of("stubs/.state/backend.log")).stream().filter(line -> line.contains("/api/subscribe_categories")).count();
    }

    @Test
    public void streetAndHouseNumberSearchAndSkippingTheHouseNumber() {
        WizardStep2_StreetSelection streets = streetsOf("Lindenau");
        // Lowercase birk matches Birkenstraße; the empty query then brings back the full list so
        // that Ahornweg can be tapped.
        search(streets, "birk");
        assertEquals(List.of("Birkenstraße"), rows(streets));
        search(streets, "");
        clickRow(streets, "Ahornweg");

        WizardStep3_HouseNumberSelection numbers = follow(WizardStep3_HouseNumberSelection.class);
        assertEquals(List.of("1", "2", "3a"), rows(numbers));
        // The search matches parts of a number: 3 leaves only 3a.
        search(numbers, "3");
        assertEquals(List.of("3a"), rows(numbers));
        // The house number step uses the same skip item id as the street step.
        menu(numbers).performIdentifierAction(R.id.skipStreetSelection, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        started(MainActivity.class);

        TownData stored = ApplicationData.getSelectedTownData();
        // Skipping the house number keeps the street id 1001 as the stored address id.
        assertEquals("1001", stored.getAddressId());
        assertTrue(stored.getSkippedStreetSelection());
    }

    @Test
    public void theTappedStreetCountsEvenIfTheSearchChangesBeforeItsDetailsArrive() {
        WizardStep2_StreetSelection streets = streetsOf("Lindenau");
        rows(streets);
        // The query changes right after the tap, before the street's details have come back; the
        // house numbers must still be Ahornweg's.
        SearchView search = (SearchView) menu(streets).findItem(R.id.action_search).getActionView();
        clickRow(streets, "Ahornweg");
        search.setQuery("birk", false);

        assertEquals(List.of("1", "2", "3a"), rows(follow(WizardStep3_HouseNumberSelection.class)));
    }

    @Test
    public void offlineTheStreetStepIsLeftOnlyThroughItsMessage() {
        clickRow(start(WizardStep1_TownSelection.class), "Lindenau");
        // A null active network makes the app see the device as offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        follow(WizardStep2_StreetSelection.class);

        AlertDialog offline = ShadowAlertDialog.getLatestAlertDialog();
        // Back must not close the offline dialog, so the step can only be left through its
        // buttons.
        offline.onBackPressed();
        assertTrue(offline.isShowing());
    }

    @Test
    public void streetWithoutHouseNumbersLeadsToTheWasteTypesWhichRefuseAnEmptySelection() {
        clickRow(streetsOf("Kleinbach"), "Am Bach");
        WizardStep4_TrashSelection trash = follow(WizardStep4_TrashSelection.class);
        List<View> rows = wasteTypes(trash);
        // Am Bach has three waste types, all ticked at first, and each tap on a row unticks its
        // box.
        assertEquals(3, rows.size());
        for (View row : rows) {
            row.performClick();
            assertFalse(((CheckBox) row.findViewById(R.id.checkBox1)).isChecked());
        }

        clickText(trash, "Weiter");
        // With no type ticked, Weiter shows a toast and starts nothing.
        assertEquals(trash.getString(R.string.at_least_one_type), ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void reminderStepSendsTheTestAlarmAndCannotSaveOffline() {
        WizardStep5_AlarmSelection alarms = reminderStepOfAmBach();

        // Offline, saving is refused with a message, but the test alarm still runs.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        clickText(alarms, "Speichern");
        assertEquals(alarms.getString(R.string.cant_set_alarm), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        // The test alarm posts notification 1000 and starts the main screen; after two more
        // seconds it opens the alarm screen with type test_alarm.
        clickText(alarms, "Testalarm");
        assertNotNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1000));
        started(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("test_alarm", started(AlarmActivity.class).getStringExtra("type"));
    }

    @Test
    public void withNoTypeTickedForRemindersTheyAreSwitchedOff() {
        WizardStep5_AlarmSelection alarms = reminderStepOfAmBach();
        // Tapping every row unticks all types for reminders.
        for (View row : typeRows(alarms)) {
            row.performClick();
        }
        clickText(alarms, "Speichern");

        // Saving with no type ticked stores an empty reminder list and says that reminders are
        // off.
        TestTowns.await(() -> StringProvider.get(R.string.alarm_deactivated_text).equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertTrue(ApplicationData.getSelectedTownData().getTrashAlarms().isEmpty());
    }

    /**
     * Walks Kleinbach, Am Bach and the waste types with their ticks unchanged, and returns the
     * reminder step.
     */
    private WizardStep5_AlarmSelection reminderStepOfAmBach() {
        clickRow(streetsOf("Kleinbach"), "Am Bach");
        WizardStep4_TrashSelection trash = follow(WizardStep4_TrashSelection.class);
        wasteTypes(trash);
        clickText(trash, "Weiter");
        return follow(WizardStep5_AlarmSelection.class);
    }

    /**
     * Launches the screen with no intent and makes it current; no earlier screen is stopped.
     */
    private <T extends Activity> T start(Class<T> activity) {
        ActivityController<T> controller = MainScreenTest.launch(activity, null);
        current = controller;
        return controller.get();
    }

    /**
     * The town list, the given town chosen: its street list.
     */
    private WizardStep2_StreetSelection streetsOf(String town) {
        clickRow(start(WizardStep1_TownSelection.class), town);
        return follow(WizardStep2_StreetSelection.class);
    }

    /**
     * Brings up the screen the current one opened and stops the current one, as the device does
     * when a new screen covers it.
     */
    private <T extends Activity> T follow(Class<T> expected) {
        // started() fails unless the screen the current one started is of the expected class. The
        // new screen is launched before the old one is paused and stopped.
        ActivityController<T> controller = MainScreenTest.launch(expected, started(expected));
        current.pause().stop();
        current = controller;
        return controller.get();
    }

    private static Intent started(Class<? extends Activity> expected) {
        // The one-element array lets the lambda hand the found intent out. Each poll takes one
        // started intent from the queue.
        Intent[] next = new Intent[1];
        TestTowns.await(() -> (next[0] = nextStarted()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /**
     * The next activity the app started, past the system's permission requests (location).
     */
    private static Intent nextStarted() {
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction()));
        return started;
    }

    private static List<String> rows(Activity activity) {
        ListView list = activity.findViewById(R.id.listView1);
        // Waits for a non-empty adapter, so an empty list ends in a timeout rather than an empty
        // result.
        TestTowns.await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh through getView and read from its title view.
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static void clickRow(Activity activity, String name) {
        int position = rows(activity).indexOf(name);
        assertTrue(name, position >= 0);
        ListView list = activity.findViewById(R.id.listView1);
        // The position is also passed as the row id, and the click goes through the list's item
        // click listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static Menu menu(Activity activity) {
        // The idle lets pending menu work finish so that the toolbar menu holds the screen's
        // items.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * Types into the search field of the loaded list.
     */
    private static void search(Activity activity, String text) {
        // setQuery with submit false filters the list as typing does.
        rows(activity);
        ((SearchView) menu(activity).findItem(R.id.action_search).getActionView()).setQuery(text, false);
    }

    /**
     * The waste type rows of both sections, once loaded.
     */
    private static List<View> wasteTypes(Activity activity) {
        // The content layout turns visible once the types have loaded, so the rows exist when they
        // are collected.
        TestTowns.await(() -> activity.findViewById(R.id.contentLayout).getVisibility() == View.VISIBLE);
        return typeRows(activity);
    }

    /**
     * The rows with a tick box in both sections of the waste type and reminder steps.
     */
    private static List<View> typeRows(Activity activity) {
        List<View> rows = new ArrayList<>();
        for (int section : new int[]{R.id.linlayTrashes, R.id.linlayOthers}) {
            ViewGroup group = activity.findViewById(section);
            for (int i = 0; i < group.getChildCount(); i++) {
                // Only children holding a checkBox1 count, which skips any other children in the
                // two sections.
                if (group.getChildAt(i).findViewById(R.id.checkBox1) != null) {
                    rows.add(group.getChildAt(i));
                }
            }
        }
        return rows;
    }

    private static void clickText(Activity activity, String text) {
        // Searches the whole window for a visible view showing exactly that text, buttons
        // included.
        View view = TestTowns.text(activity.getWindow().getDecorView(), text);
        assertNotNull(text, view);
        view.performClick();
    }
}
