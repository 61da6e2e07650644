/*
 * Wraps a DBAdapter that is opened when the object is built. It turns event and device rows into
 * EventItem and DeviceItem objects, and it deletes or updates event rows. Most methods catch their
 * own exceptions, log them and fall back to a default: false, an empty string, an empty list, -1
 * or a partly filled object. Create an instance, make the query or update calls, then call Close
 * once. The event lookups call getDeviceNameFromDB with the stored server row id to fill
 * ServerName, so a second query goes through the same adapter.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

import android.content.Context;
import android.database.Cursor;

import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class EventUtils {

	/**
	 * Group type values, 0 for normal and 1 for the XFLEET group; nothing in this class reads
	 * them.
	 */
	public static int EVENT_GROUP_TYPE_NORMAL = 0;	
	public static int EVENT_GROUP_TYPE_XFLEET = 1;

	/**
	 * Stays null if building the adapter threw; the delete, update and event methods test for that
	 * before use.
	 */
	private DBAdapter m_DBHelper = null;
	
	/**
	 * Opens the database straight away, so each instance keeps it open until Close. A failure is
	 * only logged, so the instance may hold a null or unopened adapter.
	 */
	public EventUtils(Context main){		
		try {		
			m_DBHelper = new DBAdapter(main);
			m_DBHelper.open();
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
	}
	
	/**
	 * Skips the close when the adapter was never created.
	 */
	public void Close(){
		try{
			if(m_DBHelper != null){
				m_DBHelper.close();
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
	}
	
	/**
	 * Returns what deleteAllEvent reports, or false when there is no adapter or the call throws;
	 * the two delete methods below follow the same pattern.
	 */
	public boolean deleteAllEventInfoFromDB() {
		boolean bFlag = false;		
		try {			
			if(m_DBHelper!=null){
				bFlag = m_DBHelper.deleteAllEvent();				
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return bFlag;
	}	
	
	public boolean deleteEventInfoByServerRowIDFromDB(long serverRowID) {
		boolean bFlag = false;		
		try {			
			if(m_DBHelper!=null){
				bFlag = m_DBHelper.deleteEventByServerRowID(serverRowID);				
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return bFlag;
	}	
	
	public boolean deleteEventInfoFromDB(long RowID) {
		boolean bFlag = false;		
		try {			
			if(m_DBHelper!=null){
				bFlag = m_DBHelper.deleteEvent(RowID);				
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return bFlag;
	}
	
	/**
	 * updateEvent receives only the row id, so what changes in the row is decided there; false
	 * means no adapter or an exception.
	 */
	public boolean updateEventReadStateFromDB(long RowID) {
		boolean bFlag = false;		
		try {			
			if(m_DBHelper!=null){
				bFlag = m_DBHelper.updateEvent(RowID);				
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return bFlag;
	}	
	
	/**
	 * Reads the name column from the row that get returns. Any exception leaves the empty string,
	 * so callers such as getEventItem get "" rather than null for ServerName.
	 */
	public String getDeviceNameFromDB(long RowID) {
		String strDeviceName = "";
		Cursor cursor = null;			
		try {				
			cursor = m_DBHelper.get(RowID);
			strDeviceName = cursor.getString(cursor.getColumnIndex("name"));
			if(cursor!=null){
				cursor.close();
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return strDeviceName;
	}	
	
	/**
	 * Copies one device row into a new DeviceItem by column name. The item exists before the query
	 * runs, so if a read throws partway the caller gets a partly filled item rather than null.
	 */
	public DeviceItem getDeviceItemFromDB(String ServerUUID) {
		DeviceItem aDeviceItem = null;
		Cursor c = null;	
		try {
			aDeviceItem = new DeviceItem();
			c = m_DBHelper.getByUuid(ServerUUID);
			{
				// Some setters take differently named columns: protocol sets the product type,
				// media the stream source type and notify the event type.
				aDeviceItem.set_RowID(c.getLong(c.getColumnIndex("_id")));
				aDeviceItem.setDeviceName(c.getString(c.getColumnIndex("name")));
				aDeviceItem.setUserName(c.getString(c.getColumnIndex("username")));
				aDeviceItem.setUserPassword(c.getString(c.getColumnIndex("password")));
				aDeviceItem.setURL_IP(c.getString(c.getColumnIndex("ip")));				
				aDeviceItem.setPortNum(c.getInt(c.getColumnIndex("port")));
				aDeviceItem.setProductType(c.getInt(c.getColumnIndex("protocol")));				
				aDeviceItem.setStreamSourceType(c.getInt(c.getColumnIndex("media")));
				aDeviceItem.setModelID(c.getInt(c.getColumnIndex("model")));
				aDeviceItem.setServerUUID(c.getString(c.getColumnIndex("uuid")));					
				aDeviceItem.setEventType(c.getInt(c.getColumnIndex("notify")));
				aDeviceItem.setConnMethod(c.getInt(c.getColumnIndex("conn_method")));				
			}
			if(c!=null){
				c.close();
			}		
			LogUtils.d(" aDeviceItem= " + aDeviceItem);
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return aDeviceItem;
	}
	
	/**
	 * Uses the same column mapping as the UUID overload, but looks the row up by its local id
	 * through get.
	 */
	public DeviceItem getDeviceItemFromDB(long rowID) {
		DeviceItem aDeviceItem = null;
		Cursor c = null;	
		try {
			aDeviceItem = new DeviceItem();
			c = m_DBHelper.get(rowID);
			{				
				aDeviceItem.set_RowID(c.getLong(c.getColumnIndex("_id")));
				aDeviceItem.setDeviceName(c.getString(c.getColumnIndex("name")));
				aDeviceItem.setUserName(c.getString(c.getColumnIndex("username")));
				aDeviceItem.setUserPassword(c.getString(c.getColumnIndex("password")));
				aDeviceItem.setURL_IP(c.getString(c.getColumnIndex("ip")));				
				aDeviceItem.setPortNum(c.getInt(c.getColumnIndex("port")));
				aDeviceItem.setProductType(c.getInt(c.getColumnIndex("protocol")));				
				aDeviceItem.setStreamSourceType(c.getInt(c.getColumnIndex("media")));
				aDeviceItem.setModelID(c.getInt(c.getColumnIndex("model")));
				aDeviceItem.setServerUUID(c.getString(c.getColumnIndex("uuid")));					
				aDeviceItem.setEventType(c.getInt(c.getColumnIndex("notify")));
				aDeviceItem.setConnMethod(c.getInt(c.getColumnIndex("conn_method")));
			}
			if(c!=null){
				c.close();
			}	
			LogUtils.d(" aDeviceItem= " + aDeviceItem);
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return aDeviceItem;
	}	
	
	/**
	 * Keeps only the devices whose event type equals 1. For example, devices with types 1, 0 and 1
	 * give a list of two. The result is never null; a null device list or an exception gives an
	 * empty list.
	 */
	public List<DeviceItem> getXMSRegisterdNotify() {
		List<DeviceItem> retList = new ArrayList<DeviceItem>();
		try {
			List<DeviceItem> deviceList = m_DBHelper.getAllXMSDeviceList();
			if(deviceList!=null){			
				for(DeviceItem item : deviceList){
					int type = item.getEventType();
					if(type == 1){
						retList.add(item);					
					}
				}	
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return retList;
	}
	
	/**
	 * Returns null when there is no adapter. Otherwise it reads one event row, and any non-zero
	 * read value becomes true. It closes the cursor before the nested device-name query.
	 */
	public EventItem getEventItem(long eventRowID) {	
		EventItem aEventItem = null;				
		try {
			if(m_DBHelper != null){			

				Cursor mCursor = m_DBHelper.getEvent(eventRowID);
				aEventItem = new EventItem();
				
				aEventItem._RowID = mCursor.getLong(mCursor.getColumnIndex("_id"));
				aEventItem._ServerRowID = mCursor.getLong(mCursor.getColumnIndex("srowid"));				
				aEventItem.ServerUUID = mCursor.getString(mCursor.getColumnIndex("server"));
				aEventItem.DeviceIP = mCursor.getString(mCursor.getColumnIndex("device"));
				aEventItem.DeviceName = mCursor.getString(mCursor.getColumnIndex("devname"));				
				aEventItem.EID_orChannel = mCursor.getString(mCursor.getColumnIndex("channel"));
				aEventItem.ProtocolType = mCursor.getInt(mCursor.getColumnIndex("protocol"));
				aEventItem.EventTime = mCursor.getLong(mCursor.getColumnIndex("time"));
				aEventItem.EventType = mCursor.getString(mCursor.getColumnIndex("event"));
				aEventItem.isRead = (mCursor.getLong(mCursor.getColumnIndex("read")) != 0)?true:false;;
				mCursor.close();
				// ServerName comes from the row that get returns for the event's server row id,
				// not from the event row itself.
				aEventItem.ServerName = getDeviceNameFromDB(aEventItem._ServerRowID);
				
				LogUtils.d(" aEventItem= " + aEventItem);
			}			
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return aEventItem;
	}	
	
	/**
	 * Builds one EventItem per row by stepping with moveToNext. The list is never null, and items
	 * built before a failure are still returned.
	 */
	public List<EventItem> getEventItemListBySearchString(long deviceRowID, String searchString, int searchEventType) {
		List<EventItem> retList = new ArrayList<EventItem>();
		try {
			if(m_DBHelper != null){
				Cursor c = m_DBHelper.getEventByDeviceRowIDAndKeyword(deviceRowID, searchString, searchEventType);
				while (c.moveToNext()) {
					EventItem aEventItem = new EventItem();
					aEventItem._RowID = c.getLong(c.getColumnIndex("_id"));
					aEventItem._ServerRowID = c.getLong(c.getColumnIndex("srowid"));				
					aEventItem.ServerUUID = c.getString(c.getColumnIndex("server"));
					aEventItem.DeviceIP = c.getString(c.getColumnIndex("device"));
					aEventItem.DeviceName = c.getString(c.getColumnIndex("devname"));				
					aEventItem.EID_orChannel = c.getString(c.getColumnIndex("channel"));
					// Unlike the other event lookups, this one keeps only the second
					// colon-separated piece of the channel: "abc:3" becomes "3", and "a:b:c"
					// becomes "b".
					if(aEventItem.EID_orChannel!=null){
						if(aEventItem.EID_orChannel.contains(":"))
							aEventItem.EID_orChannel = aEventItem.EID_orChannel.split(":")[1];
					}
					aEventItem.ProtocolType = c.getInt(c.getColumnIndex("protocol"));
					aEventItem.EventTime = c.getLong(c.getColumnIndex("time"));
					aEventItem.EventType = c.getString(c.getColumnIndex("event"));
					aEventItem.isRead = (c.getLong(c.getColumnIndex("read")) != 0)?true:false;
					// Each row triggers its own device-name query.
					aEventItem.ServerName = getDeviceNameFromDB(aEventItem._ServerRowID);
					retList.add(aEventItem);
				}
				if(c!=null){
					c.close();
				}
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}
		return retList;
	}
	
	/**
	 * Uses only the first row of the cursor. A null or empty cursor leaves the result null, and
	 * the two outcomes are logged differently.
	 */
	public EventItem getLastEventItemByDeviceUUID(String deviceUUID) {
		EventItem aEventItem = null;	
		Cursor c = null;	
		try {
			if(m_DBHelper != null){
				c = m_DBHelper.getLastEventByDeviceUUID(deviceUUID);					
					if (c != null && c.getCount() > 0) {
						// Moves to the first row when the cursor is not already there, so that the
						// column reads have a valid position.
						if (!c.isFirst()) {
							c.moveToFirst();
						}	

						aEventItem = new EventItem();
						aEventItem._RowID = c.getLong(c.getColumnIndex("_id"));
						aEventItem._ServerRowID = c.getLong(c.getColumnIndex("srowid"));				
						aEventItem.ServerUUID = c.getString(c.getColumnIndex("server"));
						aEventItem.DeviceIP = c.getString(c.getColumnIndex("device"));
						aEventItem.DeviceName = c.getString(c.getColumnIndex("devname"));				
						aEventItem.EID_orChannel = c.getString(c.getColumnIndex("channel"));
						aEventItem.ProtocolType = c.getInt(c.getColumnIndex("protocol"));
						aEventItem.EventTime = c.getLong(c.getColumnIndex("time"));
						aEventItem.EventType = c.getString(c.getColumnIndex("event"));
						aEventItem.isRead = (c.getLong(c.getColumnIndex("read")) != 0)?true:false;;
						aEventItem.ServerName = getDeviceNameFromDB(aEventItem._ServerRowID);	
					}
					if (c != null) {
						c.close();
					}
			}
		} catch (Exception e) {
			LogUtils.e(" Exception:" + e.getMessage(), e);
		}	
		
		if(aEventItem!=null){
			LogUtils.d("@@@ a last event item = " + aEventItem);
		}
		else{
			LogUtils.d("@@@ a last event item is null !!! ");
		}
		
		return aEventItem;
	}

	
	/**
	 * Inserts only a non-null item with a positive server row id; otherwise, or if insertEvent
	 * throws, it returns -1. The read flag and ServerName are not passed, so this call does not
	 * store them.
	 */
	public long insertEventItem(EventItem thisEventItem) {
		long rowID = -1;		
		if(thisEventItem!=null && thisEventItem._ServerRowID>0){
			try {
						rowID = m_DBHelper.insertEvent(thisEventItem.ServerUUID
								, thisEventItem._ServerRowID
								, thisEventItem.DeviceIP
								, thisEventItem.DeviceName
								, thisEventItem.ProtocolType
								, thisEventItem.EID_orChannel
								, thisEventItem.EventTime
								, thisEventItem.EventType);						
						
			} catch (Exception e) {
				LogUtils.e(" Exception:" + e.getMessage(), e);
			}			
		}		
		return rowID;
	}
	
	/**
	 * Passes the list straight to the adapter with no catch, so exceptions from
	 * insertEventItemList reach the caller.
	 */
	public void insertEventItemList(List<EventItem> list) {
		m_DBHelper.insertEventItemList(list);
	}
}
