/*
 * Checks that the main screen, with no town stored, starts the wizard's intro and finishes itself;
 * the teardown reuses MainScreenTest's.
 */
package com.velrozo.muell;

import android.content.Intent;

import com.velrozo.muell.wizard.WizardIntro;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @After
    public void stopMainScreens() {
        new MainScreenTest().stopMainScreens();
    }

    @Test
    public void firstStartLeadsIntoTheWizard() {
        // No town is stored in this test, which is what sends the start into the wizard.
        MainActivity activity = MainScreenTest.launch().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WizardIntro.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
