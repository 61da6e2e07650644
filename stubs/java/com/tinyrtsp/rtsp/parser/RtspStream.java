/*
 * Stand-in for com.tinyrtsp.rtsp.parser.RtspStream of the "tinyrtsp" library (no registry serves
 * it): writes RTSP messages to, and reads them from, a connection (RFC 2326). Interleaved binary
 * data ("$", channel, 16-bit length, data) found between messages is skipped.
 */
package com.tinyrtsp.rtsp.parser;

import com.tinyrtsp.rtsp.message.RtspMessage;
import com.tinyrtsp.rtsp.message.RtspRequest;
import com.tinyrtsp.rtsp.message.RtspResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;

public class RtspStream {

    private final DataInputStream mIn;
    private final OutputStream mOut;

    public RtspStream(InputStream in, OutputStream out) {
        mIn = new DataInputStream(new BufferedInputStream(in));
        mOut = out;
    }

    public void write(RtspMessage message) throws IOException {
        mOut.write(message.toWireString().getBytes(StandardCharsets.UTF_8));
        mOut.flush();
    }

    /** Reads the next message; null at the end of the stream. */
    public RtspMessage read() throws IOException {
        String startLine;
        try {
            int first;
            while ((first = mIn.read()) == '$') {
                mIn.readUnsignedByte();
                mIn.readFully(new byte[mIn.readUnsignedShort()]);
            }
            if (first < 0)
                return null;
            startLine = (char) first + readLine();
        } catch (EOFException e) {
            return null;
        }
        LinkedHashMap<String, String> options = new LinkedHashMap<String, String>();
        String line;
        while (!(line = readLine()).isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0)
                options.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        String payload = "";
        for (String name : options.keySet()) {
            if (name.equalsIgnoreCase("Content-Length")) {
                byte[] body = new byte[Integer.parseInt(options.get(name))];
                mIn.readFully(body);
                payload = new String(body, StandardCharsets.UTF_8);
            }
        }
        String[] parts = startLine.split(" ", 3);
        if (parts[0].startsWith("RTSP/"))
            return new RtspResponse(parts[0], Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "", options,
                    payload);
        return new RtspRequest(parts[0], parts[1], parts[2], 0, options, payload);
    }

    public void close() throws IOException {
        mIn.close();
        mOut.close();
    }

    /** One line without its CR LF; throws EOFException at the end of the stream. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = mIn.read()) != '\n') {
            if (b < 0)
                throw new EOFException();
            if (b != '\r')
                line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8);
    }
}
