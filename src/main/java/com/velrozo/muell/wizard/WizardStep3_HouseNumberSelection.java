/*
 * Lets the user choose one address entry from a backend list for the town passed in as a JSON
 * extra, then carries the choice on to the trash selection step. When online, loadData decodes the
 * extras, fetches the list, and addressesLoaded hands it to setAdapter. allAddresses keeps the
 * fetched list and displayedAddresses is what the adapter and the click handler both index into,
 * so every filter change is followed by a fresh adapter. The menu's search box narrows the list by
 * substring. The skip item stores the town right away and returns to the main screen.
 */
package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.datatypes.wizard.Address;
import com.velrozo.muell.datatypes.wizard.JsonAddress;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;
import com.velrozo.muell.listadapters.StreetListAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;

public class WizardStep3_HouseNumberSelection extends MuellAppCompatActivity {
    /**
     * Decoded from the TOWN_DATA_PARAMETER extra in loadData and null until then; the item click
     * and skip handlers read it without a null check.
     */
    private TownData townData = null;
    /**
     * Its full_address becomes the prefix of the text written for the tapped entry.
     */
    private AddressDetails addressDetails = null;

    /**
     * The fetched list, kept as received and never filtered; null until a load succeeds.
     */
    private List<Address> allAddresses;
    /**
     * Either the very same list as allAddresses when no filter is active, or a new list holding
     * only the matches.
     */
    private List<Address> displayedAddresses;
    private LinearLayout linearLayoutProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithInsets(R.layout.activity_wizard_layout, R.id.rootContainer);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        linearLayoutProgress = (LinearLayout)findViewById(R.id.linlaHeaderProgress);
        invalidateOptionsMenu();

        // When offline no request is made, and the dialog's OK button navigates up to the parent
        // activity.
        if (Helper.isOnline(WizardStep3_HouseNumberSelection.this)) {
            loadData();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_internet_title));
            builder.setMessage(getString(R.string.no_internet));
            builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    NavUtils.navigateUpFromSameTask(WizardStep3_HouseNumberSelection.this);
                }
            });
            builder.show();
        }
    }

    private void loadData () {
        // Without the town extra nothing is loaded and the progress header stays visible; the
        // address details extra is not checked here and is only read when an entry is tapped.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TOWN_DATA_PARAMETER") != null) {
            townData = new Gson().fromJson(getIntent().getExtras().getString("TOWN_DATA_PARAMETER"), TownData.class);
            addressDetails = new Gson().fromJson(getIntent().getExtras().getString("ADDRESS_DETAILS_PARAMETER"), AddressDetails.class);

            // Built from the town id and the address id already in townData, e.g. town 12 and
            // address 345 give .../address/12/345.
            String url = "https://backend.example/api/address/" + townData.getTown().getId() + "/" + townData.getAddressId();
            Ion.with(this)
                    .load(url)
                    .as(new TypeToken<JsonAddress>(){})
                    .setCallback(new FutureCallback<JsonAddress>() {
                        @Override
                        public void onCompleted(Exception e, JsonAddress address) {
                            try {
                                // A network error, a null response and a response without an
                                // address list all end in the same retry or cancel dialog.
                                if(e != null || (address == null || (address != null && address.address == null))) {
                                    if(e != null) {
                                        e.printStackTrace();
                                    }
                                    showLoadingError();
                                    return;
                                }
                                // An empty list is treated as a load failure too, so the user is
                                // never left with an empty list to pick from.
                                if(address.address.size() == 0) {
                                    showLoadingError();
                                    return;
                                }
                                addressesLoaded(address.address);
                                // The progress header is hidden only on success; on failure it
                                // stays visible behind the error dialog.
                                linearLayoutProgress.setVisibility(View.GONE);
                            } catch (Exception ex) {
                                Log.d("WizardStep3", "getAddress: " + ex.getMessage());
                                showLoadingError();
                            }
                        }
                    });
        }
    }

    /**
     * Cancel acts like the back button; Retry calls loadData again, which decodes the extras
     * afresh and sends a new request, and a further failure shows a new dialog.
     */
    private void showLoadingError () {
        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // display dialog message
        dialogBuilder.setMessage(getString(R.string.DataLoadError_Message))
                .setNegativeButton(getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WizardStep3_HouseNumberSelection.this.onBackPressed();
                    }
                })
                .setPositiveButton(getString(R.string.DataLoadError_Retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // retry to load data
                        WizardStep3_HouseNumberSelection.this.loadData();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = dialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * displayedAddresses aliases the loaded list, so the unfiltered view shows every entry, and
     * the menu is rebuilt now that data exists.
     */
    private void addressesLoaded (List<Address> addresses)
    {
        this.allAddresses = addresses;
        this.displayedAddresses = allAddresses;
        invalidateOptionsMenu();
        setAdapter();
    }

    /**
     * A new adapter is created on each call over the current displayedAddresses, and the click
     * listener is attached again, so the list and the positions it reports always match the latest
     * filter.
     */
    private void setAdapter ()
    {
        final ListView lv = (ListView) findViewById(R.id.listView1);

        StreetListAdapter adapter = new StreetListAdapter(WizardStep3_HouseNumberSelection.this,
                R.layout.list_item, displayedAddresses);
        lv.setAdapter(adapter);

        lv.setTextFilterEnabled(true);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Position indexes displayedAddresses, so with a filter active, position 0 is the
                // first match, not the first loaded entry.
                townData.setAddressId(displayedAddresses.get(position).getId());
                // The entry name is appended after a space, e.g. "Main St" and "12a" give "Main St
                // 12a"; this writes into townData's own address details object.
                townData.getAddressDetails().full_address = addressDetails.full_address + " " + displayedAddresses.get(position).getName();
                townData.setSkippedStreetSelection(false);

                // continue with the wizard, trash selection (wizard step 4)
                Intent myIntent = new Intent(WizardStep3_HouseNumberSelection.this, WizardStep4_TrashSelection.class);
                // Bundle.getBoolean and getInt fall back to false and 0 when the edit extras are
                // missing.
                myIntent.putExtra("TOWN_DATA_PARAMETER", new Gson().toJson(townData));
                myIntent.putExtra("IS_EDIT_TOWN", getIntent().getExtras().getBoolean("IS_EDIT_TOWN"));
                myIntent.putExtra("TOWN_EDIT_INDEX", getIntent().getExtras().getInt("TOWN_EDIT_INDEX"));
                WizardStep3_HouseNumberSelection.this.startActivity(myIntent);
            }
        });
    }

    /**
     * Clears the filter; the close listener uses it to show every entry again.
     */
    private void filterStreets() {
        filterStreets(null);
    }

    /**
     * Case-insensitive substring match: the name is lowered with Helper.locale and the query with
     * the default locale, so "12" matches both "12" and "112". A null or empty query, or no loaded
     * data yet, resets to the full list, which is itself null before loading.
     */
    private void filterStreets(String text) {
        if (text != null && text.length() > 0 && allAddresses != null) {
            displayedAddresses = new ArrayList<>();
            for (int i = 0; i < allAddresses.size(); i++) {
                if (allAddresses.get(i).getName().toLowerCase(Helper.locale).contains(text.toLowerCase(Locale.getDefault()))) {
                    displayedAddresses.add(allAddresses.get(i));
                }
            }
        } else {
            displayedAddresses = allAddresses;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The shared menu is inflated, then sort is hidden and search shown.
        getMenuInflater().inflate(R.menu.choose_city, menu);
        final SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
                .getActionView();

        // Both submitting and every keystroke refilter and rebuild the adapter; returning false
        // leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                filterStreets(query);
                setAdapter();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterStreets(newText);
                setAdapter();
                return false;
            }
        });

        // show all addresses again when the search is closed
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                filterStreets();
                setAdapter();
                return false;
            }
        });

        // disable sort
        menu.findItem(R.id.sort).setVisible(false);
        menu.findItem(R.id.action_search).setVisible(true);

        // Skip this selection and go back to the main screen
        menu.findItem(R.id.skipStreetSelection).setOnMenuItemClickListener(
                new MenuItem.OnMenuItemClickListener() {
                    // Skipping only asks for confirmation here; returning false lets the click go
                    // on to normal menu handling.
                    public boolean onMenuItemClick(MenuItem item) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(WizardStep3_HouseNumberSelection.this);
                        builder.setTitle(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Title))
                                .setMessage(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Message))
                                .setPositiveButton(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Button_Skip), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User chose to skip. Cancel the dialog and setup townData
                                        dialog.cancel();
                                        // Only the skip button stores data; the other button just
                                        // closes the dialog.
                                        setupDataSkippedStreetSelection();
                                    }
                                })
                                .setNegativeButton(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Button_ChooseStreet),
                                        null);
                        builder.create().show();
                        return false;
                    }
                }
        );

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The skipped flag is set before townData is posted and stored. The sticky post lets
     * subscribers that register later still receive it.
     */
    private void setupDataSkippedStreetSelection () {
        this.townData.setSkippedStreetSelection(true);
        EventBus.getDefault().postSticky(new UpdateTownDataEvent(this.townData, true, true));
        ApplicationData.getInstance().addTown(this.townData);
        ApplicationData.getInstance().saveData();
        // The index is read after addTown, so with three towns stored the new one is selected as
        // index 2.
        ApplicationData.setSelectedTownIndex(ApplicationData.getTownCount() - 1);

        // And go back to the main activity
        Intent backToMain = new Intent(WizardStep3_HouseNumberSelection.this, MainActivity.class);
        WizardStep3_HouseNumberSelection.this.startActivity(backToMain);
    }

    /**
     * Home finishes this screen instead of navigating to a declared parent.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                // action bar back button
                finish(); // go back to previous screen
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
