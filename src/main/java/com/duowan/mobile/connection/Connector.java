/*
 * Opens and keeps one socket connection for the data channel, tracks whether it is online, and
 * reacts to network changes. open() calls doOpen(), which runs connect() on the normal address
 * list and, if no socket got installed, again on the fallback list. connect() hands address
 * sublists to ConnectTask workers, which race to install the first prepared socket into mSocket.
 * The ProtoReader and ProtoWriter start only after a successful open. A broken socket, a network
 * disconnect or a change of network type all go through onBroken(), which drops the socket and
 * tells the listener.
 */
package com.duowan.mobile.connection;

import android.content.IntentFilter;

import com.duowan.mobile.connection.socket.ISocket;
import com.duowan.mobile.connection.socket.SocketFactory;
import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.protocol.ProtoParserUtil;
import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkMonitor;
import com.duowan.mobile.utils.YLog;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class Connector implements NetworkMonitor.OnNetworkChange{

    /**
     * Callbacks from this connector: onOpen after each open attempt that was not skipped, onClose
     * from close(), onBroken from onBroken(), and onNetworkConnected when the monitor reports
     * connectivity.
     */
    public interface OnConnectEventListener{
        void onOpen(boolean succ);
        void onClose() ;
        void onBroken();      
        void onNetworkConnected();
    }
    
    /**
     * Coordinates the workers of one connect() call. ready counts the workers that have begun
     * running, and start holds them until connect() releases it. done opens either when a worker
     * sees a connected socket or when every worker has finished without one. run is cleared only
     * after done opens, so the remaining workers stop at their next isRunning check.
     */
    protected class ConnectSignal{
        CountDownLatch start = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        AtomicBoolean run = new AtomicBoolean(true);
        AtomicInteger workers = new AtomicInteger(0);
        CountDownLatch ready;
        public ConnectSignal(int size){
            ready = new CountDownLatch(size);
            workers.set(size);
        }
        
        public void waitReady(){
            try {
                ready.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        
        public void start(){
            start.countDown();
        }

        /**
         * A worker that ended without a connection calls this; the last such worker opens done, so
         * connect() does not wait forever when every address fails.
         */
        public void oneWorkerDone(){
            if(workers.decrementAndGet() == 0)
                done.countDown();
        }
        
        public void waitDone(){
            try {
                done.await();
            } catch (InterruptedException e) {
                //ignore
            }
            run.set(false);
        }
        
        public boolean isRunning(){
            return run.get();
        }
    }
    
    /**
     * Tries its addresses in order, with a fresh socket for each address, until a socket connects
     * and prepares or the signal stops running.
     */
    protected class ConnectTask implements Runnable{
        private ConnectSignal mSignal;
        private List<String> mAddrList;
        private InetSocketAddress mProxy;
        
        public ConnectTask(ConnectSignal signal, List<String> addrList, InetSocketAddress proxy){
            mSignal = signal;
            mAddrList = addrList;
            mProxy = proxy;
        }
        
        @Override
        public void run() {
            // Counted before waiting on start, so connect() knows every worker is scheduled before
            // releasing them all at once.
            mSignal.ready.countDown();
            ISocket socket = null;
            try {
                mSignal.start.await();
                for (int i = 0; mSignal.isRunning() && i < mAddrList.size(); ++i) {
                    socket = SocketFactory.createSocket(mParserUtil);
                    YLog.debug(this, "ConnectTask, socket = %s", socket);
                    String addr = mAddrList.get(i);
                    int port = BasicConfig.instance().getAddrMgr().getPort(addr);
                    InetSocketAddress remote = new InetSocketAddress(addr, port);
                    if (mSignal.isRunning() && socket.connect(remote, mProxy)) {
                        if (mSignal.isRunning() && socket.prepare()) {
                            // Installs this socket only if none is installed yet; a second worker
                            // that also prepared closes its own socket and stops.
                            if (mSocket.compareAndSet(null, socket)) {
                                // The heartbeat interval of the winning socket sets the parse
                                // queue's silence limit, which the queue scales by 1.2.
                                mQueue.setProtoMaxInterval(socket.getHeartBeatInterval()) ;
                                YLog.info(this, "login, connect, succ to connect %s", remote);
                                break ;
                            }else{
                                YLog.info(this, "login, connect, socket was ready, abandon %s", remote);
                                socket.close() ;
                                break ;
                            }
                        }else {
                            if(mSignal.isRunning()){
                                YLog.error(this, "login, connect, socket fails to prepare %s", remote);
                            }
                        }
                    } else {
                        if(mSignal.isRunning()){
                            YLog.error(this, "login, connect, socket fails to connect %s", remote);
                        }
                    }
                    // Reached only when connect or prepare fails; both break paths skip it, so a
                    // kept socket stays open.
                    socket.close();
                }
            } catch (Exception e) {
                YLog.error("login", "login fail, connect, %s", e);
                if(socket != null){
                    socket.close();
                }
            }

            // Checks the shared mSocket rather than this worker's socket: if any worker has
            // connected, done opens at once without waiting for the others.
            if (isConnected()) {
                mSignal.done.countDown();
            }else{
                mSignal.oneWorkerDone();
            }
        }
    }

    /**
     * Upper bound on parallel connect workers when multi-connect is enabled.
     */
    private static final int DEFAULT_THREAD_COUNT = 2 ;
    
    private final ProtoReader mReader = new ProtoReader();
    private final ProtoWriter mWriter = new ProtoWriter() ;
    private final ProtoParseQueue mQueue ;
    
    /**
     * Set by callers through setOnline and cleared whenever the socket is dropped; isOnline also
     * requires a connected socket.
     */
    private AtomicBoolean mOnline = new AtomicBoolean() ;
    private AtomicBoolean mRegisterNetMonitor = new AtomicBoolean() ;
    /**
     * Off by default, so connect() runs one worker over the whole list.
     */
    private AtomicBoolean mMultiConnectTry = new AtomicBoolean(false) ;
    private final OnConnectEventListener mListener;
    private final ProtoParserUtil mParserUtil;
    /**
     * Holds the installed socket, or null when there is none; it is filled only by compareAndSet
     * from null and emptied by closeSocket.
     */
    private AtomicReference<ISocket> mSocket = new AtomicReference<ISocket>();
    /**
     * True while a thread is inside doOpen, so a concurrent open() skips connecting.
     */
    private AtomicBoolean mConnecting = new AtomicBoolean();
    /**
     * Last network type reported by the monitor; it starts at 0, so a first reported type other
     * than 0 counts as a change.
     */
    private AtomicInteger mNetType = new AtomicInteger();

    
    public Connector(OnConnectEventListener listener, ProtoParserUtil parsers, ProtoProcessor processor) {
        mListener = listener;
        mParserUtil = parsers;
        mQueue = new ProtoParseQueue(processor, parsers) ;
    }
    
    public void registerNetworkMonitor(){
        // The compareAndSet makes repeated calls register the receiver and listener only once;
        // unregisterNetworkMonitor undoes this only when they are registered.
        if(mRegisterNetMonitor.compareAndSet(false, true)){
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            BasicConfig.instance().context().registerReceiver(NetworkMonitor.instance(), filter);
            NetworkMonitor.instance().addListener(this) ;
        }
    }
    
    public void unregisterNetworkMonitor(){
        if(mRegisterNetMonitor.compareAndSet(true, false)){
            BasicConfig.instance().context().unregisterReceiver(NetworkMonitor.instance());
            NetworkMonitor.instance().removeListener(this) ;
        }
    }
    
    /**
     * Hands the data to the ProtoWriter instead of the socket and returns the writer's result.
     */
    public boolean writeProto(byte[] data){
        return mWriter.write(data);
    }
    
    public boolean writeProto(byte[] data, String name){
        return mWriter.write(data, name);
    }
    
    public void enableMultiConnectTry(boolean enable){
        mMultiConnectTry.set(enable) ;
    }
    
    public ISocket getSocket(){
        return mSocket.get();
    }
    
    public void setOnline(boolean online){
    	mOnline.set(online);
    }
    
    public boolean isOnline(){
    	return isConnected() && mOnline.get();
    }
        
    public boolean isConnected(){
        ISocket socket = mSocket.get();
        return socket != null && socket.isConnected();
    }

    public boolean isConnecting(){
        return mConnecting.get();
    }

    public InetSocketAddress getRemoteAddress(){
        ISocket socket = mSocket.get();
        // Never returns null; with no socket installed it returns a new address with port 0.
        return socket != null ? socket.getRemoteAddress() : new InetSocketAddress("", 0);
    }

    /**
     * Returns true at once, without notifying the listener, when a socket is connected or another
     * open is in progress. Otherwise it drops any stale socket and connects, starts the reader and
     * writer only on success, and reports the result to the listener.
     */
    public boolean open(){
        YLog.info("login", "DataChannel.open begin, isConnected = %b, isConnecting = %b", isConnected(), isConnecting());

        boolean succ = isConnected() || isConnecting();
        
        if(!succ){
            closeSocket();
            // If another thread wins this flag between the check above and here, succ stays false
            // and the listener is told onOpen(false).
            if(mConnecting.compareAndSet(false, true)){
                succ = doOpen();
                mConnecting.set(false);
            }

            if(succ){
                mReader.start(this, mQueue) ;
                mWriter.start(this) ;
            }
        
            if(mListener != null)
                mListener.onOpen(succ);
        }
        
        return succ;
    }
    
    /**
     * Writes straight to the installed socket; returns false when none is installed or when the
     * socket's write fails.
     */
    boolean writeToSocket(byte[] bytes){
        ISocket socket = mSocket.get();
        return socket != null && socket.write(bytes);
    }

    /**
     *  try normal ip first, if fail, try fb ip
     * @return succ
     */
    private boolean doOpen(){
        // Repeats open()'s connected check now that this thread holds mConnecting.
        if(isConnected()){
            YLog.info("login", "DataChannel.open, second check, isConnected is true");
            // it is connected.
            return true;
        }
        // Both connection rounds run without a proxy.
        InetSocketAddress proxy = null ;
        
        YLog.info("login", "DataChannel.open, connect begin");
        // connect() blocks until a socket is installed or all its workers give up, so the
        // isConnected check below reflects this round.
        connect(proxy, false);
        YLog.info("login", "DataChannel.open, connect end");
        if(!isConnected()){
            YLog.info("login", "DataChannel.open, connect fail, try fallback");
            connect(proxy, true);
        }
        if(isConnected()){
            YLog.info("login", "DataChannel.open, connect succ to %s", getRemoteAddress());
            return true ;
        }
        YLog.warn("login", "DataChannel.open, connect fail");
        return false ;
    }
    
    /**
     * Unlike onBroken, this also stops the reader and writer and reports onClose.
     */
    public void close(){
        closeSocket();
        mReader.stop();
        mWriter.stop();
        if(mListener != null)
            mListener.onClose();
    }
    
    private void closeSocket(){
    	mOnline.set(false);
        // getAndSet hands the socket to only one caller, so concurrent closes close it once.
        ISocket socket = mSocket.getAndSet(null);
        if(socket != null){
            socket.close();
        }
    }
    
    /**
     * Called from ProtoReader, ProtoProcessor and the network callbacks; it drops the socket but
     * leaves the reader and writer running.
     */
    public void onBroken(){
        closeSocket();
        if(mListener != null)
            mListener.onBroken();
    }
    
    /**
     * Runs one connection round over the normal or the fallback list, and returns without trying
     * when the list is empty.
     */
    protected void connect(InetSocketAddress proxy, boolean fb){
        List<String> addressList = BasicConfig.instance().getAddrMgr().getAddrs(fb) ;
        if (FP.empty(addressList)) {
            YLog.error(this, "open, addressList is empty");
            return ;
        }
        
        List<List<String>> addrListList ;
        final int workThreadCount ;
        if(this.mMultiConnectTry.get()){
            // For example, five addresses give two workers with sublists of two and three
            // addresses, and a single address gives one worker.
            workThreadCount = Math.min(addressList.size(), DEFAULT_THREAD_COUNT);
            addrListList = Connector.splitAddrLists(addressList, workThreadCount) ;
        }else{
            addrListList = new ArrayList<List<String>>() ;
            addrListList.add(addressList);
            workThreadCount = 1 ;
        }
        
        ConnectSignal signal = new ConnectSignal(workThreadCount);
        ExecutorService e = Executors.newFixedThreadPool(workThreadCount);
        try {
            for (List<String> list : addrListList) {
                ConnectTask task = new ConnectTask(signal, list, proxy) ;
                e.execute(task);
            }
            // start is released only after every worker has counted ready, so they begin together;
            // waitDone then blocks until a socket is installed or all workers give up.
            signal.waitReady();
            signal.start();
            signal.waitDone();
        } catch (Exception e1) {
            YLog.error(this, "DataChannel.open fail, %s", e1);
        }finally {
            // shutdownNow interrupts any workers still running and releases the pool's threads.
            e.shutdownNow();
        }
    }
    
    /**
     * Cuts addrList into count consecutive subList views of size / count entries each, with the
     * last view taking the rest: size 5 and count 2 give [0,2) and [2,5). connect() keeps count at
     * most the list size, so no view is empty.
     */
    private static List<List<String>> splitAddrLists(List<String> addrList, int count) {
        List<List<String>> addrLists = new ArrayList<List<String>>();
        int diffLen = addrList.size() / count;
        for (int i = 0; i < count; ++i) {
            int end = (i+1)*diffLen;
            // the last sublist also takes the remainder
            if (i == count - 1 || end > addrList.size()) {
                end = addrList.size();
            }
            addrLists.add(addrList.subList(i*diffLen, end));
        }
        return addrLists;
    }

    @Override
    public void onDisconnected(int type) {
        YLog.debug("login", "Connector.onDisconnected, type = %d, data channel broken", type);
        onBroken();
    }

    @Override
    public void onConnected(int type) {
        changeNetType(type);
        if(mListener != null)
            mListener.onNetworkConnected() ;
    }

    @Override
    public void onConnecting(int type) {
        changeNetType(type);
    }
    
    /**
     * A type that differs from the stored one drops the connection before the new type is stored;
     * the same type leaves the connection alone.
     */
    private void changeNetType(int type){
        Integer curType = mNetType.get();
        if(curType != null && curType != type){
            // network type change, close data channel at first
            onBroken();
        }
        mNetType.set(type);
    }
}
