// Stand-in for the QQ SDK's Tencent (QQ is not on this host): keeps what it was last asked to share.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {

    private static Bundle lastShare;

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastShare = params;
    }

    public static Bundle getLastShare() {
        return lastShare;
    }
}
