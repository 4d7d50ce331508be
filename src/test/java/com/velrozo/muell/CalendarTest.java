/*
 * Tests the calendar screen of the selected town, reached through the main screen's drawer once
 * the town's calendar has been loaded. Each test starts from an empty town list, and the teardown
 * reuses MainScreenTest's so every screen started here is stopped. The first test rebuilds the
 * month grouping from the stored calendar and compares it card by card with the screen. The others
 * cover the iCal toolbar item with its confirmation question, and the info page shown when street
 * selection was skipped. openFromDrawer, clickToolbarItem and click are package-visible static
 * helpers.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.format.DateFormat;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;

import com.velrozo.muell.datatypes.calendar.CalendarEntry;
import com.velrozo.muell.helper.StringProvider;
import com.velrozo.muell.wizard.WizardStep2_StreetSelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.velrozo.muell.TestTowns.find;

/**
 * The calendar of the selected town (CalendarFragment) as the drawer opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

    @Before
    public void noTowns() {
        // ApplicationData is reached through static calls, so towns stored by an earlier test
        // would otherwise still be there.
        ApplicationData.setTowns(new ArrayList<>());
        ApplicationData.setSelectedTownIndex(0);
    }

    @After
    public void stopMainScreens() {
        // A fresh MainScreenTest is made only to run its teardown; the list of started screens is
        // static, so any instance stops them all.
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void monthCardsShowTheTypesOfEachDate() throws Exception {
        MainActivity activity = openCalendar().get();

        // one card per month, each with the month's dates in order
        List<List<CalendarEntry>> months = new ArrayList<>();
        // A new group starts whenever the first seven characters of an entry's date change, so the
        // grouping relies on the calendar being in date order.
        String month = null;
        for (CalendarEntry entry : ApplicationData.getSelectedTownData().getCalendar()) {
            if (!entry.date.substring(0, 7).equals(month)) {
                months.add(new ArrayList<>());
                month = entry.date.substring(0, 7);
            }
            months.get(months.size() - 1).add(entry);
        }
        ViewGroup cards = activity.findViewById(R.id.linearla);
        // At least twelve groups, so the card checks cover a full year of months.
        assertTrue(months.size() >= 12);
        assertEquals(months.size(), cards.getChildCount());
        for (int c = 0; c < months.size(); c++) {
            View card = cards.getChildAt(c);
            // Each card's title is the month name, formatted with "MMMM" from the date of the
            // first entry of that group.
            assertEquals(DateFormat.format("MMMM", months.get(c).get(0).getDate()), text(card, R.id.monthNameTV));
            ViewGroup rows = card.findViewById(R.id.cardViewLL);
            // One row per calendar entry of the month, each showing its date formatted as "EEEE,
            // dd.MM.yyyy".
            assertEquals(months.get(c).size(), rows.getChildCount());
            for (int r = 0; r < rows.getChildCount(); r++) {
                assertEquals(months.get(c).get(r).getFormattedDate("EEEE, dd.MM.yyyy"), text(rows.getChildAt(r), R.id.textView1));
            }
        }

        // the types of a date: name, and the comment with its link where the area has them
        LinearLayout hazardous = typeRow(cards, "Schadstoffmobil");
        // A type whose area has a comment shows it visibly, with the comment's link kept as a
        // URLSpan in the text.
        TextView description = hazardous.findViewById(R.id.description);
        assertEquals(View.VISIBLE, description.getVisibility());
        assertTrue(description.getText().toString().startsWith("Schadstoffmobil am Marktplatz, 9 bis 12 Uhr."));
        URLSpan[] links = ((Spanned) description.getText()).getSpans(0, description.length(), URLSpan.class);
        assertEquals("https://waste-calendar.example/schadstoffmobil", links[0].getURL());
        TextView bagsNote = typeRow(cards, "Gelber Sack").findViewById(R.id.description);
        assertEquals("Säcke bis 6 Uhr an den Straßenrand stellen.", bagsNote.getText().toString());
        // A type without a comment hides the description view entirely (GONE), not just leaves it
        // empty.
        assertEquals(View.GONE, typeRow(cards, "Bioabfall").findViewById(R.id.description).getVisibility());
    }

    @Test
    public void icalItemOpensBrowserAfterTheQuestion() throws Exception {
        // coming from the reminders, which have a toolbar item of their own
        TestTowns.storeTown("101", "1001", "100101");
        // The calendar is opened only after its data has loaded, and the card count is kept to
        // compare after returning from the browser.
        ActivityController<MainActivity> controller = openFromDrawer(R.string.reminder);
        MainActivity activity = controller.get();
        TestTowns.await(() -> ApplicationData.getSelectedTownData().getCalendar() != null);
        DrawerScreens.open(activity, R.string.calendar);
        int cards = ((ViewGroup) activity.findViewById(R.id.linearla)).getChildCount();

        clickToolbarItem(activity);
        // The toolbar item first asks a question; its negative button must start nothing, checked
        // after clearing the activities started earlier.
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(StringProvider.get(R.string.alarm_ical_browser_info), shadowOf(question).getMessage().toString());
        shadowOf(activity).clearNextStartedActivities();
        click(question, DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        clickToolbarItem(activity);
        // The positive button opens the iCal address from BuildConfig with ACTION_VIEW.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(BuildConfig.BASE_URL_ICAL, browser.getDataString());

        // back from the browser, the calendar is the same
        controller.pause().resume();
        // Pausing and resuming stands for the trip to the browser; idling runs what the resume
        // posts, and an unchanged card count means no cards were added twice.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(cards, ((ViewGroup) activity.findViewById(R.id.linearla)).getChildCount());
    }

    @Test
    public void skippedStreetSelectionShowsTheInfoPage() throws Exception {
        TestTowns.storeTown("101", "1001", "100101").setSkippedStreetSelection(true);
        // The flag is saved so the main screen reads it when it loads the stored data.
        ApplicationData.saveData();
        MainActivity activity = openFromDrawer(R.string.calendar).get();

        // With street selection skipped, the calendar list and every toolbar item are absent; the
        // button instead opens street selection in edit mode with the town's JSON, which still
        // holds the flag.
        assertNull(activity.findViewById(R.id.linearla));
        assertEquals(0, activity.getToolbar().getMenu().size());
        activity.findViewById(R.id.startSettingsButton).performClick();
        Intent streets = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardStep2_StreetSelection.class.getName(), streets.getComponent().getClassName());
        assertTrue(streets.getBooleanExtra("IS_EDIT_TOWN", false));
        assertTrue(streets.getStringExtra("TOWN_DATA_PARAMETER").contains("\"skippedStreetSelection\":true"));
    }

    /**
     * Lindenau, Ahornweg 1 stored, the main screen started and its calendar loaded, then the
     * calendar opened from the drawer.
     */
    private static ActivityController<MainActivity> openCalendar() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        // Loading happens after launch, so the calendar is opened only once it is non-null.
        TestTowns.await(() -> ApplicationData.getSelectedTownData().getCalendar() != null);
        DrawerScreens.open(controller.get(), R.string.calendar);
        return controller;
    }

    /**
     * Starts the main screen and chooses the drawer entry with that title.
     */
    static ActivityController<MainActivity> openFromDrawer(int title) {
        ActivityController<MainActivity> controller = MainScreenTest.launch();
        DrawerScreens.open(controller.get(), title);
        return controller;
    }

    /**
     * Clicks the toolbar's only action item as shown.
     */
    static void clickToolbarItem(MainActivity activity) {
        // Idling first lets the toolbar lay out its menu so the item view exists; idling after
        // runs what the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        find(activity.getToolbar(), ActionMenuItemView.class).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a button of the dialog; the dialog hands the click on through the main looper.
     */
    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The first shown type of that name (the sub-layout with its swatch, name and comment).
     */
    private static LinearLayout typeRow(ViewGroup cards, String name) {
        ArrayList<View> names = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the name, ignoring case, so
        // the loop keeps only a textView1 with exactly that text; the row is its parent's parent.
        cards.findViewsWithText(names, name, View.FIND_VIEWS_WITH_TEXT);
        for (View view : names) {
            if (view.getId() == R.id.textView1 && ((TextView) view).getText().toString().equals(name)) {
                return (LinearLayout) view.getParent().getParent();
            }
        }
        throw new AssertionError("no " + name);
    }
}
