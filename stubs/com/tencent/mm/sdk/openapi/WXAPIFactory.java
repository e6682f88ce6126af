// Stand-in for the WeChat SDK's WXAPIFactory (WeChat is not on this host): the IWXAPI it makes
// keeps every request it was sent, so that a run can read them.
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class WXAPIFactory {

    private static final List<BaseReq> SENT = Collections.synchronizedList(new ArrayList<BaseReq>());

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return SENT.add(req);
            }
        };
    }

    /** The requests sent through any IWXAPI, oldest first. */
    public static List<BaseReq> sentRequests() {
        return SENT;
    }
}
