/*
 * Builds one list row per ContainerModel, showing its name and an image that Ion loads from a web
 * address built from the container's id. Rows passed back by the list for reuse keep a ViewHolder
 * in their tag, so the two child views are looked up only when a row is first inflated.
 */
package com.velrozo.muell.container.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;
import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.container.ContainerModel;

import java.util.ArrayList;

public class ContainerOverviewAdapter extends ArrayAdapter<ContainerModel> {

    /**
     * Kept only to get the layout inflater in getView.
     */
    private final Context ctx;
    private class ViewHolder {
        TextView title;
        ImageView image;
    }

    public ContainerOverviewAdapter(final Context ctx, final ArrayList<ContainerModel> containers) {
        // getView is overridden and inflates its own row layout, so the layout id 0 given here is
        // not used by it.
        super(ctx, 0, containers);
        this.ctx = ctx;
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ContainerModel container = getItem(position);
        ViewHolder viewHolder;
        LayoutInflater inflater = (LayoutInflater) ctx
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_container_overview, null);
            viewHolder = new ViewHolder();
            viewHolder.title = convertView.findViewById(R.id.title);
            viewHolder.image = convertView.findViewById(R.id.image);

            // We store the holder as a tag to the view
            // so its child views can be reused without looking them up again
            convertView.setTag(viewHolder);

        }
        else {
            // A reused row already carries the holder set in the branch above, so this cast relies
            // on every convertView having been made by this adapter.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Recycled rows are rebound in full here, so stale text from an earlier position is
        // overwritten.
        viewHolder.title.setText(container.getName());
        // The image name is the container id plus ".png", for example id 7 gives ".../7.png". The
        // load is started on every bind, fresh or recycled, so the image view is pointed at the
        // current position's id.
        Ion.with(viewHolder.image).load("https://service.example/img/containers/" + container.getId() + ".png");

        return convertView;
    }
}
