/*
 * Asks the given URL for the latest version. When the returned versionCode is higher than the
 * installed app's, it downloads the named APK while a dialog shows the percentage, then opens the
 * package installer on the file. The version check runs on an OkHttp background thread. The dialog
 * and the download start are posted to the main thread, where FileDownloader also delivers every
 * snapshot to the receiver.
 */
package com.talvalia.android.agriculture.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talvalia.android.agriculture.BuildConfig;
import com.talvalia.android.agriculture.R;
import com.talvalia.android.agriculture.downloader.FileDownloader;
import com.talvalia.android.agriculture.downloader.message.MessageSnapshot;
import com.talvalia.android.agriculture.downloader.message.MessageSnapshotFlow;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks the server for a newer app, then downloads and installs it
 */
public class UpdateUtil {

	/**
	 * @param url answers {"versionCode": ..., "versionName": ..., "url": <the APK>}
	 */
	public static void init(final Context context, String url) {
		// enqueue runs the request on OkHttp's own threads. onFailure does nothing, so a failed
		// check leaves the app running without an update.
		new OkHttpClient().newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				try {
					JSONObject version = new JSONObject(response.body().string());
					// The check compares versionCode, not versionName. A server answer of 12
					// against an installed 11 starts the update; 11 or lower does nothing.
					int installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
					if (version.getInt("versionCode") > installed) {
						final String versionName = version.getString("versionName");
						final String apk = version.getString("url");
						// Posted to the main looper because this callback runs on an OkHttp
						// thread, while the dialog and FileDownloader's receiver map belong to the
						// main thread.
						new Handler(Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								download(context, versionName, apk);
							}
						});
					}
				} catch (JSONException | PackageManager.NameNotFoundException e) {
					if (BuildConfig.DEBUG) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	// shows the download's progress, then hands the APK to the package installer
	private static void download(final Context context, String versionName, String url) {
		View view = LayoutInflater.from(context).inflate(R.layout.update_pop, null);
		((TextView) view.findViewById(R.id.download_app_name)).setText(R.string.app_name);
		((TextView) view.findViewById(R.id.download_app_version)).setText(versionName);
		final ProgressBar progress = view.findViewById(R.id.downlaod_progress_horizontal);
		final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).show();

		// The file is named by version, for example agriculture-1.2.apk, in the app's external
		// files directory.
		final File apk = new File(context.getExternalFilesDir(null), "agriculture-" + versionName + ".apk");
		FileDownloader.start(url, apk.getPath(), new MessageSnapshotFlow.MessageReceiver() {
			@Override
			public void receive(MessageSnapshot snapshot) {
				// A snapshot with an unknown total (-1) leaves the bar unchanged, which also
				// avoids dividing by zero.
				if (snapshot.getTotalBytes() > 0) {
					// Multiplies before dividing, in long arithmetic. For 3000 of 12000 bytes:
					// 300000/12000 = 25.
					progress.setProgress((int) (snapshot.getSofarBytes() * 100 / snapshot.getTotalBytes()));
				}
				// Completed and error are final snapshots. FileDownloader removes this receiver
				// after delivering either one, so each branch runs at most once.
				if (snapshot.getStatus() == MessageSnapshot.COMPLETED) {
					dialog.dismiss();
					Intent install = new Intent(Intent.ACTION_VIEW);
					// The installer is opened with a file URI to the APK and the package-archive
					// MIME type.
					install.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
					context.startActivity(install);
				} else if (snapshot.getStatus() == MessageSnapshot.ERROR) {
					dialog.dismiss();
				}
			}
		});
	}
}
