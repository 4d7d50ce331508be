/*
 * Renders News items as rows of news_item that show the title and an underlined, formatted date.
 * Rows are recycled through a ViewHolder kept in the view tag. On every bind, both text views get
 * a fresh copy of the theme's selectable item background.
 */
package com.velrozo.muell.listadapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velrozo.muell.R;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.helper.Helper;

import java.text.SimpleDateFormat;

public class NewsAdapter extends ArrayAdapter<News> {
    private final Context context;
    /**
     * Full weekday name, then two-digit day, two-digit month and four-digit year, with names in
     * Helper.locale; one formatter is shared by all rows of this adapter.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("EEEE, dd.MM.yyyy", Helper.locale);

    public NewsAdapter(Context context, int textViewResourceId, News[] objects) {
        super(context, textViewResourceId, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        News news = getItem(position);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Create ViewHolder and InflateView
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.news_item, null);
            holder = new ViewHolder();

            holder.txtType = convertView
                    .findViewById(R.id.txtType);
            holder.txtDate = convertView
                    .findViewById(R.id.txtDate);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Populate ViewHolder with Data
        holder.txtType.setText(news.getTitle());
        try {
            SpannableString content = new SpannableString(format.format(news.getDate()));
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            holder.txtDate.setText(content);
        } catch (Exception e) {
            e.printStackTrace();
            holder.txtDate.setText("");
        }
        int[] attrs = new int[]{android.R.attr.selectableItemBackground};

        // obtain the themed background drawable to apply to the child
        TypedArray ta = context.obtainStyledAttributes(attrs);
        // Each view gets its own Drawable from a separate getDrawable call, since a single
        // Drawable tracks the state and bounds of only one view.
        Drawable drawableType = ta.getDrawable(0);
        Drawable drawableDate = ta.getDrawable(0);
        // The TypedArray may not be read after recycle, so both drawables are taken first.
        ta.recycle();

        holder.txtType.setBackground(drawableType);
        holder.txtDate.setBackground(drawableDate);

        return convertView;
    }


    private class ViewHolder {
        TextView txtType;
        TextView txtDate;
    }

}
