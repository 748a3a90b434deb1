/*
 * Stand-in for the photo server's baby albums (tests and the start only), which can't be had: baby groups with
 * their members and roles and invites, per group an append-only photo log (sequence numbers from 1, a removal
 * being a new entry with user_op 1 naming the removed one; the photos are those the sharer has uploaded, each
 * entry with the base info of the sharer's backup record), and a notification to each other member of a group
 * when it changes. Everything is kept in memory, under the photo server's lock (the one its notifications take).
 */
package net.zendalia.yuntu.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import net.zendalia.yuntu.protocol.XmanCs.AddBabyPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.AddBabyPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.BabyGroupAlbumInfo;
import net.zendalia.yuntu.protocol.XmanCs.BabyGroupInfo;
import net.zendalia.yuntu.protocol.XmanCs.BabyUserInfo;
import net.zendalia.yuntu.protocol.XmanCs.CreateBabyPhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.CreateBabyPhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.GetAllBabyPhotoGroupsAck;
import net.zendalia.yuntu.protocol.XmanCs.GetBabyPhotoGroupInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.JoinBabyGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.JoinBabyGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.LeavePhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.LeavePhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.ModifyPhotoGroupInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.ModifyPhotoGroupInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.ModifyUserPhotoGroupInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.ModifyUserPhotoGroupInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.Notification;
import net.zendalia.yuntu.protocol.XmanCs.Notification.NotifyType;
import net.zendalia.yuntu.protocol.XmanCs.NotifyGroupInfoChange;
import net.zendalia.yuntu.protocol.XmanCs.NotifyMemberLeaveOut;
import net.zendalia.yuntu.protocol.XmanCs.NotifyNewMemberJoinGroup;
import net.zendalia.yuntu.protocol.XmanCs.NotifyNewPhotoAddGroup;
import net.zendalia.yuntu.protocol.XmanCs.NotifyPhotoDelete;
import net.zendalia.yuntu.protocol.XmanCs.NotifyRemoveGroup;
import net.zendalia.yuntu.protocol.XmanCs.PhotoBaseInfo;
import net.zendalia.yuntu.protocol.XmanCs.PhotoInfo;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5GroupTime;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5SeqnoPair;
import net.zendalia.yuntu.protocol.XmanCs.RemoveBabyPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.RemoveBabyPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.Result;
import net.zendalia.yuntu.protocol.XmanCs.SyncBabyGroupAlbumAck;
import net.zendalia.yuntu.protocol.XmanCs.SyncBabyGroupAlbumReq;
import net.zendalia.yuntu.protocol.XmanResultNo.ResultNo;

public class BabyGroups {

    /** Log entries in one SYNC_BABY_GROUP_ALBUM answer. */
    public static final int PAGE = 100;

    /** One baby group: its info, members by uid in the order they joined, and its photo log. */
    private static class Group {
        BabyGroupInfo.Builder info;
        final Map<Long, BabyUserInfo> members = new LinkedHashMap<Long, BabyUserInfo>();
        /** The entry of sequence number n at n - 1. */
        final List<BabyGroupAlbumInfo> log = new ArrayList<BabyGroupAlbumInfo>();
    }

    private static final BabyGroups INSTANCE = new BabyGroups();

    private final Map<Long, Group> mGroups = new LinkedHashMap<Long, Group>();
    /** The group, inviter and role of each invite code not yet used. */
    private final Map<String, long[]> mInvites = new HashMap<String, long[]>();
    private long mLastGid;
    private long mLastNotifyKey;

    /**
     * The download host's group/download_wallpaper for a baby album (type 0): its cover photo, for any signed-in
     * user (the invite's picture and the join preview show it before the taker is a member); else 404.
     */
    static void wallpaper(HttpExchange exchange, Map<String, String> query) throws Exception {
        String md5 = null;
        if ("0".equals(query.get("type")) && PhotoServer.instance().uidOfSession(query.get("token")) >= 0) {
            synchronized (PhotoServer.instance()) {
                Group group = INSTANCE.mGroups.get(Long.parseLong(query.get("gid")));
                md5 = group == null ? null : group.info.getCoverMd5();
            }
        }
        byte[] data = md5 == null ? null : BackupStore.instance().file(md5);
        if (data == null) {
            HttpStub.reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            HttpStub.reply(exchange, 200, "image/jpeg", data);
        }
    }

    public static BabyGroups instance() {
        return INSTANCE;
    }

    /** Every group the user is a member of, with its members and its number of photos. */
    public GetAllBabyPhotoGroupsAck all(long uid) {
        synchronized (PhotoServer.instance()) {
            GetAllBabyPhotoGroupsAck.Builder ack = GetAllBabyPhotoGroupsAck.newBuilder().setResult(ok());
            for (Group group : mGroups.values()) {
                if (group.members.containsKey(uid)) {
                    ack.addBabyGrps(info(group));
                }
            }
            return ack.build();
        }
    }

    /** Any group by its id, for anyone (a preview before joining). */
    public GetBabyPhotoGroupInfoAck get(long gid) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(gid);
            return group == null ? GetBabyPhotoGroupInfoAck.newBuilder()
                    .setResult(error(ResultNo.BABY_GROUP_INFO_NOT_FOUND)).build()
                    : GetBabyPhotoGroupInfoAck.newBuilder().setResult(ok()).setBabyGrps(info(group)).build();
        }
    }

    /** A new group, its creator the owner and first member with the relation given. */
    public CreateBabyPhotoGroupAck create(long uid, CreateBabyPhotoGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = new Group();
            long gid = ++mLastGid;
            long now = now();
            group.info = BabyGroupInfo.newBuilder().setGid(gid).setOwner(uid).setBabyName(request.getBabyName())
                    .setCreateTime(now).setBirthday(request.getBirthday()).setCoverMd5(request.getCoverMd5())
                    .setTs1(now).setTs2(now).setSex(request.getSex());
            mGroups.put(gid, group);
            join(group, uid, request.getRelationship(), uid);
            return CreateBabyPhotoGroupAck.newBuilder().setResult(ok()).setGid(gid).build();
        }
    }

    /** The user joins the group with the relation given (a member already keeps his); the others are told. */
    public JoinBabyGroupAck join(long uid, JoinBabyGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            if (group == null) {
                return JoinBabyGroupAck.newBuilder().setResult(error(ResultNo.BABY_GROUP_INFO_NOT_FOUND)).build();
            }
            if (!group.members.containsKey(uid)) {
                join(group, uid, request.getRelation(), group.info.getOwner());
                notifyOthers(group, uid, Notification.newBuilder()
                        .setNotifyType(NotifyType.NOTIFY_NEW_MEMBER_JOIN_GROUP)
                        .setNotifyNewMemberJoin(NotifyNewMemberJoinGroup.newBuilder().setType(0)));
            }
            return JoinBabyGroupAck.newBuilder().setResult(ok()).build();
        }
    }

    /** A member's invitation for the role: the URL of a new invite code. */
    public InviteUserJoinGroupAck invite(long uid, InviteUserJoinGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied != null) {
                return InviteUserJoinGroupAck.newBuilder().setResult(denied).build();
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            mInvites.put(code, new long[] {request.getGid(), uid, request.getRole()});
            return InviteUserJoinGroupAck.newBuilder().setResult(ok())
                    .setUrl("http://yuntu.example/group/invite?type=0&code=" + code).build();
        }
    }

    /**
     * The user takes the invitation of the URL: joins its group, if it is still there, in the invite's role,
     * and the other members are told. Gives the group's id, or 0.
     */
    public long join(String url, long uid) {
        synchronized (PhotoServer.instance()) {
            long[] invite = mInvites.remove(url.substring(url.indexOf("code=") + 5));
            Group group = invite == null ? null : mGroups.get(invite[0]);
            if (group == null) {
                return 0;
            }
            if (!group.members.containsKey(uid)) {
                join(group, uid, (int) invite[2], invite[1]);
                notifyOthers(group, uid, Notification.newBuilder()
                        .setNotifyType(NotifyType.NOTIFY_NEW_MEMBER_JOIN_GROUP)
                        .setNotifyNewMemberJoin(NotifyNewMemberJoinGroup.newBuilder().setType(0)));
            }
            return invite[0];
        }
    }

    /** Each photo the user has uploaded a new log entry shared by him; the other members are told. */
    public AddBabyPhotoInfoInGroupV2Ack add(long uid, AddBabyPhotoInfoInGroupV2Req request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result result = denied(group, uid);
            if (result == null) {
                for (PhotoMd5GroupTime photo : request.getPhotoMd5GroupTimeList()) {
                    PhotoInfo record = BackupStore.instance().latest(uid, photo.getPhotoMd5());
                    if (record == null || record.getOperateType() != PhotoInfo.OpStatus.ADD) {
                        result = error(ResultNo.BABY_PHOTO_NOT_FOUND);
                        continue;
                    }
                    append(group, BabyGroupAlbumInfo.newBuilder().setSharer(uid).setPhotoMd5(photo.getPhotoMd5())
                            .setUserOp(0).setGroupTime(photo.getGroupTime()).setPhotoBaseInfo(baseInfo(record)));
                }
                notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_NEW_PHOTO_ADD_GROUP)
                        .setNotifyNewPhotoAdd(NotifyNewPhotoAddGroup.newBuilder().setType(0)));
            }
            return AddBabyPhotoInfoInGroupV2Ack.newBuilder().setResult(result == null ? ok() : result).build();
        }
    }

    /**
     * Each photo whose entry is still in the album gets a removal entry (user_op 1 naming it); a photo not
     * in the album is BABY_PHOTO_NOT_FOUND.
     */
    public RemoveBabyPhotoInfoInGroupV2Ack remove(long uid, RemoveBabyPhotoInfoInGroupV2Req request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result result = denied(group, uid);
            if (result == null) {
                for (PhotoMd5SeqnoPair pair : request.getPhotoSeqnoPairList()) {
                    if (!inAlbum(group, pair.getSeqno(), pair.getPhotoMd5())) {
                        result = error(ResultNo.BABY_PHOTO_NOT_FOUND);
                        continue;
                    }
                    BabyGroupAlbumInfo added = group.log.get((int) pair.getSeqno() - 1);
                    append(group, BabyGroupAlbumInfo.newBuilder().setSharer(uid).setPhotoMd5(pair.getPhotoMd5())
                            .setUserOp(1).setDeletedSeqno(pair.getSeqno()).setGroupTime(added.getGroupTime()));
                }
                notifyOthers(group, uid, Notification.newBuilder()
                        .setNotifyType(NotifyType.NOTIFY_PHOTO_DELETE_FROM_GROUP)
                        .setNotifyPhotoDelete(NotifyPhotoDelete.newBuilder().setType(0)));
            }
            return RemoveBabyPhotoInfoInGroupV2Ack.newBuilder().setResult(result == null ? ok() : result).build();
        }
    }

    /**
     * Type 0: the entries after the sequence number, ascending; type 1: those before it, the nearest first.
     * At most PAGE of them, with the log's highest sequence number and its count (removals included).
     */
    public SyncBabyGroupAlbumAck sync(long uid, SyncBabyGroupAlbumReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied != null) {
                return SyncBabyGroupAlbumAck.newBuilder().setResult(denied).build();
            }
            SyncBabyGroupAlbumAck.Builder ack = SyncBabyGroupAlbumAck.newBuilder().setResult(ok())
                    .setServerMaxSeqno(group.log.size()).setServerMaxCount(group.log.size());
            long seqno = request.getSeqno();
            boolean down = request.getType() == 1;
            for (long n = down ? Math.min(seqno - 1, group.log.size()) : Math.max(seqno + 1, 1);
                    n >= 1 && n <= group.log.size() && ack.getBabyGroupAlbumInfoCount() < PAGE; n += down ? -1 : 1) {
                ack.addBabyGroupAlbumInfo(group.log.get((int) n - 1));
            }
            return ack.build();
        }
    }

    /** The owner deletes the group; the other members are told. */
    public RemovePhotoGroupAck removeGroup(long uid, RemovePhotoGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result result = denied(group, uid);
            if (result == null && group.info.getOwner() != uid) {
                result = error(ResultNo.GWPHOTO_PERMISSION_DENY);
            }
            if (result == null) {
                mGroups.remove(request.getGid());
                notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_REMOVE_GROUP)
                        .setNotifyRemoveGroup(NotifyRemoveGroup.newBuilder().setType(0)));
            }
            return RemovePhotoGroupAck.newBuilder().setResult(result == null ? ok() : result).build();
        }
    }

    /** A member leaves the group; the others are told. */
    public LeavePhotoGroupAck leave(long uid, LeavePhotoGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied == null) {
                group.members.remove(uid);
                notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_MEMBER_LEAVE_OUT)
                        .setNotifyMemberLeaveOut(NotifyMemberLeaveOut.newBuilder().setType(0)));
            }
            return LeavePhotoGroupAck.newBuilder().setResult(denied == null ? ok() : denied).build();
        }
    }

    /** A member switches his notifications on (1) or off (0). */
    public ModifyPhotoGroupInfoAck notifications(long uid, ModifyPhotoGroupInfoReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied == null) {
                group.members.put(uid, group.members.get(uid).toBuilder()
                        .setPushnotification(request.getPushnotification()).build());
            }
            return ModifyPhotoGroupInfoAck.newBuilder().setResult(denied == null ? ok() : denied).build();
        }
    }

    /**
     * A member changes the baby's birthday, name and sex and his own relation, or the cover (the fields
     * present); the other members are told.
     */
    public ModifyUserPhotoGroupInfoAck modify(long uid, ModifyUserPhotoGroupInfoReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied == null) {
                if (request.hasBirthday()) {
                    group.info.setBirthday(request.getBirthday());
                }
                if (request.hasName()) {
                    group.info.setBabyName(request.getName());
                }
                if (request.hasSex()) {
                    group.info.setSex(request.getSex());
                }
                if (request.hasRelation()) {
                    group.members.put(uid, group.members.get(uid).toBuilder().setRelation(request.getRelation())
                            .build());
                }
                if (request.hasCoverMd5()) {
                    group.info.setCoverMd5(request.getCoverMd5());
                }
                group.info.setTs1(now());
                notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_GROUP_INFO_CHANGE)
                        .setNotifyGroupInfoChange(NotifyGroupInfoChange.newBuilder().setType(0)));
            }
            return ModifyUserPhotoGroupInfoAck.newBuilder().setResult(denied == null ? ok() : denied).build();
        }
    }

    /** Whether the user is a member of the group and the photo is in its album now. */
    public boolean shows(long uid, long gid, String md5) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(gid);
            if (denied(group, uid) != null) {
                return false;
            }
            for (BabyGroupAlbumInfo entry : group.log) {
                if (entry.getPhotoMd5().equals(md5) && inAlbum(group, entry.getSeqno(), md5)) {
                    return true;
                }
            }
            return false;
        }
    }

    private static BabyGroupInfo info(Group group) {
        int photos = 0;
        for (BabyGroupAlbumInfo entry : group.log) {
            photos += entry.getUserOp() == 0 ? 1 : -1;
        }
        return group.info.clone().clearMembers().addAllMembers(group.members.values()).setPhotoCount(photos).build();
    }

    private static void join(Group group, long uid, int relation, long inviter) {
        group.members.put(uid, BabyUserInfo.newBuilder().setGid(group.info.getGid()).setUid(uid)
                .setRelation(relation).setAddTime(now()).setInviter(inviter).setPushnotification(1).build());
    }

    /** The photo's base info from the sharer's backup record of it. */
    private static PhotoBaseInfo baseInfo(PhotoInfo record) {
        return PhotoBaseInfo.newBuilder().setType(record.getType()).setTime(record.getTime())
                .setLatitude(record.getGpslat()).setLongitude(record.getGpslong()).setAltitude(record.getAltitude())
                .setExifEigen(record.getExifEigen()).setFormattedAddr(record.getFormattedAddr())
                .setCountry(record.getCountry()).setProvince(record.getProvince()).setCity(record.getCity())
                .setDistrict(record.getDistrict()).setStreet(record.getStreet()).setStreetNo(record.getStreetNo())
                .setScenicSpots(record.getScenicSpots()).setPoiNearest(record.getPoiNearest())
                .setWeather(record.getWeather()).setWidth(record.getWidth()).setHeight(record.getHeight())
                .setPhotoSize(record.getPhotoSize()).setRotate(record.getRotate()).setCamera(record.getCamera())
                .build();
    }

    /** BABY_GROUP_INFO_NOT_FOUND for no group, GWPHOTO_PERMISSION_DENY for one the user isn't in, else null. */
    private static Result denied(Group group, long uid) {
        return group == null ? error(ResultNo.BABY_GROUP_INFO_NOT_FOUND)
                : group.members.containsKey(uid) ? null : error(ResultNo.GWPHOTO_PERMISSION_DENY);
    }

    /** Whether the entry of the sequence number adds the photo and no later entry removes it. */
    private static boolean inAlbum(Group group, long seqno, String md5) {
        if (seqno < 1 || seqno > group.log.size() || group.log.get((int) seqno - 1).getUserOp() != 0
                || !group.log.get((int) seqno - 1).getPhotoMd5().equals(md5)) {
            return false;
        }
        for (BabyGroupAlbumInfo entry : group.log) {
            if (entry.getUserOp() == 1 && entry.getDeletedSeqno() == seqno) {
                return false;
            }
        }
        return true;
    }

    private static void append(Group group, BabyGroupAlbumInfo.Builder entry) {
        long now = now();
        group.log.add(entry.setGid(group.info.getGid()).setShareTime(now).setSeqno(group.log.size() + 1).build());
        group.info.setTs2(now);
    }

    private void notifyOthers(Group group, long uid, Notification.Builder notification) {
        notification.setNotifyKey("baby-" + (++mLastNotifyKey));
        for (long member : group.members.keySet()) {
            if (member != uid) {
                PhotoServer.instance().notify(member, notification.build());
            }
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static Result ok() {
        return Result.newBuilder().setResultNo(ResultNo.SUCCESS).build();
    }

    private static Result error(ResultNo code) {
        return Result.newBuilder().setResultNo(code).setError(code.name()).build();
    }
}
