// Stand-in for Crosswalk's XWalkUIClient: the engine calls these on page events; they do nothing here.
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {

    public enum LoadStatus { FINISHED, FAILED, CANCELLED }

    public XWalkUIClient(XWalkView view) {
    }

    public void onPageLoadStarted(XWalkView view, String url) {
    }

    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
    }
}
