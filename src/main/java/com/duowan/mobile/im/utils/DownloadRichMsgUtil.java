/*
 * Prefetches the images and voice clips named in tagged rich messages, and does so only while
 * Wi-Fi is active. downloadRichMessage skips messages that have no tags. It asks MessageUtils for
 * the bodies of the image tags and the voice tags. downloadUrl then starts a
 * ScheduleDownloadRequest for each body that is a URL. The local target is a path in the external
 * data folder named after the URL's file name, so an image whose file already exists there as a
 * decodable image is not fetched again.
 */
package com.duowan.mobile.im.utils;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper.ScheduleDownloadRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;
import com.duowan.mobile.im.im.UploadImCommon.MediaType;
import com.duowan.mobile.im.utils.MessageUtils.TaggedInfo;
import com.duowan.mobile.model.LoginInfo;
import com.duowan.mobile.model.LoginInfo.ProxyType;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.YLog;

import java.util.Collection;
import java.util.List;

public class DownloadRichMsgUtil {
    private static final String TAG = "RichMsgDownload";
    
    /**
     * msgList may be empty. When Wi-Fi is not active nothing is downloaded, and the messages are
     * not kept for a later attempt.
     */
    public static void downloadRichMessage(Collection<String> msgList) {
        if (NetworkUtils.isWifiActive()) {
            YLog.debug(TAG, "downloadRichMessage, wifi is active");
            for (String text : msgList) {
                if(!MessageUtils.isNormalMsg(text)) {
                    // A voice tag never matches the image pattern, because image bodies cannot
                    // contain brackets, so a voice clip is not also fetched as an image.
                    downloadUrl(MessageUtils.getImageInfo(text), MediaType.SCREEN_SHOT);
                    downloadUrl(MessageUtils.getVoiceInfo(text), MediaType.AUDIO);
                }
            }
        } else {
            YLog.debug(TAG, "downloadRichMessage, no wifi");
        }
    }
    
    private static void downloadUrl(List<TaggedInfo> list, MediaType type) {
        ScheduleDownloadRequest task;
        // FP.empty guards a message that has no tags of this type; in that case the loop body and
        // the LoginInfo lookup are skipped.
        if (!FP.empty(list)) {
            LoginInfo login = LoginInfo.getInstance();
            for (TaggedInfo info : list) {
                if (MessageUtils.isUrl(info.content) && isNeedDownload(info.content, type)){
                    if (type == MediaType.SCREEN_SHOT) {
                        YLog.debug(TAG, "downloadRichMessage, try to download image");
                        task = new ScheduleDownloadRequest(info.content, getLocalPath(info.content, type), YyHttpRequestPriority.Default, 1);
                        task.perform();
                    } else {
                        YLog.debug(TAG, "downloadRichMessage, try to download voice");
                        task = new ScheduleDownloadRequest(info.content, getLocalPath(info.content, type), YyHttpRequestPriority.Default, 1);
                        // Voice requests carry the login's voice download proxy list, while image
                        // requests get no proxy list set here.
                        task.mProxyList = login.getDownloadProxy(ProxyType.Voice);
                        task.perform();
                    }
                }
            }  
        } 
    
    }    
    
    /**
     * For SCREEN_SHOT this is false when the local target already decodes as an image. For AUDIO
     * it is always true, so a saved clip is requested again.
     */
    private static boolean isNeedDownload(String url, MediaType type) {
        if (type == MediaType.SCREEN_SHOT && MessageUtils.isImage(getLocalPath(url, type))) {
            return false;
        }
        return true;
    }
    
    private static String getLocalPath(String url, MediaType type) {
        String path = null;
        switch(type) {
        case SCREEN_SHOT:
            path = MessageUtils.getImagePathFromUrl(url);
            break;
        case AUDIO:
            path = MessageUtils.getVoicePathFromUrl(url);
            break;
        default:
            break;
        }
        return path;
    }
}
