/*
 * Shows each Town as a list_item row with its name and a remote image loaded through the shared
 * ImageLoader. Rows are recycled, with the title and icon views cached in a ViewHolder tag, and
 * the row's check view is hidden on every bind.
 */
package com.velrozo.muell.listadapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.ContextHelper;

import java.util.List;

public class TownListAdapter extends ArrayAdapter<Town> {
    private final Context context;

    public TownListAdapter(Context context, int textViewResourceId, List<Town> objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Town town = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create ViewHolder and InflateView
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item, null);
            holder = new ViewHolder();

            holder.txtTitle = convertView
                    .findViewById(R.id.title);
            holder.imageView = convertView
                    .findViewById(R.id.icon);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Populate ViewHolder with Data
        holder.txtTitle.setText(town.getName());
        // The image path is a fixed prefix followed by the town id, so a town with id 12 ends the
        // path with 12.png.
        String image_url = "https://town-images.example/img/towns/2/" + town.getId() + ".png";

        // This runs on every bind, including recycled rows, so the icon is requested for the
        // current town rather than left over from the earlier one.
        ImageLoader.getInstance().displayImage(image_url, holder.imageView, ContextHelper.userimgoptions);

        // The check view is not cached in the holder and is looked up on each bind; hiding it
        // every time keeps a reused row from showing it.
        View viewCheck = convertView.findViewById(R.id.check);
        viewCheck.setVisibility(View.GONE);



        return convertView;
    }




    private class ViewHolder {
        TextView txtTitle;
        ImageView imageView;
    }

}
