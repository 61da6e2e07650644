/*
 * Shows video from one recorder, camera or isXMS server as a single view or a four-screen grid,
 * and drives live view, playback, PTZ presets, snapshots, audio and event search. onCreate and
 * onConfigurationChanged inflate the layout, size and bind the views, and apply a view mode.
 * ChannelManager does the streaming, and its m_iActiveScreen indexes the per-screen view arrays
 * and the XMS selection arrays. Picker screens report back through onActivityResult to start
 * playback or a search. Network and native work runs off the UI thread and returns through
 * runOnUiThread, LocalHandler or ProcessHandler, and native event search pages through
 * parseEventLog into EventSearchContainer.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorlarel.android.ap.mobilefocuspluses.AppController;
import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.db.DBAdapter;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRChannelInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSDVRInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSVehicleInfo;
import com.dorlarel.android.ap.mobilefocuspluses.model.XMSXFleetInfo;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.ap.mobilefocuspluses.widget.TouchImageView;
import com.dorlarel.android.net.NVR265Client;
import com.dorlarel.android.net.NetUtils;
import com.dorlarel.android.raysharp.JniHandler;
import com.dorlarel.android.raysharp.Listeners.ConnectionCbListener;
import com.dorlarel.android.raysharp.Listeners.SearchRecordMonthCbListener;
import com.dorlarel.android.raysharp.OpenGLSurfaceView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Besides being the Activity, it takes tree clicks from the XMS drawer and two kinds of native
 * callback. connectionCallback and SearchRecordMonthCallback do no UI work themselves: they pass
 * their result on as a Message, to ProcessHandler and to PlaybackSet's handler respectively.
 */
public class MultiView extends Activity implements Serializable, TreeViewItemClickHandler, ConnectionCbListener, SearchRecordMonthCbListener {
    private static final long serialVersionUID = 4017814360076818738L;
    //--- Intent result
    public static final int ACTIVITY_PRESET_CONTROL = 4100;
    /**
     * onActivityResult switches on these request codes. The last three are the codes this class
     * passes to startActivityForResult; ACTIVITY_PRESET_CONTROL is only handled there.
     */
    public static final int ACTIVITY_PLAYBACK_SET = 4101;
    public static final int ACTIVITY_EVENTSEARCH_SET = 4102;
    public static final int ACTIVITY_EVENTSEARCH_LIST = 4103;

    //--- Group Type
    public static final int GROUP_IPCAM = 0;
    /**
     * The values match the order in which setXMSDrawerAdapter adds the five top-level nodes (IP
     * camera, RTSP, NVR, DVR, vehicle). onTreeViewItemClick therefore compares childId[0] with
     * them directly and stores it per screen in m_xmsDrawerGroup.
     */
    public static final int GROUP_RTSP = 1;
    public static final int GROUP_NVR = 2;
    public static final int GROUP_DVR = 3;
    public static final int GROUP_VEHICLE = 4;

    /**
     * what codes for LocalHandler, posted after a worker thread has read the disk time range. They
     * must stay distinct from its other codes: MSG_PLAYBACK_GET_AVAILABLE_DAYS (0),
     * SEND_SEARCH_LOG (1) and MORE_SEARCH_LOG (2).
     */
    static final int GO_PLAYBACK_SET = 3;
    static final int GO_EVENT_SEARCH_SET = 4;

    /**
     * what values for EventSearchList's handler: add a batch of rows, or drop rows arg1..arg2-1.
     */
    public static final int EVENTLIST_ADD_LOG = 0;
    public static final int EVENTLIST_DEL_LOG = 1;

    public static final int SINGLE_VIEW_MODE = 0;
    public static final int MULTI_VIEW_MODE = 1;
    /**
     * setMultiViewLayout sizes this many grid cells. The view arrays from initAllViewComponent and
     * the other per-screen loops use a literal 4, which this value matches.
     */
    public static final int MAX_MULTI_VIEW = 4;

    /**
     * what code that LocalHandler answers with a native month search; arg1 carries the year and
     * arg2 the month.
     */
    public static final int MSG_PLAYBACK_GET_AVAILABLE_DAYS = 0;
    // For playback set : get days in a month
    public static final int MSG_PLAYBACK_AVAILABLE_DAYS = 0;


    /**
     * Reference frame used only for its aspect ratio in calculateDispSize. In portrait the height
     * is width × 480 / 704, and in landscape the width is height × 704 / 480, both in integer
     * arithmetic.
     */
    public static final int SRC_WIDTH = 704;
    public static final int SRC_HEIGHT = 480;

    /**
     * Single-screen video surface for the isEPRONVR and isVANGUARDS models. setSingleViewLayout
     * shows it instead of singleViewImg for those models and hides it for all others.
     */
    public OpenGLSurfaceView msingleOpenGLSurfaceView;
    /**
     * Native device handle passed to every JniHandler call in this class. For the isEPRONVR and
     * isVANGUARDS models, onDestroy logs it out (only after a completed login) and then destroys
     * it.
     */
    public long nDeviceID;
    /**
     * Holds SINGLE_VIEW_MODE or MULTI_VIEW_MODE. The layout methods set it through setViewMode.
     * Menu, playback and event-list handling also force SINGLE_VIEW_MODE directly before calling
     * setSingleViewLayout.
     */
    public int mCurViewMode;
    private static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 100;
    private static final int MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE = 101;
    /**
     * Set by the first login-success message that reports a positive channel count. It keeps that
     * setup from running twice and tells onDestroy whether a native logout is due.
     */
    private boolean isLogined = false;
    /**
     * Created in onCreate on the UI thread and registered with AppController. Worker threads and
     * other screens reach this activity through getMultiViewLocalHandler.
     */
    private LocalHandler localHandler = null;
    /**
     * Head and tail blocks of native event-search rows. It is replaced by a new empty container
     * each time an event search for the isEPRONVR or isVANGUARDS models starts.
     */
    EventSearchContainer eventSearchContainer = null;
    /**
     * Built once and kept across re-inflation. Every video view's touch listener feeds it, so
     * double taps and flings work on whichever view is shown.
     */
    private GestureDetector m_GestureDetector = null;

    /**
     * Connection data and capabilities of the device: model, channel masks, time zone and XMS
     * lists. Created in onCreate and set to null in onDestroy; after that, onConfigurationChanged
     * returns early.
     */
    public DeviceInfoM deviceInfo = null;
    /**
     * Owns the four play screens, the active screen index and the playback state. It is created
     * last in onCreate, after the views are bound, and onResume and onPause resume and pause its
     * channels.
     */
    public ChannelManager m_ChannelManager = null;

    /**
     * Overlay panels; each is null or inactive while hidden. clearChannelsPanel hides whichever
     * one is active and sets it to null.
     */
    public ChannelPanel mChannelPanel = null;
    private PTZPannel mPtzPannel = null;
    /**
     * True while a stream is loading. It starts true so the first frame or stream message hides
     * the bar. While set, onTreeViewItemClick and the drawer double tap do nothing, and
     * onConfigurationChanged shows the bar again on the new layout.
     */
    private boolean mIsProgressBarOn = true;

    /**
     * Timer for the auto-channel cycle. It is set to null whenever it is cancelled, because a
     * cancelled java.util.Timer cannot schedule new tasks.
     */
    private Timer mAutoChannelTimer = null;
    /**
     * Whether auto-channel cycling is on. It selects the auto-channel button's background in
     * initAllViewComponent and in autoChangeChannel.
     */
    private boolean mIsAutoChannel = false;
    /**
     * Toggled by the OSD button; setOSDState shows or hides every title and time label from it.
     */
    public boolean mIsOSDEnable = true;
    /**
     * MORE_SEARCH_LOG and SEND_SEARCH_LOG are what codes for LocalHandler. MORE_UP_LOG and
     * MORE_DOWN_LOG travel in arg1 of a MORE_SEARCH_LOG message, so MORE_SEARCH_LOG and
     * MORE_DOWN_LOG can share the value 2 without clashing.
     */
    static final int MORE_SEARCH_LOG = 2;
    static final int MORE_UP_LOG = 1;
    static final int MORE_DOWN_LOG = 2;
    static final int SEND_SEARCH_LOG = 1;

    // For playback control
    private ImageButton mPlaybackBackwardBtn;
    /**
     * Transport buttons, all routed to playBtnAction, which switches on the view ID.
     */
    private ImageButton mPlaybackPreviousBtn;
    private ImageButton mPlaybackPlayBtn;
    private ImageButton mPlaybackForwardBtn;
    private ImageButton mPlaybackNextBtn;

    // For auto channel control
    private ImageButton mAutoChannelBtn;
    /**
     * Auto-channel and OSD toggles, wired to btnAction.
     */
    private ImageButton mOSDBtn;

    // For view mode control
    private ImageButton mMultiModeSelectionBtn;
    /**
     * View-mode selection buttons, wired to btnAction.
     */
    private ImageButton mSingleModeSelectionBtn;
    private LinearLayout mViewModeLayoutOf3Buttons; // 3 buttons in view mode

    /**
     * Receives native connection and stream events. It is created in onCreate on the UI thread, so
     * its handleMessage runs there.
     */
    private ProcessHandler mProcessHandler;
    // For really layout control
    private RelativeLayout mMultiViewLayout;
    /**
     * Containers of the single view and of the four-cell grid; each layout method shows one and
     * hides the other.
     */
    private LinearLayout mSingleViewLayout;

    /**
     * Per-screen views indexed 0 to 3, like ChannelManager's playScreen. The arrays are made once
     * and refilled from each newly inflated layout.
     */
    public ImageView[] imgView = null;
    public TextView[] imgViewTitle = null;
    public TextView[] imgViewTime = null;
    private FrameLayout mImgViewFrame[] = null;
    /**
     * Image-based single view, used by every model except isEPRONVR and isVANGUARDS. Its touch
     * events also go to its own onMyeventTouch.
     */
    public TouchImageView singleViewImg;
    public TextView singleViewTitle, singleViewTime;
    /**
     * Paging state of the native event search. It is created together with a new
     * EventSearchContainer when that search starts, and is read by parseEventLog and LocalHandler.
     */
    SearchEventLogSession searchEventLogSession = null;
    /**
     * Bar of transport buttons. Whether it is shown decides the icon and title of the
     * playback-control menu item.
     */
    public LinearLayout m_PlaybackControlLayout = null;
    private ImageButton mbtnBack;
    protected TextView m_titleLeftText;
    private ImageButton mbtnMenu;
    private int timeSearchFor = 0;
    /**
     * Bit mask of event types from EventSearchSet. parseEventLog keeps log operation 13 when bit 1
     * is set, 11 for bit 4 and 60 for bit 8; for example, 9 keeps 13 and 60 and drops 11.
     */
    private int searchType = 0;
    /**
     * Parallel arrays of event start time, camera and type. They are filled from index 0 to
     * eventsearchdatacount − 1 and sent whole to EventSearchList. getEventSearchSessionID and
     * parseEventLog reallocate them with MAX_SEARCH_COUNT entries.
     */
    private long eventsearch_st[] = null;
    private int eventsearch_cam[] = null;
    private int eventsearch_type[] = null;
    /**
     * Broadcast action carrying one HTTP event-search entry, or no extras at all once the search
     * has finished.
     */
    protected static final String UPDATE_EVENT_SEARCH_LIST = "update_event_search_list";
    /**
     * Number of filled entries in the event arrays. While it is above zero, the back key offers
     * the return-to-results dialog instead of leaving.
     */
    private int eventsearchdatacount = 0;
    /**
     * Capacity of the event arrays; parseEventLog and the XML parser stop storing at this count.
     */
    private int MAX_SEARCH_COUNT = 2048;
    /**
     * Reset to 0 before the channel panel or the XMS drawer is shown.
     */
    public int changeChannelPage = 0;

    /**
     * Grid video surfaces and their background frames for the isEPRONVR and isVANGUARDS models. A
     * white frame background marks the active screen and black marks the others.
     */
    public OpenGLSurfaceView mOpenGLSurfaceView[] = null;
    private FrameLayout mOpenGLSurfaceLayout[] = null;
    /*--- XMS Drawerlayout Setting ---*/
    public int m_xmsDrawerGroup[] = {0, 0, 0, 0};
    /**
     * Per-screen XMS selection. m_xmsDrawerGroup holds a GROUP_ value, and m_xmsDrawerPosition the
     * index within that group (the channel index for a vehicle). For GROUP_VEHICLE, the vehicle
     * and xFleet arrays hold the outer indices.
     */
    public int m_xmsDrawerVehicle[] = {0, 0, 0, 0};
    public int m_xmsDrawerXFleet[] = {0, 0, 0, 0};
    public int m_xmsDrawerPosition[] = {0, 0, 0, 0};
    /**
     * Channel ID chosen in switchToVehicle; getXMSPlaybackSessionId posts it and reads that
     * channel's RtspURL from the reply.
     */
    public String xmsSelectedChannelId = null;
    /**
     * Filled by getXMSPlaybackSessionId. Callers set xmsPlaybackSessionId to null first, so a
     * failed request leaves it null.
     */
    public String xmsXfleetRTSPURL = null;
    public String xmsPlaybackSessionId = null;

    /**
     * initXMSNavigationDrawer looks up the drawer views again after each setContentView, and
     * onDestroy drops these references.
     */
    private DrawerLayout m_xmsDrawerLayout = null;
    private ListView m_xmsDrawerListView = null;
    private ActionBarDrawerToggle m_xmsDrawerTaggle = null;
    private TreeViewAdapter m_xmsDrawerViewAdapter = null;

    /*--- Frame Size ---*/
    private int m_ViewOrientation = 0;
    /**
     * Pixel sizes from calculateDispSize for one grid cell and for the single view. They depend on
     * the orientation stored in m_ViewOrientation.
     */
    public int m_MultiViewWidth = 0, m_MultiViewHeight = 0;
    public int m_SingleViewHeight = 0, m_SingleViewWidth = 0;

    /**
     * The order of steps matters. The handler is registered before any worker can post to it. The
     * window feature is requested before setContentView, as Android requires. Sizes are computed
     * before the views are bound. deviceInfo and the bound views exist before
     * initXMSNavigationDrawer and setSingleViewLayout read them. m_ChannelManager is still null
     * during setSingleViewLayout, so its viewModeChange call is skipped until ChannelManager is
     * created last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("#### ");
        localHandler = new LocalHandler(this);
        ((AppController) getApplication()).setMultiViewLocalHandler(localHandler);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        ((AppController) getApplication()).acquireWakeLock(this);

        m_ViewOrientation = getResources().getConfiguration().orientation;
        calculateDispSize();
        setContentView(R.layout.multi_view);
        /*----- Set top bar -----*/
        mProcessHandler = new ProcessHandler(this);
        if (m_ViewOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // setFlags with the mask of both flags sets FLAG_FULLSCREEN and clears
            // FLAG_FORCE_NOT_FULLSCREEN in landscape; the portrait branch does the reverse.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            // In landscape only the menu button is bound; the back button and the title text are
            // bound in portrait.
            mbtnMenu = (ImageButton) findViewById(R.id.btn_menu);
            mbtnMenu.setOnClickListener(btnAction);
        } else {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            mbtnMenu = (ImageButton) findViewById(R.id.btn_menu);
            mbtnMenu.setOnClickListener(btnAction);
            mbtnBack = (ImageButton) findViewById(R.id.btn_back);
            mbtnBack.setOnClickListener(btnAction);
            m_titleLeftText = (TextView) findViewById(R.id.title_left_text);
            m_titleLeftText.setOnClickListener(btnAction);
        }
        // The bar stays up until ProcessHandler reports an opened stream or a frame, or another
        // path calls hideProgressBar.
        showProgressBar();
        if (deviceInfo == null) {
            deviceInfo = new DeviceInfoM(this);
        }
        // Forced to single view, so the check below takes setSingleViewLayout on every create.
        mCurViewMode = SINGLE_VIEW_MODE;
        initAllViewComponent();

        /*--- NavigationDrawer Init ---*/
        initXMSNavigationDrawer();

        // Comes after initAllViewComponent and the drawer setup because the layout methods use the
        // bound views and deviceInfo.
        if (mCurViewMode == MULTI_VIEW_MODE) {
            setMultiViewLayout();
        } else {
            setSingleViewLayout();
        }

        // Created once per activity; onResume, which follows onCreate, then resumes its channels.
        if (m_ChannelManager == null) {
            LogUtils.d(" new ChannelManager");
            m_ChannelManager = new ChannelManager(this);
        }
    }

    /**
     * Rebuilds the screen for the new orientation without recreating the activity. It inflates the
     * layout again and rebinds every view. It then re-applies the view mode, the playback
     * controls, button visibility and the OSD state, and shows again any PTZ or channel panel that
     * existed. Nothing happens after onDestroy, which sets deviceInfo to null.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LogUtils.d("#### ");
        super.onConfigurationChanged(newConfig);
        if (deviceInfo == null) {
            return;
        }

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
        // Replaces every view. All references from initAllViewComponent and the drawer point to
        // detached views until they are looked up again below.
        setContentView(R.layout.multi_view);
        /*----- Resize the NavigationDrawer -----*/
        initXMSNavigationDrawer();

        // The new layout's progress bar starts with its layout visibility, so a load still in
        // progress is shown again.
        if (mIsProgressBarOn) {
            showProgressBar();
        }
        // Stored before calculateDispSize, which reads m_ViewOrientation to decide which screen
        // side fixes the size.
        m_ViewOrientation = newConfig.orientation;
        calculateDispSize();
        initAllViewComponent();

        if (mCurViewMode == MULTI_VIEW_MODE) {
            setMultiViewLayout();
        } else {
            setSingleViewLayout();
        }

        // During playback, the new layout's transport bar is shown if it was inflated hidden. The
        // view-mode buttons follow the same app-name rule used elsewhere.
        if (m_ChannelManager.isPlayback()) {
            enablePlaybackControl(!m_PlaybackControlLayout.isShown());
            // A build whose app_name equals this literal keeps the view-mode buttons hidden during
            // playback; other builds show them.
            if (this.getString(R.string.app_name).equals("MobileFocus")) {
                mViewModeLayoutOf3Buttons.setVisibility(View.INVISIBLE);
            } else {
                mViewModeLayoutOf3Buttons.setVisibility(View.VISIBLE);
            }
        }

        // The auto-channel button is hidden for isXMS DVRs, matching initXMSNavigationDrawer.
        if ((deviceInfo.isDVR() && DVRModelList.isXMS(deviceInfo.mModel_ID1))) {
            mAutoChannelBtn.setVisibility(View.GONE);
        } else {
            mAutoChannelBtn.setVisibility(View.VISIBLE);
        }
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mbtnMenu = (ImageButton) findViewById(R.id.btn_menu);
            mbtnMenu.setOnClickListener(btnAction);

            mbtnBack = (ImageButton) findViewById(R.id.btn_back);
            mbtnBack.setOnClickListener(btnAction);
            m_titleLeftText = (TextView) findViewById(R.id.title_left_text);
            m_titleLeftText.setOnClickListener(btnAction);
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mbtnMenu = (ImageButton) findViewById(R.id.btn_menu);
            mbtnMenu.setOnClickListener(btnAction);
        }
        LogUtils.d("### mPtzPannel = " + mPtzPannel);
        // An active PTZ panel is closed by clearChannelsPanel, which sets it to null, and a new
        // panel bound to the new layout is shown. A panel that exists but is inactive is not
        // nulled and is shown again as it is.
        if (mPtzPannel != null) {
            clearChannelsPanel();
            if (mPtzPannel == null) {
                mPtzPannel = new PTZPannel(this);
            }
            mPtzPannel.show();
        }
        LogUtils.d("### mPtzPannel mChannelPanel = " + mChannelPanel);
        // Same rule for the channel panel. clearChannelsPanel also stops the auto-channel timer
        // here, so rotating while a panel exists ends a running cycle.
        if (mChannelPanel != null) {
            clearChannelsPanel();
            if (mChannelPanel == null) {
                mChannelPanel = new ChannelPanel(this);
            }
            mChannelPanel.show();
        }
        // The title and time labels are new views, so the OSD setting is applied to them again.
        setOSDState();
    }

    ProcessHandler getProcessHandler() {
        return mProcessHandler;
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogUtils.d("#### ");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtils.d("#### ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtils.d("#### ");
        // Pairs with onPause: channels are paused when the activity leaves the foreground and
        // resumed when it returns.
        m_ChannelManager.resumeChannels();
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtils.d(" onPause()");
        m_ChannelManager.pauseChannels();
    }

    @Override
    protected void onStop() {
        super.onStop();
        LogUtils.d("#### ");
    }

    /**
     * Releases in this order: timer, PTZ panel, device parameter retrieval, then the streams.
     * EPRONVR/VANGUARDS first stop all four native screens and log out (only if login completed),
     * then the device is destroyed; every device then stops through ChannelManager. Everything is
     * in one try, so the first exception skips the remaining steps.
     */
    @Override
    protected void onDestroy() {
        LogUtils.d(" onDestroy()");
        try {
            super.onDestroy();
            if (mAutoChannelTimer != null) {
                mAutoChannelTimer.cancel();
            }
            // Nulling the timer and clearing the flag stop later code from scheduling on a
            // cancelled Timer, which throws IllegalStateException.
            mAutoChannelTimer = null;
            mIsAutoChannel = false;
            if (mPtzPannel != null) {
                mPtzPannel.hide();
            }

            if (deviceInfo != null) {
                deviceInfo.stopRetriveParam();
            }
            // EPRONVR/VANGUARDS own a native device handle that is logged out and destroyed here.
            if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                if (isLogined) {
                    for (int i = 0; i < 4; ++i) {
                        m_ChannelManager.stopPlayScreen(i);
                    }
                    JniHandler.rs_device_logout(nDeviceID);
                }
                JniHandler.rs_destroy_device(nDeviceID);
                // The listener sets are static, so this activity is removed from them to stop
                // further native callbacks reaching it after destruction.
                JniHandler.setConnectionCb.remove(this);
                JniHandler.setSearchRecordMonthCb.remove(this);
            }
            if (m_ChannelManager != null) {
                m_ChannelManager.stopChannels();
            }
            // From here on, onConfigurationChanged returns early because deviceInfo is null.
            m_ChannelManager = null;
            deviceInfo = null;

            /*----- Release the XMS Drawer -----*/
            m_xmsDrawerLayout = null;
            m_xmsDrawerListView = null;
            m_xmsDrawerViewAdapter = null;
        } catch (Exception e) {
            LogUtils.e(" onDestroy()=> Exception :" + e.getMessage());
        }
    }

    /**
     * Returns true only when external-storage write permission is already granted. Otherwise it
     * requests write and read permission and returns false, so the caller skips the snapshot.
     * onRequestPermissionsResult does nothing, so the user must pick the item again after
     * granting. Both rationale branches make the same request.
     */
    public boolean checkFileAccessPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, MY_PERMISSIONS_WRITE_EXTERNAL_STORAGE);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Rebuilt each time the menu opens. The menu is cleared and one resource is inflated by device
     * class and state: DVR playback, DVR live, isEVS200 camera, or another camera with or without
     * PTZ. Items are then hidden or relabelled from the model and the current state. The audio
     * item is adjusted last in every branch, so each inflated resource must contain
     * R.id.menu_audio.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Starts as the active screen index; in the DVR live branch it is replaced by the channel
        // shown on that screen.
        int iCurrentSelectedChannel = m_ChannelManager.m_iActiveScreen;
        MenuInflater inflater = getMenuInflater();
        LogUtils.d("#### ");
        menu.clear();
        if (deviceInfo.isDVR()) {
            if (m_ChannelManager.isPlayback()) {
                menu.clear();
                inflater.inflate(R.menu.multi_view_playback, menu);
                // Change view item of menu
                MenuItem ctrl = menu.findItem(R.id.menu_playback_ctrl);
                MenuItem mv = menu.findItem(R.id.menu_multi_view);
                // The icon and title tell whether the transport bar is currently visible.
                if (m_PlaybackControlLayout.isShown()) {
                    ctrl.setIcon(R.drawable.menu_playback_ctrl_hide);
                    ctrl.setTitle(R.string.playback_ctrl);
                    LogUtils.d("### onPrepareOptionsMenu0000");
                } else {
                    ctrl.setIcon(R.drawable.menu_playback_ctrl);
                    ctrl.setTitle("Show Control");
                    LogUtils.d("### onPrepareOptionsMenu1111");
                }
                // The isEPRONVR and isVANGUARDS models hide the playback-control item.
                if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                    ctrl.setVisible(false);
                }
                // The multi-view item appears only when app_name differs from the literal and the
                // device is not isXMS.
                if ((!this.getString(R.string.app_name).equals("MobileFocus"))
                        && (!DVRModelList.isXMS(deviceInfo.mModel_ID1))) {
                    mv.setVisible(true);
                    LogUtils.d("### onPrepareOptionsMenu3333");
                } else {
                    mv.setVisible(false);
                    LogUtils.d("### onPrepareOptionsMenu2222");
                }
                // The title names the mode the item switches to, not the current one.
                if (mCurViewMode == SINGLE_VIEW_MODE) {
                    mv.setTitle("Multi View");
                } else {
                    mv.setTitle("Single View");
                }

            } else {
                menu.clear();

                inflater.inflate(R.menu.multi_view_menu, menu);
                // Change speaker item of menu
                MenuItem sp = menu.findItem(R.id.menu_speak);
                MenuItem sh = menu.findItem(R.id.menu_eventsearch);
                MenuItem pb = menu.findItem(R.id.menu_playback);
                MenuItem ptz = menu.findItem(R.id.menu_ptz_func);
                // Only the first matching model rule applies. isEPRONVR or isVANGUARDS hides
                // speak. isEPHD16PluseU hides speak and event search. isEMX32 hides playback and
                // event search. Any other model labels the speak item from isTwoWay, and hides
                // event search for isXMS or for an old-codebase device with user_level 1.
                if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                    sp.setVisible(false);
                } else if (DVRModelList.isEPHD16PluseU(deviceInfo.mModel_ID1)) {
                    sp.setVisible(false);
                    sh.setVisible(false);
                } else if (DVRModelList.isEMX32(deviceInfo.mModel_ID1)) {
                    pb.setVisible(false);
                    sh.setVisible(false);
                } else {
                    if (m_ChannelManager.isTwoWay) {
                        sp.setIcon(R.drawable.menu_speak_on);
                        sp.setTitle(getString(R.string.btn_off) + " speaker");
                    } else {
                        sp.setIcon(R.drawable.menu_speak_off);
                        sp.setTitle(getString(R.string.btn_on) + " speaker");
                    }
                    // Check Device is XMS
                    if (DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                        sh.setVisible(false);
                    } else if (!deviceInfo.isNewCodebase) {
                        if (deviceInfo.user_level == 1) {
                            sh.setVisible(false);
                        }
                    }
                }

                LogUtils.d(" deviceInfo.mModel_ID1=" + deviceInfo.mModel_ID1);
                // For non-isXMS devices, the channel on the active screen decides the items.
                // install is a bit mask of installed channels: channel 3 with install 5 (binary
                // 101) gives 5 & 8 = 0, so playback and event search are hidden. A zero channelPB
                // entry also hides them, and a zero channelPTZ entry hides PTZ.
                if (!DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                    iCurrentSelectedChannel = m_ChannelManager.playScreen[m_ChannelManager.m_iActiveScreen].m_curChannel;
                    LogUtils.d(" is DVR & Not Playback & Not XMS : iCurrentSelectedChannel=" + iCurrentSelectedChannel);
                    // disable eventsearch & playback option item
                    if (((deviceInfo.install & (1 << iCurrentSelectedChannel)) == 0)
                            || (deviceInfo.channelPB[iCurrentSelectedChannel] == 0)) {
                        LogUtils.d(" disable playback & eventSearchOption item");
                        pb.setVisible(false);
                        sh.setVisible(false);
                    }
                    if (deviceInfo.channelPTZ[iCurrentSelectedChannel] == 0) {
                        LogUtils.d(" disable PTZ item");
                        ptz.setVisible(false);
                    }
                }
            }
        } else { // NOT DVR MODEL
            // Non-DVR devices. An isEVS200 camera gets the multi-view camera menu without a speak
            // item. Other cameras get the PTZ menu only when the model has PTZ or is ONVIF, and
            // show the speak item only for two-way models.
            if (CameraModelList.isEVS200(deviceInfo.mModel_ID1)) {
                menu.clear();
                inflater.inflate(R.menu.ipcam_multi_view_menu, menu);
                MenuItem sp = menu.findItem(R.id.menu_speak);
                sp.setVisible(false);
            } else {
                menu.clear();
                if (CameraModelList.hasPTZ(deviceInfo.mModel_ID1) || CameraModelList.isONVIF(deviceInfo.mModel_ID1)) {
                    inflater.inflate(R.menu.ipcam_view_menu, menu);
                } else {  // Hide PTZ Button in menu
                    inflater.inflate(R.menu.ipcam_view_menu_noptz, menu);
                }
                // Change speaker item of menu
                MenuItem sp = menu.findItem(R.id.menu_speak);
                if (CameraModelList.HasTwoWay(deviceInfo.mModel_ID1)) {
                    if (m_ChannelManager.isTwoWay) {
                        sp.setIcon(R.drawable.menu_speak_on);
                        sp.setTitle(getString(R.string.btn_off) + " speaker");
                    } else {
                        sp.setIcon(R.drawable.menu_speak_off);
                        sp.setTitle(getString(R.string.btn_on) + " speaker");
                    }
                } else {
                    sp.setVisible(false);
                }
            }

        }
        // The audio item's label and icon follow m_ChannelManager.isAudio for every menu resource.
        MenuItem au = menu.findItem(R.id.menu_audio);
        if (m_ChannelManager.isAudio) {
            au.setIcon(R.drawable.menu_audio);
            au.setTitle(getString(R.string.btn_off) + " audio");
        } else {
            au.setIcon(R.drawable.menu_audio_off);
            au.setTitle(getString(R.string.btn_on) + " audio");
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Returns false without acting until deviceInfo.isReady. Each case either acts on
     * ChannelManager, toggles a panel, or opens a picker screen whose reply arrives in
     * onActivityResult. Pickers that first need the disk time range fetch it on a worker thread
     * and then post to localHandler.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        LogUtils.d("### **** MultiView:onOptionsItemSelected() *****");

        if (!deviceInfo.isReady) {
            LogUtils.d(" deviceInfo in not ready or mIsProgressBarOn , so return false");
            return false;
        }
        switch (item.getItemId()) {
            case R.id.menu_audio:
                LogUtils.d("### Enter menu_audio !!!");
                // If RECORD_AUDIO is not granted, permission is requested and the item is ignored
                // for now.
                if (!checkAudioPermission()) {
                    return false;
                }
                if ((deviceInfo.isDVR() && DVRModelList.isEPHD16PluseU(deviceInfo.mModel_ID1))) {
                    Toast.makeText(this, "UHDR doesn't support audio ", Toast.LENGTH_LONG).show();
                } else {
                    m_ChannelManager.audioOnOff();
                }
                break;
            case R.id.menu_channel:
                LogUtils.d(" menu_channel ");
                // On isXMS devices, channels are chosen in the drawer. A second press while the
                // channel panel is active closes the drawer and the panel; otherwise the drawer
                // opens.
                if (DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                    LogUtils.d("### Enter menu_channel !!!");
                    if (mChannelPanel != null && mChannelPanel.isActive()) {
                        m_xmsDrawerLayout.closeDrawer(Gravity.LEFT);
                        clearChannelsPanel();
                        return true;
                    }
                    openDrawer();
                    clearChannelsPanel();
                    changeChannelPage = 0;
                    LogUtils.d("### checkIfXMS mChannelPanel = " + mChannelPanel);
                } else {
                    // Pressing the item while the panel is open works as a toggle and only closes
                    // it.
                    if (mChannelPanel != null && mChannelPanel.isActive()) {
                        clearChannelsPanel();
                        return true;
                    }
                    clearChannelsPanel();
                    changeChannelPage = 0;
                    mChannelPanel = new ChannelPanel(this);
                    mChannelPanel.show();
                }
                break;
            case R.id.menu_eventsearch:
                LogUtils.d(" menu_eventsearch ");
                if (DVRModelList.isEPHD16PluseU(deviceInfo.mModel_ID1) || (DVRModelList.isXMS(deviceInfo.mModel_ID1))) {
                    Toast.makeText(this, "EPHD16+U and XMS doesn't support event search ", Toast.LENGTH_LONG).show();
                } else {
                    // The isEPRONVR and isVANGUARDS models skip the disk range request.
                    // EventSearchSet gets the device's current time as both disk start and disk
                    // end, plus an extra marking this model family.
                    if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                        Intent intent = new Intent(MultiView.this, EventSearchSet.class);
                        Bundle bundle = new Bundle();
                        Calendar c = Calendar.getInstance();
                        TimeZone mTimeZone = TimeZone.getTimeZone(deviceInfo.strTimezone);
                        c.setTimeInMillis(System.currentTimeMillis());
                        c.setTimeZone(mTimeZone);
                        // Formatted as year-month-day hour:minute:second in the device's zone from
                        // strTimezone. The month gets 1 added because Calendar.MONTH counts from
                        // 0, and every field except the year is zero-padded to two digits.
                        String dateTime = String.format("%d-%02d-%02d %02d:%02d:%02d",
                                c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH) + 1,
                                c.get(Calendar.DATE),
                                c.get(Calendar.HOUR_OF_DAY),
                                c.get(Calendar.MINUTE),
                                c.get(Calendar.SECOND));
                        bundle.putString("diskStartTime", dateTime);
                        bundle.putString("diskEndTime", dateTime);
                        bundle.putString("EPRONVR", "EPRONVR");
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_EVENTSEARCH_SET);
                    } else {
                        // getdiskTimeRange talks to the device, so it runs on a new thread. On
                        // success the thread posts GO_EVENT_SEARCH_SET, and EventSearchSet starts
                        // on the UI thread with the range just read.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean getdiskTimeRangeSuccess;

                                getdiskTimeRangeSuccess = deviceInfo.getdiskTimeRange() ? true : false;
                                // On failure a toast is posted to the UI thread and no search
                                // screen opens.
                                if (!getdiskTimeRangeSuccess) {
                                    if (!deviceInfo.isDVR() || !(DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                                        runOnUiThread(new Runnable() {
                                            public void run() {
                                                Toast.makeText(MultiView.this, "Failure to get the record time range", Toast.LENGTH_LONG).show();
                                            }
                                        });
                                        return;
                                    }
                                }

                                // The handler comes from AppController, which holds the one
                                // registered in onCreate.
                                Handler handler = ((AppController) getApplication()).getMultiViewLocalHandler();
                                Message msg = new Message();
                                msg.what = GO_EVENT_SEARCH_SET;
                                handler.sendMessage(msg);
                            }
                        }).start();
                    }
                }
                break;
            case R.id.menu_live:
                LogUtils.d("### Enter menu_live !!!");
                // Returns to live view: the transport bar is turned off, the current layout is
                // re-applied and every channel is restarted.
                m_ChannelManager.disablePlaybackCtrlToStartLiveView();
                if (mCurViewMode == MULTI_VIEW_MODE) {
                    setMultiViewLayout();
                } else {
                    setSingleViewLayout();
                }
                m_ChannelManager.startChannels();
                break;
            case R.id.menu_multi_view:
                LogUtils.d(" menu_multi_view ");
                // Toggles between the grid and the single view; isXMS devices stay in single view
                // and get a toast.
                if (!DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                    if (mCurViewMode == SINGLE_VIEW_MODE) {
                        setMultiViewLayout();

                        // The active screen's grid frame gets a white background to mark it.
                        mOpenGLSurfaceLayout[m_ChannelManager.m_iActiveScreen].setBackgroundColor(getResources().getColor(R.color.White));
                    } else {
                        setSingleViewLayout();
                    }
                } else {
                    Toast.makeText(this, "XMS doesn't support MultiView", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_nevio_ptz_func:
            case R.id.menu_ptz_func:
                LogUtils.d(" menu_ptz_... ");
                if (mPtzPannel != null && mPtzPannel.isActive()) {
                    clearChannelsPanel();
                    return true;
                }
                clearChannelsPanel();

                // An existing inactive panel object is reused; a new one is created only when none
                // exists.
                if (mPtzPannel == null) {
                    mPtzPannel = new PTZPannel(this);
                }
                mPtzPannel.show();
                break;
            case R.id.menu_playback:
                LogUtils.d(" menu_playback ");
                // A non-zero ev_time is a pending event time to replay. It is read and reset to 0
                // at once, so the next press opens the playback picker instead.
                if (deviceInfo.ev_time != 0) {
                    LogUtils.d("#### from event_list");

                    long st = deviceInfo.ev_time;
                    deviceInfo.ev_time = 0;
                    LogUtils.d(" menu_playback => Event List ");
                    // Non-isXMS devices start playback at that time immediately. A build whose
                    // app_name equals the literal forces the single view and hides the view-mode
                    // buttons.
                    if (!DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                        if (this.getString(R.string.app_name).equals("MobileFocus")) {
                            mCurViewMode = SINGLE_VIEW_MODE;
                            setSingleViewLayout();
                            mViewModeLayoutOf3Buttons.setVisibility(View.INVISIBLE);
                        } else {
                            mViewModeLayoutOf3Buttons.setVisibility(View.VISIBLE);
                        }
                        m_ChannelManager.startPlayback(st);
                    } else {
                        mCurViewMode = SINGLE_VIEW_MODE;
                        setSingleViewLayout();
                        mViewModeLayoutOf3Buttons.setVisibility(View.INVISIBLE);
                        xmsPlaybackSessionId = null;
                        // xmsPlaybackSessionId was cleared just before, so it stays null unless
                        // the server returned a session. Without one the item returns false and
                        // playback does not start.
                        getXMSPlaybackSessionId(st);

                        if (xmsPlaybackSessionId != null) {
                            LogUtils.d(" enter the (xmsPlaybackSessionId != null) of XMS playback");
                            m_ChannelManager.startPlayback(st);
                            m_ChannelManager.startChannels();
                        } else {
                            ret = false;
                            break;
                        }
                    }

                } else {
                    LogUtils.d("#### Not event_list");
                    // The isEPRONVR and isVANGUARDS models open PlaybackSet directly. It receives
                    // the device's current time as diskEndTime, plus the model, the DVR flag, and
                    // the server URL and credentials; no diskStartTime is sent.
                    if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                        LogUtils.d("####### Calendar.getInstance().getTimeZone()=" + Calendar.getInstance().getTimeZone());
                        Calendar c = Calendar.getInstance();
                        TimeZone mTimeZone = TimeZone.getTimeZone(deviceInfo.strTimezone);
                        c.setTimeInMillis(System.currentTimeMillis());
                        c.setTimeZone(mTimeZone);
                        String dateTime = String.format("%d-%02d-%02d %02d:%02d:%02d",
                                c.get(Calendar.YEAR),
                                c.get(Calendar.MONTH) + 1,
                                c.get(Calendar.DATE),
                                c.get(Calendar.HOUR_OF_DAY),
                                c.get(Calendar.MINUTE),
                                c.get(Calendar.SECOND));
                        Intent intent = new Intent(MultiView.this, PlaybackSet.class);

                        Bundle bundle = new Bundle();
                        bundle.putString("diskEndTime", dateTime);
                        bundle.putInt("model", deviceInfo.mModel_ID1);
                        bundle.putInt("isDVR", deviceInfo.isDVR() ? 1 : 0);
                        bundle.putString("targetUrl", m_ChannelManager.getHostUrl());
                        bundle.putString("serverUser", deviceInfo.serverUser);
                        bundle.putString("serverPass", deviceInfo.serverPass);
                        LogUtils.d("#####  diskStartTime=" + bundle.getString("diskStartTime") + ", diskEndTime=" + bundle.getString("diskEndTime"));
                        intent.putExtras(bundle);
                        startActivityForResult(intent, ACTIVITY_PLAYBACK_SET);
                    } else {
                        // Other devices fetch the disk range on a worker thread first. The method
                        // returns false at once, and PlaybackSet opens later from GO_PLAYBACK_SET,
                        // or a toast reports the failure.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                boolean getdiskTimeRangeSuccess;

                                getdiskTimeRangeSuccess = deviceInfo.getdiskTimeRange() ? true : false;
                                if (!getdiskTimeRangeSuccess) {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Toast.makeText(MultiView.this, "Failure to get the record time range", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                } else {

                                    ((AppController) getApplication()).getMultiViewLocalHandler();
                                    Message msg = new Message();
                                    msg.what = GO_PLAYBACK_SET;
                                    // Posted straight to localHandler, the same handler
                                    // AppController returns.
                                    localHandler.sendMessage(msg);
                                }
                            }
                        }).start();
                        ret = false;
                        break;
                    }
                }
                break;
            case R.id.menu_playback_ctrl:
                LogUtils.d("### Enter menu_playback_ctrl !!!");
                // isEPHD16PluseU devices get a toast instead of the transport bar toggle.
                if (!(DVRModelList.isEPHD16PluseU(deviceInfo.mModel_ID1))) {
                    enablePlaybackControl(!m_PlaybackControlLayout.isShown());
                } else {
                    Toast.makeText(this, "UHDR doesn't support playback ", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_snapshot:
                LogUtils.d("### Enter menu_snapshot !!!");
                // Snapshots need storage permission; the first press only requests it.
                if (!checkFileAccessPermission()) {
                    return false;
                }
                m_ChannelManager.snapShot();
                break;
            case R.id.menu_speak:
                LogUtils.d("### Enter menu_speak !!!");
                if (!checkAudioPermission()) {
                    return false;
                }
                if ((deviceInfo.isDVR() && DVRModelList.isEPHD16PluseU(deviceInfo.mModel_ID1))) {
                    Toast.makeText(this, "UHDR doesn't support speak ", Toast.LENGTH_LONG).show();
                } else {
                    m_ChannelManager.speakOnOff();
                }
                break;
            default:
                LogUtils.w(" Enter the default options of onOptionsItemSelected() !!!!");
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    /**
     * Clears DeviceInfoM.g_CanAutoRunSwitchDVR first. If event-search rows are held, playback is
     * stopped and the user chooses between the result list and leaving. Otherwise a press first
     * closes an open channel or PTZ panel, and only a press with no panel open leaves through
     * SwitchGoBack.
     */
    @Override
    public void onBackPressed() {
        DeviceInfoM.g_CanAutoRunSwitchDVR = false;
        LogUtils.d("@@@@@@@@ onBackPressed() : DeviceInfoM.g_CanAutoRunSwitchDVR=" + DeviceInfoM.g_CanAutoRunSwitchDVR);
        LogUtils.d("@@@@@@ eventsearchdatacount=" + eventsearchdatacount);
        if (eventsearchdatacount > 0) {
            m_ChannelManager.disablePlaybackCtrlToStartLiveView();
            showGoBackToEventSeachResultOrExitPlaybackDialog();
        } else {
            if (!clearChannelsPanel()) {
                LogUtils.d(" Enter to SwitchGoBack() ");
                SwitchGoBack();
            }
        }
    }

    /**
     * Every cancelled reply is ignored. Playback and event-list replies force the single view
     * before playback starts. Times are converted per model: the isEPRONVR and isVANGUARDS models
     * pass milliseconds to startPlayback, and the other paths pass seconds.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent IntentData) {
        LogUtils.d("### onActivityResult: requestCode=" + requestCode + " , resultCode=" + resultCode + " , IntentData=" + IntentData);
        super.onActivityResult(requestCode, resultCode, IntentData);

        if (resultCode == Activity.RESULT_CANCELED) return;

        switch (requestCode) {
            // The preset reply carries the preset number as the string extra value, plus an
            // action: 0 calls the preset, 1 sets it and 2 clears it. The isEPRONVR and isVANGUARDS
            // models send a JSON preset command for the active screen's channel through
            // JniHandler. Other devices call ptzControl with the command code paired with that
            // action.
            case ACTIVITY_PRESET_CONTROL: {
                String result;
                int position;

                if (IntentData == null) return;

                result = IntentData.getExtras().getString("value");
                position = Integer.parseInt(result);
                int action = IntentData.getExtras().getInt("action");
                switch (action) {
                    case 0: // call preset
                        if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                            JSONObject json_operation = new JSONObject();
                            try {
                                json_operation.put("ptz type", "preset");
                                json_operation.put("channel", m_ChannelManager.playScreen[m_ChannelManager.m_iActiveScreen].m_curChannel);
                                json_operation.put("index", position);
                                json_operation.put("operation", "call");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JniHandler.rs_ptz_control(nDeviceID, json_operation.toString());
                        } else {
                            m_ChannelManager.commandProcess.ptzControl(26, position);
                        }
                        break;
                    case 1: // set preset
                        if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                            JSONObject json_operation = new JSONObject();
                            try {
                                json_operation.put("ptz type", "preset");
                                json_operation.put("channel", m_ChannelManager.playScreen[m_ChannelManager.m_iActiveScreen].m_curChannel);
                                json_operation.put("index", position);
                                json_operation.put("operation", "set");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JniHandler.rs_ptz_control(nDeviceID, json_operation.toString());
                        } else {
                            m_ChannelManager.commandProcess.ptzControl(27, position);
                        }
                        break;
                    case 2: // clear preset
                        if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                            JSONObject json_operation = new JSONObject();
                            try {
                                json_operation.put("ptz type", "preset");
                                json_operation.put("channel", m_ChannelManager.playScreen[m_ChannelManager.m_iActiveScreen].m_curChannel);
                                json_operation.put("index", position);
                                json_operation.put("operation", "clear");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            JniHandler.rs_ptz_control(nDeviceID, json_operation.toString());
                        } else {
                            m_ChannelManager.commandProcess.ptzControl(28, position);
                        }
                        break;
                }
            }
            break;
            // The speed index is restored with resumeSpeedIndex before any new playback.
            case ACTIVITY_PLAYBACK_SET:
                m_ChannelManager.resumeSpeedIndex();
                if (!DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                    if (this.getString(R.string.app_name).equals("MobileFocus")) {
                        mCurViewMode = SINGLE_VIEW_MODE;
                        setSingleViewLayout();
                        mViewModeLayoutOf3Buttons.setVisibility(View.INVISIBLE);
                    } else {
                        mCurViewMode = SINGLE_VIEW_MODE;
                        setSingleViewLayout();
                        mViewModeLayoutOf3Buttons.setVisibility(View.VISIBLE);
                    }

                    // startTime arrives as text; how it becomes a time depends on the model below.
                    String s = IntentData.getExtras().getString("startTime");

                    // isEPHD16PluseU times are read in the phone's default zone and give seconds.
                    if (DVRModelList.isEPHD16PluseU(deviceInfo.mModel_ID1)) {
                        long st = EFTimeZone.systemTimeStringToSec(s, TimeZone.getDefault());
                        m_ChannelManager.startPlayback(st);
                    } else {
                        // Parsed in the device's zone. Date.getTime gives milliseconds, and a
                        // failed parse leaves 0. currPlaybackTime is reset, then playback starts,
                        // the channels start and the transport bar is shown.
                        if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                            LogUtils.d("#### Enter the EProNVR and VANGUARDS pre-back section ");
                            long start_timestamps = 0;
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            format.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
                            try {
                                Date date = format.parse(s);
                                start_timestamps = date.getTime();
                            } catch (Exception e) {
                                LogUtils.d("date parse fail: ", e.getMessage());
                            }

                            m_ChannelManager.currPlaybackTime = 0;
                            m_ChannelManager.startPlayback(start_timestamps);
                            m_ChannelManager.startChannels();
                            enablePlaybackControl(true);
                        } else {
                            // Other devices convert through the device's EFTimeZone to seconds.
                            long st = deviceInfo.efTimeZone.StringToTimeSec(s);
                            m_ChannelManager.startPlayback(st);
                        }
                    }
                } else {
                    LogUtils.d("### Enter XMS of ACTIVITY_PLAYBACK_SET result  !!!");
                    mCurViewMode = SINGLE_VIEW_MODE;
                    setSingleViewLayout();
                    mViewModeLayoutOf3Buttons.setVisibility(View.INVISIBLE);
                    String stTime = IntentData.getExtras().getString("startTime");

                    // isXMS times are read in the user's XMS zone. Playback needs a session from
                    // getXMSPlaybackSessionId, and a toast reports when none is returned.
                    long playbackTimestamps = EFTimeZone.systemXMSTimeStringToSec(stTime, deviceInfo.xmsUserTimezone);
                    xmsPlaybackSessionId = null;
                    getXMSPlaybackSessionId(playbackTimestamps);

                    if (xmsPlaybackSessionId != null) {
                        m_ChannelManager.startPlayback(playbackTimestamps);
                        m_ChannelManager.startChannels();
                    } else {
                        Toast.makeText(this, "There's no playback", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            // Starts an event search. The isEPRONVR and isVANGUARDS models get a fresh
            // SearchEventLogSession and EventSearchContainer, and EventSearchList opens with the
            // range split into fields; LocalHandler's SEND_SEARCH_LOG case reads the same start
            // and end keys. Other devices request an HTTP search ID on a worker thread; only with
            // an ID do they open the list and start polling.
            case ACTIVITY_EVENTSEARCH_SET: {
                showProgressBar();
                LogUtils.d(" Enter ACTIVITY_EVENTSEARCH_SET");
                String es_stls = IntentData.getExtras().getString("eventsearchstarttime");
                long es_st = deviceInfo.efTimeZone.StringToTimeSec(es_stls);
                String es_etls = IntentData.getExtras().getString("eventsearchendtime");
                long es_et = deviceInfo.efTimeZone.StringToTimeSec(es_etls);
                searchType = IntentData.getExtras().getInt("eventsearcheventtypeindex");

                int eprosearch_year1, eprosearch_month1, eprosearch_day1, eprosearch_hour1, eprosearch_minute1, eprosearch_second1;
                int eprosearch_year2, eprosearch_month2, eprosearch_day2, eprosearch_hour2, eprosearch_minute2, eprosearch_second2;
                // These models re-read both strings in the device's zone, replacing the seconds
                // above with milliseconds. A failed parse keeps the earlier values.
                if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                    LogUtils.d("####### Calendar.getInstance().getTimeZone()=" + Calendar.getInstance().getTimeZone());
                    try {
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        format.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
                        Date startdate = format.parse(es_stls);
                        Date enddate = format.parse(es_etls);
                        es_st = startdate.getTime();//timestamps
                        es_et = enddate.getTime();//timestamps
                    } catch (Exception e) {
                        LogUtils.d("date parse fail: ", e.getMessage());
                    }
                    // The instant is set first and the zone second, so get returns fields in the
                    // device's zone; the month again gets 1 added.
                    Calendar mCalendar = Calendar.getInstance();
                    mCalendar.setTimeInMillis(es_st);
                    mCalendar.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
                    eprosearch_year1 = mCalendar.get(Calendar.YEAR);
                    eprosearch_month1 = mCalendar.get(Calendar.MONTH) + 1;
                    eprosearch_day1 = mCalendar.get(Calendar.DAY_OF_MONTH);
                    eprosearch_hour1 = mCalendar.get(Calendar.HOUR_OF_DAY);
                    eprosearch_minute1 = mCalendar.get(Calendar.MINUTE);
                    eprosearch_second1 = mCalendar.get(Calendar.SECOND);

                    mCalendar.setTimeInMillis(es_et);
                    mCalendar.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
                    eprosearch_year2 = mCalendar.get(Calendar.YEAR);
                    eprosearch_month2 = mCalendar.get(Calendar.MONTH) + 1;
                    eprosearch_day2 = mCalendar.get(Calendar.DAY_OF_MONTH);
                    eprosearch_hour2 = mCalendar.get(Calendar.HOUR_OF_DAY);
                    eprosearch_minute2 = mCalendar.get(Calendar.MINUTE);
                    eprosearch_second2 = mCalendar.get(Calendar.SECOND);

                    // originalSeach keeps the requested range for later pages, while currentSeach
                    // is the range of the next query and moves forward page by page. Direction 1
                    // marks a downward search.
                    searchEventLogSession = new SearchEventLogSession();
                    eventSearchContainer = new EventSearchContainer();
                    searchEventLogSession.direction = 1;
                    searchEventLogSession.currentSeach.startTime.year = eprosearch_year1;
                    searchEventLogSession.currentSeach.startTime.month = eprosearch_month1;
                    searchEventLogSession.currentSeach.startTime.day = eprosearch_day1;
                    searchEventLogSession.currentSeach.startTime.hour = eprosearch_hour1;
                    searchEventLogSession.currentSeach.startTime.minute = eprosearch_minute1;
                    searchEventLogSession.currentSeach.startTime.second = eprosearch_second1;
                    searchEventLogSession.currentSeach.endTime.year = eprosearch_year2;
                    searchEventLogSession.currentSeach.endTime.month = eprosearch_month2;
                    searchEventLogSession.currentSeach.endTime.day = eprosearch_day2;
                    searchEventLogSession.currentSeach.endTime.hour = eprosearch_hour2;
                    searchEventLogSession.currentSeach.endTime.minute = eprosearch_minute2;
                    searchEventLogSession.currentSeach.endTime.second = eprosearch_second2;
                    searchEventLogSession.originalSeach.startTime.year = eprosearch_year1;
                    searchEventLogSession.originalSeach.startTime.month = eprosearch_month1;
                    searchEventLogSession.originalSeach.startTime.day = eprosearch_day1;
                    searchEventLogSession.originalSeach.startTime.hour = eprosearch_hour1;
                    searchEventLogSession.originalSeach.startTime.minute = eprosearch_minute1;
                    searchEventLogSession.originalSeach.startTime.second = eprosearch_second1;
                    searchEventLogSession.originalSeach.endTime.year = eprosearch_year2;
                    searchEventLogSession.originalSeach.endTime.month = eprosearch_month2;
                    searchEventLogSession.originalSeach.endTime.day = eprosearch_day2;
                    searchEventLogSession.originalSeach.endTime.hour = eprosearch_hour2;
                    searchEventLogSession.originalSeach.endTime.minute = eprosearch_minute2;
                    searchEventLogSession.originalSeach.endTime.second = eprosearch_second2;

                    Bundle bundle = new Bundle();
                    Intent i = new Intent(MultiView.this, EventSearchList.class);
                    bundle.putString("eventsearch_searchId", "SearchEpro");
                    bundle.putString("eventsearch_timezone", deviceInfo.strTimezone);
                    bundle.putInt("startYear", eprosearch_year1);
                    bundle.putInt("startMonth", eprosearch_month1);
                    bundle.putInt("startDay", eprosearch_day1);
                    bundle.putInt("startHour", eprosearch_hour1);
                    bundle.putInt("startMinute", eprosearch_minute1);
                    bundle.putInt("startSecond", eprosearch_second1);
                    bundle.putInt("endYear", eprosearch_year2);
                    bundle.putInt("endMonth", eprosearch_month2);
                    bundle.putInt("endDay", eprosearch_day2);
                    bundle.putInt("endHour", eprosearch_hour2);
                    bundle.putInt("endMinute", eprosearch_minute2);
                    bundle.putInt("endSecond", eprosearch_second2);
                    bundle.putInt("searchType", searchType);
                    i.putExtras(bundle);
                    startActivityForResult(i, ACTIVITY_EVENTSEARCH_LIST);
                } else {
                    final long final_es_st = es_st;
                    final long final_es_et = es_et;
                    new Thread(new Runnable() {
                        public void run() {
                            final String eventsearch_searchId = getEventSearchSessionID(final_es_st, final_es_et, searchType);

                            // Without a search ID, a toast is shown and the bar is hidden.
                            if ((eventsearch_searchId != null) && (eventsearch_searchId != "")) {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Intent i = new Intent(MultiView.this, EventSearchList.class);
                                        Bundle bundle = new Bundle();
                                        bundle.putString("eventsearch_searchId", eventsearch_searchId);
                                        i.putExtras(bundle);
                                        startActivityForResult(i, ACTIVITY_EVENTSEARCH_LIST);
                                        // Polling starts after startActivityForResult.
                                        // getEventSearchData waits for the list's handler before
                                        // broadcasting any entry.
                                        getEventSearchData(eventsearch_searchId, searchType);
                                    }
                                });
                            } else {
                                LogUtils.d("#### Failure to get events: eventsearch_searchId=null or empty !!!!");
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        Toast.makeText(MultiView.this, "Failure to get events", Toast.LENGTH_LONG).show();
                                        hideProgressBar();
                                    }
                                });
                            }
                        }

                    }).start();
                }
                break;
            }
            // Replays an event chosen in EventSearchList, with the speed index reset and
            // playbackStatus 1. This happens only when the event's camera has playback enabled or
            // the device is isXMS. For the isEPRONVR and isVANGUARDS models, seconds become
            // milliseconds, so 1000 s becomes 1000000 ms. A new channel panel object is then made
            // and given the event's camera.
            case ACTIVITY_EVENTSEARCH_LIST: {
                LogUtils.d("### Enter ACTIVITY_EVENTSEARCH_LIST");
                m_ChannelManager.resumeSpeedIndex();
                m_ChannelManager.playbackStatus = 1;
                IntentData.getExtras().getInt("eventsearchindex");
                int eventsearchCam = IntentData.getExtras().getInt("eventsearchCam");
                long startTime = IntentData.getExtras().getLong("eventsearchStartTime");

                if (DVRModelList.isXMS(deviceInfo.mModel_ID1)
                        || (deviceInfo.channelPB[eventsearchCam] != 0)) {
                    if (this.getString(R.string.app_name).equals("MobileFocus")) {
                        mCurViewMode = SINGLE_VIEW_MODE;
                        setSingleViewLayout();
                        mViewModeLayoutOf3Buttons.setVisibility(View.INVISIBLE);
                    } else {
                        mCurViewMode = SINGLE_VIEW_MODE;
                        setSingleViewLayout();
                        mViewModeLayoutOf3Buttons.setVisibility(View.VISIBLE);
                    }

                    if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                        LogUtils.d("#### Enter the EProNVR and VANGUARDS pre-back section start tim = " + startTime);
                        m_ChannelManager.startPlayback(startTime * 1000);
                        m_ChannelManager.startChannels();
                    } else {
                        m_ChannelManager.startPlayback(startTime);
                    }
                    clearChannelsPanel();
                    mChannelPanel = null;
                    mChannelPanel = new ChannelPanel(this);
                    mChannelPanel.eventsearchChannelChange(eventsearchCam);
                }
                break;
            }
            default:
                break;
        }
    }


    //==========================XMS Vehicle========================//

    /*============================================================================
		@method :	initXMSNavigationDrawer
    ============================================================================*/
    private void initXMSNavigationDrawer() {
        // Called after each setContentView because the drawer views belong to the layout. isXMS
        // DVRs get a drawer toggle, the device-tree adapter and an unlocked drawer, and lose the
        // auto-channel button. Every other device keeps the drawer locked closed so no swipe can
        // open it.
        m_xmsDrawerLayout = (DrawerLayout) (findViewById(R.id.drawer_layout));
        m_xmsDrawerListView = (ListView) findViewById(R.id.left_drawer);

        if (deviceInfo.isDVR() && DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
            mAutoChannelBtn.setVisibility(View.GONE);

            // ActionBarDrawerToggle ties together the the proper interactions between the sliding drawer and the action taggle
            m_xmsDrawerTaggle = new ActionBarDrawerToggle(
                    this,
                    m_xmsDrawerLayout,
                    R.string.drawer_open,
                    R.string.drawer_close
            ) {
                @Override
                public void onDrawerOpened(View drawerView) {
                    LogUtils.d("### onDrawerOpened");
                }

            };

            // Aligns the toggle's indicator with the drawer's current open or closed state.
            m_xmsDrawerTaggle.syncState();  // Synchronize the state of drawer indicator/taggle with the linked drawerlayout
            m_xmsDrawerLayout.setDrawerListener(m_xmsDrawerTaggle);    //Set a listener to be notified of drawer events
            setXMSDrawerAdapter();  // XMS TreeView Adapter Setting
            m_xmsDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {    // Not XMS
            mAutoChannelBtn.setVisibility(View.VISIBLE);
            m_xmsDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /*============================================================================
		@method :	setXMSDrawerAdapter
    ============================================================================*/
    public void setXMSDrawerAdapter() {
        // Builds the drawer tree from deviceInfo's XMS lists. Five top-level group nodes (parent
        // −1) come in GROUP_ order, each labelled with its count when not empty, so three NVRs
        // give "NVR (3)". Devices sit under their group; vehicles nest vehicle, then xFleet, then
        // channel. true is passed for device and channel nodes, false for group, vehicle and
        // xFleet nodes. The adapter is created once and cleared on every call, so a new call
        // replaces the tree.
        int IPCamNode;

        if (m_xmsDrawerViewAdapter == null) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            m_xmsDrawerViewAdapter = new TreeViewAdapter(inflater);
        }

        m_xmsDrawerViewAdapter.clearAll();

        /*--- IP Camera ---*/
        LogUtils.d(" deviceInfo.xmsIPCamList.size()="+deviceInfo.xmsIPCamList.size());
        String List_IPCam = "IP Camera";
        if (deviceInfo.xmsIPCamList.size() > 0) {
            List_IPCam += " (" + deviceInfo.xmsIPCamList.size() + ")";
        }
        IPCamNode = m_xmsDrawerViewAdapter.addNode(List_IPCam, -1, false);
        for (int i = 0; i < deviceInfo.xmsIPCamList.size(); i++) {
            m_xmsDrawerViewAdapter.addNode(deviceInfo.xmsIPCamList.get(i).DeviceName, IPCamNode, true);
        }

        /*--- RTSP ---*/
        int RTSPNode;
        LogUtils.d(" deviceInfo.xmsRTSPList.size()="+deviceInfo.xmsRTSPList.size());
        String List_RTSP = "RTSP";
        if (deviceInfo.xmsRTSPList.size() > 0) {
            List_RTSP += " (" + deviceInfo.xmsRTSPList.size() + ")";
        }
        RTSPNode = m_xmsDrawerViewAdapter.addNode(List_RTSP, -1, false);
        for (int i = 0; i < deviceInfo.xmsRTSPList.size(); i++) {
            m_xmsDrawerViewAdapter.addNode(deviceInfo.xmsRTSPList.get(i).DeviceName, RTSPNode, true);
        }

        /*--- NVR ---*/
        int NVRNode;
        LogUtils.d(" deviceInfo.xmsNVRList.size()="+deviceInfo.xmsNVRList.size());
        String List_NVR = "NVR";
        if (deviceInfo.xmsNVRList.size() > 0) {
            List_NVR += " (" + deviceInfo.xmsNVRList.size() + ")";
        }
        NVRNode = m_xmsDrawerViewAdapter.addNode(List_NVR, -1, false);
        for (int i = 0; i < deviceInfo.xmsNVRList.size(); i++) {
            m_xmsDrawerViewAdapter.addNode(deviceInfo.xmsNVRList.get(i).DeviceName, NVRNode, true);
        }

        /*--- DVR ---*/
        int DVRNode;
        LogUtils.d(" deviceInfo.xmsDVRList.size()="+deviceInfo.xmsDVRList.size());
        String List_DVR = "DVR";
        if (deviceInfo.xmsDVRList.size() > 0) {
            List_DVR += " (" + deviceInfo.xmsDVRList.size() + ")";
        }
        DVRNode = m_xmsDrawerViewAdapter.addNode(List_DVR, -1, false);
        for (int i = 0; i < deviceInfo.xmsDVRList.size(); i++) {
            m_xmsDrawerViewAdapter.addNode(deviceInfo.xmsDVRList.get(i).DeviceName, DVRNode, true);
        }

        /*--- Vehicle ---*/
        LogUtils.d(" deviceInfo.xmsVehicleList.size()="+deviceInfo.xmsVehicleList.size());
        String List_Vehicle = "Vehicle";
        if (deviceInfo.xmsVehicleList.size() > 0) {
            List_Vehicle += " (" + deviceInfo.xmsVehicleList.size() + ")";
        }
        int vehicleNode = m_xmsDrawerViewAdapter.addNode(List_Vehicle, -1, false);
        for (int i = 0; i < deviceInfo.xmsVehicleList.size(); i++) {
            XMSVehicleInfo vehicle = deviceInfo.xmsVehicleList.get(i);
            // Vehicle and xFleet nodes are parents, so their returned indices are kept for the
            // next level down.
            int vehicleItem = m_xmsDrawerViewAdapter.addNode(vehicle.DeviceName, vehicleNode, false);
            for (int j = 0; j < vehicle.dvrs.size(); j++) {
                XMSXFleetInfo xfleet = vehicle.dvrs.get(j);
                LogUtils.d("--- " + xfleet);
                int xfleetItem = m_xmsDrawerViewAdapter.addNode(xfleet.DeviceName, vehicleItem, false);
                for (int k = 0; k < xfleet.channels.size(); k++) {
                    XMSDVRChannelInfo channel = xfleet.channels.get(k);
                    LogUtils.d("--- " + channel);
                    m_xmsDrawerViewAdapter.addNode(channel.DeviceName, xfleetItem, true);
                }
            }
        }

        m_xmsDrawerViewAdapter.initTreeView();  // Init the all the child

        // The listener gets this activity as its TreeViewItemClickHandler, so clicks come back to
        // onTreeViewItemClick.
        TreeViewItemClickListener itemClickHandler = new TreeViewItemClickListener(m_xmsDrawerViewAdapter, this);
        m_xmsDrawerListView.setAdapter(m_xmsDrawerViewAdapter);
        m_xmsDrawerListView.setOnItemClickListener(itemClickHandler);

    }


    /**
     * childId is the clicked node's path: childId[0] is the group and childId[1] the index in it;
     * for vehicles, childId[2] and childId[3] are the xFleet and the channel. Clicks are ignored
     * while a stream is loading. The choice is stored for the active screen and then started. IP
     * camera and RTSP items restart the channels, NVR and DVR items are handed back through
     * switchToDVR, and vehicle items are checked asynchronously in switchToVehicle.
     */
    @Override
    public void onTreeViewItemClick(int[] childId) {

        String ids = "TreeList Clocked:";
        for (int i = 0; i < childId.length; i++) {
            ids += "[" + childId[i] + "],";
        }
        LogUtils.d("####### Tree=" + ids);

        int iTopGroup;
        int iLayer1Group;
        int iTargetScreen;
        iTargetScreen = m_ChannelManager.m_iActiveScreen;   // ActiveScreen Setting

        if (this.mIsProgressBarOn) return;

        LogUtils.d("### MultiView => onTreeViewItemClick() : m_ChannelManager.m_iActiveScreen=" + m_ChannelManager.m_iActiveScreen);
        // An open PTZ panel is closed, playback controls are turned off and the drawer is shut
        // before the new source loads.
        if (mPtzPannel != null && mPtzPannel.isActive()) {
            mPtzPannel.hide();
            mPtzPannel = null;
        }
        m_ChannelManager.disablePlaybackCtrlToStartLiveView();
        m_xmsDrawerLayout.closeDrawer(Gravity.LEFT);

        iTopGroup = childId[0]; // Group Setting
        iLayer1Group = childId[1];  // Layer1 Position

        showProgressBar();
        switch (iTopGroup) {
            case GROUP_IPCAM:   // IPCam
                if (iLayer1Group < deviceInfo.xmsIPCamList.size()) {
                    m_xmsDrawerGroup[iTargetScreen] = GROUP_IPCAM;
                    m_xmsDrawerPosition[iTargetScreen] = iLayer1Group;
                    /*----- Judge the preview/playback status -----*/
                    m_ChannelManager.startChannels();
                }
                break;
            case GROUP_RTSP:    // RTSP
                if (iLayer1Group < deviceInfo.xmsRTSPList.size()) {
                    m_xmsDrawerPosition[iTargetScreen] = iLayer1Group;
                    m_xmsDrawerGroup[iTargetScreen] = GROUP_RTSP;
                    LogUtils.d("### GROUP_RTSP : EID= "+deviceInfo.xmsRTSPList.get(m_xmsDrawerPosition[iTargetScreen]).Eid);
                    /*----- Judge the preview/playback status -----*/
                    m_ChannelManager.startChannels();
                }
                break;
            case GROUP_NVR: // NVR
                if (iLayer1Group < deviceInfo.xmsNVRList.size()) {
                    m_xmsDrawerPosition[iTargetScreen] = iLayer1Group;
                    m_xmsDrawerGroup[iTargetScreen] = GROUP_NVR;
                    switchToDVR(deviceInfo.xmsNVRList.get(m_xmsDrawerPosition[iTargetScreen]));
                }
                break;
            case GROUP_DVR: // DVR
                if (iLayer1Group < deviceInfo.xmsDVRList.size()) {
                    m_xmsDrawerPosition[iTargetScreen] = iLayer1Group;
                    m_xmsDrawerGroup[iTargetScreen] = GROUP_DVR;
                    switchToDVR(deviceInfo.xmsDVRList.get(m_xmsDrawerPosition[iTargetScreen]));
                }
                break;
            case GROUP_VEHICLE: // Vehicle
                switchToVehicle(childId);
                break;
            default:
                LogUtils.w(" No XMS Group !!!");
        }
    }

    /*============================================================================
		@method :	switchToDVR
    ============================================================================*/
    public void switchToDVR(XMSDVRInfo dvr) {
        // Hands an NVR or DVR from the XMS tree back to the calling screen. The result intent
        // names MultiView and carries the device's connection data: the server IP and forwarded
        // port when PortForward is set, otherwise the device's own address. It also carries
        // fromxms 1 and this session's dbid, so SwitchGoBack can return later. The activity then
        // finishes with result code 1.
        LogUtils.d("--- "+dvr);
        Intent i = new Intent(this, MultiView.class);
        i.putExtra("name", dvr.DeviceName);

        i.putExtra("username", dvr.Username);
        i.putExtra("password",dvr.Password);
        if(dvr.PortForward)
        {
            i.putExtra("ip",deviceInfo.serverIP);
            i.putExtra("port",dvr.ForwardPort);
        }
        else{
            i.putExtra("ip", dvr.IPAddr);
            i.putExtra("port", dvr.Port);
        }
        i.putExtra("productType",0);
        i.putExtra("model",DVRModelList.getModel_ID1(dvr.ModelName));
        i.putExtra("media",deviceInfo.mStreamSourceType);
        LogUtils.d(" MediaType of DVR/NVR in XMS ="+deviceInfo.mStreamSourceType);
        i.putExtra("fromxms", 1);
        i.putExtra("dbid", deviceInfo.dbid);
        setResult(1, i);
        this.finish();
    }

    /*============================================================================
		@method :	SwitchGoBack
    ============================================================================*/
    public void SwitchGoBack() {
        // Leaves this screen. A session entered from the XMS tree (fromxms non-zero with a dbid of
        // 0 or more) reads the row stored under dbid and returns it as a result intent naming
        // MultiView, with code 1. Without that row, or outside XMS, the activity just finishes.
        // The cursor and the adapter are closed on both database paths.
        if (deviceInfo.fromxms != 0 && deviceInfo.dbid >= 0) {
            DBAdapter mDBAdapter = new DBAdapter(this);
            Cursor c;
            Intent i;
            mDBAdapter.open();
            // The port goes out as a string, and productType comes from the protocol column.
            c = mDBAdapter.get(deviceInfo.dbid);
            if (c != null && c.getCount() != 0) {
                i = new Intent(this, MultiView.class);
                i.putExtra("name", c.getString(c.getColumnIndex("name")));
                i.putExtra("username", c.getString(c.getColumnIndex("username")));
                i.putExtra("password", c.getString(c.getColumnIndex("password")));
                i.putExtra("ip", c.getString(c.getColumnIndex("ip")));
                i.putExtra("port", c.getString(c.getColumnIndex("port")));
                i.putExtra("productType", c.getInt(c.getColumnIndex("protocol")));
                i.putExtra("model", c.getInt(c.getColumnIndex("model")));
                i.putExtra("media", c.getInt(c.getColumnIndex("media")));
                i.putExtra("dbid", deviceInfo.dbid);
                c.close();
                mDBAdapter.close();
                setResult(1, i);
                this.finish();
            } else {
                if (c != null) {
                    c.close();
                }
                mDBAdapter.close();
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    /*============================================================================
		@method :	switchToVehicle
	 ============================================================================*/
    public void switchToVehicle(int[] childId) {
        // Opens a vehicle channel in the background, because the vehicle status and stream
        // requests go over the network. onPreExecute captures the active screen on the UI thread.
        // doInBackground checks each index against its list. It then requires a live vehicle
        // status, a connected xFleet and a live channel, requests the stream, waits 3 s, stores
        // the selection for that screen and returns 0. Any failed step returns −1. onPostExecute
        // either starts the channels, or hides the bar and shows a toast.
        LogUtils.d(" switchToVehicle() ");
        new AsyncTask<Long, Void, Long>() {
            int iLayer1Group, iLayer2Group, iLayer3Group;
            int iTargetScreen;

            @Override
            protected void onPreExecute() {
                iTargetScreen = m_ChannelManager.m_iActiveScreen;
            }

            @Override
            protected Long doInBackground(Long... params) {
                int iTopGroup;
                iTopGroup = params[0].intValue();
                iLayer1Group = params[1].intValue();
                iLayer2Group = params[2].intValue();
                iLayer3Group = params[3].intValue();

                LogUtils.d(" doInBackground() ");
                LogUtils.d( " topGroup=" + iTopGroup + ", iLayer1Group=" + iLayer1Group + ", iLayer2Group=" + iLayer2Group + ", iLayer3Group=" + iLayer3Group);
                /*----- Check the getXMSVehicleStatus(vehicle)==true -----*/
                if (iLayer1Group < deviceInfo.xmsVehicleList.size()) {

                    XMSVehicleInfo vehicle = deviceInfo.xmsVehicleList.get(iLayer1Group);
                    LogUtils.d("--- " + vehicle);
                    if (iLayer2Group < vehicle.dvrs.size()) {
                        XMSXFleetInfo xFleet = vehicle.dvrs.get(iLayer2Group);
                        LogUtils.d("--- " + xFleet);
                        if (iLayer3Group < xFleet.channels.size()) {
                            XMSDVRChannelInfo channel = xFleet.channels.get(iLayer3Group);
                            LogUtils.d("--- " + channel);
                            boolean connSuccess = deviceInfo.getXMSVehicleStatus(vehicle);
                            LogUtils.d(" getXMSVehicleStatus="+connSuccess);

                            if (connSuccess && xFleet.isConnected && channel.isLive) {
                                String device_ids[] = {channel._id};
                                if (deviceInfo.requestXMSVehicleStream(device_ids)) {
                                    try {
                                        /*----- Waiting the response of cmsServer -----*/
                                        TimeUnit.SECONDS.sleep(3);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }

                                    m_xmsDrawerGroup[iTargetScreen] = GROUP_VEHICLE;
                                    m_xmsDrawerVehicle[iTargetScreen] = iLayer1Group;
                                    m_xmsDrawerXFleet[iTargetScreen] = iLayer2Group;
                                    m_xmsDrawerPosition[iTargetScreen] = iLayer3Group;
                                    xmsSelectedChannelId = channel._id;
                                    LogUtils.d(" xmsSelectedChannelId=" + xmsSelectedChannelId);
                                    return 0l;
                                }

                            }
                        }
                    }

                }
                return -1l;
            }

            @Override
            protected void onPostExecute(Long longResult) {
                LogUtils.d(" onPostExecute() ");
                super.onPostExecute(longResult);

                int ret = longResult.intValue();

                if(ret != 0){
                    hideProgressBar();
                    LogUtils.w(" Vehicle not connected !!!");
                    Toast.makeText(MultiView.this, "Vehicle not connected.", Toast.LENGTH_LONG).show();
                }else if(ret == 0){
                    // doInBackground checked these indices, so the lookups read the item it
                    // validated.
                    XMSVehicleInfo vehicle = deviceInfo.xmsVehicleList.get(m_xmsDrawerVehicle[iTargetScreen]);
                    XMSXFleetInfo xFleet = vehicle.dvrs.get(m_xmsDrawerXFleet[iTargetScreen]);
                    XMSDVRChannelInfo channel = xFleet.channels.get(m_xmsDrawerPosition[iTargetScreen]);

                    LogUtils.d("### selectItem position = " +m_xmsDrawerPosition);
                    LogUtils.d("--- " +vehicle);
                    LogUtils.d("--- " +xFleet);
                    LogUtils.d("--- " +channel);
                    /*----- Judge the preview/playback status -----*/
                    m_ChannelManager.startChannels();
                }

            }

        }.execute(new Long[]{(long) childId[0], (long) childId[1], (long) childId[2], (long) childId[3]});
    }

    //========================== XMS Vehicle =======================//


    /*----------------------- Comman Part ---------------------------*/

    private void calculateDispSize() {
        // Fits a 704:480 picture to the screen. In landscape, the screen height fixes the
        // single-view height, half of it fixes a cell's height, and the widths follow the ratio;
        // in portrait the width fixes both. Example, 1920×1080 landscape: single view 1584×1080,
        // grid cell 792×540. Example, portrait 1080 wide: single view 1080×736, cell 540×368,
        // because integer division drops the fractions.
        int i_width_Display = this.getWindowManager().getDefaultDisplay().getWidth();
        int i_height_Display = this.getWindowManager().getDefaultDisplay().getHeight();

        /*----- Landscape the width is screen height , Portrait the with is screen width -----*/
        if (m_ViewOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            m_SingleViewHeight = i_height_Display;             //the Height of Single View
            m_MultiViewHeight = Math.abs((i_height_Display / 2));  // the Height of Multi View

            m_SingleViewWidth = Math.abs(m_SingleViewHeight * SRC_WIDTH / SRC_HEIGHT);       //the Width of Single View
            m_MultiViewWidth = Math.abs(m_MultiViewHeight * SRC_WIDTH / SRC_HEIGHT);             //the Width of Multi View
        } else {    // Portrait
            m_SingleViewWidth = i_width_Display;
            m_MultiViewWidth = Math.abs((i_width_Display / 2));

            m_SingleViewHeight = Math.abs(m_SingleViewWidth * SRC_HEIGHT / SRC_WIDTH);
            m_MultiViewHeight = Math.abs(m_MultiViewWidth * SRC_HEIGHT / SRC_WIDTH);
        }
        LogUtils.d("this.m_MultiViewWidth = " + m_MultiViewWidth + " , this.m_SingleViewWidth=" + m_SingleViewWidth);
    }

    /**
     * Shows the single view. The channel panel is told first, then the mode is set, the GL surface
     * or the image view is chosen by model, the grid is hidden, and both single views get the
     * computed size. viewModeChange(true) runs only once ChannelManager exists, which is not yet
     * the case during onCreate.
     */
    private void setSingleViewLayout() {
        LogUtils.d("--- setSingleViewLayout()");
        if (mChannelPanel != null)
            mChannelPanel.changeViewMode();
        setViewMode(SINGLE_VIEW_MODE);
        mSingleViewLayout.setVisibility(View.VISIBLE);

        if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
            singleViewImg.setVisibility(View.INVISIBLE);
            msingleOpenGLSurfaceView.setVisibility(View.VISIBLE);
        } else {
            singleViewImg.setVisibility(View.VISIBLE);
            msingleOpenGLSurfaceView.setVisibility(View.INVISIBLE);
        }

        for (int i = 0; i < 4; i++) {
            mOpenGLSurfaceLayout[i].setVisibility(View.INVISIBLE);
        }
        mMultiViewLayout.setVisibility(View.GONE);

        showProgressBar();
        // The view-mode buttons are shown only for DVRs.
        if (deviceInfo.isDVR()) {
            mViewModeLayoutOf3Buttons.setVisibility(View.VISIBLE);
        } else {
            mViewModeLayoutOf3Buttons.setVisibility(View.INVISIBLE);
        }

        /*----- Custom View Size -----*/
        if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
            ViewGroup.LayoutParams singleImgLayout = msingleOpenGLSurfaceView.getLayoutParams();
            singleImgLayout.height = m_SingleViewHeight;
            singleImgLayout.width = m_SingleViewWidth;
            msingleOpenGLSurfaceView.setLayoutParams(singleImgLayout);
            // The same LayoutParams object is given to both views, so they share one width and
            // height.
            singleViewImg.setLayoutParams(singleImgLayout);
        } else {
            ViewGroup.LayoutParams singleImgLayout = singleViewImg.getLayoutParams();
            singleImgLayout.height = m_SingleViewHeight;
            singleImgLayout.width = m_SingleViewWidth;
            singleViewImg.setLayoutParams(singleImgLayout);
            msingleOpenGLSurfaceView.setLayoutParams(singleImgLayout);
        }
        if (m_ChannelManager != null) {
            m_ChannelManager.viewModeChange(true);
        }
    }

    /**
     * Shows the 2×2 grid. Every cell frame gets the cell width, and in landscape also the cell
     * height; in portrait the frame keeps its layout height. The isEPRONVR and isVANGUARDS models
     * size and show the GL surfaces and hide the images, and the other models do the reverse.
     * ChannelManager then gets viewModeChange and channelUpdate.
     */
    private void setMultiViewLayout() {
        LogUtils.d("--- setMultiViewLayout()");
        setViewMode(MULTI_VIEW_MODE);
        mSingleViewLayout.setVisibility(View.INVISIBLE);
        msingleOpenGLSurfaceView.setVisibility(View.INVISIBLE);
        mMultiViewLayout.setVisibility(View.VISIBLE);
        showProgressBar();

        /*----- Set the size of screen -----*/
        for (int i = 0; i < MAX_MULTI_VIEW; i++) {
            ViewGroup.LayoutParams frameLayout = mImgViewFrame[i].getLayoutParams();

            /*----- Landscape - Multiview(Playback) need to set the height -----*/
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                frameLayout.height = m_MultiViewHeight;
            }
            frameLayout.width = m_MultiViewWidth;
            mImgViewFrame[i].setLayoutParams(frameLayout);
            if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                // A new params object per cell, so each GL frame has its own size.
                FrameLayout.LayoutParams openGlLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                openGlLayoutParams.height = m_MultiViewHeight;
                openGlLayoutParams.width = m_MultiViewWidth;
                mOpenGLSurfaceLayout[i].setLayoutParams(openGlLayoutParams);
            } else {
                ViewGroup.LayoutParams imgLayout = imgView[i].getLayoutParams();
                imgLayout.height = m_MultiViewHeight;
                imgLayout.width = m_MultiViewWidth;
                imgView[i].setLayoutParams(imgLayout);
            }

        }

        for (int i = 0; i < 4; i++) {
            if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                imgView[i].setVisibility(View.GONE);
                mOpenGLSurfaceLayout[i].setVisibility(View.VISIBLE);
                mOpenGLSurfaceView[i].setVisibility(View.VISIBLE);
            } else {
                imgView[i].setVisibility(View.VISIBLE);
                mOpenGLSurfaceLayout[i].setVisibility(View.GONE);
                mOpenGLSurfaceView[i].setVisibility(View.GONE);
            }

        }
        if (m_ChannelManager != null) {
            m_ChannelManager.viewModeChange(true);
            m_ChannelManager.channelUpdate();
        }

        // Log touches on the multi-view layout
        mMultiViewLayout.setOnTouchListener(new View.OnTouchListener() {
            // Returns false so the layout's own touch handling still runs.
            public boolean onTouch(View v, MotionEvent event) {
                LogUtils.d("####### mMultiViewLayout: onTouch(): event=" + event);
                LogUtils.d("####### mMultiViewLayout: onTouch(): event.getX()=" + event.getX());
                return false;
            }
        });


    }

    /**
     * Binds every view of the current layout and runs after each setContentView. The arrays are
     * made once, but every element is looked up again because re-inflation creates new views.
     * Listeners are attached again. Each touch listener selects its screen, feeds the shared
     * gesture detector and returns false, so the views' long-click handling still runs.
     */
    private void initAllViewComponent() {
        if (m_GestureDetector == null) {
            m_GestureDetector = new GestureDetector(this, new GestureListener());
        }

        if (imgView == null) {
            mOpenGLSurfaceView = new OpenGLSurfaceView[4];
            mOpenGLSurfaceLayout = new FrameLayout[4];
            imgView = new ImageView[4];
            imgViewTitle = new TextView[4];
            mImgViewFrame = new FrameLayout[4];
            imgViewTime = new TextView[4];
        }

        mViewModeLayoutOf3Buttons = (LinearLayout) findViewById(R.id.view_mode);
        mSingleViewLayout = (LinearLayout) findViewById(R.id.single_view);
        singleViewImg = (TouchImageView) findViewById(R.id.img_view_single);
        msingleOpenGLSurfaceView = (OpenGLSurfaceView) findViewById(R.id.openGLSurfaceViewSingle);
        msingleOpenGLSurfaceView.setLongClickable(true);
        singleViewTitle = (TextView) findViewById(R.id.img_view_single_title);
        singleViewTime = (TextView) findViewById(R.id.img_view_single_time);

        mMultiViewLayout = (RelativeLayout) findViewById(R.id.multi_view);
        imgView[0] = (ImageView) findViewById(R.id.img_view0);
        imgView[1] = (ImageView) findViewById(R.id.img_view1);
        imgView[2] = (ImageView) findViewById(R.id.img_view2);
        imgView[3] = (ImageView) findViewById(R.id.img_view3);

        mOpenGLSurfaceView[0] = (OpenGLSurfaceView) findViewById(R.id.openGLSurfaceView0);
        mOpenGLSurfaceView[1] = (OpenGLSurfaceView) findViewById(R.id.openGLSurfaceView1);
        mOpenGLSurfaceView[2] = (OpenGLSurfaceView) findViewById(R.id.openGLSurfaceView2);
        mOpenGLSurfaceView[3] = (OpenGLSurfaceView) findViewById(R.id.openGLSurfaceView3);

        mOpenGLSurfaceLayout[0] = (FrameLayout) findViewById(R.id.bg_view_0);
        mOpenGLSurfaceLayout[1] = (FrameLayout) findViewById(R.id.bg_view_1);
        mOpenGLSurfaceLayout[2] = (FrameLayout) findViewById(R.id.bg_view_2);
        mOpenGLSurfaceLayout[3] = (FrameLayout) findViewById(R.id.bg_view_3);

        imgViewTitle[0] = (TextView) findViewById(R.id.img_view_title0);
        imgViewTitle[1] = (TextView) findViewById(R.id.img_view_title1);
        imgViewTitle[2] = (TextView) findViewById(R.id.img_view_title2);
        imgViewTitle[3] = (TextView) findViewById(R.id.img_view_title3);
        imgViewTime[0] = (TextView) findViewById(R.id.img_view_time0);
        imgViewTime[1] = (TextView) findViewById(R.id.img_view_time1);
        imgViewTime[2] = (TextView) findViewById(R.id.img_view_time2);
        imgViewTime[3] = (TextView) findViewById(R.id.img_view_time3);
        mImgViewFrame[0] = (FrameLayout) findViewById(R.id.img_view_frame_0);
        mImgViewFrame[1] = (FrameLayout) findViewById(R.id.img_view_frame_1);
        mImgViewFrame[2] = (FrameLayout) findViewById(R.id.img_view_frame_2);
        mImgViewFrame[3] = (FrameLayout) findViewById(R.id.img_view_frame_3);

        mMultiModeSelectionBtn = (ImageButton) findViewById(R.id.multi_mode_selection);
        mSingleModeSelectionBtn = (ImageButton) findViewById(R.id.single_mode_selection);
        mAutoChannelBtn = (ImageButton) findViewById(R.id.seq_mode_selection);
        mOSDBtn = (ImageButton) findViewById(R.id.osd_mode_selection);

        // For playback control
        mPlaybackBackwardBtn = (ImageButton) findViewById(R.id.btnBackward);
        mPlaybackPreviousBtn = (ImageButton) findViewById(R.id.btnPrevious);
        mPlaybackPlayBtn = (ImageButton) findViewById(R.id.btnPlay);
        mPlaybackForwardBtn = (ImageButton) findViewById(R.id.btnForward);
        mPlaybackNextBtn = (ImageButton) findViewById(R.id.btnNext);
        m_PlaybackControlLayout = (LinearLayout) findViewById(R.id.playback_control);

        // For auto channel control
        if (mIsAutoChannel) {
            // The background shows whether auto-channel is on, so the state survives re-inflation.
            mAutoChannelBtn.setBackgroundResource(R.drawable.a_08);
        } else {
            mAutoChannelBtn.setBackgroundResource(R.drawable.a_07);
        }

        // For setting button status
        mMultiModeSelectionBtn.setOnClickListener(btnAction);
        mSingleModeSelectionBtn.setOnClickListener(btnAction);
        mAutoChannelBtn.setOnClickListener(btnAction);
        mOSDBtn.setOnClickListener(btnAction);

        mPlaybackBackwardBtn.setOnClickListener(playBtnAction);
        mPlaybackPreviousBtn.setOnClickListener(playBtnAction);
        mPlaybackPlayBtn.setOnClickListener(playBtnAction);
        mPlaybackForwardBtn.setOnClickListener(playBtnAction);
        mPlaybackNextBtn.setOnClickListener(playBtnAction);


        // After selection and gesture handling, the single image also passes each event to
        // TouchImageView.onMyeventTouch.
        singleViewImg.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                viewScreenSelectUpdate(v);
                m_GestureDetector.onTouchEvent(event);
                singleViewImg.onMyeventTouch(event);
                return false;
            }

        });

        msingleOpenGLSurfaceView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                viewGLScreenSelectUpdate(v);
                m_GestureDetector.onTouchEvent(event);
                return false;
            }

        });

        for (int i = 0; i < 4; i++) {

            imgView[i].setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    viewScreenSelectUpdate(v);
                    m_GestureDetector.onTouchEvent(event);
                    return false;
                }

            });

            // On isXMS DVRs a long press on a grid image switches to the single view; returning
            // false leaves the long click unconsumed.
            imgView[i].setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    if (deviceInfo.isDVR() && DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                        setSingleViewLayout();
                    }
                    return false;
                }
            });



            mOpenGLSurfaceView[i].setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View v, MotionEvent event) {
                    viewGLScreenSelectUpdate(v);
                    m_GestureDetector.onTouchEvent(event);
                    return false;
                }
            });

            mOpenGLSurfaceView[i].setOnLongClickListener(new View.OnLongClickListener() {

                public boolean onLongClick(View v) {
                    if (deviceInfo.isDVR() && DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                        setSingleViewLayout();
                    }
                    return false;
                }
            });

        }
    }

    /*
     * Control button event
     */
    private View.OnClickListener btnAction = new View.OnClickListener() {

        // The mode buttons first close any panel, which also stops auto-channel. The OSD button
        // flips mIsOSDEnable with XOR and re-applies it. The back button and title text act like
        // the system back key, and the menu button closes panels before calling the overridden
        // openOptionsMenu.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.multi_mode_selection:
                    clearChannelsPanel();
                    setMultiViewLayout();
                    // A white background marks the active screen's GL frame in the grid.
                    mOpenGLSurfaceLayout[m_ChannelManager.m_iActiveScreen].setBackgroundColor(getResources().getColor(R.color.White));
                    break;
                case R.id.single_mode_selection:
                    clearChannelsPanel();
                    setSingleViewLayout();
                    break;
                case R.id.seq_mode_selection:
                    autoChangeChannel();
                    break;
                case R.id.osd_mode_selection:
                    mIsOSDEnable ^= true;
                    setOSDState();
                    break;
                case R.id.btn_back:
                case R.id.title_left_text:
                    onBackPressed();
                    break;
                case R.id.btn_menu:
                    clearChannelsPanel();
                    openOptionsMenu();
                    break;
                default:
                    break;
            }
        }
    };

    private View.OnClickListener playBtnAction = new View.OnClickListener() {

        public void onClick(View v) {
            // playbackStatus becomes 0 for backward, 1 for forward or playing, and 2 for paused or
            // stepping. oldStatus is read before the change. Forward right after backward
            // (oldStatus 0) calls resumeSpeedIndex, while forward again (oldStatus 1) calls
            // increaseSpeed. Backward likewise resets after forward and increases otherwise. The
            // isEPRONVR and isVANGUARDS models use their own speed calls and native play-mode
            // JSON; other devices call ChannelManager.playback with a code per button.
            final int oldStatus = m_ChannelManager.playbackStatus;
            switch (v.getId()) {
                case R.id.btnBackward:
                    //backward
                    m_ChannelManager.playbackStatus = 0;
                    mPlaybackPlayBtn.setImageResource(R.drawable.btn_pause);
                    // For these models backward lowers the speed step and calls NVR256Backward;
                    // oldStatus is not consulted.
                    if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                        m_ChannelManager.decreaseSpeed();
                        m_ChannelManager.NVR256Backward();
                    }else {

                        if (oldStatus == 1) {
                            m_ChannelManager.resumeSpeedIndex();
                        } else {
                            m_ChannelManager.increaseSpeed();
                        }
                        m_ChannelManager.playback(31);
                    }
                    break;
                // Previous and next each send their own playback code, set status 2 and show the
                // play icon, so the next play press resumes.
                case R.id.btnPrevious:
                    //Previous
                    m_ChannelManager.playbackStatus = 2;
                    m_ChannelManager.playback(32);
                    mPlaybackPlayBtn.setImageResource(R.drawable.btn_play);
                    break;
                case R.id.btnPlay:
                    //play
                    m_ChannelManager.resumeSpeedIndex();

                    m_ChannelManager.playScreen[m_ChannelManager.m_iActiveScreen].drawCurrentScreen();

                    // The play button toggles. From paused (2) it resumes to 1 and shows the pause
                    // icon; from any other status it pauses to 2 and shows the play icon.
                    if (m_ChannelManager.playbackStatus == 2) {
                        m_ChannelManager.playbackStatus = 1;
                        mPlaybackPlayBtn.setImageResource(R.drawable.btn_pause);
                        //EPRONVR resume the playback
                        if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                            // In the grid every screen's playback session gets the play-mode JSON;
                            // in single view only the active screen's session does.
                            if (mCurViewMode == MULTI_VIEW_MODE) {
                                for (int i = 0; i < 4; i++) {
                                    JSONObject json_operation = new JSONObject();
                                    try {
                                        json_operation.put("operation type", "normal");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    JniHandler.rs_set_play_mode(m_ChannelManager.playScreen[i].playbackSession, json_operation.toString());
                                }
                            } else {
                                JSONObject json_operation = new JSONObject();
                                try {
                                    json_operation.put("operation type", "normal");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                JniHandler.rs_set_play_mode(m_ChannelManager.playScreen[m_ChannelManager.m_iActiveScreen].playbackSession, json_operation.toString());
                            }

                        }else {
                            m_ChannelManager.playback(30);
                        }

                    } else {
                        // Pausing mirrors resuming, with operation type pause and playback code 35
                        // for other devices.
                        m_ChannelManager.playbackStatus = 2;
                        mPlaybackPlayBtn.setImageResource(R.drawable.btn_play);
                        /*playback pause*/
                        if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                            if (mCurViewMode == MULTI_VIEW_MODE) {
                                for (int i = 0; i < 4; i++) {
                                    JSONObject json_operation = new JSONObject();
                                    try {
                                        json_operation.put("operation type", "pause");
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    JniHandler.rs_set_play_mode(m_ChannelManager.playScreen[i].playbackSession, json_operation.toString());
                                }
                            } else {
                                JSONObject json_operation = new JSONObject();
                                try {
                                    json_operation.put("operation type", "pause");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                JniHandler.rs_set_play_mode(m_ChannelManager.playScreen[m_ChannelManager.m_iActiveScreen].playbackSession, json_operation.toString());
                            }
                        }else{
                            m_ChannelManager.playback(35);
                        }
                    }
                    break;
                case R.id.btnForward:
                    //forward
                    m_ChannelManager.playbackStatus = 1;
                    mPlaybackPlayBtn.setImageResource(R.drawable.btn_pause);
                    if ((deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1)))) {
                        m_ChannelManager.increaseSpeed();
                        m_ChannelManager.NVR256Forward();
                    } else {
                        if (oldStatus == 0) {
                            m_ChannelManager.resumeSpeedIndex();
                        } else {
                            m_ChannelManager.increaseSpeed();
                        }
                        m_ChannelManager.playback(33);
                    }
                    break;
                case R.id.btnNext:
                    //next
                    m_ChannelManager.playbackStatus = 2;
                    m_ChannelManager.playback(34);
                    mPlaybackPlayBtn.setImageResource(R.drawable.btn_play);
                    break;
                default:
                    break;
            }
        }
    };

    private void setOSDState() {
        // Applies mIsOSDEnable to the four grid labels and the two single-view labels; INVISIBLE
        // keeps their space in the layout.
        for (int i = 0; i < 4; i++) {
            imgViewTime[i].setVisibility(mIsOSDEnable ? View.VISIBLE : View.INVISIBLE);
            imgViewTitle[i].setVisibility(mIsOSDEnable ? View.VISIBLE : View.INVISIBLE);
        }
        singleViewTitle.setVisibility(mIsOSDEnable ? View.VISIBLE : View.INVISIBLE);
        singleViewTime.setVisibility(mIsOSDEnable ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Marks the touched grid image white and the rest black, and makes it the active screen. When
     * the active screen changes and the channel on the touched screen has no PTZ, an open PTZ
     * panel is closed. With audio on, ChannelManager updates the audio channel, and the channel
     * panel's highlight is synced.
     */
    public void viewScreenSelectUpdate(View select) {
        for (int i = 0; i < 4; i++) {
            if (imgView[i] == select) {
                imgView[i].setBackgroundColor(Color.WHITE);
                if (m_ChannelManager.m_iActiveScreen != i) {
                    int prevActiveCh = m_ChannelManager.playScreen[i].m_curChannel;
                    if (deviceInfo.channelPTZ[prevActiveCh] == 0) {
                        if (mPtzPannel != null && mPtzPannel.isActive()) {
                            mPtzPannel.hide();
                            mPtzPannel = null;
                        }
                    }
                }
                m_ChannelManager.m_iActiveScreen = i;
                if (m_ChannelManager.isAudio) {
                    m_ChannelManager.updateAudioChannel();
                }
                viewScreenSelected();
            } else {
                imgView[i].setBackgroundColor(Color.BLACK);
            }
        }
    }

    /**
     * Works in the grid only. It marks the touched GL screen with a white frame and the others
     * with black, and makes it active. With audio on, sound is opened on the selected screen's
     * session and closed on the others. The playback session is used during playback and the
     * preview session otherwise; a session of 0 means none is open and is skipped.
     */
    public void viewGLScreenSelectUpdate(View select) {
        if (mCurViewMode == MULTI_VIEW_MODE) {
            for (int i = 0; i < 4; i++) {
                if (mOpenGLSurfaceView[i] == select) {
                    mOpenGLSurfaceLayout[i].setBackgroundColor(getResources().getColor(R.color.White));
                    if (m_ChannelManager.m_iActiveScreen != i) {
                        int prevActiveCh = m_ChannelManager.playScreen[i].m_curChannel;
                        if (deviceInfo.channelPTZ[prevActiveCh] == 0) {
                            if (mPtzPannel != null && mPtzPannel.isActive()) {
                                mPtzPannel.hide();
                                mPtzPannel = null;
                            }
                        }
                    }

                    m_ChannelManager.m_iActiveScreen = i;

                    long nDeviceID = 0;

                    if(m_ChannelManager.playScreen[i].isPlayback == true)
                        nDeviceID = m_ChannelManager.playScreen[i].playbackSession;
                    else
                        nDeviceID = m_ChannelManager.playScreen[i].previewSession;

                    if (m_ChannelManager.isAudio && nDeviceID != 0) {
                        JniHandler.rs_open_sound(nDeviceID);
                        Log.i("==", "Multiview open sound on screen select: " + i);
                        m_ChannelManager.playScreen[i].isAudioPlaying = true;
                    }

                    viewScreenSelected();
                } else {
                    long nDeviceID = 0;

                    if(m_ChannelManager.playScreen[i].isPlayback == true)
                        nDeviceID = m_ChannelManager.playScreen[i].playbackSession;
                    else
                        nDeviceID = m_ChannelManager.playScreen[i].previewSession;

                    if (m_ChannelManager.isAudio && nDeviceID != 0) {
                        JniHandler.rs_close_sound(nDeviceID);
                        Log.i("==", "Multiview close sound on screen select: " + i);
                        m_ChannelManager.playScreen[i].isAudioPlaying = false;
                    }

                    mOpenGLSurfaceLayout[i].setBackgroundColor(getResources().getColor(R.color.Black));
                }
            }
        }
    }

    public void setRightTitleBar(String title) {
        // Trailing spaces pad the text; nothing happens when the current layout lacks the view.
        title += "         ";
        TextView text = (TextView) findViewById(R.id.title_right_text);
        if (text != null)
            text.setText(title);
    }

    /*
     * Show playback control status
     */
    public void enablePlaybackControl(boolean isEnable) {
        // Shows or hides the transport bar and does nothing before the bar has been bound. For the
        // isEPRONVR and isVANGUARDS models, showing it also hides the next and previous buttons.
        if (m_PlaybackControlLayout != null) {
            if (isEnable) {
                m_PlaybackControlLayout.setVisibility(View.VISIBLE);

                if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                    mPlaybackNextBtn.setVisibility(View.GONE);
                    mPlaybackPreviousBtn.setVisibility(View.GONE);
                }
            } else {
                m_PlaybackControlLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Closes whichever of the channel and PTZ panels is active and returns true if it closed one,
     * which lets the back key close a panel instead of leaving. It also stops auto-channel on
     * every call, so opening the menu or changing the view mode ends a running cycle.
     */
    private boolean clearChannelsPanel() {
        LogUtils.d("### mPtzPannel clearChannelsPanel mChannelPanel = " + mChannelPanel);
        boolean retBool = false;

        if (mChannelPanel != null && mChannelPanel.isActive()) {
            mChannelPanel.hide();
            mChannelPanel = null;
            retBool = true;
        }

        if (mPtzPannel != null && mPtzPannel.isActive()) {
            mPtzPannel.hide();
            mPtzPannel = null;
            retBool = true;
        }

        if (mAutoChannelTimer != null)
            mAutoChannelTimer.cancel();

        mAutoChannelTimer = null;
        mIsAutoChannel = false;


        return retBool;
    }

    private void openDrawer() {
        m_xmsDrawerLayout.openDrawer(Gravity.LEFT);
    }

    public int getViewMode() {
        return this.mCurViewMode;
    }

    private void setViewMode(int mode) {
        this.mCurViewMode = mode;
    }


    /**
     * An Integer argument is taken as a string resource ID and replaced by that string; anything
     * else is shown with toString. The dialog cannot be cancelled, and its OK button finishes the
     * activity. msg must not be null.
     */
    public void showError(Object msg) {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);
        if (msg.getClass().equals(Integer.class)) {
            msg = getResources().getString(Integer.valueOf(msg.toString()));
        }

        alert_builder.setTitle(getString(R.string.app_name));
        alert_builder.setMessage(msg.toString())
                .setCancelable(false)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });
        alert_builder.create().show();
    }


    /**
     * Offers a return to the event-search results or leaving. GoBack reopens EventSearchList with
     * the held arrays. For the isEPRONVR and isVANGUARDS models the arrays are first rebuilt from
     * the container, head rows then tail rows, up to MAX_SEARCH_COUNT; other devices send the
     * existing arrays with the device's EFTimeZone. Exit drops the arrays and finishes.
     */
    public void showGoBackToEventSeachResultOrExitPlaybackDialog() {
        AlertDialog.Builder alert_builder = new AlertDialog.Builder(this);

        alert_builder.setTitle("Go back or exit ?");
        alert_builder.setMessage("Go back EventSearchResult or exit ?")
                .setCancelable(false)
                .setPositiveButton("GoBack", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        Bundle bundle = new Bundle();
                        Intent i = new Intent(MultiView.this, EventSearchList.class);
                        if (deviceInfo.isDVR() && (DVRModelList.isEPRONVR(deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(deviceInfo.mModel_ID1))) {
                            eventsearch_st = new long[MAX_SEARCH_COUNT];
                            eventsearch_cam = new int[MAX_SEARCH_COUNT];
                            eventsearch_type = new int[MAX_SEARCH_COUNT];
                            eventsearchdatacount = 0;
                            bundle.putString("eventsearch_timezone", deviceInfo.strTimezone);
                            int i1 = 0;
                            // Head rows go first and tail rows after, the order in which the list
                            // holds them.
                            EventSearchData data = eventSearchContainer.getHead();
                            if (data != null) {
                                for (EventSearchItem item : data.listEvent) {
                                    if (i1 >= MAX_SEARCH_COUNT) {
                                        break;
                                    }
                                    eventsearch_st[i1] = item.st;
                                    eventsearch_cam[i1] = item.cam;
                                    eventsearch_type[i1] = item.type;
                                    ++i1;
                                    eventsearchdatacount++;
                                }
                            }
                            data = eventSearchContainer.getTail();
                            if (data != null) {
                                for (EventSearchItem item : data.listEvent) {
                                    if (i1 >= MAX_SEARCH_COUNT) {
                                        break;
                                    }
                                    eventsearch_st[i1] = item.st;
                                    eventsearch_cam[i1] = item.cam;
                                    eventsearch_type[i1] = item.type;
                                    ++i1;
                                    eventsearchdatacount++;
                                }
                            }

                        } else {
                            bundle.putSerializable("timezone", deviceInfo.efTimeZone);//传入设备时区
                        }
                        // DataExisted is sent in place of a search ID, with the rows attached.
                        bundle.putString("eventsearch_searchId", "DataExisted");
                        bundle.putLongArray("eventsearch_st_arrays", eventsearch_st);
                        bundle.putIntArray("eventsearch_cam_arrays", eventsearch_cam);
                        bundle.putIntArray("eventsearch_type_arrays", eventsearch_type);
                        bundle.putInt("eventsearchdatacount", eventsearchdatacount);
                        i.putExtras(bundle);
                        startActivityForResult(i, ACTIVITY_EVENTSEARCH_LIST);
                    }
                }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                eventsearchdatacount = 0;
                eventsearch_st = null;
                eventsearch_cam = null;
                eventsearch_type = null;
                finish();
            }
        });
        alert_builder.create().show();
    }

    /**
     * Sets the flag even when the current layout has no bar, and looks the bar up each time
     * because re-inflation replaces it.
     */
    public void showProgressBar() {
        LogUtils.d("### Show ProgressBar");
        mIsProgressBarOn = true;
        ProgressBar pb = (ProgressBar) findViewById(R.id.main_progressbar);
        if (pb != null) {
            if (pb.getVisibility() == View.INVISIBLE)
                pb.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns at once when the flag is already false, so repeated frame messages cost only this
     * check.
     */
    public void hideProgressBar() {
        if (!mIsProgressBarOn)
            return;

        LogUtils.i("### Hide ProgressBar");
        ProgressBar pb = (ProgressBar) findViewById(R.id.main_progressbar);
        mIsProgressBarOn = false;
        if (pb != null && pb.getVisibility() == View.VISIBLE) {
            pb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Moves the channel panel's highlight to the channel on the active screen; any exception is
     * only logged.
     */
    private void viewScreenSelected() {
        try {
            int iCurrentSelectedChannel = m_ChannelManager.m_iActiveScreen;
            if (mChannelPanel != null)
                mChannelPanel.toggleButton(m_ChannelManager.playScreen[iCurrentSelectedChannel].m_curChannel);

        } catch (Exception e) {
            LogUtils.e("### Exception: " + e.getMessage(), e);
        }
    }

    /**
     * Toggles the auto-channel cycle. Starting schedules a task with no delay and a 15000 ms
     * period, so all screens move to their next channel at 0 s, 15 s, 30 s and so on. The task
     * runs on the Timer's thread, so the switch is posted to the UI thread, which closes the
     * options menu first. Stopping cancels the Timer and drops it, and the button background
     * follows the new state.
     */
    public void autoChangeChannel() {
        if (mIsAutoChannel) {
            if (mAutoChannelTimer != null)
                mAutoChannelTimer.cancel();
            mAutoChannelTimer = null;
            mIsAutoChannel = false;
            LogUtils.d("#### Stop AutoChannel !");
        } else {
            LogUtils.d("#### Start AutoChannel !");
            if (mAutoChannelTimer == null)
                mAutoChannelTimer = new Timer();
            // Switch to the next channels every 15 s
            mAutoChannelTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    LogUtils.d("### We got AutoChannel tick");
                    runOnUiThread(new Runnable() {

                        public void run() {
                            closeOptionsMenu();
                            m_ChannelManager.channelChangeNextAll();
                        }
                    });
                }
            }, 0, 15000);
            mIsAutoChannel = true;
        }

        if (mIsAutoChannel) {
            mAutoChannelBtn.setBackgroundResource(R.drawable.a_08);
        } else {
            mAutoChannelBtn.setBackgroundResource(R.drawable.a_07);
        }
    }

    /*============================================================================
		@method :	getXMSPlaybackSessionId
     	@description: get XMS PlaybackSessionId and Start XFleet playback
    ============================================================================*/
    boolean getXMSPlaybackSessionId(long timeInSec) {
        // Asks the XMS server for a playback session for the active screen at timeInSec. Camera,
        // RTSP, NVR and DVR selections send a GET with the device ID and read source.intSession.
        // Vehicle selections POST an xFleetVideoPlay start for xmsSelectedChannelId; when result
        // is true, SessionID is stored, and so is the channel's RtspURL when its own result is
        // true. It returns the server's result flag, and failures are only logged, so callers test
        // xmsPlaybackSessionId.
        String url, response = null;
        String device_id = "";
        boolean ret = false;
        try {
            int iTargetScreen = m_ChannelManager.m_iActiveScreen;
            /*--- Check the type of streaming  ---*/
            if (m_xmsDrawerGroup[iTargetScreen] == GROUP_IPCAM && m_xmsDrawerPosition[iTargetScreen] <= deviceInfo.xmsIPCamList.size()) {
                device_id = deviceInfo.xmsIPCamList.get(m_xmsDrawerPosition[iTargetScreen]).Id;
            } else if (m_xmsDrawerGroup[iTargetScreen] == GROUP_RTSP && m_xmsDrawerPosition[iTargetScreen] <= deviceInfo.xmsRTSPList.size()) {
                device_id = deviceInfo.xmsRTSPList.get(m_xmsDrawerPosition[iTargetScreen]).Id;
            } else if (m_xmsDrawerGroup[iTargetScreen] == GROUP_NVR && m_xmsDrawerPosition[iTargetScreen] <= deviceInfo.xmsNVRList.size()) {
                device_id = deviceInfo.xmsNVRList.get(m_xmsDrawerPosition[iTargetScreen]).Id;
            } else if (m_xmsDrawerGroup[iTargetScreen] == GROUP_DVR && m_xmsDrawerPosition[iTargetScreen] <= deviceInfo.xmsDVRList.size()) {
                device_id = deviceInfo.xmsDVRList.get(m_xmsDrawerPosition[iTargetScreen]).Id;
            }
            /*--- Check the if the streaming is Vehicle ---*/
            if (m_xmsDrawerGroup[iTargetScreen] == GROUP_VEHICLE) {
                url = m_ChannelManager.getHostUrl() + "api/Pkg/Action?PkgName=xFleetVideoPlay";
                LogUtils.d("### getXMSPlaybackSessionId targetURL = " + url);
                // The body looks like
                // {"action":"PlayControl","CMD":"start","ChannelDeviceID":[id],"StreamType":"sub","StartTime":"seconds"},
                // with the start time sent as a string.
                JSONObject json = new JSONObject();
                json.put("action", "PlayControl");
                json.put("CMD", "start");
                JSONArray channel = new JSONArray();
                channel.put(xmsSelectedChannelId);
                json.put("ChannelDeviceID", channel);
                json.put("StreamType", "sub");
                json.put("StartTime", timeInSec + "");
                String postString = json.toString();
                LogUtils.d("### getXMSPlaybackSessionId postString = " + postString);

                response = NetUtils.exeHttpXMSPost(url, postString, deviceInfo.serverUser, deviceInfo.serverPass, deviceInfo.xmsLoginToken, null);
                LogUtils.d("### getXMSPlaybackSessionId response = " + response);

                // The reply is read as result, then data.SessionID, then data.Channel keyed by the
                // channel ID, which carries its own result and data.RtspURL.
                json = new JSONObject(response);
                ret = json.getBoolean("result");
                if (ret) {
                    json = json.getJSONObject("data");
                    xmsPlaybackSessionId = json.getString("SessionID");
                    json = json.getJSONObject("Channel");
                    json = json.getJSONObject(xmsSelectedChannelId);
                    ret = json.getBoolean("result");
                    if (ret) {
                        json = json.getJSONObject("data");
                        xmsXfleetRTSPURL = json.getString("RtspURL");
                    }
                    LogUtils.d(" xmsPlaybackSessionId=" + xmsPlaybackSessionId + " , xmsXfleetRTSPURL=" + xmsXfleetRTSPURL);
                }
            } else {
                // intStream 0 and intDateTime in seconds select the recording; the session is read
                // from source.intSession.
                url = m_ChannelManager.getHostUrl() + "api/Device/GetPlaybackUrl?strDeviceID=" + device_id + "&intStream=0&intDateTime=" + timeInSec;
                LogUtils.d("### getXMSPlaybackSessionId targetURL = " + url);
                response = NetUtils.exeHttpGet(url, deviceInfo.serverUser, deviceInfo.serverPass, deviceInfo.xmsLoginToken);
                LogUtils.d("### getXMSPlaybackSessionId response = " + response);
                JSONObject obj = new JSONObject(response);
                obj = obj.getJSONObject("source");
                xmsPlaybackSessionId = obj.getString("intSession");
                ret = true;
            }
            LogUtils.d("### getXMSPlaybackSessionId  source.getString(intSession) = " + xmsPlaybackSessionId);
        } catch (Exception e) {
            LogUtils.e(" Exception:" + e.getMessage());
            e.printStackTrace();
        }
        return ret;
    }


    /**
     * Parses one polling reply of the HTTP event search. With total 0 it returns the progress when
     * above 0, else −1. Otherwise each entry's st, cam and type are stored at index
     * eventsearchdatacount and broadcast with UPDATE_EVENT_SEARCH_LIST, with the time formatted in
     * the device's zone. At 1000 stored entries it returns 100 to end polling; otherwise it
     * returns the reported progress, and −1 on any exception.
     */
    private int ParserEventSearchResultXMLString(String string, String _eventsearch_searchId) {

        try {
            InputStream in = new ByteArrayInputStream(string.getBytes());
            DocumentBuilderFactory dbf = null;
            DocumentBuilder db = null;
            Document doc = null;
            NodeList nl = null;
            int progress = 0;
            int total = 0;

            dbf = DocumentBuilderFactory.newInstance();
            // Entity references are not expanded while parsing the device's reply.
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(in);

            nl = doc.getElementsByTagName("Search_Result");
            if (nl != null && nl.getLength() > 0) {
                progress = Integer.parseInt(((Element) nl.item(0)).getElementsByTagName("progress").item(0).getChildNodes().item(0).getNodeValue());
                total = Integer.parseInt(((Element) nl.item(0)).getElementsByTagName("total").item(0).getChildNodes().item(0).getNodeValue());
            }

            // total 0 with progress above 0 returns that progress, which keeps polling without
            // counting a failure; progress 0 returns −1.
            if (total == 0) {
                if (progress > 0) {
                    return progress;
                }
                return -1;
            }


            nl = doc.getElementsByTagName("entry");

            for (int s = 0; s < nl.getLength(); s++) {

                Node fstNode = nl.item(s);

                if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

                    Element resieElement = (Element) fstNode;
                    // Entries beyond MAX_SEARCH_COUNT are skipped, though the 1000-entry return
                    // below ends the reply first.
                    if (eventsearchdatacount < MAX_SEARCH_COUNT) {
                        Element st = (Element) resieElement.getElementsByTagName("st").item(0);
                        NodeList st_child_list = st.getChildNodes();
                        String eventsearch_st_tmp = st_child_list.item(0).getNodeValue();
                        // Integer.decode accepts decimal, 0x-prefixed hex and 0-prefixed octal
                        // text, so "0x10" and "16" both give 16.
                        int eventsearch_st_tmp_value = Integer.decode(eventsearch_st_tmp).intValue();
                        eventsearch_st[eventsearchdatacount] = eventsearch_st_tmp_value;

                        Element cam = (Element) resieElement.getElementsByTagName("cam").item(0);
                        NodeList cam_child_list = cam.getChildNodes();
                        String eventsearch_cam_tmp = cam_child_list.item(0).getNodeValue();
                        int eventsearch_cam_tmp_value = Integer.decode(eventsearch_cam_tmp).intValue();
                        eventsearch_cam[eventsearchdatacount] = eventsearch_cam_tmp_value;

                        Element type = (Element) resieElement.getElementsByTagName("type").item(0);
                        NodeList type_child_list = type.getChildNodes();
                        String eventsearch_type_tmp = type_child_list.item(0).getNodeValue();
                        int eventsearch_type_tmp_value = Integer.decode(eventsearch_type_tmp).intValue();
                        eventsearch_type[eventsearchdatacount] = eventsearch_type_tmp_value;

                        Intent i = new Intent(UPDATE_EVENT_SEARCH_LIST);
                        Bundle bundle = new Bundle();
                        String ts = deviceInfo.efTimeZone.TimeSecToString(eventsearch_st[eventsearchdatacount]);
                        bundle.putString("eventsearch_searchId", _eventsearch_searchId);
                        bundle.putString("eventsearch_st", ts);
                        bundle.putInt("eventsearch_cam", eventsearch_cam[eventsearchdatacount]);
                        bundle.putInt("eventsearch_type", eventsearch_type[eventsearchdatacount]);
                        bundle.putInt("eventsearch_pos", eventsearchdatacount);
                        bundle.putSerializable("timezone", deviceInfo.efTimeZone);
                        i.putExtras(bundle);
                        sendBroadcast(i);

                        eventsearchdatacount++;
                        // The returned 100 makes the polling loop in getEventSearchData stop.
                        if (eventsearchdatacount >= 1000) {
                            return 100;
                        }
                    }
                }
            }

            return progress;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return -1;
    }


    /**
     * Polls the device for the results of search eventsearch_searchId on a worker thread and
     * passes each reply to ParserEventSearchResultXMLString. Polling stops when progress reaches
     * 100, when a request returns null or throws, or after the sixth reply that parses to a
     * negative value. Requests follow one another with no pause.
     */
    private void getEventSearchData(final String eventsearch_searchId, final int conditions) {
        final String targetURL = m_ChannelManager.getEventSearchUrl() + "search_id=" + eventsearch_searchId + "&conditions=" + conditions;
        LogUtils.d(" eventsearch targetURL=" + targetURL);
        showProgressBar();
        new Thread(new Runnable() {
            public void run() {
                // EventSearchList registers its receiver in onCreate, where it also sets its
                // handler; polling waits for that (at most 5 s) so no entry is broadcast before.
                for (int wait = 0; wait < 100 && ((AppController) getApplication()).getEventSearchListHandler() == null; wait++) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // retry starts at 1 and goes up with each negative reply; the check breaks on the
                // negative reply seen while retry is above 5, which is the sixth.
                int retry = 1;
                int progress = 0;
                while (true) {
                    if (progress >= 100) {
                        break;
                    }
                    try {
                        String response = NetUtils.exeHttpGet(targetURL, deviceInfo.serverUser, deviceInfo.serverPass);

                        if (response != null) {
                            LogUtils.d(" Event Search Response Data =" + response);
                            int xmlProgress = ParserEventSearchResultXMLString(response, eventsearch_searchId);
                            LogUtils.d(" xmlProgress=" + xmlProgress);
                            progress = xmlProgress;
                            // A negative result also becomes progress, which stays below 100, so
                            // polling continues until the retry limit.
                            if (xmlProgress < 0) {
                                LogUtils.e(" No Data or Parsing response XML failed , so retry = " + retry + "/5");
                                if (retry > 5) {
                                    LogUtils.e(" Parsing response XML failed so break out !!!!");
                                    break;
                                }
                                retry++;
                            }
                        } else {
                            LogUtils.w(" HttpGet is Null !!!  (" + targetURL + ")");
                            break;
                        }

                    } catch (Exception e) {
                        releaseEventSearchSessionID(eventsearch_searchId);
                        LogUtils.e(" Exception: " + e.getMessage(), e);
                        break;
                    }
                }


                // The search is always cancelled on the device from this worker thread, on every
                // exit path, and the UI is then updated on the UI thread.
                releaseEventSearchSessionID(eventsearch_searchId);
                runOnUiThread(new Runnable() {

                    public void run() {
                        hideProgressBar();
                        Intent i = new Intent(UPDATE_EVENT_SEARCH_LIST);
                        sendBroadcast(i);
                    }
                });

            }

        }).start();
    }

    /**
     * Sends action=cancel for the search; the reply and any error are only logged.
     */
    private void releaseEventSearchSessionID(String eventsearch_searchId) {
        String targetURL = m_ChannelManager.getEventSearchUrl() + "search_id=" + eventsearch_searchId + "&action=cancel";
        try {
            String response = NetUtils.exeHttpGet(targetURL, deviceInfo.serverUser, deviceInfo.serverPass);
            LogUtils.d("### response = " + response);
        } catch (Exception e) {
            LogUtils.e(" Exception:" + e.getMessage(), e);
        }
    }

    /**
     * Starts an HTTP event search from start to end for every installed camera (the install mask)
     * and the given type mask, asking for 400 results, and returns the search_id from
     * Search_Result. Finding that element also resets the event arrays and count for the new
     * search. It returns null on a null reply, a reply without Search_Result, or any exception.
     */
    private String getEventSearchSessionID(long eventsearchStartTime, long eventsearchEndTime, int eventsearchType) {
        String targetURL = m_ChannelManager.getEventSearchUrl() + "start_time=" + eventsearchStartTime + "&end_time=" + eventsearchEndTime + "&camera=" + deviceInfo.install + "&conditions=" + eventsearchType + "&total=400";
        try {
            String eventsearch_searchId;
            String response = NetUtils.exeHttpGet(targetURL, deviceInfo.serverUser, deviceInfo.serverPass);

            if (response == null) return null;

            String _eventsearch_searchId = null;
            InputStream in = new ByteArrayInputStream(response.getBytes());
            DocumentBuilderFactory dbf = null;
            DocumentBuilder db = null;
            Document doc = null;
            NodeList nl = null;

            dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(in);

            nl = doc.getElementsByTagName("Search_Result");
            if (nl != null && nl.getLength() > 0) {
                eventsearch_st = new long[MAX_SEARCH_COUNT];
                eventsearch_cam = new int[MAX_SEARCH_COUNT];
                eventsearch_type = new int[MAX_SEARCH_COUNT];
                eventsearchdatacount = 0;
                // Only the first text node of the first search_id inside the first Search_Result
                // is read.
                _eventsearch_searchId = ((Element) nl.item(0)).getElementsByTagName("search_id").item(0).getChildNodes().item(0).getNodeValue();
                eventsearch_searchId = _eventsearch_searchId;
                return eventsearch_searchId;
            }
        } catch (Exception e) {
            LogUtils.e(" Exception:" + e.getMessage());
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Turns the native connection status text into ProcessHandler messages: success becomes what 5
     * and close becomes what 9, both handled on the UI thread. connecting and user logined are
     * ignored, p2p mode is logged, and any other status is logged.
     */
    @Override
    public void connectionCallback(String json) {
        String status = null;
        try {
            JSONObject jsonObject = new JSONObject(json);
            status = jsonObject.getString("status");

        } catch (JSONException e) {
            e.printStackTrace();
            status = null;
        }

        if (status.equals("success")) {

            Message msg = new Message();
            msg.what = 5;
            mProcessHandler.sendMessage(msg);

        } else if (status.equals("connecting")) {
        } else if (status.equals("user logined")) {
        } else if (status.equals("p2p mode")) {
            LogUtils.i("p2p mode ");
        } else if (status.equals("close")) {
            Message msg = new Message();
            msg.what = 9;
            mProcessHandler.sendMessage(msg);
            LogUtils.i("close ");
        } else {
            LogUtils.i("connect callback : " + status);
        }
    }

    /**
     * Builds one native log query for a range given as twelve calendar fields and returns the
     * device's JSON reply from rs_query_param. The range goes into data as a JSON string, not a
     * nested object, with MainType 2 and SubType 0; the outer message and type values are passed
     * as they stand. A JSONException returns "error", which parseEventLog then treats as the end
     * of the log.
     */
    String searchLog(int startYear, int startMonth, int startDay, int startHour, int startMinute, int startSecond,
                     int endYear, int endMonth, int endDay, int endHour, int endMinute, int endSecond) {
        String value = null;
        try {
            JSONObject json = new JSONObject();
            json.put("message", 160608);
            json.put("type", 0x384);
            JSONObject _json = new JSONObject();

            _json.put("year1", startYear);
            _json.put("month1", startMonth);
            _json.put("day1", startDay);
            _json.put("hour1", startHour);
            _json.put("minute1", startMinute);
            _json.put("second1", startSecond);

            _json.put("year2", endYear);
            _json.put("month2", endMonth);
            _json.put("day2", endDay);
            _json.put("hour2", endHour);
            _json.put("minute2", endMinute);
            _json.put("second2", endSecond);

            _json.put("MainType", 2);
            _json.put("SubType", 0);
            json.put("data", _json.toString());
            value = JniHandler.rs_query_param(nDeviceID, json.toString());
            Log.e("======", "event search result:" + value);
        } catch (JSONException e) {
            e.printStackTrace();
            return "error";
        }
        return value;
    }

    /**
     * Handles one native log reply. It opens a new block in the search direction or continues the
     * current one, keeps entries whose operation matches searchType, stores them in the arrays and
     * the block's listEvent, and records the time of every entry read. A block with fewer than
     * 1000 matches that has not reached the end requests the next range and recurses. Otherwise
     * the block's range is recorded, the next downward start is set, and the block goes to
     * EventSearchList.
     */
    void parseEventLog(String response) {
        LogUtils.e("searchEventLogDetail begin:" + nDeviceID);

        // The arrays and eventsearchdatacount start empty with each block (accMount 0); the
        // recursive calls of a block add to them, so they hold the whole block, as does its
        // EventSearchData.
        if (searchEventLogSession.accMount == 0) {
            eventsearch_st = new long[MAX_SEARCH_COUNT];
            eventsearch_cam = new int[MAX_SEARCH_COUNT];
            eventsearch_type = new int[MAX_SEARCH_COUNT];
            eventsearchdatacount = 0;
        }

        JSONArray rsp_datas = null;
        int incomingDataCount = 0;
        try {
            rsp_datas = new JSONObject(response).getJSONArray("logArr");
        } catch (JSONException e) {
            LogUtils.e("searchEventLogDetail Datas null ");
            rsp_datas = null;
            searchEventLogSession.isBottom = true;
        }

        // A reply without logArr, including the "error" returned by searchLog, marks the end of
        // the log.
        if (rsp_datas == null) {
            LogUtils.e("searchEventLogDetail Datas null ");
            searchEventLogSession.isBottom = true;
        } else {
            incomingDataCount = rsp_datas.length();
            // A reply shorter than 1000 entries is taken as the last one in the range.
            if (incomingDataCount < 1000) {
                searchEventLogSession.isBottom = true;
            }
        }
        EventSearchData data = null;
        // Inside a block, entries go to the head when paging up (direction 0) and to the tail when
        // paging down.
        if (searchEventLogSession.accMount > 0) {
            data = (searchEventLogSession.direction == 0 ? eventSearchContainer.getHead() : eventSearchContainer.getTail());
        } else {
            // Paging up: the list drops the tail rows, head.size to head.size + tail.size − 1,
            // because getNewHead turns the old head into the tail and starts an empty head.
            // Example: a head of 300 rows and a tail of 500 give arg1 300 and arg2 800, leaving
            // the 300 old head rows.
            if (searchEventLogSession.direction == 0) {
                EventSearchData tail = eventSearchContainer.getTail();
                EventSearchData head = eventSearchContainer.getHead();
                if (tail != null && head != null) {
                    EventSearchList.EventSearchListHandler eventSearchListHandler = ((AppController) getApplication()).getEventSearchListHandler();
                    Message msg = new Message();
                    msg.what = EVENTLIST_DEL_LOG;
                    msg.arg1 = head != null ? head.listEvent.size() : 0;
                    msg.arg2 = msg.arg1 + (tail != null ? tail.listEvent.size() : 0);
                    eventSearchListHandler.sendMessage(msg);
                }

                data = eventSearchContainer.getNewHead();
            } else {
                // Paging down: the head rows 0 to head.size − 1 are dropped and the head's range
                // is pushed onto listHistrySearch for a later page up. getNewTail then makes the
                // old tail the head and starts an empty tail.
                EventSearchData tail = eventSearchContainer.getTail();
                EventSearchData head = eventSearchContainer.getHead();
                // The empty head next to the first block has no rows to drop and no range to go
                // back to.
                if (tail != null && head != null && !head.listEvent.isEmpty()) {
                    EventSearchList.EventSearchListHandler eventSearchListHandler = ((AppController) getApplication()).getEventSearchListHandler();
                    Message msg = new Message();
                    msg.what = EVENTLIST_DEL_LOG;
                    msg.arg1 = 0;
                    msg.arg2 = head != null ? head.listEvent.size() : 0;
                    LogUtils.d("searchEventLogDetail remove the head data from " + msg.arg1 + " to " + msg.arg2);
                    eventSearchListHandler.sendMessage(msg);
                    searchEventLogSession.listHistrySearch.add(head.searchEventLogTime);

                }
                data = eventSearchContainer.getNewTail();
            }


        }

        // Every entry is parsed. A malformed one leaves Op 0, so the filter skips it, but it still
        // updates lastTime.
        for (int i = 0; i < incomingDataCount; i++) {
            int Op = 0;

            JSONObject data_json = null;
            int channelID = 0;
            String alarmTime = null;
            try {
                data_json = rsp_datas.getJSONObject(i);
                Op = data_json.getInt("Operation");
                JSONObject logInfoJSON = data_json.getJSONObject("LogInfo");
                channelID = logInfoJSON.getInt("ChnID");
                logInfoJSON.getInt("Record");
                alarmTime = data_json.getString("time");

            } catch (JSONException e) {
                e.printStackTrace();
            }
            int eventType = 0;
            // Keeps operation 13 when bit 1 of searchType is set, 11 for bit 4 and 60 for bit 8,
            // and gives each that bit as its event type. For example, searchType 5 keeps 13 and
            // 11, with types 1 and 4.
            if (eventsearchdatacount < MAX_SEARCH_COUNT
                    && ((Op == 13 && (searchType & 1) > 0) || (Op == 11 && (searchType & 4) > 0) || (Op == 60 && (searchType & 8) > 0))) {
                switch (Op) {
                    case 0x0B:
                        eventType = 4;
                        break;
                    case 0x0D:
                        eventType = 1;
                        break;
                    case 0x3c:
                        eventType = 8;
                        break;
                    default:
                        break;
                }


                // The log time is read in the device's zone; when it is missing or cannot be
                // parsed, the current time is used.
                Calendar mCalendar = Calendar.getInstance();
                mCalendar.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
                if (alarmTime != null) {
                    try {
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        formatter.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
                        Date _Date = formatter.parse(alarmTime);
                        mCalendar.setTime(_Date);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Milliseconds divided by 1000, so st is stored in whole seconds.
                eventsearch_st[eventsearchdatacount] = mCalendar.getTimeInMillis() / 1000;
                eventsearch_cam[eventsearchdatacount] = channelID;
                eventsearch_type[eventsearchdatacount] = eventType;
                EventSearchItem item = new EventSearchItem();
                item.st = eventsearch_st[eventsearchdatacount];
                item.cam = eventsearch_cam[eventsearchdatacount];
                item.type = eventsearch_type[eventsearchdatacount];
                data.listEvent.add(item);

                eventsearchdatacount = eventsearchdatacount + 1;

            }

            // lastTime follows every entry read, matching or not, so the next query resumes after
            // the last entry the device returned.
            Calendar mCalendar = Calendar.getInstance();
            mCalendar.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
            if (alarmTime != null) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    formatter.setTimeZone(TimeZone.getTimeZone(deviceInfo.strTimezone));
                    Date _Date = formatter.parse(alarmTime);
                    mCalendar.setTime(_Date);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            searchEventLogSession.lastTime.year = mCalendar.get(Calendar.YEAR);
            searchEventLogSession.lastTime.month = mCalendar.get(Calendar.MONTH) + 1;
            searchEventLogSession.lastTime.day = mCalendar.get(Calendar.DAY_OF_MONTH);
            searchEventLogSession.lastTime.hour = mCalendar.get(Calendar.HOUR_OF_DAY);
            searchEventLogSession.lastTime.minute = mCalendar.get(Calendar.MINUTE);
            searchEventLogSession.lastTime.second = mCalendar.get(Calendar.SECOND);
        }
        LogUtils.e("searchEventLogDetail incomingDataCount: " + incomingDataCount);
        if (searchEventLogSession == null) {
            return;
        }
        // accMount becomes the running number of matches in this block; the recursion below stops
        // once it reaches 1000.
        searchEventLogSession.accMount = eventsearchdatacount;
        if (searchEventLogSession.accMount < 1000 && !searchEventLogSession.isBottom) {
            // Not enough data yet: continue the search right after the last received log
            int startYear, startMonth, startDay, startHour, startMinute, startSecond;
            int endYear, endMonth, endDay, endHour, endMinute, endSecond;
            startYear = searchEventLogSession.lastTime.year;
            startMonth = searchEventLogSession.lastTime.month;
            startDay = searchEventLogSession.lastTime.day;
            startHour = searchEventLogSession.lastTime.hour;
            startMinute = searchEventLogSession.lastTime.minute;
            // Resumes one second after the last entry so that entry is not returned again.
            // Example: lastTime 10:59:59 gives a start of 11:00:00. The carry reaches minute,
            // hour and day.
            startSecond = searchEventLogSession.lastTime.second + 1;
            if (startSecond == 60) {
                startMinute += 1;
                if (startMinute == 60) {
                    startHour += 1;
                    startMinute = 0;
                    if (startHour == 24) {
                        Calendar nextDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        nextDay.clear();
                        nextDay.set(startYear, startMonth - 1, startDay);
                        nextDay.add(Calendar.DAY_OF_MONTH, 1);
                        startYear = nextDay.get(Calendar.YEAR);
                        startMonth = nextDay.get(Calendar.MONTH) + 1;
                        startDay = nextDay.get(Calendar.DAY_OF_MONTH);
                        startHour = 0;
                    }
                }
                startSecond = 0;

            }
            // The end of the next query stays at the end of the current range.
            endYear = searchEventLogSession.currentSeach.endTime.year;
            endMonth = searchEventLogSession.currentSeach.endTime.month;
            endDay = searchEventLogSession.currentSeach.endTime.day;
            endHour = searchEventLogSession.currentSeach.endTime.hour;
            endMinute = searchEventLogSession.currentSeach.endTime.minute;
            endSecond = searchEventLogSession.currentSeach.endTime.second;
            LogUtils.e("searchEventLogDetail middle searchLog:" + eventsearchdatacount + "  " + incomingDataCount);
            LogUtils.e("searchEventLogDetail middle searchLog startTime:" + startYear + "," + startMonth + "," + startDay + "  " + startHour + "," + startMinute + "," + startSecond);
            LogUtils.e("searchEventLogDetail middle searchLog endTime:" + endYear + "," + endMonth + "," + endDay + "  " + endHour + "," + endMinute + "," + endSecond);
            String _response = searchLog(startYear, startMonth, startDay, startHour, startMinute, startSecond, endYear, endMonth, endDay, endHour, endMinute, endSecond);
            parseEventLog(_response);
            // The innermost call hands the block to the list.
            return;

        } else {
            // The finished block covers the current start through the last entry read.
            data.searchEventLogTime.startTime.copy(searchEventLogSession.currentSeach.startTime);
            data.searchEventLogTime.endTime.copy(searchEventLogSession.lastTime);
            EventSearchData tail = eventSearchContainer.getTail();
            EventSearchData head = eventSearchContainer.getHead();
            int headSize = head == null ? 0 : head.listEvent.size();
            int tailSize = tail == null ? 0 : tail.listEvent.size();
            LogUtils.d("After get the search data headSize=" + headSize + "  tailSize=" + tailSize);
            // The next downward page starts one second after the last entry read (after a page up,
            // after the tail's last entry, the rows below the list) and goes to the end of the
            // search. accMount is reset so the next parseEventLog call opens a new block instead
            // of appending.
            searchEventLogSession.currentSeach.startTime.copy(searchEventLogSession.direction == 0 ? tail.searchEventLogTime.endTime : searchEventLogSession.lastTime);
            searchEventLogSession.currentSeach.startTime.second++;
            if (searchEventLogSession.currentSeach.startTime.second == 60) {
                searchEventLogSession.currentSeach.startTime.second = 0;
                searchEventLogSession.currentSeach.startTime.minute++;
                if (searchEventLogSession.currentSeach.startTime.minute == 60) {
                    searchEventLogSession.currentSeach.startTime.minute = 0;
                    searchEventLogSession.currentSeach.startTime.hour++;
                    if (searchEventLogSession.currentSeach.startTime.hour == 24) {
                        Calendar nextDay = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                        nextDay.clear();
                        nextDay.set(searchEventLogSession.currentSeach.startTime.year, searchEventLogSession.currentSeach.startTime.month - 1, searchEventLogSession.currentSeach.startTime.day);
                        nextDay.add(Calendar.DAY_OF_MONTH, 1);
                        searchEventLogSession.currentSeach.startTime.year = nextDay.get(Calendar.YEAR);
                        searchEventLogSession.currentSeach.startTime.month = nextDay.get(Calendar.MONTH) + 1;
                        searchEventLogSession.currentSeach.startTime.day = nextDay.get(Calendar.DAY_OF_MONTH);
                        searchEventLogSession.currentSeach.startTime.hour = 0;
                    }
                }
            }
            // The next range ends where the original search ended.
            searchEventLogSession.currentSeach.endTime.copy(searchEventLogSession.originalSeach.endTime);
            searchEventLogSession.accMount = 0;
        }

        // The block is done: the progress bars go and isSearching is cleared, so MORE_SEARCH_LOG
        // is taken again (it is ignored while isSearching is set). A block without matches only
        // stops the list's progress bar.
        if (eventsearchdatacount > 0) {
            hideProgressBar();
            searchEventLogSession.isSearching = false;
            LogUtils.e("searchEventLogDetail middle to throw to EventSearchListView :" + eventsearchdatacount + "  " + incomingDataCount);

            if (eventsearchdatacount > 0) {
                LogUtils.d("eventsearchdatacount>0");
                EventSearchList.EventSearchListHandler eventSearchListHandler = ((AppController) getApplication()).getEventSearchListHandler();
                if (eventSearchListHandler != null) {
                    Message msg = new Message();
                    msg.what = EVENTLIST_ADD_LOG;
                    Bundle bundle = new Bundle();
                    LogUtils.d("eventsearchdatacount ready to send " + eventsearchdatacount);
                    bundle.putString("eventsearch_timezone", deviceInfo.strTimezone);
                    bundle.putString("text1", "This is a String send from MultiView!!");
                    // The arrays hold only this block's rows; direction tells the list whether
                    // they go above or below the rows it keeps.
                    bundle.putLongArray("eventsearch_st_arrays", eventsearch_st);
                    bundle.putIntArray("eventsearch_cam_arrays", eventsearch_cam);
                    bundle.putIntArray("eventsearch_type_arrays", eventsearch_type);
                    bundle.putInt("eventsearchdatacount", eventsearchdatacount);
                    bundle.putInt("direction", searchEventLogSession.direction);
                    msg.setData(bundle);
                    eventSearchListHandler.sendMessage(msg);
                } else {
                    LogUtils.d("eventSearchListHandler is null");
                }
            }

        } else {
            hideProgressBar();
            searchEventLogSession.isSearching = false;
            EventSearchList.EventSearchListHandler eventSearchListHandler = ((AppController) getApplication()).getEventSearchListHandler();
            if (eventSearchListHandler != null) {
                eventSearchListHandler.sendEmptyMessage(EVENTLIST_ADD_LOG);
            }
        }
    }

    /**
     * A start and end time pair. copy copies the field values into this pair's own EFTime objects,
     * so a later change to the source does not affect it.
     */
    class SearchEventLogTime {
        EFTime startTime = new EFTime();
        EFTime endTime = new EFTime();

        void copy(SearchEventLogTime target) {
            startTime.copy(target.startTime);
            endTime.copy(target.endTime);
        }
    }

    /**
     * Calendar fields of one device-local time. month runs 1 to 12, as filled from Calendar.MONTH
     * + 1, and day is the day of the month.
     */
    class EFTime {
        int year = 0;
        int month = 0;
        int day = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;

        void copy(EFTime target) {
            year = target.year;
            month = target.month;
            day = target.day;
            hour = target.hour;
            minute = target.minute;
            second = target.second;
        }
    }

    /**
     * One event row: st in seconds since the epoch, cam the channel number, and type the
     * searchType bit it matched (1, 4 or 8).
     */
    class EventSearchItem {
        long st;
        int cam;
        int type;
    }

    /**
     * One block of rows from a single search range; searchEventLogTime holds the range the block
     * covers once it is finished.
     */
    class EventSearchData {
        SearchEventLogTime searchEventLogTime = null;
        List<EventSearchItem> listEvent = new ArrayList<>();

        EventSearchData() {
            searchEventLogTime = new SearchEventLogTime();
        }

        // 0: unused, 1: head, 2: tail
        int type;
    }

    /**
     * Two slots holding the head block, which the list shows first, and the tail block after it.
     * Both start unused (type 0). The first getNewTail makes slot 0 the tail and slot 1 an empty
     * head, and later getNewHead or getNewTail calls swap the roles as the list pages.
     */
    class EventSearchContainer {
        EventSearchData[] data = null;

        EventSearchContainer() {
            data = new EventSearchData[2];
            for (int i = 0; i < data.length; i++) {
                data[i] = new EventSearchData();
            }
        }

        // Replaces a tail or unused slot with a new head; the other slot becomes the tail
        EventSearchData getNewHead() {
            // Example with the head in slot 0 and the tail in slot 1: at i = 0 nothing matches; at
            // i = 1, slot 1 gets a new head and i becomes 0, turning slot 0 into the tail. The
            // loop's i++ then makes i 1 and the loop ends, so exactly one slot is replaced.
            EventSearchData _data = null;
            for (int i = 0; i < data.length; i++) {
                if (data[i] != null) {
                    if (data[i].type == 2 || data[i].type == 0) {
                        data[i] = new EventSearchData();
                        data[i].type = 1;
                        _data = data[i];
                        i = (i + 1) % 2;
                        data[i].type = 2;
                    }
                }
            }
            return _data;
        }

        /**
         * Mirror of getNewHead: the head or unused slot is replaced by an empty tail, and the
         * other slot becomes the head.
         */
        EventSearchData getNewTail() {
            EventSearchData _data = null;
            for (int i = 0; i < data.length; i++) {
                if (data[i] != null) {
                    if (data[i].type == 1 || data[i].type == 0) {
                        data[i] = new EventSearchData();
                        data[i].type = 2;
                        _data = data[i];
                        i = (i + 1) % 2;
                        data[i].type = 1;
                    }
                }
            }
            return _data;
        }

        /**
         * Returns the first slot marked as head, or null when no slot is.
         */
        EventSearchData getHead() {
            for (int i = 0; i < data.length; i++) {
                if (data[i] != null) {
                    if (data[i].type == 1) {
                        return data[i];
                    }
                }
            }
            return null;
        }

        EventSearchData getTail() {
            for (int i = 0; i < data.length; i++) {
                if (data[i] != null) {
                    if (data[i].type == 2) {
                        return data[i];
                    }
                }
            }
            return null;
        }
    }

    /**
     * State of one native event search. isSearching blocks further MORE_SEARCH_LOG requests while
     * a page loads, and isBottom says the end of the log was reached going down. listHistrySearch
     * is a stack of ranges of head blocks dropped while paging down, popped on page up.
     * originalSeach is the requested range, currentSeach the next query and lastTime the last
     * entry read. accMount counts matches in the block being built; direction is 0 for up and 1
     * for down.
     */
    class SearchEventLogSession {
        boolean isSearching = false;
        boolean isBottom = false;
        List<SearchEventLogTime> listHistrySearch = null;
        SearchEventLogTime originalSeach = null;
        SearchEventLogTime currentSeach = null;
        EFTime lastTime = null;
        int accMount = 0;
        int direction = 0;

        SearchEventLogSession() {
            listHistrySearch = new ArrayList<>();
            originalSeach = new SearchEventLogTime();
            currentSeach = new SearchEventLogTime();
            lastTime = new EFTime();
        }
    }


    /**
     * Receives native connection and stream events on the thread it was created on, the UI thread
     * in onCreate. As an inner class it reads the activity's fields directly.
     */
    class ProcessHandler extends Handler {
        WeakReference<MultiView> mWeakReference;

        public ProcessHandler(MultiView multiView) {
            super();
        }

        @Override
        public void handleMessage(Message msg) {

            Bundle bundle = msg.getData();

            switch (msg.what) {
                case 5: // login success
                    LogUtils.i("Login success");
                    // On login success, the native channel count n sets the install mask to 2^n −
                    // 1, so 4 channels give 15 (binary 1111). This runs once, guarded by
                    // isLogined. If ChannelManager cannot set up the channels, a toast is shown
                    // and the screen goes back.
                    NVR265Client.MAX_CHANNEL_NUMBERS = JniHandler.rs_get_channel_number(nDeviceID);
                    if (NVR265Client.MAX_CHANNEL_NUMBERS > 0 && !isLogined) {
                        deviceInfo.install = (long) Math.pow(2, NVR265Client.MAX_CHANNEL_NUMBERS) - 1;
                        deviceInfo.expandChannelMaskInfo();
                        isLogined = true;
                        if (!m_ChannelManager.setChannel(MultiView.this)) {

                            Toast.makeText(MultiView.this, " No channel available.", Toast.LENGTH_LONG).show();
                            SwitchGoBack();
                        }
                    }
                    break;
                case 9: // connection closed
                    // The error dialog finishes the activity when dismissed.
                    showError("Connect fail");
                    LogUtils.i("Login fail");
                    break;
                case 17: // video frame time update
                    // A frame timestamp for one channel: every screen showing that channel whose
                    // time changed stores the new time and redraws.
                    hideProgressBar();
                    if (m_ChannelManager != null) {
                        bundle.getLong("dvrId");
                        int curChannel = bundle.getInt("channel");
                        long timePassed = bundle.getInt("liveTime");

                        for (int i = 0; i < 4; i++) {
                            if (null != m_ChannelManager.playScreen[i]) {
                                if ((m_ChannelManager.playScreen[i].m_curChannel == curChannel) && (m_ChannelManager.playScreen[i].m_curTime != timePassed)) {
                                    m_ChannelManager.playScreen[i].m_curTime = timePassed;
                                    m_ChannelManager.playScreen[i].drawCurrentScreen();
                                    if (m_ChannelManager.playScreen[i].isPlayback) {
                                        // timePassed is device-local seconds. Subtracting the
                                        // zone's offset at that time (daylight saving included)
                                        // gives UTC milliseconds. Example: 7200 s at +01:00 gives
                                        // 7200000 − 3600000 = 3600000 ms.
                                        m_ChannelManager.playbackStartTime = timePassed * 1000 - TimeZone.getTimeZone(deviceInfo.strTimezone).getOffset(timePassed * 1000);
                                    }
                                }

                            }
                        }
                    }

                    break;
                case 15: // preview stream opened
                    // An opened preview or playback stream ends the loading state.
                    hideProgressBar();
                    LogUtils.e("preview openstream success");
                    break;
                case 26: // playback stream opened
                    hideProgressBar();
                    LogUtils.e("playback openstream success");
                    break;
                default:
                    break;

            }
        }

    }

    /**
     * UI-thread handler registered with AppController; worker threads and other screens post to
     * it. Its weak reference to the activity is passed as the callback target of the native month
     * search.
     */
    public class LocalHandler extends Handler {
        WeakReference<MultiView> mWeakReference;

        public LocalHandler(MultiView multiView) {
            super();
            mWeakReference = new WeakReference<>(multiView);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Builds the month query: all channels, main stream when the media type is 0 and
                // sub stream otherwise, record type 1, and time as year-month with the month
                // zero-padded, so month 3 is written 03.
                case MSG_PLAYBACK_GET_AVAILABLE_DAYS:
                    JSONObject json = new JSONObject();
                    try {
                        json.put("channel", "all");
                        json.put("stream_type", ((m_ChannelManager.getMediaType() == 0) ? "main stream" : "sub stream"));
                        json.put("record type", 1);
                        json.put("time", String.format("%d-%02d", msg.arg1, msg.arg2));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JniHandler.rs_search_record_by_month(nDeviceID, json.toString(), mWeakReference.get());
                    // The activity joins the static callback set so SearchRecordMonthCallback
                    // receives the reply; onDestroy removes it for the isEPRONVR and isVANGUARDS
                    // models.
                    JniHandler.setSearchRecordMonthCb.add(mWeakReference.get());
                    Log.i("MultiView LocalHandler", "handleMessage: GetAvailableDays: Year:" + msg.arg1 + " Month:" + msg.arg2);
                    break;
                // Paging request, ignored while a page is loading or before any native search
                // exists. With arg1 MORE_DOWN_LOG it continues from currentSeach unless the end
                // was reached. With MORE_UP_LOG it reloads the last range saved in
                // listHistrySearch, and does nothing when none is saved.
                case MORE_SEARCH_LOG:
                    LogUtils.e("MultiView MORE_SEARCH_LOG ");
                    if (searchEventLogSession != null
                            && !searchEventLogSession.isSearching) {
                        if (msg.arg1 == MORE_DOWN_LOG && !searchEventLogSession.isBottom) {
                            LogUtils.e("MultiView MORE_DOWN_LOG ");
                            int startYear, startMonth, startDay, startHour, startMinute, startSecond;
                            int endYear, endMonth, endDay, endHour, endMinute, endSecond;

                            startYear = searchEventLogSession.currentSeach.startTime.year;
                            startMonth = searchEventLogSession.currentSeach.startTime.month;
                            startDay = searchEventLogSession.currentSeach.startTime.day;
                            startHour = searchEventLogSession.currentSeach.startTime.hour;
                            startMinute = searchEventLogSession.currentSeach.startTime.minute;
                            startSecond = searchEventLogSession.currentSeach.startTime.second;
                            endYear = searchEventLogSession.currentSeach.endTime.year;
                            endMonth = searchEventLogSession.currentSeach.endTime.month;
                            endDay = searchEventLogSession.currentSeach.endTime.day;
                            endHour = searchEventLogSession.currentSeach.endTime.hour;
                            endMinute = searchEventLogSession.currentSeach.endTime.minute;
                            endSecond = searchEventLogSession.currentSeach.endTime.second;
                            LogUtils.e("LocalHandler   startYear:" + startYear + ", startMonth:" + startMonth + ", startDay:" + startDay + ", startHour:" + startHour + ", startMinute:" + startMinute + ", startSecond:" + startSecond);
                            LogUtils.e("LocalHandler   endYear:" + endYear + ", endMonth:" + endMonth + ", endDay:" + endDay + ", endHour:" + endHour + ", endMinute:" + endMinute + ", endSecond:" + endSecond);
                            searchEventLogSession.isSearching = true;
                            // Direction 1 makes parseEventLog drop the head rows and fill a new
                            // tail.
                            searchEventLogSession.direction = 1;
                            String _response = searchLog(startYear, startMonth, startDay, startHour, startMinute, startSecond, endYear, endMonth, endDay, endHour, endMinute, endSecond);
                            parseEventLog(_response);
                        } else if (msg.arg1 == MORE_UP_LOG) {
                            LogUtils.e("NultiView MORE_UP_LOG ");
                            EventSearchData tail = eventSearchContainer.getTail();
                            EventSearchData head = eventSearchContainer.getHead();
                            if (tail != null && head != null) {
                                if (searchEventLogSession.listHistrySearch.size() > 0) {
                                    // The popped range replaces currentSeach, so the query repeats
                                    // the range of the head block dropped last.
                                    SearchEventLogTime curr = searchEventLogSession.listHistrySearch.remove(searchEventLogSession.listHistrySearch.size() - 1);
                                    searchEventLogSession.currentSeach.copy(curr);
                                } else {
                                    return;
                                }
                                int startYear, startMonth, startDay, startHour, startMinute, startSecond;
                                int endYear, endMonth, endDay, endHour, endMinute, endSecond;
                                startYear = searchEventLogSession.currentSeach.startTime.year;
                                startMonth = searchEventLogSession.currentSeach.startTime.month;
                                startDay = searchEventLogSession.currentSeach.startTime.day;
                                startHour = searchEventLogSession.currentSeach.startTime.hour;
                                startMinute = searchEventLogSession.currentSeach.startTime.minute;
                                startSecond = searchEventLogSession.currentSeach.startTime.second;
                                endYear = searchEventLogSession.currentSeach.endTime.year;
                                endMonth = searchEventLogSession.currentSeach.endTime.month;
                                endDay = searchEventLogSession.currentSeach.endTime.day;
                                endHour = searchEventLogSession.currentSeach.endTime.hour;
                                endMinute = searchEventLogSession.currentSeach.endTime.minute;
                                endSecond = searchEventLogSession.currentSeach.endTime.second;
                                LogUtils.e("LocalHandler   startYear:" + startYear + ", startMonth:" + startMonth + ", startDay:" + startDay + ", startHour:" + startHour + ", startMinute:" + startMinute + ", startSecond:" + startSecond);
                                LogUtils.e("LocalHandler   endYear:" + endYear + ", endMonth:" + endMonth + ", endDay:" + endDay + ", endHour:" + endHour + ", endMinute:" + endMinute + ", endSecond:" + endSecond);
                                searchEventLogSession.isSearching = true;
                                // Direction 0 makes parseEventLog drop the tail rows and fill a
                                // new head above the rest.
                                searchEventLogSession.direction = 0;
                                // A range read before ends above the rows dropped from the list,
                                // not at the end of the log, whatever its last page holds.
                                searchEventLogSession.isBottom = false;
                                String _response = searchLog(startYear, startMonth, startDay, startHour, startMinute, startSecond, endYear, endMonth, endDay, endHour, endMinute, endSecond);
                                parseEventLog(_response);
                                // Reset again after the page, because parseEventLog sets isBottom
                                // when the older range's last reply is short.
                                searchEventLogSession.isBottom = false;
                            }
                        }
                    }
                    break;
                // Opens EventSearchSet with the disk range read by the worker thread; for
                // new-codebase devices the start is formatted with the extra true argument.
                case GO_EVENT_SEARCH_SET:
                    Intent j = new Intent(MultiView.this, EventSearchSet.class);
                    Bundle b1 = new Bundle();

                    if (deviceInfo.isNewCodebase) {
                        b1.putString("diskStartTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskStartTime, true));
                        b1.putString("diskEndTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskEndTime));
                    } else {
                        b1.putString("diskStartTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskStartTime));
                        b1.putString("diskEndTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskEndTime));

                    }
                    j.putExtras(b1);
                    startActivityForResult(j, ACTIVITY_EVENTSEARCH_SET);
                    break;

                // Opens PlaybackSet with the disk range formatted per model: isXMS in the user's
                // XMS zone, isEPHD16PluseU in the phone's default zone, and other devices through
                // the device's EFTimeZone.
                case GO_PLAYBACK_SET:
                    Intent i = new Intent(MultiView.this, PlaybackSet.class);
                    Bundle b2 = new Bundle();
                    if (DVRModelList.isXMS(deviceInfo.mModel_ID1)) {
                        b2.putString("diskStartTime", EFTimeZone.systemXMSTimeSecToString(deviceInfo.diskStartTime, deviceInfo.xmsUserTimezone));
                        b2.putString("diskEndTime", EFTimeZone.systemXMSTimeSecToString(deviceInfo.diskEndTime, deviceInfo.xmsUserTimezone));
                    } else if (DVRModelList.isEPHD16PluseU(deviceInfo.mModel_ID1)) {
                        b2.putString("diskStartTime", EFTimeZone.systemTimeSecToString(deviceInfo.diskStartTime, TimeZone.getDefault()));
                        b2.putString("diskEndTime", EFTimeZone.systemTimeSecToString(deviceInfo.diskEndTime, TimeZone.getDefault()));
                    } else {
                        if (deviceInfo.isNewCodebase) {
                            b2.putString("diskStartTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskStartTime, true));
                            b2.putString("diskEndTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskEndTime));
                        } else {
                            b2.putString("diskStartTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskStartTime));
                            b2.putString("diskEndTime", deviceInfo.efTimeZone.TimeSecToString(deviceInfo.diskEndTime));
                        }
                    }
                    b2.putInt("model", deviceInfo.mModel_ID1);
                    b2.putString("targetUrl", m_ChannelManager.getHostUrl());
                    b2.putString("serverUser", deviceInfo.serverUser);
                    b2.putString("serverPass", deviceInfo.serverPass);
                    LogUtils.d("#####  diskStartTime=" + b2.getString("diskStartTime") + ", diskEndTime=" + b2.getString("diskEndTime"));
                    i.putExtras(b2);
                    startActivityForResult(i, ACTIVITY_PLAYBACK_SET);
                    break;
                // First query of a native event search; it needs the SearchEventLogSession created
                // for ACTIVITY_EVENTSEARCH_SET. The range comes from the bundle and the filter
                // from the searchType field.
                case SEND_SEARCH_LOG: {
                    Bundle bundle = msg.getData();
                    bundle.getInt("searchType");
                    int startYear, startMonth, startDay, startHour, startMinute, startSecond;
                    int endYear, endMonth, endDay, endHour, endMinute, endSecond;
                    startYear = bundle.getInt("startYear");
                    startMonth = bundle.getInt("startMonth");
                    startDay = bundle.getInt("startDay");
                    startHour = bundle.getInt("startHour");
                    startMinute = bundle.getInt("startMinute");
                    startSecond = bundle.getInt("startSecond");

                    endYear = bundle.getInt("endYear");
                    endMonth = bundle.getInt("endMonth");
                    endDay = bundle.getInt("endDay");
                    endHour = bundle.getInt("endHour");
                    endMinute = bundle.getInt("endMinute");
                    endSecond = bundle.getInt("endSecond");
                    LogUtils.e("LocalHandler   startYear:" + startYear + ", startMonth:" + startMonth + ", startDay:" + startDay + ", startHour:" + startHour + ", startMinute:" + startMinute + ", startSecond:" + startSecond);
                    LogUtils.e("LocalHandler   endYear:" + endYear + ", endMonth:" + endMonth + ", endDay:" + endDay + ", endHour:" + endHour + ", endMinute:" + endMinute + ", endSecond:" + endSecond);
                    // isSearching is set before the query, so paging requests are dropped until
                    // parseEventLog clears it.
                    searchEventLogSession.isSearching = true;
                    String _response = searchLog(startYear, startMonth, startDay, startHour, startMinute, startSecond, endYear, endMonth, endDay, endHour, endMinute, endSecond);
                    parseEventLog(_response);
                }
                break;
            }
        }
    }


    /**
     * Turns gestures on the video views into actions. A double tap opens the drawer on isXMS DVRs
     * when nothing is loading. On other DVRs, a horizontal fling of over 400 px at over 2000 px/s
     * changes the channels of all screens, unless the channel panel is active.
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_THRESHOLD = 400;
        private static final int SWIPE_VELOCITY_THRESHOLD = 2000;

        @Override
        public boolean onDown(MotionEvent e) {
            LogUtils.d("#### GestureListener=>onDown(): MotionEvent=" + e.getX());
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent arg0) {
            if (deviceInfo.isDVR() && DVRModelList.isXMS(deviceInfo.mModel_ID1) && !mIsProgressBarOn) {
                openDrawer();
            }
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();

                LogUtils.d("##### velocityX=" + velocityX);

                // Example: dx 500, dy 100 and velocityX 2500 is a right swipe and shows the
                // previous channels; dx −500 at the same speed shows the next ones.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        if (diffX > 0) {
                            /** right **/
                            if ((mChannelPanel == null) || (!mChannelPanel.isActive()))
                                onSwipeRight();
                        } else {
                            /** left **/
                            if ((mChannelPanel == null) || (!mChannelPanel.isActive()))
                                onSwipeLeft();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }


        /**
         * Right swipe moves every screen to its previous channel, and left swipe below to its
         * next, only on non-isXMS DVRs.
         */
        public void onSwipeRight() {
            LogUtils.d("##### onSwipeRight()");
            if (deviceInfo.isDVR() && !DVRModelList.isXMS(deviceInfo.mModel_ID1))
                m_ChannelManager.channelChangePrevAll();
        }

        public void onSwipeLeft() {
            LogUtils.d("##### onSwipeLeft()");
            if (deviceInfo.isDVR() && !DVRModelList.isXMS(deviceInfo.mModel_ID1))
                m_ChannelManager.channelChangeNextAll();
        }
    }

    /*============================
		@method :	checkAudioPermission
	============================*/

    public boolean checkAudioPermission() {
        // Same pattern as checkFileAccessPermission, for RECORD_AUDIO: it returns true only when
        // the permission is granted. Otherwise it makes a request and returns false, so the caller
        // skips the audio or speak action.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, MY_PERMISSIONS_REQUEST_RECORD_AUDIO);
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Nothing to do here; the user repeats the action once the permission is granted
    }


    /*----------------------- Search Record Month -------------------*/
    @Override
    public void SearchRecordMonthCallback(String json) {

        // Forwards the day value of a native month-search reply to PlaybackSet's handler, as arg1
        // of MSG_PLAYBACK_AVAILABLE_DAYS. That handler must already be registered with
        // AppController; a reply without day is only logged.
        try {
            JSONObject object = new JSONObject(json);
            int value = object.getInt("day");
            PlaybackSet.PlaybackSetHandler handler = ((AppController) getApplication()).getPlaybackSetHandler();
            Message msg = new Message();
            msg.what = MSG_PLAYBACK_AVAILABLE_DAYS;
            msg.arg1 = value;
            Log.i("MultiView", "send days in month message to playback set: " + value);
            handler.sendMessage(msg);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Calls the platform method once and then again. On screens above SCREENLAYOUT_SIZE_LARGE, the
     * configuration's screenLayout is set to LARGE for the second call and restored afterwards; on
     * other screens the second call is made unchanged.
     */
    @Override
    public void openOptionsMenu() {
        super.openOptionsMenu();
        Configuration config = getResources().getConfiguration();
        // SCREENLAYOUT_SIZE_MASK keeps only the size bits of screenLayout; XLARGE is the standard
        // size above LARGE.
        if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_LARGE) {
            int originalScreenLayout = config.screenLayout;
            config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
            super.openOptionsMenu();
            config.screenLayout = originalScreenLayout;
        } else {
            super.openOptionsMenu();
        }
    }

}
