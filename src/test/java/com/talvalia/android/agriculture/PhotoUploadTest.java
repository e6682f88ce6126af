/*
 * Tests the page's file chooser from the moment it opens to the Uri the page receives. Setup
 * reports storage as mounted, registers MediaProvider for the media store authority, starts the
 * app, and opens the chooser with answers::add as its callback. Each test then picks a sheet
 * option, which makes Main start AgentActivity. The test answers the request that the agent
 * started for its result and reads what arrived in answers. MediaProvider links the two ends: call
 * records a path and returns a content Uri whose last segment is that path's index, and query
 * turns such a Uri back into the path.
 */
package com.talvalia.android.agriculture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.talvalia.android.agriculture.agent.AgentActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The page's file chooser: a sheet, then the camera or the gallery through AgentActivity. */
public class PhotoUploadTest extends AppTest {

    /** The device's media store, as far as an upload uses it: a scan gives a file a content Uri, a query its path. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The list index of a path is the last segment of the Uri that call returns, so query can
         * look the path up. Entries are never removed, so indices stay stable, and a path scanned
         * twice gets two ids.
         */
        final List<String> files = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            files.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + (files.size() - 1)));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // A non-numeric last segment makes parseInt throw, and an index not yet handed out
            // makes get throw. The row holds exactly one value, so the caller's projection must
            // name exactly one column.
            cursor.addRow(new Object[] { files.get(Integer.parseInt(uri.getLastPathSegment())) });
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return uri;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Holds each value the chooser callback received, in order; a null entry means the page got no
     * file.
     */
    private final List<Uri> answers = new ArrayList<>();
    private MediaProvider media;
    private AgentActivity agent;

    @Before
    public void openChooser() {
        // Compressed output is expected under external storage (see compressed), so storage is
        // reported mounted before the app starts.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        start();
        // Idling afterwards runs whatever the call posted, so the sheet is showing when each test
        // begins.
        main.myWebView.getUIClient().openFileChooser(main.myWebView, answers::add, "image/*", null);
        idle();
    }

    /** Picks the sheet's option, runs the AgentActivity that Main starts, and returns what the agent asked for. */
    private Intent pick(int option) {
        // Clicks the view with this id in the most recent dialog, which is the sheet opened in
        // setup.
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(AgentActivity.class.getName(), started.getComponent().getClassName());
        // The agent is built from Main's own intent so that it sees the same extras Main put
        // there.
        agent = Robolectric.buildActivity(AgentActivity.class, started).setup().get();
        // The activity the agent started for a result; its intent is the request that answer
        // replies to.
        IntentForResult request = shadowOf(agent).getNextStartedActivityForResult();
        return request.intent;
    }

    private void answer(Intent request, Intent data) {
        // Delivers RESULT_OK with the given data; the agent must then finish, having passed the
        // result on.
        shadowOf(agent).receiveResult(request, Activity.RESULT_OK, data);
        assertTrue(agent.isFinishing());
    }

    private static File image(File file) throws Exception {
        // Parent directories are created first because ImageIO cannot write into a directory that
        // does not exist.
        file.getParentFile().mkdirs();
        // Writes a 640x480 black JPEG, which gives compression real image data to read.
        ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file);
        return file;
    }

    private static File compressed() {
        // The path where a compressed copy of the upload is expected.
        return new File(Environment.getExternalStorageDirectory(), "agriculture/compress.jpg");
    }

    @Test
    public void cameraPhotoReachesThePageAndIsCompressed() throws Exception {
        Intent capture = pick(R.id.cameraOption);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Android hands the camera the photo's file as a media store Uri
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera leaves its photo at the output location, so the test writes the image to the
        // path recorded for that Uri's index before answering. It answers with null data, since
        // the photo is already on disk.
        File photo = image(new File(media.files.get(Integer.parseInt(output.getLastPathSegment()))));
        answer(capture, null);
        // The page receives the photo's own file Uri, while the next check still requires a
        // non-empty compressed copy.
        assertEquals(List.of(Uri.fromFile(photo)), answers);
        assertTrue(compressed().length() > 0);
    }

    @Test
    public void galleryPickIsCompressedForThePage() throws Exception {
        Intent choose = pick(R.id.galleryOption);
        assertEquals(Intent.ACTION_GET_CONTENT, choose.getAction());
        assertEquals("image/*", choose.getType());
        File photo = image(new File(main.getExternalFilesDir(null), "photo.jpg"));
        Uri picked = media.call("scan_file", photo.getPath(), null).getParcelable(Intent.EXTRA_STREAM);
        answer(choose, new Intent().setData(picked));
        // For a gallery pick the page receives the compressed file, not the picked one.
        assertEquals(List.of(Uri.fromFile(compressed())), answers);
        assertTrue(compressed().length() > 0);
    }

    /** A document provider, whose rows have no file path column. */
    public static class DocumentProvider extends MediaProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The only column is _display_name, whatever the caller asks for, so no file path can
            // be read from the row.
            MatrixCursor cursor = new MatrixCursor(new String[] { "_display_name" });
            cursor.addRow(new Object[] { "photo.jpg" });
            return cursor;
        }
    }

    @Test
    public void documentWithoutAPathAnswersNull() {
        // Registered under "documents" so that the Uri below resolves to this provider.
        Robolectric.setupContentProvider(DocumentProvider.class, "documents");
        Intent choose = pick(R.id.galleryOption);
        answer(choose, new Intent().setData(Uri.parse("content://documents/image/1")));
        // With no path to read, the page still gets exactly one answer, and it is null.
        assertEquals(Collections.singletonList(null), answers);
    }

    @Test
    public void dismissingTheSheetAnswersNull() {
        // Closing the sheet without picking starts no agent; the page must still get a single null
        // answer.
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
    }
}
