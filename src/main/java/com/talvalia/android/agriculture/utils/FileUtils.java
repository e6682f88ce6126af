/*
 * File helpers: read an asset as UTF-8 text, write a downscaled JPEG copy of an image, and delete
 * a file by path.
 */
package com.talvalia.android.agriculture.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	// the longest side of a compressed image, in pixels
	private static final int MAX_SIDE = 1024;

	/**
	 * @return the asset's text, or "" when it can't be read
	 */
	public static String ReadFromfile(String fileName, Context context) {
		// Bytes are collected first and decoded once at the end, so a multi-byte character split
		// across two reads stays whole.
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try {
			InputStream input = context.getAssets().open(fileName);
			byte[] buffer = new byte[4096];
			int count;
			while ((count = input.read(buffer)) != -1) {
				text.write(buffer, 0, count);
			}
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If opening or reading fails, whatever was read so far is decoded and returned, which is
		// an empty string when the open itself failed.
		return new String(text.toByteArray(), StandardCharsets.UTF_8);
	}

	/**
	 * Writes a smaller JPEG of the image at srcPath to dstPath
	 *
	 * @return the written file
	 */
	public static File compressFile(String srcPath, String dstPath) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions into options and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		options.inSampleSize = 1;
		// Doubles the power-of-two sample size until the longest side fits. For a 3000x2000 image:
		// 3000/1=3000, then 3000/2=1500, then 3000/4=750, so the image is decoded at 750x500.
		while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);

		File dst = new File(dstPath);
		try {
			FileOutputStream output = new FileOutputStream(dst);
			// Compresses to JPEG at quality 60 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 60, output);
			output.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		bitmap.recycle();
		return dst;
	}

	public static void delFile(String path) {
		// The boolean result of delete is ignored, so a missing file raises no error.
		new File(path).delete();
	}
}
