/*
 * Runs a background thread that pulls encoded audio packets from the MultiView's channel manager,
 * decodes them through the native audiojni library and streams 16-bit PCM to an Android
 * AudioTrack. The first packet for which native init succeeds fixes the setup: its codec type and
 * size configure the native decoder, and setupTrack builds a matching track. Each later packet is
 * split into fixed chunks or passed whole to nativeDecodeAudio by codec type, with output landing
 * in the shared mAudioFrame buffer. startDecoder launches the thread once; stopDecoder ends the
 * loop, after which the track and native state are released.
 */
package com.dorlarel.android.decoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.dorlarel.android.ap.mobilefocuspluses.ui.ChannelManager;
import com.dorlarel.android.ap.mobilefocuspluses.ui.MultiView;
import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;
import com.dorlarel.android.net.AudioData;

import java.util.Arrays;

public class AudioDecoder extends Thread implements Runnable {

    private static final Class<AudioDecoder> TAG = AudioDecoder.class;
    private ChannelManager mChannelManager;

    /**
     * Written by the caller's thread in stopDecoder and read by the decoder thread each loop, so
     * it is volatile to make the change visible across threads.
     */
    private volatile boolean mRun = false;
    private boolean firstRun = true;

    private AudioData audioData = new AudioData();

    /**
     * Decoded PCM output is reused for every packet; writeFrame never writes more than its 6000
     * bytes.
     */
    protected byte[] mAudioFrame = new byte[6000]; // hold decoded audio data
    private byte[] m_adpcmBuf = new byte[164];
    private byte[] m_g711Buf = new byte[320];


    private AudioTrack mAudioTrack = null;
    private MultiView mMultiView = null;

    /**
     * Stays -1 until nativeInitAudio returns a non-negative value, and no packet is decoded before
     * that.
     */
    private int mInit = -1;

    public AudioDecoder(MultiView multiView) {
        mMultiView = multiView;
        // The channel manager is captured once here and used by run for every poll.
        mChannelManager = this.mMultiView.m_ChannelManager;

    }

    public void startDecoder() {
        LogUtils.d(TAG, "audio startDecoder");
        Arrays.fill(mAudioFrame, (byte) 0);
        this.mRun = true;
        // Thread.start may be called only once per object, so this decoder cannot be restarted
        // after stopDecoder; a new instance is needed.
        this.start();
    }

    public void stopDecoder() {
        this.mRun = false;

    }

    public void run() {
        while (!Thread.currentThread().isInterrupted() && mRun) {

            // Slot 0 is polled into the reused audioData object; on false the loop sleeps 10 ms
            // and polls again without decoding.
            if (!mChannelManager.audioBufferInOut(0, audioData)) {
                try {
                    sleep(10);
                } catch (InterruptedException e) {
                    // Catching the interrupt clears the thread's interrupt status, so an interrupt
                    // arriving during sleep does not end the loop; only mRun does.
                    e.printStackTrace();
                }
                continue;
            }

            if (firstRun) {
                LogUtils.d(TAG, "first run");
                // A negative result leaves firstRun true, so init is retried with the next
                // packet's codec type and size.
                mInit = nativeInitAudio(audioData.mCodecType, audioData.size);
                if (mInit >= 0) {
                    firstRun = false;
                    setupTrack();
                }
            }

            if (mInit >= 0) {
                decodeAudioData();
            }

            try {
                sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // The track is drained and freed before the native decoder is destroyed;
        // nativeDestroyAudio runs even when init never succeeded.
        if (this.mAudioTrack != null) {
            this.mAudioTrack.flush();
            this.mAudioTrack.stop();
            this.mAudioTrack.release();
        }
        nativeDestroyAudio();
    }

    private void decodeAudioData() {

        int consumed = 0;


        switch (audioData.mCodecType) {
            case 5:
            case 53:
                // The read length is clamped to the buffer. Example: realSize 1000 gives chunks at
                // offsets 0, 320 and 640, and the remaining 40 bytes are not decoded.
                int templength = Math.min(audioData.realSize, audioData.audioBuf.length);
                System.out.println("templength3 = " + templength);
                int g711Offset = 0;
                while (templength >= 320) {

                    System.arraycopy(audioData.audioBuf, g711Offset, m_g711Buf, 0, 320);

                    consumed = nativeDecodeAudio(m_g711Buf, mAudioFrame, audioData.balign);
                    LogUtils.d(TAG, "consumed = " + consumed);
                    if (consumed > 0) {
                        // 640 bytes are 320 samples of the 16-bit PCM track built for these codec
                        // types.
                        mAudioTrack.write(mAudioFrame, 0, 2 * 320);
                    }
                    templength = templength - 320;
                    g711Offset += 320;
                }
                break;

            case 1:
            case 2:
            case 3:
            case 16:
            case 32:
            case 33:
                int templength2 = Math.min(audioData.realSize, audioData.audioBuf.length);
                int adpcmOffset = 0;
                // Example: realSize 500 gives chunks at 0, 164 and 328; the last 8 bytes are not
                // decoded. Each chunk is written as 642 bytes, which is 321 16-bit samples.
                while (templength2 >= 164) {
                    System.arraycopy(audioData.audioBuf, adpcmOffset, m_adpcmBuf, 0, 164);
                    consumed = nativeDecodeAudio(m_adpcmBuf, mAudioFrame, audioData.balign);
                    if (consumed > 0) {
                        mAudioTrack.write(mAudioFrame, 0, 2 * 321);
                    }
                    templength2 = templength2 - 164;
                    adpcmOffset += 164;
                }
                break;

            case 7:
                LogUtils.d(TAG, "audioDataddd.balign = " + audioData.balign);
                // Unlike the default branch, this type passes realSize as the input length, so it
                // is checked to be within the buffer first.
                if (audioData.realSize < 0 || audioData.realSize > audioData.audioBuf.length) {
                    break;
                }
                consumed = nativeDecodeAudio(audioData.audioBuf, mAudioFrame, audioData.realSize);
                LogUtils.d(TAG, "consumed = " + consumed);
                if (consumed > 0) {
                    if (mMultiView.deviceInfo.isDVR()) {
                        // For DVR devices the written length is twice audioData.size rather than
                        // the decoder's return value.
                        writeFrame(2 * audioData.size);
                    } else {
                        writeFrame(consumed);
                    }
                }
                break;
            default:
                LogUtils.d(TAG, "audioDataddd.balign = " + audioData.balign);
                // Here balign, not realSize, is passed as the length argument.
                consumed = nativeDecodeAudio(audioData.audioBuf, mAudioFrame, audioData.balign);
                LogUtils.d(TAG, "consumed = " + consumed);
                if (consumed > 0) {
                    if (mMultiView.deviceInfo.isDVR()) {
                        writeFrame(2 * audioData.size);
                    } else {
                        writeFrame(consumed);
                    }
                }
                break;
        }
    }

    private void writeFrame(int length) {
        // Example: a DVR packet with size 4000 asks for 8000 bytes, but only 6000 are written;
        // zero or negative lengths write nothing.
        int len = Math.min(length, mAudioFrame.length);
        if (len > 0) {
            mAudioTrack.write(mAudioFrame, 0, len);
        }
    }

    private boolean setupTrack() {
        LogUtils.d(TAG, "audioData.mCodecType = " + audioData.mCodecType);

        switch (audioData.mCodecType) {
            case 147:
                LogUtils.d(TAG, "AUDIO_HISI audiotrack");
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 10100, AudioTrack.MODE_STREAM);
                break;
            case 1:
            case 2:
            case 3:
            case 16:
            case 32:
            case 33:
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 32100, AudioTrack.MODE_STREAM);
                break;
            case 4:
            case 48:
            case 49:
            case 52:
                // ProductType selects the sample rate only: non-zero gives 16000 Hz, zero gives
                // 8000 Hz, both with a 20480-byte buffer.
                if (audioData.ProductType != 0) {
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 20480, AudioTrack.MODE_STREAM);
                } else {
                    mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 20480, AudioTrack.MODE_STREAM);
                }
                break;
            case 5:
            case 7:
            case 53:
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 40960, AudioTrack.MODE_STREAM);
                break;
            case 51:
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_CONFIGURATION_STEREO, AudioFormat.ENCODING_PCM_16BIT, 20480, AudioTrack.MODE_STREAM);
                break;
            case 64:
            case 65:
            case 66:
            case 67:
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, 25600, AudioTrack.MODE_STREAM);
                break;
            // An unlisted codec type leaves mAudioTrack null, and the method returns false.
            default:
                LogUtils.d(TAG, "Unsupported mCodecType" + Integer.toHexString(audioData.mCodecType));
                break;
        }
        LogUtils.d(TAG, "setupTrack done");
        if (mAudioTrack != null) {
            // Playback starts before any data is written, so each later write in streaming mode is
            // played as it arrives.
            mAudioTrack.play();
            return true;
        } else {
            return false;
        }
    }

    private native int nativeInitAudio(int audioPlugin, int mAudioFrameSize);

    private native int nativeDestroyAudio();

    private native int nativeDecodeAudio(byte[] audioBuf, byte[] pcmData, int length);

    static {
        // Loaded when the class is initialised, before any native method can run; if the library
        // is missing, the JVM throws UnsatisfiedLinkError.
        System.loadLibrary("audiojni");
    }
}
