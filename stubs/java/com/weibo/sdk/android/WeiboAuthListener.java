/* Stand-in for the Weibo SDK 2.x WeiboAuthListener. */
package com.weibo.sdk.android;

import android.os.Bundle;

public interface WeiboAuthListener {

    /** values: access_token, expires_in (seconds) and uid. */
    void onComplete(Bundle values);

    void onError(WeiboDialogError e);

    void onCancel();

    void onWeiboException(WeiboException e);
}
