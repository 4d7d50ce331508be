/*
 * Lists news for the selected town. It shows the copy cached in default shared preferences under
 * "News" first, then refreshes it from the server. onActivityCreated runs setupView before
 * loadData, and setupView also assigns the preferences field that onListItemClick writes through.
 * A successful download overwrites the cached JSON and calls setupView again, so the list is
 * always built from the cache. Tapping an item marks it seen, persists the whole array and opens
 * ShowDetailActivity.
 */
package com.velrozo.muell;

import android.app.ListFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.datatypes.news.JsonNewsModel;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.listadapters.NewsAdapter;

public class NewsFragment extends ListFragment {

    static final String EXTRA_MESSAGE = "com.muellappproto.newsJson";

    /**
     * Starts empty so it is never null; it is replaced as a whole whenever the cache is parsed.
     */
    private News[] news = new News[0];
    private JsonNewsModel newsModel;
    private SharedPreferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_news, container, false);
    }


    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {

        // Only the first tap on an item writes the cache and rebuilds the adapter, so the item is
        // redrawn with its new seen state; later taps go straight to the detail view.
        if (!news[position].isSeen()) {
            news[position].setSeen(true);
            SharedPreferences.Editor editor = preferences.edit();
            // The whole array is re-serialized, so the seen flags of every item are stored, not
            // only this one.
            editor.putString("News", new Gson().toJson(news));
            editor.apply();
            //update list
            NewsAdapter adapter = new NewsAdapter(getActivity(), R.layout.news_item, news);
            setListAdapter(adapter);
        }

        showAnswer(position);

    }

    private void showAnswer(int position)
    {
        Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
        // Only title, text and image URL are passed; no date entry is added here.
        String[] results = new String[3];
        results[0] = news[position].getTitle();
        results[1] = news[position].getText();
        results[2] = news[position].getImageUrl();

        intent.putExtra("details", results);
        startActivity(intent);
    }




    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setupView();
        loadData();
    }

    private void setupView()
    {
        //get news json
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String previouslyStoredNews = preferences.getString("News", null);
        //setup list view
        if (previouslyStoredNews != null && previouslyStoredNews.length()>2) {
            try { // получаем строку джейсона и преобразуем в модель ответа с сервера
                // The length check above skips an absent value and a stored empty array "[]",
                // which has two characters. A parse failure is printed and leaves the previous
                // news array and adapter in place.
                news = new Gson().fromJson(previouslyStoredNews, News[].class);
                NewsAdapter adapter = new NewsAdapter(getActivity(), R.layout.faq_item, news);
                setListAdapter(adapter);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    private void loadData()
    {
        Ion.with(this)
                .load("https://api.collection-service.example/api/news/" + ApplicationData.getSelectedTownData().getTown().getId())
                .as(new TypeToken<JsonObject>(){})
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {

                    //check result and handle it
                    if (e == null && result != null)
                    {
                        try {
                            // The download is parsed from the "news" array with a yyyy-MM-dd date
                            // format. It is stored with a default Gson, and setupView also reads
                            // it back with a default Gson, so both cache paths share one format.
                            News[] loadedNews = new GsonBuilder().setDateFormat("yyyy-MM-dd").create().fromJson(result.getAsJsonArray("news"), News[].class);

                            // An empty or missing list leaves the cached news untouched. Otherwise
                            // the cache is replaced as a whole, so seen flags stored earlier give
                            // way to those of the downloaded items.
                            if (loadedNews != null && loadedNews.length > 0) {

                                //update shared preferences data
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putString("News", new Gson().toJson(loadedNews));
                                editor.apply();
                                setupView();
                            }
                        } catch (Exception ex) {
                            // A parse failure is only printed; the error dialog appears only for a
                            // failed request or a null result.
                            ex.printStackTrace();
                        }
                    }
                    else Helper.showLoadingError(getActivity(), new LoadingErrorFunctions() {
                        @Override
                        public void reloadFunction() {
                            // Retry issues the same request again; cancel leaves the screen
                            // through the activity's back handling.
                            loadData();
                        }
                        @Override
                        public void cancelFunction() {
                            getActivity().onBackPressed();
                        }
                    });
                    }
                });
    }
}
