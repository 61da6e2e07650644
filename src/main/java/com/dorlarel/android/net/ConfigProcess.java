package com.dorlarel.android.net;

import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRChannelInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSIPCamInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSVehicleInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSXFleetInfo;
import com.dorlarel.android.ap.mobilefocuspluses.ui.DVREdit;
import com.dorlarel.android.ap.mobilefocuspluses.ui.DeviceInfoM;
import com.dorlarel.android.ap.mobilefocuspluses.ui.EFTimeZone;
import com.dorlarel.android.ap.mobilefocuspluses.utils.XMLParser;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;
import com.dorlarel.android.raysharp.JniHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Date;
import java.util.Scanner;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Extends Thread, so start() runs run() on a new thread. A Thread can be started only once, which
 * means every configuration pass needs a fresh instance; the probe thread field below has the same
 * limit.
 */
public class ConfigProcess extends Thread implements Runnable {
    /**
     * OK and NG are the return codes of the per-device update helpers. ERROR, COMPLETE and
     * PROGRESS are used as Message.what values for the handler. OK equals COMPLETE and NG equals
     * ERROR, so the two sets share values.
     */
    public static final int OK = 1;
    public static final int NG = -1;
    public static final int ERROR = -1;
    public static final int UPDATE = 2;
    public static final int COMPLETE = 1;
    public static final int PROGRESS = 0;

    /**
     * Return codes of PostXMSLogin. checkProductDVR_INFO maps TIMEOUT to msg_time_out, and
     * AUTHENTICATED_FAILED keeps the default msg_auth_fail.
     */
    public static final int XMS_LOGIN_OK = 0;
    public static final int XMS_LOGIN_TIMEOUT = -1;
    public static final int XMS_LOGIN_AUTHENTICATED_FAILED = -2;
    /** System property: the port GetEproTimeZone asks first for the NVR's time zone page (80 when unset). */
    public static final String NVR_WEB_PORT_SETTING = "configprocess.nvr.web.port";
    /**
     * Receives every progress and result message. The messages are sent from the worker thread,
     * and the handler's own looper decides where they are processed.
     */
    private Handler mMessageHandler = null;
    /**
     * Both input and output. The checks read address, port, credentials, connection method and
     * model id from it, and write resolved addresses, codecs, channel maps, time zones and XMS
     * lists back into the same object.
     */
    private DeviceInfoM m_DeviceInfo = null;

    /**
     * Default client created in the constructor. The probe thread sends its request through it,
     * and run closes it after the checks.
     */
    private CloseableHttpClient m_aHttpClient = null;
    /**
     * Written by probeThread and read by pingNevio on the worker thread after its sleep, which is
     * why it is volatile. Null means the device has not answered yet or the request failed.
     */
    private volatile CloseableHttpResponse m_HttpResponse = null;

    /**
     * Because the client is created here, each instance owns exactly one shared client for its
     * single pass.
     */
    public ConfigProcess(Handler handler, DeviceInfoM deviceInfo) {
        m_aHttpClient = HttpClients.createDefault();

        mMessageHandler = handler;
        m_DeviceInfo = deviceInfo;
    }

    /**
     * Delegates to Thread.start. Calling it a second time on the same instance throws
     * IllegalThreadStateException.
     */
    public void start() {
        super.start();
    }

    /**
     * Interrupts the worker. This matters where the thread waits in an interruptible call, such as
     * the five-second sleep in pingNevio; that sleep's catch then posts an ERROR whose obj is the
     * exception text. Any exception thrown by interrupt itself is swallowed.
     */
    public void stopRetrive() {
        try {
            this.interrupt();
        } catch (Exception e) {
        }
    }

    @Override
    public void run() {
        try {

            // Zero means success. A positive value is a string resource id to report. A negative
            // value makes run post nothing, because most paths that return it have already posted
            // their own ERROR.
            int npError = 0;

            if (m_DeviceInfo.serverIP != null) {
                // The host is matched case-insensitively against two dynamic-DNS domains. The
                // lookup happens before any device request, because every later URL is built from
                // serverIP and serverPort.
                if (m_DeviceInfo.serverIP.toLowerCase().contains("everfocusddns.com") ||
                        m_DeviceInfo.serverIP.toLowerCase().contains("tutisddns.com")) {
                    // The code uses index 0 of the result as the address and index 1 as the port.
                    // A null result stops the whole pass with msg_dns_failed.
                    String[] ret = NetUtils.getRealIP("http://" + m_DeviceInfo.serverIP + ":"
                            + m_DeviceInfo.serverPort + "/");
                    if (ret == null) {
                        mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR,
                                R.string.msg_dns_failed));
                        return;
                    }
                    // Overwrites the stored host name and port. From here on, the DeviceInfoM
                    // carries the resolved endpoint.
                    m_DeviceInfo.serverIP = ret[0];
                    m_DeviceInfo.serverPort = ret[1];

                }
            }
            // Exactly one of the two check methods runs: the recorder path for isDVR devices, the
            // camera path for everything else.
            if (m_DeviceInfo.isDVR()) {
                npError = checkProductDVR_INFO();

                // The time-zone fetch runs after checkProductDVR_INFO whatever that returned. It
                // runs only when connMethod is 0, which is the case where the recorder path chose
                // the plain "ip" protocol.
                if (DVRModelList.isEPRONVR(m_DeviceInfo.mModel_ID1) ||
                        DVRModelList.isVANGUARDS(m_DeviceInfo.mModel_ID1)) {
                    if (m_DeviceInfo.connMethod == 0)
                        GetEproTimeZone();
                }
            }
            else
                npError = checkProductIPCAM_INFO();

            // A positive code goes out as ERROR with the resource id as obj, and zero goes out as
            // COMPLETE with a text obj. A negative code sends nothing from here.
            if (npError > 0)
                mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR, npError));
            else if (npError == 0)
                mMessageHandler.sendMessage(Message.obtain(mMessageHandler, COMPLETE,
                        "Complete the task"));

        } catch (Exception e) {
            // An unexpected exception ends the pass with an ERROR whose obj is a message string,
            // not a resource id. The handler therefore receives both kinds of obj under ERROR.
            LogUtils.e("#### Exception:" + e.getMessage(), e);
            mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR, e
                    .getLocalizedMessage()));
        }

        // Runs after the try completes or its catch runs, and closes the probe response, if any,
        // together with the shared client. The DNS-failure return above leaves before this line.
        NetUtils.closeQuietly(m_HttpResponse, m_aHttpClient);

        LogUtils.d("### m_DeviceInfo.mModel_ID1 = " + m_DeviceInfo.mModel_ID1);
        LogUtils.d(" ConfigProcess Thread End");

    }

    /***IPCAM****/
    private int checkProductIPCAM_INFO() {
        // Starts at ERROR, so an exception leaves -1. run then stays silent, because the catch
        // below has already posted the message.
        int ret = ERROR;
        try {

            if (CameraModelList.isRTSP(this.m_DeviceInfo.mModel_ID1)) {

                String tempString = this.m_DeviceInfo.serverIP.substring(0, 7).toLowerCase();
                if (!tempString.equals("rtsp://")) {
                    this.m_DeviceInfo.serverIP = "rtsp://" + this.m_DeviceInfo.serverIP;
                }

            } else {
                // Each stream type selects its own probe. Any case that returns early skips the
                // ret = 0 success below.
                switch (CameraModelList.getStreamType(m_DeviceInfo.mModel_ID1)) {
                    case 1:
                        // Blocks for about five seconds. If the device did not answer, pingNevio
                        // has already posted msg_auth_fail, so returning ERROR here avoids a
                        // second message.
                        pingNevio();
                        if (m_HttpResponse == null)
                            return ERROR;
                        // checkIdLength returns false only after posting its own ERROR, so ERROR
                        // is returned for the same reason as above.
                        if (!checkIdLength())
                            return ERROR;

                        // In this case avformat is assigned only after both the probe and the ID
                        // check pass.
                        this.m_DeviceInfo.avformat = 145;
                        break;
                    case 2:
                        // Set before the substream read, so it remains 53 even when the read fails
                        // and msg_time_out is returned.
                        this.m_DeviceInfo.avformat = 53;
                        if (ipSubstreamUpdate() == OK) {
                        } else {
                            return R.string.msg_time_out;
                        }
                        break;
                    case 3: // PT
                        // Both reads must return OK. The && skips the time-zone request when the
                        // stream read fails.
                        if (ipPTstreamUpdate() == OK && ipPTTimeZoneUpdate() == OK) {
                        } else {
                            return R.string.msg_time_out;
                        }
                        break;
                    case 4: // 4:IP Dynamic
                        if (ipDynaSubstreamUpdate() == OK) {
                        } else {
                            return R.string.msg_time_out;
                        }
                        break;
                    case 5: //5 ONVIF;
                        // The ONVIF client is stored on the device info before the query runs, so
                        // it remains there even when the query fails with msg_auth_fail.
                        this.m_DeviceInfo.mOnvifClient = new ONVIFClient(
                                this.m_DeviceInfo.serverUser, this.m_DeviceInfo.serverPass,
                                this.m_DeviceInfo.serverIP, this.m_DeviceInfo.serverPort);
                        if (this.m_DeviceInfo.mOnvifClient.onvif_GetDeviceInformation()) {
                        } else {
                            return R.string.msg_auth_fail;
                        }
                        break;
                    // Stream type 6 needs no probe and goes straight to success.
                    case 6:
                        break;

                    // An unknown stream type is reported as an authentication failure, and a
                    // warning naming the model id is logged.
                    default:
                        LogUtils.w("#### Warnning: Undefined StreamType"
                                + "=> m_DeviceInfo.mModel_ID1=" + m_DeviceInfo.mModel_ID1);
                        return R.string.msg_auth_fail;
                }
            }

            ret = 0;
        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
            // Posts the exception text itself, which is why run sends nothing more for the ERROR
            // returned below.
            mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR, e
                    .getLocalizedMessage()));
        }

        return ret;
    }

    /*******DVR*******/
    private int checkProductDVR_INFO() {
        // ERROR is returned only from the catch, which posts first, or from the JSONException
        // branch of the native-login path, which posts nothing.
        int ret = ERROR;
        try {

            // This first PROGRESS message is sent before any network request.
            mMessageHandler.sendMessage(Message.obtain(mMessageHandler, PROGRESS,
                    "Initializing Connection"));
            // GetUHDRConfigure runs only for this model and also acts as the test. If it fails,
            // the else-if chain continues, and the device is handled by the first later branch its
            // model matches, ending at the generic DvrInfo path.
            if (DVRModelList.isEPHD16PluseU(m_DeviceInfo.mModel_ID1) && GetUHDRConfigure()) {
                LogUtils.d("### This is UHDR16");
                // Reads the extended PTZ configuration. This branch then reaches the shared ret =
                // 0 whatever that call returns.
                GetUHDRExtendedConfigure();
            } else if (DVRModelList.isXMS(m_DeviceInfo.mModel_ID1)) {
                // Defaults to the authentication-failure message, so both a rejected login and a
                // login without a cookie report it.
                int xmsResult = R.string.msg_auth_fail;
                // On XMS_LOGIN_OK, PostXMSLogin has already stored the token and possibly
                // xmsCookie on m_DeviceInfo. The version query and cookie-based reads below rely
                // on them.
                switch (PostXMSLogin()) {// //login
                    case XMS_LOGIN_OK:
                        // //get XMS Version
                        DeviceInfoM.g_strXMSVersion = DVREdit.GetXMSVersion(
                                m_DeviceInfo.serverIP, m_DeviceInfo.serverPort,
                                this.m_DeviceInfo.serverUser, this.m_DeviceInfo.serverPass,
                                m_DeviceInfo.xmsLoginToken);
                        LogUtils.d("#### DeviceInfoM.g_strXMSVersion="
                                + DeviceInfoM.g_strXMSVersion + ", m_DeviceInfo.xmsCookie="
                                + (m_DeviceInfo.xmsCookie != null ? "<set>" : null));

                        // Without a session cookie no cookie-based request is sent, and xmsResult
                        // stays msg_auth_fail.
                        if (m_DeviceInfo.xmsCookie != null) {
                            // The three reads run left to right with short-circuit evaluation. A
                            // failed network-setting read skips both the device list and the user
                            // time zone.
                            if (GetXMSNetworkSetting() && GetXMSDeviceList()
                                    && GetUserTimeZone()) {
                                // avformat 5 is assigned only when all three reads succeed.
                                this.m_DeviceInfo.avformat = 5;

                                // A failed fleet read empties the vehicle list, so stale vehicles
                                // never remain and the duplicate removal below finds nothing to
                                // match.
                                if (GetXMSXFleetList() == false) {
                                    m_DeviceInfo.xmsVehicleList.clear();
                                }
                                // A fleet failure still counts as success, because the device list
                                // and time zone were read.
                                xmsResult = 0;
                            } else {
                                xmsResult = R.string.msg_time_out;
                            }

                            //remove duplicated dvr in xmsDVRList
                            removeDuplicatedDeviceInDVRListForXMS_Bug();
                        }
                        break;

                    case XMS_LOGIN_AUTHENTICATED_FAILED:
                        break;

                    case XMS_LOGIN_TIMEOUT:
                        xmsResult = R.string.msg_time_out;
                        break;
                }
                // Returns directly, so the XMS branch never reaches the shared ret = 0 below.
                return xmsResult;
            } else if (DVRModelList.isEPRONVR(m_DeviceInfo.mModel_ID1) ||
                    DVRModelList.isVANGUARDS(m_DeviceInfo.mModel_ID1)) {

                String protocol;

                // connMethod 1 treats serverIP as a device ID and picks the protocol from its
                // shape. Any other value connects by plain address.
                if (m_DeviceInfo.connMethod == 1) {
                    // Both prefixes are taken before any length test, so an ID shorter than three
                    // characters throws here and ends in the outer catch.
                    String prefix2 = m_DeviceInfo.serverIP.substring(0, 2);
                    String prefix3 = m_DeviceInfo.serverIP.substring(0, 3);

                    // The tests run in order, so length beats prefix. A 20-character ID starting
                    // with CHA gets the same protocol as every other 20-character ID, not vv. An
                    // 11-character ID starting with sn gets id.
                    if (prefix2.contains("sn") && m_DeviceInfo.serverIP.length() < 13) {
                        protocol = "id";
                    } else if (m_DeviceInfo.serverIP.length() == 20) {
                        protocol = "tutk";
                    } else if (prefix2.equals("CH")) {
                        if (prefix3.equals("CHA")) {
                            protocol = "vv";
                        } else {
                            protocol = "tutk";
                        }
                    } else if (prefix3.equals("RSV") || prefix3.equals("LZV")) {
                        protocol = "rsvv";
                        LogUtils.d("login RSV");
                    } else if (prefix3.equals("SAT") || prefix3.equals("RDS")) {
                        protocol = "vv";
                        LogUtils.d("login RSV");
                    } else {
                        // Any unmatched ID falls back to the same protocol as the 20-character
                        // case.
                        LogUtils.d("login NAN");
                        protocol = "tutk";
                    }
                } else
                    protocol = "ip";

                try {
                    JSONObject dev_info = new JSONObject();

                    // Keys are sent exactly as written, spaces included. The DDNS server address
                    // is always the empty string and the OEM type is always default.
                    dev_info.put("ip or id", m_DeviceInfo.serverIP);
                    // parseInt throws NumberFormatException on a non-numeric port. That is not a
                    // JSONException, so it reaches the outer catch, which posts the exception
                    // text.
                    dev_info.put("media port", Integer.parseInt(m_DeviceInfo.serverPort));
                    dev_info.put("user", m_DeviceInfo.serverUser);
                    dev_info.put("password", m_DeviceInfo.serverPass);
                    dev_info.put("ddns id server addr", "");
                    dev_info.put("p2p type", protocol);
                    dev_info.put("oem type", "default");

                    // A native device handle is created first, then passed to the login together
                    // with the JSON text and the multi-view object.
                    long create_device_id = JniHandler.rs_create_device();
                    int login_ret = JniHandler.rs_device_login(create_device_id, dev_info.toString(), m_DeviceInfo.mMultiView);
                    // Every non-zero login code is reported as msg_auth_fail; the code itself is
                    // only logged.
                    if (login_ret != 0) {
                        Log.e("======","rs_device_login fail:" + login_ret);
                        return R.string.msg_auth_fail;
                    } else {
                        // On success the handle is stored on the multi-view, covert is cleared,
                        // and the view is added to setConnectionCb.
                        m_DeviceInfo.mMultiView.nDeviceID = create_device_id;
                        m_DeviceInfo.covert = 0;
                        JniHandler.setConnectionCb.add(m_DeviceInfo.mMultiView);
                    }

                } catch (JSONException e) {
                    // A JSON-building failure returns ERROR without posting any message, so run
                    // stays silent for this case.
                    Log.e("======","rs_device_login:" + e.getMessage());
                    return ret;
                }

            }
            else {
                // GetDVRInfo also sets isNewCodebase, which every later step in this branch reads,
                // so it has to run first.
                if (GetDVRInfo() == false)
                    return R.string.msg_auth_fail;

                // New-codebase devices load their time zone. Older ones instead take the
                // unicode-title flag from the model list.
                if (m_DeviceInfo.isNewCodebase)
                    getEFTimeZone();
                else
                    m_DeviceInfo.isTitleUnicode = DVRModelList
                            .isTitleUnicode(m_DeviceInfo.mModel_ID1);

                mMessageHandler.sendMessage(Message.obtain(mMessageHandler, PROGRESS,
                        "Initialize channel status"));
                // channelMask fills install, covert and the PTZ and playback maps. A false result
                // is reported as an authentication failure.
                if (this.channelMask() == false)
                    return R.string.msg_auth_fail;
            }

            // Shared success exit for the UHDR, native-login and generic branches.
            ret = 0;
        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
            mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR, e
                    .getLocalizedMessage()));
        }

        return ret;
    }

    /**
     * Removes from xmsDVRList every DVR whose Id matches, ignoring case, the _id of a DVR attached
     * to some vehicle, so those recorders remain only under their vehicle entries. It returns
     * early when either list is null, and skips null vehicles and vehicles without dvrs.
     */
    private void removeDuplicatedDeviceInDVRListForXMS_Bug() {
        LogUtils.d(" xmsDVRList=" + m_DeviceInfo.xmsDVRList);
        LogUtils.d(" xmsVehicleList=" + m_DeviceInfo.xmsVehicleList);

        if (m_DeviceInfo.xmsVehicleList == null || m_DeviceInfo.xmsDVRList == null) {
            return;
        }

        for (XMSVehicleInfo element : m_DeviceInfo.xmsVehicleList) {
            if (element == null){
                continue;
            }

            XMSVehicleInfo vehicleInfo = element;
            if (vehicleInfo.dvrs == null)
                continue;

            // For each fleet DVR at most one matching entry is removed. A second list entry with
            // the same Id survives.
            for (XMSXFleetInfo element2 : vehicleInfo.dvrs) {

                XMSXFleetInfo xFleetInfo = element2;
                for (XMSDVRInfo element3 : m_DeviceInfo.xmsDVRList) {
                    XMSDVRInfo dvrInfo = element3;

                    // A null fleet _id never matches, and equalsIgnoreCase returns false for a
                    // null dvrInfo.Id.
                    if (xFleetInfo._id != null && xFleetInfo._id.equalsIgnoreCase(dvrInfo.Id)) {
                        // Breaking right after remove means the for-each iterator over xmsDVRList
                        // is never advanced past the change.
                        m_DeviceInfo.xmsDVRList.remove(dvrInfo);
                        break;
                    }
                }
            }
        }

    }

    /**
     * Sends a live-stream command to the camera and logs the CID from the reply. It returns false
     * only for a non-200 status, after posting msg_auth_fail. Transport and parse exceptions are
     * logged, and the method then returns true.
     */
    private boolean checkIdLength() {
        int statusCode = 200;

        StringBuffer tempString;
        StringBuffer strURL;
        StringBuffer strRespBody;
        StringBuffer strRequest;

        InputStream iRespBody = null;

        CloseableHttpClient tempHttpClient = null;
        CloseableHttpResponse tempHttpResponse = null;
        HttpGet tempHttpRequest = null;

        // 32 is only the initial capacity. The replace and delete calls below clamp their end
        // index to the current length.
        tempString = new StringBuffer(32);

        // Uses a separate client carrying the camera credentials; the finally block closes it.
        tempHttpClient = NetUtils.getHttpClient(
                m_DeviceInfo.serverUser,
                m_DeviceInfo.serverPass);

        strURL = new StringBuffer("http://" + m_DeviceInfo.serverIP + ":"
                + m_DeviceInfo.serverPort + "/");

        /*** Stream ****************/
        strRequest = new StringBuffer();
        // %3C and %3E are percent-encoded angle brackets, so the query carries an XML command with
        // CMD, LIVEV, STREAM, LIVEA and LIVEEVENT elements. Stream 1:1 and channel 1 are fixed.
        strRequest.append("/cgi-bin/cgiStream?video=2&xml=");
        strRequest.append("%3CCMD%3E" + "00010601" + "%3CLIVEV%3E");
        strRequest.append("%3CSTREAM%3E" + 1 + ":" + 1 + "%3C/STREAM%3E%3C/LIVEV%3E");
        strRequest.append("%3CLIVEA%3E%3CCHANNEL%3E" + 1 + "%3C/CHANNEL%3E%3C/LIVEA%3E");
        strRequest.append("%3CLIVEEVENT%3E" + "OFF" + "%3C/LIVEEVENT%3E%3C/CMD%3E");
        strURL.append(strRequest);

        LogUtils.d(" strURL  =" + strURL);

        /* HTTP REQUEST */
        tempHttpRequest = new HttpGet(strURL.toString());
        try {
            tempHttpResponse = tempHttpClient.execute(tempHttpRequest);

            statusCode = tempHttpResponse.getStatusLine().getStatusCode();
            LogUtils.d(" getStreamID22 statusCode:" + statusCode);

            /* HTTP RESPONSE */

            if (statusCode == 200) {
                HttpEntity entity = tempHttpResponse.getEntity();

                if (entity != null) {
                    iRespBody = entity.getContent();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(iRespBody));
                    // Only the first line of the body is read. It is prefixed with an XML
                    // declaration before parsing.
                    strRespBody = new StringBuffer("<?xml version=\"1.0\"?>");

                    strRespBody.append(reader.readLine());
                    // Two marker strings decide the outcome: the first leads to parsing the CID,
                    // and the second clears the buffer. Any other reply leaves the buffer empty.
                    if (strRespBody.indexOf("80010601") >= 0) {

                        DocumentBuilderFactory xmlFactory = DocumentBuilderFactory.newInstance();
                        DocumentBuilder builder = xmlFactory.newDocumentBuilder();
                        Document doc = builder.parse(new InputSource(new StringReader(
                                strRespBody.toString())));

                        // Takes the first CID element. A reply without one yields null here, and
                        // the next line then throws a NullPointerException that the catch logs.
                        Element theElement = (Element) doc.getElementsByTagName("CID").item(0);

                        // On the empty buffer, replace(0, 32, …) clamps its end to 0 and simply
                        // inserts the CID text.
                        tempString.replace(0, 32, theElement.getChildNodes().item(0)
                                .getNodeValue().toString());

                    } else if (strRespBody.indexOf("40010601") >= 0) {
                        tempString.delete(0, 32);
                        LogUtils.d(" quick stream error !!!");
                    }

                } else {
                    LogUtils.d("  Req " + strURL
                            + " , strResponse body is null !!!");
                }

                /* HTTP REQUEST OK. */
            } else {
                /* HTTP REQUEST NG. */
                LogUtils.e(" Req " + strURL
                        + " is NG(StatusCode=" + statusCode + ") !!!");
                mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR, R.string.msg_auth_fail));
                return false;
            }

            // The abort and close here happen only on the 200 path. The finally block closes the
            // response and the client in every case.
            tempHttpRequest.abort();
            if (tempHttpResponse != null)
                tempHttpResponse.close();

            if (tempString.length() > 0) {
                LogUtils.d(" plusPSIA", "LENGTH > 0 id = " + tempString);
            } else {
                LogUtils.d(" plusPSIA", "LENGTH < 0");
            }
        } catch (Exception e) {
            LogUtils.e(" Exception: " + e.getMessage(), e);

        } finally {
            NetUtils.closeQuietly(tempHttpResponse, tempHttpClient);
        }

        return true;
    }

    // Probes the device address; m_HttpResponse stays null if it does not answer
    Thread probeThread = new Thread() {
        // The response itself is never read. Any reply, whatever its status, counts as the device
        // answering.
        public void run() {
            try {
                StringBuffer strURL = new StringBuffer("http://" + m_DeviceInfo.serverIP + ":" + m_DeviceInfo.serverPort);
                HttpGet tempHttpRequest = new HttpGet(strURL.toString());
                // Uses the shared m_aHttpClient, so run's final closeQuietly also closes this
                // response.
                m_HttpResponse = m_aHttpClient.execute(tempHttpRequest);
            } catch (IllegalArgumentException e) {
                // interrupted() is Thread's static method. It reads and clears the interrupt flag
                // of the current thread, here the probe thread.
                m_HttpResponse = null;
                interrupted();
            } catch (ClientProtocolException e) {
                m_HttpResponse = null;
                interrupted();
            } catch (IOException e) {
                m_HttpResponse = null;
                this.interrupted();
            }
        }
    };

    /**
     * Starts the probe and waits a fixed five seconds instead of joining it. A fast answer still
     * costs the full wait, and an answer arriving after the check is not noticed here. probeThread
     * is a single Thread object, so this method can run at most once per instance.
     */
    private void pingNevio() {
        probeThread.start();
        try {
            Thread.sleep(5000);
            if (m_HttpResponse == null) {
                // Interrupts the probe and posts msg_auth_fail. The caller then sees the null
                // response and returns ERROR without a second message.
                probeThread.interrupt();
                mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR, R.string.msg_auth_fail));
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            mMessageHandler.sendMessage(Message.obtain(mMessageHandler, ERROR, e.toString()));
        }

    }

    // Get PT XML stream Data method
    private int ipPTstreamUpdate() {
        // Reads key=value lines from getparam.cgi. It returns OK only after a 200 reply with a
        // body, and NG for a non-200 status, a missing body, a null response or any exception.
        LogUtils.d(" ipPTstreamUpdate()");

        InputStream content;

        StringBuffer strURL;

        CloseableHttpResponse tempHttpResponse = null;
        int ret = NG;

        try {
            strURL = new StringBuffer("http://" + m_DeviceInfo.serverIP + ":" + m_DeviceInfo.serverPort + "/cgi-bin/getparam.cgi");
            tempHttpResponse = NetUtils.exeHttpGetResponse(strURL.toString(), m_DeviceInfo.serverUser, m_DeviceInfo.serverPass);

            if (tempHttpResponse != null) {
                int statusCode = tempHttpResponse.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {

                    HttpEntity entity = tempHttpResponse.getEntity();

                    if (entity != null) {
                        content = entity.getContent();

                        // BufferedReader
                        BufferedReader reader = new BufferedReader(
                                new InputStreamReader(content));
                        String line = null;

                        // Defaults used when the reply lacks the matching keys: RTSP port 554 and
                        // the two stream paths.
                        String a = "554";
                        String b = "live1.sdp";
                        String c = "live2.sdp";
                        while ((line = reader.readLine()) != null) {
                            // Matching uses substring tests in this order. A later line that
                            // matches the same key overwrites the earlier value.
                            if (line.indexOf("hostName") != -1) {
                                Scanner sc = new Scanner(line);
                                // Splits on '=' and takes the second token. A matching line
                                // without '=' makes next() throw, which ends in the catch with NG.
                                sc.useDelimiter("=");
                                String name, value;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    value = sc.next();
                                    // Drops one leading and six trailing characters. Example: a
                                    // 12-character value keeps its characters 1 to 5. A value
                                    // shorter than seven characters throws
                                    // StringIndexOutOfBoundsException.
                                    m_DeviceInfo.tempCameraTitle = value.substring(
                                            1, value.length() - 6);
                                }
                                sc.close();
                            } else if (line.indexOf("rtspPort") != -1) {
                                Scanner sc = new Scanner(line);
                                sc.useDelimiter("=");
                                String name, value;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    value = sc.next();
                                    // The RTSP port is trimmed the same way and kept as text.
                                    a = value.substring(1, value.length() - 6);
                                    LogUtils.d("SupportETN", "PTRTSPPort = " + a);
                                }
                                sc.close();
                            } else if (line.indexOf("rtspAvStream1") != -1) {
                                Scanner sc = new Scanner(line);
                                sc.useDelimiter("=");
                                String name, value;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    value = sc.next();
                                    b = value.substring(1, value.length() - 6);
                                    LogUtils.d("SupportETN",
                                            "PTRTSPAvStream1 = " + b);
                                }
                                sc.close();
                            } else if (line.indexOf("rtspAvStream2") != -1) {
                                Scanner sc = new Scanner(line);
                                sc.useDelimiter("=");
                                String name, value;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    value = sc.next();
                                    c = value.substring(1, value.length() - 6);
                                    LogUtils.d("SupportETN",
                                            "PTRTSPAvStream2 = " + c);
                                }
                                sc.close();
                            }
                        }
                        // Defaults and parsed values are written together, only after the whole
                        // body has been read.
                        m_DeviceInfo.serverRTSPPort = a;
                        m_DeviceInfo.ptRtspAvStream1 = b;
                        m_DeviceInfo.ptRtspAvStream2 = c;
                        ret = OK;

                    } else {
                        LogUtils.d("  Req " + strURL
                                + " , strResponse body is null !!!");
                    }

                } else {
                    LogUtils.e(" Req " + strURL
                            + " is NG(StatusCode=" + statusCode + ") !!!");
                }

                // Closes the response after both the 200 and non-200 paths. On an exception, the
                // catch closes it quietly instead.
                tempHttpResponse.close();
            } else {
                LogUtils.e(" Req " + strURL
                        + ", aHttpResponse is null !!!");
            }
        } catch (Exception e) {
            LogUtils.e(" Exception: " + e.getMessage(), e);
            NetUtils.closeQuietly(tempHttpResponse, null);
            return NG;
        }

        return ret;
    }

    private int ipPTTimeZoneUpdate() {
        // Reads getsystem.cgi and stores the timeZone line as an integer. The OK and NG rules
        // match ipPTstreamUpdate.
        LogUtils.d(" ipPTTimeZoneUpdate");

        InputStream content;

        StringBuffer strURL;

        CloseableHttpResponse tempHttpResponse = null;
        int ret = NG;

        try {
            strURL = new StringBuffer("http://" + m_DeviceInfo.serverIP + ":" + m_DeviceInfo.serverPort + "/cgi-bin/getsystem.cgi");
            tempHttpResponse = NetUtils.exeHttpGetResponse(strURL.toString(),
                    m_DeviceInfo.serverUser, m_DeviceInfo.serverPass);

            if (tempHttpResponse != null) {
                int statusCode = tempHttpResponse.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {

                    HttpEntity entity = tempHttpResponse.getEntity();

                    if (entity != null) {
                        content = entity.getContent();

                        // BufferedReader
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            if (line.indexOf("timeZone") != -1) {
                                Scanner sc = new Scanner(line);
                                sc.useDelimiter("=");
                                String name, value;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    value = sc.next();
                                    // Drops only the last character before parsing; for example, a
                                    // value of -300; becomes -300. A non-numeric value throws and
                                    // returns NG. If several lines match, the last one wins. If
                                    // none matches, ptTimeZone keeps its old value and OK is still
                                    // returned.
                                    m_DeviceInfo.ptTimeZone = Integer.valueOf(value.substring(0, value.length() - 1));
                                }
                            }
                        }
                        ret = OK;
                    } else {
                        LogUtils.d("  Req " + strURL
                                + " , strResponse body is null !!!");
                    }

                } else {
                    LogUtils.e(" Req " + strURL
                            + " is NG(StatusCode=" + statusCode + ") !!!");
                }

                tempHttpResponse.close();
            } else {
                LogUtils.e(" Req " + strURL
                        + ", aHttpResponse is null !!!");
            }
        } catch (Exception e) {
            LogUtils.e(" Exception: " + e.getMessage(), e);
            NetUtils.closeQuietly(tempHttpResponse, null);
            return NG;
        }

        return ret;
    }

    //Get PSIA XML stream Data method
    private int ipSubstreamUpdate() {
        // Fetches the XML description with the camera credentials through NetUtils.exeHttpGet.
        // Apart from exceptions, a null body is the only NG case.
        LogUtils.d("###### ipSubstreamUpdate()");


        StringBuffer strURL;
        String strRespBody;

        try {
            strURL = new StringBuffer("http://" + m_DeviceInfo.serverIP + ":" + m_DeviceInfo.serverPort + "/PSIA/Custom/DorlaRel");

            strRespBody = NetUtils.exeHttpGet(strURL.toString(),
                    m_DeviceInfo.serverUser, m_DeviceInfo.serverPass);

            if (strRespBody != null) {
                XMLParser parse = new XMLParser(strRespBody);
                LogUtils.d("#### ipSubstreamUpdate(): strResponse="
                        + strRespBody);

                /* Parsing the XML data */
                parse.getXmlString();

                // The title comes from the DeviceName element and the RTSP port from RtspPortNo.
                // Both are stored as returned, even when the parser yields null for a missing
                // element.
                m_DeviceInfo.tempCameraTitle = parse.getSingleValueFromXML("DeviceName");
                LogUtils.d(" camera title = "
                        + parse.getSingleValueFromXML("DeviceName"));
                LogUtils.d("#### rtsp port = "
                        + parse.getSingleValueFromXML("RtspPortNo"));

                m_DeviceInfo.serverRTSPPort = parse.getSingleValueFromXML("RtspPortNo");
            } else {
                LogUtils.e(" Req " + strURL
                        + ", aHttpResponse is null !!!");
                return NG;
            }
        } catch (Exception e) {
            LogUtils.e(" Exception: " + e.getMessage(), e);
            return NG;
        }

        return OK;
    }

    // Get Dynamic XML stream Data method
    private int ipDynaSubstreamUpdate() {
        // Reads the param.cgi list for three keys: resolution entries, which become an
        // enabled-entry mask; the host name, which becomes the title; and the RTSP port. OK is
        // returned only after a 200 reply with a body.
        LogUtils.d(" ipDynaSubstreamUpdate");

        InputStream content;

        StringBuffer strURL;

        CloseableHttpResponse tempHttpResponse = null;
        int ret = NG;

        // Bits accumulate across all matching resolution lines, while tokens and tokenLength keep
        // only the last line's split.
        int dynaResolutionMask = 0;
        int tokenLength = 0;
        String dynaRTSPPort = null;
        String dynaCameraTitle = null;
        String tokens[] = null;

        try {
            strURL = new StringBuffer("http://" + m_DeviceInfo.serverIP + ":" + m_DeviceInfo.serverPort + "/cgi-bin/admin/param.cgi?action=list");
            tempHttpResponse = NetUtils.exeHttpGetResponse(strURL.toString(),
                    m_DeviceInfo.serverUser, m_DeviceInfo.serverPass);

            if (tempHttpResponse != null) {
                int statusCode = tempHttpResponse.getStatusLine().getStatusCode();

                if (statusCode == HttpStatus.SC_OK) {

                    HttpEntity entity = tempHttpResponse.getEntity();

                    if (entity != null) {
                        content = entity.getContent();

                        // BufferedReader
                        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                        String line = null;

                        while ((line = reader.readLine()) != null) {
                            if (line.indexOf("Appearance.Resolution") != -1) {
                                Scanner sc = new Scanner(line);
                                sc.useDelimiter("=");
                                String name, value;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    value = sc.next();
                                    LogUtils.d("Dyna", "Name is = " + name + "Value is = "
                                            + value);
                                    // Example: a value of h264,disable,jpeg gives three tokens and
                                    // sets bits 0 and 2, so the mask is 5. The int cast drops bits
                                    // for entries at index 32 and above.
                                    tokens = value.split("[,]");
                                    tokenLength = tokens.length;

                                    // one mask bit per enabled resolution entry
                                    for (int i = 0; i < tokens.length; i++) {
                                        if (tokens[i].indexOf("disable") == -1) {
                                            dynaResolutionMask |= (int) (1L << i);
                                        }

                                        LogUtils.d("Dyna", "tokens[" + i + "] = "
                                                + tokens[i]);
                                    }
                                }
                            }

                            // These are separate if statements, so one line can feed more than one
                            // key.
                            if (line.indexOf("Network.HostName") != -1) {
                                Scanner sc = new Scanner(line);
                                sc.useDelimiter("=");
                                String name, value;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    value = sc.next();
                                    m_DeviceInfo.tempCameraTitle = value;
                                }
                            }
                            if (line.indexOf("RTSP.Port") != -1) {
                                Scanner sc = new Scanner(line);
                                sc.useDelimiter("=");
                                String name;
                                if (sc.hasNext()) {
                                    name = sc.next();
                                    // Unlike the trimmed values elsewhere, the port text is stored
                                    // exactly as split.
                                    dynaRTSPPort = sc.next();
                                    LogUtils.d("### m_sRTSPPort = " + dynaRTSPPort);
                                }
                            }
                        }

                        // Assigned even when no RTSP.Port line was seen, in which case
                        // serverRTSPPort becomes null.
                        m_DeviceInfo.serverRTSPPort = dynaRTSPPort;

                        //check main/sub stream
                        setDynaResolutionMaskDevceInfo(dynaResolutionMask, tokenLength, tokens);
                        ret = OK;

                    } else {
                        LogUtils.d("  Req " + strURL
                                + " , strResponse body is null !!!");
                    }

                } else {
                    LogUtils.e(" Req " + strURL
                            + " is NG(StatusCode=" + statusCode + ") !!!");
                }

                LogUtils.d(" dynaRTSPPort = " + dynaRTSPPort);
                LogUtils.d(" dynaCameraTitle = " + dynaCameraTitle);
                LogUtils.d(" dynaResolutionMask = " + dynaResolutionMask);
                tempHttpResponse.close();
            } else {
                LogUtils.e(" Req " + strURL
                        + ", aHttpResponse is null !!!");
            }
        } catch (Exception e) {
            LogUtils.e(" Exception: " + e.getMessage(), e);
            return NG;
        }

        return ret;
    }

    /**
     * Maps the enabled-entry mask to main and sub codec names. tokenLength 5 separates two layouts
     * for masks 2, 3 and 6. dynaField is only ever set to true here. Masks not listed (0, 7, 9 to
     * 11, 13 and up) leave all three fields unchanged.
     */
    private void setDynaResolutionMaskDevceInfo(int dynaResolutionMask,
                                                int tokenLength, String tokens[]) {
        switch (dynaResolutionMask) {
            case 1:
                m_DeviceInfo.dynaMain = "jpeg";
                m_DeviceInfo.dynaSub = null;
                break;
            case 2:
                if (tokenLength == 5) {
                    m_DeviceInfo.dynaMain = "h264";
                    m_DeviceInfo.dynaSub = null;
                    // Source type 0 is paired with the token of the main entry; in mask 6, type 1
                    // is paired with the sub entry.
                    if (tokens[1].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 0) {
                        m_DeviceInfo.dynaField = true;
                    }
                } else {
                    m_DeviceInfo.dynaMain = "mpeg4";
                    m_DeviceInfo.dynaSub = null;
                }
                break;
            case 3:
                if (tokenLength == 5) {
                    m_DeviceInfo.dynaMain = "h264";
                    m_DeviceInfo.dynaSub = "jpeg";
                    if (tokens[1].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 0) {
                        m_DeviceInfo.dynaField = true;
                    }
                } else {
                    m_DeviceInfo.dynaMain = "mpeg4";
                    m_DeviceInfo.dynaSub = "jpeg";
                }
                break;
            // With a single resolution line, mask 4 means only entry 2 is enabled, so tokens has
            // at least three entries and tokens[2] is in range.
            case 4:
                m_DeviceInfo.dynaMain = "h264";
                m_DeviceInfo.dynaSub = null;
                if (tokens[2].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 0) {
                    m_DeviceInfo.dynaField = true;
                }
                break;
            case 5:
                m_DeviceInfo.dynaMain = "h264";
                m_DeviceInfo.dynaSub = "jpeg";
                if (tokens[2].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 0) {
                    m_DeviceInfo.dynaField = true;
                }
                break;
            // Example: tokenLength 5 with entries 1 and 2 enabled gives h264 main and h264_2 sub.
            // dynaField becomes true if entry 1 contains 720p with source type 0, or entry 2 does
            // with type 1.
            case 6:
                if (tokenLength == 5) {
                    m_DeviceInfo.dynaMain = "h264";
                    m_DeviceInfo.dynaSub = "h264_2";
                    if (tokens[1].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 0) {
                        m_DeviceInfo.dynaField = true;
                    }
                    if (tokens[2].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 1) {
                        m_DeviceInfo.dynaField = true;
                    }
                } else {
                    m_DeviceInfo.dynaMain = "h264";
                    m_DeviceInfo.dynaSub = "mpeg4";
                    if (tokens[2].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 0) {
                        m_DeviceInfo.dynaField = true;
                    }
                }
                break;
            case 8:
                m_DeviceInfo.dynaMain = "h264";
                m_DeviceInfo.dynaSub = null;
                break;
            // Mask 12 enables entries 2 and 3, both treated as h264 streams.
            case 12:
                m_DeviceInfo.dynaMain = "h264";
                m_DeviceInfo.dynaSub = "h264_2";
                if (tokens[2].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 0) {
                    m_DeviceInfo.dynaField = true;
                }
                if (tokens[3].indexOf("720p") != -1 && m_DeviceInfo.mStreamSourceType == 1) {
                    m_DeviceInfo.dynaField = true;
                }
                break;
        }
    }

    /**
     * Handles two firmware generations, chosen by the isNewCodebase flag that GetDVRInfo sets.
     * Both return false on a null response or any exception.
     */
    private boolean channelMask() {
        if (m_DeviceInfo.isNewCodebase) {
            LogUtils.d("### channelMask DeviceInfo.xml");

            StringBuilder url = new StringBuilder("http://")
                    .append(m_DeviceInfo.serverIP).append(":")
                    .append(m_DeviceInfo.serverPort)
                    .append("/xml/DeviceInfo.xml");
            // Built as one bit per channel, counting from bit 0.
            long channelMask = 0x00;
            try {
                String strResponse = NetUtils.exeHttpGet(url.toString(),
                        m_DeviceInfo.serverUser,
                        m_DeviceInfo.serverPass);

                if (strResponse == null) {
                    return false;
                } else {
                    long numCh_Analog = NetUtils.getXmlValue("NUM_CH_ANALOG_MAIN",
                            strResponse);
                    long numCh_IP = NetUtils.getXmlValue("NUM_CH_IP_MAIN",
                            strResponse);

                    // Example: 4 analog plus 4 IP channels sets the low eight bits, giving 0xFF.
                    long channelCount = numCh_Analog + numCh_IP;

                    for (int i = 0; i < channelCount; i++) {
                        channelMask |= (0x01L << i);
                    }

                    // A zero count leaves the mask at 0 and fails. A count of 64 sets bit 63,
                    // making the long negative, which also fails.
                    if (channelMask <= 0)
                        return false;
                }

                url = new StringBuilder("http://")
                        .append(m_DeviceInfo.serverIP).append(":")
                        .append(m_DeviceInfo.serverPort)
                        .append("/cgi-bin/Login_Info.cgi");

                strResponse = NetUtils.exeHttpGet(url.toString(),
                        m_DeviceInfo.serverUser,
                        m_DeviceInfo.serverPass);

                if (strResponse == null){
                    return false;
                }
                else {
                    long ctrlLiveChnmap = NetUtils.getXmlValue(
                            "ctrlLiveChnmap", strResponse);

                    long ctrlPbChnmap = NetUtils.getXmlValue(
                            "ctrlPbChnmap", strResponse);

                    long ctrlPtzChnmap = NetUtils.getXmlValue(
                            "ctrlPtzChnmap", strResponse);

                    // install keeps channels that both exist and are allowed for live view;
                    // playback and PTZ are then narrowed to that set. Example: mask 0xFF,
                    // ctrlLiveChnmap 0x0F and ctrlPbChnmap 0x03 give install 0x0F and pbchnmap
                    // 0x03.
                    m_DeviceInfo.install = channelMask & ctrlLiveChnmap;
                    // This firmware path hides no channels; covert is always set to 0.
                    m_DeviceInfo.covert = 0;

                    m_DeviceInfo.pbchnmap = m_DeviceInfo.install & ctrlPbChnmap;
                    m_DeviceInfo.ptzchnmap = m_DeviceInfo.install
                            & ctrlPtzChnmap;

                    LogUtils.d(" ctrlLiveChnmap=" + ctrlLiveChnmap);
                    LogUtils.d(" ctrlPbChnmap=" + ctrlPbChnmap);
                    LogUtils.d(" ctrlPtzChnmap=" + ctrlPtzChnmap);

                    LogUtils.d(" m_DeviceInfo.install=" + m_DeviceInfo.install);
                    LogUtils.d(" m_DeviceInfo.covert=" + m_DeviceInfo.covert);
                    LogUtils.d(" m_DeviceInfo.ptzchnmap=" + m_DeviceInfo.ptzchnmap);
                    LogUtils.d(" m_DeviceInfo.pbchnmap=" + m_DeviceInfo.pbchnmap);
                }

            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        } else {
            /*
             * http://user:password@ip:port/Login_Info.cgi
             *
             * <?xml version="1.0" encoding="utf-8"?> <LoginInfo>
             * <user_level>0</user_level> <install>15</install>
             * <covert>0</covert>...
             */
            StringBuilder url = new StringBuilder("http://")
                    .append(m_DeviceInfo.serverIP).append(":")
                    .append(m_DeviceInfo.serverPort).append("/Login_Info.cgi");

            try {
                String strResponse = NetUtils.exeHttpGet(url.toString(),
                        m_DeviceInfo.serverUser,
                        m_DeviceInfo.serverPass);

                if (strResponse == null) {
                    return false;
                } else {
                    // install and covert are taken directly from the reply. A negative value for
                    // either is treated as failure.
                    m_DeviceInfo.install = NetUtils.getXmlValue(
                            "install", strResponse);

                    LogUtils.d("###  m_DeviceInfo.install = "
                            + m_DeviceInfo.install);
                    if (m_DeviceInfo.install < 0) {
                        return false;
                    }

                    m_DeviceInfo.covert = NetUtils.getXmlValue(
                            "covert", strResponse);

                    LogUtils.d("###  m_DeviceInfo.covert = "
                            + m_DeviceInfo.covert);

                    long user_level = NetUtils.getXmlValue(
                            "user_level", strResponse);
                    LogUtils.d("### user_level = " + user_level);
                    m_DeviceInfo.user_level = user_level;

                    if (m_DeviceInfo.covert < 0)
                        return false;

                    // Only user levels 2 and 3 get PTZ and playback, and only over installed
                    // channels that are not covert. Example: install 15 and covert 4 give 11,
                    // which is channels 0, 1 and 3.
                    if ((user_level == 2 || user_level == 3)) {
                        m_DeviceInfo.ptzchnmap = m_DeviceInfo.install & ~m_DeviceInfo.covert;
                        m_DeviceInfo.pbchnmap = m_DeviceInfo.install & ~m_DeviceInfo.covert;
                    } else {
                        m_DeviceInfo.ptzchnmap = 0;
                        m_DeviceInfo.pbchnmap = 0;
                    }

                    LogUtils.d(" m_DeviceInfo.ptzchnmap=" + m_DeviceInfo.ptzchnmap);
                    LogUtils.d(" m_DeviceInfo.pbchnmap=" + m_DeviceInfo.pbchnmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
    }

    /**********************************
     * DVR Disk time Range
     **********************************/
    public boolean GetDiskTimeRange() {
        // Public entry point for the recording range; it fills diskStartTime and diskEndTime.
        // Models split like checkProductDVR_INFO, except that native-login models share the
        // generic diskTimeRange path. Non-DVR devices return false with nothing changed.
        if (m_DeviceInfo.isDVR()) {

            if (DVRModelList.isEPHD16PluseU(m_DeviceInfo.mModel_ID1)) {
                return uhdrDiskTimeRange();
            } else if (DVRModelList.isXMS(m_DeviceInfo.mModel_ID1)) {
                return xmsDiskTimeRange();
            } else {
                return diskTimeRange();
            }
        }

        return false;
    }

    /**
     * Requests the per-minute record items of the last 14 days. The range starts at the first
     * item's Begin and ends at the last item's End, in reply order.
     */
    private boolean uhdrDiskTimeRange() {

        Date d = new Date();
        long end = d.getTime() / 1000;
        // 14 * 24 * 60 * 60 is 1,209,600 seconds before now. Both bounds are Unix seconds, taken
        // from the millisecond clock divided by 1000.
        long begin = end - 14 * 24 * 60 * 60;

        LogUtils.d("### d.getTime() = " + d.getTime());
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort).append("/dvr/cmd");

        StringBuilder xmlString = new StringBuilder(
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>")
                .append("<DVR Platform=\"Hi3520\">")
                .append("<GetRecordList Type=\"Min\" Begin=\"")
                .append(begin)
                .append("\" End=\"")
                .append(end)
                .append("\"/></DVR>");

        try {
            String strResponse = NetUtils.exeHttpPost(
                    url.toString(), xmlString.toString(),
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass);

            if (strResponse == null) {
                return false;
            } else {
                String recordBeginTime[] = NetUtils.getXmlAttribute("Item", "Begin", strResponse);
                String recordEndTime[] = NetUtils.getXmlAttribute("Item", "End", strResponse);

                LogUtils.d("### recordBeginTime.length = " + recordBeginTime.length);
                LogUtils.d("### recordEndTime.length = " + recordEndTime.length);

                // With no items, the previous range stays in place and true is still returned.
                if (recordBeginTime.length > 0) {
                    m_DeviceInfo.diskStartTime = Long.valueOf(recordBeginTime[0]);
                    m_DeviceInfo.diskEndTime = Long.valueOf(recordEndTime[recordEndTime.length - 1]);
                }
                LogUtils.d("### uhdrDiskTimeRange strResponse = " + strResponse);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Sends the XMS session cookie from login and reads stime and etime from the source object of
     * the JSON reply.
     */
    private boolean xmsDiskTimeRange() {
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort).append("/Device/GetRecTime");

        try {
            String strResponse = NetUtils.exeXMSHttpGet(
                    url.toString(),
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass,
                    m_DeviceInfo.xmsCookie);

            if (strResponse == null) {
                return false;
            } else {
                JSONObject json = new JSONObject(strResponse);
                JSONObject items = json.getJSONObject("source");
                m_DeviceInfo.diskStartTime = items.getLong("stime");
                m_DeviceInfo.diskEndTime = items.getLong("etime");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;

    }

    /**
     * Old and new firmware use different paths and element names, so isNewCodebase must already
     * have been set by GetDVRInfo.
     */
    private boolean diskTimeRange() {
        //http://user:password@ip:port/Disk.xml - old FW2
        //http://user:password@ip:port/cgi-bin/Disk.xml - new FW2
        String url = m_DeviceInfo.isNewCodebase ? "http://"
                + m_DeviceInfo.serverIP
                + ":"
                + m_DeviceInfo.serverPort
                + "/cgi-bin/Disk.xml"
                : "http://"
                + m_DeviceInfo.serverIP
                + ":"
                + m_DeviceInfo.serverPort
                + "/Disk.xml";

        try {
            String strResponse = NetUtils.exeHttpGet(url,
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass);

            if (strResponse == null) {
                return false;
            } else {

                if (m_DeviceInfo.isNewCodebase) {
                    m_DeviceInfo.diskStartTime = NetUtils
                            .getXmlValue(
                                    "totalRecordStart",
                                    strResponse);
                    m_DeviceInfo.diskEndTime = NetUtils
                            .getXmlValue(
                                    "totalRecordEnd",
                                    strResponse);
                } else {
                    m_DeviceInfo.diskStartTime = NetUtils
                            .getXmlValue(
                                    "Total_Rec_Start",
                                    strResponse);
                    m_DeviceInfo.diskEndTime = NetUtils
                            .getXmlValue(
                                    "Total_Rec_End",
                                    strResponse);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Probes the older DvrInfo.xml first, then the newer DeviceInfo.xml. Whichever answers sets
     * avformat and isNewCodebase. A null reply or an exception on the first request falls through
     * to the second, and an exception there returns false.
     */
    private boolean GetDVRInfo() {
        String url = "http://" + m_DeviceInfo.serverIP + ":" + m_DeviceInfo.serverPort + "/DvrInfo.xml";
        LogUtils.d("### ");
        try {
            String strResponse = NetUtils.exeHttpGet(
                    url, m_DeviceInfo.serverUser, m_DeviceInfo.serverPass);
            if (strResponse != null) {
                // The old firmware's codec value is stored unchanged.
                int av_type = (int) NetUtils.getXmlValue("codec",
                        strResponse);

                m_DeviceInfo.avformat = av_type;
                m_DeviceInfo.isNewCodebase = false;
                LogUtils.d("isNewCodebase=false,  m_DeviceInfo.avformat = " + m_DeviceInfo.avformat);


                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String url2 = "http://" + m_DeviceInfo.serverIP + ":" + m_DeviceInfo.serverPort + "/xml/DeviceInfo.xml";
        try {
            String strResponse = NetUtils.exeHttpGet(
                    url2, m_DeviceInfo.serverUser, m_DeviceInfo.serverPass);

            if (strResponse != null) {
                int av_type = Integer.valueOf(NetUtils.getStringXmlValue("CODEC", "AV_FORMAT", strResponse)).intValue();

                // Only the low four bits of AV_FORMAT are kept; for example, 0x25 becomes 5.
                av_type &= 0xf;
                m_DeviceInfo.avformat = av_type;
                m_DeviceInfo.isNewCodebase = true;
                LogUtils.d("isNewCodebase=true, m_DeviceInfo.avformat = " + m_DeviceInfo.avformat);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return false;
    }

    /**********************************
     * XMS
     **********************************/
    private boolean GetUserTimeZone() {
        // Reads the timezone field from the user record. If that key is missing, getString throws
        // JSONException and the configuration endpoint is asked instead. Any failure in that
        // fallback reaches the outer catch and returns false.
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort).append("/user/getUser");
        try {
            String strResponse = NetUtils.exeXMSHttpGet(
                    url.toString(),
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass,
                    m_DeviceInfo.xmsCookie);

            if (strResponse == null) {
                return false;
            } else {
                LogUtils.d("### getUser strResponse = " + strResponse);
                JSONObject json = new JSONObject(strResponse);

                try {
                    m_DeviceInfo.xmsUserTimezone = json.getString("timezone");
                } catch (JSONException e) {
                    LogUtils.d("### JSONException = ");

                    url = new StringBuilder("http://")
                            .append(m_DeviceInfo.serverIP).append(":")
                            .append(m_DeviceInfo.serverPort).append("/configuration/get/timezone");
                    strResponse = NetUtils.exeXMSHttpGet(
                            url.toString(),
                            m_DeviceInfo.serverUser,
                            m_DeviceInfo.serverPass,
                            m_DeviceInfo.xmsCookie);

                    LogUtils.d("### GetUserTimeZone strResponse = " + strResponse);
                    json = new JSONObject(strResponse);
                    m_DeviceInfo.xmsUserTimezone = json.getString("timezone");
                }

                LogUtils.d("### m_DeviceInfo.xmsUserTimezone = " + m_DeviceInfo.xmsUserTimezone);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Reads the NVR's GMT text from its web port, taken from the system property and defaulting to
     * 80. It falls back to port 2698 when the first try sets nothing. The result is stored as
     * seconds east of GMT in timezoneOffset, with the text from GMT onward in strTimezone. Both
     * requests use fresh default clients and send no credentials.
     */
    private boolean GetEproTimeZone() {

        boolean ret = false;

        String url = "http://"
                + m_DeviceInfo.serverIP
                + ":" + System.getProperty(NVR_WEB_PORT_SETTING, "80") + "/cgi-bin/GetTimezone";

        HttpGet tempHttpRequest = new HttpGet(url.toString());

        CloseableHttpClient tempHttpClient = HttpClients.createDefault();

        try {
            CloseableHttpResponse tempHttpResponse = tempHttpClient.execute(tempHttpRequest);
            int statusCode = tempHttpResponse.getStatusLine().getStatusCode();
            LogUtils.d(" GetEproTimeZone statusCode:" + statusCode);

            if (statusCode == HttpStatus.SC_OK) {
                HttpEntity entity = tempHttpResponse.getEntity();
                if (entity != null) {

                    String responseString = EntityUtils.toString(entity);
                    int I = responseString.indexOf("GMT");
                    int K = responseString.indexOf(":");
                    String sign = "+";
                    String strHour;
                    String strMins = null;

                    // A reply is accepted when GMT is present, has at least one character after
                    // it, and has no colon at or before the first hour digit. A colon earlier in
                    // the reply, even before GMT, rejects it.
                    if (I >= 0 && I + 3 < responseString.length() && !(K >= 0 && K <= I + 4)) {
                        // The character right after GMT is the sign. Only '-' negates; any other
                        // character counts as positive.
                        sign = responseString.substring(I + 3, I + 4);

                        if (K > 0) {
                            strHour = responseString.substring(I + 4, K);
                            strMins = responseString.substring(K + 1, responseString.length());
                        } else {
                            strHour = responseString.substring(I + 4, responseString.length());
                        }

                        // Example: GMT+05:30 gives I 0, K 6, hours 05 and minutes 30, so (5 * 60 +
                        // 30) * 60 = 19800 seconds. GMT-8 has no colon and gives -28800.
                        m_DeviceInfo.timezoneOffset = Integer.valueOf(strHour) * 60;
                        if (strMins != null) {
                            m_DeviceInfo.timezoneOffset += Integer.valueOf(strMins);
                        }
                        m_DeviceInfo.timezoneOffset *= 60;
                        if (sign.equals("-")) {
                            m_DeviceInfo.timezoneOffset *= -1;
                        }
                        // strTimezone keeps everything from GMT to the end of the reply, such as
                        // GMT+05:30.
                        m_DeviceInfo.strTimezone = responseString.substring(I, responseString.length());
                        ret = true;
                    } else {
                        ret = false;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e(" Exception: " + e.getMessage(), e);
        } finally {
            NetUtils.closeQuietly(null, tempHttpClient);
        }

        // The second port is tried only when the first attempt parsed no zone, including when it
        // threw.
        if (!ret) {
            url = "http://"
                    + m_DeviceInfo.serverIP
                    + ":2698/cgi-bin/GetTimezone";

            tempHttpRequest = new HttpGet(url.toString());
            tempHttpClient = HttpClients.createDefault();

            try {
                CloseableHttpResponse tempHttpResponse = tempHttpClient.execute(tempHttpRequest);
                int statusCode = tempHttpResponse.getStatusLine().getStatusCode();
                LogUtils.d(" GetEproTimeZone statusCode:" + statusCode);

                if (statusCode == HttpStatus.SC_OK) {
                    HttpEntity entity = tempHttpResponse.getEntity();
                    if (entity != null) {

                        String responseString = EntityUtils.toString(entity);
                        int I = responseString.indexOf("GMT");
                        int K = responseString.indexOf(":");
                        String sign = "+";
                        String strHour;
                        String strMins = null;

                        // Same parse as above, but a reply without a usable GMT value returns
                        // false at once; the finally block still closes the client.
                        if (I < 0) {
                            return false;
                        }
                        else if (I + 3 >= responseString.length() || (K >= 0 && K <= I + 4)) {
                            return false;
                        }
                        else {
                            sign = responseString.substring(I + 3, I + 4);

                            if (K > 0) {
                                strHour = responseString.substring(I + 4, K);
                                strMins = responseString.substring(K + 1, responseString.length());
                            } else {
                                strHour = responseString.substring(I + 4, responseString.length());
                            }

                            m_DeviceInfo.timezoneOffset = Integer.valueOf(strHour) * 60;
                            if (strMins != null) {
                                m_DeviceInfo.timezoneOffset += Integer.valueOf(strMins);
                            }
                            m_DeviceInfo.timezoneOffset *= 60;
                            if (sign.equals("-")) {
                                m_DeviceInfo.timezoneOffset *= -1;
                            }
                            m_DeviceInfo.strTimezone = responseString.substring(I, responseString.length());
                            ret = true;
                        }
                    }
                }
            } catch (Exception e) {
                LogUtils.e(" Exception: " + e.getMessage(), e);
            } finally {
                NetUtils.closeQuietly(null, tempHttpClient);
            }
        }

        return ret;
    }

    /**
     * Stores the rtsp_port field of the /Network JSON as serverRTSPPort. A missing field throws
     * and returns false.
     */
    private boolean GetXMSNetworkSetting() {
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort).append("/Network");
        try {
            String strResponse = NetUtils.exeXMSHttpGet(
                    url.toString(),
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass,
                    m_DeviceInfo.xmsCookie);

            if (strResponse == null) {
                return false;
            } else {
                LogUtils.d("### GetXMSDVRList strResponse = " + strResponse);
                JSONObject json = new JSONObject(strResponse);

                m_DeviceInfo.serverRTSPPort = json.getString("rtsp_port");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the four XMS device lists from one query covering the IPCAM, RTSP, DVR and NVR
     * types. The lists are cleared only after a non-null reply, so a failed request keeps the old
     * lists.
     */
    private boolean GetXMSDeviceList() {
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort)
                .append("/Device/getDeviceByType?DeviceType[]=IPCAM&DeviceType[]=RTSP&DeviceType[]=DVR&DeviceType[]=NVR");
        try {
            LogUtils.d("### ");
            String strResponse = NetUtils.exeXMSHttpGet(
                    url.toString(),
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass,
                    m_DeviceInfo.xmsCookie);

            if (strResponse == null) {
                return false;
            } else {
                // the response carries device credentials, so only its size is logged
                LogUtils.d("### GetXMSDVRList strResponse length = " + strResponse.length());

                m_DeviceInfo.xmsIPCamList.clear();
                m_DeviceInfo.xmsRTSPList.clear();

                m_DeviceInfo.xmsDVRList.clear();
                m_DeviceInfo.xmsNVRList.clear();
                JSONObject json = new JSONObject(strResponse);
                JSONArray jsonArray = json.getJSONArray("source");
                // One counter spans IP and RTSP cameras. Each accepted camera takes the next
                // channelMap slot, and cameras after the 96th are dropped. DVRs and NVRs take no
                // slot.
                int channelIndex = 0;

                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject object = jsonArray.getJSONObject(i);

                        // Enabled is read as a string and accepted when it contains true. Disabled
                        // devices are skipped.
                        if (object.getString("Enabled").indexOf("true") != -1) {
                            JSONObject deviceType = object.getJSONObject("DeviceType");
                            String deviceTypeString = deviceType.getString("Value");

                            if (deviceTypeString.equals("IPCAM")) {
                                if (channelIndex < 96) {
                                    XMSIPCamInfo ipcamInfo = new XMSIPCamInfo();
                                    ipcamInfo.DeviceName = object.getString("DeviceName");
                                    ipcamInfo.Eid = object.getString("EID");
                                    ipcamInfo.Id = object.getString("id");
                                    m_DeviceInfo.xmsIPCamList.add(ipcamInfo);

                                    m_DeviceInfo.channelMap[channelIndex] = 1;
                                    channelIndex++;
                                    LogUtils.d("--- " + ipcamInfo);
                                }
                            } else if (deviceTypeString.equals("RTSP")) {
                                if (channelIndex < 96) {
                                    XMSIPCamInfo ipcamInfo = new XMSIPCamInfo();
                                    ipcamInfo.DeviceName = object.getString("DeviceName");
                                    ipcamInfo.Eid = object.getString("EID");
                                    ipcamInfo.Id = object.getString("id");
                                    m_DeviceInfo.xmsRTSPList.add(ipcamInfo);

                                    m_DeviceInfo.channelMap[channelIndex] = 1;
                                    channelIndex++;
                                    LogUtils.d("--- " + ipcamInfo);
                                }
                            } else if (deviceTypeString.equals("DVR")) {
                                // A missing field throws, and the inner catch skips only this
                                // device.
                                XMSDVRInfo dvrInfo = new XMSDVRInfo();
                                dvrInfo.DeviceName = object.getString("DeviceName");
                                dvrInfo.Id = object.getString("id");

                                JSONObject BrandModel = object.getJSONObject("BrandModel");
                                dvrInfo.ModelName = BrandModel.getString("ModelName");

                                JSONObject IPv4 = object.getJSONObject("IPv4");
                                dvrInfo.IPAddr = IPv4.getString("Address");
                                dvrInfo.Port = object.getString("Port");

                                JSONObject Property = object.getJSONObject("Property");
                                // When forwarding is on, ForwardPort holds the HTTP forward port;
                                // otherwise it is the empty string.
                                dvrInfo.PortForward = Property.getString("PortForward").indexOf("true") != -1;
                                if (dvrInfo.PortForward) {
                                    JSONObject ForwardPort = Property.getJSONObject("ForwardPort");
                                    dvrInfo.ForwardPort = ForwardPort.getString("Http");
                                } else {
                                    dvrInfo.ForwardPort = "";
                                }
                                dvrInfo.Username = Property.getString("UserName");
                                dvrInfo.Password = Property.getString("Password");

                                LogUtils.d("--- " + dvrInfo);
                                m_DeviceInfo.xmsDVRList.add(dvrInfo);
                            } else if (deviceTypeString.equals("NVR")) {
                                XMSDVRInfo dvrInfo = new XMSDVRInfo();
                                dvrInfo.DeviceName = object.getString("DeviceName");
                                dvrInfo.Id = object.getString("id");

                                JSONObject BrandModel = object.getJSONObject("BrandModel");
                                dvrInfo.ModelName = BrandModel.getString("ModelName");

                                JSONObject IPv4 = object.getJSONObject("IPv4");
                                dvrInfo.IPAddr = IPv4.getString("Address");
                                dvrInfo.Port = object.getString("Port");

                                JSONObject Property = object.getJSONObject("Property");
                                dvrInfo.PortForward = Property.getString("PortForward").indexOf("true") != -1;
                                if (dvrInfo.PortForward) {
                                    JSONObject ForwardPort = Property.getJSONObject("ForwardPort");
                                    dvrInfo.ForwardPort = ForwardPort.getString("Http");
                                } else {
                                    dvrInfo.ForwardPort = "";
                                }
                                dvrInfo.Username = Property.getString("UserName");
                                dvrInfo.Password = Property.getString("Password");

                                LogUtils.d("--- " + dvrInfo);
                                m_DeviceInfo.xmsNVRList.add(dvrInfo);
                            }
                        }
                    } catch (Exception e) {
                        // skip this device
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Posts a getDevice request for Vehicle devices and rebuilds xmsVehicleList in three levels:
     * vehicles, then their DVRs with NetworkID, then each DVR's channels with EID and channel
     * number. The list is cleared only after the reply parses as a JSON array.
     */
    private boolean GetXMSXFleetList() {
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort)
                .append("/api/Pkg/Action?PkgName=xFleetMenu");

        try {
            JSONObject json = new JSONObject();
            json.put("action", "getDevice");
            json.put("dtype", "Vehicle");
            json.put("privilege", "TRUE");
            String strJson = json.toString();

            String strResponse = NetUtils.exeHttpXMSPost(
                    url.toString(),
                    strJson,
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass,
                    m_DeviceInfo.xmsLoginToken,
                    m_DeviceInfo.xmsCookie);

            LogUtils.d("###");
            if (strResponse == null) {
                return false;
            } else {
                LogUtils.d("### GetXMSXFleetList strResponse = " + strResponse);

                JSONArray array = new JSONArray(strResponse);

                m_DeviceInfo.xmsVehicleList.clear();

                for (int i = 0; i < array.length(); i++) {
                    try {
                        JSONObject object = array.getJSONObject(i);

                        // Enabled is matched by substring, as in GetXMSDeviceList. Disabled
                        // vehicles are not added.
                        if (object.getString("Enabled").indexOf("true") != -1) {
                            XMSVehicleInfo vehicleInfo = new XMSVehicleInfo();
                            vehicleInfo._id = object.getString("_id");
                            vehicleInfo.DeviceName = object.getString("DeviceName");

                            // any failure below skips the whole vehicle
                            JSONArray Relation = object.getJSONArray("Relation");
                            for (int j = 0; j < Relation.length(); j++) {
                                JSONObject objectx = Relation
                                        .getJSONObject(j);

                                XMSXFleetInfo xFleetInfo = new XMSXFleetInfo();
                                xFleetInfo._id = objectx
                                        .getString("_id");
                                xFleetInfo.DeviceName = objectx
                                        .getString("DeviceName");

                                JSONObject PropertyX = objectx
                                        .getJSONObject("Property");
                                xFleetInfo.NetworkID = PropertyX
                                        .getString("NetworkID");

                                JSONArray RelationX = objectx
                                        .getJSONArray("Relation");
                                for (int k = 0; k < RelationX
                                        .length(); k++) {
                                    JSONObject objectxx = RelationX
                                            .getJSONObject(k);

                                    XMSDVRChannelInfo xDvrChannelInfo = new XMSDVRChannelInfo();
                                    xDvrChannelInfo._id = objectxx
                                            .getString("_id");
                                    xDvrChannelInfo.DeviceName = objectxx
                                            .getString("DeviceName");
                                    xDvrChannelInfo.Eid = objectxx
                                            .getString("EID");

                                    JSONObject PropertyXX = objectxx
                                            .getJSONObject("Property");
                                    xDvrChannelInfo.Channel = PropertyXX
                                            .getString("Channel");

                                    xFleetInfo.channels
                                            .add(xDvrChannelInfo);
                                    LogUtils.d("--- "
                                            + xDvrChannelInfo);
                                }

                                vehicleInfo.dvrs.add(xFleetInfo);
                                LogUtils.d("--- " + xFleetInfo);
                            }

                            m_DeviceInfo.xmsVehicleList.add(vehicleInfo);
                            LogUtils.d("--- " + vehicleInfo);
                        }
                    } catch (Exception e) {
                        LogUtils.e("##### Exception:" + e.getMessage(), e);
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.e("##### Exception:" + e.getMessage(), e);
            return false;
        }
        return true;
    }

    /**
     * Public. Refreshes connection and live state for the given vehicle's DVRs and channels from
     * one QueryVehStatus reply, sent with the token but no cookie. Item is keyed by DVR _id, and
     * each entry's CH by channel _id. Missing keys mark the DVR disconnected or the channel not
     * live.
     */
    public boolean GetXMSVehicleStatus(XMSVehicleInfo vehicleInfo) {
        LogUtils.d("--- " + vehicleInfo);

        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort)
                .append("/api/Pkg/Action?PkgName=xFleetDevMgr");

        try {
            String strJson = "{ \"action\": \"QueryVehStatus\" , \"data\":[] }";

            String strResponse = NetUtils.exeHttpXMSPost(
                    url.toString(),
                    strJson,
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass,
                    m_DeviceInfo.xmsLoginToken,
                    null);

            if (strResponse == null) {
                return false;
            } else {
                LogUtils.d("### GetXMSVehicleStatus strResponse = " + strResponse);
                JSONObject object1 = new JSONObject(strResponse);
                // A false Result returns false and leaves every DVR and channel unchanged.
                boolean result = object1.getBoolean("Result");
                if (result == false) {
                    return false;
                } else {
                    JSONObject item = object1.getJSONObject("Item");

                    for (int i = 0; i < vehicleInfo.dvrs.size(); i++) {
                        XMSXFleetInfo dvrInfo = vehicleInfo.dvrs.get(i);

                        JSONObject object2 = null;
                        try {
                            object2 = item.getJSONObject(dvrInfo._id);
                        } catch (Exception e) {
                            dvrInfo.isConnected = false;
                            continue;
                        }
                        // A DVR entry without CH throws and ends the whole update with false. DVRs
                        // processed before it keep their new state.
                        dvrInfo.isConnected = object2.getBoolean("IsConnected");

                        JSONObject CH = object2.getJSONObject("CH");

                        for (int j = 0; j < dvrInfo.channels.size(); j++) {
                            XMSDVRChannelInfo channelInfo = dvrInfo.channels.get(j);

                            JSONObject object3 = null;
                            try {
                                object3 = CH.getJSONObject(channelInfo._id);
                            } catch (Exception e) {
                                channelInfo.isLive = false;
                                continue;
                            }

                            channelInfo.isLive = object3.getBoolean("isLive");
                            // URL1 becomes the channel's Path.
                            channelInfo.Path = object3.getString("URL1");
                            LogUtils.d("--- " + channelInfo);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Public. Asks the server to start sub streams for the given channel device ids. It returns
     * true only when the reply's lowercase result field is true. An empty array sends an empty
     * ChannelDeviceID list.
     */
    public boolean RequestXMSVehicleStream(String idArray[]) {
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort)
                .append("/api/Pkg/Action?PkgName=xFleetVideoPlay");

        try {
            JSONObject json = new JSONObject();
            json.put("action", "PlayControl");

            JSONArray ChannelDeviceID = new JSONArray();
            for (String id : idArray) {
                ChannelDeviceID.put(id);
            }
            json.put("ChannelDeviceID", ChannelDeviceID);

            json.put("StreamType", "sub");
            json.put("CMD", "StreamReq");

            String strJson = json.toString();

            String strResponse = NetUtils.exeHttpXMSPost(
                    url.toString(),
                    strJson,
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass,
                    m_DeviceInfo.xmsLoginToken,
                    null);

            if (strResponse == null) {
                return false;
            } else {
                LogUtils.d("### RequestXMSVehicleStream responseJSON = " + strResponse);
                JSONObject responseJSON = new JSONObject(strResponse);
                boolean result = responseJSON.getBoolean("result");
                if (result) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    /**********************************
     * XMS login and auth
     **********************************/
    private int PostXMSLogin() {
        // Logs in with form-encoded credentials. On HTTP 200 it stores the session cookie and the
        // TokenInfo token. A non-200 status is an authentication failure, and a null response or
        // any exception is reported as a timeout.
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort).append("/Login");

        // Uri.encode percent-escapes reserved characters, so a password containing & or = stays a
        // single field.
        String request_param = "username=" + Uri.encode(m_DeviceInfo.serverUser) + "&password=" + Uri.encode(m_DeviceInfo.serverPass);

        try {
            CloseableHttpResponse aHttpResponse = NetUtils.exeHttpXMSPost(
                    url.toString(),
                    request_param,
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass);

            if (aHttpResponse != null) {

                int status = aHttpResponse.getStatusLine().getStatusCode();

                if (status != HttpStatus.SC_OK) {
                    aHttpResponse.close();
                    return XMS_LOGIN_AUTHENTICATED_FAILED;
                } else {
                    LogUtils.d(" PostXMSLogin aHttpResponse = " + aHttpResponse);

                    for (Header header : aHttpResponse.getAllHeaders()) {
                        LogUtils.d(" Key : " + header.getName());

                        if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                            // Keeps the header text up to the character before Path. Example:
                            // sid=abc; Path=/ has Path at index 9, so the cookie is sid=abc; with
                            // the space dropped. A header without Path gives an end index of -2,
                            // which throws and is reported as a timeout. With several Set-Cookie
                            // headers, the last one wins.
                            int pathIndex = header.getValue().indexOf("Path");
                            LogUtils.d(" pathIndex = " + pathIndex);
                            m_DeviceInfo.xmsCookie = header.getValue().substring(0,
                                    pathIndex - 1);
                            LogUtils.d(" m_DeviceInfo.xmsCookie set");
                        }
                    }

                    String result = EntityUtils.toString(aHttpResponse.getEntity());
                    LogUtils.d(" result length = " + result.length());

                    JSONObject json = new JSONObject(result);
                    // A body without TokenInfo throws and likewise ends as a timeout, with the
                    // cookie already stored.
                    m_DeviceInfo.xmsLoginToken = json.getString("TokenInfo");
                    LogUtils.d(" token received");

                    aHttpResponse.close();

                    return XMS_LOGIN_OK;
                }
            }
        } catch (Exception e) {
            LogUtils.e(" Exception:" + e.getMessage(), e);
        }

        return XMS_LOGIN_TIMEOUT;
    }

    /**********************************
     * DVR Getconfig
     **********************************/
    private boolean GetUHDRConfigure() {
        // Posts a GetConfiguration request for channels.xml and decodes the Title attribute of the
        // first 16 Channel elements. It returns true only when all 16 decode.
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort).append("/dvr/cmd");

        StringBuilder xmlString = new StringBuilder();
        xmlString.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>")
                .append("<DVR Platform=\"Hi3520\"><GetConfiguration File= \"channels.xml\"/></DVR>");

        boolean ret = false;

        try {
            String strResponse = NetUtils.exeHttpPostChannel(url.toString(),
                    xmlString.toString(),
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass);

            if (strResponse != null) {
                String cameraTitleFromChannelXML[] = NetUtils.getXmlAttribute("Channel", "Title", strResponse);
                LogUtils.d("### cameraTitleFromChannelXML.length = " + cameraTitleFromChannelXML.length);

                for (int i = 0; i < 16; i++) {
                    // Each title is Base64 text holding UTF-16LE bytes. Fewer than 16 titles
                    // throws ArrayIndexOutOfBoundsException, which keeps the titles already stored
                    // and returns false.
                    byte[] bytes = Base64.decode(cameraTitleFromChannelXML[i]);
                    String strTemp = new String(bytes, "UTF-16LE");
                    m_DeviceInfo.uhdrCameraTitle[i] = strTemp;
                    LogUtils.d("### i = " + i + " cameraTitle[i] = "
                            + m_DeviceInfo.uhdrCameraTitle[i]);
                }
                ret = true;
            }
        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }

        return ret;
    }

    private boolean GetUHDRExtendedConfigure() {
        // Posts for extended.xml and passes the reply, m_DeviceInfo and the
        // GetConfigurationResponse and PTZ names to NetUtils.getPTZXmlValues.
        StringBuilder url = new StringBuilder("http://")
                .append(m_DeviceInfo.serverIP).append(":")
                .append(m_DeviceInfo.serverPort).append("/dvr/cmd");

        StringBuilder xmlString = new StringBuilder();
        xmlString.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\" ?>")
                .append("<DVR Platform=\"Hi3520\"><GetConfiguration File= \"extended.xml\"/></DVR>");

        try {
            String strResponse = NetUtils.exeHttpPostUHDRExtended(url.toString(),
                    xmlString.toString(),
                    m_DeviceInfo.serverUser,
                    m_DeviceInfo.serverPass);

            if (strResponse != null) {
                LogUtils.d("###  GetUHDRExtendedConfigure start");
                NetUtils.getPTZXmlValues(m_DeviceInfo, "GetConfigurationResponse", "PTZ", strResponse);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**********************************
     * EF time zone interface
     * **********************************/
    private boolean getEFTimeZone() {
        // For new-codebase devices, reads timeZone from DateTime.xml and converts it with
        // timeZoneValue. It then builds an EFTimeZone from DaylightSaving.xml and stores it.
        // efTimeZone is replaced only when both requests succeed. Old-codebase devices get false
        // and nothing changes.
        EFTimeZone target = new EFTimeZone();
        if (m_DeviceInfo.isNewCodebase) {
            int timezone = 48;
            StringBuilder url = new StringBuilder("http://")
                    .append(m_DeviceInfo.serverIP).append(":")
                    .append(m_DeviceInfo.serverPort)
                    .append("/cgi-bin/DateTime.xml");

            try {
                //Time Zone
                String strResponse = NetUtils.exeHttpGet(
                        url.toString(),
                        m_DeviceInfo.serverUser,
                        m_DeviceInfo.serverPass);

                if (strResponse == null) {
                    return false;
                } else {
                    String timeZone = NetUtils.getStringXmlValue(
                            "timeZone",
                            strResponse);

                    // The index computed here is passed to initTtimeZone together with the
                    // daylight-saving reply.
                    timezone = timeZoneValue(timeZone);
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            url = new StringBuilder("http://")
                    .append(m_DeviceInfo.serverIP).append(":")
                    .append(m_DeviceInfo.serverPort)
                    .append("/cgi-bin/DaylightSaving.xml");

            try {
                //Daylight saving
                String strResponse = NetUtils.exeHttpGet(
                        url.toString(),
                        m_DeviceInfo.serverUser,
                        m_DeviceInfo.serverPass);

                if (strResponse == null) {
                    return false;
                } else {
                    target.initTtimeZone(strResponse, timezone);
                    m_DeviceInfo.efTimeZone = target;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }
        return false;
    }

    // Converts "GMT+hh:mm" into a quarter-hour index where GMT+00:00 is 48
    private int timeZoneValue(String timezone) {
        String region;
        String UMT;
        String minutes;
        // Reads the sign at index 3, two hour digits at 4 to 5 and minutes from index 7. Example:
        // GMT+05:30 gives (5 + 12) * 4 + 30 / 15 = 70, and GMT-03:30 gives (12 - 3) * 4 - 2 = 34.
        // A sign other than + or - returns 48. With a + or - sign and no minute digits,
        // Integer.valueOf throws, and getEFTimeZone turns that into false.
        String stringValue = timezone.toUpperCase();
        region = stringValue.substring(3, 4);
        UMT = stringValue.substring(4, 6);
        minutes = stringValue.substring(7);

        if (region.equals("+")) {
            return ((Integer.valueOf(UMT) + 12) * 4 + (Integer.valueOf(minutes) / 15));
        } else if (region.equals("-")) {
            return ((12 - Integer.valueOf(UMT)) * 4 - (Integer.valueOf(minutes) / 15));
        }

        return 48;
    }
}
