/*
 * Carries references to a title TextView and a content LinearLayout.
 */
package com.velrozo.muell.push;

import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewHolder {
    public TextView titleView;
    public LinearLayout contentLayout;
}
