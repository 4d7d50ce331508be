/*
 * Loads the image at the URL passed in the intent into a large view through Universal Image
 * Loader's shared instance. The up arrow closes the screen.
 */
package com.velrozo.muell;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.MuellAppCompatActivity;

/**
 * Shows the image of the "url" extra full size, e.g. a news image tapped in ShowDetailActivity.
 */
public class ImageDetailsActivity extends MuellAppCompatActivity {

    private final String INTENT_EXTRA_URL = "url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_image_details);

        setupActionBar();

        String url = getIntent().getStringExtra(INTENT_EXTRA_URL);
        // Without the extra, the layout stays as inflated and nothing is loaded.
        if (url != null) {
            ImageView imageView = (ImageView) findViewById(R.id.image);
            // displayImage loads in the background and fills the view when done, using the option
            // set held by ContextHelper.
            ImageLoader.getInstance().displayImage(url, imageView, ContextHelper.userimgoptions);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
