/*
 * Lists the containers of one container type. The intent carries the full list of types and the
 * index of the chosen type, and that type's containers feed the adapter. Tapping a container opens
 * ContainerDetailsActivity with the same list, the type index and the tapped position, and the
 * home button closes the screen.
 */
package com.velrozo.muell.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.velrozo.muell.R;
import com.velrozo.muell.container.adapter.ContainerOverviewAdapter;
import com.velrozo.muell.datatypes.container.ContainerModel;
import com.velrozo.muell.datatypes.container.ContainerTypesModel;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

public class ContainerOverviewListActivity extends MuellAppCompatActivity {

	/**
	 * Keys shared with ContainerFragment and ContainerDetailsActivity for passing the catalogue
	 * and the chosen type.
	 */
	public static final String EXTRA_CONTAINER_TYPES = "EXTRA_CONTAINER_TYPES";
	public static final String EXTRA_SELECTED_CONTAINER_TYPE_INDEX = "EXTRA_SELECTED_CONTAINER_TYPE_INDEX";
	
	private List<ContainerTypesModel> containerTypes;
	/**
	 * Stays -1 when the intent has no index extra.
	 */
	private int selectedContainerTypeIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_type_overview);
		
		final Intent intent = getIntent();
		// Without an intent only the action bar is set up, and the list stays empty.
		if (intent == null) {
			setupActionBar();
			return;
		}
		
		containerTypes = intent.getParcelableArrayListExtra(EXTRA_CONTAINER_TYPES);
		selectedContainerTypeIndex = intent.getIntExtra(EXTRA_SELECTED_CONTAINER_TYPE_INDEX, -1);
        
        // setup list view adapter
        ArrayList<ContainerModel> adapterModel = new ArrayList<ContainerModel>(containerTypes.get(selectedContainerTypeIndex).getContainers());
        
        ContainerOverviewAdapter adapter = new ContainerOverviewAdapter(this, adapterModel);
        
        final ListView listView = findViewById(R.id.containerTypeListView);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	
            	final Intent intent = new Intent(ContainerOverviewListActivity.this, ContainerDetailsActivity.class);
            	// Passes the whole catalogue forward with both indices, so the details screen can
            	// find the same container by the same index pair.
            	intent.putParcelableArrayListExtra(EXTRA_CONTAINER_TYPES, new ArrayList<>(containerTypes));
            	intent.putExtra(EXTRA_SELECTED_CONTAINER_TYPE_INDEX, selectedContainerTypeIndex);
            	intent.putExtra(ContainerDetailsActivity.EXTRA_SELECTED_CONTAINER_INDEX, position);
            	startActivity(intent);
            }
        });
		
		setupActionBar();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			// The action bar's home button just finishes this activity.
			case android.R.id.home:
	    		finish();
	    		return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
