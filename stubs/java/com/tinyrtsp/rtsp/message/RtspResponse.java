/*
 * Stand-in for com.tinyrtsp.rtsp.message.RtspResponse of the "tinyrtsp" library (no registry
 * serves it): an RTSP response such as "RTSP/1.0 200 OK".
 */
package com.tinyrtsp.rtsp.message;

import java.util.Map;

public class RtspResponse extends RtspMessage {

    private final String mVersion;
    private final int mStatusCode;
    private final String mReason;

    public RtspResponse(String version, int statusCode, String reason, Map<String, String> options,
            String payload) {
        super(options, payload);
        mVersion = version;
        mStatusCode = statusCode;
        mReason = reason;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    protected String getStartLine() {
        return mVersion + " " + mStatusCode + " " + mReason;
    }
}
