/*
 * Holds one media frame: a fixed 524800-byte payload buffer plus metadata fields that producers
 * fill in. A single instance is reused for frame after frame. Static constants give frame-type and
 * codec-family codes, and the parser stores H264_TYPE_A, H265_TYPE_A or MJPEG_TYPE_A in
 * mCodecType. FrameCopy copies one frame's metadata and payload into another, and SkipData cuts
 * fixed-offset byte ranges out of the payload in place.
 */
package com.dorlarel.android.net;

public class StreamFrameData {
    public static final int H264_I_FRAME = 0x85;
    public static final int H264_P_FRAME = 0x86;

    public static final int H264_TYPE_A = 0x20;
    public static final int H265_TYPE_A = 0x60;
    public static final int H264_TYPE_B = 0x30;

    public static final int MPEG4_I_FRAME = 0x81;
    public static final int MPEG4_P_FRAME = 0x82;
    public static final int MPEG_TYPE_A = 0x10;

    public static final int MJPEG_TYPE_A = 0x40;
    public static final int MJPEG_FRAME = 0x88;
    public static final int HISI_H264_I_FRAME = 0x8C;
    public static final int HISI_H264_P_FRAME = 0x8D;
    public static final int HISI_AUDIO_FRAME = 0x93;
    public static final int ADPCAM_FRAME = 0x91;   //G.726
    /**
     * size is the count of valid payload bytes at the start of videoBuf; -1 means unset.
     */
    public int size = -1;
    public int width = -1;
    public int height = -1;
    public int ProductType = -1;
    public int type = -1;
    public int seq = -1;

    public int mCodecType = H264_TYPE_A;

    public int channel = -1;
    public int title_len = -1;
    public long time = 0;
    public int timezone = 0;
    public int isDayLight = 0;
    public String title = "";
    public int netMagic = -1;
    public int fps = -1;
    public int ch = -1;
    public int streamID = -1;

    public int idType = -1;
    public long usec = 0;

    public String tag = "";
    public int iSn = 0;
    public int fSn = 0;
    /**
     * Upper bound on any payload; the parser drops frames that would not fit.
     */
    public static final int VIDEO_BUF_SIZE = 524800;
    public int streamStatus = 0;
    public byte[] videoBuf = null;
    private byte[] bGarbageBuf = null;

    /**
     * If allocation throws OutOfMemoryError, the error is only printed and videoBuf or bGarbageBuf
     * may stay null.
     */
    public StreamFrameData()  {
        try {
            videoBuf = new byte[VIDEO_BUF_SIZE];
            bGarbageBuf = new byte[VIDEO_BUF_SIZE];
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
    }

    /**
     * Allocates videoBuf at VIDEO_BUF_SIZE only, and leaves bGarbageBuf null.
     */
    public StreamFrameData(int bufSize) {
    	try {
    		videoBuf = new byte[VIDEO_BUF_SIZE];
    		
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
	}

	/**
	 * Copies only the listed metadata fields and the first src.size payload bytes. des.videoBuf
	 * must hold src.size bytes, and an unset size of -1 makes arraycopy throw.
	 */
	public static void FrameCopy( StreamFrameData src , StreamFrameData des ){
        des.seq= src.seq ;
        des.type= src .type ;
        des.size= src .size ;

        des.mCodecType= src.mCodecType ;

        des.width= src.width ;
        des.height= src.height ;


        des.channel= src.channel ;
        des.ProductType = src.ProductType ;
        des.title_len= src.title_len ;
        des.time = src .time ;

        des.timezone= src .timezone ;
        des.title= src .title ;
        des.tag= src .tag ;
        System .arraycopy( src .videoBuf, 0 , des.videoBuf, 0 , src .size);
    }

    /**
     * Needs bGarbageBuf, which only the no-argument constructor allocates. The shifted data goes
     * back into videoBuf, and bytes past the new size are leftovers.
     */
    public void SkipData(){
        // Keeps bytes 256–279, 536–544 and everything from 801 on, packed to the front. This
        // removes 768 bytes, so a size of 10000 becomes 9232.
        if( type ==0){ // i frame
            System.arraycopy( videoBuf, 256 , bGarbageBuf, 0 , 24 );
            System.arraycopy( videoBuf, 536 , bGarbageBuf, 24 , 9 );
            System.arraycopy( videoBuf, 801 , bGarbageBuf, 33 , videoBuf .length -801 );
            System.arraycopy( bGarbageBuf, 0 , videoBuf, 0 , videoBuf .length);
            size= size - 256 - 256 - 256;
        }else{ // P frame
            // Drops the first 512 bytes, so a size of 3000 becomes 2488.
            System.arraycopy( videoBuf, 512 , bGarbageBuf, 0 , videoBuf .length -512 );
            System.arraycopy( bGarbageBuf, 0 , videoBuf, 0 , videoBuf .length);
            size= size - 256 - 256;
        }
    }
}
