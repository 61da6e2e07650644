/*
 * Base thread for sending audio to the device described by a MultiView's deviceInfo. The
 * constructor takes the handler, the channel manager and the connection parameters from the
 * MultiView. startSender runs this object on a separate Thread kept in mTheThread, and stopSender
 * clears mRun, interrupts that thread and waits for it. sendData does nothing here. The static
 * helpers close streams, build hex strings and reorder bytes for wire formats.
 */
package com.dorlarel.android.net;

import android.os.Handler;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.ui.DeviceInfoM;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class AudioSender extends Thread implements Runnable {

    public static final int AUDIO_BUFFER_SIZE = 6000;
    public static final int STREAMID_BUFFER_SIZE = 32;
    protected final Class<AudioSender> TAG = AudioSender.class;
    protected boolean mRun = false;
    protected boolean isConnect = false;
    protected String mIP;
    protected String mPort;
    protected String mName;
    protected String mPasswd;
    protected String mNonce;
    protected String mRealM;
    protected String mRTSPPort;
    protected ChannelManager chMgr = null;
    protected MultiView mMultiView = null;
    protected Handler mHandler = null;
    protected boolean firstRun = true;
    /**
     * The worker actually started; volatile so stopSender sees the reference set by startSender.
     */
    volatile Thread mTheThread = null;

    public AudioSender(Handler
                               handlerClient, MultiView mv) {
        setHandler(handlerClient);
        mMultiView = mv;
        chMgr = mv.m_ChannelManager;
        // Must follow the assignment to mMultiView, because setParams reads the RTSP port from
        // mMultiView.deviceInfo.
        setParams(mv.deviceInfo);
    }

    public void startSender() {
        mRun = true;
        // This object runs as the Runnable of a new Thread, rather than being started as a Thread
        // itself.
        mTheThread = new Thread(this);
        mTheThread.start();
    }

    public void stopSender() {
        if (mTheThread != null) {
            mRun = false;
            try {
                mTheThread.interrupt();
            } catch (Exception e) {
                LogUtils.w(" Exception :" + e.getMessage());
            }
            try {
                // Blocks until the worker ends; if this wait is interrupted, the worker is
                // interrupted again instead.
                mTheThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
                mTheThread.interrupt();
            }
        }
    }

    public void setParams(String IP, String port, String name, String pwd) {
        mIP = IP;
        mPort = port;
        mName = name;
        mPasswd = pwd;
        // The RTSP port always comes from the MultiView's deviceInfo, not from the arguments.
        mRTSPPort = mMultiView.deviceInfo.serverRTSPPort;
    }

    public void setParams(DeviceInfoM infoNode) {
        setParams(infoNode.serverIP, infoNode.serverPort, infoNode.serverUser, infoNode.serverPass);
    }

    public void setHandler(Handler handlerClient) {
        mHandler = handlerClient;
    }

    public void sendData(byte[] in, int inLen) {
    }

    public boolean IsActive() {
        // True from startSender until stopSender.
        return mRun;
    }

    public void closeSenderSocket(BufferedOutputStream obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void closeSenderSocket(Socket obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    public void closeSenderSocket(DataOutputStream obj) {
        try {
            if (obj != null) {
                obj.close();
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    /**
     * Adding 0x100 forces three hex digits, and substring(1) keeps the low two, so a leading zero
     * survives. For example, 0x0A becomes "10a" and then "0a". Output is lowercase, and an empty
     * array gives "".
     */
    public static String byteArrayToHexString(byte[] b)
            throws Exception {
        String result = "";
        for (int i = 0; i < b.length; i++) {
            result += Integer.toString(
                    (b[i] & 0xff) + 0x100, 16).substring(1);
        }
        return result;
    }

    public static short swapEndian(short w) {
        // Swap Endians
        w = (short) Short.reverseBytes(w);
        // Byte reversal, e.g. 0x1234 becomes 0x3412.
        if (w < 0)
            w += (1 << 16);
        return w;
    }

    public static long swapEndian(long dw) {
        // Swap Endian
        dw = Long.reverseBytes(dw);
        return dw;
    }

    public static int swapEndian(int dw) {
        // Swap Endian
        dw = Integer.reverseBytes(dw);
        return dw;
    }

    /**
     * Writes little-endian: 0x01020304 is stored as 04 03 02 01 from offset, which needs offset +
     * 3 within b.
     */
    public static void putInt(int s, byte[] b, int offset) {
        b[offset] = (byte) ((s) & 0xff);
        b[offset + 1] = (byte) ((s >> 8) & 0xff);
        b[offset + 2] = (byte) ((s >> 16) & 0xff);
        b[offset + 3] = (byte) ((s >> 24) & 0xff);
    }

    /**
     * Little-endian, low byte first at offset.
     */
    public static void putShort(short s, byte[] b, int offset) {
        b[offset] = (byte) ((s) & 0xff);
        b[offset + 1] = (byte) ((s >> 8) & 0xff);
    }

    /**
     * Returns a new array in big-endian (network) order: 0x01020304 gives 01 02 03 04.
     */
    public static byte[] ntohl(int n) {
        byte b[] = new byte[4];
        b[0] = (byte) ((n >> 24) & 0xff);
        b[1] = (byte) ((n >> 16) & 0xff);
        b[2] = (byte) ((n >> 8) & 0xff);
        b[3] = (byte) (n & 0xff);
        return b;
    }
}
