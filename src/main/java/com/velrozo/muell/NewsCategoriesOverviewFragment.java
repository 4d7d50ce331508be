/*
 * Shows loaded news grouped by category as cards and lets the user choose which categories appear.
 * With several categories each card lists up to three titles plus a link to the rest. onCreateView
 * shows a spinner, registers on the EventBus and starts InternetHelper.loadNews. The
 * NewsLoadedEvent handler stores the model, sorts news into newsMap by category id, resets the
 * selection and builds the view. setupView draws one card per checked category that has news,
 * getNewsSection and getSectionLayout build each card and its rows, and taps open
 * ShowDetailActivity for one item or NewsCategoryDetails for a whole category. The checked array
 * is indexed like jsonNewsModel.categories.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.velrozo.muell.busevents.NewsLoadedEvent;
import com.velrozo.muell.datatypes.news.JsonNewsModel;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.datatypes.news.NewsCategory;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class NewsCategoriesOverviewFragment extends Fragment {

	private final EventBus bus = EventBus.getDefault();
	/**
	 * Holds one flag per entry of jsonNewsModel.categories, in the same order, and is set to all
	 * true after each load.
	 */
	private boolean[] checked;
	/**
	 * Spinner shown from onCreateView until the news event arrives.
	 */
	private ProgressDialog pd;
	private View view;

	private JsonNewsModel jsonNewsModel = null;
	/**
	 * Only categories with at least one news item become keys, and each value is that category's
	 * list of News.
	 */
	private Map<NewsCategory, List> newsMap = new HashMap<NewsCategory, List>();

	/***
	 * Default-Konstruktor
	 */
	public NewsCategoriesOverviewFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// show spinner
		pd = new ProgressDialog(getActivity(), R.style.SpinnerTheme);
		pd.setCancelable(false);
		pd.setProgressStyle(android.R.style.Widget_ProgressBar_Small);
		// The spinner cannot be cancelled, so the screen waits for the load result.
		pd.show();

		// The guard avoids a second registration, which EventBus rejects with an exception.
		if (!bus.isRegistered(this)) {
			bus.register(this);
		}
		// The result is delivered to onEvent as a NewsLoadedEvent.
		InternetHelper.loadNews(getActivity());
		// While no model is loaded, this yields an empty array.
		checked = getCheckedCategories();
		setHasOptionsMenu(true);
		view = inflater.inflate(R.layout.activity_overview, container, false);
		return view;
	}

	@Override
	public void onDestroyView() {
		// registered again by the next onCreateView
		bus.unregister(this);
		super.onDestroyView();
	}

	/**
	 * Holds a card's title, content container and colour dot, and is stored as the card's tag.
	 */
	static class ViewHolder {
		TextView titleView;
		LinearLayout contentLayout;
		View colorView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	private void setupView() {
		LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.ll);
		linearLayout.removeAllViews();
		linearLayout.setOrientation(LinearLayout.VERTICAL);

		// show the no items message and hide the content until data is found
		view.findViewById(R.id.rl_no_item).setVisibility(View.VISIBLE);
		view.findViewById(R.id.scrollViewContent).setVisibility(View.GONE);
		view.findViewById(R.id.header).setVisibility(View.GONE);
		
		//loop over categories
		for (int i =0; i<jsonNewsModel.categories.size(); i++) {
			//take from newsMap only requested categories
			NewsCategory category = this.jsonNewsModel.categories.get(i);
			// Categories without news are absent from newsMap, and unchecked ones are skipped by
			// their index in checked.
			if (newsMap.containsKey(jsonNewsModel.categories.get(i)) && checked[i]) {
				linearLayout.addView(getNewsSection(jsonNewsModel.categories, category, newsMap.get(category)));

				// we found data to display, so the no items message can be hidden
				view.findViewById(R.id.rl_no_item).setVisibility(View.GONE);
				view.findViewById(R.id.scrollViewContent).setVisibility(View.VISIBLE);
			}
		}
	}

	// Returns the "Tile" with Category Name, Color, and list of news with click
	// listeners
	private View getNewsSection(List<NewsCategory> categories, NewsCategory category, List<News> newsEvents) {
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mainLayout = inflater.inflate(R.layout.cards_item, null);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.titleView = (TextView) mainLayout.findViewById(R.id.textView1);
		viewHolder.contentLayout = (LinearLayout) mainLayout.findViewById(R.id.linear);
		viewHolder.colorView = mainLayout.findViewById(R.id.colorView);
		mainLayout.setTag(viewHolder);

		// Add a LinearLayout CardView
		View linearLayout = getSectionLayout(categories, category, newsEvents);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.setMargins(0, 0, 0, 0);

		viewHolder.contentLayout.addView(linearLayout, layoutParams);

		// Add the colored dot
		viewHolder.titleView.setText(category.name);
		// The category colour is normalised by Helper.getParseableHexColor before parsing. An
		// unparseable value hides the dot instead of failing the card.
		try
		{
			viewHolder.colorView.setBackgroundColor(Color.parseColor(Helper.getParseableHexColor(category.color)));
			viewHolder.colorView.setVisibility(View.VISIBLE);
		}
		catch (Exception e) {
			e.printStackTrace();
			viewHolder.colorView.setVisibility(View.GONE);
		}

		return mainLayout;
	}

	private View getSectionLayout(List<NewsCategory> categories, NewsCategory category, List<News> newsEvents) {
		LinearLayout dynamicLinearLayout = new LinearLayout(getActivity());
		dynamicLinearLayout.setOrientation(LinearLayout.VERTICAL);

		// A single category lists every item, while several categories cap the list at three. For
		// example, 5 news in one of 4 categories gives 3 titles and a "2 more" link.
		int maxIndex = newsEvents.size();
		// if there is more than one category, only 3 entries are displayed
		if (categories.size() > 1) {
			maxIndex = 3;
		}

		for (int i = 0; i < maxIndex && i < newsEvents.size(); i++) {
			final TextView newsText = new TextView(getActivity());
			newsText.setText(newsEvents.get(i).getTitle());
			newsText.setTag(newsEvents.get(i));
			TextViewCompat.setTextAppearance(newsText, android.R.style.TextAppearance_Small);
			// The titles are clickable, and will open up the detailed news activity
			int[] attrs = new int[] {android.R.attr.selectableItemBackground};
			// The theme's selectable background gives the row touch feedback. The TypedArray is
			// recycled right after the drawable is read.
			TypedArray ta = getActivity().obtainStyledAttributes(attrs);
			Drawable drawableFromTheme = ta.getDrawable(0);
			ta.recycle();
			newsText.setBackground(drawableFromTheme);
			newsText.setPadding(4, 8, 4, 8);
			newsText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The News object stored in the view's tag is passed to showNews.
					showNews((News) newsText.getTag());
				}
			});
			dynamicLinearLayout.addView(newsText);
			// A separator follows each row except the list's last item. With several categories
			// and 5 news, rows 0 to 2 each get one, so a line also sits between the last title and
			// the "more" link.
			if ((i != newsEvents.size() - 1 && i != 3) || (i != newsEvents.size() - 1 && categories.size() == 1)) {
				// add line between entries
				ImageView imageView = new ImageView(getActivity());
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
				layoutParams.setMargins(5, 15, 5, 15);
				imageView.setLayoutParams(layoutParams);
				imageView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.separator_color));
				dynamicLinearLayout.addView(imageView);
			}
		}

		// The link counts the items left out. For example, 7 news gives "4" followed by the
		// localised more-news text.
		if (categories.size() > 1 && newsEvents.size() > 3) {
			final TextView textView = new TextView(getActivity());
			textView.setText(newsEvents.size() - 3 + " " + getString(R.string.MainOverview_SectionTitles_MoreNews));
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			TextViewCompat.setTextAppearance(textView, android.R.style.TextAppearance_Small);
			// The show more text is clickable and will start up the category list activity
			int[] attrs = new int[] {android.R.attr.selectableItemBackground};
			TypedArray ta = getActivity().obtainStyledAttributes(attrs);
			Drawable drawableFromTheme = ta.getDrawable(0);
			ta.recycle();
			textView.setBackground(drawableFromTheme);
			textView.setPadding(4, 8, 4, 8);
			textView.setTag(newsEvents);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// put bundle which activity will use to find out what tile it is
					Bundle newBundle = new Bundle();
					// The whole category list is serialised with Gson and passed to
					// NewsCategoryDetails under BUNDLE_NEWS.
					String newsString = new Gson().toJson(textView.getTag());
					newBundle.putString("BUNDLE_NEWS", newsString);
					Intent myIntent = new Intent(getActivity(), NewsCategoryDetails.class);
					myIntent.putExtras(newBundle);
					startActivity(myIntent);
				}
			});
			dynamicLinearLayout.addView(textView);
		}
		return dynamicLinearLayout;
	}

	@Subscribe
	public void onEvent(NewsLoadedEvent event) {
		// Removes the event from EventBus's sticky store so it is not replayed later.
		EventBus.getDefault().removeStickyEvent(event);
		pd.dismiss();

		// A missing event, model or news list is treated as "no news": a dialog informs the user,
		// and the stored data and view stay as they were.
		if (event == null || event != null && event.newsModel == null ||
				event != null && event.newsModel != null && event.newsModel.news == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(getString(R.string.title_activity_news));
			builder.setMessage(getString(R.string.no_news));
			builder.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
				}
			});
			builder.show();
			return;
		}

		jsonNewsModel = event.newsModel;

		// clear data
		newsMap = new HashMap<NewsCategory, List>();
		// put news to categories
		for (NewsCategory category : jsonNewsModel.categories) {
			List<News> singleCatNews = new ArrayList<News>();
			for (News news : jsonNewsModel.news) {
				// A news item can carry several category ids. The break stops after the first
				// match, so each item is added at most once per category.
				for (int i : news.category_ids) {
					if (category.id == i) {
						singleCatNews.add(news);
						break;
					}
				}
			}
			// only add this category if we have news here
			if (singleCatNews.size() > 0) {
				newsMap.put(category, singleCatNews);
			}
		}

		// All categories are selected again, and the array is sized to the new category list so
		// setupView can index it.
		checked = getCheckedCategories();
		// The options menu is rebuilt now that data exists.
		getActivity().invalidateOptionsMenu();
		setupView();
	}

	private void showNews(News news) {
		Intent i = new Intent(getActivity(), ShowDetailActivity.class);
		// Formats the date as weekday, day, month and year in the device locale.
		String date = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault()).format(news.getDate());
		//(title,text,image,date)
		String[] details = new String[4];
		details[0] = news.getTitle();
		details[1] = news.getText();
		details[2] = news.getImageUrl();
		details[3] = date;

		i.putExtra("details", details);
		startActivity(i);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.news_categories, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.newsCategories:
				setCategories();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private void setCategories() {
		// check if we have something to show
		if (jsonNewsModel == null || jsonNewsModel.categories == null) {
			return;
		}

		String[] items = new String[jsonNewsModel.categories.size()];
		for (int i = 0; i < jsonNewsModel.categories.size(); i++) {
			items[i] = jsonNewsModel.categories.get(i).name;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		// The dialog opens with the current flags in checked, and the listener writes ticked boxes
		// into that same array.
		builder.setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
				if (isChecked) {
					checked[indexSelected] = true;
				}
			}
		}).setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
			// Confirming rebuilds the cards from the current flags.
			@Override
			public void onClick(DialogInterface dialog, int id) {
				// show news with selected categories
				setupView();
			}
		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Selects every category and also stores the array in the field. When no model is loaded it
	 * returns an empty array.
	 */
	private boolean[] getCheckedCategories() {
		if (jsonNewsModel == null || jsonNewsModel.categories == null) {
			return new boolean[0];
		}
		checked = new boolean[jsonNewsModel.categories.size()];
		for (int i = 0; i < checked.length; i++) {
			checked[i] = true;
		}
		return checked;
	}
}
