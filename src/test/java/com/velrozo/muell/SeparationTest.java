/*
 * Robolectric tests of the separation helper, covering bin search, the bin details screen and the
 * error shown without data. openSeparationHelper loads the waste separation, starts the main
 * screen once the selected town holds it, opens the helper from the drawer and keeps its ListView
 * in a field. row and open read that field, so the helper must run first in each test that uses
 * them. Queries go through the toolbar's SearchView, and results are awaited by adapter count
 * because the list updates after the query changes. Details are checked by launching
 * SeparationDetailsActivity with the intent that a row click records.
 */
package com.velrozo.muell;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.velrozo.muell.datatypes.separation.WasteSeparation;
import com.velrozo.muell.helper.InternetHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SeparationTest {

    /**
     * Set by openSeparationHelper or by the restored-state test; list is set only by
     * openSeparationHelper.
     */
    private MainActivity activity;
    private ListView list;

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    private void openSeparationHelper() throws Exception {
        // The second lambda checks that the selected town has separation data, which the helper
        // needs in order to list any bins.
        activity = DrawerScreens.start(() -> InternetHelper.loadWasteSeparation(RuntimeEnvironment.getApplication()),
                () -> ApplicationData.getSelectedTownData().getWasteSeparation() != null);
        DrawerScreens.open(activity, R.string.separation_helper);
        list = activity.findViewById(R.id.list);
    }

    private SearchView searchView() {
        return (SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView();
    }

    private void search(String text) {
        searchView().setQuery(text, false);
    }

    /** A row as the user reads it: the bin, or "waste → bin". */
    private String row(int position) {
        // Builds the row from the adapter rather than from the ListView's children, so a row can
        // be read whether or not it is laid out.
        View row = list.getAdapter().getView(position, null, list);
        TextView details = row.findViewById(R.id.details);
        // Gives the title alone or "title → details" when details is visible: a search hit reads
        // "Kronkorken → Gelber Sack", a plain bin "Restmülltonne".
        return ((TextView) row.findViewById(R.id.title)).getText() + (details.getVisibility() == View.VISIBLE ? " → " + details.getText() : "");
    }

    /** Clicks the row and starts the bin details it opens. */
    private SeparationDetailsActivity open(int position) {
        // Passes position as both position and id; the click only records an intent, which is then
        // used to launch the details screen.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        return MainScreenTest.launch(SeparationDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).get();
    }

    /** A text of the details, null when hidden. */
    private static String text(SeparationDetailsActivity details, int id) {
        // isShown also checks the ancestors, so a text inside a hidden section reads as null as
        // well.
        return details.findViewById(id).isShown() ? ((TextView) details.findViewById(id)).getText().toString() : null;
    }

    @Test
    public void searchShowsEachBinOfAWasteAndOpensTheBin() throws Exception {
        openSeparationHelper();

        // A lowercase part of the word matches "Kronkorken", once for each bin that takes it, here
        // two.
        search("kron");
        TestTowns.await(() -> list.getAdapter().getCount() == 2);
        assertEquals("Kronkorken → Gelber Sack", row(0));
        assertEquals("Kronkorken → Wertstoffhof", row(1));

        SeparationDetailsActivity details = open(1);
        assertEquals("Wertstoffhof", text(details, R.id.title));
        // Waste names are listed each followed by a blank line.
        assertEquals("Batterien\n\nGlasflaschen\n\nKronkorken\n\n", text(details, R.id.allowedWaste));
        assertNull(text(details, R.id.forbiddenWaste));
        assertEquals("Sonderabfälle und Altglas.", text(details, R.id.description));

        // waste that is not searchable is not found
        search("sonstig");
        TestTowns.await(() -> list.getAdapter().getCount() == 0);

        // an emptied search shows the bins again
        search("");
        // With an empty query all five bins come back.
        TestTowns.await(() -> list.getAdapter().getCount() == 5);
        assertEquals("Restmülltonne", row(0));
    }

    @Test
    public void afterAnEmptySearchABinOpensItsAllowedAndForbiddenWaste() throws Exception {
        openSeparationHelper();
        // an empty search: opened and closed again without a term
        searchView().setIconified(false);
        searchView().setIconified(true);
        // After opening and closing the search, the adapter holds a hint row as well, one more
        // than after clearing the query, so the bins shift down by one position.
        assertEquals("hint and 5 bins", 6, list.getAdapter().getCount());
        assertEquals("Gelber Sack", row(4));

        SeparationDetailsActivity details = open(4);
        assertEquals("Gelber Sack", text(details, R.id.title));
        assertEquals("Joghurtbecher\n\nKronkorken\n\n", text(details, R.id.allowedWaste));
        assertEquals("Batterien\n\nGlasflaschen\n\n", text(details, R.id.forbiddenWaste));
        assertEquals("Verpackungen aus Kunststoff und Metall.", text(details, R.id.description));
    }

    @Test
    public void aForbiddenListWithAGapOrNoneAtAllOpensTheBin() throws Exception {
        openSeparationHelper();
        WasteSeparation separation = ApplicationData.getSelectedTownData().getWasteSeparation();

        // A null at the front of the forbidden list must be skipped, leaving the same two names.
        separation.waste_not_in_bins.add(0, null);
        assertEquals("Batterien\n\nGlasflaschen\n\n", text(open(4), R.id.forbiddenWaste));

        // With no forbidden list at all, the allowed intro shows the no-data text and the
        // forbidden section stays hidden.
        separation.waste_not_in_bins = null;
        SeparationDetailsActivity details = open(4);
        assertEquals(activity.getString(R.string.container_tracking_no_data), text(details, R.id.allowedWasteIntro));
        assertNull(text(details, R.id.forbiddenWaste));
    }

    @Test
    public void anUnknownTermOfThreeLettersOrMoreIsReported() throws Exception {
        openSeparationHelper();
        // System.nanoTime makes the term unique to this run, so a matching record can only come
        // from this search.
        String term = "Xylophon" + System.nanoTime();

        // Two letters find nothing and are not reported.
        search("Xy");
        TestTowns.await(() -> list.getAdapter().getCount() == 0);
        search(term);
        // The report comes after the search, so the test waits for a kept waste_search record that
        // holds the town id and the exact term.
        TestTowns.await(() -> DrawerScreens.kept("waste_search", "\"town_id\":\"101\"", "\"query\":\"" + term + "\""));
        // The two-letter search must have left no record.
        assertFalse(DrawerScreens.kept("waste_search", "\"query\":\"Xy\""));
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void withoutStoredSeparationDataTheErrorToastShows() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        // the main screen restored from a saved state loads nothing: the town has no separation data
        ActivityController<MainActivity> restored = Robolectric.buildActivity(MainActivity.class).setup(new Bundle());
        // Registered in MainScreenTest.started, the list the other tests also use, so this
        // hand-built controller is treated like the ones started there.
        MainScreenTest.started.add(restored);
        activity = restored.get();

        DrawerScreens.open(activity, R.string.separation_helper);

        assertEquals(activity.getString(R.string.SeparationHelper_ErrorLoadingData), ShadowToast.getTextOfLatestToast());
        // Without data the search item is never added to the toolbar.
        assertNull(activity.getToolbar().getMenu().findItem(R.id.action_search));
    }
}
