/*
 * A base class for Robolectric tests that start the app's launcher activity against a local
 * MockWebServer. Before each test, the dispatcher serves responses from the responses map by exact
 * request path, and Main.SITE and Main.API are pointed at /site/ and /api/ on that server. start
 * sets the FIRST_RUN flag so the guide is skipped, while launch keeps whatever flag is stored.
 * Each launch destroys the previous Main first. await polls a condition while running the main
 * looper, so work posted from background threads gets to finish.
 */
package com.talvalia.android.agriculture;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.talvalia.android.agriculture.utils.SpUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Runs the app as Android starts it, with its servers on a local MockWebServer that answers 404 to unknown paths. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map, because MockWebServer dispatches on its own threads while tests change the
     * map. Keys are full request paths, such as /api/app/advertise.
     */
    protected final Map<String, MockResponse> responses = new ConcurrentHashMap<>();
    protected Main main;
    private ActivityController<Main> controller;

    @Before
    public void serve() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                MockResponse response = responses.get(request.getPath());
                return response != null ? response : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        // Set after start, because url needs the server's port. These are static fields, so the
        // Main launched later reads them.
        Main.SITE = server.url("/site/").toString();
        Main.API = server.url("/api/").toString();
    }

    @After
    public void shutdown() throws Exception {
        stopMain();
        server.shutdown();
    }

    // a Main left running stays on the app's bus, and would take the next test's events
    private void stopMain() {
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Starts the launcher activity with the guide already seen. */
    protected Main start() {
        return start(false);
    }

    protected Main start(boolean boot) {
        // Setting FIRST_RUN to true marks the guide as seen.
        // firstRunShowsTheGuideThenTheMainScreen checks that tapping the last guide page sets it.
        SpUtils.putBoolean(RuntimeEnvironment.getApplication(), "FIRST_RUN", true);
        return launch(boot);
    }

    /** Starts the launcher activity as the launcher does. */
    protected Main launch(boolean boot) {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.talvalia.android.agriculture").putExtra("BOOT", boot);
        stopMain();
        // setup runs create, start, postCreate, resume and visible, so the activity is fully on
        // screen when this returns.
        controller = Robolectric.buildActivity(Main.class, intent).setup();
        main = controller.get();
        return main;
    }

    protected WebAppInterface smartApp() {
        return (WebAppInterface) main.myWebView.getJavascriptInterface("SmartApp");
    }

    protected String lastLoad() {
        List<String> loads = main.myWebView.getLoads();
        // Throws if the web view has not loaded anything yet.
        return loads.get(loads.size() - 1);
    }

    protected static void idle() {
        // Runs every task that is due now on the main looper, including tasks posted from other
        // threads.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    protected static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.call()) {
            // Checked before each poll, so a condition that never holds fails after about 5 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            idle();
        }
    }
}
