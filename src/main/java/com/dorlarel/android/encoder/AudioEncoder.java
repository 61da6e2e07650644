/*
 * Captures microphone audio on its own thread, encodes it through native code and hands each
 * encoded chunk to the device's ChannelManager for two-way audio. The constructor takes the codec
 * from the device's avformat, and startEncoder initialises the native encoder with audioData's
 * parameters, starting the thread only when that succeeds. stopEncoder clears the flag that run
 * polls, after which run stops the recorder and destroys the native encoder.
 */
package com.dorlarel.android.encoder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.AudioData;

import java.io.File;
import java.util.Arrays;

public class AudioEncoder extends Thread implements Runnable {

	private static final Class<AudioEncoder> TAG = AudioEncoder.class;
	
	static 
    {
        System.loadLibrary("audioencoderjni");
    }

	private volatile boolean mRun = false;
	private AudioData audioData = new AudioData();

	protected byte[] mAudioFrame = new byte[6000];
	private byte[] m_adpcmBuf = new byte[164];
	private byte[] m_g711Buf = new byte[320];
	
	private AudioTrack mAudioTrack = null;
	private MultiView  mMultiView = null;
	private ChannelManager mChannelManager;
	
	AudioRecord audioRecord = null;
	
	public AudioEncoder(MultiView multiView)
	{
		this.mMultiView = multiView;
		mChannelManager = this.mMultiView.m_ChannelManager;
		audioData.setCodecType(mMultiView.deviceInfo.avformat);
		LogUtils.d( " mMultiView.deviceInfo.avformat=" + mMultiView.deviceInfo.avformat);
	}
	
	/**
	 * Returns false and starts nothing when nativeInitAudio returns a negative value; as with any
	 * Thread, a second successful call would throw from start.
	 */
	public boolean startEncoder()
	{
		boolean bInitRet = false;
		LogUtils.d( " audioData.mCodecType=" + audioData.mCodecType + " , audioData.srate=" + audioData.srate
				+ " , audioData.balign=" + audioData.balign + " , audioData.size" + audioData.size);
		//Initialize audio codec process
		int iInitAudioCodecRS = nativeInitAudio(audioData.mCodecType, audioData.srate,audioData.bps,audioData.balign,audioData.size);
		if( iInitAudioCodecRS >=0 )
		{	   	 
			LogUtils.d( " audio startEncoder , iInitAudioCodecRS=" + iInitAudioCodecRS);
			mRun = true;
			start();
			bInitRet = true;
		}
		return bInitRet;
	}
	
	/**
	 * Only clears the flag: the loop sees it after its current blocking read returns, and cleanup
	 * happens on the encoder thread, not here.
	 */
	public void stopEncoder()
	{
		mRun = false;
		
	}
	
	@Override
	public void run()
	{
		
		// Capture is fixed at 8000 Hz mono 16-bit PCM, and each read asks for the minimum buffer
		// size the platform reports for that format.
		int bufferSizeInBytes = AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000,AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeInBytes);
		
		byte[] buffer = new byte[bufferSizeInBytes];
		byte[] audio_data = new byte[bufferSizeInBytes];
		byte[] nullbuf = new byte[bufferSizeInBytes];
		int datasize  = 0;
		int iOutbuf_len = 0;
		
		audioRecord.startRecording();
		
		while (! Thread.currentThread().isInterrupted() && mRun) 
		{
        	
        	datasize = audioRecord.read( buffer, 0, bufferSizeInBytes);
        	// nullbuf is zeroed on each pass so bytes past a short read are zero, and only
        	// datasize bytes go to the encoder; negative read results are error codes and are
        	// skipped.
        	Arrays.fill(nullbuf, (byte)0);
        	if(datasize >= 0)
            {
        		System.arraycopy(buffer,0,nullbuf,0,datasize);
        		iOutbuf_len = nativeEncodeAudio(nullbuf,audio_data,datasize);
        		if(iOutbuf_len > 0)
        		{
        			// Only a positive encoded length is forwarded, so an empty encoder output
        			// sends nothing.
        			mChannelManager.twowayBufferInOut(1, audio_data, iOutbuf_len);
        		}
            }
		}
		
		audioRecord.stop();
		audioRecord.release();
		audioRecord = null;
		
		nativeDestroyAudio();
	}
	
	 // Declare native functions
    private native int nativeInitAudio(int in_codecid, int in_srate, int in_bps, int in_balign, int in_size);
	private native int nativeEncodeAudio(byte[] inbuf,byte[] pcm_data,int in_left);
	private native int nativeDestroyAudio();
	
	File recordingFile;
	
}
