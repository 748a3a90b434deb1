/*
 * Sends account requests for the client: the two avatar methods make HTTP calls on a
 * VLTaskScheduler worker, and the seven proto methods send protobuf messages through the shared
 * XmanProtoHandler singleton. Each proto method fills a request builder and wraps it in an
 * XmanProto envelope whose uri names the message type. It then writes the envelope, either without
 * a listener or with an IProtoListener that turns the matching ack into a VLResHandler callback.
 * Errors reach the handler as codes: -1 for a canceled schedule, -2 for a proto timeout, and -3
 * for a server-side failure or an exception. Results arrive later on callbacks, so the true that
 * proto methods return only means the write call was made.
 */
package net.zendalia.yuntu.login;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.zendalia.vl.VLBlock;
import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.vl.VLTaskScheduler;
import net.zendalia.vl.VLUtils;
import net.zendalia.yuntu.HuahuaApplication;
import net.zendalia.yuntu.HuahuaPreference;
import net.zendalia.yuntu.protocol.IProtoListener;
import net.zendalia.yuntu.protocol.XmanCs.GetNotifications;
import net.zendalia.yuntu.protocol.XmanCs.LogoutAck;
import net.zendalia.yuntu.protocol.XmanCs.LogoutReq;
import net.zendalia.yuntu.protocol.XmanCs.MyInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.MyInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.NameSettingAck;
import net.zendalia.yuntu.protocol.XmanCs.NameSettingReq;
import net.zendalia.yuntu.protocol.XmanCs.ReportDeviceInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.Result;
import net.zendalia.yuntu.protocol.XmanCs.SessionAck;
import net.zendalia.yuntu.protocol.XmanCs.SessionReq;
import net.zendalia.yuntu.protocol.XmanCs.SetUserExtraInfoAck;
import net.zendalia.yuntu.protocol.XmanCs.SetUserExtraInfoReq;
import net.zendalia.yuntu.protocol.XmanCs.UserExtraInfo;
import net.zendalia.yuntu.protocol.XmanCs.XmanProto;
import net.zendalia.yuntu.protocol.XmanProtoHandler;
import net.zendalia.yuntu.protocol.XmanResultNo;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LoginProto {
    /**
     * Length of the random multipart boundary. The 64 characters below are letters, digits, '-'
     * and '_', all legal in a boundary, and a fresh 30-character value is unlikely to occur inside
     * the image bytes.
     */
    private static final int MULTIPART_BOUNDARY_LEN = 30;
    private static final char[] MULTIPART_BOUNDARY_CHARS =
            "-_1234567890abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
                    .toCharArray();

    /**
     * Fetches avatar image bytes on a scheduled worker and hands them to resHandler through
     * setParam. The method returns at once, and the result only ever comes through the handler.
     */
    public static final void httpGetAvatar(
            final long uid,
            final String token,
            final VLResHandler resHandler
    ) {
        VLTaskScheduler.instance.schedule(
                0,
                2,
                new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        // A canceled task reports -1 and returns before any connection is opened,
                        // so there is nothing to disconnect.
                        if (canceled) {
                            if (resHandler != null) {
                                resHandler.handlerError(-1, "schedule canceled");
                            }
                            return;
                        }
                        HttpURLConnection urlConnection = null;
                        try {
                            // uid fills both the uid and to_uid query parameters, so the request
                            // names the same account twice.
                            String uri = "http://download.example/account/avatar?uid=" +
                                    uid + "&to_uid=" + uid + "&token=" + token;
                            URL url = new URL(uri);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            urlConnection.setDoOutput(false);
                            urlConnection.setDoInput(true);
                            // Redirects are not followed. A 3xx reply is read as a body here,
                            // while for a status of 400 or above HttpURLConnection's
                            // getInputStream throws, and that ends in the catch as -3.
                            urlConnection.setInstanceFollowRedirects(false);
                            // set User-Agent and Accept
                            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                            urlConnection.setRequestProperty("Accept", "*/*");

                            // read response
                            int resCode = urlConnection.getResponseCode();
                            // The body is copied in 256-byte chunks until read returns -1, so the
                            // whole image sits in memory before it is handed over.
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            int len = 0;
                            byte[] buffer = new byte[256];
                            InputStream ins = urlConnection.getInputStream();
                            while ((len = ins.read(buffer)) >= 0) {
                                baos.write(buffer, 0, len);
                            }
                            // set response data
                            if (resHandler != null) {
                                // The bytes are set before handlerSuccess fires, so the success
                                // callback can read them as its parameter.
                                resHandler.setParam(baos.toByteArray());
                                resHandler.handlerSuccess();
                            }
                        } catch (Exception e) {
                            if (resHandler != null) {
                                // Any exception from URL parsing, connecting or reading maps to
                                // -3, with the exception message appended.
                                resHandler.handlerError(-3, "exception : " + e.getMessage());
                            }
                        } finally {
                            if (urlConnection != null) {
                                // The finally block runs on success, on error and after
                                // exceptions, so the connection is released on every path that
                                // opened one.
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
        );
    }

    /**
     * Uploads avatar bytes as one multipart/form-data part. The body is built fully in memory
     * first, then posted with a fixed length, and the server's JSON rescode decides success or
     * failure.
     */
    public static final void httpSetAvatar(
            final long uid,
            final String token,
            final byte[] avatar,
            final VLResHandler resHandler
    ) {
        VLTaskScheduler.instance.schedule(
                0,
                2,
                new VLBlock() {
                    @Override
                    protected void process(boolean canceled) {
                        if (canceled) {
                            if (resHandler != null) {
                                resHandler.handlerError(-1, "schedule canceled");
                            }
                            return;
                        }
                        HttpURLConnection urlConnection = null;
                        try {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // A new boundary is drawn for each call. The same string must appear
                            // in the body delimiters and in the Content-Type header.
                            String boundary = VLUtils.stringRandomGenerate(
                                    MULTIPART_BOUNDARY_CHARS, MULTIPART_BOUNDARY_LEN);
                            // "--" + boundary + "\r\n"
                            try {
                                // Body layout: "--B\r\n", three part headers, a blank line, the
                                // raw avatar bytes, then "\r\n--B--\r\n". With a 30-character
                                // boundary the opening delimiter line is 34 bytes and the closing
                                // one is 38.
                                baos.write(("--" + boundary + "\r\n").getBytes());
                                // "Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.gif\"\r\n"
                                baos.write("Content-Disposition: form-data; name=\"avatar\"; filename=\"avatar.gif\"\r\n".getBytes());
                                // "Content-Type: application/octet-stream\r\n"
                                baos.write("Content-Type: application/octet-stream\r\n".getBytes());
                                // "Content-Transfer-Encoding: binary\r\n\r\n"
                                baos.write("Content-Transfer-Encoding: binary\r\n\r\n".getBytes());
                                // avatar
                                baos.write(avatar);
                                // "\r\n--" + boundary + "--\r\n"
                                baos.write(("\r\n--" + boundary + "--\r\n").getBytes());
                            } catch (Exception e3) {
                            }
                            // The array length is the exact Content-Length used for fixed-length
                            // streaming below.
                            byte[] body = baos.toByteArray();

                            // open
                            String uri = "http://upload.example/setting/avatar?uid=" + uid + "&token=" + token;
                            URL url = new URL(uri);
                            urlConnection = (HttpURLConnection) url.openConnection();
                            // Asking for output makes HttpURLConnection send the request as a POST
                            // rather than a GET.
                            urlConnection.setDoOutput(true);
                            urlConnection.setDoInput(true);
                            urlConnection.setInstanceFollowRedirects(false);
                            // set User-Agent and Accept
                            urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                            urlConnection.setRequestProperty("Accept", "*/*");
                            // The header boundary must match the one written into body, or the
                            // server cannot split the part.
                            urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                            // This must be set before getOutputStream connects. It sends a
                            // Content-Length of body.length and streams the bytes without
                            // buffering them again; writing a different count fails.
                            urlConnection.setFixedLengthStreamingMode(body.length);

                            // write
                            urlConnection.getOutputStream().write(body);

                            // read response
                            int resCode = urlConnection.getResponseCode();
                            if (resCode != HttpURLConnection.HTTP_OK) {
                            }

                            // The reply is read the same way as the download, in 256-byte chunks
                            // into a second buffer.
                            ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
                            int len = 0;
                            byte[] buffer = new byte[256];
                            InputStream ins = urlConnection.getInputStream();
                            while ((len = ins.read(buffer)) >= 0) {
                                baos1.write(buffer, 0, len);
                            }

                            // response data
                            String content = baos1.toString("UTF-8");
                            // nextValue returns whatever JSON value comes first. If it is not an
                            // object, the cast throws ClassCastException, which ends in the catch
                            // as -3.
                            JSONTokener jsonTokener = new JSONTokener(content);
                            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
                            // getInt throws if "rescode" is missing, which also ends as -3. A
                            // value of 0 means the upload succeeded.
                            int uploadResCode = jsonObject.getInt("rescode");
                            if (uploadResCode != 0) {
                                // For a nonzero code the error text is "code,information". For
                                // example, a rescode of 5 with information "bad" gives "5,bad". A
                                // missing "information" key throws instead and falls to the catch.
                                String information = jsonObject.getString("information");
                                if (resHandler != null) {
                                    resHandler.handlerError(-3, uploadResCode + "," + information);
                                }
                                // Returning from inside try still runs the finally block, so the
                                // connection is disconnected here too.
                                return;
                            }
                            if (resHandler != null) {
                                // Upload success carries no parameter, so the handler gets only
                                // the success signal.
                                resHandler.handlerSuccess();
                            }
                        } catch (Exception e) {
                            if (resHandler != null) {
                                resHandler.handlerError(-3, "exception : " + e.getMessage());
                            }
                        } finally {
                            if (urlConnection != null) {
                                urlConnection.disconnect();
                            }
                        }
                    }
                }
        );
    }
    /**
     * report device info
     */
    public static boolean protoReportDeviceInfo(String language,
                                                String platform, String deviceId, String clientVersion, String pushId) {
        // Fire-and-forget: the write has no listener, so no ack or timeout is handled here.
        // Generated protobuf string setters reject null, so every argument must be non-null.
        XmanProto.Builder xBuilder = XmanProto.newBuilder();

        xBuilder.setUri(XmanProto.Type.REPORT_DEVICE_INFO_REQ);

        ReportDeviceInfoReq.Builder rdirBuilder = ReportDeviceInfoReq
                .newBuilder();
        rdirBuilder.setLanguage(language);
        rdirBuilder.setPlatform(platform);
        rdirBuilder.setDeviceId(deviceId);
        rdirBuilder.setClientVersion(clientVersion);
        rdirBuilder.setPushId(pushId);

        xBuilder.setReportDeviceInfoReq(rdirBuilder);

        XmanProtoHandler.getInstance().write(xBuilder);
        return true;
    }

    /**
     * Also fire-and-forget. The GetNotifications body has no fields set, and any reply is handled
     * outside this method.
     */
    public static boolean protoGetNotifications() {
        XmanProto.Builder xBuilder = XmanProto.newBuilder();

        xBuilder.setUri(XmanProto.Type.GET_NOTIFICATIONS);

        GetNotifications.Builder gnBuilder = GetNotifications.newBuilder();

        xBuilder.setGetNotifications(gnBuilder);

        XmanProtoHandler.getInstance().write(xBuilder);
        return true;
    }

    /**
     * Sends a partial settings update. Each nullable argument left null leaves that field unset on
     * UserExtraInfo, so only the non-null settings travel; Integer values are unboxed into the int
     * setters.
     */
    public static final boolean protoSetUserExtraInfo(
            String residence,
            Integer cloudBackupState,
            Integer travelPhotosState,
            Integer babyPhotosState,
            Integer cloudBackupWifi,
            Integer cloudBackup3g,
            final VLResHandler resHandler) {
        // set params
        UserExtraInfo.Builder userInfoBuilder = UserExtraInfo.newBuilder();
        if (residence != null)
            userInfoBuilder.setSettleCity(residence);
        if (cloudBackupState != null)
            userInfoBuilder.setAllowCloudAlbum(cloudBackupState);
        if (travelPhotosState != null)
            userInfoBuilder.setAllowTravelAlbum(travelPhotosState);
        if (babyPhotosState != null)
            userInfoBuilder.setAllowBabyAlbum(babyPhotosState);
        if (cloudBackupWifi != null)
            userInfoBuilder.setAllowWifi(cloudBackupWifi);
        if (cloudBackup3g != null)
            userInfoBuilder.setAllow3G(cloudBackup3g);

        // proto buf
        SetUserExtraInfoReq.Builder srBuilder = SetUserExtraInfoReq
                .newBuilder();
        // The nested builder is passed in as is, and protobuf builds it into the request message
        // at this point.
        srBuilder.setUexinfo(userInfoBuilder);
        XmanProto.Builder xBuilder = XmanProto.newBuilder();
        xBuilder.setUri(XmanProto.Type.SET_USER_EXTRA_INFO_REQ);
        xBuilder.setSetUserExtraReq(srBuilder);

        // send
        XmanProtoHandler
                .getInstance()
                .write(xBuilder, new IProtoListener() {
                    // A timeout reported by XmanProtoHandler becomes -2, and no ack is delivered.
                    @Override
                    public void handleProtoTimeout() {
                        if (resHandler != null) {
                            resHandler.handlerError(
                                    -2,
                                    "protoSetUserExtraInfo timeout "
                            );
                        }
                    }

                    @Override
                    public void handleProto(XmanProto xProto) {
                        // The listener reads the ack field that matches the request type from the
                        // reply envelope.
                        SetUserExtraInfoAck ack = xProto.getSetUserExtraAck();
                        VLDebug.Assert(ack != null);
                        // Result
                        Result result = ack.getResult();
                        // A Result with a code other than SUCCESS becomes -3 with the "code,error"
                        // text. Otherwise the ack goes to setParam before handlerSuccess, so
                        // callers can read server-returned fields.
                        if (result != null) {
                            if (result.getResultNo() != XmanResultNo.ResultNo.SUCCESS) {
                                if (resHandler != null) {
                                    resHandler.handlerError(
                                            -3,
                                            "protoSetUserExtraInfo result error : " + result.getResultNo() + "," + result.getError()
                                    );
                                }
                            } else {
                                if (resHandler != null) {
                                    resHandler.setParam(ack);
                                    resHandler.handlerSuccess();
                                }
                            }
                        } else {
                            if (resHandler != null) {
                                resHandler.setParam(ack);
                                resHandler.handlerSuccess();
                            }
                        }
                    }
                }
                );

        return true;
    }

    /**
     * Sets the display name. name must be non-null for the generated setter, and the reply is
     * handled with the same SUCCESS check as the other acknowledged requests.
     */
    public static final boolean protoNameSetting(
            String name,
            final VLResHandler resHandler) {
        // proto buf
        NameSettingReq.Builder srBuilder = NameSettingReq.newBuilder();
        srBuilder.setName(name);
        XmanProto.Builder xBuilder = XmanProto.newBuilder();
        xBuilder.setUri(XmanProto.Type.NAME_SETTING_REQ);
        xBuilder.setNameSettingReq(srBuilder);

        // send
        XmanProtoHandler
                .getInstance()
                .write(xBuilder, new IProtoListener() {
                    @Override
                    public void handleProtoTimeout() {
                        if (resHandler != null) {
                            resHandler.handlerError(
                                    -2,
                                    "protoNameSetting timeout "
                            );
                        }
                    }

                    @Override
                    public void handleProto(XmanProto xProto) {
                        // The NameSettingAck is the parameter on success. Failures surface as -3
                        // with the result code and error text.
                        NameSettingAck ack = xProto.getNameSettingAck();
                        VLDebug.Assert(ack != null);
                        // Result
                        Result result = ack.getResult();
                        if (result != null) {
                            if (result.getResultNo() != XmanResultNo.ResultNo.SUCCESS) {
                                if (resHandler != null) {
                                    resHandler.handlerError(
                                            -3,
                                            "protoNameSetting result error : " + result.getResultNo() + "," + result.getError()
                                    );
                                }
                            } else {
                                if (resHandler != null) {
                                    resHandler.setParam(ack);
                                    resHandler.handlerSuccess();
                                }
                            }
                        } else {
                            if (resHandler != null) {
                                resHandler.setParam(ack);
                                resHandler.handlerSuccess();
                            }
                        }
                    }
                }
                );

        return true;
    }

    /**
     * Opens or checks a session with an empty SessionReq. The caller receives the SessionAck
     * through setParam when the result is SUCCESS or absent.
     */
    public static final boolean protoSession(final VLResHandler resHandler) {
        // proto buf
        SessionReq.Builder srBuilder = SessionReq.newBuilder();
        XmanProto.Builder xBuilder = XmanProto.newBuilder();
        xBuilder.setUri(XmanProto.Type.SESSION_REQ);
        xBuilder.setSessionReq(srBuilder);

        // send
        XmanProtoHandler
                .getInstance()
                .write(xBuilder, new IProtoListener() {
                    @Override
                    public void handleProtoTimeout() {
                        if (resHandler != null) {
                            resHandler.handlerError(
                                    -2,
                                    "protoSession timeout "
                            );
                        }
                    }

                    @Override
                    public void handleProto(XmanProto xProto) {
                        SessionAck ack = xProto.getSessionAck();
                        VLDebug.Assert(ack != null);
                        // Result
                        Result result = ack.getResult();
                        if (result != null) {
                            if (result.getResultNo() != XmanResultNo.ResultNo.SUCCESS) {
                                if (resHandler != null) {
                                    resHandler.handlerError(
                                            -3,
                                            "protoSession result error : " + result.getResultNo() + "," + result.getError()
                                    );
                                }
                            } else {
                                if (resHandler != null) {
                                    resHandler.setParam(ack);
                                    resHandler.handlerSuccess();
                                }
                            }
                        } else {
                            if (resHandler != null) {
                                resHandler.setParam(ack);
                                resHandler.handlerSuccess();
                            }
                        }
                    }
                }
                );

        return true;
    }

    /**
     * Requests the current user's info. The login kind is inferred from the account string's
     * shape, and third-party credentials stored in preferences are attached for the QQ and Sina
     * kinds.
     */
    public static final boolean protoMyInfo(
            String account,
            final VLResHandler resHandler) {
        // 1 is the fallback type. For example, "alice" matches no rule, stays 1 and sends no
        // openId or accessToken. A null account throws on startsWith before anything is sent.
        int userType = 1;
        String openId = null;
        String accessToken = null;
        // Both the "86" prefix and the "xm" suffix are required. "86abcxm" gives type 0, while
        // "86abc" falls through to type 1.
        if (account.startsWith("86") && account.endsWith("xm")) {
            userType = 0;
        } else if (account.startsWith("qq_")) {
            userType = 2;
            HuahuaPreference preference = HuahuaApplication.getPreference();
            // Missing preference keys yield "", so a QQ account without saved credentials still
            // sends empty openId and accessToken fields rather than omitting them.
            openId = preference.getString("qq_openid", "");
            accessToken = preference.getString("qq_accessToken", "");
        } else {
            // This rule is tested only after the "qq_" rule fails. "sina_x" gives type 3 and reads
            // the sina_openid and sina_token preferences.
            if (account.startsWith("sina_")) {
                userType = 3;
                HuahuaPreference preference = HuahuaApplication.getPreference();
                openId = preference.getString("sina_openid", "");
                accessToken = preference.getString("sina_token", "");
            }
        }

        // proto buf
        XmanProto.Builder xBuilder = XmanProto.newBuilder();
        xBuilder.setUri(XmanProto.Type.MY_INFO_REQ);
        MyInfoReq.Builder mirBuilder = MyInfoReq.newBuilder();
        mirBuilder.setUserType(userType);
        // Only the type 2 and 3 branches assign these. For types 0 and 1 they stay null, and the
        // fields are left unset instead of failing in the generated setters.
        if (openId != null)
            mirBuilder.setOpenId(openId);
        if (accessToken != null)
            mirBuilder.setAccessToken(accessToken);
        xBuilder.setMyInfoReq(mirBuilder);

        // send
        XmanProtoHandler
                .getInstance()
                .write(xBuilder, new IProtoListener() {
                    @Override
                    public void handleProtoTimeout() {
                        if (resHandler != null) {
                            resHandler.handlerError(
                                    -2,
                                    "protoMyInfo timeout "
                            );
                        }
                    }

                    @Override
                    public void handleProto(XmanProto xProto) {
                        // On SUCCESS, or when the result is absent, the handler receives the whole
                        // MyInfoAck through setParam.
                        MyInfoAck ack = xProto.getMyInfoAck();
                        VLDebug.Assert(ack != null);
                        // Result
                        Result result = ack.getResult();
                        if (result != null) {
                            if (result.getResultNo() != XmanResultNo.ResultNo.SUCCESS) {
                                if (resHandler != null) {
                                    resHandler.handlerError(
                                            -3,
                                            "protoMyInfo result error : " + result.getResultNo() + "," + result.getError()
                                    );
                                }
                            } else {
                                if (resHandler != null) {
                                    resHandler.setParam(ack);
                                    resHandler.handlerSuccess();
                                }
                            }
                        } else {
                            if (resHandler != null) {
                                resHandler.setParam(ack);
                                resHandler.handlerSuccess();
                            }
                        }
                    }
                }
                );

        return true;
    }

    /**
     * Sends an empty LogoutReq and reports through resHandler with the same -2 and -3 conventions.
     * Nothing local is cleared here; that is left to whoever handles the callback.
     */
    public static final boolean protoLogout(
            final VLResHandler resHandler
    ) {
        // proto buf
        XmanProto.Builder xBuilder = XmanProto.newBuilder();
        xBuilder.setUri(XmanProto.Type.LOGOUT_REQ);
        LogoutReq.Builder mirBuilder = LogoutReq.newBuilder();
        xBuilder.setLogoutReq(mirBuilder);

        // send
        XmanProtoHandler
                .getInstance()
                .write(xBuilder, new IProtoListener() {
                    @Override
                    public void handleProtoTimeout() {
                        if (resHandler != null) {
                            resHandler.handlerError(
                                    -2,
                                    "protoLogout timeout "
                            );
                        }
                    }

                    @Override
                    public void handleProto(XmanProto xProto) {
                        LogoutAck ack = xProto.getLogoutAck();
                        VLDebug.Assert(ack != null);
                        // Result
                        Result result = ack.getResult();
                        // As in the other acknowledged requests, an ack without a Result counts as
                        // success and is passed to setParam.
                        if (result != null) {
                            if (result.getResultNo() != XmanResultNo.ResultNo.SUCCESS) {
                                if (resHandler != null) {
                                    resHandler.handlerError(
                                            -3,
                                            "protoLogout result error : " + result.getResultNo() + "," + result.getError()
                                    );
                                }
                            } else {
                                if (resHandler != null) {
                                    resHandler.setParam(ack);
                                    resHandler.handlerSuccess();
                                }
                            }
                        } else {
                            if (resHandler != null) {
                                resHandler.setParam(ack);
                                resHandler.handlerSuccess();
                            }
                        }
                    }
                }
                );

        return true;
    }
}
