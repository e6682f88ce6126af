/*
 * Lets the page's JavaScript call into the app through Crosswalk's bridge, covering the stored
 * user, preferences, payments, sharing, WeChat login, QR scanning and the splash screen. Most
 * methods return nothing. Results go back by loading a javascript: URL that writes a value into a
 * hidden #asyncId or #alipayid field and fires its change event. The pieces share static state on
 * AgricultureApp: dbManager, mWebkit, mainApp and wechatAppId. Any work on a view is posted to the
 * main looper.
 */
package com.talvalia.android.agriculture;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.talvalia.android.agriculture.db.User;
import com.talvalia.android.agriculture.ui.WebViewBox;
import com.talvalia.android.agriculture.utils.AliPayResult;
import com.talvalia.android.agriculture.utils.FileUtils;
import com.talvalia.android.agriculture.utils.MD5Util;
import com.talvalia.android.agriculture.utils.SpUtils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.xwalk.core.JavascriptInterface;

public class WebAppInterface {
	/** Instantiate the interface and set the context */
	public Context mContext;
	
	private WebViewBox mWebview;
	
	/**
	 * Leaves mWebview null, so an object built here cannot serve qq(), which calls
	 * mWebview.getActivity().
	 */
	WebAppInterface(Context c) {
        mContext = c;        
    }
	
	public WebAppInterface(Context c, WebViewBox webview) {
		this.mContext = c;
		this.mWebview = webview;
	}
	
	/*
	 * function signature: login(user)
	 * we need to save the user from web form to database
	 */
	@JavascriptInterface
	public void login(String json) throws JsonParseException, JsonMappingException, IOException {
		// Malformed JSON makes readValue throw, and the exception leaves through the bridge call
		// before anything is stored.
		ObjectMapper mapper = new ObjectMapper();
		Map<String,String> rs = mapper.readValue(json, TypeFactory.mapType(HashMap.class, String.class, String.class));
				
		// The current user is removed first, through the same call logout() makes, and only then
		// is the new one inserted.
		AgricultureApp.dbManager.logout();
		User user = new User();
		// The mobile is set even when its key is absent, as null, while password and openid are
		// set only when their keys exist.
		user.setMobile(rs.get("mobile"));
		if (rs.containsKey("password")) {
			user.setPassword(rs.get("password"));
		}
		if (rs.containsKey("openid")) {
			user.setOpenid(rs.get("openid"));
		}
		AgricultureApp.dbManager.insertUser(user);		
 	}
	
	/*
	 * remove the current logged user
	 */
	@JavascriptInterface
	public void logout() {
		AgricultureApp.dbManager.logout();
	}
	
	/*
	 * post the current user in the sql database to the page
	 * if could not find the user, then post an empty json object
	 */
	@JavascriptInterface
	public void getUser() throws JsonGenerationException, JsonMappingException, IOException {
		// Stays "{}" when no user is stored, so the page always receives a JSON object.
		String result = "{}";
		
		User user = AgricultureApp.dbManager.getUser();
		if (user != null) {
			ObjectMapper mapper = new ObjectMapper();
			result = mapper.writeValueAsString(user);
		} 
		// The script is built on the bridge thread; only loadUrl is posted to the UI thread.
		final String script = asyncIdScript(result);
		
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	@Override
        	public void run() {
        		// A web view that is not yet set makes the result silently dropped.
        		if(AgricultureApp.mWebkit != null) {
        			/*
    				 * Please note that the original html should have a dom with #asyncId
    				 */
        			AgricultureApp.mWebkit.loadUrl(script);
        		} 
        	}
        });
	}		
	
	/**
	 * escape a value for use inside a single-quoted javascript string
	 */
	private static String escapeJs(String value) {
		// Null passes through, and asyncIdScript's concatenation then writes the text null into
		// the page.
		if (value == null) {
			return null;
		}
		// Backslashes are doubled first. Otherwise the backslash added in front of a quote would
		// itself be doubled, and \\' would end the string early. For example, it's becomes it\'s.
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}
	
	/**
	 * the script that writes a value into the page's #asyncId and tells the page that it changed
	 */
	static String asyncIdScript(String value) {
		// The field gets the value, a "|" and the current time in ms, so a repeated value still
		// changes the field. The page must take the text before the last "|", because the value
		// may itself contain "|".
		return "javascript:document.querySelector('#asyncId').value='"+escapeJs(value)+"|'+new Date().getTime();document.querySelector('#asyncId').dispatchEvent(new Event('change'));";
	}
	
	/**
	 * register client language prefer
	 * @param lang
	 */
	@JavascriptInterface
	public void preferLanguage(String lang) {
		// Stored under "language" in shared preferences, for later reads by the app.
		SpUtils.putString(mContext, "language", lang);
	}
	
	/**
	 * register back button action
	 */
	@JavascriptInterface
	public void registerBackButtonAction(String act) {
		AgricultureApp.mainApp.mBackAction = act;
	}
	
	@JavascriptInterface
	public void clientId() {
		// The stored "OPENID" goes through the same #asyncId path as getUser. Unlike getUser,
		// mWebkit is not checked for null.
		final String script = asyncIdScript(SpUtils.getString(mContext.getApplicationContext(), "OPENID"));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	@Override
        	public void run() {
    			/*
    			 * Please note that the original html should have a dom with #asyncId
    			 */
    			AgricultureApp.mWebkit.loadUrl(script);
        	}
        });					
	}
	
	@JavascriptInterface
	public void wechatPayNow(String partnerId,String prepayId,String key) throws JsonGenerationException, JsonMappingException, IOException {
		// A new API object is created and registered with the app id on every call.
		IWXAPI msgApi = WXAPIFactory.createWXAPI(mContext.getApplicationContext(), null);
	    msgApi.registerApp(AgricultureApp.wechatAppId);
        
        PayReq request = new PayReq();
        request.appId = AgricultureApp.wechatAppId;
        request.partnerId = partnerId;
        request.prepayId= prepayId;
        request.packageValue = "Sign=WXPay";
        // Both fields come from separate clock reads. At 1700000000123 ms, the timestamp is
        // "1700000000" in seconds and the nonce is "1700000000123".
        request.timeStamp = String.valueOf(System.currentTimeMillis() / 1000);
        request.nonceStr = String.valueOf(System.currentTimeMillis());
        // Must come after every other field is set, since genSign reads them from the request.
        request.sign =  genSign(request,key);

        msgApi.sendReq(request);
	}
	
	
	private String genSign(PayReq obj, String key) {
        // Field names follow a fixed alphabetical order, with the key last. Any change of order or
        // text changes the MD5, which is returned as upper-case hex.
        String signSource = "appid=" + obj.appId +
                            "&noncestr=" + obj.nonceStr +
                            "&package=" + obj.packageValue +
                            "&partnerid=" + obj.partnerId +
                            "&prepayid=" + obj.prepayId +
                            "&timestamp=" + obj.timeStamp +
                            "&key=" + key;
		return MD5Util.string2MD5(signSource).toUpperCase();
	}

	private static final int SDK_PAY_FLAG = 1;

	/**
	 * Built with the no-argument Handler, so it runs on the looper of the thread that constructs
	 * this object. Alipay results reach the page on that thread.
	 */
	private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            @SuppressWarnings("unchecked")
            AliPayResult payResult = new AliPayResult((Map<String, String>) msg.obj);

            String resultStatus = payResult.getResultStatus();
            boolean res = false;
            // 判断resultStatus 为“9000”则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
            	res = true;
            }
            
           // Uses the same value-plus-timestamp pattern as asyncIdScript, writing true only when
           // the status check above passed, and false otherwise.
           AgricultureApp.mWebkit.loadUrl("javascript:document.querySelector('#alipayid').value='"+res+"|'+new Date().getTime();document.querySelector('#alipayid').dispatchEvent(new Event('change'));");
        }
    };


	@JavascriptInterface
	public void alipayNow(final String orderInfo) {
		
        // payV2 returns only with the payment result, so it runs on its own thread and hands the
        // map back through mHandler.
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                // The SDK is given the main activity held by AgricultureApp.
                PayTask alipay = new PayTask(AgricultureApp.mainApp);
                // 调用支付接口,获取支付结果
                Map<String, String> result = alipay.payV2(orderInfo, true);

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        new Thread(payRunnable).start();
	}
	
	
	@JavascriptInterface
	public void weibo(String params) throws JsonParseException, JsonMappingException, IOException {
		
	}
	
	
	@JavascriptInterface
	public void qq(String params) throws JsonParseException, JsonMappingException, IOException {
		ObjectMapper mapper = new ObjectMapper();
		// Expects the keys url, title, image and desc.
		Map<String,String> rs = mapper.readValue(params, TypeFactory.mapType(HashMap.class, String.class, String.class));
		
		  String APPID="YOUR_QQ_APP_ID";
		  Tencent mTencent = Tencent.createInstance(APPID, mContext.getApplicationContext());
     

 
          final Bundle bundle = new Bundle();
          bundle.putString("targetUrl", rs.get("url"));
          bundle.putString("title", rs.get("title"));
          bundle.putString("imageUrl", rs.get("image"));
          bundle.putString("summary",rs.get("desc"));
          bundle.putString("appName","农耕世纪"+APPID);
          // All listener callbacks are empty, so the page learns nothing about how the share
          // ended.
          mTencent.shareToQQ(this.mWebview.getActivity(), bundle,new  IUiListener()
          {

              @Override
              public void onCancel()
              {
              }

              @Override
              public void onComplete(Object response)
              {
              }

              @Override
              public void onError(UiError e)
              {
              }
              
          });
		
 
	}
	
	/**
	 * @param type         1: WeChat session, 2: WeChat moments
	 */
	@JavascriptInterface
	public void wechatShare(final int type,String params) throws JsonParseException, JsonMappingException, IOException {
		// params is json string
		ObjectMapper mapper = new ObjectMapper();
		// Expects the keys image, url, title and desc; a missing image key leaves the request
		// without a URL.
		final Map<String,String> rs = mapper.readValue(params, TypeFactory.mapType(HashMap.class, String.class, String.class));
		 
		// The image is fetched asynchronously. The share itself is built and sent from OkHttp's
		// callback thread.
		OkHttpClient client = new OkHttpClient();
		final Request request = new Request.Builder()
			    .get()
			    .url(rs.get("image"))
			    .build();
		// 异步操作
		client.newCall(request).enqueue(new Callback() {
		    @Override
		    public void onFailure(Call call, IOException e) {
		    	// the share image could not be fetched: tell the user, on the UI thread
		    	new Handler(Looper.getMainLooper()).post(new Runnable() {
		    		@Override
		    		public void run() {
		    			toast("分享失败，请检查网络连接");
		    		}
		    	});
		    }
 
		    @Override
		    public void onResponse(Call call, Response response) throws IOException {
				// decodeStream returns null for a body that is not an image, including error
				// pages. The response is closed only after decoding.
				InputStream inputStream  = response.body().byteStream() ;
				final Bitmap bmp = BitmapFactory.decodeStream(inputStream);
				response.close();
				// not an image: the page is shared without its thumbnail
				final Bitmap thumbBmp = bmp == null ? null : Bitmap.createScaledBitmap(bmp, 100, 100, true);
				// a 100 x 100 image comes back as the thumbnail itself
				if (bmp != null && thumbBmp != bmp) {
					bmp.recycle();
				}
				IWXAPI api = WXAPIFactory.createWXAPI(mContext.getApplicationContext(), null);
			    api.registerApp(AgricultureApp.wechatAppId);
			    WXWebpageObject webpage = new WXWebpageObject();
			    webpage.webpageUrl =  rs.get("url");
			    WXMediaMessage msg = new WXMediaMessage(webpage);
			    msg.title = rs.get("title");
			    msg.description = rs.get("desc");
			    if (thumbBmp != null) {
			    	// needRecycle is true, so the thumbnail is recycled once it has been
			    	// compressed.
			    	msg.thumbData = bmpToByteArray(thumbBmp, true);
			    }
			    SendMessageToWX.Req req = new SendMessageToWX.Req();
			    req.transaction = buildTransaction("webpage");
			    req.message = msg;
			    // A type other than 1 or 2 leaves the request's default scene in place.
			    if (type == 1) {
			    	req.scene = SendMessageToWX.Req.WXSceneSession;
			    }
			    if (type == 2) {
			    	req.scene = SendMessageToWX.Req.WXSceneTimeline;
			    }
			    api.sendReq(req);		   
		    } 
		});
	}
	
    /**
     * The PNG format is lossless, so the quality of 80 has no effect. Recycling is done after
     * compress, when the bytes are already in the stream.
     */
    private static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 80, output);
        if (needRecycle) {
            bmp.recycle();
        }
        
        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }	
	
	/**
	 * Appends the current ms to the type, for example "webpage1700000000123". A null type gives
	 * the digits alone.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}
	
	
	@JavascriptInterface
	public void weichatLogin() {
		final IWXAPI api = WXAPIFactory.createWXAPI(mContext.getApplicationContext(), null);
	    api.registerApp(AgricultureApp.wechatAppId);

		final SendAuth.Req req = new SendAuth.Req();
		// Asks for user-info scope, tagged with a fixed state string.
		req.scope = "snsapi_userinfo";
		req.state = "wechat_login";
		api.sendReq(req);
	}
	
	@JavascriptInterface
	public void clearCache() {
		// bridge calls come on a background thread; the web view takes calls on the UI thread
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// true also removes cached disk files, not just memory.
				AgricultureApp.mWebkit.clearCache(true);
			}
		});
	}
	
	@JavascriptInterface
	public void toast(String msg) {
		Toast.makeText(this.mContext, msg, Toast.LENGTH_LONG).show();
	}
	
	@JavascriptInterface
	public void loadError() {
		// The asset's ${ERROR} placeholder is filled in, then the page is loaded with the asset
		// folder as base URL so its relative links resolve.
		String data = FileUtils.ReadFromfile("error.html",this.mContext);
		final String page = data.replace("${ERROR}", "BAD CONNECTION");
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AgricultureApp.mWebkit.loadDataWithBaseURL("file:///android_asset/", page, "text/html", "utf-8", null);
			}
		});
	}
	
	@JavascriptInterface
	public void scanQR() {
		Intent intent = new Intent(this.mContext,Scanner.class);
		// Needed because mContext may not be an Activity, and starting an activity from such a
		// context needs a new task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
	
	
	@JavascriptInterface
	public String  platform() {
		// A fixed value lets the page branch per platform.
		return "android";
	}
	
	
	@JavascriptInterface
	public void showSplash() {
		// Shows the landing view over a hidden web view while startApp runs, then swaps them back
		// after 1500 ms.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
        	@Override
        	public void run() {
        		AgricultureApp.mainApp.landingView.setVisibility(View.VISIBLE); //SHOW iT
				AgricultureApp.mainApp.myWebView.setVisibility(View.GONE);
				
				AgricultureApp.mainApp.startApp();
				
				// Created inside a main-thread runnable, so the delayed swap also runs on the main
				// thread.
				new Handler().postDelayed(new Runnable(){
				    public void run() {
				    	AgricultureApp.mainApp.myWebView.setVisibility(View.VISIBLE); //SHOW iT
				    	AgricultureApp.mainApp.landingView.setVisibility(View.GONE);
				    }
				}, 1500);   
				
				
        	}
        });
	}
	
	
	@JavascriptInterface
	public void hideSplash() {
		
	}
	

}
