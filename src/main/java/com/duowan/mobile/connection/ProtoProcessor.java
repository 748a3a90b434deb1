/*
 * Base class for the handler that ProtoParseQueue calls on its handle thread. handleProto runs
 * doHandleProto only when onProtoArrived returns Continue, then always asks onProtoHandled, and
 * breaks the connection through the connector when that returns Break.
 */
package com.duowan.mobile.connection;

import com.duowan.mobile.protocol.IProto;
import com.duowan.mobile.utils.YLog;

public abstract class ProtoProcessor {
	
    /**
     * Skip and Break from onProtoArrived both skip doHandleProto; only a Break from onProtoHandled
     * affects the connection.
     */
    public enum ProcessControl{
        Continue,
        Skip,
        Break
    }
    
    protected final Connector mConn ;
    
    public ProtoProcessor(Connector conn) {
        mConn = conn ;
    }
    
    public void handleProto(IProto proto) {
        YLog.debug(this, "ProtoProcessor.handleProto, proto.uri = %s", proto.getUri());
        if (onProtoArrived(proto) == ProcessControl.Continue) {
            doHandleProto(proto);
        }
        
        if(onProtoHandled(proto) == ProcessControl.Break){
            YLog.debug("login", "Processor.onProtoHandled ask to break data channel");
            connector().onBroken() ;
        }
    }

    protected Connector connector() {
        return mConn;
    }
    
    protected abstract ProcessControl onProtoArrived(IProto proto);
    protected abstract void doHandleProto(IProto proto);
    protected abstract ProcessControl onProtoHandled(IProto proto);
    protected abstract void onMaxProtoIntervalExpire() ;
}
