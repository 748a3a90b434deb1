package com.duowan.mobile.service;

import com.duowan.mobile.utils.YLog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Events by source class. A listener is any object whose public methods carry MessageHandler; an
 * event calls each of its methods for that message whose parameter count matches the event's.
 * A CallbackHandler gets them on its looper, any other listener on the notifying thread. An
 * instance given as source stands for its class.
 */
public class EventNotifyCenter {

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface MessageHandler {
		int message();
	}

	private static final Map<Class<?>, List<Object>> sListeners = new ConcurrentHashMap<Class<?>, List<Object>>();

	public static void add(Class<?> source, Object listener) {
		List<Object> list = sListeners.get(source);
		if (list == null) {
			synchronized (sListeners) {
				list = sListeners.get(source);
				if (list == null) {
					list = new CopyOnWriteArrayList<Object>();
					sListeners.put(source, list);
				}
			}
		}
		((CopyOnWriteArrayList<Object>) list).addIfAbsent(listener);
	}

	/** removes the listener from every source */
	public static void remove(Object listener) {
		for (List<Object> list : sListeners.values()) {
			list.remove(listener);
		}
	}

	public static void notifyEvent(Object source, int event, Object... params) {
		Class<?> cls = source instanceof Class ? (Class<?>) source : source.getClass();
		List<Object> list = sListeners.get(cls);
		if (list == null) {
			return;
		}
		Object[] args = params == null ? new Object[] { null } : params;
		for (Object listener : list) {
			if (listener instanceof CallbackHandler) {
				((CallbackHandler) listener).onEvent(event, args);
			} else {
				dispatch(listener, event, args);
			}
		}
	}

	/** calls the listener's handlers of this message */
	static void dispatch(Object listener, int event, Object[] params) {
		for (Method m : listener.getClass().getMethods()) {
			MessageHandler h = m.getAnnotation(MessageHandler.class);
			if (h != null && h.message() == event && m.getParameterTypes().length == params.length) {
				try {
					m.setAccessible(true);
					m.invoke(listener, params);
				} catch (Exception e) {
					YLog.error(EventNotifyCenter.class, e);
				}
			}
		}
	}
}
