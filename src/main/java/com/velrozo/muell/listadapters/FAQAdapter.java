/*
 * Shows each string of an array as a row inflated from faq_item, with the text in the txtType
 * view. getView either inflates a new row and caches its TextView in a ViewHolder stored as the
 * row's tag, or reuses a recycled row together with its cached holder.
 */
package com.velrozo.muell.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrozo.muell.R;

public class FAQAdapter extends ArrayAdapter<String> {
    private final Context context;

    public FAQAdapter(Context context, int textViewResourceId,  String[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String theString = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create ViewHolder and InflateView
        ViewHolder holder = null;

        if (convertView == null) {
            // Inflating with a null parent ignores the layout parameters declared on the root of
            // faq_item.
            convertView = inflater.inflate(R.layout.faq_item, null);
            holder = new ViewHolder();

            holder.txtType = convertView
                    .findViewById(R.id.txtType);
            convertView.setTag(holder);
        } else {
            // A recycled row always went through the branch above first, so its tag is the holder
            // set there.
            holder = (ViewHolder) convertView.getTag();
        }

        // Populate ViewHolder with Data
        holder.txtType.setText(theString);


        int[] attrs = new int[] { android.R.attr.selectableItemBackground };

        context.obtainStyledAttributes(attrs).recycle();

        return convertView;
    }




    private class ViewHolder {
        TextView txtType;
    }
}
