/*
 * Runs the app the way the launcher would and saves what ends up on screen. The chain of handed-on
 * activities is followed only while the current activity is finishing. After that, the main looper
 * gets timed idle passes before the decor view is drawn and its texts are collected depth-first by
 * writeTexts.
 */
package com.velrozo.muell;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.PrintWriter;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start here (README): launches the launcher activity as the device would, follows
 * the activity it hands on to, lets the main looper run until the screen has loaded, and writes
 * that screen to target/screen.png and its visible texts to target/screen.txt.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Stops at the first activity that stays open, or at one that finishes without starting
        // another.
        while (activity.isFinishing() && next != null) {
            // The next activity is built from the class name in the recorded intent, and that
            // intent is passed so its extras arrive.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            next = shadowOf(activity).getNextStartedActivity();
        }
        // Fifty rounds of idling, each with a 100 ms sleep, give work running off the main thread
        // about five seconds to post its results.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // Each side is at least 1 because Bitmap.createBitmap rejects a zero width or height,
        // which a view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        try (PrintWriter out = new PrintWriter("target/screen.txt")) {
            out.println(activity.getClass().getName());
            writeTexts(root, out);
        }
        System.out.println("Shown: " + activity.getClass().getName() + " (target/screen.png, target/screen.txt)");
    }

    private static void writeTexts(View view, PrintWriter out) {
        // A view that is not VISIBLE is skipped together with all its children, so hidden and gone
        // subtrees add nothing.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out of the file.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
