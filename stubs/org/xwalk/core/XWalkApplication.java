// Stand-in for Crosswalk's XWalkApplication (the web engine is not served): a plain Application.
package org.xwalk.core;

import android.app.Application;

public class XWalkApplication extends Application {
}
