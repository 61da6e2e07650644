/*
 * Lists camera records, those with protocol 1, using the database helper, list views and search
 * box inherited from DeviceList. fillData fills a flat list through MyCursorAdapter, and
 * fillGroupData fills an expandable list of groups whose children are queried per group; both
 * filter by the trimmed search text. onContextItemSelected treats plain list entries and group
 * children as devices and other entries as groups. It opens CameraEdit or GroupEdit with the row
 * id, deletes and refreshes both lists, or opens the live view once the network check passes.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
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

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.net.NetUtils;

public class CameraList extends DeviceList {
	/**
	 * Binds each device row to name, address, model name and a media-type icon.
	 */
	protected class MyCursorAdapter extends CursorAdapter {
		private LayoutInflater m_inflater;
		private int m_nameIdx, m_ipIdx, m_modelIdx, m_mediaIdx;

		public MyCursorAdapter(Context context, Cursor c, boolean autoRequery) {
			super(context, c, autoRequery);
			// Column positions are read once from the cursor given at construction and reused for
			// every bound row.
			getIndex(c);
			m_inflater = LayoutInflater.from(context);
		}

		private void getIndex(Cursor c) {
			m_nameIdx = c.getColumnIndex("name");
			m_ipIdx = c.getColumnIndex("ip");
			m_modelIdx = c.getColumnIndex("model");
			m_mediaIdx = c.getColumnIndex("media");
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (view == null)
				view = m_inflater.inflate(R.layout.device_list, null);
			ImageView imageView_mediatype = (ImageView) view.findViewById(R.id.imageview_media_type);
			TextView textView_name = (TextView) view.findViewById(R.id.textview_name);
			TextView textView_info = (TextView) view.findViewById(R.id.textview_info);
			TextView textView_model = (TextView) view.findViewById(R.id.textview_model);
			textView_name.setText(cursor.getString(m_nameIdx));
			textView_info.setText(cursor.getString(m_ipIdx));
			int model_id1 = cursor.getInt(m_modelIdx);
			// The stored model id is shown as its model name rather than the number.
			CameraModelList tmpCameraModel = CameraModelList.ById((model_id1));
			textView_model.setText(tmpCameraModel.GetModelName());
			int media = cursor.getInt(m_mediaIdx);
			// Media 0 shows the MJPEG icon; 1 or any other value hides it with INVISIBLE, so the
			// row keeps its space.
			switch (media) {
			case 0:
				imageView_mediatype.setVisibility(View.VISIBLE);
				imageView_mediatype.setImageResource(R.drawable.mjpeg);
				break;
			case 1:
				imageView_mediatype.setVisibility(View.INVISIBLE);
				break;
			default:
				imageView_mediatype.setVisibility(View.INVISIBLE);
				break;
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = m_inflater.inflate(R.layout.device_list, null);
			return view;
		}
	}

	protected class MyExpandableListAdapter extends SimpleCursorTreeAdapter {
		public MyExpandableListAdapter(Cursor cursor, Context context, int groupLayout, int childLayout, String[] groupFrom, int[] groupTo, String[] childrenFrom, int[] childrenTo) {
			super(context, cursor, groupLayout, groupFrom, groupTo, childLayout, childrenFrom, childrenTo);
		}

		@Override
		protected Cursor getChildrenCursor(Cursor groupCursor) {
			// Each group's children are the devices linked to that group's "_id" under protocol
			// "1".
			int nIndex = groupCursor.getColumnIndex("_id");
			long groupID = groupCursor.getLong(nIndex);
			return m_DBHelper.getGroupListDevice("1", groupID);
		}
	}

	@Override
	protected void fillData() {
		String searchCondition = m_search_name.getText().toString().trim();
		m_DeviceCursor = m_DBHelper.getByProtocol(1, searchCondition);
		// Managed cursors follow the activity lifecycle, so the list does not close this one
		// itself.
		startManagingCursor(m_DeviceCursor);

		MyCursorAdapter listAdapter = new MyCursorAdapter(this, m_DeviceCursor, true);
		m_listView.setAdapter(listAdapter);
	}

	@Override
	protected void fillGroupData() {
		String searchCondition = m_search_name.getText().toString().trim();
		Cursor groupCursor = m_DBHelper.getGroupByKeyword("1", searchCondition);
		startManagingCursor(groupCursor);
		String[] from = new String[] { "name" };
		int[] to = new int[] { R.id.list_group_name };
		String[] device_from = new String[] { "name" };
		int[] device_to = new int[] { R.id.group_list_device_name };

		MyExpandableListAdapter mAdapter = new MyExpandableListAdapter(groupCursor, this, R.layout.group_list, R.layout.group_device_list, from, to, device_from, device_to);
		m_group_list.setAdapter(mAdapter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		long id;
		// The two lists produce different menu info types, and the simple class name tells them
		// apart.
		String cName = item.getMenuInfo().getClass().getSimpleName();
		// Starts as group, so a menu info of any other type is handled with the group actions.
		int positionType = ExpandableListView.PACKED_POSITION_TYPE_GROUP;
		if (cName.equalsIgnoreCase("AdapterContextMenuInfo")) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			id = info.id;
		} else if (cName.equalsIgnoreCase("ExpandableListContextMenuInfo")) {
			ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) item.getMenuInfo();
			id = info.id;
			positionType = ExpandableListView.getPackedPositionType(info.packedPosition);
		} else {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			id = info.id;
		}

		// plain list items and group children are devices, everything else is a group
		if (cName.equalsIgnoreCase("AdapterContextMenuInfo") || positionType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
			switch (item.getItemId()) {
			case R.id.context_edit:
				Intent edit_intent = new Intent(this, CameraEdit.class);
				edit_intent.putExtra("_id", id);
				// Device and group edits use the same request code 4097.
				startActivityForResult(edit_intent, 4097);
				return true;
			case R.id.context_delete:
				// Both lists are requeried only when the delete reports success, because the
				// device can appear in each.
				if (m_DBHelper.delete(id)) {
					fillData();
					fillGroupData();
				}

				return true;
			case R.id.context_view:
				// Without a network the live view is not opened and a timeout toast is shown.
				if (NetUtils.checkNetworkStatus(this)) {
					startMultiViewActivityByDeviceID(id);
				} else {
					Toast.makeText(this, R.string.msg_time_out, Toast.LENGTH_LONG).show();
				}
				return true;
			}
		} else {
			switch (item.getItemId()) {
			case R.id.group_context_edit:
				Intent edit_intent = new Intent(this, GroupEdit.class);
				edit_intent.putExtra("_id", id);
				startActivityForResult(edit_intent, 4097);

				return true;
			case R.id.group_context_delete:
				if (m_DBHelper.deleteGroup(id)) {
					fillData();
					fillGroupData();
				}
				return true;
			}
		}
		// Item ids not matched above fall through to DeviceList.
		return super.onContextItemSelected(item);
	}
}
