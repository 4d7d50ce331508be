/*
 * Shows release-notes text on a screen without an up button. The text comes from the launching
 * intent's EXTRA_CONTENT string.
 */
package com.velrozo.muell.releasenotes;

import android.os.Bundle;
import android.widget.TextView;

import com.velrozo.muell.R;
import com.velrozo.muell.helper.MuellAppCompatActivity;

public class ReleaseNotesActivity extends MuellAppCompatActivity {
    private static final String EXTRA_CONTENT = "EXTRA_CONTENT";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_release_notes);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // get views
        TextView content  = findViewById(R.id.releaseNotesContent);

        Bundle extras = getIntent().getExtras();
        // getExtras is null when the intent carries no extras, so the launcher must always supply
        // EXTRA_CONTENT.
        content.setText(extras.getString(EXTRA_CONTENT));
    }
}
