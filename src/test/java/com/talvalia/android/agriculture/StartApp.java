package com.talvalia.android.agriculture;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.xwalk.core.XWalkView;

/**
 * Starts the app in its host, Robolectric: the application and the launcher activity from the
 * manifest, as Android does, with the servers on a local MockWebServer; prints what the screen shows.
 * Left out of the default test run: mvn test -Dtest=StartApp
 */
public class StartApp extends AppTest {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(launcher, launch).setup().get();

        ViewPager guide = screen.findViewById(R.id.vp_guide);
        XWalkView web = screen.findViewById(R.id.xwalkView);
        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher activity: " + screen.getClass().getName());
        System.out.println("Layout: " + (guide != null ? "splash (the first-run guide)" : "main"));
        if (guide != null) {
            System.out.println("Guide pages: " + guide.getAdapter().getCount());
        }
        System.out.println("Web view asked to load: " + web.getLoads() + " (Main.SITE is " + Main.SITE + ")");
    }
}
