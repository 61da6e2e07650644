/*
 * Stand-in for a PSIA ("NEVIO") IP camera, stream type 1 (PSIAStreamParser, PSIACommandProcess, PSIAAudioSender),
 * everything on one port as the camera serves it:
 * - GET / : any answer (the app's ping);
 * - GET /cgi-bin/cgiStream?video=2&xml=<CMD>00010601...<STREAM>n:m</STREAM>... (also with "//"): the quick-stream
 *   answer, one line "<CMD>80010601<CID>streamN</CID></CMD>", N the stream n asked for;
 * - GET /cgi-bin/cgiStream?video=2&xml=<CMD>00080101<TEXT>0xFA:...</TEXT></CMD> : a PTZ command;
 * - GET /cgi-bin/cgiStream?sessionid=<CID>&video=1 (raw socket): an HTTP head, then five times a second a JPEG frame
 *   (idType 136, fSn 0) and 200 ms of G.711 mu-law (idType 147), each as 48-byte header (A7 4F 80 E6, size, height,
 *   width, fps, ch, stream, idType, time, usec, 17-byte tag, iSn, fSn, status; big-endian), payload, AB CD 87 65;
 *   stream 1 is all COLOR, stream 2 (an EVS200's second channel) all COLOR2;
 * - POST /cgi-bin/cgiStream?sessionid=<CID>&video=7&data= : talk, packets A7 4F 80 E6, seq and length (16-bit
 *   little-endian), payload, AB CD 87 65; each payload goes to audio.
 * Every request line goes to commands with its query URL-decoded. A /cgi-bin/ request without the Basic credentials
 * of user and password gets 401.
 * Standalone: java ... com.dorlarel.android.standin.PsiaCamera [port [user password]] (default 8081 admin 1234).
 */
package com.dorlarel.android.standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class PsiaCamera extends StandInCamera {

    public static final int COLOR = 0x2040E0;
    public static final int COLOR2 = 0xE0C020;

    public static void main(String[] args) throws Exception {
        runStandalone(new PsiaCamera(), args, 8081, "PSIA");
    }

    @Override
    protected void serve(String requestLine, InputStream in, OutputStream out) throws IOException {
        Map<String, String> headers = readHeaders(in);
        String[] parts = requestLine.split(" ");
        String target = parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
        commands.add(parts[0] + " " + target);
        if (target.contains("/cgi-bin/") && !authorized(headers)) {
            writeHttp(out, "401 Unauthorized", "text/plain", "");
        } else if (target.contains("video=7")) {
            talk(new DataInputStream(in));
        } else if (target.contains("video=1")) {
            stream(out, target.contains("sessionid=stream2") ? COLOR2 : COLOR);
        } else if (target.contains("<CMD>00010601")) {
            int stream = target.contains("<STREAM>2:") ? 2 : 1;
            writeHttp(out, "text/xml", "<CMD>80010601<CID>stream" + stream + "</CID></CMD>\r\n");
        } else {
            writeHttp(out, "text/xml", "<CMD>80080101</CMD>\r\n");
        }
    }

    private void stream(OutputStream out, int color) throws IOException {
        byte[] jpeg = jpeg(color);
        byte[] sound = tone(200);
        out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        while (true) {
            out.write(frame(136, jpeg));
            out.write(frame(147, sound));
            out.flush();
            sleep(200);
        }
    }

    private static byte[] frame(int idType, byte[] payload) {
        long now = System.currentTimeMillis();
        ByteBuffer b = ByteBuffer.allocate(48 + payload.length + 4);
        b.putInt(0xA74F80E6).putInt(payload.length).putShort((short) HEIGHT).putShort((short) WIDTH);
        b.put((byte) 5).put((byte) 0).put((byte) 0).put((byte) idType);
        b.putInt((int) (now / 1000)).putInt((int) (now % 1000 * 1000));
        byte[] tag = new byte[17];
        byte[] name = "StandIn PSIA".getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(name, 0, tag, 0, name.length);
        b.put(tag).put((byte) 0).put((byte) 0).put((byte) 0).position(48);
        b.put(payload).putInt(0xABCD8765);
        return b.array();
    }

    private void talk(DataInputStream in) throws IOException {
        while (true) {
            if (in.readInt() != 0xA74F80E6) {
                return;
            }
            in.readUnsignedShort();
            int length = Short.reverseBytes(in.readShort()) & 0xFFFF;
            byte[] payload = new byte[length];
            in.readFully(payload);
            in.readInt();
            audio.add(payload);
        }
    }
}
