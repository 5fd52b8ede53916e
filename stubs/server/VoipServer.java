package server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the VoIP server (a server outside this project), on UDP. Packets are a 10-byte call
 * id, a 4-byte little-endian code, a payload and a 4-byte trailer. It answers a call's connect (code
 * 0) with code 1, as the called party picking up; echoes each audio packet (code 2) to its sender,
 * as the other party; keeps and prints every other packet as "callId code payload"; and ends a call
 * with -1 when told.
 */
public class VoipServer {
    private static final byte[] TRAILER = "\r\n\u000b\n".getBytes(StandardCharsets.UTF_8);

    public final List<String> controls = new CopyOnWriteArrayList<>();
    public final AtomicInteger audioPackets = new AtomicInteger();
    private final Map<String, SocketAddress> callers = new ConcurrentHashMap<>();
    private final DatagramSocket socket;

    public VoipServer(String host, int port) throws Exception {
        socket = new DatagramSocket(new InetSocketAddress(host, port));
        Thread thread = new Thread(this::receive, "voip-server");
        thread.setDaemon(true);
        thread.start();
    }

    private void receive() {
        byte[] data = new byte[2048];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(data, data.length);
                socket.receive(packet);
                int length = packet.getLength();
                String callId = new String(data, 0, 10, StandardCharsets.UTF_8);
                int code = ByteBuffer.wrap(data, 10, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
                callers.put(callId, packet.getSocketAddress());
                if (code == 2) {
                    audioPackets.incrementAndGet();
                    socket.send(new DatagramPacket(data, length, packet.getSocketAddress()));
                    continue;
                }
                String payload = new String(data, 14, length - 14 - TRAILER.length, StandardCharsets.UTF_8);
                controls.add(callId + " " + code + " " + payload);
                System.out.println("voip server: " + callId + " " + code + " " + payload);
                if (code == 0) {
                    send(callId, 1, "answered");
                }
            } catch (Exception e) {
                if (!socket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void endCall(String callId) throws Exception {
        send(callId, -1, "end");
    }

    private void send(String callId, int code, String payload) throws Exception {
        byte[] body = payload.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocate(14 + body.length + TRAILER.length).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(callId.getBytes(StandardCharsets.UTF_8)).putInt(code).put(body).put(TRAILER);
        socket.send(new DatagramPacket(buffer.array(), buffer.capacity(), callers.get(callId)));
    }

    public void close() {
        socket.close();
    }
}
