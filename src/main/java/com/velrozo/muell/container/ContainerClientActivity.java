/*
 * Provides the form for creating or editing a client, or the delivery client when the intent asks
 * for it, and hands the result back over the default EventBus instead of an activity result.
 * onCreate looks up the six text fields first, then fillEditClientData reads the intent, picks
 * which client prefills the form and sets which address blocks are visible. That order matters,
 * because the prefill writes into those fields and the delivery title depends on the flag the
 * prefill step reads. Saving validates the input, posts a ClientAdaptedEvent carrying the client
 * and the delivery flag, and closes the screen.
 */
package com.velrozo.muell.container;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ClientAdaptedEvent;
import com.velrozo.muell.datatypes.container.Client;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import org.greenrobot.eventbus.EventBus;

public class ContainerClientActivity extends MuellAppCompatActivity {

    /**
     * Intent keys: the main client and the delivery client are Parcelable Client extras, and the
     * boolean switches the form into delivery-client mode.
     */
    public static final String EXTRA_CLIENT = "EXTRA_CLIENT";
    public static final String EXTRA_DELIVERY_CLIENT = "EXTRA_DELIVERY_CLIENT";
    public static final String EXTRA_EDIT_DELIVERY_CLIENT = "EXTRA_EDIT_DELIVERY_CLIENT";

    private final EventBus bus = EventBus.getDefault();

    private EditText name, street, zip, city, phone, mail;

    /**
     * Main client from the intent, null when none was passed; in delivery mode it is also the
     * client posted when the use-client-address box is ticked.
     */
    private Client editClient = null;
    /**
     * Read from the intent only in fillEditClientData; it chooses the title, the prefill source
     * and the flag sent with the event.
     */
    private boolean isEditDeliveryClient = false;

    private CheckBox useClientAddressCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_containter_client);

        setupActionBar();

        // get the edit text views
        name = findViewById(R.id.name);
        street = findViewById(R.id.street);
        zip = findViewById(R.id.zip);
        city = findViewById(R.id.city);
        phone = findViewById(R.id.phone);
        mail = findViewById(R.id.mail);

        useClientAddressCheckBox = findViewById(R.id.useClientAddressCheckBox);

        // set a button click listener for the save button
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClient();
            }
        });

        // fill the page with data if edit button was pressed
        fillEditClientData();

        // Checked only after fillEditClientData, since until then the flag still holds its false
        // default.
        if (isEditDeliveryClient) {
            setTitle(getString(R.string.delivery_address));
        }
    }

    /**
     * With a null intent nothing is prefilled and both address blocks keep their layout
     * visibility, so the form behaves as a fresh, non-delivery form.
     */
    private void fillEditClientData() {
        Intent i = getIntent();
        if (i != null) {
            Client deliveryClient = i.getParcelableExtra(EXTRA_DELIVERY_CLIENT);
            editClient = i.getParcelableExtra(EXTRA_CLIENT);
            isEditDeliveryClient = i.getBooleanExtra(EXTRA_EDIT_DELIVERY_CLIENT, false);

            // The checkbox listener is registered before setChecked may be called below, so a
            // pre-ticked box already runs it and hides the address fields.
            final LinearLayout useClientAddressBlock = findViewById(R.id.useClientAddressBlock);
            final LinearLayout addressBlock = findViewById(R.id.addressBlock);

            // hide the address block while the client address is used, show it otherwise
            useClientAddressCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        addressBlock.setVisibility(View.GONE);
                    } else {
                        addressBlock.setVisibility(View.VISIBLE);
                    }
                }
            });

            // Three delivery cases: equal clients tick the box, no delivery client hides the
            // option, and a distinct delivery client shows both blocks.
            if (isEditDeliveryClient) {
                fillClientData(deliveryClient);
                // Equality relies on Client.equals; the fields are still prefilled with the
                // delivery data, so unticking the box shows that address ready for edits.
                if (editClient != null && deliveryClient != null && editClient.equals(deliveryClient)) {
                    // hide address block if both clients are equal
                    addressBlock.setVisibility(View.GONE);
                    useClientAddressCheckBox.setChecked(true);
                } else if (deliveryClient == null) {
                    // if no delivery client is given, hide option to use main client address,
                    useClientAddressBlock.setVisibility(View.GONE);
                } else {
                    // else if delivery client is given, show option to use client address and also show the given delivery client address
                    useClientAddressBlock.setVisibility(View.VISIBLE);
                    addressBlock.setVisibility(View.VISIBLE);
                }
            } else {
                // Outside delivery mode the option is hidden; a null editClient leaves the fields
                // empty for a new client.
                useClientAddressBlock.setVisibility(View.GONE);
                fillClientData(editClient);
            }
        }
    }

    /**
     * A null client leaves whatever text the fields already hold.
     */
    private void fillClientData(Client client) {
        if (client != null) {
            name.setText(client.getName());
            street.setText(client.getStreet());
            zip.setText(client.getZip());
            city.setText(client.getCity());
            phone.setText(client.getPhone());
            mail.setText(client.getEmail());
        }
    }

    /**
     * Checks run in a fixed order: an entirely empty form closes silently, an incomplete one shows
     * a dialog, a bad email shows another, and only then is an event posted.
     */
    private void saveClient() {
        // Fields are empty -> no client to create

        // if all fields are empty, that means skip
        if (allFieldsEmpty()) {
            // Finishing here posts no event, so subscribers keep their current client, for example
            // when a new-client form is closed untouched.
            finish();
            return;
        }

        // Fields not empty -> new client to create or old one to edit
        // first check if all required fields are filled
        if (!requiredFieldsFilled()) {
            // The OK handler does nothing, so dismissing the dialog returns to the form with all
            // typed input kept.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ContainerEditClient_RequiredFieldsMissing_Title));
            builder.setMessage(getString(R.string.ContainerEditClient_RequiredFieldsMissing_Message));
            builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return;
        }

        // Runs only after every field, mail included, is non-empty, so the email check never sees
        // blank text.
        if (!Helper.isValidEmail(mail.getText())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.ContainerEditClient_EmailIncorrect_Title));
            builder.setMessage(getString(R.string.ContainerEditClient_EmailIncorrect_Message));
            builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.show();
            return;
        }

        // all fields filled and a valid email -> all good
        // a delivery client that uses the client address takes the main client
        Client client;
        // When the box is ticked, the main client is posted as the delivery client and the typed
        // address is ignored.
        if (isEditDeliveryClient && useClientAddressCheckBox.isChecked()) {
            client = editClient;
        } else {
            // Otherwise a new Client is built from the six field texts, even when editing, so
            // subscribers receive a fresh object rather than the one passed in.
            client = new Client(
                    name.getText().toString(),
                    street.getText().toString(),
                    zip.getText().toString(),
                    city.getText().toString(),
                    phone.getText().toString(),
                    mail.getText().toString());
        }

        // The flag lets the subscriber tell a delivery-client change from a main-client change;
        // posting happens before finish so the event is not lost with the activity.
        bus.post(new ClientAdaptedEvent(client, isEditDeliveryClient));
        ContainerClientActivity.this.finish();
    }

    /**
     * All six fields count here and in requiredFieldsFilled, so a form with only a name is neither
     * empty nor complete and ends in the missing-fields dialog.
     */
    private boolean allFieldsEmpty() {
        return name.length() == 0 && street.length() == 0 && zip.length() == 0 && city.length() == 0 && phone.length() == 0 && mail.length() == 0;
    }

    private boolean requiredFieldsFilled() {
        return name.length() != 0 && street.length() != 0 && zip.length() != 0 && city.length() != 0 && phone.length() != 0 && mail.length() != 0;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the form without posting, discarding any edits.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
