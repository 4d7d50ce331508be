/*
 * Builds the main screen once it has checked that the app is set up. From then on, drawer taps
 * either switch the selected town or swap the fragment in the content frame. The drawer is rebuilt
 * from ApplicationData each time. It lists one row per stored town, with id ENTRY_TOWN plus the
 * town's index, then fixed rows, then the screens the selected town offers. Selecting a town saves
 * the index, rebuilds the drawer, shows the overview and reloads that town's data from the server.
 * EventBus events arrive only between onStart and onStop. They rebuild the drawer after the wizard
 * or an address load, and send the user back to the wizard when stored data cannot be read.
 */
package com.velrozo.muell;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.velrozo.muell.busevents.AddressDetailsLoaded;
import com.velrozo.muell.busevents.ApplicationDataFaultyEvent;
import com.velrozo.muell.busevents.RefreshOverviewFragmentEvent;
import com.velrozo.muell.container.ContainerFragment;
import com.velrozo.muell.containertracking.ContainerTrackingEvaluationFragment;
import com.velrozo.muell.containertracking.ContainerTrackingRegistrationFragment;
import com.velrozo.muell.datatypes.Question;
import com.velrozo.muell.datatypes.TownData;
import com.velrozo.muell.datatypes.poi.Poi;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;
import com.velrozo.muell.push.NotificationPermissionActivity;
import com.velrozo.muell.rating.RatingSolutionsOverview;
import com.velrozo.muell.rowitems.EntryItem;
import com.velrozo.muell.rowitems.Item;
import com.velrozo.muell.settings.NotificationTypesOverview;
import com.velrozo.muell.wizard.UpdateTownDataEvent;
import com.velrozo.muell.wizard.WizardIntro;
import com.velrozo.muell.wizard.WizardStep1_TownSelection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The main screen: a toolbar, a drawer with the stored towns and the screens of the selected
 * town, and the content frame. Without a stored town it leads into the wizard.
 */
public class MainActivity extends NotificationPermissionActivity {

    /**
     * Town rows use ids from 100 upward (100 + index), while every fixed id below stays under 100.
     * onDrawerEntry tells the two apart with id >= ENTRY_TOWN.
     */
    private static final int ENTRY_TOWN = 100;
    private static final int ENTRY_ALL_TOWNS = 1;
    private static final int ENTRY_ADD_TOWN = 2;
    private static final int ENTRY_EDIT_ADDRESS = 3;
    /**
     * Ids above this one mark screens whose drawer title becomes the toolbar title, as applied at
     * the end of onDrawerEntry.
     */
    private static final int ENTRY_OVERVIEW = 10;
    private static final int ENTRY_CALENDAR = 11;
    private static final int ENTRY_NEWS = 12;
    private static final int ENTRY_NEWS_LIST = 13;
    private static final int ENTRY_NEWS_PUSH = 14;
    private static final int ENTRY_ALARM = 15;
    private static final int ENTRY_SEPARATION = 16;
    private static final int ENTRY_POI = 17;
    private static final int ENTRY_FEEDBACK = 18;
    private static final int ENTRY_FAQ = 19;
    private static final int ENTRY_NOTIFICATION_TYPES = 20;
    private static final int ENTRY_CONTAINER = 21;
    private static final int ENTRY_CONTAINER_TRACKING = 22;
    private static final int ENTRY_RATING = 23;
    private static final int ENTRY_ABOUT = 24;

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ListView drawerList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no town data and no TownObject preference there is nothing to show. The wizard
        // starts and this activity finishes before any layout is set.
        if (ApplicationData.getTownCount() == 0
                && PreferenceManager.getDefaultSharedPreferences(this).getString("TownObject", null) == null) {
            startWizard();
            // Returning here is required, because toolbar and drawerList stay null and the steps
            // below use them.
            return;
        }

        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarColor();
        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon on the toolbar, and syncState makes the icon match the
        // drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.app_name, R.string.app_name);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        drawerList = findViewById(R.id.left_drawer);
        // The drawer closes before the entry acts. Every row is an EntryItem, since setupDrawer
        // adds only those.
        drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                drawerLayout.closeDrawers();
                onDrawerEntry((EntryItem) parent.getItemAtPosition(position));
            }
        });
        setupDrawer();

        if (ApplicationData.getTownCount() == 0) {
            // old flat preferences from an earlier version: turn them into town data first
            Helper.switchToNewTownDataHandling(this);
        } else if (savedInstanceState == null && !showPushedNews()) {
            // This runs only on a fresh start. After a recreation the fragment manager restores
            // the earlier fragment, and a tapped news push has already shown the news.
            showFragment(new OverviewFragment());
            // A pending sticky UpdateTownDataEvent is delivered on register in onStart, and its
            // handler refreshes when the event asks for it. Refreshing here as well would load
            // everything twice.
            if (EventBus.getDefault().getStickyEvent(UpdateTownDataEvent.class) == null) {
                refreshSelectedTownData();
            }
        }
        checkAndRequestNotificationPermission(false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A push tapped while this activity already exists arrives here instead of in onCreate.
        // When no town matches, the current screen is kept.
        showPushedNews();
    }

    /**
     * A tapped news push (Helper.sendNotification stored its ids) shows the news of its town.
     * Returns whether it did, having selected and refreshed that town.
     */
    private boolean showPushedNews() {
        SharedPreferences push = Helper.getGCMPreferences(this);
        String townId = push.getString("PUSH_NEWS_TOWN_ID", null);
        // Both keys must be present. PUSH_NEWS_ID is only checked for presence; its value is not
        // read.
        if (townId == null || !push.contains("PUSH_NEWS_ID")) {
            return false;
        }
        // Both keys are removed before the town is looked up, so each push is handled once, even
        // when its town is no longer stored.
        push.edit().remove("PUSH_NEWS_ID").remove("PUSH_NEWS_TOWN_ID").apply();
        // getTownIds keeps town order, so the position is the town index. If the same town is
        // stored twice, the first one wins.
        int index = ApplicationData.getTownIds().indexOf(townId);
        if (index < 0) {
            return false;
        }
        selectTown(index);
        // selectTown shows the overview first, and the news screen then replaces it.
        showNewsOverviewFragment();
        setTitle(R.string.news); // from onCreate, onPostCreate puts the activity's title on the toolbar
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here also delivers any pending sticky UpdateTownDataEvent at once.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        // Non-sticky events posted while the activity is stopped are not delivered to it. A sticky
        // one waits for the next onStart.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    private void startWizard() {
        startActivity(new Intent(this, WizardIntro.class));
        // finish removes the main screen, so going back from the wizard does not return to it.
        finish();
    }

    /**
     * Called after every change of towns or selection. It builds a new item list and a new adapter
     * each time.
     */
    private void setupDrawer() {
        List<Item> items = new ArrayList<>();
        for (int i = 0; i < ApplicationData.getTownCount(); i++) {
            TownData townData = ApplicationData.getTownDataForIndex(i);
            // Example: town "A" with full_address "B 1" reads "A, B 1"; without address details
            // the row reads only "A".
            String title = townData.getAddressDetails() != null && townData.getAddressDetails().full_address != null
                    ? townData.getTown().getName() + ", " + townData.getAddressDetails().full_address
                    : townData.getTown().getName();
            // The id 100 + i lets onDrawerEntry turn a tap back into town index i.
            items.add(new EntryItem(ENTRY_TOWN + i, title, items.size(), null));
        }
        // The all-towns row appears only when two or more towns are stored.
        if (ApplicationData.getTownCount() > 1) {
            items.add(new EntryItem(ENTRY_ALL_TOWNS, getString(R.string.all_towns), items.size(), null));
        }
        items.add(new EntryItem(ENTRY_ADD_TOWN, getString(R.string.add_town), items.size(), null));
        items.add(new EntryItem(ENTRY_OVERVIEW, getString(R.string.overview), items.size(), null));

        // This is null in overview mode. Then only the town rows, add town, overview and about are
        // offered.
        TownData selected = ApplicationData.getSelectedTownData();
        if (selected != null) {
            Town town = selected.getTown();
            items.add(new EntryItem(ENTRY_EDIT_ADDRESS, getString(R.string.edit_address), items.size(), null));
            items.add(new EntryItem(ENTRY_CALENDAR, getString(R.string.calendar), items.size(), null));
            items.add(new EntryItem(ENTRY_ALARM, getString(R.string.reminder), items.size(), null));
            items.add(new EntryItem(ENTRY_NOTIFICATION_TYPES, getString(R.string.notification_types), items.size(), null));
            // Each optional screen is listed only when the selected town's flags allow it. The
            // drawer is rebuilt when getSingleTown brings a fresh Town.
            if (town.hasNews()) {
                items.add(new EntryItem(ENTRY_NEWS, getString(R.string.news), items.size(), null));
                items.add(new EntryItem(ENTRY_NEWS_LIST, getString(R.string.news_list), items.size(), null));
                items.add(new EntryItem(ENTRY_NEWS_PUSH, getString(R.string.news_push_settings), items.size(), null));
            }
            if (town.hasSeparation()) {
                items.add(new EntryItem(ENTRY_SEPARATION, getString(R.string.separation_helper), items.size(), null));
            }
            if (town.hasPoi()) {
                items.add(new EntryItem(ENTRY_POI, getString(R.string.recycling_centres), items.size(), null));
            }
            if (town.hasContainer()) {
                items.add(new EntryItem(ENTRY_CONTAINER, getString(R.string.container_order), items.size(), null));
            }
            if (town.hasContainerTracking()) {
                items.add(new EntryItem(ENTRY_CONTAINER_TRACKING, getString(R.string.container_tracking), items.size(), null));
            }
            if (town.hasFeedback()) {
                items.add(new EntryItem(ENTRY_FEEDBACK, getString(R.string.feedback), items.size(), null));
            }
            if (town.hasFaq()) {
                items.add(new EntryItem(ENTRY_FAQ, getString(R.string.faq), items.size(), null));
            }
            items.add(new EntryItem(ENTRY_RATING, getString(R.string.rating_solutions), items.size(), null));
        }
        items.add(new EntryItem(ENTRY_ABOUT, getString(R.string.about), items.size(), null));

        // getView reads ApplicationData each time a row is drawn and bolds only the row of the
        // current selection.
        drawerList.setAdapter(new ArrayAdapter<Item>(this, R.layout.drawer_list_item, items) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                EntryItem item = (EntryItem) getItem(position);
                row.setText(item.getTitle());
                // Example: with selected index 1, the row with id 101 is bold. With TOWN_OVERVIEW
                // (-1) the town id would be 99, which no row has, so only the all-towns row
                // matches.
                boolean selected = item.getId() == ENTRY_TOWN + ApplicationData.getSelectedTownIndex()
                        || item.getId() == ENTRY_ALL_TOWNS && ApplicationData.isTownOverview();
                row.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                return row;
            }
        });
    }

    private void onDrawerEntry(EntryItem item) {
        int id = item.getId();
        // Only town rows have ids of 100 or more; for example, id 102 selects town 2.
        if (id >= ENTRY_TOWN) {
            selectTown(id - ENTRY_TOWN);
            return;
        }
        switch (id) {
            case ENTRY_ALL_TOWNS:
                selectTown(ApplicationData.TOWN_OVERVIEW);
                break;
            case ENTRY_ADD_TOWN:
                startActivity(new Intent(this, WizardStep1_TownSelection.class).putExtra(WizardStep1_TownSelection.IS_ADD_TOWN, true));
                break;
            case ENTRY_EDIT_ADDRESS:
                // The edit target is the selected town. This row exists only while a town is
                // selected.
                startActivity(new Intent(this, WizardStep1_TownSelection.class).putExtra(WizardStep1_TownSelection.IS_EDIT_ADDRESS, true)
                        .putExtra("TOWN_EDIT_INDEX", ApplicationData.getSelectedTownIndex()));
                break;
            case ENTRY_OVERVIEW:
                showFragment(new OverviewFragment());
                break;
            case ENTRY_CALENDAR:
                showCalendarFragment();
                break;
            case ENTRY_NEWS:
                showNewsOverviewFragment();
                break;
            case ENTRY_NEWS_LIST:
                showFragment(new NewsFragment());
                break;
            case ENTRY_NEWS_PUSH:
                startActivity(new Intent(this, NewsPushSettings.class));
                break;
            case ENTRY_ALARM:
                showFragment(new AlarmFragment());
                break;
            case ENTRY_SEPARATION:
                showFragment(new SeparationHelperFragment());
                break;
            case ENTRY_POI:
                showFragment(new MapTypesListFragment());
                break;
            case ENTRY_FEEDBACK:
                showFragment(new FeedbackFragment());
                break;
            case ENTRY_FAQ:
                showFragment(new FaqFragment());
                break;
            case ENTRY_NOTIFICATION_TYPES:
                showFragment(new NotificationTypesOverview());
                break;
            case ENTRY_CONTAINER:
                showFragment(new ContainerFragment());
                break;
            case ENTRY_CONTAINER_TRACKING:
                showContainerTrackingFragment();
                break;
            case ENTRY_RATING:
                showFragment(new RatingSolutionsOverview());
                break;
            case ENTRY_ABOUT:
                showFragment(new AboutFragment());
                break;
        }
        // Example: NEWS_LIST (13) puts its drawer text on the toolbar, while OVERVIEW (10) and the
        // rows below it do not. NEWS_PUSH opens a separate activity instead.
        if (id > ENTRY_OVERVIEW && id != ENTRY_NEWS_PUSH) {
            // the screens of the content frame set no title of their own (the overview does)
            toolbar.setTitle(item.getTitle());
        }
    }

    private void selectTown(int index) {
        // The index is saved first because the toolbar colour, the drawer, the overview and the
        // refresh all read the selection from ApplicationData.
        ApplicationData.setSelectedTownIndex(index);
        setToolbarColor();
        setupDrawer();
        showFragment(new OverviewFragment());
        refreshSelectedTownData();
    }

    /**
     * The content frame holds either an androidx fragment or the framework one (NewsFragment):
     * showing one removes the other.
     */
    private void showFragment(Fragment fragment) {
        // The framework and androidx fragment managers cannot see each other's fragments. The
        // other kind is therefore removed by hand before the replace.
        android.app.Fragment old = getFragmentManager().findFragmentById(R.id.content_frame);
        if (old != null) {
            getFragmentManager().beginTransaction().remove(old).commit();
        }
        // Clearing the menu drops the previous fragment's toolbar items before the new fragment
        // adds its own.
        toolbar.getMenu().clear();
        // commit is asynchronous, so the new fragment is in place only after the main thread
        // handles the queued transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    private void showFragment(android.app.Fragment fragment) {
        // This mirrors the androidx version above, with the two managers swapped.
        Fragment old = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (old != null) {
            getSupportFragmentManager().beginTransaction().remove(old).commit();
        }
        toolbar.getMenu().clear();
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    public void showCalendarFragment() {
        showFragment(new CalendarFragment());
        // The fixed title is set after the fragment is shown, which also covers callers that do
        // not come through the drawer.
        toolbar.setTitle(R.string.calendar);
    }

    public void showNewsOverviewFragment() {
        showFragment(new NewsCategoriesOverviewFragment());
        toolbar.setTitle(R.string.news);
    }

    public void showContainerTrackingFragment() {
        // The fragment depends on whether a chip is attached to the selected town. The drawer
        // offers this entry only while a town is selected.
        if (ApplicationData.getSelectedTownData().getAttachedContainerTrackingChipId() != null) {
            showFragment(new ContainerTrackingEvaluationFragment());
        } else {
            showFragment(new ContainerTrackingRegistrationFragment());
        }
        toolbar.setTitle(R.string.container_tracking);
    }

    /**
     * Loads everything the screens show for the selected town and stores it. The results arrive
     * one by one; each is stored in the town data held at that moment.
     */
    private void refreshSelectedTownData() {
        // Without a selected town (overview mode or no towns) nothing is loaded, and the overview
        // is only told to redraw.
        final TownData townData = ApplicationData.getSelectedTownData();
        if (townData == null) {
            EventBus.getDefault().post(new RefreshOverviewFragmentEvent());
            return;
        }
        // The callbacks look the town up again by this index when they finish, instead of writing
        // into townData.
        final int townIndex = ApplicationData.getSelectedTownIndex();
        String townId = townData.getTown().getId();

        if (!townData.getSkippedStreetSelection()) {
            // a town without a street has no waste types, and so no calendar
            ApplicationData.updateCalendarData(townData, "MainActivity");
        }
        // These three calls take only the activity. Their results are handled inside
        // InternetHelper.
        InternetHelper.loadNews(this);
        InternetHelper.loadFeedbackReasons(this);
        InternetHelper.loadWasteSeparation(this);
        new InternetHelper.getFaq() {
            @Override
            protected void onPostExecute(Question[] questions) {
                // A failed load (null) keeps the stored FAQ. The index check skips an index that
                // no longer holds a town.
                if (questions != null && ApplicationData.getTownDataForIndex(townIndex) != null) {
                    ApplicationData.getTownDataForIndex(townIndex).setFaq(Arrays.asList(questions));
                    ApplicationData.saveData();
                }
            }
        }.execute(townId);
        new InternetHelper.getPOIs() {
            @Override
            protected void onPostExecute(Poi poi) {
                if (poi != null && ApplicationData.getTownDataForIndex(townIndex) != null) {
                    ApplicationData.getTownDataForIndex(townIndex).setPoi(poi);
                    ApplicationData.saveData();
                    // Among the callbacks here, only the POI result prompts an overview redraw;
                    // the FAQ result is stored without one.
                    EventBus.getDefault().post(new RefreshOverviewFragmentEvent());
                }
            }
        }.execute(townId);
        new InternetHelper.getSingleTown() {
            @Override
            protected void onPostExecute(Town town) {
                // updateTown ignores a null town, but the drawer is rebuilt either way.
                ApplicationData.updateTown(townIndex, town);
                setupDrawer();
                // Storing the calendar reloads all town data (new objects), and
                // Helper.updateAddressDetails writes back the object it is given: ask for the
                // address details only now, after the calendar task that ran before this one.
                TownData current = ApplicationData.getTownDataForIndex(townIndex);
                if (current != null && current.getAddressId() != null) {
                    Helper.updateAddressDetails(MainActivity.this, townIndex, current);
                }
            }
        }.execute(townId);
        // These steps run at once with the data at hand. Each background task saves its own result
        // later.
        ApplicationData.saveData();
        EventBus.getDefault().post(new RefreshOverviewFragmentEvent());
    }

    /**
     * Being sticky, an event posted while this activity is stopped or not yet created is delivered
     * on register. Removing it stops it from arriving again on the next onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onMessageEvent(UpdateTownDataEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        setToolbarColor();
        setupDrawer();
        if (event.shouldUpdateData) {
            refreshSelectedTownData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(AddressDetailsLoaded event) {
        // Address details change the drawer titles, so the drawer is rebuilt and the overview is
        // shown again.
        setToolbarColor();
        setupDrawer();
        showFragment(new OverviewFragment());
        if (event.shouldUpdateData) {
            refreshSelectedTownData();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(ApplicationDataFaultyEvent event) {
        // When stored data cannot be read, the user goes through setup again. startWizard also
        // finishes this screen.
        startWizard();
    }
}
