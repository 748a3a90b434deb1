/*
 * Builds and parses the bracket-tag markup carried in message text: image, voice, phone and portal
 * tags. It also converts protocol and forum records into MessageInfo, ForumMessage and UserInfo
 * objects. Each tag pattern is compiled once from a begin/end pair and matches only bodies free of
 * square brackets. extractTaggedInfo turns every match into a TaggedInfo that holds the match
 * offsets and the inner body. The only mutable shared state is mForumNick, a concurrent map of
 * nicknames per forum used when composing outgoing forum messages.
 */
package com.duowan.mobile.im.utils;

import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.TextUtils;

import com.duowan.mobile.framework.ServiceConfig;
import com.duowan.mobile.im.db.ForumManager;
import com.duowan.mobile.im.db.IMUserManager;
import com.duowan.mobile.im.model.ForumInfo;
import com.duowan.mobile.im.model.ForumMessage;
import com.duowan.mobile.im.model.MessageInfo;
import com.duowan.mobile.im.model.UserInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.parser.ImProtoParser;
import com.duowan.mobile.parser.UserProtoParser;
import com.duowan.mobile.service.Config;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.KeywordFilter;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.T9SearchEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MessageUtils {
    public static final int DEFAULT_GROUP_ID = 1;
    public static final int INVALID_GROUP_ID = -1;
    public static final int FORUM_GROUP_ID = -2;
    private static final String PHONE_BEGIN = "[dyphone]";
    private static final String PHONE_END = "[/dyphone]";
    /**
     * Requires a body of at least one character with no '[' or ']'. Empty tags and nested tags
     * therefore never match.
     */
    private static final String REG_NO_TAG = "[^\\[\\]]+";
    private static final String IMAGE_BEGIN = "[dyimg]";
    private static final String IMAGE_END = "[/dyimg]";
    /**
     * Begins with IMAGE_BEGIN, but ImagePattern cannot match a voice tag because its body would
     * contain "[dysnd]".
     */
    private static final String VOICE_BEGIN = "[dyimg][dysnd]";
    private static final String VOICE_END = "[/dysnd][/dyimg]";
    private static final String PORTAL_BEGIN = "[dygame]";
    private static final String PORTAL_END = "[/dygame]";
    /**
     * The match is greedy and is used only by isNormalMsg. Any text holding "[dy" followed
     * somewhere later by "]" counts as tagged, even when it is not a complete tag pair.
     */
    private static final String REG_YY_TAG = "\\[dy.+\\]";
    private static final String HTTP_PREFIX = "http://";
    public static final String REG_URL = "\\(?(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|]";

    private static final Pattern PhonePattern = getPatternForTags(PHONE_BEGIN, PHONE_END);
    private static final Pattern ImagePattern = getPatternForTags(IMAGE_BEGIN, IMAGE_END);
    private static final Pattern VoicePattern = getPatternForTags(VOICE_BEGIN, VOICE_END);
    private static final Pattern PortalPattern = getPatternForTags(PORTAL_BEGIN, PORTAL_END);
    public static final Pattern UrlPattern = Pattern.compile(REG_URL, Pattern.CASE_INSENSITIVE);
    private static final char SPACE = ' ';
    /**
     * Maps forum id to nickname. addForumNick writes it, and only with non-empty names;
     * getSendForumMessage reads it; clearForumNick empties it.
     */
    private static ConcurrentHashMap<Integer, String> mForumNick = new ConcurrentHashMap<Integer, String>();
    
    /**
     * start and end are the offsets of the whole match, tags included, with end exclusive. content
     * is the inner body for tag matches and the matched text itself for URLs.
     */
    public static class TaggedInfo {
        public int start;
        public int end;
        public String content;
        public TaggedInfo(int startPos, int endPos, String text) {
            start = startPos;
            end = endPos;
            content = text;
        }
    }
   
    public static String createImageMsg(String imageUrl){
        return IMAGE_BEGIN+imageUrl+IMAGE_END;
    }
    
    /**
     * The duration text is placed before the voice tags, and processVoiceMessage later treats
     * everything before the first voice tag as that duration.
     */
    public static String createVoiceMsg(String duration, String path){
        StringBuilder sb = new StringBuilder(duration);
        sb.append(VOICE_BEGIN);
        sb.append(path);
        sb.append(VOICE_END);
        return sb.toString();
    }
    
    public static boolean isUrl(final String url) {
        final boolean ret;
        if (url == null) {
            ret = false;
        } else {
            String reg_url = "^" + REG_URL + "$";
            ret = Pattern.matches(reg_url, url);
        }
        return ret;
    }
    
    /**
     * Consumes the matcher from its current position and returns an empty list when there is no
     * match.
     */
    private static List<TaggedInfo> extractTaggedInfo(String message, Matcher m, String begin, String end) {
        List<TaggedInfo> infoList = new ArrayList<TaggedInfo>();
        while (m.find()) {
            String content = getContent(message, m.start(), m.end(), begin, end);
            infoList.add(new TaggedInfo(m.start(), m.end(), content));
        }
        return infoList;
    }
    
    /**
     * Escapes brackets only, so "[dyimg]" becomes "\[dyimg\]". Tags with other regex
     * metacharacters would not be escaped.
     */
    private static String convertTagToReg(String tag) {
        return tag.replace("[", "\\[").replace("]", "\\]");
    }
    
    private static Pattern getPatternForTags(String beginTag, String endTag) {
        return Pattern.compile(convertTagToReg(beginTag) + REG_NO_TAG + convertTagToReg(endTag));
    }
    
    /**
     * Strips the tag lengths from the match bounds. Example: "[dyimg]a.jpg[/dyimg]" matches 0..20,
     * and with tag lengths 7 and 8 this gives substring(7, 12), which is "a.jpg".
     */
    private static String getContent(String msg, int start, int end, String beginTag, String endTag) {
        return msg.substring(start + beginTag.length(), end - endTag.length());
    }

    public static boolean isNormalMsg(String msg) {
        // Compiles the pattern on every call, unlike the tag patterns, which are cached in static
        // fields.
        return !Pattern.compile(REG_YY_TAG).matcher(msg).find();
    }
    
    public static boolean isPhoneMsg(String msg) {
        return PhonePattern.matcher(msg).find();
    }
    
    /**
     * Only the first phone tag is read, and its body has the form "type:ts". Example:
     * "[dyphone]2:35[/dyphone]" gives 2. The result is 0 when there is no tag, no colon, or no
     * number before the colon.
     */
    public static int getPhoneType(String msg) {
        int phoneType = 0;
        Matcher m = PhonePattern.matcher(msg);
        if (m.find()) {
            String content = getContent(msg, m.start(), m.end(), PHONE_BEGIN, PHONE_END);
            if (content != null) {
                int pos = content.indexOf(":");
                if (pos != -1) {
                    String typeStr = content.substring(0, pos);
                    if (typeStr != null) {
                        try {
                            phoneType = Integer.valueOf(typeStr);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        return phoneType;
    }
    
    /**
     * Produces the body that getPhoneType and getPhoneTimeInfo split at the first colon.
     */
    public static String getPhoneMsgText(int type, int ts) {
        return PHONE_BEGIN + type + ":" + ts + PHONE_END;
    }

    /**
     * Reads the part after the first colon, so "[dyphone]2:35[/dyphone]" gives 35. Any parse
     * failure leaves 0.
     */
    public static int getPhoneTimeInfo(String msg) {
        int i = 0;
        Matcher m = PhonePattern.matcher(msg);
        if (m.find()) {
            String content = getContent(msg, m.start(), m.end(), PHONE_BEGIN, PHONE_END);
            if (content != null) {
                int pos = content.indexOf(":");
                if (pos != -1) {
                    String typeStr = content.substring(pos + 1, content.length());
                    if (typeStr != null) {
                        try {
                            i = Integer.valueOf(typeStr);
                        } catch (NumberFormatException e) {
                        }
                    }
                }
            }
        }
        return i;
    }
    
    public static boolean isImageMessage(String msg) {
        return ImagePattern.matcher(msg).find();
    }
    
    public static List<TaggedInfo> getPortalInfo(String msg) {
        Matcher m = PortalPattern.matcher(msg);
        return extractTaggedInfo(msg, m, PORTAL_BEGIN, PORTAL_END);
    }
    
    public static List<TaggedInfo> getImageInfo(String msg) {
        Matcher m = ImagePattern.matcher(msg);
        return extractTaggedInfo(msg, m, IMAGE_BEGIN, IMAGE_END);
    }
    
    public static boolean isVoiceMessage(String msg) {
        return VoicePattern.matcher(msg).find();
    }
    
    public static List<TaggedInfo> getVoiceInfo(String msg) {
        Matcher m = VoicePattern.matcher(msg);
        return extractTaggedInfo(msg, m, VOICE_BEGIN, VOICE_END);
    }
    
    /**
     * Scans with the case-insensitive UrlPattern. A leading "(" can be part of the content, since
     * REG_URL allows it.
     */
    public static List<TaggedInfo> getUrlList(String msg) {
        List<TaggedInfo> urlList = new ArrayList<TaggedInfo>();
        Matcher m = UrlPattern.matcher(msg);
        while (m.find()) {
            urlList.add(new TaggedInfo(m.start(), m.end(), msg.substring(m.start(), m.end())));
        }
        return urlList;
    }
    
    /**
     * Plain and phone texts get state 0; any other tagged text gets -2, and isSendFail reports
     * true for both. The timestamp and the uuid come from two separate clock reads.
     */
    public static MessageInfo getSendMsg(String text, int toUid, int msgId, ImProtoParser.ImMsgType type) {
        MessageInfo msg = new MessageInfo();
        msg.setFromUid(LoginInfo.getInstance().getMyUid());
        msg.setConversationId(toUid);
        msg.setMsgId(msgId);
        msg.setToUid(toUid);
        msg.setText(text);
        msg.mType = type;
        if (isNormalMsg(text) || isPhoneMsg(text)) {
            msg.setState(0);
        } else {
            msg.setState(-2);
        }
        msg.setTimeStamp(TimeUtils.curTimeInMillis());
        msg.uuid = String.valueOf(TimeUtils.curTimeInMillis());
        return msg;
    }
    
    /**
     * Like the overload above, but msgId is the current time in seconds and mType is left unset.
     */
    public static MessageInfo getSendMsg(String text, int toUid) {
        MessageInfo msg = new MessageInfo();
        msg.setFromUid(LoginInfo.getInstance().getMyUid());
        msg.setConversationId(toUid);
        msg.setMsgId(TimeUtils.curSec());
        msg.setToUid(toUid);
        msg.setText(text);
        if (isNormalMsg(text) || isPhoneMsg(text)) {
            msg.setState(0);
        } else {
            msg.setState(-2);
        }
        msg.setTimeStamp(TimeUtils.curTimeInMillis());
        msg.uuid = String.valueOf(TimeUtils.curTimeInMillis());
        return msg;
    }
    
    public static String getImageMsgText(String filePath) {
        return IMAGE_BEGIN + filePath + IMAGE_END;
    }
    
    public static <T> void removeSpans(Spannable s, TaggedInfo info, Class<T> clz) {
        removeSpans(s, info.start, info.end, clz);
    }

    /**
     * Removes every span of type clz that overlaps [start, end] as Spannable.getSpans reports it;
     * a null result is tolerated.
     */
    public static <T> void removeSpans(Spannable s, int start, int end, Class<T> clz) {
        T[] spans = s.getSpans(start, end, clz);
        if (spans != null) {
            for (T span : spans) {
                s.removeSpan(span);
            }
        }
    }
    
    /**
     * Moves the duration text to one side of the voice tags. Example:
     * "5s[dyimg][dysnd]u[/dysnd][/dyimg]" becomes "5s [dyimg]…" when sent by me and "[dyimg]… 5s"
     * otherwise. Text after the last voice tag is dropped. Text without a voice tag is returned
     * unchanged.
     */
    public static String processVoiceMessage(MessageInfo msg) {
        StringBuilder sb = new StringBuilder();
        int firstStart;
        String text = msg.getText();
        List<MessageUtils.TaggedInfo> voiceList = MessageUtils.getVoiceInfo(text);
        if (!FP.empty(voiceList)) {
            firstStart = FP.first(voiceList).start;
            String time = text.substring(0, firstStart);
            if (msg.isSentByMe()) {
                sb.append(time).append(SPACE);
            }
            sb.append(text.substring(firstStart, FP.last(voiceList).end));
            if (!msg.isSentByMe()) {
                sb.append(SPACE).append(time);
            }
            text = sb.toString();
        }
        return text;
    }
    
    public static boolean isSendFail(MessageInfo msg) {
        return msg.getState() <= 0;
    }
    
    /**
     * Returns null for null input. A forum is shown as a user in group FORUM_GROUP_ID, always
     * marked online. A missing logo gets the "url_none" marker and no portrait file.
     */
    public static UserInfo convertForumToUser(ForumInfo forum) {
        UserInfo user = null;
        if (forum != null) {
            user = new UserInfo();
            user.setForumAttribute(forum.isShowRemind());
            user.uid = forum.forumId;
            user.setNickname(forum.forumName);
            user.groupId = FORUM_GROUP_ID;
            user.state = UserProtoParser.ImUserState.IMONLINE.value();
            user.accessTime = forum.accessTime;
            if (StringUtils.isNullOrEmpty(forum.logoUrl)) {
                user.portraitUrl = "url_none";
            } else {
                user.portraitUrl = forum.logoUrl;
                user.portraitFile = getPortraitPathFromUrl(forum.logoUrl);
            }
            user.pinyin = T9SearchEngine.getPinyinSortKeyOfHanziString(user.nickname);
        }
        return user;
    }
    
    /**
     * The conversation is keyed by forum id. Messages from other senders are addressed to me, and
     * my own messages are addressed to the forum id.
     */
    public static MessageInfo convertForumMsgToMsg(ForumMessage fmsg) {
        MessageInfo msg = null;
        if (fmsg != null) {
            int myUid = LoginInfo.getInstance().getMyUid();
            msg = new MessageInfo();
            msg.setMsgId(fmsg.seqId);
            msg.setFromUid(fmsg.uid);
            msg.setToUid(fmsg.uid != myUid ? myUid : fmsg.forumId);
            msg.setText(fmsg.msg);
            msg.setConversationId(fmsg.forumId);
            msg.setState(fmsg.readState);
            msg.setTimeStamp(fmsg.timeStamp);
            msg.customBubble = fmsg.customBubble;
        }
        return msg;
    }
    
    /**
     * Reads fields of getMyInfo() without a check, so it needs the user's own profile to be
     * loaded. seqId and serverTime share the current time in seconds, while timeStamp is in
     * milliseconds.
     */
    public static ForumMessage getSendForumMessage(int forumId, String text) {
        UserInfo myInfo = IMUserManager.getInstance().getMyInfo();
        ForumMessage msg = new ForumMessage();
        msg.forumId = forumId;
        String nick = mForumNick.get(forumId);
        if (StringUtils.isNullOrEmpty(nick)) {
            msg.nickName = myInfo.nickname;
        } else {
            msg.nickName = nick;
        }
        msg.uid = myInfo.uid;
        msg.timeStamp = TimeUtils.curTimeInMillis();
        msg.serverTime = msg.seqId = TimeUtils.curSec();
        msg.msg = text;
        return msg;
    }
    
    public static ForumMessage convertImForumReceivedMsg(int forumId, int seqId, ImProtoParser.ImForumReceivedMsg imMsg) {
        ForumMessage forumMsg = new ForumMessage();
        forumMsg.forumId = forumId;
        // Turns '\r' and the paragraph separator U+2029 into '\n'; a "\r\n" pair therefore becomes
        // "\n\n".
        String content = imMsg.msg_text.replace('\r', '\n').replace('\u2029', '\n');
        forumMsg.msg = content;
        // One-element out-parameter. When Filter returns true, keywordF[0] is taken as the text to
        // store in place of the original.
        String keywordF[] = new String[1];
        if (KeywordFilter.Filter(content, keywordF)) {
            forumMsg.msg = keywordF[0];
        }
        forumMsg.nickName = imMsg.nickname;
        if (KeywordFilter.Filter(imMsg.nickname, keywordF)) {
            forumMsg.nickName = keywordF[0];
        }
        forumMsg.readState = 0;
        forumMsg.serverTime = imMsg.send_time;
        // send_time is scaled up by 1000 for localTime, while timestamp is scaled down by 1000 for
        // timeStamp, the same value the duplicate check uses.
        forumMsg.localTime = imMsg.send_time * 1000L;
        forumMsg.seqId = seqId;
        forumMsg.uid = imMsg.sender_uid;
        forumMsg.timeStamp = imMsg.timestamp / 1000L;
        return forumMsg;
    }
    
    /**
     * A message is skipped when the forum already stores one with timestamp / 1000. send_time is
     * passed as the seqId. Only the new messages are handed to media prefetch.
     */
    public static List<ForumMessage> convertImForumReceivedMsg(int forumId, List<ImProtoParser.ImForumReceivedMsg> msg_list) {
        List<ForumMessage> list = new ArrayList<ForumMessage>();
        List<String> msgList = new ArrayList<String>();
        for (ImProtoParser.ImForumReceivedMsg frmsg : msg_list) {
            if (!ForumManager.getInstance().existForumMessage(forumId, frmsg.timestamp / 1000L)) {
                msgList.add(frmsg.msg_text);
                list.add(convertImForumReceivedMsg(forumId, frmsg.send_time, frmsg));
            }
        }
        DownloadRichMsgUtil.downloadRichMessage(msgList);
        return list;
    }
    
    public static int selectPeerUid(int fromUid, int toUid) {
        return fromUid == LoginInfo.getInstance().getMyUid() ? toUid : fromUid;
    }
    
    public static void addForumNick(int forumId, String nick) {
        if (!StringUtils.isNullOrEmpty(nick)) {
            mForumNick.put(forumId, nick);
        }
    }
    
    public static void clearForumNick() {
        mForumNick.clear();
    }
    
    /**
     * Rebuilds each full tag string and removes all of its occurrences with String.replace, so
     * repeated identical tags are all cleared on their first pass.
     */
    public static String removeTaggedInfoFromMessage(String message, final String beginTag, final String endTag, final List<TaggedInfo> infoList) {
        String newMessage = message;
        for (TaggedInfo info : infoList) {
            String tagStr = beginTag + info.content + endTag;
            newMessage = newMessage.replace(tagStr, "");
        }
        return newMessage;
    }
    
    /**
     * Voice tags are stripped first, and image info is then recomputed on the stripped text so
     * that its offsets and contents match it.
     */
    public static String removeAllVoiceAndImageInfo(String message){
        String newMessage = removeTaggedInfoFromMessage(message, VOICE_BEGIN, VOICE_END, getVoiceInfo(message));
        return removeTaggedInfoFromMessage(newMessage, IMAGE_BEGIN, IMAGE_END, getImageInfo(newMessage));
    }
    
    public static String getProperMediaUrl(String content) {
        String url;
        if (content == null) {
            url = null;
        } else if (content.startsWith(HTTP_PREFIX)) {
            String[] split = TextUtils.split(content, HTTP_PREFIX);
            url = content;
            for (String str : split) {
                if (!FP.empty(str)) {
                    url = HTTP_PREFIX + str;
                    break;
                }
            }
        } else {
            url = content;
        }
        return url;
    }

    public static void saveSpNumber(Config.ENTRY entry, String number) {
        Config.getInstance().setString(entry, number);
    }

    public static String getSpNumber() {
        return UserUtils.getSpNumber();
    }
    
    /**
     * high fills the upper 32 bits and low is sign-extended before adding. Example: makeLong(1, 2)
     * is 4294967298, and makeLong(1, -1) is 4294967295.
     */
    public static long makeLong(int high, int low) {
        return ((long) high << 32) + (long) low;
    }

    /**
     * Returns the text after the last separator. That is the whole string when there is none,
     * because lastIndexOf gives -1 and pos becomes 0, and it is empty when the path ends in a
     * separator. Null in gives null out.
     */
    public static String getFileName(String filePath) {
        final String fileName;
        if (filePath != null) {
            final String slash = File.separator;
            final int pos = filePath.lastIndexOf(slash) + 1;
            fileName = filePath.substring(pos);
        } else {
            fileName = null;
        }
        return fileName;
    }
    
    /**
     * 通过url 获取保存的头像的完整路径
     */
    public static String getPortraitPathFromUrl(String url) {
        // Portrait, image and voice paths all use the same folder and naming, so URLs that share a
        // file name map to the same local file.
        return ServiceConfig.getInstance().getExternalDataFolderName() + "/" + getFileName(url);
    }
    
    /**
     * 根据url获取保存的图片路径
     */
    public static String getImagePathFromUrl(String url) {
        return ServiceConfig.getInstance().getExternalDataFolderName() + "/" + getFileName(url);
    }
    
    /**
     * 根据url获取保存的音频路径
     */
    public static String getVoicePathFromUrl(String url) {
        return ServiceConfig.getInstance().getExternalDataFolderName() + "/" + getFileName(url);
    }
    
    // Decodes only the bounds; a file that is a readable image has positive dimensions.
    public static boolean isImage(String path) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, opt);
        return opt.outHeight > 0 && opt.outWidth > 0;
    }
}
