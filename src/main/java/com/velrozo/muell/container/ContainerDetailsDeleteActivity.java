/*
 * Reuses the container details layout to show a single container passed whole in the intent, with
 * the save button turned into a delete button. Pressing it posts a ContainerDeletedEvent holding
 * only the selection index from the intent, so the subscriber removes the entry at that position,
 * and then closes the page. The index keeps -1 when the extra is missing.
 */
package com.velrozo.muell.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ContainerDeletedEvent;
import com.velrozo.muell.datatypes.container.ContainerModel;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import org.greenrobot.eventbus.EventBus;

public class ContainerDetailsDeleteActivity extends MuellAppCompatActivity {

    public static final String EXTRA_CONTAINER = "EXTRA_CONTAINER";
    public static final String EXTRA_CONTAINER_SELECTION_INDEX = "EXTRA_CONTAINER_SELECTION_INDEX";

    /**
     * Position of the shown container in the subscriber's selection; it is sent back unchanged in
     * the delete event.
     */
    private int containerSelectionIndex = -1;

    private final EventBus bus = EventBus.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_details);

        Intent i = getIntent();
        if (i != null) {
            // The container arrives as a Parcelable rather than being looked up by index, so the
            // display does not depend on the sender's list.
            ContainerModel container = i.getParcelableExtra(EXTRA_CONTAINER);
            containerSelectionIndex = i.getIntExtra(EXTRA_CONTAINER_SELECTION_INDEX, -1);

            // set the elements of the layout to display the singular container informations
            ((TextView)findViewById(R.id.title)).setText(container.getName());
            // Ion fetches the image asynchronously, using an address built from the container id.
            Ion.with( (ImageView) findViewById(R.id.image) )
                    .load("https://api.example/img/containers/" + container.getId() + ".png");
            ((TextView)findViewById(R.id.dimensions)).setText(container.getDimensions());
            ((TextView)findViewById(R.id.rent)).setText(container.getRent());
            ((TextView)findViewById(R.id.price)).setText("\u20ac " + container.getPrice());
            ((TextView)findViewById(R.id.price_comments)).setText(container.getPriceComment());

            // reuse the save button as delete button
            Button delete = findViewById(R.id.saveButton);
            delete.setText("Löschen");
            // The event is posted before finish, and subscribers receive only the index to delete,
            // not the container.
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // notify listeners that the container should be deleted
                    bus.post(new ContainerDeletedEvent(containerSelectionIndex));

                    // finish this activity
                    finish();
                }
            });
        }

        // The up arrow is enabled directly here, and onOptionsItemSelected handles it by closing
        // without posting.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
