/*
 * Bound service with no work of its own. Each bind returns a new LocalBinder, and an in-process
 * client can get this service instance from it. Binding and destruction are only logged.
 */
package com.talvalia.android.agriculture.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class AssistService extends Service {

    private static final String TAG = "AssistService";

    @Override
    public IBinder onBind(Intent intent) {
        Log.e(TAG, TAG + ": onBind()");
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {

        public AssistService getService() {
            return AssistService.this;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e(TAG, TAG + ": onDestroy()");
    }
}
