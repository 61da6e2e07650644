/*
 * Creates or edits a device group: it lists the devices for one product type as a multiple-choice
 * list, then stores the group name and its member devices. showViews takes the group id and
 * product type from the intent extras or from the group row. populateFields pre-checks the devices
 * already in the group, and each click toggles an entry in the positionHide map, keyed by device
 * row id. On Done, updateData inserts or renames the group and passes the map to
 * DBAdapter.updateDevice; the connection opened in onCreate is closed in onDestroy.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.HashMap;

public class GroupEdit extends Activity {
    private final String LOG_TAG = this.getClass().getSimpleName().toString();

    private DBAdapter m_DBHelper;
    private EditText m_editGroupName;
    private Button m_editDone;
    private Button m_editCancel;

    /**
     * Group row id: null or 0 means a new group, and any other value edits that group.
     */
    private Long m_rowId = null;
    /**
     * Product type as text: when editing it comes from the group's protocol column, otherwise from
     * the "productType" extra, or "0" when there are no extras.
     */
    private String mProductType = null;
    private boolean m_writeData = true;
    private DeviceCursorAdapter deviceAdapter;

    private ListView listView;
    /**
     * Maps a device row id to a membership flag. A missing key and false both mean unchecked, and
     * the whole map, false entries included, is passed to updateDevice.
     */
    private HashMap<Long, Boolean> positionHide = new HashMap<Long, Boolean>();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the open call in onCreate, so the connection lasts as long as the activity.
        m_DBHelper.close();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_DBHelper = new DBAdapter(this);
        m_DBHelper.open();

        setContentView(R.layout.group_edit);
        findView();
        setListener();
        showViews(savedInstanceState);
    }

    private void findView() {
        m_editGroupName = (EditText) findViewById(R.id.edit_group_name);
        m_editDone = (Button) findViewById(R.id.edit_done);
        m_editCancel = (Button) findViewById(R.id.edit_cancel);
        listView = (ListView) findViewById(R.id.group_list);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setEmptyView(findViewById(R.id.empty_list));
    }

    private void setListener() {
        m_editDone.setOnClickListener(doneEdit);
        m_editCancel.setOnClickListener(cancelEdit);
        listView.setOnItemClickListener(clickDevice);
    }

    private void showViews(Bundle savedInstanceState) {
        Bundle extras = getIntent().getExtras();
        // Check from the saved Instance
        if (m_rowId == null) {
            // 來新增view or 更新view
            m_rowId = (extras != null) ? extras.getLong("_id") : null;
            // Bundle.getLong returns 0 when "_id" is absent, so an intent without an id is treated
            // as a new group.
            if (m_rowId != null && m_rowId != 0) {
                Cursor groupCursor = m_DBHelper.getGroup(m_rowId);

                // Reads the name column from the cursor returned by getGroup and fills the name
                // field with it.
                m_editGroupName.setText(groupCursor.getString(groupCursor.getColumnIndex("name")));
                // The numeric protocol column is turned into text so it has the same form as the
                // "productType" extra.
                mProductType = String.valueOf(groupCursor.getLong(groupCursor.getColumnIndex("protocol")));
                groupCursor.close();
            }
        }
        // Only an existing group sets the type above; a new group takes it from the extras.
        if (mProductType == null) {
            mProductType = (extras != null) ? extras.getString("productType") : "0";
        }
        populateFields();
    }

    private void populateFields() {
        Cursor deviceCursor = m_DBHelper.getGroupDevice(mProductType, m_rowId);
        // The activity manages this cursor, so it is not closed here.
        startManagingCursor(deviceCursor);

        // When editing, one pass marks each device whose group_id equals this group as checked,
        // unless the map already has it. For example, devices 3 and 5 in group 2 give {3=true,
        // 5=true}. The cursor is then rewound for the adapter.
        if (m_rowId != 0) {
            if (deviceCursor.moveToFirst()) {
                Long group_id, device_id;
                do {
                    group_id = deviceCursor.getLong(deviceCursor.getColumnIndex("group_id"));
                    device_id = deviceCursor.getLong(deviceCursor.getColumnIndex("_id"));

                    if (group_id.equals(m_rowId)) {
                        Boolean iscontinue = positionHide.get(device_id);
                        if (iscontinue == null) {
                            positionHide.put(device_id, true);
                            // In a do-while, continue jumps to the moveToNext condition, so the
                            // loop still advances.
                            continue;
                        }
                    }
                } while (deviceCursor.moveToNext());
                deviceCursor.moveToFirst();
            }
        }
        deviceAdapter = new DeviceCursorAdapter(this, deviceCursor);
        listView.setAdapter(deviceAdapter);
    }

    private View.OnClickListener doneEdit = new View.OnClickListener() {
        public void onClick(View view) {
            LogUtils.d(LOG_TAG, "doneEdit");
            m_writeData = true;
            if (m_writeData) {
                // Both branches make the same call; updateData itself chooses between insert and
                // update. The screen closes only on success, so a failed save keeps the user's
                // input.
                if (m_rowId != null && m_rowId != 0) {
                    if (updateData(mProductType, m_rowId)) {
                        GroupEdit.this.finish();
                    }
                } else {
                    if (updateData(mProductType, m_rowId)) {
                        GroupEdit.this.finish();
                    }
                }
            }
        }
    };
    private View.OnClickListener cancelEdit = new View.OnClickListener() {
        public void onClick(View v) {
            LogUtils.d(LOG_TAG, "cancelEdit");
            m_writeData = false;
            GroupEdit.this.finish();
        }
    };

    /**
     * Rejects an empty name with a toast. A new group is inserted, and its members are stored
     * under the new id, where -1 means the insert failed. An existing group is renamed, and its
     * members are stored under its current id. The first failing step returns false.
     */
    private boolean updateData(String device_productype, Long group_id) {
        String groupName;
        if (m_editGroupName.getText().length() != 0) {
            groupName = m_editGroupName.getText().toString();
        } else {
            Toast.makeText(this, getString(R.string.group_name_empty), Toast.LENGTH_LONG).show();
            return false;
        }

        if (group_id == null || group_id == 0) {
            Long id = m_DBHelper.insertGroup(groupName, device_productype);
            if (id != (-1)) {
                return m_DBHelper.updateDevice(id, positionHide);
            }
            return false;
        } else {
            if (m_DBHelper.updateGroup(group_id, groupName)) {
                return m_DBHelper.updateDevice(group_id, positionHide);
            }
            return false;
        }
    }

    private AdapterView.OnItemClickListener clickDevice = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            LogUtils.d(LOG_TAG, "clickDevice" + "-id=" + id);
            // A missing key becomes true and an existing flag is inverted; the key is the id
            // CursorAdapter takes from the cursor's "_id" column.
            Boolean iscontinue = positionHide.get(id);
            if (iscontinue == null) {
                positionHide.put(id, true);
            } else {
                positionHide.put(id, !positionHide.get(id));
            }
            // The redraw makes bindView read the map again, so the checkmarks follow the map.
            deviceAdapter.notifyDataSetChanged();
        }
    };

    /**
     * On each redraw, binds a device row's name and checkmark from the cursor and positionHide, so
     * the map, not the ListView's own choice state, decides what is shown.
     */
    protected class DeviceCursorAdapter extends CursorAdapter {

        public DeviceCursorAdapter(Context con, Cursor cur) {
            super(con, cur);
        }

        public void bindView(View view, Context context, Cursor cur) {
            CheckedTextView deviceCheck = (CheckedTextView) view.findViewById(R.id.device_choose);
            deviceCheck.setText(cur.getString(cur.getColumnIndex("name")));
            long device_id = cur.getLong(cur.getColumnIndex("_id"));
            Boolean iscontinue = positionHide.get(device_id);
            if (iscontinue == null) {
                deviceCheck.setChecked(false);

            } else {
                if (positionHide.get(device_id)) {
                    deviceCheck.setChecked(true);
                } else {
                    deviceCheck.setChecked(false);
                }
            }


        }

        public View newView(Context con, Cursor cur, ViewGroup parent) {
            LayoutInflater infla = LayoutInflater.from(parent.getContext());
            // Inflating with the parent and false applies its layout parameters without attaching
            // the view; the list attaches it itself.
            View view = infla.inflate(R.layout.group_choose_list_item, parent, false);
            return view;
        }
    }

}
