/*
 * Holds one login attempt's type, username and password, plus a result slot that can be set and
 * read from different threads. Passwords for every type except ThirdParty pass through a
 * hash-if-plain-text helper on construction, so the stored form is what equals, hashCode and clone
 * work with.
 */
package com.duowan.mobile.login;

import com.duowan.mobile.utils.StringUtils;

import java.util.concurrent.atomic.AtomicReference;

public class BaseLoginRequest implements Cloneable {
    /**
     * AtomicReference makes a result set on one thread visible to readers on another.
     */
    private AtomicReference<LoginResult> mResult = new AtomicReference<LoginResult>();
    private AccountType mLoginType;
    private final String mUser, mPass;

    public BaseLoginRequest(AccountType type, String user, String pass) {
        mLoginType = type;
        mUser = user == null ? null : new String(user);
        if (pass != null) {
            if (type == AccountType.ThirdParty) {
                mPass = pass;
            } else {
                mPass = new String(StringUtils.getHashIfPassIsPlainText(pass));
            }
        } else {
            mPass = null;
        }
    }

    public AccountType getLoginType() {
        return mLoginType;
    }

    public String getUsername() {
        return mUser;
    }

    public String getPassword() {
        return mPass;
    }

    public void setResult(LoginResult result) {
        mResult.set(result);
    }

    public LoginResult getResult() {
        return mResult.get();
    }

    @Override
    public BaseLoginRequest clone() {
        // The result slot is not copied, and the stored password goes through the constructor
        // again, so for non-ThirdParty types it is fed to the hashing helper a second time.
        BaseLoginRequest request = new BaseLoginRequest(mLoginType, mUser, mPass);
        return request;
    }

    @Override
    public boolean equals(Object obj) {
        boolean equal = false;
        if (obj != null && obj instanceof BaseLoginRequest) {
            BaseLoginRequest o = (BaseLoginRequest) obj;
            // When this request is Guest, equality only needs the other one to be Guest too; for
            // other types the login type is not compared, only username and password.
            if (mLoginType == AccountType.Guest) {
                equal = o.mLoginType == AccountType.Guest; 
            } else {
                equal = StringUtils.equal(mUser, o.mUser) && StringUtils.equal(mPass, o.mPass);
            }
        }
        return equal;
    }

    @Override
    public int hashCode() {
        // Matches equals: Guest requests share the enum's hash, others hash the joined strings,
        // e.g. user "a" and pass "b" hash as "ab".
        int hash = mLoginType == AccountType.Guest ? mLoginType.hashCode() : (mUser + mPass).hashCode();
        return hash;
    }
}
