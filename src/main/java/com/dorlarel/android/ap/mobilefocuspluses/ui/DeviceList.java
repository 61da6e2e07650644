/*
 * Base activity that opens the database and wires a device ListView, an expandable group list, a
 * search box and a clear button. onCreate runs findView, setView, setListener, then fillData and
 * fillGroupData, because the later steps use the views found first. Search edits, the clear button
 * and returned activities all call the two fill methods again, so subclasses decide what the lists
 * show by overriding them. Tapping a device loads its row and starts MultiView with its connection
 * fields. Long-presses open a menu chosen by row kind, whose selections the base simply consumes;
 * an about dialog shows the package version.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.NetUtils;

public class DeviceList extends Activity {
	private static final String TAG = DeviceList.class.getCanonicalName();
	// database references
	protected DBAdapter m_DBHelper;
	/**
	 * Holds the latest flat-list cursor; each fill replaces it.
	 */
	protected Cursor m_DeviceCursor;
	/**
	 * Static, so it is shared by every instance and reset on each onCreate.
	 */
	protected static Resources m_res;
	/**
	 * Request codes for startActivityForResult; subclasses compare incoming requestCode values
	 * with ACTIVITY_LIVEVIEW.
	 */
	protected static final int ACTIVITY_EDIT = 0x1001;
	protected static final int ACTIVITY_LIVEVIEW = 0x1002;
	protected static final int DIALOG_ABOUT_INFO = 0x2001;
	

	// content views
	protected ListView m_listView;
	protected EditText m_search_name;
	protected ExpandableListView m_group_list;
	protected ImageButton m_search_clear;

	@Override
	public void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// setup view elements
		m_DBHelper = new DBAdapter(this);
		// The helper has to be open before the fill calls at the end of onCreate query it.
		m_DBHelper.open();
		m_res = getResources();

		findView();
		setView();
		setListener();
		fillData();
		fillGroupData();
	}

	@Override
	protected void onDestroy() {
		m_DBHelper.close();
		m_DBHelper = null;
		super.onDestroy();
	}

	private void findView() {
		m_listView = (ListView) findViewById(R.id.dev_list);
		m_search_name = (EditText) findViewById(R.id.search_name);
		m_group_list = (ExpandableListView) findViewById(R.id.group_list);
		m_search_clear = (ImageButton) findViewById(R.id.btnSearchClear);
	}

	private void setView() {
		// The empty_list view is shown in place of the flat list while its adapter has no rows.
		m_listView.setEmptyView( findViewById(R.id.empty_list) );
		// Registering both lists sends their long-presses to onCreateContextMenu below.
		registerForContextMenu(m_listView);
		registerForContextMenu(m_group_list);
	}

	private void setListener() {
		m_listView.setOnItemClickListener(itemClick);
		m_search_name.addTextChangedListener(textWatcher);
		m_search_name.setOnFocusChangeListener(focusChange);
		m_group_list.setOnChildClickListener(groupChildClick);
		m_search_clear.setOnClickListener(buttonClick);
	}

	private AdapterView.OnItemClickListener itemClick = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			LogUtils.d(TAG, " DeviceList(parent): onItemClick");
			// The network check comes first; offline, a timeout toast appears and nothing is
			// started.
			if(NetUtils.checkNetworkStatus(DeviceList.this)==false){
				Toast toast = Toast.makeText(DeviceList.this, R.string.msg_time_out, Toast.LENGTH_LONG);
				toast.show();
				return;
			}
			DeviceInfoM.g_CanAutoRunSwitchDVR = true;
			LogUtils.d("@@@@@@@@ DeviceInfoM.g_CanAutoRunSwitchDVR="+DeviceInfoM.g_CanAutoRunSwitchDVR);
			// CursorAdapter takes row ids from the cursor's _id column, so id is the database key
			// that get expects.
			startMultiViewActivityByDeviceID( id );
		}
	};
	
	private ExpandableListView.OnChildClickListener groupChildClick = new ExpandableListView.OnChildClickListener() {
		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			LogUtils.d(TAG, " ExpandableListView.OnChildClickListener(parent): onChildClick");
			
			if(NetUtils.checkNetworkStatus(DeviceList.this)==false){
				Toast toast = Toast.makeText(DeviceList.this, R.string.msg_time_out, Toast.LENGTH_LONG);
				toast.show();
				// Returning true marks the click as consumed, offline or not.
				return true;
			}
			DeviceInfoM.g_CanAutoRunSwitchDVR = true;
			startMultiViewActivityByDeviceID(id);
			
			return true;
		}
	};

	
	/**
	 * Copies the stored connection fields into MultiView extras: the "protocol" column goes out as
	 * "productType", "conn_method" as "connMethod", and "dbid" carries the id itself. The cursor
	 * is read at once, so get must return it positioned on the row.
	 */
	protected void startMultiViewActivityByDeviceID(long iDeviceID)
	{
		LogUtils.d( " iDeviceID=" + iDeviceID);
		Intent i = new Intent(this, MultiView.class);

		Cursor db_cursor = m_DBHelper.get(iDeviceID);
		i.putExtra( "name", db_cursor.getString(db_cursor.getColumnIndex("name")) );
		i.putExtra( "username", db_cursor.getString(db_cursor.getColumnIndex("username")) );
		i.putExtra( "password", db_cursor.getString(db_cursor.getColumnIndex("password")) );
		i.putExtra( "ip", db_cursor.getString(db_cursor.getColumnIndex("ip")) );
		i.putExtra( "port", db_cursor.getString(db_cursor.getColumnIndex("port")) );
		i.putExtra( "productType", db_cursor.getInt(db_cursor.getColumnIndex("protocol")) );
		i.putExtra( "model", db_cursor.getInt(db_cursor.getColumnIndex("model")) );
		i.putExtra( "media", db_cursor.getInt(db_cursor.getColumnIndex("media")) );
		i.putExtra( "connMethod", db_cursor.getInt(db_cursor.getColumnIndex("conn_method")) );
		i.putExtra("dbid", iDeviceID);
		db_cursor.close();
		// The result comes back through onActivityResult with ACTIVITY_LIVEVIEW as the request
		// code.
		startActivityForResult(i, ACTIVITY_LIVEVIEW);
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		public void onTextChanged( CharSequence s, int start, int before, int count ) {
			  // Each text change builds new cursors and adapters for both lists.
			  fillData();
			  fillGroupData();
		}

		public void beforeTextChanged( CharSequence s, int start, int count, int after ) {
		}

		public void afterTextChanged( Editable s ) {
		} 
	};

	private View.OnFocusChangeListener focusChange = new View.OnFocusChangeListener()
	{
		public void onFocusChange( View v, boolean hasFocus ) {
			// The soft keyboard is hidden when the search box loses focus; HIDE_NOT_ALWAYS leaves
			// it up if the user opened it explicitly.
			if( hasFocus == false ) {
				InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService( Context.INPUT_METHOD_SERVICE );
				imm.hideSoftInputFromWindow( v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS );
			}
		}

	};

	private View.OnClickListener buttonClick = new View.OnClickListener()
	{
		public void onClick( View v ) {
			// Clearing the text also notifies textWatcher, which refills both lists; the calls
			// below refill them again.
			m_search_name.setText("");
			fillData();
			fillGroupData();
		}

	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// The base refreshes on every result; DVRList overrides this with its live-view case.
		super.onActivityResult(requestCode, resultCode, intent);
		
		fillData();
		fillGroupData();
	}

	/**
	 * The default fill lists all devices with no keyword filter.
	 */
	protected void fillData() {
		m_DeviceCursor = m_DBHelper.getAll();
		startManagingCursor( m_DeviceCursor );

		//Collect Resposive User Interface Resources
		MyCursorAdapter notes = new MyCursorAdapter( this, m_DeviceCursor, true );
		m_listView.setAdapter( notes );
	}

	/**
	 * Empty by default, so the group list gets no adapter unless a subclass overrides this.
	 */
	protected void fillGroupData() {
	}
	
	protected class MyCursorAdapter extends CursorAdapter
	{
		public MyCursorAdapter( Context context, Cursor c, boolean autoRequery ) 
		{
			// autoRequery is accepted but not passed on; the two-argument super constructor is
			// used.
			super( context, c );
		}

		public void bindView(View view, Context context, Cursor cursor) {
		}
		
		public View newView( Context context, Cursor cursor, ViewGroup parent )
		{
			return (null);
		}
	}

	protected class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		}

		@Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // For a CursorTreeAdapter a null children cursor means the group has no children.
            return null;
        }
	}

	@Override
	public void onCreateContextMenu( ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo ) {
		// The kind of row is found by the simple class name of the menu info.
		String infoClassName = menuInfo.getClass().getSimpleName();
		LogUtils.d( TAG, "infoClassName=" + infoClassName );
		if ( infoClassName.equalsIgnoreCase( "AdapterContextMenuInfo" ) == true ) {
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				LogUtils.e(TAG, "bad menuInfo", e);
				return;
			}

			// getItem on a CursorAdapter returns the cursor moved to that position, so the header
			// reads that row's "name".
			Cursor cursor = (Cursor) m_listView.getAdapter().getItem(info.position);

			if (cursor == null) {
				// For some reason the requested item isn't available, do nothing
				return;
			}

			// Setup the menu header
			menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name")));
			super.onCreateContextMenu(menu, view, menuInfo);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.device_list_context_menu, menu);
		} else if(infoClassName.equalsIgnoreCase("ExpandableListContextMenuInfo") == true) {
	    	ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;

			// The packed position holds the row type, group index and child index; the child index
			// is used only for child rows.
			int type = ExpandableListView.getPackedPositionType(info.packedPosition);
			int group = ExpandableListView.getPackedPositionGroup(info.packedPosition);
			int child = ExpandableListView.getPackedPositionChild(info.packedPosition);
			
			Cursor cursor = null;

			// Group headers get the group menu, child rows the device menu; any other type adds
			// nothing.
			if (type == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
				cursor = (Cursor)m_group_list.getExpandableListAdapter().getGroup(group);
				
				if (cursor == null) {
					// For some reason the requested item isn't available, do nothing
					return;
				}
				
				// Setup the menu header
				menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name")));
				super.onCreateContextMenu(menu, view, menuInfo);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.group_list_context_menu, menu);
			} else if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
				cursor = (Cursor)m_group_list.getExpandableListAdapter().getChild(group, child);

				if (cursor == null) {
					// For some reason the requested item isn't available, do nothing
					return;
				}
				
				// Setup the menu header
				menu.setHeaderTitle(cursor.getString(cursor.getColumnIndex("name")));
				super.onCreateContextMenu(menu, view, menuInfo);
				MenuInflater inflater = getMenuInflater();
				inflater.inflate(R.menu.device_list_context_menu, menu);
			}
	    }
	}

	/**
	 * Every selection is consumed here; DVRList overrides this and falls back to it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// do nothings
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog( int id ) {
		Dialog dialog = null;

		switch( id ) {
			case DIALOG_ABOUT_INFO: {
				PackageInfo pInfo = null;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0 );
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				dialog = new AlertDialog.Builder(this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.alert_dialog_title)
					.setMessage( String.format( getResources().getString( R.string.alert_dialog_info_details),  pInfo.versionName))
					.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
						// The OK button adds no action; AlertDialog dismisses itself on the click.
						public void onClick( DialogInterface dialog, int whichButton ) {
						}
					})
					.create();
		}
			break;

			default: {
				return( null );
			}
		}

		return( dialog );
	}

}
