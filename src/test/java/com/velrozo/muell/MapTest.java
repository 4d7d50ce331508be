/*
 * Robolectric tests of the POI types list, the map screen and the POI detail, all run on
 * Lindenau's stored POIs. The map tests share one path: openMap stores the town and its POIs and
 * then launches the map with a type index, map waits for the asynchronous GoogleMap, and markers
 * waits for an exact marker count and returns the titles sorted. Because the titles are sorted,
 * assertions do not depend on the order in which icons arrive. Screens that a test opens are
 * checked through the Intents that the shadow records. The detail tests launch MapDetailActivity
 * directly instead.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.Gson;
import com.velrozo.muell.datatypes.poi.Poi;
import com.velrozo.muell.helper.InternetHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static com.velrozo.muell.MainScreenTest.clickDrawer;
import static com.velrozo.muell.MainScreenTest.shown;
import static com.velrozo.muell.MainScreenTest.startMain;
import static com.velrozo.muell.TestTowns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recycling centres: the POI types list, the map with its type filter and the POI detail.
 * Lindenau's types: 0 Wertstoffhof (Wertstoffhof Lindenau, Recyclinghof Süd), 1 Glascontainer
 * (Glascontainer Marktplatz, Glascontainer Birkenstraße, Recyclinghof Süd).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /**
     * Runs after every test and reuses MainScreenTest's cleanup through a fresh instance, so both
     * test classes tear down the same way.
     */
    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    /** Lindenau with its POIs stored, as the main screen's refresh leaves it. */
    private static void lindenau() throws Exception {
        // The get() blocks until the POI task finishes, so the POIs are stored before any screen
        // reads them.
        TestTowns.storeTown("101", "1001", "100101").setPoi(new InternetHelper.getPOIs().execute("101").get());
    }

    /** The map as the types list opens it for the type at that index. */
    private static MapActivity openMap(int typeIndex) throws Exception {
        lindenau();
        // The extra carries the type's position in the full types list, the same value the list
        // puts in its Intent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapActivity.class)
                .putExtra(MapActivity.EXTRA_SELECTED_CAT_INDEX, typeIndex);
        return MainScreenTest.launch(MapActivity.class, intent).get();
    }

    private static GoogleMap map(MapActivity activity) {
        // A one-element array lets the callback lambda hand back the map, because a lambda can
        // only capture effectively final locals. The map arrives later, so the next line polls for
        // it.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestTowns.await(() -> map[0] != null);
        return map[0];
    }

    /** Waits until the map holds that many markers (each icon is downloaded first); their titles. */
    private static List<String> markers(GoogleMap map, int count) {
        // The wait is for exactly count markers, because each marker appears only once its icon
        // has been downloaded.
        TestTowns.await(() -> map.getMarkers().size() == count);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // A null comparator means natural String order, which makes the returned list independent
        // of the order in which the markers were added.
        titles.sort(null);
        return titles;
    }

    private static void menu(Toolbar toolbar, int item) {
        // performIdentifierAction returns false when no menu item has that id or nothing handles
        // it, so a missing item fails here rather than later.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        TestTowns.await(() -> true);
    }

    /** Opens the map's types dialog from its toolbar. */
    private static AlertDialog typesDialog(MapActivity activity) {
        menu(activity.findViewById(R.id.toolbar), R.id.types);
        // This takes the most recently shown dialog and assumes the types item opens an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void typesListFiltersBySearchAndOpensTheMapWithTheTypesIndex() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        MainActivity activity = startMain();
        clickDrawer(activity, "Wertstoffhöfe");
        ListView list = ((MapTypesListFragment) shown(activity)).getListView();
        // Without a query, the types appear in index order: Wertstoffhof first, then
        // Glascontainer.
        assertEquals(List.of("Wertstoffhof", "Glascontainer"), texts(list));

        ((SearchView) activity.getToolbar().getMenu().findItem(R.id.action_search).getActionView()).setQuery("glas", false);
        TestTowns.await(() -> true);
        assertEquals(List.of("Glascontainer"), texts(list));

        // The clicked row is at filtered position 0, yet the Intent below must carry 1,
        // Glascontainer's index in the full list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals(1, map.getIntExtra(MapActivity.EXTRA_SELECTED_CAT_INDEX, -1));
    }

    @Test
    public void typesListOfATownWithoutPoisShowsTheNoPoiText() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        MainActivity activity = startMain();
        // an empty POI list, and none at all
        for (String pois : List.of("\"poi\":[],", "")) {
            // The toast is cleared on each pass, so the assertion sees this pass's toast and not
            // the previous one.
            ShadowToast.reset();
            // The JSON has one type but either an empty "poi" array or no "poi" key at all; both
            // cases must behave the same way.
            ApplicationData.getSelectedTownData().setPoi(new Gson().fromJson("{" + pois + "\"poi_types\":[{\"id\":\"1\",\"name\":\"Wertstoffhof\"}]}", Poi.class));
            clickDrawer(activity, "Wertstoffhöfe");

            assertEquals("Keine Einträge vorhanden.", ShadowToast.getTextOfLatestToast());
            assertEquals(List.of("Keine Einträge vorhanden."), texts(activity.findViewById(R.id.content_frame)));
            // With nothing to list, the search item is not added to the toolbar.
            assertNull(activity.getToolbar().getMenu().findItem(R.id.action_search));
        }
    }

    @Test
    public void mapShowsTheCheckedTypesPoisWithIconsAndCentresOnThem() throws Exception {
        // The night qualifier is set before launch; the map style check at the end depends on it.
        RuntimeEnvironment.setQualifiers("+night");
        GoogleMap map = map(openMap(1));

        assertEquals(List.of("Glascontainer Birkenstraße", "Glascontainer Marktplatz", "Recyclinghof Süd"), markers(map, 3));
        for (Marker marker : map.getMarkers()) {
            assertNotNull(marker.getIcon().getBitmap());
        }
        LatLng centre = map.getCameraPosition().target;
        // The camera centres on the mean of the three Glascontainer POIs. Latitude is 154.0081 / 3
        // ≈ 51.336033 and longitude is 36.8981 / 3 ≈ 12.299367, checked to within 1e-9.
        assertEquals((51.3399 + 51.3372 + 51.331) / 3, centre.latitude, 1e-9);
        assertEquals((12.2987 + 12.305 + 12.2944) / 3, centre.longitude, 1e-9);
        assertEquals(13, map.getCameraPosition().zoom, 0);
        assertNotNull(map.getMapStyle());
    }

    @Test
    public void typesDialogSelectsAllOrNoneAndOkRedrawsTheMap() throws Exception {
        MapActivity activity = openMap(1);
        GoogleMap map = map(activity);
        markers(map, 3);

        AlertDialog dialog = typesDialog(activity);
        // Starting from the single checked type, the neutral button selects all types and then
        // relabels itself to deselect.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("Alle abwählen", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        assertTrue(dialog.getListView().isItemChecked(0) && dialog.getListView().isItemChecked(1));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Recyclinghof Süd carries both types and gets a marker for each
        assertEquals(List.of("Glascontainer Birkenstraße", "Glascontainer Marktplatz", "Recyclinghof Süd",
                "Recyclinghof Süd", "Wertstoffhof Lindenau"), markers(map, 5));

        dialog = typesDialog(activity);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertFalse(dialog.getListView().isItemChecked(0) || dialog.getListView().isItemChecked(1));
        // OK with no types ticked empties the map and shows the no-entries toast.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(List.of(), markers(map, 0));
        assertEquals("Keine Einträge vorhanden.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void typeFilterShowsThePoisOfTheTickedTypes() throws Exception {
        MapActivity activity = openMap(0);
        GoogleMap map = map(activity);
        assertEquals(List.of("Recyclinghof Süd", "Wertstoffhof Lindenau"), markers(map, 2));

        AlertDialog dialog = typesDialog(activity);
        ListView types = dialog.getListView();
        // Items toggle on click: index 0 starts ticked because the map was opened with type 0, so
        // this click clears it.
        types.performItemClick(types.getChildAt(0), 0, 0); // untick Wertstoffhof
        types.performItemClick(types.getChildAt(1), 1, 1); // tick Glascontainer
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        assertEquals(List.of("Glascontainer Birkenstraße", "Glascontainer Marktplatz", "Recyclinghof Süd"), markers(map, 3));
    }

    @Test
    public void iconsArrivingAfterANewFilterAddNoMarkersOfTheOldOne() throws Exception {
        MapActivity activity = openMap(1);
        GoogleMap map = map(activity);
        markers(map, 3);

        // OK on the same filter, and before its three icons arrive, Wertstoffhof ticked as well
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // The first OK keeps the same filter and starts a redraw whose three icons may still be
        // loading when the second OK redraws with both types.
        menu.performIdentifierAction(R.id.types, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        menu.performIdentifierAction(R.id.types, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // A null view is enough for the list's item click to toggle position 0.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        markers(map, 5);
        // After the five markers are present, the test waits one more second by wall clock so that
        // icon loads from the earlier redraw can finish. The assertion below then shows they added
        // nothing.
        long end = System.currentTimeMillis() + 1000;
        TestTowns.await(() -> System.currentTimeMillis() > end);
        assertEquals(List.of("Glascontainer Birkenstraße", "Glascontainer Marktplatz", "Recyclinghof Süd",
                "Recyclinghof Süd", "Wertstoffhof Lindenau"), markers(map, 5));
    }

    @Test
    public void infoWindowOpensTheDetailOfItsPoi() throws Exception {
        MapActivity activity = openMap(1);
        GoogleMap map = map(activity);
        markers(map, 3);
        Marker marktplatz = map.getMarkers().stream().filter(m -> m.getTitle().equals("Glascontainer Marktplatz")).findFirst().get();

        // The listener is taken from the map and called directly, as a tap on the marker's info
        // window would call it.
        map.getOnInfoWindowClickListener().onInfoWindowClick(marktplatz);

        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapDetailActivity.class.getName(), detail.getComponent().getClassName());
        // "2" is the id of the Glascontainer Marktplatz POI; the detail is looked up by this
        // string extra.
        assertEquals("2", detail.getStringExtra("id"));
    }

    /** The detail as the overview's centre rows open it. */
    private static MapDetailActivity openDetail(String id) throws Exception {
        lindenau();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MapDetailActivity.class)
                .putExtra("fromOverview", true).putExtra("id", id);
        return MainScreenTest.launch(MapDetailActivity.class, intent).get();
    }

    @Test
    public void detailShowsNameDescriptionTypesAndAMarker() throws Exception {
        // POI "4" is Recyclinghof Süd, which belongs to both types.
        MapDetailActivity activity = openDetail("4");

        assertEquals("Recyclinghof Süd", ((TextView) activity.findViewById(R.id.textView1)).getText().toString());
        assertEquals("Annahme von Wertstoffen und Altglas", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertEquals(List.of("Wertstoffhof", "Glascontainer"), texts(activity.findViewById(R.id.list)));
        GoogleMap[] map = new GoogleMap[1];
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        TestTowns.await(() -> map[0] != null);
        assertEquals(List.of("Recyclinghof Süd"), markers(map[0], 1));
        assertNotNull(map[0].getMarkers().get(0).getIcon().getBitmap());
        assertEquals(new LatLng(51.331, 12.2944), map[0].getMarkers().get(0).getPosition());
        // With a single POI, both the marker and the camera target sit exactly on its coordinates.
        assertEquals(new LatLng(51.331, 12.2944), map[0].getCameraPosition().target);
    }

    @Test
    public void routeItemOpensDirectionsToThePoi() throws Exception {
        MapDetailActivity activity = openDetail("4");

        menu(activity.findViewById(R.id.toolbar), R.id.route);

        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The directions URI puts the POI's latitude and longitude in daddr, followed by its name
        // in parentheses.
        assertEquals(Uri.parse("https://maps.google.com/maps?f=d&daddr=51.331,12.2944(Recyclinghof Süd)"), route.getData());
    }

    @Test
    public void detailOfAnUnknownPoiShowsAnErrorAndOkClosesIt() throws Exception {
        // No POI has id "99", so the detail cannot find its data.
        MapDetailActivity activity = openDetail("99");

        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Die Daten konnten nicht geladen werden.", shadowOf(error).getMessage().toString());
        error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The test passes once OK has made the activity finish.
        TestTowns.await(activity::isFinishing);
    }
}
