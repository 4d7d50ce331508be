/*
 * Inflates a fixed layout and adds an up arrow to the action bar. Pressing the arrow closes the
 * screen; any other menu item goes to the superclass.
 */
package com.velrozo.muell;

import android.os.Bundle;
import android.view.MenuItem;

import com.velrozo.muell.helper.MuellAppCompatActivity;

/**
 * Shows the app's about text, which the layout holds.
 */
public class AboutActivity extends MuellAppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        setupActionBar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Returning true marks the up press as handled.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
