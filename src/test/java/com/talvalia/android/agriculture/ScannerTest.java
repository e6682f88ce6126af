/*
 * Tests the QR scanner that the page opens through scanQR, by feeding it camera preview frames by
 * hand. The test starts Scanner from the intent the application recorded and tells its preview
 * callbacks that the surface exists. It then reads the scanner's camera and pushes NV21 frames
 * through the shadow camera. An all-white frame must leave the scanner open and previewing. A
 * frame that carries a QR code must put the decoded text, escaped and followed by a timestamp,
 * into the page's #asyncId field, then finish the activity and release the camera.
 */
package com.talvalia.android.agriculture;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** The QR scanner that the page starts through SmartApp.scanQR. */
public class ScannerTest extends AppTest {

    @Test
    public void scannedCodeReachesThePageAndBlankFramesKeepScanning() throws Exception {
        start();
        smartApp().scanQR();
        Scanner scanner = Robolectric.buildActivity(Scanner.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        SurfaceView preview = scanner.findViewById(R.id.preview_view);
        // Every callback the scanner registered on the preview is told the surface exists, so the
        // scanner's surface code runs before its camera is read below.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(preview.getHolder());
        }
        // Reads the scanner's private camera field by reflection.
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        Camera.Size size = camera.getParameters().getPreviewSize();

        // an NV21 frame: luminance first, then the colour planes
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Value 255 makes every luminance byte white, so the frame has nothing to decode. For a
        // 640x480 preview the frame is 460800 bytes, and its first 307200 bytes are luminance.
        Arrays.fill(frame, (byte) 255);
        shadowCamera.invokePreviewCallback(frame);
        assertFalse(scanner.isFinishing());
        assertTrue(shadowCamera.isPreviewing());

        // The code is encoded at the preview size, so one matrix cell maps to one pixel. The quote
        // in "farm'7" tests escaping.
        BitMatrix code = new QRCodeWriter().encode("farm'7", BarcodeFormat.QR_CODE, size.width, size.height);
        for (int y = 0; y < size.height; y++) {
            for (int x = 0; x < size.width; x++) {
                // Only the luminance plane at index y*width+x is rewritten: set cells become 0
                // (black) and the rest 255. The colour bytes stay 255.
                frame[y * size.width + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        shadowCamera.invokePreviewCallback(frame);
        // The quote arrives escaped as \' and the value ends with | followed by a timestamp
        // expression.
        assertTrue(lastLoad().contains("#asyncId').value='farm\\'7|'+new Date().getTime()"));
        assertTrue(scanner.isFinishing());
        assertTrue(shadowCamera.isReleased());
    }
}
