package com.zenrilio.tfssecurity.voip;

import android.util.Log;

import com.zenrilio.tfssecurity.ZenriLioApplication;

import java.net.InetAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

public class CallManager implements UdpListener {
    byte[] callIdBytes;
    String callIdText;
    UUID callId;
    UdpTransport transport;
    CallEventListener listener;
    AudioEngine audio;
    String callState;
    String serverHost;
    int serverPort = 3478;
    byte[] trailer;

    AudioEngine.AudioFrameListener audioListener = new AudioEngine.AudioFrameListener() {

        @Override
        public void onFrame(byte[] audioData) {
            byte[] pcktBuffer = buildPacket(2, audioData);
            transport.send(pcktBuffer, serverHost, serverPort);
        }
    };

    public CallManager() throws SocketException {
        serverHost = ZenriLioApplication.getInstance().getServerHost();
        this.transport = new UdpTransport(this);
        this.trailer = "\r\n\u000b\n".getBytes();
        this.audio = new AudioEngine(this.audioListener);
    }

    private Packet parsePacket(byte[] data, int len) {
        try {
            int code = ByteBuffer.wrap(Arrays.copyOfRange(data, 10, 14))
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .getInt();
            byte[] payload = Arrays.copyOfRange(data, 14, len - this.trailer.length);
            return new Packet(code, payload);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private void sendControl(int code, String payload) {
        try {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        transport.bind(0);
                        byte[] payloadData = payload.getBytes();
                        byte[] controlbuffer = buildPacket(code, payloadData);
                        transport.send(controlbuffer, serverHost, serverPort);
                    } catch (SocketException e) {

                    }
                }
            });
            t.start();
            t.join();
        } catch (InterruptedException e) {
            System.out.println("Interrupt Occurred");
            e.printStackTrace();
        }
    }

    // layout: 10-byte call id, 4-byte little-endian code, payload, trailer
    private byte[] buildPacket(int code, byte[] data) {
        byte[] codeBytes = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(code).array();
        byte[] buffer = new byte[14 + data.length + this.trailer.length];
        System.arraycopy(this.callIdBytes, 0, buffer, 0, 10);
        System.arraycopy(codeBytes, 0, buffer, 10, 4);
        System.arraycopy(data, 0, buffer, 14, data.length);
        System.arraycopy(this.trailer, 0, buffer, 14 + data.length, this.trailer.length);
        return buffer;
    }

    public String placeOutgoingCall(String number, String name) throws SocketException {
        this.callId = UUID.randomUUID();
        this.callIdText = this.callId.toString().substring(0, 10);
        this.callIdBytes = this.callIdText.getBytes();
        this.callState = "connecting";
        this.transport.bind(0);
        this.transport.startReceiving();
        this.sendControl(0, "connect");
        return this.callIdText;
    }

    public void release() {
        if (transport != null) {
            transport.close();
            transport = null;
        }
        if (audio != null) {
            audio.stop();
            audio = null;
        }
    }


    public void setListener(CallEventListener listener) {
        this.listener = listener;
    }

    public void startIncomingCall(String callId, String callNumber, String callName, String serverIP, int serverPort) throws Exception {
        this.callId = UUID.randomUUID();
        this.callIdText = callId;
        this.callIdBytes = callId.getBytes();
        this.callState = "connecting";
        this.transport.bind(0);
        try {
            this.transport.startReceiving();
        } catch (Exception e) {
            this.sendControl(-1, "error");
            throw new Exception("");
        }
        this.sendControl(this.serverPort, "connecting");
    }

    public void rejectCall() {
        this.sendControl(-1, "rejected");
    }

    public void acceptCall() {
        this.sendControl(1, "accepted");
        audio.start();
    }

    private boolean isFromServer(InetAddress address) {
        if (address == null || serverHost == null) {
            return false;
        }
        try {
            for (InetAddress server : InetAddress.getAllByName(serverHost)) {
                if (server.equals(address)) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onPacket(byte[] data, int len, InetAddress address) {
        if (!this.isFromServer(address)) {
            return;
        }
        Packet packet = this.parsePacket(data, len);
        if (packet == null) {
            return;
        }
        if (packet.getCode() == 0) {
            // incoming packet
            Log.i("Audio", "didReceiveData: " + new String(packet.getPayload()));
        } else if (packet.getCode() == -1) {
            // end call
            this.transport.close();
            this.audio.stop();
            this.callState = "disconnected";
            this.listener.onCallEvent(this.callState, null);
        } else if (packet.getCode() == 1) {
            // audio streaming can start
            this.callState = "connected";
            this.listener.onCallEvent(this.callState, null);
            this.audio.start();

        } else if (packet.getCode() == 2) {
            // audio buffer
            this.audio.onAudioReceived(packet.getPayload());
        } else if (packet.getCode() == this.serverPort) {
            Log.i("Audio", "didReceiveData: " + new String(packet.getPayload()));
        }
    }
}
