/*
 * Stores camera/recorder device entries, device groups, event records and a status flag in one
 * SQLite file, and hands query results back as Cursors or DeviceItem lists. Callers construct the
 * adapter, call open() before any other method (it sets the shared m_db handle every query uses)
 * and call close() when done. Cursors returned by query methods belong to the caller, who must
 * close them. The nested DatabaseHelper builds the current schema on first use and, for older
 * files, replays each versioned migration step in order. Device rows point to groups through
 * group_id, where 0 means ungrouped, and event rows point back to device rows through srowid.
 */
package com.dorlarel.android.ap.mobilefocuspluses.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DeviceItem;
import com.dorlarel.android.ap.mobilefocuspluses.model.EventItem;
import com.dorlarel.android.ap.mobilefocuspluses.model.EventUtils;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Thin wrapper over one SQLiteDatabase held in m_db; it has no locking of its own, so concurrent
 * use relies on SQLiteDatabase's own handling.
 */
public class DBAdapter 
{	
	public static final String PREFS_NAME = "MobileFocusPrefsFile";
	
	
	/**
	 * Column names shared by the device table, the group table and the event table; the Java name
	 * and the stored column name can differ, e.g. KEY_PRODUCT_TYPE is stored as "protocol" and
	 * KEY_STREAM_SOURCE as "media".
	 */
	public static final String KEY_ROWID = "_id";
	public static final String KEY_NAME = "name";				/* String */
	public static final String KEY_USERNAME = "username";		/* String */
	public static final String KEY_PASSWORD = "password";		/* String */
	public static final String KEY_IP = "ip";					/* String */
	public static final String KEY_PORT = "port";				/* Int */	
	public static final String KEY_PRODUCT_TYPE = "protocol";	/* Int */
	public static final String KEY_MODEL = "model";				/* Int */
	public static final String KEY_STREAM_SOURCE = "media";		/* Int */
	public static final String KEY_UUID = "uuid";				/* String */
	public static final String KEY_NOTIFY = "notify";			/* Int */
	public static final String KEY_CONN_METHOD = "conn_method";	/* Int */
	public static final String KEY_GROUP_ID= "group_id";		/* Int */
	/**
	 * Every device update method (update, updateUuid, updateDevice, deleteGroup) overwrites this
	 * column with the current time, so for existing rows it holds the last-write time rather than
	 * the insert time.
	 */
	public static final String KEY_CREATED = "created";	/* timestamp in milliseconds */
	
	private static final String DATABASE_NAME = "device_list.db";
	private static final String DATABASE_TABLE = "device_list";
	private static final String DATABASE_TABLE_GROUP = "group_list";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, so each
	 * increase needs a matching "oldVersion < N" block there.
	 */
	private static final int DATABASE_VERSION = 13;
	/**
	 * Full current device schema used for fresh installs; it already contains the group_id, uuid,
	 * notify and conn_method columns that older files gain only through the ALTER statements
	 * below.
	 */
	private static final String DATABASE_CREATE = 
		"CREATE table "+DATABASE_TABLE+"("+
			KEY_ROWID+" INTEGER PRIMARY KEY AUTOINCREMENT,"+
			KEY_NAME+" TEXT,"+
			KEY_USERNAME+" TEXT,"+
			KEY_PASSWORD+" TEXT,"+
			KEY_IP+" TEXT,"+
			KEY_PORT+" INTEGER,"+
			KEY_PRODUCT_TYPE+" INTEGER,"+
			KEY_MODEL+" INTEGER,"+
			KEY_STREAM_SOURCE+" INTEGER,"+
			"["+KEY_GROUP_ID+"] INTEGER NOT NULL DEFAULT 0,"+
			KEY_UUID+" TEXT,"+
			KEY_NOTIFY+" INTEGER,"+
			KEY_CONN_METHOD+" INTEGER,"+
			KEY_CREATED+" INTEGER"+
		");";
	
	/**
	 * Migration for files older than version 3: devices with protocol 0 get media set to 1.
	 */
	private static final String DATABASE_UPDATE_3 = 
		"UPDATE "+ DATABASE_TABLE +" SET "+ KEY_STREAM_SOURCE +" = 1 WHERE "+ KEY_PRODUCT_TYPE +" = 0;";	

	/**
	 * group_id is NOT NULL with default 0, so existing rows and inserts that omit it land in the
	 * "ungrouped" bucket that the group queries filter on.
	 */
	private static final String DATABASE_UPDATE_5 = 
		"ALTER TABLE ["+ DATABASE_TABLE + "] ADD COLUMN ["+ KEY_GROUP_ID +"] INTEGER NOT NULL DEFAULT 0;";
	
	private static final String DATABASE_UPDATE_8 = 
		"ALTER TABLE ["+ DATABASE_TABLE + "] ADD COLUMN "+ KEY_UUID +" TEXT;";
	
	private static final String DATABASE_UPDATE_10 = 
		"ALTER TABLE ["+ DATABASE_TABLE + "] ADD COLUMN ["+ KEY_NOTIFY +"] INTEGER;";
	
	private static final String DATABASE_UPDATE_11 = 
		"ALTER TABLE ["+ DATABASE_TABLE + "] ADD COLUMN ["+ KEY_CONN_METHOD +"] INTEGER;";	
	
	/**
	 * Group table; its _id is the value stored in a device's group_id, and it carries its own
	 * protocol column so groups are listed per product type.
	 */
	private static final String DATABASE_CREATE_5 = 
		"CREATE table "+ DATABASE_TABLE_GROUP +"("+
			"["+KEY_ROWID+"] INTEGER PRIMARY KEY AUTOINCREMENT,"+
			"["+KEY_NAME+"] TEXT,"+
			"["+KEY_PRODUCT_TYPE+"] INTEGER,"+
			KEY_CREATED+" INTEGER"+
		");";
	
	/**
	 * m_Ctx is kept from the constructor and used only when open() builds the helper; m_db stays
	 * null until open() runs, so any query before open() throws a NullPointerException.
	 */
	private Context m_Ctx = null;
	private DatabaseHelper m_dbHelper = null;
	private SQLiteDatabase m_db = null;

	
	
	/**
	 * Before version 10 the media column packed two values: the low 7 bits hold the stream source
	 * and bit 7 (0x80) the notify flag, e.g. 0x83 means media 3 with notify on; the version 10
	 * migration splits them apart with these masks.
	 */
	public static final int MEDIA_MASK = 0x0000007F;
	public static final int NOTIFY_MASK = 0x00000080;	
	
	/*
	 * Event Table
	 */
	public static final String KEY_SERVER = "server";	
	/**
	 * Holds a device-table row id: getLastEventByDeviceUUID matches it against device _id and
	 * deleteEventByServerRowID deletes by it.
	 */
	public static final String KEY_SROWID = "srowid";	
	public static final String KEY_DEVICE = "device";		
	public static final String KEY_DEVNAME = "devname";
	public static final String KEY_CHANNEL = "channel";
	public static final String KEY_TIME = "time";
	public static final String KEY_EVENT = "event";
	public static final String KEY_READ = "read";
	
	private static final String DATABASE_EVENT_TABLE = "event_list";	
	/**
	 * Event table; insertEvent treats server, srowid, device, channel, time and event together as
	 * the identity of an event when rejecting duplicates.
	 */
	private static final String DATABASE_EVENT_CREATE =
		"CREATE table "+DATABASE_EVENT_TABLE+"("+
			"["+KEY_ROWID+"] INTEGER PRIMARY KEY AUTOINCREMENT,"+
			"["+KEY_SERVER+"] varchar(128),"+		/* Server Unique Code */
			"["+KEY_SROWID+"] INTEGER,"+				/* Server RowID */
			"["+KEY_DEVICE+"] varchar(128),"+		/* Event's Device ID */
			"["+KEY_DEVNAME+"] varchar(128),"+		/* Event's Device Name */
			"["+KEY_CHANNEL+"] varchar(64),"+		/* Event's Channel */
			"["+KEY_PRODUCT_TYPE+"] INTEGER,"+		/* Event's Product Type */
			"["+KEY_TIME+"] INTEGER,"+				/* Event's time */
			"["+KEY_EVENT+"] TEXT,"+					/* Event's Message */
			"["+KEY_READ+"] INTEGER,"+				/* Event's isRead */
			KEY_CREATED+" INTEGER"+				/* Local Created time */ 
		");";
	
	/**
	 * Cap checked by insertEvent: once the table holds this many rows, one row is deleted before
	 * each new insert, so the count stays at 10000.
	 */
	public static final int MAX_EVENT_COUNT = 10000;
	
	
	
	
	/*
	 * *** 防 Demo Site 加料 ***
	 */	
	private static final String RemoveDemoSite1 =
		"delete from "+ DATABASE_TABLE +" where "+ KEY_IP +" = 'demo1.example';";
	
	/**
	 * Each of these seven statements deletes device rows whose ip equals one fixed value; they run
	 * only in the version 13 upgrade step, never in onCreate.
	 */
	private static final String RemoveDemoSite2 =
		"delete from "+ DATABASE_TABLE +" where "+ KEY_IP +" = 'demo2.example';";
	
	private static final String RemoveDemoSite3 =
		"delete from "+ DATABASE_TABLE +" where "+ KEY_IP +" = 'demo3.example';";

	private static final String RemoveDemoSite4 =
		"delete from "+ DATABASE_TABLE +" where "+ KEY_IP +" = 'demo4.example';";

	private static final String RemoveDemoSite5 =
		"delete from "+ DATABASE_TABLE +" where "+ KEY_IP +" = 'demo5.example';";

	private static final String RemoveDemoSite6 =
		"delete from "+ DATABASE_TABLE +" where "+ KEY_IP +" = 'demo6.example';";

	private static final String RemoveDemoSite7 =
		"delete from "+ DATABASE_TABLE +" where "+ KEY_IP +" = 'demo7.example';";
	
	
	/*
	 * *** 隱私權條款 ***
	 */
	private static final String DATABASE_UPDATE_12 =
		"CREATE table status_check("+
			"[_id] INTEGER PRIMARY KEY AUTOINCREMENT,"+
			"[status_name] varchar(128),"+
			"[status_value] INTEGER,"+
			"created INTEGER"+
		");";
	
	
//---------------------------------------------------------------------------------------------	

	public DBAdapter(Context ctx)
	{
		// Only stores the context; no database work happens until open() is called.
		m_Ctx = ctx;
	}
	
//---------------------------------------------------------------------------------------------	

	public DBAdapter open() throws SQLException
	{
		// Each call builds a fresh helper, so calling open() twice without close() leaves the
		// first helper's connection unreferenced.
		m_dbHelper = new DatabaseHelper(m_Ctx);
		m_db = m_dbHelper.getWritableDatabase();
		return this;
	}
	
//---------------------------------------------------------------------------------------------	

	public void close()
	{
		// Closing the helper closes the database it opened; m_db keeps its reference, so the
		// adapter must be reopened before further queries.
		if( m_dbHelper != null )
			m_dbHelper.close();
	}
	
//---------------------------------------------------------------------------------------------	

	public Cursor getAll()
	{
		// Returns every device row positioned on the first row; an empty table gives an empty
		// cursor, not null, and the caller must close it.
		Cursor info = m_db.query(DATABASE_TABLE, new String[]{
				KEY_ROWID, KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PRODUCT_TYPE, KEY_STREAM_SOURCE,
				KEY_UUID, KEY_NOTIFY, KEY_CREATED, KEY_CONN_METHOD
			}, null, null, null, null, null);	
		
		if( info != null )
			info.moveToFirst();			
		
		return info;
	}
	
	/**
	 * Maps every device row to a DeviceItem; group_id is not read, and the method returns null
	 * rather than an empty list when the table is empty or the query throws.
	 */
	public List<DeviceItem> getAllDeviceList()
	{
		Cursor info = null;
		List<DeviceItem> dbDeviceList = null;
		
		try {
			info = m_db.query(DATABASE_TABLE, new String[]{
					KEY_ROWID, KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PRODUCT_TYPE, KEY_STREAM_SOURCE,
					KEY_UUID, KEY_NOTIFY, KEY_CREATED, KEY_CONN_METHOD
				}, null, null, null, null, null);
			
			if( info != null )
			{
				// Cursors start before the first row, so the while loop's moveToNext visits each
				// row exactly once starting with the first.
				if( info.getCount() > 0 )
			    {	
			    	dbDeviceList = new ArrayList<DeviceItem>();
			    	
			    	while( info.moveToNext() )
			    	{
			    		DeviceItem deviceItem = new DeviceItem();
			    		deviceItem.set_RowID( info.getLong(info.getColumnIndex(KEY_ROWID)) );				// _Row ID
			    		deviceItem.setDeviceName( info.getString(info.getColumnIndex(KEY_NAME)) );			// Name
			    		deviceItem.setUserName( info.getString(info.getColumnIndex(KEY_USERNAME)) );		// Username
			    		deviceItem.setUserPassword( info.getString(info.getColumnIndex(KEY_PASSWORD)) );	// Password
			    		deviceItem.setURL_IP( info.getString(info.getColumnIndex(KEY_IP)) );				// IP
			    		deviceItem.setPortNum( info.getInt(info.getColumnIndex(KEY_PORT)) );				// Port
			    		deviceItem.setModelID( info.getInt(info.getColumnIndex(KEY_MODEL)) );				// ModelID
			    		deviceItem.setProductType( info.getInt(info.getColumnIndex(KEY_PRODUCT_TYPE)) );	// Product Type
			    		deviceItem.setStreamSourceType( info.getInt(info.getColumnIndex(KEY_STREAM_SOURCE)) ); // Stream Source Type			    		
			    		deviceItem.setServerUUID( info.getString(info.getColumnIndex(KEY_UUID)) );			// UUID
			    		deviceItem.setEventType( info.getInt(info.getColumnIndex(KEY_NOTIFY)) );			// Event Type
			    		deviceItem.setConnMethod( info.getInt(info.getColumnIndex(KEY_CONN_METHOD)) );		// Connect Method
			    		
			    		dbDeviceList.add( deviceItem );
			    	}			    	
			    	// The cursor is closed here and again in finally; closing an already-closed
			    	// cursor has no effect.
			    	info.close();
				}
			}
		}
		catch (Exception e) {
			LogUtils.e( " Exception:"+e.getMessage(), e);
		}
		finally {
			if( info != null )
				info.close();
		}
		
		return dbDeviceList;
	}
	
	/**
	 * Same mapping as getAllDeviceList but restricted to rows whose model equals
	 * DVRModelList.XMS.Getid_1(); model, product type and stream source are not selected, so those
	 * DeviceItem fields keep whatever defaults DeviceItem has.
	 */
	public List<DeviceItem> getAllXMSDeviceList()
	{
		Cursor info = null;
		List<DeviceItem> dbDeviceList = null;
		
		try {
			String whereString = "model="+ DVRModelList.XMS.Getid_1();		
			
			info = m_db.query(DATABASE_TABLE, new String[]{
					KEY_ROWID, KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_UUID, KEY_NOTIFY, KEY_CONN_METHOD
				}, whereString, null, null, null, null);
			
			if( info != null )
			{
				if( info.getCount() > 0 )
			    {
			    	dbDeviceList = new ArrayList<DeviceItem>();
			    	
			    	while( info.moveToNext() )
			    	{
			    		DeviceItem deviceItem = new DeviceItem();
			    		deviceItem.set_RowID( info.getLong(info.getColumnIndex(KEY_ROWID)) );				// _Row ID
			    		deviceItem.setDeviceName( info.getString(info.getColumnIndex(KEY_NAME)) );			// Name
			    		deviceItem.setUserName( info.getString(info.getColumnIndex(KEY_USERNAME)) );		// Username
			    		deviceItem.setUserPassword( info.getString(info.getColumnIndex(KEY_PASSWORD)) );	// Password
			    		deviceItem.setURL_IP( info.getString(info.getColumnIndex(KEY_IP)) );				// IP
			    		deviceItem.setPortNum( info.getInt(info.getColumnIndex(KEY_PORT)) );				// Port				    		
			    		deviceItem.setServerUUID( info.getString(info.getColumnIndex(KEY_UUID)) );			// UUID
			    		deviceItem.setEventType( info.getInt(info.getColumnIndex(KEY_NOTIFY)) );			// Event Type
			    		deviceItem.setConnMethod( info.getInt(info.getColumnIndex(KEY_CONN_METHOD)) );		// Connect Method
			    		
			    		dbDeviceList.add( deviceItem );
			    	}			    	
			    	info.close();
				}
			}
		}
		catch (Exception e) {
			LogUtils.e( " Exception:"+e.getMessage(), e);
		}
		finally {
			if( info != null )
				info.close();
		}
		
		return dbDeviceList;
	}
	
	/**
	 * Only ungrouped devices (group_id 0) of one product type are returned. With itemValue 2 and
	 * keyword "cam" the filter becomes "protocol=2 AND group_id=0 AND name LIKE ?" bound to
	 * "%cam%". keyword must be non-null, and an empty keyword skips the name filter.
	 */
	public Cursor getByProtocol(int itemValue, String keyword)
	{
		String whereString = KEY_PRODUCT_TYPE+"="+itemValue+" AND "+ KEY_GROUP_ID+"=0";
		String[] whereArgs = null;
		
		if( keyword.length() > 0 )
		{
			whereString += " AND "+KEY_NAME+" LIKE ?";
			whereArgs = new String[]{ "%"+keyword+"%" };
		}
		
		Cursor cursor = m_db.query(DATABASE_TABLE, new String[]{
					KEY_ROWID, KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PRODUCT_TYPE, KEY_STREAM_SOURCE,
					KEY_UUID, KEY_NOTIFY, KEY_CREATED, KEY_CONN_METHOD
				}, whereString, whereArgs, null, null, null);
		
		if( cursor != null )
			cursor.moveToFirst();		
		
		return cursor;		
	}
	
	/**
	 * Binds uuid as a parameter; because String.valueOf turns null into the text "null", a null
	 * argument searches for that literal rather than for SQL NULL.
	 */
	public Cursor getByUuid(String uuid)
	{
		String whereString = KEY_UUID+"=?";
		
		Cursor cursor = m_db.query(DATABASE_TABLE, new String[]{
					KEY_ROWID, KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PRODUCT_TYPE, KEY_STREAM_SOURCE,
					KEY_UUID, KEY_NOTIFY, KEY_CREATED, KEY_CONN_METHOD
				}, whereString, new String[]{ String.valueOf(uuid) }, null, null, null);
		
		if( cursor != null )
			cursor.moveToFirst();		
		
		return cursor;		
	}
	
	/**
	 * Distinct lookup by primary key; an unknown id yields an empty cursor, so callers should
	 * check the cursor's row count or the result of moveToFirst before reading.
	 */
	public Cursor get(long rowId)
	{
		Cursor info = m_db.query(true, DATABASE_TABLE, new String[]{
				KEY_ROWID, KEY_NAME, KEY_USERNAME, KEY_PASSWORD, KEY_IP, KEY_PORT, KEY_MODEL, KEY_PRODUCT_TYPE, KEY_STREAM_SOURCE,
				KEY_UUID, KEY_NOTIFY, KEY_CREATED, KEY_CONN_METHOD
			}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		
		if( info != null )
			info.moveToFirst();
		
		return info;
	}
	
	/**
	 * productType is concatenated into the SQL as given, while the keyword is trimmed and bound as
	 * a LIKE pattern; a keyword that is blank after trimming lists all groups of that product
	 * type.
	 */
	public Cursor getGroupByKeyword(String productType, String keyword)
	{
		String whereString = KEY_PRODUCT_TYPE+"="+productType;		
		String[] whereArgs = null;
		if( keyword.trim().length() > 0 )
		{
			whereString += " AND "+KEY_NAME+" LIKE ?";
			whereArgs = new String[]{ "%"+keyword.trim()+"%" };
		}
		
		Cursor info = m_db.query(true, DATABASE_TABLE_GROUP, new String[]{
				KEY_ROWID, KEY_NAME, KEY_PRODUCT_TYPE, KEY_CREATED
			}, whereString, whereArgs, null, null, null, null);
		
		if( info != null )
			info.moveToFirst();
		
		return info;
	}
	
	/**
	 * Reads a single group row by id, positioned on it if it exists.
	 */
	public Cursor getGroup(long rowId)
	{
		Cursor info = m_db.query(true, DATABASE_TABLE_GROUP, new String[]{
				KEY_ROWID, KEY_NAME, KEY_PRODUCT_TYPE, KEY_CREATED
			}, KEY_ROWID+"="+rowId, null, null, null, null, null);
		
		if( info != null )
			info.moveToFirst();
		
		return info;
	}
	
	/**
	 * With groupId 0 only ungrouped devices are returned; with groupId 5, devices that are either
	 * ungrouped or already in group 5 are returned, so the result contains both the members and
	 * the devices that could still be added.
	 */
	public Cursor getGroupDevice(String productType, long groupId)
	{
		String sql = "SELECT "+KEY_ROWID+","+KEY_NAME+","+KEY_GROUP_ID+
				" FROM "+ DATABASE_TABLE +
				" WHERE ["+KEY_PRODUCT_TYPE+"]="+ productType;
	
		if( groupId == 0 )
			sql += " AND ["+KEY_GROUP_ID+"]="+ groupId;
		else
			sql += " AND ([group_id]=0 OR ["+KEY_GROUP_ID+"]="+ groupId +")";
		
		LogUtils.d("DBAdapter", "getGroupDevice SQL: "+ sql);
		
		Cursor info = m_db.rawQuery(sql, null);
		
		if( info != null )
			info.moveToFirst();
		
		return info;
	}
	
	/**
	 * Unlike getGroupDevice, only devices whose group_id equals groupId exactly are returned, e.g.
	 * the members of group 5 or, with 0, the ungrouped devices.
	 */
	public Cursor getGroupListDevice(String productType, long groupId)
	{
		String sql = "SELECT "+KEY_ROWID+","+KEY_NAME+","+KEY_GROUP_ID+
				" FROM "+ DATABASE_TABLE +
				" WHERE ["+KEY_PRODUCT_TYPE+"]="+ productType;
		
		sql += " AND ["+KEY_GROUP_ID+"]="+ groupId;
	
		LogUtils.d("DBAdapter", "getGroupDevice SQL: "+ sql);
		
		Cursor info = m_db.rawQuery(sql, null);
		
		if( info != null )
			info.moveToFirst();
		
		return info;
	}
	
	/**
	 * Inserts a device with an empty uuid (updateUuid fills it later) and group_id left at its
	 * column default 0. Returns the new row id, or -1 when SQLiteDatabase.insert fails.
	 */
	public long insert(String name, String username, String password, String ip, int port, int product, int model, int whichServerNeed, boolean isEventOn, int iConnMethod)
	{
		long rowId = -1;
		Date now = new Date();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_USERNAME, username);
		initialValues.put(KEY_PASSWORD, password);
		initialValues.put(KEY_IP, ip);
		initialValues.put(KEY_PORT, port);
		initialValues.put(KEY_PRODUCT_TYPE, product);
		initialValues.put(KEY_MODEL, model);
		initialValues.put(KEY_STREAM_SOURCE, whichServerNeed);
		initialValues.put(KEY_UUID, "");
		// The notify column stores the boolean as 1 or 0.
		initialValues.put(KEY_NOTIFY, isEventOn?1:0);
		initialValues.put(KEY_CREATED, now.getTime());
		initialValues.put(KEY_CONN_METHOD, iConnMethod);
		
		rowId = m_db.insert(DATABASE_TABLE, null, initialValues);
		
		return rowId;
	}
	
	/**
	 * Rewrites every editable device column except uuid and group_id; returns true only when a row
	 * with rowId existed and was changed.
	 */
	public boolean update(long rowId, String name, String username, String password, String ip, int port, int product, int model, int whichServerNeed, boolean isEventOn, int iConnMethod)
	{
		ContentValues updateValues = new ContentValues();
		Date now = new Date();
		
		updateValues.put(KEY_NAME, name);
		updateValues.put(KEY_USERNAME, username);
		updateValues.put(KEY_PASSWORD, password);
		updateValues.put(KEY_IP, ip);
		updateValues.put(KEY_PORT, port);		
		updateValues.put(KEY_PRODUCT_TYPE, product);
		updateValues.put(KEY_MODEL, model);
		updateValues.put(KEY_STREAM_SOURCE, whichServerNeed);
		updateValues.put(KEY_NOTIFY, isEventOn?1:0);
		updateValues.put(KEY_CREATED, now.getTime());
		updateValues.put(KEY_CONN_METHOD, iConnMethod);

		return m_db.update(DATABASE_TABLE, updateValues, KEY_ROWID+"="+rowId, null) > 0;
	}
	
	/**
	 * Changes only the uuid and the last-write time; the device's other columns and its group are
	 * left as they are.
	 */
	public boolean updateUuid(long rowId, String strUuid)
	{
		ContentValues updateValues = new ContentValues();
		Date now = new Date();
		
		updateValues.put(KEY_UUID, strUuid);
		updateValues.put(KEY_CREATED, now.getTime());

		return m_db.update(DATABASE_TABLE, updateValues, KEY_ROWID+"="+rowId, null) > 0;
	}
	
	/**
	 * Removes the device row only; its events keyed by srowid stay until deleteEventByServerRowID
	 * is called.
	 */
	public boolean delete(long rowId)
	{
		return m_db.delete(DATABASE_TABLE, KEY_ROWID+"="+rowId, null) > 0;		
	}

	/**
	 * productType arrives as a String but goes into an INTEGER column, where SQLite's type
	 * affinity stores numeric text as a number.
	 */
	public long insertGroup(String name, String productType)
	{
		long rowId = -1;
		Date now = new Date();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_NAME, name);
		initialValues.put(KEY_PRODUCT_TYPE, productType);
		initialValues.put(KEY_CREATED, now.getTime());
		
		rowId = m_db.insert(DATABASE_TABLE_GROUP, null, initialValues);
		
		return rowId;
	}
	
	/**
	 * Applies a checkbox map to one group: keys mapped to true join the group, keys mapped to
	 * false leave it. For {5:true, 7:false, 9:true} the lists become "5,9" and "7" (order follows
	 * HashMap iteration) and one UPDATE runs for each.
	 */
	public boolean updateDevice(long groupId, HashMap<Long, Boolean> updateList)
	{		
		String checkedDevices = "";
		String unCheckedDevices = "";
		
		Set<Long> keys = updateList.keySet();
		for( Long insKey: keys )
		{
			boolean isCheck = updateList.get(insKey).booleanValue();
			if( isCheck )
				checkedDevices += insKey+",";
			else
				unCheckedDevices += insKey+",";
		}
		
		// The trailing comma added by the loop is cut off before the list goes into the IN clause;
		// an empty list skips its UPDATE entirely.
		if( checkedDevices.length() > 0 )
		{
			String sql = updateDeviceChecked(groupId, checkedDevices.substring(0, checkedDevices.length()-1));
			
			try {
				m_db.execSQL( sql );			
			}
			catch (SQLException e) {
				LogUtils.d("DBAdapter", "updateDevice SQL: "+ sql);
				
				e.printStackTrace();
				// Returning here skips the unchecked update; the two statements are not in a
				// transaction, so a checked update that already succeeded stays applied if the
				// second one fails.
				return false;
			}
		}
		
		if( unCheckedDevices.length() > 0 )
		{
			String sql = updateDeviceUnChecked(groupId, unCheckedDevices.substring(0, unCheckedDevices.length()-1));
			
			try {
				m_db.execSQL( sql );			
			}
			catch (SQLException e) {
				LogUtils.d("DBAdapter", "updateDevice SQL: "+ sql);
				
				e.printStackTrace();
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Builds the SQL moving the listed row ids into groupId and stamping the current time; the ids
	 * are joined into the text, not bound.
	 */
	private String updateDeviceChecked(long groupId, String updateList)
	{		
		Date now = new Date();
		
		String sql = "UPDATE "+ DATABASE_TABLE +" SET ";
		sql += KEY_GROUP_ID +"="+ groupId;		
		sql += ","+ KEY_CREATED +"="+ now.getTime();		
		sql += " WHERE "+ KEY_ROWID +" IN ("+ updateList +")";
		
		return sql;
	}
	
	/**
	 * The extra group_id condition makes unchecking clear only devices still in this group, so a
	 * device that belongs to another group keeps that membership.
	 */
	private String updateDeviceUnChecked(long groupId, String updateList)
	{		
		Date now = new Date();
		
		String sql = "UPDATE "+ DATABASE_TABLE +" SET ";
		sql += KEY_GROUP_ID +"= 0";		
		sql += ","+ KEY_CREATED +"="+ now.getTime();		
		sql += " WHERE "+ KEY_ROWID +" IN ("+ updateList +")";
		sql += " AND "+ KEY_GROUP_ID +"="+ groupId;
		
		return sql;
	}
	
	/**
	 * The name is bound as a parameter while the id and time are joined into the text; the result
	 * is true whenever execSQL does not throw, even if no group had that id.
	 */
	public boolean updateGroup(long groupId, String name)
	{		
		Date now = new Date();
		
		String sql = "UPDATE "+ DATABASE_TABLE_GROUP +" SET ";
		sql += KEY_NAME +"= ?";
		sql += ","+ KEY_CREATED +"="+ now.getTime();
		sql += " WHERE "+ KEY_ROWID +"="+ groupId;
		
		try {
			m_db.execSQL( sql, new Object[]{ String.valueOf(name) } );			
		}
		catch (SQLException e) {
			LogUtils.d("DBAdapter", "updateGroup SQL: "+ sql);
			
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Members are moved back to group 0 first so no device is left pointing at a deleted group; if
	 * that update throws, the group row is kept and false is returned.
	 */
	public boolean deleteGroup(long groupId)
	{
		// First update Device group
		Date now = new Date();
		
		String sql = "UPDATE "+ DATABASE_TABLE +" SET ";
		sql += KEY_GROUP_ID +"= 0";		
		sql += ","+ KEY_CREATED +"="+ now.getTime();
		sql += " WHERE "+ KEY_GROUP_ID +"="+ groupId;
		
		try {
			m_db.execSQL( sql );			
		}
		catch (SQLException e) {
			LogUtils.d("DBAdapter", "deleteGroup SQL: "+ sql);
			
			e.printStackTrace();
			return false;
		}
		
		// Second delete group
		return m_db.delete(DATABASE_TABLE_GROUP, KEY_ROWID+"="+groupId, null) > 0;		
	}	
	
	/**
	 * Returns all event rows, positioned on the first, with no ordering clause.
	 */
	public Cursor getAllEvents()
	{
		Cursor cursor = m_db.query(DATABASE_EVENT_TABLE, new String[]{
				KEY_ROWID, KEY_SERVER, KEY_SROWID, KEY_DEVICE, KEY_DEVNAME, KEY_PRODUCT_TYPE, KEY_CHANNEL, KEY_TIME, KEY_EVENT, KEY_READ, KEY_CREATED
			}, null, null, null, null, null);	
		
		if( cursor != null )
			cursor.moveToFirst();
		
		return cursor;
	}
	
	public Cursor getEvent(long rowId)
	{
		Cursor cursor = m_db.query(true, DATABASE_EVENT_TABLE, new String[]{
				KEY_ROWID, KEY_SERVER, KEY_SROWID, KEY_DEVICE, KEY_DEVNAME, KEY_PRODUCT_TYPE, KEY_CHANNEL, KEY_TIME, KEY_EVENT, KEY_READ, KEY_CREATED
			}, KEY_ROWID+"="+rowId, null, null, null, null, null);		
		
		if( cursor != null )
			cursor.moveToFirst();
		
		return cursor;
	}
	
	
	/**
	 * A positive deviceRowID restricts results to events with that srowid. XFLEET group type keeps
	 * only events whose text contains ':', any other type keeps only events without one, and a
	 * non-empty keyword must match the device name or the event text. Results are ordered newest
	 * device time first and, unlike the other getters, the cursor is not moved to its first row.
	 */
	public Cursor getEventByDeviceRowIDAndKeyword(long deviceRowID, String keyword, int iEventGroupType)
	{	
		String whereString = null;
		String[] whereArgs = null;
		
		if( deviceRowID > 0)
			whereString = KEY_SROWID +"="+ deviceRowID;
		
		LogUtils.d("##### iEventGroupType="+ iEventGroupType);
		
		if( iEventGroupType == EventUtils.EVENT_GROUP_TYPE_XFLEET )		// [ 裝置類別 - XVLFLEET ]		
			whereString += " AND "+ KEY_EVENT +" LIKE '%:%'";
		else															// [ 裝置類別 - EP / XMS 2400]
			whereString += " AND "+ KEY_EVENT +" NOT LIKE '%:%'";
			
		
		if( keyword != null && keyword.length() > 0 )
		{
			whereString = whereString +" AND ("+ KEY_DEVNAME +" LIKE ?";
			whereString = whereString +" OR "+ KEY_EVENT +" LIKE ?)";
			whereArgs = new String[]{ "%"+keyword+"%", "%"+keyword+"%" };
		}		
		
		
		Cursor cursor = m_db.query(DATABASE_EVENT_TABLE, new String[]{
				KEY_ROWID, KEY_SERVER, KEY_SROWID, KEY_DEVICE, KEY_DEVNAME, KEY_PRODUCT_TYPE, KEY_CHANNEL, KEY_TIME, KEY_EVENT, KEY_READ, KEY_CREATED
			}, whereString, whereArgs, null, null, (KEY_TIME+" DESC") );
		
		return cursor;
	}
	
	
	/**
	 * Two-step lookup: the newest device row (highest _id) with this uuid, then that row's event
	 * with the latest time. Returns null for a null or empty uuid or when no device matches;
	 * otherwise the caller gets an unpositioned cursor, possibly empty, and must close it.
	 */
	public Cursor getLastEventByDeviceUUID(String deviceUUID)
	{				
		Cursor eventCursor = null;
		
		if( deviceUUID != null && deviceUUID.length() > 0)
		{
			/**
			 *  Find Last DeviceRowID
			 */			
			String eventSQLString = "SELECT "+ KEY_ROWID +
									" FROM "+ DATABASE_TABLE +
									" WHERE "+ KEY_UUID +" = ?"+
									" ORDER BY "+ KEY_ROWID +" DESC LIMIT 1";
			
			String[] whereArgs = new String[] { 
					deviceUUID			
			};
			
			Cursor deviceCursor = m_db.rawQuery(eventSQLString, whereArgs);
			if( deviceCursor.getCount() < 1 )
			{
				deviceCursor.close();
				return null;
			}
			deviceCursor.moveToFirst();							
			// The row id is read as a string because it is bound straight into the next query's
			// parameter array.
			String iDeviceRowID = deviceCursor.getString(deviceCursor.getColumnIndex(KEY_ROWID));	
			deviceCursor.close();
			
			/**
			 * Find Last Event
			 */			
			eventSQLString = "SELECT * FROM "+ DATABASE_EVENT_TABLE +
							" WHERE "+ KEY_SROWID +" = ?"+
							" ORDER BY "+ KEY_TIME +"  DESC LIMIT 1";
	
			whereArgs = new String[] { 					
					iDeviceRowID + ""	
			};
	
			eventCursor = m_db.rawQuery(eventSQLString, whereArgs);
			
		}
		
		return eventCursor;
	}
	
	/**
	 * 查詢隱私權條款是否確認過
	 */
	public boolean checkPolicyConfirmed() {
		
		// The sqlite_master check comes first so that querying a file without status_check returns
		// false instead of throwing "no such table".
		String sqlCheckTable = "SELECT name FROM sqlite_master WHERE type='table' AND name='status_check';";		
		Cursor ec = m_db.rawQuery(sqlCheckTable, null);
		
		// 如果沒有此Table
		if( ec.getCount() < 1 )
		{
			ec.close();
			return false;
		}
		ec.close();
	
		// Any row with this status_name counts as confirmed; status_value itself is never
		// examined.
		String sql = "SELECT status_value FROM status_check where status_name='private_policy_confirm' LIMIT 1";
		
		ec = m_db.rawQuery(sql, null);
		
		if(ec.getCount() == 0)				
		{
			ec.close();
			return false;
		}
		else
		{
			ec.close();
			return true;
		}
	}


	/**
	 * Returns -2 when the flag row already exists, so repeated calls never create duplicates;
	 * otherwise returns the new row id cast to int, or -1 when the insert fails.
	 */
	public int setPolicyConfirmed() {
		
		/*
		 * Check Flag is EXISTED
		 */
		String sql = "SELECT status_value FROM status_check where status_name='private_policy_confirm' LIMIT 1";
		
		Cursor ec = m_db.rawQuery(sql, null);	
		
		// IF FOUND	
		if(ec.getCount() > 0)
		{
			ec.close();
			return -2;
		}
		ec.close();

		
		ContentValues initialValues = new ContentValues();
		initialValues.put("status_name", "private_policy_confirm");
		initialValues.put("status_value", 1);
		
		return (int)m_db.insert("status_check", null, initialValues);
	}


	/**
	 * Returns the number of flag rows deleted, 0 when the policy was never confirmed.
	 */
	public int resetPolicyConfirmed() {
				
		return m_db.delete("status_check", "status_name='private_policy_confirm'", null);
	}
	
	/**
	 * keyword must be non-null; an empty keyword returns every event, newest row id first, while a
	 * non-empty one matches device name or event text.
	 */
	public Cursor getEventByKeyword(String keyword)
	{
		String whereString = null;
		String[] whereArgs = null;

		if( keyword.length() > 0 )
		{
			whereString = KEY_DEVNAME+" LIKE ?";
			whereString += " OR "+KEY_EVENT+" LIKE ?";
			whereArgs = new String[]{ "%"+keyword+"%", "%"+keyword+"%" };
		}

		Cursor cursor = m_db.query(DATABASE_EVENT_TABLE, new String[]{
					KEY_ROWID, KEY_SERVER, KEY_SROWID, KEY_DEVICE, KEY_DEVNAME, KEY_PRODUCT_TYPE, KEY_CHANNEL, KEY_TIME, KEY_EVENT, KEY_READ, KEY_CREATED
				}, whereString, whereArgs, null, null, KEY_ROWID+" DESC");		
		
		if( cursor != null )
			cursor.moveToFirst();

		return cursor;
	}
	
	/**
	 * Returns -1 without inserting when an event with the same server, srowid, device, channel,
	 * time and message already exists; otherwise it enforces MAX_EVENT_COUNT and inserts the event
	 * as unread. String parameters pass through String.valueOf, so a null value is compared as the
	 * text "null".
	 */
	public long insertEvent(String Server, long ServerRowID, String DeviceIP, String devicename, int productType, String EIDS, long deviceTime, String Event)
	{				
		String whereString = KEY_SERVER+"=?"+" AND "+KEY_SROWID+"="+ServerRowID+" AND "+
				KEY_DEVICE+"=?"+" AND "+KEY_CHANNEL+"=?"+" AND "+
				KEY_TIME+"="+deviceTime+" AND "+KEY_EVENT+"=?";
		String[] whereArgs = new String[]{
				String.valueOf(Server), String.valueOf(DeviceIP), String.valueOf(EIDS), String.valueOf(Event)
		};
		
		
		Cursor info1 = m_db.query(DATABASE_EVENT_TABLE, new String[]{KEY_ROWID}, whereString, whereArgs, null, null, null);
		if( info1 != null && info1.getCount() > 0 )
		{
			info1.moveToFirst();
			long nowRowID = info1.getLong(info1.getColumnIndex(DBAdapter.KEY_ROWID));
			info1.close();
			
			LogUtils.d("###### Event Data Existed in DB ! , whereString="+ whereString );
			
			return -1;
		}
		else
			if( info1 != null )
				info1.close();
		
		/*
		 * if over MAX_EVENT_COUNT events, the oldest event will been remove.
		 */
		Cursor info2 = m_db.query(DATABASE_EVENT_TABLE, new String[]{KEY_ROWID}, null, null, null, null, null);
		if( info2 != null )
		{						
			if( info2.getCount() >= MAX_EVENT_COUNT )
			{				
				info2.moveToFirst();	
				long delRowID = info2.getLong(info2.getColumnIndex(DBAdapter.KEY_ROWID));
				
				m_db.delete(DATABASE_EVENT_TABLE, KEY_ROWID+"="+delRowID, null);
			}
			
			info2.close();
		}
		
		
		
		long rowId = -1;
		Date now = new Date();
		
		ContentValues initialValues = new ContentValues();
		initialValues.put(KEY_SERVER, Server);
		initialValues.put(KEY_SROWID, ServerRowID);
		initialValues.put(KEY_DEVICE, DeviceIP);
		initialValues.put(KEY_DEVNAME, devicename);	
		initialValues.put(KEY_PRODUCT_TYPE, productType);	
		initialValues.put(KEY_CHANNEL, EIDS);
		initialValues.put(KEY_TIME, deviceTime);		
		initialValues.put(KEY_EVENT, Event);
		initialValues.put(KEY_READ, 0);
		initialValues.put(KEY_CREATED, now.getTime());
		
		rowId = m_db.insert(DATABASE_EVENT_TABLE, null, initialValues);
		
		return rowId;
	}
	
	
	/**
	 * Single insert inside its own transaction with no duplicate check and no cap; on an exception
	 * endTransaction rolls back and -1 is returned.
	 */
	public long insertEvent2(String Server, long ServerRowID, String DeviceIP, String devicename, int productType, String EIDS, long deviceTime, String Event)
	{				
		long rowId = -1;
		
		try {
			m_db.beginTransaction();
			
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_SERVER, Server);
			initialValues.put(KEY_SROWID, ServerRowID);
			initialValues.put(KEY_DEVICE, DeviceIP);
			initialValues.put(KEY_DEVNAME, devicename);	
			initialValues.put(KEY_PRODUCT_TYPE, productType);	
			initialValues.put(KEY_CHANNEL, EIDS);
			initialValues.put(KEY_TIME, deviceTime);		
			initialValues.put(KEY_EVENT, Event);
			initialValues.put(KEY_READ, 0);
			initialValues.put(KEY_CREATED, new Date().getTime());
			
			rowId = m_db.insert(DATABASE_EVENT_TABLE, null, initialValues);
			
			m_db.setTransactionSuccessful();
		}
		catch(Exception e) {
			LogUtils.e( " Exception:"+e.getMessage(), e);
		}
		finally {
			m_db.endTransaction();
		}
		
		return rowId;
	}
	
	/**
	 * Inserts the whole list in one transaction with one compiled statement reused per item. A
	 * null string field makes bindString throw, which rolls back every row of the batch. A row
	 * whose executeInsert returns -1 is only logged and the rest still commit.
	 */
	public void insertEventItemList(List<EventItem> eventItemList)
	{				
		try {
			// Captured once, so every event in the batch gets the same created time.
			Date now = new Date();
			
			m_db.beginTransaction();			
			
			SQLiteStatement statement = m_db.compileStatement("insert into "+ DATABASE_EVENT_TABLE +" ("+			
		    		KEY_SERVER+", "+ KEY_SROWID +", "+ KEY_DEVICE +", "+ KEY_DEVNAME +", "+ KEY_PRODUCT_TYPE +", "+ KEY_CHANNEL +", "+
		    		KEY_TIME +", "+ KEY_EVENT +", "+ KEY_READ +", "+ KEY_CREATED +")"+
					" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			
			for( EventItem eventItem : eventItemList )
			{
				statement.bindString(1, eventItem.ServerUUID);
				statement.bindLong(2, eventItem._ServerRowID); 
				statement.bindString(3, eventItem.DeviceIP); 
				statement.bindString(4, eventItem.DeviceName);
				statement.bindLong(5, eventItem.ProtocolType); 
				statement.bindString(6, eventItem.EID_orChannel);
				statement.bindLong(7, eventItem.EventTime); 
				statement.bindString(8, eventItem.EventType);
				statement.bindLong(9, (eventItem.isRead?1:0) );
				statement.bindLong(10, now.getTime()); 
			    
				long ret = statement.executeInsert();
			    // Clearing bindings keeps one item's values from leaking into the next execution.
			    statement.clearBindings();
				
				if(ret == -1)
					LogUtils.d("###### Insert EventItem Failed: "+ eventItem);
			}
			
			m_db.setTransactionSuccessful();
		}
		catch(Exception e) {
			LogUtils.e( " Exception:"+e.getMessage(), e);
		}
		finally {			
			m_db.endTransaction();
		}		
	}
	
	/**
	 * Bulk device insert in one transaction; returns true only when no exception occurred and
	 * every insert returned a non-negative row id. group_id is left at its default 0, and any null
	 * string field rolls back the whole batch.
	 */
	public boolean insertDeviceItemList(List<DeviceItem> deviceItemList)
	{
		long ret = 0;
		boolean isStored = false;
		int errCount =0; 
		Date now = new Date();
		
		try {
			m_db.beginTransaction();			
			
			SQLiteStatement statement = m_db.compileStatement("insert into "+ DATABASE_TABLE +" ("+			
	    		KEY_NAME+", "+ KEY_USERNAME +", "+ KEY_PASSWORD +", "+ KEY_IP +", "+ KEY_PORT +", "+ KEY_PRODUCT_TYPE +", "+ KEY_MODEL +", "+
	    		KEY_STREAM_SOURCE +", "+ KEY_UUID +", "+ KEY_NOTIFY +", "+ KEY_CREATED +", "+ KEY_CONN_METHOD +")"+
				" values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
			
			for( DeviceItem deviceItem : deviceItemList )
			{
				statement.bindString( 1, deviceItem.getDeviceName() );
				statement.bindString( 2, deviceItem.getUserName() );
				statement.bindString( 3, deviceItem.getUserPassword() );
				statement.bindString( 4, deviceItem.getURL_IP() );
				statement.bindLong( 5, deviceItem.getPortNum() );							
				statement.bindLong( 6, deviceItem.getProductType() );
				statement.bindLong( 7, deviceItem.getModelID() );
				statement.bindLong( 8, deviceItem.getStreamSourceType() );
				statement.bindString( 9, deviceItem.getServerUUID() );
				statement.bindLong( 10, deviceItem.getEventType() );
				statement.bindLong( 11, now.getTime() );
				statement.bindLong( 12, deviceItem.getConnMethod() );
			    
				ret = statement.executeInsert();
				
				if( ret < 0 )
				{
					errCount++;
					LogUtils.d("###### Insert EventItem Failed: "+ deviceItem);
				}
				
				statement.clearBindings();
			}
			isStored = true;
			
			m_db.setTransactionSuccessful();
		}
		catch(Exception e) {
			LogUtils.e( " Exception:"+e.getMessage(), e);
		}
		finally {			
			m_db.endTransaction();
		}
		
		return ( isStored && errCount == 0 )?true:false;
	}
	
	/**
	 * Marks one event as read and restamps its created column with the current time.
	 */
	public boolean updateEvent(long rowId)
	{
		ContentValues updateValues = new ContentValues();
		Date now = new Date();
		
		updateValues.put(KEY_READ, 1);		
		updateValues.put(KEY_CREATED, now.getTime());

		return m_db.update(DATABASE_EVENT_TABLE, updateValues, KEY_ROWID+"="+rowId, null) > 0;
	}
	
	public boolean deleteEvent(long rowId)
	{
		return m_db.delete(DATABASE_EVENT_TABLE, KEY_ROWID+"="+rowId, null) > 0;		
	}
	
	/**
	 * Returns false both on failure and when the table was already empty, since the result is
	 * "more than zero rows deleted".
	 */
	public boolean deleteAllEvent()
	{
		return m_db.delete(DATABASE_EVENT_TABLE, null, null) > 0;		
	}
	
	/**
	 * Deletes every event tied to one device row id and logs how many went.
	 */
	public boolean deleteEventByServerRowID(long iServerRowID)
	{		
		int iDelCount = m_db.delete(DATABASE_EVENT_TABLE, KEY_SROWID+"="+iServerRowID, null);
		
		LogUtils.d(" Del Event By iServerRowID="+ iServerRowID +" , DelCount="+ iDelCount);
		
		return iDelCount > 0;		
	}

//---------------------------------------------------------------------------------------------	

	public class DatabaseHelper extends SQLiteOpenHelper
	{
		public DatabaseHelper(Context ctx)
		{
			// Opens or creates the database file named by DATABASE_NAME at DATABASE_VERSION, which
			// decides whether onCreate or onUpgrade runs.
			super(ctx, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
//---------------------------------------------------------------------------------------------		
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{
			// A fresh file gets the full current schema at once, including the status table, so no
			// migration step runs for it.
			db.execSQL(DATABASE_CREATE);
			db.execSQL(DATABASE_CREATE_5);
			db.execSQL(DATABASE_EVENT_CREATE);			
			db.execSQL(DATABASE_UPDATE_12);
		}
		
//---------------------------------------------------------------------------------------------	

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{	
			// Each block runs when the file's version is below its number, so a file at version 9
			// runs the steps for 10, 11, 12 and 13 in that order; versions 7 and 9 have no step of
			// their own.
			if( oldVersion < 3 )
				db.execSQL(DATABASE_UPDATE_3);
			
			// Renumbers five model ids in order: 8 becomes 17, 9 becomes 18, and so on up to 12
			// becoming 21.
			if( oldVersion < 4 )
			{			
				/*
				 * Upgrade DVR Model ID: old IDs 8..12 move to new IDs 17..21
				 */
				
				for(int oldID=8, newID=17; oldID <= 12; oldID++, newID++)
					db.execSQL( "UPDATE "+ DATABASE_TABLE +" SET "+ KEY_MODEL +" = "+ newID +" WHERE "+ KEY_MODEL +" = "+ oldID + ";" );
			}
			
			
			if( oldVersion < 5 )
			{
				// The group table is created and group_id added together so the group queries have
				// both sides of the relation.
				db.execSQL(DATABASE_CREATE_5);	
				db.execSQL(DATABASE_UPDATE_5);
			}
			
			if( oldVersion < 6 )
				db.execSQL(DATABASE_EVENT_CREATE);
			
			if( oldVersion < 8 )
				db.execSQL(DATABASE_UPDATE_8);
			
			if( oldVersion < 10 )
			{
				// The notify column must exist before the loop below writes it.
				db.execSQL(DATABASE_UPDATE_10);
				
				/*
				 * 把舊的 Source type 新增 Notify type, 0x80是 Notify value 
				 */
				
				
				Cursor info = db.query(DATABASE_TABLE, new String[]{ KEY_ROWID, KEY_STREAM_SOURCE }, null, null, null, null, null);
				
				if( info != null )
					info.moveToFirst();
					
				// The count check stops the loop on an empty table, and the break ends it after
				// the last row. A packed value of 0x81 is rewritten as media 1 with notify 1.
				while( info != null && info.getCount() > 0 )
				{		
					long iRowID = info.getLong(info.getColumnIndex(DBAdapter.KEY_ROWID));	
					int iMediaTotal = info.getInt(info.getColumnIndex(DBAdapter.KEY_STREAM_SOURCE));
					int iMedia = (iMediaTotal & MEDIA_MASK);
					int isNotify = ((iMediaTotal&NOTIFY_MASK)==NOTIFY_MASK)?1:0;
					
					ContentValues updateValues = new ContentValues();
					updateValues.put(DBAdapter.KEY_STREAM_SOURCE, iMedia);					
					updateValues.put(DBAdapter.KEY_NOTIFY, isNotify);	
					
					db.update(DATABASE_TABLE, updateValues, KEY_ROWID + "=" + iRowID, null);
					
					if( !info.moveToNext() )
						break;
				}
				
				info.close();
			}
			
			if( oldVersion < 11 )
			{
				db.execSQL(DATABASE_UPDATE_11);
			}
			
			if( oldVersion < 12 )
			{
				// Creates the status table that the policy flag methods need for files created
				// before it existed.
				db.execSQL(DATABASE_UPDATE_12);
				
			}
			
			if( oldVersion < 13 )
			{
				// 刪除防駭料
				db.execSQL(RemoveDemoSite1);
				// Runs once when upgrading past version 13 and removes any saved device rows with
				// those ip values.
				db.execSQL(RemoveDemoSite2);
				db.execSQL(RemoveDemoSite3);
				db.execSQL(RemoveDemoSite4);
				db.execSQL(RemoveDemoSite5);
				db.execSQL(RemoveDemoSite6);
				db.execSQL(RemoveDemoSite7);
			}
		}
		
//---------------------------------------------------------------------------------------------	

		@Override
		public synchronized void close() 
		{
			// Delegates to SQLiteOpenHelper.close, which closes the open database; the override
			// keeps the synchronized modifier.
			super.close();
		}
		
//---------------------------------------------------------------------------------------------	
	}

//---------------------------------------------------------------------------------------------	
	
}
