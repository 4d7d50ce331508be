/*
 * Tests the feedback form on a town that asks for consent: choosing a reason, filling in the
 * fields, validation, sending and the no-internet case. openForm starts the main screen, opens the
 * form and stores the activity in a field that the other helpers read, so it must run first.
 * chooseReason works the reason picker, fillIn types every field, and send clicks the send button
 * and returns the latest toast, which is how success and each validation error show. A successful
 * send is checked by waiting until DrawerScreens.kept finds one logged posting holding every
 * expected field.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    /**
     * Set by openForm; null until then.
     */
    private MainActivity activity;

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    /** Opens the form on Lindenau (a town that asks for consent) and waits for its reasons. */
    private void openForm() throws Exception {
        activity = DrawerScreens.start();
        DrawerScreens.open(activity, R.string.feedback);
        // The reasons load after the form opens; the chooser gets its click listener only once
        // they have arrived.
        TestTowns.await(() -> activity.findViewById(R.id.buttonReasonChooser).hasOnClickListeners());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Picks the reason in the reason picker and confirms it. */
    private MaterialDialog chooseReason(int position) {
        activity.findViewById(R.id.buttonReasonChooser).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Waits until the list has laid out a view for every item, since getChildAt would
        // otherwise return null for rows not yet shown.
        TestTowns.await(() -> dialog.getRecyclerView().getChildCount() == dialog.getItems().size());
        dialog.getRecyclerView().getChildAt(position).performClick();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        return dialog;
    }

    /** Sends the form and answers with the toast it shows. */
    private String send() {
        activity.findViewById(R.id.sendFeedbackButton).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    private void fillIn(String comment) {
        type(R.id.feedbackName, "Erika Muster");
        type(R.id.feedbackAddress, "Ahornweg 1");
        type(R.id.feedbackPhone, "0664 1234567");
        type(R.id.feedbackEmail, "erika@example.org");
        type(R.id.feedbackComment, comment);
    }

    @Test
    public void sendsTheFeedbackWithTheChosenActiveReason() throws Exception {
        openForm();
        // nanoTime makes the comment unique, so the log check cannot match a posting left by an
        // earlier run.
        String comment = "Tonne nicht geleert " + System.nanoTime();

        // The picker lists only active reasons, and picking position 1 (the second) is sent as
        // reason_id "2".
        MaterialDialog picker = chooseReason(1);
        assertEquals("only the active reasons", Arrays.asList("Tonne nicht geleert", "Tonne beschädigt", "Neue Tonne bestellen"), picker.getItems());
        assertEquals("Tonne beschädigt", text(R.id.buttonReasonChooser));
        fillIn(comment);
        activity.findViewById(R.id.checkboxAgreement).performClick();

        assertEquals(activity.getString(R.string.FeedbackView_Sent_Message), send());
        // Sending happens asynchronously, so the test waits until one logged line holds the
        // reason, comment and every contact field.
        TestTowns.await(() -> DrawerScreens.kept("feedback", "\"reason_id\":\"2\"", "\"text\":\"" + comment + "\"",
                "\"name\":\"Erika Muster\"", "\"phone\":\"0664 1234567\"", "\"email\":\"erika@example.org\"", "\"address\":\"Ahornweg 1\""));
        // After a successful send the comment is cleared and the chooser shows its placeholder
        // text again, while the contact fields stay.
        assertEquals("", text(R.id.feedbackComment));
        assertEquals(activity.getString(R.string.GCCustomSectionController_CellTitles_Subject), text(R.id.buttonReasonChooser));

        // the form opened again is prefilled from this sending
        DrawerScreens.open(activity, R.string.feedback);
        TestTowns.await(() -> activity.findViewById(R.id.buttonReasonChooser).hasOnClickListeners());
        assertEquals("Erika Muster", text(R.id.feedbackName));
        assertEquals("Ahornweg 1", text(R.id.feedbackAddress));
        assertEquals("0664 1234567", text(R.id.feedbackPhone));
        assertEquals("erika@example.org", text(R.id.feedbackEmail));
        assertEquals("", text(R.id.feedbackComment));
    }

    @Test
    public void sendingChecksMandatoryFieldsConsentPhoneAndEmail() throws Exception {
        openForm();
        String mandatory = activity.getString(R.string.FeedbackView_MandatoryFieldError_Message);
        fillIn("Tonne beschädigt");
        activity.findViewById(R.id.checkboxAgreement).performClick();

        // Each missing mandatory part gives the same message, in turn: no reason, an empty
        // comment, and then no consent after a second click unticks the box.
        assertEquals("no reason", mandatory, send());
        chooseReason(0);
        type(R.id.feedbackComment, "");
        assertEquals("no comment", mandatory, send());
        type(R.id.feedbackComment, "Tonne beschädigt");
        activity.findViewById(R.id.checkboxAgreement).performClick();
        assertEquals("no consent", mandatory, send());
        activity.findViewById(R.id.checkboxAgreement).performClick();

        // A phone number that is too short is rejected, one with a country prefix passes, and an
        // email without a dot in its domain part is rejected next.
        type(R.id.feedbackPhone, "0664 12");
        assertEquals(activity.getString(R.string.FeedbackView_Sent_CheckPhoneNumber_Msg), send());
        type(R.id.feedbackPhone, "+43 664 1234567");
        type(R.id.feedbackEmail, "erika@example");
        assertEquals(activity.getString(R.string.ContainerEditClient_EmailIncorrect_Message), send());
        // Failed validation leaves what was typed in place.
        assertEquals("nothing cleared", "Tonne beschädigt", text(R.id.feedbackComment));
    }

    @Test
    public void offlineTheNoInternetDialogShows() throws Exception {
        // Null network info makes the device look offline before the form opens.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        openForm();

        // Comparing the exact class skips dialogs of AlertDialog subclasses and keeps only the
        // plain AlertDialog the offline check shows.
        Dialog offline = ShadowDialog.getShownDialogs().stream().filter(d -> d.getClass() == AlertDialog.class).findFirst().get();
        assertEquals(activity.getString(R.string.no_internet_title), shadowOf((AlertDialog) offline).getTitle());
        assertTrue(offline.isShowing());
    }
}
