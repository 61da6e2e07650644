/*
 * Streams microphone audio to a camera over an RTSP backchannel on one TCP connection. The
 * constructor builds the target URI and the Basic auth header and opens the socket. startRecording
 * starts a thread that sends OPTIONS, DESCRIBE, SETUP (audioback) and PLAY in that order. If all
 * four succeed, a loop reads PCM, turns each sample into one mu-law byte, adds a 4-byte
 * interleaved prefix and a 12-byte RTP header, and writes the frame to the same socket. The shared
 * state is the CSeq counter, the session id from DESCRIBE and the SSRC string from SETUP;
 * stopRecording clears the loop flag and releases the recorder under the same lock the loop reads
 * with.
 */
package com.dorlarel.android.net;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;
import com.tinyrtsp.rtsp.message.RtspRequest;
import com.tinyrtsp.rtsp.message.RtspResponse;
import com.tinyrtsp.rtsp.parser.RtspStream;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;

/**
 * Holds one connection and one recording session at a time; every RTSP_ method and the audio loop
 * share the socket and the counters below.
 */
public class ExN368AudioSender {

    /**
     * Each 8000 Hz mono sample becomes one payload byte, so the RTP timestamp advances by one per
     * sample.
     */
    private static final int SAMPLE_RATE = 8000;
    private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
    private static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The 4-byte interleaved prefix ('$', channel, 2-byte length) plus the 12-byte RTP header; the
     * payload starts at this offset.
     */
    private static final int RTP_PACKET_HEADER_INFO_SIZE = 16;
    // RTSP Auth String
    private String mBasicAuthString = "";
    private String mServerIP = "";
    private int mServerPort = 554;
    /**
     * Base URI for every request; the SETUP methods append a ctype query to it.
     */
    private String mTargetURI = "";
    // RTSP Socket and stream
    private Socket mClientSocket = null;
    /**
     * Reads and writes whole RTSP messages over the socket streams; initStreamSocket creates it
     * lazily and closeStreamSocket clears it.
     */
    private RtspStream mRTSP_Stream = null;
    // RTSP Part : Session Id
    private String mRTSP_SessionID = "";
    // RTSP Part : Seq Number, start with 1
    private int mRTSP_RequestNum_CSeq = 0;
    // RTP Part : Timestamp
    private long mRTP_Timestamp = 0;
    // RTP Part : Seq Number, start with 1
    private long mRTP_SeqNumber = 0;
    // RTP Part : SSRC value
    private long mRTP_SSRC_Long = 0;

    /**
     * Set from the "ssrc=" entry of the audioback SETUP reply; sending only starts when it is
     * non-empty, although the header bytes take their SSRC from mRTP_SSRC_Long.
     */
    private String mRTP_SSRC_String = "";
    /**
     * Volatile because startRecording and stopRecording write it on the caller's thread while the
     * record thread polls it.
     */
    private volatile boolean mIsRecording = false;
    /**
     * Read and released only under the lock on this, so stopRecording cannot release it while
     * read() is running.
     */
    private AudioRecord mAudioRecord = null;
    private Thread mRealTimeRecordThread = null;

    /**
     * A null or empty port falls back to 554. If parseInt throws, the exception is logged and the
     * URI, auth header and socket are left unset.
     */
    public ExN368AudioSender(String serverIP, String serverPort, String user, String password) {
        try {
            mServerIP = serverIP;

            if (serverPort == null || serverPort.isEmpty())
                mServerPort = 554;
            else
                mServerPort = Integer.parseInt(serverPort);

            mRTSP_RequestNum_CSeq = 0;
            mTargetURI = "rtsp://" + mServerIP + ":" + mServerPort + "/audioback/ch_00/type_g711u";
            // getBytes uses the platform default charset; for example "admin:1234" gives "Basic
            // YWRtaW46MTIzNA==".
            String concatenate = user + ":" + password;
            byte bytes[] = concatenate.getBytes();
            String base64 = Base64.encodeBytes(bytes);
            mBasicAuthString = "Basic " + base64;
            // Connects at construction; the later call from the record thread only builds what is
            // still null.
            initStreamSocket();
        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Counters and the session id are reset only when a new socket is made, so a reused connection
     * keeps its CSeq sequence. If connecting throws, both fields stay null, and each later RTSP_
     * call fails inside its try block and returns false.
     */
    private void initStreamSocket() {
        try {
            if (mClientSocket == null) {
                // RTSP Part : Seq Number, start with 1
                mRTSP_RequestNum_CSeq = 0;
                // RTSP Part : Session Id
                mRTSP_SessionID = "";
                // RTP Part : Timestamp
                mRTP_Timestamp = 0;
                // RTP Part : Seq Number, start with 1
                mRTP_SeqNumber = 0;
                // RTP Part : SSRC ID
                mRTP_SSRC_String = "";
                // RTP Part : SSRC , random value offset by 0x1000_0000
                mRTP_SSRC_Long = (new Random()).nextLong() + (0x10000000); // 268435456;

                // For Exn368
                mClientSocket = new Socket(InetAddress.getByName(mServerIP), mServerPort);
            }

            if (mRTSP_Stream == null)
                mRTSP_Stream = new RtspStream(mClientSocket.getInputStream(), mClientSocket.getOutputStream());

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Closes the stream before the socket and nulls both, so the next initStreamSocket reconnects
     * and resets the counters. Called from the send loop's finally block, from a failed handshake
     * and from ExN368Client.close.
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

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

    }

    /**
     * Every RTSP_ method follows this shape: pre-increment CSeq (so the first request carries 1),
     * add the auth header, write, block for one reply, and return true only on status 200. Any
     * exception, including a null stream, is logged and gives false.
     */
    public boolean RTSP_OPTIONS() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("OPTIONS", mTargetURI, "RTSP/1.0",
                    ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;

                LogUtils.d(response.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Asks for the SDP with the backchannel requirement; the session id taken from it feeds the
     * Session header of every later request.
     */
    public boolean RTSP_DESCRIBE() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("DESCRIBE", mTargetURI, "RTSP/1.0",
                    ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            request.setOption("Require", "www.onvif.org/ver20/backchannel");
            request.setOption("Accept", "application/sdp");
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;

                LogUtils.d(response.toWireString());
                // session id is the first token after "o=-" in the SDP payload
                String payload = response.getPayload();
                // The id is the first whitespace token between "o=-" and the first "IN". For "o=-
                // 1234 1 IN IP4 ..." the slice " 1234 1 " trims and splits to "1234". If the
                // payload is null or the slice is invalid, the exception is caught and the status
                // already recorded is returned.
                int indexStart = payload.indexOf("o=-") + 3;
                int indexEnd = payload.indexOf("IN");
                String tempStr = payload.substring(indexStart, indexEnd);

                tempStr = tempStr.trim();
                String sessionID[] = tempStr.split("\\s+");
                mRTSP_SessionID = sessionID[0];

                LogUtils.d("######## mRTSP_SessionID=" + mRTSP_SessionID);
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Asks for video on interleaved channels 0-1, reusing the session id from DESCRIBE.
     */
    public boolean RTSP_SETUP_Video() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("SETUP", mTargetURI + "/?ctype=video", "RTSP/1.0",
                    ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            request.setOption("Session", mRTSP_SessionID);
            request.setOption("Transport", "RTP/AVP/TCP;unicast;interleaved=0-1");
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;

                LogUtils.d(response.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Asks for audio on interleaved channels 2-3.
     */
    public boolean RTSP_SETUP_Audio() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("SETUP", mTargetURI + "/?ctype=audio", "RTSP/1.0",
                    ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            request.setOption("Session", mRTSP_SessionID);
            request.setOption("Transport", "RTP/AVP/TCP;unicast;interleaved=2-3");
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;

                LogUtils.d(response.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Channel 6 here must match the channel byte written in setRTP_HeaderInfo; changing one
     * without the other sends frames on a channel the server did not set up.
     */
    public boolean RTSP_SETUP_AudioBack() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("SETUP", mTargetURI + "/?ctype=audioback",
                    "RTSP/1.0", ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            request.setOption("Session", mRTSP_SessionID);
            request.setOption("Transport", "RTP/AVP/TCP;unicast;interleaved=6-7");
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;
                else
                    isGetOK = false;

                LogUtils.d(response.toWireString());
                // get the SSRC ID
                String transportData = response.getOption("Transport");
                if (transportData != null) {
                    String details[] = transportData.split("\\;");
                    for (int i = 0; i < details.length; i++) {
                        String keyValue[] = details[i].split("\\=");
                        if ("ssrc".equalsIgnoreCase(keyValue[0])) {
                            mRTP_SSRC_String = keyValue[1];
                            LogUtils.d("##### Got the SSRC ID=" + mRTP_SSRC_String);
                            break;
                        }
                    }
                } else {
                    LogUtils.e("##### RTSP transport is Null !!!");
                }// end of (transportData != null)

            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }
        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Once the server answers 200, it accepts RTP frames on the interleaved channel set up by the
     * audioback SETUP.
     */
    public boolean RTSP_PLAY() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("PLAY", mTargetURI, "RTSP/1.0",
                    ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            request.setOption("Session", mRTSP_SessionID);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;

                LogUtils.d(response.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Same request shape as PLAY, carrying the session id with the GET_PARAMETER method.
     */
    public boolean RTSP_GET_PARAMETER() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("GET_PARAMETER", mTargetURI, "RTSP/1.0",
                    ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            request.setOption("Session", mRTSP_SessionID);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;

                LogUtils.d(response.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Ends the session named by mRTSP_SessionID; the socket stays open until closeStreamSocket.
     */
    public boolean RTSP_TEARDOWN() {
        boolean isGetOK = false;
        try {
            RtspRequest request = new RtspRequest("TEARDOWN", mTargetURI, "RTSP/1.0",
                    ++mRTSP_RequestNum_CSeq, null, "");
            request.setOption("Authorization", mBasicAuthString);
            request.setOption("Session", mRTSP_SessionID);
            LogUtils.d("\r\n>>>>>>>>>> Request:\r\n" + request.toWireStringNoPayload());
            mRTSP_Stream.write(request);
            RtspResponse response = (RtspResponse) mRTSP_Stream.read();
            if (response != null) {
                if ((response.getStatusCode() == 200))
                    isGetOK = true;

                LogUtils.d(response.toWireString());
            } else {
                LogUtils.d("##### RTSP response is Null !!!");
            }

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

        return isGetOK;
    }

    /**
     * Runs on the record thread after a successful handshake. The loop ends when the flag clears,
     * when stopRecording has nulled the recorder, on a negative read or on a write exception; the
     * finally block then always closes the socket.
     */
    @SuppressLint("MissingPermission")
    private void sendAudioDataToServer() {
        try {
            if (mRTP_SSRC_String == null || mRTP_SSRC_String.length() == 0) {
                LogUtils.e("#### SSRC ID is not existed !!!");
                return;
            }

            int audioBufferSize = 0;
            short[] bufAudioData = null;
            byte[] byteAudioData = null;

            // getMinBufferSize returns bytes, so halving gives the sample count, and the frame
            // needs one byte per sample plus 16. For example 640 bytes gives 320 samples and a
            // 336-byte frame, which is 40 ms at 8 kHz.
            audioBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, RECORDER_CHANNELS, AUDIO_ENCODING);
            bufAudioData = new short[audioBufferSize / 2];
            byteAudioData = new byte[bufAudioData.length + RTP_PACKET_HEADER_INFO_SIZE];
            // Created once and reused across sessions until stopRecording releases it.
            if (mAudioRecord == null) {
                LogUtils.d("#### AudioRecord : bufferSize=" + audioBufferSize);
                mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, RECORDER_CHANNELS,
                        AUDIO_ENCODING, audioBufferSize);
            }
            mAudioRecord.startRecording();
            int iReadResult = 0;
            OutputStream outputStream = mClientSocket.getOutputStream();
            while (mIsRecording) {
                Arrays.fill(bufAudioData, (short) 0);
                Arrays.fill(byteAudioData, (byte) 0);
                // Read Audio data
                synchronized (this) {
                    if (mAudioRecord == null)
                        break;
                    iReadResult = mAudioRecord.read(bufAudioData, 0, bufAudioData.length);
                }
                LogUtils.d("#### Read Audio iReadResult(short size)=" + iReadResult);
                // Negative results are AudioRecord error codes. A zero-length read still sends a
                // 16-byte frame with an empty payload.
                if (iReadResult < 0)
                    break;

                // Convert short to byte
                for (int i = 0; i < iReadResult; i++) {
                    byteAudioData[i + RTP_PACKET_HEADER_INFO_SIZE] = encodeToMuLaw(bufAudioData[i]);// PCM to G711u
                }// end of for

                // Passes the whole frame length, header included; the header method derives both
                // the length field and the sample count from it.
                setRTP_HeaderInfo(byteAudioData, RTP_PACKET_HEADER_INFO_SIZE + iReadResult);
                outputStream.write(byteAudioData, 0, RTP_PACKET_HEADER_INFO_SIZE + iReadResult);
                outputStream.flush();
            }

        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        } finally {
            closeStreamSocket();
        }
    }

    /**
     * The flag is set before the thread starts so the loop runs immediately. A thread is built
     * only when the field is null, and stopRecording nulls it so the next call builds a fresh one.
     */
    public void startRecording() {
        try {
            mIsRecording = true;
            if (mRealTimeRecordThread == null) {
                mRealTimeRecordThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // re-new the socket connection
                        initStreamSocket();
                        // Short-circuit order matters: DESCRIBE supplies the session id used by
                        // the later steps, and SETUP_AudioBack supplies the SSRC that
                        // sendAudioDataToServer requires.
                        if (RTSP_OPTIONS() && RTSP_DESCRIBE() && RTSP_SETUP_AudioBack() && RTSP_PLAY()) {
                            sendAudioDataToServer();
                        } else {
                            closeStreamSocket();
                        }
                    }
                });
            }

            mRealTimeRecordThread.start();
        } catch (Exception e) {
            LogUtils.e("### startRecording() Exception:" + e.getMessage(), e);
        }

    }

    /**
     * Clearing the flag ends the loop at its next check. Releasing the recorder under the lock
     * makes a loop still running break at its null check.
     */
    public void stopRecording() {
        try {
            mIsRecording = false;
            if (mRealTimeRecordThread != null && mRealTimeRecordThread.isAlive())
                mRealTimeRecordThread.interrupt();

            mRealTimeRecordThread = null;
            synchronized (this) {
                if (mAudioRecord != null) {
                    mAudioRecord.stop();
                    mAudioRecord.release();
                    mAudioRecord = null;
                }
            }

        } catch (Exception e) {
            LogUtils.e("#### Exception:" + e.getMessage(), e);
        }

    }

    /**
     * Fills the first 16 bytes in place; the second argument is the total frame length, including
     * the 16-byte prefix.
     */
    private void setRTP_HeaderInfo(byte[] bufAudioData, int iReadResult) {
        try {
            if (bufAudioData != null && bufAudioData.length >= RTP_PACKET_HEADER_INFO_SIZE) {
                // RTP over RTSP Header, 16-bytes
                bufAudioData[0] = 0x24;// RTP aka Magic-Byte in RTP, '$'
                bufAudioData[1] = 0x06;// RTP Channel Number
                LogUtils.d("--- RTP Channel=" + bufAudioData[1]);
                // For example 320 samples give a 336-byte frame, so the length field is 332 =
                // 0x014C, written as 0x01 then 0x4C.
                int temp = iReadResult - 4;// size of what follows the 4-byte interleaved header
                LogUtils.d("--- RTP packet size=" + temp);
                bufAudioData[2] = (byte) (temp >> 8);// RTP size, high-bytes
                bufAudioData[3] = (byte) (temp);// low-bytes
                // RTP Header, 12-bytes
                bufAudioData[4] = (byte) (0x080);// RTP Version number is 2
                // Payload type 0 is the static RTP assignment for G.711 mu-law; the marker bit is
                // left clear.
                bufAudioData[5] = (byte) (0x00);// Payload type
                // Pre-increment makes the first packet 1; only the low 16 bits are sent, so the
                // number wraps after 65535.
                bufAudioData[6] = (byte) ((++mRTP_SeqNumber) >> 8);// Sequence
                bufAudioData[7] = (byte) (mRTP_SeqNumber);// Sequence, low-bytes
                LogUtils.d("--- RTP Seq Number=" + mRTP_SeqNumber);
                // advance the RTP timestamp by the number of samples in this packet
                mRTP_Timestamp += iReadResult - RTP_PACKET_HEADER_INFO_SIZE;
                // With 320 samples per packet the timestamps run 320, 640 and so on, so the first
                // packet carries 320 rather than 0; only the low 32 bits are written.
                bufAudioData[8] = (byte) (mRTP_Timestamp >> 24);// RTP timestamp
                bufAudioData[9] = (byte) (mRTP_Timestamp >> 16);// RTP timestamp
                bufAudioData[10] = (byte) (mRTP_Timestamp >> 8);// RTP timestamp
                bufAudioData[11] = (byte) (mRTP_Timestamp >> 0);// RTP timestamp
                LogUtils.d("--- RTP mRTP_Timestamp=" + mRTP_Timestamp);
                bufAudioData[12] = (byte) (mRTP_SSRC_Long >> 24);
                bufAudioData[13] = (byte) (mRTP_SSRC_Long >> 16);
                bufAudioData[14] = (byte) (mRTP_SSRC_Long >> 8);
                bufAudioData[15] = (byte) (mRTP_SSRC_Long >> 0);
                LogUtils.d("#### bufAudioData before 16 bytes =" + byteArrayToHex(bufAudioData, 16));
            }// end of (bufAudioData != null)

        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Clamps iMax to the array length and writes each byte as two hex digits followed by a space,
     * so the result ends with a space.
     */
    private String byteArrayToHex(byte[] a, int iMax) {
        if (a == null)
            return "";
        if (iMax >= a.length)
            iMax = a.length;
        StringBuilder sb = new StringBuilder(iMax * 2);
        for (int i = 0; i < iMax; i++) {
            sb.append(String.format("%02X ", a[i]));
        }

        return sb.toString();
    }

    // 16-bit PCM sample to G.711 mu-law
    private static byte encodeToMuLaw(short rawData) {
        final int MULAW_MAX = 32635;
        final int MULAW_BIAS = 132;
        int sample = rawData;
        int sign = sample & 0x8000;
        if (sign != 0) {
            sample = -sample;// negative flip
            sign = 0x80;
        }
        if (sample > MULAW_MAX)
            sample = MULAW_MAX;
        sample += MULAW_BIAS;
        short biased = (short) sample;

        int exponent = 7;
        for (short shifted = (short) (biased << 1); exponent > 0 && (shifted & 0x8000) == 0; shifted <<= 1, exponent--)
            ;

        short mantissa = (short) ((biased >> (exponent + 3)) & 0x0f);

        return (byte) (~(byte) (mantissa | ((exponent << 4) | sign)));

    }

}// end of class ExN368AudioSender()
