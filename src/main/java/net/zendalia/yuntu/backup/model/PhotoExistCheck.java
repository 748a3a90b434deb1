/*
 * Asks the server by MD5 whether a photo exists, blocking the calling thread until the reply
 * arrives or 5 seconds pass. isExist sends a CHECK_PHOTOS_REQ through XmanProtoHandler with this
 * object as the listener, then waits on its own monitor. handleProto stores the sequence number
 * from the ack and notifies the waiting thread.
 */
package net.zendalia.yuntu.backup.model;

import android.text.TextUtils;

import java.util.List;

import net.zendalia.yuntu.data.Photo;
import net.zendalia.yuntu.protocol.IProtoListener;
import net.zendalia.yuntu.protocol.XmanCs;
import net.zendalia.yuntu.protocol.XmanProtoHandler;

public class PhotoExistCheck implements IProtoListener {
    /**
     * -1 means the photo was not found or no reply came in time; written by the reply thread and
     * read by the waiting caller.
     */
    private long mSequenceId;

    public long isExist(Photo photo, boolean checkOriginal) {
        // Reset before each request so a result from an earlier call is not returned.
        mSequenceId = -1;

        checkPhotos(checkOriginal, new String[] {
                photo.getPhotoMd5()
        });

        synchronized (this) {
            try {
                this.wait(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return mSequenceId;
    }

    @Override
    public void handleProto(XmanCs.XmanProto proto) {
        XmanCs.CheckPhotosAck photosAck = proto.getCheckPhotosAck();
        List<XmanCs.PhotoExistStatus> statusList = photosAck.getPhotosExistStatusList();
        // If several statuses report existence, the last one's sequence number wins.
        for (XmanCs.PhotoExistStatus status : statusList) {
            boolean isExist = status.getIsExist();
            if (isExist) {
                long seqNo = status.getSeqno();
                mSequenceId = seqNo;
            }
        }

        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public void handleProtoTimeout() {
    }

    private void checkPhotos(boolean checkOriginal, String[] md5s) {
        // build
        XmanCs.XmanProto.Builder xmanProtoBuilder = XmanCs.XmanProto.newBuilder();
        xmanProtoBuilder.setUri(XmanCs.XmanProto.Type.CHECK_PHOTOS_REQ);
        XmanCs.CheckPhotosReq.Builder checkPhotosReqBuilder = XmanCs.CheckPhotosReq.newBuilder();
        checkPhotosReqBuilder.setIsCheckOriginal(checkOriginal);
        for (int i = 0; i < md5s.length; ++i) {
            // Empty MD5s are skipped rather than sent.
            if (TextUtils.isEmpty(md5s[i])) {
                continue;
            }

            checkPhotosReqBuilder.addPhotosMd5(md5s[i]);
        }
        xmanProtoBuilder.setCheckPhotosReq(checkPhotosReqBuilder);

        // send
        XmanProtoHandler handler = XmanProtoHandler.getInstance();
        handler.write(xmanProtoBuilder, this);
    }
}
