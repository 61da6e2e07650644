/*
 * Wraps a native device SDK for Java callers: loading the class loads the native libraries, and
 * the native methods below cover login, live view, playback, record search, pan-tilt-zoom control,
 * two-way talk and snapshots. Each instance keeps a registry of DeviceInfo entries that maps an
 * address or UID string to the small integer dvrId the native calls take, and records which
 * OpenGLSurfaceView belongs to each channel. The observer and the audio player are static, so all
 * instances share them. The static methods update, requestRender and write need no instance and
 * forward to that shared state, so setDataUpdater must run before updates arrive or they are
 * dropped.
 */
package com.dorlarel.android.vanguard.api;

import android.util.Log;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.vanguard.data.AudioPlayer;
import com.dorlarel.android.vanguard.data.DataObserver;
import com.dorlarel.android.vanguard.data.DevStatRptData;
import com.dorlarel.android.vanguard.data.DeviceInfo;
import com.dorlarel.android.vanguard.data.EventLogData;
import com.dorlarel.android.vanguard.data.LoginRsp;
import com.dorlarel.android.vanguard.data.PlayVideoData;
import com.dorlarel.android.vanguard.data.RemoteChnStatusRptData;
import com.dorlarel.android.vanguard.data.SearchChannelObject;
import com.dorlarel.android.vanguard.widget.OpenGLSurfaceView;

import java.util.ArrayList;
import java.util.List;

public class SCDevice {

    private final static String TAG = SCDevice.class.getCanonicalName();
    /**
     * One observer for the whole process; setDataUpdater on any instance replaces it for all
     * instances, and while it is null update and requestRender do nothing.
     */
    private static DataObserver mDataObserver=null;
    /**
     * Created by the first constructor call and reused by every later instance, so write and
     * audioStop act on the same player no matter which instance is used.
     */
    private static AudioPlayer audioPlayer = null;
    /**
     * Registry for this instance only, so dvrIds are unique within one SCDevice and two instances
     * can hand out the same id for different devices.
     */
    private List<DeviceInfo> mDeviceInfoList = new ArrayList<DeviceInfo>();

    static{        //动态库初始化
        // The libraries load in this order inside a single try, so if one fails the ones after it
        // are skipped. The error is only logged, so the class still loads, and a later call to a
        // native method whose library did not load throws UnsatisfiedLinkError.
        try {
            System.loadLibrary("ffmpeg");
            System.loadLibrary("P2PTunnelAPIs");
            System.loadLibrary("t2u");
            System.loadLibrary("RSIOSNet");
            System.loadLibrary("HW_H265dec_Andr");
        }catch(UnsatisfiedLinkError e){
            LogUtils.e(TAG, "loadLibrary EXCEPTION : ", e);
        }catch(SecurityException e){
            LogUtils.e(TAG, "loadLibrary EXCEPTION : ", e);
        }catch(NullPointerException e){
            LogUtils.e(TAG, "loadLibrary EXCEPTION : ", e);
        }
    }

    public native int init();
    public native void opengl2Init();//初始化
    public native int playStart(int dvrId, int pipeID, int startYear, int startMonth, int startDay,
            int startHour, int startMinute, int startSecond, int endYear, int endMonth,
            int endDay, int endHour, int endMinute, int endSecond, boolean isAdd, int streamType);
    public native int render(int dvrId, int pipeID);//显示图像
    public native int playStop(int dvrId, int pipeID,boolean RstDecoder);//停止解码器
    /**
     * Private, so it is reached only through destroyAll.
     */
    private native void destroy();

    public native int searchDevice();//搜素设备信息
    public native String getSearchDeviceResult();//获取设备信息
    public native int ptzControl(int dvrId, int pipeID, int vpzCmd, int hSpeed, int vSpeed, int zSpeed);//云台控制

    public native int initP2P(String uid, int type);
    public native int login(String[] devInfo, int dvrId, int type, int proType);
    public native int loginOut(int dvrId);
    public native LoginRsp getLoginRsp(int dvrId);
    public native int getChannelNum(int dvrId);

    public native int initChanneslStatus(int type, int dvrId);
    public native DevStatRptData getOneChannelStatus(int dvrId);
    public native ArrayList<RemoteChnStatusRptData> getChanneslStatus(int type, int dvrId);

    public native int liveStart(int dvrId, int pipeID, int streamType);
    public native int liveStop(int dvrId, int pipeID);
    public native int liveMute(int dvrId, int pipeID, int isMute);

    public native int searchPeriodDayOutline(int searchType, int sVccMute, int pipeID, int year, int month, int day);
    public native int searchPeriodDetail(int dvrId, int pipeID, int year, int month, int day, int startHour,
            int startMinute, int endHour, int endMinute);

    public native void startDualTalk(int dvrId);
    public native void stopDualTalk(int dvrId);
    public native void sendRecordData(byte[] dats, int iLen, int command);

    public native int startPlaySync();
    public native int stopPlaySync(boolean rstDecoder);
    public native int playPauseSync();
    public native int playResumeSync();
    public native void playFFSync(int speed);
    public native long getPlayTimeSync();

    public native int playSeek(int sdkHandl, int pipeID, int startyear, int startmonth,int startday,
            int startHour, int startMinute,int startSecond,
            int endhour,int endminite,int endSecond,boolean isAdd);

    public native int localStart(String fileName);
    public native int localStop();

    public native int searchDay(int sVccS, int sVccMute, int playPipe, int searchType, int searchYear,int searchMonth);
    public native int searchMonth(int sVccS, int playPipe, int searchYear);
    public native SearchChannelObject[] searchDayDetail(int dvrId, int chn);
    public native void playMute(int dvrId, int pipeID, int isMute);
    public native int searchLog(int sdkHandl, int playPipe, int startyear, int startmonth, int startday,
            int startHour,int startMinite, int startSecond, int endyear, int endmonth,
            int endyday, int endHour, int endMinite, int endSecond);
    public native EventLogData[] searchLogDetail(int handelNum);

    public native void playFF(int dvrId, int playHandel, int speed);

    public native int snapshot(int playHandel, int index, String snapPath);
    public native void releaseP2P(int sdkHandl);

    public native int PlayBackPause(int dvrId, int pipeID);

    public native int PlayBackResume(int dvrId, int pipeID);

    public native long getPlayTime(int pipeID, int playHandel);

    /**
     * Building the shared AudioPlayer also creates its AudioTrack and starts its writer thread,
     * which is why it happens only once.
     */
    public SCDevice() {
        if (audioPlayer == null) {
            audioPlayer = new AudioPlayer();
        }
    }

    public void setDataUpdater(DataObserver dataUpdater){
        mDataObserver = dataUpdater;
    }


    /**
     * The five ints reach ViewInfoUpdate in the same order, so funcType arrives as its state
     * parameter and arg1, arg2, errCode and msgLen as frameWidth, frameHeight, pipeID and
     * playHandel.
     */
    public static void update(int funcType
            , int arg1, int arg2, int errCode, int msgLen){
        if(mDataObserver !=null){
            mDataObserver.ViewInfoUpdate(funcType, arg1, arg2, errCode, msgLen);
        }
    }

    /**
     * arg1 and arg2 reach viewUpdate as its pipeID and playHandel parameters.
     */
    public static void requestRender(int arg1, int arg2) {
        if(mDataObserver !=null){
            mDataObserver.viewUpdate(arg1, arg2);
        }
    }

    /**
     * Only the buffer is passed on and arg1 and arg2 are ignored. AudioPlayer.write restarts
     * playback if needed and queues the buffer for its writer thread.
     */
    public static void write(byte[] buffer, int arg1, int arg2) {
        if (audioPlayer != null) {
            audioPlayer.write(buffer);
        }
    }

    /**************************************************sdk相关接口*****************************************/
    /**
     * @return 返回逻辑通道
     */
    public int loginDevice(String deviceIpAdd, String devicePort, String userName, String passWord, String deviceUID, int decord, int isp2p){
        // The native login reads these four values in this order: address, port, user name,
        // password.
        String[] value = new String[4];
        value[0] = deviceIpAdd;
        value[1] = devicePort;
        value[2] = userName;
        value[3] = passWord;
        Log.i("loginDevice***", "deviceIpAddr="+deviceIpAdd+" devicePort="+devicePort+" deviceId="+deviceUID+" type="+decord);
        int DvrId ;
        // If any of the four is null, an NPE with no message is thrown before an id is assigned. A
        // null deviceUID also throws an NPE, from the equals call below.
        if(value[0] !=null && value[1] != null && value[2] !=null && value[3] !=null ){
            // An empty UID makes the IP address the registry key, and any other UID is used as the
            // key instead and is stored in the entry's ip field. Logging in again with the same
            // key reuses the same dvrId.
            if(deviceUID.equals("")){
                DvrId = getDvrId(deviceIpAdd);
            }else{
                DvrId = getDvrId(deviceUID);
            }
            // Returns the native login result, not the dvrId. The id can be found afterwards with
            // getDeviceInfo(key).
            return login(value, DvrId, decord,isp2p);
        }else{
            throw new NullPointerException();
        }
    }

    /**
     * @param ipAdd 账号设备ip
     * @return 返回逻辑通道
     */
    public int getDvrId(String ipAdd){
        // An existing key returns its id. Otherwise the smallest positive id not in use is taken,
        // so with ids {1, 2, 4} registered a new key gets 3. Once logoutDevice frees an id, it can
        // be handed out again.
        int length = mDeviceInfoList.size();
        DeviceInfo deviceInfo;
        for (int i = 0; i < length; i++) {
            deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getIp().equals(ipAdd)) {
                return deviceInfo.getDvrId();
            }
        }
        int decordId = 1;
        while (getDeviceInfo(decordId) != null) {
            decordId++;
        }
        mDeviceInfoList.add(new DeviceInfo(decordId,ipAdd));
        Log.i("getDvrId", "ip==============" + ipAdd+" size="+mDeviceInfoList.size());
        return decordId;
    }

    /**
     *
     * @param handel 逻辑通道
     */
    public int logoutDevice(int handel){
        // The native logout runs first and its result is ignored; the method always returns 1.
        // Removing the entry also drops its list of channel views, and an id that is not
        // registered only triggers the native call.
        loginOut(handel);
        int mumber = mDeviceInfoList.size();
        for (int i = 0; i < mumber; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == handel) {
                mDeviceInfoList.remove(i);
                break;
            }
        }
        return 1;
    }


    /**
     * Matches on the registry key, which is the IP or the UID that loginDevice chose, and returns
     * the first match or null.
     */
    public DeviceInfo getDeviceInfo(String ipAdd) {
        int mumber = mDeviceInfoList.size();
        DeviceInfo deviceInfo = null;
        for (int i = 0; i < mumber; i++) {
            deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getIp().equals(ipAdd)) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Also used by getDvrId to find a free id, so the ids in the list must stay unique.
     */
    public DeviceInfo getDeviceInfo(int decordId) {
        int mumber = mDeviceInfoList.size();
        DeviceInfo deviceInfo = null;
        for (int i = 0; i < mumber; i++) {
            deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == decordId) {
                return deviceInfo;
            }
        }
        return null;
    }

    /**
     * Does nothing if the dvrId is not registered or the channel already has an entry; in that
     * case the first view stays and the new videoView is ignored.
     */
    public void addPlayVideoData(int decordId, int chn, OpenGLSurfaceView videoView) {
        int number = mDeviceInfoList.size();
        for (int i = 0; i < number; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == decordId) {
                List<PlayVideoData> playVideoDataList = deviceInfo.getPlayVideoDataList();
                int size = playVideoDataList.size();
                for (int j = 0; j < size; j++) {
                    PlayVideoData playVideoData = playVideoDataList.get(j);
                    if (playVideoData.getChannel() == chn) return;
                }
                PlayVideoData playVideoData = new PlayVideoData(chn, videoView);
                playVideoDataList.add(playVideoData);
            }
        }
    }

    /**
     * Removes only the first entry for the channel and does nothing if the device or channel is
     * missing.
     */
    public void removePlayVideoData(int decordId, int chn) {
        int number = mDeviceInfoList.size();
        for (int i = 0; i < number; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == decordId) {
                List<PlayVideoData> playVideoDataList = deviceInfo.getPlayVideoDataList();
                int size = playVideoDataList.size();
                for (int j = 0; j < size; j++) {
                    PlayVideoData playVideoData = playVideoDataList.get(j);
                    if (playVideoData.getChannel() == chn) {
                        playVideoDataList.remove(j);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns null when either the dvrId or the channel is not found.
     */
    public PlayVideoData getPlayVideoData(int decordId, int chn) {
        int number = mDeviceInfoList.size();
        for (int i = 0; i < number; i++) {
            DeviceInfo deviceInfo = mDeviceInfoList.get(i);
            if (deviceInfo.getDvrId() == decordId) {
                List<PlayVideoData> playVideoDataList = deviceInfo.getPlayVideoDataList();
                int size = playVideoDataList.size();
                for (int j = 0; j < size; j++) {
                    PlayVideoData playVideoData = playVideoDataList.get(j);
                    if (playVideoData.getChannel() == chn) {
                        return playVideoData;
                    }
                }
            }
        }

        return null;
    }


    /**
     * Calls only the native destroy; the device registry and the shared audio player are left as
     * they are.
     */
    public void destroyAll() {
        destroy();
    }

    /**
     * 停止语音
     *
     */
    public void audioStop() {
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
    }

}
