/*
 * Sends profile queries for other users through mService.writeProto and handles the replies in
 * handlers that setProtoHandlers registers on a Dispatcher. Most handlers merge the reply into the
 * stored UserInfo, or a blank one, write it through IMUserManager and raise their event only in
 * the write's onDone, so a listener that re-reads the database sees the new data. VIP info is the
 * exception: it lives only in the mVipInfos map, is reported at once and is dropped by stop.
 * Replies are only handled once setProtoHandlers has run.
 */
package com.duowan.mobile.im.userinfo;

import android.util.Pair;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.duowan.mobile.db.OnSqlOpListener;
import com.duowan.mobile.im.UserInfoService;
import com.duowan.mobile.im.UserInfoService.CallbackMessage;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.im.utils.MessageUtils;
import com.duowan.mobile.im.utils.PortraitUtil;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.UserProtoNative;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.protocol.Dispatcher;
import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.protocol.IProtoHandler;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.ProtoDataConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Other users' profiles for the user-info service: sends the queries, stores what comes back through
 * IMUserManager and then reports it with the service as source.
 */
public class ImUserInfoService {
    private final UserInfoService mService;
    /**
     * A ConcurrentHashMap, so getUserVipInfo can read while BuddyVipAckHandler writes without a
     * lock.
     */
    private final Map<Integer, UserProtoParser.UserVipInfo> mVipInfos = new ConcurrentHashMap<Integer, UserProtoParser.UserVipInfo>();

    public ImUserInfoService(UserInfoService service) {
        mService = service;
    }

    /**
     * One handler instance per ack type; it has to run before requests are sent, or their replies
     * have no handler here.
     */
    public void setProtoHandlers(Dispatcher dispatcher) {
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_USER_INFO_ACK, new UserInfoAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_USER_DETAIL_ACK, new UserDetailAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_USER_STATUS_ACK, new UserStatusAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_BUDDY_REMARK_ACK, new BuddyRemarkAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_UPDATE_REMARK_ACK, new UpdateRemarkAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_USER_PORTRAIT1x1_ACK, new PortraitAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_LAST_LOGOUT_ACK, new LastLogoutAckHandler());
        dispatcher.addHandler(UserProtoParser.YYUserProto.Type.IM_BUDDY_VIP_ACK, new BuddyVipAckHandler());
    }

    /**
     * Nothing to prepare: the VIP cache fills only as BUDDY_VIP_ACK replies arrive.
     */
    public void start() {
    }

    /**
     * After this getUserVipInfo returns null for every uid until the next BUDDY_VIP_ACK.
     */
    public void stop() {
        mVipInfos.clear();
    }

    /** the answer comes as USER_INFO_ACK, whose users carry their imids */
    public void queryUserImid(List<Integer> uids) {
        queryUserByUid(uids, true);
    }

    /**
     * The local row is deleted at once, without waiting for a server reply, and REMOVE_MY_PIC_ACK
     * fires when that delete finishes, whatever the server answers.
     */
    public void removeMyPicture(final int pictureId) {
        mService.writeProto(UserProtoNative.toImRemoveMyPictureReq(pictureId));
        IMUserManager.getInstance().deletePictureInfo(LoginInfo.getInstance().getMyUid(), pictureId,
                new OnSqlOpListener() {
                    @Override
                    public void onDone(int opId) {
                        mService.notifyEvent(CallbackMessage.REMOVE_MY_PIC_ACK, pictureId);
                    }
                });
    }

    public void getBuddyVip(List<Integer> uids) {
        // An empty list sends nothing and raises no event; the query methods below that take lists
        // follow the same rule.
        if (!FP.empty(uids)) {
            mService.writeProto(UserProtoNative.toImBuddyVipReq(FP.toArray(uids)));
        }
    }

    public void queryLastLogout(List<Integer> uids) {
        if (!FP.empty(uids)) {
            mService.writeProto(UserProtoNative.toImLastLogoutReq(FP.toArray(uids)));
        }
    }

    public UserProtoParser.UserVipInfo getUserVipInfo(int uid) {
        // Null for a uid that no BUDDY_VIP_ACK has reported since the last stop.
        return mVipInfos.get(uid);
    }

    public UserInfo.UserChannelInfo getUserChannelInfo(int uid) {
        // Reads only the stored row; null when the user has never been stored, and no query is
        // sent.
        UserInfo user = IMUserManager.getInstance().getUserByUid(uid);
        return user != null ? user.channelInfo : null;
    }

    public void queryUserByImid(int imid) {
        // The reply comes as USER_INFO_ACK with imid set, which UserInfoAckHandler reports as
        // USER_INFO_FROM_IMID.
        mService.writeProto(UserProtoNative.toImUserInfoByImidReq(imid));
    }

    public void queryUserStatus(List<Integer> uids) {
        if (!FP.empty(uids)) {
            mService.writeProto(UserProtoNative.toImUserStatusReq(FP.toArray(uids)));
        }
    }

    public void queryUserPictures(List<Integer> uids) {
        if (!FP.empty(uids)) {
            mService.writeProto(UserProtoNative.toImUserPicturesReq(FP.toArray(uids)));
        }
    }

    public void queryUserChannelInfo(List<Integer> uids) {
        if (!FP.empty(uids)) {
            mService.writeProto(UserProtoNative.toImUserChannelReq(FP.toArray(uids)));
        }
    }

    public boolean queryUserByUid(List<Integer> uids) {
        return queryUserByUid(uids, false);
    }

    /** the logged-in user is left out unless withSelf; false when nothing was sent */
    public boolean queryUserByUid(List<Integer> uids, boolean withSelf) {
        // Copies the list so the caller's list is not changed; a null list throws here.
        // Integer.valueOf makes remove take an object, not an index: with uids [5, 7] and
        // logged-in uid 7 the query becomes [5], and only the first 7 would go.
        List<Integer> query = new ArrayList<Integer>(uids);
        if (!withSelf) {
            query.remove(Integer.valueOf(LoginInfo.getInstance().getMyUid()));
        }
        // An empty query returns false without writing; otherwise the result of writeProto is
        // returned.
        return !query.isEmpty() && mService.writeProto(UserProtoNative.toImUserInfoReq(FP.toArray(query)));
    }

    public void queryUserDetailByUid(int uid) {
        mService.writeProto(UserProtoNative.toImUserDetailReq(uid));
    }

    public void updateRemark(int uid, String remark) {
        mService.writeProto(UserProtoNative.toImUpdateRemarkReq(uid, remark));
    }

    /**
     * Reusing the stored row lets each handler merge a reply into what is already known.
     */
    private static UserInfo storedOrNew(int uid) {
        UserInfo user = IMUserManager.getInstance().getUserByUid(uid);
        return user != null ? user : new UserInfo();
    }

    private class UserInfoAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            final UserProtoParser.ImUserInfoAck ack = (UserProtoParser.ImUserInfoAck) proto;
            final List<UserInfo> users = new ArrayList<UserInfo>();
            // A null user list still leads to a save of an empty list and an event with no users.
            if (ack.user_list != null) {
                for (UserProtoParser.ImUserInfo info : ack.user_list) {
                    UserInfo user = storedOrNew(ProtoDataConverter.convert(info.user_info != null ? info.user_info.uid : null));
                    user.mergeImUserInfo(info);
                    users.add(user);
                }
            }
            IMUserManager.getInstance().saveUserList(users, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    // An imid in the ack marks a reply to queryUserByImid: the first user is
                    // reported, or null when the list is empty.
                    if (ack.imid != null) {
                        mService.notifyEvent(CallbackMessage.USER_INFO_FROM_IMID, ack.imid, users.isEmpty() ? null : users.get(0));
                    } else {
                        mService.notifyEvent(CallbackMessage.USER_INFO_ACK, users);
                    }
                }
            });
        }
    }

    private class UserDetailAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            UserProtoParser.ImUserDetailAck ack = (UserProtoParser.ImUserDetailAck) proto;
            // A reply without the nested user info is dropped: nothing is saved and no event is
            // raised.
            if (ack.detail == null || ack.detail.im_user_info == null || ack.detail.im_user_info.user_info == null) {
                return;
            }
            final UserInfo user = storedOrNew(ProtoDataConverter.convert(ack.detail.im_user_info.user_info.uid));
            user.mergeImUserDetail(ack.detail);
            // An absent portrait url keeps the stored one rather than clearing it.
            if (ack.portrait_url != null) {
                user.portraitUrl = ack.portrait_url;
            }
            IMUserManager.getInstance().saveUser(user, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    mService.notifyEvent(CallbackMessage.USER_DETAIL_ACK, user);
                }
            });
        }
    }

    private class UserStatusAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            final UserProtoParser.ImUserStatusAck ack = (UserProtoParser.ImUserStatusAck) proto;
            // An empty status list causes no write and no event.
            if (FP.empty(ack.status_list)) {
                return;
            }
            IMUserManager.getInstance().updateUserNetworkAndStatus(ack.status_list, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    mService.notifyEvent(CallbackMessage.USER_STATUS_ACK, ack.status_list);
                }
            });
        }
    }

    /**
     * Pairs the two lists by index, e.g. uids [3, 9] and remarks ["a", "b"] give {3: "a", 9: "b"};
     * a null uid list gives an empty map, and a uid listed twice keeps its last remark. The
     * remarks list has to be at least as long as the uid list.
     */
    private SparseArray<String> remarks(List<Integer> uids, List<String> remarks) {
        SparseArray<String> map = new SparseArray<String>();
        for (int i = 0; uids != null && i < uids.size(); i++) {
            map.put(uids.get(i), remarks.get(i));
        }
        return map;
    }

    private class BuddyRemarkAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            UserProtoParser.ImBuddyRemarkAck ack = (UserProtoParser.ImBuddyRemarkAck) proto;
            final SparseArray<String> map = remarks(ack.uid_list, ack.remark_list);
            IMUserManager.getInstance().updateUserRemark(map, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    mService.notifyEvent(CallbackMessage.USER_REMARK_ACK, map);
                }
            });
        }
    }

    private class UpdateRemarkAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            final UserProtoParser.ImUpdateRemarkAck ack = (UserProtoParser.ImUpdateRemarkAck) proto;
            // A failed update, or one without a uid, is reported as false at once and nothing is
            // stored; success is reported as true only after the new remark is written.
            if (ack.result != UserProtoParser.Result.SUCCESS || ack.uid == null) {
                mService.notifyEvent(CallbackMessage.UPDATE_REMARK, ack.uid, false);
                return;
            }
            SparseArray<String> map = new SparseArray<String>();
            map.put(ack.uid, ack.remark);
            IMUserManager.getInstance().updateUserRemark(map, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    mService.notifyEvent(CallbackMessage.UPDATE_REMARK, ack.uid, true);
                }
            });
        }
    }

    private class PortraitAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            final UserProtoParser.ImUserPortrait1x1Ack ack = (UserProtoParser.ImUserPortrait1x1Ack) proto;
            if (FP.empty(ack.uid_list)) {
                return;
            }
            // uid_list and url_list are paired by index. Type 0 replaces the main portrait: the
            // url and a local path derived from it are stored. Any other type keeps the user's
            // current url and file and stores what PortraitUtil.save returns for that type in
            // extra.
            int type = ProtoDataConverter.convert(ack.type);
            SparseArray<Pair<String, String>> portraits = new SparseArray<Pair<String, String>>();
            SparseArray<String> extra = new SparseArray<String>();
            for (int i = 0; i < ack.uid_list.size(); i++) {
                int uid = ack.uid_list.get(i);
                String url = ack.url_list.get(i);
                UserInfo user = storedOrNew(uid);
                if (type == 0) {
                    portraits.put(uid, Pair.create(url, MessageUtils.getPortraitPathFromUrl(url)));
                } else {
                    portraits.put(uid, Pair.create(user.portraitUrl, user.portraitFile));
                    extra.put(uid, new PortraitUtil(user).save(type, url));
                }
            }
            // One time, taken once, is written for every user of this reply.
            IMUserManager.getInstance().updateUserPortraitUrl(portraits, extra, System.currentTimeMillis(),
                    new OnSqlOpListener() {
                        @Override
                        public void onDone(int opId) {
                            // The event carries only the uids, so listeners read the new urls from
                            // the database.
                            mService.notifyEvent(CallbackMessage.USER_PORTRAIT_ACK, ack.uid_list);
                        }
                    });
        }
    }

    private class LastLogoutAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            final UserProtoParser.ImLastLogoutAck ack = (UserProtoParser.ImLastLogoutAck) proto;
            SparseIntArray times = new SparseIntArray();
            // Times are paired with uids by index; a null uid list still issues an empty update
            // and then reports null.
            for (int i = 0; ack.uid_list != null && i < ack.uid_list.size(); i++) {
                times.put(ack.uid_list.get(i), ack.time_list.get(i));
            }
            IMUserManager.getInstance().updateLastLogoutTime(times, new OnSqlOpListener() {
                @Override
                public void onDone(int opId) {
                    mService.notifyEvent(CallbackMessage.LAST_LOGOUT_QUERY_ACK, ack.uid_list);
                }
            });
        }
    }

    private class BuddyVipAckHandler implements IProtoHandler {
        @Override
        public void onProto(IProto proto) {
            UserProtoParser.ImBuddyVipAck ack = (UserProtoParser.ImBuddyVipAck) proto;
            List<Integer> uids = new ArrayList<Integer>();
            // A later entry for the same uid replaces the earlier one.
            for (int i = 0; ack.vip_list != null && i < ack.vip_list.size(); i++) {
                UserProtoParser.UserVipInfo vip = ack.vip_list.get(i);
                mVipInfos.put(vip.uid, vip);
                uids.add(vip.uid);
            }
            // Nothing is written to the database, so the event fires at once, even with an empty
            // uid list when the reply held no entries.
            mService.notifyEvent(CallbackMessage.USER_VIP_UPDATE, uids);
        }
    }
}
