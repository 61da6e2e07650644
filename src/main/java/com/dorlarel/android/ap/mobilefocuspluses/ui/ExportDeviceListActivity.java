/*
 * Shows every stored device as a checkable list, and on export encodes the checked devices into a
 * QR code image that can be saved as a PNG on external storage. setData loads the device rows from
 * DBAdapter into the inner DeviceListAdapter. The adapter keeps a parallel boolean array of check
 * flags, which list taps, the select buttons and the row checkboxes all write and
 * getSelectedDeviceList reads. The export button shows a spinner, checkSelectData checks the
 * selection count, and doExportDataTask builds the QR bitmap on a worker thread before posting a
 * result dialog to the UI thread. Storage permission is requested on each start, and a denial
 * closes the activity.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.DeviceItem;
import com.dorlarel.android.ap.mobilefocuspluses.utils.Utils;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class ExportDeviceListActivity extends Activity {

    /**
     * Upper bound on the devices accepted for one export; it is also the denominator of the "n/16"
     * counter text.
     */
    public static final int MAX_NUMBER_IMPORT_DATA = 16;
    /**
     * Request code that links the requestPermissions calls in checkFileAccessPermission to the
     * matching case in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 100;

    private TextView mTxtSelectCount = null;
    private Button mBtnExit = null;
    private Button mBtnCancelSelect = null;
    private Button mBtnSelectAll = null;
    private ProgressDialog mProgressDialog = null;
    private Button mBtnExport = null;
    private ListView mDevListView = null;
    private DeviceListAdapter mDeviceListAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is logged and not rethrown, so the activity stays open with
        // whatever was built before the failure.
        try {
            super.onCreate(savedInstanceState);
            // requestWindowFeature has to come before setContentView, which runs inside initView;
            // Android throws if a window feature is requested after content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            initView();

            // setData fills mDeviceListAdapter, which initView creates, so these two calls must
            // stay in this order.
            setData();
        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }
    }

    private void initView() {
        try {
            setContentView(R.layout.import_export_device_list);

            mTxtSelectCount = findViewById(R.id.txt_export_select_count);
            // The counter starts at zero because the adapter's flag array is all false right after
            // loading.
            mTxtSelectCount.setText("0/" + MAX_NUMBER_IMPORT_DATA);

            TextView txtDesc = findViewById(R.id.import_notice);
            txtDesc.setVisibility(View.VISIBLE);

            // The adapter starts empty; setData fills it afterwards from the database.
            mDeviceListAdapter = new DeviceListAdapter(this);

            mDevListView = findViewById(R.id.export_dev_list);
            mDevListView.setAdapter(mDeviceListAdapter);

            mDevListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l)
                {
                    LogUtils.d("--- Enter m_aSearch_Dev_ListView onItemClick(), i=" + i);

                    // Flips the flag for this position and redraws; the counter text is then
                    // refreshed when getView's setChecked call fires the row checkbox listener for
                    // the changed state.
                    mDeviceListAdapter.setCheckedBox(i);
                }
            });

            mBtnExit = findViewById(R.id.btn_back);
            mBtnExit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            mBtnCancelSelect = findViewById(R.id.btn_cancel_select);
            mBtnCancelSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clears every flag; the counter is reset here directly to match the all-false
                    // array.
                    mDeviceListAdapter.cancalSelectAll();
                    mTxtSelectCount.setText("0/" + MAX_NUMBER_IMPORT_DATA);
                }
            });

            mBtnSelectAll = findViewById(R.id.btn_select_all);
            mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mDeviceListAdapter.selectAll();
                    // After select-all the count equals the number of rows and can exceed the
                    // limit: with 20 devices the text reads "20/16", and checkSelectData then
                    // rejects the export.
                    mTxtSelectCount.setText(mDeviceListAdapter.getSelectedDeviceList().size() + "/" + MAX_NUMBER_IMPORT_DATA);
                }
            });

            mBtnExport = findViewById(R.id.btn_export_import);
            mBtnExport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The spinner is shown before validation; checkSelectData dismisses it on
                    // error, and doExportDataTask's UI-thread step dismisses it after the result
                    // dialog is built.
                    mProgressDialog.show();
                    checkSelectData();
                }
            });

            // The export click handler only reads this dialog after initView has finished, so
            // creating it after the listeners are attached still works.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot close the spinner while the QR code is being
            // generated.
            mProgressDialog.setCancelable(false);
        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen, so the request is made
        // again whenever the permission is still missing.
        checkFileAccessPermission();
    }

    public void checkFileAccessPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Both branches request write and read storage in the same way; no rationale text is
            // shown to the user.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String[] aPermissions = new String[2];
                aPermissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                aPermissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, aPermissions, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            } else {
                String[] aPermissions = new String[2];
                aPermissions[0] = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                aPermissions[1] = Manifest.permission.READ_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, aPermissions, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // Only grantResults[0], the write permission, is checked. A denial or a cancelled
            // request closes the activity, and the read permission result is ignored.
            case MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    finish();
                }
                return;
            }
        }
    }

    private void checkSelectData() {
        // An empty message means the selection passed; any non-empty text sends control to the
        // error dialog below.
        String szErrMsg = "";

        List<DeviceItem> aSelectedDeviceItemList = mDeviceListAdapter.getSelectedDeviceList();
        // Example: 0 checked devices gives the first message, 17 gives the second, and 1 to 16 go
        // on to the export.
        if(aSelectedDeviceItemList.size() == 0) {
            szErrMsg = "Please select one device at least";
        }
        else if(aSelectedDeviceItemList.size() > MAX_NUMBER_IMPORT_DATA) {
            szErrMsg = "Maximum number of device is " + MAX_NUMBER_IMPORT_DATA;
        }

        if(szErrMsg.length() > 0) {
            mProgressDialog.dismiss();

            // OK only closes the dialog, so the current selection is kept and the user can adjust
            // it and export again.
            new AlertDialog.Builder(this)
                    .setMessage(szErrMsg)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    }).create().show();
        }
        else {
            doExportDataTask();
        }
    }

    /**
     * Encodes str as a 1024 by 1024 QR code with ZXing and paints it pixel by pixel into an
     * RGB_565 bitmap, black for set bits and white for clear ones. On any encoding or allocation
     * failure the exception is logged and null is returned, so callers have to handle a null
     * bitmap.
     */
    public static Bitmap generateQRCode(String str) {
        Bitmap bitmap = null;
        BitMatrix result=null;

        try {
            QRCodeWriter writer = new QRCodeWriter();
            result = writer.encode(str,
                    BarcodeFormat.QR_CODE, 1024, 1024);

            int aWidth = result.getWidth();
            int aHeight = result.getHeight();
            LogUtils.d("### bitMatrix: width=" + aWidth + ", height=" + aHeight);

            bitmap = Bitmap.createBitmap(aWidth, aHeight,
                    Bitmap.Config.RGB_565);

            for(int y=0; y<aWidth; y++) {
                for(int x=0; x<aWidth; x++) {
                    bitmap.setPixel(x, y, result.get(y, x) ? Color.BLACK
                            : Color.WHITE);
                }
            }
        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }

        return bitmap;
    }

    /**
     * Saves the bitmap as a PNG named by the current time in milliseconds, in
     * GlobalVar.ExtStoragePath below the external storage root, and creates the folder if it is
     * missing. Success shows save_ok and any exception shows save_fail.
     */
    public void saveBitmap(Bitmap bitmap) {
        String fileNamePng = Long.toString(System.currentTimeMillis());
        String filePathPng = Environment.getExternalStorageDirectory().toString() +
                GlobalVar.ExtStoragePath;

        try {
            File aPath = new File(filePathPng);
            if(!aPath.exists()) {
                // mkdirs creates the missing parent directories too; its result is not checked. If the
                // directory is still missing, the FileOutputStream below throws and the failure toast is
                // shown.
                new File(filePathPng).mkdirs();
            }

            // A null bitmap, which generateQRCode returns on failure, or a recycled one is skipped
            // without any toast.
            if (bitmap != null && !bitmap.isRecycled()) {
                FileOutputStream fileOutputStreamPng =
                        new FileOutputStream(filePathPng + "/" + fileNamePng + ".png");
                try {
                    // PNG is lossless, so Android ignores the quality value of 100 for this
                    // format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStreamPng);
                } finally {
                    // Closing in finally releases the file even if compress throws; the exception
                    // still reaches the outer catch and shows the failure toast.
                    fileOutputStreamPng.close();
                }
                Toast.makeText(this, getString(R.string.save_ok), Toast.LENGTH_LONG)
                        .show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.save_fail), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Generates the QR code off the UI thread, because painting over a million pixels one at a
     * time takes a while. It then switches to the UI thread, where Android requires view and
     * dialog work to run.
     */
    private void doExportDataTask() {
        new Thread( new Runnable() {
            @Override
            public void run() {
                final Bitmap bmp = generateQRCode(
                        Utils.QR_DeviceListToEncodedString(mDeviceListAdapter.getSelectedDeviceList()));

                ExportDeviceListActivity.this.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        ImageView imageView = new ImageView(ExportDeviceListActivity.this);
                        imageView.setAdjustViewBounds(true);
                        // bmp is null if encoding failed, and the dialog then shows no image.
                        imageView.setImageBitmap(bmp);
                        AlertDialog ad = new AlertDialog.Builder(ExportDeviceListActivity.this)
                                .setView(imageView)
                                .setTitle("Export Result")
                                .setPositiveButton(R.string.save,
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {

                                                // Runs on the UI thread, so the PNG compression and
                                                // file write happen inside the click handler.
                                                saveBitmap(bmp);

                                            }
                                        }).setNegativeButton(R.string.exit2, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create();

                        // The spinner is dismissed only here, after the result dialog is built, so
                        // it stays visible for the whole encoding time.
                        mProgressDialog.dismiss();
                        ad.show();
                    }
                });
            }
        }).start();
    }

    /**
     * Loads every device once at creation; the database connection is opened and closed within
     * this call.
     */
    private void setData() {
        try {
            DBAdapter aDBHelper = new DBAdapter(this);
            aDBHelper.open();

            List<DeviceItem> aDeviceItemList = aDBHelper.getAllDeviceList();

            // addAll also rebuilds the flag array at the new list size, so each row position has a
            // flag.
            mDeviceListAdapter.addAll(aDeviceItemList);

            aDBHelper.close();

            TextView txtEmptyList =
                    findViewById(R.id.export_empty_list);
            // The empty-list notice is shown only when the database returned no devices.
            if(aDeviceItemList.size() == 0) {
                txtEmptyList.setVisibility(View.VISIBLE);
            } else {
                txtEmptyList.setVisibility(View.INVISIBLE);
            }
        } catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Holds the device rows and a parallel array of check flags, indexed by list position. Every
     * selection method reads or writes that array, and getSelectedDeviceList maps the set flags
     * back to devices in list order.
     */
    private class DeviceListAdapter extends BaseAdapter {
        List<DeviceItem> mDeviceItemList = null;

        private LayoutInflater mInflater;

        /**
         * Index i holds the check state of row i; addAll rebuilds it, all false, at the list's
         * size.
         */
        boolean[] mAryCheckBoxState;

        public DeviceListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);

            mDeviceItemList = new ArrayList<>();

            // 根據列表數量產生一個boolean array,用來記錄每個checkbox的狀態
            mAryCheckBoxState = new boolean[mDeviceItemList == null ? 0 : mDeviceItemList.size()];
        }

        public int getCount() {
            return mDeviceItemList != null ? mDeviceItemList.size() : 0;
        }

        public Object getItem(int position) {
            DeviceItem aDeviceItem = null;
            if(mDeviceItemList != null ) {
                aDeviceItem = mDeviceItemList.get(position);
            }

            LogUtils.d("##### getItem(" + position + "): aDeviceItem.getDeviceName()=" + aDeviceItem.getDeviceName());

            return aDeviceItem;
        }

        public long getItemId(int position) {
            long iID = 0;
            if(mDeviceItemList != null ) {
                iID = mDeviceItemList.get(position).get_RowID();
            }
            LogUtils.d("##### getItemId(" + position + "): iID=" + iID);
            return iID;
        }

        /**
         * Builds a new list on each call, in row order; for example, flags [true, false, true]
         * return rows 0 and 2.
         */
        public List<DeviceItem> getSelectedDeviceList() {
            List<DeviceItem> aDeviceItemList = new ArrayList<>();
            if(mAryCheckBoxState != null ) {
                for (int i = 0; i < mAryCheckBoxState.length; i++ ) { //有幾個項目就會迴圈幾次
                    if(mAryCheckBoxState[i]) {
                        aDeviceItemList.add(mDeviceItemList.get(i));
                    }
                }
            }

            return  aDeviceItemList;
        }

        /**
         * Reuses a recycled row through its ViewTag. A new listener bound to this position is
         * attached before setChecked, so the state change fires for this row and not for the
         * position the recycled view showed before.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewTag holder = null;
            try
            {
                if (convertView == null){
                    convertView = mInflater.inflate(R.layout.import_export_device_list_row, null);
                    CheckBox aCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    TextView aTxtView1 = (TextView) convertView.findViewById(R.id.txt_device_name);
                    holder = new ViewTag(aCheckbox,aTxtView1);

                    convertView.setTag(holder);

                }
                else {
                    holder = (ViewTag)convertView.getTag();
                }

            holder.mChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the flag for the position captured when this listener was bound, then
                    // recounts all flags, so the counter always shows the number of true entries.
                    mAryCheckBoxState[position] = isChecked;

                    int iChkCount = 0;
                    for (int i = 0; i < mAryCheckBoxState.length; i++ ) { //有幾個項目就會迴圈幾次
                        if(mAryCheckBoxState[i]) {
                            iChkCount++;
                        }
                    }
                    mTxtSelectCount.setText(iChkCount + "/" + MAX_NUMBER_IMPORT_DATA);
                }
            });

            // The listener for this position is already attached, so a change in the checkbox
            // state writes the same flag back and refreshes the counter.
            holder.mChkBox.setChecked(mAryCheckBoxState[position]);

            holder.mTxtView1.setText(mDeviceItemList.get(position).getDeviceName());

            }
            catch(Exception e)
            {
                LogUtils.e("###### Exception=" + e.getMessage(), e);
            }

            return convertView;
        }

        public void add(DeviceItem deviceItem) {
            mDeviceItemList.add(deviceItem);
        }

        public void addAll(List<DeviceItem> deviceItemList) {
            // Appends the rows, then replaces the flag array with a new all-false array, so any
            // earlier selection is lost.
            mDeviceItemList.addAll(deviceItemList);

            // 根據列表數量產生一個boolean array,用來記錄每個checkbox的狀態
            mAryCheckBoxState = new boolean[mDeviceItemList == null ? 0 : mDeviceItemList.size()];
        }

        public void clear() {
            if(mDeviceItemList != null) {
                mDeviceItemList.clear();
            }
        }

        /**
         * Sets every flag, even past the 16-device limit; notifyDataSetChanged redraws the rows so
         * the checkboxes match.
         */
        public void selectAll() {
            if(mAryCheckBoxState != null ) {
                for (int i = 0; i < mAryCheckBoxState.length; i++ ) { //有幾個項目就會迴圈幾次
                    mAryCheckBoxState[i] = true;
                }
            }

            notifyDataSetChanged();
        }

        public void cancalSelectAll() {
            if(mAryCheckBoxState != null ) {
                for (int i = 0; i < mAryCheckBoxState.length; i++ ) { //有幾個項目就會迴圈幾次
                    mAryCheckBoxState[i] = false;
                }
            }

            notifyDataSetChanged();
        }

        public void setCheckedBox(int position) {
            // Toggles the flag, so two calls restore the first state; position must lie within the
            // flag array.
            mAryCheckBoxState[position] = !mAryCheckBoxState[position];

            notifyDataSetChanged();
        }

       /**
        * Stored as the row view's tag, so recycled rows reuse these view references without
        * calling findViewById again.
        */
       public class ViewTag {
            CheckBox mChkBox;
            TextView mTxtView1;

            public ViewTag(CheckBox ChkBox, TextView txtView1 ) {
                this.mChkBox = ChkBox;
                this.mTxtView1 = txtView1;
            }
        }

    }
}
