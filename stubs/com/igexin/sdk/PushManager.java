// Stand-in for the Getui push service's PushManager (not served): remembers the context it was initialised with.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

    private static final PushManager INSTANCE = new PushManager();
    private Context context;

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
