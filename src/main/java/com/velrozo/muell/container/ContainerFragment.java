/*
 * Builds and submits a container order form: who orders, where it goes, which containers, the
 * delivery and pickup dates, and where the container is placed. onCreate shows a spinner,
 * subscribes to the default EventBus and asks InternetHelper to load the container catalogue,
 * which comes back as a ContainerLoadedEvent that stores the model and builds the form. The other
 * activities it starts report their results as bus events, and each of those handlers updates one
 * field and calls setupView, which rebuilds every row from these fields. The order button checks
 * the required fields, posts the order as JSON through Ion, and clears the form once the user
 * confirms success. Container choices are stored as index pairs into the loaded catalogue, so the
 * catalogue must stay the same while choices exist.
 */
package com.velrozo.muell.container;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.ApplicationDefines;
import com.velrozo.muell.R;
import com.velrozo.muell.container.busevents.ClientAdaptedEvent;
import com.velrozo.muell.container.busevents.ContainerAddedEvent;
import com.velrozo.muell.container.busevents.ContainerDeletedEvent;
import com.velrozo.muell.container.busevents.ContainerLoadedEvent;
import com.velrozo.muell.container.busevents.DateSelectedEvent;
import com.velrozo.muell.container.busevents.DeliveryLocationAdaptedEvent;
import com.velrozo.muell.datatypes.container.Client;
import com.velrozo.muell.datatypes.container.ContainerModel;
import com.velrozo.muell.datatypes.container.ContainerOrderResponse;
import com.velrozo.muell.datatypes.container.ContainerTypesModel;
import com.velrozo.muell.datatypes.container.JSONContainerModel;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.InternetHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContainerFragment extends Fragment {
	
	/**
	 * Shown in onCreate while the catalogue loads; dismissed by onEvent(ContainerLoadedEvent) and
	 * again by onCompletedHandler.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Set only by onEvent(ContainerLoadedEvent); every ContainerSelection index resolves against
	 * its container_types list.
	 */
	private JSONContainerModel containerModel;
	
	private final EventBus bus = EventBus.getDefault();

	/**
	 * A null field means "not entered yet": checkRequiredFields tests client and both dates, and
	 * null text hides the row's detail line.
	 */
	private Client client = null;
	private Client deliveryClient = null;
	private PickerDate deliveryDate = null;
	private PickerDate pickupDate = null;
	private String deliveryLocation = null;
	
	/**
	 * Each entry is a type index plus a container index into containerModel, and its list position
	 * is the index that ContainerDetailsDeleteActivity receives and onEvent(ContainerDeletedEvent)
	 * removes; final, so resetting uses clear().
	 */
	private final ArrayList<ContainerSelection> containerSelection = new ArrayList<>();
	
	/**
	 * Ids passed to getSection and compared again in sectionClicked to route a tapped row.
	 */
	private final int DATE_SECTION = 2;
	private final int CONTAINER_SECTION = 1;
	
	/**
	 * onEvent(DateSelectedEvent) tells the two pickers apart by comparing instances, so these
	 * fields must hold the exact fragments that were shown.
	 */
	private DatePickerFragment pickerDeliveryDate;
	private DatePickerFragment pickerPickupDate;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		progressDialog = new ProgressDialog(getActivity(), R.style.SpinnerTheme);
	    progressDialog.setCancelable(false);
	    progressDialog.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
	    progressDialog.show();

        // EventBus refuses to register the same subscriber twice, hence the check.
        if(!bus.isRegistered(this)){
            bus.register(this);
        }

        // The answer arrives later as a ContainerLoadedEvent; until then the inflated layout stays
        // empty.
        InternetHelper.loadContainers(getActivity());
	}
	
	@Override
	public void onDestroy() {
		// Registration lasts from onCreate to onDestroy, so events posted by the activities
		// started from here still reach the fragment while it is in the background.
		bus.unregister(this);
		super.onDestroy();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Returns only the empty container layout; setupView fills linearLayoutContainer once data
		// exists.
		return inflater.inflate(R.layout.activity_container, container, false);
	}
	
	/**
	 * Default dates: delivery is tomorrow and pickup is two days after that. For example, if today
	 * is the 10th, delivery starts at the 11th and pickup at the 13th; Calendar.add carries over
	 * month ends.
	 */
	private void setupDatePickers() {
		final Calendar c = Calendar.getInstance();

		// delivery date picker
		c.add(Calendar.DATE, 1);
		pickerDeliveryDate = new DatePickerFragment();
		pickerDeliveryDate.setDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
		
		// pickup date picker
		c.add(Calendar.DATE, 2);
		pickerPickupDate = new DatePickerFragment();
		pickerPickupDate.setDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
	}
	
	private void setupView() {
		
		// Once a delivery date is chosen the pickers are kept, so the pickup picker moved by
		// onEvent(DateSelectedEvent) survives the rebuild.
		if (deliveryDate == null) {
			setupDatePickers();
		}
		
		// Requires the fragment's view to exist; callers are the bus handlers, which run after
		// onCreateView.
		LinearLayout contentLayout = getView().findViewById(R.id.linearLayoutContainer);
		// The whole form is rebuilt each time, and the order of the calls below is the order of
		// the rows on screen.
		contentLayout.removeAllViews();
		
		addClientRow(contentLayout);
		addDeliveryAddressRow(contentLayout);
		addContainerRows(contentLayout);
		addDateRows(contentLayout);
		addDeliveryLocationRow(contentLayout);
		addOrderButton(contentLayout);
	}
	
	/**
	 * Shows the ordering client as "street, zip city", or the title alone when no client is set; a
	 * tap opens ContainerClientActivity with the current client, if any.
	 */
	private void addClientRow(final LinearLayout layout) {
		
		String detailText = null;
		
		if (client != null) {
			detailText = client.getStreet() + ", " + client.getZip() + " " + client.getCity();
		}
		
		LinearLayout row = getFilledTemplateRow("Auftraggeber", detailText);
		
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// start client activity
				Intent intent = new Intent(getActivity(), ContainerClientActivity.class);
				if (client != null) {
					intent.putExtra(ContainerClientActivity.EXTRA_CLIENT, client);
				}
				startActivity(intent);
			}
		});

		layout.addView(row);
	}
	
	/**
	 * Same row layout as the client row, but the intent carries both clients and
	 * EXTRA_EDIT_DELIVERY_CLIENT set to true, which marks that the delivery address is being
	 * edited.
	 */
	private void addDeliveryAddressRow(final LinearLayout layout) {
		
		String detailText = null;
		
		if (deliveryClient != null) {
			detailText = deliveryClient.getStreet() + ", " + deliveryClient.getZip() + " " + deliveryClient.getCity();
		}
		
		LinearLayout row = getFilledTemplateRow("Lieferadresse", detailText);
		
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ContainerClientActivity.class);
				if (deliveryClient != null) {
					intent.putExtra(ContainerClientActivity.EXTRA_DELIVERY_CLIENT, deliveryClient);
				}
				if (client != null) {
					intent.putExtra(ContainerClientActivity.EXTRA_CLIENT, client);
				}
				intent.putExtra(ContainerClientActivity.EXTRA_EDIT_DELIVERY_CLIENT, true);
				startActivity(intent);
			}
		});
		
		layout.addView(row);
	}
	
	/**
	 * One row per chosen container, showing the container name over its type name, followed by the
	 * "add container" row. With two choices, positions 0 and 1 are containers and position 2 adds
	 * a new one; handleContainerSectionClick relies on that last position being equal to
	 * containerSelection.size().
	 */
	private void addContainerRows(final LinearLayout layout) {
		
		final ArrayList<SectionItem> items = new ArrayList<>();
	
		for (int i = 0; i < containerSelection.size(); i++) {

			// Resolves the stored type index first, then the container index inside that type.
			final ContainerTypesModel containerType = containerModel.container_types.get(containerSelection.get(i).selectedContainerTypeIndex);

			final ContainerModel container = containerType.containers.get(containerSelection.get(i).selectedContainerIndex);
			items.add(new SectionItem(container.getName(), containerType.getName()));
		}
		
		items.add(new SectionItem("Container hinzufügen", null));
		
		final LinearLayout section = getSection(items.toArray(new SectionItem[items.size()]), CONTAINER_SECTION);
		
		layout.addView(section);
	}
	
	/**
	 * Position 0 is the delivery date and position 1 the pickup date, matching
	 * handleDateSectionClick; an unset date gives null details, which hides that line.
	 */
	private void addDateRows(final LinearLayout layout) {
		
		final LinearLayout section = getSection(new SectionItem[] {
				new SectionItem("Aufstelltermin", getFormattedDate(deliveryDate, "dd.MM.yyyy")), 
				new SectionItem("Abholtermin", getFormattedDate(pickupDate, "dd.MM.yyyy"))}, DATE_SECTION);
		
		layout.addView(section);
	}
	
	private void addDeliveryLocationRow(final LinearLayout layout) {
		
		// A null deliveryLocation shows the title alone, and the same value, null included, is
		// passed to ContainerDeliveryLocationActivity.
		LinearLayout row = getFilledTemplateRow("Abstellort", deliveryLocation);
		
		row.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ContainerDeliveryLocationActivity.class);
				intent.putExtra(ContainerDeliveryLocationActivity.EXTRA_LOCATION, deliveryLocation);
				startActivity(intent);
			}
		});
		
		layout.addView(row);
	}
	
	private void addOrderButton(final LinearLayout layout) {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		// Inflated with no parent; layout.addView attaches it afterwards.
		final LinearLayout orderButton = (LinearLayout) inflater.inflate(R.layout.row_container_order_button, null, false);
		
		final View button = orderButton.findViewById(R.id.sendOrderButton);
		
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendOrder();
			}
		});
		
		layout.addView(orderButton);
	}
	
	/**
	 * Inflates a single row_section with a title, hiding the detail text when detail is null.
	 */
	private LinearLayout getFilledTemplateRow(final String title, final String detail) {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		final LinearLayout row = (LinearLayout) inflater.inflate(R.layout.row_section, null, false);
		
		final TextView title_text = row.findViewById(R.id.title);
		final TextView detail_text = row.findViewById(R.id.details);
		
		title_text.setText(title);
		
		if (detail == null) {
			detail_text.setVisibility(View.GONE);
		} else {
			detail_text.setVisibility(View.VISIBLE);
			detail_text.setText(detail);
		}
		
		return row;
	}
	
	/**
	 * Inflates row_section, empties its inner layout, and adds one tappable row per item with
	 * separators only between rows, so three items give row, separator, row, separator, row. Each
	 * row's tap reports sectionId and its own index to sectionClicked. A null array returns the
	 * empty section.
	 */
	private LinearLayout getSection(final SectionItem[] items, final int sectionId) {
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		
		final LinearLayout section = (LinearLayout) inflater.inflate(R.layout.row_section, null, false);
		
		final LinearLayout inner = section.findViewById(R.id.sectionInnerLL);
		inner.removeAllViews();
		
		if (items == null) {
			return section;
		}
		
		for (int i = 0; i < items.length; i++) {
		
			final LinearLayout item = (LinearLayout) inflater.inflate(R.layout.row_subtitle_indicator, null, false);
			final View separator = inflater.inflate(R.layout.separator, null, false);
			
			final TextView title = item.findViewById(R.id.title);
			final TextView details = item.findViewById(R.id.details);

			title.setText(items[i].title);
			
			if (items[i].details != null) {
				details.setText(items[i].details);
				details.setVisibility(View.VISIBLE);
			} else {
				details.setVisibility(View.GONE);
			}
			
			// Copy the loop index into a final local so the click listener captures this row's
			// position.
			final int j = i;
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					sectionClicked(sectionId, j);
				}
			});
			
			inner.addView(item);
			
			// Skips the separator after the last row, so a section with one row has none.
			if (items.length > 1 && i < items.length - 1)
				inner.addView(separator);
		}
		
		return section;
	}
	
	/**
	 * Routes a tap by section id; any other id is ignored.
	 */
	private void sectionClicked(final int section, final int position) {
		
		if (section == DATE_SECTION) {
			
			handleDateSectionClick(position);
			
		} else if (section == CONTAINER_SECTION) {
			
			handleContainerSectionClick(position);
		}
	}
	
	private void handleDateSectionClick(final int position) {
		
		// Positions other than 0 and 1 do nothing.
		switch (position) {
		case 0:
			// Pickers are recreated by setupView until a delivery date is chosen; this always shows
			// the current instance.
			pickerDeliveryDate.show(getActivity().getSupportFragmentManager(), "deliveryDatePicker");
			break;
		case 1:
			pickerPickupDate.show(getActivity().getSupportFragmentManager(), "pickupDatePicker");
			break;
		}
	}
	
	private void handleContainerSectionClick(final int position) {
		
		// The trailing "add container" row sits at index containerSelection.size(), one past the
		// last chosen container.
		if (position == containerSelection.size()) {
			
			// user clicked on "add container" so start overview activity
			Intent intent = new Intent(getActivity(), ContainerTypeOverviewListActivity.class);
			// The intent needs an ArrayList, so the types are copied into one; the key is defined
			// in ContainerOverviewListActivity.
			intent.putParcelableArrayListExtra(ContainerOverviewListActivity.EXTRA_CONTAINER_TYPES, new ArrayList<>(containerModel.container_types));
			startActivity(intent);
			
			return;
		}
		
		ContainerTypesModel containerType = containerModel.container_types.get(containerSelection.get(position).selectedContainerTypeIndex);
		ContainerModel container = containerType.getContainers().get(containerSelection.get(position).selectedContainerIndex);
		
		Intent intent = new Intent(getActivity(), ContainerDetailsDeleteActivity.class);
		intent.putExtra(ContainerDetailsDeleteActivity.EXTRA_CONTAINER, container);
		// Position is this container's index in containerSelection, the value
		// onEvent(ContainerDeletedEvent) removes.
		intent.putExtra(ContainerDetailsDeleteActivity.EXTRA_CONTAINER_SELECTION_INDEX, position);
		startActivity(intent);
	}
	
	/**
	 * After validation, builds {"order": {...}} with dates, location, town, invoice and delivery
	 * addresses and container ids, then posts it and hands the reply to onCompletedHandler.
	 * deliveryClient is not checked here; onEvent(ClientAdaptedEvent) copies the ordering client
	 * into it when none has been set.
	 */
	private void sendOrder() {
		
		if (!checkRequiredFields()) {
			return;
		}
		
		Town town = ApplicationData.getSelectedTownData().getTown();
		
		JSONObject order = new JSONObject();
		JSONObject invoice_address;
		JSONObject delivery_address;

		try {
			// Server dates use yyyy-MM-dd; PickerDate months are zero-based, so day 5 of month 2
			// prints as "-03-05".
			order.put("assembly", getFormattedDate(deliveryDate, "yyyy-MM-dd"));
			order.put("collection", getFormattedDate(pickupDate, "yyyy-MM-dd"));
			order.put("payment_type_id", "1");
			order.put("position", deliveryLocation);
			order.put("town_id", town.getId());

			invoice_address = new JSONObject();
			invoice_address.put("name", client.getName());
			invoice_address.put("street", client.getStreet());
			invoice_address.put("zip", client.getZip());
			invoice_address.put("city", client.getCity());
			invoice_address.put("phone", client.getPhone());
			invoice_address.put("email", client.getEmail());

			order.put("invoice_address", invoice_address);

			delivery_address = new JSONObject();
			delivery_address.put("name", deliveryClient.getName());
			delivery_address.put("street", deliveryClient.getStreet());
			delivery_address.put("zip", deliveryClient.getZip());
			delivery_address.put("city", deliveryClient.getCity());
			delivery_address.put("phone", deliveryClient.getPhone());
			delivery_address.put("email", deliveryClient.getEmail());
			
			order.put("delivery_address", delivery_address);
			
			// One id per chosen container, turned into text by concatenating it with "", so the
			// same container chosen twice appears twice.
			List<String> containerIds = new ArrayList<>();
			ContainerSelection currentSelection;
			
			for (int i = 0; i < containerSelection.size(); i++) {
				currentSelection = containerSelection.get(i);
				
				containerIds.add(containerModel.container_types.get(currentSelection.selectedContainerTypeIndex).containers
						.get(currentSelection.selectedContainerIndex).getId() + "");
			}
			
			order.put("containers", new JSONArray(containerIds));
			
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("order", order);

			// The org.json tree is parsed again into a Gson JsonObject, whose string form becomes
			// the request body.
			JsonParser parser = new JsonParser();
			JsonObject gsonObject = parser.parse(jsonObject.toString()).getAsJsonObject();
			
			Ion.with(this)
			
			.load("https://orders.example/api/order/containers")
			
			.setHeader("Content-Type", "application/json")
			.setHeader("Authorization", ApplicationDefines.AUTHORIZATION)
			.setHeader("Host", InternetHelper.getHost("https://orders.example/api/order/containers"))
			
			.setStringBody(gsonObject.toString())
			.as(new TypeToken<ContainerOrderResponse>(){})
			.setCallback(new FutureCallback<ContainerOrderResponse>() {
				@Override
				public void onCompleted(Exception e, ContainerOrderResponse result) {
					onCompletedHandler(e, result);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs when the request finishes: an exception or a null reply shows an error dialog and keeps
	 * the form; otherwise a success dialog is shown and the form is reset only when OK is pressed.
	 */
	private void onCompletedHandler(final Exception e, final ContainerOrderResponse result) {
		
		progressDialog.dismiss();
		
		if (e != null || result == null) {
			
			if (e != null) {
				e.printStackTrace();
			}
			
			// show error message
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			// Error and success share the title and differ only in the message.
			builder.setTitle(getString(R.string.ContainerOverview_Order_Sent_Title));
			builder.setMessage(getString(R.string.ContainerOverview_Order_Sending_Error_Message));
			builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing to do here
				}
			});
    		builder.show();
		} else {
			
			// show alert dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			
			builder.setTitle(getString(R.string.ContainerOverview_Order_Sent_Title));
			builder.setMessage(getString(R.string.ContainerOverview_Order_Sent_Message));
			builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					clearInputFields();
				}
			});
    		builder.show();
		}
	}
	
	/**
	 * Resets the form to its starting state; with deliveryDate null, setupView also makes fresh
	 * pickers with the default dates.
	 */
	private void clearInputFields() {

        client = null;
        deliveryClient = null;
        deliveryLocation = null;
        deliveryDate = null;
        pickupDate = null;
        containerSelection.clear();
		
		setupView();
	}
	
	/**
	 * Checks in order: client, at least one container, delivery date, pickup date. The first
	 * missing one shows a single alert and returns false; the placement location is not required.
	 */
	private boolean checkRequiredFields() {
		
		if (!clientFilledOut()) {
			
			// client isn't entered -> show alert and stop processing
			showMissingRequiredFieldAlert(getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_MissingClient));
			return false;
		}
		
		if (!containerFilledOut()) {
			
			// no container is selected -> show alert and stop processing
			showMissingRequiredFieldAlert(getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_MissingContainer));
			return false;
		}
		
		if (!deliveryDateFilledOut()) {
			
			// delivery date isn't set -> show alert and stop processing
			showMissingRequiredFieldAlert(getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_DeliveryDate));
			return false;
		}
		
		if (!pickUpDateFilledOut()) {
			
			// pickup date isn't set -> show alert and stop processing
			showMissingRequiredFieldAlert(getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_PickUpDate));
			return false;
		}
		
		return true;
	}
	
	private boolean clientFilledOut() {
		
		return client != null;
	}
	
	private boolean containerFilledOut() {
		
		return containerSelection != null && containerSelection.size() > 0;
	}
	
	private boolean deliveryDateFilledOut() {
		
		return deliveryDate != null;
	}
	
	private boolean pickUpDateFilledOut() {
		
		return pickupDate != null;
	}
	
	private void showMissingRequiredFieldAlert(final String message) {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		
		builder.setTitle(getString(R.string.ContainerOverview_Order_RequiredFieldsMissing_Title));
		builder.setMessage(message);
		builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// nothing to do here
			}
		});
		builder.show();
	}
	
	/**
	 * Returns null for an unset date, which hides the detail text of that row. Calendar.set keeps
	 * the current time of day, but only the date fields in the pattern are printed.
	 */
	private String getFormattedDate(final PickerDate picker, final String format) {
		
		if (picker == null) {
			return null;
		}
		
		final Calendar c = Calendar.getInstance();
		c.set(picker.year, picker.month, picker.day);
		return new SimpleDateFormat(format).format(c.getTime());
	}
	
	/**
	 * A null catalogue shows a loading error and leaves the form unbuilt; otherwise the model is
	 * stored and the form is built for the first time.
	 */
	@Subscribe
	public void onEvent(final ContainerLoadedEvent event) {
		
		progressDialog.dismiss();
		
		if (event.container == null) {
			
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
			alertDialog.setTitle(getString(R.string.ContainerOverview_ErrorLoading_Title));
			alertDialog.setMessage(getString(R.string.ContainerOverview_ErrorLoading_Message));
			alertDialog.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// nothing to do here
				}
			});
			alertDialog.show();
			
		} else {
			
			// setup view
			containerModel = event.container;

			setupView();
		}
	}
	
	/**
	 * A delivery event replaces deliveryClient, even with null. A client event sets client and
	 * copies it into deliveryClient only when no delivery address exists yet, so once a separate
	 * delivery address is set, later client changes leave it alone.
	 */
	@Subscribe
	public void onEvent(final ClientAdaptedEvent event) {
		
		if (event.isDeliveryClient) {
			deliveryClient = event.client;
		} else {
			client = event.client;

            if(client != null) {
                if(deliveryClient == null) {
                    deliveryClient = client;
                }
            }
		}
		
		setupView();
	}
	
	/**
	 * Appends a choice without checking for duplicates; the same container can be listed and
	 * ordered more than once.
	 */
	@Subscribe
	public void onEvent(final ContainerAddedEvent event) {
		
		containerSelection.add(new ContainerSelection(event.selectedContainerTypeIndex, event.selectedContainerIndex));
		setupView();
	}
	
	/**
	 * Finds the sender by instance. A delivery date recreates the pickup picker to start on the
	 * day after it, but only while no pickup date is chosen; choosing delivery on the 20th makes
	 * pickup start on the 21st. Since deliveryDate is then non-null, setupView keeps that new
	 * picker.
	 */
	@Subscribe
	public void onEvent(final DateSelectedEvent event) {
		
		final Calendar c = Calendar.getInstance();
		// Month is zero-based, as it comes from the date dialog.
		c.set(event.year, event.month, event.day);
		
		if (event.datePickerFragment == pickerDeliveryDate) {

			if (pickupDate == null) {
                c.add(Calendar.DAY_OF_MONTH, 1);

                pickerPickupDate = new DatePickerFragment();
                pickerPickupDate.setDate(c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH), c.get(Calendar.YEAR));
            }
			
			// Stored after the pickup picker is replaced, so setupView no longer rebuilds the
			// pickers.
			deliveryDate = new PickerDate(event.day, event.month, event.year);
			
		} else if (event.datePickerFragment == pickerPickupDate) {
			
			pickupDate = new PickerDate(event.day, event.month, event.year);
		}

		setupView();
	}
	
	@Subscribe
	public void onEvent(final DeliveryLocationAdaptedEvent event) {
		
		deliveryLocation = event.location;
		setupView();
	}
	
	@Subscribe
	public void onEvent(final ContainerDeletedEvent event) {
		
		// Removes by position; ArrayList shifts later entries down, and the rebuilt rows take on
		// the new positions. An index out of range throws.
		containerSelection.remove(event.containerSelectionIndex);
		setupView();
	}
	
}
