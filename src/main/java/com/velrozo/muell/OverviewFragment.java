/*
 * Builds the overview screen as a vertical stack of cards inside the layout's LinearLayout with id
 * ll. On every onResume, and whenever a sticky RefreshOverviewFragmentEvent arrives between
 * onStart and onStop, the fragment re-reads the selected town into townObject and calls
 * rebuildOverview. That method clears the container and chooses cards based on ApplicationData: a
 * multi-town view with merged calendar and news, or a single town with warnings, pinned news,
 * calendar, address news, news and POI sections. Card builders inflate shared layouts and add rows
 * through the two getNotificationEntryView overloads. Dismiss buttons store a flag in shared
 * preferences and then call rebuildOverview again, so the next pass skips that card.
 */
package com.velrozo.muell;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velrozo.muell.busevents.RefreshOverviewFragmentEvent;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.adressdetails.AddressDetails;
import com.velrozo.muell.datatypes.calendar.AreaId;
import com.velrozo.muell.datatypes.calendar.CalendarEntry;
import com.velrozo.muell.datatypes.calendar.MultiTownCalendarEntry;
import com.velrozo.muell.datatypes.news.JsonNewsModel;
import com.velrozo.muell.datatypes.news.MultiTownNewsEntry;
import com.velrozo.muell.datatypes.news.News;
import com.velrozo.muell.datatypes.poi.Poi;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.datatypes.wizard.Trash;
import com.velrozo.muell.helper.ContextHelper;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.StringProvider;
import com.velrozo.muell.push.BatteryOptimizationActivity;
import com.velrozo.muell.push.EmailRegistrationActivity;
import com.velrozo.muell.push.NotificationPermissionActivity;
import com.velrozo.muell.push.NotificationSolutionEntry;
import com.velrozo.muell.push.SMSRegistrationActivity;
import com.velrozo.muell.push.ViewHolder;
import com.velrozo.muell.releasenotes.ReleaseNotes;
import com.velrozo.muell.settings.NotificationSolutionType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Several methods cast getActivity() to MainActivity, so the fragment only works when hosted by
 * that activity. All view building happens on the main thread, either from lifecycle callbacks or
 * from EventBus events with ThreadMode.MAIN.
 */
public class OverviewFragment extends Fragment {

    /**
     * Field which stores all news for the current address (for single town addresses)
     */
    private News[] addressNews = getAddressNews();
    /**
     * Holds the news model of the selected town. getNews, getPinnedNews and getAddressNews each
     * overwrite it, and each reads it only right after assigning it, so its value is whatever the
     * most recent of those calls loaded.
     */
    private JsonNewsModel newsModel;
    /**
     * Null when no town is selected. The single-town branch of rebuildOverview and the no-partner
     * and address-news builders dereference it without a null check, so it must be set before
     * rebuildOverview runs. onResume and onMessageEvent set it for that reason.
     */
    private Town townObject;
    /**
     * Only ever set to true, in showReleaseNotes. The release notes dialog can therefore open at
     * most once per fragment instance, even across many resumes.
     */
    private boolean releaseNotesShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_overview, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        addressNews = getAddressNews();

        // townObject has to be refreshed before rebuildOverview and setBannerImage, because both
        // read it. The selected town may have changed while another screen was in front.
        if (ApplicationData.getSelectedTownData() == null) {
            townObject = null;
        } else {
            townObject = ApplicationData.getSelectedTownData().getTown();
        }

        //Here, the content is updated
        rebuildOverview();

        setBannerImage();

        setAddressInfo();

        showReleaseNotes();
        ((MainActivity) getActivity()).getToolbar().setTitle(R.string.overview);
    }

    /**
     * Displays the image of the current town (for multi address display)
     */
    private void setBannerImage() {
        //Display partner image on top
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true).build();
        ImageView imageView = (ImageView) getView().findViewById(R.id.banner);
        ImageView appIconImageView = (ImageView) getView().findViewById(R.id.appIconImageView);
        // The banner and icon views survive across resumes, so both visibilities are reset on
        // every call before one of three branches sets the final state. A town image wins, then
        // the multi-town header with the app icon shown over it, and otherwise the banner
        // collapses with GONE.
        appIconImageView.setVisibility(View.INVISIBLE);
        imageView.setVisibility(View.VISIBLE);
        // The image is fetched by appending the town's image name to the partner image path. With
        // cacheInMemory(true), repeated resumes can reuse the decoded bitmap.
        if (townObject != null && townObject.getImage() != null) {
            //Display the partner image
            ImageLoader.getInstance().displayImage("https://api.example/img/partner/" + townObject.getImage(), imageView, options);
        } else {
            if (ApplicationData.isTownOverview()) {
                //Display the app icon for all addresses
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.multitown_header));
                appIconImageView.setVisibility(View.VISIBLE);
            } else {
                //There is no town image
                imageView.setVisibility(View.GONE);
            }
        }
    }

    private void setAddressInfo() {
        TextView addressTextView = (TextView) getView().findViewById(R.id.addressTextView);
        TownData currentTown = ApplicationData.getSelectedTownData();
        // The view is hidden first so that it stays hidden in multi-town mode, when no town is
        // selected, or when neither an address nor a town name is known.
        addressTextView.setVisibility(View.GONE);
        if (!ApplicationData.isTownOverview() && currentTown != null) {
            //Display detailed address if we know about it
            if (currentTown.getAddressDetails() != null && currentTown.getAddressDetails().full_address != null) {
                addressTextView.setVisibility(View.VISIBLE);
                addressTextView.setText(getString(R.string.current_address) + ": " + currentTown.getAddressDetails().full_address);
            } else if (currentTown.getTown() != null && currentTown.getTown().getName() != null) {
                //Display whole town name
                addressTextView.setVisibility(View.VISIBLE);
                String title = getString(R.string.current_address) + ": " + currentTown.getTown().getName();
                //If detailed address is skipped add the info to the address display
                if (currentTown.getSkippedStreetSelection()) {
                    title += ", " + getString(R.string.no_detailed_address_set);
                }
                addressTextView.setText(title);
            }
        }
    }

    private void rebuildOverview() {
        // Reloaded on each rebuild because the dismiss handlers call rebuildOverview directly,
        // without going through onResume.
        addressNews = getAddressNews();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The default is false, so the warning shows until the hide button in
        // getNotificationProblemView stores true under this key.
        boolean showPushWarning = !pref.getBoolean("USER_PROFILE_HIDE_PUSH_WARNING", false);

        // Read before the container is cleared. It is null when the newest pinned item has already
        // been read, when there is no news, or when loading failed.
        News news = getPinnedNews();

        // Single-town mode uses this to choose between the calendar section and the no-calendar
        // warning. Because of this check, getCalendarView(false) only runs when the selected town
        // data and its calendar are non-null.
        boolean hasCalendarData = ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getCalendar() != null && ApplicationData.getSelectedTownData().getCalendar().size() > 0;

        LinearLayout ll = (LinearLayout) getView().findViewById(R.id.ll);
        // Clearing is required because rebuild runs many times on the same container. Without it,
        // every dismiss or event would append a second copy of every card.
        ll.removeAllViews();
        ll.setOrientation(LinearLayout.VERTICAL);

        // Multi-town mode shows only the push warning, the merged calendar and the merged news. It
        // shows no permission, battery, partner, pinned-news or POI cards.
        if (ApplicationData.isTownOverview()) {
            if (showPushWarning) {
                ll.addView(getNotificationProblemView());
            }

            ll.addView(getSectionView(OverviewSection.CALENDAR_MULTITOWN));
            ll.addView(getSectionView(OverviewSection.NEWS));
        } else if (ApplicationData.getSelectedTownData() != null) {
            // With a skipped street selection, the notification-permission card, the push warning,
            // pinned news and address news are all left out. Battery, partner, calendar, news and
            // POI cards still follow their own rules.
            boolean skippedStreetSelection = ApplicationData.getSelectedTownData().getSkippedStreetSelection();

            // The permission card appears on every rebuild while MainActivity reports the
            // post-notifications permission as not set. It has no dismiss flag.
            if (!skippedStreetSelection && !((MainActivity) getActivity()).isPostNotificationsPermissionSet()) {
                ll.addView(getNotificationsPermissionNotGrantedView());
            }

            // Shown until the close button in that card stores the seen flag in the preferences
            // returned by Helper.getGCMPreferences.
            if (!batteryOptimizationViewSeenByUser()) {
                ll.addView(getBatteryOptimizationView());
            }

            if (!skippedStreetSelection && showPushWarning) {
                ll.addView(getNotificationProblemView());
            }

            // All three conditions must hold. For example, a non-partner town whose inactive date
            // is yesterday gets the card, while one whose inactive date is tomorrow does not yet.
            if (!townObject.isPartner() && townObject.getInactiveDate() != null && townObject.getInactiveDate().before(new Date())) {
                ll.addView(getNoPartnerView());
            }

            // Both townObject.hasNews() and a non-null unread pinned item are required. A town
            // without news never shows the pinned card, even if its model contains a pinned entry.
            if (!skippedStreetSelection && townObject.hasNews() && news != null) {
                ll.addView(getPinnedNewsView(news));
            }

            // Exactly one of these two cards is added, so the calendar slot is never empty.
            if (hasCalendarData) {
                ll.addView(getSectionView(OverviewSection.CALENDAR));
            } else {
                ll.addView(getNoCalendarDataView());
            }

            // Add address detailed address news after calendar data if we have detailed address news
            if (!skippedStreetSelection && townObject.hasNews() && addressNews != null && addressNews.length > 0) {
                // getSectionView checks the same conditions again and returns a hidden view if
                // addressNews turns out to be empty.
                ll.addView(getSectionView(OverviewSection.ADDRESS_NEWS));
            }

            //Add news to view
            ll.addView(getSectionView(OverviewSection.NEWS));

            //We want to display the poi's also for skipped addresses
            ll.addView(getSectionView(OverviewSection.POI));
        }
    }

    /**
     * The flag is stored in the preferences returned by Helper.getGCMPreferences, not in the
     * default shared preferences that the push-warning and pinned-news flags use. Both readers and
     * writers of this flag must use the same store.
     */
    private void setBatteryOptimizationViewSeenByUser() {
        SharedPreferences.Editor editor = Helper.getGCMPreferences(getActivity()).edit();
        editor.putBoolean("SHARED_PREFS_BATTERY_OPTIMIZATION_SEEN_BY_USER", true);
        editor.apply();
    }

    /**
     * Defaults to false, so a fresh install shows the battery card.
     */
    private boolean batteryOptimizationViewSeenByUser() {
        return Helper.getGCMPreferences(getActivity()).getBoolean("SHARED_PREFS_BATTERY_OPTIMIZATION_SEEN_BY_USER", false);
    }

    /**
     * Displays a warning to the user that battery optimization might influence notification functionality
     */
    private View getBatteryOptimizationView() {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        //Use the pinned news layout because the view is identical
        View cardsItemView = vi.inflate(R.layout.overview_pinned_news, null);

        TextView contentTextView = (TextView) cardsItemView.findViewById(R.id.newsContent);
        // Up to ten lines are allowed because the battery text is longer than a news preview in
        // the same layout.
        contentTextView.setMaxLines(10);

        // The flag is stored before the rebuild so that batteryOptimizationViewSeenByUser already
        // returns true when rebuildOverview checks it.
        cardsItemView.findViewById(R.id.closeNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //User has seen the view now and doesnt want to see it any more
                setBatteryOptimizationViewSeenByUser();

                //Reload the overview
                rebuildOverview();
            }
        });

        // Opening the details screen does not set the seen flag. Only the close button does.
        cardsItemView.findViewById(R.id.showNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), BatteryOptimizationActivity.class);
                startActivity(intent);
            }
        });

        TextView newsTitle = (TextView) cardsItemView.findViewById(R.id.newsTitle);
        newsTitle.setText(getResources().getString(R.string.battery_optimization_headline_overview));

        contentTextView = (TextView) cardsItemView.findViewById(R.id.newsContent);
        contentTextView.setText(getResources().getString(R.string.battery_optimization_content_overview));

        ImageView newsImageView = (ImageView) cardsItemView.findViewById(R.id.newsImage);
        newsImageView.setVisibility(View.VISIBLE);
        // The layout's image slot shows the bundled battery header drawable instead of a
        // downloaded news image.
        newsImageView.setImageResource(R.drawable.battery_optimization_header);

        // Create new linear layout for the view
        LinearLayout notificationItemsLayout = new LinearLayout(getActivity());
        notificationItemsLayout.setOrientation(LinearLayout.VERTICAL);

        notificationItemsLayout.addView(getNotificationEntryView("", true));

        return cardsItemView;
    }

    /**
     * Builds a warning card with an allow button and an open-settings button above one descriptive
     * row. The card's own title and divider are hidden because the bold heading row supplies the
     * title.
     */
    private View getNotificationsPermissionNotGrantedView() {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardsItemView = vi.inflate(R.layout.cards_item_warning, null);
        cardsItemView.findViewById(R.id.textView1).setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.view1).setVisibility(View.GONE);
        Button btHide = cardsItemView.findViewById(R.id.bt_hide_warning);
        Button btSecondAction = cardsItemView.findViewById(R.id.bt_second_action);
        btHide.setText(getString(R.string.notifications_blocked_allow_notifications));
        btHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    ((MainActivity) getActivity()).requestPostNotificationsPermission(NotificationPermissionActivity.RequestSource.MAIN_ACTIVITY);
                }
            }
        });
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            btHide.setVisibility(View.GONE);
        }

        // The second button is visible on every API level. On older systems, opening the app
        // settings is the only action the card offers.
        btSecondAction.setVisibility(View.VISIBLE);
        btSecondAction.setText(getString(R.string.notifications_blocked_open_settings));
        btSecondAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) getActivity()).openAppSettings();
            }
        });

        List<NotificationSolutionEntry> items = new ArrayList<>();

        // This entry only carries the description text and icon. Its type is not read here,
        // because this card attaches no click listener to the row.
        NotificationSolutionEntry smsEntry = new NotificationSolutionEntry(getString(R.string.notifications_blocked_desc), R.drawable._19_ringer_off_mute, NotificationSolutionType.EMAIL);
        items.add(smsEntry);

        // Store the view in the view holder
        ViewHolder holder = new ViewHolder();
        holder.titleView = cardsItemView.findViewById(R.id.textView1);
        holder.contentLayout = cardsItemView.findViewById(R.id.linear);
        cardsItemView.setTag(holder);

        // Create new linear layout for the view
        LinearLayout notificationItemsLayout = new LinearLayout(getActivity());
        notificationItemsLayout.setOrientation(LinearLayout.VERTICAL);

        NotificationSolutionEntry[] entries = items.toArray(new NotificationSolutionEntry[items.size()]);

        // The bold first row acts as the card heading. Each entry below it is preceded by a 2px
        // separator with a 10px top and bottom margin.
        notificationItemsLayout.addView(getNotificationEntryView(getString(R.string.notifications_blocked_title), true));

        for (int i = 0; i < entries.length; i++) {
            NotificationSolutionEntry item = entries[i];
            ImageView splitView = new ImageView(getActivity());
            LayoutParams splitParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            splitParams.setMargins(0, 10, 5, 10);
            splitView.setLayoutParams(splitParams);
            splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
            // hasArrow is false, so the icon keeps its own colours instead of getting the grey
            // tint.
            RelativeLayout notificationItemView = (RelativeLayout) getNotificationEntryView(item, false, false);

            notificationItemsLayout.addView(splitView);
            notificationItemsLayout.addView(notificationItemView);
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);

        LinearLayout layout = holder.contentLayout;

        // Replace the entries with the heading
        layout.addView(notificationItemsLayout, params);
        return cardsItemView;
    }

    /**
     * Builds the push-problem warning with a hide button and clickable rows for alternative
     * notification channels. Each row stores its channel type in the row tag, and one shared
     * listener routes the click to the matching registration screen.
     */
    private View getNotificationProblemView() {

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardsItemView = vi.inflate(R.layout.cards_item_warning, null);

        View btHide = cardsItemView.findViewById(R.id.bt_hide_warning);
        // The flag is stored under the same default-preferences key that rebuildOverview reads as
        // showPushWarning. The immediate rebuild then leaves this card out.
        btHide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //User doesnt want the push warning to be shown any more on the homescreen
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor e = pref.edit();
                e.putBoolean("USER_PROFILE_HIDE_PUSH_WARNING", true);
                e.apply();

                //Reload the overview
                rebuildOverview();
            }
        });

        // Store the view in the view holder
        ViewHolder holder = new ViewHolder();
        holder.titleView = cardsItemView.findViewById(R.id.textView1);
        holder.contentLayout = cardsItemView.findViewById(R.id.linear);
        cardsItemView.setTag(holder);

        TextView textView = holder.titleView;

        textView.setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.view1).setVisibility(View.GONE);


        LinearLayout layout = holder.contentLayout;
        // Create new linear layout for the notifiction entries
        LinearLayout notificationItemsLayout = new LinearLayout(getActivity());
        notificationItemsLayout.setOrientation(LinearLayout.VERTICAL);

        String title = getString(R.string.more_notification_options);

        // The email text comes from StringProvider, while the SMS text uses getString. Both
        // resolve resource ids.
        NotificationSolutionEntry emailEntry = new NotificationSolutionEntry(StringProvider.get(R.string.alternative_email_notification), R.drawable.ic_email_black_24dp, NotificationSolutionType.EMAIL);
        NotificationSolutionEntry smsEntry = new NotificationSolutionEntry(getString(R.string.alternative_sms_subscription), R.drawable.ic_sms_black_24dp, NotificationSolutionType.SMS);

        List<NotificationSolutionEntry> items = new ArrayList<>();

        //Default notification options which are always available
        items.add(emailEntry);

        //Add sms subscriptions view to the view when sms is supported
        if (townObject != null && townObject.hasSms()) {
            // When townObject is null, for example in multi-town mode with no selected town, only
            // the email row is shown.
            items.add(smsEntry);
        }

        NotificationSolutionEntry[] entries = items.toArray(new NotificationSolutionEntry[items.size()]);

        // The heading row comes first, so the finished card has the bold title, then a separator
        // and email, then optionally a separator and SMS.
        notificationItemsLayout.addView(getNotificationEntryView(title, true));

        for (int i = 0; i < entries.length; i++) {
            NotificationSolutionEntry item = entries[i];
            ImageView splitView = new ImageView(getActivity());
            LayoutParams splitParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            splitParams.setMargins(0, 10, 5, 10);
            splitView.setLayoutParams(splitParams);
            splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
            // hasArrow true tints the channel icon with the grey_20 colour, which distinguishes
            // these actionable rows from the plain info rows in the other cards.
            RelativeLayout notificationItemView = (RelativeLayout) getNotificationEntryView(item, false, true);

            // The ordinal is stored in the tag so the listener can work out which channel was
            // tapped without a separate listener per row.
            notificationItemView.setTag(new Integer(item.getNotificationSolutionType().ordinal()));
            notificationItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The Integer is unboxed for comparison with the ordinals. A type other than
                    // EMAIL or SMS opens nothing.
                    Integer notificationSolutionType = (Integer) v.getTag();

                    if (notificationSolutionType == NotificationSolutionType.EMAIL.ordinal()) {
                        //Start the email registration activity
                        Intent intent = new Intent(getActivity(), EmailRegistrationActivity.class);
                        startActivity(intent);
                    } else if (notificationSolutionType == NotificationSolutionType.SMS.ordinal()) {
                        //Start the sms subscription registration activity
                        Intent intent = new Intent(getActivity(), SMSRegistrationActivity.class);
                        startActivity(intent);
                    }
                }
            });

            notificationItemsLayout.addView(splitView);
            notificationItemsLayout.addView(notificationItemView);
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        layout.addView(notificationItemsLayout, params);

        return cardsItemView;
    }

    /**
     * Shown by rebuildOverview for a non-partner town whose inactive date has passed. It has no
     * buttons: the hide button and the separator above it are hidden.
     */
    private View getNoPartnerView() {

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardsItemView = vi.inflate(R.layout.cards_item_warning, null);
        cardsItemView.findViewById(R.id.textView1).setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.view1).setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.bt_hide_warning).setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.buttonSeparator).setVisibility(View.GONE);

        // The sentence is built from a start string, the town's inactive-from date text and an end
        // string, joined by single spaces.
        final String title = getString(R.string.no_partner_start) + " " + townObject.getInactiveFromDate() + " " + getString(R.string.no_partner_end);

        NotificationSolutionEntry emailEntry = new NotificationSolutionEntry(title, R.drawable.ic_no_partner, NotificationSolutionType.EMAIL);

        List<NotificationSolutionEntry> items = new ArrayList<>();

        items.add(emailEntry);

        // Store the view in the view holder
        ViewHolder holder = new ViewHolder();
        holder.titleView = cardsItemView.findViewById(R.id.textView1);
        holder.contentLayout = cardsItemView.findViewById(R.id.linear);
        cardsItemView.setTag(holder);

        // Create new linear layout for the view
        LinearLayout notificationItemsLayout = new LinearLayout(getActivity());
        notificationItemsLayout.setOrientation(LinearLayout.VERTICAL);

        NotificationSolutionEntry[] entries = items.toArray(new NotificationSolutionEntry[items.size()]);

        // Like the other warning cards, the heading comes from a bold entry row, because the
        // layout's own title view is hidden.
        notificationItemsLayout.addView(getNotificationEntryView(getString(R.string.no_partner_title), true));

        for (int i = 0; i < entries.length; i++) {
            NotificationSolutionEntry item = entries[i];
            ImageView splitView = new ImageView(getActivity());
            LayoutParams splitParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            splitParams.setMargins(0, 10, 5, 10);
            splitView.setLayoutParams(splitParams);
            splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
            // The row gets no click listener and no tint. It only shows the no-partner icon and
            // the sentence.
            RelativeLayout notificationItemView = (RelativeLayout) getNotificationEntryView(item, false, false);
            notificationItemsLayout.addView(splitView);
            notificationItemsLayout.addView(notificationItemView);
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        LinearLayout layout = holder.contentLayout;
        // Replace the entries with the heading
        layout.addView(notificationItemsLayout, params);

        return cardsItemView;
    }

    /**
     * Added in single-town mode whenever the selected town has no calendar entries. Like the
     * no-partner card, it has no buttons and one untinted row under a bold heading.
     */
    private View getNoCalendarDataView() {

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardsItemView = vi.inflate(R.layout.cards_item_warning, null);
        cardsItemView.findViewById(R.id.textView1).setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.view1).setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.bt_hide_warning).setVisibility(View.GONE);
        cardsItemView.findViewById(R.id.buttonSeparator).setVisibility(View.GONE);

        final String title = getString(R.string.no_calendar_data_details);

        NotificationSolutionEntry emailEntry = new NotificationSolutionEntry(title, R.drawable.ic__86_warning_notice_error, NotificationSolutionType.EMAIL);

        List<NotificationSolutionEntry> items = new ArrayList<>();

        items.add(emailEntry);

        // Store the view in the view holder
        ViewHolder holder = new ViewHolder();
        holder.titleView = cardsItemView.findViewById(R.id.textView1);
        holder.contentLayout = cardsItemView.findViewById(R.id.linear);
        cardsItemView.setTag(holder);

        // Create new linear layout for the view
        LinearLayout notificationItemsLayout = new LinearLayout(getActivity());
        notificationItemsLayout.setOrientation(LinearLayout.VERTICAL);

        NotificationSolutionEntry[] entries = items.toArray(new NotificationSolutionEntry[items.size()]);

        notificationItemsLayout.addView(getNotificationEntryView(getString(R.string.no_calendar_data_title), true));

        for (int i = 0; i < entries.length; i++) {
            NotificationSolutionEntry item = entries[i];
            ImageView splitView = new ImageView(getActivity());
            LayoutParams splitParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
            splitParams.setMargins(0, 10, 5, 10);
            splitView.setLayoutParams(splitParams);
            splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
            RelativeLayout notificationItemView = (RelativeLayout) getNotificationEntryView(item, false, false);
            notificationItemsLayout.addView(splitView);
            notificationItemsLayout.addView(notificationItemView);
        }

        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);
        LinearLayout layout = holder.contentLayout;
        // Replace the entries with the heading
        layout.addView(notificationItemsLayout, params);

        return cardsItemView;
    }

    /**
     * Builds the pinned-news card. Its close button marks the item as read and rebuilds. Its show
     * button opens the full item. The card shows only the title and an optional image, not the
     * text.
     */
    private View getPinnedNewsView(final News news) {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.overview_pinned_news, null);
        v.findViewById(R.id.closeNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored ids are copied into a new list so the item's id can be appended
                // without changing the collection Helper returned.
                ArrayList<Integer> readPinnedNews = new ArrayList<>(Helper.getReadPinnedNewsIds(getActivity()));
                readPinnedNews.add(new Integer(news.getId()));

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                SharedPreferences.Editor editor = pref.edit();

                // The whole list is written as a JSON array, for example [12,57]. After the
                // rebuild, getPinnedNews sees this id in Helper.getReadPinnedNewsIds and returns
                // null for this item.
                editor.putString("USER_PROFILE_READ_PINNED_NEWS", new Gson().toJson(readPinnedNews));
                editor.apply();

                rebuildOverview();
            }
        });
        // This sends the same four-element details array that showNews builds, in the same order,
        // so ShowDetailActivity can read both the same way.
        v.findViewById(R.id.showNews).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault());
                String date = dateFormat.format(news.getDate());
                String[] content = new String[4];
                content[0] = news.getTitle(); //Headline
                content[1] = news.getText();  //Text
                content[2] = news.getImageUrl();   //ImageUrl
                content[3] = date;
                intent.putExtra("details", content);
                startActivity(intent);
            }
        });

        TextView newsTitle = (TextView) v.findViewById(R.id.newsTitle);
        // Titles may contain HTML markup, so they are rendered through Html.fromHtml rather than
        // shown as raw text.
        newsTitle.setText(Html.fromHtml(news.getTitle()));

        TextView newsContent = (TextView) v.findViewById(R.id.newsContent);
        newsContent.setVisibility(View.GONE);

        ImageView newsImage = (ImageView) v.findViewById(R.id.newsImage);
        newsImage.setVisibility(View.GONE);
        // The image view starts hidden and is only shown and loaded when the item has an image
        // URL. Items without one show no empty image area.
        if (news.getImageUrl() != null) {
            v.findViewById(R.id.newsImage).setVisibility(View.VISIBLE);
            ImageLoader.getInstance().displayImage(news.getImageUrl(), (ImageView) v.findViewById(R.id.newsImage), ContextHelper.userimgoptions);
        }

        // Create new linear layout for the view
        LinearLayout notificationItemsLayout = new LinearLayout(getActivity());
        notificationItemsLayout.setOrientation(LinearLayout.VERTICAL);

        notificationItemsLayout.addView(getNotificationEntryView(news.getTitle(), true));
        return v;
    }

    /**
     * Turns the address-limited and area-limited news into title rows with separators between
     * them. It returns null for null or empty input, and also if building a row throws, so
     * getSectionView can hide the section.
     */
    private View getAddressNewsView(final News[] news) {
        final LinearLayout view = new LinearLayout(getActivity());

        LayoutInflater inflater = LayoutInflater
                .from(getActivity());

        if (news == null || news.length <= 0) {
            return null;
        }
        try {
            view.setOrientation(LinearLayout.VERTICAL);
            for (int a = 0; a < news.length; a++) {
                final LinearLayout rowSectionLL = (LinearLayout) inflater
                        .inflate(R.layout.dashboard_news_row, null, false);

                TextView title = (TextView) rowSectionLL
                        .findViewById(R.id.title);
                title.setText(news[a].getTitle());

                TextView description = (TextView) rowSectionLL
                        .findViewById(R.id.description);
                description.setVisibility(View.GONE);

                // The row stores its index, and the click looks the item up again in the same
                // array that was captured when the view was built.
                rowSectionLL.setTag(a);
                rowSectionLL
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showNews(news[(Integer) rowSectionLL
                                        .getTag()]);
                            }
                        });
                view.addView(rowSectionLL);
                // Separators go only between rows. For example, three news items give row,
                // separator, row, separator, row.
                if (a != news.length - 1) {
                    ImageView splitView = new ImageView(getActivity());
                    LayoutParams splitParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
                    splitParams.setMargins(5, 10, 5, 10);
                    splitView.setLayoutParams(splitParams);
                    splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
                    view.addView(splitView);
                }
            }
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds on the string overload, then shows the entry's icon. hasArrow only decides whether
     * the icon gets the grey colour filter.
     */
    private View getNotificationEntryView(NotificationSolutionEntry notificationSolutionEntry, Boolean bold, boolean hasArrow) {
        RelativeLayout convertView = getNotificationEntryView(notificationSolutionEntry.getTitle(), bold);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        imageView.setImageResource(notificationSolutionEntry.getIconRes());
        imageView.setVisibility(View.VISIBLE);

        if (hasArrow) {
            imageView.setColorFilter(ContextCompat.getColor(getActivity(), R.color.grey_20));
        }
        return convertView;
    }

    /**
     * Inflates one warning list row with its icon hidden. Bold rows are used as headings and keep
     * the layout's default text colour. Other rows get the textcolor resource instead.
     */
    private RelativeLayout getNotificationEntryView(String title, Boolean bold) {
        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout convertView = (RelativeLayout) vi.inflate(R.layout.warning_list_item, null);
        final ImageView imageView = (ImageView) convertView.findViewById(R.id.icon);
        imageView.setVisibility(View.GONE);

        final TextView titleView = (TextView) convertView.findViewById(R.id.title);
        titleView.setText(title);
        if (bold) {
            titleView.setTypeface(titleView.getTypeface(), Typeface.BOLD);
        } else {
            titleView.setTextColor(getResources().getColor(R.color.textcolor));
        }
        return convertView;
    }

    /**
     * Wraps one overview section in a titled card. Whenever a section has nothing to show, a
     * hidden placeholder is returned instead of null, so rebuildOverview can always pass the
     * result to addView.
     */
    private View getSectionView(OverviewSection section) {

        LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardsItemView = vi.inflate(R.layout.cards_item, null);

        // Store the view in the view holder
        ViewHolder holder = new ViewHolder();
        holder.titleView = cardsItemView.findViewById(R.id.textView1);
        holder.contentLayout = cardsItemView.findViewById(R.id.linear);
        cardsItemView.setTag(holder);

        // display the view according to the category type
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 0);

        TextView textView = holder.titleView;
        LinearLayout layout = holder.contentLayout;

        // Both calendar cases use the same title. They differ only in whether the entries are
        // merged from all towns or taken from the selected one.
        switch (section) {
            case CALENDAR_MULTITOWN:
                layout.addView(getCalendarView(true), params);
                textView.setText(getString(R.string.next_dates_short));
                break;
            case CALENDAR:
                layout.addView(getCalendarView(false), params);
                textView.setText(getString(R.string.next_dates_short));
                break;
            case NEWS:
                // getNews returns null when the selected town has no news, when all of its news
                // are area or address limited, or when loading fails. In multi-town mode it
                // returns a layout even when that layout has no rows.
                View newsView = getNews(getActivity());
                if (newsView != null) {
                    layout.addView(newsView, params);
                    textView.setText(StringProvider.get(R.string.news));
                } else {
                    //Dont display any information on the overview for this category
                    return getHiddenView();
                }
                break;
            case POI:
                // The POI link check only applies when townObject is non-null. With no selected
                // town, the decision falls to getPois, which returns null when there is no town
                // data.
                if (townObject != null && !townObject.hasPoiLink()) {
                    //Dont display the poi link on the overview if the town object doesnt have a poi link
                    return getHiddenView();
                }
                View poiView = getPois();
                if (poiView != null) {
                    layout.addView(poiView, params);
                    textView.setText(StringProvider.get(R.string.OverviewFragment_RecyclingCenters));
                } else {
                    //Dont display any information on the overview for this category
                    return getHiddenView();
                }
                break;
            case ADDRESS_NEWS:
                // A null addressNews passes this check, but getAddressNewsView then returns null
                // and the else branch below hides the section.
                if (!townObject.hasNews() || (addressNews != null && addressNews.length == 0)) {
                    return getHiddenView();
                }

                View addressNewsView = getAddressNewsView(addressNews);
                if (addressNewsView != null) {
                    layout.addView(addressNewsView, params);
                    textView.setText(getString(R.string.address_news));
                } else {
                    //Dont display any information on the overview for this category
                    return getHiddenView();
                }
                break;
            default:
                break;
        }

        return cardsItemView;
    }

    //Create a TextView which is hidden from the user
    private View getHiddenView() {
        // Being GONE, the view takes no space in the vertical container while still giving addView
        // a non-null child.
        TextView tv = new TextView(getActivity());
        tv.setVisibility(View.GONE);
        return tv;
    }

    /**
     * Lists the selected town's POIs of type "1", sorted by name, as clickable rows that open
     * MapDetailActivity. It returns null when no town data or no POI list exists, or when nothing
     * matches the filter.
     */
    private View getPois() {
        LinearLayout v = new LinearLayout(getActivity());
        v.setOrientation(LinearLayout.VERTICAL);

        ArrayList<Poi> poi = new ArrayList<>();
        if (ApplicationData.getSelectedTownData() != null && ApplicationData.getSelectedTownData().getPoi() != null && ApplicationData.getSelectedTownData().getPoi().getPoi() != null) {
            for (Poi entry : ApplicationData.getSelectedTownData().getPoi().getPoi()) {
                // Only entries whose type equals the string "1" are kept. All other types are left
                // out of the overview.
                if (entry.getType().equals("1")) {
                    poi.add(entry);
                }
            }

            if (poi.isEmpty()) {
                return null;
            }

            // List.sort and the Comparator helpers need API 24 (N). On older devices the rows keep
            // the order the POI list already has.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                // Names are compared ignoring case, and entries with a null name go last. For
                // example, "beta", "Alpha" and null sort to Alpha, beta, null.
                poi.sort(Comparator.comparing(Poi::getName, Comparator.nullsLast(String::compareToIgnoreCase)));
            }
        } else {
            return null;
        }

        for (int i = 0; i < poi.size(); i++) {
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout cardsItemView = (RelativeLayout) vi.inflate(R.layout.poi_list_item, null);

            final ImageView imageView = (ImageView) cardsItemView.findViewById(R.id.icon);
            // The icon URL is built from the POI type followed by "@2x.png" under the POI image
            // path.
            String url = "https://api.example/img/poi/" + poi.get(i).getType() + "@2x.png";
            ImageLoader.getInstance().displayImage(url, imageView, ContextHelper.userimgoptions);

            final TextView titleView = (TextView) cardsItemView.findViewById(R.id.title);

            titleView.setText(poi.get(i).getName());

            // The id is copied into a final local so the anonymous listener can send it to
            // MapDetailActivity together with the fromOverview extra.
            final String id = poi.get(i).getId();

            cardsItemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), MapDetailActivity.class);
                    intent.putExtra("fromOverview", true);
                    intent.putExtra("id", id);

                    startActivity(intent);
                }
            });

            v.addView(cardsItemView);
            if (i != poi.size() - 1) {
                ImageView splitView = new ImageView(getActivity());
                // POI separators are 1px high, while the other lists in this fragment use 2px.
                LayoutParams splitParams = new LayoutParams(LayoutParams.MATCH_PARENT, 1);

                splitParams.setMargins(5, 10, 5, 10);
                splitView.setLayoutParams(splitParams);
                splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
                v.addView(splitView);
            }
        }

        return v;
    }

    /**
     * Builds the upcoming-dates list. Each entry gets a date, a relative-day label and one
     * coloured row for each of its area ids that matches a trash type in the user profile. Tapping
     * any entry opens the calendar fragment through MainActivity.
     */
    private View getCalendarView(boolean getMultiTownOverviewData) {
        LinearLayout v = new LinearLayout(getActivity());
        v.setOrientation(LinearLayout.VERTICAL);

        // A single "now" is taken for all entries, so every relative-day label in one build is
        // measured from the same moment.
        Date today = Calendar.getInstance().getTime();
        List<? extends CalendarEntry> items;
        if (getMultiTownOverviewData) {
            items = getMultiTownCalendarOverviewData();
        } else {
            // rebuildOverview only requests the single-town calendar when this calendar is known
            // to be non-empty.
            items = ApplicationData.getSelectedTownData().getCalendar();
        }

        // The trash types are loaded for the selected town index and used to match the area ids of
        // every entry shown.
        List<Trash> trashTypes = Helper.loadUserProfileTrashTypes(ApplicationData.getSelectedTownIndex());

        // An empty layout is returned rather than null, so the section card still appears, with
        // its title and no rows.
        if (items == null) {
            return v;
        }

        // In multi-town mode the merged list is already limited to two entries per town. A single
        // town shows at most its first three entries.
        int length;
        if (getMultiTownOverviewData) {
            //We dont know how many items there are so take all of them
            length = items.size();
        } else {
            length = 3;
        }

        // Both bounds are checked, so a calendar with only 2 entries stops after 2 even though
        // length is 3.
        for (int i = 0; i < items.size() && i < length; i++) {
            CalendarEntry item = items.get(i);
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout calendarItem = (LinearLayout) vi.inflate(R.layout.calendar_list_item_4, null);

            calendarItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).showCalendarFragment();
                }
            });
            LinearLayout layout = calendarItem.findViewById(R.id.list);

            final TextView dateView = (TextView) calendarItem.findViewById(R.id.textView1);

            String date = item.getFormattedDate("EEE, dd.MM.yyyy");

            dateView.setText(date);


            // Merged entries also show the town and full address of the address they belong to,
            // because dates from several addresses appear in one list.
            if (item instanceof MultiTownCalendarEntry) {
                // Display the address in case its multi town data
                final TextView description = (TextView) calendarItem.findViewById(R.id.description);
                MultiTownCalendarEntry multiTownCalendarEntry = (MultiTownCalendarEntry) item;

                description.setText(multiTownCalendarEntry.addressDetails.town + ", " + multiTownCalendarEntry.addressDetails.full_address);
                description.setVisibility(View.VISIBLE);
            }

            // Whole days are rounded up from the absolute difference. For example, an entry 36
            // hours ahead gives 129,600,000 ms divided by 86,400,000, which is 1.5, rounded up to
            // 2. The number replaces the % placeholder in the in_days string.
            long diff = item.getDate().getTime() - today.getTime();
            int days = (int) Math.ceil(Math.abs(diff) / (1000 * 60 * 60 * 24.0));
            TextView inDays = (TextView) calendarItem.findViewById(R.id.in_days);
            inDays.setText(getString(R.string.in_days).replace("%", "" + days));

            // Entries at or before the current moment are labelled today instead, which overrides
            // the day count above.
            if ((item.getDate().getTime() - today.getTime()) <= 0) {
                TextView inDaysText = (TextView) calendarItem.findViewById(R.id.in_days);
                inDaysText.setText(getString(R.string.today));
            }

            // The signed difference is rounded up. An entry 10 hours ahead gives 0.42, rounded up
            // to 1, and is labelled tomorrow. An entry 36 hours ahead gives 2 and keeps the
            // in-days text. An entry in the past gives 0 or less and keeps today.
            int daysLeft = (int) Math.ceil(((item.getDate().getTime() - today.getTime()) / (1000 * 60 * 60 * 24.0)));
            if (daysLeft == 1) {
                TextView inDaysText = (TextView) calendarItem.findViewById(R.id.in_days);
                inDaysText.setText(getString(R.string.tomorrow));
            }

            // Lets walk through all the selected trashtypes and then display the relevant ones for the current item.
            for (int j = 0; j < item.area_ids.size(); j++) {
                AreaId areaId = item.area_ids.get(j);

                // Area ids without a matching trash type produce no row, so an entry can show a
                // date with no trash rows under it.
                Trash trash = Helper.findTrashForAreaId(trashTypes, areaId);
                if (trash != null) {
                    LinearLayout trashRow = (LinearLayout) vi.inflate(R.layout.calendar_sub_layout_overview, null);
                    final TextView trashNameView = (TextView) trashRow.findViewById(R.id.textView1);
                    trashNameView.setText(trash.trash_name);

                    // The row's colour view uses a GradientDrawable background, and its fill is
                    // set to the trash type's colour.
                    GradientDrawable bgShape = (GradientDrawable) trashRow.findViewById(R.id.colorView).getBackground();

                    try {
                        // If the colour cannot be parsed, the fill falls back to fully transparent
                        // ARGB #00000000, so the row still appears.
                        bgShape.setColor(Color.parseColor(Helper.getParseableHexColor(trash.color)));
                    } catch (Exception e) {
                        e.printStackTrace();
                        bgShape.setColor(Color.parseColor("#00000000"));
                    }

                    layout.addView(trashRow);
                    // The condition reduces to i < length - 1. The separator only appears on the
                    // last area row of an entry, and only if that row matched a trash type. With
                    // length 3, entries 0 and 1 can get it and entry 2 cannot.
                    if (j == item.area_ids.size() - 1 && !(i >= length - 1 || i == length - 1)) {
                        trashRow.findViewById(R.id.separatorView).setVisibility(View.VISIBLE);
                        continue;
                    }

                    trashRow.findViewById(R.id.separatorView).setVisibility(View.GONE);
                }
            }

            v.addView(calendarItem);
        }

        return v;
    }

    /**
     * Builds the news rows. In multi-town mode it lists the merged entries of all towns. For a
     * single town it lists only news that are neither area limited nor address limited, showing at
     * most three rows, or two rows plus an "and N more" link.
     */
    private View getNews(Context context) {
        LinearLayout v = new LinearLayout(context);
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        if (ApplicationData.isTownOverview()) { //=== We are on the overview screen -> Lets display multi town news
            List<MultiTownNewsEntry> items = getMultiTownNewsOverviewData();


            v.setOrientation(LinearLayout.VERTICAL);
            // No row limit is applied in multi-town mode. The merged list already holds at most
            // two items per town.
            for (int i = 0; i < items.size(); i++) {
                final LinearLayout rowSectionLL = (LinearLayout) inflater
                        .inflate(R.layout.dashboard_news_row, null, false);

                TextView title = (TextView) rowSectionLL
                        .findViewById(R.id.title);
                title.setText(items.get(i).getTitle());

                // The description shows the town of the address. getMultiTownNewsOverviewData
                // fills addressDetails with the town name when an address has no details.
                if (items.get(i).addressDetails != null) {
                    TextView description = (TextView) rowSectionLL
                            .findViewById(R.id.description);
                    description.setText(items.get(i).addressDetails.town);
                }

                rowSectionLL.setTag(i);
                rowSectionLL
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The merged list is built again when the row is clicked, and the
                                // stored index is applied to that new list. This relies on the
                                // towns and their news being in the same order as when the view
                                // was built.
                                showNews(getMultiTownNewsOverviewData().get(
                                        (Integer) rowSectionLL.getTag()));
                            }
                        });
                v.addView(rowSectionLL);
                if (i != items.size() - 1) {
                    ImageView splitView = new ImageView(context);
                    android.widget.LinearLayout.LayoutParams splitParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 2);
                    splitParams.setMargins(5, 10, 5, 10);
                    splitView.setLayoutParams(splitParams);
                    splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
                    v.addView(splitView);
                }
            }
        } else {
            try {
                // The try block covers a missing selected town as well. Any exception, including
                // one on the next line, leads to a null result, and getSectionView then hides the
                // section.
                newsModel = ApplicationData.getSelectedTownData().getNews();
                if (newsModel != null && newsModel.news != null && newsModel.news.size() > 0) {
                    List<News> items = new ArrayList<>();
                    //Remove all area (includes addresslimited) news
                    for (News news : newsModel.news) {
                        // News limited to an area or an address are handled by the separate
                        // address-news section, built from getAddressNews, so they are left out
                        // here.
                        if (!news.isAreaLimited() && !news.isAddressLimited()) {
                            items.add(news);
                        }
                    }

                    if (items.size() > 0) {
                        v.setOrientation(LinearLayout.VERTICAL);

                        // Three or fewer items are all shown. More than three shows two rows plus
                        // a link. For example, 5 items show rows 0 and 1, then a link saying "and
                        // 3 more".
                        int length = 0;
                        if (items.size() <= 3) {
                            length = items.size();
                        } else {
                            length = 2;
                        }

                        for (int i = 0; i < length; i++) {
                            final News item = items.get(i);

                            final LinearLayout rowSectionLL = (LinearLayout) inflater
                                    .inflate(R.layout.dashboard_news_row, null, false);

                            TextView title = (TextView) rowSectionLL
                                    .findViewById(R.id.title);
                            title.setText(item.getTitle());

                            TextView description = (TextView) rowSectionLL
                                    .findViewById(R.id.description);
                            description.setVisibility(View.GONE);

                            // The index refers to the filtered items list. The click handler reads
                            // from that same captured list, not from the raw news model.
                            rowSectionLL.setTag(i);
                            rowSectionLL
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showNews(items.get(
                                                    (Integer) rowSectionLL.getTag()));
                                        }
                                    });
                            v.addView(rowSectionLL);
                            // Rows get a separator unless they are the last item or index 2. With
                            // 5 items, both rows 0 and 1 get one, so there is a line between row 1
                            // and the "more" link.
                            if (i != items.size() - 1 && i != 2) {
                                ImageView splitView = new ImageView(context);
                                LayoutParams splitParams = new LayoutParams(LayoutParams.MATCH_PARENT, 2);
                                splitParams.setMargins(5, 10, 5, 10);
                                splitView.setLayoutParams(splitParams);
                                splitView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.separator_color));
                                v.addView(splitView);
                            }
                        }

                        // The count is items.size() - 2 because exactly two rows are shown
                        // whenever this link appears.
                        if (items.size() > 3) {
                            TextView text = new TextView(context);
                            text.setText(getString(R.string.OverviewFragment_and) + (items.size() - 2) + getString(R.string.OverviewFragment_more));
                            TextViewCompat.setTextAppearance(text, android.R.style.TextAppearance_Small);

                            // The theme's selectableItemBackground is used so the link shows the
                            // standard touch feedback. The TypedArray is recycled right after
                            // reading it.
                            TypedArray array = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
                            Drawable myDrawable = array.getDrawable(0);
                            array.recycle();
                            text.setBackground(myDrawable);
                            text.setPadding(4, 20, 4, 20);

                            text.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //Display all news of the news overview fragment
                                    ((MainActivity) getActivity()).showNewsOverviewFragment();
                                }
                            });
                            v.addView(text);
                        }
                    }
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Setting v to null makes getSectionView hide the news section instead of showing
                // a partly built list.
                v = null;
            }
        }

        return v;
    }

    /**
     * Opens ShowDetailActivity with a four-element String array under "details". The date is
     * formatted as the full weekday name followed by dd.MM.yyyy in the device locale.
     */
    private void showNews(News item) {
        Intent intent = new Intent(getActivity(), ShowDetailActivity.class);
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault());
        String date = dateFormat.format(item.getDate());
        String[] content = new String[4];
        content[0] = item.getTitle(); //Headline
        content[1] = item.getText();  //Text
        content[2] = item.getImageUrl();   //ImageUrl
        content[3] = date;
        intent.putExtra("details", content);
        startActivity(intent);
    }


    /**
     * Returns the first pinned news item of the selected town if the user has not read it yet, and
     * null otherwise. A missing town or news model also gives null, through the catch block.
     */
    private News getPinnedNews() {
        News news = null;

        try {
            newsModel = ApplicationData.getSelectedTownData().getNews();
            if (newsModel != null && newsModel.news != null && newsModel.news.size() > 0) {

                for (int i = 0; i < newsModel.news.size(); i++) {

                    if (newsModel.news.get(i).isPinned()) {
                        //check if the news was already read by the user
                        ArrayList<Integer> readPinnedNews = new ArrayList<>(Helper.getReadPinnedNewsIds(getActivity()));
                        // The id is boxed so that contains compares it with equals against the
                        // stored Integer ids.
                        if (!readPinnedNews.contains(new Integer(newsModel.news.get(i).getId()))) {
                            news = newsModel.news.get(i);
                        } else {
                            news = null;
                        }
                        // The loop stops at the first pinned item either way. If that item was
                        // already read, later pinned items are not checked and the result is null.
                        break;
                    }
                }
            }
        } catch (Exception e) {
            // Any failure here, for example when no town is selected, hides the pinned card
            // instead of breaking the rebuild.
            e.printStackTrace();
            news = null;
        }


        return news;
    }

    /**
     * Returns all news components which have either area or address limitation or both
     */
    private News[] getAddressNews() {
        // The result has three possible states. It is null when there is no selected town or news,
        // or when loading fails. It is an empty array when news exist but none are limited.
        // Otherwise it holds the limited items in their original order.
        News[] news = null;

        try {
            //Get all news which are "detailed address" news
            ArrayList<News> addressNews = new ArrayList<>();
            newsModel = ApplicationData.getSelectedTownData().getNews();
            if (newsModel != null && newsModel.news != null && newsModel.news.size() > 0) {
                for (int i = 0; i < newsModel.news.size(); i++) {
                    News newsItem = newsModel.news.get(i);
                    // Items that are both area limited and address limited are added only once,
                    // because the two flags are combined in one condition.
                    if (newsItem.isAddressLimited() || newsItem.isAreaLimited()) {
                        addressNews.add(newsItem);
                    }
                }

                //Convert the arraylist to an array. This creates a news object with
                // the correct size of the arraylist and uses this object as parameter type.
                news = addressNews.toArray(new News[addressNews.size()]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return news;
    }


    /**
     * Shows the release notes in a modal dialog when ReleaseNotes reports notes for the running
     * version. The seen state is only stored when the user presses OK.
     */
    private void showReleaseNotes() {
        final ReleaseNotes rn = new ReleaseNotes(getActivity());
        // This guard keeps repeated onResume calls from stacking dialogs while one is open or
        // after one has been shown.
        if (rn.hasReleaseNotesForThisVersion() && !releaseNotesShowing) {
            releaseNotesShowing = true;

            View releaseNotesView = getActivity().getLayoutInflater().inflate(R.layout.activity_release_notes, null);
            TextView releaseNotesContentView = releaseNotesView.findViewById(R.id.releaseNotesContent);
            releaseNotesContentView.setText(Html.fromHtml(rn.getContent()));

            // cancelable(false) blocks back and outside taps. Pressing OK is the only way to close
            // the dialog, and it is also the only path that stores the seen state.
            new MaterialDialog.Builder(getActivity())
                    .title(rn.getTitle())
                    .customView(releaseNotesView, true)
                    .positiveText(android.R.string.ok)
                    .cancelable(false)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            // If the dialog goes away without OK being pressed, the notes stay
                            // unseen for this version. A new fragment instance would then show
                            // them again.
                            rn.setReleaseNotesSeenForCurrentVersion();
                        }
                    }).show();
        }
    }

    /**
     * Merges the calendars of all fully selected addresses. It takes the first two entries of each
     * address, attaches that address's details and sorts the result by date.
     */
    private List<MultiTownCalendarEntry> getMultiTownCalendarOverviewData() {
        List<MultiTownCalendarEntry> calendarData = new ArrayList<>();

        //Iterate through all town objects and add two calendar entries of each town to the list
        for (TownData town : ApplicationData.getTowns()) {
            //Skip partial addresses from the calculation
            if (town.getSkippedStreetSelection()) {
                // Addresses with a skipped street selection are left out, since they have no
                // address details to show.
                continue;
            }

            // A null calendar counts as zero entries, and the count is capped at two. For example,
            // one town with entries on days 3, 10 and 17 and another with day 5 give days 3, 10
            // and 5, sorted to 3, 5, 10.
            int count = town.getCalendar() != null ? town.getCalendar().size() : 0;
            if (count > 2) {
                count = 2;
            }

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    CalendarEntry calendarEntry = town.getCalendar().get(i);

                    //Convert the calendar entry to a multitown calendar entry (we just add the address details
                    //to the calendar object!)
                    MultiTownCalendarEntry multiTownCalendarEntry = new MultiTownCalendarEntry();
                    // The area_ids list is assigned by reference, so the merged entry shares that
                    // list with the town's own calendar entry.
                    multiTownCalendarEntry.area_ids = calendarEntry.area_ids;
                    multiTownCalendarEntry.date = calendarEntry.date;
                    multiTownCalendarEntry.addressDetails = town.getAddressDetails();

                    calendarData.add(multiTownCalendarEntry);
                }
            }
        }

        // Sort the list by the date
        Collections.sort(calendarData, new Comparator<MultiTownCalendarEntry>() {
            @Override
            public int compare(MultiTownCalendarEntry o1, MultiTownCalendarEntry o2) {
                // Sorts in ascending date order. Collections.sort is stable, so entries with equal
                // dates keep the order of their towns.
                return o1.getDate().compareTo(o2.getDate());
            }
        });

        return calendarData;
    }

    /**
     * Merges the first two news items of every town that has news into one list sorted by date.
     * Unlike single-town mode, it applies no filter for pinned, area-limited or address-limited
     * items.
     */
    private List<MultiTownNewsEntry> getMultiTownNewsOverviewData() {
        List<MultiTownNewsEntry> newsData = new ArrayList<>();

        //Iterate through all town objects and add two news entries of each town to the list
        for (TownData town : ApplicationData.getTowns()) {

            // A town is skipped unless its town object reports news and both the news model and
            // its list are non-null.
            if (!(town.getTown().hasNews() && town.getNews() != null && town.getNews().news != null)) {
                continue;
            }

            // The count is capped at two. A town with seven news items contributes only its first
            // two, in the order of its own list.
            int count = town.getNews().news.size();
            if (count > 2) {
                count = 2;
            }

            if (count > 0) {
                for (int i = 0; i < count; i++) {
                    News newsEntry = town.getNews().news.get(i);

                    //Convert the news entry to a multitown news entry (we just add the address details
                    //to the news object!)
                    MultiTownNewsEntry multiTownNewsEntry = new MultiTownNewsEntry(newsEntry, town.getAddressDetails());

                    // Without address details, both the town and the full address are set to the
                    // town name, so the row's description in getNews still shows which town the
                    // item belongs to.
                    if (town.getAddressDetails() == null) {
                        //We have a news entry for a town where no address details have been selected
                        AddressDetails fakeDetails = new AddressDetails();
                        fakeDetails.town = town.getTown().getName();
                        fakeDetails.full_address = town.getTown().getName();
                        multiTownNewsEntry.addressDetails = fakeDetails;
                    }

                    newsData.add(multiTownNewsEntry);
                }
            }
        }

        // Sort the list by the date
        Collections.sort(newsData, new Comparator<MultiTownNewsEntry>() {
            @Override
            public int compare(MultiTownNewsEntry o1, MultiTownNewsEntry o2) {
                // Sorts in ascending date order, so the earliest item comes first. The click
                // handler in getNews relies on this order staying the same between builds.
                return o1.getDate().compareTo(o2.getDate());
            }
        });

        return newsData;
    }

    /**
     * Sticky delivery means an event posted while the fragment was stopped is handed over when
     * onStart registers again. ThreadMode.MAIN keeps the view changes on the main thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(RefreshOverviewFragmentEvent event) {
        // Removing the sticky event stops it from being delivered again at the next registration,
        // which would otherwise rebuild the overview on every onStart.
        EventBus.getDefault().removeStickyEvent(event);
        // the selected town may have changed since onResume
        townObject = ApplicationData.getSelectedTownData() == null ? null : ApplicationData.getSelectedTownData().getTown();
        // The banner and address line are not refreshed here. They only change on the next
        // onResume.
        rebuildOverview();
    }

    @Override
    public void onStart() {
        // Registration happens in onStart, after onCreateView, so a sticky event delivered right
        // away can already find the views that rebuildOverview needs.
        EventBus.getDefault().register(this);
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with onStart. Events posted while stopped are only
        // received if they were posted as sticky.
        EventBus.getDefault().unregister(this);
    }
}
