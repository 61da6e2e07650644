/*
 * Talks to one ONVIF device by posting SOAP envelopes and reading values out of the replies by tag
 * name without prefix. onvif_GetDeviceInformation has to run first. Through GetCapabilities it
 * fills mMediaUrl and mPTZUrl, then reads the time zone, and through getStreamUris it sets the
 * profile token and both stream URIs, which sendPTZCommand needs. Every request goes through soap,
 * which returns null on any failure, and the static helpers treat a null root as no match. A
 * failed step therefore shows up as a null text or an empty list rather than an exception.
 */
package com.dorlarel.android.net;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.encoder.soap_security;

import net.iharder.Base64;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.util.EntityUtils;

/**
 * ONVIF client of one device: SOAP 1.2 over HTTP to ip:Port, each request carrying a WS-Security
 * UsernameToken with a password digest when a user name is set. The service paths the device
 * reports are used on the address given here, so a port-forwarded channel stays reachable.
 */
public class ONVIFClient {

    private static final String DEVICE_SERVICE = "/onvif/device_service";
    private static final String DEVICE_NS = "http://www.onvif.org/ver10/device/wsdl";
    private static final String MEDIA_NS = "http://www.onvif.org/ver10/media/wsdl";
    private static final String PTZ_NS = "http://www.onvif.org/ver20/ptz/wsdl";
    private static final String SCHEMA_NS = "http://www.onvif.org/ver10/schema";
    private static final String WSSE = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-";

    /**
     * Both stay null until getStreamUris runs; Sub_Stream_Uri also stays null when the device has
     * a single profile.
     */
    public String Main_Stream_Uri = null;
    public String Sub_Stream_Uri = null;
    /**
     * The device's TZ text from GetSystemDateAndTime, e.g. "GMT+08:00".
     */
    public String TimeZone = null;
    /**
     * HTTP port of the device.
     */
    public String Port = null;

    private String mUser;
    private String mPass;
    private String mIP;
    /**
     * Built by url() on this client's ip and Port, not on the host the device reports.
     */
    private String mMediaUrl = null;
    private String mPTZUrl = null;
    private String mProfileToken = null;
    private soap_security mSecurity = new soap_security();

    public ONVIFClient(String user, String pass, String ip, String port) {
        mUser = user;
        mPass = pass;
        mIP = ip;
        Port = port;
    }

    /**
     * Checks the login, then reads the services, the time zone and the stream URIs, which are all
     * the device's client needs before streaming. A missing time zone is only logged.
     */
    public boolean onvif_GetDeviceInformation() {
        Element reply = soap(url(DEVICE_SERVICE), "<GetDeviceInformation xmlns=\"" + DEVICE_NS + "\"/>");
        // The || short-circuits, so capabilities are read only when the login check answered, and
        // a failure of either returns false before anything else is fetched.
        if (element(reply, "GetDeviceInformationResponse") == null || onvif_GetCapablilities() < 0) {
            return false;
        }
        LogUtils.d("### ONVIF model=" + text(reply, "Model"));
        if (onvif_GetTimeZone() < 0) {
            LogUtils.w("### ONVIF no time zone");
        }
        // Success depends on the main stream URI alone; a missing sub stream still gives 0.
        return getStreamUris() == 0;
    }

    public int onvif_GetCapablilities() {
        Element reply = soap(url(DEVICE_SERVICE), "<GetCapabilities xmlns=\"" + DEVICE_NS + "\"><Category>All</Category></GetCapabilities>");
        // element() of a null reply gives null and text() of null gives null, so a failed request
        // ends here as -1.
        String media = text(element(reply, "Media"), "XAddr");
        if (media == null) {
            return -1;
        }
        mMediaUrl = url(media);
        String ptz = text(element(reply, "PTZ"), "XAddr");
        // A device without PTZ leaves mPTZUrl null, which makes sendPTZCommand return -1.
        mPTZUrl = (ptz != null) ? url(ptz) : null;
        return 0;
    }

    public int onvif_GetTimeZone() {
        String tz = text(soap(url(DEVICE_SERVICE), "<GetSystemDateAndTime xmlns=\"" + DEVICE_NS + "\"/>"), "TZ");
        if (tz == null) {
            return -1;
        }
        TimeZone = tz;
        return 0;
    }

    /**
     * The first profile gives the main stream and the PTZ profile, the second the sub stream.
     */
    private int getStreamUris() {
        // elements() finds Profiles at any depth of the reply, in document order.
        List<Element> profiles = elements(soap(mMediaUrl, "<GetProfiles xmlns=\"" + MEDIA_NS + "\"/>"), "Profiles");
        if (profiles.isEmpty()) {
            return -1;
        }
        mProfileToken = profiles.get(0).getAttribute("token");
        Main_Stream_Uri = getStreamUri(mProfileToken);
        if (profiles.size() > 1) {
            Sub_Stream_Uri = getStreamUri(profiles.get(1).getAttribute("token"));
        }
        LogUtils.d("### ONVIF Main_Stream_Uri=" + Main_Stream_Uri + ", Sub_Stream_Uri=" + Sub_Stream_Uri);
        return (Main_Stream_Uri != null) ? 0 : -1;
    }

    private String getStreamUri(String token) {
        return text(soap(mMediaUrl, "<GetStreamUri xmlns=\"" + MEDIA_NS + "\"><StreamSetup>"
                + "<Stream xmlns=\"" + SCHEMA_NS + "\">RTP-Unicast</Stream>"
                + "<Transport xmlns=\"" + SCHEMA_NS + "\"><Protocol>RTSP</Protocol></Transport>"
                + "</StreamSetup><ProfileToken>" + token + "</ProfileToken></GetStreamUri>"), "Uri");
    }

    /**
     * 2 stop, 3 up, 4 down, 5 right, 6 left, 7 zoom in, 8 zoom out; the moves run until a stop.
     */
    public int sendPTZCommand(int cmd) {
        // Fetches the profiles again when capabilities were read but no token was set, so a PTZ
        // call can still obtain one. Without a media URL there is nothing to ask.
        if (mProfileToken == null && mMediaUrl != null) {
            getStreamUris();
        }
        if (mPTZUrl == null || mProfileToken == null) {
            LogUtils.w("### ONVIF no PTZ service");
            return -1;
        }
        String token = "<ProfileToken>" + mProfileToken + "</ProfileToken>";
        String body;
        switch (cmd) {
            case 2:
                body = "<Stop xmlns=\"" + PTZ_NS + "\">" + token + "<PanTilt>true</PanTilt><Zoom>true</Zoom></Stop>";
                break;
            case 3:
                // Each move uses speed 0.5 on one axis, and the sign sets the direction: up and
                // right are positive, down and left negative.
                body = move(token, "PanTilt", "x=\"0\" y=\"0.5\"");
                break;
            case 4:
                body = move(token, "PanTilt", "x=\"0\" y=\"-0.5\"");
                break;
            case 5:
                body = move(token, "PanTilt", "x=\"0.5\" y=\"0\"");
                break;
            case 6:
                body = move(token, "PanTilt", "x=\"-0.5\" y=\"0\"");
                break;
            case 7:
                body = move(token, "Zoom", "x=\"0.5\"");
                break;
            case 8:
                body = move(token, "Zoom", "x=\"-0.5\"");
                break;
            default:
                return -1;
        }
        // Any 200 reply counts as success; its content is not checked.
        return (soap(mPTZUrl, body) != null) ? 0 : -1;
    }

    private String move(String token, String axis, String speed) {
        return "<ContinuousMove xmlns=\"" + PTZ_NS + "\">" + token + "<Velocity><" + axis + " xmlns=\""
                + SCHEMA_NS + "\" " + speed + "/></Velocity></ContinuousMove>";
    }

    /**
     * Path of a service address on this client's ip and port.
     */
    private String url(String xaddr) {
        String path = xaddr;
        try {
            path = new URL(xaddr).getPath();
        } catch (Exception e) {
            // already a path
        }
        // DEVICE_SERVICE has no scheme, so new URL throws on it and the constant is used unchanged
        // as the path.
        return "http://" + mIP + ":" + Port + path;
    }

    /**
     * The answer's root element, or null on a transport error or any status but 200 (a SOAP
     * fault comes with 400 or 500).
     */
    private Element soap(String url, String body) {
        try {
            HttpPost post = new HttpPost(url);
            post.setHeader("Content-Type", "application/soap+xml; charset=utf-8");
            post.setEntity(new StringEntity(envelope(body), "UTF-8"));
            CloseableHttpResponse response = NetUtils.getHttpClient(mUser, mPass).execute(post);
            int statusCode = response.getStatusLine().getStatusCode();
            // The body is read before close and before the status check, so a fault's Text element
            // can be logged.
            String reply = EntityUtils.toString(response.getEntity(), "UTF-8");
            response.close();
            if (statusCode != 200) {
                LogUtils.e("### ONVIF " + url + " statusCode=" + statusCode + " " + text(parse(reply), "Text"));
                return null;
            }
            return parse(reply);
        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
            return null;
        }
    }

    private String envelope(String body) {
        String header = "";
        // With no user name the envelope carries no Security header. mUser and mPass are still
        // passed to NetUtils.getHttpClient.
        if (mUser != null && mUser.length() > 0) {
            byte[] nonce = new byte[16];
            // Each request gets a new nonce and created time, and the digest is computed from
            // both.
            mSecurity.gen_nonce(nonce, nonce.length);
            String created = mSecurity.get_created();
            // calc_digest hashes nonce, its first string, then its second one; the UsernameToken
            // digest is SHA1(nonce + created + password), so created goes first.
            String digest = Base64.encodeBytes(mSecurity.calc_digest(created, nonce, mPass));
            header = "<s:Header><Security s:mustUnderstand=\"1\" xmlns=\"" + WSSE + "wssecurity-secext-1.0.xsd\">"
                    + "<UsernameToken><Username>" + mUser + "</Username>"
                    + "<Password Type=\"" + WSSE + "username-token-profile-1.0#PasswordDigest\">" + digest + "</Password>"
                    + "<Nonce EncodingType=\"" + WSSE + "soap-message-security-1.0#Base64Binary\">" + Base64.encodeBytes(nonce) + "</Nonce>"
                    + "<Created xmlns=\"" + WSSE + "wssecurity-utility-1.0.xsd\">" + created + "</Created>"
                    + "</UsernameToken></Security></s:Header>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\">"
                + header + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    /**
     * Null when NetUtils.getXml gives no document; every helper below accepts that as no match.
     */
    static Element parse(String xml) {
        Document doc = NetUtils.getXml(xml);
        return (doc != null) ? doc.getDocumentElement() : null;
    }

    /**
     * Elements under root whose name, without its namespace prefix, is name.
     */
    static List<Element> elements(Element root, String name) {
        List<Element> found = new ArrayList<Element>();
        if (root != null) {
            // "*" lists every descendant in document order, whatever its namespace prefix.
            NodeList all = root.getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                String tag = all.item(i).getNodeName();
                // A colon must come right before the name, so tt:Uri matches Uri but tt:StreamUri
                // does not.
                if (tag.equals(name) || tag.endsWith(":" + name)) {
                    found.add((Element) all.item(i));
                }
            }
        }
        return found;
    }

    static Element element(Element root, String name) {
        List<Element> found = elements(root, name);
        // The first in document order, so with nested elements of one name the outer one wins.
        return found.isEmpty() ? null : found.get(0);
    }

    static String text(Element root, String name) {
        Element e = element(root, name);
        // getTextContent joins the text of all descendants, trimmed here only at the ends.
        return (e != null) ? e.getTextContent().trim() : null;
    }
}
