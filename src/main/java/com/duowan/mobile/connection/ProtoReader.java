/*
 * Reads protos from the connector's socket on one background thread and feeds each into a
 * ProtoParseQueue. start stores the connector and the queue and posts the read task. The task
 * drains readOneProto until it returns null, then resubmits itself for as long as a connector is
 * stored. stop clears the stored references, so the task stops resubmitting. Read errors call
 * reportBroken, which does the same and then tells the connector the channel is broken.
 */
package com.duowan.mobile.connection;

import android.util.Log;

import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.ThreadPoolFactory;
import com.duowan.mobile.utils.YLog;

import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ProtoReader {
    private ExecutorService mThread = ThreadPoolFactory.getSingleThreadPool();
    private final AtomicReference<Connector> mConn = new AtomicReference<Connector>() ;
    private final AtomicReference<ProtoParseQueue> mQueue = new AtomicReference<ProtoParseQueue>() ;
    /**
     * Guards start and stop so each runs once per cycle; reportBroken also clears it, so a later
     * start can run again.
     */
    private AtomicBoolean mStart = new AtomicBoolean() ;
    
    public void start(Connector conn, ProtoParseQueue queue){
        if(mStart.compareAndSet(false, true)){
        	Log.i("devuser", "ProtoReader.start");
            mConn.set(conn);
            mQueue.set(queue);
            postReadTask();
        }
    }
    
    public void stop(){
        if(mStart.compareAndSet(true, false)){
            mConn.set(null);
            mQueue.set(null);
        }
    }

    private void postReadTask(){
        mThread.submit(mReadTask) ;
    }
    
    private Runnable mReadTask = new Runnable(){
        // Counts socket timeouts seen while the network is down: the first sets it to 1, and the
        // second in a row resets it and reports the channel broken; a timeout while the network is
        // up resets it.
        private int mNetworkCheckTimes = 0 ;
        @Override
        public void run() {
            Connector conn = mConn.get();
            if (conn != null && conn.isConnected()) {
                ISocket socket = conn.getSocket();
                if(socket != null && socket.isConnected()){
                	YLog.verbose(this, "ProtoReader.ReadTask is running");
                    try {
                    	ProtoParseQueue queue = mQueue.get();
                    	if(queue == null)
                    		throw new IllegalStateException("Not found ProtoParseQueue in ProtoReader") ;
                        byte[] proto;
                        // A null from readOneProto ends this pass, and the task is then
                        // resubmitted.
                        do{
                            proto = socket.readOneProto();
                            if (proto != null)
                                queue.onRawData(proto);
                        } while (proto != null);
                    } catch(SocketTimeoutException e){
                        if(!NetworkUtils.isNetworkAvailable()){
                            if(mNetworkCheckTimes == 0){
                                mNetworkCheckTimes++ ;
                            }else{
                                mNetworkCheckTimes = 0 ;
                                YLog.error(this, "network is broken") ;
                                reportBroken() ;
                            }
                        }else{
                            mNetworkCheckTimes = 0 ;
                        }
                    } catch (Exception e) {
                        YLog.error(this, "Exception happened in ProtoReader(%s) read, %s", conn.getRemoteAddress().toString(), e.toString());
                        reportBroken() ;
                    } catch (OutOfMemoryError e) {
                        YLog.error(this, "OOM in ProtoReader, %s", e);
                        reportBroken() ;
                    }
                } else {
                    YLog.info(this, "ReadTask run but socket is null or not connected");
                }
            } else {
                YLog.info(this, "ReadTask run but connector is null or not connected");
            }
			// Resubmits even when the connector was not connected, so the thread keeps polling
			// until stop or reportBroken clears mConn.
			if(mConn.get() != null)
				postReadTask() ;
        }

    };
    
    /**
     * Clears the start flag and the connector before notifying, so the read task stops
     * resubmitting and a later start can begin a new cycle; getAndSet lets only one report reach
     * the connector.
     */
    private void reportBroken(){
        mStart.set(false) ;
        YLog.debug("login", "proto read fail, data channel is broken");
        Connector conn = mConn.getAndSet(null) ;
        if(conn != null)
            conn.onBroken() ;
    }
    
}
