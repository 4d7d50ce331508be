/*
 * Checks the FAQ screen: the town's questions are fetched through the app's getFaq task, the main
 * screen is started, the FAQ is opened from the drawer, and tapping a question must open its
 * answer.
 */
package com.velrozo.muell;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velrozo.muell.datatypes.Question;
import com.velrozo.muell.helper.InternetHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FaqTest {

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void aQuestionOpensItsAnswer() throws Exception {
        // onPostExecute is overridden to store and save the questions, and start waits until
        // getFaq is non-null before launching the main screen.
        MainActivity activity = DrawerScreens.start(() -> new InternetHelper.getFaq() {
            @Override
            protected void onPostExecute(Question[] questions) {
                ApplicationData.getSelectedTownData().setFaq(Arrays.asList(questions));
                ApplicationData.saveData();
            }
        }.execute("101"), () -> ApplicationData.getSelectedTownData().getFaq() != null);
        DrawerScreens.open(activity, R.string.faq);

        ListView list = activity.findViewById(android.R.id.list);
        assertEquals(3, list.getAdapter().getCount());
        DrawerScreens.clickRow(list, R.id.txtType, "Wo bekomme ich Gelbe Säcke?");

        // The answer screen is built from the intent the row click started, via launch so the
        // teardown stops it.
        ShowDetailActivity answer = MainScreenTest.launch(ShowDetailActivity.class, shadowOf(activity).getNextStartedActivity()).get();
        assertEquals("Wo bekomme ich Gelbe Säcke?", ((TextView) answer.findViewById(R.id.betreff)).getText().toString());
        assertEquals("Im Rathaus und am Wertstoffhof.", ((TextView) answer.findViewById(R.id.text)).getText().toString());
        // An FAQ answer has no image or date, so neither view may be visible.
        assertFalse(answer.findViewById(R.id.newsImage).getVisibility() == View.VISIBLE);
        assertFalse(answer.findViewById(R.id.date).getVisibility() == View.VISIBLE);
    }
}
