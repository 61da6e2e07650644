package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.ui.PlayScreen;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 *  UHDR stream parser over HTTP
 */
public class UHDRStreamParser extends StreamParser implements Runnable
{
    // define header type
    private final static int HEADTTYPE_VIDEO     = 0;
    private final static int HEADTTYPE_AUDIO     = 1;

    // define Video data
    private byte[]         mInputVideoBuf = new byte[VIDEO_BUF_SIZE];
    private StreamFrameData mFrameData    = new StreamFrameData();         //source data of CloseableHttpClient

    // define UHDR
    private boolean        isPlayback    = false;
    public  boolean        isFirstParse  = true;
    int    headTNumber                   = 0;
    int    headTType                     = 0;
    int    headTSize                     = 0;
    int    headTTime                     = 0;
    int    nTotalFrameSize               = 0;

    // for recall ini HttpClient
    private  CloseableHttpClient m_aHttpClient   = null;
    private  CloseableHttpResponse m_aHttpResponse = null;

    public UHDRStreamParser(Handler h, MultiView multiView)
    {
        super(h, multiView);
        // HTTP client with the device credentials
        m_aHttpClient = NetUtils.getHttpClient(mMultiView.deviceInfo.serverUser, mMultiView.deviceInfo.serverPass);
    }

    @Override
    public void run()
    {
        BufferedInputStream inStream = null;
        m_isPlaying = true;
        LogUtils.d(" UHDRStreamParser Run");

        while (mRun)
        {
            while (mStreamPause && mRun)
            {
                if (!NetUtils.pauseBySleep(100)) { mRun = false;break; }
            }

            //check playback switch
            if (chMgr.isPlayback != isPlayback)
            {
                closeStreamSocket(inStream);

                if(m_aHttpResponse != null){
                    try{m_aHttpResponse.close();}catch (IOException e) {e.printStackTrace();}//close httpResponse
                    m_aHttpResponse = null;
                }
                isPlayback = chMgr.isPlayback;
                inStream = null;
            }

            while (inStream == null && mRun)
            {
                // new random id for the "Magic" request header
                chMgr.uhdrMagicId = UUID.randomUUID().toString();
                inStream = getStreamSocket();
                isFirstParse = true;
                LogUtils.d(" we got new inStream ");
            }

            // if connection is not ready then exit this thread
            if (!mRun) break;

            //For each read
            if(isFirstParse){
                parseHeader(inStream);
                isFirstParse = false;
            }else{
                parseHeader58(inStream);
            }
            //UHDR header, one per packet
            if(!readHeader(inStream)){
                LogUtils.d(" Corrupt header");
                //reconnect if packet corrupt
            if (inStream != null)
            {
                closeStreamSocket(inStream);
                inStream = null;
                if(m_aHttpResponse != null){
                    try{m_aHttpResponse.close();}catch (IOException e) {e.printStackTrace();}//close httpResponse
                    m_aHttpResponse = null;
                }
            }
            continue;
            }
            // if connection is not ready then exit this thread
            if (!mRun) break;

            // read thru real data size based on per Frame Header
            frames:
            for (int i = 0; i < headTNumber; i++)
            {
                switch (headTType)
                {
                    case HEADTTYPE_VIDEO:
                        // 展開 frame Header 根據實際data size 讀取
                        readFrameHeader(inStream);
                        if (!isFrameHeaderValid())
                        {
                            LogUtils.d(" Corrupt frame header");
                            //reconnect if frame header corrupt
                            closeStreamSocket(inStream);
                            inStream = null;
                            if(m_aHttpResponse != null){
                                try{m_aHttpResponse.close();}catch (IOException e) {e.printStackTrace();}//close httpResponse
                                m_aHttpResponse = null;
                            }
                            break frames;
                        }
                        NetUtils.readNByte(mInputVideoBuf, 0, mFrameData.size, inStream);
                        // prepare buffer before decode
                        if (! setupVideoBuf())
                        {
                            LogUtils.d(" Skipping this packet");
                        } else
                        {
                            // In case of 1st run, do StreamStart to build decode/player
                            if (firstRun)
                            {
                                processStreamStart(mFrameData);
                                firstRun = false;
                            }
                        }
                        mHandler.sendMessage(Message.obtain(mHandler, STREAM_PING, null)); // 每次彙報Ping
                        break;
                    case HEADTTYPE_AUDIO:
                        // audio frames are not handled
                        break;
                    default:
                        break;
                }
            }//for (int i = 0; i < headTNumber; i++)
        }//runn

        LogUtils.d(" Stop the Stream");
        // close...
        if (inStream != null) closeStreamSocket(inStream);
        try{
            if(m_aHttpResponse!=null){  m_aHttpResponse.close();  m_aHttpResponse = null; }//close httpResponse
        }
        catch (IOException e){ e.printStackTrace();}
        m_isPlaying = false;
    }
    // skip the 56-byte header sent first after connecting
    private void parseHeader(BufferedInputStream inStream)
    {
        byte[] nack = new byte[56]; // all data of header
        NetUtils.readNByte(nack, 0, 56, inStream);
    }
    // skip the 58-byte header preceding later packets
    private void parseHeader58(BufferedInputStream inStream)
    {
        byte[] nack = new byte[58]; // all data of header
        NetUtils.readNByte(nack, 0, 58, inStream);
    }
    boolean setupVideoBuf()
    {
        mFrameData.title = mMultiView.deviceInfo.uhdrCameraTitle[mFrameData.channel];//displaydata 的title填入camera title
        PlayScreen screen = chMgr.getTargetScreen(mFrameData.channel);
        if (screen != null)
        {
            if (mFrameData.size > mFrameData.videoBuf.length)
            {
                return false;
            }
            System.arraycopy(mInputVideoBuf,0,mFrameData.videoBuf, 0, mFrameData.size);

            screen.bufferInOut(1, mFrameData);
        }
        return true;
    }

    private void readFrameHeader(BufferedInputStream inStream)
    {
        byte[] frame_buffer = new byte[UHDR_FRAME_HEADER_T]; //all data per frame header
        NetUtils.readNByte(frame_buffer, 0, UHDR_FRAME_HEADER_T, inStream);

        mFrameData.channel = (int)NetUtils.longBytes2intUHDR(frame_buffer, 4);
        mFrameData.type = (int)NetUtils.longBytes2intUHDR(frame_buffer, 0);
        mFrameData.size = (int)NetUtils.longBytes2intUHDR(frame_buffer, 40);
        mFrameData.width = (int)NetUtils.longBytes2intUHDR(frame_buffer, 8);
        mFrameData.height = (int)NetUtils.longBytes2intUHDR(frame_buffer, 12);
        mFrameData.mCodecType = H264_TYPE_A;
        mMultiView.deviceInfo.mCodecType = mFrameData.mCodecType;
        mFrameData.ProductType = 0; //not support by UHDR
        mFrameData.title_len = 1;       // 1 or 2 for H264
        mFrameData.time = headTTime;    //real time stamp of per header
        nTotalFrameSize = mFrameData.size;
    }

    private boolean isFrameHeaderValid()
    {
        return mFrameData.size >= 0 && mFrameData.size <= mInputVideoBuf.length
                && mFrameData.channel >= 0
                && mFrameData.channel < mMultiView.deviceInfo.uhdrCameraTitle.length;
    }
    //This header per packet, (the frame header still needed)
    private  boolean readHeader(BufferedInputStream inStream)
    {
        byte[] buffer = new byte[UHDR_HEADER_T]; //for frame packet, only one header
        NetUtils.readNByte(buffer, 0, UHDR_HEADER_T, inStream);

        NetUtils.longBytes2intUHDR(buffer, 0); // header id, not checked

        headTType   =   (int)NetUtils.longBytes2intUHDR(buffer, 8);
        headTTime   =   (int)NetUtils.longBytes2intUHDR(buffer, 12);
        headTSize   =   (int)NetUtils.longBytes2intUHDR(buffer, 24);
        headTNumber =   (int)NetUtils.longBytes2intUHDR(buffer, 28);
        return (headTNumber >= 0);
    }
    /**
     * getStreamSocket is for UHDR http connect
     */
    private  BufferedInputStream getStreamSocket()
    {
        BufferedInputStream inStream = null;
        String rtspStr = null;
        rtspStr = chMgr.getUHDRTargetUrl();

        if (chMgr.isPlayback)
        {
            rtspStr += "&beg=" + chMgr.playbackStartTime + "&complete=false&end=-1";
        }

        LogUtils.d(" UHDR getStreamSocket target URL:" + rtspStr + " chMgr.uhdrMagicId = " + chMgr.uhdrMagicId);
        try
        {
            HttpGet httpget = new HttpGet(rtspStr);
            httpget.setHeader("Magic", chMgr.uhdrMagicId);//key random uuid
            //HTTP Request,become = response
            m_aHttpResponse = m_aHttpClient.execute(httpget);
            // Check if server response is valid
            int status = m_aHttpResponse.getStatusLine().getStatusCode();
            HttpEntity entity  = m_aHttpResponse.getEntity();
            LogUtils.d(" UHDR statusCode:" + status +" entity = "+entity);

            if (status == HttpStatus.SC_OK)
            {
                if (entity != null)
                {
                    if (entity.getContentType() != null)
                    {
                        LogUtils.d(" Content Type is " + entity.getContentType().getValue());
                    }
                    InputStream instream = entity.getContent();// get inputStream
                    inStream = new BufferedInputStream(instream);
                }
            }
            else
            {
                LogUtils.e(" Req " + rtspStr + " is NG(statusCode=" + status + ") !!!");
                m_aHttpResponse.close();//close httpResponse
                m_aHttpResponse = null;
            }
        } catch (Exception e)
        {
            LogUtils.e(" Exception: " + e.getMessage(), e);
        }
        return inStream;
    }
}
