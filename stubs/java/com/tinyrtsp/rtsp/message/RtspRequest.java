/*
 * Stand-in for com.tinyrtsp.rtsp.message.RtspRequest of the "tinyrtsp" library (no registry serves
 * it): an RTSP request such as "OPTIONS rtsp://host/path RTSP/1.0" with a CSeq header.
 */
package com.tinyrtsp.rtsp.message;

import java.util.Map;

public class RtspRequest extends RtspMessage {

    private final String mMethod;
    private final String mUri;
    private final String mVersion;

    public RtspRequest(String method, String uri, String version, int cseq, Map<String, String> options,
            String payload) {
        super(null, payload);
        mMethod = method;
        mUri = uri;
        mVersion = version;
        setOption("CSeq", Integer.toString(cseq));
        if (options != null) {
            for (Map.Entry<String, String> option : options.entrySet())
                setOption(option.getKey(), option.getValue());
        }
    }

    @Override
    protected String getStartLine() {
        return mMethod + " " + mUri + " " + mVersion;
    }
}
