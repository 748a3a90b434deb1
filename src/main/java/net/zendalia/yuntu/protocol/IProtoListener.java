/*
 * Callback for one request: gets its reply, or a timeout call.
 */
package net.zendalia.yuntu.protocol;

public interface IProtoListener {
    void handleProto(XmanCs.XmanProto xProto);

    void handleProtoTimeout();
}
