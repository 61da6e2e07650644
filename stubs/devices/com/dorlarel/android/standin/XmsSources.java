/*
 * Stand-in for the live-view side of an XMS server, added to an XmsServer: the RTSP port (/Network), the user's time
 * zone (/user/getUser), the sources (/Device/getDeviceByType: IPCAM, RTSP, DVR, NVR), the vehicles and their status
 * and stream (/api/Pkg/Action?PkgName=xFleetMenu|xFleetDevMgr|xFleetVideoPlay), the recorded range
 * (/Device/GetRecTime), playback sessions (/api/Device/GetPlaybackUrl, /Device/PlaybackControl), PTZ (/api/PTZ/ptz)
 * and talk (POST /Audio/Send/<EID>, a body without end whose bytes go to audio). The video itself is served by an
 * RTSP camera stand-in (live/<EID>/<media>, playback/<session>: any path); a playback session's frames are timed
 * from the intDateTime GetPlaybackUrl asked for, going on at the speed PlaybackControl sets (pause and steps: 0).
 * Standalone: java ... com.dorlarel.android.standin.XmsSources [port [rtspPort]] (with an RtspCamera on rtspPort).
 */
package com.dorlarel.android.standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XmsSources {

    public final List<JSONObject> devices = new CopyOnWriteArrayList<>();
    public final List<JSONObject> vehicles = new CopyOnWriteArrayList<>();
    /** QueryVehStatus "Item": xFleet DVR _id → {"IsConnected", "CH": {channel _id → {"isLive", "URL1"}}}. */
    public final JSONObject vehicleStatus = new JSONObject();
    /** Talk audio received, one piece per read. */
    public final List<byte[]> audio = new CopyOnWriteArrayList<>();
    public final int rtspPort;
    private int sessions;

    /** Playback sessions by number. */
    private final Map<String, Playback> playbacks = new ConcurrentHashMap<>();

    /** Where a playback session is (ms since 1970) at the wall-clock moment set, and its speed (below 0: backward). */
    private static class Playback {
        private long time, set = System.currentTimeMillis();
        private int speed = 1;

        Playback(long time) {
            this.time = time;
        }

        synchronized long now() {
            return time + (System.currentTimeMillis() - set) * speed;
        }

        synchronized void speed(int speed) {
            time = now();
            set = System.currentTimeMillis();
            this.speed = speed;
        }
    }

    public XmsSources(XmsServer xms, RtspCamera camera) {
        this.rtspPort = camera.getPort();
        camera.clock = uri -> {
            Matcher m = Pattern.compile("/playback/(\\d+)/?$").matcher(uri);
            Playback p = m.find() ? playbacks.get(m.group(1)) : null;
            return p != null ? p.now() : System.currentTimeMillis();
        };
        long now = System.currentTimeMillis() / 1000;
        xms.on("/Network", call -> new JSONObject().put("rtsp_port", String.valueOf(rtspPort)));
        xms.on("/user/getUser", call -> new JSONObject().put("timezone", "UTC"));
        xms.on("/Device/getDeviceByType", call -> new JSONObject().put("source", new JSONArray(devices)));
        xms.on("/Device/GetRecTime", call -> new JSONObject().put("source",
                new JSONObject().put("stime", now - 86400).put("etime", now)));
        xms.on("/api/Device/GetPlaybackUrl", call -> {
            String session = String.valueOf(++sessions);
            playbacks.put(session, new Playback(Long.parseLong(call.param("intDateTime")) * 1000));
            return new JSONObject().put("source", new JSONObject().put("intSession", session));
        });
        xms.on("/Device/PlaybackControl", call -> {
            Playback p = playbacks.get(call.param("intSession"));
            String command = call.param("strCommand");
            int speed = Integer.parseInt(call.param("intSpeed"));
            if (p != null) {
                p.speed(command.equals("forward") ? speed : command.equals("backward") ? -speed : 0);
            }
            return new JSONObject().put("result", true);
        });
        xms.on("/api/PTZ/ptz", call -> new JSONObject().put("result", true));
        xms.on("/api/Pkg/Action", this::action);
        xms.context("/Audio/Send/", exchange -> {
            byte[] buf = new byte[4096];
            try (InputStream in = exchange.getRequestBody()) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    audio.add(Arrays.copyOf(buf, n));
                }
            } finally {
                exchange.close();
            }
        });
    }

    /** An IP camera ("IPCAM") or RTSP source ("RTSP"). */
    public void camera(String type, String name, String eid, String id) throws Exception {
        devices.add(new JSONObject().put("Enabled", "true").put("DeviceType", new JSONObject().put("Value", type))
                .put("DeviceName", name).put("EID", eid).put("id", id));
    }

    /** A "DVR" or "NVR" the XMS knows, reached directly at ip:port. */
    public void recorder(String type, String name, String model, String ip, int port, String id) throws Exception {
        devices.add(new JSONObject().put("Enabled", "true").put("DeviceType", new JSONObject().put("Value", type))
                .put("DeviceName", name).put("id", id).put("BrandModel", new JSONObject().put("ModelName", model))
                .put("IPv4", new JSONObject().put("Address", ip)).put("Port", String.valueOf(port))
                .put("Property", new JSONObject().put("PortForward", "false").put("UserName", "admin")
                        .put("Password", "1234")));
    }

    /** A vehicle "V_<name>" with one xFleet DVR "<name>" whose channels have these EIDs; online or not. */
    public void vehicle(String name, boolean online, String... eids) throws Exception {
        JSONArray channels = new JSONArray();
        JSONObject status = new JSONObject();
        for (int i = 0; i < eids.length; i++) {
            channels.put(new JSONObject().put("_id", "ch-" + eids[i]).put("DeviceName", "CH" + (i + 1))
                    .put("EID", eids[i]).put("Property", new JSONObject().put("Channel", String.valueOf(i + 1))));
            status.put("ch-" + eids[i], new JSONObject().put("isLive", online)
                    .put("URL1", "rtsp://127.0.0.1:" + rtspPort + "/live/" + eids[i] + "/1"));
        }
        vehicleStatus.put("dvr-" + name, new JSONObject().put("IsConnected", online).put("CH", status));
        vehicles.add(new JSONObject().put("Enabled", "true").put("_id", "veh-" + name).put("DeviceName", "V_" + name)
                .put("Relation", new JSONArray().put(new JSONObject().put("_id", "dvr-" + name).put("DeviceName", name)
                        .put("Property", new JSONObject().put("NetworkID", name)).put("Relation", channels))));
    }

    private Object action(XmsServer.Call call) throws Exception {
        String pkg = call.param("PkgName");
        if ("xFleetMenu".equals(pkg)) {
            return new JSONArray(vehicles);
        } else if ("xFleetDevMgr".equals(pkg)) {
            return new JSONObject().put("Result", true).put("Item", vehicleStatus);
        }
        JSONObject request = call.json();
        if ("start".equals(request.optString("CMD"))) {
            String id = request.getJSONArray("ChannelDeviceID").getString(0);
            String url = "rtsp://127.0.0.1:" + rtspPort + "/playback/" + id + "/" + request.getString("StartTime");
            return new JSONObject().put("result", true).put("data", new JSONObject().put("SessionID", ++sessions)
                    .put("Channel", new JSONObject().put(id, new JSONObject().put("result", true)
                            .put("data", new JSONObject().put("RtspURL", url)))));
        }
        return new JSONObject().put("result", true);
    }

    public static void main(String[] args) throws Exception {
        XmsServer xms = new XmsServer("admin", "admin");
        int port = xms.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        RtspCamera camera = new RtspCamera();
        camera.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        XmsSources sources = new XmsSources(xms, camera);
        sources.camera("IPCAM", "Front door", "E1", "id-E1");
        sources.camera("RTSP", "Gate", "R1", "id-R1");
        sources.recorder("DVR", "Lobby DVR", "EPHD08", "127.0.0.1", 80, "id-D1");
        sources.vehicle("Truck1", true, "V1", "V2");
        System.out.println("XMS stand-in on 127.0.0.1:" + port + " (user admin), RTSP on " + camera.getPort());
    }
}
