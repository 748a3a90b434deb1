package com.duowan.mobile.connection.socket;

/**
 * Which socket class SocketFactory builds for the link.
 */
public enum SocketType {
	Java, Nio, Native
}
