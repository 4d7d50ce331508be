/*
 * Shows the selected town's waste bins in a list under a hint header and, as text is typed into a
 * search field placed in the activity's toolbar, replaces them with matching waste items and their
 * bins. Nothing is built unless the town's waste, bin and waste-to-bin lists all exist. Typed text
 * goes to ItemAdapter's WasteFilter, which sets which adapter list field is non-null, and
 * getCount, getItem and getView follow that field. A click on a bin or a matched waste opens
 * SeparationDetailsActivity with the bin as extra, and a local miss of three or more characters is
 * posted to a server.
 */
package com.velrozo.muell;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.velrozo.muell.datatypes.separation.WasteBinsModel;
import com.velrozo.muell.datatypes.separation.WasteInBinsModel;
import com.velrozo.muell.datatypes.separation.WasteModel;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * Separation Helper, search for waste and show where it goes in the bins
 */
public class SeparationHelperFragment extends Fragment {
    /**
     * Created in initSeparationListView; the search listener reads it, so it stays null only when
     * the data check failed, and then no listener is set.
     */
    private ItemAdapter itemAdapter;
    private ListView listView;
    /**
     * Search hint row. It is removed while typed text is non-empty and put back on close, so click
     * positions include it only while it is shown.
     */
    private View headerView;
    /**
     * Written by WasteFilter.performFiltering and read by ItemAdapter.getItem. It is true after a
     * non-empty query and false after an empty one.
     */
    private boolean isSearchActive = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.separation_helper_fragment, container, false);

        // check if all waste separation data is available
        if (ApplicationData.getSelectedTownData() == null ||
            ApplicationData.getSelectedTownData().getWasteSeparation() == null ||
            ApplicationData.getSelectedTownData().getWasteSeparation().waste == null ||
            ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins == null ||
            ApplicationData.getSelectedTownData().getWasteSeparation().waste_in_bins == null) {

            // Without these lists the adapter and filter would dereference null, so the layout
            // stays empty and no search item is added to the toolbar.
            Toast.makeText(getActivity(), getString(R.string.SeparationHelper_ErrorLoadingData), Toast.LENGTH_LONG).show();
        } else {
            listView = (ListView) rootView.findViewById(R.id.list);

            // Must run before the listeners below, since onQueryTextChange uses the itemAdapter
            // and headerView it creates.
            initSeparationListView(inflater);

            // The menu goes into the activity's shared toolbar rather than a fragment options
            // menu, which is why onDestroy clears it again.
            Toolbar toolbar = ((MainActivity) getActivity()).getToolbar();
            // add the searchbar to the toolbar
            toolbar.inflateMenu(R.menu.separation_helper);
            Menu menu = toolbar.getMenu();

            MenuItem searchItem = menu.findItem(R.id.action_search);
            // getActionView returns null when the menu item declares no action view, and then no
            // search listeners are attached.
            final SearchView searchView = (android.widget.SearchView) searchItem.getActionView();

            if (searchView != null) {
                searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning true marks the submit as handled, so the SearchView skips its
                        // default action; results already follow each keystroke.
                        return true;
                    }
                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // The header goes only on non-empty text. Clearing the text keeps it
                        // removed until the search is closed.
                        if(!TextUtils.isEmpty(newText)){
                            listView.removeHeaderView(headerView);
                        }
                        // Every change is filtered, including the empty string: empty resets the
                        // list to the bins, and anything else lists matching waste.
                        itemAdapter.getFilter().filter(newText);
                        return true;
                    }
                });
                searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                    @Override
                    public boolean onClose() {
                        // only after typing removed it: closing an empty search must not add it twice
                        if (listView.getHeaderViewsCount() == 0) {
                            listView.addHeaderView(headerView);
                        }
                        // Returning false lets the SearchView clear its text and collapse as
                        // usual.
                        return false;
                    }
                });
            }

        }

        return rootView;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        Menu menu = ((MainActivity) getActivity()).getToolbar().getMenu();
        // Removes every item of the shared toolbar menu, not just the search item, so nothing
        // inflated in onCreateView stays on the next screen.
        menu.clear();
    }

    /**
     * Adds the header, attaches ItemAdapter and wires clicks. Click positions count the header
     * row, which is why getItem maps them itself.
     */
    private void initSeparationListView(LayoutInflater inflater) {
        // add the waste search hint
        headerView = inflater.inflate(R.layout.separation_helper_list_header, null);
        // Added before setAdapter, which older Android versions require for header views.
        listView.addHeaderView(headerView);

        itemAdapter = new ItemAdapter(getActivity());

        listView.setAdapter(itemAdapter);

        // Captured once for the Intent; the listener runs later but uses this same activity.
        final Context context = getActivity();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(context, SeparationDetailsActivity.class);

                // With the header shown, position 0 is the header, for which getItem gives null
                // and nothing opens, and position 1 is the first bin.
                Object item = itemAdapter.getItem(position);

                // on a click on a waste, open the details of its bin
                if(item != null && item.getClass() == ItemAdapter.FilteredWasteModel.class) {
                    ItemAdapter.FilteredWasteModel filteredWaste = (ItemAdapter.FilteredWasteModel) item;

                    ArrayList<WasteInBinsModel> waste_in_bins = ApplicationData.getSelectedTownData().getWasteSeparation().waste_in_bins;

                    // find the bin of the clicked waste
                    for ( int i = 0; i < ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins.size(); i++) {
                        // Bins are matched by id. The first match is sent and the method returns,
                        // so later bins with the same id are ignored.
                        if (ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins.get(i).id == filteredWaste.waste_bin_id) {
                            try {
                                intent.putExtra("WASTE_BIN_EXTRA", ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins.get(i));

                                startActivity(intent);
                                return;
                            } catch (Exception e) {
                                // On failure the toast is shown and the loop goes on to any
                                // further bin with the same id.
                                Toast.makeText(getActivity(), getString(R.string.SeparationHelper_LoadingError), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        }
                    }
                // on a click on a bin, open the bin details activity
                } else if(item != null && item.getClass() == WasteBinsModel.class){
                    WasteBinsModel bin = (WasteBinsModel) item;

                    intent.putExtra("WASTE_BIN_EXTRA", bin);

                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Shows one of two lists, chosen by which field is non-null: wasteBins at start and after an
     * empty query, or filteredWasteModelList after a non-empty one. WasteFilter.publishResults
     * switches between them by nulling the other fields.
     */
    class ItemAdapter extends BaseAdapter implements Filterable {
        public List<WasteBinsModel> wasteBins;
        public List<FilteredWasteModel> filteredWasteModelList;
        public List<WasteModel> waste;
        private final Context context;
        private final WasteFilter filter;

        public ItemAdapter(Context context) {
            this.context = context;
            this.filter = new WasteFilter();

            // Starts with both the bin list and the full waste list set. getCount and getView test
            // wasteBins first, so the bins show until a filter result arrives.
            wasteBins = ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins;
            waste = ApplicationData.getSelectedTownData().getWasteSeparation().waste;
        }

        @Override
        public int getCount() {
            // The order matters: after an empty query wasteBins is set again while
            // filteredWasteModelList keeps the old rows, and testing wasteBins first hides them.
            if(wasteBins != null){
                return wasteBins.size();
            } else if (filteredWasteModelList != null ){
                return filteredWasteModelList.size();
            } else if (waste != null ){
                return waste.size();
            }

            return 0;
        }

        @Override
        public Object getItem(int position) {
            // Called with ListView positions from onItemClick, so the bins branch subtracts the
            // header count. For example, one header and position 3 gives wasteBins.get(2).
            if(wasteBins != null){
                // While isSearchActive is true, a click in the bins list opens nothing.
                if(isSearchActive){
                    return null;
                }

                position =  position - listView.getHeaderViewsCount();

                // Negative only for a header row itself.
                if(position<0){
                    return null;
                }

                return wasteBins.get(position);
            } else if (waste != null ){
                return waste.get(position);
            } else if (isSearchActive && filteredWasteModelList != null  ){
                return filteredWasteModelList.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            String url;

            // Rows are recycled. A row is inflated and its views cached in a ViewHolder tag only
            // when ListView passes no old row.
            if(convertView == null){
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                convertView = inflater.inflate(R.layout.row_separation_helper, parent, false);

                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.title);
                holder.details = (TextView) convertView.findViewById(R.id.details);
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Reset on every call, because matched-waste rows hide the icon and a recycled row can
            // carry that state into a bin row.
            holder.icon.setVisibility(View.VISIBLE);

            // Here position comes without the header, since ListView's header wrapper passes
            // adapter positions to getView.
            if(wasteBins != null && position < wasteBins.size()) {
                holder.name.setText(wasteBins.get(position).name);

                holder.details.setVisibility(View.GONE);

                // The icon is fetched by bin id; for example, bin 4 loads the image named 4.png.
                url = "https://wasteapp.example/img/wastebins/" + wasteBins.get(position).id + ".png";
                ContextHelper.imageLoader.displayImage(url, holder.icon, ContextHelper.userimgoptions);
            } else if(filteredWasteModelList != null && position < filteredWasteModelList.size()){
                holder.name.setText(filteredWasteModelList.get(position).name);

                WasteBinsModel binsModel = null;
                // This is a linear scan with no break, so if two bins share an id, the last one
                // names the row.
                for (WasteBinsModel bins : ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins) {
                    if (bins.id == filteredWasteModelList.get(position).waste_bin_id) {
                        binsModel = bins;
                    }
                }

                // A matched waste shows its bin's name as a second line instead of an icon.
                if(binsModel != null){
                    holder.details.setText(binsModel.name);
                    holder.details.setVisibility(View.VISIBLE);
                    holder.icon.setVisibility(View.GONE);
                }
            }

            return convertView;
        }

        /**
         * Caches a row's views so recycled rows skip findViewById.
         */
        private class ViewHolder {
            public TextView name;
            public TextView details;
            public ImageView icon;
        }

        @Override
        public Filter getFilter() {
            return filter;
        }

        /**
         * Reports a query that found nothing locally. It posts the town id and query as JSON text
         * in the form field "data" and only logs the outcome; the list does not change on reply.
         */
        private void sendWasteSearchRequest(String query){
            final JsonObject jobData = new JsonObject();
            jobData.addProperty("town_id", ApplicationData.getSelectedTownData().getTown().getId());
            jobData.addProperty("query", query);

            // send the search query
            String url = "https://wasteapp.example/api/waste_search";

            Ion.with(context)
                    .load(url)
                    .setBodyParameter("data", jobData.toString())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            // Success requires no exception, a response, and HTTP status 200. Any
                            // other status counts as failure.
                            if (e == null && result != null && result.getHeaders().code() == 200) {
                                Log.d("SeparationHelperFragment", "Waste Search request sent!");
                            } else {
                                // result can be null here, so reading its headers may throw. The
                                // catch lets the exception message below still be logged.
                                try {
                                    Log.e("SeparationHelperFragment", result.getHeaders().code() + ", " + result.getResult());

                                } catch (Exception exc) {
                                    exc.printStackTrace();
                                }

                                // output the exception message
                                if (e != null) {
                                    Log.e("SeparationHelperFragment", "" + e.getMessage());
                                }
                            }
                        }
                    });
        }

        /**
         * One search row: a waste name paired with one bin it goes into, so a waste listed under
         * two bins gives two rows.
         */
        public class FilteredWasteModel {
            String name;
            int waste_id;
            int waste_bin_id;

            public FilteredWasteModel(String pName, int pWasteId, int pWasteBinId){
                name = pName;
                waste_id = pWasteId;
                waste_bin_id = pWasteBinId;
            }
        }

        /**
         * performFiltering runs on the Filter's worker thread and only builds lists from the town
         * data. publishResults then runs on the main thread and swaps the adapter's fields.
         */
        public class WasteFilter extends Filter {
            @Override
            protected Filter.FilterResults performFiltering(CharSequence constraint) {
                Filter.FilterResults filterResults = new Filter.FilterResults();

                List<WasteModel> filteredWasteList = new ArrayList<>();
                List<FilteredWasteModel> filteredWasteModelList = new ArrayList<>();
                List<WasteInBinsModel> foundWasteNotInBins;

                // empty constraint: reset the list
                if (constraint != null && constraint.length() == 0) {
                    // Only a non-null empty constraint takes this branch; it returns the town's
                    // bins.
                    filterResults.values = ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins;
                    filterResults.count = ApplicationData.getSelectedTownData().getWasteSeparation().waste_bins.size();

                    isSearchActive = false;

                    return filterResults;
                } else {
                    // add all waste items which contain the searched value to filtered list
                    for (int i = 0; i < ApplicationData.getSelectedTownData().getWasteSeparation().waste.size(); i++) {
                        // Only waste with searchable == 1 is matched, by a case-insensitive
                        // substring test in Helper.locale; for example, "bat" matches "Batteries".
                        if (ApplicationData.getSelectedTownData().getWasteSeparation().waste.get(i).searchable == 1) {
                            if (ApplicationData.getSelectedTownData().getWasteSeparation().waste.get(i).name != null &&
                                ApplicationData.getSelectedTownData().getWasteSeparation().waste.get(i).name.toLowerCase(Helper.locale).contains(constraint.toString().toLowerCase(Helper.locale))
                            ) {
                                filteredWasteList.add(ApplicationData.getSelectedTownData().getWasteSeparation().waste.get(i));
                            }
                        }
                    }

                    // search for search Results in Already Sorted List waste_in_bins
                    if (filteredWasteList.size() > 0) {
                        List<Integer> ids = new ArrayList<>();
                        foundWasteNotInBins = new ArrayList<>();

                        for (int i = 0; i < filteredWasteList.size(); i++) {
                            ids.add(filteredWasteList.get(i).id);
                        }

                        ArrayList<WasteInBinsModel> waste_in_bins = ApplicationData.getSelectedTownData().getWasteSeparation().waste_in_bins;
                        // Each matching waste gives one row per waste_in_bins entry with its id,
                        // and a waste with no entry there gives no row.
                        for (WasteModel w : filteredWasteList) {
                            for (WasteInBinsModel inBins : waste_in_bins) {
                                if (inBins.waste_id == w.id) {
                                    filteredWasteModelList.add(new FilteredWasteModel(w.name, inBins.waste_id, inBins.waste_bin_id));
                                }
                            }
                        }

                        // search for search Results in Already Sorted List waste_not_in_bins
                        for (int i = 0; i < ApplicationData.getSelectedTownData().getWasteSeparation().waste_not_in_bins.size(); i++) {
                            // Each waste_not_in_bins entry whose waste and bin pair equals a
                            // listed row is collected once, thanks to the break; the rows
                            // themselves are unchanged.
                            WasteInBinsModel notInBin = ApplicationData.getSelectedTownData().getWasteSeparation().waste_not_in_bins.get(i);
                            for (int j = 0; j < filteredWasteModelList.size(); j++) {
                                FilteredWasteModel filteredWaste = filteredWasteModelList.get(j);

                                if (notInBin.waste_id == filteredWaste.waste_id && notInBin.waste_bin_id == filteredWaste.waste_bin_id) {
                                    foundWasteNotInBins.add(notInBin);
                                    break;
                                }
                            }
                        }
                    } else if (constraint.length() >= 3) {
                        // the search query returned no results
                        // send the query to the server
                        sendWasteSearchRequest(constraint.toString());
                    }

                    // Non-empty queries always return the waste rows, empty when nothing matched.
                    // A query of three or more characters with no local match has by now also been
                    // sent to the server, e.g. "abc" but not "ab".
                    filterResults.values = filteredWasteModelList;
                    filterResults.count = filteredWasteModelList.size();

                    // Set on the worker thread before publishResults runs, so getItem sees it once
                    // the new rows are shown.
                    isSearchActive = true;
                }

                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
                // An empty query shows the bins again and drops waste. Otherwise both list fields
                // are nulled, so getCount and getItem reach filteredWasteModelList.
                if(TextUtils.isEmpty(constraint)){
                    wasteBins = (ArrayList<WasteBinsModel>) results.values;
                    waste = null;
                } else {
                    wasteBins = null;
                    waste = null;
                    filteredWasteModelList = (List<FilteredWasteModel>)results.values;
                }

                // Makes ListView call getCount and getView again with the switched fields.
                notifyDataSetChanged();
            }
        }
    }

}
