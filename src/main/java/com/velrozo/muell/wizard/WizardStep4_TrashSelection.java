/*
 * Lets the user choose which trash entries apply to the address picked in the previous step, then
 * passes the result on to the alarm step. When online, loadData decodes townData from the extras
 * and fetches the entries for its address id. trashesLoaded marks preselected entries and splits
 * them into the inherited trashTypes and otherTypes lists before setupList is called. finish(View)
 * gathers the selected entries from both lists, stores them as townData's trash areas and starts
 * the alarm step with the updated townData.
 */
package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.JsonAddressTrash;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.Helper;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class WizardStep4_TrashSelection extends Wizard_TrashSection {
    // Final data
    private TownData townData = null;
    /**
     * Hidden, with the content layout shown, only after a successful load.
     */
    private ProgressBar progressBar;
    private LinearLayout linearLayoutContentLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithInsets(R.layout.activity_wizard_set_trash_types, R.id.rootContainer);
        setupActionBar();
        this.progressBar = (ProgressBar)findViewById(R.id.pbHeaderProgress);
        this.linearLayoutContentLayout = (LinearLayout)findViewById(R.id.contentLayout);
        invalidateOptionsMenu();

        if (Helper.isOnline(WizardStep4_TrashSelection.this)) {
            loadData();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.no_internet_title));
            builder.setMessage(getString(R.string.no_internet));
            builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                   NavUtils.navigateUpFromSameTask(WizardStep4_TrashSelection.this);
                }
            });
            builder.show();
        }
    }

    private void loadData () {
        // Without the town extra nothing is requested and the progress bar keeps showing.
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TOWN_DATA_PARAMETER") != null) {
            townData = new Gson().fromJson(getIntent().getExtras().getString("TOWN_DATA_PARAMETER"), TownData.class);

            // Depends only on the address id chosen earlier, not on the town id.
            String url = "https://backend.example/api/address_trash/" + townData.getAddressId();
            Ion.with(this)
                    .load(url)
                    .as(new TypeToken<JsonAddressTrash>(){})
                    .setCallback(new FutureCallback<JsonAddressTrash>() {
                        @Override
                        public void onCompleted(Exception e, JsonAddressTrash addressTrash) {
                            try {
                                // A network error or null response leads to the retry or cancel
                                // dialog.
                                if(e != null || addressTrash == null) {
                                    if(e != null) {
                                        e.printStackTrace();
                                    }
                                    showLoadingError();
                                    return;
                                }
                                // An empty list counts as a failure; a missing list throws here
                                // and is caught below, leading to the same dialog.
                                if(addressTrash.address_trash.size() == 0) {
                                    showLoadingError();
                                    return;
                                }
                                trashesLoaded(addressTrash.address_trash);
                                progressBar.setVisibility(View.GONE);
                                linearLayoutContentLayout.setVisibility(View.VISIBLE);
                            } catch (Exception ex) {
                                Log.d("WizardStep4", "getAddressTrash: " + ex.getMessage());
                                showLoadingError();
                            }
                        }
                    });
        }
    }

    /**
     * Cancel acts like back; Retry repeats loadData with the same extras.
     */
    private void showLoadingError () {
        // build alert dialog
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        // display dialog message
        dialogBuilder.setMessage(getString(R.string.DataLoadError_Message))
                .setNegativeButton(getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        WizardStep4_TrashSelection.this.onBackPressed();
                    }
                })
                .setPositiveButton(getString(R.string.DataLoadError_Retry), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // retry to load data
                        WizardStep4_TrashSelection.this.loadData();
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = dialogBuilder.create();

        // show it
        alertDialog.show();
    }

    /**
     * Selection is only ever set to true here, never cleared. Membership in the saved profile list
     * depends on Trash's equals.
     */
    private void trashesLoaded (List<Trash> trashes) {
        if(trashes == null) {
            showLoadingError();
            return;
        }
        this.allTrashes = trashes;
        this.trashTypes = new ArrayList<>();
        this.otherTypes = new ArrayList<>();
        // Read for the currently selected town index; it is consulted only when everythingSelected
        // is false.
        List<Trash> selectedTrashes = Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex());
        // A town with no trash areas yet starts with every entry selected.
        boolean everythingSelected = hasNoTrashAreas();
        for(Trash t : this.allTrashes) {
            if(everythingSelected || selectedTrashes.contains(t)) {
                t.isSelected = true;
            }
            // Type is compared as the string "0": entries of that type go to trashTypes and all
            // others to otherTypes.
            if(t.type.equals("0")) {
                this.trashTypes.add(t);
            } else {
                this.otherTypes.add(t);
            }
        }
        invalidateOptionsMenu();
        setupList();
    }

    /**
     * Only a null list counts as none, so an empty list gives no blanket preselection.
     */
    private boolean hasNoTrashAreas () {
        if(townData.getTrashAreas() == null) {
            return true;
        }
        return false;
    }

    /**
     * Requires at least one selected entry across both lists; otherwise a toast is shown and the
     * screen stays open.
     */
    public void finish(View view) {

        if ((getSelectedTrashCount(trashTypes) + getSelectedTrashCount(otherTypes)) == 0) {
            Toast.makeText(getApplicationContext(), getString(R.string.at_least_one_type), Toast.LENGTH_LONG).show();

        } else {
            // Entries from trashTypes come first, followed by those from otherTypes.
            ArrayList<Trash> selectedTrash = getSelectedTrashes(trashTypes);
            selectedTrash.addAll(getSelectedTrashes(otherTypes));

            townData.setTrashAreas(selectedTrash);

            // continue with the wizard, alarm selection
            Intent myIntent = new Intent(this, WizardStep5_AlarmSelection.class);
            myIntent.putExtra("TOWN_DATA_PARAMETER", new Gson().toJson(townData));
            myIntent.putExtra("IS_EDIT_TOWN", this.getIntent().getExtras().getBoolean("IS_EDIT_TOWN"));
            // Here a missing edit index defaults to -1 rather than the Bundle default of 0.
            myIntent.putExtra("TOWN_EDIT_INDEX", getIntent().getExtras().getInt("TOWN_EDIT_INDEX", -1));
            this.startActivity(myIntent);

            // Posted after the next step is started and, unlike the skip path, not sticky, so only
            // subscribers already registered receive it.
            EventBus.getDefault().post(new UpdateTownDataEvent(this.townData, true, true));
        }
    }

    /**
     * Home finishes this screen and returns to the previous step.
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
