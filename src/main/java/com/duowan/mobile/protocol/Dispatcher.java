/*
 * Routes each incoming protocol message to the one handler registered for its URI. Handlers live
 * in a concurrent map, so they can be added, removed or cleared while messages are being
 * dispatched. Registering a second handler for the same URI replaces the first. A message with no
 * registered handler is dropped, and any exception from the lookup or the handler is logged
 * instead of reaching the caller.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.utils.YLog;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class Dispatcher{
	private Map<Object, IProtoHandler> mHandlers;

	public Dispatcher() {
		mHandlers = new ConcurrentHashMap<Object, IProtoHandler>();
	}

	/**
	 * 根据协议的URI分发协议数据
	 * @param proto
	 */
	public void handleProto(IProto proto) {
	    try {
		IProtoHandler h = mHandlers.get(proto.getUri());
		if (h != null) {
			try {
				// The handler runs on the caller's thread, so a slow handler delays the next
				// message.
				h.onProto(proto);
				YLog.debug(this, "handle proto, uri = %s, handler = %s", proto.getUri(), h);
			} catch (Exception e) {
				YLog.error(this, "handle proto fail, %s", YLog.stackTraceOf(e));
			}
		}
	    } catch(Exception e) {
		YLog.error(this, "handlerMessage fail, %s", YLog.stackTraceOf(e));
	    }
	}

	/**
	 * 注册感兴趣的协议
	 * @param id
	 *	协议的URI
	 * @param h
	 *	协议处理类
	 */
	public void addHandler(Object id, IProtoHandler h) {
		mHandlers.put(id, h);
	}

	public void removeHandler(Object typeId) {
		mHandlers.remove(typeId);
	}
	
	public void removeHandlers(Collection<Object> typeList) {
		for(Object type : typeList) mHandlers.remove(type);
	}

	public void clear() {
		mHandlers.clear();
	}

	public void printHandlers() {
		print();
	}

	void print() {
		// Copies the map first so the iteration and the lookups by key work on one stable snapshot
		// while other threads may still change the live map.
		Map<Object, IProtoHandler> map = new HashMap<Object, IProtoHandler>(mHandlers);
		Set<Object> keys = map.keySet();
		for (Object o : keys) {
			YLog.debug(this, "%s==>%s", o, map.get(o));
		}
	}
}
