// Stand-in for Crosswalk's XWalkView (the web engine is not served here): a FrameLayout that renders nothing.
// It keeps what it was asked to load, its clients and its JavaScript interfaces, so that a run can read
// them and call them as the engine would. Like the engine, it takes loads and cache calls on the UI thread only.
package org.xwalk.core;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XWalkView extends FrameLayout {

    private final XWalkSettings settings = new XWalkSettings();
    private final List<String> loads = new ArrayList<String>();
    private final Map<String, Object> interfaces = new HashMap<String, Object>();
    private XWalkUIClient uiClient;
    private XWalkResourceClient resourceClient;
    private boolean cacheCleared;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    private static void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("XWalkView called off the UI thread");
        }
    }

    public void loadUrl(String url) {
        checkThread();
        loads.add(url);
    }

    /** Kept as two loads: the base URL, then the data. */
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        checkThread();
        loads.add(baseUrl);
        loads.add(data);
    }

    /** What the view was asked to load, oldest first. */
    public List<String> getLoads() {
        return loads;
    }

    public void clearCache(boolean includeDiskFiles) {
        checkThread();
        cacheCleared = true;
    }

    public boolean isCacheCleared() {
        return cacheCleared;
    }

    public void addJavascriptInterface(Object object, String name) {
        interfaces.put(name, object);
    }

    public Object getJavascriptInterface(String name) {
        return interfaces.get(name);
    }

    public void setUserAgentString(String userAgent) {
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public XWalkUIClient getUIClient() {
        return uiClient;
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public XWalkResourceClient getResourceClient() {
        return resourceClient;
    }
}
