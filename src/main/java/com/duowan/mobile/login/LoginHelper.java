package com.duowan.mobile.login;

import com.duowan.mobile.login.policy.ILoginPolicy;

public interface LoginHelper {
    /** the policy that runs this request, or null to ignore it */
    ILoginPolicy getPolicyByRequest(BaseLoginRequest lr);
}
