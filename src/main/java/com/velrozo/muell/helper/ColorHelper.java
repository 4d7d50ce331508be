package com.velrozo.muell.helper;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.Town;

public final class ColorHelper {

    private ColorHelper() {
    }

    /**
     * Returns the primary color depending on the selected city.
     * For AWS cities, the API color is used.
     * For other cities, the default color from colorPrimary is used.
     */
    public static int getPrimaryColor(Context context) {
        // Fallback for every path without a usable town color.
        int defaultColor = ContextCompat.getColor(context, R.color.colorPrimary);

        TownData townData = ApplicationData.getSelectedTownData();
        if (townData == null) {
            return defaultColor;
        }

        Town town = townData.getTown();
        // Towns that are not AWS always get the default, even if they carry a color.
        if (town == null || !town.isAWS()) {
            return defaultColor;
        }

        String apiColor = town.getPrimaryAppColor();
        if (apiColor == null || apiColor.isEmpty()) {
            return defaultColor;
        }

        try {
            // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB; other input throws and
            // falls back to the default.
            return Color.parseColor(apiColor);
        } catch (IllegalArgumentException e) {
            Log.e("ColorHelper", "Ungültiger Hex-Farbcode: " + apiColor);
            return defaultColor;
        }
    }
}
