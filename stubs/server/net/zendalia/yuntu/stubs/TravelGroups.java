/*
 * Stand-in for the photo server's travel albums (tests and the start only), which can't be had: travel groups
 * with their members and invites, per group an append-only photo log (sequence numbers from 1, a removal being
 * a new entry with user_op 1 naming the removed one), the names suggested from a trip's places, and a
 * notification to each other member of a group when it changes; on the download host, an album's photos for its
 * members. Everything is kept in memory, under the photo server's lock (the one its notifications take).
 */
package net.zendalia.yuntu.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;

import net.zendalia.yuntu.protocol.XmanCs.AddTravelPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.AddTravelPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.CreateTravelPhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.CreateTravelPhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.GetAllTravelPhotoGroupsAck;
import net.zendalia.yuntu.protocol.XmanCs.GetTravelGroupNameAck;
import net.zendalia.yuntu.protocol.XmanCs.GetTravelGroupNameReq;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.InviteUserJoinGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.LeavePhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.LeavePhotoGroupReq;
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
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5GroupTime;
import net.zendalia.yuntu.protocol.XmanCs.PhotoMd5SeqnoPair;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupAck;
import net.zendalia.yuntu.protocol.XmanCs.RemovePhotoGroupReq;
import net.zendalia.yuntu.protocol.XmanCs.RemoveTravelPhotoInfoInGroupV2Ack;
import net.zendalia.yuntu.protocol.XmanCs.RemoveTravelPhotoInfoInGroupV2Req;
import net.zendalia.yuntu.protocol.XmanCs.Result;
import net.zendalia.yuntu.protocol.XmanCs.SyncTravelGroupAlbumAck;
import net.zendalia.yuntu.protocol.XmanCs.SyncTravelGroupAlbumReq;
import net.zendalia.yuntu.protocol.XmanCs.TravelGroupAlbumInfo;
import net.zendalia.yuntu.protocol.XmanCs.TravelGroupInfo;
import net.zendalia.yuntu.protocol.XmanCs.TravelMemberInfo;
import net.zendalia.yuntu.protocol.XmanCs.travel_group_eigenvalue_item;
import net.zendalia.yuntu.protocol.XmanResultNo.ResultNo;

public class TravelGroups {

    /** Log entries in one SYNC_TRAVEL_GROUP_ALBUM answer. */
    public static final int PAGE = 100;

    /** One travel group: its info, members by uid in the order they joined, and its photo log. */
    private static class Group {
        TravelGroupInfo.Builder info;
        final Map<Long, TravelMemberInfo> members = new LinkedHashMap<Long, TravelMemberInfo>();
        /** The entry of sequence number n at n - 1. */
        final List<TravelGroupAlbumInfo> log = new ArrayList<TravelGroupAlbumInfo>();
    }

    private static final TravelGroups INSTANCE = new TravelGroups();

    private final Map<Long, Group> mGroups = new LinkedHashMap<Long, Group>();
    /** The group and inviter of each invite code not yet used. */
    private final Map<String, long[]> mInvites = new HashMap<String, long[]>();
    private long mLastGid;
    private long mLastNotifyKey;

    public static TravelGroups instance() {
        return INSTANCE;
    }

    /**
     * A name from the trip's places: the city with the most photos (the country's for one abroad) and
     * "之旅"; the level is the number of places.
     */
    public GetTravelGroupNameAck name(long uid, GetTravelGroupNameReq request) {
        synchronized (PhotoServer.instance()) {
            travel_group_eigenvalue_item most = null;
            for (travel_group_eigenvalue_item item : request.getTgeiList()) {
                if (most == null || item.getPhotoCount() > most.getPhotoCount()) {
                    most = item;
                }
            }
            if (most == null) {
                return GetTravelGroupNameAck.newBuilder().setResult(error(ResultNo.PARAMENTER_ERROR)).build();
            }
            boolean home = most.getCountry().length() == 0 || most.getCountry().equals(request.getSCountry());
            return GetTravelGroupNameAck.newBuilder().setResult(ok())
                    .setRecommendName((home ? most.getCity() : most.getCountry()) + "之旅")
                    .setLevel(request.getTgeiCount()).build();
        }
    }

    /** Every group the user is a member of, with its members. */
    public GetAllTravelPhotoGroupsAck all(long uid) {
        synchronized (PhotoServer.instance()) {
            GetAllTravelPhotoGroupsAck.Builder ack = GetAllTravelPhotoGroupsAck.newBuilder().setResult(ok());
            for (Group group : mGroups.values()) {
                if (group.members.containsKey(uid)) {
                    ack.addGinfo(group.info.clone().clearTravelMemberInfo()
                            .addAllTravelMemberInfo(group.members.values()));
                }
            }
            return ack.build();
        }
    }

    /** A new group, its creator the owner and first member. */
    public CreateTravelPhotoGroupAck create(long uid, CreateTravelPhotoGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = new Group();
            long gid = ++mLastGid;
            long now = now();
            group.info = TravelGroupInfo.newBuilder().setGid(gid).setCreateTime(now).setOwner(uid)
                    .setGname(request.getGname()).setCoverMd5(request.getCoverMd5()).setTs1(now).setTs2(now);
            mGroups.put(gid, group);
            join(group, uid, uid);
            return CreateTravelPhotoGroupAck.newBuilder().setResult(ok()).setGid(gid).build();
        }
    }

    /** Each photo a new log entry shared by the user; the other members are told. */
    public AddTravelPhotoInfoInGroupV2Ack add(long uid, AddTravelPhotoInfoInGroupV2Req request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied == null) {
                for (PhotoMd5GroupTime photo : request.getPhotoMd5GroupTimeList()) {
                    append(group, TravelGroupAlbumInfo.newBuilder().setSharer(uid).setPhotoMd5(photo.getPhotoMd5())
                            .setUserOp(0).setGroupTime(photo.getGroupTime()));
                }
                notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_NEW_PHOTO_ADD_GROUP)
                        .setNotifyNewPhotoAdd(NotifyNewPhotoAddGroup.newBuilder().setType(1)));
            }
            return AddTravelPhotoInfoInGroupV2Ack.newBuilder().setResult(denied == null ? ok() : denied).build();
        }
    }

    /**
     * Each photo whose entry is still in the album gets a removal entry (user_op 1 naming it); a photo not
     * in the album is TRAVEL_PHOTO_NOT_FOUND.
     */
    public RemoveTravelPhotoInfoInGroupV2Ack remove(long uid, RemoveTravelPhotoInfoInGroupV2Req request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result result = denied(group, uid);
            if (result == null) {
                for (PhotoMd5SeqnoPair pair : request.getPhotoSeqnoPairList()) {
                    if (!inAlbum(group, pair.getSeqno(), pair.getPhotoMd5())) {
                        result = error(ResultNo.TRAVEL_PHOTO_NOT_FOUND);
                        continue;
                    }
                    TravelGroupAlbumInfo added = group.log.get((int) pair.getSeqno() - 1);
                    append(group, TravelGroupAlbumInfo.newBuilder().setSharer(uid).setPhotoMd5(pair.getPhotoMd5())
                            .setUserOp(1).setDeletedSeqno(pair.getSeqno()).setGroupTime(added.getGroupTime()));
                }
                notifyOthers(group, uid, Notification.newBuilder()
                        .setNotifyType(NotifyType.NOTIFY_PHOTO_DELETE_FROM_GROUP)
                        .setNotifyPhotoDelete(NotifyPhotoDelete.newBuilder().setType(1)));
            }
            return RemoveTravelPhotoInfoInGroupV2Ack.newBuilder().setResult(result == null ? ok() : result).build();
        }
    }

    /**
     * Type 0: the entries after the sequence number, ascending; type 1: those before it, the nearest first.
     * At most PAGE of them, with the log's highest sequence number and its count (removals included).
     */
    public SyncTravelGroupAlbumAck sync(long uid, SyncTravelGroupAlbumReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied != null) {
                return SyncTravelGroupAlbumAck.newBuilder().setResult(denied).build();
            }
            SyncTravelGroupAlbumAck.Builder ack = SyncTravelGroupAlbumAck.newBuilder().setResult(ok())
                    .setServerMaxSeqno(group.log.size()).setServerMaxCount(group.log.size());
            long seqno = request.getSeqno();
            boolean down = request.getType() == 1;
            for (long n = down ? Math.min(seqno - 1, group.log.size()) : Math.max(seqno + 1, 1);
                    n >= 1 && n <= group.log.size() && ack.getTravelGroupAlbumInfoCount() < PAGE; n += down ? -1 : 1) {
                ack.addTravelGroupAlbumInfo(group.log.get((int) n - 1));
            }
            return ack.build();
        }
    }

    /**
     * The owner deletes the group; another member deletes it from their own albums, leaving it. The other
     * members are told.
     */
    public RemovePhotoGroupAck removeGroup(long uid, RemovePhotoGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result result = denied(group, uid);
            if (result == null && group.info.getOwner() != uid) {
                LeavePhotoGroupReq leave = LeavePhotoGroupReq.newBuilder().setGid(request.getGid()).build();
                return RemovePhotoGroupAck.newBuilder().setResult(leave(uid, leave).getResult()).build();
            }
            if (result == null) {
                mGroups.remove(request.getGid());
                notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_REMOVE_GROUP)
                        .setNotifyRemoveGroup(NotifyRemoveGroup.newBuilder().setType(1)));
            }
            return RemovePhotoGroupAck.newBuilder().setResult(result == null ? ok() : result).build();
        }
    }

    /** A member renames the group or changes its cover (the fields present); the other members are told. */
    public ModifyUserPhotoGroupInfoAck modify(long uid, ModifyUserPhotoGroupInfoReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied == null) {
                if (request.hasName()) {
                    group.info.setGname(request.getName());
                }
                if (request.hasCoverMd5()) {
                    group.info.setCoverMd5(request.getCoverMd5());
                }
                group.info.setTs1(now());
                notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_GROUP_INFO_CHANGE)
                        .setNotifyGroupInfoChange(NotifyGroupInfoChange.newBuilder().setType(1)));
            }
            return ModifyUserPhotoGroupInfoAck.newBuilder().setResult(denied == null ? ok() : denied).build();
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
                        .setNotifyMemberLeaveOut(NotifyMemberLeaveOut.newBuilder().setType(1)));
            }
            return LeavePhotoGroupAck.newBuilder().setResult(denied == null ? ok() : denied).build();
        }
    }

    /** A member's invitation: the URL of a new invite code, which join takes once. */
    public InviteUserJoinGroupAck invite(long uid, InviteUserJoinGroupReq request) {
        synchronized (PhotoServer.instance()) {
            Group group = mGroups.get(request.getGid());
            Result denied = denied(group, uid);
            if (denied != null) {
                return InviteUserJoinGroupAck.newBuilder().setResult(denied).build();
            }
            String code = UUID.randomUUID().toString().replace("-", "");
            mInvites.put(code, new long[] {request.getGid(), uid});
            return InviteUserJoinGroupAck.newBuilder().setResult(ok())
                    .setUrl("http://yuntu.example/group/invite?type=1&code=" + code).build();
        }
    }

    /**
     * The user takes the invitation of the URL: joins its group, if it is still there, and the other
     * members are told. Gives the group's id, or 0.
     */
    public long join(String url, long uid) {
        synchronized (PhotoServer.instance()) {
            long[] invite = mInvites.remove(url.substring(url.indexOf("code=") + 5));
            Group group = invite == null ? null : mGroups.get(invite[0]);
            if (group == null) {
                return 0;
            }
            join(group, uid, invite[1]);
            notifyOthers(group, uid, Notification.newBuilder().setNotifyType(NotifyType.NOTIFY_NEW_MEMBER_JOIN_GROUP)
                    .setNotifyNewMemberJoin(NotifyNewMemberJoinGroup.newBuilder().setType(1)));
            return invite[0];
        }
    }

    /**
     * The download host's group/download_photo for a travel album (group_type 1): the photo as it was uploaded,
     * whatever size is asked, to a member whose token fits the photo while the album holds it; else 404.
     */
    static void downloadPhoto(HttpExchange exchange, Map<String, String> query) throws Exception {
        long uid = Long.parseLong(query.get("uid"));
        String md5 = query.get("photo_md5");
        boolean shared = "0".equals(query.get("group_type")) && PhotoServer.instance().tokenFits(uid, md5,
                query.get("token")) && BabyGroups.instance().shows(uid, Long.parseLong(query.get("group_id")), md5);
        if ("1".equals(query.get("group_type")) && PhotoServer.instance().tokenFits(uid, md5, query.get("token"))) {
            synchronized (PhotoServer.instance()) {
                Group group = INSTANCE.mGroups.get(Long.parseLong(query.get("group_id")));
                for (int i = 0; group != null && group.members.containsKey(uid) && i < group.log.size(); i++) {
                    shared |= inAlbum(group, i + 1, md5);
                }
            }
        }
        byte[] data = shared ? BackupStore.instance().file(md5) : null;
        if (data == null) {
            HttpStub.reply(exchange, 404, "text/plain", new byte[0]);
        } else {
            HttpStub.reply(exchange, 200, "image/jpeg", data);
        }
    }

    private static void join(Group group, long uid, long inviter) {
        group.members.put(uid, TravelMemberInfo.newBuilder().setGid(group.info.getGid()).setUid(uid)
                .setAddTime(now()).setPushmsg(1).setInviterUid(inviter).build());
    }

    /** TRAVEL_GROUP_INFO_NOT_FOUND for no group, GRPHOTO_PERMISSION_DENY for one the user isn't in, else null. */
    private static Result denied(Group group, long uid) {
        return group == null ? error(ResultNo.TRAVEL_GROUP_INFO_NOT_FOUND)
                : group.members.containsKey(uid) ? null : error(ResultNo.GRPHOTO_PERMISSION_DENY);
    }

    /** Whether the entry of the sequence number adds the photo and no later entry removes it. */
    private static boolean inAlbum(Group group, long seqno, String md5) {
        if (seqno < 1 || seqno > group.log.size() || group.log.get((int) seqno - 1).getUserOp() != 0
                || !group.log.get((int) seqno - 1).getPhotoMd5().equals(md5)) {
            return false;
        }
        for (TravelGroupAlbumInfo entry : group.log) {
            if (entry.getUserOp() == 1 && entry.getDeletedSeqno() == seqno) {
                return false;
            }
        }
        return true;
    }

    private static void append(Group group, TravelGroupAlbumInfo.Builder entry) {
        long now = now();
        group.log.add(entry.setGid(group.info.getGid()).setShareTime(now).setSeqno(group.log.size() + 1).build());
        group.info.setTs2(now);
    }

    private void notifyOthers(Group group, long uid, Notification.Builder notification) {
        notification.setNotifyKey("travel-" + (++mLastNotifyKey));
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
