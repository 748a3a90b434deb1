/*
 * Chooses which server IPs and ports the SDK tries, and remembers the ones that failed. getAddrs
 * takes addresses from one source: resolved debug domains in debug mode, the shuffled fallback
 * list when asked, or otherwise the IP list cached from preferences or a fresh DNS lookup. It then
 * drops each IP whose failed ports cover every configured port. getPort picks a random port for
 * one IP while avoiding its failed ports, and addBadAddr records each failure.
 */
package com.duowan.mobile.framework;

import android.content.Context;

import com.duowan.mobile.utils.FP;
import com.duowan.mobile.utils.NetworkUtils;
import com.duowan.mobile.utils.PrefUtil;
import com.duowan.mobile.utils.StringUtils;
import com.duowan.mobile.utils.YLog;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

public class ServerAddrManager {
	private static final String ADDR_NAME = "sdk_addr_cache";
	private static final Random mRandom = new Random(System.currentTimeMillis());

	// Address param.
	private String mServerAddr;
	private String mFrontIp;
	private List<String> mFallbackAddr = new ArrayList<String>();
	private List<Integer> mPort = new ArrayList<Integer>();

	private List<String> mDebugAddr;
	private List<Integer> mDebugPort = new ArrayList<Integer>();
	private boolean mUseDebugAddr;

	/**
	 * Maps an IP to the ports that failed on it; the concurrent map and copy-on-write sets let
	 * connection threads add entries while others iterate.
	 */
	private ConcurrentHashMap<String, CopyOnWriteArraySet<Integer>> mBadAddrs = new ConcurrentHashMap<String, CopyOnWriteArraySet<Integer>>();
	private AtomicBoolean mUseFallback = new AtomicBoolean(false);

	/**
	 * Only ever replaced whole under the lock on this, so readers copy a consistent list.
	 */
	private List<String> mCachedAddressList;
	private final PrefUtil mPref;

	private enum ENTRY {
		NET_ADDRESS_CACHE,
	}

	ServerAddrManager(Context context) {
		mPref = new PrefUtil(context, ADDR_NAME);
		loadCachedNetAddress();
	}

	public void addBadAddr(String addr, int port) {
		CopyOnWriteArraySet<Integer> ports = mBadAddrs.get(addr);
		if (ports == null) {
			CopyOnWriteArraySet<Integer> created = new CopyOnWriteArraySet<Integer>();
			// If another thread stored a set first, putIfAbsent returns that set and it is used
			// instead, so no failed port is lost.
			ports = mBadAddrs.putIfAbsent(addr, created);
			if (ports == null)
				ports = created;
		}
		ports.add(port);
	}

	public boolean isAllAddrBad() {
		List<String> addrs = getAddrWithoutBad();
		return FP.empty(addrs);
	}

	public void clearBadAddrs() {
		mBadAddrs.clear();
	}

	public void setUseDebugAddr(boolean enable) {
		mUseDebugAddr = enable;
	}

	public boolean isUseDebugAddr() {
		return mUseDebugAddr;
	}

	/**
	 * @return Main server address.
	 */
	public String getServerAddr() {
		// Throws NullPointerException until setServerAddr has given a value; the same holds for
		// getFrontIp.
		return new String(mServerAddr);
	}

	public void setServerAddr(String serverAddr) {
		mServerAddr = serverAddr;
	}

	/**
	 * If fail to connect to the {@link #mServerAddr}, fallback to this value.
	 * Note: Shouldn't be domain.
	 */
	public void setFallbackAddr(List<String> proxyFallbackAddr) {
		this.mFallbackAddr = proxyFallbackAddr;
	}

	private int getPortCount() {
		// Uses the same rule as getPort for choosing debug or normal ports, so the bad-port counts
		// compared against it match the ports actually handed out.
		return (isUseDebugAddr() && !FP.empty(mDebugPort)) ? mDebugPort.size()
				: mPort.size();
	}

	/**
	 * @param ip
	 *            The IP address of given server address. May need more than one
	 *            port to connect with server.
	 * @return The port to connect with the given server address.
	 */
	public int getPort(String ip) {
		// Works on a copy so removing bad ports leaves the configured list intact; the list must
		// not be empty, since nextInt needs a positive bound.
		List<Integer> ports = null;
		if (isUseDebugAddr() && !FP.empty(mDebugPort))
			ports = FP.toList(mDebugPort);
		else
			ports = FP.toList(mPort);

		CopyOnWriteArraySet<Integer> badPorts = mBadAddrs.get(ip);
		if (!FP.empty(badPorts)) {
			// Example: with ports [80, 443] and bad set {443} for this IP, only 80 remains; with
			// bad set {80, 443} the copy empties, both are put back, and either may be returned.
			ports.removeAll(badPorts);

			if (FP.empty(ports)) {
				// Just using all ports
				ports.addAll(badPorts);
			}
		}

		int idx = mRandom.nextInt(ports.size());
		return ports.get(idx);
	}

	public void setPort(List<Integer> proxyPort) {
		this.mPort = proxyPort;
	}

	public List<String> getDebugAddr() {
		return (mDebugAddr == null) ? null : FP.toList(mDebugAddr);
	}

	public void setDebugAddr(List<String> debugAddr) {
		this.mDebugAddr = FP.toList(debugAddr);
	}

	public void setDebugPort(List<Integer> debugPort) {
		this.mDebugPort = debugPort;
	}

	/**
	 * Get the front ip.
	 * 
	 * @return Front ip.
	 */
	public String getFrontIp() {
		return new String(mFrontIp);
	}

	/**
	 * Set the front ip.
	 * 
	 * @param frontIp
	 *            The front ip to set.
	 */
	public void setFrontIp(String frontIp) {
		this.mFrontIp = frontIp;
	}

	private List<String> getCachedAddrs() {
		List<String> addrs = null;

		synchronized (this) {
			addrs = FP.toList(mCachedAddressList);
		}

		return shuffleAddressList(addrs);
	}

	private void cacheAddrs(List<String> addrs) {
		List<String> cache = FP.toList(addrs);

		synchronized (this) {
			mCachedAddressList = cache;
		}
	}

	private void loadCachedNetAddress() {
		List<String> addrs = null;

		// Stored as semicolon-separated IPs with a trailing semicolon; split drops trailing empty
		// strings, so a value of only ";" yields an empty list, while an empty value leaves the
		// cache null.
		String addrList = mPref.getString(ENTRY.NET_ADDRESS_CACHE, "");
		if (!StringUtils.isNullOrEmpty(addrList)) {
			addrs = new ArrayList<String>();

			String[] ips = addrList.split(";");
			if (ips.length > 0)
				addrs = Arrays.asList(ips);
		}

		cacheAddrs(addrs);
	}

	private List<String> getAddrWithoutBad() {
		List<String> addrs = null;

		if (isUseDebugAddr()) {
			List<String> debug = getDebugAddr();
			if (debug != null && !debug.isEmpty()) {
				HashSet<String> set = new HashSet<String>();
				for (String domain : debug)
					set.addAll(getInetAddress(domain, false));

				addrs = FP.toList(set);
			}
		} else {// Using fallback.
			if (mUseFallback.get())
				addrs = shuffleAddressList(mFallbackAddr);
		}

		// If a cached list exists it is returned at once, and a background lookup refreshes the
		// stored preference; that lookup does not update mCachedAddressList, which is read from
		// preferences only when a manager is built.
		if (FP.empty(addrs)) {
			addrs = getCachedAddrs();
			if (!FP.empty(addrs)) {
				Runnable task = new Runnable() {
					public void run() {
						getInetAddress(mServerAddr);
					}
				};
				new Thread(task).start();
			} else {
				addrs = getInetAddress(mServerAddr);
				cacheAddrs(addrs);
			}
		}

		if (!mBadAddrs.isEmpty()) {
			int portCount = getPortCount();
			for (Map.Entry<String, CopyOnWriteArraySet<Integer>> entry : mBadAddrs
					.entrySet()) {
				// An IP is dropped only when as many of its ports failed as there are ports; with
				// two ports and one failure it stays.
				if (entry.getValue().size() == portCount)
					addrs.remove(entry.getKey());
			}
		}

		return addrs;
	}

	public List<String> shuffleAddressList(List<String> addrs) {
		List<String> ret = new ArrayList<String>();
		if (addrs != null)
			for (int i = 0, n = new HashSet<String>(addrs).size(); i < n; i++) {
				boolean validIp = false;
				do {
					int idx = mRandom.nextInt(addrs.size());
					if (!ret.contains(addrs.get(idx))) {
						ret.add(addrs.get(idx));
						validIp = true;
					}
				} while (!validIp);
			}
		return ret;
	}

	public void saveNetAddress(List<InetAddress> list) {
		StringBuilder builder = new StringBuilder();
		for (InetAddress address : list) {
			String ip = NetworkUtils.getIpString(address.getAddress());
			builder.append(ip).append(';');
		}

		mPref.setString(ENTRY.NET_ADDRESS_CACHE, builder.toString());
	}

	public List<String> getInetAddress(String domain) {
		return getInetAddress(domain, true);
	}

	private List<String> getInetAddress(String domain, boolean persist) {
		List<String> addrs = new ArrayList<String>();

		// IPv4 literals come back without a lookup; names resolve to all their addresses, which
		// are optionally saved and then shuffled, and a failed lookup is logged and yields an
		// empty list.
		boolean isIpv4Addr = StringUtils.isIpv4Addr(domain);
		if (isIpv4Addr) {
			addrs.add(domain);
		} else {
			try {
				List<InetAddress> list = Arrays.asList(InetAddress
						.getAllByName(domain));
				if (persist)
					saveNetAddress(list);
				for (InetAddress address : list)
					addrs.add(NetworkUtils.getIpString(address.getAddress()));

				addrs = shuffleAddressList(addrs);
			}
			catch (UnknownHostException e) {
				YLog.error(this, "getInetAddress fail, %s", e);
			}
		}
		return addrs;
	}

	public List<String> getAddrs(boolean isUseFallbackAddr) {
		mUseFallback.set(isUseFallbackAddr);
		List<String> addrs = getAddrWithoutBad();

		Set<String> badAddrs = mBadAddrs.keySet();
		// When every known IP has been excluded, the failed IPs are retried and the failure record
		// is wiped, so callers get a list again.
		if (!FP.empty(badAddrs) && FP.empty(addrs)) {
			addrs.addAll(badAddrs);
			clearBadAddrs();
		}
		return addrs;
	}
}
