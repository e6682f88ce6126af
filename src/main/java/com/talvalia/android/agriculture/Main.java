/*
 * Launch activity. If the guide has not yet been completed, it shows a four-page image pager whose
 * last page stores the FIRST_RUN flag and switches to the main layout. Otherwise it goes straight
 * to the main layout: the web view loads the cached app.html or the live SITE, and a splash hides
 * after three seconds, or a cached advertisement shows for its configured seconds. Downloads in
 * the background refresh the advertisement JSON, its image and index.html, so the next launch can
 * use them. It also handles the back key, web view load errors and forwarding of agent results.
 */
package com.talvalia.android.agriculture;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;

import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.igexin.sdk.PushManager;
import com.talvalia.android.agriculture.agent.AgentEvent;
import com.talvalia.android.agriculture.ui.WebViewBox;
import com.talvalia.android.agriculture.utils.FileUtils;
import com.talvalia.android.agriculture.utils.SpUtils;
import com.talvalia.android.agriculture.utils.UpdateUtil;
import com.squareup.otto.Subscribe;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class Main extends Activity {

	public ImageView landingView;
	public WebViewBox myWebView;
	/**
	 * Null or "EXIT" makes the back key exit after a second press; any other value is loaded as a
	 * URL.
	 */
	public String mBackAction = null;

	/**
	 * Time of the back press that showed the exit toast; a second press within 3000 ms finishes
	 * the activity.
	 */
	private long mExitTime = 0;

	public static String NOTIFY_TAG = "com.talvalia.android.agriculture.NOTIFICATIONOK";
	public static String SITE = "https://h5.farm-portal.example/site/";
	public static String API = "https://api.farm-portal.example/agriculture/";

	private List<View> views;
	// 图片资源id
	private static final int[] pics = { R.drawable.guide1, R.drawable.guide2,
			R.drawable.guide3, R.drawable.guide4 };
	private ViewPager vp;
	private GuideViewPagerAdapter adapter;
	private RelativeLayout advertiseView;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
				WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

		// Receives AgentEvent through onAgentEvent; this must be paired with the unregister call
		// in onDestroy.
		AgricultureApp.mBus.register(this);
		AgricultureApp.mainApp = this;

		// The flag is stored true only when the last guide page is tapped, so false here means the
		// guide is shown.
		boolean isFirstOpen = SpUtils.getBoolean(this, "FIRST_RUN");
		if (!isFirstOpen) {
			setContentView(R.layout.splash);
			vp = this.findViewById(R.id.vp_guide);
			initGuideView();
		} else
			initLanding();

		Window window = getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		// setStatusBarColor only takes effect while FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
		window
				.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(Color.parseColor("#49cc00"));
	}

	private void initWebView() {

		// Loads the content first; network images stay blocked until onLoadFinished turns them
		// back on, so text appears before images.
		startApp();

		// init webview
		myWebView.setActivity(this);
		myWebView.setResourceClient(new WebViewClient(myWebView));

		myWebView.getSettings().setBlockNetworkImage(true);
		myWebView.getSettings().setLoadsImagesAutomatically(false);
		AgricultureApp.mWebkit = myWebView;
		PushManager.getInstance().initialize(this.getApplicationContext());

		// Unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver,
				new IntentFilter(NOTIFY_TAG));

		Intent i = this.getIntent();
		// A launch with the BOOT extra set to true sends the task straight to the background.
		if (i != null && i.getBooleanExtra("BOOT", false)) {
			this.moveTaskToBack(true);
		}

		// Check server app update
		UpdateUtil.init(this, API + "app/version");

		// Download the Landing
		downloadLanding();
	}

	/**
	 * Switches to the main layout. The splash stays until either the advertisement path or the
	 * 3000 ms timer makes the web view visible.
	 */
	private void initLanding() {

		setContentView(R.layout.main);
		landingView = this.findViewById(R.id.splashView);
		advertiseView = this.findViewById(R.id.advertiseFrame);
		myWebView = this.findViewById(R.id.xwalkView);

		// add web core
		initWebView();

		// init Landing
		if (SpUtils.getString(this.getApplicationContext(), "advertise").length() > 0) {
			// show Landing
			showLanding();
		} else {
			// tranfer to main page
			new Handler().postDelayed(new Runnable() {
				public void run() {
					landingView.setVisibility(View.GONE);
					myWebView.setVisibility(View.VISIBLE);
				}
			}, 3000);
		}
	}

	// Show Landing view
	private void showLanding() {

		try {
			JSONObject obj = new JSONObject(SpUtils.getString(this
					.getApplicationContext(), "advertise"));

			// The advertisement shows only when the cached JSON has adseconds. Its image comes
			// from the file saved by downloadLanding.
			if (obj.has("adseconds") && obj.getString("adseconds") != null) {
				landingView.setVisibility(View.GONE);
				advertiseView.setVisibility(View.VISIBLE);
				String imageFile = getDirPath() + "/advertise.jpg";

				// set image here
				Bitmap bitmap = BitmapFactory.decodeFile(imageFile);
				ImageView image = this.findViewById(R.id.advertiseImage);
				image.setImageBitmap(bitmap);
				// optInt returns 0 for a value that is not a number, so the advertisement is
				// skipped at once; "5" gives 5000 ms.
				int seconds = obj.optInt("adseconds");
				new Handler().postDelayed(new Runnable() {
					public void run() {
						skipAdvertise(null);
					}
				}, seconds * 1000);
			}
		} catch (JSONException e) {
			if (BuildConfig.DEBUG) {
				e.printStackTrace();
			}
		}
	}

	// Download the Landing resource
	private void downloadLanding() {

		// Three asynchronous requests. Their callbacks run on OkHttp threads and only write
		// preferences and files, which this and later launches read.
		OkHttpClient client = new OkHttpClient();
		Request request = new Request.Builder().url(
				API+"app/advertise").build();

		Call call = client.newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				// A failed status closes the response to free the connection and keeps the
				// previously cached copy.
				if (!response.isSuccessful()) {
					response.close();
					return;
				}
				String data = response.body().string();
				// The raw body is cached before parsing, so a body that is not valid JSON is
				// stored too and later caught in showLanding and clickAdvertise.
				SpUtils.putString(getApplicationContext(), "advertise", data);

				try {
					JSONObject obj = new JSONObject(data);

					// Fetches the advertisement image and overwrites advertise.jpg, which
					// showLanding decodes on a later launch.
					if (obj.has("adimage") && obj.getString("adimage") != null) {
						OkHttpClient client = new OkHttpClient();
						Request image = new Request.Builder().url(obj.getString("adimage")).build();
						Call imageCall = client.newCall(image);
						imageCall.enqueue(new Callback() {

							@Override
							public void onFailure(Call call, IOException e) {
							}

							@Override
							public void onResponse(Call call, Response response) throws IOException {

								if (!response.isSuccessful()) {
									response.close();
									return;
								}
								byte[] image = response.body().bytes();
								FileOutputStream output = new FileOutputStream(getDirPath() + "/advertise.jpg");
								try {
									output.write(image);
								} finally {
									output.close();
								}
							}
						});
					}
				} catch (JSONException e) {
					if (BuildConfig.DEBUG) {
						e.printStackTrace();
					}
				}
			}
		});

		// The site page is saved as app.html, which startApp loads with SITE as its base URL so
		// that relative links still resolve.
		request = new Request.Builder().url(
				SITE+"index.html").build();

		call = new OkHttpClient().newCall(request);
		call.enqueue(new Callback() {

			@Override
			public void onFailure(Call call, IOException e) {
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {

				if (!response.isSuccessful()) {
					response.close();
					return;
				}
				String data = response.body().string();

				FileOutputStream output = new FileOutputStream(getDirPath() + "/app.html");
				try {
					output.write(data.getBytes());
				} finally {
					output.close();
				}
			}
		});
	}

	// Get the data output path
	private String getDirPath() {

		// Creates the "agriculture" folder inside internal storage on demand; both the UI thread
		// and the download callbacks call this.
		File dir = new File(getFilesDir(), "agriculture");

		if (!dir.exists()) {
			dir.mkdir();
		}

		return dir.getAbsolutePath();
	}

	// Skip the Landing advertisement
	public void skipAdvertise(View v) {

		// Called by the advertisement timer with null and by clickAdvertise.
		advertiseView.setVisibility(View.GONE);
		myWebView.setVisibility(View.VISIBLE);
	}

	// Open the Landing advertisement link, then skip the advertisement
	public void clickAdvertise(View v) {

		try {
			JSONObject obj = new JSONObject(SpUtils.getString(this
					.getApplicationContext(), "advertise"));

			if (obj.has("adlink") && obj.getString("adlink") != null) {
				// Sets #quickId to the link, a "|" and the current milliseconds, then fires a
				// change event so the page reacts. The timestamp makes the value differ on every
				// click. JSONObject.quote turns the link into an escaped JavaScript string
				// literal.
				myWebView.loadUrl("javascript:document.querySelector('#quickId').value="
						+ JSONObject.quote(obj.getString("adlink") + "|") + "+new Date().getTime();"
						+ "document.querySelector('#quickId').dispatchEvent(new Event('change'));");
			}
		} catch (JSONException e) {
			if (BuildConfig.DEBUG) {
				e.printStackTrace();
			}
		}

		// Closes the advertisement even when there is no link or the JSON fails to parse.
		skipAdvertise(v);
	}

	// Start App
	public void startApp() {

		// The cached page is rebuilt line by line with '\n' endings. A read error or a missing
		// file falls back to loading SITE.
		File file = new File(getDirPath() + "/app.html");
		if (file.exists()) {
			StringBuilder text = new StringBuilder();
			try {
				BufferedReader br = new BufferedReader(new FileReader(file));
				String line;
				while ((line = br.readLine()) != null) {
					text.append(line).append('\n');
				}
				br.close();

				myWebView.loadDataWithBaseURL(SITE, text.toString(), "text/html", "UTF-8", null);
			} catch (IOException e) {
				myWebView.loadUrl(SITE);
			}
		} else {
			myWebView.loadUrl(SITE);
		}
	}

	private void initGuideView() {

		// Starts loading the site in the splash layout's web view while the guide is on screen.
		myWebView = this.findViewById(R.id.xwalkView);
		startApp();

		views = new ArrayList<View>();

		// 初始化引导图片列表
		for (int i = 0; i < pics.length; i++) {
			FrameLayout view = new FrameLayout(this);
			view.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));

			// ImageView
			ImageView img = new ImageView(this);
			img.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			img.setBackgroundResource(pics[i]);
			img.setScaleType(ImageView.ScaleType.CENTER_CROP);
			view.addView(img);

			// Only the last page takes taps; storing FIRST_RUN as true makes later launches skip
			// the guide.
			if (i == pics.length - 1) {
				img.setClickable(true);
				img.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						vp.setVisibility(View.VISIBLE);
						SpUtils.putBoolean(Main.this, "FIRST_RUN", true);
						initLanding();
					}
				});
			}

			views.add(view);
		}

		vp = this.findViewById(R.id.vp_guide);
		// 初始化Adapter
		adapter = new GuideViewPagerAdapter(views);
		vp.setAdapter(adapter);
	}

	/**
	 * Pages are built in advance. instantiateItem returns the page view itself as the key, so
	 * isViewFromObject is an identity check.
	 */
	public class GuideViewPagerAdapter extends PagerAdapter {

		private List<View> views;

		public GuideViewPagerAdapter(List<View> views) {
			this.views = views;
		}

		// 获得view数量
		public int getCount() {
			if (views != null) {
				return views.size();
			}
			return 0;
		}

		// 判断是否由对象生成界面
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		// 销毁局部对象
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		// 实例化view或ViewGroup
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(views.get(position), 0);
			return views.get(position);
		}

	}

	/**
	 * Passes the "data" extra of each NOTIFY_TAG local broadcast to pushReceived.
	 */
	private BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String data = intent.getStringExtra("data");
			pushReceived(data);
		}
	};

	public boolean dispatchKeyEvent(KeyEvent event) {

		// Acts only on the back key's release; the press event goes to the superclass.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP) {

			if (mBackAction == null || mBackAction.equals("EXIT")) {
				// A press 2 s after the toast finishes the activity; one 4 s after shows the toast
				// again and resets the timer.
				if ((System.currentTimeMillis() - mExitTime) > 3000) {

					Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
					mExitTime = System.currentTimeMillis();
				} else {
					this.finish();
				}
				return true;
			} else {

				myWebView.loadUrl(mBackAction);
			}

			// After a custom back action the release event is not marked as consumed.
			return false;
		}

		return super.dispatchKeyEvent(event);
	}

	private void pushReceived(String data) {

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The web view gets the result before the superclass handles it.
		myWebView.getResult(requestCode, resultCode, data);

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * On destroy of the activity
	 */
	@Override
	protected void onDestroy() {

		AgricultureApp.mBus.unregister(this);
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				notifyReceiver);

		super.onDestroy();
	}

	/**
	 * Passes an agent result to the web view
	 *
	 * @param event
	 */
	@Subscribe
	public void onAgentEvent(AgentEvent event) {
		// Results arriving on the bus take the same path as onActivityResult.
		myWebView.getResult(event.getRequestCode(), event
				.getResultCode(), event.getData());
	}

	private class WebViewClient extends XWalkResourceClient {

		public WebViewClient(XWalkView view) {
			super(view);
		}

		@Override
		public void onLoadFinished(XWalkView view, String url) {

			super.onLoadFinished(view, url);
			// Turns images back on after each load, undoing the blocking set in initWebView.
			myWebView.getSettings().setBlockNetworkImage(false);
			myWebView.getSettings().setLoadsImagesAutomatically(true);
		}

		@Override
		public void onReceivedLoadError(XWalkView view, int errorCode,
										String description, String failingUrl) {

			// replace the error message with user friendly message
			myWebView.loadDataWithBaseURL("file:///android_asset/", FileUtils
					.ReadFromfile("error.html", Main.this).replace("${ERROR}", description),
					"text/html", "utf-8", null);
		}

		@Override
		public void onReceivedSslError(XWalkView view,
									   ValueCallback<Boolean> callback, SslError error) {

			// Answering false refuses the load on every SSL error.
			callback.onReceiveValue(false);
		}
	}
}
