// Stand-in for the WeChat SDK's SendAuth: a login request.
package com.tencent.mm.sdk.modelmsg;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;
    }
}
