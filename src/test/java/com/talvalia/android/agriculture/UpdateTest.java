/*
 * Tests the update check that Main runs when it starts. A version JSON served at /api/app/version
 * gives a versionCode and an APK url on the mock server. For a newer version Main shows a dialog
 * and starts FileDownloadService; the test builds that service and starts it itself. A complete
 * download is handed to the installer through ACTION_VIEW, and a missing APK closes the dialog
 * without installing. With versionCode 1 neither the dialog nor the service may appear.
 */
package com.talvalia.android.agriculture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvalia.android.agriculture.downloader.services.FileDownloadService;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

/** The update check that Main runs at its start, and the downloader under it. */
public class UpdateTest extends AppTest {

    /**
     * The application's shadow records the services Main starts.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    private Dialog startWithVersion(int versionCode, String apk) throws Exception {
        responses.put("/api/app/version", new MockResponse().setBody("{\"versionCode\": " + versionCode
                + ", \"versionName\": \"1.1\", \"url\": \"" + server.url(apk) + "\"}"));
        start();
        // Order matters: the dialog appears first, then the service start is awaited, and only
        // then is the service built.
        await(() -> ShadowDialog.getLatestDialog() != null);
        // the downloader's service, started as Android starts it
        await(() -> app.peekNextStartedService() != null);
        // Creates the service from Main's intent and delivers one start command (flags 0, startId
        // 1).
        Robolectric.buildService(FileDownloadService.class, app.getNextStartedService()).create().startCommand(0, 1);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
        byte[] apk = new byte[100_000];
        // A fixed seed makes the 100000 random bytes repeatable, so the byte-for-byte comparison
        // below is exact.
        new Random(1).nextBytes(apk);
        responses.put("/app.apk", new MockResponse().setBody(new Buffer().write(apk)));
        Dialog dialog = startWithVersion(2, "/app.apk");
        assertEquals("农耕世纪", ((TextView) dialog.findViewById(R.id.download_app_name)).getText().toString());
        assertEquals("1.1", ((TextView) dialog.findViewById(R.id.download_app_version)).getText().toString());

        await(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The file given to the installer must hold exactly the served bytes.
        assertArrayEquals(apk, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
        // The horizontal progress bar must reach 100 once the download completes.
        assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.downlaod_progress_horizontal)).getProgress());
    }

    @Test
    public void sameVersionShowsNothing() throws Exception {
        responses.put("/api/app/version", new MockResponse().setBody("{\"versionCode\": 1, \"versionName\": \"1.0\", \"url\": \"x\"}"));
        start();
        // Waiting cannot prove that something never happens, so the test gives the background
        // request time to finish before checking that nothing appeared.
        Thread.sleep(500);
        idle();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(app.peekNextStartedService());
    }

    @Test
    public void missingApkEndsTheDownloadWithoutInstalling() throws Exception {
        // No response is registered for /missing.apk, so the download fails.
        Dialog dialog = startWithVersion(2, "/missing.apk");
        await(() -> !dialog.isShowing());
        assertNull(shadowOf(main).peekNextStartedActivity());
    }
}
