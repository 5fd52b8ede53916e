/*
 * Gets each datagram; data is the reused 512-byte receive buffer, valid up to len.
 */
package com.zenrilio.tfssecurity.voip;

import java.net.InetAddress;

public interface UdpListener {
    void onPacket(byte[] data, int len, InetAddress address);
}
