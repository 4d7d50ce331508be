/*
 * Base activity that turns two lists of Trash entries into checkbox rows and tracks which entries
 * the user picks. A subclass fills allTrashes, trashTypes and otherTypes and then calls setupList.
 * Each tap flips isSelected on the Trash object itself, and getSelectedTrashes and
 * getSelectedTrashCount read that flag back later, so the selection lives in the data, not in the
 * views.
 */
package com.velrozo.muell.wizard;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.push.NotificationPermissionActivity;

import java.util.ArrayList;
import java.util.List;

public class Wizard_TrashSection extends NotificationPermissionActivity{

    /**
     * Filled by the subclass. trashTypes and otherTypes must be non-null before setupList, since
     * their sizes are read without a check.
     */
    public List<Trash> allTrashes;
    public List<Trash> trashTypes;
    public List<Trash> otherTypes;

    public void setupList() {
        LinearLayout linlayTrashes = (LinearLayout) findViewById(R.id.linlayTrashes);
        LinearLayout linlayOthers = (LinearLayout) findViewById(R.id.linlayOthers);

        // Clearing first lets setupList run again without duplicating rows.
        linlayTrashes.removeAllViews();
        linlayOthers.removeAllViews();

        LinearLayout parentTrashes = findViewById(R.id.linearLayoutContainerTrashTypes);
        setupLinearLayout(trashTypes, linlayTrashes, parentTrashes);

        LinearLayout parentOthers = findViewById(R.id.linearLayoutContainerOtherTypes);
        setupLinearLayout(otherTypes, linlayOthers, parentOthers);
    }

    private void setupLinearLayout(final List<Trash> listEntries, LinearLayout linlayTrashes, LinearLayout parentLayout) {
        parentLayout.setVisibility(View.VISIBLE);
        linlayTrashes.setVisibility(View.VISIBLE);

        // An empty list hides both the row container and its surrounding section.
        if (listEntries.size() == 0) {
            linlayTrashes.setVisibility(View.GONE);
            parentLayout.setVisibility(View.GONE);
        } else {
            parentLayout.setVisibility(View.VISIBLE);
            linlayTrashes.setVisibility(View.VISIBLE);

            for (int i = 0; i < listEntries.size(); i++) {
                View view = getView(listEntries.get(i));

                // Stores the row index in the tag, replacing the ViewHolder tag set in getView, so
                // the click logic knows which entry to flip.
                view.setTag(i);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Flips the flag on the Trash object and mirrors it in the checkbox,
                        // keeping model and view in step.
                        listEntries.get((Integer)view.getTag()).isSelected = !listEntries.get((Integer)view.getTag()).isSelected;
                        ((CheckBox)view.findViewById(R.id.checkBox1)).setChecked(listEntries.get((Integer)view.getTag()).isSelected);
                    }
                });
                linlayTrashes.addView(view);

                // A 1-pixel separator goes between rows only, so three entries give three rows and
                // two separators.
                if (i != listEntries.size() - 1) {
                    ImageView imageView = new ImageView(this);
                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    llp.setMargins(5, 5, 5, 5);
                    imageView.setLayoutParams(llp);
                    imageView.setBackgroundColor(ContextCompat.getColor(this, R.color.separator_color));
                    linlayTrashes.addView(imageView);
                }
            }
        }
    }

    private View getView(Trash t) {


        LayoutInflater inflater = (LayoutInflater) getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);

        View convertView =  inflater.inflate(R.layout.trash_list_item, null);
        ViewHolder holder = new ViewHolder();
        holder.box = (CheckBox) convertView.findViewById(R.id.checkBox1);
        holder.trashName = (TextView) convertView.findViewById(R.id.trashName);
        holder.color = convertView.findViewById(R.id.view1);
        convertView.setTag(holder);

        holder.trashName.setText(t.trash_name);
        holder.box.setChecked(t.isSelected);

        // The cast requires the background of view1 to be a GradientDrawable.
        GradientDrawable drawable = (GradientDrawable) holder.color.getBackground();
        try {
            drawable.setColor(Color.parseColor(Helper.getParseableHexColor(t.color)));
        }
        catch (Exception e) {
            e.printStackTrace();
            // An unparseable color falls back to fully transparent ARGB, which leaves the swatch
            // blank.
            drawable.setColor(Color.parseColor("#00000000"));
        }
        return convertView;
    }

    /**
     * Returns the same Trash objects whose isSelected is set, in list order.
     */
    public ArrayList<Trash> getSelectedTrashes(List<Trash> allAreas) {
        ArrayList<Trash> selectedTrashAreas = new ArrayList<Trash>();
        for (int i = 0; i < allAreas.size(); i++) {
            if (allAreas.get(i).isSelected) {
                selectedTrashAreas.add(allAreas.get(i));
            }
        }

        return selectedTrashAreas;
    }

    public int getSelectedTrashCount(List<Trash> allAreas) {
        // A null list counts as zero selections; getSelectedTrashes has no such check.
        if (allAreas == null) return 0;

        int counter = 0;
        for (int i = 0; i < allAreas.size(); i++) {
            if (allAreas.get(i).isSelected) {
                counter++;
            }
        }
        return counter;
    }

    @Override
    public void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    public class ViewHolder {
        CheckBox box;
        TextView trashName;
        View color;
    }
}
