// Stand-in for Crosswalk's XWalkResourceClient: the engine calls these on load events; they do nothing here.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;

public class XWalkResourceClient {

    public XWalkResourceClient(XWalkView view) {
    }

    public void onLoadFinished(XWalkView view, String url) {
    }

    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
    }

    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
    }
}
