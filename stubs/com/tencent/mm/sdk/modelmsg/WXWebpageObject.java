// Stand-in for the WeChat SDK's WXWebpageObject: the page a message links to.
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
