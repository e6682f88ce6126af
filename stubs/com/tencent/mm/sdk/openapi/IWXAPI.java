// Stand-in for the WeChat SDK's IWXAPI: the app registers with WeChat and sends it requests.
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);
}
