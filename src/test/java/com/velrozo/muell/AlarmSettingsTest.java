/*
 * Each test starts from an empty town list plus one stored town and a push token unique to the
 * test instance. It opens the reminder screen through the drawer and drives it by clicks. Saved
 * values are checked on what ApplicationData reloads from storage, so a value counts only if it
 * was written. Server effects are read from the stub backend's log file, and dialogs and toasts
 * are waited for through TestTowns.await.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.StringProvider;
import com.velrozo.muell.settings.RingtonePreferenceActivity;
import com.velrozo.muell.wizard.WizardStep2_StreetSelection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The reminder settings (AlarmFragment) of the selected town as the drawer opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest {

    /**
     * nanoTime keeps the token distinct per run, so the backend log line matched in the first test
     * belongs to this test.
     */
    private final String token = "reminder-test-" + System.nanoTime();

    @Before
    public void townWithPushToken() throws Exception {
        // Clears the town list and selects index 0 before storeTown runs.
        ApplicationData.setTowns(new ArrayList<>());
        ApplicationData.setSelectedTownIndex(0);
        TestTowns.storeTown("101", "1001", "100101");
        Helper.handleNewToken(RuntimeEnvironment.getApplication(), token);
    }

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void savingStoresTheReminderAfterTheServerSaidYes() throws Exception {
        MainActivity activity = CalendarTest.openFromDrawer(R.string.reminder).get();
        // Altpapier starts ticked, so this one click unticks it.
        View paper = row(activity, "Altpapier");
        paper.performClick();
        assertFalse(((CheckBox) paper.findViewById(R.id.checkBox1)).isChecked());

        activity.findViewById(R.id.buttonTimeChooser).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(7);
        ((Spinner) picker.findViewById(R.id.spinner1)).setSelection(1);
        // Idles the main looper so the spinner's selection callback runs before OK is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        CalendarTest.click(picker, DialogInterface.BUTTON_POSITIVE);
        // Number 7 with spinner position 1 reads "Am Abholtag um 7:00", so position 1 is the
        // collection day itself.
        assertEquals("Am Abholtag um 7:00", ((Button) activity.findViewById(R.id.buttonTimeChooser)).getText().toString());

        activity.findViewById(R.id.button).performClick();
        // Right after the click, the in-memory list still holds all five types.
        assertEquals(5, ApplicationData.getSelectedTownData().getTrashAlarms().size());
        AlertDialog saved = awaitDialog(StringProvider.get(R.string.alarm_test_qst));
        // Reloads from storage, so the checks below see what was persisted rather than the
        // in-memory copy.
        ApplicationData.loadData();
        TownData town = ApplicationData.getSelectedTownData();
        // The four remaining types of the five, without Altpapier.
        assertEquals(List.of("Restmüll", "Bioabfall", "Gelber Sack", "Schadstoffmobil"), names(town.getTrashAlarms()));
        assertEquals(7, town.getTrashAlarmHours());
        assertFalse(town.getTrashAlarmOnDayBefore());

        // the answer offers a test alarm, which the server sends to this device
        CalendarTest.click(saved, DialogInterface.BUTTON_POSITIVE);
        // The backend line names this token, the test alarm, the town name and the id 100101 given
        // to storeTown.
        TestTowns.await(() -> backendLog().contains("PUSH to " + token + ": test_alarm for Lindenau, 100101"));
    }

    @Test
    public void aDayPickedInTheDialogCountsOnlyThroughOk() throws Exception {
        // Selects the opposite of the stored setting and then cancels. If dayBefore is true,
        // position 1 (the collection day) is chosen. After the save, the stored value must be
        // unchanged.
        boolean dayBefore = ApplicationData.getSelectedTownData().getTrashAlarmOnDayBefore();
        MainActivity activity = CalendarTest.openFromDrawer(R.string.reminder).get();
        activity.findViewById(R.id.buttonTimeChooser).performClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) picker.findViewById(R.id.spinner1)).setSelection(dayBefore ? 1 : 0);
        shadowOf(Looper.getMainLooper()).idle();
        picker.cancel();

        activity.findViewById(R.id.button).performClick();
        awaitDialog(StringProvider.get(R.string.alarm_test_qst));
        ApplicationData.loadData();
        assertEquals(dayBefore, ApplicationData.getSelectedTownData().getTrashAlarmOnDayBefore());
    }

    @Test
    public void savingWithoutTheServersYesStoresNothing() throws Exception {
        MainActivity activity = CalendarTest.openFromDrawer(R.string.reminder).get();
        row(activity, "Restmüll").performClick();
        ConnectivityManager connectivity = activity.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();

        // With no active network, saving must fail with the cannot-set-alarm dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.findViewById(R.id.button).performClick();
        awaitDialog(activity.getString(R.string.cant_set_alarm));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The network is back but the registration id is gone. Saving now fails with the error
        // message, and the five stored types stay.
        Helper.getGCMPreferences(activity).edit().remove("registration_id").commit();
        activity.findViewById(R.id.button).performClick();
        awaitDialog(activity.getString(R.string.AlarmsOverview_ErrorSavingSettingsMessage));
        assertEquals(5, ApplicationData.getSelectedTownData().getTrashAlarms().size());

        // no type ticked: the server switches the reminders off
        Helper.handleNewToken(activity, token);
        // Restmüll was unticked above, so unticking these four leaves no type ticked.
        for (String name : List.of("Altpapier", "Bioabfall", "Gelber Sack", "Schadstoffmobil")) {
            row(activity, name).performClick();
        }
        activity.findViewById(R.id.button).performClick();
        awaitDialog(StringProvider.get(R.string.alarm_deactivated_text));
        assertTrue(ApplicationData.getSelectedTownData().getTrashAlarms().isEmpty());
    }

    @Test
    public void testAlarmFailureIsToasted() {
        MainActivity activity = CalendarTest.openFromDrawer(R.string.reminder).get();
        activity.findViewById(R.id.buttonTestAlarm).performClick();
        // this device has no reminder at the server yet
        TestTowns.await(() -> activity.getString(R.string.TestAlarm_Error).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void toolbarItemOpensTheRingtoneSettings() {
        MainActivity activity = CalendarTest.openFromDrawer(R.string.reminder).get();
        CalendarTest.clickToolbarItem(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(RingtonePreferenceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void skippedStreetSelectionShowsTheInfoPage() {
        // Marks the town as having skipped street selection and saves it, so the reminder screen
        // shows its info page.
        ApplicationData.getSelectedTownData().setSkippedStreetSelection(true);
        ApplicationData.saveData();
        MainActivity activity = CalendarTest.openFromDrawer(R.string.reminder).get();

        activity.findViewById(R.id.startSettingsButton).performClick();
        Intent streets = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardStep2_StreetSelection.class.getName(), streets.getComponent().getClassName());
        // The street wizard must open in edit mode.
        assertTrue(streets.getBooleanExtra("IS_EDIT_TOWN", false));
    }

    /**
     * The reminder row of that waste type.
     */
    private static View row(MainActivity activity, String name) {
        // Searches the waste list first, then the others list, and matches the trashName label
        // exactly. A missing row fails the test.
        for (int list : new int[]{R.id.linlayTrashes, R.id.linlayOthers}) {
            ViewGroup rows = activity.findViewById(list);
            for (int i = 0; i < rows.getChildCount(); i++) {
                TextView label = rows.getChildAt(i).findViewById(R.id.trashName);
                if (label != null && label.getText().toString().equals(name)) {
                    return rows.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Polls until the latest alert dialog is showing with exactly this message, then returns it. A
     * dialog without a message never matches.
     */
    private static AlertDialog awaitDialog(String message) {
        TestTowns.await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
                    && message.equals(shadowOf(dialog).getMessage().toString());
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Keeps the list's order, so the first test's comparison also checks order.
     */
    private static List<String> names(List<Trash> trashes) {
        List<String> names = new ArrayList<>();
        for (Trash trash : trashes) {
            names.add(trash.trash_name);
        }
        return names;
    }

    /**
     * Reads the stub backend's log relative to the working directory; any read error fails the
     * test.
     */
    private static String backendLog() {
        try {
            return Files.readString(Path.of("stubs/.state/backend.log"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
