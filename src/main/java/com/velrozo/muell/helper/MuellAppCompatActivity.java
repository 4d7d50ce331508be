/*
 * Base activity that installs the toolbar as the action bar and paints it and the status bar in
 * the configured primary color. It can also pad the root view's bottom by the system bar inset.
 * setupActionBar and setToolbarColor look up a view with id toolbar, so they must run after a
 * content view containing it is set.
 */
package com.velrozo.muell.helper;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velrozo.muell.R;

public class MuellAppCompatActivity extends AppCompatActivity {

    protected void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setToolbarColor();
    }

    protected void setToolbarColor() {
        int primaryColor = ColorHelper.getPrimaryColor(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(primaryColor);

        Window window = getWindow();
        // The status bar color set below only shows with the translucent status flag cleared and
        // the system bar background flag set.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(primaryColor);
    }

    protected void setContentViewWithInsets(int layoutResId, int rootViewId) {
        super.setContentView(layoutResId);

        View rootView = findViewById(rootViewId);
        // Without the root view, no insets listener is attached and the layout keeps its own
        // padding.
        if (rootView == null) return;

        // Replaces only the bottom padding with the bottom system bar inset and keeps the other
        // sides. Because the value is set rather than added, repeated inset passes do not make it
        // grow. The insets are returned unconsumed, so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(),
                    view.getPaddingRight(), insets.bottom);
            return windowInsets;
        });
    }
}
