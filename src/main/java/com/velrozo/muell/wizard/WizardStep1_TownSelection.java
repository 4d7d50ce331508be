/*
 * Lets the user pick a town from a list fetched as JSON from a web endpoint, then passes the
 * choice on to the street selection step. onCreate reads the last known location and starts the
 * download if the device is online. The download callback stores the towns and sorts them by
 * distance when a location exists, or alphabetically otherwise, then binds them to the list.
 * allTowns holds the full download and displayedTowns holds the current search result. Every sort,
 * filter or tap works on displayedTowns, and setAdapter then rebuilds the list. Intent extras
 * decide whether up-navigation is allowed and whether the next step edits an existing town.
 */
package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.wizard.JsonTowns;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;
import com.velrozo.muell.helper.MuellAppCompatActivity;
import com.velrozo.muell.listadapters.TownListAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class WizardStep1_TownSelection extends MuellAppCompatActivity{
	
	/**
	 * Ordinal of the SortType last applied, used as the preselected entry in the sort dialog; 0 is
	 * ALPHABETICAL and 1 is DISTANCE.
	 */
	private int selectedSortingIndex = 0;
	public enum SortType { ALPHABETICAL, DISTANCE }
	public final static String IS_ADD_TOWN = "add_town";
	public final static String IS_EDIT_ADDRESS = "edit_address";
	private LinearLayout linearLayoutProgress;

	private Location location;
	/**
	 * Stays null until a non-empty download arrives, so searching or sorting before then leaves
	 * the list empty.
	 */
	private List<Town> allTowns;
	/**
	 * Either the same list object as allTowns (no filter) or a new filtered list, so an in-place
	 * sort with no active filter also reorders allTowns.
	 */
	private List<Town> displayedTowns;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithInsets(R.layout.activity_choose_city, R.id.rootContainer);
				
		linearLayoutProgress = findViewById(R.id.linlaHeaderProgress);
		// May be null; a null location selects alphabetical sorting and hides the sort menu item.
		location = Helper.getLastBestLocation(this);
		
		if(Helper.isOnline(this)){
			loadData();
		}
		else
		{
			// No internet
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.no_internet_title));
			builder.setMessage(getString(R.string.no_internet));
			builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		           		NavUtils.navigateUpFromSameTask(WizardStep1_TownSelection.this);
		           }
		       });
			builder.show();
		}
		
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// The up arrow is shown only when adding a town or editing an address.
		getSupportActionBar().setDisplayHomeAsUpEnabled(isHomeButtonEnabled());
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// 987: location permission request
		if(requestCode == 987){
			if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				location = Helper.getLastBestLocation(this);
				// Redraws the menu so the sort item, which is visible only with a location,
				// appears; then re-sorts the list by distance.
				invalidateOptionsMenu();
				sortTowns();
			}
		}
	}
	
	@SuppressWarnings("serial")
	private void loadData()
	{
		try 
		{
			Ion.with(this)
			   .load("https://towns-api.example/api/towns/")
			   .as(new TypeToken<JsonTowns>(){})
			   .setCallback(new FutureCallback<JsonTowns>() {
				   @Override
				   public void onCompleted(Exception e, JsonTowns result) {
					   // Success needs no exception and a non-null partner list; an empty list is
					   // also treated as a load error.
					   if(e == null && result != null && result.partner != null)
					   {
						   if(result.partner.size() == 0)
						   {
							   showLoadingError();
							   return;
						   }
						   townsLoaded(result.partner);
						   // The progress header is hidden only on success, so it stays visible
						   // behind the retry dialog.
						   linearLayoutProgress.setVisibility(View.GONE);
					   }
					   else
				   	   {
						   if(e != null) e.printStackTrace();
						   showLoadingError();
				   	   }
				   	}
				});   
		} 
		catch (Exception e) 
		{
			// Catches failures while setting up the request itself; failures during the download
			// arrive in the callback's exception instead.
			e.printStackTrace();
			showLoadingError();
		}
	}
	
	private void showLoadingError()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.DataLoadError_Message))
		    .setPositiveButton(getString(R.string.DataLoadError_Retry), new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	// Retry simply repeats the whole request; the dialog offers no other button.
		        	loadData();
		        }
		    });
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void townsLoaded(final List<Town> townsDataTowns) {
		// Both fields point to one list; filtering later replaces displayedTowns with a new list
		// and leaves allTowns whole.
		allTowns = townsDataTowns;
		displayedTowns = townsDataTowns;

		// Redraws the menu so onCreateOptionsMenu sets the sort item's visibility from the current
		// location.
		invalidateOptionsMenu();
		sortTowns();
	}
	
	private void sortTowns()
	{
		if(location==null) sortDisplayedTowns(SortType.ALPHABETICAL);
		else sortDisplayedTowns(SortType.DISTANCE);
		setAdapter();
	}

	private void filterTowns()
	{
		// A null term means no filter, so displayedTowns goes back to the full list.
		filterTowns(null);
	}
	private void filterTowns(final String searchTerm)
	{
		// An empty term, or no data yet, resets to the full list, which may still be null.
		if(searchTerm==null || searchTerm.length()<=0 || allTowns==null)
			displayedTowns = allTowns;
		else
		{
			displayedTowns = new ArrayList<>();
			for(int i=0; i<allTowns.size(); i++){
				// Case-insensitive substring match; for example, searching "berg" keeps any town
				// whose name contains "Berg" or "berg".
				if(allTowns.get(i).getName().toLowerCase(Helper.locale).contains(searchTerm.toLowerCase(Locale.getDefault())))
					displayedTowns.add(allTowns.get(i));
			}
		}
	}
	
	private void sortDisplayedTowns(final SortType sortType) {
		// The index is recorded even when the list is null, so the dialog shows the last requested
		// order.
		selectedSortingIndex = sortType.ordinal();
		if(displayedTowns!=null){
			// DISTANCE without a location matches neither branch and keeps the current order.
			if (sortType==SortType.ALPHABETICAL) { //sorting alphabetical
				Collections.sort(displayedTowns,new Comparator<Town>() {
					@Override
					public int compare(Town o1, Town o2) {
						// Plain String.compareTo, so the ordering is case-sensitive and follows
						// character codes.
						return o1.getName().compareTo(o2.getName());
					}
				});
			} 
			else if (location!=null && sortType==SortType.DISTANCE) { //sorting by distance
				Collections.sort(displayedTowns,new Comparator<Town>() {
					@Override
					public int compare(Town o1, Town o2) {
						// Straight-line distance in raw latitude and longitude degrees, not
						// metres; for example, a town 3 degrees north and 4 degrees east of the
						// user scores sqrt(9+16) = 5.
						double distanceTownAB = Math.sqrt(Math.pow(o1.getLatitude()-location.getLatitude(),  2) + 
								Math.pow(o1.getLongitude()-location.getLongitude(), 2));
						double distanceTownCB = Math.sqrt(Math.pow(o2.getLatitude()-location.getLatitude(),  2) + 
								Math.pow(o2.getLongitude()-location.getLongitude(), 2));
						
						return Double.compare(distanceTownAB, distanceTownCB);
					}
				});
			}
		}
	}
	
	@SuppressWarnings("serial")
	private void setAdapter()
	{
		// A new adapter is built on every call, so each sort or filter change shows up only after
		// calling this again.
		ListView listView = (ListView) findViewById(R.id.listView1);
		if(displayedTowns != null){
			TownListAdapter adapter = new TownListAdapter(this, R.layout.list_item, displayedTowns);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					try {
						PackageInfo packageInfo = getPackageManager().getPackageInfo(ContextHelper.getAppContext().getPackageName(), 0);
	                    // A town can require a newer version code than the installed app has; in
	                    // that case the non-cancelable dialog sends the user to the store listing
	                    // and closes this screen.
	                    if(packageInfo.versionCode < displayedTowns.get(position).getRequiredVersion())
	                    {
	                    	new AlertDialog.Builder(WizardStep1_TownSelection.this)
	    					.setTitle(getString(R.string.update_needed_title))
	    					.setMessage(getString(R.string.update_needed_text).replace("%", displayedTowns.get(position).getName()))
	    					.setCancelable(false)
	    					.setPositiveButton(getString(R.string.update_needed_button), new DialogInterface.OnClickListener() {
	    						 @Override
	    						 public void onClick(DialogInterface dialog, int which) {
	    							 Intent i = new Intent(android.content.Intent.ACTION_VIEW);
									 i.setData(Uri.parse("market://details?id=com.velrozo.muell"));
									 startActivity(i);
									 NavUtils.navigateUpFromSameTask(WizardStep1_TownSelection.this);
	    						 }
	    					})
	    					.show();
	                    }
	                    else
	                    {
							// The device is registered for the chosen town only when a
							// registration id exists.
							if (Helper.getRegistrationId(WizardStep1_TownSelection.this) != null)
								new InternetHelper.RegisterDevice(getApplicationContext(), true)
										.execute(Helper.getRegistrationId(WizardStep1_TownSelection.this), displayedTowns.get(position).getId());
							
							// TownData starts from the chosen town plus default values; the street
							// step receives it serialized to JSON with Gson.
							TownData townData = new TownData(displayedTowns.get(position), false, false, 19, 0,
									null, null, null, null, null, null, null, null, null, null, null, null, null, null);
							Intent intent = new Intent(WizardStep1_TownSelection.this, WizardStep2_StreetSelection.class);
							intent.putExtra("TOWN_DATA_PARAMETER", new Gson().toJson(townData));
							// Editing the address replaces the town at its index instead of adding one.
							intent.putExtra("IS_EDIT_TOWN", isEditAddress());
							// The edit index is forwarded unchanged, and is -1 when the caller
							// gave none.
							intent.putExtra("TOWN_EDIT_INDEX", getIntent().getIntExtra("TOWN_EDIT_INDEX", -1));
							startActivity(intent);
	                    }
					} catch (Exception e) {
						// Any failure here, such as the package lookup, is only logged and the tap
						// has no effect.
						e.printStackTrace();
					}
					
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Home is always consumed, but it navigates up only when up-navigation is allowed.
				if(isHomeButtonEnabled())
					NavUtils.navigateUpFromSameTask(this);
				return true;
				
			case R.id.sort:
				final CharSequence items[] = { getString(R.string.ChooseCity_AlphaSort), getString(R.string.ChooseCity_DistanceSort) };
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				// Picking an option re-sorts immediately and stores the choice in
				// selectedSortingIndex.
				builder.setSingleChoiceItems(items, selectedSortingIndex, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sortDisplayedTowns(SortType.values()[which]);
						setAdapter();
					}
				}).setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK clears any search filter and shows the whole list in the chosen order.
						filterTowns();
						sortDisplayedTowns(SortType.values()[selectedSortingIndex]);
						setAdapter();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
				break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	private boolean isHomeButtonEnabled()
	{
		if(isAddTown())
			return true;
		if(isEditAddress())
			return true;
		// else, forbid the navigation.
		return false;
	}
	
	private boolean isEditAddress()
	{
		return getIntent().getBooleanExtra(WizardStep1_TownSelection.IS_EDIT_ADDRESS, false);
	}
	
	private boolean isAddTown()
	{
		return getIntent().getBooleanExtra(WizardStep1_TownSelection.IS_ADD_TOWN, false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.choose_city, menu);
		
	    // The search view may be absent, so the listeners are attached only when it exists.
	    SearchView searchView = (SearchView)menu.findItem(R.id.action_search).getActionView();
	    
		if (searchView != null) {
			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
			    public boolean onQueryTextChange(String newText)
			    {
			    	filterTowns(newText);
			    	setAdapter();
			        return false;
			    }
			    public boolean onQueryTextSubmit(String query)
			    {
			    	filterTowns(query);
			    	setAdapter();
			        return false;
			    }
			};
			searchView.setOnQueryTextListener(queryTextListener);
			SearchView.OnCloseListener closeListener = new SearchView.OnCloseListener() {
			    public boolean onClose()
			    {
			    	// Closing the search restores the full list in displayedTowns.
			    	filterTowns();
			        return false;
			    }
			};
			searchView.setOnCloseListener(closeListener);
		}

		// Sorting by distance needs a location, so the sort item is hidden without one.
		menu.findItem(R.id.sort).setVisible(location!=null);
		menu.findItem(R.id.skipStreetSelection).setVisible(false);
		
		return super.onCreateOptionsMenu(menu);
	}
}
