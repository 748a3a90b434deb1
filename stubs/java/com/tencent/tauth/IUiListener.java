/* Stand-in for the QQ open SDK's IUiListener (the SDK is not served by any registry). */
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {

    void onComplete(JSONObject response);

    void onError(UiError error);

    void onCancel();
}
