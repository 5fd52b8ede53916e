/*
 * Holds one parsed datagram: its control code and the payload between header and trailer.
 */
package com.zenrilio.tfssecurity.voip;

public class Packet {
    private int code;
    private byte[] payload;

    public Packet(int code, byte[] payload) {
        this.code = code;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getCode() {
        return code;
    }
}
