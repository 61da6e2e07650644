/*
 * Stand-in for the devices that answer the LAN searches of DeviceSearchList (net.UdpServer), on 127.0.0.1:
 * - the recorder search (NVR265Client): UDP port 9333, the 16-byte request 00000000 0B000000 00000000 04000000;
 *   the answer is 288 bytes, zero-padded ASCII at the offsets the app reads: machine name at 144 (NAME_MACHINE,
 *   an NVR), firmware version at 180, device name at 220 (NVR_NAME), MAC at 256 (NVR_MAC);
 * - the ONVIF WS-Discovery probe: UDP port 3702, a Probe answered by one ProbeMatch (endpoint CAMERA_ADDRESS,
 *   scopes name CAMERA_NAME and hardware CAMERA_MODEL, XAddrs http://127.0.0.1:<xaddrPort>/onvif/device_service).
 * Each answer goes back to the sender. The app searches fixed ports, so these ports are fixed too: point the
 * settings udpserver.broadcast.address and udpserver.multicast.address at 127.0.0.1.
 * Every datagram received goes to received (as ISO-8859-1 text).
 * Standalone: java ... com.dorlarel.android.standin.LanSearchDevice [searchPort [probePort [xaddrPort]]]
 * (defaults 9333 3702 80).
 */
package com.dorlarel.android.standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LanSearchDevice {

    public static final String NAME_MACHINE = "NVR";
    public static final String NVR_NAME = "Lab NVR";
    public static final String NVR_MAC = "00:1A:2B:3C:4D:5E";
    public static final String CAMERA_ADDRESS = "urn:uuid:5f0c6b1e-0000-4000-8000-001a2b3c4d5f";
    public static final String CAMERA_NAME = "Lab Camera";
    public static final String CAMERA_MODEL = "IPC";

    private static final byte[] SEARCH = {0, 0, 0, 0, 0x0B, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0};
    private static final Pattern MESSAGE_ID = Pattern.compile("MessageID>([^<]*)<");

    public final List<String> received = new CopyOnWriteArrayList<>();
    private final List<DatagramSocket> sockets = new CopyOnWriteArrayList<>();
    private int xaddrPort;

    public static void main(String[] args) throws Exception {
        LanSearchDevice device = new LanSearchDevice();
        device.start(args.length > 0 ? Integer.parseInt(args[0]) : 9333, args.length > 1 ? Integer.parseInt(args[1]) : 3702,
                args.length > 2 ? Integer.parseInt(args[2]) : 80);
        System.out.println("LAN search device on 127.0.0.1:" + device.sockets.get(0).getLocalPort() + " and :"
                + device.sockets.get(1).getLocalPort());
        Thread.currentThread().join();
    }

    public void start(int searchPort, int probePort, int xaddrPort) throws IOException {
        this.xaddrPort = xaddrPort;
        listen(searchPort, false);
        listen(probePort, true);
    }

    public void stop() {
        for (DatagramSocket socket : sockets) {
            socket.close();
        }
    }

    private void listen(int port, boolean probe) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        sockets.add(socket);
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    socket.receive(packet);
                    byte[] data = Arrays.copyOf(buffer, packet.getLength());
                    received.add(new String(data, StandardCharsets.ISO_8859_1));
                    byte[] answer = probe ? probeMatch(new String(data, StandardCharsets.UTF_8))
                            : Arrays.equals(data, SEARCH) ? searchAnswer() : null;
                    if (answer != null) {
                        socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
                    }
                } catch (IOException e) {
                    // closed by stop(), or a send that failed: the loop checks the socket
                }
            }
        }, "lan-search-" + port);
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] searchAnswer() {
        byte[] answer = new byte[288];
        put(answer, 144, NAME_MACHINE);
        put(answer, 180, "V1.0.0");
        put(answer, 220, NVR_NAME);
        put(answer, 256, NVR_MAC);
        return answer;
    }

    private static void put(byte[] answer, int offset, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, answer, offset, bytes.length);
    }

    private byte[] probeMatch(String request) {
        Matcher id = MESSAGE_ID.matcher(request);
        if (!request.contains("Probe>") || !id.find()) {
            return null;
        }
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
                + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
                + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
                + "<e:Header><w:MessageID>uuid:" + java.util.UUID.randomUUID() + "</w:MessageID>"
                + "<w:RelatesTo>" + id.group(1) + "</w:RelatesTo>"
                + "<w:To>http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</w:To>"
                + "<w:Action>http://schemas.xmlsoap.org/ws/2005/04/discovery/ProbeMatches</w:Action></e:Header>"
                + "<e:Body><d:ProbeMatches><d:ProbeMatch>"
                + "<w:EndpointReference><w:Address>" + CAMERA_ADDRESS + "</w:Address></w:EndpointReference>"
                + "<d:Types>dn:NetworkVideoTransmitter</d:Types>"
                + "<d:Scopes>onvif://www.onvif.org/type/video_encoder onvif://www.onvif.org/name/"
                + CAMERA_NAME.replace(" ", "%20") + " onvif://www.onvif.org/hardware/" + CAMERA_MODEL + "</d:Scopes>"
                + "<d:XAddrs>http://127.0.0.1:" + xaddrPort + "/onvif/device_service</d:XAddrs>"
                + "<d:MetadataVersion>1</d:MetadataVersion>"
                + "</d:ProbeMatch></d:ProbeMatches></e:Body></e:Envelope>").getBytes(StandardCharsets.UTF_8);
    }
}
