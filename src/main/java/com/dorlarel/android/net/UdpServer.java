package com.dorlarel.android.net;

import com.dorlarel.android.ap.mobilefocuspluses.ui.DeviceSearchList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import org.w3c.dom.Element;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * LAN searches of DeviceSearchList. Each one blocks until no answer has come for SOCKET_TIMEOUT
 * or stopSearch() is called, and appends every new device to the list with the keys the screen
 * reads (id, modelName, name, ip, port, mac, type, chnNum). The addresses searched come from the
 * system properties named below, so a run can point them at 127.0.0.1.
 */
public class UdpServer {

    /**
     * Address of the recorder search (NVR265Client), default 255.255.255.255.
     */
    public static final String BROADCAST_ADDRESS_SETTING = "udpserver.broadcast.address";
    /**
     * Address of the ONVIF WS-Discovery probe, default 239.255.255.250.
     */
    public static final String MULTICAST_ADDRESS_SETTING = "udpserver.multicast.address";

    private static final int ONVIF_DISCOVERY_PORT = 3702;
    private static final int SOCKET_TIMEOUT = 5 * 1000;

    private static final String ONVIF_PROBE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<e:Envelope xmlns:e=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:w=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:d=\"http://schemas.xmlsoap.org/ws/2005/04/discovery\""
            + " xmlns:dn=\"http://www.onvif.org/ver10/network/wsdl\">"
            + "<e:Header><w:MessageID>uuid:%s</w:MessageID>"
            + "<w:To e:mustUnderstand=\"true\">urn:schemas-xmlsoap-org:ws:2005:04:discovery</w:To>"
            + "<w:Action e:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2005/04/discovery/Probe</w:Action>"
            + "</e:Header><e:Body><d:Probe><d:Types>dn:NetworkVideoTransmitter</d:Types></d:Probe></e:Body></e:Envelope>";

    private volatile boolean mIsStopSearching = false;

    static String broadcastAddress() {
        return System.getProperty(BROADCAST_ADDRESS_SETTING, "255.255.255.255");
    }

    /**
     * Only recorders answer this search, so it runs for the DVR/NVR screen (deviceType 0) alone.
     */
    public void getSearch(byte deviceType, DeviceSearchList ctx, ArrayList<HashMap<String, String>> list) {
        if (deviceType == 0) {
            NVR265Client.searchEF_3rdParty_NVR265(list, deviceType);
        }
    }

    /**
     * The project holds no wire format of this search, so nothing is sent.
     */
    public void getDynaSearch(byte deviceType, DeviceSearchList ctx, ArrayList<HashMap<String, String>> list) {
        LogUtils.d("### getDynaSearch(): no search known for these cameras");
    }

    /**
     * WS-Discovery probe for ONVIF cameras, so it runs for the IP camera screen only. A device is
     * keyed by its endpoint address (stored as "mac"), and its port is that of its first XAddr.
     */
    public void getONVIFSearch(byte deviceType, DeviceSearchList ctx, ArrayList<HashMap<String, String>> list) {
        if (deviceType == 0) {
            return;
        }
        DatagramSocket socket = null;
        byte[] buffer = new byte[8192];
        try {
            socket = new DatagramSocket();
            socket.setSoTimeout(SOCKET_TIMEOUT);
            byte[] probe = String.format(ONVIF_PROBE, UUID.randomUUID()).getBytes("UTF-8");
            InetAddress address = InetAddress.getByName(System.getProperty(MULTICAST_ADDRESS_SETTING, "239.255.255.250"));
            socket.send(new DatagramPacket(probe, probe.length, address, ONVIF_DISCOVERY_PORT));

            mIsStopSearching = false;
            while (!mIsStopSearching) {
                DatagramPacket rxPacket = new DatagramPacket(buffer, buffer.length);
                // A timeout throws here and ends the search.
                socket.receive(rxPacket);
                Element match = ONVIFClient.element(ONVIFClient.parse(new String(buffer, 0, rxPacket.getLength(), "UTF-8")), "ProbeMatch");
                String endpoint = ONVIFClient.text(match, "Address");
                String xaddrs = ONVIFClient.text(match, "XAddrs");
                if (endpoint == null || xaddrs == null || NVR265Client.isExist(list, endpoint)) {
                    continue;
                }
                String name = "";
                String model = "ONVIF";
                String scopes = ONVIFClient.text(match, "Scopes");
                for (String scope : (scopes != null ? scopes : "").split("\\s+")) {
                    if (scope.contains("onvif.org/name/")) {
                        name = URLDecoder.decode(scope.substring(scope.lastIndexOf('/') + 1), "UTF-8");
                    } else if (scope.contains("onvif.org/hardware/")) {
                        model = URLDecoder.decode(scope.substring(scope.lastIndexOf('/') + 1), "UTF-8");
                    }
                }
                int port;
                try {
                    port = new URL(xaddrs.split("\\s+")[0]).getPort();
                } catch (MalformedURLException e) {
                    LogUtils.d("### ONVIF reply skipped, XAddrs not a URL: " + xaddrs);
                    continue;
                }
                HashMap<String, String> device = new HashMap<String, String>();
                device.put("id", Integer.toString(list.size()));
                device.put("modelName", model);
                device.put("name", name);
                device.put("ip", rxPacket.getAddress().getHostAddress());
                device.put("port", Integer.toString(port > 0 ? port : 80));
                device.put("mac", endpoint);
                device.put("type", "0");
                device.put("chnNum", "1");
                LogUtils.d("### ONVIF device " + device);
                synchronized (list) {
                    list.add(device);
                }
            }
        } catch (Exception e) {
            LogUtils.e("#### Exception : " + e.getMessage(), e);
        } finally {
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Seen by a running search after its current receive returns or times out.
     */
    public void stopSearch() {
        mIsStopSearching = true;
        NVR265Client.stopSearchNVR265();
    }
}
