/*
 * Runs the app end to end under Robolectric. It builds LaunchActivity, follows the intent it
 * starts into a second activity built from that same intent, prints the visible text of the
 * resulting screen and renders it to a PNG. Native graphics mode makes the draw produce real
 * pixels. It calls Host.provide and seedCatalogue but not Host.reset, and it asserts nothing, so
 * it only reports what a launch shows.
 */
package com.jalrotor.android.blo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs the app as a phone would, from LaunchActivity to the screen it opens, prints
 * that screen's name and text and writes target/start.png. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.PlayServicesPresent.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host.provide();
        Host.seedCatalogue();
        Activity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Host.idle();
        Intent next = shadowOf(launch).getNextStartedActivity();
        // The class name from the started intent is loaded and narrowed to Activity so Robolectric
        // can build it. Passing next along keeps any extras LaunchActivity put on the intent.
        Class<? extends Activity> screenClass =
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
        Host.idle();

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screenClass.getSimpleName());
        printText(root);

        // The decor view is measured and laid out at exactly 1080 by 1920, the bitmap's size,
        // before drawing. Without a layout pass the views would have zero size and nothing would
        // be drawn.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream throws if the target
        // directory does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    /**
     * Prints the non-empty text of every visible TextView, depth first in child order. A view that
     * is GONE or INVISIBLE is skipped along with its whole subtree. Button labels print too,
     * because Button extends TextView.
     */
    private static void printText(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printText(group.getChildAt(i));
        }
    }
}
