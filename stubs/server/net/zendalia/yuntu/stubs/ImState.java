package net.zendalia.yuntu.stubs;

import static net.zendalia.yuntu.stubs.LinkCodec.IM;
import static net.zendalia.yuntu.stubs.LinkCodec.REQ;
import static net.zendalia.yuntu.stubs.LinkCodec.USER;

import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.protocol.IProto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in (tests and the start only) for the SDK's user-info and IM server, behind ConnectionServer: it
 * answers the user (family 3) and IM (family 4) requests of a signed-in link from what it keeps in memory
 * per uid: the profile (the sign-in name as the first nickname, an imid given at the first sign-in), the
 * portraits, the remarks a user gave others, the signed-in clients, the last logout time, the VIP grade
 * (0, as nothing here grants one), and the temporary messages sent to each uid. Requests of what it keeps
 * nothing of (pictures, channels, password, mobile binding, registration) get no answer.
 */
public class ImState {
    /** the carriers' SP numbers that the SMS registration writes to */
    private static final String SP_CMCC = "1065750";
    private static final String SP_CTL = "1065902";
    private static final String SP_UNICOM = "1065502";
    private static final int MOBILE = 1;

    private static class Profile {
        String nickname;
        int gender = UserProtoParser.Gender.UNKNOWN.value();
        String signature = "";
        String birthday = "";
        int area;
        int province;
        int city;
        String intro = "";
        int imid;
        int lastLogout;
        int vipGrade;
        final Map<Integer, String> portraits = new HashMap<Integer, String>();
        final Map<Integer, String> remarks = new HashMap<Integer, String>();
        final List<Integer> clients = new ArrayList<Integer>();
    }

    /** a temporary message as the server got it */
    public static class TempMessage {
        public int from;
        public int msgId;
        public int sendTime;
        public String text;
        public int type;
        public String appId;
    }

    private final Map<Integer, Profile> mProfiles = new HashMap<Integer, Profile>();
    private final Map<Integer, List<TempMessage>> mInboxes = new HashMap<Integer, List<TempMessage>>();
    private int mNextImid = 10000001;

    private static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** a link signed in as uid: the IM login's answer */
    public synchronized IProto signedIn(int uid, String name) {
        Profile p = mProfiles.get(uid);
        if (p == null) {
            p = new Profile();
            p.nickname = name;
            p.imid = mNextImid++;
            mProfiles.put(uid, p);
        }
        p.clients.add(now());
        UserProtoParser.ImLoginAck ack = new UserProtoParser.ImLoginAck();
        ack.imid = p.imid;
        return ack;
    }

    public synchronized void signedOut(int uid) {
        Profile p = mProfiles.get(uid);
        if (p != null && !p.clients.isEmpty()) {
            p.clients.remove(0);
            p.lastLogout = now();
        }
    }

    /** the temporary messages sent to uid so far */
    public synchronized List<TempMessage> messagesTo(int uid) {
        List<TempMessage> inbox = mInboxes.get(uid);
        return inbox != null ? new ArrayList<TempMessage>(inbox) : new ArrayList<TempMessage>();
    }

    /** the answer to a request of a link signed in as uid, or null */
    public synchronized IProto handle(int uid, LinkCodec m) {
        if (m.family == IM && m.type == REQ + 1) {
            TempMessage msg = new TempMessage();
            msg.from = uid;
            int to = m.i(0);
            msg.msgId = m.i(0);
            msg.sendTime = m.i(0);
            msg.text = m.s(null);
            msg.type = m.i(0);
            msg.appId = m.s(null);
            if (!mInboxes.containsKey(to)) {
                mInboxes.put(to, new ArrayList<TempMessage>());
            }
            mInboxes.get(to).add(msg);
            return null;
        }
        Profile me = mProfiles.get(uid);
        if (m.family != USER || me == null) {
            return null;
        }
        switch (m.type - REQ) {
        case 1: { // buddy remark
            UserProtoParser.ImBuddyRemarkAck ack = new UserProtoParser.ImBuddyRemarkAck();
            ack.uid_list = new ArrayList<Integer>();
            ack.remark_list = new ArrayList<String>();
            for (int peer : m.ints(null)) {
                if (me.remarks.containsKey(peer)) {
                    ack.uid_list.add(peer);
                    ack.remark_list.add(me.remarks.get(peer));
                }
            }
            return ack;
        }
        case 2: { // portraits
            UserProtoParser.ImUserPortrait1x1Ack ack = new UserProtoParser.ImUserPortrait1x1Ack();
            int[] uids = m.ints(null);
            ack.type = m.i(0);
            ack.uid_list = new ArrayList<Integer>();
            ack.url_list = new ArrayList<String>();
            for (int peer : uids) {
                Profile p = mProfiles.get(peer);
                if (p != null && p.portraits.containsKey(ack.type)) {
                    ack.uid_list.add(peer);
                    ack.url_list.add(p.portraits.get(ack.type));
                }
            }
            return ack;
        }
        case 3: { // update my portrait
            me.portraits.put(0, m.s(null));
            UserProtoParser.ImUpdateMyPortrait1x1Ack ack = new UserProtoParser.ImUpdateMyPortrait1x1Ack();
            ack.result = UserProtoParser.Result.SUCCESS;
            return ack;
        }
        case 4: { // online status: the signed-in clients
            UserProtoParser.GetOnlineStatusAck ack = new UserProtoParser.GetOnlineStatusAck();
            ack.type_list = new ArrayList<Integer>();
            ack.timestamp_list = new ArrayList<Integer>(me.clients);
            ack.desc_list = new ArrayList<String>();
            for (int i = 0; i < me.clients.size(); i++) {
                ack.type_list.add(MOBILE);
                ack.desc_list.add("mobile");
            }
            return ack;
        }
        case 5: { // client config
            UserProtoParser.ClientConfigAck ack = new UserProtoParser.ClientConfigAck();
            if (m.b(false)) {
                ack.cmcc = SP_CMCC;
                ack.ctl = SP_CTL;
                ack.unicom = SP_UNICOM;
            }
            return ack;
        }
        case 6: { // kick: another client of that type is dropped from the signed-in ones
            UserProtoParser.KickSomeClientAck ack = new UserProtoParser.KickSomeClientAck();
            boolean other = m.i(0) == MOBILE && me.clients.size() > 1;
            if (other) {
                me.clients.remove(0);
            }
            ack.result = other ? UserProtoParser.Result.SUCCESS : UserProtoParser.Result.FAIL;
            return ack;
        }
        case 7: { // users by uid
            UserProtoParser.ImUserInfoAck ack = new UserProtoParser.ImUserInfoAck();
            ack.user_list = new ArrayList<UserProtoParser.ImUserInfo>();
            for (int peer : m.ints(null)) {
                if (mProfiles.containsKey(peer)) {
                    ack.user_list.add(info(peer));
                }
            }
            return ack;
        }
        case 8: { // user by imid
            UserProtoParser.ImUserInfoAck ack = new UserProtoParser.ImUserInfoAck();
            ack.imid = m.i(0);
            ack.user_list = new ArrayList<UserProtoParser.ImUserInfo>();
            for (Map.Entry<Integer, Profile> e : mProfiles.entrySet()) {
                if (e.getValue().imid == ack.imid) {
                    ack.user_list.add(info(e.getKey()));
                }
            }
            return ack;
        }
        case 9: { // detail
            int peer = m.i(0);
            if (!mProfiles.containsKey(peer)) {
                return null;
            }
            UserProtoParser.ImUserDetailAck ack = new UserProtoParser.ImUserDetailAck();
            ack.detail = detail(peer);
            ack.portrait_url = mProfiles.get(peer).portraits.get(0);
            return ack;
        }
        case 10: { // status
            UserProtoParser.ImUserStatusAck ack = new UserProtoParser.ImUserStatusAck();
            ack.status_list = new ArrayList<UserProtoParser.UserStatus>();
            for (int peer : m.ints(null)) {
                Profile p = mProfiles.get(peer);
                if (p != null) {
                    UserProtoParser.UserStatus s = new UserProtoParser.UserStatus();
                    s.uid = peer;
                    s.im_state = p.clients.isEmpty() ? UserProtoParser.ImUserState.IMOFFLINE
                            : UserProtoParser.ImUserState.IMONLINE;
                    ack.status_list.add(s);
                }
            }
            return ack;
        }
        case 11: { // last logout
            UserProtoParser.ImLastLogoutAck ack = new UserProtoParser.ImLastLogoutAck();
            ack.uid_list = new ArrayList<Integer>();
            ack.time_list = new ArrayList<Integer>();
            for (int peer : m.ints(null)) {
                Profile p = mProfiles.get(peer);
                if (p != null) {
                    ack.uid_list.add(peer);
                    ack.time_list.add(p.lastLogout);
                }
            }
            return ack;
        }
        case 12: { // update remark
            UserProtoParser.ImUpdateRemarkAck ack = new UserProtoParser.ImUpdateRemarkAck();
            ack.uid = m.i(0);
            ack.remark = m.s(null);
            ack.result = mProfiles.containsKey(ack.uid) ? UserProtoParser.Result.SUCCESS : UserProtoParser.Result.FAIL;
            if (ack.result == UserProtoParser.Result.SUCCESS) {
                me.remarks.put(ack.uid, ack.remark);
            }
            return ack;
        }
        case 16: { // buddy vip
            UserProtoParser.ImBuddyVipAck ack = new UserProtoParser.ImBuddyVipAck();
            ack.vip_list = new ArrayList<UserProtoParser.UserVipInfo>();
            for (int peer : m.ints(null)) {
                Profile p = mProfiles.get(peer);
                if (p != null) {
                    UserProtoParser.UserVipInfo vip = new UserProtoParser.UserVipInfo();
                    vip.uid = peer;
                    vip.grade = p.vipGrade;
                    ack.vip_list.add(vip);
                }
            }
            return ack;
        }
        case 17: { // my info
            UserProtoParser.ImMyInfoAck ack = new UserProtoParser.ImMyInfoAck();
            ack.detail = detail(uid);
            return ack;
        }
        case 18: { // update my info
            me.nickname = m.s(null);
            me.gender = m.i(0);
            me.signature = m.s(null);
            me.birthday = m.s(null);
            me.area = m.i(0);
            me.province = m.i(0);
            me.city = m.i(0);
            me.intro = m.s(null);
            UserProtoParser.ImUpdateMyInfoAck ack = new UserProtoParser.ImUpdateMyInfoAck();
            ack.result = UserProtoParser.Result.SUCCESS;
            return ack;
        }
        case 22: { // user and password of an SMS registration: no SMS reaches this server
            UserProtoParser.QueryUserPassAck ack = new UserProtoParser.QueryUserPassAck();
            ack.result = UserProtoParser.Result.FAIL;
            return ack;
        }
        default:
            return null;
        }
    }

    private UserProtoParser.ImUserInfo info(int uid) {
        Profile p = mProfiles.get(uid);
        UserProtoParser.ImUserInfo info = new UserProtoParser.ImUserInfo();
        info.exp = 0;
        info.imid = p.imid;
        info.signature = p.signature;
        info.user_info = new UserProtoParser.UserInfo();
        info.user_info.uid = uid;
        info.user_info.nickname = p.nickname;
        info.user_info.gender = UserProtoParser.Gender.valueOf(p.gender);
        return info;
    }

    private UserProtoParser.ImUserDetail detail(int uid) {
        Profile p = mProfiles.get(uid);
        UserProtoParser.ImUserDetail d = new UserProtoParser.ImUserDetail();
        d.area = p.area;
        d.birthday = p.birthday;
        d.city = p.city;
        d.intro = p.intro;
        d.province = p.province;
        d.im_user_info = info(uid);
        return d;
    }
}
