/*
 * Stand-in for the app's photo server (tests and the start only), which can't be had: it answers the app's
 * XmanProto messages that the connection server stand-in hands on from each signed-in link, keeping
 * everything in memory. The user is the link's uid; each answer repeats its request's msg_seqno and carries
 * the matching *_ACK type. Messages it doesn't know get no answer, so the app times them out.
 */
package net.zendalia.yuntu.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import net.zendalia.yuntu.protocol.XmanCs.LogoutAck;
import net.zendalia.yuntu.protocol.XmanCs.MyInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.MyInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.NameSettingAck;
import net.zendalia.yuntu.protocol.XmanCs.Notification;
import net.zendalia.yuntu.protocol.XmanCs.ReportDeviceInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.Result;
import net.zendalia.yuntu.protocol.XmanCs.SessionAck;
import net.zendalia.yuntu.protocol.XmanCs.SetUserExtraInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.UserExtraInfo;
import net.zendalia.yuntu.protocol.XmanCs.XmanProto;
import net.zendalia.yuntu.protocol.XmanResultNo.ResultNo;

public class PhotoServer implements TransmitHandler {

    /** What the server keeps of one user: the profile and settings MY_INFO_ACK gives. */
    public static class User {
        public final long uid;
        public String name = "";
        public String avatarId = "";
        public String settleCity = "";
        public int allow3g, allowWifi, allowBabyAlbum, allowTravelAlbum, allowCloudAlbum;
        /** The user type, third-party open id and token of the last MY_INFO_REQ. */
        public MyInfoReq account;
        public ReportDeviceInfoReq device;
        /** Notifications not yet reported delivered by a NOTIFY_REPORT. */
        public final List<Notification> pending = new ArrayList<Notification>();

        User(long uid) {
            this.uid = uid;
        }
    }

    private static PhotoServer sInstance;

    private final Map<Long, User> mUsers = new HashMap<Long, User>();
    /** The session of each signed-in link, and the uid of each session. */
    private final Map<Link, String> mLinks = new HashMap<Link, String>();
    private final Map<String, Long> mSessions = new HashMap<String, Long>();

    public static synchronized PhotoServer instance() {
        if (sInstance == null) {
            sInstance = new PhotoServer();
        }
        return sInstance;
    }

    public synchronized User user(long uid) {
        User user = mUsers.get(uid);
        if (user == null) {
            user = new User(uid);
            mUsers.put(uid, user);
        }
        return user;
    }

    /** The uid whose session the token is (the HTTP calls' token), or -1 for none. */
    public synchronized long uidOfSession(String token) {
        Long uid = token == null ? null : mSessions.get(token);
        return uid == null ? -1 : uid;
    }

    /**
     * Whether the token of a photo request is that of one of the user's sessions: the lower-case hex MD5 of
     * the session, the uid in decimal and the photo's MD5 joined.
     */
    public synchronized boolean tokenFits(long uid, String photoMd5, String token) {
        for (Map.Entry<String, Long> session : mSessions.entrySet()) {
            if (session.getValue() == uid && BackupStore.md5(
                    (session.getKey() + uid + photoMd5).getBytes(java.nio.charset.StandardCharsets.UTF_8)).equals(token)) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasSession(long uid) {
        return mSessions.containsValue(uid);
    }

    /** Keeps a notification for the user until it is reported delivered, and pushes it to each link of that user. */
    public synchronized void notify(long uid, Notification notification) {
        user(uid).pending.add(notification);
        for (Link link : mLinks.keySet()) {
            if (link.uid() == uid) {
                push(link, notification);
            }
        }
    }

    @Override
    public synchronized void onTransmit(Link link, byte[] data) {
        XmanProto request;
        try {
            request = XmanProto.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            return;
        }
        User user = user(link.uid());
        XmanProto.Builder ack = XmanProto.newBuilder().setMsgSeqno(request.getMsgSeqno());
        switch (request.getUri()) {
        case SESSION_REQ: {
            String session = UUID.randomUUID().toString().replace("-", "");
            mSessions.remove(mLinks.put(link, session));
            mSessions.put(session, user.uid);
            ack.setUri(XmanProto.Type.SESSION_ACK).setSessionAck(
                    SessionAck.newBuilder().setResult(ok()).setSession(ByteString.copyFromUtf8(session)));
            break;
        }
        case MY_INFO_REQ:
            user.account = request.getMyInfoReq();
            ack.setUri(XmanProto.Type.MY_INFO_ACK).setMyInfoAck(MyInfoAck.newBuilder().setResult(ok())
                    .setName(user.name).setAvatarId(user.avatarId).setSettleCity(user.settleCity)
                    .setAllow3G(user.allow3g).setAllowWifi(user.allowWifi)
                    .setAllowBabyAlbum(user.allowBabyAlbum).setAllowTravelAlbum(user.allowTravelAlbum)
                    .setAllowCloudAlbum(user.allowCloudAlbum));
            break;
        case NAME_SETTING_REQ:
            user.name = request.getNameSettingReq().getName();
            ack.setUri(XmanProto.Type.NAME_SETTING_ACK).setNameSettingAck(NameSettingAck.newBuilder().setResult(ok()));
            break;
        case SET_USER_EXTRA_INFO_REQ: {
            UserExtraInfo info = request.getSetUserExtraReq().getUexinfo();
            if (info.hasSettleCity()) {
                user.settleCity = info.getSettleCity();
            }
            if (info.hasAllowCloudAlbum()) {
                user.allowCloudAlbum = info.getAllowCloudAlbum();
            }
            if (info.hasAllowTravelAlbum()) {
                user.allowTravelAlbum = info.getAllowTravelAlbum();
            }
            if (info.hasAllowBabyAlbum()) {
                user.allowBabyAlbum = info.getAllowBabyAlbum();
            }
            if (info.hasAllowWifi()) {
                user.allowWifi = info.getAllowWifi();
            }
            if (info.hasAllow3G()) {
                user.allow3g = info.getAllow3G();
            }
            ack.setUri(XmanProto.Type.SET_USER_EXTRA_INFO_ACK)
                    .setSetUserExtraAck(SetUserExtraInfoAck.newBuilder().setResult(ok()));
            break;
        }
        case LOGOUT_REQ:
            mSessions.remove(mLinks.remove(link));
            ack.setUri(XmanProto.Type.LOGOUT_ACK).setLogoutAck(LogoutAck.newBuilder().setResult(ok()));
            break;
        case REPORT_DEVICE_INFO_REQ:
            user.device = request.getReportDeviceInfoReq();
            return;
        case GET_NOTIFICATIONS:
            for (Notification notification : user.pending) {
                push(link, notification);
            }
            return;
        case NOTIFY_REPORT:
            for (Notification delivered : request.getNotifyReport().getNotificationsList()) {
                for (Iterator<Notification> it = user.pending.iterator(); it.hasNext();) {
                    Notification notification = it.next();
                    if (notification.getNotifyType() == delivered.getNotifyType()
                            && notification.getNotifyKey().equals(delivered.getNotifyKey())) {
                        it.remove();
                    }
                }
            }
            return;
        case GET_PHOTOSLIST_V2_REQ:
            ack.setUri(XmanProto.Type.GET_PHOTOSLIST_V2_ACK)
                    .setGetPhotoslistV2Ack(BackupStore.instance().list(user.uid, request.getGetPhotoslistV2Req()));
            break;
        case DELETE_PHOTOS_V2_REQ:
            ack.setUri(XmanProto.Type.DELETE_PHOTOS_V2_ACK)
                    .setDeletePhotosV2Ack(BackupStore.instance().delete(user.uid, request.getDeletePhotosV2Req()));
            break;
        case CHECK_PHOTOS_REQ:
            ack.setUri(XmanProto.Type.CHECK_PHOTOS_ACK)
                    .setCheckPhotosAck(BackupStore.instance().check(user.uid, request.getCheckPhotosReq()));
            break;
        case GET_ALL_BABY_PHOTO_GROUPS_REQ:
            ack.setUri(XmanProto.Type.GET_ALL_BABY_PHOTO_GROUPS_ACK).setGetBabysAck(BabyGroups.instance().all(user.uid));
            break;
        case GET_BABY_PHOTO_GROUP_INFO_REQ:
            ack.setUri(XmanProto.Type.GET_BABY_PHOTO_GROUP_INFO_ACK).setGetBabyGroupInfoAck(
                    BabyGroups.instance().get(request.getGetBabyGroupInfoReq().getGid()));
            break;
        case CREATE_BABY_PHOTO_GROUP_REQ:
            ack.setUri(XmanProto.Type.CREATE_BABY_PHOTO_GROUP_ACK).setCreateBabyPgrpAck(
                    BabyGroups.instance().create(user.uid, request.getCreateBabyPgrpReq()));
            break;
        case JOIN_BABY_GROUP_REQ:
            ack.setUri(XmanProto.Type.JOIN_BABY_GROUP_ACK).setJoinBabyGroupAck(
                    BabyGroups.instance().join(user.uid, request.getJoinBabyGroupReq()));
            break;
        case ADD_BABY_PHOTO_INFO_IN_GROUP_V2_REQ:
            ack.setUri(XmanProto.Type.ADD_BABY_PHOTO_INFO_IN_GROUP_V2_ACK).setAddBabyPhotoInfoInGroupV2Ack(
                    BabyGroups.instance().add(user.uid, request.getAddBabyPhotoInfoInGroupV2Req()));
            break;
        case REMOVE_BABY_PHOTO_INFO_IN_GROUP_V2_REQ:
            ack.setUri(XmanProto.Type.REMOVE_BABY_PHOTO_INFO_IN_GROUP_V2_ACK).setRemoveBabyPhotoInfoInGroupV2Ack(
                    BabyGroups.instance().remove(user.uid, request.getRemoveBabyPhotoInfoInGroupV2Req()));
            break;
        case SYNC_BABY_GROUP_ALBUM_REQ:
            ack.setUri(XmanProto.Type.SYNC_BABY_GROUP_ALBUM_ACK).setSyncBabyGroupAlbumAck(
                    BabyGroups.instance().sync(user.uid, request.getSyncBabyGroupAlbumReq()));
            break;
        case MODIFY_PHOTO_GROUP_INFO_REQ:
            ack.setUri(XmanProto.Type.MODIFY_PHOTO_GROUP_INFO_ACK).setModifyPhotoGroupInfoAck(
                    BabyGroups.instance().notifications(user.uid, request.getModifyPhotoGroupInfoReq()));
            break;
        case GET_TRAVEL_GROUP_NAME_REQ:
            ack.setUri(XmanProto.Type.GET_TRAVEL_GROUP_NAME_ACK).setGetTravelGroupNameAck(
                    TravelGroups.instance().name(user.uid, request.getGetTravelGroupNameReq()));
            break;
        case GET_ALL_TRAVEL_PHOTO_GROUPS_REQ:
            ack.setUri(XmanProto.Type.GET_ALL_TRAVEL_PHOTO_GROUPS_ACK).setGetTravelsAck(
                    TravelGroups.instance().all(user.uid));
            break;
        case CREATE_TRAVEL_PHOTO_GROUP_REQ:
            ack.setUri(XmanProto.Type.CREATE_TRAVEL_PHOTO_GROUP_ACK).setCreateTravelPgrpAck(
                    TravelGroups.instance().create(user.uid, request.getCreateTravelPgrpReq()));
            break;
        case ADD_TRAVEL_PHOTO_INFO_IN_GROUP_V2_REQ:
            ack.setUri(XmanProto.Type.ADD_TRAVEL_PHOTO_INFO_IN_GROUP_V2_ACK).setAddTravelPhotoInfoInGroupV2Ack(
                    TravelGroups.instance().add(user.uid, request.getAddTravelPhotoInfoInGroupV2Req()));
            break;
        case REMOVE_TRAVEL_PHOTO_INFO_IN_GROUP_V2_REQ:
            ack.setUri(XmanProto.Type.REMOVE_TRAVEL_PHOTO_INFO_IN_GROUP_V2_ACK).setRemoveTravelPhotoInfoInGroupV2Ack(
                    TravelGroups.instance().remove(user.uid, request.getRemoveTravelPhotoInfoInGroupV2Req()));
            break;
        case SYNC_TRAVEL_GROUP_ALBUM_REQ:
            ack.setUri(XmanProto.Type.SYNC_TRAVEL_GROUP_ALBUM_ACK).setSyncTravelGroupAlbumAck(
                    TravelGroups.instance().sync(user.uid, request.getSyncTravelGroupAlbumReq()));
            break;
        case REMOVE_PHOTO_GROUP_REQ:
            ack.setUri(XmanProto.Type.REMOVE_PHOTO_GROUP_ACK).setRemovePhotoGroupAck(
                    request.getRemovePhotoGroupReq().getType() == 1
                    ? TravelGroups.instance().removeGroup(user.uid, request.getRemovePhotoGroupReq())
                    : BabyGroups.instance().removeGroup(user.uid, request.getRemovePhotoGroupReq()));
            break;
        case MODIFY_USER_PHOTO_GROUP_INFO_REQ:
            ack.setUri(XmanProto.Type.MODIFY_USER_PHOTO_GROUP_INFO_ACK).setModifyUserPhotoGroupInfoAck(
                    request.getModifyUserPhotoGroupInfoReq().getType() == 1
                    ? TravelGroups.instance().modify(user.uid, request.getModifyUserPhotoGroupInfoReq())
                    : BabyGroups.instance().modify(user.uid, request.getModifyUserPhotoGroupInfoReq()));
            break;
        case LEAVE_PHOTO_GROUP_REQ:
            ack.setUri(XmanProto.Type.LEAVE_PHOTO_GROUP_ACK).setLeavePhotoGroupAck(
                    request.getLeavePhotoGroupReq().getType() == 1
                    ? TravelGroups.instance().leave(user.uid, request.getLeavePhotoGroupReq())
                    : BabyGroups.instance().leave(user.uid, request.getLeavePhotoGroupReq()));
            break;
        case INVITE_USER_JOIN_GROUP_REQ:
            ack.setUri(XmanProto.Type.INVITE_USER_JOIN_GROUP_ACK).setInviteUserJoinGroupAck(
                    request.getInviteUserJoinGroupReq().getType() == 1
                    ? TravelGroups.instance().invite(user.uid, request.getInviteUserJoinGroupReq())
                    : BabyGroups.instance().invite(user.uid, request.getInviteUserJoinGroupReq()));
            break;
        default:
            return;
        }
        link.send(ack.build().toByteArray());
    }

    @Override
    public synchronized void onClosed(Link link) {
        mSessions.remove(mLinks.remove(link));
    }

    private static Result ok() {
        return Result.newBuilder().setResultNo(ResultNo.SUCCESS).build();
    }

    private static void push(Link link, Notification notification) {
        link.send(XmanProto.newBuilder().setUri(XmanProto.Type.NOTIFICATION).setNotification(notification)
                .build().toByteArray());
    }
}
