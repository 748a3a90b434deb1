/*
 * Builds the socket type chosen in BasicConfig, giving it the supplied parser.
 */
package com.duowan.mobile.connection.socket;

import com.duowan.mobile.framework.BasicConfig;
import com.duowan.mobile.protocol.ProtoParserUtil;

public class SocketFactory
{
    public static ISocket createSocket(ProtoParserUtil parseUtil)
    {
        ProtobufSocketBase socket = null;

        // A type that matches none of the three cases returns null.
        switch (BasicConfig.instance().getSocketType())
        {
        case Java:
            socket = new ProtobufSocket(parseUtil);
            break;
        case Nio:
            socket = new ProtobufNioSocket(parseUtil);
            break;
        case Native:
            socket = new ProtobufNativeSocket(parseUtil);
            break;
        }

        return socket;
    }
}
