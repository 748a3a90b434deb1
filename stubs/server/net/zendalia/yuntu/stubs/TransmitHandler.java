package net.zendalia.yuntu.stubs;

/**
 * Stand-in servers (tests only): the seam between the connection server stand-in and the photo server
 * stand-in. The connection server hands each transmit-data message (type 2, an XmanProto) of a signed-in
 * link to the handler, which answers through that link.
 */
public interface TransmitHandler {

    /** One signed-in link of the connection server. */
    interface Link {
        long uid();

        /** Sends data to the client as a TransmitDataNotify of type 2. */
        void send(byte[] data);
    }

    void onTransmit(Link link, byte[] data);

    /** The link logged out or was closed. */
    void onClosed(Link link);
}
