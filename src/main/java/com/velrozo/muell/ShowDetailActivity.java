/*
 * Shows one detail entry passed as a string array extra: subject and message rendered from HTML
 * with clickable links, plus an optional image, date and title from further array slots. Tapping
 * the image opens ImageDetailsActivity. The activity rebuilds itself when the locale object
 * differs from the one stored in onCreate, or when the configuration changes.
 */
package com.velrozo.muell;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

import java.util.Locale;

/**
 * This Activity shows a detailed View of a News
 *
 */
public class ShowDetailActivity extends MuellAppCompatActivity {

    /**
     * Key of the String[] extra read by onCreate; callers must place values at the DetailsIndex
     * ordinals.
     */
    private final String INTENT_EXTRA_DETAILS = "details";
    private Locale locale;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_answer);

        setupActionBar();

        Configuration configuration = getResources().getConfiguration();
        // Stored so onResume can tell whether the locale object was replaced while the activity
        // was in the background.
        locale = configuration.locale;

        Intent in = getIntent();

        // get data from the intent
        if(in.hasExtra(INTENT_EXTRA_DETAILS)){

            // get news details
            String[] details = in.getStringArrayExtra(INTENT_EXTRA_DETAILS);

            String text;
            String subject;
            String date = null;
            String image_url = null;

            // check if all required (2) values are provided
            if(details != null && details.length >= 2) {
                // Slots are addressed by DetailsIndex ordinals. Subject and message are required,
                // and each further length check gates one optional value, which stays null when
                // absent.
                subject = details[DetailsIndex.SUBJECT.ordinal()];
                text = details[DetailsIndex.MESSAGE.ordinal()];

                if (details.length > 2) {
                    image_url = details[DetailsIndex.IMAGE_URL.ordinal()];
                }

                if (details.length > 3) {
                    date = details[DetailsIndex.DATE.ordinal()];
                }

                if (details.length > 4) {
                    String townName = details[DetailsIndex.TOWN_NAME.ordinal()];
                    if (townName != null) {
                        this.setTitle(townName);
                    }
                }

            } else {
                // insufficient data
                subject = "";
                // Blank strings rather than nulls, since Html.fromHtml below receives them.
                text = "";
            }

            TextView title = (TextView) this.findViewById(R.id.betreff);
            title.setText(Html.fromHtml(subject));
            title.setMovementMethod(LinkMovementMethod.getInstance());


            TextView antwort = (TextView) this.findViewById(R.id.text);
            antwort.setMovementMethod(new ScrollingMovementMethod());
            // Replaces the ScrollingMovementMethod set just before. LinkMovementMethod extends it,
            // so the text still scrolls and links also respond to taps.
            antwort.setMovementMethod(LinkMovementMethod.getInstance());
            antwort.setText(Html.fromHtml(text));

            if(image_url != null){
                ImageView newsImage = (ImageView) this.findViewById(R.id.newsImage);

                ImageLoader imageLoader = ImageLoader.getInstance();
                imageLoader.displayImage(image_url, newsImage, ContextHelper.userimgoptions);
                newsImage.setVisibility(View.VISIBLE);

                // Copied into a final local so the click listener can capture it.
                final String finalImage_url = image_url;
                newsImage.setOnClickListener(new View.OnClickListener() {
                     public void onClick(View view) {
                         Intent i = new Intent(ShowDetailActivity.this, ImageDetailsActivity.class);
                         i.putExtra("url", finalImage_url);
                         startActivity(i);
                     }
                });
            }

            if(date != null){
                TextView dateView = (TextView)this.findViewById(R.id.date);
                dateView.setText(date);
                dateView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onResume(){
        super.onResume();

        // check if locale changed
        Configuration configuration = getResources().getConfiguration();
        // Compared by reference, so any new Locale object counts as a change even if equal in
        // value.
        if (locale != configuration.locale) {
            // a new layout alone would come up empty: onCreate fills it again
            recreate();

            locale = configuration.locale;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        Resources resources = getResources();
        DisplayMetrics displayMetrics = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        // Forces Helper.locale back onto the resources, overriding the locale the new
        // configuration brought.
        config.locale = Helper.locale;

        resources.updateConfiguration(config, displayMetrics);

        // Restarts with the same intent, so the details extra is read again under the forced
        // locale.
        finish();
        startActivity(getIntent());
    }
}
