/*
 * Pulls a packetised audio, metadata and video stream from an HTTP GET. It passes the audio to the
 * channel manager and rebuilds video frames for the target PlayScreen. run loops on a worker
 * thread: it waits out pauses and reopens the request when the playback mode changes or a header
 * is bad. For each packet it reads a 10-byte header, then the audio and metadata bodies, then the
 * video part. The lengths and flags that readHeader stores are shared state read by run and
 * readFrameHeader, so readHeader must run first for every packet.
 */
package com.dorlarel.android.net;

import android.os.Handler;
import android.os.Message;

import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.ui.PlayScreen;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The PARA Stream parser. Receives the PARA raw data over HTTP and delivers
 * audio to the channel manager and video frames to each PlayScreen.<BR>
 * 
 */
public class PARAStreamParser extends StreamParser implements Runnable {

	protected final String TAG ="plusPARAStreamParser";
	
	/**
	 * Sized to the 6000-byte audio limit that readHeader enforces, so one packet's audio always
	 * fits.
	 */
	protected byte[] bAudioBuf = new byte[6000];
	/**
	 * Metadata bytes land here so they are consumed from the stream; readHeader caps nMetaLen at
	 * 3000.
	 */
	protected byte[] bMetaBuf = new byte[3000];
    /**
     * Packet flags from the header's first byte: 0x80 start, 0x00 middle, 0x40 end; 0xC0 passes
     * the flag check but leaves all three false, so its video is appended like a middle packet.
     */
    boolean bStart = false;
    boolean bEnd = false;
    boolean bMiddle = false;
    
    /**
     * Body lengths of the current packet, set by readHeader and bounded there before run reads
     * them.
     */
    int nAudioLen = 0;
    int nMetaLen = 0;
    int nVideoLen = 0;
    /**
     * Bytes of the current frame gathered in mInputVideoBuf so far; reset to 0 on each start
     * packet and compared with the frame header size on the end packet.
     */
    int nFrameSize = 0;
    int nTotalFrameSize = 0;
    
    int controlLen =0;    
    int firstPlay = 0;
    int nSkipSize = 0;
    byte[] bPayloadSize = new byte[4];
    
    /**
     * Frame assembly buffer; readHeader refuses any packet whose video part would run past its
     * 524800 bytes.
     */
    private byte[] mInputVideoBuf = new byte[524800];
    
    /**
     * Reused for every frame: readFrameHeader fills its fields and setupVideoBuf copies the
     * assembled bytes into its videoBuf.
     */
    private StreamFrameData mFrameData = new StreamFrameData();    
    private AudioData mAudioData = new AudioData();
    /**
     * Playback mode the open stream was requested for; run compares it with chMgr.isPlayback to
     * decide when to reconnect.
     */
    private boolean isPlayback = false;
    private CloseableHttpClient m_aHttpClient = null;
    /**
     * Kept so the response can be closed on reconnect and when run ends.
     */
    private CloseableHttpResponse m_aHttpResponse = null;
    
	public PARAStreamParser(Handler handler, MultiView mview) {
		super(handler, mview);
		
		// The HTTP client gets the device credentials only on the new code base; otherwise it is
		// built without them.
		if ( mMultiView.deviceInfo.isNewCodebase == true )
			m_aHttpClient = NetUtils.getHttpClient( mMultiView.deviceInfo.serverUser, mMultiView.deviceInfo.serverPass );
	   	else
	   		m_aHttpClient = NetUtils.getHttpClient( null, null );
	}

	public void run() {
		m_isPlaying = true;
		BufferedInputStream inStream = null;
        while (mRun) {
        	
            // A false from pauseBySleep ends the parser as well as the pause.
            while (mStreamPause) {
                if (!NetUtils.pauseBySleep(100L)) {
                    mRun = false;
                    break;
                }
            }
                
            // Switching between live and playback needs a request with different parameters, so
            // the stream and response are dropped and the loop below opens new ones.
            if ( chMgr.isPlayback != isPlayback ) {
                closeStreamSocket( inStream );
                inStream = null;
                if ( null != m_aHttpResponse ) {
	                try {
	                    m_aHttpResponse.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					m_aHttpResponse = null;
                }
				isPlayback = chMgr.isPlayback;
			}

            // Retries until a session ID is obtained and getStreamSocket returns a stream; a
            // non-200 reply or an exception yields null and another pass.
            while ((inStream == null) && mRun) {
                if ( chMgr.getNewSessionID() ) {
                	inStream = getStreamSocket();
                	LogUtils.d(" we got new inStream ");
                }
            }
            
            if (!mRun) {
                break;
            }
    
            // A failed header means the stream is out of step or gone, so it is closed and the
            // next pass opens a new one.
            if (!readHeader(inStream)) {
                if (inStream != null) {
                    closeStreamSocket(inStream);
                    inStream = null;
                    if ( null != m_aHttpResponse ) {
		                try {
		                    m_aHttpResponse.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						m_aHttpResponse = null;
                    }                        
                }
                continue;
            }
    
            if (!mRun) {
                break;
            }

			// Audio is passed on at once, before any video of the same packet is read.
			if ( nAudioLen > 0) {
				NetUtils.readNByte(bAudioBuf, 0, nAudioLen, inStream);
				setUpAudioBuf();
			}
										
			// Reading the metadata keeps the stream aligned on the video part and the next header.
			if ( nMetaLen > 0) {
				NetUtils.readNByte(bMetaBuf, 0, nMetaLen, inStream);
			}
			
			if ( nVideoLen > 0) {
				// A start packet begins with the 32-byte frame header; other packets append raw
				// frame bytes at nFrameSize, which readHeader has already checked will fit.
				if (bStart) {
					readFrameHeader(inStream);
				}
				else {
					NetUtils.readNByte(mInputVideoBuf, nFrameSize, nVideoLen, inStream);
					nFrameSize += nVideoLen;
				}
			}
            
            if (!mRun) {
                break;
            }

            // Frames are delivered only on an end packet; message 9 goes to the handler after
            // every end packet, even when the frame is skipped or the packet has no video.
            if ( bEnd ) {
            	if ( nVideoLen > 0 ) {
            		if ( !setupVideoBuf() )
            			LogUtils.d(" Skipping this packet");
            		else if(firstRun) {
            			processStreamStart( mFrameData );
            			firstRun = false;
            		}
            	}
            	mHandler.sendMessage(Message.obtain(mHandler, 9, null));
            }
        }

        LogUtils.d(" Stop the Stream");
        if (inStream != null)
            closeStreamSocket(inStream);
		try {
	        if ( null != m_aHttpResponse ) {
                m_aHttpResponse.close();
                m_aHttpResponse = null;
	        }
		} catch (IOException e) {
			e.printStackTrace();
		}        
        
        m_isPlaying = false;
    }
            
    /**
     * Hands a complete frame to its screen. Returns false if the collected byte count differs from
     * the header size (e.g. 1000 collected for a size of 1200) or if size or title length is out
     * of range; title_len comes from a signed byte, so header values above 127 arrive negative and
     * are refused here.
     */
    boolean setupVideoBuf() {
    	if ( nFrameSize != mFrameData.size ) {
    		LogUtils.d(TAG, " Frame size miss match!! nFrameSize (" + nFrameSize + ") vs mInputHeaderBuf.size("+mFrameData.size+")");
    		return false;
    	}
    	
    	if ( mFrameData.size < 0 || mFrameData.size > mInputVideoBuf.length
    			|| mFrameData.size > mFrameData.videoBuf.length
    			|| mFrameData.title_len < 0 || mFrameData.title_len > mFrameData.size ) {
    		LogUtils.d(TAG, " Invalid frame size (" + mFrameData.size + ") or title length (" + mFrameData.title_len + ")");
    		return false;
    	}
    	
    	// The title occupies the last title_len bytes of the frame; with size 5000 and title_len
    	// 20 it is copied from offset 4980.
    	byte[] titleByte = new byte[ mFrameData.title_len ];
    	if( mFrameData.title_len > 0 ) {
    		System.arraycopy(mInputVideoBuf, mFrameData.size - mFrameData.title_len, titleByte, 0, mFrameData.title_len );
    		if ( mMultiView.deviceInfo.isNewCodebase || mMultiView.deviceInfo.isTitleUnicode )
    			mFrameData.title = NetUtils.getTitleString2( titleByte );
    		else
    			mFrameData.title = NetUtils.getTitleString( titleByte );
    	}    	    	
    	
    	// With no screen for the channel the frame is dropped, but the call still returns true.
    	PlayScreen pScreen = chMgr.getTargetScreen(mFrameData.channel);
    	if ( null != pScreen ) {
        	System.arraycopy(mInputVideoBuf, 0, mFrameData.videoBuf, 0, mFrameData.size);
        	pScreen.bufferInOut(1,mFrameData);
    	}
    	return true;
    }
    
    /**
     * Wraps the packet's audio and pushes it to the channel manager; the return value is always
     * true.
     */
    boolean setUpAudioBuf() {
    	mAudioData.paraSetBuffer( bAudioBuf, nAudioLen );
    	chMgr.audioBufferInOut( 1, mAudioData );
    	return true;
    }
	
	/**
	 * Reads and checks the 10-byte packet header: byte 0 is the flag, bytes 2-3 the audio length,
	 * 4-5 the metadata length and 6-9 the video length. Returns false when the read fails, the
	 * flag is unknown or a length is out of range, which makes run reconnect.
	 */
	private boolean readHeader( BufferedInputStream inStream ) {
        // ========  READ DATA HEADER =====================
		
		byte[] inputBuf = new byte[ 10 ] ;
        byte[] flagBuf = new byte[ 4 ] ;
        flagBuf[0] = (byte) 0x80;
        flagBuf[1] = (byte) 0x00;
        flagBuf[2] = (byte) 0x40;
        flagBuf[3] = (byte) 0xC0;
        // binarySearch needs a sorted array; as signed bytes the flags sort as 0x80, 0xC0, 0x00,
        // 0x40.
        Arrays.sort(flagBuf);
        
        int len = 0;
        len = NetUtils.readNByte(inputBuf, 0, 10, inStream);
        if (len <= 0) {
            LogUtils.d(TAG, "readHeader empty");
            return false;
        }

        if ( Arrays.binarySearch(flagBuf ,  inputBuf[0]) < 0 ) {
            LogUtils.d(TAG, "wrong flag as " + Integer.toString(inputBuf[0] & 0xFF,16));
            return false;
        }

        bStart = ( (inputBuf[0] & 0xFF) == 0x80);
        bMiddle= ( (inputBuf[0] & 0xFF) == 0x00);
        bEnd = ( (inputBuf[0] & 0xFF) == 0x40);
        
        nAudioLen = NetUtils.shortBytes2int(inputBuf, 2);
        nMetaLen = NetUtils.shortBytes2int(inputBuf, 4);        
        nVideoLen = NetUtils.longBytes2int(inputBuf, 6);        

        // A start packet opens a new frame, so the running counters are cleared before the bounds
        // checks below.
        if ( bStart ) {
        	nFrameSize = 0;
        	nSkipSize = 0;
        	nTotalFrameSize = 0;
        }
        
        // A start packet whose video length is not 32 is only logged; readFrameHeader still reads
        // 32 header bytes and appends the rest.
        if ( (bStart) && (nVideoLen != 32) ) {
            LogUtils.d(TAG, "First Pack should be header and videolen should be Frame header size 32");
        }

        // A header with no bodies is treated as idle: the thread waits 500 ms and run goes on to
        // the next header.
        if ( (nAudioLen == 0) && (nMetaLen == 0) && (nVideoLen ==0) ) {
            try {
				
                LogUtils.d(TAG, "nAudio :"+nAudioLen+" nMetaLen:"+nMetaLen+" nVideoLen:"+nVideoLen);
				Thread.sleep( 500 );
            	
			} catch (InterruptedException e) {
			      e.printStackTrace();
			}
            return true;
        }
        
        if ( (nAudioLen < 0) || (nMetaLen < 0) || (nVideoLen < 0)
        		|| (nAudioLen > 6000) || (nMetaLen > 3000) || (nVideoLen > 524800) ) {
        	LogUtils.d(TAG, "nAudio :"+nAudioLen+" nMetaLen:"+nMetaLen+" nVideoLen:"+nVideoLen);
        	LogUtils.d(TAG, "The output was :" + new String(inputBuf));
        	return false;
        }
        
        // Checked only for non-start packets, whose data is appended: with nFrameSize 524000 and
        // nVideoLen 1000 only 800 bytes remain, so the packet is refused and the frame count reset
        // to 0.
        if ( !bStart && ( nFrameSize < 0 || nVideoLen > mInputVideoBuf.length - nFrameSize ) ) {
        	LogUtils.d(TAG, "Frame data exceeds buffer: nFrameSize:"+nFrameSize+" nVideoLen:"+nVideoLen);
        	nFrameSize = 0;
        	return false;
        }
        
        return true;
	}
	
	/**
	 * Parses the 32-byte frame header that opens a frame, then appends at nFrameSize any video
	 * bytes of the same packet beyond those 32.
	 */
	private void readFrameHeader(BufferedInputStream inStream) {
		
		byte[] headerBuf = new byte[ 32 ] ;
		NetUtils.readNByte(headerBuf, 0, 32, inStream);
		
		mFrameData.channel = headerBuf[ 0 ];
		mFrameData.type = headerBuf[ 1 ];
		mFrameData.seq = NetUtils.longBytes2int(headerBuf, 8);
		mFrameData.size = NetUtils.longBytes2int(headerBuf, 20);
		mFrameData.width = NetUtils.shortBytes2int(headerBuf, 16);
		mFrameData.height = NetUtils.shortBytes2int( headerBuf, 18);
		mFrameData.mCodecType = headerBuf[ 15 ];
		// The codec type is also stored on the device info, where other code can read it.
		mMultiView.deviceInfo.mCodecType = mFrameData.mCodecType;
		mFrameData.ProductType = 0;
		mFrameData.title_len = headerBuf[ 28 ];
		// On the new code base the time gets 1800 per unit of the daylight byte, plus a timezone
		// offset in steps of 15 around 48: a timezone of 48 adds 0, and 56 adds (840 - 720) * 60 =
		// 7200.
		if ( mMultiView.deviceInfo.isNewCodebase ) {
			mFrameData.isDayLight = headerBuf[ 14 ];
			mFrameData.time = NetUtils.longBytes2int(headerBuf, 4);
			if ( mFrameData.isDayLight != 0 )
				mFrameData.time += mFrameData.isDayLight * 30 * 60;
			mFrameData.timezone = NetUtils.shortBytes2int(headerBuf, 12);
			mFrameData.time += ( mFrameData.timezone * 15 - 720 ) * 60; 
		} else {
			mFrameData.time = NetUtils.longBytes2int(headerBuf, 4);
			mFrameData.timezone = headerBuf[ 12 ];
		}
		nTotalFrameSize = mFrameData.size;
		if ( nVideoLen > 32 ) {
			NetUtils.readNByte(mInputVideoBuf, nFrameSize, nVideoLen - 32, inStream);
			nFrameSize += nVideoLen - 32;
		}
	}
	
	/**
	 * Opens the HTTP stream for the current target. The URL adds action=start, the playback start
	 * time and block when in playback, and the media type. Returns null unless the status is 200;
	 * a content type other than video/mpeg is only logged.
	 */
	private BufferedInputStream getStreamSocket() {
		String target = chMgr.getTargetUrl() + "&action=start";
		if( chMgr.isPlayback )
			target += "&start_time="+chMgr.playbackStartTime+"&block_id=-1";
		target += "&video_type="+chMgr.getMediaType();
		LogUtils.d(" getStreamSocket target URL:" + target);
		BufferedInputStream inStream = null;
		InputStream is = null;
		try {
			HttpGet aHttpGet = new HttpGet( target );
			// The previous response is closed before a new request replaces it.
			if ( null != m_aHttpResponse )
				m_aHttpResponse.close();
			m_aHttpResponse = m_aHttpClient.execute( aHttpGet );
			int statusCode = m_aHttpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = m_aHttpResponse.getEntity();
			if ( statusCode == 200 ) {
				LogUtils.d(" Content Type is " + entity.getContentType().getValue());
				if (!entity.getContentType().getValue().equals("video/mpeg")) 
				{
					LogUtils.w(" The contentType was not video/mpeg !!!");
				}

				if (entity != null) {
					is = entity.getContent();
					inStream = new BufferedInputStream(is);
				}
			} else {				
				LogUtils.e(" Req " + target + " is NG(statusCode="+statusCode+") !!!");
			}

		} catch ( Exception e ) {
			LogUtils.e( " " + " Exception:" + e.getMessage(), e );
        }
		
		return inStream;
	}

}
