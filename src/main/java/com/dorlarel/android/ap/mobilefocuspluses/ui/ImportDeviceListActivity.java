/*
 * Imports device entries from a QR code, either scanned live with the camera or decoded from a
 * picked image, and lets the user pick which of them to save. onCreate only asks for the scanning
 * method: the camera path runs through initScannerView and its runtime permission, and the image
 * path runs through onActivityResult and readQRCode. Both paths end in handleResult, which accepts
 * a code only when its converted text starts with "<MFQR>". It then swaps the screen to a
 * checkable list built by initDeviceListView and filled by setData. The Import button passes
 * through checkSelectData, which enforces 1 to 16 selected items, and then doImportDataTask, which
 * writes the selection through DBAdapter. mProgressDialog is shared across these steps, and
 * mScannerView is non-null only while camera scanning is active, which is what the lifecycle hooks
 * test.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.DeviceItem;
import com.dorlarel.android.ap.mobilefocuspluses.utils.Utils;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class ImportDeviceListActivity extends Activity implements ZXingScannerView.ResultHandler {
    /**
     * Request code for the image picker started from onCreate, matched again in onActivityResult.
     */
    public static final int PICK_IMAGE = 1;
    /**
     * Upper limit of selected devices per import; shown as the denominator of the "n/16" count
     * label and enforced by checkSelectData.
     */
    public static final int MAX_NUMBER_IMPORT_DATA = 16;

    /**
     * Request code for the camera permission prompt, matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_CAMERA = 101;

    /**
     * Set in initScannerView and nulled once a valid code is accepted, so the lifecycle hooks only
     * drive the camera during scanning, and handleResult's dialog uses it to tell camera mode
     * (resume preview) from image mode (finish).
     */
    private ZXingScannerView mScannerView;

    private TextView mTxtSelectCount = null;
    private Button mBtnExit = null;
    private Button mBtnCancelSelect = null;
    private Button mBtnSelectAll = null;
    private Button mBtnImport = null;
    /**
     * Created in initDeviceListView and shown again on Import; dismissed by setData, by
     * checkSelectData on a validation hint, or by doImportDataTask on both of its outcomes.
     */
    private ProgressDialog mProgressDialog = null;
    private ListView mDevListView = null;
    private DeviceListAdapter mDeviceListAdapter = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d("---- ");
        super.onCreate(savedInstanceState);
        // Must run before any setContentView; the content is set later by initScannerView or
        // initDeviceListView, never here.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        // No layout is set yet: the camera button builds the scanner, while the image button opens
        // a picker whose result comes back to onActivityResult under PICK_IMAGE.
        new AlertDialog.Builder(this)
                .setTitle("Scanning Method")
                .setPositiveButton(R.string.scan_by_cam, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        LogUtils.d("#### Scan from CAM !");
                        initScannerView();
                    }
                })
                .setNegativeButton(R.string.scan_by_img, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Final request is a GET_CONTENT for images wrapped in a chooser; the
                        // picked Uri arrives in onActivityResult.
                        Intent intent = new Intent(Intent.ACTION_VIEW, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        intent.setType("image/*.jpg");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE);
                    }
                })
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            LogUtils.d("##### onActivityResult: requestCode=" + requestCode + ", requestCode=" + requestCode + ", intent data=" + data);

            // Only the image request is handled; a cancelled picker returns null data, so nothing
            // is decoded.
            if (requestCode == PICK_IMAGE && data != null) {
                // 获取选中图片的路径
                Uri selectedImage = data.getData();
                readQRCode(selectedImage);
            }
        }
        catch (Exception e) {
            // Failures here are only logged; readQRCode shows its own toast and finishes when
            // decoding yields no result.
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }
    }

    @Override
    public void onPause() {
        LogUtils.d("---- ");
        super.onPause();
        // Releases the camera while the activity is in the background; onResume restarts it.
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    @Override
    public void onResume() {
        LogUtils.d("---- ");
        super.onResume();
        // After an accepted scan mScannerView is null, so returning to the list screen does not
        // reopen the camera.
        if (mScannerView != null) {
            mScannerView.startCamera();
        }
    }

    @Override
    public void onStop() {
        LogUtils.d("---- ");
        // Camera is stopped before super.onStop so it is released while the activity is still
        // stopping.
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
        super.onStop();
    }

    @Override
    public void handleResult(Result rawResult) {
        try {
            // The raw text is converted by Utils.QR_Decode first; only converted text beginning
            // with "<MFQR>" counts as this app's export format.
            String strRaw_Data = Utils.QR_Decode(rawResult.getText());
            if (rawResult != null && strRaw_Data.startsWith("<MFQR>")) {
                // Stop and drop the scanner before the content view is replaced, so later
                // onPause/onResume calls leave the camera alone.
                if (mScannerView != null) {
                    mScannerView.stopCamera();
                    mScannerView = null;
                }
                // Order matters: initDeviceListView creates the adapter and the spinner that
                // setData fills and dismisses.
                initDeviceListView();
                setData(strRaw_Data);
            }
            else {
                new AlertDialog.Builder(this)
                        .setTitle("Scan Result")
                        .setMessage(" Invalid QR code !")
                        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                // Camera mode resumes the preview for another try; in image mode
                                // there is nothing to retry, so the activity closes.
                                if (mScannerView != null) {
                                    mScannerView.resumeCameraPreview(ImportDeviceListActivity.this);
                                }
                                else {
                                    ImportDeviceListActivity.this.finish();
                                }
                            }
                        })
                        .create()
                        .show();
            }

        }
        catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
            // Any failure while accepting a code ends the import with a toast and closes the
            // screen.
            Toast.makeText(getApplicationContext(),  R.string.import_fail, Toast.LENGTH_LONG).show();
            this.finish();
        }
    }

    /**
     * Loads the picked image, turns its ARGB pixels into a luminance source and decodes it with
     * ZXing limited to QR codes. TRY_HARDER and a non-pure setting let it find a code anywhere in
     * a photo. Any failure, including no code found, leaves rawResult null and ends with a toast
     * and finish; success goes through handleResult like a camera scan.
     */
    public void readQRCode(Uri selectedImage) {
        Result rawResult = null;
        try {
            Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), selectedImage);

            int width = mBitmap.getWidth();
            int height = mBitmap.getHeight();

            // One int per pixel; a 1920x1080 image gives 2,073,600 ints, about 8 MB.
            int[] intArray = new int[width * height];
            //copy pixel data from the Bitmap into the 'intArray' array
            mBitmap.getPixels(intArray, 0, width, 0, 0, width, height);

            RGBLuminanceSource source = new RGBLuminanceSource(width, height, intArray);
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

            List<BarcodeFormat> qr_types = new ArrayList<BarcodeFormat>();
            qr_types.add(BarcodeFormat.QR_CODE);
            Map<DecodeHintType, Object> hintMap = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
            hintMap.put(DecodeHintType.POSSIBLE_FORMATS, qr_types);
            hintMap.put(DecodeHintType.TRY_HARDER, true);
            // The code may be surrounded by other content, so the reader must search for it rather
            // than assume the whole image is the code.
            hintMap.put(DecodeHintType.PURE_BARCODE, false);

            MultiFormatReader reader = new MultiFormatReader();

            rawResult = reader.decode(bitmap, hintMap);

            mBitmap.recycle();
        }
        catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }
        if (rawResult != null) {
            handleResult(rawResult);
        }
        else {
            Toast.makeText(getApplicationContext(),  R.string.read_image_failed, Toast.LENGTH_LONG).show();
            this.finish();
        }

    }

    /**
     * Builds the live scanner once camera permission is held. Without it, this only requests the
     * permission and returns; onRequestPermissionsResult calls back here on grant.
     */
    private void initScannerView() {
        if (ContextCompat.checkSelfPermission(ImportDeviceListActivity.this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(ImportDeviceListActivity.this,
                    Manifest.permission.CAMERA)) {
                ActivityCompat.requestPermissions(ImportDeviceListActivity.this,
                        new String[] { Manifest.permission.CAMERA },
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(ImportDeviceListActivity.this,
                        new String[] { Manifest.permission.CAMERA },
                        MY_PERMISSIONS_REQUEST_CAMERA);
            }
            // When permission is not yet held, this only asks for it; the scanner setup below runs
            // once it is granted (onRequestPermissionsResult calls this again).
            return;
        }

        setContentView(R.layout.import_device_list);

        // The scanner view becomes the whole screen, accepts only QR codes and reports each decode
        // to handleResult on this activity; resumeCameraPreview in handleResult's dialog starts
        // scanning again.
        mScannerView = new ZXingScannerView(this);
        setContentView(mScannerView);
        List<BarcodeFormat> qr_types = new ArrayList<BarcodeFormat>();
        qr_types.add(BarcodeFormat.QR_CODE);
        mScannerView.setFormats(qr_types);
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only the camera request is handled; a denial, or an empty result array from an
        // interrupted prompt, closes the screen because there is nothing else to show.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_CAMERA:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initScannerView();
                }
                else {
                    ImportDeviceListActivity.this.finish();
                }
                return;
        }
    }


    /**
     * Replaces the screen with the device list and wires its buttons to the adapter. The spinner
     * is shown first and stays up until setData dismisses it; it is not cancelable, so the list
     * can't be touched while loading.
     */
    private void initDeviceListView() {
        try {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();

            this.setContentView(R.layout.import_export_device_list);
            mTxtSelectCount = (TextView) this.findViewById(R.id.txt_export_select_count);
            // Starts at zero because the adapter is empty until setData runs.
            mTxtSelectCount.setText("0/" + MAX_NUMBER_IMPORT_DATA);

            mDeviceListAdapter = new DeviceListAdapter(this);

            mDevListView = (ListView) this.findViewById(R.id.export_dev_list);
            mDevListView.setAdapter( mDeviceListAdapter );

            mDevListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id)
                {
                    LogUtils.d("--- Enter m_aSearch_Dev_ListView onItemClick(), i=" + position);

                    // Toggling triggers a rebind; getView's setChecked then fires the checkbox
                    // listener, which recounts and updates the label.
                    mDeviceListAdapter.setCheckedBox(position);

                }
            });

            mBtnExit = (Button) this.findViewById(R.id.btn_back);
            mBtnExit.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    ImportDeviceListActivity.this.finish();
                }
            });

            mBtnCancelSelect = (Button) this.findViewById(R.id.btn_cancel_select);
            mBtnCancelSelect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    mDeviceListAdapter.cancalSelectAll();
                    // The label is reset directly because every state is now false.
                    mTxtSelectCount.setText("0/" + MAX_NUMBER_IMPORT_DATA);
                }
            });

            mBtnSelectAll = (Button) this.findViewById(R.id.btn_select_all);
            mBtnSelectAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    mDeviceListAdapter.selectAll();
                    // Counted from the adapter, because selectAll skips rows with a negative model
                    // id; for 5 rows with one invalid the label reads "4/16".
                    mTxtSelectCount.setText(mDeviceListAdapter.getSelectedDeviceList().size() + "/" + MAX_NUMBER_IMPORT_DATA);
                }
            });

            mBtnImport = (Button) this.findViewById(R.id.btn_export_import);
            mBtnImport.setText(getString(R.string.impt));
            mBtnImport.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v)
                {
                    // Spinner shown before validation; every later path, hint or import result,
                    // dismisses it.
                    mProgressDialog.show();
                    checkSelectData();
                }
            });
        }
        catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Validates the selection size before import. For example, 0 selected gives the "select one"
     * hint, 17 gives the maximum hint, and 1 to 16 go on to doImportDataTask. A non-empty hint
     * string is the only sign of failure.
     */
    private void checkSelectData() {
        String hintString = "";
        List<DeviceItem> aList =  mDeviceListAdapter.getSelectedDeviceList();
        LogUtils.d("#### mDeviceListAdapter.getSelectedDeviceList()=" + mDeviceListAdapter.getSelectedDeviceList());
        if( aList.size() == 0 ) {
            hintString = "Please select one device at least";
        }
        else if( aList.size() > MAX_NUMBER_IMPORT_DATA ) {
            hintString = "Maximum number of device is " + MAX_NUMBER_IMPORT_DATA;
        }
        if( hintString.length() > 0 ) {
            mProgressDialog.dismiss();
            new AlertDialog.Builder(this)
                    .setMessage(hintString)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        // OK only closes the dialog, keeping the current selection so the user can
                        // adjust it.
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create()
                    .show();
        }
        else {
            doImportDataTask();
        }
    }

    /**
     * Writes the whole selection in one insertDeviceItemList call and uses its boolean to pick the
     * result message. The activity closes when the user acknowledges the dialog, whether the write
     * succeeded or not. If an exception is thrown, only a toast is shown and the list stays open.
     */
    private void doImportDataTask() {
        DBAdapter anAdapter = new DBAdapter(this);
        try {
            anAdapter.open();
            boolean bResult = anAdapter.insertDeviceItemList(mDeviceListAdapter.getSelectedDeviceList());
            String strMessage = "";
            if( bResult ) {
                strMessage = "Import data successfully !";
            }
            else {
                strMessage = "Failed to import data !";
            }

            AlertDialog aAlertDialog = new AlertDialog.Builder(this)
                    .setTitle("Import Result")
                    .setMessage(strMessage)
                    .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ImportDeviceListActivity.this.finish();
                        }
                    })
                    .create();
            // The spinner is dismissed just before the result dialog appears so the two never
            // overlap.
            mProgressDialog.dismiss();
            aAlertDialog.show();

        }
        catch (Exception e) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
            mProgressDialog.dismiss();
            Toast.makeText(getApplicationContext(),  R.string.import_fail, Toast.LENGTH_LONG).show();
        }
        // Reached after both the success and the exception path, since the catch does not rethrow.
        anAdapter.close();
    }

    /**
     * Parses the packed QR text into device items via Utils and loads them into the adapter. It
     * shows the empty label when the list is empty and dismisses the spinner on both success and
     * failure.
     */
    private void setData(String iPackData) {
        try {
            List<DeviceItem> aList = null;
            aList = Utils.QR_StringDataToItemList(iPackData);
            // addAll also resizes the selection array, so every item starts unselected.
            mDeviceListAdapter.addAll(aList);

            if (aList.size() == 0) {
                ((TextView) findViewById(R.id.export_empty_list)).setVisibility(View.VISIBLE );
            }
            else {
                ((TextView) findViewById(R.id.export_empty_list)).setVisibility(View.INVISIBLE );
            }
            mProgressDialog.dismiss();
        }
        catch( Exception e ) {
            LogUtils.e("### Exception:" + e.getMessage(), e);
            mProgressDialog.dismiss();
            Toast.makeText(getApplicationContext(),  R.string.import_fail, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Backs the list with the device items and a boolean array of checkbox states indexed by
     * position. Rows whose model id is -1 are shown as invalid, with a hidden, disabled checkbox.
     * Selection changes are written into the array and then rebound with notifyDataSetChanged.
     */
    private class DeviceListAdapter extends BaseAdapter
    {
        List<DeviceItem> mDeviceItemList = null;
        private LayoutInflater mInflater;

        /**
         * Entry i is the checked state of mDeviceItemList.get(i); addAll creates it with the same
         * length as the list.
         */
        boolean[] mAryCheckBoxState;
        /**
         * Caches a row's checkbox and text view so recycled rows skip findViewById.
         */
        public class ViewTag {
            TextView		mTxtView1;
            CheckBox		mChkBox;

            public ViewTag(CheckBox iChkBox, TextView iTxtView1)
            {
                mChkBox = iChkBox;
                mTxtView1 = iTxtView1;
            }
        }
        public DeviceListAdapter(Context c)
        {
            mInflater = LayoutInflater.from(c);
            mDeviceItemList = new ArrayList<DeviceItem>();
            mAryCheckBoxState = new boolean[mDeviceItemList.size()];
        }

        public int getCount()
        {
            return mDeviceItemList != null ? mDeviceItemList.size() : 0;
        }

        public Object getItem(int position)
        {
            DeviceItem aDeviceItem = mDeviceItemList != null ? mDeviceItemList.get(position) : null;
            LogUtils.d("##### getItem(" + position + "): aDeviceItem.getDeviceName()=" + aDeviceItem.getDeviceName());
            return aDeviceItem;
        }

        public long getItemId(int position)
        {
            long iID = mDeviceItemList != null ? mDeviceItemList.get(position).get_RowID() : 0;
            LogUtils.d("##### getItemId("+position+"): iID=" + iID);
            return iID;
        }

        /**
         * Builds a new list on each call, in list order; states [true, false, true] return items 0
         * and 2.
         */
        public List<DeviceItem> getSelectedDeviceList() {
            List<DeviceItem> aTempList = new ArrayList <>();
            if (mAryCheckBoxState != null) {
                for (int i = 0; i < mAryCheckBoxState.length; i++) {
                    if (mAryCheckBoxState[i]) {
                        aTempList.add(mDeviceItemList.get(i));
                    }
                }
            }
            return aTempList;
        }

        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewTag aViewTag = null;
            try {
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.import_export_device_list_row, null);
                    CheckBox chkCBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                    TextView aTextView1 = (TextView) convertView.findViewById(R.id.txt_device_name);
                    aViewTag = new ViewTag(chkCBox, aTextView1);
                    convertView.setTag(aViewTag);
                } else
                {
                    aViewTag = (ViewTag) convertView.getTag();
                }

                // Reattached on every bind because a recycled row can show a different position;
                // the captured final position makes each toggle write to the row now displayed.
                // The whole array is recounted, so 3 checked of 5 shows "3/16".
                aViewTag.mChkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        mAryCheckBoxState[position] = isChecked;
                        int selectCount = 0;
                        for (int i = 0; i < mAryCheckBoxState.length; i++) {
                            if (mAryCheckBoxState[i]) {
                                selectCount++;
                            }
                        }

                        mTxtSelectCount.setText(selectCount + "/" + MAX_NUMBER_IMPORT_DATA);
                    }
                });


                // A model id of -1 marks a row as invalid: the checkbox is disabled and fully
                // transparent (alpha 0), and the name gets an invalid-data suffix.
                if( mDeviceItemList.get(position).getModelID() == -1 ) {
                    aViewTag.mChkBox.setActivated(false);
                    aViewTag.mChkBox.setEnabled(false);
                    aViewTag.mChkBox.setAlpha(0);
                    aViewTag.mTxtView1.setText(mDeviceItemList.get(position).getDeviceName() + " **** Invalid Data ****");
                }
                else {
                    aViewTag.mChkBox.setActivated(true);
                    aViewTag.mChkBox.setEnabled(true);
                    aViewTag.mChkBox.setAlpha(1);
                    // Restores this position's state on a reused row; this also fires the listener
                    // above, which keeps the count label in step.
                    aViewTag.mChkBox.setChecked(mAryCheckBoxState[position]);
                    aViewTag.mTxtView1.setText(mDeviceItemList.get(position).getDeviceName());
                }
            }
            catch (Exception ex)
            {
                LogUtils.e("###### Exception=" + ex.getMessage(), ex);
            }



            return convertView;
        }

        public void add(DeviceItem object) {
            mDeviceItemList.add(object);
        }

        public void addAll(List<DeviceItem> collection) {
            mDeviceItemList.addAll(collection);

            // A new array drops any earlier selection and matches the new list length.
            mAryCheckBoxState = new boolean[mDeviceItemList.size()];
        }

        public void clear() {
            if (mDeviceItemList != null) {
                mDeviceItemList.clear();
            }
        }

        public void selectAll() {
            if (mAryCheckBoxState != null) {
                for (int i = 0; i < mAryCheckBoxState.length; i++) {
                    // Only items with a valid model id (0 and up) can be selected; -1 is forced off.
                    if( mDeviceItemList.get(i).getModelID() >= 0 ) {
                        mAryCheckBoxState[i] = true;
                    }
                    else {
                        mAryCheckBoxState[i] = false;
                    }
                }
            }

            // Rebinding makes getView copy the array back into the visible checkboxes.
            this.notifyDataSetChanged();
        }

        public void cancalSelectAll() {
            if (mAryCheckBoxState != null) {
                for (int i = 0; i < mAryCheckBoxState.length; i++) {

                    mAryCheckBoxState[i] = false;
                }
            }

            // Rebind unchecks every visible checkbox; the count label is reset by the caller.
            this.notifyDataSetChanged();
        }

        public void setCheckedBox( int iIdx ) {
            // Only items with a valid model id (0 and up) toggle. Any other item is forced
            // unselected, so a tap on an invalid row never selects it.
            if( mDeviceItemList.get(iIdx).getModelID() >= 0 ) {
                mAryCheckBoxState[iIdx] = !mAryCheckBoxState[iIdx];
            }
            else {
                mAryCheckBoxState[iIdx] = false;
            }
            // Rebinds the rows so the checkbox and count label follow the new state.
            this.notifyDataSetChanged();
        }
    }

}
