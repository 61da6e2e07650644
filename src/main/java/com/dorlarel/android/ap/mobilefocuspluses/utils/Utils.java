/*
 * Utility routines for running shell commands, backing up the database and sharing device lists by
 * QR code. For sharing, QR_DeviceListToEncodedString writes each device as a "<DEVICE>" entry of
 * pipe-separated fields after a "<MFQR>" header, then passes the text to QR_Encode. Reading back
 * runs QR_Decode and then QR_StringDataToItemList, which expects the same field order. On both
 * sides, model IDs are converted between Android and iOS numbering through DVRModelList or
 * CameraModelList, chosen by product type 0 or 1. Failures are logged through LogUtils rather than
 * thrown, so callers get empty, partial or null results instead of exceptions.
 */
package com.dorlarel.android.ap.mobilefocuspluses.utils;

import android.content.Context;
import android.os.Environment;

import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DeviceItem;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    public final static int QR_SCAN_RESULT_NG = -1;
    public final static int QR_SCAN_RESULT_OK = 0;
    public final static int QR_SCAN_RESULT_FORMAT_INVALID = -2;

    /**
     * Runs the command, waits for it to exit, then reads its standard output line by line and logs
     * it. Nothing is returned and any exception is only logged, so callers cannot tell whether the
     * command succeeded.
     */
    public static void execShell_CMD(String strCMD) {
        Process process = null;
        StringBuffer outputString = null;

        outputString = new StringBuffer();
        try {
            process = Runtime.getRuntime().exec(strCMD);
            process.waitFor();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String read;
            while ((read = reader.readLine()) != null) {
                outputString.append(read + "\n");
            }

        } catch (Exception ex) {

            ex.printStackTrace();
            LogUtils.e(" Exception=" + ex.getMessage(), ex);
        }

        LogUtils.d(" shell CMD response:\n" + outputString.toString());
    }

    /**
     * Copies the app's device_list.db file byte for byte, in 1024-byte chunks, to a file on
     * external storage named after the package. Errors such as a missing database or no storage
     * access are logged, not thrown.
     */
    public static void backupDB(Context context) {
        String packgeName = context.getPackageName();
        LogUtils.d(" packageName=" + packgeName);

        File dbFile = context.getDatabasePath("device_list.db");
        FileInputStream fis = null;
        OutputStream output = null;
        try {
            fis = new FileInputStream(dbFile);

            String outFileName = Environment.getExternalStorageDirectory() + "/" + packgeName + "";

            output = new FileOutputStream(outFileName);

            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // Close the streams
            output.flush();
            output.close();
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            LogUtils.e(" exception=" + e.getMessage(), e);
        }
    }

    /**
     * Reverses QR_Encode: each pair of lowercase hex characters becomes one byte, which is XORed
     * with 'u', and the bytes are read back as UTF-8. For "34", '3' and '4' give 0x34, and 0x34 ^
     * 0x75 is 0x41, "A". A trailing odd character is dropped because the output holds half the
     * input length, and any exception yields "".
     */
    public static String QR_Decode(String strInputData) {
        String strRet = "";
        try {
            byte[] byInputData = strInputData.getBytes("UTF-8");
            byte[] byOriginalData = new byte[byInputData.length / 2];
            int nInputOffset = 0;
            for (int i = 0; i < byOriginalData.length; i++) {
                byte data1 = (byte) byInputData[nInputOffset + 0];
                byte data2 = (byte) byInputData[nInputOffset + 1];

                if (data1 >= '0' && data1 <= '9')
                    data1 = (byte) (data1 - '0');

                if (data1 >= 'a' && data1 <= 'f')
                    data1 = (byte) (data1 - 'a' + 0xa);

                if (data2 >= '0' && data2 <= '9')
                    data2 = (byte) (data2 - '0');

                if (data2 >= 'a' && data2 <= 'f')
                    data2 = (byte) (data2 - 'a' + 0xa);

                // first character is the high nibble
                int nByteValueEncoded = ((byte) (data1 << 4)) | data2;
                int nByteValueOriginal;

                // XOR operation
                nByteValueOriginal = nByteValueEncoded ^ (byte) ('u');
                // Only the low eight bits are kept, so sign extension from casting a high nibble
                // of 8 or more to byte does not change the stored value.
                byOriginalData[i] = (byte) nByteValueOriginal;

                nInputOffset += 2;
            }

            strRet = new String(byOriginalData, "UTF-8");
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }

        return strRet;
    }

    /**
     * XORs each UTF-8 byte of the input with 'u' and writes it as two lowercase hex digits, so the
     * output is twice the byte count. For example, "A" (0x41) becomes 0x34, written "34". An empty
     * string gives "", and a failure such as null input returns null.
     */
    public static String QR_Encode(String strOriginData) {
        String strRet = null;
        StringBuilder strBuilder = new StringBuilder();
        try {
            byte[] byteOriginalData = strOriginData.getBytes("UTF-8");

            for (int i = 0; i < byteOriginalData.length; i++) {
                int nByteValueOriginal = (int) byteOriginalData[i];

                byte nByteValueEncoded = (byte) (((byte) nByteValueOriginal) ^ (byte) ('u'));

                // The byte is boxed as a Byte, so a negative value is formatted as its unsigned
                // form, which keeps every byte at exactly two digits.
                String strHex = String.format("%02x", nByteValueEncoded);
                strBuilder.append(strHex);
            }

            strRet = strBuilder.toString();
        } catch (Exception ex) {
            LogUtils.e("#### Exception:" + ex.getMessage(), ex);
        }
        LogUtils.d("#### result length=" + (strRet == null ? -1 : strRet.length()));

        return strRet;
    }

    /**
     * Returns an empty list unless the text starts with "<MFQR>". Each "<DEVICE>" segment is split
     * on "|" into name, address, port, iOS model ID, a skipped stream type, product type, user
     * name, password and connection method, the order QR_DeviceListToEncodedString writes. Further
     * fields, such as the trailing 554, are ignored.
     */
    public static List<DeviceItem> QR_StringDataToItemList(String strData) {
        List<DeviceItem> listDeviceItem = new ArrayList<DeviceItem>();

        if(strData != null && strData.startsWith("<MFQR>")) {
            try {
                String strRemovedLabel = strData.replace("<MFQR>", "");
                String[] strLineArray = strRemovedLabel.split("<DEVICE>");
                for (int i = 0; i < strLineArray.length; i++) {
                    // Splitting "<DEVICE>..." leaves an empty first segment before the first
                    // separator, and this check skips it.
                    if (strLineArray[i].trim().length() > 0) {
                        LogUtils.d("#### strLineArray[" + i + "] length=" + strLineArray[i].length());
                        String[] strFieldArray = strLineArray[i].split("\\|");
                        LogUtils.d("#### strFieldArray length=" + strFieldArray.length);

                        DeviceItem deviceItem = new DeviceItem();
                        deviceItem.setDeviceName(strFieldArray[0]);
                        deviceItem.setURL_IP(new String(strFieldArray[1]));
                        deviceItem.setPortNum(Integer.parseInt(strFieldArray[2]));

                        // The product type is read before the model lookup because it chooses
                        // which model list converts the iOS ID; for other types no model ID is
                        // assigned here.
                        deviceItem.setProductType(Integer.parseInt(strFieldArray[5]));
                        if (deviceItem.getProductType() == 0) {
                            deviceItem.setModelID(DVRModelList.getAndroidModelID_By_iOS_ID(strFieldArray[3]));
                        } else if (deviceItem.getProductType() == 1) {
                            deviceItem.setModelID(CameraModelList.getAndroidModelID_By_iOS_ID(strFieldArray[3]));
                        }
                        deviceItem.setUserName(strFieldArray[6]);
                        deviceItem.setUserPassword(strFieldArray[7]);
                        deviceItem.setConnMethod(Integer.parseInt(strFieldArray[8]));
                        listDeviceItem.add(deviceItem);
                    }
                }
            } catch (Exception ex) {
                LogUtils.e("#### Exception:" + ex.getMessage(), ex);
            }
        }// end of strData != null

        LogUtils.d("##### Ready Import listDeviceItem(size="+listDeviceItem.size()+")="+listDeviceItem);

        return listDeviceItem;
    }

    /**
     * Writes ten pipe-separated fields per device, with a stream type derived from the converted
     * iOS model ID and the literal 554 as the last field, then returns the QR_Encode hex form. A
     * null or empty list encodes "" and so returns "".
     */
    public static String QR_DeviceListToEncodedString(List<DeviceItem> listDeviceItem) {
        StringBuilder strBuilder = new StringBuilder();
        String strResults = "";
        int iosModelID = -1;

        if(listDeviceItem != null && listDeviceItem.size() > 0) {
            try {
                strBuilder.append("<MFQR>");

                for(DeviceItem item : listDeviceItem) {
                    if (item.getProductType() == 0) {
                        iosModelID = DVRModelList.getIOSModelID_By_AndroidModelID_And_DeviceName("" + item.getModelID(), item.getDeviceName());
                    } else if (item.getProductType() == 1) {
                        iosModelID = CameraModelList.getIOSModelID_By_AndroidModelID_And_DeviceName("" + item.getModelID(), item.getDeviceName());
                    }

                    strBuilder.append("<DEVICE>");
                    strBuilder.append(item.getDeviceName());
                    strBuilder.append("|");
                    strBuilder.append(item.getURL_IP());
                    strBuilder.append("|");
                    strBuilder.append(item.getPortNum());
                    strBuilder.append("|");
                    strBuilder.append(iosModelID);
                    strBuilder.append("|");
                    strBuilder.append(getIOSStreamType_ByIOSModelID_And_ProductType(iosModelID, item.getProductType()));
                    strBuilder.append("|");
                    strBuilder.append(item.getProductType());
                    strBuilder.append("|");
                    strBuilder.append(item.getUserName());
                    strBuilder.append("|");
                    strBuilder.append(item.getUserPassword());
                    strBuilder.append("|");
                    strBuilder.append(item.getConnMethod());
                    strBuilder.append("|");
                    strBuilder.append("554");
                }
                strResults = strBuilder.toString();
            }catch(Exception ex) {
                LogUtils.e("#### Exception:"+ex.getMessage(), ex);
            }
        }// end of listDeviceItem !=null
        LogUtils.d("#### QRCode Data String(unencoded) length="+strResults.length());

        return QR_Encode(strResults);
    }

    /**
     * Maps an iOS model ID to a stream type by range. For recorders (type 0), IDs 111 to 150 give
     * 10, 101 to 110 give 7, and 100 or less give 0. For cameras (type 1), IDs up to 8 give 2, 105
     * and up give 9, 100 to 104 give 6, 90 to 99 give 5, 80 to 89 give 4, and all others give 3.
     * Any other product type returns -1.
     */
    public static int getIOSStreamType_ByIOSModelID_And_ProductType(int iosModelID, int productType) {
        int ret = -1;
        if (productType == 0) {
            // recorder model IDs above 150 keep stream type 8
            ret = 8;
            if (iosModelID <= 150) {
                ret = iosModelID > 110 ? 10 : iosModelID > 100 ? 7 : 0;
            }
        } else if (productType == 1) {
            int model9G8Idx = 8;
            int modelSecondFixedCamIdx = 80;
            int modelFirstFixedCamIdx = 90;
            int modelIpPTZCamIdx = 100;
            int model9GHIdx = 105;

            // After the up-to-8 case, thresholds are tested from highest to lowest and the first
            // match wins, so 95 fails 105 and 100 but passes 90, giving 5.
            ret = iosModelID <=model9G8Idx ? 2 : iosModelID >= model9GHIdx ? 9 : iosModelID >= modelIpPTZCamIdx ? 6 : iosModelID >= modelFirstFixedCamIdx ? 5 :
                    iosModelID >= modelSecondFixedCamIdx ? 4 : 3;
        }

        return ret;
    }
}
