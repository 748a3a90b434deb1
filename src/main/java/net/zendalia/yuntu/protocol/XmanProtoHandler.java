/*
 * Sends protobuf requests over the transmit channel and pairs each reply with its request by
 * sequence number. write with a listener numbers the request and stores a ProtoHolder in
 * mProtoMap. It also posts a timeout on the application Handler. The reply, arriving in
 * onTransmitDataRecved, or the timeout, whichever removes the holder first, decides which listener
 * method runs. Notifications carry no pending entry; they go to every registered
 * NotificationListener and are answered with a NOTIFY_REPORT. Going offline ends every pending
 * request with handleProtoTimeout, and writes made while offline are never sent.
 */
package net.zendalia.yuntu.protocol;

import com.duowan.mobile.parser.ConnectProtoParser;
import com.duowan.mobile.protocol.ITransmitDataListener;
import com.duowan.mobile.service.YService;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.zendalia.vl.VLDebug;
import net.zendalia.yuntu.HuahuaApplication;

public class XmanProtoHandler implements ITransmitDataListener {

	/**
	 * Transmit type handed to writeTransProto for every outgoing proto.
	 */
	private static final int TRANSMIT_XMAN = 2;
    /**
     * In milliseconds: 60,000 ms, so a request with no reply after one minute gets
     * handleProtoTimeout.
     */
    private static final long PROTO_TIMEOUT = 60 * 1000;
    static private XmanProtoHandler instance = null;

    private boolean mOnline = false;
    /**
     * Last sequence number used. Both write overloads increment it, so notify reports also use up
     * numbers.
     */
    private long mSeqNo = 0;

    /**
     * Pending requests by sequence number. The receive thread, the Handler's timeout runnables and
     * the writers all touch it, hence the concurrent map.
     */
    private Map<Long, ProtoHolder> mProtoMap;
    /**
     * Copy-on-write, so listeners can register or unregister while onTransmitDataRecved is
     * iterating.
     */
    private List<NotificationListener> mNotificationListeners;

    private XmanProtoHandler() {
        mOnline = false;
        mSeqNo = 0;
        mProtoMap = new ConcurrentHashMap<Long, ProtoHolder>();
        mNotificationListeners = new CopyOnWriteArrayList<NotificationListener>();
    }
    
    public void setOnline(boolean online) {
    	mOnline = online;
    	// Each pending listener is told of a timeout before the map is cleared. Their posted
    	// runnables still fire later, find no entry and only log a warning.
    	if (!mOnline) {
    		for (ProtoHolder ph : mProtoMap.values()) {
    			ph.protoHandler.handleProtoTimeout();
    		}
    		mProtoMap.clear();
    	}
    }

    /**
     * Created on first use; every later call returns the same handler.
     */
    static public XmanProtoHandler getInstance() {
        if (null == instance) {
            instance = new XmanProtoHandler();
        }
        return instance;
    }

    public void registerNotificationListener(NotificationListener notificationListener) {
        mNotificationListeners.add(notificationListener);
    }

    public void unregisterNotificationListener(NotificationListener notificationListener) {
        mNotificationListeners.remove(notificationListener);
    }

    @Override
    public void onTransmitDataRecved(ConnectProtoParser.TransmitType transmitType, byte[] data) {
        VLDebug.logV("proto data recv : len=" + data.length + ",type=" + transmitType);
        // Data of any other transmit type is logged by the assert and then dropped.
        if (VLDebug.Assert(ConnectProtoParser.TransmitType.TRANSMIT_XMAN == transmitType || ConnectProtoParser.TransmitType.IM_XMAN == transmitType)) {
            try {
                // A parse failure, or an exception thrown by any listener below, lands in the
                // catch and is only logged.
                XmanCs.XmanProto xProto = XmanCs.XmanProto.parseFrom(data);
                if (XmanCs.XmanProto.Type.NOTIFICATION == xProto.getUri()) {
                    VLDebug.logV("xproto recv : seqNo=NA, uri=" + xProto.getUri().name());
                    XmanCs.Notification notification = xProto.getNotification();
                    // notify all the notification listeners
                    for (NotificationListener notificationListener : mNotificationListeners) {
                        notificationListener.onNotification(notification);
                    }
                    // report the notification
                    XmanCs.XmanProto.Builder xBuilder = XmanCs.XmanProto.newBuilder();
                    xBuilder.setUri(XmanCs.XmanProto.Type.NOTIFY_REPORT);
                    XmanCs.Notification.Builder nbBuilder = XmanCs.Notification.newBuilder();
                    // The report echoes the received notification's type, and its key only when
                    // one is present.
                    nbBuilder.setNotifyType(notification.getNotifyType());
                    if (notification.hasNotifyKey()) {
                        nbBuilder.setNotifyKey(notification.getNotifyKey());
                    }
                    XmanCs.NotifyReport.Builder nrBuilder = XmanCs.NotifyReport.newBuilder();
                    nrBuilder.addNotifications(nbBuilder.build());
                    xBuilder.setNotifyReport(nrBuilder);
                    // Sent with no listener and no timeout; dropped if the handler is offline.
                    write(xBuilder);
                } else {
                    long seqNo = xProto.getMsgSeqno();
                    VLDebug.logV("xproto recv : seqNo=" + seqNo + ", uri=" + xProto.getUri().name());
                    // remove, not get, so reply and timeout cannot both run: for seq 5, a reply at
                    // 59 s takes the entry and cancels the timer; a reply after 60 s finds nothing
                    // and is ignored.
                    ProtoHolder protoHoler = mProtoMap.remove(seqNo);
                    if (null != protoHoler) {
                        // Cancels the pending timeout so it does not fire after the reply has been
                        // handled.
                        HuahuaApplication.getInstance().getHandler().removeCallbacks(protoHoler.runnable);
                        protoHoler.protoHandler.handleProto(xProto);
                    }
                }
            } catch (Exception e) {
            	VLDebug.logE("onTransmitDataRecved : " + e.getMessage());
            }
        }
    }

    /**
     * Synchronized so the sequence increment and the map insert of one caller are not interleaved
     * with another's. When offline, the listener gets handleProtoTimeout at once on the caller's
     * thread.
     */
    public synchronized void write(XmanCs.XmanProto.Builder xpBuilder, IProtoListener protoHandler) {
        if (!mOnline) {
            protoHandler.handleProtoTimeout();
            return;
        }

        VLDebug.Assert(null != protoHandler);
        // Pre-increment: the first request after start gets 1, the next 2.
        xpBuilder.setMsgSeqno(++mSeqNo);
        VLDebug.logV("xproto send , seqNo=%d, uri=%s", xpBuilder.getMsgSeqno(), xpBuilder.getUri().name());
        XmanCs.XmanProto xp = xpBuilder.build();
        byte[] data = xp.toByteArray();
        ProtoHolder holder = new ProtoHolder(mSeqNo, protoHandler);
        mProtoMap.put(mSeqNo, holder);
        HuahuaApplication.getInstance().getHandler().postDelayed(holder.runnable, PROTO_TIMEOUT);
        // kept before it is sent: the reply comes on the SDK's receive thread and may be quicker
        YService.getInstance().writeTransProto(TRANSMIT_XMAN, data);
    }
    
    /**
     * Fire-and-forget form: numbered and sent, but never tracked, so any reply finds no holder and
     * is dropped.
     */
    public synchronized void write(XmanCs.XmanProto.Builder xpBuilder) {
    	if (!mOnline) {
    		return;
    	}
        xpBuilder.setMsgSeqno(++mSeqNo);
        VLDebug.logV("xproto send , seqNo=%d, uri=%s", xpBuilder.getMsgSeqno(), xpBuilder.getUri().name());
        XmanCs.XmanProto xp = xpBuilder.build();
        byte[] data = xp.toByteArray();
        YService.getInstance().writeTransProto(TRANSMIT_XMAN, data);
    }

    /**
     * Ties one sequence number to its listener and timeout runnable; the runnable is kept so a
     * reply can cancel it with removeCallbacks.
     */
    class ProtoHolder {
        public long seq = 0;
        public IProtoListener protoHandler = null;
        public ProtoTimeoutRunnable runnable = null;

        public ProtoHolder(long seq, IProtoListener protoHandler) {
            this.seq = seq;
            this.protoHandler = protoHandler;
            runnable = new ProtoTimeoutRunnable(this.seq);
        }
    }

    /**
     * Runs on the application Handler when PROTO_TIMEOUT passes without the entry having been
     * removed by a reply.
     */
    class ProtoTimeoutRunnable implements Runnable {
        public long seq = 0;

        public ProtoTimeoutRunnable(long seq) {
            this.seq = seq;
        }

        @Override
        public void run() {
            ProtoHolder protoHoler = mProtoMap.remove(seq);
            if (null != protoHoler) {
                protoHoler.protoHandler.handleProtoTimeout();
            } else {
                // Reached when a reply has already taken the entry, or setOnline(false) has
                // cleared the map.
                VLDebug.logW("proto time out, but missing in hashtable!!!");
            }
        }
    }

    /**
     * Gets each notification before the report for it is written.
     */
    public interface NotificationListener {
        abstract void onNotification(XmanCs.Notification notification);
    }
}
