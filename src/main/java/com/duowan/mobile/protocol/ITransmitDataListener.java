/*
 * Callback that receives the raw payload of a transmit-data message together with its transmit
 * type.
 */
package com.duowan.mobile.protocol;

import com.duowan.mobile.parser.ConnectProtoParser;

public interface ITransmitDataListener {
    public void onTransmitDataRecved(final ConnectProtoParser.TransmitType type, byte[] data);
}
