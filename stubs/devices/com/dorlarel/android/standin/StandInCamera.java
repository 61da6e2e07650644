/*
 * Common part of the IP camera stand-ins (PsiaCamera, RtspCamera): a TCP server on 127.0.0.1 that hands every
 * connection, with its first line already read, to the camera; the plain HTTP/RTSP head reading and writing they
 * share; the lists of what the camera received (commands: one text per request, audio: the talk payloads); and the
 * real encoded frames they serve: a solid-colour JPEG made by javax.imageio at run time; the user and password the
 * camera takes (user, password: admin/1234 unless set before start) and the HTTP Basic check of them.
 */
package com.dorlarel.android.standin;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public abstract class StandInCamera {

    public static final int WIDTH = 176;
    public static final int HEIGHT = 144;

    /** Requests received, one text each ("GET /path?query", "PLAY rtsp://...", a body after a new line). */
    public final List<String> commands = new CopyOnWriteArrayList<>();
    /** Talk audio received, one payload per packet. */
    public final List<byte[]> audio = new CopyOnWriteArrayList<>();
    /** The credentials the camera takes; others are refused. */
    public String user = "admin";
    public String password = "1234";

    private ServerSocket server;
    private final List<Socket> open = new CopyOnWriteArrayList<>();

    /** Listens on 127.0.0.1:port (0: any free port) and serves each connection on its own thread. */
    public StandInCamera start(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    open.add(s);
                    Thread t = new Thread(() -> handle(s), getClass().getSimpleName() + "-conn");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, getClass().getSimpleName());
        accept.setDaemon(true);
        accept.start();
        return this;
    }

    /** Standalone: args port (else port), user and password; prints where it listens and runs until stopped. */
    static void runStandalone(StandInCamera camera, String[] args, int port, String kind) throws Exception {
        if (args.length > 2) {
            camera.user = args[1];
            camera.password = args[2];
        }
        camera.start(args.length > 0 ? Integer.parseInt(args[0]) : port);
        System.out.println(kind + " camera on 127.0.0.1:" + camera.getPort());
        Thread.currentThread().join();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        for (Socket s : open) {
            s.close();
        }
    }

    private void handle(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String first = readLine(in);
            if (first != null) {
                serve(first, in, s.getOutputStream());
            }
        } catch (IOException e) {
            // the peer went away
        } finally {
            open.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Serves one connection whose first line is requestLine. */
    protected abstract void serve(String requestLine, InputStream in, OutputStream out) throws IOException;

    /** One line without CR LF; null at the end of the stream. */
    static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return line.size() > 0 ? line.toString(StandardCharsets.UTF_8) : null;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    /** Header lines up to the empty one, names without case. */
    static Map<String, String> readHeaders(InputStream in) throws IOException {
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        return headers;
    }

    static String readBody(InputStream in, Map<String, String> headers) throws IOException {
        String length = headers.get("Content-Length");
        return length == null ? "" : new String(in.readNBytes(Integer.parseInt(length)), StandardCharsets.UTF_8);
    }

    /** Whether the request carries HTTP Basic credentials of user and password. */
    boolean authorized(Map<String, String> headers) {
        String basic = Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        return ("Basic " + basic).equals(headers.get("Authorization"));
    }

    static void writeHttp(OutputStream out, String contentType, String body) throws IOException {
        writeHttp(out, "200 OK", contentType, body);
    }

    /** A whole HTTP answer of that status (a 401 with a Basic challenge); the connection closes after it. */
    static void writeHttp(OutputStream out, String status, String contentType, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        String challenge = status.startsWith("401") ? "\r\nWWW-Authenticate: Basic realm=\"StandIn\"" : "";
        out.write(("HTTP/1.1 " + status + challenge + "\r\nContent-Type: " + contentType + "\r\nContent-Length: "
                + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
    }

    /** A baseline JPEG (standard Huffman tables, 4:2:0) of one colour. */
    static byte[] jpeg(int rgb) {
        BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", jpeg);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return jpeg.toByteArray();
    }

    /** 8 kHz G.711 mu-law of a quiet 500 Hz tone, ms long. */
    static byte[] tone(int ms) {
        byte[] ulaw = new byte[ms * 8];
        for (int i = 0; i < ulaw.length; i++) {
            ulaw[i] = (byte) (i % 16 < 8 ? 0xE0 : 0x60);
        }
        return ulaw;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
