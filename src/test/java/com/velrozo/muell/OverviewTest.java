/*
 * Robolectric tests of the main screen's overview cards and the release notes. Each test stores a
 * town through TestTowns, starts MainActivity, finds a card by one of its texts and clicks its
 * buttons or rows. It then checks the started intent or the shown fragment, or navigates back to
 * the overview through the drawer to see whether a hidden card stays hidden. Some tests edit the
 * selected town's data through ApplicationData before the overview is shown again. Teardown reuses
 * MainScreenTest's stopMainScreens.
 */
package com.velrozo.muell;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.calendar.AreaId;
import com.velrozo.muell.datatypes.calendar.CalendarEntry;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.push.ArticleCardActivity;
import com.velrozo.muell.push.BatteryOptimizationActivity;
import com.velrozo.muell.push.EmailRegistrationActivity;
import com.velrozo.muell.push.SMSRegistrationActivity;
import com.velrozo.muell.releasenotes.ReleaseNotesActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.List;

import static com.velrozo.muell.TestTowns.click;
import static com.velrozo.muell.MainScreenTest.clickDrawer;
import static com.velrozo.muell.MainScreenTest.nextStarted;
import static com.velrozo.muell.MainScreenTest.shown;
import static com.velrozo.muell.MainScreenTest.startMain;
import static com.velrozo.muell.TestTowns.text;
import static com.velrozo.muell.TestTowns.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overview's cards, built from the stored data of the selected town, and the release notes.
 */
@RunWith(RobolectricTestRunner.class)
public class OverviewTest {

    /**
     * Runs MainScreenTest's teardown through a fresh instance, so both test classes end each test
     * the same way.
     */
    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    /**
     * Stores the same fixed town for every test that calls it, then starts the main screen, so the
     * activity comes up with that town already stored.
     */
    private static MainActivity lindenau() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        return startMain();
    }

    /**
     * All card and count lookups search only inside this container, so texts elsewhere on the
     * screen are never matched.
     */
    private static View overview(MainActivity activity) {
        return activity.findViewById(R.id.ll);
    }

    /** The card of the overview that shows the text. */
    private static View card(MainActivity activity, String text) {
        // text gives the first view under the overview that shows this text; the tests compare its
        // result with null, so a miss would leave view null and the loop below would throw.
        View view = text(overview(activity), text);
        // Climbs parent by parent until it reaches a direct child of the overview, which is the
        // card, however deeply the text sits inside it.
        while (view.getParent() != overview(activity)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Counts exact matches among all texts of the overview, so one title in a pinned card and in a
     * news row counts twice, as the pinned-news test expects.
     */
    private static long count(MainActivity activity, String text) {
        return texts(overview(activity)).stream().filter(text::equals).count();
    }

    @Test
    public void notificationPermissionCardOpensTheSettingsAndGoesOnceAllowed() throws Exception {
        MainActivity activity = lindenau();

        // The blocked-notifications card shows because no notification permission has been granted
        // in this run; its button must open the app's details page in the system settings.
        click(text(card(activity, "Benachrichtigungen blockiert"), "Einstellungen öffnen"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());

        // The permission is granted on the application's shadow and the overview is shown again,
        // so the card's absence shows it is decided anew rather than removed once.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        clickDrawer(activity, "Übersicht");
        assertNull(text(overview(activity), "Benachrichtigungen blockiert"));
    }

    @Test
    public void batteryCardOpensTheDeviceListAndOnceHiddenStaysHidden() throws Exception {
        MainActivity activity = lindenau();

        // The card is found by its title but its buttons by id: showNews leads to the device list
        // and closeNews hides the card.
        View card = card(activity, "Erinnerungen kommen nicht an?");
        click(card.findViewById(R.id.showNews));
        assertEquals(BatteryOptimizationActivity.class.getName(), nextStarted(activity));

        click(card.findViewById(R.id.closeNews));
        // Reopening the overview shows that the hiding is remembered and not just a removal of the
        // view.
        clickDrawer(activity, "Übersicht");
        assertNull(text(overview(activity), "Erinnerungen kommen nicht an?"));
    }

    @Test
    public void deviceListOpensTheArticleOfADevice() {
        // The fixed manufacturer decides which entry the list puts into the device's own section
        // at the top.
        ShadowBuild.setManufacturer("Xiaomi");
        BatteryOptimizationActivity list = MainScreenTest.launch(BatteryOptimizationActivity.class, null).get();
        RecyclerView devices = list.findViewById(R.id.recyclerView);
        // The list fills after launch, so the test waits for more than two rows: the section
        // header, the own device and at least one more.
        TestTowns.await(() -> devices.getChildCount() > 2);

        // the device's own manufacturer first, in its own section
        assertEquals("Ihr Gerät", ((TextView) devices.getChildAt(0).findViewById(R.id.title_section)).getText().toString());
        assertEquals("Xiaomi", ((TextView) devices.getChildAt(1).findViewById(R.id.name)).getText().toString());
        click(devices.getChildAt(1));

        // Clicking only records an intent; the article screen is then launched by hand with that
        // same intent so its extras reach it.
        Intent article = shadowOf(list).getNextStartedActivity();
        assertEquals(ArticleCardActivity.class.getName(), article.getComponent().getClassName());
        ArticleCardActivity card = MainScreenTest.launch(ArticleCardActivity.class, article).get();
        assertEquals("Xiaomi", ((TextView) card.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) card.findViewById(R.id.content)).getText().toString().contains("Geräte von Xiaomi"));
    }

    @Test
    public void pushProblemCardOffersEmailAndSmsAndCanBeHidden() throws Exception {
        MainActivity activity = lindenau();

        click(text(overview(activity), "Abholerinnerung per E-Mail")); // the association's wording
        assertEquals(EmailRegistrationActivity.class.getName(), nextStarted(activity));
        click(text(overview(activity), "Erinnerung per SMS"));
        assertEquals(SMSRegistrationActivity.class.getName(), nextStarted(activity));

        // The two registration links are matched anywhere in the overview, but hiding goes through
        // the card's own bt_hide_warning button, and after reopening the card's title must be
        // gone.
        click(card(activity, "Weitere Wege zur Erinnerung").findViewById(R.id.bt_hide_warning));
        clickDrawer(activity, "Übersicht");
        assertNull(text(overview(activity), "Weitere Wege zur Erinnerung"));
    }

    @Test
    public void noPartnerCardForATownThatLeavesTheService() throws Exception {
        // A different town fixture, whose stored data makes the overview show the no-more-data
        // card; its sentence must match exactly.
        TestTowns.storeTown("103", "3001", "3001");
        MainActivity activity = startMain();

        View card = card(activity, "Keine Daten mehr");
        assertNotNull(text(card, "Ab dem 30.06.2024 stellt Dein Ort keine Abfuhrtermine mehr in dieser App bereit."));
    }

    @Test
    public void pinnedNewsOpensAndOnceHiddenStaysHidden() throws Exception {
        MainActivity activity = lindenau();
        assertEquals(2, count(activity, "Neue Abfuhrtermine")); // pinned card and news row

        // The card found must be the pinned one, since the showNews and closeNews ids are looked
        // up inside it.
        View card = card(activity, "Neue Abfuhrtermine");
        click(card.findViewById(R.id.showNews));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), details.getComponent().getClassName());
        // The detail screen receives the news as a string array extra whose first element is the
        // title.
        assertEquals("Neue Abfuhrtermine", details.getStringArrayExtra("details")[0]);

        click(card.findViewById(R.id.closeNews));
        clickDrawer(activity, "Übersicht");
        // After closing, only the news row is left, so the count drops from 2 to 1.
        assertEquals(1, count(activity, "Neue Abfuhrtermine"));
    }

    /**
     * Native graphics are needed so drawnColour can render a background drawable into a real
     * bitmap and read a pixel back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showsTheNextThreeDatesInWasteColoursAddressNewsNewsAndCentres() throws Exception {
        MainActivity activity = lindenau();
        TownData town = ApplicationData.getSelectedTownData();

        // The rows sit one level down: the first child of the R.id.linear group holds one row per
        // upcoming date.
        LinearLayout dates = (LinearLayout) ((ViewGroup) card(activity, "Nächste Termine").findViewById(R.id.linear)).getChildAt(0);
        assertEquals(3, dates.getChildCount());
        // Rows are checked against the calendar entries by index, so the card must show the first
        // three stored entries in their stored order.
        for (int i = 0; i < 3; i++) {
            CalendarEntry entry = town.getCalendar().get(i);
            View row = dates.getChildAt(i);
            assertEquals(entry.getFormattedDate("EEE, dd.MM.yyyy"), ((TextView) row.findViewById(R.id.textView1)).getText().toString());
            ViewGroup wastes = row.findViewById(R.id.list);
            // Each entry's row has one waste item per area id, carrying the name and colour of the
            // waste type that owns that area.
            assertEquals(entry.area_ids.size(), wastes.getChildCount());
            for (int j = 0; j < entry.area_ids.size(); j++) {
                Trash trash = trashOf(town, entry.area_ids.get(j));
                View waste = wastes.getChildAt(j);
                assertEquals(trash.trash_name, ((TextView) waste.findViewById(R.id.textView1)).getText().toString());
                // The stored colour has no leading '#', which Color.parseColor needs, so the test
                // prepends it.
                assertEquals(Color.parseColor("#" + trash.color), drawnColour(waste.findViewById(R.id.colorView).getBackground()));
            }
        }
        // Tapping a date switches to the calendar fragment; the drawer brings the overview back
        // for the remaining cards.
        click(dates.getChildAt(0));
        assertEquals(CalendarFragment.class, shown(activity).getClass());
        clickDrawer(activity, "Übersicht");

        // Index 1 skips the card's heading, which is its first text.
        assertEquals("Baustelle im Ahornweg", texts(card(activity, "Nachrichten zu Deiner Adresse")).get(1));
        List<String> news = texts(card(activity, "Nachrichten des Abfallverbands"));
        assertEquals(4, news.size()); // heading and the three news for everyone
        click(text(card(activity, "Nachrichten des Abfallverbands"), "Straßenfest am Markt"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals("Straßenfest am Markt", details.getStringArrayExtra("details")[0]);

        View centres = card(activity, "Sammelzentren");
        // The centres' order is fixed by this list; clicking one opens the map details with the
        // centre's id as a string extra.
        assertEquals(List.of("Sammelzentren", "Recyclinghof Süd", "Wertstoffhof Lindenau"), texts(centres));
        click(text(centres, "Wertstoffhof Lindenau"));
        Intent centre = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDetailActivity.class.getName(), centre.getComponent().getClassName());
        assertEquals("1", centre.getStringExtra("id"));
    }

    /**
     * Returns the first waste type whose area_ids contain the entry's area id; if none does, the
     * test fails with that id in the message.
     */
    private static Trash trashOf(TownData town, AreaId areaId) {
        for (Trash trash : town.getTrashAreas()) {
            if (trash.area_ids.contains(areaId.id)) {
                return trash;
            }
        }
        throw new AssertionError("no waste type for area " + areaId.id);
    }

    /**
     * Draws the drawable into a 10x10 ARGB bitmap and samples the centre pixel at (5, 5), turning
     * a plain colour fill into one int comparable with Color.parseColor; it needs the native
     * graphics mode set on the calling test.
     */
    private static int drawnColour(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, 10, 10);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(5, 5);
    }

    @Test
    public void moreThanThreeNewsShowTwoAndALinkToAllNews() throws Exception {
        MainActivity activity = lindenau();
        // The stored news list is edited in place and saved, so the overview shown next sees two
        // more news; the card then shows two and a link for the rest, so five news minus the two
        // shown gives "und 3 weitere".
        List<News> stored = ApplicationData.getSelectedTownData().getNews().news;
        stored.add(new News(98, "Sperrmülltag", "Am Samstag", new Date(), null, 0, false, new int[]{1}, 0, 0));
        stored.add(new News(99, "Tag der offenen Tür", "Am Sonntag", new Date(), null, 0, false, new int[]{2}, 0, 0));
        ApplicationData.saveData();

        clickDrawer(activity, "Übersicht");
        View news = card(activity, "Nachrichten des Abfallverbands");
        assertEquals(4, texts(news).size()); // heading, two news, the link
        click(text(news, "und 3 weitere"));
        assertEquals(NewsCategoriesOverviewFragment.class, shown(activity).getClass());
    }

    @Test
    public void theTownsImageShowsAgainOnceTheTownHasOne() throws Exception {
        MainActivity activity = lindenau();
        TownData town = ApplicationData.getSelectedTownData();
        // A Gson round trip with the "image" field removed gives a copy of the town without an
        // image; the original is kept so it can be restored.
        Town withImage = town.getTown();
        JsonObject withoutImage = new Gson().toJsonTree(withImage).getAsJsonObject();
        withoutImage.remove("image");

        town.setTown(new Gson().fromJson(withoutImage, Town.class));
        // The banner is checked after pausing and resuming the first started controller, which is
        // when the test expects its visibility to be decided again.
        MainScreenTest.started.get(0).pause().resume();
        assertEquals(View.GONE, activity.findViewById(R.id.banner).getVisibility());

        town.setTown(withImage);
        MainScreenTest.started.get(0).pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.banner).getVisibility());
    }

    @Test
    public void releaseNotesAreShownOncePerVersion() throws Exception {
        MainActivity activity = lindenau();
        // The release-notes dialog is shown when the main screen starts; confirming it should
        // count as having seen this version.
        MaterialDialog notes = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Neu in Version 2.4.2", notes.getTitleView().getText().toString());
        notes.getActionButton(DialogAction.POSITIVE).performClick();

        clickDrawer(activity, "Übersicht");
        // Still only one dialog has been shown after returning to the overview, so the notes did
        // not come up again for the same version.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void releaseNotesScreenShowsItsContent() {
        // The content arrives as the EXTRA_CONTENT string extra and must be shown word for word.
        ReleaseNotesActivity notes = MainScreenTest.launch(ReleaseNotesActivity.class,
                new Intent().putExtra("EXTRA_CONTENT", "Neu: Erinnerungen per SMS")).get();
        assertEquals("Neu: Erinnerungen per SMS", ((TextView) notes.findViewById(R.id.releaseNotesContent)).getText().toString());
    }
}
