/*
 * Builds a list of type names for a plain ArrayAdapter and passes a tapped position on as the type
 * index. This works because names and containerTypes share the same order. If the intent lacks the
 * extra, the list gets no adapter and only the up arrow works.
 */
package com.velrozo.muell.container;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.container.ContainerTypesModel;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the container types of EXTRA_CONTAINER_TYPES by name. A tapped type opens
 * ContainerOverviewListActivity with the whole list and the type's index; the chosen container
 * comes back to the form as a ContainerAddedEvent from ContainerDetailsActivity.
 */
public class ContainerTypeOverviewListActivity extends MuellAppCompatActivity {

	private List<ContainerTypesModel> containerTypes;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_container_type_overview);
		
		final Intent intent = getIntent();
		// A missing extra yields null from getParcelableArrayListExtra, and a null intent gives
		// the same result.
		containerTypes = intent == null ? null : intent.<ContainerTypesModel>getParcelableArrayListExtra(ContainerOverviewListActivity.EXTRA_CONTAINER_TYPES);
		if (containerTypes == null) {
			// The action bar is still set up so that up can close the empty screen.
			setupActionBar();
			return;
		}
		
		// setup list view adapter
		ArrayList<String> names = new ArrayList<>();
		// Names are added in list order, so list position n is containerTypes index n.
		for (ContainerTypesModel type : containerTypes) {
			names.add(type.getName());
		}
		
		final ListView listView = findViewById(R.id.containerTypeListView);
		listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
		
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				final Intent intent = new Intent(ContainerTypeOverviewListActivity.this, ContainerOverviewListActivity.class);
				// A new ArrayList is built because putParcelableArrayListExtra takes an ArrayList,
				// while the field is typed as List.
				intent.putParcelableArrayListExtra(ContainerOverviewListActivity.EXTRA_CONTAINER_TYPES, new ArrayList<>(containerTypes));
				intent.putExtra(ContainerOverviewListActivity.EXTRA_SELECTED_CONTAINER_TYPE_INDEX, position);
				startActivity(intent);
			}
		});
		
		setupActionBar();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Home/up simply closes this screen.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
