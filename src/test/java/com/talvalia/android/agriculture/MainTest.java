/*
 * Robolectric tests of Main from launch onward. They cover the first-run guide, the page load and
 * landing screen, the advert and its saved files, key handling, the web view's resource client, a
 * boot start, the assist service binding, and AgricultureApp's timer and teardown. Each test
 * starts Main through AppTest with canned server answers. It then checks views, loads into the web
 * view, saved preferences, and files under the app's agriculture directory.
 */
package com.talvalia.android.agriculture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.igexin.sdk.PushManager;
import com.talvalia.android.agriculture.service.AssistService;
import com.talvalia.android.agriculture.utils.SpUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.xwalk.core.XWalkResourceClient;

/** Main's screens and the app's own services, from the app's start. */
public class MainTest extends AppTest {

    private File dataFile(String name) {
        // mkdirs lets a test write a file into files/agriculture before Main has created the
        // folder.
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "agriculture");
        dir.mkdirs();
        return new File(dir, name);
    }

    private View view(int id) {
        return main.findViewById(id);
    }

    @Test
    public void firstRunShowsTheGuideThenTheMainScreen() {
        // Uses launch rather than start, so FIRST_RUN stays unset and the guide appears.
        launch(false);
        ViewPager guide = (ViewPager) view(R.id.vp_guide);
        // The guide has four pages. The site load has already begun while the guide shows, and the
        // splash is not in the layout yet.
        assertEquals(4, guide.getAdapter().getCount());
        assertEquals(Main.SITE, lastLoad());
        assertNull(view(R.id.splashView));

        // instantiateItem builds page index 3, the last page, whose first child is tapped to end
        // the guide.
        ViewGroup lastPage = (ViewGroup) guide.getAdapter().instantiateItem(guide, 3);
        lastPage.getChildAt(0).performClick();
        assertTrue(SpUtils.getBoolean(main, "FIRST_RUN"));
        assertNotNull(view(R.id.splashView));

        // The second launch reads the flag saved by the tap and shows the splash without the
        // guide.
        launch(false);
        assertNull(view(R.id.vp_guide));
        assertNotNull(view(R.id.splashView));
    }

    @Test
    public void mainLoadsTheSiteOrTheCachedPageThenHidesTheLanding() throws Exception {
        start();
        assertEquals(Main.SITE, main.myWebView.getLoads().get(0));
        assertEquals(View.VISIBLE, main.landingView.getVisibility());
        // Three seconds of main-looper time is enough for the landing view to be hidden and the
        // web view shown.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, main.landingView.getVisibility());
        assertEquals(View.VISIBLE, main.myWebView.getVisibility());

        // a line comment ends at its line break
        String page = "<p>cached</p>\n<script>// note\ngo();</script>\n";
        // With a cached app.html present, Main loads its text as the second load after the site
        // URL.
        Files.write(dataFile("app.html").toPath(), page.getBytes());
        start();
        // Compared as whole strings, so the page reaches the web view unchanged, newlines
        // included.
        assertEquals(List.of(Main.SITE, page), main.myWebView.getLoads().subList(0, 2));
    }

    @Test
    public void advertShowsForItsSecondsAndCanBeSkippedOrOpened() throws Exception {
        // saved by an earlier start, and answered again by this one's download
        String advert = "{\"adseconds\":\"2\",\"adlink\":\"http://farm/ad\"}";
        // The advertise.jpg file and the saved advert JSON together make Main show the advert. One
        // byte is enough for the file.
        Files.write(dataFile("advertise.jpg").toPath(), new byte[] { 1 });
        SpUtils.putString(RuntimeEnvironment.getApplication(), "advertise", advert);
        responses.put("/api/app/advertise", new MockResponse().setBody(advert));
        start();
        // The advert is shown in place of the landing view.
        assertEquals(View.VISIBLE, view(R.id.advertiseFrame).getVisibility());
        assertEquals(View.GONE, main.landingView.getVisibility());
        // With adseconds set to 2, two seconds of looper time hide the advert and show the web
        // view.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, view(R.id.advertiseFrame).getVisibility());
        assertEquals(View.VISIBLE, main.myWebView.getVisibility());

        start();
        ((ViewGroup) view(R.id.advertiseFrame)).getChildAt(1).performClick();
        assertEquals(View.GONE, view(R.id.advertiseFrame).getVisibility());

        start();
        view(R.id.advertiseImage).performClick();
        // Tapping the image writes the adlink into the page's #quickId field through a script. The
        // slashes are JSON-escaped, and a | comes before the date.
        assertTrue(lastLoad().contains("#quickId').value=\"http:\\/\\/farm\\/ad|\"+new Date()"));
        assertEquals(View.GONE, view(R.id.advertiseFrame).getVisibility());

        // an advert with empty seconds is skipped at once
        SpUtils.putString(RuntimeEnvironment.getApplication(), "advertise", "{\"adseconds\":\"\"}");
        // Cleared so the advert request gets a 404 and cannot replace the advert saved just above.
        responses.clear();
        start();
        // A single idle, with no clock advance, is enough to hide the advert.
        idle();
        assertEquals(View.GONE, view(R.id.advertiseFrame).getVisibility());
        assertEquals(View.VISIBLE, main.myWebView.getVisibility());

        // an advert without its seconds is not shown
        advert = "{\"adlink\":\"http://farm/ad\"}";
        SpUtils.putString(RuntimeEnvironment.getApplication(), "advertise", advert);
        responses.put("/api/app/advertise", new MockResponse().setBody(advert));
        start();
        // Without adseconds, the frame is never shown.
        assertEquals(View.GONE, view(R.id.advertiseFrame).getVisibility());
    }

    @Test
    public void downloadLandingSavesTheAdvertAndThePage() throws Exception {
        // adimage points at this server, so Main fetches the image from /ad.jpg.
        String advert = "{\"adseconds\":\"3\",\"adimage\":\"" + server.url("/ad.jpg") + "\"}";
        responses.put("/api/app/advertise", new MockResponse().setBody(advert));
        responses.put("/ad.jpg", new MockResponse().setBody("JPEG"));
        responses.put("/site/index.html", new MockResponse().setBody("<html>site</html>"));
        start();
        // The downloads run off the main thread. await polls until advertise.jpg holds the 4 bytes
        // of "JPEG" and app.html has content.
        await(() -> dataFile("advertise.jpg").length() == 4 && dataFile("app.html").length() > 0);
        // The advert JSON is saved exactly as served.
        assertEquals(advert, SpUtils.getString(main, "advertise"));
        assertEquals("JPEG", new String(Files.readAllBytes(dataFile("advertise.jpg").toPath())));
        assertEquals("<html>site</html>", new String(Files.readAllBytes(dataFile("app.html").toPath())));

        // error answers keep what was saved
        responses.put("/ad.jpg", new MockResponse().setResponseCode(404).setBody("gone"));
        responses.put("/site/index.html", new MockResponse().setResponseCode(500).setBody("error"));
        int before = server.getRequestCount();
        start();
        // Waits until this start's requests have reached the server, then sleeps so any file
        // writes they trigger would have time to happen before the files are checked.
        await(() -> server.getRequestCount() >= before + 4);
        Thread.sleep(500);
        assertEquals("JPEG", new String(Files.readAllBytes(dataFile("advertise.jpg").toPath())));
        assertEquals("<html>site</html>", new String(Files.readAllBytes(dataFile("app.html").toPath())));
    }

    @Test
    public void otherKeysReachThePageAndBackAsksOnceThenFinishes() {
        start();
        List<Integer> keys = new ArrayList<>();
        // Waits past the landing delay, so the web view is visible and can take focus.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        main.myWebView.setFocusableInTouchMode(true);
        assertTrue(main.myWebView.requestFocus());
        main.myWebView.setOnKeyListener((v, code, e) -> keys.add(code));
        // A key other than back goes to the key listener of the focused web view.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertEquals(List.of(KeyEvent.KEYCODE_A), keys);

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // The first back press is consumed and shows the exit toast, and the activity does not
        // finish.
        assertTrue(main.dispatchKeyEvent(back));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A second back press right after the first finishes the activity.
        main.dispatchKeyEvent(back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void webClientShowsImagesOnLoadAndErrorsAndRefusesSsl() {
        start();
        // Network images start blocked and are allowed once a load finishes.
        assertTrue(main.myWebView.getSettings().getBlockNetworkImage());
        XWalkResourceClient client = main.myWebView.getResourceClient();
        client.onLoadFinished(main.myWebView, Main.SITE);
        assertFalse(main.myWebView.getSettings().getBlockNetworkImage());
        assertTrue(main.myWebView.getSettings().getLoadsImagesAutomatically());

        // A load error replaces the page with one that shows the error description in a paragraph.
        client.onReceivedLoadError(main.myWebView, -2, "net::ERR_NAME_NOT_RESOLVED", Main.SITE);
        assertTrue(lastLoad().contains("<p>net::ERR_NAME_NOT_RESOLVED</p>"));

        List<Boolean> answer = new ArrayList<>();
        // The SSL error callback is answered false, which refuses the connection.
        client.onReceivedSslError(main.myWebView, (ValueCallback<Boolean>) answer::add, null);
        assertEquals(List.of(false), answer);
    }

    @Test
    public void bootStartMovesToBackAndRegistersPush() {
        // start(true) puts BOOT=true on the launch intent.
        start(true);
        // A boot start moves the task to the back and initialises the push SDK with the
        // application context.
        assertTrue(shadowOf(main).isTaskMovedToBack());
        assertSame(RuntimeEnvironment.getApplication(), PushManager.getInstance().getContext());
        // LocalBroadcastManager.sendBroadcast returns true only when a receiver is registered for
        // the action, so this shows that Main listens for NOTIFY_TAG.
        assertTrue(LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent(Main.NOTIFY_TAG).putExtra("data", "x")));
    }

    @Test
    public void assistServiceBindsToItself() {
        AssistService service = Robolectric.buildService(AssistService.class).create().get();
        // The binder returns the same service instance it belongs to.
        assertSame(service, ((AssistService.LocalBinder) service.onBind(new Intent())).getService());
    }

    @Test
    public void updateTimeFinishesAfterMaxTimeAndTerminateClosesTheStore() throws Exception {
        List<Boolean> ticks = new ArrayList<>();
        ScheduledFuture<?> future = AgricultureApp.updateTime(ticks::add, 5, 3);
        // The callback gets false on each tick and then true. await runs until the true arrives,
        // and the future is cancelled so the ticks stop.
        await(() -> ticks.contains(true));
        future.cancel(true);
        assertEquals(List.of(false, false, false, true), ticks.subList(0, 4));

        // onTerminate closes the database, so a later query through dbManager throws
        // IllegalStateException.
        RuntimeEnvironment.getApplication().onTerminate();
        assertThrows(IllegalStateException.class, () -> AgricultureApp.dbManager.getUser());
    }
}
