/*
 * Lets the user pick, per town, which news categories to receive pushes for, and sends that choice
 * to the server. When online, onCreate starts loading the available categories and shows a
 * blocking progress dialog. The result arrives as a sticky EventBus event; its handler stores it
 * in loadedNewsSubscriptionModel and builds one checkbox row per category. setCheckedCategories
 * marks the categories already in the saved subscription model, and taps flip isSelected in the
 * loaded model. saveSettings posts the selected ids and, on HTTP 200, saves the pruned model and
 * reloads.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NavUtils;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.velrozo.muell.busevents.NewsCategoriesLoaded;
import com.velrozo.muell.busevents.NewsCategoriesLoadingError;
import com.velrozo.muell.datatypes.news.NewsCategory;
import com.velrozo.muell.datatypes.news.NewsSubscription;
import com.velrozo.muell.datatypes.news.NewsSubscriptionModel;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

public class NewsPushSettings extends MuellAppCompatActivity {
    /**
     * Holds the categories offered by the server, with isSelected as the single record of the
     * checkboxes. It stays null until the loaded event arrives, which is why saveSettings checks
     * it.
     */
    private NewsSubscriptionModel loadedNewsSubscriptionModel = null;
    /**
     * Created when loading (only online) or saving, so it stays null when the screen opened
     * offline. onStop checks for that.
     */
    private ProgressDialog progressDialog = null;

    /**
     * View references for one category row. getView stores this as the row tag, but
     * setupLinearLayout then replaces that tag with a NewsSubscriptionIndex.
     */
    public class ViewHolder {
        TextView trashName;
        CheckBox box;
        View color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_push);
        setupActionBar();
        invalidateOptionsMenu();

        //check internet connection?
        if (Helper.isOnline(this))
            loadNewsCategoriesForTowns();
        else
        {
            // Offline, nothing is loaded and no progress dialog is created; the OK button
            // navigates up to the parent activity.
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.no_internet_title));
            dialog.setMessage(getString(R.string.no_internet));
            dialog.setPositiveButton(getString(R.string.Button_OK), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    //Go back
                    NavUtils.navigateUpFromSameTask(NewsPushSettings.this);
                    return;
                }});
            dialog.show();
        }
    }

    private void loadNewsCategoriesForTowns()
    {
        // The user cannot cancel this dialog, so it stays until an onEvent handler or onStop
        // dismisses it. The categories are not returned here; they reach this activity only
        // through those handlers.
        progressDialog = ProgressDialog.show(this, getString(R.string.loading_data), "", true);
        progressDialog.setCancelable(false);
        //load news to categorycodes for towns
        Helper.loadNewsCategoriesForTowns(this, ApplicationData.getInstance().getTownIds());
    }

    private void showLoadingError() {
        // Offers only a retry, which shows a new progress dialog and requests the categories
        // again.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.DataLoadError_Message))
                .setPositiveButton(getString(R.string.DataLoadError_Retry), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadNewsCategoriesForTowns();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void setupView()
    {
        LinearLayout container = (LinearLayout) findViewById(R.id.linlayCategories);
        LinearLayout lay = (LinearLayout) findViewById(R.id.linearLayoutContainerNewsCategories);

        // Clearing first keeps rows from being added twice when setupView runs again after a save
        // triggers a reload.
        container.removeAllViews();

        //get saved news categories
        setCheckedCategories();

        // setCheckedCategories must run before this, because getView reads isSelected to set each
        // checkbox.
        setupLinearLayout(container);
    }

    /**
     * Marks each loaded category whose town id and category id both appear in the saved
     * subscription model. Loaded categories absent from the saved model keep the isSelected value
     * they were loaded with, and saved entries with no loaded counterpart are ignored. For
     * example, saved town 5 with category 2, against loaded town 5 with categories 1, 2 and 3,
     * marks only category 2.
     */
    private void setCheckedCategories()
    {
        NewsSubscriptionModel selectedNewsCategories = ApplicationData.getNewsSubscriptionModel();

        if (selectedNewsCategories != null) {
            for (int i = 0; i < selectedNewsCategories.getTowns().size(); i++) {

                // loadedNewsSubscriptionModel must already be set. The loops compare every saved
                // town with every loaded town, then every category pair within a matching town.
                for (int k = 0; k < loadedNewsSubscriptionModel.getTowns().size(); k++) {
                    NewsSubscription selected = selectedNewsCategories.getTowns().get(i);
                    NewsSubscription loaded = loadedNewsSubscriptionModel.getTowns().get(k);

                    if (selected.getId() == loaded.getId()) {
                        for (int m = 0; m < selected.getCategories().size(); m++) {
                            for (int q = 0; q < loaded.getCategories().size(); q++) {
                                NewsCategory selectedCategory = selected.getCategories().get(m);
                                NewsCategory loadedCategory = loaded.getCategories().get(q);
                                if (selectedCategory.id == loadedCategory.id) {
                                    loadedNewsSubscriptionModel.getTowns().get(k).getCategories().get(q).isSelected = true;
                                    // Ends only the search for this saved category; the outer
                                    // loops continue.
                                    break;
                                }
                            }
                            //check if selected category or subcategory is available in loaded categories
                        }
                    }
                }

            }
        }
    }

    /**
     * Collects the ids of all selected categories from every town into one flat list and posts
     * them with the device registration token. For example, town A with category 1 selected and 2
     * not, plus town B with category 7 selected, gives the categories array [1, 7]. Without a
     * loaded model nothing happens; an empty selection still posts an empty array.
     */
    public void saveSettings(View view) {
        //set selection categories
        ArrayList<Integer> selectedCategoryIds = new ArrayList<Integer>();
        if (loadedNewsSubscriptionModel != null && loadedNewsSubscriptionModel.getTowns() != null) {
            for (NewsSubscription town : loadedNewsSubscriptionModel.getTowns()) {
                if (town.getCategories() != null) {
                    for (NewsCategory selectedCategory : town.getCategories()) {
                        //check if we have to add this categorycode to post parameters (categorycode is selected)
                        if (selectedCategory.isSelected)
                            selectedCategoryIds.add(new Integer(selectedCategory.id));
                    }
                }
            }

            //send selected categories to server and wait for response, if successfull save selection in app model
            try {
                //build post data with all selected categories
                JSONObject sendObject = new JSONObject();
                sendObject.put("token", Helper.getRegistrationId(this));
                // The object takes the form {"token": ..., "categories": [...]} and is sent as the
                // multipart field "data".
                sendObject.put("categories", new JSONArray(selectedCategoryIds));

                //show progress
                progressDialog = ProgressDialog.show(this, getString(R.string.News_SaveSettings), "", true);
                // Replaces the reference to the loading dialog; the same dialog is also handed to
                // Ion for progress updates, and the callback dismisses it.
                progressDialog.setCancelable(false);

                //send update to server
                Ion.with(this)
                        .load("https://api.collection-service.example/api/subscribe_categories")
                        .setHeader("Authorization", ApplicationDefines.AUTHORIZATION)
                        .setHeader("Host", InternetHelper.getHost("https://api.collection-service.example/api/subscribe_categories"))
                        .setTimeout(20000)
                        .progressDialog(progressDialog)
                        .setMultipartParameter("data", sendObject.toString())
                        .asString()
                            .withResponse()
                        .setCallback(new FutureCallback<Response<String>>() {
                            // Runs once the request ends, including after the 20000 ms (20 s)
                            // timeout; the dialog is dismissed first, whatever the outcome.
                            @Override
                            public void onCompleted(Exception e, Response<String> result) {

                                //checke result
                                progressDialog.dismiss();
                                // Only an HTTP 200 response counts as success. A non-200 response
                                // without an exception ends with nothing more than the dismissed
                                // dialog.
                                if (result != null && result.getHeaders().code() == 200)
                                {
                                    //copy settings to model and save model
                                    for (int i = 0; i < loadedNewsSubscriptionModel.getTowns().size(); i++) {
                                        // Each town keeps only its selected categories, so the
                                        // stored subscription lists exactly what was sent; towns
                                        // or category lists that are null are left unchanged.
                                        if (loadedNewsSubscriptionModel.getTowns().get(i) != null &&
                                                loadedNewsSubscriptionModel.getTowns().get(i).getCategories() != null) {
                                            ArrayList<NewsCategory> selectedCategories = new ArrayList<NewsCategory>();
                                            for (int k = 0; k < loadedNewsSubscriptionModel.getTowns().get(i).getCategories().size(); k++) {
                                                //add only selected categories()
                                                if (loadedNewsSubscriptionModel.getTowns().get(i).getCategories().get(k).isSelected)
                                                    selectedCategories.add(loadedNewsSubscriptionModel.getTowns().get(i).getCategories().get(k));
                                            }
                                            // Replaces the list inside the loaded model itself, so
                                            // the screen must be rebuilt from fresh data, which
                                            // the reload below does.
                                            loadedNewsSubscriptionModel.getTowns().get(i).setCategories(selectedCategories);
                                        }
                                    }

                                    // The pruned model becomes the saved subscription that
                                    // setCheckedCategories compares against on the next load.
                                    ApplicationData.getInstance().setNewsSubscriptionModel(loadedNewsSubscriptionModel);
                                    ApplicationData.getInstance().saveData();

                                    //show success
                                    Toast.makeText(getApplicationContext(), getString(R.string.News_SettingsSaved_Message), Toast.LENGTH_LONG).show();
                                    //reload data
                                    loadNewsCategoriesForTowns();
                                }
                                else if (e != null || result == null)
                                {
                                    // Failures are only printed; no error is shown to the user.
                                    if (e != null)
                                        e.printStackTrace();
                                }
                            }
                        });

            } catch (Exception e) {
                // Catches failures while building the post data or starting the request; these are
                // only printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one row per loaded town, titled with the town name and holding a clickable row per
     * category. Each category row is tagged with its town and category positions. A tap flips
     * isSelected in the model and sets the checkbox to match, so saveSettings reads the model and
     * never the checkboxes. Every town must have a non-null category list here.
     */
    private void setupLinearLayout(LinearLayout container) {

        NewsSubscription town;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        container.setVisibility(View.VISIBLE);

        for (int i = 0; i < loadedNewsSubscriptionModel.getTowns().size(); i++) {
            town = loadedNewsSubscriptionModel.getTowns().get(i);

            //create view for townname and categories list
            View _convertView = inflater.inflate(com.velrozo.muell.R.layout.news_push_row, null);
            LinearLayout llcategories = (LinearLayout) _convertView.findViewById(com.velrozo.muell.R.id.llNewsCategories);
            TextView tv = (TextView) _convertView.findViewById(R.id.tvTownName);
            tv.setText(town.getName());

            for (int k = 0; k < town.getCategories().size(); k++) {
                View cview = getView(town.getCategories().get(k));
                // This tag replaces the ViewHolder set in getView; the click handler relies on it
                // being a NewsSubscriptionIndex.
                cview.setTag(new NewsSubscriptionIndex(i, k));
                cview.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        NewsSubscriptionIndex item = (NewsSubscriptionIndex) v.getTag();
                        boolean isSelected = loadedNewsSubscriptionModel.getTowns().get(item.sectionIndex).getCategories().get(item.categoryIndex).isSelected;
                        loadedNewsSubscriptionModel.getTowns().get(item.sectionIndex).getCategories().get(item.categoryIndex).isSelected = !isSelected;

                        CheckBox cb = (CheckBox) v.findViewById(R.id.checkBox1);

                        cb.setChecked(!isSelected);
                    }
                });

                llcategories.addView(cview);

                // Equivalent to k < size - 1: three categories get separators after the first and
                // second rows only, and a single category gets none.
                if (town.getCategories().size() > 1 && k < town.getCategories().size() - 1) {
                    View line = inflater.inflate(R.layout.list_separator, null);
                    llcategories.addView(line);
                }
            }

            container.addView(_convertView);
        }


    }

    /**
     * Inflates a category row showing its name, a checkbox set from isSelected, and a bubble
     * coloured from the category colour.
     */
    private View getView(NewsCategory newsCategory) {
        //view only with category and colored bubble
        final View _convertView;
        LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _convertView = inflater.inflate(com.velrozo.muell.R.layout.news_push_settings_list_item, null);
        NewsPushSettings.ViewHolder viewHolder = new NewsPushSettings.ViewHolder();
        viewHolder.box = (CheckBox) _convertView.findViewById(com.velrozo.muell.R.id.checkBox1);
        viewHolder.trashName = (TextView) _convertView.findViewById(com.velrozo.muell.R.id.trashName);
        viewHolder.color = _convertView.findViewById(com.velrozo.muell.R.id.view1);
        _convertView.setTag(viewHolder);

        viewHolder.trashName.setText(newsCategory.name);
        viewHolder.box.setChecked(newsCategory.isSelected);

        //parse color
        try {
            //set header color / bubble
            viewHolder.color.setBackgroundColor(Color.parseColor(Helper.getParseableHexColor(newsCategory.color)));
        } catch (Exception e) {
            e.printStackTrace();
            // A colour that cannot be parsed leaves the bubble fully transparent (alpha 00)
            // instead of failing the row.
            viewHolder.color.setBackgroundColor(Color.parseColor("#00000000"));
        }

        return _convertView;
    }

    /**
     * Positions of a category in loadedNewsSubscriptionModel: sectionIndex selects the town and
     * categoryIndex the category within it. They stay valid because setupView rebuilds every row
     * whenever the model is replaced.
     */
    private class NewsSubscriptionIndex
    {
        int sectionIndex;

        int categoryIndex;

        public NewsSubscriptionIndex(int sectionIndex, int categoryIndex)
        {
            this.sectionIndex = sectionIndex;
            this.categoryIndex = categoryIndex;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                finish(); // close this activity and return to preview activity (if there is any)
                return true;

        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sticky delivery hands over a result posted while the activity was unregistered once onStart
     * registers again. Removing it keeps the same model from being applied again on a later
     * registration.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesLoaded newsCategoryModelsLoaded) {
        EventBus.getDefault().removeStickyEvent(newsCategoryModelsLoaded);
        // Opened offline, no progressDialog was created.
        if (progressDialog != null)
            progressDialog.dismiss();
        loadedNewsSubscriptionModel = newsCategoryModelsLoaded.getNewsSubscriptionModel();
        // Rebuilds all rows from the new model, which also discards any unsaved checkbox changes.
        setupView();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NewsCategoriesLoadingError newsCategoryModelsLoadedError) {
        EventBus.getDefault().removeStickyEvent(newsCategoryModelsLoadedError);
        if (progressDialog != null)
            progressDialog.dismiss();
        showLoadingError();
    }

    @Override
    public void onStart() {
        // Registering can deliver a pending sticky event at once, so a handler may run before
        // super.onStart.
        EventBus.getDefault().register(this);

        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

        // While unregistered, results wait as sticky events for the next onStart instead of
        // touching a stopped screen.
        EventBus.getDefault().unregister(this);

        // no dialog exists when the screen was opened offline
        if (progressDialog != null)
            progressDialog.dismiss();
    }
}
