/*
 * Resolves the app's launcher activity through the package manager, builds it under Robolectric
 * and runs it to resumed, then lets queued work reach the views. It then walks the window's view
 * tree, printing each shown text. The looper draining must come before the walk, or texts set by
 * posted work would not be there yet.
 */
package com.galsavel.myflight2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Not a test: the README's start command. Launches the manifest's launcher activity in
 * Robolectric's Android and prints the texts its screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Throws IndexOutOfBoundsException if no activity in the package answers MAIN with the
        // LAUNCHER category; when several answer, the first one is used.
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
        // Naming the component explicitly makes the intent handed to the activity match the class
        // that is built from it on the next line.
        launcher.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        // setup() takes the activity through create, start, postCreate and resume, and then makes
        // it visible.
        Activity activity = Robolectric.buildActivity(
                Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
        // The sleep gives other threads real time to post to the main looper, and idle() then runs
        // whatever is due there; 50 rounds of 100 ms come to about five seconds.
        for (int i = 0; i < 50; i++) {   // lets background replies (the events) reach the screen
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("== " + activity.getClass().getName());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden or gone view also hides its whole subtree, so none of its children print.
        if (view.getVisibility() != View.VISIBLE) return;
        // TextView subclasses such as buttons print too; views with empty text are skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Depth first, children in index order, so the texts come out in view-tree order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
