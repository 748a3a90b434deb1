package com.duowan.mobile.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DnsUtils {
	/** true for an http(s) URL whose host is a name, not an IPv4 address */
	public static boolean isUrl(String s) {
		try {
			URL url = new URL(s);
			return url.getProtocol().startsWith("http") && !StringUtils.isNullOrEmpty(url.getHost())
					&& !StringUtils.isIpv4Addr(url.getHost());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Each URL of urls with its host name replaced by the host's IPv4 address; entries that
	 * cannot be resolved are left out. When none is left, fallback is returned.
	 */
	public static Collection<String> translateToIpForm(Collection<String> urls, Collection<String> fallback) {
		List<String> ret = new ArrayList<String>();
		for (String s : urls) {
			try {
				URL url = new URL(s);
				String host = url.getHost();
				String ip = StringUtils.isIpv4Addr(host) ? host : firstIpv4(host);
				ret.add(s.replaceFirst(java.util.regex.Pattern.quote(host), ip));
			} catch (Exception e) {
				YLog.warn(DnsUtils.class, "cannot translate %s: %s", s, e);
			}
		}
		return ret.isEmpty() ? fallback : ret;
	}

	private static String firstIpv4(String host) throws UnknownHostException {
		for (InetAddress a : InetAddress.getAllByName(host)) {
			if (a instanceof Inet4Address) {
				return a.getHostAddress();
			}
		}
		throw new UnknownHostException(host);
	}
}
