/*
 * Wraps one SCDevice for an Android video viewer and passes login, live preview, playback, PTZ,
 * record and log search, device search and two-way talk calls straight through to it. It also
 * registers itself as the device's DataObserver, so device events arrive in viewUpdate and
 * ViewInfoUpdate. Those turn each event type into an android.os.Message with a numeric what code
 * and post it to the Handler given at construction or through setHandler. After a login,
 * getChanneslStatus decodes each channel's ability bit mask into a ChannelAbility and folds them
 * into one DevAbility. getOneChannelStatus later patches one channel and rebuilds that list, and
 * getChannelsStatusStr reads it. Construction initializes the P2P layer for three indexes, and
 * logout releases them again.
 */
package com.dorlarel.android.vanguard.manage;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorlarel.android.net.NVR265Client;
import com.dorlarel.android.vanguard.api.SCDevice;
import com.dorlarel.android.vanguard.data.ChannelAbility;
import com.dorlarel.android.vanguard.data.DataObserver;
import com.dorlarel.android.vanguard.data.DevAbility;
import com.dorlarel.android.vanguard.data.DevChnInfoData;
import com.dorlarel.android.vanguard.data.DevStatRptData;
import com.dorlarel.android.vanguard.data.DeviceInfo;
import com.dorlarel.android.vanguard.data.EventLogData;
import com.dorlarel.android.vanguard.data.LoginRsp;
import com.dorlarel.android.vanguard.data.PlayInfo;
import com.dorlarel.android.vanguard.data.PlayVideoData;
import com.dorlarel.android.vanguard.data.RemoteChnStatusRptData;
import com.dorlarel.android.vanguard.data.SearchChannelObject;
import com.dorlarel.android.vanguard.widget.OpenGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shared state: chnStatusList and devAbility are rebuilt by getChanneslStatus and then read by
 * getOneChannelStatus and getChannelsStatusStr, so those two depend on getChanneslStatus having
 * run first for a device of type 1. connMethod carries the type of the last login over to logout.
 */
public class VideoViewerManager implements DataObserver {
	/** 
	 * Define TAG 
	 */
	private static final String TAG = VideoViewerManager.class.getSimpleName();

	/** 
	 * Message handler
	 */
	private Handler mHandler;

	/** 
	 * SCDevice Object
	 */
	public SCDevice mScDevice;

	/**
	 * Per-channel status reports kept from the last getChanneslStatus call, in the order SCDevice
	 * returned them. getOneChannelStatus indexes this list by the reported channel number, so it
	 * must already hold an entry at that position.
	 */
	private ArrayList<RemoteChnStatusRptData> chnStatusList = new ArrayList<RemoteChnStatusRptData>();
	/**
	 * Device-wide summary whose flags become true when any channel has the ability, plus one
	 * ChannelAbility per channel. It stays null until getChanneslStatus handles a type-1 device,
	 * and both getOneChannelStatus and getChannelsStatusStr dereference it.
	 */
	private DevAbility devAbility;
	/**
	 * Type passed to the most recent login call; logout adds its 2 second wait only when this is
	 * 1.
	 */
	private int connMethod = 0;
	/**
	 * constructor
	 */
	public VideoViewerManager() {
		// mScDevice has no initializer, so this branch runs on every construction: the device is
		// created and initialized, then given this object as its observer before the P2P setup.
		if (mScDevice == null) {
			mScDevice = new SCDevice();
			mScDevice.init();
			mScDevice.setDataUpdater(this);

			initP2P();
		}
	}

	/**
	 * constructor with handler
	 */
	public VideoViewerManager(Handler handler) {
		// The handler is stored before the device registers this observer, so callbacks arriving
		// after registration already have a target to post to.
		mHandler = handler;

		if (mScDevice == null) {
			mScDevice = new SCDevice();
			mScDevice.init();
			mScDevice.setDataUpdater(this);

			initP2P();
		}
	}

	/**
	 * Replaces the target for all later callback messages; while it is null, viewUpdate and the
	 * process helpers drop their messages.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	/**
	 * login
	 * 
	 * @param deviceIpAddr
	 * @param devicePort
	 * @param loginUserName
	 * @param loginPassword
	 * @param deviceId
	 * @param type
	 * @param p2pType
	 * @return
	 */
	public int login(String deviceIpAddr, String devicePort, String loginUserName, String loginPassword,
			String deviceId, int type, int p2pType) {
		// Stored before the device call, so logout sees this type even when the login itself
		// returns a failure code.
		connMethod = type;
		return mScDevice.loginDevice(deviceIpAddr, devicePort, loginUserName, loginPassword, deviceId,
				type, p2pType);
	}

	public int logout(int dvrId) {
		Log.i(TAG, "logoutDevice=========");
		// The device logout result is what this method returns; the delay, the P2P release and the
		// channel count reset below happen whatever that result is.
		int iResult = mScDevice.logoutDevice(dvrId);
		// Only when the last login used type 1, the thread sleeps 2000 ms before releasing P2P; an
		// interrupt is printed and the release still follows.
		if (connMethod == 1) {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.i(TAG, "releaseP2P=========");
		// Releases indexes 3, 5 and 4, the same three that the constructor set up through initP2P.
		releaseP2P();
		// Resets the static channel count shared through NVR265Client to 0, so it no longer
		// reflects the device that was logged out.
		NVR265Client.MAX_CHANNEL_NUMBERS = 0;
		return iResult;
	}

	public void initP2P() {
		// Three P2P instances are initialized, each with an empty string, for indexes 3, 4 and 5.
		// Calling this again without releaseP2P in between repeats the init on the same indexes.
		mScDevice.initP2P("", 3);
		mScDevice.initP2P("", 4);
		mScDevice.initP2P("", 5);
	}

	public void releaseP2P() {
		mScDevice.releaseP2P(3);
		mScDevice.releaseP2P(5);
		mScDevice.releaseP2P(4);
	}

	public void DestroyAll() {
		mScDevice.destroyAll();
	}

	public int ptzControl(int dvrId, int channel, int cmd, int pnt,
			int speed, int flag) {
		return mScDevice.ptzControl(dvrId, channel, cmd, pnt, speed,
				flag);
	}

	/**
	 * play video
	 * 
	 * @param dvrId
	 * @param channel
	 * @param streamType
	 * @param videoWindow
	 * @return
	 */
	public int playVideo(int dvrId, int channel, int streamType,
			OpenGLSurfaceView videoWindow) {
		// play preview video
		mScDevice.addPlayVideoData(dvrId, channel, videoWindow);
		// The window is registered for this dvrId and channel before liveStart, so a PlayVideoData
		// entry exists once the stream opens. stopVideo removes the entry before liveStop, in the
		// same order.
		return mScDevice.liveStart(dvrId, channel, streamType);
	}

	/**
	 * set live mute
	 * 
	 * @param dvrId
	 * @param channel
	 * @param isMute
	 * @return
	 */
	public int liveMute(int dvrId, int channel, int isMute) {
		return mScDevice.liveMute(dvrId, channel, isMute);
	}

	/**
	 * stop video
	 * 
	 * @param dvrId
	 * @param channel
	 * @return
	 */
	public int stopVideo(int dvrId, int channel) {
		// stop preview video
		mScDevice.removePlayVideoData(dvrId, channel);
		// The entry is removed before the device stops the stream, the reverse of playVideo.
		return mScDevice.liveStop(dvrId, channel);
	}

	/**
	 * get channel numbers
	 * 
	 * @param dvrId
	 * @return
	 */
	public int getChannelNum(int dvrId) {
		return mScDevice.getChannelNum(dvrId);
	}

	public int getDvrId(String ip) {
		return mScDevice.getDvrId(ip);
	}

	/**
	 * get device information by ip
	 * 
	 * @param ip
	 * @return
	 */
	public DeviceInfo getDeviceInfo(String ip) {
		return mScDevice.getDeviceInfo(ip);
	}

	/**
	 * get device information by dvrId
	 * 
	 * @param dvrId
	 * @return
	 */
	public DeviceInfo getDeviceInfo(int dvrId) {
		return mScDevice.getDeviceInfo(dvrId);
	}

	/**
	 * get PlayVideoData
	 * 
	 * @param dvrId
	 * @param channel
	 * @return
	 */
	public PlayVideoData getPlayVideoData(int dvrId, int channel) {
		return mScDevice.getPlayVideoData(dvrId, channel);
	}

	/**
	 * set play status
	 * 
	 * @param dvrId
	 * @param channel
	 * @param isPlayBack
	 */
	public void SetPlayStatus(int dvrId, int channel, boolean isPlayBack) {
		// The lookup result is used without a check, so the dvrId and channel pair must have an
		// entry added by playVideo or playStart and not yet removed; isPlayback below depends on
		// the same thing.
		PlayVideoData playVideoData = getPlayVideoData(dvrId, channel);
		playVideoData.setIsPlayback(isPlayBack);
	}

	/**
	 * get play status
	 * 
	 * @param dvrId
	 * @param channel
	 * @return
	 */
	public boolean isPlayback(int dvrId, int channel) {
		PlayVideoData playVideoData = getPlayVideoData(dvrId, channel);
		return playVideoData.getIsPlayback();
	}

	/**
	 * start playback
	 * 
	 * @param dvrId
	 * @param channel
	 * @param beginYear
	 * @param beginMonth
	 * @param beginDay
	 * @param beginHour
	 * @param beginMinute
	 * @param beginSecond
	 * @param endYear
	 * @param endMonth
	 * @param endDay
	 * @param endHour
	 * @param endMinute
	 * @param endSecond
	 * @param videoWindow
	 * @param isSync
	 * @param streamType
	 * @return
	 */
	public int playStart(int dvrId, int channel, int beginYear, int beginMonth,
			int beginDay, int beginHour, int beginMinute, int beginSecond,
			int endYear, int endMonth, int endDay, int endHour, int endMinute,
			int endSecond, OpenGLSurfaceView videoWindow, boolean isSync,
			int streamType) {
		// play back
		mScDevice.addPlayVideoData(dvrId, channel, videoWindow);
		// Like playVideo, the window entry is added first; playStop removes it before stopping the
		// playback.
		return mScDevice.playStart(dvrId, channel, beginYear, beginMonth,
				beginDay, beginHour, beginMinute, beginSecond, endYear,
				endMonth, endDay, endHour, endMinute, endSecond, isSync,
				streamType);
	}

	/**
	 * stop playback
	 * 
	 * @param dvrId
	 * @param channel
	 * @param isSync
	 * @return
	 */
	public int playStop(int dvrId, int channel, boolean isSync) {
		mScDevice.removePlayVideoData(dvrId, channel);
		return mScDevice.playStop(dvrId, channel, isSync);
	}

	/**
	 * set playback mute
	 * 
	 * @param dvrId
	 * @param channel
	 * @param isMute
	 */
	public void playMute(int dvrId, int channel, int isMute) {
		mScDevice.playMute(dvrId, channel, isMute);
	}

	/**
	 * play fast forward
	 * 
	 * @param value
	 */
	public void playFF(int dvrId, int channel, int value) {
		mScDevice.playFF(dvrId, channel, value);
	}

	/**
	 * play pause
	 * 
	 * @return
	 */
	public int PlayBackPause(int dvrId, int channel) {
		return mScDevice.PlayBackPause(dvrId, channel);
	}

	/**
	 * play resume
	 * 
	 * @return
	 */
	public int PlayBackResume(int dvrId, int channel) {
		return mScDevice.PlayBackResume(dvrId, channel);
	}

	/**
	 * play seek
	 * 
	 * @return
	 */
	public int playSeek(int dvrId, int channel, int startYear, int startMonth,
			int startDay, int startHour, int startMinute, int startSecond,
			int endHour, int endMinute, int endSecond, boolean isSync) {
		// Unlike playStart, seek takes a full start date and time but only an end hour, minute and
		// second, all passed to the device unchanged.
		return mScDevice.playSeek(dvrId, channel, startYear, startMonth,
				startDay, startHour, startMinute, startSecond, endHour,
				endMinute, endSecond, isSync);
	}

	public void searchMonth(int dvrId, int year, int month) {
		Log.i(TAG, "searchMonth*************** dvrId=" + dvrId + " year="
				+ year + " month=" + month);
		// Returns nothing; a NetMsgSearchMonthDone callback is posted by ViewInfoUpdate as message
		// 213 with data in arg1 and dvrId in arg2.
		mScDevice.searchMonth(dvrId, year, month);
	}

	public void searchPeriodDayOutline(int dvrId, int channel, int startYear,
			int startMonth, int endYear, int endMonth) {
		Log.i(TAG, "searchPeriodDayOutline*************** dvrId=" + dvrId);
		mScDevice.searchPeriodDayOutline(dvrId, channel, startYear, startMonth,
				endYear, endMonth);
	}

	public void searchPeriodDetail(int dvrId, int channel, int type,
			int beginYear, int beginMonth, int beginDay, int endYear,
			int endMonth, int endDay) {
		Log.i(TAG, "searchPeriodDetail*************** dvrId=" + dvrId);
		mScDevice.searchPeriodDetail(dvrId, channel, type, beginYear,
				beginMonth, beginDay, endYear, endMonth, endDay);

	}

	public int searchLog(int dvrId, int type, int startYear, int startMonth,
			int startDay, int startHour, int startMinute, int startSecond,
			int endYear, int endMonth, int endDay, int endHour, int endMinute,
			int endSecond) {
		return mScDevice.searchLog(dvrId, type, startYear, startMonth,
				startDay, startHour, startMinute, startSecond, endYear,
				endMonth, endDay, endHour, endMinute, endSecond);
	}

	public void searchDay(int dvrId, int channel, int searchYear,
			int searchMonth, int searchDay) {
		// The caller cannot choose the last argument: every day search passes the fixed value 3 to
		// the device.
		mScDevice.searchDay(dvrId, channel, searchYear, searchMonth, searchDay,
				3);
	}

	public SearchChannelObject[] searchDayDetail(int dvrId, int channel) {
		return mScDevice.searchDayDetail(dvrId, channel);
	}

	public EventLogData[] searchLogDetail(int dvrId) {
		return mScDevice.searchLogDetail(dvrId);
	}

	public void searchDevice() {
		mScDevice.searchDevice();
	}

	public String getSearchDeviceResult() {
		return mScDevice.getSearchDeviceResult();
	}


	public long getPlayTime(int dvrId, int channel) {
		return mScDevice.getPlayTime(dvrId, channel);
	}


	/**
	 * Override DataObserver interface
	 * 
	 * @param dvrId
	 * @param channel
	 */
	@Override
	public void viewUpdate(int dvrId, int channel) {

		// Each per-channel view update becomes message 109 with dvrId in arg1 and channel in arg2;
		// it is dropped when no handler is set.
		if (mHandler != null) {
			Message msg = mHandler.obtainMessage();
			msg.what = 109;
			msg.arg1 = dvrId;
			msg.arg2 = channel;

			mHandler.sendMessage(msg);
		}

	}

	/**
	 * Override DataObserver interface
	 * 
	 * @param type
	 * @param data
	 * @param reserve
	 * @param dvrId
	 * @param channel
	 */
	@Override
	public void ViewInfoUpdate(int type, int data, int reserve, int dvrId,
			int channel) {

		// The literal types 0 to 3 are tested first and handed to helpers that pack dvrId and
		// channel into a Bundle. The other branches put their values straight into arg1 and arg2,
		// so receivers must read each what code with its own layout.
		if (type == 0) {
			processLoginAction(type, data, reserve, dvrId, channel);
		} else if (type == 1) {
			processPreviewAction(type, data, reserve, dvrId, channel);
		} else if (type == 2) {
			processPlayRecordAction(type, data, reserve, dvrId, channel);
		} else if (type == 3) {
			processLiveTimeAction(type, data, reserve, dvrId, channel);
		} else if (type == PlayInfo.NetMsgSearchMonthDone.getValue()) {
			// Month search completion uses arg1 for data and arg2 for dvrId, the reverse of most
			// other messages here that put dvrId in arg1.
			Message msg = mHandler.obtainMessage();
			msg.what = 213;
			msg.arg1 = data;
			msg.arg2 = dvrId;
			mHandler.sendMessage(msg);
		} else if (type == PlayInfo.NetMsgSearchDayDone.getValue()) {
			Log.i(TAG, "ViewInfoUpdate NetMsgSearchDayDone  type=" + type
					+ "  data=" + data + " reserve=" + reserve + " dvrId="
					+ dvrId + " channel=" + channel);

			Message msg = mHandler.obtainMessage();
			// Day search completion carries dvrId and channel, which a receiver can then pass to
			// searchDayDetail.
			msg.what = 214;
			msg.arg1 = dvrId;
			msg.arg2 = channel;
			mHandler.sendMessage(msg);
		} else if (type == 4) {
			// Type 4 becomes message 1110 with data in arg1 and dvrId in arg2.
			if (mHandler != null) {
				Message msg = mHandler.obtainMessage();
				msg.what = 1110;
				msg.arg1 = data;
				msg.arg2 = dvrId;

				mHandler.sendMessage(msg);
			}

		} else if (type == PlayInfo.NetMsgSearchEventLogReady.getValue()) {

			Message msg = new Message();
			msg.what = 215;
			msg.arg1 = dvrId;
			msg.arg2 = 0;
			mHandler.sendMessage(msg);
		} else if (type == PlayInfo.NetMsgTimingInfo.getValue()) {
			// Only values from 1 to 33 inclusive are forwarded as message 300; for example, data 0
			// or 34 produces no message.
			if (data > 0 && data < 34) {
				Message msg = new Message();
				msg.what = 300;
				msg.arg1 = dvrId;
				msg.arg2 = data;

				mHandler.sendMessage(msg);
			}

		} else if (type == PlayInfo.NetMsgSearchDeviceDone.getValue()) {
			// Device search completion is posted as 217 with dvrId in arg1; getSearchDeviceResult
			// reads the result text.
			Message msg = new Message();
			msg.what = 217;
			msg.arg1 = dvrId;
			msg.arg2 = 0;

			Log.i(TAG, "mHandler.s ... ");
			mHandler.sendMessage(msg);
			Log.i(TAG, "mHandler.s After ... ");
		}
	}

	/**
	 * process login
	 * 
	 * @param type
	 * @param data
	 * @param reserve
	 * @param dvrId
	 * @param channel
	 */
	private void processLoginAction(int type, int data, int reserve, int dvrId,
			int channel) {
		// The message is obtained from the global pool, so no handler is needed until it is sent. If
		// data is neither success nor failure, what keeps the value 0 from Message.obtain.
		Message msg = Message.obtain();
		if (data == PlayInfo.NetMsgLoginSuccess.getValue()) {
			msg.what = 5;
		} else if (data == PlayInfo.NetMsgLoginFail.getValue()) {
			msg.what = 9;
		}
		// Receivers of 5 and 9 read the "dvrId" and "channel" keys from this Bundle rather than
		// from arg1 or arg2.
		Bundle updataData = new Bundle();
		updataData.putInt("dvrId", dvrId);
		updataData.putInt("channel", channel);
		msg.setData(updataData);
		
		if(mHandler != null) {
			mHandler.sendMessage(msg);
		}
		
	}

	/**
	 * process play preview
	 * 
	 * @param type
	 * @param data
	 * @param reserve
	 * @param dvrId
	 * @param channel
	 */
	private void processPreviewAction(int type, int data, int reserve,
			int dvrId, int channel) {
		// Unlike login, every data value leads to a message: 15 for open success, 16 for open
		// failure and 18 for any other value.
		Message msg = Message.obtain();
		if (data == PlayInfo.NetMsgPreviewOpenStreamSuccess.getValue()) {
			msg.what = 15;
		} else if (data == PlayInfo.NetMsgPreviewOpenStreamFail.getValue()) {
			msg.what = 16;
		} else {
			msg.what = 18;
		}
		Bundle updataData = new Bundle();
		updataData.putInt("dvrId", dvrId);
		updataData.putInt("channel", channel);
		msg.setData(updataData);
		
		if(mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}
	
	/**
	 * 播放录像
	 * 
	 * @param type
	 * @param data
	 * @param reserve
	 * @param dvrId
	 * @param channel
	 */
	private void processPlayRecordAction(int type, int data, int reserve,
			int dvrId, int channel) {
		// Record playback events map the same way as preview: 26 for success, 27 for failure, 28
		// for anything else.
		Message msg = Message.obtain();
		if (data == PlayInfo.NetMsgRecordPlayOpenStreamSuccess.getValue()) {
			msg.what = 26;
		} else if (data == PlayInfo.NetMsgRecordPlayOpenStreamFail.getValue()) {
			msg.what = 27;
		} else {
			msg.what = 28;
		}
		
		Bundle updataData = new Bundle();
		updataData.putInt("dvrId", dvrId);
		updataData.putInt("channel", channel);
		msg.setData(updataData);
		
		if(mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * 设置直播开始播放时间
	 * 
	 * @param type
	 * @param data
	 * @param reserve
	 * @param dvrId
	 * @param channel
	 */
	private void processLiveTimeAction(int type, int data, int reserve,
			int dvrId, int channel) {
		// Live time events always post message 17, with the time value under "liveTime" next to
		// the "dvrId" and "channel" keys.
		Message msg = new Message();
		msg.what = 17;
		Bundle updataData = new Bundle();
		updataData.putInt("dvrId", dvrId);
		updataData.putInt("channel", channel);
		updataData.putInt("liveTime", data);
		msg.setData(updataData);
		
		if(mHandler != null) {
			mHandler.sendMessage(msg);
		}
	}

	public SCDevice getmScDevice() {
		return mScDevice;
	}

	/**
	 * 初始化设备通道状态
	 */
	public void initChanneslStatus(int dvrId) {
		// Does nothing when there is no login response for dvrId, or when the device code does not
		// map to type 1. Otherwise it passes the channel count from the login response to the
		// device.
		LoginRsp loginRsp = mScDevice.getLoginRsp(dvrId);
		if (loginRsp != null
				&& VideoViewerManager.getDeviceType(loginRsp.getDevType()) == 1) {
			mScDevice.initChanneslStatus(dvrId, loginRsp.getChannelNum());
		}
	}

	public void getChanneslStatus(int dvrId) {
		LoginRsp loginRsp = mScDevice.getLoginRsp(dvrId);
		// Without a login response there is no channel count to ask for, so chnStatusList and
		// devAbility keep their previous contents.
		if (loginRsp == null) {
			return;
		}
		ArrayList<RemoteChnStatusRptData> chnStatusRptDatas = mScDevice
				.getChanneslStatus(dvrId, loginRsp.getChannelNum());
		// Both lists are rebuilt only for devices of type 1 that returned a status list; for any
		// other device the previous state is left untouched.
		if (chnStatusRptDatas != null && loginRsp != null
				&& getDeviceType(loginRsp.getDevType()) == 1) {
			// Cleared first so that stale channels from an earlier call or another device do not
			// remain after the refill.
			chnStatusList.clear();
			if (chnStatusRptDatas != null && chnStatusRptDatas.size() > 0) {
				chnStatusList.addAll(chnStatusRptDatas);
			}
			int size = chnStatusList.size();

			// A fresh DevAbility starts with every flag false; each flag below only goes from
			// false to true, so it ends up as the OR over all channels.
			devAbility = new DevAbility();
			for (int i = 0; i < size; i++) {
				RemoteChnStatusRptData data = chnStatusList.get(i);
				DevChnInfoData devChnInfoData = data.getChnInfo();
				Log.i(TAG, "getStructSize="
						+ devChnInfoData.getCurChnState() + " getAbilities="
						+ devChnInfoData.getAbilities());
				// Each channel's 32-bit ability mask becomes a 32-byte array of ASCII '0'/'1', and
				// checkOneChannelAbility then reads bit 0 to bit 12 from it.
				byte[] temps = int2Bytes(devChnInfoData.getAbilities());
				ChannelAbility channelAbility = new ChannelAbility();

				// A channel counts as active only when its current state equals 2; the device-wide
				// status becomes true once any channel is in that state.
				channelAbility.setStatus(devChnInfoData.getCurChnState() == 2);

				if (!devAbility.isStatus()
						&& devChnInfoData.getCurChnState() == 2) {
					devAbility.setStatus(true);
				}
				// Bits are read in a fixed order: 0 main stream, 1 sub stream, 2 snapshot, 3 OSD,
				// 4 color, 5 time, 6 cover, 7 motion setting, 8 motion area, 9 IO, 10 PTZ, 11
				// image, 12 TIIPC.
				channelAbility.setMainStreamAbility(checkOneChannelAbility(0,
						temps));

				if (!devAbility.isMainStreamAbility()
						&& channelAbility.isMainStreamAbility()) {
					devAbility.setMainStreamAbility(true);
				}
				channelAbility.setSubStreamAbility(checkOneChannelAbility(1,
						temps));

				if (!devAbility.isSubStreamAbility()
						&& channelAbility.isSubStreamAbility()) {
					devAbility.setSubStreamAbility(true);
				}
				channelAbility.setSnapStreamAbility(checkOneChannelAbility(2,
						temps));

				if (!devAbility.isSnapStreamAbility()
						&& channelAbility.isSnapStreamAbility()) {
					devAbility.setSnapStreamAbility(true);
				}
				channelAbility.setOSDAbility(checkOneChannelAbility(3, temps));

				if (!devAbility.isOSDAbility()
						&& channelAbility.isOSDAbility()) {
					devAbility.setOSDAbility(true);
				}
				channelAbility
						.setColorAbility(checkOneChannelAbility(4, temps));

				if (!devAbility.isColorAbility()
						&& channelAbility.isColorAbility()) {
					devAbility.setColorAbility(true);
				}
				channelAbility.setTimeAbility(checkOneChannelAbility(5, temps));

				if (!devAbility.isTimeAbility()
						&& channelAbility.isTimeAbility()) {
					devAbility.setTimeAbility(true);
				}
				channelAbility.setCoverAbility(checkOneChannelAbility(6, temps));

				if (!devAbility.isCoverAbility()
						&& channelAbility.isCoverAbility()) {
					devAbility.setCoverAbility(true);
				}
				channelAbility.setMotionSetAbility(checkOneChannelAbility(7,
						temps));

				if (!devAbility.isMotionSetAbility()
						&& channelAbility.isMotionSetAbility()) {
					devAbility.setMotionSetAbility(true);
				}
				channelAbility.setMotionAreaAbility(checkOneChannelAbility(8,
						temps));

				if (!devAbility.isMotionAreaAbility()
						&& channelAbility.isMotionAreaAbility()) {
					devAbility.setMotionAreaAbility(true);
				}
				channelAbility.setIOAbility(checkOneChannelAbility(9, temps));

				if (!devAbility.isIOAbility()
						&& channelAbility.isIOAbility()) {
					devAbility.setIOAbility(true);
				}
				channelAbility.setPTZAbility(checkOneChannelAbility(10, temps));

				if (!devAbility.isPTZAbility()
						&& channelAbility.isPTZAbility()) {
					devAbility.setPTZAbility(true);
				}
				channelAbility
						.setImageAbility(checkOneChannelAbility(11, temps));
				if (!devAbility.isImageAbility()
						&& channelAbility.isImageAbility()) {
					devAbility.setImageAbility(true);
				}
				channelAbility.setTIIPCAbility(checkOneChannelAbility(12, temps));
				if (!devAbility.isTIIPCAbility()
						&& channelAbility.isTIIPCAbility()) {
					devAbility.setTIIPCAbility(true);
				}

				// Channel abilities are appended in list order, so position i in getChnAbilityList
				// matches position i in chnStatusList.
				devAbility.getChnAbilityList().add(channelAbility);
			}
		}
	}

	public void getOneChannelStatus(int dvrId) {
		if (mScDevice != null) {
			// A single-channel report updates the stored abilities, protocol type and state of the
			// entry at its channel number, then rebuilds all the channel abilities from the
			// updated list.
			DevStatRptData devStatRptData = mScDevice
					.getOneChannelStatus(dvrId);
			LoginRsp loginRsp = mScDevice.getLoginRsp(dvrId);
			if (devStatRptData != null && loginRsp != null
					&& getDeviceType(loginRsp.getDevType()) == 1) {
				// The reported channel is used directly as the list index, so the channel numbers
				// in these reports count from 0 in the same order as chnStatusList.
				RemoteChnStatusRptData data = chnStatusList.get(devStatRptData
						.getChannel());
				DevChnInfoData devChnInfoData = data.getChnInfo();
				devChnInfoData.setAbilities(devStatRptData.getAbilities());
				devChnInfoData.setProtocolType(devStatRptData
						.getProtocolType());
				devChnInfoData.setCurChnState(devStatRptData.getStatus());

				// Only the per-channel list is cleared here; the same devAbility object is reused,
				// and the bit decoding below repeats the order used in getChanneslStatus.
				devAbility.getChnAbilityList().clear();
				int size = chnStatusList.size();
				for (int i = 0; i < size; i++) {
					RemoteChnStatusRptData data2 = chnStatusList.get(i);
					devChnInfoData = data2.getChnInfo();
					byte[] temps = int2Bytes(devChnInfoData.getAbilities());
					ChannelAbility channelAbility = new ChannelAbility();

					channelAbility.setStatus(devChnInfoData.getCurChnState() == 2);

					if (!devAbility.isStatus()
							&& devChnInfoData.getCurChnState() == 2) {
						devAbility.setStatus(true);
					}
					channelAbility.setMainStreamAbility(checkOneChannelAbility(
							0, temps));

					if (!devAbility.isMainStreamAbility()
							&& channelAbility.isMainStreamAbility()) {
						devAbility.setMainStreamAbility(true);
					}
					channelAbility.setSubStreamAbility(checkOneChannelAbility(
							1, temps));

					if (!devAbility.isSubStreamAbility()
							&& channelAbility.isSubStreamAbility()) {
						devAbility.setSubStreamAbility(true);
					}
					channelAbility.setSnapStreamAbility(checkOneChannelAbility(
							2, temps));

					if (!devAbility.isSnapStreamAbility()
							&& channelAbility.isSnapStreamAbility()) {
						devAbility.setSnapStreamAbility(true);
					}
					channelAbility
							.setOSDAbility(checkOneChannelAbility(3, temps));

					if (!devAbility.isOSDAbility()
							&& channelAbility.isOSDAbility()) {
						devAbility.setOSDAbility(true);
					}
					channelAbility.setColorAbility(checkOneChannelAbility(4,
							temps));

					if (!devAbility.isColorAbility()
							&& channelAbility.isColorAbility()) {
						devAbility.setColorAbility(true);
					}
					channelAbility
							.setTimeAbility(checkOneChannelAbility(5, temps));

					if (!devAbility.isTimeAbility()
							&& channelAbility.isTimeAbility()) {
						devAbility.setTimeAbility(true);
					}
					channelAbility
							.setCoverAbility(checkOneChannelAbility(6, temps));

					if (!devAbility.isCoverAbility()
							&& channelAbility.isCoverAbility()) {
						devAbility.setCoverAbility(true);
					}
					channelAbility.setMotionSetAbility(checkOneChannelAbility(7,
							temps));

					if (!devAbility.isMotionSetAbility()
							&& channelAbility.isMotionSetAbility()) {
						devAbility.setMotionSetAbility(true);
					}
					channelAbility.setMotionAreaAbility(checkOneChannelAbility(
							8, temps));

					if (!devAbility.isMotionAreaAbility()
							&& channelAbility.isMotionAreaAbility()) {
						devAbility.setMotionAreaAbility(true);
					}
					channelAbility
							.setIOAbility(checkOneChannelAbility(9, temps));

					if (!devAbility.isIOAbility()
							&& channelAbility.isIOAbility()) {
						devAbility.setIOAbility(true);
					}
					channelAbility
							.setPTZAbility(checkOneChannelAbility(10, temps));

					if (!devAbility.isPTZAbility()
							&& channelAbility.isPTZAbility()) {
						devAbility.setPTZAbility(true);
					}
					channelAbility.setImageAbility(checkOneChannelAbility(11,
							temps));
					if (!devAbility.isImageAbility()
							&& channelAbility.isImageAbility()) {
						devAbility.setImageAbility(true);
					}
					channelAbility
					.setTIIPCAbility(checkOneChannelAbility(12, temps));
					if (!devAbility.isTIIPCAbility()
							&& channelAbility.isTIIPCAbility()) {
						devAbility.setTIIPCAbility(true);
					}

					devAbility.getChnAbilityList().add(channelAbility);
				}
			}
		}
	}

	// the bit at index counts from the lowest bit of the 32-char '0'/'1' array
	private boolean checkOneChannelAbility(int index, byte[] temps) {
		boolean isCheck = false;
		if (temps != null) {
			// Bit index 0 maps to the last array byte, temps[31], and bit 12 maps to temps[19],
			// because the array holds the most significant digit first.
			index = 32 - index - 1;
			// 0x31 is the ASCII code for '1'; any other byte, and a null array, gives false.
			if (temps[index] == 0x31) {
				isCheck = true;
			}
		}

		return isCheck;
	}

	// returns the binary digits of num as 32 ASCII '0'/'1' bytes
	public byte[] int2Bytes(int num) {
		// toBinaryString drops leading zeros, so its length varies with num, and the array is
		// padded with ASCII '0' (0x30) on the left.
		String str = Integer.toBinaryString(num);
		int len = str.length();
		byte[] bytes = new byte[32];
		// Example: num 5 gives "101", so len is 3 and addlen is 29; bytes 0 to 28 become '0' and
		// bytes 29 to 31 become '1', '0', '1'. checkOneChannelAbility then finds bits 0 and 2 set
		// and bit 1 clear.
		if (len < 32) {
			int addlen = 32 - len;
			for (int i = 0; i < addlen; i++) {
				bytes[i] = 0x30;
			}
			byte[] temps = str.getBytes();
			for (int i = 0; i < len; i++) {
				bytes[addlen] = temps[i];
				addlen++;
			}
		} else if (len == 32) {
			int addlen = 8;
			for (int i = 0; i < addlen; i++) {
				bytes[i] = 0x30;
			}
			byte[] temps = str.getBytes();
			for (int i = addlen; i < len; i++) {
				bytes[addlen] = temps[i];
				addlen++;
			}
		}
		return bytes;
	}

	public static int getDeviceType(long devCode) {
		int devType = -1;
		int type = -1;

		// Takes the 4-bit field at bits 40 to 43 of the device code; for example, a code equal to
		// 3L << 40 gives type 3 and a result of 1.
		type = (int) ((devCode >> 40) & 0xf);

		switch (type) {
		case 0:
			devType = 0;
			break;
		case 3:
			devType = 1;
			break;
		case 4: {
			// The whole upper 32 bits are compared here, not just the 4-bit field, so two codes
			// with the same field can still map to 3, 4 or 2.
			long subType = devCode >> 32;
			if (subType == 1381172230L)
			{
				devType = 3;
			} else if (subType == 1381172229L)
			{
				devType = 4;
			} else {
				devType = 2;
			}
			break;
		}
		// Any field value other than 0, 3 or 4 maps to -1.
		default:
			devType = -1;
		}
		return devType;
	}

	public String getChannelsStatusStr() {
		// Builds one "index:status;" entry per channel ability; for example, two channels where
		// only the first is in state 2 give "0:true;1:false;".
		StringBuffer buffer = new StringBuffer();
		List<ChannelAbility> list = devAbility.getChnAbilityList();
		if (list != null) {
			int size = list.size();
			for (int i = 0; i < size; i++) {
				ChannelAbility temp = list.get(i);
				buffer.append(i);
				buffer.append(":");
				buffer.append(temp.isStatus());
				buffer.append(";");
			}
		}
		Log.i(TAG, "getChannelsStatusStr=========" + buffer.toString());
		return buffer.toString();
	}

	/**
	 * 录音数据
	 * 
	 * @param data
	 * @param length
	 * @param dvrId
	 */
	public void sendRecordData(byte[] data, int length, int dvrId) {
		// Sends the first length bytes of data to device dvrId through SCDevice.
		mScDevice.sendRecordData(data, length, dvrId);
	}

	public void stopAudio() {
		mScDevice.audioStop();
	}

	/**
	 * 开始双向对讲
	 * 
	 * @param dvrId
	 */
	public void startDualTalk(int dvrId) {
		mScDevice.startDualTalk(dvrId);
	}

	/**
	 * 停止双向对讲
	 * 
	 * @param dvrId
	 */
	public void stopDualTalk(int dvrId) {
		mScDevice.stopDualTalk(dvrId);

	}
}
