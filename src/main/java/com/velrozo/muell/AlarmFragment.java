/*
 * Lets the user choose which waste collections of the selected town trigger an alarm, at what
 * hour, and whether the alarm fires on the day before. It then subscribes the device on a server
 * and stores the choice in the town data. onCreateView inflates either the alarm layout or a
 * skipped-street info layout, and onResume wires the buttons of that layout and, for the alarm
 * layout, rebuilds the checkbox lists from the user profile. The time dialog only changes the
 * selectedHour and dayBefore fields. Saving sends those fields with the area ids of the checked
 * entries, and only an HTTP 200 reply writes them into ApplicationData and persists them.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.ColorHelper;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.StringProvider;
import com.velrozo.muell.settings.RingtonePreferenceActivity;
import com.velrozo.muell.wizard.WizardStep2_StreetSelection;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment must be hosted by a MainActivity, because initOptionsMenu casts getActivity() to
 * that type.
 */
public class AlarmFragment extends Fragment {

    /**
     * Every trash entry of the selected town. Its Trash objects are the same ones held in
     * trashTypes and otherTypes, so toggling a row changes the object that getSelectedTrashes
     * reads from this list.
     */
    private List<Trash> allTrashes;
    /**
     * Entries whose type is "0", shown in the first section.
     */
    private List<Trash> trashTypes;
    /**
     * Entries of any other type, shown in the second section.
     */
    private List<Trash> otherTypes;

    /**
     * True means the alarm fires on the day before collection. It stays true when onCreate finds
     * no town data.
     */
    private boolean dayBefore = true;
    /**
     * Alarm hour from 0 to 23. Minutes are always sent and saved as 0.
     */
    private int selectedHour;
    /**
     * Label prefix for the time button, set in onResume from the stored day flag.
     */
    private String dayBeforeString = "";

    /**
     * Kept in a field so the OK handler can read the value from the most recent setTime dialog.
     */
    private NumberPicker numberPicker;
    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached. onCreateView and the menu code rely on that.
     */
    private Context mContext = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Seeds dayBefore from the stored town data. onResume never assigns dayBefore, so a dialog
        // choice survives later resumes until the fragment is created again.
        if (ApplicationData.getSelectedTownData() != null)
            dayBefore = ApplicationData.getSelectedTownData().getTrashAlarmOnDayBefore();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The alarm layout is used only when town data exists and street selection was not
        // skipped. With no town data the info layout is inflated, and onResume leaves it without a
        // listener.
        if (ApplicationData.getSelectedTownData() != null && (ApplicationData.getSelectedTownData() == null
        || !ApplicationData.getSelectedTownData().getSkippedStreetSelection()))
        {
            // Adds the ringtone item to the host's toolbar. This happens only for the alarm
            // layout.
            initOptionsMenu();

            View layout = inflater.inflate(R.layout.activity_wizard_set_alarm, container, false);
            // mContext is already set here, because onAttach runs before onCreateView.
            int theme_color = ColorHelper.getPrimaryColor(mContext);

            // The button with id "button" is the save button. Its click handler, like the other
            // handlers, is attached in onResume rather than here.
            Button saveAlarmButton = layout.findViewById(R.id.button);
            Button dateButton = layout.findViewById(R.id.buttonTimeChooser);
            Button testAlarmButton = layout.findViewById(R.id.buttonTestAlarm);

            // Set colors and text
            saveAlarmButton.setText(StringProvider.get(R.string.save_alarm));
            saveAlarmButton.setBackgroundColor(theme_color);
            dateButton.setBackgroundColor(theme_color);
            testAlarmButton.setBackgroundColor(theme_color);
            testAlarmButton.setText(StringProvider.get(R.string.Button_TestAlarm));

            TextView introTextTestAlarm = layout.findViewById(R.id.introTextTestAlarm);
            introTextTestAlarm.setText(StringProvider.get(R.string.SettingsWizardStep4_TestAlarm));

            return layout;
        }
        else
        {
            // This layout contains startSettingsButton, which onResume wires when the skipped flag
            // is set.
            return inflater.inflate(R.layout.activity_skipped_street_selection_info, container, false);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        mContext = context;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        mContext = null;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ApplicationData.getSelectedTownData() != null)
        {
            // If no street is selected, don't show the alarm tab
            if (ApplicationData.getSelectedTownData().getSkippedStreetSelection())
            {
                // Reached for the info layout, which onCreateView inflated for the same skipped
                // flag.
                Button button = getView().findViewById(R.id.startSettingsButton);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        startSettings();
                    }
                });
            }
            else
            {
                // First, load the hour to display
                selectedHour = ApplicationData.getSelectedTownData().getTrashAlarmHours();

                // And set the button text to the hour saved
                dayBeforeString = ApplicationData.getSelectedTownData().getTrashAlarmOnDayBefore() ?
                        getString(R.string.day_before) : getString(R.string.not_day_before);
                // selectedHour was just reset to the stored hour, which drops an unsaved dialog
                // choice. The label follows the stored day flag, while the dayBefore field keeps
                // its value from onCreate or the last OK. Example: stored hour 7 with the
                // day-before flag gives the day_before text followed by " 07:00", and the minutes
                // are always "00".
                String date_text = dayBeforeString + " " +
                        String.format("%02d", selectedHour)
                        + ":"
                        + String.format("%02d", 0);

                // A View holds one click listener, so setting it again on each resume replaces the
                // previous one instead of adding another.
                Button dateButton = getView().findViewById(R.id.buttonTimeChooser);
                dateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setTime(v);
                    }
                });

                dateButton.setText(date_text);

                Button saveAlarmButton = getView().findViewById(R.id.button);
                saveAlarmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveAlarms(v);
                    }
                });

                // Show the test alarm button when resuming fragment
                getView().findViewById(R.id.introTextTestAlarm).setVisibility(View.VISIBLE);
                // The test alarm intro and button are made visible again on every resume.
                getView().findViewById(R.id.buttonTestAlarm).setVisibility(View.VISIBLE);
                getView().findViewById(R.id.buttonTestAlarm).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                testAlarm(false);
                            }
                        }
                );

                // Runs last, because setupList reads the lists built here and fills the layout
                // found through getView().
                loadData();
            }
        }
    }

    /**
     * Rebuilds both lists from the profile on every call, so entries toggled but not saved return
     * to the stored alarm set.
     */
    private void loadData() {
        allTrashes = Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex());
        List<Trash> alarmTrashes = Helper.loadUserProfileTrashAlarms();

        trashTypes = new ArrayList<>();
        otherTypes = new ArrayList<>();

        for (Trash t : allTrashes)
        {
            // Marks an entry as checked when the stored alarm list contains it. The match
            // therefore follows Trash's equals method.
            t.isSelected = alarmTrashes.contains(t);

            // Example: an entry with type "0" goes to trashTypes, and one with type "2" goes to
            // otherTypes.
            if (t.type.equals("0"))
                trashTypes.add(t);
            else
                otherTypes.add(t);
        }
        setupList();
    }

    /**
     * Opens a dialog with an hour picker and a day spinner. Nothing is sent or stored until the
     * save button is pressed later.
     */
    public void setTime(View view) {
        // Theme 0 makes the builder use the default alert dialog theme of the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), 0);
        final View inflated = getActivity().getLayoutInflater().inflate(R.layout.set_time_alert, null);

        numberPicker = inflated.findViewById(R.id.numberPicker);
        numberPicker.setMinValue(0);
        // The range is 0 to 23 with wrapping, so scrolling past 23 returns to 0.
        numberPicker.setMaxValue(23);
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setValue(selectedHour);

        final Spinner spinner = inflated.findViewById(R.id.spinner1);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(),
                R.array.set_day, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Example: dayBefore true preselects position 0.
        spinner.setSelection(dayBefore ? 0 : 1);

        // The spinner's choice takes effect only through OK, like the hour.
        // Position 0 means the day before and position 1 means the same day.
        final boolean[] pickedDayBefore = {dayBefore};
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0)
                    pickedDayBefore[0] = true;
                else if (position == 1)
                    pickedDayBefore[0] = false;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // The whole inflated view, picker and spinner included, is set as the custom title. The
        // dialog has no separate message or content view.
        builder.setCustomTitle(inflated);

        AlertDialog dialog = builder.create();

        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.Button_OK),
                new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Example: a picker value of 7 gives "7:00", without the zero padding that
                // onResume uses for "07:00".
                int hour = numberPicker.getValue();
                String time = "" + hour + ":00";

                // The hour and day take effect only through OK. They are persisted only after a
                // later successful save.
                selectedHour = hour;
                dayBefore = pickedDayBefore[0];

                // If the fragment's view is gone, getView() returns null and the resulting
                // exception is caught and printed. The two fields above are still updated.
                try
                {
                    Button dateButton = getView().findViewById(R.id.buttonTimeChooser);
                    dateButton.setText((dayBefore ? getString(R.string.day_before) : getString(R.string.not_day_before)) + " " + time);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
        dialog.show();
    }

    /**
     * Writes the alarm choice into the selected town data and persists it. It is called only from
     * the server callback after a 200 reply, and updateCalendarData runs before the alarm fields
     * are replaced.
     */
    private void saveAlarmSettings(int hours, int minutes, boolean dayBeforeSet)
    {
        // Collects the checked entries from both sections at once, because allTrashes holds the
        // same objects.
        ArrayList<Trash> selectedAlarms = getSelectedTrashes(allTrashes);

        ApplicationData.updateCalendarData(ApplicationData.getSelectedTownData(), "AlarmFragment");

        ApplicationData.getSelectedTownData().setTrashAlarms(selectedAlarms);
        ApplicationData.getSelectedTownData().setTrashAlarmHours(hours);
        ApplicationData.getSelectedTownData().setTrashAlarmMinutes(minutes);
        ApplicationData.getSelectedTownData().setTrashAlarmOnDayBefore(dayBeforeSet);

        // Until this call the new values exist only in memory.
        ApplicationData.saveData();
    }

    private void startSettings()
    {
        // Reopens the street selection step for the current town in edit mode. The town data
        // travels as a JSON string.
        Intent intent = new Intent(getActivity(), WizardStep2_StreetSelection.class);
        intent.putExtra("TOWN_DATA_PARAMETER", new Gson().toJson(ApplicationData.getSelectedTownData()));
        intent.putExtra("IS_EDIT_TOWN", true);
        startActivity(intent);
    }

    private void setupList() {
        LinearLayout layoutTrashes = getView().findViewById(R.id.linlayTrashes);
        LinearLayout layoutOthers = getView().findViewById(R.id.linlayOthers);

        // Clears both containers first, so repeated resumes do not stack duplicate rows.
        layoutTrashes.removeAllViews();
        layoutOthers.removeAllViews();

        LinearLayout llTrashTypes = getView().findViewById(R.id.linearLayoutContainerTrashTypes);
        LinearLayout llOtherTypes = getView().findViewById(R.id.linearLayoutContainerOtherTypes);

        setupLinearLayout(trashTypes, layoutTrashes, llTrashTypes);
        setupLinearLayout(otherTypes, layoutOthers, llOtherTypes);
    }

    /**
     * Hides a section and its container when its list is empty. Otherwise it adds one row per
     * entry, with separators between rows.
     */
    private void setupLinearLayout(final List<Trash> listEntries, LinearLayout linearLayout, LinearLayout llContainer)
    {
        linearLayout.setVisibility(View.VISIBLE);
        llContainer.setVisibility(View.VISIBLE);

        if (listEntries.size() == 0)
        {
            linearLayout.setVisibility(View.GONE);
            llContainer.setVisibility(View.GONE);
        }
        else
        {
            linearLayout.setVisibility(View.VISIBLE);
            llContainer.setVisibility(View.VISIBLE);

            for (int i = 0; i < listEntries.size(); i++)
            {
                View view = getView(listEntries.get(i));

                // Setup the tag
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Toggles the shared Trash object, which is what getSelectedTrashes reads
                        // later, and then syncs the checkbox to it.
                        listEntries.get((int) v.getTag()).isSelected = !listEntries.get((int) v.getTag()).isSelected;

                        CheckBox selectedCheckbox = v.findViewById(R.id.checkBox1);
                        selectedCheckbox.setChecked(listEntries.get((int) v.getTag()).isSelected);
                    }
                });

                linearLayout.addView(view);

                // If the current view is not the last entry in the list, then format the views accordingly
                // Also add a separator view
                if (i != listEntries.size() - 1)
                {
                    // Add a separator
                    ImageView im = new ImageView(getActivity());
                    // Full width, 2 pixels high, with 5 pixel margins on every side.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 2);
                    params.setMargins(5, 5, 5, 5);
                    im.setLayoutParams(params);
                    im.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
                    linearLayout.addView(im);
                }
            }
        }
    }

    /**
     * Overloads Fragment.getView() by parameter. It inflates one unattached row that shows the
     * entry's name, checked state and color.
     */
    private View getView(Trash trash) {
        LayoutInflater myInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = myInflater.inflate(R.layout.trash_list_item, null);

        // create a holder to reduce the find view calls
        ViewHolder holder = new ViewHolder();
        holder.box = view.findViewById(R.id.checkBox1);
        holder.trashName = view.findViewById(R.id.trashName);
        holder.color = view.findViewById(R.id.view1);

        // store the holder with the view.
        view.setTag(holder);

        holder.trashName.setText(trash.trash_name);
        holder.box.setChecked(trash.isSelected);

        try
        {
            // If the color string cannot be parsed, the swatch falls back to fully transparent.
            holder.color.setBackgroundColor(Color.parseColor(Helper.getParseableHexColor(trash.color)));
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            holder.color.setBackgroundColor(Color.parseColor("#00000000"));
        }

        return view;
    }

    /**
     * Save the alarms to the server
     * @param view View object
     */
    private void saveAlarms(View view)
    {
        // When offline, the user only sees an error dialog and nothing is sent. Otherwise the
        // boolean overload of saveAlarmSettings starts the request.
        if (!Helper.isOnline(getActivity())) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.error))
                    .setMessage(getResources().getString(R.string.cant_set_alarm))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
            return;
        }
        // Passing false means a test or deactivation dialog follows a successful save.
        saveAlarmSettings(false);
    }

    /**
     * Flattens the area ids of all checked entries in list order and keeps duplicates. Example:
     * checked entries with ids [a, b] and [b] give [a, b, b].
     */
    private List<String> getTrashIds()
    {
        List<String> ids = new ArrayList<>();

        for (Trash t : getSelectedTrashes(allTrashes))
            for (String area_id : t.area_ids)
                ids.add(area_id);

        return ids;
    }

    /**
     * Sends the device token and address id to the test alarm endpoint. With an empty registration
     * id it returns without any feedback.
     */
    private void testAlarm(final boolean isSilent) {
        String gcm_auth_token = Helper.getRegistrationId(getActivity());
        if (!gcm_auth_token.isEmpty()) {

            JsonObject json = new JsonObject();
            json.addProperty("token", gcm_auth_token);
            json.addProperty("address_id", ApplicationData.getSelectedTownData().getAddressId());

            // Not cancelable, so the user waits for the reply. The callback dismisses it on every
            // outcome.
            final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.loading_data),"", true);
            progressDialog.setCancelable(false);

            Ion.with(this)
                    .load("https://waste-api.example/api/test_alarm")
                    .progressDialog(progressDialog)
                    .setBodyParameter("data", json.toString())
                    .asString()
                    .withResponse()
                    .setCallback(new FutureCallback<Response<String>>() {
                        @Override
                        public void onCompleted(Exception e, Response<String> result) {
                            progressDialog.dismiss();

                            // Success needs both no exception and status 200. The result is read
                            // only when e is null, and every other outcome shows a short toast at
                            // the bottom of the screen.
                            if (e == null && result.getHeaders().code() == 200) {
                                // Nothing is to do --> the user will hear the alarm sound
                            } else {
                                if (e != null)
                                    Log.e("WizardStep5_AlarmSel", "TestAlarm: " + e.getMessage());

                                // Some error occurred, give user feedback
                                Toast errorToast = Toast.makeText(getActivity(), getString(R.string.TestAlarm_Error), Toast.LENGTH_SHORT);
                                errorToast.setGravity(Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL,0, 0);
                                errorToast.show();
                            }
                        }
                    });
        }
    }

    /**
     * Shown if an error saving the alarm settings to the server occured
     */
    private void showAlarmError()
    {
        // Both OK handlers in these dialogs are empty, so pressing OK only closes the dialog.
        new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.SaveSettings_Error_Title))
                .setMessage(getResources().getString(R.string.AlarmsOverview_ErrorSavingSettingsMessage))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();
    }


    /**
     * Subscribes the device with the current, possibly unsaved, hour and day fields and the
     * checked area ids. Local data changes only after a 200 reply. With gotoMainOverview true, the
     * callback saves and then returns without showing a dialog.
     */
    private void saveAlarmSettings(final boolean gotoMainOverview)
    {
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.loading_data),true);
        progressDialog.setCancelable(false);

        // Example: dayBefore true sends day "0", which matches spinner position 0, and false sends
        // "1".
        String day = dayBefore ? "0" : "1";
        // Example: hour 7 is sent as "7:00".
        String time = "" + selectedHour + ":00";

        JsonObject json = new JsonObject();
        json.addProperty("token", Helper.getRegistrationId(getActivity()));
        json.addProperty("day", day);
        json.addProperty("time", time);
        json.addProperty("address_id", ApplicationData.getSelectedTownData().getAddressId());
        json.addProperty("multi_town", true);

        List<String> ids = getTrashIds();
        final JsonArray idJson = new JsonArray();
        for (int i = 0; i < ids.size(); i++) idJson.add(ids.get(i));
        // An empty array is still sent when nothing is checked. A successful reply then leads to
        // showAlarmDeactivated.
        json.add("area_ids", idJson);

        Ion.with(AlarmFragment.this)
                .load("https://waste-api.example/api/subscribe_device")
                .progressDialog(progressDialog)
                .setBodyParameter("data", json.toString())
                .asString()
                .withResponse()
                .setCallback(new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        progressDialog.dismiss();

                        if (e == null && result.getHeaders().code() == 200) {
                            // Save the alarm settings into the profile
                            saveAlarmSettings(selectedHour, 0, dayBefore);

                            if (gotoMainOverview)
                                return;

                            // idJson holds one element per area id sent, so zero means no alarm is
                            // subscribed.
                            if (idJson.size() > 0)
                                // Show a dialog to ask a user if the should test the alarm
                                showAlarmSetDialog();
                            else
                                showAlarmDeactivated();
                        } else {
                            // Whoops, an error occured
                            showAlarmError();

                            // Only the exception is logged. An error status with no exception
                            // leaves no log entry.
                            if (e != null)
                                Log.e("WizardStep5_AlarmSel", "TestAlarm: " + e.getMessage());
                        }
                    }
                });
    }

    /**
     * Offers a test alarm after a successful save. Choosing No only closes the dialog.
     */
    private void showAlarmSetDialog()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(StringProvider.get(R.string.alarm_test_title))
                .setMessage(StringProvider.get(R.string.alarm_test_qst))
                .setPositiveButton(StringProvider.get(R.string.Button_TestAlarm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        testAlarm(true);
                    }
                })
                .setNegativeButton(R.string.Button_No, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();
    }

    /**
     * Tells the user that no alarm is active after a save with no checked areas.
     */
    private void showAlarmDeactivated()
    {
        new AlertDialog.Builder(getActivity())
                .setTitle(StringProvider.get(R.string.alarm_deactivated_title))
                .setMessage(StringProvider.get(R.string.alarm_deactivated_text))
                .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                    }
                })
                .show();
    }

    /**
     * Returns the checked entries in list order as a new list. An empty input gives an empty list.
     */
    private ArrayList<Trash> getSelectedTrashes(List<Trash> list) {
        ArrayList<Trash> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isSelected)
                result.add(list.get(i));
        }
        return result;
    }

    /**
     * Adds a ringtone settings item to the host's toolbar, or does nothing when the toolbar is
     * null.
     */
    private void initOptionsMenu()
    {
        Toolbar toolbar = ((MainActivity)getActivity()).getToolbar();

        if (toolbar != null) {
            MenuItem ringtoneMenuItem = toolbar.getMenu().add(null);
            ringtoneMenuItem.setIcon(R.drawable.ic_thin_1232_ringer_alarm_notification_alert);
            ringtoneMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
            // Tints the icon white through a color filter on its drawable.
            ringtoneMenuItem.getIcon().setColorFilter(ContextCompat.getColor(mContext, android.R.color.white), PorterDuff.Mode.SRC_IN);

            ringtoneMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // Open the alarm ringtone menu
                    startActivity(new Intent(mContext, RingtonePreferenceActivity.class));
                    return true;
                }
            });
        }
    }

    /**
     * Holds the row's checkbox, name and color views, found once in getView(Trash).
     */
    private class ViewHolder
    {
        CheckBox box;
        TextView trashName;
        View color;
    }
}
