/*
 * Runs the e-mail and SMS reminder registrations, the notification types overview and the rating
 * solutions overview under Robolectric against the backend, and checks what the backend kept by
 * reading its log file. Before each test town 101 is stored and a freshly generated token is
 * handed to Helper.handleNewToken, so every registration and unsubscribe link in a test belongs to
 * a token no other test uses. An SMS registration runs in order: fill and send the phone form,
 * take the PhoneVerification intent it starts, read the PIN the backend logged for that phone,
 * type it in, then feed the verification's result back to the form. Fragments are hosted in a bare
 * FragmentActivity, and text lookups and clicks go through TestTowns helpers.
 */
package com.velrozo.muell.push;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.ContactActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.TestTowns;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.rating.RatingSolutionsOverview;
import com.velrozo.muell.settings.NotificationTypesOverview;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static com.velrozo.muell.TestTowns.texts;
import static com.velrozo.muell.TestTowns.click;
import static com.velrozo.muell.TestTowns.text;

/**
 * The reminder channels besides push against the backend stand-in: notification types, e-mail
 * and SMS registration with the PIN the stand-in "sent", rating solutions.
 */
@RunWith(RobolectricTestRunner.class)
public class ReminderChannelsTest {

    /**
     * Field order matches digit order: enterPin writes the i-th PIN character into the i-th field.
     */
    private static final int[] PIN_FIELDS = {R.id.pinDigit1, R.id.pinDigit2, R.id.pinDigit3, R.id.pinDigit4};

    private String token;

    @Before
    public void setUp() throws Exception {
        TestTowns.storeTown("101", "1001", "100101"); // Lindenau has SMS
        // A random UUID keeps the token unique, so the unsubscribe page counts only this test's
        // registrations.
        token = "issue13-" + UUID.randomUUID();
        // Stores the token the app sends with registrations; the unsubscribe links and the kept
        // device_token are compared with it.
        Helper.handleNewToken(RuntimeEnvironment.getApplication(), token);
    }

    @Test
    public void notificationTypesOpenTheRegistrationsAndTheUnsubscribePages() {
        FragmentActivity host = show(new NotificationTypesOverview());
        View content = host.findViewById(R.id.contentLayout);

        // Each click must start exactly one activity; getNextStartedActivity removes that intent
        // from the queue, so the next assertion sees the following one.
        click(text(content, "Erinnerung per E-Mail einrichten"));
        assertEquals(EmailRegistrationActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        click(text(content, "E-Mail-Erinnerung abbestellen"));
        // Unsubscribing opens a web page as intent data, with the device token appended as a query
        // parameter.
        assertEquals("https://reminder.example/web-reminder/unsubscribe-email?device_token=" + token, shadowOf(host).getNextStartedActivity().getDataString());
        click(text(content, "Erinnerung per SMS einrichten"));
        assertEquals(SMSRegistrationActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        click(text(content, "SMS-Erinnerung abbestellen"));
        assertEquals("https://reminder.example/web-reminder/unsubscribe?device_token=" + token, shadowOf(host).getNextStartedActivity().getDataString());
    }

    @Test
    public void smsIsOfferedOnlyWhereTheTownHasIt() throws Exception {
        // With this town stored last, the lists must offer only the e-mail entries and no SMS
        // entries.
        TestTowns.storeTown("102", "2001", "2001"); // Kleinbach: no SMS

        List<String> types = texts(show(new NotificationTypesOverview()).findViewById(R.id.contentLayout));
        // texts gathers the visible strings in view order, so the list fixes both content and
        // order.
        assertEquals(Arrays.asList("E-Mail", "Erinnerung per E-Mail einrichten", "E-Mail-Erinnerung abbestellen"), types);
        List<String> rating = texts(show(new RatingSolutionsOverview()).findViewById(R.id.ll));
        assertTrue(rating.contains("Erinnerung per E-Mail"));
        assertFalse(rating.contains("Erinnerung per SMS"));
    }

    @Test
    public void emailRegistration() throws Exception {
        EmailRegistrationActivity activity = Robolectric.buildActivity(EmailRegistrationActivity.class).setup().get();
        EditText time = activity.findViewById(R.id.spn_alarm_time);
        // The time field starts at the day before, at 19:00.
        assertEquals("Am Vortag um 19:00", time.getText().toString());
        // Day 1 is the collection day; hour 6 is shown as 6:00 without a leading zero.
        pickTime(time, 1, 6);
        assertEquals("Am Abholtag um 6:00", time.getText().toString());
        // another day picked, but the dialog closed without OK
        time.performClick();
        TestTowns.await(() -> true);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) picker.findViewById(R.id.spinner1)).setSelection(0, false);
        TestTowns.await(() -> true);
        // Cancelling throws away the day just chosen: the field keeps 6:00 on the collection day,
        // and the kept registration below confirms it.
        picker.cancel();

        // A random address lets kept find this test's registration among all logged ones.
        String email = "issue13-" + UUID.randomUUID() + "@example.at";
        EditText address = activity.findViewById(R.id.emailAddress);
        address.setText(email);
        activity.findViewById(R.id.textAgreement).performClick(); // the text ticks the box
        activity.findViewById(R.id.sendRegistration).performClick();

        // The request is asynchronous, so the test polls the latest toast until the success text
        // appears.
        TestTowns.await(() -> "Die E-Mail-Erinnerung ist eingerichtet.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After success the form is reset: address emptied and consent unticked.
        assertEquals("", address.getText().toString());
        assertFalse(((CheckBox) activity.findViewById(R.id.checkboxAgreement)).isChecked());
        JsonObject kept = kept("mail", "email", email);
        assertEquals("1", kept.get("day").getAsString());
        assertEquals("6:00", kept.get("time").getAsString());
        assertEquals("100101", kept.get("address").getAsString());
        // The area ids arrive as a JSON array of strings.
        assertEquals("[\"11\",\"21\",\"31\",\"41\",\"51\"]", kept.get("area_ids").toString());
        assertEquals(token, kept.get("device_token").getAsString());
    }

    @Test
    public void fromTheAllTownsOverviewTheRefusedRegistrationIsReported() {
        // With the all-towns overview selected there is no single town, and the backend refuses
        // the registration, which the failure toast reports.
        ApplicationData.setSelectedTownIndex(ApplicationData.TOWN_OVERVIEW);
        EmailRegistrationActivity activity = Robolectric.buildActivity(EmailRegistrationActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.emailAddress)).setText("overview@example.at");
        activity.findViewById(R.id.textAgreement).performClick();
        activity.findViewById(R.id.sendRegistration).performClick();

        TestTowns.await(() -> "Die E-Mail-Erinnerung konnte nicht eingerichtet werden.".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void registrationsNeedAValidEmailAndConsent() {
        EmailRegistrationActivity email = Robolectric.buildActivity(EmailRegistrationActivity.class).setup().get();
        ((EditText) email.findViewById(R.id.emailAddress)).setText("max.example.at");
        ((CheckBox) email.findViewById(R.id.checkboxAgreement)).setChecked(true);
        email.findViewById(R.id.sendRegistration).performClick();
        // An invalid address is stopped by a toast before any dialog opens; getLatestDialog stays
        // null because no dialog was shown in this test.
        assertEquals("Bitte gib eine gültige E-Mail-Adresse ein.", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        ((EditText) email.findViewById(R.id.emailAddress)).setText("max@example.at");
        ((CheckBox) email.findViewById(R.id.checkboxAgreement)).setChecked(false);
        // A valid address without consent brings up the consent dialog instead of sending.
        email.findViewById(R.id.sendRegistration).performClick();
        assertConsentRefused();

        SMSRegistrationActivity sms = Robolectric.buildActivity(SMSRegistrationActivity.class).setup().get();
        ((EditText) sms.findViewById(R.id.phoneNumber)).setText(phone());
        // The SMS form behaves the same when its consent box is left unticked.
        sms.findViewById(R.id.sendRegistration).performClick();
        assertConsentRefused();
    }

    @Test
    public void smsRegistrationWithThePinSent() throws Exception {
        String phone = phone();
        SMSRegistrationActivity sms = Robolectric.buildActivity(SMSRegistrationActivity.class).setup().get();
        Intent verify = checkPhone(sms, phone);
        // The verification gets the form's defaults: the day before, at hour 19.
        assertTrue(verify.getBooleanExtra(PhoneVerificationConstants.INSTANCE.getEXTRA_DAY_BEFORE(), false));
        assertEquals(19, verify.getIntExtra(PhoneVerificationConstants.INSTANCE.getEXTRA_SELECTED_HOUR(), -1));

        PhoneVerification verification = Robolectric.buildActivity(PhoneVerification.class, verify).setup().get();
        // The PIN comes from the backend log line for this phone number.
        enterPin(verification, sentPin(phone));
        TestTowns.await(verification::isFinishing);
        assertEquals("Die SMS-Erinnerung ist eingerichtet.", ShadowToast.getTextOfLatestToast());
        // PhoneVerificationConstants' RESULT_OK tells the form that the registration was kept.
        assertEquals(PhoneVerificationConstants.INSTANCE.getRESULT_OK(), shadowOf(verification).getResultCode());
        assertEquals("100101", kept("sms", "phone", phone).get("address").getAsString());

        // Feeding that result back to the SMS form is what clears its number and consent box.
        shadowOf(sms).receiveResult(verify, shadowOf(verification).getResultCode(), null);
        assertEquals("", ((EditText) sms.findViewById(R.id.phoneNumber)).getText().toString());
        assertFalse(((CheckBox) sms.findViewById(R.id.checkboxAgreement)).isChecked());
    }

    @Test
    public void smsUnsubscribePageRemovesTheDevicesSmsRegistrations() throws Exception {
        // Two numbers are registered under the same token, so the page must report two removals.
        for (int i = 0; i < 2; i++) {
            String phone = phone();
            Intent verify = checkPhone(Robolectric.buildActivity(SMSRegistrationActivity.class).setup().get(), phone);
            PhoneVerification verification = Robolectric.buildActivity(PhoneVerification.class, verify).setup().get();
            enterPin(verification, sentPin(phone));
            TestTowns.await(verification::isFinishing);
        }

        // The page is fetched directly and only its text is checked.
        URL page = new URL("https://reminder.example/web-reminder/unsubscribe?device_token=" + token);
        try (InputStream in = page.openStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Abgemeldet: 2 Erinnerung(en)."));
        }
    }

    @Test
    public void anIncompleteOrWrongPinLeavesTheVerificationOpen() throws Exception {
        String phone = phone();
        Intent verify = checkPhone(Robolectric.buildActivity(SMSRegistrationActivity.class).setup().get(), phone);
        PhoneVerification verification = Robolectric.buildActivity(PhoneVerification.class, verify).setup().get();

        // Remembered so that the identity check below shows that no new dialog opened, i.e. no
        // request was sent.
        Dialog checking = ShadowDialog.getLatestDialog();
        ((EditText) verification.findViewById(R.id.pinDigit1)).setText("1");
        verification.findViewById(R.id.confirmPin).performClick();
        assertEquals("Bitte gib die vollständige PIN ein.", ShadowToast.getTextOfLatestToast());
        assertEquals(checking, ShadowDialog.getLatestDialog()); // nothing sent

        String pin = sentPin(phone);
        // Picks a PIN sure to differ from the sent one: 1111 when the sent PIN is 0000, otherwise
        // 0000.
        enterPin(verification, pin.equals("0000") ? "1111" : "0000");
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog closing means the backend has answered.
        TestTowns.await(() -> !loading.isShowing());
        assertFalse(verification.isFinishing());
        // The result is still 0, Activity.RESULT_CANCELED, the default when no result was set.
        assertEquals(0, shadowOf(verification).getResultCode());
    }

    @Test
    public void ratingSolutionsOfferFaqOtherChannelsAndTheContactForm() {
        FragmentActivity host = show(new RatingSolutionsOverview());
        View cards = host.findViewById(R.id.ll);
        // The header card is hidden when the overview is shown on its own like this.
        assertEquals(View.GONE, host.findViewById(R.id.headerCard).getVisibility());

        click(text(cards, "In unseren Antworten zu häufigen Fragen findest Du Hilfe für Dein Gerät."));
        assertEquals("https://wasteapp.example/faq/hersteller/", shadowOf(host).getNextStartedActivity().getDataString());
        click(text(cards, "Erinnerung per E-Mail"));
        assertEquals(EmailRegistrationActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        click(text(cards, "Erinnerung per SMS"));
        assertEquals(SMSRegistrationActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        click(text(cards, "Anfrage schreiben"));
        assertEquals(ContactActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    private static FragmentActivity show(Fragment fragment) {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so its views can be looked up as soon as
        // this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** Opens the time field's picker, chooses the day (0 day before, 1 collection day) and hour, and confirms. */
    private static void pickTime(View field, int day, int hour) {
        field.performClick();
        TestTowns.await(() -> true); // laid out, as a user sees it
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) picker.findViewById(R.id.spinner1)).setSelection(day, false); // the one-argument form is shadowed: it calls the listener without a view
        TestTowns.await(() -> true);
        ((NumberPicker) picker.findViewById(R.id.numberPicker)).setValue(hour);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog is dismissed asynchronously, so the helper waits until it is gone.
        TestTowns.await(() -> !picker.isShowing());
    }

    /** Fills the SMS form with consent and sends it; returns the verification it starts. */
    private static Intent checkPhone(SMSRegistrationActivity sms, String phone) {
        ((EditText) sms.findViewById(R.id.phoneNumber)).setText(phone);
        ((CheckBox) sms.findViewById(R.id.checkboxAgreement)).setChecked(true);
        sms.findViewById(R.id.sendRegistration).performClick();
        // A one-element array lets the lambda store the intent; polling is needed because the
        // activity starts only after the backend has answered.
        Intent[] next = new Intent[1];
        TestTowns.await(() -> (next[0] = shadowOf(sms).getNextStartedActivity()) != null);
        assertEquals(PhoneVerification.class.getName(), next[0].getComponent().getClassName());
        assertEquals(phone, next[0].getStringExtra(PhoneVerificationConstants.INSTANCE.getEXTRA_PHONE_NUMBER()));
        return next[0];
    }

    private static void enterPin(PhoneVerification verification, String pin) {
        // Assumes a four-character PIN; a shorter string throws StringIndexOutOfBoundsException.
        for (int i = 0; i < 4; i++) {
            ((EditText) verification.findViewById(PIN_FIELDS[i])).setText(pin.substring(i, i + 1));
        }
        verification.findViewById(R.id.confirmPin).performClick();
    }

    private static void assertConsentRefused() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Einwilligung", shadowOf(dialog).getTitle().toString());
        assertEquals("Bitte bestätige die Einwilligung zur Verarbeitung Deiner Daten, um die Erinnerung einzurichten.", shadowOf(dialog).getMessage().toString());
        // Dismissed so the next check finds its own dialog and not this one.
        dialog.dismiss();
    }

    private static String phone() {
        // The suffix runs from 1000000 to 9999999, e.g. nextInt 234567 gives "+43 660 1234567", so
        // each call very likely yields a new number.
        return "+43 660 " + (1000000 + new Random().nextInt(9000000));
    }

    private static List<String> log() throws Exception {
        // The path is relative to the working directory, and the log is read anew on each call, so
        // entries written since the last call are seen.
        return Files.readAllLines(Path.of("stubs/.state/backend.log"));
    }

    /** The PIN that the backend stand-in "sent" by SMS to the phone. */
    private static String sentPin(String phone) throws Exception {
        // For "+43 660 1234567" the prefix is "SMS to +43 660 1234567: PIN "; the rest of the
        // first matching line is returned as the PIN.
        String prefix = "SMS to " + phone + ": PIN ";
        for (String line : log()) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        throw new AssertionError("no PIN sent to " + phone);
    }

    /** The registration of that kind that the backend stand-in kept with the field's value. */
    private static JsonObject kept(String kind, String field, String value) throws Exception {
        for (String line : log()) {
            // Registration lines begin with two spaces, "kept", the kind and "#"; the JSON object
            // starts at the first opening brace.
            if (line.startsWith("  kept " + kind + " #")) {
                JsonObject entry = JsonParser.parseString(line.substring(line.indexOf('{'))).getAsJsonObject();
                // The first entry whose field equals the value wins; entries without the field are
                // skipped.
                if (entry.has(field) && value.equals(entry.get(field).getAsString())) {
                    return entry;
                }
            }
        }
        throw new AssertionError("no " + kind + " kept with " + field + " " + value);
    }
}
