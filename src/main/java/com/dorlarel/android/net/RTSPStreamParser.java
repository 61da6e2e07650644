/*
 * Turns RTSP media delivered by the native "Rtsp" library into frames for one play screen and
 * audio buffers for the channel manager. run() opens a native session, then keeps calling
 * processRTSPEvent until mRun is cleared or an error is flagged, and always closes the session at
 * the end. afterGettingFrame and afterGettingDescribe are entered from native code and share one
 * reusable StreamFrameData plus cached parameter sets. H.264 and H.265 key frames are rebuilt with
 * start codes and the cached sets in front. Every video frame's timestamp is moved by a fixed
 * offset in seconds that the constructor works out from the device's time zone.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.ui.DeviceInfoM;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.ui.PlayScreen;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;

import java.util.TimeZone;

public class RTSPStreamParser extends StreamParser implements Runnable {

    private static final Class<RTSPStreamParser> TAG = RTSPStreamParser.class;

    /**
     * Single reusable frame buffer; each video or audio callback overwrites it before handing it
     * on.
     */
    protected StreamFrameData streamData;
    /**
     * Four-byte start code put in front of every NAL unit, used for H.265 frames as well as H.264.
     */
    public static final byte h264_prefix[] = {(byte) 0, (byte) 0, (byte) 0, (byte) 1};
    protected AudioData mAudioData;
    private int rtspSessionID;
    private boolean rtspError;
    private String errMessage;
    private int errCode;
    /**
     * Parameter sets come from the DESCRIBE sprop string or from in-band NAL units, and are copied
     * in front of every key frame.
     */
    private byte sps[];
    private byte pps[];
    private byte vps[];
    private byte bonuspps[];
    private String rtspURL;
    private int streamType;
    private int commandType;
    private int dynaDoubleIDR = 0;
    private int m_iScreenID = 0;
    /**
     * Wall-clock seconds of the most recent native frame callback, refreshed even while paused.
     */
    private long lastFrameTime;
    /**
     * Added to each frame's presentation time, in seconds.
     */
    private int shiftSecondsByTimezone = 0;

    static {
        System.loadLibrary("Rtsp");
    }

    /**
     * Codec and transport types are looked up from the device's model ID before the time-zone
     * offset is chosen, because that choice depends on both.
     */
    public RTSPStreamParser(Handler handler, MultiView mv, int iScreenID, String strRTSPURL) {
        super(handler, mv);
        streamData = new StreamFrameData();
        mAudioData = new AudioData();
        m_iScreenID = iScreenID;
        rtspURL = strRTSPURL;
        commandType = CameraModelList.getCommandType(mMultiView.deviceInfo.mModel_ID1);

        // These DVR model families are forced onto stream type 5, which sends them down the
        // time-zone branch that parses the ONVIF string.
        if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList
                .isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
            streamType = 5;
        } else {
            streamType = CameraModelList.getStreamType(mMultiView.deviceInfo.mModel_ID1);
        }

        if (commandType == 4) { // ptTimeZone counts quarter hours from UTC-12
            // Worked examples: ptTimeZone 48 gives (720-720)*60 = 0 seconds, and ptTimeZone 80
            // gives (1200-720)*60 = 28800 seconds, which is UTC+8.
            shiftSecondsByTimezone = ((mMultiView.deviceInfo.ptTimeZone * 15 - 720) * 60);
        } else if (streamType == 5) { //##### 5：自定义协议进行udp/tcp传输 ONVIF #######
            calculateONVIF_TimeZone_Number();
        } else {
            shiftSecondsByTimezone = 0;
        }
        LogUtils.d("### strRTSPURL=" + strRTSPURL);
    }

    /**
     * Reads whole hours from a GMT/UTC zone string; a sign is needed, so a bare "UTC" leaves 0.
     * With no ONVIF client the offset keeps its default of 0.
     */
    private void calculateONVIF_TimeZone_Number() {
        try {
            if (mMultiView.deviceInfo.mOnvifClient != null) {
                String strTimeZone = mMultiView.deviceInfo.mOnvifClient.TimeZone;
                LogUtils.d("##### Onvif TimeZone=" + strTimeZone);
                if (strTimeZone != null && strTimeZone.length() > 0
                        && (strTimeZone.contains("GMT") || strTimeZone.contains("UTC"))) {
                    String strTemp;
                    int iColonIndex = strTimeZone.indexOf(":");//GMT-8:00  --> -8
                    shiftSecondsByTimezone = 0;
                    if (strTimeZone.contains("+")) {
                        int iPlusIndex = strTimeZone.indexOf("+");
                        // "GMT+8:00" gives substring(4,5) = "8" and 28800 seconds; "UTC-5", which
                        // has no colon, reads up to the end and gives -18000. Minutes after the
                        // colon are ignored.
                        strTemp = strTimeZone.substring(iPlusIndex + 1, iColonIndex > 0 ? iColonIndex : strTimeZone
                                .length());
                        LogUtils.d("### strHoursShift=" + strTemp);
                        shiftSecondsByTimezone += (3600 * Integer.parseInt(strTemp));
                    } else if (strTimeZone.contains("-")) {
                        int iPlusIndex = strTimeZone.indexOf("-");
                        strTemp = strTimeZone.substring(iPlusIndex + 1, iColonIndex > 0 ? iColonIndex : strTimeZone
                                .length());
                        LogUtils.d("### strHoursShift=" + strTemp);
                        shiftSecondsByTimezone -= (3600 * Integer.parseInt(strTemp));
                    }
                } else {
                    // Uses the phone's raw offset, so daylight saving is not added.
                    shiftSecondsByTimezone = TimeZone.getDefault().getRawOffset() / 1000; // Seconds
                    int iRawOffset = shiftSecondsByTimezone;
                    LogUtils.w("####### No TimeZone or ONVIF TimeZone Name Not Supported(UTC/GMT) by now: "
                            + strTimeZone + ", use mobile TimeZone=" + TimeZone.getDefault() + ", iRawOffset=" +
                            iRawOffset);
                }
            }
        } catch (Exception e) {
            // A non-numeric hour such as "GMT+x" lands here, and the offset stays at the 0 it was
            // reset to above.
            LogUtils.e("#### Exception:" + e.getMessage(),e);
        }
    }


    /**
     * The udp description string picks the codec through substring tests in a fixed order, so a
     * string holding both "264" and "265" is handled as H.264. Each completed video frame is
     * pushed to the screen and then announced with handler message 9.
     */
    public void afterGettingFrame(int channel, String udp, byte[] data, long mediaSubsessionPTS, int iIsKeySteamPacket) { //!!! Note that the function is called by JNI C

        // Set before the pause check, so arrivals are recorded even while frames are being
        // dropped.
        lastFrameTime = System.currentTimeMillis() / 1000;
        if (mStreamPause) {
            return;
        }

        if (udp.contains("264")) {
            if (data.length == 0) {
                return;
            }

            // The low five bits of the H.264 header give the NAL type; for example 0x65 & 0x1F = 5
            // (IDR), 0x67 gives 7 (SPS) and 0x68 gives 8 (PPS).
            int nal_unit_type = (int) (data[0] & 0x1F);
            int timeZone = 0;
            switch (nal_unit_type) {
                // A non-IDR slice goes out alone with one start code and type 1; the first frame
                // delivered also triggers processStreamStart once.
                case 1:
                    if (exceedsVideoBuf(h264_prefix.length + data.length)) {
                        break;
                    }
                    streamData.type = 1;
                    streamData.time = mediaSubsessionPTS + shiftSecondsByTimezone; // s
                    streamData.timezone = timeZone;
                    mMultiView.deviceInfo.mCodecType = StreamFrameData.H264_TYPE_A;
                    streamData.mCodecType = StreamFrameData.H264_TYPE_A;


                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, 0, h264_prefix.length);
                    System.arraycopy(data, 0, streamData.videoBuf, h264_prefix.length, data.length);

                    streamData.size = h264_prefix.length + data.length;
                    setupVideoBuf();
                    if (firstRun) {
                        processStreamStart(null);
                        firstRun = false;
                    }
                    mHandler.sendMessage(Message.obtain(mHandler, 9, null));
                    break;
                case 5:
                    // IDR slices are dropped until both an SPS and a PPS are known, because the
                    // decoder needs them in front of the key frame.
                    if (sps == null || pps == null) {
                        break;
                    }
                    // For example, an SPS of 10 bytes, a PPS of 4 and a slice of 1000 give 12 + 14
                    // + 1000 = 1026 bytes, plus 4 + length when a second PPS is cached.
                    int keyFrameSize = 3 * h264_prefix.length + sps.length + pps.length + data.length;
                    if (bonuspps != null && bonuspps.length > 0) {
                        keyFrameSize += h264_prefix.length + bonuspps.length;
                    }
                    if (exceedsVideoBuf(keyFrameSize)) {
                        break;
                    }
                    streamData.type = 0;
                    streamData.time = mediaSubsessionPTS + shiftSecondsByTimezone; // s
                    streamData.timezone = timeZone;
                    mMultiView.deviceInfo.mCodecType = StreamFrameData.H264_TYPE_A;
                    streamData.mCodecType = StreamFrameData.H264_TYPE_A;
                    int aaaa = 0;
                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                    aaaa += h264_prefix.length;
                    System.arraycopy(sps, 0, streamData.videoBuf, aaaa, sps.length);
                    aaaa += sps.length;
                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                    aaaa += h264_prefix.length;
                    System.arraycopy(pps, 0, streamData.videoBuf, aaaa, pps.length);
                    aaaa += pps.length;

                    if (bonuspps != null && bonuspps.length > 0) {
                        System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                        aaaa += h264_prefix.length;
                        System.arraycopy(bonuspps, 0, streamData.videoBuf, aaaa, bonuspps.length);
                        aaaa += bonuspps.length;
                    }

                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                    aaaa += h264_prefix.length;
                    System.arraycopy(data, 0, streamData.videoBuf, aaaa, data.length);
                    aaaa += data.length;
                    streamData.size = aaaa;
                    setupVideoBuf();
                    if (firstRun) {
                        processStreamStart(null);
                        firstRun = false;
                    }
                    mHandler.sendMessage(Message.obtain(mHandler, 9, null));
                    break;
                case 7:
                    // A new SPS clears both PPS slots, so the PPS units that follow are paired
                    // with this SPS.
                    sps = new byte[data.length];
                    System.arraycopy(data, 0, sps, 0, data.length);
                    pps = null;
                    bonuspps = null;
                    break;
                case 8:
                    // The first PPS after an SPS fills pps and any later one replaces bonuspps.
                    // After DESCRIBE has already set pps, an in-band PPS therefore becomes
                    // bonuspps.
                    if (pps != null) {
                        bonuspps = new byte[data.length];
                        System.arraycopy(data, 0, bonuspps, 0, data.length);
                    } else {
                        pps = new byte[data.length];
                        System.arraycopy(data, 0, pps, 0, data.length);
                    }
                    break;
                default:
                    break;
            }
        } 
        
        else if (udp.contains("265")) { //######## H.265 ############
            if (data.length == 0) {
                return;
            }
            
            // H.265 NAL unit type is held in bits 1-6 of the first header byte
            int nal_unit_type = (int) (((int) data[0]&0x7e)>>1);

            int timeZone = 0;
            // For example, a first byte of 0x26 gives (0x26 & 0x7E) >> 1 = 19, an IDR slice.
            switch (nal_unit_type) {
                // These H.265 slice types go out as single non-key frames (type 1) with one start
                // code.
                case 0:
                case 1:
                case 6:
                    if (exceedsVideoBuf(h264_prefix.length + data.length)) {
                        break;
                    }
                    streamData.type = 1;
                    streamData.time = mediaSubsessionPTS + shiftSecondsByTimezone; // s
                    streamData.timezone = timeZone;
                    mMultiView.deviceInfo.mCodecType = StreamFrameData.H265_TYPE_A;
                    streamData.mCodecType = StreamFrameData.H265_TYPE_A;

                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, 0, h264_prefix.length);
                    System.arraycopy(data, 0, streamData.videoBuf, h264_prefix.length, data.length);
                    streamData.size = h264_prefix.length + data.length;

                    setupVideoBuf();
                    if (firstRun) {
                        processStreamStart(null);
                        firstRun = false;
                    }
                    mHandler.sendMessage(Message.obtain(mHandler, 9, null));
                    break;

                case 19:
                    // Key frames wait until VPS, SPS and PPS are all cached, and are assembled in
                    // the order VPS, SPS, PPS, slice, each preceded by a start code.
                    if (sps == null || pps == null || vps == null) {
                        break;
                    }
                    // For example, a 20-byte VPS, a 30-byte SPS, an 8-byte PPS and a 2000-byte
                    // slice give 16 + 2058 = 2074 bytes.
                    int keyFrameSize = 4 * h264_prefix.length + vps.length + sps.length + pps.length + data.length;
                    if (exceedsVideoBuf(keyFrameSize)) {
                        break;
                    }
                    streamData.type = 0;
                    streamData.time = mediaSubsessionPTS + shiftSecondsByTimezone; // s
                    streamData.timezone = timeZone;
                    mMultiView.deviceInfo.mCodecType = StreamFrameData.H265_TYPE_A;
                    streamData.mCodecType = StreamFrameData.H265_TYPE_A;

                    int aaaa = 0;
                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                    aaaa += h264_prefix.length;
                    System.arraycopy(vps, 0, streamData.videoBuf, aaaa, vps.length);
                    aaaa += vps.length;
                    
                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                    aaaa += h264_prefix.length;
                    System.arraycopy(sps, 0, streamData.videoBuf, aaaa, sps.length);
                    aaaa += sps.length;
                    
                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                    aaaa += h264_prefix.length;
                    System.arraycopy(pps, 0, streamData.videoBuf, aaaa, pps.length);
                    aaaa += pps.length;

                    System.arraycopy(h264_prefix, 0, streamData.videoBuf, aaaa, h264_prefix.length);
                    aaaa += h264_prefix.length;
                    System.arraycopy(data, 0, streamData.videoBuf, aaaa, data.length);
                    aaaa += data.length;
                    
                    streamData.size = aaaa; 
                    setupVideoBuf();
                    if (firstRun) {
                        processStreamStart(null);
                        firstRun = false;
                    }
                    mHandler.sendMessage(Message.obtain(mHandler, 9, null));
                    break;

                case 32:
                    // Types 32, 33 and 34 are the standard H.265 VPS, SPS and PPS. Each is
                    // replaced independently and, unlike the H.264 path, nothing else is cleared.
                    vps = new byte[data.length];
                    System.arraycopy(data, 0, vps, 0, data.length);
                    break;
                case 33:
                    sps = new byte[data.length];
                    System.arraycopy(data, 0, sps, 0, data.length);

                    break;

                case 34:
                    pps = new byte[data.length];
                    System.arraycopy(data, 0, pps, 0, data.length);

                    break;
                default:
                    break;
            }
        } else if (udp.contains("CM")) {
            // Matches PCM audio names such as PCMU; every other CM name gets the second codec
            // code. The payload is staged in the video buffer and passed on without a start code.
            if (exceedsVideoBuf(data.length)) {
                return;
            }

            mAudioData.ProductType = 0;
            if (udp.contains("PCMU")) {
                mAudioData.mCodecType = 52;
            } else {
                mAudioData.mCodecType = 49;
            }
            streamData.size = data.length;
            System.arraycopy(data, 0, streamData.videoBuf, 0, data.length);

            setupAudioBuf(streamData);
        } else if (udp.contains("AAC")) {
            // AAC payloads are passed through unchanged, marked with ProductType 1.
            if (exceedsVideoBuf(data.length)) {
                return;
            }
            mAudioData.ProductType = 1;
            mAudioData.mCodecType = 7;


            streamData.size = data.length;
            System.arraycopy(data, 0, streamData.videoBuf, 0, data.length);
            setupAudioBuf(streamData);
        } else if (udp.contains("JPEG")) { //["JPEG-JFIF/640000/640000"]
            // Each JPEG payload is a complete key frame (type 0) copied without a start code.
            if (exceedsVideoBuf(data.length)) {
                return;
            }

            streamData.size = data.length;
            streamData.time = mediaSubsessionPTS + shiftSecondsByTimezone; // s
            streamData.timezone = 0;
            streamData.type = 0;

            mMultiView.deviceInfo.mCodecType = StreamFrameData.MJPEG_TYPE_A;
            streamData.mCodecType = StreamFrameData.MJPEG_TYPE_A;
            System.arraycopy(data, 0, streamData.videoBuf, 0, data.length);
            setupVideoBuf();
            if (firstRun) {
                processStreamStart(null);
                firstRun = false;
            }
            mHandler.sendMessage(Message.obtain(mHandler, 9, null));

        } else if (udp.contains("MP4")) {  //MPEG4
            // Sends error message 8 and clears mRun, so run() leaves its loop after the current
            // event pass and closes the session.
            mHandler.sendMessage(Message.obtain(mHandler, 8, "MPEG4 stream is not supported, H264 is preferred."));
            mRun = false;
        }
    }


    /**
     * Fills the cached parameter sets from the comma-separated sprop value before any frame
     * arrives. Any Base64 failure clears all four, and key frames then wait for in-band sets.
     */
    public void afterGettingDescribe(int frameSize, String SpropParameterSets) { //!!! Note that the function is called by JNI C
        //####### Get SPS/PPS/VPS at first DESCRIBE operation for H.264/H.265 Streams.
        try {
            // Entries are taken in the order SPS, PPS, VPS; a two-entry H.264 value leaves vps as
            // it was.
            String spsPPS[] = SpropParameterSets.split(",");
            if (spsPPS.length >= 1 && spsPPS[0] != null) {
                sps = Base64.decode(spsPPS[0]);
            }
            if (spsPPS.length >= 2 && spsPPS[1] != null) {
                pps = Base64.decode(spsPPS[1]);
            }
            if (spsPPS.length >= 3 && spsPPS[2] != null) {
                vps = Base64.decode(spsPPS[2]);
            }
            bonuspps = null;
        } catch (Exception e) {
            sps = null;
            pps = null;
            vps = null;
            bonuspps = null;
        }
    }

    private boolean exceedsVideoBuf(int length) {
        // True also when allocation of the buffer failed. With the default 524800-byte buffer, a
        // 524797-byte slice plus its 4-byte start code (524801) is dropped.
        return streamData.videoBuf == null || length > streamData.videoBuf.length;
    }

    boolean setupVideoBuf() {
        // The frame is handed only to the screen at this parser's index; when that slot is empty
        // the frame is discarded, and true is still returned.
        PlayScreen screen = chMgr.playScreen[m_iScreenID];
        if (screen != null) {
            screen.bufferInOut(1, streamData);
        }
        return true;
    }

    boolean setupAudioBuf(StreamFrameData streamData) {
        // The codec code chosen in afterGettingFrame travels with the data into mAudioData before
        // the channel manager takes it.
        mAudioData.rtspSetBuffer(streamData.videoBuf, streamData.size, mAudioData.mCodecType);
        chMgr.audioBufferInOut(1, mAudioData);
        return true;
    }


    public void setRTSPErrorMessage(int iSessionID, int iRTSPStatusCode, String errorMessage) {
        // Only records the status code and message; run() checks rtspError after each event pass
        // and ends the session.
        errCode = iRTSPStatusCode;
        errMessage = new String(errorMessage);
        rtspError = true;
    }


    // public Functions
    @Override
    public void startStream() {
        // Clearing the pause and error flags here lets a restarted stream deliver frames again.
        mRun = true;
        mStreamPause = false;
        rtspError = false;
        LogUtils.d(TAG,"rtspURL mMultiView.deviceInfo.media = " + mMultiView.deviceInfo.mStreamSourceType +
                ", mMultiView.deviceInfo.mCodecType=" +mMultiView.deviceInfo.mCodecType);
        // dynaDoubleIDR mirrors the device's dynaField flag as 0 or 1.
        if (!mMultiView.deviceInfo.dynaField) {
            dynaDoubleIDR = 0;
        } else {
            dynaDoubleIDR = 1;
        }
        LogUtils.d("SupportETN", "rtspURL = " + rtspURL + " chMgr.isPlayback = " + chMgr.isPlayback);

        LogUtils.d("rtspURL = " + rtspURL + ", streamType=" + streamType);


        LogUtils.d("this.isAlive() = " + this.isAlive());
        LogUtils.d("this.getState() = " + this.getState());
        // The worker starts only when it is not already running; otherwise this call just resets
        // the flags.
        if (!isAlive())
            this.start();
    }

    /**
     * Picks an RTSP-over-HTTP port (0 means none), opens the native session, and loops until it is
     * stopped or errors. Handler messages 10 (DVR) and 8 (other devices) report "No Video".
     */
    @Override
    public void run() {
        m_isPlaying = true;
        short iRTSP_Over_Http_Port_Number = 0;

        if (!mMultiView.deviceInfo.isDVR()) {
            // Integer.parseInt throws on a non-numeric serverPort, which ends this thread before
            // any session is opened. Ports above 32767 wrap to negative values when cast to short.
            if (streamType == 2) {  //####### 2:RTSP over Http ########
                iRTSP_Over_Http_Port_Number = (short) Integer.parseInt(mMultiView.deviceInfo.serverPort);
            }
        } else { //mMultiView.deviceInfo.isDVR()
            if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1)) {
                //####### Compare the XMS_Server Version, match XMS_v2.1.1 will use iRTSP_Over_Http_Port_Number=ServerPort.
                if (DeviceInfoM.g_strXMSVersion != null
                        && DeviceInfoM.g_strXMSVersion.compareTo("XMS_v2.1.1") >= 0) {
                    // The version check is a lexicographic String.compareTo against the literal,
                    // so for example "XMS_v2.1.0" stays below it and keeps port 0.
                    iRTSP_Over_Http_Port_Number = (short) Integer
                            .parseInt(mMultiView.deviceInfo.serverPort);
                }
            }
        }

        LogUtils.d("######### iRTSP_Over_Http_Port_Number(0 for None)=" + iRTSP_Over_Http_Port_Number);
        rtspSessionID = openRTSPStream(rtspURL, mName, mPasswd, iRTSP_Over_Http_Port_Number);


        // A negative session ID means the open failed; no close is attempted.
        if (rtspSessionID < 0) {
            m_isPlaying = false;
            return;
        }
        lastFrameTime = System.currentTimeMillis() / 1000;
        // Each pass gives the native session a turn; rtspError and mRun are both checked only
        // between passes.
        while (mRun) {
            processRTSPEvent(rtspSessionID);


            if (rtspError) {
                LogUtils.d("###### RTSP " + errCode + " errMessage = " + errMessage);
                if (mMultiView.deviceInfo.isDVR()) {
                    mHandler.sendMessage(
                            Message.obtain(mHandler, 10, m_iScreenID + " : No Video"));
                } else {
                    mHandler.sendMessage(
                            Message.obtain(mHandler, 8, "Screen" + m_iScreenID + " : No Video"));
                }
                break;
            }
        }
        // Reached on stop, on a flagged error or on an MPEG4 stream, so the session is always
        // closed once it was opened.
        closeRTSPStream(rtspSessionID);
        m_isPlaying = false;
    }


    /* Native methods implemented by the 'Rtsp' native library. */
    public native int openRTSPStream(String strURL, String strUserName, String strUserPW,
            short iRTSP_Over_Http_Port_Number);

    public native int closeRTSPStream(int iSessionID);

    public native int processRTSPEvent(int iSessionID);

    public native int sendPauseCommand(int iSessionID);

    public native int sendPlayCommand(int iSessionID, float scale, boolean start);


}
