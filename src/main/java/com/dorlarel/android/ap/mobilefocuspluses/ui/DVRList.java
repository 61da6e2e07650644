/*
 * Fills the flat device list and the expandable group list from the database. Both are filtered by
 * the trimmed search-box text and by the protocol value 0. The flat list binds name, "ip:port",
 * model name and a media icon for each row, and the group list fetches each group's devices when a
 * group needs its children. Context-menu choices edit, delete or view a device, or edit or delete
 * a group. Deleting a device whose model DVRModelList.isXMS accepts also starts a background
 * notify-server request and sends a broadcast; both lists are rebuilt after deletions and most
 * returned activities.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.SimpleCursorTreeAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.NetUtils;

public class DVRList extends DeviceList {
	private static final String TAG = DVRList.class.getCanonicalName();
	@Override
	protected void fillData() {
		// The keyword is read again on every call, so the inherited text watcher re-filters both
		// lists by calling this method on each edit.
		String keyword = m_search_name.getText().toString().trim();
		
		// The protocol is passed as the number 0 here; the group and group-child queries below
		// pass the same value as the string "0".
		m_DeviceCursor = m_DBHelper.getByProtocol(0, keyword);
		// startManagingCursor ties the new cursor to the activity lifecycle; every call creates
		// and registers another cursor.
		startManagingCursor(m_DeviceCursor);

		//Collect Resposive User Interface Resources
		MyCursorAdapter notes = new MyCursorAdapter(this, m_DeviceCursor, true);
		m_listView.setAdapter(notes);
	}

	@Override
	protected void fillGroupData() {
		String keyword = m_search_name.getText().toString().trim();
		
		// Groups are filtered by the same keyword as devices; the "_id" column of this cursor
		// later keys each group's child query.
		Cursor group = m_DBHelper.getGroupByKeyword("0", keyword);
		startManagingCursor(group);

		// Group rows and child rows each map their own "name" column into their own text view; the
		// constructor takes both layouts before the column arrays, and the super call reorders
		// them.
		MyExpandableListAdapter device_group = new MyExpandableListAdapter(group,
																		this,
																		R.layout.group_list,
																		R.layout.group_device_list,
																		new String[]{"name"},
																		new int[]{R.id.list_group_name},
																		new String[]{"name"},
																		new int[]{R.id.group_list_device_name});
		m_group_list.setAdapter(device_group);
	}

	/**
	 * Replaces the base version, whose getChildrenCursor returns null, so that groups here can
	 * list devices.
	 */
	protected class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childFrom, int[] childTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childFrom, childTo);
		}

		@Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
            // Given the group, we return a cursor for all the children within that group
			int gid = groupCursor.getColumnIndex("_id");
			long group_id = groupCursor.getLong(gid);
			
            return m_DBHelper.getGroupListDevice("0", group_id);
        }
	}

	/**
	 * Column indexes are looked up once, in the constructor, so every cursor this adapter binds is
	 * read with the first cursor's column positions.
	 */
	protected class MyCursorAdapter extends CursorAdapter {
		private LayoutInflater m_inflater;
		private int m_nameIdx;			// database column index
		private int m_ipIdx;			// database column index
		private int m_portIdx;			// database column index
		private int m_modelIdx;		// database column index
		private int m_mediaIdx;		// database column index
		
		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery)	{
			super(context, c, autoRequery);

			// Indexes resolved here are reused for every row in bindView; a column the cursor
			// lacks resolves to -1.
			getIndex(c);
			// Cache the LayoutInflate to avoid asking for a new one each time.
			m_inflater = LayoutInflater.from(context);
		}

		private void getIndex(Cursor cursor)	{
			m_nameIdx = cursor.getColumnIndex("name");
			m_ipIdx = cursor.getColumnIndex("ip");
			m_portIdx = cursor.getColumnIndex("port");
			m_modelIdx = cursor.getColumnIndex("model");
			m_mediaIdx = cursor.getColumnIndex("media");
		}

		public void bindView(View view, Context context, Cursor cursor) {
			try	{
				// CursorAdapter hands in the view made by newView, so this branch runs only when a
				// caller passes null.
				if(view == null)	{
					view = m_inflater.inflate(R.layout.device_list, null);
				}

				ImageView mfmodel = (ImageView)view.findViewById(R.id.imageview_media_type);
				TextView tview_name = (TextView)view.findViewById(R.id.textview_name);
				TextView tview_info = (TextView)view.findViewById(R.id.textview_info);
				TextView tview_model = (TextView)view.findViewById(R.id.textview_model);

				// Set tview_name
				tview_name.setText(cursor.getString(m_nameIdx));

				// Set tview_info
				tview_info.setText(cursor.getString(m_ipIdx) + ":" + cursor.getString(m_portIdx));

				// Set modelname
				if(DVRModelList.ById( cursor.getInt( m_modelIdx ) )!= null ) {
					tview_model.setText(DVRModelList.ById( cursor.getInt( m_modelIdx ) ).GetModelName());
				}

				// Set media type icon
				int mf_model=cursor.getInt(m_mediaIdx);
				// Only media value 0 shows an icon, the mjpeg drawable; 1 and every other value
				// hide it with INVISIBLE, which keeps its layout space.
				switch(mf_model) {
				case 0:
					mfmodel.setVisibility(View.VISIBLE);
					mfmodel.setImageResource(R.drawable.mjpeg);
					break;
				case 1:
					mfmodel.setVisibility(View.INVISIBLE);
					break;
				default:
					mfmodel.setVisibility(View.INVISIBLE);
				}

			}	catch(Exception e)	{
				// A failure while binding one row is logged and that row stays partly filled
				// instead of stopping the list.
				LogUtils.e("#### Exception:" + e.getMessage(), e);
			}
		}

		public View newView(Context context, Cursor cursor, ViewGroup parent)	{
			// Each call inflates a new device_list row with no parent; bindView then fills it.
			View view = m_inflater.inflate(R.layout.device_list, null);
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		LogUtils.d(TAG, " DVRList:onActivityResult: requestCode=" + requestCode + ", resultCode="+resultCode+ "IntentData=" + intent);
		// A live-view activity ending with result 1 makes this pass the returned intent to
		// startActivityForResult under the same request code; every other result rebuilds both
		// lists so edits made elsewhere appear.
		if (requestCode == ACTIVITY_LIVEVIEW && resultCode == 1){
			LogUtils.d(TAG, " DVRList:onActivityResult: Enter ACTIVITY_LIVEVIEW");
			
			Intent intentX = new Intent(this,MultiView.class);
			intentX.putExtras(intent.getExtras());
			startActivityForResult(intent, ACTIVITY_LIVEVIEW);
		} else {
			fillData();
			fillGroupData();
		}
		
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		LogUtils.d(TAG, " DVRList(child): onContextItemSelected");
		// Menu info is told apart by simple class name: flat-list rows give
		// AdapterContextMenuInfo, expandable-list rows give ExpandableListContextMenuInfo.
		String infoClassName = item.getMenuInfo().getClass().getSimpleName();
		long s_id = 0;
		// type stays 0 for the flat list, the same value as PACKED_POSITION_TYPE_GROUP, so the
		// device branch below tests the class name as well as type.
		int type = 0;

		if (infoClassName.equalsIgnoreCase("AdapterContextMenuInfo") == true) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			s_id = info.id;
		} else if (infoClassName.equalsIgnoreCase("ExpandableListContextMenuInfo") == true) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			s_id = info.id;
			type = ExpandableListView.getPackedPositionType(info.packedPosition);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			s_id = info.id;
		}

		// Device actions serve flat-list rows and group children; group headers take the else
		// branch with the group menu items.
		if (infoClassName.equalsIgnoreCase("AdapterContextMenuInfo") == true || type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			switch (item.getItemId()) {
				case R.id.context_edit:
					Intent e = new Intent(this, DVREdit.class);
					e.putExtra("_id", s_id);
					startActivityForResult(e, ACTIVITY_EDIT);
					return true;
	
				case R.id.context_delete:
					// Delete From db
					Cursor targetDevice = m_DBHelper.get(s_id);
					// The cursor is read at once, so get must return it already positioned on the
					// device row.
					int modelId = targetDevice.getInt(targetDevice.getColumnIndex("model"));
					if(DVRModelList.isXMS(modelId))
					{
						String ip = targetDevice.getString(targetDevice.getColumnIndex("ip"));
						String port = targetDevice.getString(targetDevice.getColumnIndex("port"));
						String username = targetDevice.getString(targetDevice.getColumnIndex("username"));
						String password = targetDevice.getString(targetDevice.getColumnIndex("password"));
						// The stored address and credentials go to a background request; the
						// broadcast below carries this device id under "_id" along with a fixed
						// menu_item code.
						deleteNotifyServer(ip,port,username,password);
		
						Intent i = new Intent("com.dorlarel.android.ap.mobilefocuspluses.event_list_menu");
						Bundle bundle = new Bundle();
						bundle.putInt("menu_item", -32505273);
						bundle.putLong("_id", s_id);
						i.putExtras(bundle);
						this.sendBroadcast(i);
					}
					// The cursor is closed before the row is deleted, and both lists refresh only
					// when delete reports success.
					targetDevice.close();
		
					if(m_DBHelper.delete(s_id)) {
						fillData();
						fillGroupData();
					}
					
					return true;
	
				case R.id.context_view:
					// Without a network a timeout toast is shown and the selection still counts as
					// handled.
					if(NetUtils.checkNetworkStatus(this)==false){
						Toast toast = Toast.makeText(this, R.string.msg_time_out, Toast.LENGTH_LONG);
						toast.show();
						return true;
					}
					startMultiViewActivityByDeviceID(s_id);
					return true;
			}
		} else {
			switch (item.getItemId()) {
				case R.id.group_context_edit:
					Intent intent = new Intent(this, GroupEdit.class);
					intent.putExtra("_id", s_id);
					startActivityForResult(intent, ACTIVITY_EDIT);
					return true;
	
				case R.id.group_context_delete:
					if (m_DBHelper.deleteGroup(s_id)) {
						fillData();
						fillGroupData();
					}
					return true;
	
				default:
					// Unmatched group items go to DeviceList, which returns true.
					return super.onContextItemSelected(item);
			}
		}
		
		// Reached only by device rows whose item id matches none of the three device cases.
		return super.onContextItemSelected(item);
	}
	

	/**
	 * The request result is passed to onPostExecute, which does nothing further with it, so the
	 * local delete in the caller goes ahead whatever the server answers.
	 */
	private void deleteNotifyServer(final String ip,final String port,final String username,final String password)
	{

		new AsyncTask<String, Void, Long> () {
		
			@Override
			protected Long doInBackground(String... args) {
				// The request names this phone by the ids getDeviceID sets.
				((AppController) getApplication()).getDeviceID();
				// args arrive in the order given to execute (ip, port, username, password); the
				// int result is widened to long.
				return (long) DVREdit.doDeleteNotifyServer(args[0],args[1],args[2],args[3]);
			}

			@Override
			protected void onPostExecute(Long result)
			{
				super.onPostExecute(result);
			}
		}.execute(ip,port,username,password);
		
	}
}
