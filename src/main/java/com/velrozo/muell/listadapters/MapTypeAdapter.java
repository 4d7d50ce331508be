/*
 * Lists PoiType entries by name, reusing the faq_item row layout and the txtType view that
 * FAQAdapter also uses. Rows are inflated once and later recycled, with the TextView cached in a
 * ViewHolder kept as the row's tag.
 */
package com.velrozo.muell.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.poi.PoiType;

import java.util.List;

public class MapTypeAdapter extends ArrayAdapter<PoiType> {
    private final Context context;

    public MapTypeAdapter(Context context, int textViewResourceId, List<PoiType> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // getName is called on this item without a null check, so every entry of the backing list
        // must be non-null.
        PoiType filter = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create ViewHolder and InflateView
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.faq_item, null);
            holder = new ViewHolder();

            holder.txtTitle = convertView
                    .findViewById(R.id.txtType);
            convertView.setTag(holder);
        } else {
            // Reused rows skip findViewById and take the cached holder.
            holder = (ViewHolder) convertView.getTag();
        }

        // Populate ViewHolder with Data
        holder.txtTitle.setText(filter.getName());
        return convertView;
    }




    private class ViewHolder {
        TextView txtTitle;
    }

}
