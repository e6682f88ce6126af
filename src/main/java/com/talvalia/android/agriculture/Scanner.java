/*
 * Shows the camera preview on the layout's surface and decodes QR codes from preview frames until
 * one is read. The camera opens only when the surface exists and the activity is resumed.
 * surfaceCreated and onResume both try to open it, and openCamera ignores a second call while a
 * camera is held. onPause releases the camera, so a later onResume with the surface still present
 * opens it again. The first decoded text goes to the shared web view through a script built by
 * WebAppInterface, and then the activity closes.
 */
package com.talvalia.android.agriculture;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * Scans a QR code with the camera and writes its text into the page's #asyncId
 */
@SuppressWarnings("deprecation")
public class Scanner extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	private final QRCodeReader reader = new QRCodeReader();
	private SurfaceHolder holder;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. onResume opens the camera only while
	 * it is true, because the preview display needs a live surface.
	 */
	private boolean hasSurface = false;
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scanner);
		holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (hasSurface) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void openCamera() {
		// surfaceCreated and onResume can both call this during one start, so the second call
		// returns here instead of opening the camera twice.
		if (camera != null) {
			return;
		}
		camera = Camera.open();
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			if (BuildConfig.DEBUG) {
				e.printStackTrace();
			}
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	private void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before the preview stops, so no frame reaches onPreviewFrame
			// after release. Setting the field to null lets openCamera open a new camera later.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	// decodes each preview frame (NV21: its luminance comes first)
	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		String text;
		try {
			// The source covers the whole frame: left and top are 0, the full width and height are
			// used, and there is no mirroring. Only the first width*height bytes, the luminance
			// plane, are read.
			text = reader.decode(new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(data,
					size.width, size.height, 0, 0, size.width, size.height, false)))).getText();
		} catch (ReaderException e) {
			// no code in this frame: keep scanning
			return;
		}
		// Runs before releaseCamera and finish, so the text reaches the page in the shared web
		// view while this activity closes.
		AgricultureApp.mWebkit.loadUrl(WebAppInterface.asyncIdScript(text));
		// Released here as well as in onPause, so no further frame is decoded before the activity
		// pauses.
		releaseCamera();
		finish();
	}
}
