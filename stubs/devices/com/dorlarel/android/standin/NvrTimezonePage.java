/*
 * Stand-in for the web page of the NVRs of models 48, 49 and 52 that tells their time zone
 * (GET /cgi-bin/GetTimezone, port 80 on the device), which ConfigProcess reads after an SDK login by IP.
 * It answers "GMT+hh:mm", the zone of the raysharp SDK stand-in's clock (System property
 * raysharp.stub.timezone, else the JVM's default zone), so the app and the stand-in NVR agree.
 * The app asks port 80; point the setting configprocess.nvr.web.port (ConfigProcess.NVR_WEB_PORT_SETTING)
 * at this page's port. Every path asked goes to requests.
 * Standalone: java ... com.dorlarel.android.standin.NvrTimezonePage [port] (default 80).
 */
package com.dorlarel.android.standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class NvrTimezonePage {

    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public NvrTimezonePage(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] body = new byte[0];
            int status = 404;
            if (exchange.getRequestURI().getPath().equals("/cgi-bin/GetTimezone")) {
                body = zone().getBytes(StandardCharsets.US_ASCII);
                status = 200;
            }
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** "GMT+hh:mm" of the stand-in NVR's zone now. */
    static String zone() {
        TimeZone zone = TimeZone.getTimeZone(System.getProperty("raysharp.stub.timezone", TimeZone.getDefault().getID()));
        int minutes = zone.getOffset(System.currentTimeMillis()) / 60000;
        return String.format("GMT%s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public static void main(String[] args) throws IOException {
        NvrTimezonePage page = new NvrTimezonePage(args.length > 0 ? Integer.parseInt(args[0]) : 80);
        System.out.println("NVR time zone page on 127.0.0.1:" + page.port() + " says " + zone());
    }
}
