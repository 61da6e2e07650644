/*
 * Handles GCM callbacks and turns server events into stored rows, UI broadcasts and tray
 * notifications. On registration it stores the new id in AppController. Then, for each saved XMS
 * server, it logs in for a token and posts this phone's name, id and registration id so the server
 * can push to it. On a message, parseNotifyMessage turns the JSON payload into a Bundle and the
 * stored servers with its uuid are looked up. For each XMS row with notify enabled, the event is
 * inserted, broadcast through AppController and shown as a notification keyed by its row id.
 */
package com.dorlarel.android.ap.mobilefocuspluses;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DeviceItem;
import com.dorlarel.android.ap.mobilefocuspluses.model.EventItem;
import com.dorlarel.android.ap.mobilefocuspluses.ui.EFTimeZone;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MainMenu;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;
import com.dorlarel.android.net.NetUtils;
import com.google.android.gcm.GCMBaseIntentService;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService
{
    /**
     * A Class object used as the log tag in the two-argument LogUtils.d call.
     */
    private static final Class<GCMIntentService> TAG = GCMIntentService.class;
    /**
     * Width of the window of notification ids kept in the tray. generateNotification cancels the
     * id this many places behind each new one.
     */
    private static final int MAX_NOTIFICATION_IN_TRAY = 20;
    private AppController m_AppController = null;
    public GCMIntentService() {
        super("YOUR_GCM_SENDER_ID");
        m_AppController = (AppController) getApplication();
    }

    /**
     * Method called on device registered
     **/
    @Override
    protected void onRegistered(Context context, String registrationId) {
        // Each callback fetches the application again whenever this field is still null, so none
        // of them rely on the constructor's assignment.
        if (m_AppController == null )
            m_AppController = (AppController) getApplication();

        LogUtils.i(" Device GCM registered: new regID = " + registrationId);
        m_AppController.register(context, registrationId);

        // Runs after register, so every server receives the new registration id.
        doScanDeviceListIsXMSAndReregisterWithXMS();

    }

    private void doScanDeviceListIsXMSAndReregisterWithXMS()
    {
        try
        {
            // Opens the local database to read the saved XMS device list.
            DBAdapter dbAdapter = new DBAdapter(this);
            dbAdapter.open();

            List<DeviceItem> deviceLsit = dbAdapter.getAllXMSDeviceList();
            if (deviceLsit != null && !deviceLsit.isEmpty())
            {
                Iterator<DeviceItem> ite = deviceLsit.iterator();
                // The name and id are fetched once and reused for every server. getDeviceID also
                // stores the id and app name in AppController's static fields.
                String name = ((AppController) this.getApplication()).getDeviceName();
                String deviceID = ((AppController) this.getApplication()).getDeviceID();
                while(ite.hasNext())
                {
                    DeviceItem d = ite.next();
                    // This inner try stops a failure with one server, such as a refused connection
                    // or bad JSON, from ending the loop over the rest.
                    try
                    {
                    LogUtils.d(" The XMS info from DB: " + d);

                    // A null token means the login failed, and that server is skipped with a
                    // warning.
                    String xmsToken = getXMSLoginToken(d.getURL_IP(), d.getPortNum()+"", d.getUserName(), d.getUserPassword());
                    if (xmsToken != null) {
                        String url = "http://" +d.getURL_IP()+":"+d.getPortNum() +"/api/Device/InsertByMobile";
                        // JSONObject.quote adds the surrounding quotes and escapes the device
                        // name, which is why DeviceName has no quotes in the template. The app
                        // name, registration id and device id go in raw between literal quotes.
                        String xString = String.format("{\"Data\":" +
                                "{\"Enabled\":\"true\"," +
                                "\"DeviceType\":\"Mobile\"," +
                                "\"DeviceName\":%s," +
                                "\"Property\":{\"OS\":\"android\",\"App\":\"%s\",\"RegistrationId\":\"%s\",\"MobileID\":\"%s\"}}}",
                                JSONObject.quote(name), getString(R.string.app_name),AppController.registrationId, deviceID);

                        // The token from the login step goes with this POST. A null result is
                        // reported as a failed toast, the same as a "success" value other than
                        // "true".
                        String result = NetUtils.exeHttpXMSPost(url, xString, d.getUserName(), d.getUserPassword(), xmsToken,
                                null);
                        if (result != null)
                        {
                            LogUtils.d(TAG, "result = " + result);
                            JSONObject jsonObj = new JSONObject(result);
                            // success is read as a string and compared with "true". A missing key
                            // throws JSONException, which the inner catch logs without showing a
                            // toast.
                            if (jsonObj.getString("success").equals("true")){
                                LogUtils.d(" The XMS("+d.getDeviceName()+") from remote ,  UUID ="+ jsonObj.getString("uuid"));
                                showToast("Re-register notification Sucess:" + d.getDeviceName());
                            }
                            else{
                                showToast("Re-register notification failed:"+ d.getDeviceName());
                            }
                        }
                        else
                        {
                            showToast("Re-register notification failed:"+ d.getDeviceName());
                        }
                    }
                    else
                    {
                        LogUtils.w(" The XMS " + d.getDeviceName() +" login token is null !") ;
                    }
                    }
                    catch(Exception e)
                    {
                        LogUtils.e(" Exception:" + e.getMessage(), e);
                    }
                }
            }

            dbAdapter.close();
        }
        catch(Exception e)
        {
            LogUtils.e(" Exception:" + e.getMessage(), e);
        }
    }

    // This runs on the service's worker thread, whose Looper ends with the intent: the toasts go to the main thread.
    private void showToast(final String text)
    {
        final Context context = getApplicationContext();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    public String getXMSLoginToken(String ip, String port, String username, String password)
    {
        String xmsLoginToken = null;
        // Builds a form-encoded body. Uri.encode escapes characters such as & or = in the
        // credentials, so a password "a&b" is sent as "a%26b" and cannot split a field.
        String _urlAddr = "http://"+ip+":"+port+"/Login";
        CloseableHttpResponse httpResponse = null;
        try
        {
            String urlParameters = "username="+Uri.encode(username)+"&password="+Uri.encode(password);

            httpResponse = NetUtils.exeHttpXMSPost(_urlAddr, urlParameters, username, password);

            // Only an HTTP 200 is read, and the token is the TokenInfo field of its JSON body. Any
            // other status, a null response or an exception leaves the result null.
            if (httpResponse != null &&  httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
            {
                HttpEntity responseEntity = httpResponse.getEntity();
                String responseString = EntityUtils.toString(responseEntity);
                JSONObject jsonObj = new JSONObject(responseString);
                xmsLoginToken = jsonObj.getString("TokenInfo");
                LogUtils.d(" XMS login token received");
            }

            // Closing releases the connection behind the response after its body has been read.
            if (httpResponse != null)
                httpResponse.close();
        }
        catch(Exception e)
        {
            LogUtils.e(" Exception:" + e.getMessage(), e);
        }
        return  xmsLoginToken;
    }

    /**
     * Method called on device unregistered.
     */
    @Override
    protected void onUnregistered(Context context, String registrationId) {
        if (m_AppController == null )
            m_AppController = (AppController) getApplication();

        LogUtils.i(" Device unregistered regID="+registrationId);
        // Clears the id kept in AppController. Nothing is sent to the servers here.
        m_AppController.unregister(context, registrationId);
    }

    /**
     * Method called on Receiving a new message
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        if (m_AppController == null )
            m_AppController = (AppController) getApplication();

        // The payload carries the event as a JSON string under "message". If parsing returns null,
        // the message is dropped.
        String msg = intent.getExtras().getString("message");
        Bundle nBundle = parseNotifyMessage(msg);
        if (nBundle != null)
        {
            DBAdapter dbAdapter = new DBAdapter(this);
            dbAdapter.open();
            // Matches the payload's server uuid against the stored servers. The uuid is "" when
            // the payload lacks xmsInfo or uuid.
            Cursor c = dbAdapter.getByUuid(nBundle.getString("server"));

            // Runs only for a non-null cursor with rows. Each pass reads the current row, and the
            // loop ends when moveToNext finds no further row, so every server with this uuid is
            // handled.
            while(c != null && c.getCount() > 0)
            {
                long serverRowID = c.getLong(c.getColumnIndex("_id"));
                boolean isXMS = DVRModelList.isXMS(c.getInt(c.getColumnIndex("model")));
                boolean shouldNotify = (c.getInt(c.getColumnIndex("notify")) == 1);
                // The event is stored and shown only for XMS servers whose notify column is 1.
                // Other matching rows are passed over.
                if (shouldNotify && isXMS)
                {
                    long evRowID = dbAdapter.insertEvent(nBundle.getString("server"), serverRowID, nBundle.getString("device"),
                            nBundle.getString("devname"), nBundle.getInt("productType"), nBundle.getString("channel"), nBundle.getLong("time"), nBundle.getString("event"));

                    String source = c.getString(c.getColumnIndex("name"));
                    // The parsed event time is formatted in the phone's default time zone and used
                    // in both the broadcast message and the notification.
                    String eventTimeString = EFTimeZone.systemTimeSecToString(nBundle.getLong("time"), TimeZone.getDefault());
                    // For example, event "Motion", device "Cam1" and server name "Office" give
                    // "Motion [time]  from Cam1 @ Office".
                    String message = nBundle.getString("event") +" ["+ eventTimeString
                            +"]  from "+nBundle.getString("devname") +" @ "+ source;

                    // The item mirrors the values just inserted, including the new row id, and
                    // travels in the refresh broadcast.
                    EventItem item = new EventItem();
                    item._RowID = evRowID;
                    item._ServerRowID = serverRowID;
                    item.DeviceIP = nBundle.getString("device");
                    item.DeviceName = nBundle.getString("devname");
                    item.EID_orChannel = nBundle.getString("channel");
                    item.EventTime = nBundle.getLong("time");
                    item.EventType = nBundle.getString("event");
                    item.ProtocolType = nBundle.getInt("productType");
                    item.ServerUUID = nBundle.getString("server");

                    // insertEvent gives -1 for an event already stored (a repeated push): no second row, no notification
                    if (evRowID >= 0) {
                        m_AppController.displayMessageOnScreen(context, message, item);

                        String summary = nBundle.getString("devname") +" @ "+  source;
                        generateNotification(context, nBundle.getString("event"), eventTimeString, summary, evRowID);
                    }
                }
                if (!c.moveToNext())
                    break;
            }

            c.close();
            dbAdapter.close();
        }
    }

    @Override
    protected void onDeletedMessages(Context context, int total) {
        // Only logged. The deleted messages are not fetched again.
        LogUtils.i(" Received deleted messages notification total="+total);
    }

    @Override
    public void onError(Context context, String errorId) {
        LogUtils.i(" Received error: "+errorId);
    }

    @Override
    protected boolean onRecoverableError(Context context, String errorId) {
        // log message
        LogUtils.i(" Received recoverable error:  errorID="+errorId);
        // The base class decides whether the error leads to a retry. This override only adds a log
        // line first.
        return super.onRecoverableError(context, errorId);
    }

    /**
     * Issues a notification to inform the user that server has sent a message.
     */
    private static void generateNotification(Context context, String title, String message, String summary, long evRowID) {
        NotificationManager  notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Tapping opens MainMenu. The summary and event row id are added as extras only when the
        // id is not negative.
        Intent notificationIntent = new Intent(context, MainMenu.class);
        if (evRowID >= 0) {
            notificationIntent.putExtra("notify", summary);
            notificationIntent.putExtra("evID", evRowID);
        }
        // NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK replaces
        // any task of the app already open.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent intent =
                PendingIntent.getActivity(context, (int) evRowID, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        //create a Notification object
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentIntent(intent)
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // When expanded, the notification shows the summary and the formatted time as separate
        // lines. The collapsed view shows the event type as its title.
        Notification.InboxStyle style = new Notification.InboxStyle();
        style.addLine(summary);
        style.addLine(message);
        builder.setStyle(style);

        Notification notification = builder.build();

        // cancel notification which is too old.
        if ( (int) evRowID >= MAX_NOTIFICATION_IN_TRAY) {
            notificationManager.cancel((int) evRowID - MAX_NOTIFICATION_IN_TRAY);
        }
        // A repeated id replaces the existing notification instead of adding a new one.
        notificationManager.notify((int) evRowID, notification);
    }

    public Bundle parseNotifyMessage(String msg)
    {
        // Missing keys become "" and missing objects null, so a payload that lacks a section still
        // parses. Any exception returns null, including a malformed number.
        Bundle bundle = new Bundle();
        try
        {
            JSONObject jobj = new JSONObject(msg);
            JSONObject xmsInfo = (jobj.isNull("xmsInfo"))? null : jobj.getJSONObject("xmsInfo");
            String uuid = (xmsInfo == null || xmsInfo.isNull("uuid"))? "" : xmsInfo.getString("uuid");

            JSONObject eventInfo = (jobj.isNull("eventInfo"))? null : jobj.getJSONObject("eventInfo");
            String eventType = (eventInfo == null || eventInfo.isNull("eventType"))? "" : eventInfo.getString("eventType");
            String devType = (eventInfo == null || eventInfo.isNull("devType"))? "" : eventInfo.getString("devType");
            String sysEventTime = (eventInfo == null || eventInfo.isNull("eventDate"))? "" : eventInfo.getString("eventDate");
            JSONObject devData = (jobj.isNull("devData"))? null : jobj.getJSONObject("devData");
            String deviceIP = (devData == null || devData.isNull("ip"))? "" : devData.getString("ip");
            // Any devType other than exactly "DVR", including an empty one, is treated as the EF
            // protocol and stored as productType 1.
            boolean isEFProtocol = (devType.equals("DVR"))? false : true;
            String channel;
            // EF events take the string eid as the channel. DVR events take the integer ch, so 3
            // becomes "3".
            if (isEFProtocol)
                channel = (devData == null || devData.isNull("eid"))? "" : devData.getString("eid");
            else
                channel = (devData == null || devData.isNull("ch"))? "" : devData.getInt("ch")+"";

            String devName = "";
            if (eventInfo != null && !eventInfo.isNull("devName"))
            {
                devName = eventInfo.getString("devName");
                if (isEFProtocol)
                {
                    try {
                        // The name is decoded from Base64 into UTF-8 text. If decoding throws
                        // IOException, the raw string is kept.
                        byte[] data = Base64.decode(devName);
                        devName = new String(data, "UTF-8");
                    } catch (IOException e) {
                        LogUtils.d( " devName="+ devName +" is not encoded by Based64");
                    }
                }
                else
                {
                    try {
                        byte[] data = Base64.decode(devName);
                        devName = new String(data, "UTF-8");
                    } catch (IOException e) {
                        LogUtils.d( " devName="+ devName +" is not encoded by Based64");
                    }
                    // append channel index to DVR's CMS event, Camera is already has its name by itself, don't append channel index to device name.
                    if ((channel != null) && (channel.length() > 0)) {
                        devName = devName + " - CH:" + channel;
                    }
                }
            }

            bundle.putString("server", uuid);
            bundle.putString("device", deviceIP);
            bundle.putString("devname", devName);
            bundle.putInt("productType", (isEFProtocol)? 1 : 0);
            bundle.putString("channel", channel);
            // The fractional part is cut before parsing, so "1234.56" becomes 1234. An empty
            // eventDate makes Long.valueOf throw, and the whole bundle becomes null.
            bundle.putLong("time", Long.valueOf((sysEventTime.contains("."))? sysEventTime.substring(0, sysEventTime.indexOf(".")) : sysEventTime));
            bundle.putString("event", eventType);
        }
        catch(Exception e)
        {
            LogUtils.e(" Exception:" + e.getMessage(), e);
            bundle = null;
        }
        return bundle;
    }
}
