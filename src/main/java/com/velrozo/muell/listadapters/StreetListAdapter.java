/*
 * Adapts a list of Address items to list rows that show each address's name. Rows are recycled: a
 * row is inflated only when the list passes none to reuse. A ViewHolder stored in the row's tag
 * saves the title lookup on reuse.
 */
package com.velrozo.muell.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.wizard.Address;

import java.util.List;

/**
 * Street and house-number rows show only the name. The icon and the check mark in list_item are
 * always hidden.
 */
public class StreetListAdapter extends ArrayAdapter<Address> {
    private final Context context;

    public StreetListAdapter(Context context, int textViewResourceId, List<Address> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Address address = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create ViewHolder and InflateView
        ViewHolder holder = null;

        if (convertView == null) {
            // Inflated with a null parent, so the layout parameters on the XML root are not
            // applied.
            convertView = inflater.inflate(R.layout.list_item, null);
            holder = new ViewHolder();

            holder.txtTitle = convertView
                    .findViewById(R.id.title);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Populate ViewHolder with Data
        holder.txtTitle.setText(address.getName());

        // This runs on every call, for new and recycled rows alike. The holder keeps only the
        // title, so both views are looked up each time.
        convertView.findViewById(R.id.icon).setVisibility(View.GONE);
        convertView.findViewById(R.id.check).setVisibility(View.GONE);

        return convertView;
    }


    private class ViewHolder {
        TextView txtTitle;
    }

}
