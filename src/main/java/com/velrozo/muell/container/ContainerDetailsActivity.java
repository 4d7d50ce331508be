/*
 * Shows one container picked from a list of container types sent in the intent and lets the user
 * add it. Two indices, the type and then the container within it, locate the entry. Saving posts a
 * ContainerAddedEvent that carries only those indices, so the subscriber must resolve them against
 * a list in the same order, and then opens MainActivity.
 */
package com.velrozo.muell.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ContainerAddedEvent;
import com.velrozo.muell.datatypes.container.ContainerModel;
import com.velrozo.muell.datatypes.container.ContainerTypesModel;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class ContainerDetailsActivity extends MuellAppCompatActivity {

    public static final String EXTRA_CONTAINER_TYPES = "EXTRA_CONTAINER_TYPES";
    public static final String EXTRA_SELECTED_CONTAINER_TYPE_INDEX = "EXTRA_SELECTED_CONTAINER_TYPE_INDEX";
    public static final String EXTRA_SELECTED_CONTAINER_INDEX = "EXTRA_SELECTED_CONTAINER_INDEX";

    /**
     * Both indices keep -1 when the intent lacks the extra.
     */
    private int selectedContainerTypeIndex = -1;
    private int selectedContainerIndex = -1;

    private final EventBus bus = EventBus.getDefault();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_container_details);

        Intent i = getIntent();
        if (i != null) {
            List<ContainerTypesModel> containerTypes = i.getParcelableArrayListExtra(EXTRA_CONTAINER_TYPES);
            selectedContainerTypeIndex = i.getIntExtra(EXTRA_SELECTED_CONTAINER_TYPE_INDEX, -1);
            selectedContainerIndex = i.getIntExtra(EXTRA_SELECTED_CONTAINER_INDEX, -1);

            // The indices are a precondition: the caller must pass values valid for this list,
            // such as type 0 and container 2 for the third container of the first type.
            ContainerTypesModel selectedContainerType = containerTypes.get(selectedContainerTypeIndex);
            ContainerModel selectedContainer = selectedContainerType.getContainers().get(selectedContainerIndex);

            // set the elements of the layout to display the singular container informations
            ((TextView)findViewById(R.id.title)).setText(selectedContainer.getName());
            // Ion loads the picture asynchronously into the image view, with an address built from
            // the container id.
            Ion.with( (ImageView) findViewById(R.id.image) )
                    .load("https://api.example/img/containers/" + selectedContainer.getId() + ".png");
            ((TextView)findViewById(R.id.dimensions)).setText(selectedContainer.getDimensions());
            ((TextView)findViewById(R.id.rent)).setText(selectedContainer.getRent());
            ((TextView)findViewById(R.id.price)).setText("\u20ac " + selectedContainer.getPrice());
            ((TextView)findViewById(R.id.price_comments)).setText(selectedContainer.getPriceComment());

            // set a button click listener for the save button
            findViewById(R.id.saveButton).setOnClickListener(new View.OnClickListener() {
                // The event is posted before navigation, and this activity is not finished here,
                // so it stays on the back stack under the new MainActivity.
                @Override
                public void onClick(View v) {
                    // notify listeners that the selected container was added
                    bus.post(new ContainerAddedEvent(selectedContainerTypeIndex, selectedContainerIndex));

                    // go to the main page when done
                    startActivity(new Intent(ContainerDetailsActivity.this, MainActivity.class));
                }
            });
        }

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button closes the page without posting any event.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
