/*
 * Shows a list of news items handed over as a JSON string in the intent extra BUNDLE_NEWS, and
 * opens ShowDetailActivity for the tapped item. onCreate must parse the extra into the news field
 * before setupView reads it. showAnswer then indexes that same list by the clicked position.
 */
package com.velrozo.muell;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.app.NavUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.helper.MuellAppCompatActivity;
import com.velrozo.muell.listadapters.NewsAdapter;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class NewsCategoryDetails extends MuellAppCompatActivity {
    /**
     * Stays null when the intent carries no BUNDLE_NEWS extra; setupView then leaves the list
     * without an adapter.
     */
    private List<News> news = null;
    public static final String BUNDLE_NEWS = "BUNDLE_NEWS";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        if (getIntent() != null && getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey(BUNDLE_NEWS)) {
                //get news
                String serializedNews = getIntent().getExtras().getString(BUNDLE_NEWS);
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // News objects instead of untyped maps.
                Type type = new TypeToken<ArrayList<News>>() {
                }.getType();
                news = new Gson().fromJson(serializedNews, type);
            }
        }

        //show news list
        setupView();
    }

    private void showAnswer(int position) {
        //start detail view
        Intent intent = new Intent(this, ShowDetailActivity.class);
        // Formats the date as full weekday name, two-digit day, month and four-digit year in the
        // device locale. It is passed as the fourth details entry, after title, text and image
        // URL.
        String strDate = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault()).format(news.get(position).getDate());

        String[] results = new String[]{news.get(position).getTitle(), news.get(position).getText(), news.get(position).getImageUrl(), strDate};
        intent.putExtra("details", results);

        startActivity(intent);
    }


    private void setupView() {
        //setup list view
        if (news != null && news.size() > 0) {
            // Only a non-empty list gets an adapter and hides the noNews view; for a null or empty
            // list the noNews view is left as the layout defines it.
            NewsAdapter adapter = new NewsAdapter(this, R.layout.faq_item, news.toArray(new News[news.size()]));
            findViewById(R.id.noNews).setVisibility(View.GONE);
            ListView lv = (ListView) findViewById(R.id.listView);
            lv.setAdapter(adapter);
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    showAnswer(position);
                }

            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up goes to the parent activity declared for this one instead of just finishing.
                NavUtils.navigateUpFromSameTask(this);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
