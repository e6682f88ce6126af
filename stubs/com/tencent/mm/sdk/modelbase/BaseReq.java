// Stand-in for the WeChat SDK's BaseReq: what IWXAPI.sendReq takes.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
}
