/*
 * Uploads two-way talk audio to an XMS server on a background thread. It opens a plain TCP socket
 * to mIP:mPort and writes a hand-built HTTP POST to /Audio/Send/<camera Eid> with a Basic
 * Authorization header. It then loops, draining audio bytes from the channel manager's two-way
 * buffer and writing them to the socket about every 10 ms. outStream, m_Socket and isConnect are
 * shared between run and sendData. When a write fails, sendData closes both streams and clears
 * isConnect, and run's connect loop then opens a new connection.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.Arrays;

/**
 *  XMSAudioSender is 上傳資料的Sender
 */
public class XMSAudioSender extends AudioSender implements Runnable
{
    // Stream socket
    private BufferedOutputStream outStream    = null;
    /**
     * Kept apart from outStream so the socket itself can be closed when a write fails or the
     * thread ends.
     */
    private Socket               m_Socket     = null;// For close

    public XMSAudioSender(Handler h, MultiView multiView)
    {
        super(h, multiView);
    }

    @Override
    public void run()
    {
        // With no cameras in either list there is no camera id to send to, so the thread ends
        // without connecting.
        if(mMultiView.deviceInfo.xmsIPCamList.isEmpty() && mMultiView.deviceInfo.xmsRTSPList.isEmpty()) return;
        byte[] audioPkt = new byte[StreamParser.AUDIO_BUF_SIZE];

        // Either an interrupt or a cleared mRun ends the loop.
        while (!Thread.interrupted() && mRun == true)
        {
            // Retries every 10 ms until a connection succeeds. After each IOException it closes
            // whatever was partly opened and nulls the socket.
            while (outStream == null && !isConnect && mRun == true)  //初次進來為NULL,復用一次
            {
                try
                {
                    outStream = getStreamSocket();
                    isConnect = true;
                } catch (IOException e1)
                {
                    e1.printStackTrace();
                    closeSenderSocket(outStream);  //釋放出stream
                    isConnect = false;//redo connection
                    closeSenderSocket(m_Socket);//釋放出 m_socket
                    m_Socket = null;
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        LogUtils.d(TAG,"InterruptedException");
                    }
                }
            }
            // If mRun was cleared inside the connect loop, isConnect stays false. The continue
            // then re-checks mRun and leaves the loop.
            if (!isConnect)
                continue;
            //to clear buffer fill 0 by c memory operation
            Arrays.fill(audioPkt, (byte) 0x00);
            // Only a positive count is sent, so an empty buffer costs just the 10 ms sleep below.
            int nBtyesRead = chMgr.twowayBufferInOut(0, audioPkt, 0);
            if (nBtyesRead > 0)
                sendData(audioPkt, nBtyesRead);

            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                LogUtils.d(TAG,"InterruptedException");
            }
        }
        // Closes the streams and resets the connection state, so the next run starts by connecting
        // again.
        if (outStream != null)
        {
            closeSenderSocket(outStream);
        }
        if (m_Socket != null)
        {
            closeSenderSocket(m_Socket);
        }
        outStream   = null;
        m_Socket    = null;
        isConnect = false;//退出重置

    }
    private BufferedOutputStream getStreamSocket() throws IOException
    {
        // mPort must hold a decimal integer.
        int port_number = Integer.parseInt(mPort);
        m_Socket = new Socket(mIP, port_number);

        String xmsCamUUID = "";
        // The active screen picks the camera: group 0 indexes xmsIPCamList and group 1 indexes
        // xmsRTSPList, by its drawer position. If the position is out of range, e.g. position 3
        // with 2 IP cameras, or the group is neither, the id stays empty and the path ends in
        // "/Audio/Send/".
        int activeScreen = mMultiView.m_ChannelManager.m_iActiveScreen;
        if (mMultiView.m_xmsDrawerGroup[(activeScreen)] == 0)
        //只有 ipcam 有資料的時候才需要讀資料
        {
            if(mMultiView.m_xmsDrawerPosition[activeScreen] < mMultiView.deviceInfo.xmsIPCamList.size())
                xmsCamUUID = mMultiView.deviceInfo.xmsIPCamList.get(mMultiView.m_xmsDrawerPosition[activeScreen]).Eid;
        }
        else if (mMultiView.m_xmsDrawerGroup[(activeScreen)] == 1)
        {
            if(mMultiView.m_xmsDrawerPosition[activeScreen] < mMultiView.deviceInfo.xmsRTSPList.size())
                xmsCamUUID =  mMultiView.deviceInfo.xmsRTSPList.get(mMultiView.m_xmsDrawerPosition[activeScreen]).Eid;
        }

        //連接socket 發送Http 認證頭
        String authHeader = "";
        // "name:password" is Base64-encoded for HTTP Basic auth. getBytes uses the platform
        // default charset.
        String userAndPasswd = mName + ":" + mPasswd;   //帳號密碼
        byte[] buffer = new byte[userAndPasswd.getBytes().length];   //開根據帳密長度的buffer存放
        System.arraycopy(userAndPasswd.getBytes(),0, buffer,0,userAndPasswd.getBytes().length);  //copy to buffer
        String userAuth = Base64.encodeBytes(buffer);   //base64 of 帳密
        StringBuffer req = new StringBuffer("POST /Audio/Send/"+ xmsCamUUID +" HTTP/1.1"+"\r\n");

        req.append("Accept: image/gif, image/x-xbitmap, image/jpeg, " +
                "image/pjpeg, application/x-shockwave-flash, */*\r\n");
        req.append("Accept-Language: zh-tw\r\n");
        req.append("Accept-Encoding: gzip, deflate\r\n");
        req.append("If-Modified-Since: Sun, 21 Sep 2008 17:07:28 GMT\r\n");
        req.append("User-Agent: Mozilla/4.0 (compatible; MSIE 6.0; Windows NT " +
                "5.0; .NET CLR 2.0.50727; .NET CLR 1.1.4322)\r\n");
        req.append("Host: " + mIP + "\r\n");   //Host 超重要

        req.append("Connection: Keep-Alive\r\n");
        req.append("Content-Length: 15436800\r\n");
        // println appends the platform line separator after this trailing "\r".
        req.append("Authorization: Basic " + userAuth +"\r\n"+"\r");
        authHeader = req.toString();
        // Replaces the Base64 credential with *** in the log.
        LogUtils.d(TAG, "authHeader =>" + authHeader.replace(userAuth, "***"));//debug msg, credentials masked

        // The header and the returned stream write to the same socket output stream, so audio
        // bytes follow the header on one connection.
        PrintWriter header = new PrintWriter(m_Socket.getOutputStream(), true);
        header.println(authHeader);
        header.flush();

        return  new BufferedOutputStream(m_Socket.getOutputStream());
    }
    @Override
    public void sendData(final byte[] data, int size)
    {
        // Calls the inherited startSender when not connected. The write below still happens only
        // if isConnect is true afterwards.
        if(!isConnect){
            startSender();
        }
        // Copies the first size bytes into an array of exactly that length, so only the payload is
        // written. A size larger than data.length throws here.
        byte[] audioPkt = new byte[size];
        Arrays.fill(audioPkt, (byte) 0x00);
        System.arraycopy(data, 0, audioPkt, 0, size);
        if (isConnect)
        {
            try
            {
                outStream.write(audioPkt, 0, audioPkt.length);  //upload pkt
                // Flush stream
                outStream.flush();
                try {
                    // Each packet is logged in hex. A formatting failure is caught here, so it
                    // cannot trigger the reconnect path.
                    LogUtils.d(TAG,"audioPkt=>" + byteArrayToHexString(audioPkt));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On a failed write, the stream and socket are closed and nulled and isConnect is
                // cleared, so run's connect loop reconnects on its next pass.
                closeSenderSocket(outStream);
                outStream = null;
                closeSenderSocket(m_Socket);
                m_Socket = null;
                isConnect = false;//redo connection
            }
        }
    }
}
