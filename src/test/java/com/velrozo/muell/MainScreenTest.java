/*
 * Tests the main screen: drawer contents, switching towns and the all-towns view, refresh after
 * the wizard, moving old preferences into town data, unreadable stored data and the notification
 * permission. Every screen is started through launch, which records its controller in a static
 * list that the shared teardown settles, destroys and clears; the teardown also drops sticky
 * events. Before each test, EventBus subscribers left by other classes are unregistered. Tests
 * store towns through TestTowns, start the screen, wait until the refresh has stored every part of
 * the town's data, and then inspect drawer titles, the fragment in the content frame, the toolbar
 * and the intents started.
 */
package com.velrozo.muell;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;
import com.velrozo.muell.container.ContainerFragment;
import com.velrozo.muell.containertracking.ContainerTrackingEvaluationFragment;
import com.velrozo.muell.containertracking.ContainerTrackingRegistrationFragment;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.push.MuellFirebaseMessagingService;
import com.velrozo.muell.rating.RatingSolutionsOverview;
import com.velrozo.muell.rowitems.EntryItem;
import com.velrozo.muell.settings.NotificationTypesOverview;
import com.velrozo.muell.wizard.UpdateTownDataEvent;
import com.velrozo.muell.wizard.WizardIntro;
import com.velrozo.muell.wizard.WizardStep1_TownSelection;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.velrozo.muell.TestTowns.texts;
import static com.velrozo.muell.TestTowns.click;
import static com.velrozo.muell.TestTowns.text;

/**
 * The main screen: drawer, towns, data refresh, migration of old preferences, faulty data and the
 * notification permission. Helpers here serve OverviewTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /** The screens the tests started; the teardown waits for their work and stops them. */
    static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

    /**
     * EventBus keeps its subscribers in the private map typesBySubscriber, reachable only by
     * reflection.
     */
    @Before
    public void noScreenOfEarlierTestsListens() throws Exception {
        // screens that other test classes left registered would answer this test's events
        Field subscribers = EventBus.class.getDeclaredField("typesBySubscriber");
        subscribers.setAccessible(true);
        // The keys are copied first, because unregistering removes entries from that same map and
        // iterating it directly would fail part way.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) subscribers.get(EventBus.getDefault())).keySet())) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * The teardown of every test class that starts the main screen.
     */
    @After
    public void stopMainScreens() {
        // registered screens and running requests would otherwise answer into the next test
        TestTowns.settle(started);
        // Controllers that are already destroyed are skipped, so each screen is destroyed at most
        // once.
        for (ActivityController<? extends Activity> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // The list is static and shared by every test class that starts screens, so it must be
        // empty again for the next test.
        started.clear();
        // Sticky events such as UpdateTownDataEvent would otherwise reach the next screen that
        // registers.
        EventBus.getDefault().removeAllStickyEvents();
    }

    public static ActivityController<MainActivity> launch() {
        return launch(MainActivity.class, null);
    }

    /** Starts the screen with the intent (null: a plain one) for stopMainScreens to stop. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        // setup runs the activity through create, start and resume before it is recorded for the
        // teardown.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller;
    }

    /** Starts the main screen and waits until the selected town's data has been loaded and stored. */
    static MainActivity startMain() {
        MainActivity activity = launch().get();
        TestTowns.await(MainScreenTest::refreshed);
        return activity;
    }

    /**
     * The refresh counts as done only when the selected town has all seven parts: calendar, news,
     * FAQ, points of interest, feedback reasons, waste separation and address details.
     */
    static boolean refreshed() {
        TownData t = ApplicationData.getSelectedTownData();
        return t != null && t.getCalendar() != null && t.getNews() != null && t.getFaq() != null && t.getPoi() != null
                && t.getFeedbackReasons() != null && t.getWasteSeparation() != null && t.getAddressDetails() != null;
    }

    static List<String> drawer(MainActivity activity) {
        ListView list = activity.findViewById(R.id.left_drawer);
        List<String> titles = new ArrayList<>();
        // Every adapter item is read as an EntryItem; its title is what the drawer shows.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((EntryItem) list.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    public static void clickDrawer(MainActivity activity, String title) {
        ListView list = activity.findViewById(R.id.left_drawer);
        // indexOf gives -1 for an absent title, and the assertion message then lists the titles
        // the drawer does hold.
        int position = drawer(activity).indexOf(title);
        assertTrue(title + " in " + drawer(activity), position >= 0);
        // The position doubles as the item id for the click.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        TestTowns.await(() -> true);
    }

    /** The screen in the content frame (an androidx or a framework fragment). */
    static Object shown(MainActivity activity) {
        Object fragment = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The content frame may hold an androidx fragment or a framework one, so the support
        // manager is asked first and the framework manager second.
        return fragment != null ? fragment : activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    static String nextStarted(MainActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when no activity was started since the last read.
        return next == null ? null : next.getComponent().getClassName();
    }

    static int toolbarColor(MainActivity activity) {
        // Assumes the toolbar background is a plain ColorDrawable.
        return ((ColorDrawable) activity.getToolbar().getBackground()).getColor();
    }

    @Test
    public void drawerShowsOnlyTheSelectedTownsFeatures() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        TestTowns.storeTown("102", "2001", "2001"); // selected: news, FAQ and feedback only

        MainActivity activity = startMain();

        // With two towns both are listed, followed by "Alle Orte", which the one-town list below
        // lacks; the feature entries follow the selected town only.
        assertEquals(Arrays.asList("Lindenau", "Kleinbach", "Alle Orte", "Ort hinzufügen", "Übersicht", "Adresse ändern",
                "Kalender", "Erinnerungen", "Benachrichtigungsarten", "Nachrichten", "Alle Nachrichten",
                "Nachrichten-Benachrichtigungen", "Feedback", "Häufige Fragen", "Hilfe und Lösungen", "Über die App"), drawer(activity));
    }

    @Test
    public void eachDrawerEntryOpensItsScreen() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        MainActivity activity = startMain();
        assertEquals(Arrays.asList("Lindenau", "Ort hinzufügen", "Übersicht", "Adresse ändern", "Kalender", "Erinnerungen",
                "Benachrichtigungsarten", "Nachrichten", "Alle Nachrichten", "Nachrichten-Benachrichtigungen", "Trennhilfe",
                "Wertstoffhöfe", "Container bestellen", "Behälterauswertung", "Feedback", "Häufige Fragen",
                "Hilfe und Lösungen", "Über die App"), drawer(activity));

        // Each pair is a drawer title and the fragment class it must show; the toolbar must then
        // carry the same title, and "Übersicht" comes last to return to the start screen.
        Object[][] screens = {
                {"Kalender", CalendarFragment.class}, {"Erinnerungen", AlarmFragment.class},
                {"Benachrichtigungsarten", NotificationTypesOverview.class}, {"Nachrichten", NewsCategoriesOverviewFragment.class},
                {"Alle Nachrichten", NewsFragment.class}, {"Trennhilfe", SeparationHelperFragment.class},
                {"Wertstoffhöfe", MapTypesListFragment.class}, {"Container bestellen", ContainerFragment.class},
                {"Behälterauswertung", ContainerTrackingRegistrationFragment.class}, {"Feedback", FeedbackFragment.class},
                {"Häufige Fragen", FaqFragment.class}, {"Hilfe und Lösungen", RatingSolutionsOverview.class},
                {"Über die App", AboutFragment.class}, {"Übersicht", OverviewFragment.class}};
        for (Object[] screen : screens) {
            clickDrawer(activity, (String) screen[0]);
            assertEquals(screen[1], shown(activity).getClass());
            assertEquals(screen[0], activity.getToolbar().getTitle().toString());
        }
        // This entry starts a separate activity instead of replacing the content frame.
        clickDrawer(activity, "Nachrichten-Benachrichtigungen");
        assertEquals(NewsPushSettings.class.getName(), nextStarted(activity));

        // with a chip attached, container tracking opens on its evaluation
        ApplicationData.getSelectedTownData().setAttachedContainerTrackingChipId("CHIP-4711");
        clickDrawer(activity, "Behälterauswertung");
        assertEquals(ContainerTrackingEvaluationFragment.class, shown(activity).getClass());
    }

    @Test
    public void switchingTownsAndTheAllTownsOverview() throws Exception {
        // Stored in this order, the town stored first has index 0 and the one stored last is
        // selected at index 1.
        TestTowns.storeTown("102", "2001", "2001");
        TestTowns.storeTown("101", "1001", "100101");
        MainActivity activity = startMain();
        assertEquals(Color.parseColor("#2E7D32"), toolbarColor(activity)); // the association's own colour

        clickDrawer(activity, "Kleinbach");
        TestTowns.await(MainScreenTest::refreshed);
        // Choosing the other town moves the selection to index 0, and with no colour of its own
        // the toolbar falls back to colorPrimary.
        assertEquals(0, ApplicationData.getSelectedTownIndex());
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), toolbarColor(activity));
        assertEquals("Adresse: Kleinbach", ((TextView) activity.findViewById(R.id.addressTextView)).getText().toString());
        assertEquals("Am Bach", ApplicationData.getSelectedTownData().getAddressDetails().full_address);

        // In the all-towns view the drawer lists each town with its address and only a few general
        // entries.
        clickDrawer(activity, "Alle Orte");
        assertTrue(ApplicationData.isTownOverview());
        assertEquals(Arrays.asList("Kleinbach, Am Bach", "Lindenau, Ahornweg 1", "Alle Orte", "Ort hinzufügen", "Übersicht",
                "Über die App"), drawer(activity));
        List<String> overview = texts(activity.findViewById(R.id.ll));
        // two dates of each address, and the news of both towns
        assertEquals(2, overview.stream().filter("Lindenau, Ahornweg 1"::equals).count());
        assertEquals(2, overview.stream().filter("Kleinbach, Am Bach"::equals).count());
        assertTrue(overview.contains("Kleinbach ist dabei"));
        assertTrue(overview.contains(ApplicationData.getTownDataForIndex(1).getNews().news.get(0).getTitle()));

        // the overview that is being replaced rebuilds for the newly selected town without failing
        ShadowLog.clear();
        clickDrawer(activity, "Kleinbach, Am Bach");
        assertEquals("Adresse: Am Bach", ((TextView) activity.findViewById(R.id.addressTextView)).getText().toString());
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(log -> log.msg.startsWith("Could not dispatch")));
    }

    @Test
    public void tappingANewsPushSelectsItsTownAndShowsItsNews() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        TestTowns.storeTown("102", "2001", "2001");
        // The push names the town at index 1 while index 0 is selected, so a changed selection can
        // only come from the tap.
        ApplicationData.setSelectedTownIndex(0);
        Bundle push = new Bundle();
        push.putString("type", "news");
        push.putString("reference_id", "1");
        push.putString("reference_parent_id", "102");
        push.putString("message", "Kleinbach ist dabei");
        // The service turns the bundle into a news notification with id 1000; sending its content
        // intent starts the main screen with the push's data.
        Robolectric.setupService(MuellFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(push));
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1000).contentIntent.send();

        ActivityController<MainActivity> tapped = launch(MainActivity.class, shadowOf(app).getNextStartedActivity());
        TestTowns.await(() -> true);
        // The tapped push selects its town and shows the news overview with the news title.
        assertEquals(1, ApplicationData.getSelectedTownIndex());
        assertTrue(shown(tapped.get()) instanceof NewsCategoriesOverviewFragment);
        assertEquals(app.getString(R.string.news), tapped.get().getToolbar().getTitle().toString());

        // A plain start afterwards opens the overview again, so the push's screen choice does not
        // stick.
        MainActivity again = launch().get();
        TestTowns.await(() -> true);
        assertTrue(shown(again) instanceof OverviewFragment);
    }

    @Test
    public void addTownAndEditAddressOpenTheWizardAndTheAddedTownIsShown() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        MainActivity activity = startMain();

        clickDrawer(activity, "Adresse ändern");
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardStep1_TownSelection.class.getName(), edit.getComponent().getClassName());
        // Both wizard starts go to town selection and differ only by their extra flag.
        assertTrue(edit.getBooleanExtra(WizardStep1_TownSelection.IS_EDIT_ADDRESS, false));

        clickDrawer(activity, "Ort hinzufügen");
        Intent add = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardStep1_TownSelection.class.getName(), add.getComponent().getClassName());
        assertTrue(add.getBooleanExtra(WizardStep1_TownSelection.IS_ADD_TOWN, false));

        // the wizard stores the new town and says so; back on the main screen it is shown and loaded
        started.get(0).pause().stop();
        TownData added = TestTowns.storeTown("102", "2001", "2001");
        // Posted as a sticky event, so the screen receives it when it comes back and registers
        // again.
        EventBus.getDefault().postSticky(new UpdateTownDataEvent(added, true, true));
        started.get(0).restart().resume();
        TestTowns.await(MainScreenTest::refreshed);
        assertEquals(Arrays.asList("Lindenau, Ahornweg 1", "Kleinbach"), drawer(activity).subList(0, 2));
        assertEquals("Kleinbach ist dabei", ApplicationData.getSelectedTownData().getNews().news.get(0).getTitle());
    }

    @Test
    public void afterTheWizardTheTownsDataIsLoadedStoredAndShown() throws Exception {
        TownData townData = TestTowns.storeTown("101", "1001", "100101");
        townData.setTown(new Town("Lindenau", "101", null)); // the town's features come with the refresh
        ApplicationData.saveData();
        // Posted as a sticky event before launch, so the new screen receives it on registering and
        // refreshes the town.
        EventBus.getDefault().postSticky(new UpdateTownDataEvent(townData, true, true));

        MainActivity activity = startMain();
        // The town's features arrive with the refresh, so the test waits until separation is
        // reported.
        TestTowns.await(() -> ApplicationData.getSelectedTownData().getTown().hasSeparation());

        // Reloading replaces the data in memory with what was saved, so the counts below prove the
        // refresh was persisted, not just held in memory.
        ApplicationData.loadData(); // what was stored
        TownData stored = ApplicationData.getSelectedTownData();
        assertFalse(stored.getCalendar().isEmpty());
        assertEquals(4, stored.getNews().news.size());
        assertEquals(3, stored.getFaq().size());
        assertEquals(4, stored.getPoi().getPoi().size());
        assertEquals(4, stored.getFeedbackReasons().size());
        assertEquals(5, stored.getWasteSeparation().waste_bins.size());
        assertTrue(stored.getTown().hasSeparation());
        assertEquals("Ahornweg 1", stored.getAddressDetails().full_address);
        assertTrue(drawer(activity).contains("Trennhilfe"));

        assertEquals(OverviewFragment.class, shown(activity).getClass());
        // Choosing the overview again rebuilds it from the refreshed town, so it shows the first
        // calendar date, a news title and a point of interest.
        clickDrawer(activity, "Übersicht"); // built with the town as loaded now
        List<String> overview = texts(activity.findViewById(R.id.ll));
        assertTrue(overview.contains(stored.getCalendar().get(0).getFormattedDate("EEE, dd.MM.yyyy")));
        assertTrue(overview.contains("Straßenfest am Markt"));
        assertTrue(overview.contains("Wertstoffhof Lindenau"));
    }

    @Test
    public void oldPreferencesAreMovedIntoTownData() throws Exception {
        // The town and area JSON come from the same responses the app reads, so the migration gets
        // data in the shape it expects.
        String town = TestTowns.get("https://backend.example/api/towns/101").getAsJsonArray("partner").get(0).toString();
        String trash = TestTowns.get("https://backend.example/api/address_trash/100101").getAsJsonArray("address_trash").toString();
        // commit writes synchronously, so the keys are present before the screen starts and
        // migrates them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TownObject", town)
                .putString("user_profile_street_id", "1001")
                .putString("user_profile_house_number_id", "100101")
                .putString("user_profile_trash_areas", trash)
                .putString("user_profile_trash_alarms", trash)
                .putInt("hour", 6).putInt("minute", 30).putBoolean("dayBefore", false)
                .commit();

        MainActivity activity = launch().get();
        // Exactly one town must result from the migration, and it must also be fully refreshed.
        TestTowns.await(() -> ApplicationData.getTownCount() == 1 && refreshed());

        TownData migrated = ApplicationData.getSelectedTownData();
        assertEquals("101", migrated.getTown().getId());
        assertEquals("100101", migrated.getAddressId());
        // The five areas of the stored JSON and the alarm time of 6:30 without the day before must
        // all be carried over.
        assertEquals(5, migrated.getTrashAreas().size());
        assertEquals(6, migrated.getTrashAlarmHours());
        assertEquals(30, migrated.getTrashAlarmMinutes());
        assertFalse(migrated.getTrashAlarmOnDayBefore());
        assertEquals("Lindenau, Ahornweg 1", drawer(activity).get(0));
        assertEquals(OverviewFragment.class, shown(activity).getClass());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreadableStoredDataLeadsIntoTheWizard() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        MainActivity activity = startMain();

        // An empty JSON array is stored where town data is expected; loading it makes the running
        // screen start the wizard and finish.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("ApplicationData", "[]").commit();
        ApplicationData.loadData();

        assertEquals(WizardIntro.class.getName(), nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void asksForTheNotificationPermissionAtStart() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        MainActivity activity = startMain();

        // On a fresh start the screen requests POST_NOTIFICATIONS directly.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void afterADenialTheStartExplainsBeforeAskingAgain() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        // When the system says a rationale should be shown, the screen first shows a dialog with
        // the explanation and requests nothing yet.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity activity = startMain();

        String why = activity.getString(R.string.notifications_blocked_dialog_desc);
        // texts gathers the texts of each shown dialog's view tree, so any dialog holding the
        // explanation passes.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> texts(d.getWindow().getDecorView()).contains(why)));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
