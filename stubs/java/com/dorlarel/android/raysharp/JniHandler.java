/*
 * Stand-in for com.dorlarel.android.raysharp.JniHandler, the Java binding of the vendor's NVR SDK (a native
 * library that can't be had), and for the NVR behind it. No network and no video: it keeps devices and
 * sessions in memory and answers in the JSON the app parses (shared/notes/vendor.md section 4).
 *
 * The NVR it plays is set by System properties, read at each call:
 *   raysharp.stub.host (127.0.0.1), raysharp.stub.port (9000, the media port), raysharp.stub.user (admin),
 *   raysharp.stub.password (123456), raysharp.stub.channels (8), raysharp.stub.timezone (the zone of its
 *   clock, a TimeZone id such as GMT+08:00; the JVM's default zone when unset).
 * A login to another address/port or by p2p id calls back {"status":"close"} (not reachable), as does a
 * wrong user or password (refused); otherwise {"status":"success"}.
 * Times it reads and sends are the wall clock of its zone (as the app treats them).
 * Recordings: every odd day of each month, whole day, every channel, up to today.
 * Event log: one entry each minute at second 30 up to now; Operation cycles 11, 13, 11, 60, 3 (3 is no
 * event), ChnID = minute % channels; a query answers at most 1000 entries of its range.
 *
 * As the SDK does, callbacks come from one worker thread, a moment (NET_DELAY_MS) after the call, and only
 * to the listener passed in while it is still in the matching set*Cb; a session stopped before it opened gets none.
 */
package com.dorlarel.android.raysharp;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.raysharp.Listeners.ConnectionCbListener;
import com.dorlarel.android.raysharp.Listeners.PlaybackRemoteCbListener;
import com.dorlarel.android.raysharp.Listeners.PreviewCbListener;
import com.dorlarel.android.raysharp.Listeners.SearchDeviceCbListener;
import com.dorlarel.android.raysharp.Listeners.SearchRecordMonthCbListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class JniHandler {

    public static final Set<ConnectionCbListener> setConnectionCb = new CopyOnWriteArraySet<>();
    public static final Set<PreviewCbListener> setPreviewCb = new CopyOnWriteArraySet<>();
    public static final Set<PlaybackRemoteCbListener> setPlaybackRemoteCb = new CopyOnWriteArraySet<>();
    public static final Set<SearchDeviceCbListener> setSearchDeviceCb = new CopyOnWriteArraySet<>();
    public static final Set<SearchRecordMonthCbListener> setSearchRecordMonthCb = new CopyOnWriteArraySet<>();

    /** Every JSON rs_ptz_control handed to a logged-in device, oldest first (for tests to read). */
    public static final List<String> ptzReceived = new CopyOnWriteArrayList<>();

    /** The last JSON rs_set_play_mode took, by playback session (for tests to read). */
    public static final Map<Long, String> playModeReceived = new ConcurrentHashMap<>();

    static final long NET_DELAY_MS = 100;
    static final int LOG_PAGE = 1000;
    private static final int[] LOG_OPERATIONS = {11, 13, 11, 60, 3};

    private static final int IDLE = 0, LOGGED_IN = 1, CLOSED = 2;

    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Integer> devices = new ConcurrentHashMap<>();
    private static final Map<Long, Session> sessions = new ConcurrentHashMap<>();
    private static final ScheduledExecutorService sdkThread = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "raysharp-sdk");
        t.setDaemon(true);
        return t;
    });

    static class Session {
        final long dev;
        final int channel;
        final boolean playback;
        volatile boolean open;
        boolean sound;
        private long base;
        private long startedAt = System.currentTimeMillis();
        private double speed = 1;
        private boolean paused;

        Session(long dev, int channel, boolean playback, long base) {
            this.dev = dev;
            this.channel = channel;
            this.playback = playback;
            this.base = base;
        }

        /** Time of the frame shown now, device wall clock as UTC ms. */
        synchronized long time() {
            if (!playback)
                return deviceNow();
            return base + (paused ? 0 : (long) ((System.currentTimeMillis() - startedAt) * speed));
        }

        synchronized void setMode(boolean pause, double newSpeed) {
            base = time();
            startedAt = System.currentTimeMillis();
            paused = pause;
            speed = newSpeed;
        }
    }

    public static long rs_create_device() {
        long dev = nextHandle.getAndIncrement();
        devices.put(dev, IDLE);
        return dev;
    }

    public static int rs_device_login(long dev, String json, ConnectionCbListener cb) {
        if (!devices.containsKey(dev))
            return -1;
        boolean ok;
        try {
            JSONObject o = new JSONObject(json);
            ok = "ip".equals(o.getString("p2p type"))
                    && setting("raysharp.stub.host", "127.0.0.1").equals(o.getString("ip or id"))
                    && Integer.getInteger("raysharp.stub.port", 9000) == o.getInt("media port")
                    && setting("raysharp.stub.user", "admin").equals(o.getString("user"))
                    && setting("raysharp.stub.password", "123456").equals(o.getString("password"));
        } catch (JSONException e) {
            return -1;
        }
        later(() -> {
            if (!devices.containsKey(dev))
                return;
            devices.put(dev, ok ? LOGGED_IN : CLOSED);
            LogUtils.d("raysharp stand-in: login of device " + dev + (ok ? " accepted" : " closed"));
            if (setConnectionCb.contains(cb))
                cb.connectionCallback(ok ? "{\"status\":\"success\"}" : "{\"status\":\"close\"}");
        });
        return 0;
    }

    public static int rs_device_logout(long dev) {
        if (!devices.containsKey(dev))
            return -1;
        devices.put(dev, IDLE);
        sessions.values().removeIf(s -> s.dev == dev);
        return 0;
    }

    public static int rs_destroy_device(long dev) {
        sessions.values().removeIf(s -> s.dev == dev);
        return devices.remove(dev) == null ? -1 : 0;
    }

    public static int rs_get_channel_number(long dev) {
        return loggedIn(dev) ? channels() : 0;
    }

    public static long rs_start_preview(long dev, String json, PreviewCbListener cb) {
        if (!devices.containsKey(dev))
            return 0;
        int channel;
        try {
            channel = new JSONObject(json).getInt("channel");
        } catch (JSONException e) {
            return 0;
        }
        long sess = nextHandle.getAndIncrement();
        Session s = new Session(dev, channel, false, 0);
        sessions.put(sess, s);
        later(() -> {
            if (sessions.get(sess) != s)
                return; // stopped before it opened: no stream to report
            boolean ok = open(sess, s);
            if (setPreviewCb.contains(cb))
                cb.previewCallback(ok ? "{\"status\":\"open stream success\"}" : "{\"status\":\"open stream failed\"}", null);
        });
        return sess;
    }

    public static int rs_stop_preview(long sess) {
        return sessions.remove(sess) == null ? -1 : 0;
    }

    public static long rs_start_remote_playback(long dev, String json, PlaybackRemoteCbListener cb) {
        if (!devices.containsKey(dev))
            return 0;
        int channel;
        long begin;
        try {
            JSONObject o = new JSONObject(json);
            channel = o.getInt("channel");
            begin = wallClock().parse(o.getString("begin time")).getTime();
        } catch (JSONException | ParseException e) {
            return 0;
        }
        long sess = nextHandle.getAndIncrement();
        Session s = new Session(dev, channel, true, begin);
        sessions.put(sess, s);
        later(() -> {
            if (sessions.get(sess) != s)
                return; // stopped before it opened: no stream to report
            boolean ok = open(sess, s);
            if (setPlaybackRemoteCb.contains(cb))
                cb.playbackRemoteCallback(ok ? "{\"status\":\"open stream success\"}" : "{\"status\":\"open stream failed\"}", null);
        });
        return sess;
    }

    public static int rs_stop_playback(long sess) {
        return sessions.remove(sess) == null ? -1 : 0;
    }

    public static int rs_open_sound(long sess) {
        return sound(sess, true);
    }

    public static int rs_close_sound(long sess) {
        return sound(sess, false);
    }

    /** "operation type": "pause", "normal", "N times faster" or "N times slower"; playback sessions only. */
    public static int rs_set_play_mode(long sess, String json) {
        Session s = sessions.get(sess);
        if (s == null || !s.playback)
            return -1;
        try {
            String op = new JSONObject(json).getString("operation type");
            if (op.equals("pause")) {
                s.setMode(true, 1);
            } else if (op.equals("normal")) {
                s.setMode(false, 1);
            } else if (op.endsWith(" times faster")) {
                s.setMode(false, Integer.parseInt(op.substring(0, op.indexOf(' '))));
            } else if (op.endsWith(" times slower")) {
                s.setMode(false, 1.0 / Integer.parseInt(op.substring(0, op.indexOf(' '))));
            } else {
                return -1;
            }
        } catch (JSONException | NumberFormatException e) {
            return -1;
        }
        playModeReceived.put(sess, json);
        return 0;
    }

    /** Writes the shown frame as a JPEG to "picture name". */
    public static int rs_capture_picture(long sess, String json) {
        Session s = sessions.get(sess);
        if (s == null || !s.open)
            return -1;
        Bitmap bitmap = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
        OpenGLSurfaceView.drawFrame(new Canvas(bitmap), sess);
        try (FileOutputStream out = new FileOutputStream(new JSONObject(json).getString("picture name"))) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out) ? 0 : -1;
        } catch (JSONException | IOException e) {
            return -1;
        }
    }

    public static int rs_ptz_control(long dev, String json) {
        if (!loggedIn(dev))
            return -1;
        ptzReceived.add(json);
        return 0;
    }

    /** The event log query (message 160608, type 0x384): entries from "data"'s time 1 to time 2. */
    public static String rs_query_param(long dev, String json) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject o = new JSONObject(json);
            if (!loggedIn(dev) || o.getInt("message") != 160608 || o.getInt("type") != 0x384)
                return reply.toString();
            JSONObject data = new JSONObject(o.getString("data"));
            long from = wallClock(data, "1");
            long to = Math.min(wallClock(data, "2"), deviceNow());
            JSONArray logArr = new JSONArray();
            SimpleDateFormat format = wallClock();
            // entries sit at second 30 of each minute
            for (long t = Math.floorDiv(from + 29999, 60000) * 60000 + 30000; t <= to && logArr.length() < LOG_PAGE; t += 60000) {
                long minute = t / 60000;
                int op = LOG_OPERATIONS[(int) (minute % LOG_OPERATIONS.length)];
                JSONObject info = new JSONObject();
                info.put("ChnID", (int) (minute % channels()));
                info.put("Record", op == 3 ? 0 : 1);
                JSONObject entry = new JSONObject();
                entry.put("Operation", op);
                entry.put("LogInfo", info);
                entry.put("time", format.format(t));
                logArr.put(entry);
            }
            reply.put("logArr", logArr);
        } catch (JSONException e) {
            LogUtils.e("raysharp stand-in: bad query " + json);
        }
        return reply.toString();
    }

    /** Calls back {"day": bitmask}, bit i = day i+1 recorded, for "time" "YYYY-MM" and "channel" "all" or a number. */
    public static int rs_search_record_by_month(long dev, String json, SearchRecordMonthCbListener cb) {
        if (!loggedIn(dev))
            return -1;
        int days = 0;
        try {
            JSONObject o = new JSONObject(json);
            Object channel = o.get("channel");
            String[] month = o.getString("time").split("-");
            if ("all".equals(channel) || (channel instanceof Integer && (Integer) channel >= 0 && (Integer) channel < channels())) {
                Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                day.clear();
                day.set(Integer.parseInt(month[0]), Integer.parseInt(month[1]) - 1, 1);
                int last = day.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int d = 1; d <= last && day.getTimeInMillis() <= deviceNow(); d += 2, day.add(Calendar.DAY_OF_MONTH, 2))
                    days |= 1 << (d - 1);
            }
        } catch (JSONException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return -1;
        }
        String reply = "{\"day\":" + days + "}";
        later(() -> {
            if (setSearchRecordMonthCb.contains(cb))
                cb.SearchRecordMonthCallback(reply);
        });
        return 0;
    }

    /** Calls back the one NVR there is, with the keys of a LAN search reply. */
    public static int rs_search_device(String json, SearchDeviceCbListener cb) {
        later(() -> {
            try {
                JSONObject o = new JSONObject();
                o.put("ip", setting("raysharp.stub.host", "127.0.0.1"));
                o.put("netmask", "255.255.255.0");
                o.put("gateway", "");
                o.put("dns1", "");
                o.put("dns2", "");
                o.put("media port", Integer.getInteger("raysharp.stub.port", 9000));
                o.put("web port", 80);
                o.put("network mode", "static");
                o.put("device type", "N5032");
                o.put("device type ull", "0");
                o.put("device version", "V1.0");
                o.put("device name", "NVR");
                o.put("mac addr", "00:11:22:33:44:55");
                o.put("channel number", channels());
                o.put("p2p id", "");
                if (setSearchDeviceCb.contains(cb))
                    cb.searchDeviceCallback(o.toString());
            } catch (JSONException e) {
                LogUtils.e("raysharp stand-in: " + e.getMessage());
            }
        });
        return 0;
    }

    /** Frame time of the session for the view, 0 while it shows nothing. */
    static long frameTime(long sess) {
        Session s = sessions.get(sess);
        return s != null && s.open ? s.time() : 0;
    }

    static int frameChannel(long sess) {
        Session s = sessions.get(sess);
        return s == null ? -1 : s.channel;
    }

    private static boolean open(long sess, Session s) {
        s.open = sessions.get(sess) == s && loggedIn(s.dev) && s.channel >= 0 && s.channel < channels();
        if (!s.open)
            sessions.remove(sess, s);
        return s.open;
    }

    private static int sound(long sess, boolean on) {
        Session s = sessions.get(sess);
        if (s == null)
            return -1;
        s.sound = on;
        return 0;
    }

    private static boolean loggedIn(long dev) {
        Integer state = devices.get(dev);
        return state != null && state == LOGGED_IN;
    }

    private static int channels() {
        return Integer.getInteger("raysharp.stub.channels", 8);
    }

    private static String setting(String name, String def) {
        return System.getProperty(name, def);
    }

    private static void later(Runnable r) {
        sdkThread.schedule(r, NET_DELAY_MS, TimeUnit.MILLISECONDS);
    }

    /** The device's wall clock, as UTC epoch ms. */
    static long deviceNow() {
        long now = System.currentTimeMillis();
        return now + TimeZone.getTimeZone(setting("raysharp.stub.timezone", TimeZone.getDefault().getID())).getOffset(now);
    }

    /** Formats/parses "yyyy-MM-dd HH:mm:ss" of the device's wall clock held as UTC ms. */
    static SimpleDateFormat wallClock() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    private static long wallClock(JSONObject data, String n) throws JSONException {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        c.clear();
        c.set(data.getInt("year" + n), data.getInt("month" + n) - 1, data.getInt("day" + n),
                data.getInt("hour" + n), data.getInt("minute" + n), data.getInt("second" + n));
        return c.getTimeInMillis();
    }
}
