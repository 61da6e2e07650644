/*
 * Checks ONVIFClient against an HTTP SOAP endpoint on a free loopback port. Every request must
 * carry a WS-Security password digest made with PASSWORD, otherwise the reply is a Sender fault
 * with status 400. Authorized requests are answered by answer(), which reports the media service
 * at another host, so the client must keep using the address it was given while taking stream URIs
 * as reported. The three tests cover a full login, a wrong password and a port with no listener.
 */
package com.dorlarel.android.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** ONVIFClient as ConfigProcess uses it for an ONVIF camera, against a minimal SOAP camera in the test. */
@RunWith(RobolectricTestRunner.class)
public class OnvifSoapTest {

    /**
     * The only password whose digest digestOk accepts.
     */
    private static final String PASSWORD = "secret";
    private HttpServer camera;
    private String port;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which is read back into port after start.
        camera = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        camera.createContext("/", exchange -> {
            ByteArrayOutputStream in = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(in);
            String request = in.toString(StandardCharsets.UTF_8);
            // Every request is checked, so a client that leaves the security header off any call
            // gets a fault.
            boolean authorized = digestOk(request);
            String body = authorized ? answer(exchange.getRequestURI().getPath(), request)
                    : "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code>"
                    + "<s:Reason><s:Text xml:lang=\"en\">Sender not Authorized</s:Text></s:Reason></s:Fault>";
            byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
                    + " xmlns:tt=\"http://www.onvif.org/ver10/schema\"><s:Body>" + body + "</s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            // Faults from a failed digest go out with status 400; an unknown but authorized
            // request still gets status 200 with a Receiver fault.
            exchange.sendResponseHeaders(authorized ? 200 : 400, out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        camera.start();
        port = Integer.toString(camera.getAddress().getPort());
    }

    @After
    public void tearDown() {
        camera.stop(0);
    }

    /** WS-Security UsernameToken: Password = Base64(SHA1(nonce + created + password)). */
    private static boolean digestOk(String request) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-1");
            // The nonce is decoded from Base64 before hashing. A missing field makes field()
            // return null, the decoder throws, and the catch turns that into a failed login.
            sha.update(Base64.getDecoder().decode(field(request, "Nonce")));
            sha.update(field(request, "Created").getBytes(StandardCharsets.UTF_8));
            sha.update(PASSWORD.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(sha.digest()).equals(field(request, "Password"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String field(String xml, String name) {
        // Matches only an unprefixed element with plain text content (a tag written as wsse:Nonce
        // would not match) and returns the first such value.
        Matcher m = Pattern.compile("<" + name + "[^>]*>([^<]*)</" + name + ">").matcher(xml);
        return m.find() ? m.group(1) : null;
    }

    /** The services are reported on another address, as behind a port forward. */
    private static String answer(String path, String request) {
        // Requests are told apart by element name followed by a space, so the client's elements
        // are expected to carry attributes such as a namespace.
        if (request.contains("<GetDeviceInformation ")) {
            return "<GetDeviceInformationResponse xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Model>Cam</Model></GetDeviceInformationResponse>";
        } else if (request.contains("<GetCapabilities ")) {
            return "<GetCapabilitiesResponse xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><Capabilities>"
                    + "<tt:Media><tt:XAddr>http://192.168.1.20/onvif/media_service</tt:XAddr></tt:Media>"
                    + "</Capabilities></GetCapabilitiesResponse>";
        } else if (request.contains("<GetSystemDateAndTime ")) {
            return "<GetSystemDateAndTimeResponse xmlns=\"http://www.onvif.org/ver10/device/wsdl\"><SystemDateAndTime>"
                    + "<tt:TimeZone><tt:TZ>GMT+08:00</tt:TZ></tt:TimeZone></SystemDateAndTime></GetSystemDateAndTimeResponse>";
        } else if (request.contains("<GetProfiles ") && path.equals("/onvif/media_service")) {
            return "<GetProfilesResponse xmlns=\"http://www.onvif.org/ver10/media/wsdl\">"
                    + "<Profiles token=\"main\"><tt:Name>main</tt:Name></Profiles>"
                    + "<Profiles token=\"sub\"><tt:Name>sub</tt:Name></Profiles></GetProfilesResponse>";
        } else if (request.contains("<GetStreamUri ")) {
            // Each stream URI ends with the requested profile token, so main and sub can be told
            // apart in the assertions.
            String token = field(request, "ProfileToken");
            return "<GetStreamUriResponse xmlns=\"http://www.onvif.org/ver10/media/wsdl\"><MediaUri>"
                    + "<tt:Uri>rtsp://192.168.1.20:554/" + token + "</tt:Uri></MediaUri></GetStreamUriResponse>";
        }
        return "<s:Fault><s:Code><s:Value>s:Receiver</s:Value></s:Code><s:Reason><s:Text>not here</s:Text></s:Reason></s:Fault>";
    }

    @Test
    public void readsStreamUrisAndTimeZone() {
        ONVIFClient client = new ONVIFClient("admin", PASSWORD, "127.0.0.1", port);
        assertTrue(client.onvif_GetDeviceInformation());
        // The reported host is kept as is, while the SOAP calls themselves still reached the
        // loopback server.
        assertEquals("rtsp://192.168.1.20:554/main", client.Main_Stream_Uri);
        assertEquals("rtsp://192.168.1.20:554/sub", client.Sub_Stream_Uri);
        assertEquals("GMT+08:00", client.TimeZone);
    }

    @Test
    public void soapFaultFailsTheLogin() {
        ONVIFClient client = new ONVIFClient("admin", "wrong", "127.0.0.1", port);
        assertFalse(client.onvif_GetDeviceInformation());
        // A failed login leaves the stream URIs unset.
        assertNull(client.Main_Stream_Uri);
    }

    @Test
    public void noAnswerFailsTheLogin() throws Exception {
        String closed;
        // The socket is bound to learn a free port and closed straight away, so connecting to that
        // port is refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closed = Integer.toString(s.getLocalPort());
        }
        ONVIFClient client = new ONVIFClient("admin", PASSWORD, "127.0.0.1", closed);
        assertFalse(client.onvif_GetDeviceInformation());
        // A connection that cannot be made is expected to yield -1 as the time zone.
        assertEquals(-1, client.onvif_GetTimeZone());
    }
}
