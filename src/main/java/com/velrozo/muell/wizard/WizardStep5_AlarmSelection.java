/*
 * Lets the user choose which waste types raise alarms and at what hour, then registers the device
 * for them with a web service. onCreate reads a TownData from the TOWN_DATA_PARAMETER extra, and
 * the base class draws the checkbox lists. saveAlarms posts token, day, time, address id and area
 * ids; on HTTP 200 it stores the town in ApplicationData. Towns with news continue through sticky
 * EventBus events that end in newsRegistrationFinished, which saves data and picks the next dialog
 * or the main screen. The gotoMainOverview field carries the test-alarm choice through that
 * asynchronous path.
 */
package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.busevents.NewsCategoriesLoaded;
import com.velrozo.muell.busevents.NewsCategoriesLoadingError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterSuccess;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.datatypes.news.NewsSubscription;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.StringProvider;
import com.velrozo.muell.push.NotificationPermissionActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WizardStep5_AlarmSelection extends Wizard_TrashSection {

    private final String TAG = "WizardStep5_AlarmSel";
    private TownData townData = null;

    /**
     * Set true when the user picks the test button in showAlarmSetDialog. newsRegistrationFinished
     * then skips its dialogs and opens the main screen.
     */
    private boolean gotoMainOverview = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentViewWithInsets(R.layout.activity_set_alarms, R.id.rootContainer);
        Toolbar setAlarmsToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(setAlarmsToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Must run before the TownData is used below: it parses the extra, splits the waste areas
        // into the two lists and builds the checkbox rows.
        loadData();

        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TOWN_DATA_PARAMETER") != null) {
            String townDataString = getIntent().getExtras().getString("TOWN_DATA_PARAMETER");
            // Parses the extra a second time and replaces the object loadData created. allTrashes
            // and both lists keep the Trash objects of the first parse, and saveAlarms later
            // copies the selected ones into this instance.
            townData = new Gson().fromJson(townDataString, TownData.class);
        }
        // Forces the day-before setting on, whatever the parsed data held, so the button always
        // starts with the day_before text.
        townData.setTrashAlarmOnDayBefore(true);

        // Example: hours 6 and minutes 5 give the day_before text followed by " 06:05", because
        // %02d pads each part to two digits.
        String buttonText = ((townData.getTrashAlarmOnDayBefore() ? getString(R.string.day_before) : getString(R.string.not_day_before)) + " " + String.format("%02d", townData.getTrashAlarmHours()) + ":" + String.format("%02d", townData.getTrashAlarmMinutes()));
        Button timeButton = (Button) findViewById(R.id.buttonTimeChooser);
        timeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
               setTime(v);
            }
        });

        timeButton.setText(buttonText);
    }


    private void loadData() {
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TOWN_DATA_PARAMETER") != null) {
            String townDataString = getIntent().getExtras().getString("TOWN_DATA_PARAMETER");
            townData = new Gson().fromJson(townDataString, TownData.class);
            allTrashes = townData.getTrashAreas();
            trashTypes = new ArrayList<Trash>();
            otherTypes = new ArrayList<Trash>();
            for (Trash t : allTrashes) {
                // Areas with type "0" go to the waste list; every other type goes to the second
                // list.
                if (t.type.equals("0")) trashTypes.add(t);
                else otherTypes.add(t);
            }

            invalidateOptionsMenu();
            setupList();
        }
    }

    private NumberPicker numberPicker;
    /**
     * Shows a dialog with an hour picker (0 to 23, wrapping) and a day spinner, both started from
     * townData. Only OK writes the choice back, and it resets the minutes to 0.
     */
    private void setTime(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, 0);

        LayoutInflater inflater = getLayoutInflater();
        final View pickerView = inflater.inflate(R.layout.set_time_alert, null);

        //setup number picker
        numberPicker = pickerView.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(23);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setValue(townData.getTrashAlarmHours());

        //setup spinner
        final Spinner spinner = pickerView.findViewById(R.id.spinner1);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.set_day, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A one-element array lets the anonymous spinner listener change a value that the OK
        // handler reads later; a captured local variable would have to be final and could not be
        // reassigned.
        final boolean[] pickedDayBefore = {townData.getTrashAlarmOnDayBefore()};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of R.array.set_day means "day before", any other position means the
                // same day. The choice is written to townData only through OK.
                pickedDayBefore[0] = position == 0;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // The inflated picker layout serves as the dialog's custom title, so the dialog has no
        // separate content view.
        builder.setCustomTitle(pickerView);
        AlertDialog timeDialog = builder.create();
        timeDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int hours = numberPicker.getValue();
                // Example: hours 18 gives "18:00" and hours 7 gives "7:00", with no zero padding,
                // unlike the %02d text built in onCreate.
                String time = hours + ":00";
                townData.setTrashAlarmHours(hours);
                townData.setTrashAlarmMinutes(0);
                townData.setTrashAlarmOnDayBefore(pickedDayBefore[0]);

                Button timeButton = (Button) findViewById(R.id.buttonTimeChooser);
                timeButton.setText((townData.getTrashAlarmOnDayBefore()? getString(R.string.day_before): getString(R.string.not_day_before)) + " " + time);
            }
        });
        timeDialog.show();
    }


    /**
     * Button handler. It refuses to save while offline; otherwise it stores the checked areas as
     * the alarms and sends them, keeping the current gotoMainOverview value.
     */
    public void saveAlarms(View view) {
        if (!Helper.isOnline(this)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.error))
                    .setMessage(getResources().getString(R.string.cant_set_alarm))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return;
        }

        // allTrashes holds the areas of both lists, so a selection made in either list becomes an
        // alarm.
        townData.setTrashAlarms(getSelectedTrashes(allTrashes));

        saveAlarmSettings(gotoMainOverview);
    }

    /**
     * Button handler for a test without saving: it clears gotoMainOverview and sends a test
     * notification.
     */
    public void testAlarm(View view) {
        gotoMainOverview = false;
        testAlarm(false);
    }

    /**
     * Sends a notification at once and schedules the test alarm screen 2000 ms later through a
     * main-thread Handler. It then opens the main screen immediately, so the main screen starts
     * before the delayed call runs.
     */
    private void testAlarm(boolean testNews) {
        String addressData = null;
        AddressDetails details = townData.getAddressDetails();

        // The address line is built only when full_address is non-empty, as "full_address, town";
        // otherwise the notification gets null.
        if (details != null && details.full_address != null && !details.full_address.isEmpty()) {
            addressData = details.full_address + ", " + details.town;
        }
        Helper.sendNotification(this, addressData, StringProvider.get(R.string.test_alarm_content));

        final String finalAddressData = addressData;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Helper.showTestAlarmIntent(WizardStep5_AlarmSelection.this, finalAddressData);
            }
        }, 2000);
        gotoMainOverview();
    }

    private void showAlarmError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.SaveSettings_Error_Title))
                .setMessage(getResources().getString(R.string.AlarmsOverview_ErrorSavingSettingsMessage))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
    }

    /**
     * Posts the settings as JSON in a form field named data. On success it stores the town
     * locally, then either starts news loading or calls newsRegistrationFinished directly.
     */
    private void saveAlarmSettings(boolean gotoMainOverview){
        this.gotoMainOverview = gotoMainOverview;

        final ProgressDialog progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_data), true);
        // The user cannot cancel the dialog; only the callback closes it.
        progressDialog.setCancelable(false);

        // Service coding: "0" means the alarm comes on the day before, "1" means it comes on the
        // pickup day itself.
        String day = "1";
        if (townData.getTrashAlarmOnDayBefore()) {
            day = "0";
        }
        // Not zero padded: 7 hours and 0 minutes is sent as "7:0".
        String time = townData.getTrashAlarmHours() + ":" + townData.getTrashAlarmMinutes();

        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("token", Helper.getRegistrationId(this));
        jsonObject.addProperty("day", day);
        jsonObject.addProperty("time", time);
        jsonObject.addProperty("address_id", townData.getAddressId());
        // Sent as a JSON boolean, unlike the string values above.
        jsonObject.addProperty("multi_town", true);

        // Holds the area ids of the selected types only.
        ArrayList<String> ids = getTrashIdsForAlarm();
        JsonArray arr = new JsonArray();
        for (int i = 0; i < ids.size(); i++) {
            arr.add(ids.get(i));
        }
        // area_ids becomes a JSON array of strings, one entry for each id of the selected types,
        // in selection order.
        jsonObject.add("area_ids", arr);

        Ion.with(this)
                .load("https://waste-service.example/api/subscribe_device")
                .progressDialog(progressDialog)
                .setBodyParameter("data", jsonObject.toString())
                .asString().withResponse().setCallback(new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                progressDialog.dismiss();
                // An exception, a missing response or any status other than 200 counts as failure.
                // The error dialog is shown and nothing is stored locally.
                if (e != null || result == null || result.getHeaders().code() != 200) {
                    showAlarmError();
                    // The logging is wrapped because result may be null here, and reading its
                    // headers would then throw.
                    try {
                        Log.e(TAG, result.getHeaders().code() + ", " + result.getResult());
                    }
                    catch(Exception ee) {
                        ee.printStackTrace();
                    }
                    if (e != null) {
                        Log.e(TAG, "WizardStep5_AlarmSel: " + e.getMessage());
                    }
                    return;
                }


                // A missing IS_EDIT_TOWN flag reads as false, so the town is appended and selected
                // as the last entry.
                if (!WizardStep5_AlarmSelection.this.getIntent().getExtras().getBoolean("IS_EDIT_TOWN")) {
                    ApplicationData.addTown(townData);
                    int count = ApplicationData.getTownCount();
                    ApplicationData.setSelectedTownIndex(count-1);
                }

                // A single-element list holding the town id, used only as the argument for loading
                // news categories.
                ArrayList<String> list = new ArrayList<>();
                list.add(townData.getTown().getId());
                // An explicit TOWN_EDIT_INDEX other than -1 takes precedence. Otherwise the
                // selected index is used, which for a new town is the entry just appended.
                if (getIntent().getExtras().containsKey("TOWN_EDIT_INDEX") && getIntent().getExtras().getInt("TOWN_EDIT_INDEX", -1) != -1) {
                    ApplicationData.updateTownData(getIntent().getExtras().getInt("TOWN_EDIT_INDEX"), townData);
                }
                else {
                    ApplicationData.updateTownData(ApplicationData.getSelectedTownIndex(), townData);
                }

                //load news categories for a town (if selected town has news)
                if (townData.getTown().hasNews()) {
                    // Nothing continues after this call here; the flow resumes in the EventBus
                    // handlers below, which lead to newsRegistrationFinished.
                    Helper.loadNewsCategoriesForTowns(getApplicationContext(), list);
                }
                else newsRegistrationFinished();
            }
        });
    }

    /**
     * The area ids of the types selected for alarms. Duplicate ids across areas are kept; an empty
     * list makes newsRegistrationFinished show the alarm-deactivated dialog.
     */
    private ArrayList<String> getTrashIdsForAlarm() {
        ArrayList<String> ids = new ArrayList<String>();
        // Reads the alarms that saveAlarms stored, not the current checkbox state.
        for (Trash t : townData.getTrashAlarms()) {
            for (String id : t.area_ids) {
                ids.add(id);
            }
        }
        return ids;
    }






    /**
     * Tells the user that no waste type is set for alarms; of its two buttons, only finish leaves
     * the wizard.
     */
    private void showAlarmDeactivated(){
        new AlertDialog.Builder(this)
                .setTitle(StringProvider.get(R.string.alarm_deactivated_title))
                .setMessage(StringProvider.get(R.string.alarm_deactivated_text))
                .setPositiveButton(StringProvider.get(R.string.SettingsWizardStep4_SetAlarm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //select alarms for waste
                    }
                })
                .setNegativeButton(R.string.NoInternetError_Button_Finish, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gotoMainOverview();
                    }
                })
                .show();
    }

    private void gotoMainOverview(){
        Intent intent = new Intent(this, MainActivity.class);
        // Opens MainActivity and finishes this activity. Navigating up would find no MainActivity
        // below the wizard: on a first start MainActivity finishes itself as it opens the wizard.
        startActivity(intent);
        finish();
    }


    /**
     * show dialog that asks whether a test alarm should be shown
     */
    private void showAlarmSetDialog(){
        // The positive button sets gotoMainOverview and runs the test; the negative button goes
        // straight to the main screen.
        new AlertDialog.Builder(this)
                .setTitle(StringProvider.get(R.string.alarm_test_title))
                .setMessage(StringProvider.get(R.string.alarm_test_qst))
                .setPositiveButton(StringProvider.get(R.string.Button_TestAlarm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //goto alarm test screen and status screen afterwards
                        gotoMainOverview = true;
                        testAlarm(gotoMainOverview);
                    }
                })
                .setNegativeButton(R.string.Button_No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        gotoMainOverview();
                    }
                })
                .show();
    }

    /**
     * Starts push registration only for a model that holds at least one town.
     */
    private void registerForPushCategories(NewsSubscriptionModel model){
        if(model != null && model.getTowns() != null && model.getTowns().size() > 0){
            Helper.registerForNewsPush(this, model);
        }
    }

    private void newsRegistrationFinished(){
        // Uses the same index rule as the save callback, but here the edit index counts only
        // together with IS_EDIT_TOWN.
        int idx = ApplicationData.getSelectedTownIndex();
        if (getIntent().getExtras().getBoolean("IS_EDIT_TOWN") && getIntent().getExtras().containsKey("TOWN_EDIT_INDEX") && getIntent().getExtras().getInt("TOWN_EDIT_INDEX", -1) != -1) {
            idx= getIntent().getExtras().getInt("TOWN_EDIT_INDEX");
        }
        ApplicationData.updateTown(idx, townData.getTown());
        // Saves after the town update so the stored data includes the entry just changed.
        ApplicationData.saveData();

        // Posted as a sticky event so subscribers that register later still receive the updated
        // town.
        EventBus.getDefault().postSticky(new UpdateTownDataEvent(townData, true, true));

        // The permission prompt takes precedence over the test-alarm and deactivated dialogs.
        // After it, the flow reaches the main screen or the deactivated dialog.
        if (!isPostNotificationsPermissionSet()) {
            showNotificationInfo();
        }
        else {
            if (gotoMainOverview) {
                gotoMainOverview();
            }
            else if (getTrashIdsForAlarm()!= null && getTrashIdsForAlarm().size()>0) {
                showAlarmSetDialog();
            }
            else {
                showAlarmDeactivated();
            }
        }
    }

    private void showNotificationInfo() {
        new MaterialDialog.Builder(this)
                .title(getString(R.string.menu_notification_types))
                .content(getString(R.string.notifications_permission_desc))
                .cancelable(false)
                .negativeText(android.R.string.cancel)
                .positiveText(getString(R.string.notifications_blocked_allow_notifications))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // The runtime notification permission exists only from API 33 (TIRAMISU),
                        // and the request and the main screen follow only there.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            requestPostNotificationsPermission(NotificationPermissionActivity.RequestSource.WIZARD);
                            gotoMainOverview();
                        }
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        // Declining shows the deactivated notice, whose finish button leads to the
                        // main screen.
                        showAlarmDeactivated();
                    }
                }).show();
    }


    //region eventbus

    /** callback method for NewsCategoriesRegisterSuccess event */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesRegisterSuccess event){
        // Removing the sticky event stops it from being delivered again when the activity
        // registers on its next start.
        EventBus.getDefault().removeStickyEvent(event);

        NewsSubscriptionModel model = ApplicationData.getInstance().getNewsSubscriptionModel();
        if(model != null){
            boolean townFound = false;
            // Checks whether the stored model already holds this town. The ids are compared as
            // strings, so a numeric id 12 matches the town id "12".
            for(NewsSubscription subscription : model.getTowns()){
                if(townData.getTown().getId().equals("" + subscription.getId())){
                    townFound = true;
                    break;
                }
            }

            if(!townFound){
                ArrayList<NewsSubscription> list = new ArrayList<>();
                list.addAll(model.getTowns());
                // Only the first town of the event's model is appended to the stored towns.
                list.add(event.getNewsSubscriptionModel().getTowns().get(0));
                ApplicationData.getInstance().setNewsSubscriptionModel(new NewsSubscriptionModel(list));
            }
        }
        else{
            // With no stored model yet, the event's model is taken whole.
            ApplicationData.getInstance().setNewsSubscriptionModel(event.getNewsSubscriptionModel());
        }

        newsRegistrationFinished();
    }

    /** callback method for NewsCategoriesRegisterError event */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesRegisterError event){
        EventBus.getDefault().removeStickyEvent(event);
        newsRegistrationFinished();
    }

    /** callback method for NewsCategoriesLoaded event */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesLoaded event){
        EventBus.getDefault().removeStickyEvent(event);
        // Loading success only starts registration; newsRegistrationFinished follows from the
        // register events, not from here.
        registerForPushCategories(event.getNewsSubscriptionModel());
    }

    /** callback method for NewsCategoriesLoadingError event */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesLoadingError event){
        EventBus.getDefault().removeStickyEvent(event);
        newsRegistrationFinished();
    }

    @Override
    public void onStart() {
        // Registering before super.onStart lets sticky events posted while the activity was
        // stopped be delivered as it returns.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // While unregistered, the activity receives no events; sticky ones stay posted until the
        // next onStart registers it again.
        EventBus.getDefault().unregister(this);
    }
    //endregion
}
