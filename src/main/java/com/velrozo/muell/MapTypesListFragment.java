/*
 * Lists the point-of-interest categories of the selected town, offers a search field that narrows
 * the list by name, and opens the map for a tapped category. onActivityCreated loads the town's
 * type list into allTypes and displayedTypes, or shows an error or a no-entries message instead.
 * The search listeners rebuild displayedTypes through filterTypes, and setAdapter then replaces
 * the list adapter. A click maps the tapped row of the filtered list back to its index in the full
 * list, and that full-list index is what MapActivity receives.
 */
package com.velrozo.muell;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.velrozo.muell.datatypes.poi.PoiType;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.listadapters.MapTypeAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MapTypesListFragment extends ListFragment {
    /**
     * Full category list of the town. It stays null until data is found, and while it is null no
     * search menu is added.
     */
    private List<PoiType> allTypes;
    /**
     * Subset currently shown. Row positions in the ListView refer to this list, not to allTypes.
     */
    private List<PoiType> displayedTypes;

    /***
     * Default-Konstruktor
     */
    public MapTypesListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.activity_faq, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Before any data is listed, a click is ignored.
        if (displayedTypes == null) {
            return;
        }

        // Finds the clicked type's position in allTypes by id. For example, if the filter leaves
        // only the entry at full index 4, row 0 passes index 4.
        for (int i = 0; i < allTypes.size(); i++) {
            if (allTypes.get(i).getId() == displayedTypes.get(position).getId()) {
                Intent intent = new Intent(getActivity(), MapActivity.class);
                intent.putExtra("EXTRA_SELECTED_CAT_INDEX", i);
                startActivity(intent);
                break;
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (ApplicationData.getSelectedTownData() == null || ApplicationData.getSelectedTownData().getPoi() == null ||
                ApplicationData.getSelectedTownData().getPoi().getPoi_types() == null ||
                ApplicationData.getSelectedTownData().getPoi().getPoi_types().isEmpty()) {
            // Error
            showLoadingError();

        } else {

            // Types exist but there are no pois, so the message is shown and allTypes stays null.
            // As a result neither a list nor a search menu appears.
            if (ApplicationData.getSelectedTownData().getPoi().getPoi() == null || ApplicationData.getSelectedTownData().getPoi().getPoi().size() == 0) {
                // No entries
                ((TextView) getView().findViewById(R.id.noEntries)).setText(getString(R.string.MapFragment_NoPOIs));
                Toast.makeText(getActivity(), getString(R.string.MapFragment_NoPOIs), Toast.LENGTH_LONG).show();
                return;
            }

            allTypes = ApplicationData.getSelectedTownData().getPoi().getPoi_types();
            // Starts unfiltered. Both fields refer to the same list until a filter builds a new
            // one.
            displayedTypes = allTypes;
            setAdapter();
        }
    }

    /***
     * Helper to show a loading error message
     */
    private void showLoadingError() {
        Toast.makeText(getActivity(), getString(R.string.DataLoadError_Message), Toast.LENGTH_LONG).show();
    }

    /**
     * Helper to clear the displayed categories list
     */
    private void filterTypes() {
        filterTypes(null);
    }

    private void filterTypes(String filter) {
        // A null or empty filter restores the full list. Without loaded types nothing changes.
        if (filter == null || filter.length() <= 0 || allTypes == null) {
            if (allTypes != null)
                displayedTypes = allTypes;
            return;
        }
        displayedTypes = new ArrayList<PoiType>();
        for (int i = 0; i < allTypes.size(); i++) {
            // check if contains search string
            if (!allTypes.get(i).getName().toLowerCase(Helper.locale).contains(filter.toLowerCase(Locale.getDefault()))) {
                continue;
            }
            // Add to displayed
            displayedTypes.add(allTypes.get(i));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Without loaded types there is nothing to search, so no menu is inflated.
        if (allTypes == null) {
            // No entries
            return;
        }

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.map_types, menu);

        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        if (searchView != null) {
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    filterTypes(query);
                    setAdapter();
                    // Returning false leaves the SearchView's default handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    filterTypes(newText);
                    setAdapter();
                    return false;
                }
            });

            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Resets displayedTypes to the full list when the search field is closed.
                    filterTypes();
                    return false;
                }
            });

        }
    }

    /**
     * Helper to update the displayed list
     */
    private void setAdapter() {
        // Falls back to allTypes while no displayed list exists.
        if (displayedTypes != null) {
            setListAdapter(new MapTypeAdapter(getActivity(), R.layout.faq_item, displayedTypes));
        } else {
            setListAdapter(new MapTypeAdapter(getActivity(), R.layout.faq_item, allTypes));
        }
        // A divider height of 0 draws rows without separator lines.
        getListView().setDividerHeight(0);
    }
}
