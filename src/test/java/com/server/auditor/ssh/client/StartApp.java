/*
 * Starts the app under Robolectric and follows the chain of activities it opens. The loop takes
 * the launcher intent from the package manager, sets up that activity, and has show print its
 * title, visible text and visible drawer items and write a PNG of its decor view. It then advances
 * the main looper six seconds and moves on to whatever activity was started next. It stops when
 * none was started or after ten screens. printText and findNavigation both walk the view tree
 * depth first.
 */
package com.server.auditor.ssh.client;

import static org.robolectric.Shadows.shadowOf;
import static testsupport.MainLooper.idle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

/**
 * The start command (not part of the test suite): starts the app under Robolectric as Android
 * does (the Application from the manifest, then the launcher activity), follows every activity
 * that opens, and for each prints its visible text and writes a PNG to target/start/.
 * Run: mvn -B -o test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + app.getClass().getName());
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        File out = new File("target/start");
        // mkdirs returns false when the directory already exists; the result is ignored, so reruns
        // write into the same folder.
        out.mkdirs();
        int screen = 1;
        // The ten-screen cap ends the run even if activities keep starting one another; the
        // counter also prefixes each picture name, as in 1-SomeActivity.png.
        while (intent != null && screen <= 10) {
            // asSubclass throws ClassCastException if the started component is not an Activity.
            Class<? extends Activity> type =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the activity through create, start and resume and makes it visible, so
            // its decor view exists before it is printed and drawn.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            idle();
            show(activity, new File(out, screen + "-" + type.getSimpleName() + ".png"));
            // The launcher hands over after its feature-flag client is ready, or after its timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            // Robolectric returns null here when no further activity was started, which ends the
            // loop.
            intent = shadowOf(app).getNextStartedActivity();
            screen++;
        }
    }

    private static void show(Activity activity, File png) throws IOException {
        // The title part is left out when the activity has no title.
        System.out.println("== Screen: " + activity.getClass().getName()
                + (activity.getTitle() != null ? " — title \"" + activity.getTitle() + "\"" : ""));
        View root = activity.getWindow().getDecorView();
        printText(root, "  ");
        NavigationView navigation = findNavigation(root);
        if (navigation != null) {
            Menu menu = navigation.getMenu();
            for (int i = 0; i < menu.size(); i++) {
                if (menu.getItem(i).isVisible()) {
                    System.out.println("  drawer item: " + menu.getItem(i).getTitle());
                }
            }
        }
        // A root that has not been laid out reports a size of 0, so a 1080 by 1920 picture is used
        // to keep createBitmap from getting a zero size.
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The stream is closed even if compress throws; PNG is lossless, so the quality of 100 has
        // no effect.
        try (FileOutputStream stream = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("  picture: " + png.getPath());
    }

    private static void printText(View view, String indent) {
        // A hidden or gone view ends the walk for its whole subtree, so text inside it is never
        // printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(indent + "text: " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Children get the same indent as their parent, so the output is one flat list of
                // texts in tree order.
                printText(group.getChildAt(i), indent);
            }
        }
    }

    /**
     * Returns the first NavigationView in depth-first child order, or null if the tree has none.
     */
    private static NavigationView findNavigation(View view) {
        if (view instanceof NavigationView) {
            return (NavigationView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                NavigationView found = findNavigation(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
