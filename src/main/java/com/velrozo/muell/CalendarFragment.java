package com.velrozo.muell;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrozo.muell.datatypes.calendar.AreaId;
import com.velrozo.muell.datatypes.calendar.CalendarEntry;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.StringProvider;
import com.velrozo.muell.wizard.WizardStep2_StreetSelection;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Shows either a hint to return to the street selection or the collection calendar of the selected
 * town, grouped into one card per month.
 */
public class CalendarFragment extends Fragment {
    private boolean skippedStreetSelection = false;
    private Context mContext = null;
    private List<Trash> userTrashTypes;

    /**
     *
     * @param inflater The LayoutInflater object that can be used to inflate
     * any views in the fragment,
     * @param container If non-null, this is the parent view that the fragment's
     * UI should be attached to.  The fragment should not add the view itself,
     * but this can be used to generate the LayoutParams of the view.
     * @param savedInstanceState If non-null, this fragment is being re-constructed
     * from a previous saved state as given here.
     * @return View
     */
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		/*When the user skipped the streetSelection, he will see an information page that he maybe want to return to the street selection (if he want to)
          At this point, the calendar will not be show because this has no sense
		 */
        if (ApplicationData.getSelectedTownData() == null)
            skippedStreetSelection = true;
        else
            skippedStreetSelection = ApplicationData.getSelectedTownData().getSkippedStreetSelection();
        // skippedStreetSelection picks the layout here, and onResume relies on it to pick the
        // matching branch. Missing town data counts as skipped.
        View v;
        if (skippedStreetSelection) {
            v = inflater.inflate(R.layout.activity_skipped_street_selection_info, container, false);
        } else {
            // Must be loaded before setupList, because getView only shows area ids that match one
            // of these trash types.
            userTrashTypes = Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex());
            // The item is added to the host activity's toolbar, not to this fragment's own menu.
            initOptionsMenu();
            v = inflater.inflate(R.layout.activity_calendar, container, false);
            TextView txt_intro_text = (TextView) v.findViewById(R.id.headerIntroTV);
            txt_intro_text.setText(StringProvider.get(R.string.CalendarView_IntroText));
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so the toolbar item, which lives on the activity, can check whether this fragment
        // is still attached.
        mContext = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a later toolbar click finds null and does nothing.
        mContext = null;
    }

    /**
     * Holds the views of a calendar list item
     *
     */
    private class ViewHolder {
        TextView txtDate;
        LinearLayout list;
    }

    /**
     *
     * @param e (CalendarEntry)
     * @return view
     */
    private View getView(CalendarEntry e)  {

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // Builds one day row: the date, then one sub-layout per area id that matches a user trash
        // type.
        View view = inflater.inflate(R.layout.calendar_list_item_2, null);

        ViewHolder holder = new ViewHolder();
        holder.txtDate = (TextView) view.findViewById(R.id.textView1);
        holder.list = (LinearLayout) view.findViewById(R.id.list);
        view.setTag(holder);

        // Weekday name, then day, month and four-digit year separated by dots.
        holder.txtDate.setText(e.getFormattedDate("EEEE, dd.MM.yyyy"));

        for (int i = 0; i < e.area_ids.size(); i++) {
            AreaId id = e.area_ids.get(i);
            Trash trash = Helper.findTrashForAreaId(userTrashTypes, id);
            if (trash != null) {
                LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout subLayout = (LinearLayout) inflater2.inflate(R.layout.calendar_sub_layout, null);
                TextView subName = (TextView) subLayout.findViewById(R.id.textView1);
                TextView sub_description = (TextView) subLayout.findViewById(R.id.description);
                sub_description.setVisibility(View.GONE);
                // The description stays hidden unless the comment holds more than whitespace. A
                // URL alone never produces a link.
                if (id.comment != null && id.comment.trim().length() > 0) {
                    sub_description.setVisibility(View.VISIBLE);
                    String html = id.comment;
                    if (id.url != null && id.url.trim().length() > 0) {
                        String url = id.url;
                        // Append a link to further information below the comment
                        html = html + "<br/><br/>" + "<a href=\"" + url.trim() + "\">" + getString(R.string.further_information) + "</a>";
                        // Without this movement method the appended link would render but not
                        // respond to taps.
                        sub_description.setMovementMethod(LinkMovementMethod.getInstance());
                    }
                    // The comment is read as HTML, so markup in it is rendered rather than shown
                    // as text.
                    sub_description.setText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_LEGACY));
                }
                subName.setText(trash.trash_name);
                View smallColorBox = subLayout.findViewById(R.id.view1);

                // The color box background must be a GradientDrawable. Otherwise the cast throws
                // and setupList drops this entry.
                GradientDrawable drawable = (GradientDrawable)smallColorBox.getBackground();
                try {
                    drawable.setColor(Color.parseColor(Helper.getParseableHexColor(trash.color)));
                } catch (Exception iae) {
                    iae.printStackTrace();
                    // Fully transparent fallback when trash.color cannot be parsed.
                    drawable.setColor(Color.parseColor("#00000000"));
                }
                if (trash.image != null) {
                    // For example, image "paper.png" loads from BASE_URL followed by
                    // img/trash/paper.png.
                    ImageLoader.getInstance().displayImage(BuildConfig.BASE_URL +"img/trash/" + trash.image, (ImageView) subLayout.findViewById(R.id.imageView1), ContextHelper.userimgoptions);
                } else {
                    subLayout.findViewById(R.id.imageView1).setVisibility( View.GONE );
                }
                holder.list.addView(subLayout);
                // A separator follows each shown item except the one at the last index of
                // area_ids.
                if (i != e.area_ids.size() - 1) {
                    ImageView line = new ImageView(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT, 1);
                    // Margins and the 1-high line are in pixels, not dp.
                    params.setMargins(18, 20, 0, 10);
                    line.setLayoutParams(params);
                    line.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
                    holder.list.addView(line);
                }
            }
        }
        return view;
    }

    /**
     *
     * @param date
     * @return month (int)
     */
    private int getMonth(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Zero-based: January is 0, December is 11.
        return calendar.get(Calendar.MONTH);
    }

    /**
     * the main method for the whole calendar
     * each entry has own entry in the calendar date list
     */
    private void setupList() {
        // Needs a selected town with at least one entry. An empty list throws at get(0), which
        // onResume catches.
        List<CalendarEntry> calendarData = ApplicationData.getSelectedTownData().getCalendar();

        // Group consecutive entries of the same month into one list each
        ArrayList<ArrayList<CalendarEntry>> mainArrayList = new ArrayList<>();
        ArrayList<CalendarEntry> innerArrayList = new ArrayList<>();
        // Only consecutive entries are grouped. For entries in January, January, February, January
        // there are three cards, and the second January starts a new one.
        int lastMonth = getMonth(calendarData.get(0).getDate());
        for (CalendarEntry myCalendarEntryData : calendarData) {
            if (lastMonth == getMonth(myCalendarEntryData.getDate())) {
                // add item in current List
                innerArrayList.add(myCalendarEntryData);
            } else {
                // add completed calendar Month List in main list
                mainArrayList.add(innerArrayList);
                // Start a new calendar month List
                innerArrayList = new ArrayList<>();
                // Add myCalerndar Data to new Calendar Month
                innerArrayList.add(myCalendarEntryData);
                lastMonth = getMonth(myCalendarEntryData.getDate());
            }
        }
        // Add last innerArrayList to mainArrayList
        mainArrayList.add(innerArrayList);
        // This is Fragment.getView(), the inflated root, not the private getView(CalendarEntry)
        // overload.
        LinearLayout calCardViewLayout = (LinearLayout) getView().findViewById(R.id.linearla);
        // setupList runs on every resume: the cards of the last one go first
        calCardViewLayout.removeAllViews();
        for (ArrayList<CalendarEntry> calEntryList : mainArrayList) {
            LayoutInflater calinflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            CardView cardView = (CardView) calinflater.inflate(R.layout.calendar_card_layout, null);
            LinearLayout cardViewLinear = (LinearLayout) cardView.findViewById(R.id.cardViewLL);
            TextView caltextMonthName = (TextView) cardView.findViewById(R.id.monthNameTV);
            // The card title is the locale month name of the group's first entry.
            caltextMonthName.setText((String) DateFormat.format("MMMM", calEntryList.get(0).getDate()));
            for (CalendarEntry e : calEntryList) {
                //Check if the calendarEntry has calendar area_ids
                if (e != null && e.area_ids != null && e.area_ids.size() > 0)
                    try {
                        // A failure while building one day row skips only that row, and the rest
                        // of the month still shows.
                        cardViewLinear.addView(getView(e));
                    } catch (Exception ex) {

                    }
            }
            calCardViewLayout.addView(cardView);
        }
    }


    /**
     * Either sets up the button to return to the street selection or builds the calendar list
     */
    @Override
    public void onResume() {
        super.onResume();
        if (skippedStreetSelection) {
            // startSettingsButton exists only in the skipped-selection layout, so this branch must
            // match onCreateView.
            final Button editTown = (Button) getView().findViewById(R.id.startSettingsButton);
            editTown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startSettings();
                }
            });
        } else {
            try {
                // Any exception here is printed and leaves the calendar without cards.
                setupList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only used in onResume
     */
    private void startSettings() {
        Intent intent = new Intent(getActivity(), WizardStep2_StreetSelection.class);
        Gson g = new Gson();
        // Town data is passed as a Gson JSON string. IS_EDIT_TOWN marks the wizard call as an
        // edit.
        intent.putExtra("TOWN_DATA_PARAMETER", g.toJson(ApplicationData.getSelectedTownData()));
        intent.putExtra("IS_EDIT_TOWN", true);
        startActivity(intent);
    }

    /**
     * Adds a toolbar item that offers to open the iCal subscription page in the browser
     */
    private void initOptionsMenu() {
        // Assumes the host is MainActivity. The item has no title, only an icon tinted white
        // below.
        MenuItem menuCalAbo = ((MainActivity) getActivity()).getToolbar().getMenu().add(null).setIcon(R.drawable.ic_calendar_abo);
        menuCalAbo.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuCalAbo.getIcon().setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.white), PorterDuff.Mode.SRC_IN);
        menuCalAbo.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Clicks after detach are ignored so no dialog is built on a stale context.
                if (!isAdded() || mContext == null) {
                    return false;
                }
                new AlertDialog.Builder(mContext)
                        .setTitle(StringProvider.get(R.string.alarm_ical_browser_title))
                        .setMessage(StringProvider.get(R.string.alarm_ical_browser_info))
                        .setPositiveButton(R.string.Button_OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the iCal subscription page in whatever app handles
                                // ACTION_VIEW for the URL.
                                Intent iActionView = new Intent(Intent.ACTION_VIEW, Uri.parse(BuildConfig.BASE_URL_ICAL));
                                startActivity(iActionView);
                            }
                        })
                        .setNegativeButton(R.string.Button_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // no operation
                            }
                        })
                        .show();
                return true;
            }
        });
    }
}
