/*
 * Finds every activity the package declares for the launcher intent and builds each through its
 * lifecycle, with a fresh Host per screen and one TrackServer shared by all. After the host has
 * run, it prints the screen's title, class and track count, the name and description of each row
 * laid out, and the player's title and times. Each screen and its host are closed before the next
 * screen starts; the server closes once the loop ends.
 */
package com.mivorio.dev876742.app999136;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app as a launcher would, under Robolectric as its Android host: each launcher screen
 * is built through its lifecycle, and what it shows is printed.
 * Run with: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage keeps the query to this app's own launcher screens.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        try (TrackServer server = new TrackServer()) {
        for (ResolveInfo screen : context.getPackageManager().queryIntentActivities(launcher, 0)) {
            Host host = new Host(server);
            // The class is loaded by the name the package manager reports, and the launcher intent
            // is aimed at it, so the screen starts as from a launcher.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class),
                    new Intent(launcher).setClassName(context, screen.activityInfo.name)).setup();
            Activity activity = controller.get();
            host.run();
            System.out.println("== " + activity.getTitle() + " (" + screen.activityInfo.name + "), "
                    + ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount() + " tracks");
            RecyclerView rows = (RecyclerView) activity.findViewById(R.id.recycler);
            // getChildCount counts only the rows laid out, so fewer rows can be printed than the
            // adapter's count above.
            for (int i = 0; i < rows.getChildCount(); ++i) {
                View row = rows.getChildAt(i);
                System.out.println("  " + text(row, R.id.track_name) + " | " + text(row, R.id.track_description));
            }
            System.out.println("  [" + text(activity.getWindow().getDecorView(), R.id.track_title) + "] "
                    + text(activity.getWindow().getDecorView(), R.id.time_current) + " / "
                    + text(activity.getWindow().getDecorView(), R.id.time_total));
            // Only the host is closed here; the server stays up for the next screen.
            controller.pause().stop().destroy();
            host.close();
        }
        }
    }

    private static String text(View parent, int id) {
        // String.valueOf prints a null text as "null" rather than failing.
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }
}
