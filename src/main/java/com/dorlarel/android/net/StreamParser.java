/*
 * Runs as a background thread that reads a video stream from a server and reports parser events to
 * a Handler as Message codes. The constructor copies server address, port and credentials from the
 * MultiView's device info and keeps its ChannelManager. startStream sets the run flags and starts
 * the thread. stopStream clears them and waits briefly for the thread to report it has stopped.
 * Subclasses such as the UHDR parser implement run(): they poll mRun and mStreamPause, set
 * m_isPlaying while running, and call the protected process* methods, which post to mHandler.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.ui.DeviceInfoM;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * 串流影像解析
 */
public class StreamParser extends Thread
{
    // define
    protected final Class<StreamParser> TAG = StreamParser.class;

    // for callback
    public final static int STREAM_START             = 0; // 第一影片串流開始
    public final static int STREAM_STOP              = 1; // 影片串流停止
    public final static int STREAM_CHANGE_CODEC      = 2; // 切換影像解碼器
    public final static int STREAM_EXCEPTION         = 3; // 影片串流解析時發生不預期例外
    public final static int STREAM_CHANGE_CHANNEL    = 4; // 切換影像頻道(EX: UHDR)
    public final static int STREAM_CHANGE_RESOLUTION = 5; // 影像解析度改變
    public final static int STREAM_NEW_SESSION_ID    = 6; // 建立新的SessionID (EX: RTSP protocol)
    public final static int STREAM_ONE_FRAME         = 7; // 完成一個影片frame串流解析
    public final static int STREAM_ERROR             = 8; // 影片串流解析時發生不預期錯誤
    public final static int STREAM_PING              = 9; // 影片串流與伺服器保持連線Ping動作(EX for UHDR status checkServer)
    public final static int STREAM_XMS_NODATA        = 10;// XMS 沒有video串流
    public final static int STREAM_XMS_NOCAMERA      = 11;// XMS 沒有攝影機
    /**
     * Every process* method posts through this handler, so it must be non-null before the thread
     * reports any event.
     */
    protected Handler mHandler = null;  //發放callback 訊息使用

    // 串流server資訊
    protected String mIP;
    protected String mPort;
    protected String mName;
    protected String mPasswd;
    /**
     * Filled from mMultiView.deviceInfo in setParams, never from that method's arguments.
     */
    protected String mRTSPPort;

    //Stream 輸入集輸出
    protected ChannelManager chMgr = null;

    protected MultiView mMultiView = null;

    // Flag to indicate if we did a stream start callback
    protected boolean   firstRun  = true;
    /**
     * This is the loop condition for run(). startStream sets it true before start(); stopStream
     * clears it.
     */
    protected boolean   mRun      = false;
    /**
     * Starts true, so the stream stays paused until startStream clears it.
     */
    protected boolean   mStreamPause  = true;
    protected int       m_nCodec      = 0;
    protected int       m_nWidth      = 0;
    protected int       m_nHeight     = 0;
    protected int       m_chNum       = 0;

    protected boolean   m_isPlaying   = false; //run thread中會設true/false控制，其他類別只能read
    protected boolean   m_ChangeCh    = false; // for UHDR,RTSP 切換串流使用

    /**
     * The size given is only an initial capacity; the StringBuffer grows as needed.
     */
    protected StringBuffer m_strSessionID;

    // define
    public static final int SPS_SIZE             = 24;
    public static final int PPS_SIZE             = 9;
    public static final int PACKET_HEADER_SIZE   = 10;
    public static final int FRAME_HEADER_SIZE    = 32;
    public static final int GARBAGE_SIZE         = 256;
    public static final int AUDIO_BUF_SIZE       = 6000;  // 6KByte
    public static final int META_BUF_SIZE        = 3000;
    public static final int VIDEO_BUF_SIZE       = 512*1025; // max video frame size
    public static final int MAX_RECV             = 1480;
    public static final int TIMEOUT              = 30000; // 30s
    public static final int MSG_BUFFER_SIZE      = 256;
    public static final int STREAMID_BUFFER_SIZE = 32;

    // proprietary codec types
    public static final int H265_TYPE_A          = 0x60;
    public static final int H264_TYPE_A          = 0x20;
    public static final int H264_TYPE_B          = 0x30;
    public static final int MPEG_TYPE_A          = 0x10;
    public static final int MJPEG_TYPE_A         = 0x40;

    // For multi-stream buffer
    public static final int MAX_BUFFER           = 1;

    //UHDR Header Size
    public static final int UHDR_HEADER_T        = 288; //only one header after http request.
    /**
     * Each UHDR frame header is this long; the payload size is read at byte offset 40.
     */
    public static final int UHDR_FRAME_HEADER_T  = 44; //To be fixed Frame header + Metaheader


    public StreamParser(Handler h, MultiView multiView)
    {
        // Order matters: mMultiView must be assigned before chMgr and setParams, because both read
        // from it.
        setHandler(h);
        mMultiView = multiView;
        chMgr = mMultiView.m_ChannelManager;
        m_strSessionID = new StringBuffer(STREAMID_BUFFER_SIZE); // RTSP use
        setParams(mMultiView.deviceInfo);
    }

    /**
     * start Stream
     */
    public void startStream()
    {
        // mRun is set before start(), so the new thread sees it true on its first loop check.
        mRun = true;
        mStreamPause = false;
        this.start();
    }

    /**
     * stop Stream
     */
    synchronized
    public void stopStream()
    {
        // Clearing mStreamPause as well lets a run loop blocked in a pause wait exit, and
        // interrupt() wakes any sleep.
        mRun = false;
        mStreamPause = false;
        this.interrupt();
        // wait mRun
        int loop = 100;
        // Polls at most 100 times at 10 ms (about 1 s) for the thread to clear m_isPlaying, then
        // returns either way and only logs.
        while (m_isPlaying == true && loop-- > 0)
        {
            try{Thread.sleep(10);} catch (Exception ex){}
        }
        if (m_isPlaying==true) {LogUtils.d(TAG, "Stream still not stoped.");}

    }

    public void pauseStream()
    {
        LogUtils.d(TAG, "Received pauseStream");
        // Only sets the flag; the run loop notices it on its next pass and idles.
        mStreamPause = true;
    }

    public void resumeStream()
    {
        LogUtils.d(TAG, "Received resumeStream");
        mStreamPause = false;
    }

    public void setParams(String ip, String port, String name, String pass)
    {
        mIP = ip;
        mPort = port;
        mName = name;
        mPasswd = pass;
        // The RTSP port comes from the shared device info, whatever the other arguments are.
        mRTSPPort = mMultiView.deviceInfo.serverRTSPPort;
    }

    public void setParams(DeviceInfoM deviceInfoM)
    {
        setParams(deviceInfoM.serverIP, deviceInfoM.serverPort, deviceInfoM.serverUser, deviceInfoM.serverPass);
    }

    public void setHandler(Handler h)
    {
        mHandler = h;
    }

    //檢查串流是否Run
    public boolean IsActive()
    {
        // True from startStream until stopStream runs or the run loop clears mRun itself.
        return mRun;
    }

    // Process callback function
    protected void processStreamStart(StreamFrameData d)
    {
        // what carries the event code and obj carries the frame data; the message is handled on
        // the Handler's own thread.
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_START, d));
    }

    protected void processStreamStop() throws IOException
    {
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_STOP, null));
    }

    protected void processStreamChangeCodec(StreamFrameData d)
    {
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_CHANGE_CODEC, d));
    }

    protected void processStreamChangeResolution(StreamFrameData d)
    {
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_CHANGE_RESOLUTION, d));
    }

    protected void processStreamChangeChannel(StreamFrameData d)
    {
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_CHANGE_CHANNEL, d));
    }

    protected void processNewSessionID(String d)
    {
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_NEW_SESSION_ID, d));
    }

    protected void processOneFramComplete()
    {
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_ONE_FRAME, null));
    }

    protected void processParserError(String d)
    {
        mHandler.sendMessage(Message.obtain(mHandler, STREAM_ERROR, d));
    }

    /**
     * closeStreamSocket is close all data stream of stream server
     */
    public void closeStreamSocket(Socket socket)
    {
        // A null socket is ignored, and an IOException on close is printed and not rethrown.
        if (socket != null)
        {
            try { socket.close(); } catch (IOException ex) {ex.printStackTrace();}
        }
    }

    public void closeStreamSocket(BufferedInputStream inStream)
    {
        if (inStream != null)
        {
            try { inStream.close(); } catch (IOException ex) {ex.printStackTrace();}
        }
    }

    public void closeStreamSocket(DataInputStream inStream)
    {
        if (inStream != null)
        {
            try { inStream.close(); } catch (IOException ex) {ex.printStackTrace();}
        }
    }

    public StringBuffer getSessionID()
    {
        return m_strSessionID;
    }
}
