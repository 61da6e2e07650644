/*
 * Drives an asynchronous H.264 ("video/avc") hardware decoder through MediaCodec. init picks a
 * decoder that lists the type and requires YUV420 planar output. It then allocates a 1 MiB frame
 * buffer and two index lists, and starts the codec with a callback. The callback adds each free
 * input or ready output buffer index to those lists while holding this object's monitor, so any
 * consumer must lock the same monitor. stop sets a flag that makes the callback drop further
 * indices.
 */
package com.dorlarel.android.vanguard.manage;

import android.annotation.SuppressLint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class HWDecodeClass implements Serializable {
	private static final String TAG = "HWDecode";
	private static final long serialVersionUID = 1134567890L;
	private int miWidth = 0;
	private int miHeight = 0;

	private MediaCodec mDecoder = null;

	private static final String VIDEOTYPE = "video/avc";
	private ByteBuffer[] mOututBuffers;

	private MediaFormat mFormat;

	public byte[] mBuffer = null;
	private int miBuffSize = 0;

	public ArrayList<Integer> mInputIndexList;
	public ArrayList<Integer> mOutputIndexList;

	/**
	 * Written by stop without the lock but read by the callbacks inside it, hence volatile.
	 */
	volatile private boolean mbStop = false;
	private int colorFormat = -1;

	public HWDecodeClass() {

	}

	public void stop() {
		mbStop = true;
		synchronized (this) {
			notifyAll();
		}
	}

	@SuppressLint("NewApi")
	private boolean init() throws InterruptedException {
		try {
			MediaCodecInfo info = selecetCodec(VIDEOTYPE);
			colorFormat = -1;
			if (info != null) {
				MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(VIDEOTYPE);
				if (cap != null) {
					colorFormat = getSupportedColorFormat(cap);
					if(colorFormat == -1){
						return false;
					}
				}
			} else {
				return false;
			}
			mInputIndexList = new ArrayList<Integer>();
			mOutputIndexList = new ArrayList<Integer>();
			mBuffer = new byte[1 * 1024 * 1024];

			MediaFormat mediaformat = MediaFormat.createVideoFormat(VIDEOTYPE, miWidth, miHeight);
			mediaformat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
			mDecoder = MediaCodec.createDecoderByType(VIDEOTYPE);

			DecoderCallBack callback = new DecoderCallBack(this);
			mDecoder.setCallback(callback);

			mDecoder.configure(mediaformat, null, null, 0);
			mDecoder.start();
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Scans codecs in list order, skips encoders, and returns the first whose supported types
	 * match case-insensitively, or null if none does.
	 */
	private static MediaCodecInfo selecetCodec(String mimeType) {
		int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = null;
			if (codecInfo.isEncoder()) {
				continue;
			}

			types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mimeType)) {
					return codecInfo;
				}
			}
		}
		return null;
	}

	private void showSupportedColorFormat(MediaCodecInfo.CodecCapabilities caps) throws InterruptedException {
		for (int cf : caps.colorFormats) {
		}
	}

	/**
	 * Returns COLOR_FormatYUV420Planar if the codec lists it anywhere in its formats, otherwise
	 * -1; no other format is accepted.
	 */
	private int getSupportedColorFormat(MediaCodecInfo.CodecCapabilities caps) throws InterruptedException {
		int numFormat = -1;
		for (int cf : caps.colorFormats) {
			switch (cf) {
			case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
				return cf;
			}
		}
		return numFormat;
	}

	/**
	 * Restarts the codec at the current miWidth and miHeight; on any exception both are reset to 0
	 * and false is returned.
	 */
	private boolean reConfig() throws InterruptedException {

		Log.e(TAG, "reConfig ");
		try {
			MediaFormat mediaformat = MediaFormat.createVideoFormat(VIDEOTYPE, miWidth, miHeight);

			mDecoder.stop();

			// Indices queued before stop belong to the old session, so they are cleared under the
			// same monitor the callbacks use to add them.
			synchronized (this) {
				mInputIndexList.clear();
				mOutputIndexList.clear();
			}

			mDecoder.configure(mediaformat, null, null, 0);
			mDecoder.start();
		} catch (Exception e) {
			miWidth = 0;
			miHeight = 0;
			return false;
		}
		return true;

	}

	public byte[] getData() {
		return mBuffer;
	}

	public int getSize() {
		return miBuffSize;
	}

	public int decode(byte[] dataBuf, int datasize, int width, int height) throws InterruptedException {

		return -1;
	}

	/**
	 * The buffer callbacks reach their owner through a weak reference and do nothing once it is
	 * cleared or stop has been called.
	 */
	private class DecoderCallBack extends MediaCodec.Callback {
		private WeakReference<HWDecodeClass> mHWDecodeWeakRef;

		DecoderCallBack(HWDecodeClass hwDecodeClass) {
			mHWDecodeWeakRef = new WeakReference<HWDecodeClass>(hwDecodeClass);
		}

		@Override
		public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
			mFormat = codec.getOutputFormat();
		}

		@Override
		public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
			HWDecodeClass code = mHWDecodeWeakRef.get();
			if (code != null) {
				synchronized (code) {
					if (code.mbStop == false) {
						code.mOutputIndexList.add(new Integer(index));
						code.notify();
					}
				}

			}

		}

		@Override
		public void onInputBufferAvailable(MediaCodec codec, int index) {
			HWDecodeClass code = mHWDecodeWeakRef.get();
			if (code != null) {
				synchronized (code) {
					if (code.mbStop == false) {
						code.mInputIndexList.add(new Integer(index));
						code.notify();
					}
				}
			}
		}

		@Override
		public void onError(MediaCodec codec, android.media.MediaCodec.CodecException e) {
			// decoder errors are ignored
		}
	}

	@Override
	protected void finalize() throws Throwable {

		// Released under the monitor and set to null so a repeated call skips release;
		// super.finalize runs even if release throws.
		synchronized (this) {
			try {
				if (mDecoder != null) {
					mDecoder.release();
					mDecoder = null;
				}
			} finally {
				super.finalize();
			}
		}
	}

	// Converts interleaved UV (NV12) to separate U and V planes (I420)
	private byte[] yuv420spToYuv420P(byte[] yuv420spData, int width, int height) {
		// For a 4x2 frame, frameSize is 8 and the output holds 12 bytes: 8 of Y, then U at 8 to 9
		// and V at 10 to 11.
		byte[] yuv420pData = new byte[width * height * 3 / 2];
		int j = 0;
		int frameSize = width * height;
		System.arraycopy(yuv420spData, 0, yuv420pData, 0, frameSize);
		// Each step reads one interleaved U,V pair; with frameSize 8 the loop runs for i = 0 and
		// 2, taking U from bytes 8 and 10 and V from bytes 9 and 11.
		for (int i = 0; i < frameSize / 2; i += 2) {
			yuv420pData[frameSize + j] = yuv420spData[frameSize + i];
			yuv420pData[frameSize * 5 / 4 + j] = yuv420spData[frameSize + i + 1];
			j++;
		}
		return yuv420pData;
	}

}
