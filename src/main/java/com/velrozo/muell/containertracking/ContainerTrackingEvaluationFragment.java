/*
 * Fetches container-tracking collection events for the device's registration token, groups them by
 * year and month, and shows one card per month, newest first, with a colored pollution rating for
 * each event. onCreate adds a delete item to the MainActivity toolbar and starts the request. The
 * response callback stores the parsed overview and calls setupList, which adds cards to the view
 * made by onCreateView. The toolbar item opens a confirmation dialog and then calls
 * detachContainer, which on success clears the stored chip id and switches MainActivity to the
 * tracking screen. A failed load offers retry or back navigation; a failed detach shows a toast.
 */
package com.velrozo.muell.containertracking;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.velrozo.muell.ApplicationData;
import com.velrozo.muell.LoadingErrorFunctions;
import com.velrozo.muell.MainActivity;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.containerTracking.ContainerCollectionEvent;
import com.velrozo.muell.datatypes.containerTracking.ContainerTrackingOverview;
import com.velrozo.muell.helper.Helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.Instant;

public class ContainerTrackingEvaluationFragment extends Fragment
{
	//view
	private class ViewHolder
	{
		/**
		 * The LinearLayout from container_tracking_list that rows and separators are appended to.
		 */
		LinearLayout list;
	}

	//misc
	ContainerTrackingOverview containerTrackingEvaluation = null;
	/**
	 * Maps year to month-of-year (1 to 12 in Joda) to events, in the order the response lists
	 * them. setupList appends to it, and nothing in this class clears it.
	 */
	HashMap<Integer, HashMap<Integer, ArrayList<ContainerCollectionEvent>>> yearSortedEvents = new HashMap<>();
	/**
	 * Log tag for exceptions caught in the two network callbacks.
	 */
	private String TAG = "ContainerTrackingEvaluation";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The toolbar item is added here and removed in onDestroy or after a successful detach.
		// This relies on the host activity being a MainActivity.
		initOptionsMenu();
		// The request starts before onCreateView runs; its callback later calls setupList, which
		// needs getView() to return the inflated root.
		loadData();
	}

	/**
	 * LifecycleOwner callback
	 *
	 * Inflate the layout for this fragment
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// setupList later looks up R.id.linearla inside this root and appends the month cards to
		// it.
		View rootView = inflater.inflate(R.layout.activity_calendar, container, false);
		((TextView)rootView.findViewById(R.id.headerIntroTV)).setText(R.string.container_tracking_evaluation_intro);

		return rootView;
	}

	/**
	 * LifecycleOwner callback
	 *
	 * Remove the options menu from the toolbar
	 */
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// This clears every item in the shared toolbar menu, not only the one added here.
		clearToolbarMenu();
	}

	/**
	 * Inflate the list of one evaluation and return it
	 * @param containerCollectionEvents The list of events to show in the view
	 * @return inflated list
	 */
	private View getEvaluationView(ArrayList<ContainerCollectionEvent> containerCollectionEvents){
		// Builds the rows for one month in the order of the given list.
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.container_tracking_list, null);

		ViewHolder holder = new ViewHolder();
		holder.list = view.findViewById(R.id.list);
		view.setTag(holder);

		for (int i = 0; i<containerCollectionEvents.size(); i++)
		{
			ContainerCollectionEvent event = containerCollectionEvents.get(i);

			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout row = (LinearLayout) inflater.inflate(R.layout.container_tracking_evaluation_row, null);

			TextView date = row.findViewById(R.id.date);
			TextView evaluationText = row.findViewById(R.id.evaluationText);
			TextView evaluationScore = row.findViewById(R.id.evaluationScore);

			// Instant.parse expects an ISO-8601 string. If parsing fails, the exception reaches
			// the catch in loadData's callback, which shows the loading error.
			Instant instant = Instant.parse(event.getCollected_at());
			View indicator = row.findViewById(R.id.view1);
			float score = event.getScore();
			// The indicator's background must be a GradientDrawable, otherwise this cast throws.
			GradientDrawable bgShape = (GradientDrawable) indicator.getBackground();

			// The raw float is shown, so a score of 0.75 appears as "…: 0.75".
			evaluationScore.setText(getString(R.string.container_tracking_score) + ": " + event.getScore());
			// The date is formatted in the default time zone as day.month.year.
			date.setText(instant.toDateTime().toString("dd.MM.YYYY"));
			// Scores map to bands as follows: 0.5 or less is small/green, 0.75 is medium/orange,
			// and 1.0 or more is high/red. NaN fails both tests and falls to high.
			if(score <= 0.5)
			{
				evaluationText.setText(getString(R.string.container_tracking_pollution_small));
				bgShape.setColor(ContextCompat.getColor(getActivity(), R.color.green_400));
			}
			else if(score > 0.5 && score < 1)
			{
				evaluationText.setText(getString(R.string.container_tracking_pollution_medium));
				bgShape.setColor(ContextCompat.getColor(getActivity(), R.color.orange_400));
			}
			else
			{
				evaluationText.setText(getString(R.string.container_tracking_pollution_high));
				bgShape.setColor(ContextCompat.getColor(getActivity(), R.color.red_A400));
			}

			holder.list.addView(row);

			// A separator follows every row except the last, so three events give row, line, row,
			// line, row.
			if(i != containerCollectionEvents.size() - 1)
			{
				ImageView separator = new ImageView(getActivity());
				// The line is full-width and 1 pixel tall.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						1
				);
				// These margins are raw pixels, not dp.
				params.setMargins(18, 20, 0, 10);
				separator.setLayoutParams(params);
				separator.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
				holder.list.addView(separator);
			}
		}

		return view;
	}

	/**
	 * Inflate the "No entries" list and return it
	 * @return inflated list
	 */
	private View getNoEntriesView()
	{
		// Reuses the evaluation row layout, but shows only the date field, which carries the
		// no-data text; the indicator, text and score are hidden.
		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = vi.inflate(R.layout.container_tracking_list, null);
		ViewHolder holder = new ViewHolder();

		holder.list = view.findViewById(R.id.list);
		view.setTag(holder);

		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout row = (LinearLayout) inflater.inflate(R.layout.container_tracking_evaluation_row, null);
		row.findViewById(R.id.view1).setVisibility(View.GONE);
		((TextView)row.findViewById(R.id.date)).setText(getString(R.string.container_tracking_no_data));
		row.findViewById(R.id.evaluationText).setVisibility(View.GONE);
		row.findViewById(R.id.evaluationScore).setVisibility(View.GONE);
		holder.list.addView(row);

		return view;
	}

	/**
	 * If data was successfully loaded, this method sorts the events into the correct months and years an inflates all the needed view
	 */
	private void setupList()
	{
		// Only the first tracked container's events are grouped. loadData assigns the field only
		// when the tracked-container array is non-null and non-empty, so the null check on that
		// array is covered there. If any test here fails, nothing is added to the map.
		if(containerTrackingEvaluation != null && containerTrackingEvaluation.getTracked_containers().length > 0 && containerTrackingEvaluation.getTracked_containers()[0].getCollection_events() != null && containerTrackingEvaluation.getTracked_containers()[0].getCollection_events().length > 0)
		{
			for (ContainerCollectionEvent evaluation: containerTrackingEvaluation.getTracked_containers()[0].getCollection_events())
			{
				Instant instant     = Instant.parse(evaluation.getCollected_at());
				// Month and year come from the default time zone, so an event near midnight UTC
				// can fall into a neighboring month on some devices.
				Integer month       = instant.toDateTime().getMonthOfYear();
				Integer year        = instant.toDateTime().getYear();

				// The inner map for a year is created on that year's first event.
				if(yearSortedEvents.get(year) == null)
					yearSortedEvents.put(year, new HashMap<Integer, ArrayList<ContainerCollectionEvent>>());

				if(yearSortedEvents.get(year).get(month)  != null)
				{
					yearSortedEvents.get(year).get(month).add(evaluation);
				}
				else
				{
					ArrayList<ContainerCollectionEvent> eventArrayList        = new ArrayList<>();

					eventArrayList.add(evaluation);
					yearSortedEvents.get(year).put(month, eventArrayList);
				}
			}
		}


		LayoutInflater  inflater = null;
		// getView() must not be null here, so this only works once onCreateView has returned.
		LinearLayout    layout   = getView().findViewById(R.id.linearla);
		// The key sets are copied to lists, sorted ascending and then reversed, so months {3, 11,
		// 7} are shown as 11, 7, 3. The same applies to years.
		ArrayList yearObjects = new ArrayList(Arrays.asList(yearSortedEvents.keySet().toArray()));
		Collections.sort(yearObjects);
		Collections.reverse(yearObjects);

		// No entries to display
		if(yearObjects.size() == 0)
		{
			// No year at all shows a single card holding the no-entries row.
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			CardView cardView = (CardView)inflater.inflate(R.layout.calendar_card_layout_no_entries, null);
			LinearLayout cardLayout = cardView.findViewById(R.id.cardViewLL);
			cardLayout.addView(getNoEntriesView());
			layout.addView(cardView);
		}
		else
		{
			for (Object year: yearObjects)
			{
				ArrayList monthObjects = new ArrayList(Arrays.asList(yearSortedEvents.get(year).keySet().toArray()));
				Collections.sort(monthObjects);
				Collections.reverse(monthObjects);

				for (Object month: monthObjects)
				{
					ArrayList<ContainerCollectionEvent> eventList = yearSortedEvents.get(year).get(month);

					// Every list created above holds at least one event, so this passes for each
					// stored month.
					if(eventList != null && !eventList.isEmpty())
					{
						inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						CardView cardView = (CardView)inflater.inflate(R.layout.calendar_card_layout, null);
						LinearLayout cardLayout = cardView.findViewById(R.id.cardViewLL);
						TextView monthName = cardView.findViewById(R.id.monthNameTV);

						// The header uses the first event's date: the full month name in the
						// default locale plus the year, for example "July" followed by the year.
						Instant instant          = Instant.parse(eventList.get(0).getCollected_at());
						org.joda.time.DateTime dateTime = instant.toDateTime();
						monthName.setText(dateTime.toString("MMMM") + " " + dateTime.getYear());
						cardLayout.addView(getEvaluationView(eventList));
						layout.addView(cardView);
					}
				}
			}
		}
	}

	/**
	 * Loads all the container tracking data to show in the list
	 */
	private void loadData()
	{
		// The dialog cannot be cancelled by the user. It is also handed to Ion and is dismissed in
		// the callback on every outcome.
		final ProgressDialog progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading_data), true);
		progressDialog.setCancelable(false);
		// The registration token is sent as a query parameter of the request.
		String registrationID = Helper.getRegistrationId(getContext());

		// Ion.with(this) ties the request to this fragment.
		Ion.with(this)
			.load("https://service.example/api/container-tracking/collection-events?token=" + registrationID)
			.progressDialog(progressDialog)
			.as(new TypeToken<JsonObject>(){})
			.withResponse()
			.setCallback(new FutureCallback<Response<JsonObject>>()
			{
				@Override
				public void onCompleted(Exception e, Response<JsonObject> response)
				{
					if (progressDialog.isShowing())
						progressDialog.dismiss();

					try
					{
						// A network failure or a missing response leads to the retry/back dialog.
						if (e != null || response == null)
						{
							if (e != null)
								e.printStackTrace();

							showLoadingError();
							return;
						}

						// A non-200 status offers a retry; a response without tracked containers
						// shows the no-entries card.
						if (response.getHeaders().code() == 200)
						{
							Gson gson = new Gson();
							// Gson maps the JSON object onto ContainerTrackingOverview; a null
							// result leaves the field unchanged.
							ContainerTrackingOverview containerTrackingEvaluations = gson.fromJson(response.getResult(), ContainerTrackingOverview.class);

							if(containerTrackingEvaluations != null && containerTrackingEvaluations.getTracked_containers() != null && containerTrackingEvaluations.getTracked_containers().length > 0)
							{
								// The field is replaced only when at least one tracked container
								// came back; otherwise it keeps its earlier value, which starts as
								// null.
								containerTrackingEvaluation = containerTrackingEvaluations;
							}
							// This runs even with no tracked containers, so an empty answer shows
							// the no-entries card instead of an error.
							setupList();
						}
						else
						{
							showLoadingError();
						}
					}
					catch (Exception exc)
					{
						// Exceptions from parsing, date handling or building views are logged and
						// turned into the same error dialog.
						Log.e(TAG, "loadData: " + exc.getMessage());
						showLoadingError();
					}
				}
			});
	}

	/**
	 * Init an optionsMenu to delete the registration and add it to the toolbar
	 */
	private void initOptionsMenu()
	{
		// add(null) gives an item with no title, so only the icon identifies it.
		MenuItem removeContainer = ((MainActivity)getActivity()).getToolbar().getMenu().add(null).setIcon(R.drawable.ic_delete_forever_black_24dp);
		removeContainer.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// SRC_IN tints the icon fully white.
		removeContainer.getIcon().setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white), PorterDuff.Mode.SRC_IN);
		removeContainer.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(final MenuItem item)
			{
				// Detaching happens only after the user confirms; the negative button just closes
				// the dialog.
				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.container_tracking_unregister_title))
						.setMessage(getResources().getString(R.string.container_tracking_unregister_details))
						.setPositiveButton(R.string.container_tracking_unregister, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								detachContainer();
							}
						})
						.setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialogInterface, int i)
							{
								//Dismiss popup
							}
						})
						.show();
				// Returning true marks the click as handled.
				return true;
			}
		});
	}

	/**
	 * Removes the active tracking registration
	 */
	private void detachContainer()
	{
		final ProgressDialog  progressDialog = ProgressDialog.show(getContext(), "", getString(R.string.loading_data), true);
		progressDialog.setCancelable(false);
		// The chip id comes from the currently selected town and is sent with the token as a JSON
		// body.
		TownData townData = ApplicationData.getSelectedTownData();
		JsonObject json   = new JsonObject();
		json.addProperty("chip_id", townData.getAttachedContainerTrackingChipId());
		json.addProperty("token", Helper.getRegistrationId(getContext()));

		// Uses the same progress dialog and response handling pattern as loadData.
		Ion.with(this)
			.load("https://service.example/api/container-tracking/detach-container")
			.progressDialog(progressDialog)
			.setJsonObjectBody(json)
			.as(new TypeToken<JsonObject>(){})
			.withResponse()
			.setCallback(new FutureCallback<Response<JsonObject>>()
			{
				@Override
				public void onCompleted(Exception e, Response<JsonObject> response)
				{
					if (progressDialog.isShowing())
						progressDialog.dismiss();

					try
					{
						if (e != null || response == null)
						{
							if (e != null)
								e.printStackTrace();

							// Network failure or a missing response only shows a toast; the screen
							// stays as it is.
							Toast.makeText(requireContext(), getString(R.string.container_tracking_cancel_error), Toast.LENGTH_SHORT).show();
							return;
						}

						if (response.getHeaders().code() == 200)
						{
							// The town data is read again, its chip id cleared, and the result
							// written back at the selected town index.
							TownData townData = ApplicationData.getSelectedTownData();
							townData.setAttachedContainerTrackingChipId(null);
							ApplicationData.updateTownData(ApplicationData.getSelectedTownIndex(), townData);

							// The menu is cleared before switching screens, because MainActivity
							// is told to show another fragment next.
							clearToolbarMenu();
							((MainActivity)getActivity()).showContainerTrackingFragment();
							Toast.makeText(requireContext(), getString(R.string.container_tracking_cancel_success), Toast.LENGTH_SHORT).show();
						}
						else
						{
							Toast.makeText(requireContext(), getString(R.string.container_tracking_cancel_error), Toast.LENGTH_SHORT).show();
						}
					}
					catch (Exception exc)
					{
						Log.e(TAG, "detachContainer: " + exc.getMessage());
						// Any exception in handling the response gives the same error toast as a
						// failed request.
						Toast.makeText(requireContext(), getString(R.string.container_tracking_cancel_error), Toast.LENGTH_SHORT).show();
					}
				}
			});
	}

	/**
	 * Shows an error message when loading data failed
	 */
	private void showLoadingError()
	{
		// Retry reruns the whole load, including a new progress dialog; cancel leaves the screen.
		Helper.showLoadingError(getContext(), new LoadingErrorFunctions()
		{
			@Override
			public void reloadFunction()
			{
				loadData();
			}

			@Override
			public void cancelFunction()
			{
				// Cancelling the error dialog acts like the back button.
				getActivity().onBackPressed();
			}
		});
	}

	/**
	 * Removes all items from the toolbar menu
	 */
	private void clearToolbarMenu()
	{
		((MainActivity)getActivity()).getToolbar().getMenu().clear();
	}
}
