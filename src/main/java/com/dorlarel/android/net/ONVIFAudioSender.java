/*
 * Streams microphone audio to an RTSP server as G.711 mu-law over one TCP connection, using the
 * RTSP backchannel setup. A caller constructs the sender, which opens the socket, then calls
 * startRecording; a worker thread sends OPTIONS, DESCRIBE, SETUP for two channel pairs and PLAY in
 * that order, and each request carries the next CSeq and the latest session id. Once PLAY
 * succeeds, the thread reads PCM from an AudioRecord, wraps each block in a 16-byte interleaved
 * RTP frame and writes it to the same socket. stopRecording clears the shared flag and releases
 * the recorder under the object lock, which ends the loop; the loop then closes the socket.
 */
package com.dorlarel.android.net;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;
import com.tinyrtsp.rtsp.message.RtspRequest;
import com.tinyrtsp.rtsp.message.RtspResponse;
import com.tinyrtsp.rtsp.parser.RtspStream;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

/**
 * A single instance holds one connection and one RTSP session; every RTSP method reads and updates
 * the shared CSeq and session id fields, so the calls must not overlap.
 */
public class ONVIFAudioSender {

    /**
     * Holds "Basic " followed by Base64 of "user:password"; every request sends it, and
     * maskAuthorization searches log text for this exact string.
     */
    private String mBasicAuthString = "";

    private String mServerIP = "";

    private int mServerPort = 554;

    private String mTargetURI = "";

    private Socket mClientSocket = null;

    /**
     * Created over the socket's streams and used for the RTSP exchange; once PLAY succeeds, the
     * sender writes raw interleaved frames straight to the same socket.
     */
    private RtspStream mRTSP_Stream = null;

    /**
     * Starts as the SDP origin token parsed by DESCRIBE, then is replaced by the Session header of
     * each SETUP response and echoed in later requests.
     */
    private String mRTSP_SessionID = "";

    /**
     * Pre-incremented before each request, so the first request after a reset carries CSeq 1.
     */
    private int mRTSP_RequestNum_CSeq = 0;

    /**
     * Advances by the number of payload bytes in each packet; at one mu-law byte per sample this
     * equals the sample count.
     */
    private long mRTP_Timestamp = 0;

    /**
     * Only the low 16 bits reach the header, so the value on the wire wraps past 65535 while the
     * long keeps counting.
     */
    private long mRTP_SeqNumber = 0;

    /**
     * Only its low 32 bits are written into the RTP header.
     */
    private long mRTP_SSRC_Long = 0;

    /**
     * Only checked for being non-empty before sending starts; the header uses mRTP_SSRC_Long
     * instead.
     */
    private String mRTP_SSRC_String = "";

    /**
     * Volatile because stopRecording writes it on the caller's thread while the worker loop reads
     * it.
     */
    private volatile boolean mIsRecording = false;

    private AudioRecord mAudioRecord = null;

    private Thread mRealTimeRecordThread = null;

    private static final int SAMPLE_RATE = 8000;

    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;

    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

    /**
     * Made of 4 bytes of interleave prefix ('$', channel, 2-byte length) plus the 12-byte RTP
     * fixed header.
     */
    private static final int RTP_PACKET_HEADER_INFO_SIZE = 16;

    /**
     * A null or empty port falls back to 554. A non-numeric port throws before the socket opens,
     * and the catch only logs it, which leaves the instance without a connection.
     */
    public ONVIFAudioSender(String serverIP, String port, String userName, String userPas) {
        try {
            mServerIP = serverIP;
            if (port != null && !port.isEmpty()) {
                mServerPort = Integer.parseInt(port);
            } else {
                mServerPort = 554;
            }
            mRTSP_RequestNum_CSeq = 0;
            // The URI holds only the host, so a custom port goes to the socket and never appears
            // in the request line.
            mTargetURI = "rtsp://" + mServerIP;
            String authString = userName + ":" + userPas;
            // getBytes() uses the platform default charset, so non-ASCII credentials encode
            // according to the device setting.
            mBasicAuthString = "Basic " + Base64.encodeBytes(authString.getBytes());
            initStreamSocket();
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
    }

    /**
     * 初始化socket及RtspStream
     */
    private void initStreamSocket() {
        try {
            // A new socket resets all session and RTP counters, so each connection starts at CSeq
            // 1 with a fresh session. An already open socket is reused untouched, which lets the
            // worker thread keep the socket the constructor opened.
            if (mClientSocket == null) {
                mRTSP_RequestNum_CSeq = 0;
                mRTSP_SessionID = "";
                mRTP_Timestamp = 0;
                mRTP_SeqNumber = 0;
                mRTP_SSRC_String = "";
                // Adding 0x10000000 to a random long can overflow to any value, and only the low
                // 32 bits are used later.
                mRTP_SSRC_Long = new Random().nextLong() + 0x10000000L;
                mClientSocket = new Socket(InetAddress.getByName(mServerIP), mServerPort);
            }
            if (mRTSP_Stream == null) {
                mRTSP_Stream = new RtspStream(mClientSocket.getInputStream(), mClientSocket.getOutputStream());
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
    }

    /**
     * Closes the stream before the socket and nulls both, so the next initStreamSocket opens a
     * fresh connection. Closing the socket also ends the input-draining thread's blocking read.
     */
    public void closeStreamSocket() {
        try {
            if (mRTSP_Stream != null) {
                mRTSP_Stream.close();
                mRTSP_Stream = null;
            }
            if (mClientSocket != null) {
                mClientSocket.close();
                mClientSocket = null;
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
    }

    /**
     * Hides the credentials in a request before it is logged.
     */
    private String maskAuthorization(String wireString) {
        // Leaves the text unchanged when there is nothing to mask, so an empty credential string
        // never becomes a replace pattern.
        if (wireString == null || mBasicAuthString == null || mBasicAuthString.isEmpty()) {
            return wireString;
        }
        return wireString.replace(mBasicAuthString, "Basic ****");
    }

    /**
     * Returns true only on status 200. A null response, an I/O failure, or a null mRTSP_Stream
     * (when the socket could not open) all end up returning false.
     */
    public boolean RTSP_OPTIONS() {
        boolean isOK = false;
        try {
            // Pre-increment means OPTIONS on a fresh connection goes out as CSeq 1, DESCRIBE as 2,
            // and so on.
            RtspRequest requestOptions = new RtspRequest("OPTIONS", mTargetURI, "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            requestOptions.setOption("Authorization", mBasicAuthString);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + maskAuthorization(requestOptions.toWireStringNoPayload()));
            mRTSP_Stream.write(requestOptions);
            RtspResponse respOptions = (RtspResponse) mRTSP_Stream.read();
            if (respOptions != null) {
                if (respOptions.getStatusCode() == 200) {
                    isOK = true;
                }
                LogUtils.d(respOptions.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        return isOK;
    }

    public boolean RTSP_DESCRIBE() {
        boolean isOK = false;
        try {
            RtspRequest requestDescribe = new RtspRequest("DESCRIBE", mTargetURI, "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            requestDescribe.setOption("Authorization", mBasicAuthString);
            // This Require tag asks the server to include its backchannel media in the SDP
            // description.
            requestDescribe.setOption("Require", "www.onvif.org/ver20/backchannel");
            requestDescribe.setOption("Accept", "application/sdp");
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + maskAuthorization(requestDescribe.toWireStringNoPayload()));
            mRTSP_Stream.write(requestDescribe);
            RtspResponse respDescribe = (RtspResponse) mRTSP_Stream.read();
            if (respDescribe != null) {
                if (respDescribe.getStatusCode() == 200) {
                    isOK = true;
                }
                LogUtils.d(respDescribe.toWireString());
                String str_o = respDescribe.getPayload();
                // Takes the text between the first "o=-" and the first "IN" in the SDP. For "o=-
                // 12345 1 IN IP4 ..." that gives " 12345 1 ", which after trim and split yields
                // "12345".
                int idx_start = str_o.indexOf("o=-") + 3;
                int idx_end = str_o.indexOf("IN");
                String temp_sessionid = str_o.substring(idx_start, idx_end).trim();
                String[] tempStrList = temp_sessionid.split("\\s+");
                // isOK is set before this parsing, so a parse exception is caught and logged while
                // the method still returns true for a 200 response.
                mRTSP_SessionID = tempStrList[0];
                LogUtils.d("######## mRTSP_SessionID=" + mRTSP_SessionID);
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        return isOK;
    }

    public boolean RTSP_SETUP_Audio() {
        boolean isOK = false;
        try {
            RtspRequest requestSetup = new RtspRequest("SETUP", mTargetURI, "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            requestSetup.setOption("Authorization", mBasicAuthString);
            requestSetup.setOption("Session", mRTSP_SessionID);
            // Binds the first media stream to interleaved channels 2 and 3 on this TCP connection.
            requestSetup.setOption("Transport", "RTP/AVP/TCP;unicast;interleaved=2-3");
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + maskAuthorization(requestSetup.toWireStringNoPayload()));
            mRTSP_Stream.write(requestSetup);
            RtspResponse respSetup = (RtspResponse) mRTSP_Stream.read();
            if (respSetup != null) {
                if (respSetup.getStatusCode() == 200) {
                    isOK = true;
                }
                LogUtils.d(respSetup.toWireString());
                // The whole header value is stored after trimming, including any ";timeout=..."
                // part, and sent back as-is in later Session headers.
                String sessionString = respSetup.getOption("Session");
                if (sessionString != null) {
                    mRTSP_SessionID = sessionString.trim();
                    LogUtils.d("##### Get SessionID=" + mRTSP_SessionID);
                } else {
                    LogUtils.e("##### SessionID is Null !!!");
                }
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        return isOK;
    }

    public boolean RTSP_SETUP_AudioBack() {
        boolean isOK = false;
        try {
            RtspRequest requestSetup6 = new RtspRequest("SETUP", mTargetURI, "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            requestSetup6.setOption("Authorization", mBasicAuthString);
            requestSetup6.setOption("Session", mRTSP_SessionID);
            // Channels 6 and 7 carry the backchannel, and setRTP_HeaderInfo writes 6 as the
            // channel byte of every audio frame.
            requestSetup6.setOption("Transport", "RTP/AVP/TCP;unicast;interleaved=6-7");
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + maskAuthorization(requestSetup6.toWireStringNoPayload()));
            mRTSP_Stream.write(requestSetup6);
            RtspResponse respSetup6 = (RtspResponse) mRTSP_Stream.read();
            if (respSetup6 != null) {
                if (respSetup6.getStatusCode() == 200) {
                    isOK = true;
                } else {
                    isOK = false;
                }
                LogUtils.d(respSetup6.toWireString());
                String transport = respSetup6.getOption("Transport");
                if (transport != null) {
                    // Splits the Transport header into ';' parameters and each one at '='. For
                    // "RTP/AVP/TCP;unicast;interleaved=6-7;ssrc=1A2B" this finds "ssrc" and stores
                    // "1A2B". If ssrc is missing, the string stays empty and sendAudioDataToServer
                    // refuses to send.
                    String[] tempTrans = transport.split("\\;");
                    for (int m = 0; m < tempTrans.length; m++) {
                        String temp_1 = tempTrans[m];
                        String[] tempParam = temp_1.split("\\=");
                        // A bare "ssrc" with no '=' makes tempParam[1] throw, which the outer
                        // catch logs.
                        if ("ssrc".equalsIgnoreCase(tempParam[0])) {
                            mRTP_SSRC_String = tempParam[1];
                            LogUtils.d("##### Got the SSRC ID=" + mRTP_SSRC_String);
                            break;
                        }
                    }
                } else {
                    LogUtils.e("##### RTSP transport is Null !!!");
                }
                String sessionString = respSetup6.getOption("Session");
                if (sessionString != null) {
                    mRTSP_SessionID = sessionString.trim();
                    LogUtils.d("##### Get SessionID=" + mRTSP_SessionID);
                } else {
                    LogUtils.e("##### SessionID is Null !!!");
                }
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        return isOK;
    }

    public boolean RTSP_PLAY() {
        boolean isOK = false;
        try {
            RtspRequest requestPlay = new RtspRequest("PLAY", mTargetURI, "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            requestPlay.setOption("Authorization", mBasicAuthString);
            // Sends the session id from the second SETUP, since each SETUP response overwrites it.
            requestPlay.setOption("Session", mRTSP_SessionID);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + maskAuthorization(requestPlay.toWireStringNoPayload()));
            mRTSP_Stream.write(requestPlay);
            RtspResponse respPlay = (RtspResponse) mRTSP_Stream.read();
            if (respPlay != null) {
                if (respPlay.getStatusCode() == 200) {
                    isOK = true;
                }
                LogUtils.d(respPlay.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        return isOK;
    }

    /**
     * Not part of the startRecording sequence; it uses the same CSeq counter and session as the
     * other requests.
     */
    public boolean RTSP_GET_PARAMETER() {
        boolean isOK = false;
        try {
            RtspRequest requestGetParameter = new RtspRequest("GET_PARAMETER", mTargetURI, "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            requestGetParameter.setOption("Authorization", mBasicAuthString);
            requestGetParameter.setOption("Session", mRTSP_SessionID);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + maskAuthorization(requestGetParameter.toWireStringNoPayload()));
            mRTSP_Stream.write(requestGetParameter);
            RtspResponse respGetParameter = (RtspResponse) mRTSP_Stream.read();
            if (respGetParameter != null) {
                if (respGetParameter.getStatusCode() == 200) {
                    isOK = true;
                }
                LogUtils.d(respGetParameter.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        return isOK;
    }

    /**
     * Not called by stopRecording or the worker thread, so the session ends only when the socket
     * closes unless a caller sends this first.
     */
    public boolean RTSP_TEARDOWN() {
        boolean isOK = false;
        try {
            RtspRequest requestTearDown = new RtspRequest("TEARDOWN", mTargetURI, "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            requestTearDown.setOption("Authorization", mBasicAuthString);
            requestTearDown.setOption("Session", mRTSP_SessionID);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + maskAuthorization(requestTearDown.toWireStringNoPayload()));
            mRTSP_Stream.write(requestTearDown);
            RtspResponse respTearDown = (RtspResponse) mRTSP_Stream.read();
            if (respTearDown != null) {
                if (respTearDown.getStatusCode() == 200) {
                    isOK = true;
                }
                LogUtils.d(respTearDown.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        return isOK;
    }

    private void sendAudioDataToServer() {
        try {
            // Without an SSRC from the second SETUP the method returns early, and its finally
            // still closes the socket.
            if (mRTP_SSRC_String == null || mRTP_SSRC_String.length() == 0) {
                LogUtils.e("#### SSRC ID is not existed !!!");
                return;
            }
            short[] bufAudioData = null;
            byte[] netSendData = null;      // 实际发送到服务器的数据
            int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, RECORDER_CHANNELS, AUDIO_ENCODING);
            // getMinBufferSize returns bytes, and at 16 bits per sample that is half as many
            // shorts.
            bufAudioData = new short[bufferSize/2];
            // Each 16-bit sample becomes one mu-law byte, so the frame needs one byte per short
            // after the 16-byte header.
            netSendData = new byte[RTP_PACKET_HEADER_INFO_SIZE + bufAudioData.length];
            if (mAudioRecord == null) {
                LogUtils.d("#### AudioRecord : bufferSize=" + bufferSize);
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, RECORDER_CHANNELS, AUDIO_ENCODING, bufferSize);
            }
            mAudioRecord.startRecording();
            OutputStream socketOutputStream = mClientSocket.getOutputStream();
            // Started after the handshake so that the RTSP replies are read by mRTSP_Stream first.
            // From this point on, anything the server sends is consumed by the draining thread.
            startDrainingSocketInput(mClientSocket);
            while (mIsRecording) {
                Arrays.fill(bufAudioData, (short) 0);
                Arrays.fill(netSendData, (byte) 0x00);
                int iReadResult;
                // stopRecording releases and nulls mAudioRecord under the same lock, so read never
                // runs on a released recorder; a null here ends the loop.
                synchronized (this) {
                    if (mAudioRecord == null)
                        break;
                    iReadResult = mAudioRecord.read(bufAudioData, 0, bufAudioData.length);
                }
                LogUtils.d("#### Read Audio iReadResult(short size)=" + iReadResult);
                if (iReadResult < 0) {
                    break;
                }
                // Only iReadResult samples are encoded. A read of 0 still sends a 16-byte
                // header-only frame.
                for (int i = 0; i < iReadResult; i++) {
                    byte code = encodeToMuLaw(bufAudioData[i]);
                    netSendData[i + RTP_PACKET_HEADER_INFO_SIZE] = code;
                }
                setRTP_HeaderInfo(netSendData, RTP_PACKET_HEADER_INFO_SIZE + iReadResult);
                socketOutputStream.write(netSendData, 0, RTP_PACKET_HEADER_INFO_SIZE + iReadResult);
                socketOutputStream.flush();
            }
        } catch (Exception ex) {
            LogUtils.e("### Exception:" + ex.getMessage(), ex);
        } finally {
            // Runs on every exit (stop, read error or write failure), which also stops the
            // draining thread.
            closeStreamSocket();
        }
    }

    public void startRecording() {
        try {
            mIsRecording = true;
            // The thread is created only when none is stored. A second call before stopRecording
            // calls start on the already-started thread, which Thread rejects with an exception
            // that the catch logs.
            if (mRealTimeRecordThread == null) {
                mRealTimeRecordThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        initStreamSocket();
                        // Each RTSP step runs only if the one before returned true; the first
                        // failure closes the socket and ends the thread.
                        if (RTSP_OPTIONS() && RTSP_DESCRIBE() && RTSP_SETUP_Audio() && RTSP_SETUP_AudioBack() && RTSP_PLAY()) {
                            sendAudioDataToServer();
                        } else {
                            closeStreamSocket();
                        }
                    }
                });
            }
            mRealTimeRecordThread.start();
        } catch (Exception ex) {
            LogUtils.e("### startRecording() Exception:" + ex.getMessage(), ex);
        }
    }

    public void stopRecording() {
        try {
            // Clearing the flag is what ends the send loop; interrupt alone does not stop the
            // blocking socket writes or audio reads.
            mIsRecording = false;
            if (mRealTimeRecordThread != null && mRealTimeRecordThread.isAlive()) {
                mRealTimeRecordThread.interrupt();
            }
            mRealTimeRecordThread = null;
            // Holds the same lock as the read in sendAudioDataToServer, so stop and release cannot
            // interleave with a read in progress.
            synchronized (this) {
                if (mAudioRecord != null) {
                    mAudioRecord.stop();
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
    }

    private void setRTP_HeaderInfo(byte[] netSendData, int dataLen) {
        try {
            if (netSendData != null && netSendData.length >= RTP_PACKET_HEADER_INFO_SIZE) {
                // Fill RTP commen header info
                // $ + channelID
                netSendData[0] = '$';
                // Must match the first channel of interleaved=6-7 requested in
                // RTSP_SETUP_AudioBack.
                netSendData[1] = 0x06; // channelID=6
                LogUtils.d("--- RTP Channel=" + netSendData[1]);
                // The interleave length counts only the RTP packet, so the 4 prefix bytes are
                // removed. With 320 samples, dataLen 336 becomes 332, written as bytes 0x01 0x4C.
                dataLen = dataLen - 4;
                LogUtils.d("--- RTP packet size=" + dataLen);
                // Data len,2 byte
                netSendData[2] = (byte) (dataLen >> 8);
                netSendData[3] = (byte) dataLen;
                // Fill V,P,X,CC
                netSendData[4] = (byte) 0x80;
                // Fill M,PT
                netSendData[5] = (byte) 0x00;
                // Seq Number, 2 bytes
                mRTP_SeqNumber += 1;
                netSendData[6] = (byte) (mRTP_SeqNumber >> 8);
                netSendData[7] = (byte) mRTP_SeqNumber;
                LogUtils.d("--- RTP Seq Number=" + mRTP_SeqNumber);
                // Timestamp, 4 bytes
                mRTP_Timestamp += dataLen + 4 - RTP_PACKET_HEADER_INFO_SIZE;
                // The increment above adds back the 4 prefix bytes and removes the 16 header
                // bytes, so it grows by the sample count: 320 for the example, which is 40 ms at
                // 8000 Hz. The high bytes are written big-endian as RTP requires.
                netSendData[8] = (byte) (mRTP_Timestamp >> 24);
                netSendData[9] = (byte) (mRTP_Timestamp >> 16);
                netSendData[10] = (byte) (mRTP_Timestamp >> 8);
                netSendData[11] = (byte) (mRTP_Timestamp >> 0);
                LogUtils.d("--- RTP mRTP_Timestamp=" + mRTP_Timestamp);
                // SSRC ID, 4 bytes
                netSendData[12] = (byte) (mRTP_SSRC_Long >> 24);
                // Bytes 12 to 15 take the low 32 bits of the random SSRC in big-endian order.
                netSendData[13] = (byte) (mRTP_SSRC_Long >> 16);
                netSendData[14] = (byte) (mRTP_SSRC_Long >> 8);
                netSendData[15] = (byte) (mRTP_SSRC_Long >> 0);
                LogUtils.d("#### bufAudioData before 16 bytes =" + byteArrayToHex(netSendData, 16));
            }
        } catch (Exception ex) {
            LogUtils.e("### Exception:" + ex.getMessage(), ex);
        }
    }

    private String byteArrayToHex(byte[] a, int maxLen) {
        if (a == null) {
            return "";
        }
        // Caps the output at maxLen bytes, so only the 16 header bytes are logged, each as two hex
        // digits and a space.
        int showLength = maxLen >= a.length ? a.length : maxLen;
        StringBuilder display = new StringBuilder(showLength * 2);
        for (int i = 0; i < showLength; i++)  {
            display.append(String.format("%02X ", a[i]));
        }
        return display.toString();
    }

    /**
     * Reads and discards incoming data on the socket until it is closed.
     */
    private void startDrainingSocketInput(final Socket socket) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[4096];
                try {
                    InputStream in = socket.getInputStream();
                    // Loops until read returns -1 at end of stream, or throws once
                    // closeStreamSocket closes the socket.
                    while (in.read(buf) >= 0) {
                    }
                } catch (Exception ex) {
                    LogUtils.d("#### Socket input ended:" + ex.getMessage());
                }
            }
        }).start();
    }

    /**
     * Encodes a 16-bit PCM sample to G.711 mu-law.
     */
    private static byte encodeToMuLaw(short pcm16) {
        int BIAS = 0x84;
        int CLIP = 32635;

        /* Get the sign and the magnitude of the value. */
        int sample = pcm16;
        // pcm16 is sign-extended to int, so bit 15 is set for every negative sample. For -32768
        // the negation gives 32768, which the clip then lowers to 32635.
        int sign = sample & 0x8000;
        if (sign != 0) {
            // The negation is done in int, so the magnitude is clipped below.
            sample = -sample;
            sign = 0x80;
        }

        /* Clip the magnitude */
        if (sample > CLIP) {
            sample = CLIP;
        }
        // Adding the 0x84 bias lifts every magnitude so the segment search finds a set bit. The
        // maximum 32635 + 132 = 32767 still fits in a short.
        sample += BIAS;
        short biased = (short) sample;

        /* Find the segment number from the highest set bit. */
        int seg = 7;
        // Shifts left until bit 15 is set, counting seg down from 7. For sample 1000 the biased
        // value is 1132, whose top bit is bit 10, so the loop stops with seg 3.
        for (short probe = (short) (biased << 1); seg > 0 && (probe & 0x8000) == 0; probe <<= 1, seg--) {
        }

        // Keeps the four bits just below the top bit as the mantissa. For 1132, shifting right by
        // 6 gives 17, and masking leaves 1.
        int uval = (short) (biased >> (seg + 3)) & 0x0F;
        // Packs the sign, the 3-bit segment and the mantissa, then inverts all bits as mu-law
        // requires. For 1000 this gives ~0x31, which is 0xCE.
        return (byte) ~(uval | ((seg << 4) | sign));
    }

}
