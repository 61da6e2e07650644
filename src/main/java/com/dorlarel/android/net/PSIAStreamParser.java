/*
 * Receives a device's live audio and video over a raw socket after getting a session ID by HTTP.
 * getStreamSocket first calls getQuickStream to request an ID for the selected channel and stream
 * source. It then opens the socket, sends an authenticated GET and skips the response header.
 * run() then reads each frame as a 48-byte header parsed by readHeader, a payload of the stated
 * size and a 4-byte trailer checked by readTrailer. The header's type byte routes the shared
 * streamData to the active PlayScreen or the audio path, while the inherited flags mRun,
 * mStreamPause and m_ChangeCh control stopping, pausing and reconnecting.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.ui.PlayScreen;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.Socket;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class PSIAStreamParser extends StreamParser implements Runnable {
    /**
     * Header length read before each payload; bytes 44 to 47 of it are not parsed.
     */
    public static final int IP_NET_MEDIA_HEADER_SIZE = 48;
    /**
     * One frame object reused for every frame: readHeader overwrites its fields and the payload
     * goes into its videoBuf, so consumers receive the same instance each time.
     */
    protected StreamFrameData streamData = new StreamFrameData();
    protected AudioData mAudioData = new AudioData();
    private final String CMD_QUICK_STREAM = "00010601";
    private final String CMD_QUICK_STREAM_ACK = "80010601";
    private final String CMD_QUICK_STREAM_ERROR = "40010601";
    /**
     * Session ID from the latest getQuickStream call, empty when none was obtained;
     * getStreamSocket copies it into m_strSessionID.
     */
    private StringBuffer m_strBuf_ID;
    /**
     * Socket of the current session, closed together with its stream on stop, channel change or a
     * corrupt frame.
     */
    private Socket m_aSocket = null;

    public PSIAStreamParser(Handler aHandler, MultiView mMultiView) {
        super(aHandler, mMultiView);
    }

    @Override
    public void run() {
        BufferedInputStream aBIS = null;
        m_isPlaying = true;

        while (true) {
            // While paused, the loop sleeps in 100 ms steps as long as NetUtils.pauseBySleep
            // returns true. Once it returns false, mRun is cleared and the stop branch below runs.
            if (mStreamPause) {
                if (NetUtils.pauseBySleep(100L))
                    continue;
                mRun = false;
            }
            // Stop path: closes the stream and socket if a session is open and clears m_isPlaying
            // before the thread returns.
            if (!mRun) {
                LogUtils.d(" Stop the Stream");
                if (aBIS != null) {
                    closeStreamSocket(aBIS);
                    closeStreamSocket(m_aSocket);
                }
                m_isPlaying = false;
                return;
            }

            // Keeps opening the session until a stream exists or mRun is cleared. getStreamSocket
            // returns null on any failure; with none, the loop's top returns once mRun is cleared.
            while (aBIS == null && mRun) {
                LogUtils.d(" inStream == null");
                aBIS = getStreamSocket();
            }
            if (aBIS == null)
                continue;

            // A channel change closes the session and opens a new one, because getQuickStream
            // picks the channel inside the session request. The flag is cleared only after the new
            // session is opened.
            while(m_ChangeCh) {
                closeStreamSocket(aBIS);
                closeStreamSocket(m_aSocket);
                aBIS = getStreamSocket();
                m_ChangeCh = false;
            }

            // A bad magic value or size drops the session; the next pass reconnects through the
            // loop above.
            if (!readHeader(aBIS)) {
                LogUtils.d(" Corrupt header");
                if (aBIS != null) {
                    closeStreamSocket(aBIS);
                    closeStreamSocket(m_aSocket);
                    aBIS = null;
                    continue;
                }
            }

            // readHeader already checked streamData.size against videoBuf's length, so this read
            // stays inside the buffer.
            NetUtils.readNByte(streamData.videoBuf, 0, streamData.size, aBIS);

            // A trailer mismatch also drops the session, so the stream resynchronises from a fresh
            // connection instead of searching for the next header.
            if (!readTrailer(aBIS)) {
                LogUtils.d(" Corrupt tail");
                if (aBIS != null) {
                    closeStreamSocket(aBIS);
                    closeStreamSocket(m_aSocket);
                    aBIS = null;
                    continue;
                }
            }

            // Type 129/130, 133/134, 140/141 or 136 sets codec values and goes to the screen, and
            // 145/147 goes to audio. A frame of any other type is read but not delivered.
            if (streamData.idType == 129 || streamData.idType == 130) {
                mMultiView.deviceInfo.mCodecType = 16;
                streamData.mCodecType = 32;
                setupVideoBuf();
            } else if (streamData.idType == 133 || streamData.idType == 134) {
                mMultiView.deviceInfo.mCodecType = 32;
                streamData.mCodecType = 32;
                setupVideoBuf();
            } else if (streamData.idType == 136) {
                mMultiView.deviceInfo.mCodecType = 64;
                streamData.mCodecType = 64;
                setupVideoBuf();
            } else if (streamData.idType == 145 || streamData.idType == 147) {
                setupAudioBuf(streamData);
            } else if (streamData.idType == 141 || streamData.idType == 140) {
                mMultiView.deviceInfo.mCodecType = 32;
                streamData.mCodecType = 32;
                setupVideoBuf();
            }
            

            // processStreamStart runs once, after the first complete frame.
            if (firstRun) {
                processStreamStart(null);
                firstRun = false;
            }

            // Message code 9 is posted after every frame, including frames whose type matched no
            // branch.
            mHandler.sendMessage(Message.obtain(mHandler,
                    9, null));
        }
    }

    /**
     * Requests a session ID by HTTP GET and returns true only when m_strBuf_ID ends up non-empty;
     * any exception is logged and yields false.
     */
    private boolean getQuickStream() {
        // A fresh buffer on each call, so an ID from an earlier session never survives a failed
        // request.
        m_strBuf_ID = new StringBuffer(32);
        CloseableHttpClient httpclient = NetUtils.getHttpClient(mName, mPasswd);
        StringBuffer aSBStrURL = new StringBuffer(chMgr.getHostUrl());
        aSBStrURL.append("cgi-bin/cgiStream?video=2&xml=");
        aSBStrURL.append("%3CCMD%3E");
        aSBStrURL.append(CMD_QUICK_STREAM);
        // m_chNum 0 selects stream 1 and any other value selects 2; mStreamSourceType 0 adds :1,
        // otherwise :2. For example, channel 1 with source type 0 sends 2:1.
        if (m_chNum == 0) {
            if (mMultiView.deviceInfo.mStreamSourceType == 0) {
                aSBStrURL.append("%3CLIVEV%3E%3CSTREAM%3E1:1%3C/STREAM%3E%3C/LIVEV%3E");
            } else {
                aSBStrURL.append("%3CLIVEV%3E%3CSTREAM%3E1:2%3C/STREAM%3E%3C/LIVEV%3E");
            }
        } else {
            if (mMultiView.deviceInfo.mStreamSourceType == 0) {
                aSBStrURL.append("%3CLIVEV%3E%3CSTREAM%3E2:1%3C/STREAM%3E%3C/LIVEV%3E");
            } else {
                aSBStrURL.append("%3CLIVEV%3E%3CSTREAM%3E2:2%3C/STREAM%3E%3C/LIVEV%3E");
            }
        }
        aSBStrURL.append("%3CLIVEA%3E%3CCHANNEL%3E1%3C/CHANNEL%3E%3C/LIVEA%3E");
        aSBStrURL.append("%3CLIVEEVENT%3EOFF%3C/LIVEEVENT%3E%3C/CMD%3E");
        LogUtils.d(" strURL  =" + aSBStrURL);

        HttpGet httpGet = new HttpGet(aSBStrURL.toString());
        CloseableHttpResponse aResponse = null;
        boolean isOK = false;
        try {
            aResponse = httpclient.execute(httpGet);
            int i1Status = aResponse.getStatusLine().getStatusCode();
            LogUtils.d(" getStreamID statusCode:" + i1Status);
            if (i1Status != 200) {
                LogUtils.e(" Req " + aSBStrURL + " is NG(statusCode=" + i1Status + ") !!!");
            } else {
                HttpEntity aHE = aResponse.getEntity();
                if (aHE != null) {
                    InputStream in = aHE.getContent();
                    BufferedReader aHttpBR = new BufferedReader(new InputStreamReader(in));
                    // Only the first line of the reply is read, and an XML declaration is put in
                    // front of it before parsing, so the CID must be on that line.
                    StringBuffer aSB_IDXML = new StringBuffer("<?xml version=\"1.0\"?>");
                    aSB_IDXML.append(aHttpBR.readLine());
                    // The acknowledgement code leads to parsing and the error code clears the ID;
                    // any other reply also leaves the ID empty.
                    if (aSB_IDXML.indexOf(CMD_QUICK_STREAM_ACK) >= 0) {
                        DocumentBuilderFactory aDF = DocumentBuilderFactory.newInstance();
                        // refuse DTDs in the device's reply where the parser supports it
                        try {
                            aDF.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        } catch (ParserConfigurationException ignored) {
                        }
                        DocumentBuilder db = aDF.newDocumentBuilder();
                        Document aDoc = db.parse(new InputSource(new StringReader(aSB_IDXML.toString())));
                        NodeList aNeList = aDoc.getElementsByTagName("CID");
                        Element aE = (Element) aNeList.item(0);
                        NodeList aNList = aE.getChildNodes();
                        // The ID is the text of the first CID element's first child node.
                        m_strBuf_ID.replace(0, 32, aNList.item(0).getNodeValue().toString());
                    } else if (aSB_IDXML.indexOf(CMD_QUICK_STREAM_ERROR) >= 0) {
                        m_strBuf_ID.delete(0, 32);
                        LogUtils.d(" quick stream error !!!");
                    }
                }
            }
            httpGet.abort();
            if (aResponse != null) {
                aResponse.close();
            }

            // Only the buffer length decides the result.
            if (m_strBuf_ID.length() > 0) {
                LogUtils.d(" LENGTH > 0 , m_strBuf_ID = " + m_strBuf_ID);
                isOK = true;
            } else {
                LogUtils.d(" LENGTH < 0");
                isOK = false;
            }
        } catch (Exception e) {
            LogUtils.e(" Exception:" + e.getMessage(), e);
        } finally {
            if (aResponse != null) {
                try {
                    aResponse.close();
                } catch (IOException ignored) {
                }
            }
        }
        return isOK;
    }

    /**
     * Returns a stream positioned at the first frame header, or null on failure; in that case the
     * stream and m_aSocket are closed and m_aSocket is set to null.
     */
    private BufferedInputStream getStreamSocket() {
        // The result is ignored: if no ID was obtained, the empty m_strBuf_ID is copied and the
        // request goes out with an empty session ID.
        getQuickStream();
        BufferedInputStream aBIS = null;
        PrintWriter aPW = null;
        try {
            m_strSessionID.replace(0, 32, m_strBuf_ID.toString());
            m_aSocket = new Socket(mIP, Integer.parseInt(mPort));
            // Reads on this socket fail after 30 seconds without data.
            m_aSocket.setSoTimeout(30000);

            InputStream in = m_aSocket.getInputStream();
            aBIS = new BufferedInputStream(in);
            aPW = new PrintWriter(m_aSocket.getOutputStream(), true);
            // Basic authorization: Base64 of user:password, with bytes taken in the platform's
            // default charset.
            String aEncodeString = mName + ":" + mPasswd;
            byte[] aSrcBuf = new byte[aEncodeString.getBytes().length];
            System.arraycopy(aEncodeString.getBytes(), 0, aSrcBuf, 0, aEncodeString.getBytes().length);
            aEncodeString = Base64.encodeBytes(aSrcBuf);

            // The session ID from getQuickStream goes into the query, tying this socket to that
            // session.
            StringBuffer aDatagramPacket = new StringBuffer("GET /cgi-bin/cgiStream?sessionid=" + m_strSessionID + "&video=1 HTTP/1.1\r\n");
            LogUtils.d("m_strSessionID", "m_strSessionID = " + m_strSessionID);
            aDatagramPacket = aDatagramPacket.append("Authorization: Basic " + aEncodeString + "\r\n\r\n");

            LogUtils.d(" aBufferedInputStream1 = " + aBIS);
            aPW.println(aDatagramPacket.toString());

            // skip the HTTP response header up to the blank line
            byte[] aByte = new byte[4];
            LogUtils.d(" aBufferedInputStream2 = " + aBIS);
            try {
                // Reads one byte at a time until CR LF CR LF, the end of the HTTP response header;
                // end of stream before that point is treated as an error.
                while (true) {
                    if (aBIS.read(aByte, 0, 1) < 0) {
                        throw new IOException("end of stream");
                    }
                    if (aByte[0] == 0x0D) {
                        aBIS.read(aByte, 1, 1);
                        if (aByte[1] == 0x0A) {
                            aBIS.read(aByte, 2, 1);
                            if (aByte[2] == 0x0D) {
                                aBIS.read(aByte, 3, 1);
                                if (aByte[3] == 0x0A) {
                                    break;
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                LogUtils.d(" Exception:" + e.getMessage());
                throw e;
            }
            LogUtils.d(" getStreamSocket done");
        } catch (Exception e) {
            LogUtils.e(" Exception: " + e.getMessage(), e);

            try {
                if (aBIS != null) {
                    aBIS.close();
                    aBIS = null;
                }
                if (m_aSocket != null) {
                    m_aSocket.close();
                    m_aSocket = null;
                }
            } catch (IOException e1) {
                LogUtils.d(" Exception:" + e1.getMessage());
            }
        }
        return aBIS;
    }

    /**
     * Fills streamData from the 48-byte header and returns false on a wrong magic value or size.
     * Layout: magic at 0, size at 4, height at 8, width at 10, single bytes fps, ch, streamID and
     * type at 12 to 15, time at 16, usec at 20, a 17-byte tag at 24, and iSn, fSn and status at 41
     * to 43.
     */
    private boolean readHeader(BufferedInputStream inStream) {
        byte[] headerBuf = new byte[IP_NET_MEDIA_HEADER_SIZE];
        byte[] tailBuf = new byte[17];
        NetUtils.readNByte(headerBuf, 0, IP_NET_MEDIA_HEADER_SIZE, inStream);
        streamData.netMagic = NetUtils.longBytes2int(headerBuf, 0);
        if (streamData.netMagic != 0xA74F80E6) {
            LogUtils.d(" netMagic does not match");
            return false;
        }

        streamData.size = NetUtils.longBytes2int(headerBuf, 4);
        // The size must lie between 0 and videoBuf's length; otherwise the payload read in run()
        // would not fit, so the session is dropped instead.
        if (streamData.size < 0 || streamData.videoBuf == null || streamData.size > streamData.videoBuf.length) {
            LogUtils.d(" frame size out of range: " + streamData.size);
            return false;
        }
        streamData.height = NetUtils.shortBytes2int(headerBuf, 8);
        streamData.width = NetUtils.shortBytes2int(headerBuf, 10);
        streamData.fps = headerBuf[12];

        streamData.ch = headerBuf[13];
        streamData.streamID = headerBuf[14];
        // Masked to 0..255 so it can equal type values such as 129 tested in run().
        streamData.idType = headerBuf[15] & 0xFF;
        streamData.time = NetUtils.longBytes2int(headerBuf, 16);
        streamData.usec = NetUtils.longBytes2int(headerBuf, 20);


        streamData.iSn = headerBuf[41];
        streamData.fSn = headerBuf[42];
        streamData.streamStatus = headerBuf[43];
        System.arraycopy(headerBuf, 24, tailBuf, 0, 17);
        streamData.tag = NetUtils.getTitleString(tailBuf);
        // type is 0 when fSn is 0, otherwise 1.
        streamData.type = (streamData.fSn == 0) ? 0 : 1;
        return true;
    }

    /**
     * Reads the 4 bytes after the payload and accepts only the fixed end marker.
     */
    private boolean readTrailer(BufferedInputStream inStream) {
        byte[] tailBuf = new byte[4];
        int netMagic;
        NetUtils.readNByte(tailBuf, 0, 4, inStream);
        netMagic = NetUtils.longBytes2int(tailBuf, 0);

        if (netMagic == 0xABCD8765) return true;
        LogUtils.d(" Corrupt netMagic hex " + Integer.toHexString(netMagic));
        return false;
    }

    /**
     * Hands the frame to the PlayScreen at chMgr.m_iActiveScreen if one exists. It returns true
     * either way, so the caller can't tell whether a screen took the frame.
     */
    boolean setupVideoBuf() {
        PlayScreen aPlayScreen = chMgr.playScreen[chMgr.m_iActiveScreen];

        if (aPlayScreen != null) {
            aPlayScreen.bufferInOut(1, streamData);

        }

        return true;
    }

    /**
     * Sets the audio codec to 147 for both audio type bytes, 145 and 147. It gives the payload and
     * its size to mAudioData, passes that to ChannelManager and always returns true.
     */
    boolean setupAudioBuf(StreamFrameData inStreamData) {
        mAudioData.mCodecType = 147;

        LogUtils.d(TAG,"inStreamData.size = "+inStreamData.size);
        mAudioData.psiaSetBuffer(inStreamData.videoBuf,inStreamData.size);

        chMgr.audioBufferInOut(1, mAudioData);

        return true;
    }


}
