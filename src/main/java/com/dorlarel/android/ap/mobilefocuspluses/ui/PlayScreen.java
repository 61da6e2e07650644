/*
 * Drives one tile of a multi-screen video view, either by buffering incoming frames for a
 * VideoDecoder or by running a native preview or playback session through JniHandler that renders
 * into an OpenGLSurfaceView. In the decoder path, frames go in and out through the synchronized
 * bufferInOut, and the decoder's ENQUEUE message redraws this tile's bitmap and copies it to any
 * other tile on the same channel. In the native path, a start method opens a session and registers
 * a callback object, whose "open stream success" status sets isPlaying. A 50 ms timer then reports
 * the surface's time to the MultiView process handler. changeChannel picks the decoder, XMS or
 * native route by device model, and the GL view must be set through setViewItem before a session
 * starts.
 */
package com.dorlarel.android.ap.mobilefocuspluses.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlarel.android.ap.mobilefocuspluses.R;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.decoder.VideoDecoder;
import com.dorlarel.android.net.StreamFrameData;
import com.dorlarel.android.raysharp.JniHandler;
import com.dorlarel.android.raysharp.Listeners.PlaybackRemoteCbListener;
import com.dorlarel.android.raysharp.Listeners.PreviewCbListener;
import com.dorlarel.android.raysharp.OpenGLSurfaceView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayScreen {
    /**
     * A Class object, not a string, is passed to LogUtils as the log tag.
     */
    private static final Class<PlayScreen> TAG
            = PlayScreen.class;

	/**
	 * Slot index of this tile; it is also the starting channel and is compared with
	 * m_iActiveScreen to decide the audio label.
	 */
	public int viewNum = -1;
	public ChannelManager mChannelManager = null;
	private boolean isPause = false;
	public MultiView mMultiView = null;		       
    /**
     * Copies of one frame group: index 0 holds the type 0 frame, and the following entries hold
     * type 1 frames not yet read out.
     */
    protected ArrayList<StreamFrameData> myList = new ArrayList<StreamFrameData>();
	/**
	 * One flag per group position, 1 meaning stored and not yet dequeued; it has gop entries.
	 */
	private int[] streamStatus = null;
	private int streamInIndex = 0;
	private int streamOutIndex = 0;
	private int myListCount = 0;
	public TextView viewTitle = null;
	public TextView viewTime = null;
	public ImageView m_ViewScreen = null;
	public OpenGLSurfaceView mOpenGLSurfaceView = null;
	public long previewSession = 0;
	public long playbackSession = 0;
	public boolean isPlayback = false;
	public boolean isPlaying = false;
	public boolean isAudioPlaying = false;
	public int m_curChannel = -1;
	private Timer innerTimer = null;

    public Bitmap m_curBitmap = null;
    public String m_curTitle = null;
    public long m_curTime = 0;
    public int m_curTimeZone = 0;
    public int m_iChannel = -1;
    public boolean m_isActive = false;
    public VideoDecoder m_VideoDecoder = null;

    /**
     * Group length: one type 0 frame plus at most 19 type 1 frames are buffered per group.
     */
    private int gop = 20;
    PreviewPlaybackCallbackObject previewPlaybackCallbackObject = null;
    /**
     * Static, so one flag is shared by every tile; while it is true, XMS devices keep the previous
     * image instead of drawing a new bitmap.
     */
    public static boolean m_isXMSNoData = false;

    /**
     * The no-argument Handler binds to the looper of the thread that builds this PlayScreen, so
     * drawing runs on that thread.
     */
    Handler DecoderHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ENQUEUE:
                    // Holding the current bitmap's lock keeps the mirror copies and this redraw
                    // from interleaving with another lock holder on the same bitmap.
                    synchronized (m_curBitmap) {
                        // Walks the first four tiles of the channel manager, which needs
                        // playScreen to hold at least four entries.
                        for (int i = 0; i < 4; ++i) {
                            if (mChannelManager.playScreen[i].m_curChannel == PlayScreen.this.m_curChannel
                                    && mChannelManager.playScreen[i] != PlayScreen.this) {
                                // Another tile showing the same channel gets a copy of this
                                // bitmap, time and title, so both tiles show the same frame.
                                mChannelManager.playScreen[i].copyContent(PlayScreen.this);
                                mChannelManager.playScreen[i].drawCurrentScreen();
                            }
                        }
                        drawCurrentScreen();
                    }
                    break;

                case DEQUEUE:
                    LogUtils.d(TAG, "Decoder Error");
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Channel starts equal to the slot, so slot 2 begins on channel 2 and is labelled CH[3]; the
     * timer starts at once.
     */
    public PlayScreen(int _num, ChannelManager channelMgr) {
        viewNum = _num;
        m_curChannel = viewNum;
        this.mChannelManager = channelMgr;
        mMultiView = mChannelManager.mMultiView;
        m_VideoDecoder = new VideoDecoder(DecoderHandler, this);
        if (streamStatus == null) {
            // Every group position starts empty, so the first type 0 frame will be accepted.
            streamStatus = new int[gop];
            for (int i = 0; i < gop; i++) {
                streamStatus[i] = 0;
            }
        }
        startTimer();
    }

	/**
	 * Runs every 50 ms for the life of this tile but does nothing until a native callback sets
	 * isPlaying.
	 */
	private void startTimer() {
		innerTimer = new Timer();
		innerTimer.schedule(new TimerTask() {			
			@Override
			public void run() {
				if (!isPlaying)
					return;
				else
				{
					// Dereferences mOpenGLSurfaceView, so the GL view must be set before isPlaying
					// becomes true.
					long get_time = mOpenGLSurfaceView.get_time();
					if(get_time > 0)
					{
						// Divides by 1000 to match m_curTime's scale, e.g. 1565600400123 becomes
						// 1565600400. m_curTime is not updated here, so a message goes out on each
						// tick whose value differs from it.
						get_time = get_time/1000;
                        if(m_curTime != get_time) {
                            Handler handler = mMultiView.getProcessHandler();
                            Message msg = new Message();
                            // Message 17 carries the device id, channel and the time cast to int
                            // seconds.
                            msg.what = 17;
                            Bundle data = new Bundle();
                            data.putLong("dvrId", mMultiView.nDeviceID);
                            data.putInt("channel", m_curChannel);
                            data.putInt("liveTime", (int) get_time);
                            msg.setData(data);
                            if (handler != null)
                                handler.sendMessage(msg);
                        }
					}
				}
			}
		}, 0, 50);
	}

	/**
	 * These codes are both the decoder handler's message kinds and the type argument of
	 * bufferInOut.
	 */
	public static final int DEQUEUE = 0;
    public static final int ENQUEUE = 1;

    public void startChannel() {
        m_isActive = true;
    }

    /**
     * While paused, bufferInOut drops every incoming frame but still returns true.
     */
    public void pauseChannel() {
        isPause = true;
        if (m_VideoDecoder != null) {
            m_VideoDecoder.pauseDecoder();
        }
    }

    public void resumeChannel() {
        LogUtils.d(TAG, "Received ResumeChannel");
        isPause = false;

        if (m_VideoDecoder != null)
        	m_VideoDecoder.resumeDecoder();
    }
    
    /**
     * Cancelling the Timer is final, and startTimer runs only in the constructor, so a stopped
     * tile sends no further time messages. The bitmap is recycled only when a decoder exists. Any
     * exception is logged and swallowed.
     */
    public void stopChannel()
    {
	    try {
	        innerTimer.cancel();
	        if(m_VideoDecoder != null)
	        {
	        	m_VideoDecoder.stopDecoder();
				if (m_curBitmap != null && !m_curBitmap.isRecycled())
				{
					m_curBitmap.recycle();
				}
	        }
	    } catch (Exception e) {
	    	LogUtils.w(" Exception : " + e.getMessage());
	    	e.printStackTrace();
		}
    }

    /**
     * ENQUEUE stores a copy of f; any other type copies the next buffered frame into f. Example:
     * after K, P1, P2 the list is [K,P1,P2] and positions 0–2 are flagged. Dequeues then return K,
     * then P1 (list becomes [K,P2]), then P2 (list [K]), and the next call returns false.
     */
    public synchronized boolean  bufferInOut(int type, StreamFrameData f) {
        if (type == ENQUEUE) {
            if (!isPause) {
                // The decoder is started only when it is neither running nor alive; if it is alive
                // but not running, this only logs.
                if (!m_VideoDecoder.isRun()) {
                    if (!m_VideoDecoder.isAlive()) {
                    	LogUtils.d(TAG, "isAlive");
                        m_VideoDecoder.startDecoder();
                    } else
                    {
                    	LogUtils.d(TAG, "run m_VideoDecoder = " + m_VideoDecoder);
                    	LogUtils.d(TAG, "run222222");
                    }
                } else if (m_VideoDecoder.getCodecType() != f.mCodecType) {
                    m_VideoDecoder.stopDecoder();
                    m_VideoDecoder = null;
                    m_VideoDecoder = new VideoDecoder(DecoderHandler, this);
                    m_VideoDecoder.startDecoder();
                }

                // A type 0 frame opens a new group only after the previous one has been dequeued
                // (flag 0 is cleared); otherwise it is dropped. A new group discards everything
                // buffered.
                if ((f.type == 0) && (streamStatus[0] == 0)) {
					StreamFrameData tempF = new StreamFrameData(0);
					StreamFrameData.FrameCopy(f, tempF);
                    myList.removeAll(myList);
                    myList.add(tempF);
                    streamInIndex = 1;
                    streamStatus[0] = 1;
                    for (int i = 1; i < gop; i++) {
                        streamStatus[i] = 0;
                    }
                    myListCount = 1;                	
                } else if (f.type == 1 && streamInIndex > 0 && streamInIndex < gop) {
					StreamFrameData tempF = new StreamFrameData(0);
					StreamFrameData.FrameCopy(f, tempF);
                    myList.add(tempF);
                    myListCount++;
                    streamStatus[streamInIndex] = 1;
                    streamInIndex++;
                }
            }
            // ENQUEUE reports true even when the frame was dropped or the tile is paused.
            return true;
        } else {
            // The type 0 frame is read from index 0 without removing it, and reading restarts at
            // position 1.
            if (streamStatus[0] == 1) {
                StreamFrameData.FrameCopy(myList.get(0), f);
                streamOutIndex = 1;
                streamStatus[0] = 0;
                return true;
            } else  if (streamOutIndex < gop) {
                if (streamStatus[streamOutIndex] == 1) {
                	
                   // Each read type 1 frame is removed, so index 1 always holds the oldest unread
                   // one.
                   if (streamInIndex > 1) {
                       StreamFrameData.FrameCopy(myList.get(1), f);                	                	
                       myList.remove(1);
                   }
                   streamStatus[streamOutIndex] = 0;
                   streamOutIndex++;
                   return true;
                } 
            }           
            return false;
        }
    }

    /**
     * These views are used by drawCurrentScreen; the overload below sets the GL view used by
     * native sessions and the timer.
     */
    public void setViewItem(ImageView imageView, TextView tvTitle, TextView tvTime) {
        m_ViewScreen = imageView;
        viewTitle = tvTitle;
        viewTime = tvTime;
    }
    
    public void setViewItem(OpenGLSurfaceView ov) {
        mOpenGLSurfaceView = ov;
    }

    public ChannelManager getChannelManager() {
        return mChannelManager;
    }

    /**
     * Does nothing without deviceInfo. Example title: live view of channel index 2, on the active
     * screen with audio, gives "Live CH[3][Audio On]" and a newline, followed by m_curTitle.
     */
    public void drawCurrentScreen()
    {
        if (mMultiView.deviceInfo == null)
		{
			LogUtils.w(" mMultiView.deviceInfo==null !!!!");
			return ;		
		}
		
		// In playback on a non-XMS DVR, a channel whose channelPB entry is 0 shows the video-loss
		// image and only the playback title.
		if (mChannelManager.isPlayback && mMultiView.deviceInfo.isDVR() && !DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1))
		{
			if (mMultiView.deviceInfo.channelPB[m_curChannel] == 0)
			{
				if (m_ViewScreen != null)
				{
					m_ViewScreen.setImageResource(R.drawable.vloss);
					m_ViewScreen.setBackgroundResource(R.drawable.vloss);			
				}			
	            String title = "Playback [" + mChannelManager.getSpeed() + "X]";			
                if(viewTitle != null && title != null){
                    viewTitle.setText(title);
                }
				return;
			}				
		}
		
		if (m_curBitmap != null && m_ViewScreen != null) {
			if (mMultiView.deviceInfo.isDVR())
			{
                // EPRONVR and VANGUARDS models render through the GL surface, so the ImageView is
                // left untouched for them.
                if(!mMultiView.deviceInfo.isDVR() || (!DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) && !DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1)))
                {
                    LogUtils.d(TAG, " drawCurrentScreen PlayScreen.this.m_curChannel = " + m_curChannel);
                    if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1) == false)
                    {
                        // On other non-XMS DVRs, the frame is shown only for channels whose
                        // channelMap entry is 1; other channels show black.
                        if (m_curChannel >= 0 && mMultiView.deviceInfo.channelMap[m_curChannel] == 1)
                        {
                            m_ViewScreen.setImageBitmap(m_curBitmap);
                        }
                        else
                        {
                            m_ViewScreen.setImageResource(R.drawable.black);
                        }
                    }
                    else
                    {
                        if (!m_isXMSNoData)
                        {
                            m_ViewScreen.setImageBitmap(m_curBitmap);
                        }
                    }
                }
			}
			else
			{
				m_ViewScreen.setImageBitmap(m_curBitmap);
			}
		}
        if (m_curTime != 0 && viewTime != null) {
        	// XMS DVRs also publish the time as the manager's playback time and format it with the
        	// user time zone; EPHD16PluseU uses the device default zone.
        	if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1) && mMultiView.deviceInfo.isDVR())
        	{
        		mChannelManager.playbackTime = m_curTime;
        		viewTime.setText(EFTimeZone.systemXMSTimeSecToString(m_curTime, mMultiView.deviceInfo.xmsUserTimezone));
        	}
        	else if(mMultiView.deviceInfo.isDVR() && DVRModelList.isEPHD16PluseU(mMultiView.deviceInfo.mModel_ID1)){
                viewTime.setText(EFTimeZone.systemTimeSecToString(m_curTime, TimeZone.getDefault()));
        	}
            else
            {
                viewTime.setText(EFTimeZone.systemTimeSecToString(m_curTime));
            }
        } else if (m_curTime == 0 && viewTime != null) {
            // A time of 0, as set by resetChannel, blanks the time text.
            viewTime.setText("");
        }
        // In playback at speed 2 the title begins "Playback [2X]", otherwise "Live ".
        String title = ((mChannelManager.isPlayback)?("Playback [" + mChannelManager.getSpeed() + "X]"):("Live "));
        
        if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1) && mMultiView.deviceInfo.isDVR())
        {
        	
        }
        else
        {
        	// XMS DVRs omit the channel tag.
        	title += "CH[" + (m_curChannel + 1) + "]";
        }
        
        if (mChannelManager.isAudio && mChannelManager.m_iActiveScreen == viewNum)
        	title += "[Audio On]";
    	title += "\n";
    	
        if (m_curTitle != null) {
            title += m_curTitle;
        }
        
        if(viewTitle != null && title != null){
            viewTitle.setText(title);
        }
    }

    /**
     * Bitmap.copy makes a separate mutable bitmap, so recycling one tile's bitmap leaves the other
     * intact; p must already have a bitmap.
     */
    public void copyContent(PlayScreen p) {
    	m_curBitmap = p.m_curBitmap.copy(p.m_curBitmap.getConfig(), true);
        m_curTime = p.m_curTime;
        m_curTitle = p.m_curTitle;
    }

    public void changeChannel(int _newChannel)
    {    	
        LogUtils.d(" _newChannel=" + _newChannel);

        // EPRONVR and VANGUARDS: stop the native session for the current mode, switch the channel,
        // then let the channel manager reopen this slot in the same mode.
        if(mMultiView.deviceInfo.isDVR() && (DVRModelList.isEPRONVR(mMultiView.deviceInfo.mModel_ID1) || DVRModelList.isVANGUARDS(mMultiView.deviceInfo.mModel_ID1)))
        {
            if(mOpenGLSurfaceView != null){
                mOpenGLSurfaceView.clearSurface();
            }
            if (isPlayback) {
                raysharpPlaybackStop();
            }
            else {
                raysharpPreviewStop();
            }

            // Set before the restart because the start methods put m_curChannel into their command
            // JSON.
            m_curChannel = _newChannel;

            LogUtils.d("#### EPRONVR: changeChannel()");
            if (isPlayback) {
                mChannelManager.playbackScreen(viewNum);
            }
            else {
            	mChannelManager.previewScreen(viewNum);
            }
            mChannelManager.viewModeChange(false);
        } else if (DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1) == false) {
            m_curChannel = _newChannel;
            if (m_VideoDecoder.isRun()) {
            	mChannelManager.pauseChannels();
            	m_VideoDecoder.restartSeq();
            }
            try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
            mChannelManager.channelUpdate();
            mChannelManager.resumeChannels();
            resetChannel();
        } else {
            // XMS also empties the frame group so that type 1 frames are refused until a new type
            // 0 frame arrives. The parser is then stopped and all channels restarted, with 600 ms
            // and 500 ms waits around the stop.
            LogUtils.d(TAG, " XMS changeChannel");
            if (m_VideoDecoder.isRun()) {
                mChannelManager.pauseChannels();
            	m_VideoDecoder.restartSeq();
            	streamInIndex = 0;
            	myList.removeAll(myList);
                streamStatus[0] = 0;
                for (int i = 1; i < gop; i++) {
                    streamStatus[i] = 0;
                }
            }
            try {
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mChannelManager.stopParser();
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }            
            mChannelManager.startChannels();            
    		resetChannel();
    		mChannelManager.resumeChannels();
        }

    }

    /**
     * Replaces the image with a black RGB_565 bitmap sized to the multi view when the view mode is
     * 1, and to the single view otherwise. It also clears the title and time, redraws, and clears
     * the GL surface if one is set, after a 200 ms wait.
     */
    public void resetChannel()  {
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
        Bitmap newBitmap;
        if (mMultiView.getViewMode() == 1) {
            newBitmap = Bitmap.createBitmap(mMultiView.m_MultiViewWidth, mMultiView.m_MultiViewHeight, Bitmap.Config.RGB_565);
        } else {
            newBitmap = Bitmap.createBitmap(mMultiView.m_SingleViewWidth, mMultiView.m_SingleViewHeight, Bitmap.Config.RGB_565);
        }
        newBitmap.eraseColor(Color.BLACK);
        m_curBitmap = newBitmap;
        m_curTitle = "";
        m_curTime = 0;
        drawCurrentScreen();
        if(mOpenGLSurfaceView != null)
        {
        	raysharpClearScreen();
        }
    }

    void raysharpPreviewStop() {
        // Acts only on an open session; isPlaying is cleared first so the timer stops reporting.
        if (previewSession != 0) {
            isPlaying = false;
            isAudioPlaying = false;

            // Id 0 detaches the surface from the session before the native stop.
            mOpenGLSurfaceView.SetPreviewID(0);
            JniHandler.rs_stop_preview(previewSession);
            JniHandler.rs_close_sound(previewSession);
            android.util.Log.i("======", "Playscreen stop preview:" + previewSession);
            previewSession = 0;

            // Unregistering drops this session's callback object so later native events no longer
            // reach this tile.
            JniHandler.setPreviewCb.remove(previewPlaybackCallbackObject);
            previewPlaybackCallbackObject = null;
        }
    }


    void raysharpPreviewStart(int streamType)        //1: sub stream, otherwise main stream
    {
        // Only one preview session per tile: any open one is stopped first.
        if (previewSession != 0) {
            raysharpPreviewStop();
        }
        try {
            JSONObject cmdObject = new JSONObject();

            cmdObject.put("channel", m_curChannel);
            cmdObject.put("stream type", streamType == 1 ? "sub stream" : "main stream");
            cmdObject.put("auto connect", true);

            // Each session gets its own callback object, which is the one later removed on stop or
            // failure.
            previewPlaybackCallbackObject = new PreviewPlaybackCallbackObject(this);

            previewSession = JniHandler.rs_start_preview(mMultiView.nDeviceID, cmdObject.toString(), previewPlaybackCallbackObject);
            mOpenGLSurfaceView.SetPreviewID(previewSession);

            JniHandler.setPreviewCb.add(previewPlaybackCallbackObject);
            android.util.Log.i("======", "Playscreen start preview:" + previewSession);
            // isPlaying stays false until the callback reports "open stream success".
            isPlayback = false;

        } catch (JSONException e) {
            android.util.Log.e("======", "Playscreen start preview error : " + e.getMessage());
        }
    }

    void raysharpPlaybackStop() {
        // Mirrors raysharpPreviewStop for the remote playback session and its callback set.
        if (playbackSession != 0) {
            isPlaying = false;
            isAudioPlaying = false;

            mOpenGLSurfaceView.SetPreviewID(0);
            JniHandler.rs_stop_playback(playbackSession);
            JniHandler.rs_close_sound(playbackSession);
            playbackSession = 0;

            JniHandler.setPlaybackRemoteCb.remove(previewPlaybackCallbackObject);
            previewPlaybackCallbackObject = null;
        }
    }

    void raysharpClearScreen()
    {
    	mOpenGLSurfaceView.clearSurface();
    }

    //beginMillis format : 1565600400000 (millisecond)
    void raysharpPlaybackStart(long beginMillis, int streamType)        //1: sub stream, otherwise main stream
    {
        // Only one playback session per tile: any open one is stopped first.
        if (playbackSession != 0) {
            raysharpPlaybackStop();
        }

        try {
            // The search window runs one calendar day from beginMillis in the device time zone.
            // For example, a start at 08:00:00 ends at 08:00:00 the next day, both formatted
            // yyyy-MM-dd HH:mm:ss. TimeZone.getTimeZone returns GMT for an unknown ID.
            Calendar c = Calendar.getInstance();
            TimeZone timeZone = TimeZone.getTimeZone(mMultiView.deviceInfo.strTimezone);
            c.setTimeInMillis(beginMillis);
            c.setTimeZone(timeZone);
            Calendar endCal = (Calendar)c.clone();
            endCal.add(Calendar.DAY_OF_MONTH,1);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setTimeZone(timeZone);

            JSONObject cmdObject = new JSONObject();
            cmdObject.put("channel",m_curChannel);
            cmdObject.put("stream type", streamType == 1 ? "sub stream" : "main stream");
            cmdObject.put("record type",1);
            cmdObject.put("begin time", sdf.format(c.getTime()));
            cmdObject.put("end time", sdf.format(endCal.getTime()));

            previewPlaybackCallbackObject = new PreviewPlaybackCallbackObject(this);
            playbackSession = JniHandler.rs_start_remote_playback(mMultiView.nDeviceID, cmdObject.toString(), previewPlaybackCallbackObject);
            mOpenGLSurfaceView.SetPreviewID(playbackSession);

            JniHandler.setPlaybackRemoteCb.add(previewPlaybackCallbackObject);
            // Marks the mode so changeChannel later stops and reopens playback rather than
            // preview.
            isPlayback = true;

            android.util.Log.e("======", "Playscreen start playbackScreen:" + playbackSession);

        } catch (Exception e) {
            android.util.Log.e("======", "Playscreen playbackScreen error:" + e.getMessage());
        }
    }

    /**
     * Receives native status messages for one session and updates the outer tile's fields
     * directly; statuses other than the ones handled are ignored.
     */
    class PreviewPlaybackCallbackObject implements PreviewCbListener, PlaybackRemoteCbListener
    {
        PlayScreen playScreen = null;

        PreviewPlaybackCallbackObject(PlayScreen obj) {
            playScreen = obj;
        }

        /**
         * Failure clears the session id so a later start won't try to stop it. Success sets
         * isPlaying, which enables the timer, posts message 15 and reapplies the manager's audio
         * setting.
         */
        @Override
        public void previewCallback(String message, Object p) {
            try {
                JSONObject obj = new JSONObject(message);

                if(obj.has("status"))
                {
                    String status = obj.getString("status");
                    if(status!=null){
                        if(status.equals("open stream failed"))
                        {
                            android.util.Log.i("===", "Playscreen previewCallback open stream failed:" + previewSession);

                            // Refers to the tile's current callback field, which is this object
                            // while the session is the latest one started.
                            JniHandler.setPreviewCb.remove(previewPlaybackCallbackObject);
                            previewPlaybackCallbackObject = null;
                            previewSession = 0;
                            isPlaying = false;
                            isAudioPlaying = false;
                        }
                        else if(status.equals("open stream success"))
                        {
                            isPlaying = true;

                            Handler handler = mMultiView.getProcessHandler();
                            Message msg = new Message();
                            msg.what = 15;
                            if (handler != null)
                                handler.sendMessage(msg);

                            if(mChannelManager!=null)
                            {
                                mChannelManager.audioOnOff(mChannelManager.isAudio);
                            }
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same handling for remote playback, except that success posts message 26 and failure
         * clears playbackSession.
         */
        @Override
        public void playbackRemoteCallback(String message, Object p) {
            try {
                JSONObject obj = new JSONObject(message);

                if(obj.has("status"))
                {
                    String status = obj.getString("status");
                    if(status!=null){
                        if(status.equals("open stream failed"))
                        {
                            JniHandler.setPlaybackRemoteCb.remove(previewPlaybackCallbackObject);
                            previewPlaybackCallbackObject = null;
                            playbackSession = 0;
                            isPlaying = false;
                            isAudioPlaying = false;
                        }
                        else  if(status.equals("open stream success"))
                        {
                            isPlaying = true;

                            Handler handler = mMultiView.getProcessHandler();
                            Message msg = new Message();
                            msg.what = 26;
                            if (handler != null)
                                handler.sendMessage(msg);

                            if(mChannelManager!=null) {
                                mChannelManager.audioOnOff(mChannelManager.isAudio);
                            }
                        }

                        else  if(status.equals("preivew closed"))
                        {
                        }
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
