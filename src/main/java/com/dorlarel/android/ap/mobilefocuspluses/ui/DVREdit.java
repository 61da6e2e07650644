/*
 * An Android screen that creates or edits one stored device entry (name, credentials, address,
 * port, model, media toggle, notify toggle, connection method) and saves it through DBAdapter. The
 * form can be filled by hand, from the result of DeviceSearchList, or by scanning a QR code whose
 * text goes into the IP field. Picking a model drives which controls show and some defaults. The
 * Done button saves first. For models where DVRModelList.isXMS is true, it then runs an AsyncTask
 * that logs in to the device over HTTP, reads its version, and registers or updates this phone for
 * push notification. The activity finishes from the task's result dialog or callback. The static
 * helpers for login, version, support check and delete take all their inputs as arguments.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.NetUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONObject;

/**
 * Implements ZXingScannerView.ResultHandler so the scanner created in initScannerView can deliver
 * decoded QR codes to handleResult.
 */
public class DVREdit extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * A Class object used as the tag argument of the LogUtils calls that take one.
     */
    private static final Class<DVREdit> TAG = DVREdit.class;
    /**
     * Request code passed with every camera permission request made in initScannerView and matched
     * in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 100;

    protected DBAdapter m_DBHelper;
    protected EditText m_editName;
    protected EditText m_editUsername;
    protected EditText m_editPassword;
    protected EditText m_editIP;
    protected EditText m_editPort;
    protected Spinner m_editModel;
    protected ToggleButton m_editMedia;
    protected ToggleButton m_editNotify;
    protected Button m_editDone;
    protected Button m_editCancel;
    protected Button m_editDeviceSearch;
    protected Spinner m_SpinnerModel;
    protected Spinner m_spinnerConnMethod;
    protected Button m_btnQrId;

    /**
     * Id of the currently chosen model as given by DVRModelList.Getid_1; every model check in this
     * class tests this value, and it is stored in the model column.
     */
    protected int mModel_ID1 = 0;
    /**
     * 1 while the media toggle is on and 0 while it is off. It is forced to 0 for the models that
     * getMedia refuses, and it is written to the media column.
     */
    protected int mStreamSourceType = 1;
    protected boolean m_notifyEnabled = false;
    /**
     * Uuid returned by the server on a successful InsertByMobile, or read from the row for XMS
     * models. It is cleared when a search result replaces the form.
     */
    protected String m_uuid = "";

    /**
     * Null means the form describes a new entry and Done inserts. Non-null is the row that Done
     * updates and that registerNotifyServer writes the uuid to.
     */
    protected Long m_rowId = null;
    protected int m_nameIdx;
    protected int m_usernameIdx;
    protected int m_ipIdx;
    protected int m_portIdx;
    protected int m_passwordIdx;
    protected int m_modelIdx;
    protected int m_mediaIdx;
    protected int m_notifyIdx;
    protected int m_connMethodIdx;
    /**
     * Selected position of the connection method spinner, saved as conn_method. It is 0 unless the
     * spinner's listener has fired.
     */
    protected int mConnMethod = 0;

    private boolean m_writeData = true;
    /**
     * Set once a search result has filled the port, so getModel no longer overwrites the port with
     * its model default.
     */
    private boolean mPortSetBySearch = false;

    protected ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();;
    private String  m_MobileDeviceID = "";

    /**
     * The inflated form, kept so handleResult can put it back as content after the scanner view
     * replaced it, with the typed field values still in it.
     */
    View thisView;
    private ZXingScannerView mScannerView;

    public static final int VISIBLE = 0;//設置這個 ID 為可見，這也是用於 visibility 熟悉那個的預設值
    public static final int INVISIBLE = 4;//設置這個 ID 為不可見，但是它仍然佔據著佈局中的空間。
    public static final int GONE = 8;// 設置這個 ID 已經消失，並且不在佔據UI中的空間

    /**
     * Negative results of the notify methods; 0 means success. Only ERR_NOTSUPPORT, ERR_LOGIN_401
     * and ERR_LOGIN_TIMEOUT get their own message in the result dialogs, and the rest share the
     * generic failure text.
     */
    public static final int ERR_REGID = -1;
    public static final int ERR_LOGIN = -2;
    public static final int ERR_LOGIN_401 = -3;
    public static final int ERR_LOGIN_TIMEOUT = -4;
    public static final int ERR_NOTFOUND = -5;
    public static final int ERR_TIMOUT = -6;
    public static final int ERR_INVALID = -7;
    public static final int ERR_NOTSUPPORT = -8;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the adapter opened in onCreate; it stays open for the whole life of the activity.
        m_DBHelper.close();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scanner exists only between initScannerView and a decoded result, so the camera is
        // released only while scanning.
        if(mScannerView != null)
            mScannerView.stopCamera();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts the camera when returning to an open scan screen; on the normal form
        // mScannerView is null and nothing happens.
        if(mScannerView != null)
            mScannerView.startCamera();
    }

    // Release the camera when the activity stops
    @Override
    public void onStop() {
        // Stopping the camera before super.onStop releases it while the activity is leaving view;
        // stopCamera on an already stopped view happens here after onPause.
        if(mScannerView != null)
            mScannerView.stopCamera();
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppController application = (AppController) getApplication();
        // Kept for the MobileID field of the register and update requests.
        m_MobileDeviceID = application.getDeviceID();

        m_DBHelper = new DBAdapter(this);
        m_DBHelper.open();

        LayoutInflater inflater = LayoutInflater.from(DVREdit.this);
        // Inflated by hand rather than by layout id so the same View can be restored after a QR
        // scan.
        thisView = inflater.inflate(R.layout.device_edit, null);
        setContentView(thisView);

        // Must run after setContentView because it looks up the model spinner. That spinner is the
        // same view findView later stores as m_editModel.
        createSpinnerModel();
        findView();

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.connection_method, android.R.layout.simple_dropdown_item_1line);
        m_spinnerConnMethod.setAdapter(adapter);
        // The connection method spinner starts hidden and the IP label shown; getModel and
        // populateFields swap them for the models that need the spinner.
        m_spinnerConnMethod.setVisibility(View.GONE);
        TextView textIP = (TextView)findViewById(R.id.text_ip);
        textIP.setVisibility(View.VISIBLE);

        // Listeners are attached before showViews, so the spinner selection made by populateFields
        // is seen by getModel when the listener fires.
        setListener();
        showViews(savedInstanceState);
    }

    protected void createSpinnerModel() {
        m_SpinnerModel = (Spinner) findViewById(R.id.edit_model);
        ArrayAdapter<DVRModelList> dataAdapter = new ArrayAdapter<DVRModelList>(
                this, android.R.layout.simple_dropdown_item_1line, DVRModelList.getSortList());
        dataAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        m_SpinnerModel.setAdapter(dataAdapter);
    }

    protected void findView() {
        m_editName = (EditText) findViewById(R.id.edit_name);
        m_editUsername = (EditText) findViewById(R.id.edit_username);
        m_editPassword = (EditText) findViewById(R.id.edit_password);
        m_editIP = (EditText) findViewById(R.id.edit_ip);
        m_editPort = (EditText) findViewById(R.id.edit_port);
        m_editModel = (Spinner) findViewById(R.id.edit_model);
        m_editMedia = (ToggleButton) findViewById(R.id.btn_media);
        m_editNotify = (ToggleButton) findViewById(R.id.btn_notify);
        m_editDone = (Button) findViewById(R.id.edit_done);
        m_editCancel = (Button) findViewById(R.id.edit_cancel);
        m_editDeviceSearch = (Button) findViewById(R.id.edit_device_search);
        m_spinnerConnMethod = (Spinner) findViewById(R.id.spinner_conn_method);
        m_btnQrId = (Button) findViewById(R.id.btn_qr_id);
    }

    protected void setListener() {
        m_SpinnerModel.setOnItemSelectedListener(getModel);
        m_editMedia.setOnClickListener(getMedia);
        m_editNotify.setOnClickListener(getNotify);
        m_editDone.setOnClickListener(doneEdit);
        m_editCancel.setOnClickListener(cancelEdit);
        m_editDeviceSearch.setOnClickListener(deviceSearch);
        m_spinnerConnMethod.setOnItemSelectedListener(getConnMethod);
        m_btnQrId.setOnClickListener(useQrCode);
    }

    /**
     * Tracks the chosen connection method and shows the QR button only for a non-zero choice.
     */
    private AdapterView.OnItemSelectedListener getConnMethod = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
                                   long arg3) {
            // With an ArrayAdapter the item id equals the position, so for example the third entry
            // gives mConnMethod 2 and shows the QR button, while position 0 hides it.
            mConnMethod = (int) arg3;
            if (mConnMethod == 0)
                m_btnQrId.setVisibility(View.GONE);
            else
                m_btnQrId.setVisibility(View.VISIBLE);
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    };

    /**
     * Reacts to a model choice: updates mModel_ID1, applies per-model limits and defaults, and
     * swaps the IP label and connection method spinner.
     */
    private AdapterView.OnItemSelectedListener getModel = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapter, View arg1, int arg2,
                                   long arg3) {
            // The model is found by the selected item's text; if DVRModelList.ByName returns null,
            // all state and views are left as they were.
            DVRModelList object = DVRModelList.ByName(adapter
                    .getSelectedItem().toString());

            if(object == null) {
                return;
            }

            // The previous id lets the XMS branch tell a real model change from the listener
            // firing again for the same model. For example, populateFields sets mModel_ID1 before
            // selecting, so the stored notify state is not reset.
            final int oldModel = mModel_ID1;
            mModel_ID1 = object.Getid_1();
            LogUtils.d(TAG, "DVREdit - getModel = " + mModel_ID1);

            // These three model families cannot keep the media toggle on, so it is turned off both
            // in the view and in mStreamSourceType.
            if(DVRModelList.isECOR264_8D1(mModel_ID1) ||
                    DVRModelList.isELR_8D(mModel_ID1) ||
                    DVRModelList.isPARAGON32X4(mModel_ID1)) {
                m_editMedia.setChecked(false);
                mStreamSourceType = 0;
            }

            if(DVRModelList.isEPRONVR(mModel_ID1) || DVRModelList.isVANGUARDS(mModel_ID1)) {
                TextView textIP = (TextView)findViewById(R.id.text_ip);
                textIP.setVisibility(View.GONE);

                Spinner conn_Method = (Spinner)findViewById(R.id.spinner_conn_method);
                conn_Method.setVisibility(View.VISIBLE);

                // The default port 9000 is only set for a new entry whose port was not filled by a
                // device search; editing an existing row keeps its stored port.
                if(m_rowId == null && mPortSetBySearch != true) {
                    m_editPort.setText("9000");
                }
            } else {
                TextView textIP = (TextView)findViewById(R.id.text_ip);
                textIP.setVisibility(View.VISIBLE);

                Spinner conn_Method = (Spinner)findViewById(R.id.spinner_conn_method);
                conn_Method.setVisibility(View.GONE);
            }

            // The notify toggle is shown only for XMS models. Switching to a different XMS model
            // clears it, so notification must be chosen again.
            if(DVRModelList.isXMS(mModel_ID1)) {
                m_editNotify.setVisibility(View.VISIBLE);
                if(oldModel != mModel_ID1) {
                    m_notifyEnabled = false;
                    m_editNotify.setChecked(m_notifyEnabled);
                }
            } else {
                m_editNotify.setVisibility(View.GONE);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> arg0) {

        }

    };

    protected View.OnClickListener useQrCode = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            initScannerView();
        }

    };

    /**
     * Maps the media toggle to mStreamSourceType and refuses to turn it on for the same three
     * model families as getModel.
     */
    protected View.OnClickListener getMedia = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ToggleButton getChecked = (ToggleButton) v;
            boolean b = getChecked.isChecked();
            mStreamSourceType = b ? 1 : 0;

            // Example: with an ECOR264_8D1 model, tapping the toggle on gives 1, then the toast
            // appears and the value is put back to 0 with the toggle unchecked.
            if(mStreamSourceType == 1 && (DVRModelList.isECOR264_8D1(mModel_ID1) ||
                    DVRModelList.isELR_8D(mModel_ID1) ||
                    DVRModelList.isPARAGON32X4(mModel_ID1))) {
                Toast.makeText(DVREdit.this,
                        getString(R.string.msg_not_support_sub_stream), Toast.LENGTH_SHORT)
                        .show();
                getChecked.setChecked(false);
                mStreamSourceType = 0;
            }
        }

    };

    /**
     * Keeps m_notifyEnabled in step with the toggle. insertData, updateData and doneEdit also read
     * the toggle again before using it.
     */
    protected View.OnClickListener getNotify = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            m_notifyEnabled = m_editNotify.isChecked();
        }

    };

    /**
     * Saves the form, then either finishes or, for XMS models, starts the server call whose
     * callback finishes the activity.
     */
    protected View.OnClickListener doneEdit = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogUtils.d(TAG, "doneEdit");

            m_writeData = true;

            if (m_writeData) {
                // Validation failures in updateData or insertData show a toast and return here,
                // keeping the activity open for correction.
                if (m_rowId != null) {
                    if (!updateData())
                        return;
                } else {
                    long rowId = insertData();
                    if (rowId == -1)
                        return;
                    // Storing the new id turns later saves into updates and gives
                    // registerNotifyServer the row to write the uuid to.
                    m_rowId = rowId;
                }
            }

            if(DVRModelList.isXMS(mModel_ID1)) {
                m_notifyEnabled = m_editNotify.isChecked();
                // Done stays disabled while the network task runs, so a second tap cannot start
                // another save and request; the task's dialog or callback finishes the activity.
                m_editDone.setEnabled(false);
                showProgressBar();
                // With notify on, the device is registered (InsertByMobile). With it off, the
                // existing registration is updated with Enabled false (UpdateByMobile).
                if(m_notifyEnabled)
                    registerNotifyServer();
                else
                    updateNotifyServer();

                // Set as soon as the request is started, not when it completes, so it holds even
                // if the request later fails.
                AppController.m_IsNeedRefreshEventData = true;
            } else {
                finish();
            }
        }

    };

    /**
     * Leaves without saving anything; fields already written by an earlier Done stay in the
     * database.
     */
    protected View.OnClickListener cancelEdit = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogUtils.d(TAG, "cancelEdit");

            m_writeData = false;

            finish();
        }

    };

    protected View.OnClickListener deviceSearch = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            LogUtils.d(TAG, "DVREdit:deviceSearch");
            Intent intent = new Intent(DVREdit.this, DeviceSearchList.class);
            intent.putExtra("device_type", (byte) 0);
            // Request code 1 is the one onActivityResult checks, and that check also requires
            // result code 1 before it reads the returned extras.
            startActivityForResult(intent, 1);
        }

    };

    /**
     * Called by the scanner with a decoded QR code: it leaves scan mode and puts the code text
     * into the IP field.
     */
    @Override
    public void handleResult(Result result) {
        String strQRCode="";

        try
        {
            if(result != null)
            {
                strQRCode = result.getText();

                // Stops and drops the scanner first, so onPause, onResume and onStop stop touching
                // the camera once the form is back.
                if(mScannerView != null)
                    mScannerView.stopCamera();
                mScannerView = null;
                LogUtils.i("Get QRCode: "+strQRCode);

                // Restores the kept form view rather than inflating a new one, so fields typed
                // before the scan keep their values.
                setContentView(thisView);
                m_editIP.setText(strQRCode);
            }
            else
            {
                // With no result the scanner stays active behind the dialog.
                AlertDialog alertDialog = new AlertDialog.Builder(DVREdit.this).create();
                alertDialog.setTitle("Scan Result");
                alertDialog.setMessage(" Invalid QR code !");
                alertDialog.setButton( DialogInterface.BUTTON_POSITIVE, getString(R.string.alert_dialog_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // OK only ends the activity when no scanner is alive; during a
                                // live scan it just closes the dialog and scanning continues.
                                if(mScannerView == null)
                                    finish();
                                return;
                            }
                        });
                alertDialog.show();
            }

        } catch ( Exception ex ) {
            // Any failure while handling the result shows the import failure toast and ends the
            // activity, dropping unsaved form data.
            LogUtils.e("### Exception:"+ex.getMessage(),ex);
            Toast.makeText(getApplicationContext(), R.string.import_fail, Toast.LENGTH_LONG).show();
            finish();
            return;
        }
    }

    /**
     * Checks camera permission and, if it is granted, replaces the form with a QR-only scanner
     * view. Without permission it only asks for it and returns, so the user must tap the QR button
     * again after granting.
     */
    private void initScannerView() {
        boolean boPermissionDenied = false;

        //Check CAMERA permission
        if(ContextCompat.checkSelfPermission(DVREdit.this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due only the camera is requested. Otherwise camera and external
            // storage are requested together under the same request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(DVREdit.this,
                    Manifest.permission.CAMERA)) {
                String[] strPermission = new String[]{Manifest.permission.CAMERA};
                ActivityCompat.requestPermissions(DVREdit.this, strPermission, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                boPermissionDenied = true;

            } else {
                String[] strPermission = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(DVREdit.this, strPermission, MY_PERMISSIONS_REQUEST_READ_CONTACTS);
                boPermissionDenied = true;
            }
        }

        if(boPermissionDenied == true)
            return;


        // From here until handleResult succeeds, the scanner is the content view and the form
        // fields are detached but still held in thisView.
        mScannerView = new ZXingScannerView(this);   // Programmatically initialize the scanner view
        setContentView(mScannerView);                // Set the scanner view as the content view
        List<BarcodeFormat> formats = new ArrayList<BarcodeFormat>();
        formats.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(formats);
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.

        // Change orientation mode
        int getOrientation = getResources().getConfiguration().orientation;

        // The camera is started before the orientation lock is requested.
        mScannerView.startCamera();

        // Locks the screen to the orientation it had when scanning began; nothing in this class
        // releases the lock later.
        switch (getOrientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Only the request code is matched. No action follows a grant, so scanning starts on the next
     * tap of the QR button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                } else {

                }
                return;
            }
        }
    }

    /**
     * Decides between edit and create mode from the launch intent and fills the form when editing.
     */
    protected void showViews(Bundle savedInstanceState) {
        m_btnQrId.setVisibility(View.GONE);
        if (m_rowId == null) {
            Bundle extras = getIntent().getExtras();
            // Any extras bundle gives a non-null row id, because getLong returns 0 when the "_id"
            // key is absent; with no extras at all the form is for a new entry.
            m_rowId = extras != null ? extras.getLong("_id")
                    : null;
        }
        // A new entry keeps the defaults and only shows the media toggle matching
        // mStreamSourceType, which is 1 unless a model choice already changed it.
        if (m_rowId != null) {
            populateFields();
        }
        else {
            if(mStreamSourceType == 0)
                m_editMedia.setChecked(false);
            else
                m_editMedia.setChecked(true);
        }
    }

    /**
     * Caches column positions for populateFields; getColumnIndex gives -1 for a column the cursor
     * lacks.
     */
    protected void getIndex(Cursor cursor) {
        m_nameIdx = cursor.getColumnIndex("name");
        m_usernameIdx = cursor.getColumnIndex("username");
        m_passwordIdx = cursor.getColumnIndex("password");
        m_ipIdx = cursor.getColumnIndex("ip");
        m_portIdx = cursor.getColumnIndex("port");
        m_modelIdx = cursor.getColumnIndex("model");
        m_mediaIdx = cursor.getColumnIndex("media");
        m_notifyIdx = cursor.getColumnIndex("notify");
        m_connMethodIdx = cursor.getColumnIndex("conn_method");
    }

    /**
     * Loads row m_rowId into the form and into the state fields, then closes the cursor.
     */
    protected void populateFields() {
        Cursor device = m_DBHelper.get(m_rowId);
        getIndex(device);

        m_editName.setText(device.getString(m_nameIdx));
        m_editUsername.setText(device.getString(m_usernameIdx));
        m_editPassword.setText(device.getString(m_passwordIdx));
        m_editIP.setText(device.getString(m_ipIdx));
        m_editPort.setText(device.getString(m_portIdx));
        // Set before setSelection so that when getModel fires for this model it sees no change and
        // keeps the stored notify value.
        mModel_ID1 = device.getInt(m_modelIdx);
        m_editModel.setSelection(DVRModelList
                .getSortListPositionById(mModel_ID1));

        if(DVRModelList.isEPRONVR(mModel_ID1) || DVRModelList.isVANGUARDS(mModel_ID1)) {
            TextView textIP = (TextView)findViewById(R.id.text_ip);
            textIP.setVisibility(View.GONE);

            Spinner conn_Method = (Spinner)findViewById(R.id.spinner_conn_method);
            conn_Method.setVisibility(View.VISIBLE);

            // The stored conn_method is used directly as a spinner position, matching how
            // getConnMethod stored it.
            m_spinnerConnMethod.setSelection(device.getInt(m_connMethodIdx));
        } else {
            TextView textIP = (TextView)findViewById(R.id.text_ip);
            textIP.setVisibility(View.VISIBLE);

            Spinner conn_Method = (Spinner)findViewById(R.id.spinner_conn_method);
            conn_Method.setVisibility(View.GONE);
        }

        LogUtils.d(TAG, "populateFields() = "
                + DVRModelList.getSortListPositionById(mModel_ID1));
        mStreamSourceType = device.getInt(m_mediaIdx);
        // Any non-zero notify column value counts as enabled.
        m_notifyEnabled = device.getInt(m_notifyIdx) != 0;

        if(mStreamSourceType == 0)
            m_editMedia.setChecked(false);
        else
            m_editMedia.setChecked(true);

        // The uuid is read only for XMS models and left empty for others.
        m_uuid = "";
        if (DVRModelList.isXMS(mModel_ID1)) {
            if(m_notifyEnabled == false)
                m_editNotify.setChecked(false);
            else
                m_editNotify.setChecked(true);

            m_uuid = device.getString(device.getColumnIndex("uuid"));
            String msg = " m_uuid=" + m_uuid;
            LogUtils.d(msg);
        }

        device.close();
    }

    /**
     * Inserts the form as a new row and returns its id, or -1 when validation fails; doneEdit
     * relies on that -1.
     */
    protected long insertData() {
        String name = m_editName.getText().toString();
        String username = m_editUsername.getText().toString();
        String password = m_editPassword.getText().toString();
        String ip = m_editIP.getText().toString();

        // Only insert requires a non-empty IP; updateData does not check it.
        if(m_editIP.getText().length() == 0) {
            Toast.makeText(DVREdit.this, getString(R.string.msg_check_all_item), Toast.LENGTH_LONG).show();
            return -1;
        }

        int port_value;
        // An empty or unparseable port becomes 80, so "" and "abc" both store 80. Any integer
        // parseInt accepts is kept as is, for example 70000.
        if (m_editPort.getText().length() == 0) {
            port_value = 80;
        } else {
            try {
                port_value = Integer.parseInt(m_editPort.getText().toString());
            } catch (Exception ex) {
                port_value = 80;
            }
        }

        // Read from the toggle even when it is hidden for non-XMS models, so its last checked
        // state is what gets stored.
        m_notifyEnabled = m_editNotify.isChecked();
        if (checkData(name, port_value))
            return m_DBHelper.insert(name, username, password, ip, port_value,
                    0, mModel_ID1, mStreamSourceType, m_notifyEnabled, mConnMethod);
        return -1;
    }

    /**
     * Writes the form over row m_rowId with the same port defaulting as insertData. It returns
     * false if the name is empty or DBAdapter.update reports failure.
     */
    protected boolean updateData() {
        String name = m_editName.getText().toString();
        String username = m_editUsername.getText().toString();
        String password = m_editPassword.getText().toString();
        String ip = m_editIP.getText().toString();
        int port_value;
        if (m_editPort.getText().length() == 0) {
            port_value = 80;
        } else {
            try {
                port_value = Integer.parseInt(m_editPort.getText().toString());
            } catch (Exception ex) {
                port_value = 80;
            }
        }

        m_notifyEnabled = m_editNotify.isChecked();
        if (checkData(name, port_value))
            return m_DBHelper.update(m_rowId, name, username, password, ip,
                    port_value, 0, mModel_ID1, mStreamSourceType, m_notifyEnabled, mConnMethod);
        return false;
    }

    /**
     * Only checks that the name is non-empty, showing a toast and returning false when it is
     * empty.
     */
    protected boolean checkData(String name, int port_value) {
        if(name.length() == 0) {
            Toast.makeText(DVREdit.this,
                    getString(R.string.msg_check_all_item), Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * Applies a device picked in DeviceSearchList: selects its model and fills the name, IP and
     * port from the returned extras.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        LogUtils.d("DVREdit", "onActivityResult");

        if(requestCode == 1) {
            if(resultCode == 1) {
                String name = data.getStringExtra("name");
                String ip = data.getStringExtra("ip");
                String port = data.getStringExtra("port");
                String modelName = data.getStringExtra("modelName");
                // The model arrives as a display name and is turned into an id; setModel then
                // selects the matching spinner position.
                int iModel_ID1 = DVRModelList.getModel_ID1(modelName);

                LogUtils.d("DVREdit", "onActivityResult---iModel_ID1=" + iModel_ID1 + ", modelName=" + modelName);

                setModel(iModel_ID1);
                // XMS devices found by search start with notification checked.
                if(DVRModelList.isXMS(iModel_ID1)) {
                    m_editNotify.setChecked(true);
                    m_notifyEnabled = true;
                }
                if(DVRModelList.isEPRONVR(iModel_ID1) || DVRModelList.isVANGUARDS(iModel_ID1)) {
                    TextView textIP = (TextView)findViewById(R.id.text_ip);
                    textIP.setVisibility(View.GONE);

                    Spinner conn_Method = (Spinner)findViewById(R.id.spinner_conn_method);
                    conn_Method.setVisibility(View.VISIBLE);
                } else {
                    TextView textIP = (TextView)findViewById(R.id.text_ip);
                    textIP.setVisibility(View.VISIBLE);

                    Spinner conn_Method = (Spinner)findViewById(R.id.spinner_conn_method);
                    conn_Method.setVisibility(View.GONE);
                }

                m_editName.setText(name);
                m_editIP.setText(ip);
                m_editPort.setText(port);

                // Stops getModel from replacing the searched port with its model default when the
                // model listener fires.
                mPortSetBySearch = true;

                m_uuid = "";

                // Clears the row id and uuid, so the next Done inserts a new row even if this
                // screen was opened on an existing one.
                m_rowId = null;
            }
        }
    }

    /**
     * Selects the spinner entry for a model id; the spinner's listener, not this method, updates
     * mModel_ID1.
     */
    protected void setModel(int iModel_ID1) {
        int position;

        position = DVRModelList.getSortListPositionById(iModel_ID1);
        LogUtils.d("DVREdit", "setModel---position=" + position);
        m_editModel.setSelection(position);
    }

    /**
     * Registers this phone with the device in the background, then on the UI thread stores the
     * returned uuid and shows a result dialog whose OK finishes the activity.
     */
    private void registerNotifyServer() {
        AsyncTask<String, Void, Long> task = new AsyncTask<String, Void, Long>() {

            @Override
            protected Long doInBackground(String... params) {
                String deviceName, ip, port, username, password;

                // Parameter positions must match the order passed to execute below: name, ip,
                // port, username, password.
                deviceName = params[0];
                ip = params[1];
                port = params[2];
                username = params[3];
                password = params[4];

                int result = doRegisterNotifyServer(deviceName, ip, port,
                        username, password);

                return (long) result;
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);

                String msgString;

                //Dismiss the "progress bar"
                hideProgressBar();

                // m_uuid was set by doRegisterNotifyServer on the worker thread and is saved here
                // to the row that doneEdit just inserted or updated.
                if (result == 0) {
                    DBAdapter db = new DBAdapter(DVREdit.this);
                    db.open();
                    db.updateUuid(m_rowId, m_uuid);
                    db.close();
                    msgString = getString(R.string.enable_notify_success);
                } else {
                    // Each of these three codes gets its own message; ERR_REGID, ERR_LOGIN,
                    // ERR_NOTFOUND, ERR_INVALID and ERR_TIMOUT all show the generic failure
                    // string.
                    if (result == ERR_NOTSUPPORT) {
                        msgString = "To use Push Notification, please upgrade the firmware version to v2.0.3 or above.";
                    } else if (result == ERR_LOGIN_401) {
                        msgString = "Unauthorized Login, please check out UserName/Password.";
                    } else if (result == ERR_LOGIN_TIMEOUT) {
                        msgString = "Login Timeout, please check Wifi/Network or retry again.";
                    } else {
                        msgString = getString(R.string.enable_notify_failure);
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(DVREdit.this);
                builder.setMessage(msgString);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        finish();
                    }
                });
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
            }
        };

        String deviceName, ip, port, username, password;

        // The name sent to the server is the phone's name from AppController, not the device name
        // typed in the form.
        deviceName = ((AppController)getApplication()).getDeviceName();
        ip = m_editIP.getText().toString();
        username = m_editUsername.getText().toString();
        password = m_editPassword.getText().toString();

        // Unlike insertData, the port sent here is range-checked. For example "8080" is kept,
        // while "70000", "-1", "abc" and "" all become "80".
        if (m_editPort.getText().length() != 0) {
            try {
                port = m_editPort.getText().toString();
                int val = Integer.parseInt(port);
                if (val < 0 || val > 65535)
                    port = "80";
            } catch (Exception ex) {
                port = "80";
            }
        } else
            port = "80";

        task.execute(deviceName, ip, port, username, password);
    }

    /**
     * Runs on the worker thread. Each step's failure maps to one error code, and 0 is returned
     * only when InsertByMobile answers success "true".
     */
    public int doRegisterNotifyServer(String deviceName, String ip,
                                      String port, String username, String password) {
        try {
            // Without a push registration id there is nothing to register, so no network call is
            // made.
            if ((AppController.registrationId == null)
                    || AppController.registrationId.equals("") ) {
                return ERR_REGID;
            }

            // For host names containing either of the two listed domains, the real address is
            // asked for first. If it answers, its first two entries replace ip and port for all
            // later requests.
            if(ip != null &&
                    (ip.toLowerCase().contains("vendorddns.example") ||
                            ip.toLowerCase().contains("partnerddns.example"))) {
                String requestUrl = "http://" + ip + ":" + port + "/";
                String realInfo[] = NetUtils.getRealIP(requestUrl);

                if(realInfo != null) {
                    ip = realInfo[0];
                    port = realInfo[1];
                }
            }

            String strToken = getXMSLoginToken(ip, port, username, password);

            // getXMSLoginToken marks failures with null, "401" or "Timeout" instead of a token;
            // any other string is used as the token.
            if(strToken == null) {
                return ERR_LOGIN;
            } else if(strToken.equals("401")) {
                return ERR_LOGIN_401;
            } else if(strToken.equalsIgnoreCase("Timeout")) {
                return ERR_LOGIN_TIMEOUT;
            }

            String xmsVersion = GetXMSVersion(ip, port, username, password, strToken);

            if(xmsVersion == null)
                return ERR_NOTFOUND;

            // Versions rejected by isSupportPushNotification stop here with ERR_NOTSUPPORT before
            // anything is posted.
            if(isSupportPushNotification(xmsVersion) == false)
                return ERR_NOTSUPPORT;

            // Stores the accepted version in a static field on DeviceInfoM for use outside this
            // method.
            DeviceInfoM.g_strXMSVersion = new String(xmsVersion);
            LogUtils.d("#### DeviceInfoM.g_strXMSVersion="+DeviceInfoM.g_strXMSVersion);

            String requestUrl = "http://" + ip + ":" + port + "/api/Device/InsertByMobile";

            // JSONObject.quote adds the surrounding quotes and escapes the device name, so its %s
            // sits unquoted. The other values are inserted inside literal quotes without escaping.
            String postData = String.format("{\"Data\":{\"Enabled\":\"true\"," +
                            "\"DeviceType\":\"Mobile\"," +
                            "\"DeviceName\":%s," +
                            "\"Property\":{\"OS\":\"android\",\"App\":\"%s\",\"RegistrationId\":\"%s\",\"MobileID\":\"%s\"}}}",
                    JSONObject.quote(deviceName), getString(R.string.app_name),
                    AppController.registrationId, m_MobileDeviceID);

            String response = NetUtils.exeHttpXMSPost(requestUrl, postData, username, password, strToken, null);
            if (response != null) {
                String msg = "result = " + response;
                LogUtils.d(TAG, msg);

                JSONObject jsonResult = new JSONObject(response);

                // A missing success or uuid key throws, and the catch below turns that into
                // ERR_TIMOUT.
                String status = jsonResult.getString("success");
                if (status.equals("true")) {
                    m_uuid = jsonResult.getString("uuid");
                    msg = " from XMS server, m_uuid=" + m_uuid;
                    LogUtils.d(msg);
                    return 0;
                } else {
                    return ERR_INVALID;
                }
            } else {
                return ERR_NOTFOUND;
            }

        } catch (Exception e) {
            // Every exception in this method, including a bad JSON reply, is reported as
            // ERR_TIMOUT.
            e.printStackTrace();
            return ERR_TIMOUT;
        }
    }

    /**
     * Sends the current notify state to the device in the background. Success finishes quietly,
     * and a failure shows a dialog whose OK finishes the activity.
     */
    private void updateNotifyServer() {
        AsyncTask<String, Void, Long> task = new AsyncTask<String, Void, Long>() {

            @Override
            protected Long doInBackground(String... params) {
                String deviceName, ip, port, username, password, notifyEnabled;

                deviceName = params[0];
                ip = params[1];
                port = params[2];
                username = params[3];
                password = params[4];
                notifyEnabled = params[5];

                int result = doUpdateNotifyServer(deviceName, ip, port,
                        username, password, notifyEnabled);

                return (long) result;
            }

            @Override
            protected void onPostExecute(Long result) {
                super.onPostExecute(result);

                AlertDialog.Builder builder;
                String msgString;

                //Dismiss the "progress bar"
                hideProgressBar();

                // The do method returns 0 or a negative code, so any negative value is treated as
                // failure.
                if (result < 0) {
                    if (result == ERR_NOTSUPPORT) {
                        msgString = "To use Push Notification, please upgrade the firmware version to v2.0.3 or above.";
                    } else if (result == ERR_LOGIN_401) {
                        msgString = "Unauthorized Login, please check out UserName/Password.";
                    } else if (result == ERR_LOGIN_TIMEOUT) {
                        msgString = "Login Timeout, please check WiFi/Network or retry again.";
                    } else {
                        msgString = getString(R.string.enable_notify_failure);
                    }

                    builder = new AlertDialog.Builder(DVREdit.this);
                    builder.setMessage(msgString);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    builder.setIcon(android.R.drawable.ic_dialog_alert);
                    builder.show();
                } else {
                    finish();
                }
            }
        };

        String deviceName, ip, port, username, password, notifyEnabled;

        deviceName = ((AppController)getApplication()).getDeviceName();
        ip = m_editIP.getText().toString();
        username = m_editUsername.getText().toString();
        password = m_editPassword.getText().toString();

        if (m_editPort.getText().length() != 0) {
            try {
                port = m_editPort.getText().toString();
                int val = Integer.parseInt(port);
                if (val < 0 || val > 65535)
                    port = "80";
            } catch (Exception ex) {
                port = "80";
            }
        } else
            port = "80";

        // Sent as text and placed unquoted into the Enabled value, which becomes "true" or "false"
        // in the JSON.
        notifyEnabled = m_notifyEnabled ? "true" : "false";

        task.execute(deviceName, ip, port, username, password, notifyEnabled);
    }

    /**
     * Same login, version and support steps as doRegisterNotifyServer, then posts UpdateByMobile
     * with the given Enabled value. No uuid is read from the reply.
     */
    public int doUpdateNotifyServer(String deviceName, String ip,
                                    String port, String username, String password,
                                    String notifyEnabled) {
        if ((AppController.registrationId == null)
                || AppController.registrationId.equals("") ) {
            return ERR_REGID;
        }

        if(ip != null &&
                (ip.toLowerCase().contains("vendorddns.example") ||
                        ip.toLowerCase().contains("partnerddns.example"))) {
            String requestUrl = "http://" + ip + ":" + port + "/";
            String realInfo[] = NetUtils.getRealIP(requestUrl);

            if(realInfo != null) {
                ip = realInfo[0];
                port = realInfo[1];
            }
        }

        String strToken = getXMSLoginToken(ip, port, username, password);

        if(strToken == null) {
            return ERR_LOGIN;
        } else if(strToken.equals("401")) {
            return ERR_LOGIN_401;
        } else if(strToken.equalsIgnoreCase("Timeout")) {
            return ERR_LOGIN_TIMEOUT;
        }

        String xmsVersion = GetXMSVersion(ip, port, username, password, strToken);

        if(xmsVersion == null)
            return ERR_NOTFOUND;

        if(isSupportPushNotification(xmsVersion) == false)
            return ERR_NOTSUPPORT;

        String requestUrl = "http://" + ip + ":" + port + "/api/Device/UpdateByMobile";

        // Only the post and reply parsing are inside this try; the login and version helpers catch
        // their own exceptions and return null.
        try {
            String postData = String.format("{\"Data\":{\"Enabled\":\"%s\"," +
                            "\"DeviceType\":\"Mobile\"," +
                            "\"DeviceName\":%s," +
                            "\"Property\":{\"OS\":\"android\",\"App\":\"%s\",\"RegistrationId\":\"%s\",\"MobileID\":\"%s\"}}}",
                    notifyEnabled, JSONObject.quote(deviceName), getString(R.string.app_name),
                    AppController.registrationId, m_MobileDeviceID);

            String response = NetUtils.exeHttpXMSPost(requestUrl, postData,
                    username, password, strToken, null);
            if (response != null) {
                String msg = "result = " + response;
                LogUtils.d(TAG, msg);

                JSONObject jsonResult = new JSONObject(response);

                String status = jsonResult.getString("success");
                if (status.equals("true")) {
                    return 0;
                } else {
                    return ERR_INVALID;
                }
            } else {
                return ERR_NOTFOUND;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ERR_TIMOUT;
        }
    }

    /**
     * Static variant that removes this phone's registration. It takes the app name and mobile id
     * from AppController's static fields instead of an instance, so it can be called without this
     * activity.
     */
    public static int doDeleteNotifyServer(String ip, String port,
                                    String username, String password) {
        if ((AppController.registrationId == null)
                || AppController.registrationId.equals("") ) {
            return ERR_REGID;
        }

        if(ip != null &&
                (ip.toLowerCase().contains("vendorddns.example") ||
                        ip.toLowerCase().contains("partnerddns.example"))) {
            String requestUrl = "http://" + ip + ":" + port + "/";
            String realInfo[] = NetUtils.getRealIP(requestUrl);

            if(realInfo != null) {
                ip = realInfo[0];
                port = realInfo[1];
            }
        }

        String strToken = getXMSLoginToken(ip, port, username, password);

        if(strToken == null) {
            return ERR_LOGIN;
        } else if(strToken.equals("401")) {
            return ERR_LOGIN_401;
        } else if(strToken.equalsIgnoreCase("Timeout")) {
            return ERR_LOGIN_TIMEOUT;
        }

        String xmsVersion = GetXMSVersion(ip, port, username, password, strToken);

        if(xmsVersion == null)
            return ERR_NOTFOUND;

        if(isSupportPushNotification(xmsVersion) == false)
            return ERR_NOTSUPPORT;

        String requestUrl = "http://" + ip + ":" + port + "/api/Device/DeleteByMobile";
        // Only App and MobileID identify the entry to delete; no device name or registration id is
        // sent.
        String postData = String.format("{\"Data\":{\"Property\":{\"App\":\"%s\",\"MobileID\":\"%s\"}}}",
                                AppController.AppName, AppController.MobileDeviceID);

        try {
            String response = NetUtils.exeHttpXMSPost(requestUrl, postData,
                    username, password, strToken, null);
            if (response != null) {
                String msg = "result = " + response;
                LogUtils.d(TAG, msg);

                JSONObject jsonResult = new JSONObject(response);

                String status = jsonResult.getString("success");
                if (status.equals("true")) {
                    return 0;
                } else {
                    return ERR_INVALID;
                }
            } else {
                return ERR_NOTFOUND;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return ERR_TIMOUT;
        }
    }

    /**
     * Logs in with a form-encoded POST and returns the TokenInfo value. It returns "401" for an
     * unauthorized reply, "Timeout" when no response came and NetUtils reports a connect timeout,
     * and null for every other failure.
     */
    public static String getXMSLoginToken(String ip, String port,
                                     String username, String password) {
        String requestUrl = "http://" + ip + ":" + port + "/Login";
        // Uri.encode escapes the credentials, so for example a password "a&b c" is sent as
        // "a%26b%20c" and cannot break the form fields.
        String postData = "username=" + Uri.encode(username) + "&password=" + Uri.encode(password);
        try {
            CloseableHttpResponse httpResponse = NetUtils.exeHttpXMSPost(
                    requestUrl, postData, username, password);
            if (httpResponse != null) {
                try {
                    LogUtils.d("#### getXMSLoginToken()" +
                            ", StatusCode="+httpResponse.getStatusLine().getStatusCode());
                    // Any status other than 200 returns before the body is read; 401 maps to "401"
                    // and every other status maps to null.
                    if(httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_UNAUTHORIZED) {
                            return "401";
                        } else {
                            return null;
                        }
                    }

                    // A body that is not JSON or lacks TokenInfo throws; the outer catch turns
                    // that into null after the finally block closes the response.
                    String response = EntityUtils.toString(
                            httpResponse.getEntity());
                    // The login response carries the token, so only its size is logged
                    String msg = " result length = " + response.length();
                    LogUtils.d(msg);
                    JSONObject jsonResult = new JSONObject(response);

                    String token = jsonResult.getString("TokenInfo");
                    msg = " token length = " + token.length();
                    LogUtils.d(msg);

                    return token;
                } finally {
                    // Closes the response on every path that received one, including the early
                    // status returns.
                    httpResponse.close();
                }
            } else {
                // With no response at all, NetUtils' timeout flag decides between the "Timeout"
                // marker and null.
                if (NetUtils.isConnectTimeOut()) {
                    return "Timeout";
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(),ex);
            return null;
        }
    }

    /**
     * Asks the device for its version with the login token. It returns the Version value, or null
     * when there is no response, the JSON is bad, or the key is missing.
     */
    public static String GetXMSVersion(String ip, String port,
                                       String username, String password, String token) {
        String requestUrl = "http://" + ip + ":" + port + "/api/Device/DeviceInfo";
        String postData = "{\"action\":\"getVersion\",\"vtype\":\"xms\"}";
        String Version = null;

        try {
            String response = NetUtils.exeHttpXMSPost(requestUrl, postData,
                                                    username, password, token, null);
            String msg = "Get XMS Info(Version) result = " + response;
            LogUtils.d(TAG, msg);

            if (response != null) {
                JSONObject result = new JSONObject(response);
                Version = result.getString("Version");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return Version;
    }

    /**
     * Parses a version string of the form name_vMAJOR.MINOR.PATCH and accepts 2.0.3 or later.
     * Anything unparseable gives false.
     */
    public static boolean isSupportPushNotification(String xmsVersion) {
        boolean boResult = false;

        if(xmsVersion == null)
            return boResult;

        try {
            LogUtils.d("#### xmsVersion="+xmsVersion);

            // Splits on an underscore followed by v or V and needs exactly two parts. For example
            // "XMS_v2.0.3" gives ["XMS","2.0.3"], while a string with no "_v", or with two of
            // them, returns false.
            String[] x = xmsVersion.split("\\_[vV]");
            if (x.length == 2) {
                // Dots, underscores and spaces separate the numbers, so "2.0.3", "2_0_3" and
                // "2.0.3 beta" all give 2, 0 and 3 as the first three parts; fewer than three
                // parts returns false.
                String[] versions = x[1].split("[\\.\\_\\ ]");
                if(versions.length >= 3) {
                    LogUtils.d("#### Version Name(Major,Minor,Patch):"+versions[0]+", "+versions[1]+", "+versions[2]);

                    int major = Integer.parseInt(versions[0]);
                    int minor = Integer.parseInt(versions[1]);
                    int patch = Integer.parseInt(versions[2]);

                    // Major above 2 always passes and below 2 always fails, whatever the minor and
                    // patch. For example 3.0.0 passes and 1.9.9 fails.
                    if(major > 2)
                        return true;
                    else if(major < 2)
                        return false;
                    else if(major == 2) {
                        // For major 2, any minor above 0 passes, so 2.1.0 passes. With minor 0 the
                        // patch must be at least 3, so 2.0.3 passes and 2.0.2 falls through to
                        // false.
                        if(minor > 0)
                            return true;
                        else if(patch >= 3)
                            return true;
                    }
                }
            }
        } catch (Exception ex) {
            LogUtils.e("### Exception:"+ex.getMessage(),ex);
        }

        return boResult;
    }

    public void showProgressBar() {
        LogUtils.d(TAG, "Show ProgressBar");
        ProgressBar progress = (ProgressBar) findViewById(R.id.dvredit_progressbar);
        // Only changes an INVISIBLE bar. A missing view, or a bar that is already visible or GONE,
        // is left untouched.
        if (progress != null && progress.getVisibility() == View.INVISIBLE) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgressBar() {
        LogUtils.i(TAG, "Hide ProgressBar");
        ProgressBar progress = (ProgressBar) findViewById(R.id.dvredit_progressbar);
        // The bar is hidden with INVISIBLE so that showProgressBar, which only acts on INVISIBLE,
        // can show it again.
        if (progress != null && progress.getVisibility() == View.VISIBLE) {
            progress.setVisibility(View.INVISIBLE);
        }
    }

}
