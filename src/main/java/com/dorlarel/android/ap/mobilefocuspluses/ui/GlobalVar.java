/*
 * Holds string and byte constants shared across the app's screens; ExtStoragePath is the folder
 * below the external storage root where ExportDeviceListActivity saves its QR code PNGs.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

public class GlobalVar {

    public static final String GOOGLE_SENDER_ID = "YOUR_GOOGLE_SENDER_ID";

    public static final String DISPLAY_MESSAGE_ACTION =
            "com.dorlarel.android.ap.mobilefocuspluses.DISPLAY_MESSAGE";

    public static final String EXTRA_MESSAGE = "message";

    public static final String ExtStoragePath = "/DCIM/MobileFocusPlus";

    public static final String HelpDownloadLink = "http://www.vendor.example/app/uploads/MobileFocus_Android_UM.pdf";
    public static final String HelpFileName = "MobileFocus_Android_UM_V2.6.5_O_EN.pdf";

    public static final byte DEV_DVR = 0;
    public static final byte DEV_IPCAM = 6;
}
