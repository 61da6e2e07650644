/*
 * Activity that finds devices on the local network and returns the one the user taps to the caller
 * through setResult. onCreate reads a device_type byte, registers this object for native search
 * callbacks and calls getDevice. getDevice starts a search thread, which calls three UdpServer
 * search methods and the native search in sequence, and a refresh thread, which posts a list
 * refresh every second. Found devices collect in searchlist, which each UdpServer call receives
 * and searchDeviceCallback fills; the main-thread handler copies it into viewlist for the adapter.
 * The COMPLETED message and an item tap both set isSearchDown, which ends the refresh loop.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.NVR265Client;
import com.dorlarel.android.net.UdpServer;
import com.dorlarel.android.raysharp.JniHandler;
import com.dorlarel.android.raysharp.Listeners.SearchDeviceCbListener;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSearchList extends Activity implements SearchDeviceCbListener{

	private static final Class<DeviceSearchList> TAG = DeviceSearchList.class;
	
	
	/**
	 * Message codes sent to handler: STEP1 to STEP3 each stop the UDP search, COMPLETED ends the
	 * search and REFREASHLIST copies searchlist into the list view.
	 */
	private final static int COMPLETED = 0;

	private final static int STEP1 = 1;

	private final static int STEP2 = 2;

	private final static int STEP3 = 3;

	private final static int REFREASHLIST = 4;

	private ListView search_dev_list;

	private UdpServer udpServer;

	/**
	 * A value of 0 keeps only the recorder models that searchDeviceCallback renames; any other
	 * value drops those models and keeps the rest.
	 */
	private byte device_type;

	private ImageButton mbtnBack;
	protected TextView m_titleLeftText;
	private ImageButton mbtnSearch;
	protected LinearLayout mProgress;

	protected ProgressDialog pd;

	/**
	 * Shared with the search calls and the native callback thread, so this class touches it only
	 * inside synchronized (searchlist).
	 */
	protected ArrayList<HashMap<String, String>> searchlist = new ArrayList<HashMap<String, String>>();

	/**
	 * Snapshot shown by the adapter; refreshDeviceList replaces it with a fresh shallow copy of
	 * searchlist rather than changing it in place.
	 */
	protected ArrayList<HashMap<String, String>> viewlist = new ArrayList<HashMap<String, String>>();

	private boolean isRefreshing = false;

	private Thread searchThread = null;

	private Thread refreshThread = null;

	/**
	 * Volatile because refreshThread polls it while the main thread sets it.
	 */
	private volatile boolean isSearchDown = false;

	/**
	 * Set only for the length of refreshDeviceList, and REFREASHLIST skips the refresh while it is
	 * set.
	 */
	private boolean listLock = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregisters the callback so native results stop reaching a destroyed activity.
		JniHandler.setSearchDeviceCb.remove(this);
		if(pd!=null){
			pd.dismiss();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if(pd!=null){
			pd.dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.device_search_list);
		mbtnBack = (ImageButton)findViewById(R.id.btn_back);
		mbtnBack.setOnClickListener(btnAction);
		m_titleLeftText = (TextView)findViewById(R.id.title_left_text);
		m_titleLeftText.setOnClickListener(btnAction);
		mbtnSearch = (ImageButton)findViewById(R.id.btn_search);
		mbtnSearch.setOnClickListener(btnAction);
		
		mProgress = (LinearLayout)findViewById(R.id.lyprogress);
		udpServer = new UdpServer();
		search_dev_list = (ListView) findViewById(R.id.search_dev_list);

		Intent intent = getIntent();
		// Bundle.getByte gives 0 for a missing key, which selects the recorder branch in
		// searchDeviceCallback.
		device_type = intent.getExtras().getByte("device_type");
		LogUtils.d(TAG ,"onCreate():device_type = "+device_type);
		
		// Registered before getDevice so the native search started there can deliver results to
		// searchDeviceCallback.
		JniHandler.setSearchDeviceCb.add(this);
		
		getDevice();

	}

	private void initDeviceList() {

		LogUtils.d(TAG ,"refreshDeviceList()");

		TextView emptyView = (TextView) findViewById(R.id.search_empty_list);

		search_dev_list.setEmptyView(emptyView);

		// The adapter starts on the current viewlist; refreshDeviceList later hands it each new
		// copy through setListData.
		search_dev_list.setAdapter(new DVSVBaseAdapter(this, viewlist));
		
		openProgressBar(true);
		
		search_dev_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				LogUtils.d(TAG ,"onItemClick():id = "+id+", position="+position
						+", name="+viewlist.get(position).get("name")
						+", modelName="+viewlist.get(position).get("modelName"));
				
				// Setting isSearchDown ends the refresh loop before the activity finishes.
				isSearchDown = true;
				udpServer.stopSearch();
				
				Intent intent = new Intent();
				intent.putExtra("name", viewlist.get(position).get("name")
						.toString());
				intent.putExtra("ip", viewlist.get(position).get("ip")
						.toString());
				intent.putExtra("port", viewlist.get(position).get("port")
						.toString());
				intent.putExtra("modelName", viewlist.get(position).get("modelName")
						.toString());
				// Result code 1 carries name, ip, port and modelName as strings; each entry from
				// searchDeviceCallback has all four keys.
				DeviceSearchList.this.setResult(1, intent);
				finish();
			}
		});
	}
	
	
	private void getDevice() {

		LogUtils.d(TAG ,"getDevice()");
		
		initDeviceList();
		
		// Cleared under the lock because a late native callback from a previous search may still
		// be adding entries.
		synchronized (searchlist) {
			searchlist.clear();
		}
		viewlist.clear();
		isSearchDown = false;

		// Each search step posts its STEP message, so the handler stops the UDP search between
		// steps; COMPLETED is posted only when all three steps return.
		searchThread = new Thread() {
			public void run() {
				try {
					searchEFDevice();
					Thread.sleep(100);
					searchDynaDevice();
					Thread.sleep(100);
					searchONVIFDevice();
					Message m = new Message();
					m.what = DeviceSearchList.COMPLETED;
					DeviceSearchList.this.handler.sendMessage(m);
				} catch (Exception e) {
					e.printStackTrace();
					LogUtils.d(TAG ,"getDevice() Exception");
				}
			}
		};
		searchThread.start();

		// Posts REFREASHLIST once a second until isSearchDown is set, so the list fills in while
		// the search is still running.
		refreshThread = new Thread() {
			public void run() {
				try {

					while (!isSearchDown) {

						Thread.sleep(1000);

						Message message = new Message();
						message.what = DeviceSearchList.REFREASHLIST;
						DeviceSearchList.this.handler.sendMessage(message);

					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		refreshThread.start();
	}

	private void searchEFDevice() throws InterruptedException {
		try {
			udpServer.getSearch(
					device_type,this,searchlist);
			
			JSONObject o = new JSONObject();
			o.put("oem type", "default");
			// The native search reports each device as a JSON string to searchDeviceCallback,
			// registered in onCreate.
			JniHandler.rs_search_device(o.toString(), this);
			Thread.sleep(100);
			Message m = new Message();
			m.what = DeviceSearchList.STEP1;
			DeviceSearchList.this.handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d(TAG ,"searchEFDevice() Exception");
		}
	}

	/**
	 * Linear scan comparing each entry's "mac" value; searchDeviceCallback uses it under the
	 * searchlist lock to drop duplicates.
	 */
	static boolean isExist(ArrayList<HashMap<String, String>> list, String mac) {
		for (int i = 0; i < list.size(); i++) {
			if (mac.equals(list.get(i).get("mac").toString())) {
				return true;
			}
		}
		return false;
	}

	private void searchDynaDevice() throws InterruptedException {
		try {
			udpServer.getDynaSearch(
					device_type,this,searchlist);
			
			Thread.sleep(100);
			Message m = new Message();
			m.what = DeviceSearchList.STEP2;
			DeviceSearchList.this.handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d(TAG ,"searchDynaDevice() Exception");
		}
	}

	private void searchONVIFDevice() throws InterruptedException {
		try {
			udpServer.getONVIFSearch(
					device_type,this,searchlist);
			
			Thread.sleep(100);
			Message m = new Message();
			m.what = DeviceSearchList.STEP3;
			DeviceSearchList.this.handler.sendMessage(m);
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.d(TAG ,"searchONVIFDevice() Exception");
		}
	}

	private void refreshDeviceList() {
		
		listLock = true;

		try {
			synchronized (searchlist) {
				// Cloning under the lock gives the adapter a list that later callback additions
				// cannot change while it draws.
				viewlist = (ArrayList<HashMap<String, String>>) searchlist.clone();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		((DVSVBaseAdapter) search_dev_list.getAdapter()).setListData(viewlist);

		((DVSVBaseAdapter) search_dev_list.getAdapter()).notifyDataSetChanged();

		listLock = false;

	}

	/**
	 * Created on the main thread, so every message, and with it each list and view change, runs
	 * there.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DeviceSearchList.COMPLETED:
				if(pd!=null)
					pd.dismiss();
				// Stops refreshThread after its current one-second sleep; the refreshDeviceList
				// call below still shows the final results.
				isSearchDown = true;
				openProgressBar(false);
				refreshDeviceList();
				isRefreshing = false;
				break;
			case DeviceSearchList.STEP1:
				udpServer.stopSearch();
				LogUtils.d(TAG ,"Step1 ok");
				break;
			case DeviceSearchList.STEP2:
				udpServer.stopSearch();
				LogUtils.d(TAG ,"Step2 ok");
				break;
			case DeviceSearchList.STEP3:
				udpServer.stopSearch();
				LogUtils.d(TAG ,"Step3 ok");
				break;
			case DeviceSearchList.REFREASHLIST:
				// Because handler runs everything on the main thread, this check only skips a
				// refresh while another refreshDeviceList call is under way.
				if (!listLock) {
					refreshDeviceList();
				}
				break;
			}
		}
	};

	private View.OnClickListener btnAction = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.title_left_text:
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.btn_search:
				// A new search may start only after the previous one has finished.
				if(isSearchDown && !isRefreshing){
					getDevice();					
				}
				break;
			default:
				break;
			}
		}
	};
	
	private void openProgressBar(boolean b){
		if(b){
			mProgress.setVisibility(View.VISIBLE);
		}else{
			mProgress.setVisibility(View.GONE);
		}
	}

	@Override
	public void searchDeviceCallback(String rs_device) {
		Log.e("======", "search_device_callback:"+rs_device);
		// The id is the list size at arrival, read before the lock, so two callbacks arriving
		// together could get the same id.
		int id=searchlist.size();
		String ip = null;
		String device_model = null;
		String device_name = null;
		String device_mac = null;
		String p2p_id = null;
		String mask = null;
		String gateway = null;
		String dns1 = null;
		String dns2 = null;
		int channel_number = 0;
		int http_port = 0;
		int p2p_port = 0;
		
		// A null payload is ignored; a payload missing any key read below throws JSONException and
		// the device is dropped.
		if(rs_device == null)
			return;
		try {
			JSONObject json = new JSONObject(rs_device);
			ip = json.getString("ip");
			mask = json.getString("netmask");
			gateway = json.getString("gateway");
			dns1 = json.getString("dns1");
			dns2 = json.getString("dns2");
			// http_port holds the "media port" value and p2p_port the "web port" value.
			http_port = json.getInt("media port");
			p2p_port = json.getInt("web port");
			String str = json.getString("network mode");
			device_model = json.getString("device type");
			// These results are discarded, but the reads still require the keys to be present.
			json.getString("device type ull");
			str = json.getString("device version");
			device_name = json.getString("device name");
			device_mac = json.getString("mac addr");
			channel_number = json.getInt("channel number");
			p2p_id = json.getString("p2p id");
			if(device_type ==0){
				// Set before the model check, so even a device the filter below drops updates the
				// channel limit.
				NVR265Client.MAX_CHANNEL_NUMBERS = channel_number;
				// "DVR" is tested before "NVR", so a model string containing both maps to
				// VANGUARDS; an unset channel count defaults to 32 here and to 16 for the other
				// two models.
				if (device_model.contains("DVR")
						|| device_model.contains("VANGUARD")) {
					device_model = DVRModelList.VANGUARDS.GetModelName();
					channel_number=channel_number>0?channel_number:32;
				} else if (device_model.contains("N5032") || device_model.contains("NVR")) {
					device_model = DVRModelList.EPRONVR.GetModelName();
					channel_number=channel_number>0?channel_number:16;
				}else if (device_model.contains("IRONGUARD")) {
					device_model = DVRModelList.IRONGUARD.GetModelName();
					channel_number=channel_number>0?channel_number:16;
				}else{ 
					return;
				}
			}else{ if (device_model.contains("DVR")
					|| device_model.contains("N5032") || device_model.contains("NVR")
					|| device_model.contains("VANGUARD") || device_model.contains("IRONGUARD")) {
				return;
			}}
			synchronized (searchlist) {
			// Entries are keyed by MAC, so a device reported twice, or by both search paths,
			// appears once.
			if (!isExist(searchlist, device_mac)) {
				HashMap<String, String> temp = new HashMap<String, String>();
				temp.put("id", Integer.toString(id));
				temp.put("modelName", device_model);
				temp.put("name", device_name);
				temp.put("ip", ip);
				// Port choice: device_type 0 stores the media port, any other type stores the web
				// port.
				if(device_type !=0 )
					temp.put("port", Integer.toString(p2p_port));
				else
					temp.put("port", Integer.toString(http_port));
				temp.put("mac", device_mac);
				
				temp.put("type", "0");
				temp.put("chnNum", Integer.toString(channel_number));
				searchlist.add(temp);
				
			}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
