package com.velrozo.muell.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.DeliveryLocationAdaptedEvent;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import org.greenrobot.eventbus.EventBus;

/**
 * One text field for where the container is to be placed, prefilled from EXTRA_LOCATION. Saving
 * posts a DeliveryLocationAdaptedEvent and closes the screen.
 */
public class ContainerDeliveryLocationActivity extends MuellAppCompatActivity {

    public static final String EXTRA_LOCATION = "EXTRA_LOCATION";

    private final EventBus bus = EventBus.getDefault();

    private EditText location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_delivery_location);

        setupActionBar();

        location = findViewById(R.id.location);

        Intent i = getIntent();
        if (i != null && i.getStringExtra(EXTRA_LOCATION) != null) {
            location.setText(i.getStringExtra(EXTRA_LOCATION));
        }

        // set a button click listener for the save button
        findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field clears the location (null hides the row's detail line).
                String text = location.getText().toString().trim();
                bus.post(new DeliveryLocationAdaptedEvent(text.length() == 0 ? null : text));
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the screen without posting any event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
