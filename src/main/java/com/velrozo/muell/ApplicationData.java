/*
 * Keeps all app state in static fields shared by every caller. loadData replaces the in-memory
 * state from the default preferences, and saveData writes it back as one Gson JSON string plus the
 * selected index. Most methods that change a town save at once. setTowns, addTown and
 * setNewsSubscriptionModel change memory only and wait for a later saveData. Every town lookup
 * goes through getTownDataForIndex, which returns null for any index out of range, including
 * TOWN_OVERVIEW. updateCalendarData starts a background load, stores its result by town index and
 * announces it on the EventBus.
 */
package com.velrozo.muell;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.velrozo.muell.busevents.ApplicationDataFaultyEvent;
import com.velrozo.muell.busevents.RefreshOverviewFragmentEvent;
import com.velrozo.muell.datatypes.Reason;
import com.velrozo.muell.datatypes.SharedPrefApplicationData;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.calendar.JsonCalendar;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.datatypes.separation.WasteSeparation;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's stored state: the towns, the selected town (TOWN_OVERVIEW for the all-towns overview)
 * and the news subscription. It is kept as SharedPrefApplicationData JSON in the default
 * preferences; the selected index is kept beside it.
 */
public class ApplicationData {

    /**
     * Because this value is negative, getTownDataForIndex maps it to null, so getSelectedTownData
     * is null in overview mode.
     */
    public static final int TOWN_OVERVIEW = -1;
    private static final String PREF_DATA = "ApplicationData";
    private static final String PREF_SELECTED_TOWN = "SelectedTownIndex";

    /**
     * All fields are static, so this object carries no state of its own.
     */
    private static final ApplicationData instance = new ApplicationData();
    /**
     * loadData and setTowns replace the list wholesale. getTowns hands out this same list, so
     * edits made through it are stored by the next saveData.
     */
    private static ArrayList<TownData> towns = new ArrayList<>();
    private static NewsSubscriptionModel newsSubscriptionModel;
    /**
     * Either an index into towns or TOWN_OVERVIEW. It is not checked against towns when set, and
     * an index that holds no town makes getSelectedTownData return null.
     */
    private static int selectedTownIndex = 0;

    public static ApplicationData getInstance() {
        return instance;
    }

    private static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(ContextHelper.getAppContext());
    }

    /**
     * Stored data that cannot be read leaves no towns and posts ApplicationDataFaultyEvent.
     */
    public static void loadData() {
        SharedPreferences prefs = getPreferences();
        // The index is read before the JSON, so it is restored even when no town data is stored or
        // the data fails to parse.
        selectedTownIndex = prefs.getInt(PREF_SELECTED_TOWN, 0);
        // These are reset first, so a missing or unreadable JSON leaves an empty list and no
        // subscription instead of the earlier state.
        towns = new ArrayList<>();
        newsSubscriptionModel = null;
        String json = prefs.getString(PREF_DATA, null);
        // When no JSON is stored yet, the method returns quietly and posts no event.
        if (json == null) {
            return;
        }
        try {
            SharedPrefApplicationData data = new Gson().fromJson(json, SharedPrefApplicationData.class);
            // A JSON without a towns entry keeps the empty list, so a successful parse never
            // leaves towns null.
            if (data.getTowns() != null) {
                towns = data.getTowns();
            }
            newsSubscriptionModel = data.getNewsSubscriptionModel();
        } catch (RuntimeException e) {
            EventBus.getDefault().post(new ApplicationDataFaultyEvent());
        }
    }

    public static void saveData() {
        // apply writes in the background. The static fields are already current, so reads in this
        // process see the change at once.
        getPreferences().edit()
                .putString(PREF_DATA, new Gson().toJson(new SharedPrefApplicationData(towns, newsSubscriptionModel)))
                .putInt(PREF_SELECTED_TOWN, selectedTownIndex)
                .apply();
    }

    public static ArrayList<TownData> getTowns() {
        return towns;
    }

    public static void setTowns(ArrayList<TownData> newTowns) {
        towns = newTowns;
    }

    public static int getTownCount() {
        return towns.size();
    }

    public static void addTown(TownData townData) {
        towns.add(townData);
    }

    /**
     * Null for an index that holds no town.
     */
    public static TownData getTownDataForIndex(int index) {
        // Example: with 2 towns, indexes 0 and 1 return them, while -1 (TOWN_OVERVIEW) and 2
        // return null.
        return index >= 0 && index < towns.size() ? towns.get(index) : null;
    }

    public static void updateTownData(int index, TownData townData) {
        // Only an existing slot is replaced. An index past the end neither adds a town nor saves.
        if (getTownDataForIndex(index) != null) {
            towns.set(index, townData);
            saveData();
        }
    }

    public static void updateTown(int index, Town town) {
        TownData townData = getTownDataForIndex(index);
        // A null town changes nothing and skips the save.
        if (townData != null && town != null) {
            townData.setTown(town);
            saveData();
        }
    }

    public static int getSelectedTownIndex() {
        return selectedTownIndex;
    }

    public static void setSelectedTownIndex(int index) {
        // Saved at once so the selection survives a restart. TOWN_OVERVIEW is stored like any
        // other index.
        selectedTownIndex = index;
        saveData();
    }

    public static boolean isTownOverview() {
        return selectedTownIndex == TOWN_OVERVIEW;
    }

    /**
     * Null in the all-towns overview and when no town is stored.
     */
    public static TownData getSelectedTownData() {
        return getTownDataForIndex(selectedTownIndex);
    }

    public static ArrayList<TownData> getTownsForAddressId(String addressId) {
        ArrayList<TownData> result = new ArrayList<>();
        for (TownData townData : towns) {
            // Several towns can share an address id, so every match is returned. A null id matches
            // nothing.
            if (addressId != null && addressId.equals(townData.getAddressId())) {
                result.add(townData);
            }
        }
        return result;
    }

    public static List<String> getTownIds() {
        List<String> ids = new ArrayList<>();
        for (TownData townData : towns) {
            // Positions match towns, so indexOf on the result gives a town index, as
            // showPushedNews in MainActivity uses it.
            ids.add(townData.getTown().getId());
        }
        return ids;
    }

    public static void updateFeedbackReasonsForTownsWithTownId(String townId, Reason[] reasons) {
        // Every town with this id is updated, and the data is saved even when none matched.
        for (TownData townData : towns) {
            if (townData.getTown().getId().equals(townId)) {
                // A null array clears the reasons. Arrays.asList gives a fixed-size list backed by
                // the array.
                townData.setFeedbackReasons(reasons == null ? null : Arrays.asList(reasons));
            }
        }
        saveData();
    }

    public static void updateWasteSeparationForTownsWithTownId(String townId, WasteSeparation wasteSeparation) {
        for (TownData townData : towns) {
            if (townData.getTown().getId().equals(townId)) {
                townData.setWasteSeparation(wasteSeparation);
            }
        }
        saveData();
    }

    /**
     * Loads the calendar of the given stored town, keeps the entries of its waste types and
     * refreshes the overview.
     */
    public static void updateCalendarData(TownData townData, String source) {
        // The load is keyed by index, so the town must be in the list. indexOf compares with
        // equals, and a town that is not in the list starts nothing.
        final int townIndex = towns.indexOf(townData);
        if (townIndex < 0) {
            return;
        }
        InternetHelper.CalendarUpdateParameter parameter = new InternetHelper.CalendarUpdateParameter();
        parameter.townIndex = townIndex;
        parameter.source = source;
        // AsyncTask delivers onPostExecute on the main thread. There the result is merged into the
        // town at townIndex, and the overview is told to redraw.
        new InternetHelper.getCalendarUpdate() {
            @Override
            protected void onPostExecute(JsonCalendar jsonCalendar) {
                Helper.setupCalendarData(townIndex, jsonCalendar);
                EventBus.getDefault().post(new RefreshOverviewFragmentEvent());
            }
        }.execute(parameter);
    }

    public static NewsSubscriptionModel getNewsSubscriptionModel() {
        return newsSubscriptionModel;
    }

    public static void setNewsSubscriptionModel(NewsSubscriptionModel model) {
        newsSubscriptionModel = model;
    }
}
