/*
 * Robolectric tests of the news screens: category cards and their filter, the full category list,
 * the news detail with its image, the failure dialog, the stored news list, and push category
 * settings. Most waits also require Ion to have no pending requests, so assertions see completed
 * loads. The view helpers walk view trees depth-first: texts collects TextView texts in order,
 * click follows the first child whose texts contain the target, and collect gathers the settings
 * rows. serverRequests counts matching lines in a backend log file, so a test can check how many
 * news list requests were actually sent.
 */
package com.velrozo.muell;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.koushikdutta.ion.Ion;
import com.velrozo.muell.datatypes.wizard.Town;
import com.velrozo.muell.helper.Helper;
import com.velrozo.muell.helper.InternetHelper;
import com.velrozo.muell.rowitems.EntryItem;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import static com.velrozo.muell.TestTowns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * News by category, the news detail, the news list and the news push settings, against the
 * backend stand-in. Ahornweg 3a (100103) gets four news in "Abfuhr" and two in "Veranstaltungen".
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * The trailing space stops the contains match at the end of the town id, so a longer id that
     * begins with 101 is not counted.
     */
    private static final String NEWS_LIST_REQUEST = "GET api.collection-service.example/api/news/101 ";

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void cardsPerCategoryAndTheCategoryFilter() throws Exception {
        MainActivity activity = startMainActivity("100103");
        LinearLayout cards = openNewsByCategory(activity);

        // A card shows at most three titles, followed by a count of the rest: Abfuhr has four
        // news, so it shows three and then "1 weitere Nachrichten". Veranstaltungen has two, so it
        // shows both and no count.
        assertEquals(Arrays.asList("Abfuhr", "Neue Abfuhrtermine", "Baustelle im Ahornweg", "Wertstoffhof: neue Öffnungszeiten",
                "1 weitere Nachrichten", "Veranstaltungen", "Straßenfest am Markt", "Wertstoffhof: neue Öffnungszeiten"), texts(cards));

        activity.getToolbar().getMenu().performIdentifierAction(R.id.newsCategories, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The categories load asynchronously, so the test waits until both rows exist before
        // clicking.
        await(() -> dialog.getListView().getChildCount() == 2);
        assertEquals(Arrays.asList("Abfuhr", "Veranstaltungen"), Arrays.asList(shadowOf(dialog).getItems()));
        // Both categories start ticked, so clicking item 1 unticks Veranstaltungen and only the
        // Abfuhr card stays.
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that OK posted, so the cards are rebuilt before the
        // next assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Abfuhr", "Neue Abfuhrtermine", "Baustelle im Ahornweg", "Wertstoffhof: neue Öffnungszeiten",
                "1 weitere Nachrichten"), texts(cards));

        // once another screen is shown, the news screen no longer listens
        Object news = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        openDrawerEntry(activity, R.string.overview);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(EventBus.getDefault().isRegistered(news));
    }

    @Test
    public void newsAnsweredAfterATownSwitchStayWithTheTownTheyWereAskedFor() throws Exception {
        // Emptying the towns list makes the two stores below take indices 0 (town 102) and 1 (town
        // 101).
        ApplicationData.setTowns(new ArrayList<>());
        TestTowns.storeTown("102", "2001", "2001");
        TestTowns.storeTown("101", "1001", "100101");
        InternetHelper.loadNews(RuntimeEnvironment.getApplication());
        // The selection changes right after the load starts; the answer must still be stored with
        // town 101 at index 1, and index 0 must stay without news.
        ApplicationData.setSelectedTownIndex(0);

        await(() -> ApplicationData.getTownDataForIndex(1).getNews() != null);
        assertEquals("Neue Abfuhrtermine", ApplicationData.getTownDataForIndex(1).getNews().news.get(0).getTitle());
        assertNull(ApplicationData.getTownDataForIndex(0).getNews());
    }

    @Test
    public void moreNewsListsTheWholeCategory() throws Exception {
        MainActivity activity = startMainActivity("100103");
        click(openNewsByCategory(activity), "1 weitere Nachrichten");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        NewsCategoryDetails details = MainScreenTest.launch(NewsCategoryDetails.class, intent).get();
        assertTrue((details.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        ListView list = details.findViewById(R.id.listView);
        // The list holds all four Abfuhr news, including the one the card left out.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(View.GONE, details.findViewById(R.id.noNews).getVisibility());

        // Position 3 is the news that was not on the card; its details array holds the title at
        // index 0.
        shadowOf(list).performItemClick(3);
        String[] shown = shadowOf(details).getNextStartedActivity().getStringArrayExtra("details");
        assertEquals("Sperrmüll angemeldet", shown[0]);
    }

    @Test
    public void detailShowsTitleTextDateAndOpensTheImage() throws Exception {
        MainActivity activity = startMainActivity("100101");
        click(openNewsByCategory(activity), "Neue Abfuhrtermine");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShowDetailActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ShowDetailActivity> controller = MainScreenTest.launch(ShowDetailActivity.class, intent);
        // back from elsewhere after the language changed, the news is still shown
        controller.get().getResources().getConfiguration().setLocale(Locale.FRENCH);
        controller.pause().resume();
        ShowDetailActivity detail = controller.get();
        assertEquals("Neue Abfuhrtermine", ((TextView) detail.findViewById(R.id.betreff)).getText().toString());
        assertEquals("Die Termine für das kommende Jahr stehen fest. Sie finden sie im Kalender.",
                ((TextView) detail.findViewById(R.id.text)).getText().toString());
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        // The expected date is computed from the clock as yesterday, in the detail's long weekday
        // format, so the check holds on any day the test runs.
        assertEquals(new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault()).format(yesterday.getTime()),
                ((TextView) detail.findViewById(R.id.date)).getText().toString());

        detail.findViewById(R.id.newsImage).performClick();
        Intent imageIntent = shadowOf(detail).getNextStartedActivity();
        ImageDetailsActivity image = MainScreenTest.launch(ImageDetailsActivity.class, imageIntent).get();
        assertEquals("https://news-images.example/img/news-lg/abfuhr", imageIntent.getStringExtra("url"));
        // The image loads asynchronously, so the test waits for the drawable rather than checking
        // it once.
        await(() -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
    }

    @Test
    public void failedNewsLoadGivesTheNoNewsDialog() throws Exception {
        // the host first: its start runs what earlier tests left queued, and that may store their town
        FragmentActivity host = MainScreenTest.launch(FragmentActivity.class, null).get();
        TestTowns.storeTown("101", "1001", "100101")
                .setTown(new Gson().fromJson("{\"id\":\"199\",\"name\":\"Unbekannt\",\"has_news\":\"1\"}", Town.class));
        // commitNow attaches the fragment synchronously, so its load starts before the wait below.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new NewsCategoriesOverviewFragment()).commitNow();

        // The wait ends only when the latest dialog is showing with the no-news message, not just
        // when some dialog exists.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && "Es gibt keine Nachrichten.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void newsListShowsTheStoredNewsAfterARestartAndAsksTheServerOnce() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        ActivityController<MainActivity> first = MainScreenTest.launch();
        openDrawerEntry(first.get(), R.string.news_list);
        await(() -> newsList(first.get()) != null && newsList(first.get()).getListAdapter() != null);
        assertEquals(3, newsList(first.get()).getListAdapter().getCount());
        // The first activity is fully destroyed, so the second launch can only get its news from
        // storage.
        first.pause().stop().destroy();

        long requestsBefore = serverRequests();
        MainActivity second = MainScreenTest.launch().get();
        openDrawerEntry(second, R.string.news_list);
        // The news list is a platform fragment, so its transaction is run now to attach it before
        // it is read.
        second.getFragmentManager().executePendingTransactions();
        NewsFragment list = newsList(second);
        // shown from the store, before the server's answer can arrive
        assertEquals(3, list.getListAdapter().getCount());
        // The test keeps the stored adapter so that it can tell when the server's answer replaces
        // it.
        Object stored = list.getListAdapter();

        await(() -> list.getListAdapter() != stored && Ion.getDefault(second).getPendingRequestCount(second) == 0);
        // Exactly one news request reached the backend during the second launch.
        assertEquals(1, serverRequests() - requestsBefore);

        shadowOf(list.getListView()).performItemClick(0);
        assertEquals("Neue Abfuhrtermine", shadowOf(second).getNextStartedActivity().getStringArrayExtra("details")[0]);
    }

    @Test
    public void savedPushCategoriesComeBackTicked() throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        Helper.handleNewToken(RuntimeEnvironment.getApplication(), "news-test-token");
        NewsPushSettings settings = MainScreenTest.launch(NewsPushSettings.class, null).get();
        await(() -> categoryRows(settings).size() == 2);
        // Rows start unticked, so this click ticks the second category only.
        categoryRows(settings).get(1).performClick();
        click(settings.getWindow().getDecorView(), "Speichern");
        await(() -> "Die Einstellungen wurden gespeichert.".equals(ShadowToast.getTextOfLatestToast()));

        // Reloading the application data from storage makes the second screen read the saved
        // choice, not the in-memory state.
        ApplicationData.loadData();
        NewsPushSettings again = MainScreenTest.launch(NewsPushSettings.class, null).get();
        await(() -> categoryRows(again).size() == 2);
        assertEquals(false, ((CheckBox) categoryRows(again).get(0).findViewById(R.id.checkBox1)).isChecked());
        assertEquals(true, ((CheckBox) categoryRows(again).get(1).findViewById(R.id.checkBox1)).isChecked());
    }

    // ---- helpers ----

    private static MainActivity startMainActivity(String addressId) throws Exception {
        TestTowns.storeTown("101", "1001", addressId);
        return MainScreenTest.launch().get();
    }

    /** Opens "Nachrichten" from the drawer and waits for its cards and for every load to be done. */
    private static LinearLayout openNewsByCategory(MainActivity activity) {
        openDrawerEntry(activity, R.string.news);
        // The wait requires the news fragment, its view, at least one card, and no pending Ion
        // requests, so both the cards and every load are done.
        await(() -> {
            androidx.fragment.app.Fragment f = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            return f instanceof NewsCategoriesOverviewFragment && f.getView() != null
                    && ((ViewGroup) f.getView().findViewById(R.id.ll)).getChildCount() > 0
                    && Ion.getDefault(activity).getPendingRequestCount(activity) == 0;
        });
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getView().findViewById(R.id.ll);
    }

    private static void openDrawerEntry(MainActivity activity, int title) {
        ListView drawer = activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            if (((EntryItem) drawer.getAdapter().getItem(i)).getTitle().equals(activity.getString(title))) {
                // The row's view comes from the adapter, because performItemClick needs a view and
                // the drawer may have laid out no children yet.
                drawer.performItemClick(drawer.getAdapter().getView(i, null, drawer), i, i);
                return;
            }
        }
        // This is reached only when no entry's title matches the resolved string.
        fail("no drawer entry " + activity.getString(title));
    }

    private static NewsFragment newsList(MainActivity activity) {
        return (NewsFragment) activity.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** Requests of the news list that reached the backend stand-in (its log). */
    private static long serverRequests() throws Exception {
        // This re-reads the whole log on each call, so tests compare two counts rather than
        // reading an absolute number.
        return Files.readAllLines(Path.of("stubs/.state/backend.log")).stream().filter(l -> l.contains(NEWS_LIST_REQUEST)).count();
    }

    private static List<View> categoryRows(NewsPushSettings settings) {
        List<View> rows = new ArrayList<>();
        collect(settings.findViewById(R.id.linlayCategories), rows);
        return rows;
    }

    private static void collect(View view, List<View> rows) {
        // A view counts as a row if it has a tag and checkBox1 is the view itself or one of its
        // descendants. Matching stops the descent, so the checkbox inside a row is not collected
        // as well.
        if (view.findViewById(R.id.checkBox1) != null && view.getTag() != null) {
            rows.add(view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), rows);
            }
        }
    }

    private static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // TextView subclasses such as buttons and checkboxes count as text too. Texts are listed
        // in depth-first order, which the card assertions rely on.
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    private static void click(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            root.performClick();
            return;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View child = ((ViewGroup) root).getChildAt(i);
                // Only the first child whose subtree shows the text is followed. A ViewGroup is
                // never clicked itself; the click lands on the matching TextView.
                if (!texts(child).contains(text)) continue;
                click(child, text);
                return;
            }
        }
        // This is reached when neither the root nor any child shows the text.
        fail("nothing shows " + text);
    }
}
