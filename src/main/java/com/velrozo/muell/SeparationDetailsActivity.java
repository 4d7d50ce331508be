/*
 * Reads the waste bin passed as a serializable extra and, from the selected town's waste
 * separation data, lists the waste names that go into that bin and those that do not. Each list is
 * sorted alphabetically, ignoring case, and the bin's info text is shown below. A missing bin or
 * any missing separation list switches the screen to the no-data state and stops. Both lists
 * filter bin-to-waste links by bin id and resolve each kept link to a name by a linear search of
 * the waste list.
 */
package com.velrozo.muell;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrozo.muell.datatypes.separation.WasteBinsModel;
import com.velrozo.muell.datatypes.separation.WasteInBinsModel;
import com.velrozo.muell.datatypes.separation.WasteSeparation;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Shows separation details.
 *
 */
public class SeparationDetailsActivity extends MuellAppCompatActivity {

    public static final String WASTE_BIN_EXTRA = "WASTE_BIN_EXTRA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.separation_details_activity);
        setTitle(this.getResources().getString(R.string.separation_helper));
        setupActionBar();

        Intent intent = getIntent();
        // getExtras() must not be null here; an absent WASTE_BIN_EXTRA entry yields null and leads
        // to the no-data state.
        WasteBinsModel bin = (WasteBinsModel) intent.getExtras().getSerializable(WASTE_BIN_EXTRA);
        if (bin == null) {
            showNoData();
            return;
        }

        WasteSeparation wasteSeparation = ApplicationData.getSelectedTownData().getWasteSeparation();
        // All three lists are required, even though waste_not_in_bins only feeds the forbidden
        // section.
        if (wasteSeparation == null || wasteSeparation.waste_in_bins == null || wasteSeparation.waste == null || wasteSeparation.waste_not_in_bins == null) {
            showNoData();
            return;
        }

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(bin.name);

        ImageView icon = (ImageView) findViewById(R.id.icon);
        // The icon is loaded by bin id, with the id used as the image file name.
        ImageLoader.getInstance().displayImage("https://api.collection-service.example/img/wastebins/" + bin.id + ".png", icon, ContextHelper.userimgoptions);

        ArrayList<String> wasteNames = new ArrayList<>();

        for (int i = 0; i < wasteSeparation.waste_in_bins.size(); i++) {
            WasteInBinsModel wasteInBin = wasteSeparation.waste_in_bins.get(i);
            if (wasteInBin == null) {
                continue;
            }

            // Only links for this bin count. The first waste entry with the linked id supplies the
            // name, and a link to an unknown waste id adds nothing. For bin 4, the links (bin 4,
            // waste 10), (bin 4, waste 12) and (bin 5, waste 10) give the names of waste 10 and
            // 12.
            if (wasteInBin.waste_bin_id == bin.id) {
                for (int j = 0; j < wasteSeparation.waste.size(); j++) {
                    if (wasteInBin.waste_id == wasteSeparation.waste.get(j).id) {
                        wasteNames.add(wasteSeparation.waste.get(j).name);
                        break;
                    }
                }
            }
        }

        // Case-insensitive order puts "apple" before "Banana"; plain compareTo would put it after.
        Collections.sort(wasteNames, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        String allowedWasteText = "";
        for (int i = 0; i < wasteNames.size(); i++) {
            // Each name is followed by two line breaks, leaving a blank line between entries and
            // after the last. An empty list gives an empty string, and the allowed section stays
            // visible even then.
            allowedWasteText += wasteNames.get(i) + "\n\n";
        }

        TextView allowedWaste = (TextView) findViewById(R.id.allowedWaste);
        allowedWaste.setText(allowedWasteText);

        ArrayList<String> wasteNotNames = new ArrayList<>();

        for (int i = 0; i < wasteSeparation.waste_not_in_bins.size(); i++) {
            // Null entries are skipped, as in the allowed list.
            WasteInBinsModel wasteNotInBin = wasteSeparation.waste_not_in_bins.get(i);
            if (wasteNotInBin == null) {
                continue;
            }

            if (wasteNotInBin.waste_bin_id == bin.id) {
                for (int j = 0; j < wasteSeparation.waste.size(); j++) {
                    if (wasteNotInBin.waste_id == wasteSeparation.waste.get(j).id) {
                        wasteNotNames.add(wasteSeparation.waste.get(j).name);
                        break;
                    }
                }
            }
        }

        Collections.sort(wasteNotNames, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                return lhs.compareToIgnoreCase(rhs);
            }
        });

        String forbiddenWasteText = "";
        for (int i = 0; i < wasteNotNames.size(); i++) {
            forbiddenWasteText += wasteNotNames.get(i) + "\n\n";
        }
        // Unlike the allowed section, the forbidden section is hidden when no name matched.
        if (TextUtils.isEmpty(forbiddenWasteText)) {
            findViewById(R.id.forbiddenWasteLinearLayout).setVisibility(View.GONE);
        } else {
            TextView forbiddenWaste = (TextView) findViewById(R.id.forbiddenWaste);
            forbiddenWaste.setText(forbiddenWasteText);
        }

        // TextUtils.isEmpty also treats null as empty, so a bin without info hides the description
        // block.
        if (TextUtils.isEmpty(bin.info)) {
            findViewById(R.id.linearLayoutDescription).setVisibility(View.GONE);
        } else {
            TextView description = (TextView) findViewById(R.id.description);
            description.setText(bin.info);
        }
    }


    /**
     * Show that no data are available.
     */
    private void showNoData() {
        // Hides every section except the allowed-waste block, whose intro text is replaced with
        // the no-data message. It is used both for a missing bin and for incomplete separation
        // data.
        findViewById(R.id.forbiddenWasteLinearLayout).setVisibility(View.GONE);
        findViewById(R.id.linearLayoutDescription).setVisibility(View.GONE);
        findViewById(R.id.headerRow).setVisibility(View.GONE);

        TextView allowedWasteIntro = (TextView) findViewById(R.id.allowedWasteIntro);
        allowedWasteIntro.setText(getString(R.string.container_tracking_no_data));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish(); // close this activity and return to preview activity (if there is any)
                return true;

        }

        return super.onOptionsItemSelected(item);
    }
}
