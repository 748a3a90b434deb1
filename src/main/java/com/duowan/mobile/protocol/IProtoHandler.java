/*
 * A callback that receives one decoded message through onProto.
 */
package com.duowan.mobile.protocol;

public interface IProtoHandler {
	void onProto(IProto proto);
}
