package com.velrozo.muell;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * Test helpers for the screens of the main screen's drawer: the town Lindenau stored as the
 * wizard leaves it, the main screen started on it, and what the backend stand-in has kept.
 */
final class DrawerScreens {

    private DrawerScreens() {
    }

    /**
     * Stores Lindenau as the wizard leaves it, lets load store what a screen shows through the
     * app's own calls until loaded holds, starts the main screen on it and waits until its
     * refresh has stored the address.
     */
    static MainActivity start(Runnable load, BooleanSupplier loaded) throws Exception {
        TestTowns.storeTown("101", "1001", "100101");
        load.run();
        TestTowns.await(loaded);
        MainActivity activity = MainScreenTest.launch().get();
        TestTowns.await(() -> ApplicationData.getSelectedTownData().getAddressDetails() != null);
        return activity;
    }

    static MainActivity start() throws Exception {
        return start(() -> { }, () -> true);
    }

    /**
     * Opens the drawer entry with that title.
     */
    static void open(MainActivity activity, int title) {
        MainScreenTest.clickDrawer(activity, activity.getString(title));
    }

    /**
     * Clicks the row of a list whose view with the given id shows the text.
     */
    static void clickRow(ListView list, int textId, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView view = row.findViewById(textId);
            if (view != null && view.getText().toString().equals(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                return;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Whether the backend stand-in's log shows that it kept a posting of that kind holding all
     * the texts.
     */
    static boolean kept(String kind, String... texts) {
        try {
            return new String(Files.readAllBytes(Path.of("stubs/.state/backend.log")), StandardCharsets.UTF_8).lines()
                    .anyMatch(line -> line.contains("kept " + kind + " ") && Arrays.stream(texts).allMatch(line::contains));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
