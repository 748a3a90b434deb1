/*
 * Encodes and decodes message bodies with one set of field methods that work in both directions: a
 * codec from out() writes each value it is given and returns it, while one from in() ignores the
 * value and returns the field read from the buffer instead. fields() and userFields() choose the
 * fields by the message's class, so the same code serves both directions and the field order
 * cannot drift between them. write() picks the family by the message's class (connect, user, or
 * else login) and uses its URI enum's ordinal as the type. read() builds the message from family
 * and type, and any RuntimeException while reading gives null.
 */
package net.zendalia.yuntu.stubs;

import com.duowan.mobile.parser.BaseNativeParser;
import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.parser.LoginProtoParser;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.protocol.IProto;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in (tests and the start only) for the message layout of the missing native libraries yybase,
 * yylogin and yyuser (and the IM natives), shared by their shadows (stubs/native) and by ConnectionServer (stubs/server). The layout is
 * this stand-in's own:
 * <pre>
 * body    := family:u8 type:u8 fields...   family 1 connect, 2 login, 3 user, 4 im
 * type    := server to client: the ordinal of the family's Type enum; client to server: 0x40 + n
 *            (connect: 0x41 ExchangeKeyReq, 0x42 TransmitDataSend, 0x43 AntiResponse, 0x44 UpdateIgnorePushReq,
 *            0x45 GetTicketReq; login: 0x41 LoginReq, 0x42 GuestLoginReq, 0x43 LogoutReq, 0x44 SetMyStateReq,
 *            0x45 NotifyOnlineStatusReq, 0x46 ImageCodeAck; user: 0x40 + the order of UserProtoNative's
 *            requests; im: 0x41 ImTempMsgSendReq); heartbeat req and ack are 2 and 3 both ways
 * int     := int32 LE        bool := u8        Integer, Boolean := u8 present, then int32 LE / u8
 * bytes   := int32 LE length (-1 null), bytes   String := the bytes of its UTF-8 (-1 null)
 * List, int[] := int32 LE count (-1 null), items    enum := int32 LE code (-1 null): TransmitType its value(),
 *            every other its ordinal
 * </pre>
 * Fields go in the order of the native signatures (client to server) and of the parser classes' fields
 * (server to client); a nested message is a u8 present flag, then its fields.
 */
public final class LinkCodec {
    public static final int CONNECT = 1;
    public static final int LOGIN = 2;
    public static final int USER = 3;
    public static final int IM = 4;
    public static final int REQ = 0x40;

    private final ByteArrayOutputStream mOut;
    private final ByteBuffer mIn;
    public final int family;
    public final int type;

    private LinkCodec(int family, int type) {
        mOut = new ByteArrayOutputStream();
        mIn = null;
        this.family = family;
        this.type = type;
        mOut.write(family);
        mOut.write(type);
    }

    private LinkCodec(byte[] body) {
        mOut = null;
        mIn = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        family = mIn.get();
        type = mIn.get();
    }

    /** a body to write, field by field */
    public static LinkCodec out(int family, int type) {
        return new LinkCodec(family, type);
    }

    /** a body to read, field by field; a field read past its end throws */
    public static LinkCodec in(byte[] body) {
        return new LinkCodec(body);
    }

    public byte[] bytes() {
        return mOut.toByteArray();
    }

    private void int32(int v) {
        byte[] b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array();
        mOut.write(b, 0, 4);
    }

    // Each field method writes its value and hands it back, or reads one and hands it back.

    public int i(int v) {
        if (mOut == null) {
            return mIn.getInt();
        }
        int32(v);
        return v;
    }

    public boolean b(boolean v) {
        if (mOut == null) {
            return mIn.get() != 0;
        }
        mOut.write(v ? 1 : 0);
        return v;
    }

    public Integer n(Integer v) {
        if (mOut == null) {
            return mIn.get() != 0 ? mIn.getInt() : null;
        }
        mOut.write(v != null ? 1 : 0);
        if (v != null) {
            int32(v);
        }
        return v;
    }

    public Boolean flag(Boolean v) {
        if (mOut == null) {
            return mIn.get() != 0 ? mIn.get() != 0 : null;
        }
        mOut.write(v != null ? 1 : 0);
        if (v != null) {
            mOut.write(v ? 1 : 0);
        }
        return v;
    }

    public byte[] data(byte[] v) {
        if (mOut == null) {
            int len = mIn.getInt();
            if (len < 0) {
                return null;
            }
            if (len > mIn.remaining()) {
                throw new java.nio.BufferUnderflowException();
            }
            byte[] b = new byte[len];
            mIn.get(b);
            return b;
        }
        int32(v != null ? v.length : -1);
        if (v != null) {
            mOut.write(v, 0, v.length);
        }
        return v;
    }

    public String s(String v) {
        byte[] b = data(v != null ? v.getBytes(StandardCharsets.UTF_8) : null);
        return b != null ? new String(b, StandardCharsets.UTF_8) : null;
    }

    public <E extends Enum<E>> E e(E v, E[] all) {
        int code = i(v != null ? v.ordinal() : -1);
        return code >= 0 && code < all.length ? all[code] : null;
    }

    private interface Item<T> {
        T io(T item);
    }

    private <T> List<T> list(List<T> v, Item<T> item) {
        int count = i(v != null ? v.size() : -1);
        if (count < 0) {
            return null;
        }
        List<T> r = new ArrayList<T>();
        for (int k = 0; k < count; k++) {
            r.add(item.io(v != null ? v.get(k) : null));
        }
        return r;
    }

    public List<String> strings(List<String> v) {
        return list(v, new Item<String>() {
            @Override
            public String io(String item) {
                return s(item);
            }
        });
    }

    public int[] ints(int[] v) {
        int count = i(v != null ? v.length : -1);
        if (count < 0) {
            return null;
        }
        int[] r = new int[count];
        for (int k = 0; k < count; k++) {
            r[k] = i(v != null ? v[k] : 0);
        }
        return r;
    }

    private boolean present(Object v) {
        return b(v != null);
    }

    private UserProtoParser.ImUserInfo userInfo(UserProtoParser.ImUserInfo v) {
        if (!present(v)) {
            return null;
        }
        UserProtoParser.ImUserInfo r = v != null ? v : new UserProtoParser.ImUserInfo();
        r.exp = n(r.exp);
        r.imid = n(r.imid);
        r.signature = s(r.signature);
        if (present(r.user_info)) {
            UserProtoParser.UserInfo u = r.user_info != null ? r.user_info : new UserProtoParser.UserInfo();
            u.gender = e(u.gender, UserProtoParser.Gender.values());
            u.nickname = s(u.nickname);
            u.uid = n(u.uid);
            r.user_info = u;
        }
        r.pid = n(r.pid);
        return r;
    }

    private UserProtoParser.ImUserDetail detail(UserProtoParser.ImUserDetail v) {
        if (!present(v)) {
            return null;
        }
        UserProtoParser.ImUserDetail r = v != null ? v : new UserProtoParser.ImUserDetail();
        r.area = n(r.area);
        r.birthday = s(r.birthday);
        r.city = n(r.city);
        r.intro = s(r.intro);
        r.province = i(r.province);
        r.im_user_info = userInfo(r.im_user_info);
        return r;
    }

    private List<Integer> ints(List<Integer> v) {
        return list(v, new Item<Integer>() {
            @Override
            public Integer io(Integer item) {
                return i(item != null ? item : 0);
            }
        });
    }

    private List<LoginProtoParser.ServerInfo> servers(List<LoginProtoParser.ServerInfo> v) {
        return list(v, new Item<LoginProtoParser.ServerInfo>() {
            @Override
            public LoginProtoParser.ServerInfo io(LoginProtoParser.ServerInfo item) {
                LoginProtoParser.ServerInfo r = item != null ? item : new LoginProtoParser.ServerInfo();
                r.ip = s(r.ip);
                r.ports = ints(r.ports);
                return r;
            }
        });
    }

    /** a server-to-client message of the family, or null for another family, an unknown type or a short body */
    public static IProto read(byte[] body, int family) {
        try {
            LinkCodec in = in(body);
            IProto m = in.family == family ? create(family, in.type) : null;
            if (m != null) {
                in.fields(m);
            }
            return m;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** the body of a server-to-client message */
    public static byte[] write(IProto m) {
        int family = m instanceof ConnectProtoParser.YYConnectProto ? CONNECT
                : m instanceof UserProtoParser.YYUserProto ? USER : LOGIN;
        LinkCodec out = out(family, ((Enum<?>) m.getUri()).ordinal());
        out.fields(m);
        return out.bytes();
    }

    private static IProto create(int family, int type) {
        if (family == USER) {
            UserProtoParser.YYUserProto.Type[] all = UserProtoParser.YYUserProto.Type.values();
            switch (type > 0 && type < all.length ? all[type] : all[0]) {
            case IM_UPDATE_MY_PORTRAIT1x1_ACK: return new UserProtoParser.ImUpdateMyPortrait1x1Ack();
            case FOLLOW_NOTICE: return new UserProtoParser.FollowNotice();
            case IM_LOGIN_ACK: return new UserProtoParser.ImLoginAck();
            case CLIENT_CONFIG_ACK: return new UserProtoParser.ClientConfigAck();
            case KICK_SOME_CLIENT_ACK: return new UserProtoParser.KickSomeClientAck();
            case GET_ONLINE_STATUS_ACK: return new UserProtoParser.GetOnlineStatusAck();
            case IM_USER_INFO_ACK: return new UserProtoParser.ImUserInfoAck();
            case IM_USER_DETAIL_ACK: return new UserProtoParser.ImUserDetailAck();
            case IM_USER_STATUS_ACK: return new UserProtoParser.ImUserStatusAck();
            case IM_BUDDY_REMARK_ACK: return new UserProtoParser.ImBuddyRemarkAck();
            case IM_USER_PORTRAIT1x1_ACK: return new UserProtoParser.ImUserPortrait1x1Ack();
            case IM_MY_INFO_ACK: return new UserProtoParser.ImMyInfoAck();
            case IM_UPDATE_MY_INFO_ACK: return new UserProtoParser.ImUpdateMyInfoAck();
            case IM_UPDATE_REMARK_ACK: return new UserProtoParser.ImUpdateRemarkAck();
            case IM_LAST_LOGOUT_ACK: return new UserProtoParser.ImLastLogoutAck();
            case QUERY_USER_PASS_ACK: return new UserProtoParser.QueryUserPassAck();
            case IM_BUDDY_VIP_ACK: return new UserProtoParser.ImBuddyVipAck();
            default: return null;
            }
        }
        if (family == CONNECT) {
            switch (type) {
            case 1: return new ConnectProtoParser.ExchangeKeyAck();
            case 2: return new ConnectProtoParser.HeartBeatReq();
            case 3: return new ConnectProtoParser.HeartBeatAck();
            case 4: return new ConnectProtoParser.TransmitDataNotify();
            case 5: return new ConnectProtoParser.ShutdownNotify();
            case 6: return new ConnectProtoParser.IspTypeChanged();
            case 7: return new ConnectProtoParser.UpdateIgnorePushAck();
            case 8: return new ConnectProtoParser.GetTicketAck();
            case 9: return new ConnectProtoParser.AntiRequest();
            default: return null;
            }
        }
        switch (type) {
        case 1: return new LoginProtoParser.LoginAck();
        case 2: return new LoginProtoParser.GuestLoginAck();
        case 3: return new LoginProtoParser.LoginEvent();
        case 4: return new LoginProtoParser.SetMyStateAck();
        case 5: return new LoginProtoParser.ImageCodeReq();
        default: return null;
        }
    }

    private void fields(IProto m) {
        if (m instanceof UserProtoParser.YYUserProto) {
            userFields(m);
        } else if (m instanceof ConnectProtoParser.ExchangeKeyAck) {
            ConnectProtoParser.ExchangeKeyAck a = (ConnectProtoParser.ExchangeKeyAck) m;
            a.result = e(a.result, ConnectProtoParser.ExchangeKeyAck.Result.values());
            a.encrypted_rc4_key = data(a.encrypted_rc4_key);
            a.gateway_list = strings(a.gateway_list);
            a.heartbeat_interval = n(a.heartbeat_interval);
            a.gateway_tts = n(a.gateway_tts);
            a.server_version = n(a.server_version);
        } else if (m instanceof ConnectProtoParser.HeartBeatReq) {
            ConnectProtoParser.HeartBeatReq a = (ConnectProtoParser.HeartBeatReq) m;
            a.challenge = data(a.challenge);
            a.local_time = n(a.local_time);
        } else if (m instanceof ConnectProtoParser.HeartBeatAck) {
            ConnectProtoParser.HeartBeatAck a = (ConnectProtoParser.HeartBeatAck) m;
            a.response = data(a.response);
            a.local_time = n(a.local_time);
        } else if (m instanceof ConnectProtoParser.TransmitDataNotify) {
            ConnectProtoParser.TransmitDataNotify a = (ConnectProtoParser.TransmitDataNotify) m;
            a.from_uid = n(a.from_uid);
            a.data = data(a.data);
            a.type = ConnectProtoParser.TransmitType.valueOf(i(a.type != null ? a.type.value() : -1));
        } else if (m instanceof ConnectProtoParser.ShutdownNotify) {
            ConnectProtoParser.ShutdownNotify a = (ConnectProtoParser.ShutdownNotify) m;
            a.dead_after_seconds = n(a.dead_after_seconds);
        } else if (m instanceof ConnectProtoParser.IspTypeChanged) {
            ConnectProtoParser.IspTypeChanged a = (ConnectProtoParser.IspTypeChanged) m;
            a.type = e(a.type, BaseNativeParser.IspType.values());
        } else if (m instanceof ConnectProtoParser.UpdateIgnorePushAck) {
            ConnectProtoParser.UpdateIgnorePushAck a = (ConnectProtoParser.UpdateIgnorePushAck) m;
            a.result = e(a.result, ConnectProtoParser.UpdateIgnorePushAck.Result.values());
            a.type = e(a.type, ConnectProtoParser.PushType.values());
            a.is_ignore = flag(a.is_ignore);
        } else if (m instanceof ConnectProtoParser.GetTicketAck) {
            ConnectProtoParser.GetTicketAck a = (ConnectProtoParser.GetTicketAck) m;
            a.result = e(a.result, ConnectProtoParser.GetTicketAck.Result.values());
            a.appid = n(a.appid);
            a.imid = n(a.imid);
            a.ticket = data(a.ticket);
            a.expire = n(a.expire);
            a.timestamp = n(a.timestamp);
        } else if (m instanceof ConnectProtoParser.AntiRequest) {
            ConnectProtoParser.AntiRequest a = (ConnectProtoParser.AntiRequest) m;
            a.req = data(a.req);
            a.max_version = n(a.max_version);
        } else if (m instanceof LoginProtoParser.LoginAck) {
            LoginProtoParser.LoginAck a = (LoginProtoParser.LoginAck) m;
            a.result = e(a.result, LoginProtoParser.LoginAckResult.values());
            a.uid = n(a.uid);
            a.passport = s(a.passport);
            a.udb = s(a.udb);
            a.ticket = data(a.ticket);
            a.cookie = data(a.cookie);
            a.cookie_keyver = n(a.cookie_keyver);
            a.client_isp = e(a.client_isp, BaseNativeParser.IspType.values());
            a.media_proxy_entry = servers(a.media_proxy_entry);
            a.image_download_url_list = strings(a.image_download_url_list);
            a.image_upload_url_list = strings(a.image_upload_url_list);
            a.picture_download_url_list = strings(a.picture_download_url_list);
            a.picture_upload_url_list = strings(a.picture_upload_url_list);
            a.voice_download_url_list = strings(a.voice_download_url_list);
            a.voice_upload_url_list = strings(a.voice_upload_url_list);
        } else if (m instanceof LoginProtoParser.LoginEvent) {
            LoginProtoParser.LoginEvent a = (LoginProtoParser.LoginEvent) m;
            a.event = e(a.event, LoginProtoParser.LoginAckResult.values());
            a.kick_note = s(a.kick_note);
        } else if (m instanceof LoginProtoParser.SetMyStateAck) {
            LoginProtoParser.SetMyStateAck a = (LoginProtoParser.SetMyStateAck) m;
            a.result = e(a.result, LoginProtoParser.SetMyStateAck.Result.values());
        } else if (m instanceof LoginProtoParser.ImageCodeReq) {
            LoginProtoParser.ImageCodeReq a = (LoginProtoParser.ImageCodeReq) m;
            a.pid = s(a.pid);
            a.image = data(a.image);
            a.context = s(a.context);
        }
    }

    private void userFields(IProto m) {
        if (m instanceof UserProtoParser.ImLoginAck) {
            UserProtoParser.ImLoginAck a = (UserProtoParser.ImLoginAck) m;
            a.imid = n(a.imid);
        } else if (m instanceof UserProtoParser.ClientConfigAck) {
            UserProtoParser.ClientConfigAck a = (UserProtoParser.ClientConfigAck) m;
            a.cmcc = s(a.cmcc);
            a.ctl = s(a.ctl);
            a.unicom = s(a.unicom);
        } else if (m instanceof UserProtoParser.KickSomeClientAck) {
            UserProtoParser.KickSomeClientAck a = (UserProtoParser.KickSomeClientAck) m;
            a.result = e(a.result, UserProtoParser.Result.values());
        } else if (m instanceof UserProtoParser.GetOnlineStatusAck) {
            UserProtoParser.GetOnlineStatusAck a = (UserProtoParser.GetOnlineStatusAck) m;
            a.type_list = ints(a.type_list);
            a.timestamp_list = ints(a.timestamp_list);
            a.desc_list = strings(a.desc_list);
        } else if (m instanceof UserProtoParser.ImUpdateMyPortrait1x1Ack) {
            UserProtoParser.ImUpdateMyPortrait1x1Ack a = (UserProtoParser.ImUpdateMyPortrait1x1Ack) m;
            a.result = e(a.result, UserProtoParser.Result.values());
        } else if (m instanceof UserProtoParser.ImUserInfoAck) {
            UserProtoParser.ImUserInfoAck a = (UserProtoParser.ImUserInfoAck) m;
            a.imid = n(a.imid);
            a.user_list = list(a.user_list, new Item<UserProtoParser.ImUserInfo>() {
                @Override
                public UserProtoParser.ImUserInfo io(UserProtoParser.ImUserInfo item) {
                    return userInfo(item);
                }
            });
        } else if (m instanceof UserProtoParser.ImUserDetailAck) {
            UserProtoParser.ImUserDetailAck a = (UserProtoParser.ImUserDetailAck) m;
            a.detail = detail(a.detail);
            a.portrait_url = s(a.portrait_url);
        } else if (m instanceof UserProtoParser.ImUserStatusAck) {
            UserProtoParser.ImUserStatusAck a = (UserProtoParser.ImUserStatusAck) m;
            a.status_list = list(a.status_list, new Item<UserProtoParser.UserStatus>() {
                @Override
                public UserProtoParser.UserStatus io(UserProtoParser.UserStatus item) {
                    UserProtoParser.UserStatus r = item != null ? item : new UserProtoParser.UserStatus();
                    r.uid = n(r.uid);
                    r.im_state = e(r.im_state, UserProtoParser.ImUserState.values());
                    return r;
                }
            });
        } else if (m instanceof UserProtoParser.ImBuddyRemarkAck) {
            UserProtoParser.ImBuddyRemarkAck a = (UserProtoParser.ImBuddyRemarkAck) m;
            a.uid_list = ints(a.uid_list);
            a.remark_list = strings(a.remark_list);
        } else if (m instanceof UserProtoParser.ImUserPortrait1x1Ack) {
            UserProtoParser.ImUserPortrait1x1Ack a = (UserProtoParser.ImUserPortrait1x1Ack) m;
            a.type = n(a.type);
            a.uid_list = ints(a.uid_list);
            a.url_list = strings(a.url_list);
        } else if (m instanceof UserProtoParser.ImMyInfoAck) {
            UserProtoParser.ImMyInfoAck a = (UserProtoParser.ImMyInfoAck) m;
            a.detail = detail(a.detail);
        } else if (m instanceof UserProtoParser.ImUpdateMyInfoAck) {
            UserProtoParser.ImUpdateMyInfoAck a = (UserProtoParser.ImUpdateMyInfoAck) m;
            a.result = e(a.result, UserProtoParser.Result.values());
        } else if (m instanceof UserProtoParser.ImUpdateRemarkAck) {
            UserProtoParser.ImUpdateRemarkAck a = (UserProtoParser.ImUpdateRemarkAck) m;
            a.result = e(a.result, UserProtoParser.Result.values());
            a.uid = n(a.uid);
            a.remark = s(a.remark);
        } else if (m instanceof UserProtoParser.ImLastLogoutAck) {
            UserProtoParser.ImLastLogoutAck a = (UserProtoParser.ImLastLogoutAck) m;
            a.uid_list = ints(a.uid_list);
            a.time_list = ints(a.time_list);
        } else if (m instanceof UserProtoParser.QueryUserPassAck) {
            UserProtoParser.QueryUserPassAck a = (UserProtoParser.QueryUserPassAck) m;
            a.result = e(a.result, UserProtoParser.Result.values());
            a.user = s(a.user);
            a.pass = s(a.pass);
        } else if (m instanceof UserProtoParser.ImBuddyVipAck) {
            UserProtoParser.ImBuddyVipAck a = (UserProtoParser.ImBuddyVipAck) m;
            a.vip_list = list(a.vip_list, new Item<UserProtoParser.UserVipInfo>() {
                @Override
                public UserProtoParser.UserVipInfo io(UserProtoParser.UserVipInfo item) {
                    UserProtoParser.UserVipInfo r = item != null ? item : new UserProtoParser.UserVipInfo();
                    r.uid = n(r.uid);
                    r.grade = n(r.grade);
                    return r;
                }
            });
        }
    }
}
