/*
 * Sets up process-wide state when the app starts: it stores the application context, initialises
 * the file downloader and opens the database manager. The database connection is closed again on
 * terminate. Other classes reach the event bus, the main activity and the web view through public
 * static fields; Main fills in mainApp and mWebkit. updateTime runs a countdown listener at a
 * fixed rate on its own one-thread executor.
 */
package com.talvalia.android.agriculture;

import android.content.Context;

import com.talvalia.android.agriculture.db.manager.DBManager;
import com.talvalia.android.agriculture.db.manager.IDBManager;
import com.talvalia.android.agriculture.downloader.FileDownloader;
import com.talvalia.android.agriculture.ui.WebViewBox;
import com.squareup.otto.Bus;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.xwalk.core.XWalkApplication;

public class AgricultureApp extends XWalkApplication {

	/**
	 * One Otto bus for the whole process; Main registers in onCreate and unregisters in onDestroy.
	 */
	public static Bus mBus = new Bus();
	public static Main mainApp;
	public static WebViewBox mWebkit;
	public static Context mContext;
	public static IDBManager dbManager;
	public static String wechatAppId = "YOUR_WECHAT_APP_ID";

	@Override
	public void onCreate() {

		super.onCreate();
		// 初始化全局context
		mContext = getApplicationContext();
		// 初始化 downloader
		FileDownloader.init(getApplicationContext());
		dbManager = new DBManager(this);
	}

	@Override
	public void onTerminate() {

		if (dbManager != null) {
			dbManager.closeDbConnection();
		}

		super.onTerminate();
	}

	public interface OnTimeUpdate {
		public void onUpdate(boolean isFinish);
	}

	// 更新窗口倒计时
	public static ScheduledFuture<?> updateTime(final OnTimeUpdate listener,
			final int milliseconds, final int maxTime) {

		// Each call gets its own executor, so separate countdowns never share a thread.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
		// once the caller cancels the future, the idle thread ends
		executor.setRemoveOnCancelPolicy(true);
		executor.setKeepAliveTime(1, TimeUnit.SECONDS);
		// Lets the idle core thread die after the one-second keep-alive, so a cancelled timer
		// leaves no thread behind.
		executor.allowCoreThreadTimeOut(true);
		// The first tick runs at once and then every `milliseconds`. With maxTime 3, the listener
		// gets false three times and then true on every later tick. The task never stops itself,
		// so the caller must cancel the returned future.
		return executor.scheduleAtFixedRate(
				new Runnable() {

					// Tick counter for this timer only; only the single executor thread touches
					// it.
					int startIndex = 0;

					@Override
					public void run() {

						// A maxTime of 0 means no limit, so every tick reports false.
						if (maxTime != 0) {
							if (startIndex >= maxTime) {
								listener.onUpdate(true);
							} else {
								listener.onUpdate(false);
								startIndex++;
							}
						} else {
							listener.onUpdate(false);
						}
					}
				}, 0, milliseconds, TimeUnit.MILLISECONDS);
	}

}
