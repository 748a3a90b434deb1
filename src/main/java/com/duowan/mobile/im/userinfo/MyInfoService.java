/*
 * Keeps the logged-in user's own profile and sends the account requests of the user-info service.
 * start asks for the profile, and MyInfoAckHandler merges the reply into the stored own row, saves
 * it and raises MY_INFO_ACK. Profile updates are matched to their replies by order: the oldest
 * unanswered update sits in mPendingUpdate, later ones wait in mQueuedUpdates, and each
 * UPDATE_MY_INFO_ACK takes the pending one and moves the next up. stop drops every unanswered
 * update; the password, binding and registration requests keep no state here.
 */
package com.duowan.mobile.im.userinfo;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.UserInfoService.CallbackMessage;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoNative;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.utils.StringUtils;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The logged-in user's own profile and account for the user-info service: fetched at login, stored
 * through IMUserManager, updated on request; events have the service as source.
 */
public class MyInfoService {
    private final UserInfoService mService;
    /**
     * The update the next UPDATE_MY_INFO_ACK answers; null when none is outstanding.
     */
    private final AtomicReference<UserInfo> mPendingUpdate = new AtomicReference<UserInfo>();
    /**
     * A LinkedList is not thread-safe, so every use is inside synchronized (mQueuedUpdates), which
     * also keeps the pending slot and the queue changing together.
     */
    private final Queue<UserInfo> mQueuedUpdates = new LinkedList<UserInfo>();

    public MyInfoService(UserInfoService service) {
        mService = service;
    }

    public void setProtoHandlers(Dispatcher dispatcher) {
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_MY_INFO_ACK, new MyInfoAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_UPDATE_MY_INFO_ACK, new UpdateMyInfoAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.QUERY_USER_PASS_ACK, new QueryUserPassAckHandler());
    }

    /** asks for the logged-in user's profile */
    public void start() {
        mService.writeProto(UserProtoNative.toImMyInfoReq());
    }

    public void stop() {
        // A reply arriving after this finds no pending update and is reported as a failure.
        synchronized (mQueuedUpdates) {
            mPendingUpdate.set(null);
            mQueuedUpdates.clear();
        }
    }

    public void updateMyInfoReq(UserInfo ui) {
        synchronized (mQueuedUpdates) {
            // Example: updates A and B sent before any reply leave A pending and B queued; the
            // first reply saves A and makes B pending, the second saves B.
            if (!mPendingUpdate.compareAndSet(null, ui)) {
                mQueuedUpdates.add(ui);
            }
            // Written inside the lock, so requests leave in the same order as they are queued,
            // which the order-based matching of replies needs.
            mService.writeProto(UserProtoNative.toImUpdateMyInfoReq(ui.getNickname(), ui.gender, ui.getSignature(),
                    ui.getBirthday(), ui.area, ui.province, ui.city, ui.getIntro()));
        }
    }

    public void changePassword(String newPass, String mobileNo, String code) {
        // The new password goes through getHashIfPassIsPlainText before it is sent; registerReq
        // does the same.
        mService.writeProto(UserProtoNative.toChangePasswordReq(StringUtils.getHashIfPassIsPlainText(newPass),
                mobileNo, code));
    }

    public void getBindMobile() {
        mService.writeProto(UserProtoNative.toGetBindMobileReq());
    }

    public void registerReq(String mobileNo, String code, String password, UserProtoParser.Operate op) {
        // The operation is sent as its ordinal, so reordering the Operate constants changes what
        // is sent.
        mService.writeProto(UserProtoNative.toRegisterReq(mobileNo, code,
                StringUtils.getHashIfPassIsPlainText(password), op.ordinal()));
    }

    public void queryLoginUserPass(String spNumber, String timeStamp) {
        mService.writeProto(UserProtoNative.toQueryLoginUserPassReq(spNumber, timeStamp));
    }

    private class MyInfoAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            UserProtoParser.ImMyInfoAck ack = (UserProtoParser.ImMyInfoAck) proto;
            UserInfo stored = IMUserManager.getInstance().getMyInfo();
            // Starts from the stored own row when there is one, else a blank UserInfo.
            final UserInfo me = stored != null ? stored : new UserInfo();
            // Set before merging so the row is stored under the logged-in account.
            me.uid = LoginInfo.getInstance().getMyUid();
            me.mergeImUserDetail(ack.detail);
            IMUserManager.getInstance().saveUser(me, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    mService.notifyEvent(CallbackMessage.MY_INFO_ACK, me);
                }
            });
        }
    }

    private class UpdateMyInfoAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            UserProtoParser.ImUpdateMyInfoAck ack = (UserProtoParser.ImUpdateMyInfoAck) proto;
            UserInfo updated;
            synchronized (mQueuedUpdates) {
                // Taken even when the reply reports failure, so one failed update does not hold up
                // the queued ones.
                updated = mPendingUpdate.getAndSet(mQueuedUpdates.poll());
            }
            // A null update means a reply with nothing outstanding, for example after stop.
            if (ack.result != UserProtoParser.Result.SUCCESS || updated == null) {
                mService.notifyEvent(CallbackMessage.UPDATE_MY_INFO_ACK, false);
                return;
            }
            // The caller's own object is changed here and saved, with the values it was sent with.
            updated.uid = LoginInfo.getInstance().getMyUid();
            IMUserManager.getInstance().saveUser(updated, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    mService.notifyEvent(CallbackMessage.UPDATE_MY_INFO_ACK, true);
                }
            });
        }
    }

    private class QueryUserPassAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            UserProtoParser.QueryUserPassAck ack = (UserProtoParser.QueryUserPassAck) proto;
            // Nothing is stored: the result, user and pass are passed straight to listeners.
            mService.notifyEvent(CallbackMessage.QUERY_USER_PASS_ACK, ack.result == UserProtoParser.Result.SUCCESS,
                    ack.user, ack.pass);
        }
    }
}
