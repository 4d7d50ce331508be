/*
 * Second wizard step: fetches the street list for the town passed in as JSON under
 * TOWN_DATA_PARAMETER, shows it in a searchable list, and on a tap fetches that street's details
 * before opening the house number or trash selection step. allStreets keeps the full server list
 * and displayedStreets holds the current filter result, and setAdapter rebuilds the list view from
 * displayedStreets after each filter change. Skipping the street choice from the menu instead goes
 * through news-category loading and push registration, whose results arrive as sticky EventBus
 * events. The register and error handlers end in newsRegistrationFinished, which stores the town
 * and opens the main screen.
 */
package com.velrozo.muell.wizard;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.LoadingErrorFunctions;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.busevents.NewsCategoriesLoaded;
import com.velrozo.muell.busevents.NewsCategoriesLoadingError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterError;
import com.velrozo.muell.busevents.NewsCategoriesRegisterSuccess;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.JsonAddressDetails;
import com.velrozo.muell.datatypes.news.NewsSubscription;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.datatypes.wizard.Address;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;
import com.velrozo.muell.listadapters.StreetListAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WizardStep2_StreetSelection extends MuellAppCompatActivity {

	/**
	 * Parsed from the intent in loadData, it later receives the chosen address or the skip flag
	 * and is then forwarded as JSON or saved; it stays null if the intent lacks the extra.
	 */
	private TownData townData = null;

	private LinearLayout linearLayoutProgress;

	/**
	 * displayedStreets is either the same list object as allStreets or a new filtered list, and
	 * list view positions index into displayedStreets.
	 */
	private List<Address> allStreets;
	private List<Address> displayedStreets;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentViewWithInsets(R.layout.activity_wizard_layout, R.id.rootContainer);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		linearLayoutProgress = (LinearLayout) findViewById(R.id.linlaHeaderProgress);

		invalidateOptionsMenu();
		// Without a connection no request is made, and the dialog's only button navigates up to
		// the declared parent activity.
		if (Helper.isOnline(this)) {
			loadData();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.no_internet_title));
			builder.setMessage(getString(R.string.no_internet));
			// only OK leaves: without the town's data this screen can do nothing
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, int which) {
					NavUtils.navigateUpFromSameTask(WizardStep2_StreetSelection.this);
				}

			});
			builder.show();
		}
	}

	private void loadData() {
		// When the extra is absent nothing happens, so neither a list nor an error dialog appears.
		if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString("TOWN_DATA_PARAMETER") != null) {
			townData = new Gson().fromJson(getIntent().getExtras().getString("TOWN_DATA_PARAMETER"), TownData.class);
			if (townData != null && townData.getTown() != null) {
				// Requests every address of the town by its id; the callback runs once the JSON
				// object arrives or the request fails.
				Ion.with(this).load("https://waste-api.example/api/address/" + townData.getTown().getId()).asJsonObject()
						.setCallback(new FutureCallback<JsonObject>() {
							@Override
							public void onCompleted(Exception e, JsonObject object) {
								try {
									if (e != null || object == null) {
										if (e != null) {
											e.printStackTrace();
										}
										showLoadingError();
										return;
									}

									// The streets are read from the array under the "address" key;
									// an exception while parsing is caught below and shown as a
									// load error, and an empty array is treated the same way.
									List<Address> addresses = Arrays.asList(new Gson().fromJson(object.getAsJsonArray("address"), Address[].class));
									if (addresses.size() == 0) {
										showLoadingError();
										return;
									}

									addressesLoaded(addresses);
									// The progress indicator is hidden only on success; on any
									// error it stays visible behind the dialog.
									linearLayoutProgress.setVisibility(View.GONE);
								} catch (Exception exc) {
									Log.d("WizardStep2", "getAddress: " + exc.getMessage());
									showLoadingError();
								}
							}
						});
			} else {
				showLoadingError();
			}
		}
	}

	/**
	 * Retry repeats the whole request through loadData, and Cancel leaves as the back key would.
	 */
	private void showLoadingError() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.DataLoadError_Message))
				.setNegativeButton(getString(R.string.Button_Cancel), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, int which) {
						onBackPressed();
					}
				}).setPositiveButton(getString(R.string.DataLoadError_Retry), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				loadData();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Both fields point to one list, so with no filter the adapter shows every street;
	 * invalidateOptionsMenu rebuilds the menu and re-attaches the search listeners now that there
	 * is data to filter.
	 */
	private void addressesLoaded(final List<Address> addresses) {
		this.allStreets = addresses;
		displayedStreets = addresses;

		invalidateOptionsMenu();

		setAdapter();
	}

	/**
	 * Builds a fresh adapter on each call instead of updating the old one and re-registers the
	 * click listener, which reads displayedStreets at click time; since every filter change in
	 * this class is followed by this call, a position matches the list being shown.
	 */
	private void setAdapter() {
		ListView listView = (ListView) findViewById(R.id.listView1);
		if (displayedStreets != null) {
			listView.setAdapter(new StreetListAdapter(this, R.layout.list_item, displayedStreets));
			listView.setTextFilterEnabled(true);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
					loadAddressDetails(displayedStreets.get(position).getId(), position);
				}

			});
		}
	}

	/**
	 * Fetches details for one street and picks the next step by the street's sub value: 0 goes
	 * straight to trash selection, any other value to house number selection. On failure, retry
	 * calls this method again with the same id and position.
	 */
	private void loadAddressDetails(final String addressId, final int position) {
		// the tapped street, whatever the search shows when the answer arrives
		final Address street = displayedStreets.get(position);
		Ion.with(this).load("https://waste-api.example/api/address_detail/" + addressId)
				.as(new TypeToken<JsonAddressDetails>() {})
				.setCallback(new FutureCallback<JsonAddressDetails>() {
					@Override
					public void onCompleted(final Exception e, final JsonAddressDetails addressDetails) {
						if (e == null && addressDetails != null && addressDetails.address != null) {
							Intent i;
							if (street.getSub() == 0) {
								i = new Intent(WizardStep2_StreetSelection.this, WizardStep4_TrashSelection.class);
							} else {
								i = new Intent(WizardStep2_StreetSelection.this, WizardStep3_HouseNumberSelection.class);
							}
							// townData now carries the address and clears any earlier skip flag,
							// then travels on as JSON together with the details and this
							// activity's own edit-mode extras; TOWN_EDIT_INDEX falls back to -1
							// when absent.
							townData.setAddressId(street.getId());
							townData.setAddressDetails(addressDetails.address);
							townData.setSkippedStreetSelection(false);
							i.putExtra("TOWN_DATA_PARAMETER", new Gson().toJson(townData));
							i.putExtra("ADDRESS_DETAILS_PARAMETER", new Gson().toJson(addressDetails.address));
							i.putExtra("IS_EDIT_TOWN", getIntent().getExtras().getBoolean("IS_EDIT_TOWN"));
							i.putExtra("TOWN_EDIT_INDEX", getIntent().getExtras().getInt("TOWN_EDIT_INDEX", -1));
							startActivity(i);
						} else {
							Helper.showLoadingError(WizardStep2_StreetSelection.this, new LoadingErrorFunctions() {
								@Override
								public void reloadFunction() {
									loadAddressDetails(addressId, position);
								}

								@Override
								public void cancelFunction() {
									onBackPressed();
								}
							});
						}
					}
				});
	}

	/**
	 * Used when the search view closes, to restore the full list.
	 */
	private void filterStreets() {
		filterStreets(null);
	}

	/**
	 * Keeps streets whose lower-cased name contains the lower-cased search, e.g. "Haupt" becomes
	 * "haupt", which matches "hauptstraße". A null or empty search, or streets not yet loaded,
	 * resets displayedStreets to allStreets, which may still be null.
	 */
	private void filterStreets(final String search) {
		if (search != null && search.length() > 0 && allStreets != null) {
			displayedStreets = new ArrayList<>();
			for (int i = 0; i < allStreets.size(); i++) {
				if (allStreets.get(i).getName().toLowerCase(Helper.locale).contains(search.toLowerCase(Locale.getDefault()))) {
					displayedStreets.add(allStreets.get(i));
				}
			}
		} else {
			displayedStreets = allStreets;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.choose_city, menu);

		// Setup SearchView
		MenuItem searchItem = menu.findItem(R.id.action_search);
		SearchView searchView = (SearchView) searchItem.getActionView();
		// Each keystroke and each submit re-filters and rebuilds the adapter; returning false
		// leaves the view's default handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

			@Override
			public boolean onQueryTextSubmit(final String query) {
				// Update displayStreets
				filterStreets(query);
				setAdapter();
				return false;
			}

			@Override
			public boolean onQueryTextChange(final String newText) {
				// Update displayStreets
				filterStreets(newText);
				setAdapter();
				return false;
			}

		});
		searchView.setOnCloseListener(new SearchView.OnCloseListener() {

			@Override
			public boolean onClose() {
				filterStreets();
				setAdapter();
				return false;
			}

		});

		// The shared menu resource also has a sort item, hidden here, and a skip item whose
		// confirmation dialog starts the skip path; the negative button has no listener, so it
		// only closes the dialog.
		menu.findItem(R.id.sort).setVisible(false);
		menu.findItem(R.id.action_search).setVisible(true);
		menu.findItem(R.id.skipStreetSelection).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem item) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WizardStep2_StreetSelection.this);
				builder.setTitle(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Title))
						.setMessage(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Message))
						.setPositiveButton(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Button_Skip), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, int which) {
								dialog.cancel();
								setupDataSkippedStreetSelection();
							}
						}).setNegativeButton(getString(R.string.SettingsWizardStep2_SkipStreetSelection_Button_ChooseStreet), null);

				AlertDialog alertDialog = builder.create();
				alertDialog.show();

				return false;
			}

		});

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Marks the town as added without a street, then makes sure it has news subscriptions: if no
	 * model exists yet, or the town's id is not among the subscribed towns, categories are loaded
	 * and the outcome arrives as an event; otherwise the town is saved at once. Ids are compared
	 * as strings, so a subscription id of 42 matches town id "42".
	 */
	private void setupDataSkippedStreetSelection() {
		townData.setSkippedStreetSelection(true);

		NewsSubscriptionModel newsSubscriptionModel = ApplicationData.getInstance().getNewsSubscriptionModel();
		ArrayList<String> townArray = new ArrayList<>();
		townArray.add(townData.getTown().getId());
		if (newsSubscriptionModel == null) {
			Helper.loadNewsCategoriesForTowns(WizardStep2_StreetSelection.this, townArray);
		} else {
			// Check if town has been registered yet
			boolean townFound = false;
			for (NewsSubscription subscription : newsSubscriptionModel.getTowns()) {
				if (townData.getTown().getId().equals("" + subscription.getId())) {
					townFound = true;
					break;
				}
			}

			if (!townFound) {
				// Load town categories and register for push after finished loading
				Helper.loadNewsCategoriesForTowns(WizardStep2_StreetSelection.this, townArray);
			} else {
				newsRegistrationFinished();
			}
		}
	}

	/**
	 * Registers only when the loaded model has at least one town; the result comes back as a
	 * register success or register error event.
	 */
	private void registerForPushCategories(NewsSubscriptionModel newsSubscriptionModel) {
		if (newsSubscriptionModel != null && newsSubscriptionModel.getTowns() != null && newsSubscriptionModel.getTowns().size() > 0) {
			Helper.registerForNewsPush(WizardStep2_StreetSelection.this, newsSubscriptionModel);
		}
	}

	/**
	 * The new town is appended last, so after saving it becomes the selected one, e.g. with three
	 * towns stored after the add, index 2 is selected.
	 */
	private void newsRegistrationFinished() {
		// Add new town before data is saved locally
		ApplicationData.getInstance().addTown(townData);

		ApplicationData.getInstance().saveData();
		ApplicationData.setSelectedTownIndex(ApplicationData.getTownCount() - 1);

		// Sticky so that MainActivity receives this data even if it is currently not running
		EventBus.getDefault().postSticky(new UpdateTownDataEvent(townData, true, true));
		startActivity(new Intent(this, MainActivity.class));
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(NewsCategoriesRegisterSuccess event) {
		// Remove sticky event so we don't process the same event twice
		EventBus.getDefault().removeStickyEvent(event);

		// A new list is built from the stored towns plus the first town of the event's model, and
		// that happens only when the town's id is not already present; with no stored model, the
		// event's model is taken whole.
		NewsSubscriptionModel appDataSubscriptionModel = ApplicationData.getInstance().getNewsSubscriptionModel();

		// Only overwrite ApplicationData if it hasn't been set before, otherwise append the new town
		if (appDataSubscriptionModel != null) {
			boolean townSaved = false;
			for (NewsSubscription subscription : appDataSubscriptionModel.getTowns()) {
				if (townData.getTown().getId().equals("" + subscription.getId())) {
					townSaved = true;
					break;
				}
			}
			if (!townSaved) {
				ArrayList<NewsSubscription> tempSubList = new ArrayList<>();
				tempSubList.addAll(appDataSubscriptionModel.getTowns());
				tempSubList.add(event.getNewsSubscriptionModel().getTowns().get(0));
				ApplicationData.getInstance().setNewsSubscriptionModel(new NewsSubscriptionModel(tempSubList));
			}
		} else {
			ApplicationData.getInstance().setNewsSubscriptionModel(event.getNewsSubscriptionModel());
		}

		newsRegistrationFinished();
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(NewsCategoriesRegisterError event) {
		// Remove sticky event so we don't process the same event twice
		EventBus.getDefault().removeStickyEvent(event);

		// A failed registration still finishes the skip, so the town is saved without push news.
		newsRegistrationFinished();
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(NewsCategoriesLoaded event) {
		// Remove sticky event so we don't process the same event twice
		EventBus.getDefault().removeStickyEvent(event);

		// Successful category loading leads on to push registration, whose result arrives as one
		// of the register events.
		registerForPushCategories(event.getNewsSubscriptionModel());
	}

	@Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
	public void onEvent(NewsCategoriesLoadingError event) {
		// Remove sticky event so we don't process the same event twice
		EventBus.getDefault().removeStickyEvent(event);

		// A category loading failure ends the same way as a registration failure.
		newsRegistrationFinished();
	}

	@Override
	public void onStart() {
		// Registering in onStart delivers any sticky event posted while the activity was stopped;
		// unregistering in onStop keeps events from reaching a hidden activity.
		EventBus.getDefault().register(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
		EventBus.getDefault().unregister(this);
	}

	// Handle clicks on back button in the app bar
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The up arrow just finishes this step and returns to whichever activity started it,
		// unlike the offline dialog, which navigates up to the declared parent.
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
