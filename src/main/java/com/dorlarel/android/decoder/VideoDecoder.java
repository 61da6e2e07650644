/*
 * Decodes a live video stream on its own thread. Frames are pulled from PlayScreen.bufferInOut
 * into a reused StreamFrameData and decoded by native code into m_VideoBitmap. The result is
 * copied into PlayScreen.m_curBitmap with time, time zone, channel and title, and announced by
 * posting message what 1 to the handler, or what 0 when decoding or start-up fails. startDecoder
 * must run first: it sizes the bitmap, initialises the native decoder and calls Thread.start,
 * which Java allows only once per thread object. stopDecoder clears m_Run, interrupts, waits on
 * m_isDecoding and recycles the bitmap, while pauseDecoder and resumeDecoder only toggle a flag
 * that the loop and both decode methods poll.
 */
package com.dorlarel.android.decoder;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.model.CameraModelList;
import com.dorlarel.android.ap.mobilefocuspluses.model.DVRModelList;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.ui.PlayScreen;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.StreamFrameData;

import java.io.IOException;
import java.nio.ByteBuffer;

public class VideoDecoder extends Thread implements Runnable{
	private static final Class<VideoDecoder> TAG = VideoDecoder.class;
	static 
	{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("videojni");
	}
	/**
	 * Values of StreamFrameData.type that run branches on; once the first key frame has passed,
	 * any type other than MJFRAME takes the same path as I- and P-frames.
	 */
	private static final int IFRAME = 0;
	private static final int PFRAME = 1;
	private static final int MJFRAME = 2;
	/**
	 * Target of the native decoder, created in startDecoder and passed to nativeInitVideo;
	 * decodeFrame hands the screen a copy of it per frame, and stopDecoder recycles it.
	 */
	private  Bitmap m_VideoBitmap = null;
	private Handler m_Handler = null;
	private volatile boolean m_Run = false;
	private PlayScreen m_PlayScreen = null;
	private MultiView mMultiView = null;
	private StreamFrameData m_StreamFrameData = new StreamFrameData();
	/**
	 * Static, so it wraps the videoBuf of whichever instance is constructed first and is then
	 * shared by every later instance; decodeMJFrame copies pixels from it.
	 */
	private static ByteBuffer m_ByteBuffer;
	/**
	 * While true, run drops frames until an I-frame or MJPEG frame arrives; startDecoder and
	 * restartSeq set it and run clears it.
	 */
	private volatile boolean m_isFirstRun = true;
	private volatile boolean m_isPause = false;
	/**
	 * Set at the start of run and cleared after its loop exits; stopDecoder polls it to decide
	 * when the bitmap may be recycled.
	 */
	protected volatile boolean m_isDecoding = false;
	/**
	 * Stays -1 until startDecoder's native init succeeds, and is reset to -1 by stopDecoder.
	 */
	private int mCodecType = -1;
	
	
	/**
	 * The MultiView is read from the screen, so screen must be non-null with mMultiView already
	 * set.
	 */
	public VideoDecoder(Handler handler, PlayScreen screen)
	{
		this.m_PlayScreen = screen;
		this.mMultiView = this.m_PlayScreen.mMultiView;
		this.m_Handler = handler;
		if(m_ByteBuffer == null)
		{
			m_ByteBuffer = ByteBuffer.wrap(m_StreamFrameData.videoBuf);
		}
	}

	public boolean isRun()
	{
		return m_Run;
	}
	/**
	 * Takes effect at the loop's next check; a frame already inside decodeFrame may be dropped at
	 * one of its pause checks instead of being published.
	 */
	public void pauseDecoder()
	{
		m_isPause = true;
	}
	public void resumeDecoder()
	{
		m_isPause = false;
	}
	public int getCodecType()
	{
		return this.mCodecType;
	}
	/**
	 * Teardown order: clear the flags so the loop exits, interrupt to cut short a 50 ms sleep,
	 * wait, interrupt again, then recycle the bitmap only if the loop has finished, so it is not
	 * recycled under a decode that is still running.
	 */
	public void stopDecoder()
	{
		int i;
	  	m_Run = false;
	  	m_isPause = false;
    	
	  	try
    	{
    		this.interrupt();
    	}
    	catch ( Exception Ex ) 
    	{
    		LogUtils.w( " Exception:" + Ex.getMessage() );
  	    	Ex.printStackTrace();
        } 
	  	
	  	//等待解码循环结束
    	
    	i = 100;
    	// Polls at most 100 times with 10 ms sleeps, so stopDecoder returns after roughly one
    	// second even if the loop is still inside a native call.
    	while(m_isDecoding && i>0)
    	{
    		try
    		{
    			Thread.sleep(10);
    		}
    		catch(Exception ex)
    		{
    		}
    		
    		i--;
    	}
     	
    	//停止此线程
    	try
    	{
    		this.interrupt();
    	}
    	catch ( Exception Ex ) 
    	{
    		LogUtils.w( " Exception:" + Ex.getMessage() );
  	    	Ex.printStackTrace();
        } 
    	
    	if(m_isDecoding)
    	{
    		LogUtils.d(TAG, "Decoder still not stoped.");
    	}
    	
    	// Uses the same monitor as decodeFrame and decodeMJFrame, so recycling cannot overlap the
    	// bitmap copy; if the loop has not finished, the bitmap is left unrecycled.
    	synchronized(this)
    	{
    		if( m_VideoBitmap != null && !m_isDecoding)
    		{
    			if (!m_VideoBitmap.isRecycled()) 
    			{
    				m_VideoBitmap.recycle();
    			}
    		}
    	}
    	
    	mCodecType = -1;
	}


	/**
	 * On any failure this posts message what 0, leaves m_Run false and does not start the thread.
	 */
	public void startDecoder()
	{
		m_Run = true;
		m_isFirstRun = true;
			try
			{
        	   LogUtils.d(TAG, "mMultiView.multiViewWidth = " +  mMultiView.m_MultiViewWidth);
			   LogUtils.d(TAG, "mMultiView.multiViewHeight = " + mMultiView.m_MultiViewHeight);
			   
        	   // View mode 1 sizes the bitmap to the multi-view area and any other mode to the
        	   // single-view area; RGB_565 takes two bytes per pixel, so 640x480 needs 614400
        	   // bytes.
        	   if(mMultiView.getViewMode() == 1)
        	   {
        		   m_VideoBitmap = Bitmap.createBitmap(mMultiView.m_MultiViewWidth, mMultiView.m_MultiViewHeight, Bitmap.Config.RGB_565);
        	   }
        	   else
        	   {
        		   m_VideoBitmap = Bitmap.createBitmap(mMultiView.m_SingleViewWidth, mMultiView.m_SingleViewHeight, Bitmap.Config.RGB_565);
        	   }
        	
        	   LogUtils.d(TAG, "mMultiView.deviceInfo.mCodecType = " +  mMultiView.deviceInfo.mCodecType);
			   // A negative return means the native decoder could not be set up for this view
			   // number and codec; zero or more counts as success.
			   int iInitRet = this.nativeInitVideo(m_VideoBitmap, m_PlayScreen.viewNum, mMultiView.deviceInfo.mCodecType);
			   if(iInitRet < 0)
			   {
	        	   this.m_Handler.sendMessage(Message.obtain((Handler) this.m_Handler, 0, null));
	        	   m_Run = false;
	        	   return;
			   }
			
			   mCodecType = mMultiView.deviceInfo.mCodecType;
			
			   // Thread.start throws IllegalThreadStateException on a second call, which the catch
			   // below turns into a failure message, so a stopped decoder cannot be restarted and
			   // needs a new instance.
			   this.start();
		} 
		catch (Exception ex) 
		{
			LogUtils.e(" Exception:" + ex.getMessage());
      	    ex.printStackTrace();
      	    m_Run = false;
      	    this.m_Handler.sendMessage(Message.obtain((Handler) this.m_Handler, 0, null));
		} 
	}
	/**
	 * Forces resynchronisation: run discards incoming frames again until the next I-frame or MJPEG
	 * frame.
	 */
	public void restartSeq()
	{
		m_isFirstRun = true;
		
		
	}	
	
	/**
	 * Message what 1 tells the handler that m_curBitmap and its metadata hold a new frame.
	 */
	private void processBitmapEntity() throws IOException
	{
		// Send it
		this.m_Handler.sendMessage(Message.obtain((Handler) this.m_Handler, 1, null));
        
	}
	/**
	 * Message what 0 tells the handler that a frame or start-up failed.
	 */
	private void processNullEntity() throws IOException
	{
		// Send it
		this.m_Handler.sendMessage(Message.obtain((Handler) this.m_Handler, 0, null));
        
	}
    
     
	@Override
	public void run()
	{
		m_isDecoding = true;
        // Loop
        while(m_Run == true)
        {
        	  // While paused, the loop sleeps 50 ms per pass without calling bufferInOut, so this
        	  // thread takes no frames from PlayScreen.
        	  if(m_isPause)
        	  {
         		 try
           		 {
          		 	Thread.sleep(50);
          		 }
          		 catch ( InterruptedException e )
          		 {
          		 	 e.printStackTrace();
           		 }
         		 
         		 continue;
    			     
        	  }
        	  // bufferInOut with first argument 0 fills m_StreamFrameData in place; false means
        	  // nothing is available, so the thread sleeps 50 ms before asking again.
        	  if(m_PlayScreen.bufferInOut(0, m_StreamFrameData) == false)
        	  {
         		 try
           		 {
          		 	Thread.sleep(50);
          		 }
          		 catch ( InterruptedException e )
          		 {
          		 	 e.printStackTrace();
           		 }
         		 
         		 continue;
        	  }

        	  // Checked again because a pause may begin while bufferInOut runs; the frame just
        	  // fetched is then dropped.
        	  if(m_isPause)
        	  {
        		 try
           		 {
          		 	Thread.sleep(50);
          		 }
          		 catch ( InterruptedException e )
          		 {
          		 	 e.printStackTrace();
           		 }
        		 continue;
    		     
        	  }	        	  
        	  
        	  
        	  // Until the first key frame, P-frames and other types are discarded; for types P, P,
        	  // I, P the first two are dropped, then the I-frame and the following P-frame are
        	  // decoded.
        	  if(m_isFirstRun)
        	  {
	        	  if(m_StreamFrameData.type == IFRAME)
	        	  {
	        		  if(m_StreamFrameData.mCodecType != 0x60 && m_StreamFrameData.mCodecType >= 0x30 && m_StreamFrameData.mCodecType <= 0x3f)
			          {
	        			  //编码类型0x30-0x3f的流开头数据需要跳过
	        			  m_StreamFrameData.SkipData();
			          }
	        		  decodeFrame();
	        		  m_isFirstRun = false;
	        	  }
	        	  if(m_StreamFrameData.type == MJFRAME)
		          {
	        		  decodeFrame();
	        		  m_isFirstRun = false;
		          }
	        	  
        	  }
        	  else
        	  {
        		  // After the first key frame every frame is decoded, with the codec-range skip
        		  // applied to all but MJPEG frames.
        		  if(m_StreamFrameData.type == MJFRAME)
		          {
	        		  decodeFrame();
		          }
	        	  else
	        	  {
	        		  if(m_StreamFrameData.mCodecType != 0x60 && m_StreamFrameData.mCodecType >= 0x30 && m_StreamFrameData.mCodecType <= 0x3f)
					  {
			        	  //编码类型0x30-0x3f的流开头数据需要跳过
			        	  m_StreamFrameData.SkipData();
					  }
	        		  decodeFrame();
	        		 
	        	  }
        	  }
       }

       m_isDecoding = false;
       
	}
	
 

	/**
	 * Copies raw pixels from the shared m_ByteBuffer straight into m_curBitmap without native
	 * decoding, publishes the frame's time, time zone and channel, and posts what 1; m_curBitmap
	 * must be non-null, and the buffer must hold enough bytes to fill it.
	 */
	void decodeMJFrame()
	{
		synchronized(this)
		{
			LogUtils.d(TAG, " decodeMJFrame");
			int size = 0;
			if(mMultiView.deviceInfo.isDVR() && !DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1))
			{
				size = m_StreamFrameData.size - m_StreamFrameData.title_len;
			}
			else
			{
				size = m_StreamFrameData.size;
			}
			if(m_isPause)
			{
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				return;
			}
			if(m_isPause)
			{
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				return;
			}
			synchronized(this)
			{
				try
				{
					m_PlayScreen.m_curBitmap.copyPixelsFromBuffer(m_ByteBuffer);
					m_PlayScreen.m_curTime = m_StreamFrameData.time;
					m_PlayScreen.m_curTimeZone = m_StreamFrameData.timezone;
					m_PlayScreen.m_iChannel = m_StreamFrameData.channel;
					if(m_isPause)
					{
						try 
						{
							Thread.sleep(50);
						} 
						catch (InterruptedException e) 
						{
							e.printStackTrace();
						}
						return;
					}
					this.processBitmapEntity();
				}
				catch(OutOfMemoryError ex)
				{
					ex.printStackTrace();
				}
				catch (IOException ex) 
				{
					ex.printStackTrace();
				} 
			}
		}
	}
	/**
	 * Decodes the current frame with the native entry point chosen by view number, then either
	 * publishes a copy of the bitmap with its metadata and posts what 1, or posts what 0 for a
	 * non-positive result; a pause seen between steps discards the frame without any message.
	 */
	void decodeFrame()
	{
		synchronized(this)
		{
			int size = 0;
			// For DVR models other than XMS, the title bytes are left out of the length given to
			// the decoder; size 5000 with title_len 32 passes 4968.
			if(mMultiView.deviceInfo.isDVR() && !DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1))
			{
				size = m_StreamFrameData.size - m_StreamFrameData.title_len;
			}
			else
			{
				size = m_StreamFrameData.size;
			}
			
			if(m_isPause)
			{
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				return;
			}
			// Stays -1 when viewNum is outside 0 to 3, because no case matches, so that frame ends
			// in processNullEntity.
			int errorCode = -1;
           
			synchronized(this)
			{
				switch(m_PlayScreen.viewNum)
				{
					case 3:
					{
						errorCode = this.nativeDecodeVideo3(m_StreamFrameData.videoBuf, size, m_PlayScreen.viewNum);
						break;
					}
					case 2 :
					{
						errorCode = this.nativeDecodeVideo2(m_StreamFrameData.videoBuf, size, m_PlayScreen.viewNum);
						break;
					}
					case 1 :
					{
						errorCode = this.nativeDecodeVideo1(m_StreamFrameData.videoBuf, size, m_PlayScreen.viewNum);
						break;
					}
					case 0 :
					{
						errorCode = this.nativeDecodeVideo(m_StreamFrameData.videoBuf, size, m_PlayScreen.viewNum);
						break;
					}
				}
			}
			if(m_isPause)
			{
				try 
				{
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				return;
			}
			synchronized(this)
			{
				try
				{
					// Any positive code, 661 included, counts as a decoded frame; 661 also sets
					// the static PlayScreen.m_isXMSNoData flag, and every other positive code
					// clears it.
					if(errorCode > 0)
					{
						if(errorCode == 661)
						{
							PlayScreen.m_isXMSNoData = true;
						}
						else
						{
							PlayScreen.m_isXMSNoData = false;
						}
						// A fresh mutable copy is made for each frame, so the screen's bitmap is
						// separate from the one the native decoder writes into; if the copy runs
						// out of memory, the catch below drops the frame without a message.
						m_PlayScreen.m_curBitmap = m_VideoBitmap.copy(m_VideoBitmap.getConfig(), true);
						m_PlayScreen.m_curTime = m_StreamFrameData.time;
						m_PlayScreen.m_curTimeZone = m_StreamFrameData.timezone;
						m_PlayScreen.m_iChannel = m_StreamFrameData.channel;
						
						// The title source depends on the device kind: DVRs other than XMS use
						// title only when title_len is positive, cameras of stream type 1 use tag,
						// and all other cases keep the previous m_curTitle.
						if(mMultiView.deviceInfo.isDVR())
						{
							if(DVRModelList.isXMS(mMultiView.deviceInfo.mModel_ID1) == false)
							{
								if(m_StreamFrameData.title_len > 0)
								{
									m_PlayScreen.m_curTitle = m_StreamFrameData.title;
								}
							}
						}
						else
						{
							if(CameraModelList.getStreamType(mMultiView.deviceInfo.mModel_ID1) == 1)
							{
								m_PlayScreen.m_curTitle = m_StreamFrameData.tag;
							}
						}
						
						if(m_isPause)
						{
							try 
							{
								Thread.sleep(50);
							} 
							catch (InterruptedException e) 
							{
								e.printStackTrace();
							}
							return;
						}
						this.processBitmapEntity();
						
						
					}
					else
					{	
						LogUtils.d(TAG, "DecodeVideo return errorCode:" + errorCode);
						
						this.processNullEntity();
					}
				 }
				 catch(OutOfMemoryError ex)
				 {
					 ex.printStackTrace();
				 }
				 catch(IOException e)
				 {
					 e.printStackTrace();
				 }
			}
		}
	}
	
    
    private native int nativeInitVideo(Object bitmap, int iViewNum, int iCodecID);
    private native int nativeDecodeVideo1(byte[] in,  int insize, int viewnum);
    private native int nativeDecodeVideo2(byte[] in,  int insize, int viewnum);
    private native int nativeDecodeVideo3(byte[] in,  int insize, int viewnum);
    private native int nativeDecodeVideo(byte[] in,  int insize, int viewnum);
    private native int nativeDestroyVideo(int iViewNum);
}
