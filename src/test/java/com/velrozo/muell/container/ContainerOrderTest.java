/*
 * Drives the container order form as a user would, finding rows by their visible titles and
 * tapping them. Each screen a tap opens is followed by `next`, which takes the intent the current
 * activity recorded and launches that screen under Robolectric. The tests then check the detail
 * line under each row, the alert message and the backend's log of kept orders. Every helper works
 * through the single `main` field, and `next` must run right after the action that starts a
 * screen, because it takes the recorded intent.
 */
package com.velrozo.muell.container;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.MainScreenTest;
import com.velrozo.muell.R;
import com.velrozo.muell.TestTowns;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import static com.velrozo.muell.TestTowns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The container order form of town 101, opened from the main screen's drawer, filled as a user
 * fills it; orders go to the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ContainerOrderTest {

    /**
     * The main screen opened in openForm; every lookup by title searches its container layout, so
     * the form must stay in the content frame for rows to be found.
     */
    private MainActivity main;

    @Before
    public void openForm() throws Exception {
        // The town is stored and selected before the launch, so the main screen starts with it as
        // its selected town.
        TestTowns.storeTown("101", "1001", "100101");
        main = MainScreenTest.launch().get();
        MainScreenTest.clickDrawer(main, main.getString(R.string.container_order));
        // Waits, while running the main looper, until the form's first row exists, so later
        // lookups by title don't return null.
        await(() -> find("Container hinzufügen") != null);
    }

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void leftForAnotherScreenTheFormNoLongerListens() {
        // Taken before switching screens, since afterwards the content frame holds another
        // fragment.
        Object form = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        MainScreenTest.clickDrawer(main, main.getString(R.string.overview));
        // Runs pending main-looper work so the fragment switch, and with it the form's teardown,
        // completes before the EventBus check.
        idle();
        assertFalse(EventBus.getDefault().isRegistered(form));
    }

    @Test
    public void clientFillsBothAddressesAndDeliveryAddressCanDiffer() {
        // The detail line reads "street, zip city". The delivery row shows the same address until
        // it is changed.
        fillClient("Erika Muster", "erika@example.org");
        assertEquals("Ahornweg 1, 04109 Lindenau", details("Auftraggeber"));
        assertEquals("Ahornweg 1, 04109 Lindenau", details("Lieferadresse"));

        click("Lieferadresse");
        // The delivery screen opens with "use client address" checked and its address fields
        // hidden.
        ContainerClientActivity delivery = next(main, ContainerClientActivity.class);
        CheckBox useClient = delivery.findViewById(R.id.useClientAddressCheckBox);
        assertTrue(useClient.isChecked());
        assertEquals(View.GONE, delivery.findViewById(R.id.addressBlock).getVisibility());
        // Unchecking shows the fields. Only the street is retyped, so zip and city stay as the
        // client's, giving "Birkenstraße 5, 04109 Lindenau".
        useClient.performClick();
        assertEquals(View.VISIBLE, delivery.findViewById(R.id.addressBlock).getVisibility());
        type(delivery, R.id.street, "Birkenstraße 5");
        delivery.findViewById(R.id.saveButton).performClick();

        assertTrue(delivery.isFinishing());
        assertEquals("Ahornweg 1, 04109 Lindenau", details("Auftraggeber"));
        assertEquals("Birkenstraße 5, 04109 Lindenau", details("Lieferadresse"));
    }

    @Test
    public void clientFormNeedsEveryFieldAndAValidMailAndClosesWhenEmpty() {
        click("Auftraggeber");
        ContainerClientActivity form = next(main, ContainerClientActivity.class);
        // Saving a fully empty form closes it without storing a client, so the client row's detail
        // line stays hidden.
        form.findViewById(R.id.saveButton).performClick();
        assertTrue(form.isFinishing());
        assertNull(details("Auftraggeber"));

        click("Auftraggeber");
        form = next(main, ContainerClientActivity.class);
        type(form, R.id.name, "Erika Muster");
        // With only the name filled, the save is refused with the required-fields alert instead.
        form.findViewById(R.id.saveButton).performClick();
        assertEquals(form.getString(R.string.ContainerEditClient_RequiredFieldsMissing_Message), alertMessage());

        type(form, R.id.street, "Ahornweg 1");
        type(form, R.id.zip, "04109");
        type(form, R.id.city, "Lindenau");
        type(form, R.id.phone, "0341 123456");
        // Every field is filled but the mail has no at sign, so the mail alert appears, the form
        // stays open and no client is stored.
        type(form, R.id.mail, "erika-at-example.org");
        form.findViewById(R.id.saveButton).performClick();
        assertEquals(form.getString(R.string.ContainerEditClient_EmailIncorrect_Message), alertMessage());
        assertFalse(form.isFinishing());
        assertNull(details("Auftraggeber"));
    }

    @Test
    public void containerIsAddedThroughTypeListAndDetailsAndRemovedAgain() {
        // Type row 1 and container row 0 give the 10 m³ roll-off container; its row shows the type
        // name as its detail line.
        addContainer(1, 0);
        assertEquals("Abrollcontainer", details("Abrollcontainer 10 m³"));

        click("Abrollcontainer 10 m³");
        ContainerDetailsDeleteActivity delete = next(main, ContainerDetailsDeleteActivity.class);
        assertEquals("Abrollcontainer 10 m³", ((TextView) delete.findViewById(R.id.title)).getText().toString());
        // The price shows the euro sign first and a comma as the decimal separator.
        assertEquals("€ 320,00", ((TextView) delete.findViewById(R.id.price)).getText().toString());
        delete.findViewById(R.id.saveButton).performClick();

        assertTrue(delete.isFinishing());
        assertNull(find("Abrollcontainer 10 m³"));
    }

    @Test
    public void deliveryDateIsShownAndMovesThePickupPickerToTheDayAfter() {
        // Delivery is ten days ahead, so the pickup picker must open on day 11, the day after.
        Calendar delivery = daysAhead(10);
        pickDate("Aufstelltermin", delivery);
        assertEquals(new SimpleDateFormat("dd.MM.yyyy").format(delivery.getTime()), details("Aufstelltermin"));

        click("Abholtermin");
        DatePickerDialog pickup = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar dayAfter = daysAhead(11);
        // DatePicker months are zero-based like Calendar.MONTH, so the fields compare directly
        // without conversion.
        assertEquals(dayAfter.get(Calendar.DAY_OF_MONTH), pickup.getDatePicker().getDayOfMonth());
        assertEquals(dayAfter.get(Calendar.MONTH), pickup.getDatePicker().getMonth());
        assertEquals(dayAfter.get(Calendar.YEAR), pickup.getDatePicker().getYear());
    }

    @Test
    public void deliveryLocationIsSavedAndPrefilledOnTheNextVisit() {
        setLocation("Einfahrt links");
        assertEquals("Einfahrt links", details("Abstellort"));

        click("Abstellort");
        ContainerDeliveryLocationActivity again = next(main, ContainerDeliveryLocationActivity.class);
        assertEquals("Einfahrt links", ((EditText) again.findViewById(R.id.location)).getText().toString());
    }

    @Test
    public void filledOrderIsStoredByTheBackendAndTheFormIsCleared() throws Exception {
        // Only log lines with this run's unique client name are returned, so a size of 1 means
        // exactly one kept order.
        List<String> kept = sendOrder("Einfahrt links");
        assertEquals(1, kept.size());
        String order = kept.get(0);
        assertTrue(order, order.contains("0341 123456") && order.contains("erika@example.org") && order.contains("Einfahrt links"));
        // The order carries ISO yyyy-MM-dd dates, unlike the dd.MM.yyyy shown in the form:
        // delivery 5 days ahead, pickup 9.
        assertTrue(order, order.contains(new SimpleDateFormat("yyyy-MM-dd").format(daysAhead(5).getTime())));
        assertTrue(order, order.contains(new SimpleDateFormat("yyyy-MM-dd").format(daysAhead(9).getTime())));

        // Confirming the "sent" alert clears the form, so every row's detail line is hidden again.
        answerAlert();
        assertNull(details("Auftraggeber"));
        assertNull(find("Abrollcontainer 10 m³"));
        assertNull(details("Aufstelltermin"));
        assertNull(details("Abstellort"));
    }

    @Test
    public void orderWithoutLocationIsStoredToo() throws Exception {
        assertEquals(1, sendOrder(null).size());
    }

    @Test
    public void sendingReportsTheFirstMissingFieldInOrder() {
        // Missing fields are reported in the order client, container, delivery date, pickup date.
        // Each step fills the field just reported, and the next one is named.
        click("Bestellung absenden");
        assertEquals(main.getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_MissingClient), alertMessage());
        answerAlert();

        fillClient("Erika Muster", "erika@example.org");
        click("Bestellung absenden");
        assertEquals(main.getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_MissingContainer), alertMessage());
        answerAlert();

        addContainer(0, 1);
        click("Bestellung absenden");
        assertEquals(main.getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_DeliveryDate), alertMessage());
        answerAlert();

        pickDate("Aufstelltermin", daysAhead(5));
        click("Bestellung absenden");
        assertEquals(main.getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_PickUpDate), alertMessage());
    }

    @Test
    public void failedOrderKeepsTheForm() {
        fillClient("Erika Muster", "erika@example.org");
        addContainer(0, 0);
        pickDate("Aufstelltermin", daysAhead(5));
        pickDate("Abholtermin", daysAhead(9));
        setLocation("Einfahrt links");

        // the phone is offline for the order service
        SimpleMiddleware offline = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                // Requests to any other host return null, so the client's other middleware opens
                // their sockets as usual.
                if (!"orders.example".equals(data.request.getUri().getHost())) {
                    return null;
                }
                // The connect callback gets an IOException, so only the order request fails,
                // without touching the network.
                data.connectCallback.onConnectCompleted(new IOException("offline"), null);
                return new SimpleCancellable();
            }
        };
        AsyncHttpClient http = Ion.getDefault(main).getHttpClient();
        // Ion's default client is shared by the whole process, so the middleware is removed in
        // finally; otherwise it would leave later tests offline.
        http.insertMiddleware(offline);
        try {
            click("Bestellung absenden");
            await(() -> alertMessage() != null);
        } finally {
            http.getMiddleware().remove(offline);
        }
        assertEquals(main.getString(R.string.ContainerOverview_Order_Sending_Error_Message), alertMessage());
        answerAlert();
        // After the failure every entry is still there: client, container and location.
        assertEquals("Ahornweg 1, 04109 Lindenau", details("Auftraggeber"));
        assertEquals("Absetzcontainer", details("Absetzcontainer 3 m³"));
        assertEquals("Einfahrt links", details("Abstellort"));
    }

    // --- acting as the user

    private void fillClient(String name, String mail) {
        click("Auftraggeber");
        ContainerClientActivity form = next(main, ContainerClientActivity.class);
        type(form, R.id.name, name);
        type(form, R.id.street, "Ahornweg 1");
        type(form, R.id.zip, "04109");
        type(form, R.id.city, "Lindenau");
        type(form, R.id.phone, "0341 123456");
        type(form, R.id.mail, mail);
        form.findViewById(R.id.saveButton).performClick();
        // A refused save shows an alert and leaves the form open, so finishing shows that the save
        // passed validation.
        assertTrue(form.isFinishing());
    }

    /**
     * Both indices are zero-based list positions, first in the type list and then in that type's
     * container list.
     */
    private void addContainer(int typeRow, int containerRow) {
        click("Container hinzufügen");
        ContainerTypeOverviewListActivity types = next(main, ContainerTypeOverviewListActivity.class);
        chooseRow(types, typeRow);
        ContainerOverviewListActivity containers = next(types, ContainerOverviewListActivity.class);
        chooseRow(containers, containerRow);
        ContainerDetailsActivity details = next(containers, ContainerDetailsActivity.class);
        details.findViewById(R.id.saveButton).performClick();
        // back to the form: MainActivity is singleTask, so this brings it to the front
        assertEquals(MainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
    }

    private void pickDate(String row, Calendar day) {
        click(row);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Setting the date and then pressing the positive button mimics a user choosing; the
        // picker reports only on the positive click.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Delivers the chosen date to the form before the caller reads its rows.
        idle();
    }

    private void setLocation(String text) {
        click("Abstellort");
        ContainerDeliveryLocationActivity location = next(main, ContainerDeliveryLocationActivity.class);
        type(location, R.id.location, text);
        location.findViewById(R.id.saveButton).performClick();
        assertTrue(location.isFinishing());
    }

    private static void chooseRow(Activity activity, int position) {
        ListView list = activity.findViewById(R.id.containerTypeListView);
        // Builds the row through the adapter and passes the position as both position and id. Both
        // list screens use the same list id, so one helper serves both.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // Takes the next intent this activity started and checks its target class. The same intent
        // is then used for the launch, so its extras reach the screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return MainScreenTest.launch(type, intent).get();
    }

    /**
     * Fills a new client, a container and both dates, the location only when given, and sends the
     * order; returns the orders with that client that the backend stand-in kept, as logged.
     */
    private List<String> sendOrder(String location) throws IOException {
        // The nanoTime suffix makes the name unique for each call, so the log filter can't match
        // orders from other tests sharing the log.
        String name = "Erika Muster " + System.nanoTime();
        fillClient(name, "erika@example.org");
        addContainer(1, 0);
        pickDate("Aufstelltermin", daysAhead(5));
        pickDate("Abholtermin", daysAhead(9));
        if (location != null) {
            setLocation(location);
        }
        click("Bestellung absenden");

        // Sending is asynchronous, so this waits until the reply alert shows before reading it.
        await(() -> alertMessage() != null);
        assertEquals(main.getString(R.string.ContainerOverview_Order_Sent_Message), alertMessage());
        // The log is read relative to the working directory. Only lines marked "kept order" that
        // also contain this client's name count.
        return Files.readAllLines(Paths.get("stubs/.state/backend.log")).stream()
                .filter(line -> line.contains("kept order") && line.contains(name)).collect(Collectors.toList());
    }

    private static Calendar daysAhead(int days) {
        // Dates are relative to the moment of the run; Calendar.add rolls over months, so the 28th
        // of a 31-day month plus 5 gives the 2nd of the next.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        return c;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The message of the alert showing now, or null. */
    private static String alertMessage() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed alert yields null, which the waits that call this rely on.
        return alert != null && alert.isShowing() ? shadowOf(alert).getMessage().toString() : null;
    }

    private static void answerAlert() {
        // Expects an alert to be showing, and idles so its handler's effects reach the form.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // --- reading the form

    private void click(String text) {
        // TestTowns.click climbs from the title to the nearest parent with a click listener, since
        // the title text itself takes no taps.
        TestTowns.click(find(text));
    }

    /** The detail line under a row's title, or null when it is hidden. */
    private String details(String title) {
        // The details view sits in the same row as the title. Null, for a hidden line, is how the
        // tests see an unfilled row.
        TextView details = ((View) find(title).getParent()).findViewById(R.id.details);
        return details.getVisibility() == View.VISIBLE ? details.getText().toString() : null;
    }

    private TextView find(String text) {
        // Searches only the form's container layout inside the main screen.
        return find(main.findViewById(R.id.linearLayoutContainer), text);
    }

    private static TextView find(View view, String text) {
        // Unlike TestTowns.text, this ignores visibility. contentEquals compares the characters
        // whatever the CharSequence type.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
