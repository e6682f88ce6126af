// Stand-in for the WeChat SDK's WXMediaMessage: a shared message around a web page.
package com.tencent.mm.sdk.modelmsg;

public class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public WXWebpageObject mediaObject;

    public WXMediaMessage(WXWebpageObject object) {
        mediaObject = object;
    }
}
