/*
 * Sends two backup-sync requests over the shared protocol connection: fetching a photo list by
 * sequence number and type, and deleting photos by sequence number. Each method wraps its request
 * body in an XmanProto envelope tagged with the request type, writes it through the
 * XmanProtoHandler singleton and returns at once. The outcome reaches the optional VLResHandler
 * later. Both listeners map the reply the same way: a missing result or SUCCESS hands the ack to
 * the handler, any other result number becomes error -3, and a timeout becomes error -2.
 */
package net.zendalia.yuntu.backup.model;

import net.zendalia.vl.VLDebug;
import net.zendalia.vl.VLResHandler;
import net.zendalia.yuntu.protocol.IProtoListener;
import net.zendalia.yuntu.protocol.XmanCs;
import net.zendalia.yuntu.protocol.XmanProtoHandler;
import net.zendalia.yuntu.protocol.XmanResultNo;

/**
 * <p/>
 * Description : 备份：同步控制
 */
public class SyncProto {
    private static final String TAG = SyncProto.class.getSimpleName();

    /**
     * Always returns true, which only means the request was handed to the writer, not that it
     * succeeded. seq and type go into the request unchanged, and on success the whole ack becomes
     * the handler's param.
     */
    public static final boolean protoGetPhotoInfoListV2(long seq, int type, final VLResHandler handler) {

        XmanCs.XmanProto.Builder builder = XmanCs.XmanProto.newBuilder();
        builder.setUri(XmanCs.XmanProto.Type.GET_PHOTOSLIST_V2_REQ);
        XmanCs.GetPhotoslistV2Req.Builder getBuilder = XmanCs.GetPhotoslistV2Req.newBuilder();
        getBuilder.setType(type);
        getBuilder.setSeqno(seq);
        builder.setGetPhotoslistV2Req(getBuilder);

        XmanProtoHandler.getInstance().write(builder, new IProtoListener() {
            @Override
            public void handleProto(XmanCs.XmanProto xProto) {
                XmanCs.GetPhotoslistV2Ack ack = xProto.getGetPhotoslistV2Ack();
                VLDebug.Assert(ack != null);
                XmanCs.Result result = ack.getResult();
                // A null result counts as success, so an ack without a result still reaches
                // handlerSuccess.
                if (result == null
                        || result.getResultNo() == XmanResultNo.ResultNo.SUCCESS) {
                    if (handler != null) {
                        handler.setParam(ack);
                        handler.handlerSuccess();
                    }
                } else {
                    if (handler != null)
                        handler.handlerError(-3, "proto protoGetPhotoInfoListV2 result error : " + result.getResultNo() + "," + result.getError());
                }
            }

            @Override
            public void handleProtoTimeout() {
                if (handler != null)
                    handler.handlerError(-2, "proto protoGetPhotoInfoListV2 time out");
            }
        });

        return true;
    }

    /**
     * uniqueIds must not be null, since its length is read. An empty array still sends a delete
     * request, just with no sequence numbers. Like the list request, this returns true in every
     * case.
     */
    public static final boolean protoDeletePhotoV2(Long[] uniqueIds, final VLResHandler handler) {

        XmanCs.XmanProto.Builder builder = XmanCs.XmanProto.newBuilder();
        builder.setUri(XmanCs.XmanProto.Type.DELETE_PHOTOS_V2_REQ);
        XmanCs.DeletePhotosV2Req.Builder deleteBuilder = XmanCs.DeletePhotosV2Req.newBuilder();
        for (int i = 0; i < uniqueIds.length; ++i) {
            deleteBuilder.addSequenceNo(uniqueIds[i]);
        }
        builder.setDeletePhotosV2Req(deleteBuilder);

        XmanProtoHandler.getInstance().write(builder, new IProtoListener() {
            @Override
            public void handleProtoTimeout() {
                if (handler != null)
                    handler.handlerError(-2, "proto protoDeletePhotoV2 time out");
            }

            @Override
            public void handleProto(XmanCs.XmanProto xProto) {
                XmanCs.DeletePhotosV2Ack ack = xProto.getDeletePhotosV2Ack();
                VLDebug.Assert(ack != null);

                XmanCs.Result rs = ack.getResult();
                if (rs == null || rs.getResultNo() == XmanResultNo.ResultNo.SUCCESS) {
                    if (handler != null) {
                        handler.setParam(ack);
                        handler.handlerSuccess();
                    }
                } else {
                    if (handler != null) {
                        handler.handlerError(-3, "proto protoDeletePhotoV2 result error : " + rs.getResultNo() + "," + rs.getError());
                    }
                }
            }
        });

        return true;
    }
}
