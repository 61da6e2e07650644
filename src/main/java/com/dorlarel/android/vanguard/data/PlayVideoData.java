/*
 * Ties one channel number to the OpenGLSurfaceView that shows it, plus playback and paused flags
 * that callers change through setters. The view is held by reference, not copied.
 */
package com.dorlarel.android.vanguard.data;

import com.dorlarel.android.vanguard.widget.OpenGLSurfaceView;

public class PlayVideoData {
	
	private int channel;
	
	private OpenGLSurfaceView openGLSurfaceView;
	
	private boolean isPlayback;
	
	private boolean isPaused;
	
	/**
	 * A new instance starts as not playback and not paused; callers must set either flag
	 * afterwards to change that.
	 */
	public PlayVideoData(int channel, OpenGLSurfaceView openGLSurfaceView){
		this.channel = channel;
		this.openGLSurfaceView = openGLSurfaceView;
		this.isPlayback = false;
		this.isPaused = false;
	}

	public int getChannel() {
		return channel;
	}

	public void setChannel(int channel) {
		this.channel = channel;
	}

	public OpenGLSurfaceView getOpenGLSurfaceView() {
		return openGLSurfaceView;
	}

	public void setOpenGLSurfaceView(OpenGLSurfaceView openGLSurfaceView) {
		this.openGLSurfaceView = openGLSurfaceView;
	}
	
	public void setIsPlayback(boolean _isPlayback){
		isPlayback = _isPlayback;
	}
	
	public boolean getIsPlayback(){
		return isPlayback;
	}
	
	public void setIsPaused(boolean _isPaused){
		isPaused = _isPaused;
	}
	
	public boolean getIsPaused(){
		return isPaused;
	}
}
