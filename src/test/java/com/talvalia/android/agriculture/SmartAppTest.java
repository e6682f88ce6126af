/*
 * Calls the WebAppInterface bridge as the page does, with Main running. The test then checks the
 * javascript Main loads, the stored preferences, and the requests recorded by the WeChat, QQ and
 * Alipay libraries. Replies that arrive later are written into page fields such as #asyncId and
 * #alipayid as 'value|' followed by a timestamp. The tests therefore idle or await before reading
 * lastLoad.
 */
package com.talvalia.android.agriculture;

import static org.junit.Assert.*;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.talvalia.android.agriculture.utils.SpUtils;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The page's SmartApp bridge, called as the page calls it, with Main running. */
public class SmartAppTest extends AppTest {

    /**
     * The most recent request sent to WeChat; this throws if none has been sent.
     */
    private static BaseReq lastSent() {
        List<BaseReq> sent = WXAPIFactory.sentRequests();
        return sent.get(sent.size() - 1);
    }

    @Test
    public void loginReplacesTheUserThatGetUserWritesUntilLogout() throws Exception {
        start();
        WebAppInterface app = smartApp();
        // The password holds a single quote to check escaping when getUser writes the user into
        // the page.
        app.login("{\"mobile\":\"138\",\"password\":\"p'w\"}");
        app.getUser();
        idle();
        assertTrue(lastLoad().startsWith("javascript:document.querySelector('#asyncId').value='{"));
        // The quote in p'w must reach the javascript as p\'w, or it would end the string literal.
        assertTrue(lastLoad().contains("\"mobile\":\"138\"") && lastLoad().contains("\"password\":\"p\\'w\""));

        app.login("{\"mobile\":\"139\",\"openid\":\"o1\"}");
        app.getUser();
        idle();
        // A second login replaces the stored user rather than merging with it, so no trace of 138
        // remains.
        assertTrue(lastLoad().contains("\"openid\":\"o1\"") && !lastLoad().contains("138"));

        app.logout();
        app.getUser();
        idle();
        // After logout, getUser writes an empty JSON object.
        assertTrue(lastLoad().contains("value='{}|'"));
    }

    @Test
    public void languageBackActionAndClientId() {
        start();
        WebAppInterface app = smartApp();
        app.preferLanguage("en");
        assertEquals("en", SpUtils.getString(main, "language"));

        app.registerBackButtonAction("javascript:goBack()");
        // With a back action registered, the back key loads that javascript instead of finishing
        // Main.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:goBack()", lastLoad());
        assertFalse(main.isFinishing());

        // clientId reports whatever is stored under OPENID.
        SpUtils.putString(main, "OPENID", "client-7");
        app.clientId();
        idle();
        assertTrue(lastLoad().contains("#asyncId').value='client-7|'"));
    }

    @Test
    public void wechatPaySignsTheRequestAndAlipayReportsItsResult() throws Exception {
        start();
        WebAppInterface app = smartApp();
        app.wechatPayNow("partner", "prepay", "secret");
        PayReq req = (PayReq) lastSent();
        // The signed text lists appid, noncestr, package, partnerid, prepayid and timestamp in
        // alphabetical key order, then appends &key= and the secret.
        String source = "appid=" + AgricultureApp.wechatAppId + "&noncestr=" + req.nonceStr + "&package=Sign=WXPay"
                + "&partnerid=partner&prepayid=prepay&timestamp=" + req.timeStamp + "&key=secret";
        byte[] digest = MessageDigest.getInstance("MD5").digest(source.getBytes("UTF-8"));
        // The sign must be MD5 as 32 uppercase hex digits; %032X keeps any leading zeros.
        assertEquals(String.format("%032X", new BigInteger(1, digest)), req.sign);

        app.alipayNow("order");
        // With status 6001 the payment counts as failed, so #alipayid gets false.
        await(() -> lastLoad().contains("#alipayid').value='false|'"));
        PayTask.setResultStatus("9000");
        try {
            app.alipayNow("order");
            await(() -> lastLoad().contains("#alipayid').value='true|'"));
        } finally {
            // Restores 6001 even when the await fails, so later tests see the default status.
            PayTask.setResultStatus("6001");
        }
    }

    @Test
    public void sharesToWechatAndQqAndLogsInWithWechat() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        // A 300x200 PNG served as the share image.
        responses.put("/share.png", new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        start();
        WebAppInterface app = smartApp();
        String json = "{\"url\":\"http://farm/a\",\"title\":\"T\",\"desc\":\"D\",\"image\":\"" + server.url("/share.png") + "\"}";
        // Type 1 shares to a chat session and type 2 shares to the timeline.
        for (int type = 1; type <= 2; type++) {
            int before = WXAPIFactory.sentRequests().size();
            app.wechatShare(type, json);
            // The share first downloads the image, so the test waits until the request count
            // grows.
            await(() -> WXAPIFactory.sentRequests().size() > before);
            SendMessageToWX.Req req = (SendMessageToWX.Req) lastSent();
            assertEquals(type == 1 ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals("http://farm/a", req.message.mediaObject.webpageUrl);
            assertEquals("T", req.message.title);
            // The 300-pixel-wide image comes back as a 100-pixel-wide thumbnail.
            assertEquals(100, BitmapFactory.decodeByteArray(req.message.thumbData, 0, req.message.thumbData.length).getWidth());
        }

        // an error page is no image: the page goes without a thumbnail
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        int sent = WXAPIFactory.sentRequests().size();
        app.wechatShare(1, json.replace("/share.png", "/missing.png"));
        await(() -> WXAPIFactory.sentRequests().size() > sent);
        // After a failed image decode the share still goes out, with thumbData null.
        assertNull(((SendMessageToWX.Req) lastSent()).message.thumbData);

        // Maps url to targetUrl, image to imageUrl and desc to summary.
        app.qq(json);
        Bundle shared = Tencent.getLastShare();
        assertEquals("http://farm/a", shared.getString("targetUrl"));
        assertEquals(server.url("/share.png").toString(), shared.getString("imageUrl"));
        assertEquals("D", shared.getString("summary"));
        assertTrue(shared.getString("appName").startsWith(main.getString(R.string.app_name)));

        app.weichatLogin();
        // WeChat login asks for the snsapi_userinfo scope.
        assertEquals("snsapi_userinfo", ((SendAuth.Req) lastSent()).scope);
    }

    @Test
    public void cacheToastErrorPlatformAndSplash() throws Exception {
        start();
        WebAppInterface app = smartApp();
        // the page's calls come on the bridge's own thread
        Thread bridge = new Thread(() -> {
            app.clearCache();
            app.loadError();
        });
        bridge.start();
        bridge.join();
        idle();
        // Calls made off the main thread show their effects only after idle, so they were posted
        // to the main thread.
        assertTrue(main.myWebView.isCacheCleared());
        assertTrue(lastLoad().contains("BAD CONNECTION"));
        app.toast("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        assertEquals("android", app.platform());

        // Counts earlier loads, so that only loads made after showSplash pass the check below.
        int before = main.myWebView.getLoads().size();
        app.showSplash();
        idle();
        assertEquals(View.VISIBLE, main.landingView.getVisibility());
        assertEquals(View.GONE, main.myWebView.getVisibility());
        assertTrue(main.myWebView.getLoads().lastIndexOf(Main.SITE) >= before);
        // Within 1.5 seconds the splash gives way to the web view again.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, main.myWebView.getVisibility());
        assertEquals(View.GONE, main.landingView.getVisibility());
    }
}
