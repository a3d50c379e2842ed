/*
 * main hands the screen name over as a system property and runs the nested Screen class through
 * JUnit, printing failure traces and exiting 0 on success, 1 otherwise. Screen looks up the app's
 * launcher activities, picks one by name suffix, starts it, lets the app host and main looper run,
 * then prints title, track rows and player controls as text before drawing the window into a PNG
 * file.
 */
package com.ixviRex.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app in its host, Robolectric, as Android does: finds the manifest's launcher
 * activities, starts the one named on the command line (default: the first), runs it, prints what
 * the screen shows and writes a picture of it to target/NAME.png. Not a test:
 * {@code mvn -q test-compile exec:exec -Dstart=Audio600908}.
 */
public class Start {
    public static void main(String[] args) {
        // Robolectric loads the screen class in its own class loader: the name goes as a property.
        System.setProperty("start", args.length > 0 ? args[0] : "");
        Result result = JUnitCore.runClasses(Screen.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Native graphics makes draw produce real pixels; the qualifiers fix a 360 by 640 dp screen so
     * layout and picture size stay the same between runs.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp")
    public static class Screen {
        @Test public void show() throws Exception {
            // The same lookup a home screen uses to find entry points, limited to this app's
            // package.
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(RuntimeEnvironment.getApplication().getPackageName());
            List<String> launchers = new ArrayList<>();
            for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0)) {
                launchers.add(info.activityInfo.name);
            }
            System.out.println("Launcher activities: " + launchers);
            // With no launcher activity get(0) throws and the run fails. Otherwise the last name
            // ending in a dot plus the requested name wins: for Audio600908,
            // com.ixviRex.myapp.Audio600908 is picked.
            String chosen = launchers.get(0);
            for (String launcher : launchers) if (launcher.endsWith("." + System.getProperty("start"))) chosen = launcher;
            Class<? extends Activity> activityClass;
            try {
                // asSubclass throws ClassCastException if the chosen class is not an Activity.
                activityClass = Class.forName(chosen).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(chosen + " is missing from the build.");
                return;
            }
            AppHost host = new AppHost();
            // setup() takes the activity through create, start, resume and visible; the intent
            // keeps the launcher action and names the chosen class.
            Activity activity = Robolectric.buildActivity(activityClass, new Intent(main).setClassName(RuntimeEnvironment.getApplication(), chosen)).setup().get();
            host.run();
            // Advances the main looper clock by one second so delayed tasks posted during start
            // get to run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            host.run();
            System.out.println("Screen: " + chosen);
            System.out.println("Title: " + activity.getTitle());
            ViewGroup rows = activity.findViewById(R.id.recycler);
            for (int i = 0; i < rows.getChildCount(); i++) System.out.println("Track: " + texts(rows.getChildAt(i)));
            View controls = activity.findViewById(R.id.music_controls);
            // Not every screen has player controls, so this part is skipped when the view is
            // absent.
            if (controls != null) {
                System.out.println("Controls: " + texts(controls));
                System.out.println("Play shown: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE)
                        + ", pause shown: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
            }
            View window = activity.getWindow().getDecorView();
            // The bitmap takes the window's laid-out size; createBitmap throws if either side is
            // zero.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            // Written under target, named after the activity's simple class name.
            File file = new File("target", activityClass.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: " + file.getPath());
        }

        /** The texts of the visible TextViews under a view, joined with " | ". */
        private static String texts(View view) {
            // INVISIBLE and GONE both count as hidden, and everything below a hidden view is
            // skipped.
            if (view.getVisibility() != View.VISIBLE) return "";
            if (view instanceof TextView) return ((TextView) view).getText().toString();
            StringBuilder joined = new StringBuilder();
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    String text = texts(((ViewGroup) view).getChildAt(i));
                    // Empty results are skipped so no separator doubles: children One, an empty
                    // view and Two give One | Two.
                    if (!text.isEmpty()) joined.append(joined.length() > 0 ? " | " : "").append(text);
                }
            }
            return joined.toString();
        }
    }
}
