/*
 * Runs the app's main tabbed screen, which hosts three child list activities (DVR, IP camera and
 * events) and a bottom bar of four image buttons. When started with a "notify" extra, it forwards
 * that message and its event id to the event tab and opens that tab. At startup it checks the
 * network, shows the privacy-policy confirmation until the database records consent, and shows
 * release notes when the stored version code differs from the installed one. It also registers for
 * GCM and listens for display-message broadcasts, which it shows as toasts. The add button opens
 * one of two popups, depending on the current tab.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TabHost;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.NetUtils;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;

public class MainMenu extends TabActivity
{
    /**
     * Dialog ids passed to showDialog and dispatched in onCreateDialog; they work out to 8193,
     * 12289 (8193+4096) and 16385 (12289+4096).
     */
    public static final int DIALOG_ABOUT_INFO = 8193;
    public static final int DIALOG_RELEASE_NOTE = DIALOG_ABOUT_INFO+4096;
    public static final int DIALOG_PRIVATE_POLICY = DIALOG_RELEASE_NOTE+4096;

    /**
     * Request code used by both add-popup entries when they launch an edit screen with
     * startActivityForResult.
     */
    public static final int ACTIVITY_EDIT = 0x1001;
    /**
     * Action of the broadcasts sent from the event popup; the int extra "menu_item" carries the id
     * of the view that was tapped.
     */
    public static final String EVENT_LIST_MENU = "com.dorlarel.android.ap.mobilefocuspluses.event_list_menu";

    /**
     * Tab indices must match the order of the addTab calls in onCreate, since setCurrentTab and
     * the getCurrentTab checks in the add-button handler rely on them.
     */
    protected static final int TAB_DVR = 0;
    protected static final int TAB_IPCAM = 1;
    protected static final int TAB_EVENT = 2;
    private TabHost tabHost;

    /**
     * Set from the package info in onCreate and left at -1 if the lookup fails; compared with the
     * stored "Version" preference and written back when release notes are acknowledged.
     */
    public int m_CurrentVersionCode = -1;
    public String m_CurrentVerisonName = null;

    /**
     * Holds the popup most recently opened by the add button, so the item handlers can dismiss it;
     * a new instance replaces it on each tap.
     */
    PopupWindow addPopupWindow;


    protected ImageView maddButton, mcancelButton, minfoButton, mhelpButton;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // The layout must be set before getTabHost and findViewById below can find their views.
        setContentView(R.layout.main_menu);

        LogUtils.d(" ");

        try
        {
            // Looks up this package's own info, with no flags, only to read its version code and
            // name.
            android.content.pm.PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            
            m_CurrentVersionCode = packageInfo.versionCode;    
            m_CurrentVerisonName = packageInfo.versionName;    
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        // Defaults for a normal launch: a null message means no notification started this
        // activity, and evID then stays 0.
        String notifyMessage = null;
        long evID = 0;
        try
        {
            // Any exception while reading the extras is swallowed, which leaves the defaults above
            // in place.
            notifyMessage = getIntent().getStringExtra("notify");
            evID = getIntent().getLongExtra("evID", 0);
        }
        catch(Exception e){}

        Resources res = getResources();
        tabHost = getTabHost();

        // Each tab's content is a separate child activity, started from its intent by the TabHost.
        Intent intentDVR = new Intent().setClass(this, DVRList.class);
        TabHost.TabSpec specsDVR = tabHost.newTabSpec("dvr").setIndicator(getString(R.string.dvr), res.getDrawable(R.drawable.paragon)).setContent(intentDVR);
        tabHost.addTab(specsDVR);

        Intent intentCamera = new Intent().setClass(this, CameraList.class);
        TabHost.TabSpec specsCamera = tabHost.newTabSpec("camera").setIndicator(getString(R.string.ip_camera), res.getDrawable(R.drawable.ean)).setContent(intentCamera);
        tabHost.addTab(specsCamera);

        Intent intentEventList = new Intent().setClass(this, EventList2.class);
        // The event tab receives the notification extras only when a message is present, so a
        // normal launch leaves its intent bare.
        if( notifyMessage != null )
        {
            intentEventList.putExtra("notify", notifyMessage);
            intentEventList.putExtra("evID", evID);
        }
        TabHost.TabSpec specsEventList = tabHost.newTabSpec("event").setIndicator(getString(R.string.event), res.getDrawable(R.drawable.event)).setContent(intentEventList);
        tabHost.addTab(specsEventList);

        // Switches to the third tab (index 2) so that a notification opens straight onto the
        // events.
        if( notifyMessage != null )
        {
            tabHost.setCurrentTab(TAB_EVENT);
        }

        // Check network status
        if(!NetUtils.checkNetworkStatus(this))
        {
            Toast.makeText(this, R.string.msg_time_out, Toast.LENGTH_LONG).show();
        }
        
        // onCreateDialog builds the policy dialog and shows it itself only when the database
        // reports no confirmation yet.
        showDialog(DIALOG_PRIVATE_POLICY);
        
        
        // Mode 0 opens the file as private. An absent "Version" key reads as 1, so with a stored 3
        // and an installed 4 the release notes appear, and after OK stores 4 they stop appearing.
        SharedPreferences prefs = getSharedPreferences("MobileFocusPrefsFile", 0);
        float previousVersionCode = prefs.getInt("Version", 1);

        if( previousVersionCode != m_CurrentVersionCode )
            showDialog(DIALOG_RELEASE_NOTE);

        // All four bar buttons share menuBtnAction, which tells them apart by view id.
        maddButton = (ImageView)findViewById(R.id.addButton);
        mcancelButton = (ImageView)findViewById(R.id.cancelButton);
        minfoButton = (ImageView)findViewById(R.id.infoButton);
        mhelpButton = (ImageView)findViewById(R.id.helpButton);
        
        maddButton.setOnClickListener( menuBtnAction );
        mcancelButton.setOnClickListener( menuBtnAction );
        minfoButton.setOnClickListener( menuBtnAction );
        mhelpButton.setOnClickListener( menuBtnAction );
        
        // An empty registration id means the device has not registered with GCM yet; otherwise the
        // existing id is passed to the application object.
        final String regId = GCMRegistrar.getRegistrationId(this);
        if (regId.equals("")) 
        {
          // Automatically registers application on startup.
          GCMRegistrar.register(this, "YOUR_GCM_SENDER_ID");
        } 
        else 
        {
          // Device is already registered on GCM.
            ((AppController)getApplicationContext()).register(this, regId);
        } 
        
        // Register the receiver.
        registerReceiver(mHandleMessageReceiver, new IntentFilter("com.dorlarel.android.ap.mobilefocuspluses.DISPLAY_MESSAGE"));
    }
    
    
    
    /**
     * save all logs to file.
     */
    public static void saveLogcatToFile(Context context) {
        // Builds a file name from the current millisecond time and starts a logcat process that
        // writes to that file on external storage; any exception is only logged.
        try {
            String fileName = "logcat_" + System.currentTimeMillis() + ".txt";
            File outputFile = new File("/sdcard/", fileName);
            // exec returns as soon as the process starts; this method does not wait for it or read
            // its output.
            Runtime.getRuntime().exec("logcat -f " + outputFile.getAbsolutePath());
        } catch (Exception e) {
            LogUtils.e("##### Exception:" + e.getMessage(), e);
        }
    }
    
    
    @Override
    public void onDestroy() {
      // Pairs with the registerReceiver call at the end of onCreate; without it the receiver would
      // outlive the activity.
      unregisterReceiver(mHandleMessageReceiver);
      super.onDestroy();
    }
    
    private final BroadcastReceiver mHandleMessageReceiver =
            new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the "message" string extra and shows it as a short toast, using the
            // application context.
            String newMessage = intent.getExtras().getString("message");
            
            Toast.makeText(getApplicationContext(), newMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Builds the dialog for a showDialog id. The about and release-note cases return AlertDialogs,
     * while the policy case shows its own Dialog and leaves the return value null, as do unknown
     * ids.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
        Dialog dialog = null;
        PackageInfo packageInfo = null;

        switch(id) 
        {
            case DIALOG_ABOUT_INFO:
            {
                try
                {
                    // Repeats the package lookup here rather than using the fields, and formats
                    // its versionName into the about text.
                    packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                }
    
                dialog = new AlertDialog.Builder(MainMenu.this)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(R.string.alert_dialog_title)
                                .setMessage(String.format(getResources().getString(R.string.alert_dialog_info_details), packageInfo.versionName))
                                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
                                {
                                    // The handler does nothing; the AlertDialog button dismisses
                                    // the dialog on its own.
                                    public void onClick(DialogInterface dialog, int whichButton) 
                                    {
                                    }
                                })
                            .create();
            }
                break;

            case DIALOG_RELEASE_NOTE:
            {
                // The release-note text is formatted with the version name saved in onCreate.
                dialog = new AlertDialog.Builder(MainMenu.this)
                                .setIcon(R.drawable.alert_dialog_icon)
                                .setTitle(R.string.alert_dialog_release_title)
                                .setMessage(String.format(getResources().getString(R.string.alert_dialog_release_note), m_CurrentVerisonName))
                                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() 
                                {
                                    public void onClick(DialogInterface dialog, int whichButton) 
                                    {
                                        // Storing the current version code makes the comparison in
                                        // onCreate equal on later launches, so the notes show once
                                        // per version.
                                        SharedPreferences pref = getSharedPreferences("MobileFocusPrefsFile", 0);
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putInt("Version", m_CurrentVersionCode);
                                

                                        editor.commit(); // Very important
                                    }
                                })
                            .create();
            }
                break;
            case DIALOG_PRIVATE_POLICY:
                // A plain Dialog with a custom layout; its OK button starts disabled, so the user
                // must tick the agreement box first.
                final Dialog dialog1 = new Dialog(MainMenu.this);
                dialog1.setTitle( "Privacy Policy" );
                dialog1.setContentView(R.layout.policy_confirm);
                final Button btnOk = (Button)dialog1.findViewById(R.id.policy_ok);
                btnOk.setEnabled(false);
                
                final CheckBox ckAgree = (CheckBox)dialog1.findViewById(R.id.policy_agree);
                
                // The database adapter opened here is captured by the OK listener and used for the
                // confirmation check below.
                final DBAdapter m_DBHelper = new DBAdapter(this); 
                m_DBHelper.open();
                
                //set-up the listeners for the buttons
                ckAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton buttonView,
                            boolean isChecked) {
                        
                        // Ticking the box enables OK and unticking disables it again; events from
                        // any other button are ignored.
                        if(buttonView == ckAgree && isChecked)
                        {
                            btnOk.setEnabled(true);
                        }
                        else if(buttonView == ckAgree && isChecked != true)
                        {
                            btnOk.setEnabled(false);
                        }
                    }
                });
                
                btnOk.setOnClickListener(new View.OnClickListener(){
                    public void onClick(View v) 
                    {
                        // A result of zero or more counts as success and closes the dialog; a
                        // negative result finishes the activity, so the app cannot be used without
                        // a stored confirmation.
                        if( m_DBHelper.setPolicyConfirmed() >= 0 )
                        {
                            dialog1.dismiss();
                        }
                        else
                            finish();
                    }
                });
                Button btnCancel = (Button)dialog1.findViewById(R.id.policy_cancel);
                btnCancel.setOnClickListener(new View.OnClickListener()
                {
                    public void onClick(View v) 
                    {
                        // Declining the policy closes the main screen.
                        finish();
                    }
                });
                
                dialog1.setOnKeyListener(new Dialog.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode,
                            KeyEvent event) {
                        // Consuming Back events with repeat count 0 stops Back from dismissing the
                        // policy dialog; other keys fall through to the default handling.
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0))
                        {
                            return true;
                        }
        
                        return false;
                    }
                });
                // The dialog is shown only before consent is recorded, so after consent it is
                // built but never displayed.
                if( !m_DBHelper.checkPolicyConfirmed() )
                    dialog1.show();
                
                break;
            default:
                break;
        }
        // For the policy id and for unknown ids this is still null.
        return dialog;

    }

    private View.OnClickListener menuBtnAction = new Button.OnClickListener() 
    {
        public void onClick(View v) {
            // Dispatches on the id of the tapped bar button: cancel finishes, info shows the about
            // dialog, help opens HelpActivity, and add opens a popup.
            switch(v.getId())
            {
                case R.id.cancelButton:
                {
                    finish();
                }
                break;
                case R.id.infoButton:
                {
                    showDialog(DIALOG_ABOUT_INFO);
                }
                break;
                case R.id.helpButton:
                {
                    Intent myIntent = new Intent(MainMenu.this, HelpActivity.class);
                    MainMenu.this.startActivity(myIntent);
                }
                break;
                case R.id.addButton:
                {
                    // On the event tab the add button offers refresh and delete-all; on the other
                    // tabs it offers new device or new group.
                    if( tabHost.getCurrentTab() == TAB_EVENT )
                    {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();

                        View popupView = MainMenu.this.getLayoutInflater().inflate(R.layout.event_popup_window, null);

                        // Converts 120 dp to pixels; for example, density 1.5 gives a popup 180 px
                        // wide.
                        int width = (int)(metrics.density * 120);

                        addPopupWindow = new PopupWindow(popupView, width, LayoutParams.WRAP_CONTENT); 

                        // Closes the popup window when touch outside of it - when looses focus
                        addPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                        addPopupWindow.setFocusable(true);

                        // Each event popup entry closes the popup, then broadcasts EVENT_LIST_MENU
                        // with its own view id as "menu_item", leaving the action to whatever
                        // listens for that broadcast.
                        ImageView rebootButton = (ImageView)popupView.findViewById(R.id.refreshEventButton);
                        rebootButton.setOnClickListener(new View.OnClickListener() 
                            {
                            public void onClick(View v) 
                            {
                                addPopupWindow.dismiss();
                                Intent intent = new Intent(EVENT_LIST_MENU);
                                
                                Bundle bundle = new Bundle();
                                bundle.putInt("menu_item", R.id.refreshEventButton);

                                intent.putExtras(bundle);
                                MainMenu.this.sendBroadcast(intent);
                            }   
                        });

                        ImageView delButton = (ImageView)popupView.findViewById(R.id.delAllEventButton);
                        delButton.setOnClickListener(new View.OnClickListener() 
                            {
                            public void onClick(View v) 
                            {
                                addPopupWindow.dismiss();
                                Intent intent = new Intent(EVENT_LIST_MENU);
                                
                                Bundle bundle = new Bundle();
                                bundle.putInt("menu_item", R.id.delAllEventButton);

                                intent.putExtras(bundle);
                                MainMenu.this.sendBroadcast(intent);
                            }   
                        });
                   
                        // Places the popup 50 dp above the bottom-left of the window holding the
                        // add button; at density 2.0 that is 100 px.
                        int yOffset = (int)(metrics.density * 50);
                        addPopupWindow.showAtLocation(maddButton, Gravity.BOTTOM | Gravity.LEFT, 0, yOffset);
                    }
                    else
                    {
                        DisplayMetrics metrics = getResources().getDisplayMetrics();

                        // Same sizing and dismissal setup as the event popup, but inflated from
                        // the device and group layout.
                        View popupView = MainMenu.this.getLayoutInflater().inflate(R.layout.add_popup_window, null);

                        int width = (int)(metrics.density * 120);

                        addPopupWindow = new PopupWindow(popupView, width, LayoutParams.WRAP_CONTENT); 

                        // Closes the popup window when touch outside of it - when looses focus
                        addPopupWindow.setBackgroundDrawable(new BitmapDrawable());
                        addPopupWindow.setFocusable(true);

                        ImageView deviceButton = (ImageView)popupView.findViewById(R.id.addDeviceButton);
                        deviceButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) 
                            {
                                Intent i;
                                addPopupWindow.dismiss();
                                // This popup appears only off the event tab, so any tab other than
                                // the DVR tab here means the camera tab, which gets CameraEdit.
                                if( tabHost.getCurrentTab() == TAB_DVR )
                                    i = new Intent(MainMenu.this, DVREdit.class);
                                else
                                    i = new Intent(MainMenu.this, CameraEdit.class);
                                startActivityForResult(i, ACTIVITY_EDIT );
                            }   
                        });

                        ImageView groupButton = (ImageView)popupView.findViewById(R.id.addGroupButton);
                        groupButton.setOnClickListener(new View.OnClickListener() 
                            {
                            public void onClick(View v) 
                            {
                                Intent i;
                                addPopupWindow.dismiss();
                                i = new Intent(MainMenu.this, GroupEdit.class);
                                // GroupEdit gets the product type as a string: "0" for the DVR tab
                                // and "1" for the camera tab.
                                if( tabHost.getCurrentTab() == TAB_DVR )
                                    i.putExtra("productType", "0");
                                else
                                    i.putExtra("productType", "1");
                                startActivityForResult(i, ACTIVITY_EDIT );
                            }   
                        });
                   
                        // Uses the same 50 dp bottom-left offset as the event popup, so both
                        // popups open at the same spot.
                        int yOffset = (int)(metrics.density * 50);
                        addPopupWindow.showAtLocation(maddButton, Gravity.BOTTOM | Gravity.LEFT, 0, yOffset);
                    }

                    
                }
                break;
                default:
                break;
            }
        }
    };
}
