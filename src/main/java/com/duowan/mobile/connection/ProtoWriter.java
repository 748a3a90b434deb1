/*
 * Sends queued packets to a Connector from one background thread. start() binds the connector and
 * launches the thread. write() queues a packet only while the connector reports connected, then
 * wakes the thread. run() drains the queue in order and waits on this object's monitor when it is
 * empty. The loop ends through stop(), which clears the connector and drops any packets still
 * queued, either on request or when the connector disconnects or a socket write fails.
 */
package com.duowan.mobile.connection;

import android.util.Log;

import com.duowan.mobile.utils.YLog;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class ProtoWriter implements Runnable{
    private final AtomicReference<Connector> mConn = new AtomicReference<Connector>();
    private AtomicBoolean mRun = new AtomicBoolean();
    private ConcurrentLinkedQueue<DataWrapper> mDataQueue = new ConcurrentLinkedQueue<DataWrapper>();

    public void start(Connector conn){
        // compareAndSet makes a repeated start() while running do nothing, so only one writer
        // thread exists per start/stop cycle.
        if (mRun.compareAndSet(false, true)){
            mConn.set(conn);
            new Thread(this).start();

        }
    }

    public void stop(){
        if (mRun.compareAndSet(true, false)){
            Log.i("dingning", "ProtoWriter.stop");
            mConn.set(null);
            mDataQueue.clear();
            synchronized (ProtoWriter.this) {
                notifyAll();
            }
        }
    }

    public boolean write(byte[] data){
        return write(data, null);
    }

    public boolean write(byte[] data, String tag){
        boolean written = false;
        Connector c = mConn.get();
        // Returns false without queuing when there is no connector or it is not connected; true
        // means the packet was queued, not that it was sent.
        if (c != null && c.isConnected()){
            mDataQueue.add(new DataWrapper(data, tag));
            synchronized (ProtoWriter.this) {
                notifyAll();
            }
            written = true;
        }
        return written;
    }

    @Override
    public void run() {
        while(mRun.get()){
            Connector c = mConn.get();
            if (c == null || !c.isConnected()) {
                stop();
                break;
            }

            DataWrapper dw = mDataQueue.poll();
            if (dw != null){
                if (dw.tag != null){
                    Log.d("dingning", "write proto " + dw.tag);
                    YLog.debug(this, "write proto %s", dw.tag);
                }

                if (dw.data != null){
                    // A failed write marks the connector broken before stopping, so the packets
                    // queued after it are discarded.
                    if(!c.writeToSocket(dw.data)){
                        YLog.debug("login", "socket write fail, data channel is broken");
                        c.onBroken();
                        stop();
                        break;
                    }
                }
            }

            // Sleeps only when nothing is queued and it is still running. write() and stop() call
            // notifyAll on this same monitor, and the check is made under it, so a packet queued or a
            // stop made just before the wait still resumes the loop.
            if (mDataQueue.isEmpty()){
                try {
                    synchronized (ProtoWriter.this) {
                        if (mDataQueue.isEmpty() && mRun.get()) {
                            wait();
                        }
                    }
                } catch (InterruptedException e) {
                    //nothing
                }
            }
        }
    }

    private class DataWrapper{
        public byte[] data;
        public Object tag;

        public DataWrapper(byte[] d, Object n){
            data = d;
            tag = n;
        }
    }
}
