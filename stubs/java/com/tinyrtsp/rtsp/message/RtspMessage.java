/*
 * Stand-in for com.tinyrtsp.rtsp.message.RtspMessage of the "tinyrtsp" library (no registry serves
 * it): start line, header options and payload of one RTSP message.
 */
package com.tinyrtsp.rtsp.message;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class RtspMessage {

    private final LinkedHashMap<String, String> mOptions = new LinkedHashMap<String, String>();
    private String mPayload;

    protected RtspMessage(Map<String, String> options, String payload) {
        if (options != null)
            mOptions.putAll(options);
        mPayload = payload == null ? "" : payload;
    }

    protected abstract String getStartLine();

    public void setOption(String name, String value) {
        mOptions.put(name, value);
    }

    /** Header value by name, case-insensitive; null when absent. */
    public String getOption(String name) {
        for (Map.Entry<String, String> option : mOptions.entrySet()) {
            if (option.getKey().equalsIgnoreCase(name))
                return option.getValue();
        }
        return null;
    }

    public String getPayload() {
        return mPayload;
    }

    public String toWireStringNoPayload() {
        StringBuilder sb = new StringBuilder(getStartLine()).append("\r\n");
        for (Map.Entry<String, String> option : mOptions.entrySet()) {
            sb.append(option.getKey()).append(": ").append(option.getValue()).append("\r\n");
        }
        if (!mPayload.isEmpty() && getOption("Content-Length") == null)
            sb.append("Content-Length: ").append(mPayload.getBytes(StandardCharsets.UTF_8).length).append("\r\n");
        return sb.append("\r\n").toString();
    }

    public String toWireString() {
        return toWireStringNoPayload() + mPayload;
    }
}
