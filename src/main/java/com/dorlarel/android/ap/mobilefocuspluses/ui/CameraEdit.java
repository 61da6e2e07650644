/*
 * Shows a form for creating or editing one camera record, using a DBAdapter opened in onCreate and
 * closed in onDestroy. onCreate builds the model spinner, binds the views, attaches listeners and
 * then calls showViews. showViews loads the row when the launching intent carries an "_id" extra;
 * otherwise it sets the media toggle from the default source type. The model spinner sets
 * mModel_ID1 and hides the port and media controls for RTSP models, and the media toggle sets
 * mStreamSourceType. Done calls updateData or insertData depending on whether m_rowId is set, and
 * closes the screen only on success; device search fills the form from the picked device.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CameraEdit extends Activity {
	protected EditText m_editName, m_editUsername, m_editPassword, m_editIP, m_editPort;
	protected Spinner m_editModel, m_SpinnerModel;
	protected ToggleButton m_editMedia;
	protected Button m_editDone, m_editCancel, m_editDeviceSearch;
	/**
	 * Cursor column positions, filled by getIndex each time populateFields reads a row.
	 */
	protected int m_nameIdx, m_usernameIdx, m_passwordIdx, m_ipIdx, m_portIdx, m_modelIdx, m_mediaIdx;

	/**
	 * These equal the values of View.INVISIBLE, VISIBLE and GONE, so they can be passed straight
	 * to setVisibility.
	 */
	public static final int INVISIBLE = 4;
	public static final int VISIBLE = 0;
	public static final int GONE = 8;

	protected TextView m_textPort;
	protected DBAdapter m_DBHelper;
	/**
	 * Model id written to the "model" column; it stays 0 until getModel resolves a selected name.
	 */
	protected int mModel_ID1 = 0;
	/**
	 * 1 when the media toggle is checked and 0 when it is not; saved to the "media" column and
	 * read back by populateFields.
	 */
	protected int mStreamSourceType = 1;

	protected static final String ModelListTrans = "ModelListTrans";

	protected ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();

	/**
	 * Null means a new record, so Done inserts; a value means Done updates that row.
	 */
	protected Long m_rowId = null;
	private static final Class<CameraEdit> TAG = CameraEdit.class;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		m_DBHelper.close();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened before showViews because populateFields queries it during onCreate.
		m_DBHelper = new DBAdapter(this);
		m_DBHelper.open();

		setContentView(R.layout.device_edit);

		// Must run before findView: m_SpinnerModel and m_editModel both refer to the edit_model
		// spinner, and the adapter has to be set first.
		createSpinnerModel();
		findView();

		((TextView) findViewById(R.id.text_ip)).setVisibility(VISIBLE);
		m_editPort.setVisibility(VISIBLE);
		((Spinner) findViewById(R.id.spinner_conn_method)).setVisibility(INVISIBLE);

		// Listeners are attached before showViews, so the spinner selection made while a row is
		// loaded goes through getModel and sets mModel_ID1.
		setListener();
		showViews(savedInstanceState);
	}

	protected void createSpinnerModel() {
		m_SpinnerModel = (Spinner) findViewById(R.id.edit_model);
		ArrayAdapter<CameraModelList> adapter = new ArrayAdapter<CameraModelList>(this, android.R.layout.simple_dropdown_item_1line, CameraModelList.getSortList());
		m_SpinnerModel.setAdapter(adapter);
	}

	protected void findView() {
		m_editName = (EditText) findViewById(R.id.edit_name);
		m_editUsername = (EditText) findViewById(R.id.edit_username);
		m_editPassword = (EditText) findViewById(R.id.edit_password);
		m_editIP = (EditText) findViewById(R.id.edit_ip);
		m_textPort = (TextView) findViewById(R.id.text_port);
		m_editPort = (EditText) findViewById(R.id.edit_port);
		m_editModel = (Spinner) findViewById(R.id.edit_model);
		m_editMedia = (ToggleButton) findViewById(R.id.btn_media);
		m_editDone = (Button) findViewById(R.id.edit_done);
		m_editCancel = (Button) findViewById(R.id.edit_cancel);
		m_editDeviceSearch = (Button) findViewById(R.id.edit_device_search);
	}

	protected void setListener() {
		m_SpinnerModel.setOnItemSelectedListener(getModel);
		m_editMedia.setOnClickListener(getMedia);
		m_editDone.setOnClickListener(doneEdit);
		m_editCancel.setOnClickListener(cancelEdit);
		m_editDeviceSearch.setOnClickListener(deviceSearch);
	}

	protected void showViews(Bundle bundle) {
		// The bundle argument is not read; the row id comes only from the intent extras.
		if (m_rowId == null) {
			Bundle extras = getIntent().getExtras();
			// Bundle.getLong returns 0 for a missing key, so extras without "_id" give row 0
			// rather than null.
			m_rowId = extras != null ? extras.getLong("_id") : null;
		}

		if (m_rowId != null) {
			populateFields();
		} else {
			// With the default mStreamSourceType of 1, a new record starts with the toggle
			// checked.
			if (mStreamSourceType == 0) {
				m_editMedia.setChecked(false);
			} else {
				m_editMedia.setChecked(true);
			}
		}
	}

	protected void getIndex(Cursor cursor) {
		m_nameIdx = cursor.getColumnIndex("name");
		m_usernameIdx = cursor.getColumnIndex("username");
		m_passwordIdx = cursor.getColumnIndex("password");
		m_ipIdx = cursor.getColumnIndex("ip");
		m_portIdx = cursor.getColumnIndex("port");
		m_modelIdx = cursor.getColumnIndex("model");
		m_mediaIdx = cursor.getColumnIndex("media");
	}

	/**
	 * Loads the row for m_rowId, copies each column into its widget, sets the model and media
	 * state, then closes the cursor.
	 */
	protected void populateFields() {
		Cursor device = m_DBHelper.get(m_rowId);
		getIndex(device);
		m_editName.setText(device.getString(m_nameIdx));
		m_editUsername.setText(device.getString(m_usernameIdx));
		m_editPassword.setText(device.getString(m_passwordIdx));
		m_editIP.setText(device.getString(m_ipIdx));
		m_editPort.setText(device.getString(m_portIdx));
		m_editModel.setSelection(CameraModelList.getSortListPositionById(device.getInt(m_modelIdx)));
		int modelPos = CameraModelList.getSortListPositionById(device.getInt(m_modelIdx));
		LogUtils.d(TAG, "populateFields() = " + modelPos);

		// Keeping the stored value means Done saves it unchanged unless the user flips the toggle.
		mStreamSourceType = device.getInt(m_mediaIdx);

		if (mStreamSourceType == 0) {
			m_editMedia.setChecked(false);
		} else {
			m_editMedia.setChecked(true);
		}

		device.close();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Returns the id from DBAdapter.insert, or -1 when the address or name is empty. The port
	 * falls back to 80 if it is blank or does not parse: "8080" becomes 8080, while "" or "abc"
	 * becomes 80. The fixed 1 matches the protocol CameraList filters on.
	 */
	protected long insertData() {
		int strToInt = 0;
		String deviceName = m_editName.getText().toString();
		String username = m_editUsername.getText().toString();
		String password = m_editPassword.getText().toString();
		String ip = m_editIP.getText().toString();
		// The address is checked first, so an empty one gives a long toast before the name check
		// runs.
		if (m_editIP.getText().length() == 0) {
			Toast.makeText(this, getString(R.string.msg_check_all_item), Toast.LENGTH_LONG).show();
			return -1;
		}

		if (m_editPort.getText().length() != 0) {
			try {
				strToInt = Integer.parseInt(m_editPort.getText().toString());
			} catch (Exception e) {
				strToInt = 80;
			}
		} else {
			strToInt = 80;
		}
		LogUtils.d(TAG, "insertData - mModel_ID1 = " + mModel_ID1);

		int nStreamSource = mStreamSourceType;

		if (checkData(deviceName, strToInt)) {
			// insert to DB
			return m_DBHelper.insert(deviceName, username, password, ip, strToInt, 1, mModel_ID1, nStreamSource, false, 0);
		} else {
			return -1;
		}
	}

	/**
	 * Parses the port the same way as insertData and passes m_rowId with the form values to
	 * DBAdapter.update, returning its result or false when the name is empty.
	 */
	protected boolean updateData() {
		int strToInt = 0;
		String deviceName = m_editName.getText().toString();
		String username = m_editUsername.getText().toString();
		String password = m_editPassword.getText().toString();
		String ip = m_editIP.getText().toString();
		if (m_editPort.getText().length() != 0) {
			try {
				strToInt = Integer.parseInt(m_editPort.getText().toString());
			} catch (Exception e) {
				strToInt = 80;
			}
		} else {
			strToInt = 80;
		}
		int model = mModel_ID1;
		LogUtils.d(TAG, "updateData - model = " + model);
		int nStreamSource = mStreamSourceType;

		if (checkData(deviceName, strToInt)) {
			// update to DB
			return m_DBHelper.update(m_rowId, deviceName, username, password, ip, strToInt, 1, mModel_ID1, nStreamSource, false, 0);
		} else {
			return false;
		}
	}

	/**
	 * Only an empty name fails; the port argument plays no part in the result.
	 */
	protected boolean checkData(String deviceName, int strToInt) {
		if (deviceName.length() == 0) {
			Toast.makeText(this, getString(R.string.msg_check_all_item), Toast.LENGTH_SHORT).show();
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Maps the spinner's display text back to a CameraModelList entry and switches field
	 * visibility for that model.
	 */
	private AdapterView.OnItemSelectedListener getModel = new AdapterView.OnItemSelectedListener() {

		public void onItemSelected(AdapterView<?> parentView, View view, int position, long id) {
			String modelname = parentView.getSelectedItem().toString();
			CameraModelList data = CameraModelList.ByName(modelname);
			// An unknown name leaves the previous model id and field visibility as they were.
			if (data == null) {
				return;
			}
			mModel_ID1 = data.Getid_1();
			int post = mModel_ID1;
			LogUtils.d(CameraEdit.class, "CameraEdit - getModel = " + post);

			// RTSP models hide the media toggle and both port views, so any typed port is still
			// saved but not shown.
			if (CameraModelList.isRTSP(mModel_ID1)) {
				m_editMedia.setVisibility(GONE);
				m_textPort.setVisibility(GONE);
				m_editPort.setVisibility(GONE);
			} else {
				m_editMedia.setVisibility(VISIBLE);
				m_textPort.setVisibility(VISIBLE);
				m_editPort.setVisibility(VISIBLE);
			}
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	};

	protected View.OnClickListener getMedia = new View.OnClickListener() {
		public void onClick(View v) {
			mStreamSourceType = ((ToggleButton) v).isChecked() ? 1 : 0;
		}
	};

	/**
	 * Set by the Done and Cancel listeners.
	 */
	private boolean m_writeData = true;

	protected View.OnClickListener doneEdit = new View.OnClickListener() {
		public void onClick(View v) {
			LogUtils.d(CameraEdit.class, "doneEdit");
			m_writeData = true;

			boolean saved = true;
			if (m_writeData) {
				if (m_rowId != null) {
					saved = updateData();
				} else {
					// A result of -1 means insertData rejected the input.
					saved = insertData() != -1;
				}
			}
			// Closes the screen only when the data was saved; otherwise the toast is shown and
			// the input stays for correction.
			if (saved) {
				finish();
			}
		}
	};

	protected View.OnClickListener cancelEdit = new View.OnClickListener() {
		public void onClick(View v) {
			LogUtils.d(CameraEdit.class, "cancelEdit");
			m_writeData = false;
			// Leaves without writing anything; the form contents are discarded.
			finish();
		}
	};

	private View.OnClickListener deviceSearch = new View.OnClickListener() {
		public void onClick(View v) {
			LogUtils.d(TAG, "CameraEdit:deviceSearch");
			Intent intent = new Intent(CameraEdit.this, DeviceSearchList.class);
			intent.putExtra("device_type", (byte) 6);
			// Request code 1 is the one onActivityResult handles.
			startActivityForResult(intent, 1);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LogUtils.d(TAG, "onActivityResult");
		switch (requestCode) {
		case 1:
			// Only result code 1 carries data; any other result leaves the form untouched.
			if (resultCode == 1) {
				String name = data.getStringExtra("name");
				String ip = data.getStringExtra("ip");
				String port = data.getStringExtra("port");
				String modelName = data.getStringExtra("modelName");

				// Converts the returned model name to an id and then to a spinner position through
				// setModel.
				int iModel_ID1 = CameraModelList.getModel_ID1(modelName);
				LogUtils.d(CameraEdit.class, "onActivityResult---iModel_ID1=" + iModel_ID1);

				setModel(iModel_ID1);
				m_editName.setText(name);
				m_editIP.setText(ip);
				m_editPort.setText(port);
			}

			break;

		}

	}

	/**
	 * Selecting the position triggers getModel, which updates mModel_ID1 and field visibility.
	 */
	protected void setModel(int iModel_ID1) {
		int iPosition = CameraModelList.getSortListPositionById(iModel_ID1);
		LogUtils.d(CameraEdit.class, "setModel---position=" + iPosition);
		m_editModel.setSelection(iPosition);
	}
}
