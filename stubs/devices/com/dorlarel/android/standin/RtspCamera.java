/*
 * Stand-in for the RTSP IP cameras (stream types 2-6: EF-RTSP, PT, Dyna, ONVIF, plain RTSP) with their HTTP side,
 * everything on one port (a connection whose first line ends in RTSP/1.0 is RTSP, any other HTTP):
 * - RTSP, any path: OPTIONS, DESCRIBE (SDP: JPEG video, payload 26, control "video"; PCMU audio, control "audio";
 *   with "Require: www.onvif.org/ver20/backchannel" also a sendonly PCMU back channel, control "back"), SETUP (only
 *   RTP/AVP/TCP interleaved; the answer repeats the channels and adds a ssrc), PLAY, then five times a second a JPEG
 *   frame of COLOR as RTP/JPEG (RFC 2435, type 0/1, Q 255 with the tables in-band) and 200 ms of PCMU audio,
 *   interleaved on the channels SETUP gave the video and audio; a SETUP of any other URI is a talk back channel
 *   whose interleaved RTP payloads go to audio. TEARDOWN, GET_PARAMETER and the rest get 200.
 * - HTTP, one request per connection: GET /PSIA/Custom/... (DeviceName, RtspPortNo = this port), /cgi-bin/getparam.cgi
 *   and /cgi-bin/getsystem.cgi (PT: hostName, rtspPort, rtspAvStream1/2, timeZone=80), /cgi-bin/admin/param.cgi
 *   (Dyna: Appearance.Resolution, Network.HostName, RTSP.Port); the ONVIF SOAP answers on /onvif/...:
 *   GetDeviceInformation, GetCapabilities (Media and PTZ on this port), GetSystemDateAndTime (TZ = timeZone),
 *   GetProfiles (main, sub), GetStreamUri (rtsp://127.0.0.1:port/onvif/<profile>), ContinuousMove, Stop; any other
 *   request (PTZ CGIs and PUTs, /goform/frmPTZ) is answered "OK".
 * - The HTTP side takes only user and password: an ONVIF request whose WS-Security UsernameToken is not of user, or
 *   whose digest (Base64 of SHA-1 over nonce, created and password) does not match, gets a NotAuthorized SOAP fault
 *   (400); any other request without their Basic credentials gets 401. RTSP takes anyone.
 * - With the frames go RTCP sender reports that give the time of each frame: clock, by the PLAY uri (the wall clock
 *   unless set), in ms since 1970.
 * Every request goes to commands: RTSP "METHOD uri[ transport]", HTTP "METHOD target" and a new line and the body.
 * Standalone: java ... com.dorlarel.android.standin.RtspCamera [port [user password]] (default 8554 admin 1234).
 */
package com.dorlarel.android.standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.ToLongFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RtspCamera extends StandInCamera {

    public static final int COLOR = 0x30C050;
    /** The ONVIF TZ answered. */
    public String timeZone = "GMT+08:00";
    /** The time of the frame sent now on an RTSP session, by its PLAY uri, in ms since 1970. */
    public ToLongFunction<String> clock = uri -> System.currentTimeMillis();

    private static final String SOAP_HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope"
            + " xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:tt=\"http://www.onvif.org/ver10/schema\""
            + " xmlns:tds=\"http://www.onvif.org/ver10/device/wsdl\" xmlns:trt=\"http://www.onvif.org/ver10/media/wsdl\""
            + " xmlns:tptz=\"http://www.onvif.org/ver20/ptz/wsdl\" xmlns:ter=\"http://www.onvif.org/ver10/error\"><s:Body>";

    private final List<byte[]> jpegPackets = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        runStandalone(new RtspCamera(), args, 8554, "RTSP");
    }

    public RtspCamera() {
        packetize(jpeg(COLOR));
    }

    @Override
    protected void serve(String requestLine, InputStream in, OutputStream out) throws IOException {
        if (requestLine.endsWith("RTSP/1.0")) {
            rtsp(requestLine, in, out);
            return;
        }
        Map<String, String> headers = readHeaders(in);
        String body = readBody(in, headers);
        String target = requestLine.split(" ")[1];
        commands.add(requestLine.split(" ")[0] + " " + target + (body.isEmpty() ? "" : "\n" + body));
        int port = getPort();
        if (target.startsWith("/onvif/") && !tokenAuthorized(body)) {
            writeHttp(out, "400 Bad Request", "application/soap+xml", SOAP_HEAD + "<s:Fault><s:Code><s:Value>s:Sender"
                    + "</s:Value><s:Subcode><s:Value>ter:NotAuthorized</s:Value></s:Subcode></s:Code><s:Reason>"
                    + "<s:Text xml:lang=\"en\">Sender not authorized</s:Text></s:Reason></s:Fault></s:Body></s:Envelope>");
        } else if (!target.startsWith("/onvif/") && !authorized(headers)) {
            writeHttp(out, "401 Unauthorized", "text/plain", "");
        } else if (target.startsWith("/PSIA/Custom/")) {
            writeHttp(out, "text/xml", "<?xml version=\"1.0\"?><Custom><DeviceName>StandIn RTSP</DeviceName>"
                    + "<RtspPortNo>" + port + "</RtspPortNo></Custom>");
        } else if (target.startsWith("/cgi-bin/getparam.cgi")) {
            writeHttp(out, "text/html", "hostName='StandIn PT';<br>\nrtspPort='" + port + "';<br>\n"
                    + "rtspAvStream1='live1.sdp';<br>\nrtspAvStream2='live2.sdp';<br>\n");
        } else if (target.startsWith("/cgi-bin/getsystem.cgi")) {
            writeHttp(out, "text/html", "timeZone=80;\n");
        } else if (target.startsWith("/cgi-bin/admin/param.cgi")) {
            writeHttp(out, "text/plain", "root.Image.I0.Appearance.Resolution=D1,CIF,disable,disable,disable\n"
                    + "root.Network.HostName=StandIn Dyna\nroot.Network.RTSP.Port=" + port + "\n");
        } else if (target.startsWith("/onvif/")) {
            writeHttp(out, "application/soap+xml", SOAP_HEAD + soap(body, port) + "</s:Body></s:Envelope>");
        } else {
            writeHttp(out, "text/plain", "OK");
        }
    }

    /** Whether the SOAP request carries a WS-Security UsernameToken of user and password. */
    private boolean tokenAuthorized(String request) {
        String name = element(request, "Username"), digest = element(request, "Password");
        String nonce = element(request, "Nonce"), created = element(request, "Created");
        if (!user.equals(name) || digest == null || nonce == null || created == null) {
            return false;
        }
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            sha.update(Base64.getDecoder().decode(nonce));
            sha.update(created.getBytes(StandardCharsets.UTF_8));
            sha.update(password.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha.digest()).equals(digest);
        } catch (NoSuchAlgorithmException | IllegalArgumentException e) {
            return false;
        }
    }

    /** The text of the first element of that name (any prefix), or null. */
    private static String element(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private String soap(String request, int port) {
        String base = "http://127.0.0.1:" + port + "/onvif/";
        if (request.contains("GetDeviceInformation")) {
            return "<tds:GetDeviceInformationResponse><tds:Manufacturer>StandIn</tds:Manufacturer>"
                    + "<tds:Model>StandIn ONVIF</tds:Model><tds:FirmwareVersion>1.0</tds:FirmwareVersion>"
                    + "<tds:SerialNumber>1</tds:SerialNumber><tds:HardwareId>1</tds:HardwareId>"
                    + "</tds:GetDeviceInformationResponse>";
        } else if (request.contains("GetCapabilities")) {
            return "<tds:GetCapabilitiesResponse><tds:Capabilities><tt:Device><tt:XAddr>" + base + "device_service"
                    + "</tt:XAddr></tt:Device><tt:Media><tt:XAddr>" + base + "media_service</tt:XAddr></tt:Media>"
                    + "<tt:PTZ><tt:XAddr>" + base + "ptz_service</tt:XAddr></tt:PTZ></tds:Capabilities>"
                    + "</tds:GetCapabilitiesResponse>";
        } else if (request.contains("GetSystemDateAndTime")) {
            return "<tds:GetSystemDateAndTimeResponse><tds:SystemDateAndTime><tt:DateTimeType>Manual</tt:DateTimeType>"
                    + "<tt:DaylightSavings>false</tt:DaylightSavings><tt:TimeZone><tt:TZ>" + timeZone + "</tt:TZ>"
                    + "</tt:TimeZone></tds:SystemDateAndTime></tds:GetSystemDateAndTimeResponse>";
        } else if (request.contains("GetProfiles")) {
            return "<trt:GetProfilesResponse><trt:Profiles token=\"main\"><tt:Name>main</tt:Name></trt:Profiles>"
                    + "<trt:Profiles token=\"sub\"><tt:Name>sub</tt:Name></trt:Profiles></trt:GetProfilesResponse>";
        } else if (request.contains("GetStreamUri")) {
            Matcher token = Pattern.compile("ProfileToken>([^<]*)<").matcher(request);
            return "<trt:GetStreamUriResponse><trt:MediaUri><tt:Uri>rtsp://127.0.0.1:" + port + "/onvif/"
                    + (token.find() ? token.group(1) : "main") + "</tt:Uri><tt:InvalidAfterConnect>false"
                    + "</tt:InvalidAfterConnect><tt:InvalidAfterReboot>false</tt:InvalidAfterReboot>"
                    + "<tt:Timeout>PT0S</tt:Timeout></trt:MediaUri></trt:GetStreamUriResponse>";
        } else if (request.contains("ContinuousMove")) {
            return "<tptz:ContinuousMoveResponse/>";
        } else if (request.contains("Stop")) {
            return "<tptz:StopResponse/>";
        }
        return "";
    }

    /** One RTSP connection: requests and interleaved data until TEARDOWN or the end. */
    private void rtsp(String line, InputStream in, OutputStream out) throws IOException {
        DataInputStream data = new DataInputStream(in);
        String session = Integer.toHexString(0x10000000 + (int) (Math.random() * 0x0FFFFFFF));
        Map<Integer, String> channels = new HashMap<>();
        Thread[] sender = new Thread[1];
        try {
            while (line != null) {
                if (!line.isEmpty() && !request(line, readHeaders(in), session, channels, sender, out)) {
                    return;
                }
                int c;
                while ((c = in.read()) == '$') {
                    int channel = in.read();
                    byte[] rtp = new byte[data.readUnsignedShort()];
                    data.readFully(rtp);
                    if ("back".equals(channels.get(channel)) && rtp.length >= 12) {
                        audio.add(Arrays.copyOfRange(rtp, 12 + 4 * (rtp[0] & 0x0F), rtp.length));
                    }
                }
                String rest = c < 0 ? null : readLine(in);
                line = rest == null ? null : (char) c + rest;
            }
        } finally {
            if (sender[0] != null) {
                sender[0].interrupt();
            }
        }
    }

    /** Answers one request; false after TEARDOWN. */
    private boolean request(String line, Map<String, String> headers, String session, Map<Integer, String> channels,
            Thread[] sender, OutputStream out) throws IOException {
        String method = line.split(" ")[0];
        String uri = line.split(" ")[1];
        String transport = headers.get("Transport");
        commands.add(method + " " + uri + (transport == null ? "" : " " + transport));
        StringBuilder reply = new StringBuilder("RTSP/1.0 200 OK\r\nCSeq: " + headers.getOrDefault("CSeq", "0") + "\r\n");
        String body = "";
        if (method.equals("OPTIONS")) {
            reply.append("Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN, GET_PARAMETER\r\n");
        } else if (method.equals("DESCRIBE")) {
            body = "v=0\r\no=- " + session + " 1 IN IP4 127.0.0.1\r\ns=StandIn\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\n"
                    + "m=video 0 RTP/AVP 26\r\na=control:video\r\nm=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\n"
                    + "a=control:audio\r\n";
            if (headers.getOrDefault("Require", "").contains("backchannel")) {
                body += "m=audio 0 RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\na=control:back\r\na=sendonly\r\n";
            }
            reply.append("Content-Base: ").append(uri).append("/\r\nContent-Type: application/sdp\r\n");
        } else {
            reply.append("Session: ").append(session).append(";timeout=60\r\n");
        }
        if (method.equals("SETUP")) {
            Matcher m = Pattern.compile("interleaved=(\\d+)").matcher(transport == null ? "" : transport);
            int channel = m.find() ? Integer.parseInt(m.group(1)) : 0;
            channels.put(channel, uri.endsWith("/video") ? "video" : uri.endsWith("/audio") ? "audio" : "back");
            reply.append("Transport: RTP/AVP/TCP;unicast;interleaved=").append(channel).append('-').append(channel + 1)
                    .append(";ssrc=").append(Integer.toHexString(0x5A000000 + channel).toUpperCase()).append("\r\n");
        } else if (method.equals("PLAY")) {
            reply.append("Range: npt=0.000-\r\n");
        }
        if (!body.isEmpty()) {
            reply.append("Content-Length: ").append(body.length()).append("\r\n");
        }
        reply.append("\r\n").append(body);
        synchronized (out) {
            out.write(reply.toString().getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        if (method.equals("PLAY") && sender[0] == null
                && (channels.containsValue("video") || channels.containsValue("audio"))) {
            sender[0] = new Thread(() -> send(uri, channels, out), "RtspCamera-play");
            sender[0].setDaemon(true);
            sender[0].start();
        }
        return !method.equals("TEARDOWN");
    }

    /**
     * Five times a second a JPEG frame and 200 ms of PCMU to the channels set up for them, each after a sender report
     * on the channel above it that gives the frame's time by clock.
     */
    private void send(String uri, Map<Integer, String> channels, OutputStream out) {
        byte[] sound = tone(200);
        int[] seq = new int[256];
        int ts = 0;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                long time = clock.applyAsLong(uri);
                for (Map.Entry<Integer, String> e : channels.entrySet()) {
                    if (!e.getValue().equals("back")) {
                        senderReport(out, e.getKey(), time, ts * (e.getValue().equals("video") ? 90 : 8));
                    }
                    if (e.getValue().equals("video")) {
                        for (int i = 0; i < jpegPackets.size(); i++) {
                            rtp(out, e.getKey(), 26, i == jpegPackets.size() - 1, seq[e.getKey()]++, ts * 90,
                                    jpegPackets.get(i));
                        }
                    } else if (e.getValue().equals("audio")) {
                        rtp(out, e.getKey(), 0, false, seq[e.getKey()]++, ts * 8, sound);
                    }
                }
                ts += 200;
                sleep(200);
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    /** An RTCP sender report, no report blocks, on channel + 1: NTP time of time (ms since 1970) = RTP timestamp ts. */
    private static void senderReport(OutputStream out, int channel, long time, int ts) throws IOException {
        long ntp = ((time / 1000 + 2208988800L) << 32) | ((time % 1000) << 32) / 1000;
        byte[] report = ByteBuffer.allocate(32).put((byte) '$').put((byte) (channel + 1)).putShort((short) 28)
                .put((byte) 0x80).put((byte) 200).putShort((short) 6).putInt(0x5A000000 + channel).putLong(ntp)
                .putInt(ts).putInt(0).putInt(0).array();
        synchronized (out) {
            out.write(report);
            out.flush();
        }
    }

    private static void rtp(OutputStream out, int channel, int type, boolean marker, int seq, int ts, byte[] payload)
            throws IOException {
        int length = 12 + payload.length;
        byte[] head = {'$', (byte) channel, (byte) (length >> 8), (byte) length, (byte) 0x80,
                (byte) ((marker ? 0x80 : 0) | type), (byte) (seq >> 8), (byte) seq, (byte) (ts >> 24),
                (byte) (ts >> 16), (byte) (ts >> 8), (byte) ts, 0x5A, 0, 0, (byte) channel};
        synchronized (out) {
            out.write(head);
            out.write(payload);
            out.flush();
        }
    }

    /**
     * RFC 2435 payloads of one JPEG: main header (type 1 for 4:2:0, 0 for 4:2:2; Q 255; size in 8-pixel blocks),
     * the quantization tables in the first, then the entropy-coded scan in pieces of at most 1000 bytes.
     */
    private void packetize(byte[] jpeg) {
        byte[] tables = new byte[128];
        int type = 1;
        int pos = 2;
        while (pos + 4 <= jpeg.length) {
            int marker = jpeg[pos + 1] & 0xFF;
            int length = ((jpeg[pos + 2] & 0xFF) << 8) | (jpeg[pos + 3] & 0xFF);
            if (marker == 0xDB) {
                for (int i = pos + 4; i < pos + 2 + length; i += 65) {
                    System.arraycopy(jpeg, i + 1, tables, 64 * (jpeg[i] & 0x01), 64);
                }
            } else if (marker == 0xC0) {
                type = (jpeg[pos + 11] & 0xFF) == 0x21 ? 0 : 1;
            } else if (marker == 0xDA) {
                pos += 2 + length;
                break;
            }
            pos += 2 + length;
        }
        byte[] scan = Arrays.copyOfRange(jpeg, pos, jpeg.length - 2);
        for (int off = 0; off < scan.length; off += 1000) {
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            p.write(0);
            p.write(off >> 16);
            p.write(off >> 8);
            p.write(off);
            p.write(type);
            p.write(255);
            p.write(WIDTH / 8);
            p.write(HEIGHT / 8);
            if (off == 0) {
                p.write(0);
                p.write(0);
                p.write(0);
                p.write(128);
                p.write(tables, 0, 128);
            }
            p.write(scan, off, Math.min(1000, scan.length - off));
            jpegPackets.add(p.toByteArray());
        }
    }
}
