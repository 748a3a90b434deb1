package com.duowan.mobile.im.utils;

import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormEntry;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.FormSubmitRequest;
import com.duowan.mobile.httpservice.YyHttpRequestWrapper.YyHttpRequestPriority;
import com.duowan.mobile.im.im.UploadImCommon;
import com.duowan.mobile.utils.BasicFileUtils;
import com.duowan.mobile.utils.YLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Uploads a rich message's media file as a multipart form (the file as the part "file") to the
 * media host for its content. The result comes through YyHttpServiceNotifier as UPLOAD_MSG with
 * the file's path as the context; its content is the file's address.
 */
public class UploadMediaUtils {
    public static final int UPLOAD_MSG = 3;

    /** false when there is no such file, so no upload starts */
    public static boolean upload(String path, UploadImCommon.MediaType type, boolean byOfficialServer) {
        if (!BasicFileUtils.isFileExisted(path)) {
            YLog.error(UploadMediaUtils.class, "no file to upload: %s", path);
            return false;
        }
        List<FormEntry> form = new ArrayList<FormEntry>();
        form.add(new FormEntry(FormEntry.Type.File, "file", path));
        FormSubmitRequest req = new FormSubmitRequest(UploadImCommon.getUploadUrl(path, type, byOfficialServer), form,
                null, YyHttpRequestPriority.Default, UPLOAD_MSG);
        req.mContextObject = path;
        req.perform();
        return true;
    }
}
