/*
 * Shows a searchable list of events for one registered XMS server and one event group type
 * ("General" or "xFleet"), and opens a selected event in MultiView for live view or playback.
 * Loading runs on worker threads in two stages. doSetXMSComboboxListAndEventListTask fills the
 * server spinner from the local database. Selecting a server or group type then starts
 * doSetEventDataListTask, which can pull new events from the server in batches into the local
 * database before reading the filtered list back. A per-server, per-group high-water sequence
 * number kept in the activity's private preferences limits each remote pull to events newer than
 * the last one seen. Broadcasts sent to this activity can delete all events, add one event to the
 * top of the list, or force a full reload.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.DeviceItem;
import com.dorlarel.android.ap.mobilefocuspluses.model.EventItem;
import com.dorlarel.android.ap.mobilefocuspluses.model.EventUtils;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import net.iharder.Base64;
import com.dorlarel.android.net.NetUtils;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventList2 extends Activity {
	private static final Class<EventList2> TAG = EventList2.class;

	/**
	 * Backed by m_ListItem, so adding to that list and calling notifyDataSetChanged changes the
	 * visible rows.
	 */
	EventAdapter m_EventAdapter = null;
	
	private EventUtils m_aEventUtils = null;
	
	private Spinner m_XMS_SpinnerListView = null;
	
	private Spinner m_XMS_EventGrouptType_SpinnerListView = null;
	
	/**
	 * Index 0 is the default group. Each entry is a spinner choice, a suffix of the preference key
	 * for the high-water mark and the "Type" value in the remote request.
	 */
	public static final String[] EventGroupTypeNameArray = new String[] { "General", "xFleet" };
	
	protected TextView m_eventCount;
	ArrayList<EventItem> m_ListItem;
	protected ImageButton m_search_clear;
	protected ListView  m_listView;
	protected EditText  m_search_name;
	
	/**
	 * Shown by showCount as "unread/total". Both are changed from the UI thread and from
	 * getEventDataList's worker thread.
	 */
	protected int  m_totalCount;
	protected int  m_unreadCount;
	
	private List<DeviceItem> m_aXMSItemList = null;
	
	private DeviceItem m_aSelectedXMSDeviceItem = null;
	
	private String m_strSelectedEventGroupType = EventList2.EventGroupTypeNameArray[0];
	
	/**
	 * Upper bound for both displayed counters and for how many remote events one pull may read.
	 */
	public static final int  MAX_DATA_NUMBER = 10000;
	
	/**
	 * Volatile because the lifecycle callbacks set it on the UI thread while the download loop in
	 * doSetEventDataListTask reads it on a worker thread after each batch.
	 */
	private volatile boolean m_IsStopQueryEventDataFromRemote = false;
	
	/**
	 * Kept so that a second load request is ignored while one is still running.
	 */
	private Thread m_SetEventDataListTaskThread = null;
	
	private Thread m_SetXMSComboboxListAndEventListTaskThread = null;
	
	private ProgressDialog m_aProgressDialog = null;
	
	/**
	 * Counts every event read during one remote pull, including the one that ends it. It is reset
	 * before the pull and drives the progress percentage.
	 */
	private int m_iRemoteEventCount = 0;
	
	/**
	 * Counts events actually built and stored during one remote pull; it is only logged.
	 */
	private int m_iInsertEventCount = 0;
	

	public Handler _handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Any exception during setup is only logged, so the activity can stay open with a partly
		// wired screen.
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.event);

			m_ListItem = new ArrayList<>();
			m_aEventUtils = new EventUtils(this);

			
			m_eventCount = (TextView) findViewById(R.id.event_count);
			m_XMS_SpinnerListView = (Spinner) findViewById(R.id.xms_combobox_list);
			m_XMS_EventGrouptType_SpinnerListView = (Spinner) findViewById(R.id.event_group_type_combobox_list);
			m_listView = (ListView) findViewById(R.id.event_list);
			m_search_name = (EditText) findViewById(R.id.search_name);
			m_search_clear = (ImageButton) findViewById(R.id.btnSearchClear);

			// The same list object is handed to the adapter, which is why getView and
			// updateEventTableView can use m_ListItem directly.
			m_EventAdapter = new EventAdapter(this, R.id.event_list , m_ListItem);
			m_listView.setAdapter(m_EventAdapter);
			// The long-press menu is built in onCreateContextMenu, which also marks the pressed
			// event as read.
			EventList2.this.registerForContextMenu(m_listView);

			m_eventCount.setTextColor(Color.BLACK);
			m_eventCount.setBackgroundColor(Color.GRAY);

			setEventGroupTypeComboboxList();

			m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
					// The row text turns white at once. The database read flag is set later in
					// showEventView, and the unread counter drops only if the item was unread.
					EventItem aEventItem = (EventItem)m_listView.getAdapter().getItem(position);

					if (aEventItem != null) {
						TextView   text_event = (TextView) view.findViewById(R.id.textview_event);
						text_event.setTextColor(Color.WHITE);
						if (!aEventItem.isRead) {
							m_unreadCount--;
							showCount();
						}

						showEventView(aEventItem, 0);
					}
				}
			});

			m_search_name.addTextChangedListener(new TextWatcher() {

				@Override 
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					// Every keystroke reloads the list from the local database only (no remote
					// pull). If a load is already running, the request is dropped by the guard in
					// doSetEventDataListTask.
					showProgressBar(true);
					doSetEventDataListTask(false);
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void afterTextChanged(Editable s) {}
			});
			
			m_search_name.setOnFocusChangeListener( new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// Losing focus hides the soft keyboard opened for the search box.
					if(hasFocus == false) {
						InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
					}
				}       
			});

			m_search_clear.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires the text watcher too; the second load request is
					// dropped while the first one runs.
					m_search_name.setText("");
					showProgressBar(true);
					doSetEventDataListTask(false);
				}
			});

			m_XMS_SpinnerListView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
				{
					LogUtils.d(" position="+position);

					// When no server is registered, the spinner shows the single "No XMS"
					// placeholder. Selecting position 0 then finds 0 >= size 0 and clears the
					// selection.
					if(m_aXMSItemList == null || position >= m_aXMSItemList.size())
					{
						m_aSelectedXMSDeviceItem = null;
						return;
					}
					
					// Selected XMS in spinner combobox
					m_aSelectedXMSDeviceItem = (DeviceItem) m_aXMSItemList.get(position);
					LogUtils.d(" Selected XMS deviceItem="+m_aSelectedXMSDeviceItem+", position="+position);
					
					// A server choice pulls new events from the server before the list is rebuilt.
					showProgressBar(true);
					doSetEventDataListTask(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
					LogUtils.d("#### nothing ");
				}
			});	
			
			
			m_XMS_EventGrouptType_SpinnerListView.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() 
			{
				@Override
				public void onItemSelected(AdapterView<?> parent, View v, int position, long id)
				{
					// The type is stored even when no server exists, so the next load uses it.
					m_strSelectedEventGroupType = m_XMS_EventGrouptType_SpinnerListView.getSelectedItem().toString();
					LogUtils.d("EventGroupType="+m_strSelectedEventGroupType+", position="+position);
					
					// With no registered server there is nothing to query, so only the stored
					// choice changes.
					if(m_aXMSItemList == null || m_aXMSItemList.size() <= 0)
						return;

					LogUtils.d(" Selected XMS deviceItem="+m_aSelectedXMSDeviceItem+", position="+position);
					
					showProgressBar(true);
					doSetEventDataListTask(true);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}
			});	


			// A launch from a notification carries "notify" and the event row id, and opens that
			// event straight away.
			String strNotify = getIntent().getStringExtra("notify");
			long   evID      = getIntent().getLongExtra("evID", 0);

			if (strNotify != null) {
				EventItem aEventItem = m_aEventUtils.getEventItem(evID);

				showEventView(aEventItem, 0);
			}

			IntentFilter aMenuFilter = new IntentFilter("com.dorlarel.android.ap.mobilefocuspluses.event_list_menu");
			// From API 33, context-registered receivers take an export flag; RECEIVER_NOT_EXPORTED
			// keeps broadcasts from other apps out.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				EventList2.this.registerReceiver(mHandleMessageReceiver, aMenuFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				EventList2.this.registerReceiver(mHandleMessageReceiver, aMenuFilter);
			}

			// First load. When the server spinner gets its adapter and selection, the spinner
			// listener starts the event load.
			doSetXMSComboboxListAndEventListTask();
			
		} catch (Exception e) {
			LogUtils.e(" Exception:"+e.getMessage(), e);
		}
	}
	
	
	@Override
	protected void onResume() {
		LogUtils.d("--- onResume()");
		
		super.onResume();

		// A shared static flag set elsewhere in the app asks this screen to reload on return. It
		// is cleared after the reload has started.
		if(AppController.m_IsNeedRefreshEventData)
		{
			doSetXMSComboboxListAndEventListTask();
			AppController.m_IsNeedRefreshEventData = false;
		}
	}

    @Override
    protected void onStop() {
		LogUtils.d("---");
    	// Tells a running download loop to stop after its current batch of 100.
    	m_IsStopQueryEventDataFromRemote = true;
        super.onStop();
    }
    
    @Override
    protected void onPause() {
		LogUtils.d("---");
    	m_IsStopQueryEventDataFromRemote = true;
        super.onPause();
    }

	@Override
	protected void onDestroy() {
		LogUtils.d("---");
		m_IsStopQueryEventDataFromRemote = true;
        // Pairs with the registration in onCreate. The database helper is closed after that, so
        // later database calls from this activity have no open helper.
        unregisterReceiver(mHandleMessageReceiver);
		if (m_aEventUtils != null)
			m_aEventUtils.Close();
		super.onDestroy();
	}

	/**
	 * Each row shows time, source device and event type. The event text is red for unread events
	 * and white for read ones.
	 */
	private class EventAdapter extends ArrayAdapter<EventItem> {

		public EventAdapter(Context context, int textViewResourceId, List<EventItem> items) {
			super(context, textViewResourceId, items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View aView = convertView;

			// Rows are inflated only when there is no recycled view to reuse.
			if (aView == null) 
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				aView = inflater.inflate(R.layout.event_list, parent, false);
			}

			TextView   text_time    = (TextView) aView.findViewById(R.id.textview_time);
			TextView   text_source  = (TextView) aView.findViewById(R.id.textview_source);
			TextView   text_event   = (TextView) aView.findViewById(R.id.textview_event);
			// Reads from m_ListItem, which is the adapter's own backing list.
			EventItem aEventItem  = (EventItem) m_ListItem.get(position);

			text_event.setTextColor(aEventItem.isRead ? Color.WHITE:Color.RED);

			text_time. setText(EFTimeZone.systemTimeSecToString(aEventItem.EventTime, TimeZone.getDefault()));
			text_source.setText(aEventItem.DeviceName);
			text_event. setText(aEventItem.EventType);


			return aView;
		}
	}
	
	/**
	 * Puts a single pushed event at the top of the list without a reload. It applies only when the
	 * event belongs to the selected server and matches the selected group.
	 */
	private void updateEventTableView(EventItem aEventItem)
	{
		if(aEventItem == null)
			return;
		
		if(m_aSelectedXMSDeviceItem != null && m_aSelectedXMSDeviceItem.getServerUUID() != null 
				&& aEventItem.ServerUUID != null)
		{
			// An xFleet event is recognised by a ':' in its type and a General event by having
			// none. For example, a type "A:B" appears only under "xFleet".
			if(m_aSelectedXMSDeviceItem.getServerUUID().equalsIgnoreCase(aEventItem.ServerUUID)
								&& ((EventGroupTypeNameArray[1].equalsIgnoreCase(m_strSelectedEventGroupType)
										&& aEventItem.EventType.contains(":"))
								|| (EventGroupTypeNameArray[0].equalsIgnoreCase(m_strSelectedEventGroupType)
										&& !aEventItem.EventType.contains(":"))))
			{
				// A new event always arrives unread, so both counters rise by one.
				m_ListItem.add(0, aEventItem);
				m_EventAdapter.notifyDataSetChanged();
				m_unreadCount++;
				m_totalCount++;
				showCount();
			}
		}
		
	}

	/**
	 * Handles the in-app broadcasts for this screen. The "menu_item" extra picks the action and
	 * "JustUpdateNotTotalRefresh" chooses between adding one event and a full reload.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle bd=intent.getExtras();
			if (bd==null) return;
			int menuID=bd.getInt("menu_item");
			boolean justUpdate = bd.getBoolean("JustUpdateNotTotalRefresh");
			switch(menuID) {
				case R.id.delAllEventButton:{
					LogUtils.d("#### delAllEventButton");
					AlertDialog.Builder alert = new AlertDialog.Builder(EventList2.this);

					alert.setTitle(EventList2.this.getString(R.string.deleteall_event));
					alert.setMessage(EventList2.this.getString(R.string.are_you_sure));
					alert.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int whichButton) {
							// Deletion needs a selected server because it removes that server's
							// events by its row id.
							if(m_aSelectedXMSDeviceItem != null)
							{
								final long iServerRowID = (m_aSelectedXMSDeviceItem==null)? 0: m_aSelectedXMSDeviceItem.get_RowID();
							
								// The high-water marks for both group types are removed only after
								// the delete succeeds. The next remote pull then starts from 0 and
								// downloads everything again.
								boolean result = m_aEventUtils.deleteEventInfoByServerRowIDFromDB(iServerRowID);
								if (result) {
									//Reset event counter
									m_unreadCount = m_totalCount = 0;
									showCount();
	
									// Clear and Reset event list adapter
									m_EventAdapter.clear();
									m_EventAdapter.notifyDataSetChanged();
									
									// Remove the HighWaterMark stored in cache based m_aSelectedXMSDeviceItem's UUID 
									SharedPreferences.Editor prefsEditor = getPreferences(MODE_PRIVATE).edit();
									prefsEditor.remove(m_aSelectedXMSDeviceItem.getServerUUID()+EventGroupTypeNameArray[0]);
									prefsEditor.remove(m_aSelectedXMSDeviceItem.getServerUUID()+EventGroupTypeNameArray[1]);
									prefsEditor.commit();
								}
							}
						}
					});
					alert.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
					alert.setIcon(android.R.drawable.ic_dialog_alert);
					alert.show();
					}
					break;
				case R.id.refreshEventButton:
					// A single-event update carries the serialized EventItem and only touches the
					// visible list.
					if (justUpdate) {
						EventItem aEventItem = (EventItem) bd.getSerializable("EventItem");
						if (aEventItem != null)
							updateEventTableView(aEventItem);
					} else {
						// Rebuilds the server spinner, which in turn reloads the event list.
						doSetXMSComboboxListAndEventListTask();
					}
					break;
				// Deletes all events for the server row id in "_id", clears the selected server's
				// high-water marks, then reloads everything.
				case -32505273: {
					final long iServerRowID = bd.getLong("_id");
					m_aEventUtils.deleteEventInfoByServerRowIDFromDB(iServerRowID);
					
					// Remove the HighWaterMark stored in cache based m_aSelectedXMSDeviceItem's UUID 
					SharedPreferences.Editor prefsEditor = getPreferences(MODE_PRIVATE).edit();
					prefsEditor.remove(m_aSelectedXMSDeviceItem.getServerUUID()+EventGroupTypeNameArray[0]);
					prefsEditor.remove(m_aSelectedXMSDeviceItem.getServerUUID()+EventGroupTypeNameArray[1]);
					prefsEditor.commit();

					doSetXMSComboboxListAndEventListTask();
					break;
				}
			}
		}
	};

	/**
	 * Clamps both counters to 0..MAX_DATA_NUMBER before showing them. For example, unread -1 and
	 * total 12000 show as "0/10000".
	 */
	private void showCount() {
		if (m_unreadCount<0) m_unreadCount = 0;
		else if (m_unreadCount>MAX_DATA_NUMBER) m_unreadCount = MAX_DATA_NUMBER;
		
		if (m_totalCount<0) m_totalCount = 0;
		else if (m_totalCount>MAX_DATA_NUMBER) m_totalCount = MAX_DATA_NUMBER;
		
		m_eventCount.setText(String.valueOf(m_unreadCount) + "/" + String.valueOf(m_totalCount));
	}
	
	/**
	 * Get event data from XMS
	 * @param iStartSeqNo sequence number to start the query from
	 * @param iBunchDataNumberPerRequest number of events per request
	 * @param xmsLoginToken login token of the XMS
	 * @param iPreviousStopSeqNo sequence number where the previous query stopped
	 * @return the last sequence number read, or 0 on failure
	 */
	private long getXMSEventDataFromRemote(long iStartSeqNo, int iBunchDataNumberPerRequest, String xmsLoginToken, long iPreviousStopSeqNo)
	{
		// Returns the sequence number of the last event read. It returns 0 when no server or token
		// is given, the body is null or "result" is false. After an exception it returns the
		// number reached so far.
		long iCurrentSeqNo = 0;
		
		try {
			LogUtils.d("iStartSeqNo=" + iStartSeqNo);
			
			if(m_aSelectedXMSDeviceItem == null || xmsLoginToken == null)
				return 0;
			
			// Posts to the selected server's GetMobileEvent endpoint over plain HTTP, built from
			// its stored address and port.
			String sSrcUrl = "http://" + m_aSelectedXMSDeviceItem.getURL_IP() + ":" + m_aSelectedXMSDeviceItem.getPortNum() + "/api/Event/GetMobileEvent";
			
			// Asks for up to iBunchDataNumberPerRequest events starting at iStartSeqNo, limited to
			// the selected group type.
			String strPostBody = String.format("{\"Sequence\":\"%s\",\"Count\":\"%s\",\"Type\":\"%s\"}", iStartSeqNo, iBunchDataNumberPerRequest, m_strSelectedEventGroupType);
			
			String resultContent = NetUtils.exeHttpXMSPost(sSrcUrl, strPostBody, m_aSelectedXMSDeviceItem.getUserName(), m_aSelectedXMSDeviceItem.getUserPassword(), xmsLoginToken, null);
			
			LogUtils.d("@@@@@ iBunchDataNumberPerRequest="+iBunchDataNumberPerRequest+", request body size="+(resultContent == null ? 0 : resultContent.length()));

			if (resultContent != null)
			{
				List<EventItem> aList = new ArrayList<EventItem>();
				JSONObject jobj = new JSONObject(resultContent);
				// A false "result" ends the pull at once: the caller sees 0 and leaves its loop.
				boolean result = jobj.getBoolean("result");
				if (result) {
					String strServerUUID = null;
					String sDeviceName;
					String sDevType;
					String sEventType;
					String sDeviceIP_Address = "";
					String sDeviceChID = "-1";
					
					boolean bIsIPCam = false;
                    long lEventTimestamp = 0;
					
					// Expected shape: data.xmsInfo.uuid for the server, and data.data as the event
					// array.
					JSONObject jDataObj = jobj.getJSONObject("data");
					
					// Read xmsInfo
					JSONObject jXMSInfoObj = jDataObj.getJSONObject("xmsInfo");
					strServerUUID = jXMSInfoObj.getString("uuid");
	
					// Read eventList
					JSONArray jEventLog = jDataObj.getJSONArray("data");
		
					// Events are handled in the order the server returns them. The sequence
					// numbers are expected to fall, so the first event is the newest.
					for(int ii = 0; ii < jEventLog.length(); ii++){
						JSONObject Event = jEventLog.getJSONObject(ii);
			            iCurrentSeqNo = Event.getLong("Sequence");
			            
			            // Only the first event of the whole pull (counter still 0) may move the
			            // high-water mark. It is written only if newer than the previous stop,
			            // under the key server UUID + group name, for example "<uuid>General".
			            if (m_iRemoteEventCount == 0) {
			            	// Update the Last Event HighWaterMark , and store it into cache based m_aSelectedXMSDeviceItem's UUID
			            	if(iCurrentSeqNo > iPreviousStopSeqNo)
			            	{
				            	LogUtils.d("### iCurrentSeqNo="+iCurrentSeqNo+", iPreviousStopSeqNo="+iPreviousStopSeqNo);
				            	SharedPreferences.Editor prefsEditor = getPreferences(MODE_PRIVATE).edit();
				            	String strPrefsKey = m_aSelectedXMSDeviceItem.getServerUUID()+m_strSelectedEventGroupType;
				            	prefsEditor.putLong(strPrefsKey, iCurrentSeqNo);
				            	prefsEditor.commit();
				            	LogUtils.d("@@@ strPrefsKey="+strPrefsKey);
			            	}
			            }

						// Counted before the stop check, so the event at or below the previous
						// mark is counted but never stored.
						m_iRemoteEventCount++;
			            
			            // To catch all new events until its Sequence bigger than iPreviousStopSeqNo
						if(m_iRemoteEventCount > MAX_DATA_NUMBER || iCurrentSeqNo <= iPreviousStopSeqNo)
							break;
						
			            // Each event needs Timestamp and eventInfo with devType, eventType and
			            // devName. A missing field throws, ends this batch and returns the last
			            // sequence reached.
			            lEventTimestamp = Event.getLong("Timestamp");
						sDevType = Event.getJSONObject("eventInfo").getString("devType");
						sEventType = Event.getJSONObject("eventInfo").getString("eventType");
						sDeviceName = Event.getJSONObject("eventInfo").getString("devName");
						// Reset for each event so values from the previous event don't carry over.
						JSONObject jDevData = null;
						sDeviceIP_Address = "";
						sDeviceChID = "-1";
						
						if (Event != null && !Event.isNull("devData")) {
							jDevData = Event.getJSONObject("devData");
						}

						if (jDevData != null && !jDevData.isNull("ip")) {
							sDeviceIP_Address = jDevData.getString("ip");
						}

						// IPCAM events take their id from "eid". Other devices take the zero-based
						// "ch" plus one, so ch 2 gives "3".
						bIsIPCam = sDevType.equals("IPCAM");

						if (bIsIPCam) {
							if (jDevData != null && !jDevData.isNull("eid")) {
								sDeviceChID = jDevData.getString("eid");
							}
						} else {
							if (jDevData != null && !jDevData.isNull("ch")) {
								sDeviceChID = "" + (jDevData.getInt("ch") + 1) ;
							}
						}
						
						// Device names may be Base64 encoded. If decoding fails, the raw name is
						// kept.
						try {
							byte[] decodeTextBytes = Base64.decode(sDeviceName);		 
							String decodedText = new String(decodeTextBytes,"UTF-8");
							sDeviceName = decodedText;
						}
						catch (IOException  e) {
							LogUtils.d(" devName="+sDeviceName+" is not encoded by Based64");
						}

						m_iInsertEventCount++;
						EventItem eventItem = new EventItem();
						eventItem.ServerUUID = strServerUUID;
						eventItem._ServerRowID = m_aSelectedXMSDeviceItem.get_RowID();
						
						eventItem.DeviceIP = sDeviceIP_Address;
						// Adds a channel suffix unless there is no channel or the name already has
						// "CH". For example, "Lobby" with ch 2 becomes "Lobby - CH:3".
						if (!sDeviceChID.equals("-1") && !sDeviceName.contains("CH"))
							eventItem.DeviceName = sDeviceName+" - CH:"+sDeviceChID;
						else
							eventItem.DeviceName =  sDeviceName;
							
						eventItem.ProtocolType = bIsIPCam?1:0;
						eventItem.EID_orChannel = ""+sDeviceChID;
						eventItem.EventTime = lEventTimestamp;
						eventItem.EventType = sEventType;
						
						// With no previous mark (a first full download), events are collected and
						// stored in one list insert after the loop. Otherwise each one is inserted
						// as it is read.
						if(iPreviousStopSeqNo == 0)
							aList.add(eventItem);
						else
							m_aEventUtils.insertEventItem(eventItem);
					}
					
					if(iPreviousStopSeqNo == 0)
						m_aEventUtils.insertEventItemList(aList);
				} else {
					LogUtils.d(" getXMSEventDataFromRemote() failed "  );
					return 0;
				}
			} else {
				String msg = "GetMobileEvent result is null from "+m_aSelectedXMSDeviceItem.getDeviceName();
				LogUtils.d(" "+msg);
				return 0;
			}
			// A normal batch ends here, with the sequence of the last event read.
			return iCurrentSeqNo;
		} catch (Exception e) {
			LogUtils.e(" Exception:"+e.getMessage(), e);
		}
		return iCurrentSeqNo;
	}
	
	
	/**
	 * Logs in with form-encoded username and password. Returns the "TokenInfo" string from a 200
	 * response, or null on any other status or on error. The response is closed in every case.
	 */
	public String getXMSLoginToken(String strDevIP, String strDevPort, String strUserName, String strUserPassword)
	{
		String sSrcUrl = "http://" + strDevIP + ":" + strDevPort + "/Login";
        
        String reqContent = "username=";
        reqContent += Uri.encode(strUserName);

        reqContent += "&password=";
        reqContent += Uri.encode(strUserPassword);
        
        CloseableHttpResponse response = null;
        String tokenInfo = null;
		try {
			response = NetUtils.exeHttpXMSPost(sSrcUrl, reqContent, strUserName, strUserPassword);
			
			if (response != null &&  response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				String resultContent = EntityUtils.toString(response.getEntity());
                JSONObject result = new JSONObject(resultContent);
                tokenInfo = result.getString("TokenInfo");
            }
			
		} catch (Exception e) {
			LogUtils.e(" Exception:"+e.getMessage(), e);
		} finally {
			NetUtils.closeQuietly(response, null);
		}
        
		return tokenInfo;
	}
	
	/**
	 * Toggles the inline spinner; this must run on the UI thread.
	 */
	private void showProgressBar(boolean bEnable)
	{
	    final ProgressBar progressBar = (ProgressBar)findViewById(R.id.main_progressbar);
	     
	    if(progressBar != null) {
	    	if (bEnable)
	    	{
	    		progressBar.setVisibility(View.VISIBLE);
	    	}
	    	else
	    	{
	    		progressBar.setVisibility(View.GONE);
	    	}
	    }
	}
	
	/**
	 * Drives a modal horizontal progress dialog from any thread by posting to the UI thread. The
	 * dialog is created on first use and reused after that.
	 */
	private void showProgressBar2(final boolean bEnable, final int iProgress)
	{
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {	
		    	if (m_aProgressDialog == null) {
		    		m_aProgressDialog = new ProgressDialog(EventList2.this);
		    		m_aProgressDialog.setTitle("Downloading Progress");
		    		m_aProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		    		m_aProgressDialog.setCancelable(false);
		    	}
	    			
		    	// The value is set before show or dismiss, so a call with (true, 100) shows a full
		    	// bar.
		    	m_aProgressDialog.setProgress(iProgress);
	    		if (bEnable)
	    		{
	    			m_aProgressDialog.show();
	    		}
	    		else
	    		{
	    			m_aProgressDialog.dismiss();
	    		}
		     }
		});
	}

	/**
	 * Both event launches use request code 4098. A result code of 1 opens MultiView again with the
	 * extras it returned.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		LogUtils.d("@@@@@@ onActivityResult() : requestCode= "+ requestCode + " , resultCode="+ resultCode);
		
		if (data != null)
		  LogUtils.d("@@@@ data.getExtras()="+ data.getExtras());

		if (requestCode == 4098 && resultCode == 1) {
			LogUtils.d("@@@@@@ onActivityResult() : 222");
			final Intent thisIntent = new Intent(this, MultiView.class);
			
			thisIntent.putExtras(data.getExtras());
			startActivityForResult(thisIntent, 4098);
		}
	}

	/**
	 * The group spinner always offers the two fixed names in array order.
	 */
	private void setEventGroupTypeComboboxList() {
		ArrayAdapter<String> comboBoxDataAdapter;
		comboBoxDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, EventGroupTypeNameArray);
		m_XMS_EventGrouptType_SpinnerListView.setAdapter(comboBoxDataAdapter);
	}
	
	/**
	 * Runs on a worker thread. It reads the registered servers from the database and keeps the
	 * current selection, or takes the first server if none is set. It then sets the spinner on the
	 * UI thread.
	 */
	private void setXMSComboBoxListAndEventList() {
		String[] XMSArray = new String[]{"No XMS"};
		ArrayAdapter<String> comboBoxDataAdapter;
		int iXMSCnt = 0;

		// The database read happens here, off the UI thread.
		m_aXMSItemList = m_aEventUtils.getXMSRegisterdNotify();
		iXMSCnt = m_aXMSItemList.size();

		// With no servers the spinner shows only the "No XMS" placeholder.
		if(iXMSCnt > 0)
		{
			// Get XMS Array from the registered list
			XMSArray = new String[iXMSCnt];
			for (int ii = 0; ii < iXMSCnt; ii++) {
				DeviceItem aDeviceItem = (DeviceItem) m_aXMSItemList.get(ii);
				XMSArray[ii] = aDeviceItem.getDeviceName();
			}
			
			if(m_aSelectedXMSDeviceItem == null)
				m_aSelectedXMSDeviceItem = (DeviceItem) m_aXMSItemList.get(0);
		}
		else
		{
			m_aSelectedXMSDeviceItem = null;
		}
		
		comboBoxDataAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, XMSArray);
		
		final ArrayAdapter<String> finalDataAdapter = comboBoxDataAdapter;
		// The adapter is created off the UI thread but attached to the spinner only on it.
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 DeviceItem aDeviceItem;
		    	 // Ends at the last index when no item matches the selected XMS
		    	 int iSelectXMSComboboxListIndex = -1;
		    	 for (Iterator iterator = m_aXMSItemList.iterator(); iterator.hasNext();) {
		        	 aDeviceItem = (DeviceItem) iterator.next();
		        	 iSelectXMSComboboxListIndex++;
					 String strServerUUID = aDeviceItem.getServerUUID();
						
					 if(strServerUUID != null && strServerUUID.equals(m_aSelectedXMSDeviceItem.getServerUUID()))
					 {
						 break;
					 }
				}
				
				LogUtils.d("### SelectXMSComboboxListIndex="+iSelectXMSComboboxListIndex);
				
				m_XMS_SpinnerListView.setAdapter(finalDataAdapter);
				
				// A match at index 1 or later is selected in the spinner. Index 0 or -1 (empty
				// list) instead clears the list, zeroes the counters and hides the progress bar.
				if(iSelectXMSComboboxListIndex > 0)
				{
					m_XMS_SpinnerListView.setSelection(iSelectXMSComboboxListIndex);
				}
				else
				{
					// Clear and Reset the current data list adapter
					m_EventAdapter.clear();
					m_EventAdapter.notifyDataSetChanged();
					m_unreadCount = m_totalCount = 0;
					showCount();
					
					showProgressBar(false);
				}
		     }
		});

		
	}
	
	/**
	 * Starts the server-list reload unless one is already running. The progress bar stays visible
	 * until the event list load or the empty-list branch hides it.
	 */
	private void doSetXMSComboboxListAndEventListTask()
	{
		if(m_SetXMSComboboxListAndEventListTaskThread != null && m_SetXMSComboboxListAndEventListTaskThread.isAlive())
		{
			LogUtils.d("@@@@@ m_SetXMSComboboxListAndEventListTaskThread is Alive, so return/do nothing");
			return;
		}
		
		showProgressBar(true);
		LogUtils.d("doSetXMSComboboxListAndEventListTask()");
		
		m_SetXMSComboboxListAndEventListTaskThread = new Thread(new Runnable() {
			public void run() {
				setXMSComboBoxListAndEventList();
			}
		});
		
		m_SetXMSComboboxListAndEventListTaskThread.start();
	}
	
	/**
	 * Removes one event by row id. The list is cleared at once, the database delete runs on a
	 * worker thread, and a local reload follows on the UI thread.
	 */
	private void doDeleteEventDataTask(final long iRowID) {
		try {
			// Clear and Reset the current data list adapter
			m_EventAdapter.clear();
			m_EventAdapter.notifyDataSetChanged();
			
			new Thread(new Runnable() {
				public void run() {
					m_aEventUtils.deleteEventInfoFromDB(iRowID);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Local reload only, with no remote pull. It is dropped if another
							// load is still running.
							doSetEventDataListTask(false);
						}
					});
				}
			}).start();
		}
		catch (Exception e) {
			LogUtils.e(" Exception:"+e.getMessage(), e);
		}
	}
	
	/**
	 * Reloads the event list on a worker thread, first pulling new events from the server when
	 * bIsNeedRemoteQuery is true. Only one load runs at a time; later calls while it runs do
	 * nothing.
	 */
	private void doSetEventDataListTask(final boolean bIsNeedRemoteQuery) {
		try {
			
			if(m_SetEventDataListTaskThread != null && m_SetEventDataListTaskThread.isAlive())
			{
				LogUtils.d("@@@@@ m_SetEventDataListTaskThread is Alive, so return/do nothing ");
				return;
			}
			showProgressBar(true);
			LogUtils.d("##### iFirstVisiblePosition="+m_listView.getFirstVisiblePosition());
			
			// Clear and Reset the current data list adapter
			m_EventAdapter.clear();
			// Clearing here, on the UI thread, empties the screen before the worker thread starts.
			m_EventAdapter.notifyDataSetChanged();
			
			m_SetEventDataListTaskThread = new Thread(new Runnable() {
				public void run()
				{
					long   iPreviousStopSeqNo = 0;  // ignore previous Sequence until iPreviousStopSeqNo
					// The remote pull needs a selected server; otherwise only the local database
					// is read.
					if(bIsNeedRemoteQuery && m_aSelectedXMSDeviceItem != null)
					{
						// Try to get the last event HighWaterMark(Sequence No.) from cache based m_aSelectedXMSDeviceItem's UUID ,
						// So only receive new events from remote XMS that larger than this HighWaterMark 
						
						String strPrefUUID = m_aSelectedXMSDeviceItem.getServerUUID();
						String strPrefsKey = strPrefUUID+m_strSelectedEventGroupType;
						// The stored mark is the newest sequence seen last time. A value of 0
						// means nothing is stored, so the pull takes everything.
						iPreviousStopSeqNo = getPreferences(MODE_PRIVATE).getLong(strPrefsKey, 0);

						// A null token makes each fetch return 0, which ends the loop after one
						// call.
						String xmsLoginToken = getXMSLoginToken(m_aSelectedXMSDeviceItem.getURL_IP(), "" + m_aSelectedXMSDeviceItem.getPortNum(), m_aSelectedXMSDeviceItem.getUserName(), m_aSelectedXMSDeviceItem.getUserPassword());
						// Cleared here so that a stop request from an earlier pause doesn't end
						// this pull.
						m_IsStopQueryEventDataFromRemote = false;
						m_iRemoteEventCount = 0;
						m_iInsertEventCount = 0;
						long   iCurrentSeqNo      = 0;
						long   iTotalEventCount      = 0;
						// Batches of 100. The first call starts at -1 and each later one at one
						// below the last sequence received. For example, a batch ending at 1301
						// makes the next start at 1300.
						do {
							// Each request continues below the last sequence number received
							iCurrentSeqNo = getXMSEventDataFromRemote(iCurrentSeqNo-1, 100, xmsLoginToken, iPreviousStopSeqNo);
							// The expected number of new events is the mark just stored minus the
							// previous one, capped at MAX_DATA_NUMBER. For example, 1400 - 500 =
							// 900.
							iTotalEventCount = (getPreferences(MODE_PRIVATE).getLong(strPrefsKey, 0) - iPreviousStopSeqNo);
							if(iTotalEventCount > MAX_DATA_NUMBER) iTotalEventCount = MAX_DATA_NUMBER;
							
							// Only pulls of more than 300 events show the modal dialog. With 900
							// expected and 200 read, it shows 200*100/900 = 22 percent.
							if(iTotalEventCount > 300)
							{
								LogUtils.d("##### iProgress="+(int)(m_iRemoteEventCount*100 / iTotalEventCount));
								showProgressBar2(true, (int)(m_iRemoteEventCount*100 / iTotalEventCount));
							}
							LogUtils.d("###--- iTotalEventCount="+iTotalEventCount);
							LogUtils.d("###--- m_iRemoteEventCount="+m_iRemoteEventCount);
							LogUtils.d("###--- m_iInsertEventCount="+m_iInsertEventCount);

							// Stops at sequence 1 or below, at or below the previous mark, at the
							// count cap, or when the activity pauses, stops or is destroyed.
							if(iCurrentSeqNo <= 1 || iCurrentSeqNo <= iPreviousStopSeqNo || m_iRemoteEventCount >= MAX_DATA_NUMBER || m_IsStopQueryEventDataFromRemote)
								break;
						}
						while (true);
						if(iTotalEventCount > 300)
						{
							showProgressBar2(true, 100);
							showProgressBar2(false, 100);
						}
					}
					
					// getEventDataList posts its list replacement to the UI thread before the
					// update below is posted, so the rows are in place when the counts and empty
					// view are set.
					getEventDataList();
	
					runOnUiThread(new Runnable() {
					     @Override
					     public void run() {
								m_EventAdapter.notifyDataSetChanged();
								showCount();
								// The empty-list text is shown or hidden to match whether any rows
								// were loaded.
								if (m_EventAdapter.isEmpty()) {
									TextView tv = (TextView) findViewById(R.id.empty_list);
									tv.setVisibility(View.VISIBLE);
								} else {
									TextView tv = (TextView) findViewById(R.id.empty_list);
									tv.setVisibility(View.INVISIBLE);
								}
								showProgressBar(false);
					     }
					});
				}
			});
			
			m_SetEventDataListTaskThread.start();
		}
		catch (Exception e) {
			LogUtils.e(" Exception:"+e.getMessage(), e);
		}
		
	}
	
	/**
	 * function, get event list data
	 */
	private void getEventDataList() {
		
		// Row id 0 is used when no server is selected.
		long iServerRowID = (m_aSelectedXMSDeviceItem==null)? 0: m_aSelectedXMSDeviceItem.get_RowID();
		// The trimmed search text is passed to the database query as the filter string.
		String xmsUUID = m_search_name.getText().toString().trim();
		// "General" maps to the normal group type and any other value to xFleet.
		int iEventGroupType = EventGroupTypeNameArray[0].equalsIgnoreCase(m_strSelectedEventGroupType) ? EventUtils.EVENT_GROUP_TYPE_NORMAL:EventUtils.EVENT_GROUP_TYPE_XFLEET;
		List<EventItem> aEventItemList = m_aEventUtils.getEventItemListBySearchString(iServerRowID, xmsUUID, iEventGroupType);
		
		LogUtils.d("@@@@ aEventItemList size="+aEventItemList.size()+", iServerRowID="+iServerRowID);
		
		// Counters are rebuilt from the loaded rows; showCount then clamps them.
		m_totalCount = 0;
		m_unreadCount = 0;
		for (final EventItem aEventItem : aEventItemList) {
			if (!aEventItem.isRead) m_unreadCount++;
			m_totalCount++;
		}
		// One step that replaces the rows: a load started while an earlier one still posts its rows gave both sets
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				m_EventAdapter.clear();
				m_EventAdapter.addAll(aEventItemList);
			}
		});
	}

	/**
	 * Builds the long-press menu for an event row. Opening the menu also marks the event read in
	 * the database, in memory and on screen.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;

		String infoClassName = menuInfo.getClass().getSimpleName();
		LogUtils.d("onCreateContextMenu() : infoClassName="+infoClassName);
		
		// Only adapter menu info gives a list position; any other kind gets no menu.
		if (infoClassName.equalsIgnoreCase("AdapterContextMenuInfo")) {
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				LogUtils.e(" bad menuInfo", e);
				return;
			}

			EventItem aEventItem = (EventItem) m_listView.getAdapter().getItem(info.position);

			if (aEventItem != null) {
				if (!aEventItem.isRead) {
					aEventItem.isRead = true;
					m_aEventUtils.updateEventReadStateFromDB(aEventItem._RowID);
					
					ListView listview = (ListView) v;
					// Turns the list position into a child index among the visible rows. For
					// example, position 15 with first visible 12 gives child 3.
					final int ii = info.position - listview.getFirstVisiblePosition();
					final View view = listview.getChildAt(ii);
					TextView   text_event = (TextView) view.findViewById(R.id.textview_event);
					text_event.setTextColor(Color.WHITE);
					m_unreadCount--;
					showCount();					
				}
				
				// The menu title is the event's device name. The item ids handled in
				// onContextItemSelected come from the inflated menu resource.
				menu.setHeaderTitle(aEventItem.DeviceName);			
				super.onCreateContextMenu(menu, v, menuInfo);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.event_list_context_menu, menu);
			}
		}
	}

	/**
	 * Runs the chosen long-press action: delete, view (playback 0) or playback (playback 1).
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = null;

		String infoClassName = item.getMenuInfo().getClass().getSimpleName();
		LogUtils.d("onContextItemSelected() : infoClassName="+infoClassName);
			
		// Items from menus without adapter info go to the default handling.
		if (!infoClassName.equalsIgnoreCase("AdapterContextMenuInfo")) {
			return super.onContextItemSelected(item);
		}

		if (infoClassName.equalsIgnoreCase("AdapterContextMenuInfo")) {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		    
			EventItem aEventItem = (EventItem) m_listView.getAdapter().getItem(info.position);
	
			if (aEventItem != null) {
				switch (item.getItemId()) {
					case R.id.context_delete:
						showProgressBar(true);
						doDeleteEventDataTask(aEventItem._RowID);
						
						return true;
					case R.id.context_view:
						showEventView(aEventItem, 0);
						return true;
					case R.id.context_playback:
						showEventView(aEventItem, 1);
						return true;
				}
			}
		}
		
		return super.onContextItemSelected(item);
	}

	/**
	 * Opens MultiView for the event's server, with the event's source, channel, time and type in
	 * the extras. It returns false without opening anything when the network check fails or the
	 * server UUID is not in the database.
	 */
	private boolean showEventView(EventItem aEventItem, int playback) 
	{
		// The network check comes first, so the read flag is not set when there is no connection.
		if (!NetUtils.checkNetworkStatus(EventList2.this)) {
			Toast.makeText(this, R.string.msg_time_out, Toast.LENGTH_LONG).show();
			return false;
		}

		if (aEventItem != null) {
			if (!aEventItem.isRead) {
				aEventItem.isRead = true;
				m_aEventUtils.updateEventReadStateFromDB(aEventItem._RowID);
			}
			
			// The server is looked up by the UUID stored with the event, not by the spinner
			// selection.
			DeviceItem aServerDeviceItem = m_aEventUtils.getDeviceItemFromDB(aEventItem.ServerUUID);
			
			if(aServerDeviceItem == null)
			{
				Toast.makeText(this, "The XMS UUID"+aEventItem.ServerUUID+" not found in database.", Toast.LENGTH_LONG).show();
				return false;
			}
			
			LogUtils.d("######## aServerDeviceItem="+aServerDeviceItem);
			LogUtils.d("######## aEventItem="+aEventItem);

			// Server extras let MultiView connect. The "ev_" extras tell it which device and time
			// to show, and "ev_playback" chooses live view or playback.
			Intent intent = new Intent(this, MultiView.class);
			intent.putExtra("name", aServerDeviceItem.getDeviceName());
			intent.putExtra("username", aServerDeviceItem.getUserName());
			intent.putExtra("password", aServerDeviceItem.getUserPassword());
			intent.putExtra("ip", aServerDeviceItem.getURL_IP());
			intent.putExtra("port", aServerDeviceItem.getPortNum() + "");
			intent.putExtra("productType", aServerDeviceItem.getProductType());
			intent.putExtra("model", aServerDeviceItem.getModelID());
			intent.putExtra("media", aServerDeviceItem.getStreamSourceType());

			intent.putExtra("ev_source", aEventItem.DeviceIP);
			intent.putExtra("ev_ProductType", aEventItem.ProtocolType);
			intent.putExtra("ev_channel", aEventItem.EID_orChannel);
			intent.putExtra("ev_time", aEventItem.EventTime);
			intent.putExtra("ev_playback", playback);
			intent.putExtra("ev_type", aEventItem.EventType);
			intent.putExtra("ev_devicename", aEventItem.DeviceName);

			// Uses request code 4098, which onActivityResult checks.
			startActivityForResult(intent, 4098);
		}
		// A null event also returns true, though nothing is opened.
		return true;
	}
}
