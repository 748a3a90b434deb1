/*
 * Copies a login acknowledgement into the shared LoginInfo singleton and, after a successful
 * non-guest login, stores the account. setLoginInfo sets the connection's online flag from the ack
 * result, fills uid, cookie, ISP, media proxies and per-kind upload and download proxies, then for
 * non-guests picks a passport and hands any ticket to UAuth. saveAccountInfo deletes the old row
 * for the username and then saves a new one, chaining the save inside the delete callback and
 * blocking on a latch until the save reports done.
 */
package com.duowan.mobile.login;

import android.util.Log;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.accountdb.AccountDBHelper;
import com.duowan.mobile.model.accountdb.AccountManager;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.service.ConnectManager;
import com.duowan.mobile.uauth.UAuth;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.util.List;
import java.util.concurrent.CountDownLatch;

public class LoginInfoHelper {
    public static void setLoginInfo(ConnectManager conn, LoginProtoParser.LoginAck ack, LoginRequest lr) {
        boolean isGuest;
        // Guest status comes from the server's uid when present; only when the ack has no uid does
        // it fall back to the request's own type.
        if (ack.uid != null) {
            isGuest = ConnectManager.isGuestUid(ack.uid);
        } else {
            isGuest = lr.getLoginType() == AccountType.Guest;
        }
        // Online is set before LoginInfo is filled, and only LOGIN_SUCCESS counts as online.
        conn.setOnline(ack.result == LoginProtoParser.LoginAckResult.LOGIN_SUCCESS);
        String username = lr.getUsername();
        String password = lr.getPassword();
        YLog.info("login", "Login for %s, result = %s", username, ack.result);
        LoginInfo loginInfo = LoginInfo.getInstance();
        loginInfo.setLoginAsMobile(StringUtils.isNameMatchMobilePattern(ack.passport));
        loginInfo.setBasicInfo(username, password, lr.getLoginType());
        // Boxed ack fields may be absent; a missing uid or cookie key version is stored as 0.
        loginInfo.setUid(ack.uid != null ? ack.uid.intValue() : 0);
        loginInfo.setIspType(ack.client_isp);
        loginInfo.setCookie(ack.cookie);
        loginInfo.setMediaProxyServerList(FP.toList(ack.media_proxy_entry));
        loginInfo.setCookieVer(ack.cookie_keyver != null ? ack.cookie_keyver.intValue() : 0);

        loginInfo.setDownloadProxy(LoginInfo.ProxyType.Image, ack.image_download_url_list);
        loginInfo.setUploadProxy(LoginInfo.ProxyType.Image, ack.image_upload_url_list);
        loginInfo.setDownloadProxy(LoginInfo.ProxyType.Picture, ack.picture_download_url_list);
        loginInfo.setUploadProxy(LoginInfo.ProxyType.Picture, ack.picture_upload_url_list);
        loginInfo.setDownloadProxy(LoginInfo.ProxyType.Voice, ack.voice_download_url_list);
        loginInfo.setUploadProxy(LoginInfo.ProxyType.Voice, ack.voice_upload_url_list);

        if (!isGuest) {
            String passport;
            // Passport preference is the udb field, then the ack passport, then the request's
            // username; e.g. an ack with only passport set uses that value.
            if (ack.udb != null) {
                passport = ack.udb;
            } else if (ack.passport != null ){
                passport = ack.passport;
            } else {
                passport = username;
            }
            loginInfo.setPassport(passport);
            loginInfo.setLoginState(lr.getLoginState());
            loginInfo.setOpenId(lr.getOpenId());
            // The ticket is registered under the chosen passport together with the request's
            // password; without one only warnings are logged.
            if (ack.ticket != null) {
                Log.i("logintrace", "ticket in LoginAck for " + passport + ", length = " + ack.ticket.length);
                UAuth.setTicket(passport, password, ack.ticket);
            } else {
                Log.w("logintrace", "No ticket in LoginAck for " + username);
                YLog.warn("login", "there is no ticket in LoginAck");
            }
        }
        // Only the listed account-level failures mark the password invalid; any other result
        // leaves the flag as it was.
        switch (ack.result) {
        case LOGIN_SUCCESS:
            loginInfo.setPasswordValid(true);
            YLog.debug("login", "YYConnectImpl.setOnline, isGuest = %b, uid = %d, username = %s", isGuest, ack.uid, username);
            // Guest logins are never written to the account store.
            if (!isGuest) {
                saveAccountInfo(loginInfo);
            }
            break;
        case USER_KICK:
        case USER_FREEZE:
        case USER_NONEXIST:
        case USER_GLOBALBAN:
        case PASSWD_ERROR:
            loginInfo.setPasswordValid(false);
            break;
        default:
            break;
        }
    }

    /**
     * Does nothing unless the login config enables saving accounts.
     */
    private static void saveAccountInfo(LoginInfo login) {
        if (ServiceConfig.getInstance().getLoginConfig().isSaveAccountEnabled()) {
            final AccountDBHelper.AccountInfo account = new AccountDBHelper.AccountInfo();
            account.uid = login.getUid();
            account.username = login.getUsername();
            // The stored password goes through the same hash-if-plain-text helper the request
            // constructor uses.
            account.password = StringUtils.getHashIfPassIsPlainText(login.getPassword());
            account.passport = login.getPassport();
            // The mobile number is derived from the passport, not the username.
            account.mobile = StringUtils.getMobileFromName(account.passport);
            account.timeStamp = System.currentTimeMillis();
            account.setGender(UserProtoParser.Gender.UNKNOWN);

            // The delete must finish before the save starts, so the save is issued from the delete
            // callback; the latch holds the calling thread until the save's onDone runs, so
            // setLoginInfo returns only after that callback.
            final CountDownLatch latch = new CountDownLatch(1);
            AccountManager.getInstance().deleteAccount(account.username, new OnSqlOpListener() {
                @Override
                public void onDone(int error) {
                    printAccounts("AfterDelete");
                    AccountManager.getInstance().saveAccount(account, new OnSqlOpListener() {
                        @Override
                        public void onDone(int error) {
                            latch.countDown();
                            printAccounts("AfterSave");
                        }
                    });
                }
            });
            try {
                latch.await();
            } catch (InterruptedException ex) {
                YLog.error(LoginInfoHelper.class, "Exception when operate account DB : %s", ex);
            }
            YLog.debug("login", "YYConnectImpl.saveAccountInfo, username = %s, passport = %s", account.username, account.passport);
        }
    }

    /**
     * Debug-only dump of every stored account, tagged with the given prefix so the snapshots after
     * delete and after save can be told apart.
     */
    private static void printAccounts(String preFix) {
        if (ServiceConfig.getInstance().isDebuggable()) {
            List<AccountDBHelper.AccountInfo> accounts = AccountManager.getInstance().getAccounts();
            if (FP.empty(accounts)) {
                YLog.debug(LoginInfoHelper.class, "Empty accounts. %s", preFix);
            } else {
                for (AccountDBHelper.AccountInfo e : accounts) {
                    YLog.debug(LoginInfoHelper.class, "%s Account info %s", preFix, e);
                }
            }
        }
    }
}
