/*
 * Robolectric tests of the about screen reached through the drawer, and of the contact form it
 * opens. Each test starts MainActivity through DrawerScreens, clicks views and reads the next
 * started intent from the activity's shadow. The @After hook hands cleanup to MainScreenTest. The
 * contact comment carries System.nanoTime, so it differs from run to run.
 */
package com.velrozo.muell;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private MainActivity activity;

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    /**
     * Performs the click, then returns the intent of the next activity started, or null if the
     * click started none.
     */
    private Intent click(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Collects the text of every TextView under the view, depth first, each followed by a newline;
     * other leaf views add nothing. Example: a layout holding TextViews "A" and "B" gives
     * "A\nB\n".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        // The instanceof test in the loop condition ends the loop at once for views that are not
        // groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void aboutShowsTheVersionAndOpensContactAboutRateAndPrivacy() throws Exception {
        activity = DrawerScreens.start();
        DrawerScreens.open(activity, R.string.about);

        assertEquals("Version 2.4.2", ((TextView) activity.findViewById(R.id.textView2)).getText().toString());
        assertFalse("no social network row in this build", activity.findViewById(R.id.facebook).isShown());
        assertEquals(ContactActivity.class.getName(), click(R.id.feedback).getComponent().getClassName());
        assertEquals("market://details?id=com.velrozo.abfallv", click(R.id.rate).getDataString());
        assertTrue(click(R.id.about_data_processing).getDataString().startsWith("https://www.iubenda.com/privacy-policy/"));

        // The more-about intent is launched as its own activity, so its title and content text can
        // be checked.
        Intent about = click(R.id.more_about);
        AboutActivity page = MainScreenTest.launch(AboutActivity.class, about).get();
        assertEquals(activity.getString(R.string.about), page.getTitle().toString());
        assertTrue(texts(page.findViewById(android.R.id.content)).contains("Abfuhrtermine"));
    }

    @Test
    public void contactFormChecksTheEmailThenSendsAndClears() throws Exception {
        activity = DrawerScreens.start();
        DrawerScreens.open(activity, R.string.about);
        ContactActivity contact = MainScreenTest.launch(ContactActivity.class, click(R.id.feedback)).get();
        String comment = "Schöne App " + System.nanoTime();
        ((TextView) contact.findViewById(R.id.feedback_phone)).setText("0664 1234567");
        ((TextView) contact.findViewById(R.id.feedback_comment)).setText(comment);

        ((TextView) contact.findViewById(R.id.feedback_mail)).setText("erika@");
        // An address with no domain must bring up the email-format dialog instead of sending.
        contact.findViewById(R.id.fab_done).performClick();
        assertEquals(contact.getString(R.string.ContainerEditClient_EmailIncorrect_Title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        ((TextView) contact.findViewById(R.id.feedback_mail)).setText("erika@example.org");
        contact.findViewById(R.id.fab_done).performClick();
        String success = contact.getString(R.string.Contact_Sending_Success_Title);
        // The success dialog is polled for until it appears.
        TestTowns.await(() -> success.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        // The stored request must hold the comment, the town id, the email, the phone, the build
        // and an address line.
        assertTrue(DrawerScreens.kept("userfeedback", "\"feedback\":\"" + comment + "\"", "\"town_id\":\"101\"", "\"email\":\"erika@example.org\"",
                "\"phone\":\"0664 1234567\"", "\"build\":\"2.4.2\"", "Ahornweg 1"));

        // Confirming the success dialog and draining the main looper must empty the email and
        // comment fields.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((TextView) contact.findViewById(R.id.feedback_mail)).getText().toString());
        assertEquals("", ((TextView) contact.findViewById(R.id.feedback_comment)).getText().toString());
    }
}
