/*
 * Runs the pan/tilt/zoom control panel inside a MultiView screen. It binds the panel's buttons,
 * hides the ones the connected model does not offer, and turns button input into camera commands.
 * Hold-to-move buttons send a start command on touch down and a stop command on release or cancel.
 * Toggle and preset buttons act once per click. Most actions pick a path with one model test: DVRs
 * whose model ID passes isEPRONVR or isVANGUARDS get a JSON request through
 * JniHandler.rs_ptz_control, and other devices get a numeric code through comProcess. For those
 * DVR models the constructor swaps comProcess for an ONVIF process on a worker thread, and hide
 * stops it again.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.CommandProcess;
import com.dorlarel.android.net.ONVIFCommandProcess;
import com.dorlarel.android.raysharp.JniHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class PTZPannel {
	/**
	 * Log tag, passed as a Class object to LogUtils.d in the click listener.
	 */
	private static final Class<PTZPannel> TAG = PTZPannel.class;

	/**
	 * Owning screen; supplies the views, the device info, the channel manager, the device ID and
	 * the UI thread the panel works with.
	 */
	private MultiView mMultiView = null;

	/**
	 * Flag kept in step with the panel view by show and hide, and read through isActive().
	 */
	private boolean isActive = false;

	/**
	 * Container of all the panel's buttons, looked up from R.id.ptz_panel; show and hide change
	 * only its visibility.
	 */
	private LinearLayout ptzPannelView = null;
	private Button up;
	private Button down;
	private Button left;
	private Button right;
	private Button zoomin;
	private Button zoomout;

	private Button focusnear;
	private Button focusfar;
	private Button irisopen;
	private Button irisclose;

	private Button preset;
	private ToggleButton autopan;
	private ToggleButton pattern;
	private ToggleButton tour;
	private ToggleButton osd;

	/**
	 * Command channel for the numeric-code path. It starts as the channel manager's shared process
	 * and may be replaced by a private ONVIF process from the constructor's worker thread, so it
	 * is written off the UI thread and read by the listeners on it.
	 */
	private CommandProcess comProcess = null;

	public PTZPannel(MultiView parent) {
		LogUtils.d("#### Enter PTZPannel ");
		mMultiView = parent;
		// Until the worker thread below reassigns it, the listeners use this shared process.
		comProcess = mMultiView.m_ChannelManager.commandProcess;
		ptzPannelView = (LinearLayout) mMultiView.findViewById(R.id.ptz_panel);
		// Buttons must be looked up before listeners are attached, because setListner calls a
		// setter on every button field.
		getResourceId();
		setListner();
		// Same model test the listeners use: only EPRONVR or VANGUARDS DVRs take the ONVIF swap.
		if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
				|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
			LogUtils.d("#### Enter PTZPannel with NVR265 !!! ");
			// The progress bar stays up until the worker posts hideProgressBar back, covering the
			// time the process swap takes.
			mMultiView.showProgressBar();
			// Replace the command process with an ONVIF one off the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					// At this point comProcess still refers to the channel manager's shared
					// process, so that process is the one stopped before the ONVIF one is created
					// and started.
					if (null != comProcess) {
						comProcess.stopCommandProcess();
					}
					// Built with a null first argument and the channel manager; hide later
					// recognises it as an ONVIFCommandProcess that is not the manager's own.
					comProcess = new ONVIFCommandProcess(null, mMultiView.m_ChannelManager);
					comProcess.startCommandProcess();
					// View calls must run on the UI thread, so the progress bar is hidden through
					// runOnUiThread rather than from this worker.
					mMultiView.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mMultiView.hideProgressBar();
						}
					});
				}
			}).start();
		}
	}

	/***************************************************
	 * get the ResourceId
	 ***************************************************/
	public void getResourceId() {
		// Lookups are by ID in the parent activity's layout; each field is then dereferenced by
		// setListner and by the visibility pass below.
		up = (Button) mMultiView.findViewById(R.id.btn_up);
		down = (Button) mMultiView.findViewById(R.id.btn_down);
		left = (Button) mMultiView.findViewById(R.id.btn_left);
		right = (Button) mMultiView.findViewById(R.id.btn_right);
		zoomin = (Button) mMultiView.findViewById(R.id.btn_zoomin);
		zoomout = (Button) mMultiView.findViewById(R.id.btn_zoomout);
		focusnear = (Button) mMultiView.findViewById(R.id.btn_focusnear);
		focusfar = (Button) mMultiView.findViewById(R.id.btn_focusfar);
		irisopen = (Button) mMultiView.findViewById(R.id.btn_irisopen);
		irisclose = (Button) mMultiView.findViewById(R.id.btn_irisclose);

		preset = (Button) mMultiView.findViewById(R.id.btn_preset);
		autopan = (ToggleButton) mMultiView.findViewById(R.id.btn_autopan);
		pattern = (ToggleButton) mMultiView.findViewById(R.id.btn_pattern);
		tour = (ToggleButton) mMultiView.findViewById(R.id.btn_tour);
		osd = (ToggleButton) mMultiView.findViewById(R.id.btn_osd);

		// Runs after every field is set, since it may change the visibility of any of them;
		// INVISIBLE keeps each hidden button's space in the layout.
		hideTheNotSupportedPTZButton();

	}

	/***************************************************
	 * Hide the PTZ button if the device didn't supported.
	 ***************************************************/
	private void hideTheNotSupportedPTZButton() {
		// EPRONVR and VANGUARDS DVRs lose pattern and OSD, and other DVRs keep every button.
		// Cameras are checked for ExN368 first, then for stream type 5 or command type 6. A camera
		// matching neither keeps all buttons.
		if (mMultiView.deviceInfo.isDVR()) {
			if (mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
					|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
				pattern.setVisibility(View.INVISIBLE);
				osd.setVisibility(View.INVISIBLE);
			}
		} else {
			// Tested first, so an ExN368 model that also matches the stream or command type test
			// takes this branch.
			if (CameraModelList.isExN368(mMultiView.deviceInfo.mModel_ID1)) {
				// Only zoom and focus stay visible for these cameras
				up.setVisibility(View.INVISIBLE);
				down.setVisibility(View.INVISIBLE);
				left.setVisibility(View.INVISIBLE);
				right.setVisibility(View.INVISIBLE);
				irisopen.setVisibility(View.INVISIBLE);
				irisclose.setVisibility(View.INVISIBLE);

				preset.setVisibility(View.INVISIBLE);
				autopan.setVisibility(View.INVISIBLE);
				pattern.setVisibility(View.INVISIBLE);
				tour.setVisibility(View.INVISIBLE);
				osd.setVisibility(View.INVISIBLE);

			} else if (5 == CameraModelList.getStreamType(mMultiView.deviceInfo.mModel_ID1)
					|| 6 == CameraModelList.getCommandType(mMultiView.deviceInfo.mModel_ID1)) {
				// Only direction and zoom stay visible for these cameras
				focusnear.setVisibility(View.INVISIBLE);
				focusfar.setVisibility(View.INVISIBLE);

				irisopen.setVisibility(View.INVISIBLE);
				irisclose.setVisibility(View.INVISIBLE);

				preset.setVisibility(View.INVISIBLE);
				autopan.setVisibility(View.INVISIBLE);
				pattern.setVisibility(View.INVISIBLE);
				tour.setVisibility(View.INVISIBLE);
				osd.setVisibility(View.INVISIBLE);
			}
		}
	}

	/***************************************************
	 * set the button listener
	 ***************************************************/
	public void setListner() {
		// The ten hold-to-move buttons share one touch listener so that both press and release are
		// seen. The preset button and the four toggles share one click listener that sees only
		// completed clicks. Both listeners are field initializers, which run before the
		// constructor body, so they are set by now.
		up.setOnTouchListener(PTZImageButtonAction);
		down.setOnTouchListener(PTZImageButtonAction);
		left.setOnTouchListener(PTZImageButtonAction);
		right.setOnTouchListener(PTZImageButtonAction);
		zoomin.setOnTouchListener(PTZImageButtonAction);
		zoomout.setOnTouchListener(PTZImageButtonAction);
		focusnear.setOnTouchListener(PTZImageButtonAction);
		focusfar.setOnTouchListener(PTZImageButtonAction);
		irisopen.setOnTouchListener(PTZImageButtonAction);
		irisclose.setOnTouchListener(PTZImageButtonAction);

		preset.setOnClickListener(PTZToggleButtonAction);
		autopan.setOnClickListener(PTZToggleButtonAction);
		pattern.setOnClickListener(PTZToggleButtonAction);
		tour.setOnClickListener(PTZToggleButtonAction);
		osd.setOnClickListener(PTZToggleButtonAction);
	}

	/**
	 * PTZ Pannel listner: starts a movement on press, stops it on release
	 */
	public View.OnTouchListener PTZImageButtonAction = new View.OnTouchListener() {
		// Dispatches on the touch action first, then on the touched view's ID.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The action is compared whole, so only down, up and cancel match; a move or any other
			// action falls through with no command.
			int action = event.getAction();
			switch (action) {
			// Press starts the movement; nothing else is sent until the matching release or
			// cancel.
			case MotionEvent.ACTION_DOWN:
				switch (v.getId()) {
				case R.id.btn_up:
					// For the two DVR families the command is a JSON request with fixed speed 20
					// and flag start. Pressing up on channel 3, for example, sends ptz type
					// normal, channel 3, operation up, speed 20, flag start. Other devices get
					// code 11 from comProcess.
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							// Channel is the current channel of the play screen at index
							// m_iActiveScreen, so the command goes to whichever screen is active
							// at the moment of the press.
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "up");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The JSON text and the parent's nDeviceID are handed to the native layer.
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(11);
					break;

				// The remaining cases repeat the same pattern with their own operation name and
				// code: down 12, left 13, right 14, focus far 18, focus near 17, zoom in 15, zoom
				// out 16, iris open 19, iris close 20.
				case R.id.btn_down:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "down");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(12);
					break;

				case R.id.btn_left:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "left");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(13);
					break;

				case R.id.btn_right:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "right");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(14);
					break;

				case R.id.btn_focusfar:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "focus far");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(18);
					break;

				case R.id.btn_focusnear:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "focus near");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(17);

					break;
				case R.id.btn_zoomin:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "zoom in");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(15);
					break;
				case R.id.btn_zoomout:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "zoom out");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(16);
					break;
				case R.id.btn_irisopen:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "iris open");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(19);
					break;
				case R.id.btn_irisclose:
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "iris close");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(20);
					break;
				}
				// Ends the press case; an ID outside the ten movement buttons sends nothing.
				break;

			// Release and cancel are handled alike, so a gesture cut short by the system still
			// stops the movement begun on press.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:

				// For the two DVR families each button sends the same JSON it sent on press, but
				// with flag stop, so the operation names of each start and stop pair match.
				if (mMultiView.deviceInfo.isDVR()
						&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
								|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
					switch (v.getId()) {
					case R.id.btn_up:
						JSONObject object1 = new JSONObject();
						try {
							object1.put("ptz type", "normal");
							object1.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object1.put("operation", "up");
							object1.put("speed", 20);
							object1.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object1.toString());
						break;
					case R.id.btn_down:
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "down");
							object.put("speed", 20);
							object.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
						break;
					case R.id.btn_left:
						JSONObject object2 = new JSONObject();
						try {
							object2.put("ptz type", "normal");
							object2.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object2.put("operation", "left");
							object2.put("speed", 20);
							object2.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object2.toString());
						break;
					case R.id.btn_right:
						JSONObject object3 = new JSONObject();
						try {
							object3.put("ptz type", "normal");
							object3.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object3.put("operation", "right");
							object3.put("speed", 20);
							object3.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object3.toString());
						break;
					case R.id.btn_zoomin:
						JSONObject object4 = new JSONObject();
						try {
							object4.put("ptz type", "normal");
							object4.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object4.put("operation", "zoom in");
							object4.put("speed", 20);
							object4.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object4.toString());
						break;
					case R.id.btn_zoomout:
						JSONObject object5 = new JSONObject();
						try {
							object5.put("ptz type", "normal");
							object5.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object5.put("operation", "zoom out");
							object5.put("speed", 20);
							object5.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object5.toString());
						break;
					case R.id.btn_focusfar:
						JSONObject object6 = new JSONObject();
						try {
							object6.put("ptz type", "normal");
							object6.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object6.put("operation", "focus far");
							object6.put("speed", 20);
							object6.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object6.toString());
						break;
					case R.id.btn_focusnear:
						JSONObject object7 = new JSONObject();
						try {
							object7.put("ptz type", "normal");
							object7.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object7.put("operation", "focus near");
							object7.put("speed", 20);
							object7.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object7.toString());
						break;
					case R.id.btn_irisopen:
						JSONObject object8 = new JSONObject();
						try {
							object8.put("ptz type", "normal");
							object8.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object8.put("operation", "iris open");
							object8.put("speed", 20);
							object8.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object8.toString());
						break;
					case R.id.btn_irisclose:
						JSONObject object9 = new JSONObject();
						try {
							object9.put("ptz type", "normal");
							object9.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object9.put("operation", "iris close");
							object9.put("speed", 20);
							object9.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object9.toString());
						break;
					}
				}
				// Runs for both device kinds. It sends code 10 only to devices outside the DVR
				// families, which already got their stop JSON above. For any movement button it
				// also clears autopan, pattern and tour, and leaves osd as it is.
				switch (v.getId()) {
				case R.id.btn_up:
				case R.id.btn_down:
				case R.id.btn_left:
				case R.id.btn_right:
				case R.id.btn_zoomin:
				case R.id.btn_zoomout:
				case R.id.btn_focusfar:
				case R.id.btn_focusnear:
				case R.id.btn_irisopen:
				case R.id.btn_irisclose:
					if (!(mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
							|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))))
						comProcess.ptzControl(10);
					autopan.setChecked(false);
					pattern.setChecked(false);
					tour.setChecked(false);
					break;
				}

				break;
			}
			// Returning false leaves the event unconsumed, so the Button's own touch handling,
			// such as its pressed state, still runs.
			return false;
		}
	};

	/**
	 * Other PTZ setting ToggleButton Listener (not moving direction)
	 */
	public View.OnClickListener PTZToggleButtonAction = new View.OnClickListener() {

		// A ToggleButton flips its checked state before calling its click listener, so isChecked()
		// below gives the state chosen by this click.
		@Override
		public void onClick(View v) {
			LogUtils.d(TAG, "ToggleButtonPressed");
			switch (v.getId()) {
			case R.id.btn_preset:
				// Request code 4100 is what the parent activity's onActivityResult receives for
				// any result from PresetControl.
				Intent i = new Intent(mMultiView, PresetControl.class);
				mMultiView.startActivityForResult(i, 4100);
				// Opening presets clears pattern, tour and OSD but leaves autopan checked.
				pattern.setChecked(false);
				tour.setChecked(false);
				osd.setChecked(false);
				break;

			case R.id.btn_autopan:
				// Checking starts auto scan: JSON flag start for the DVR families, code 21
				// otherwise. Unchecking sends the stop JSON or code 22.
				if (autopan.isChecked()) {
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "auto scan");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(21);
					// Cleared after the start command, leaving autopan as the only checked toggle.
					pattern.setChecked(false);
					tour.setChecked(false);
					osd.setChecked(false);
				} else {
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "auto scan");
							object.put("speed", 20);
							object.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(22);
				}
				break;

			case R.id.btn_pattern:
				// Pattern and OSD use comProcess with no model test; on the DVR families these two
				// buttons are hidden by hideTheNotSupportedPTZButton. Checking sends 23 and clears
				// the other toggles, and unchecking sends 10, the code released movement buttons
				// send.
				if (pattern.isChecked()) {
					comProcess.ptzControl(23);
					autopan.setChecked(false);
					tour.setChecked(false);
					osd.setChecked(false);
				} else
					comProcess.ptzControl(10);
				break;

			case R.id.btn_tour:
				// Tour maps to the scan line operation on the DVR families and to code 24
				// otherwise. Unchecking sends the stop JSON or code 10, and checking clears the
				// other three toggles.
				if (tour.isChecked()) {
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "scan line");
							object.put("speed", 20);
							object.put("flag", "start");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(24);
					autopan.setChecked(false);
					pattern.setChecked(false);
					osd.setChecked(false);
				} else {
					if (mMultiView.deviceInfo.isDVR()
							&& (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1)
									|| DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1))) {
						JSONObject object = new JSONObject();
						try {
							object.put("ptz type", "normal");
							object.put("channel",
									mMultiView.m_ChannelManager.playScreen[mMultiView.m_ChannelManager.m_iActiveScreen].m_curChannel);
							object.put("operation", "scan line");
							object.put("speed", 20);
							object.put("flag", "stop");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						JniHandler.rs_ptz_control(mMultiView.nDeviceID, object.toString());
					} else
						comProcess.ptzControl(10);
				}
				break;

			case R.id.btn_osd:
				// Checking sends 25 and clears the other toggles; unchecking sends 29 rather than
				// the 10 used by pattern and tour.
				if (osd.isChecked() == true) {
					comProcess.ptzControl(25);

					autopan.setChecked(false);
					pattern.setChecked(false);
					tour.setChecked(false);
				} else {
					comProcess.ptzControl(29);
				}

				break;
			}
		}
	};

	public void hide() {
		ptzPannelView.setVisibility(View.INVISIBLE);
		// The reference check below keeps the channel manager's shared process running when no
		// swap took place, since comProcess then still points to it.
		isActive = false;
		// The panel is dropped after hide, so the ONVIF process it started stops here.
		if (comProcess instanceof ONVIFCommandProcess && comProcess != mMultiView.m_ChannelManager.commandProcess)
			comProcess.stopCommandProcess();
	}

	/**
	 * Restores visibility and the flag only; it starts no command process.
	 */
	public void show() {
		ptzPannelView.setVisibility(View.VISIBLE);
		isActive = true;
	}

	/**
	 * Reports the flag set by show and hide, not the view's actual visibility.
	 */
	public boolean isActive() {
		return isActive;
	}

}
