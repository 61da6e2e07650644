package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.tinyrtsp.rtsp.message.RtspRequest;
import com.tinyrtsp.rtsp.message.RtspResponse;
import com.tinyrtsp.rtsp.parser.RtspStream;

import net.iharder.Base64;

import java.io.IOException;
import java.net.Socket;
import java.util.Random;

/**
 * Two-way audio of the RTSP cameras and of XMS playback and vehicles. The encoded audio queued in
 * twowayBufferInOut goes to the device's RTSP port over the ONVIF audio back channel, as
 * ONVIFAudioSender sends it: OPTIONS, DESCRIBE with the back channel tag, SETUP of interleaved
 * channels 6-7, PLAY, then one RTP packet (payload type 0) per chunk, interleaved on channel 6.
 */
public class HDIPAudioSender extends AudioSender implements Runnable {

    private static final int RTP_HEADER_SIZE = 16;
    private Socket m_Socket = null;
    private RtspStream mRtspStream = null;
    private String mTargetURI = null;
    private String mSession = null;
    private int mCSeq = 0;
    private short mSeqNumber = 0;
    private int mTimestamp = 0;
    private int mSSRC = new Random().nextInt();

    public HDIPAudioSender(Handler handler, MultiView view) {
        super(handler, view);
    }

    @Override
    public void run() {
        byte[] audioPkt = new byte[AUDIO_BUFFER_SIZE];
        while (!Thread.interrupted() && mRun) {
            if (!isConnect) {
                isConnect = connect();
            }
            // Audio taken while no back channel is open is dropped.
            int size = chMgr.twowayBufferInOut(0, audioPkt, 0);
            if (isConnect && size > 0) {
                sendData(audioPkt, size);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LogUtils.d(TAG, "InterruptedException");
            }
        }
        close();
    }

    private boolean connect() {
        try {
            int port = (mRTSPPort != null && mRTSPPort.length() > 0) ? Integer.parseInt(mRTSPPort) : 554;
            mTargetURI = "rtsp://" + mIP + ":" + port;
            m_Socket = new Socket(mIP, port);
            mRtspStream = new RtspStream(m_Socket.getInputStream(), m_Socket.getOutputStream());
            mCSeq = 0;
            mSession = null;
            if (request("OPTIONS", null) != null && request("DESCRIBE", null) != null) {
                RtspResponse setup = request("SETUP", "RTP/AVP/TCP;unicast;interleaved=6-7");
                if (setup != null && setup.getOption("Session") != null) {
                    mSession = setup.getOption("Session").split(";")[0].trim();
                    if (request("PLAY", null) != null) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }
        close();
        return false;
    }

    /**
     * The answer to one request, or null unless it is 200.
     */
    private RtspResponse request(String method, String transport) throws IOException {
        RtspRequest request = new RtspRequest(method, mTargetURI, "RTSP/1.0", ++mCSeq, null, "");
        request.setOption("Authorization", "Basic " + Base64.encodeBytes((mName + ":" + mPasswd).getBytes()));
        if ("DESCRIBE".equals(method)) {
            request.setOption("Require", "www.onvif.org/ver20/backchannel");
            request.setOption("Accept", "application/sdp");
        }
        if (transport != null) {
            request.setOption("Transport", transport);
        }
        if (mSession != null) {
            request.setOption("Session", mSession);
        }
        mRtspStream.write(request);
        RtspResponse response = (RtspResponse) mRtspStream.read();
        if (response == null || response.getStatusCode() != 200) {
            LogUtils.e(TAG, method + " " + mTargetURI + " failed: " + (response != null ? response.getStatusCode() : "no answer"));
            return null;
        }
        return response;
    }

    /**
     * '$', channel 6 and the length, then the RTP header (big-endian) and the audio. The timestamp
     * counts one sample per byte, as G.711 at 8 kHz gives.
     */
    @Override
    public void sendData(byte[] in, int inLen) {
        byte[] pkt = new byte[RTP_HEADER_SIZE + inLen];
        pkt[0] = '$';
        pkt[1] = 6;
        pkt[2] = (byte) ((inLen + 12) >> 8);
        pkt[3] = (byte) (inLen + 12);
        pkt[4] = (byte) 0x80;
        mSeqNumber++;
        pkt[6] = (byte) (mSeqNumber >> 8);
        pkt[7] = (byte) mSeqNumber;
        System.arraycopy(ntohl(mTimestamp), 0, pkt, 8, 4);
        System.arraycopy(ntohl(mSSRC), 0, pkt, 12, 4);
        System.arraycopy(in, 0, pkt, RTP_HEADER_SIZE, inLen);
        mTimestamp += inLen;
        try {
            m_Socket.getOutputStream().write(pkt);
            m_Socket.getOutputStream().flush();
        } catch (IOException e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
            close();
        }
    }

    private void close() {
        closeSenderSocket(m_Socket);
        m_Socket = null;
        mRtspStream = null;
        isConnect = false;
    }
}
