/*
 * Wraps one DatagramSocket, created unbound and bound on first use. A background thread passes
 * each received datagram to the listener, and send resolves the host name on every call. close
 * ends the receive loop and drops the socket.
 */
package com.zenrilio.tfssecurity.voip;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;

public class UdpTransport {
    private UdpListener listener;
    private DatagramSocket socket;
    private volatile boolean running;

    public UdpTransport(UdpListener listener) throws SocketException {
        this.listener = listener;
        // Created with a null address so that it stays unbound until bind picks the port.
        this.socket = new DatagramSocket(null);
    }

    public void startReceiving() {
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One buffer serves every receive, so a listener must copy any bytes it keeps, and
                // datagrams larger than 512 bytes are cut short.
                byte[] data = new byte[512];
                while (running) {
                    try {
                        DatagramPacket packet = new DatagramPacket(data, data.length);
                        socket.receive(packet);
                        listener.onPacket(packet.getData(), packet.getLength(), packet.getAddress());
                    } catch (Exception e) {

                    }
                }
            }
        }).start();
    }

    /**
     * Port 0 asks for an ephemeral port. Once the socket is bound, further calls do nothing, and
     * after close a new socket is created already bound.
     */
    public void bind(int port) throws SocketException {
        if (this.socket == null) {
            this.socket = new DatagramSocket(port);
        }
        if (!socket.isBound()) {
            socket.bind(new InetSocketAddress(port));
        }
    }

    public void send(byte[] data, String host, int port) {
        try {
            InetAddress address = InetAddress.getByName(host);
            DatagramPacket packet = new DatagramPacket(data, data.length, address, port);
            socket.send(packet);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        running = false;
        if (socket != null) {
            // Closing makes a blocked receive throw; with running now false, the loop then exits.
            socket.close();
            socket = null;
        }
    }
}
