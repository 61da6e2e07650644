/*
 * Holds one received audio frame together with the format parameters of its codec. Each of the
 * three entry points (paraSetBuffer, psiaSetBuffer, rtspSetBuffer) first fixes the codec with
 * setCodecType, which fills srate, bps, balign and size through setCodecParam. It then calls
 * setBuffer, which copies or repacks the payload into the fixed 6000-byte audioBuf and settles
 * realSize as the count of valid bytes. The static helpers copy the header fields, the payload, or
 * both, between two instances.
 */
package com.dorlarel.android.net;

import com.dorlarel.android.ap.mobilefocuspluses.utils.log.LogUtils;

public class AudioData {

    protected final String TAG = "plusAudioData";
    public int channel = -1;
    /**
     * 0xFFFFFFFF is the all-ones bit pattern, which is -1 as an int, the same starting value as
     * channel.
     */
    public int mCodecType = 0xFFFFFFFF;
    public int ProductType = 0xFFFFFFFF;
    public int size = 0xFFFFFFFF;
    public int srate = 0xFFFFFFFF;
    public int bps = 0xFFFFFFFF;
    public int balign = 0xFFFFFFFF;
    /**
     * Count of valid bytes at the start of audioBuf; the copy helpers use it as the arraycopy
     * length.
     */
    public int realSize = 0xFFFFFFFF;
    public byte[] audioBuf = null;


    /**
     * Codes of the 0x10–0x93 scheme; none equals an AUDIO_TYPE_ value, so one switch can accept
     * codes from both schemes.
     */
    public static final int AUDIO_G711 = 0x30;
    public static final int AUDIO_G711ALAW = 0x31;
    public static final int AUDIO_G711RTSP = 0x34;
    public static final int AUDIO_g726_16 = 0x40;
    public static final int AUDIO_g726_24 = 0x41;
    public static final int AUDIO_g726_32 = 0x42;
    public static final int AUDIO_g726_40 = 0x43;
    public static final int AUDIO_ADPCM = 0x20;
    public static final int AUDIO_ADPCM2 = 0x21;
    public static final int AUDIO_G723 = 0x10;
    public static final int AUDIO_G711STR = 0x33;
    public static final int AUDIO_HISI = 0x93;
    public static final int AUDIO_PCMMULAW = 0x35;
    public static final int AUDIO_NEVIOG711 = 0x91;
    /*
     * Audio Codec
     */
    public static final int AUDIO_TYPE_G723 = 1;
    public static final int AUDIO_TYPE_ADPCM = 2;
    public static final int AUDIO_TYPE_ADPCM2 = 3;
    public static final int AUDIO_TYPE_G711 = 4;
    public static final int AUDIO_TYPE_NVRG711 = 5;
    public static final int AUDIO_TYPE_AAC = 7;

    public AudioData() {
        // Every write into audioBuf is capped at this 6000-byte length by boundedLength,
        // ADPCMBufferSet or the final check in setBuffer.
        audioBuf = new byte[6000];
    }

    /**
     * Copies every metadata field but leaves audioBuf untouched in both objects.
     */
    public static void FrameHeaderCopy(AudioData src, AudioData dst) {
        dst.mCodecType = src.mCodecType;
        dst.channel = src.channel;
        dst.ProductType = src.ProductType;
        dst.size = src.size;
        dst.srate = src.srate;
        dst.bps = src.bps;
        dst.balign = src.balign;
        dst.realSize = src.realSize;
    }

    public static void dataCopy(AudioData src, AudioData dst) {
        AudioData.FrameHeaderCopy(src, dst);
        // realSize must be zero or more and must fit both buffers, or arraycopy throws.
        System.arraycopy(src.audioBuf, 0, dst.audioBuf, 0, src.realSize);
    }

    public void setCodecType(int codectype) {
        mCodecType = codectype;
        // Codec parameters are derived from the code just stored, so the two fields never disagree
        // after this call.
        setCodecParam(mCodecType);
    }

    /**
     * An unrecognised code falls to default and leaves all fields as they were.
     */
    public void setCodecParam(int codectype) {
        switch (codectype) {
            case AUDIO_ADPCM:
            case AUDIO_ADPCM2:
            case AUDIO_TYPE_ADPCM:
            case AUDIO_TYPE_ADPCM2:
                srate = 8000;
                bps = 4;
                // 164 matches the payload size of each block that ADPCMBufferSet packs.
                balign = 164;
                size = 321;
                realSize = -1;
                break;

            case AUDIO_G723:
            case AUDIO_TYPE_G723:
                srate = 8000;
                bps = 4;
                balign = 164;
                size = 321;
                realSize = 0x00;
                break;

            case AUDIO_g726_24:
                srate = 8000;
                bps = 3;    // 24k/8k = 3bits * 8 = 24bits
                // These cases copy whatever realSize holds into size and balign, so the caller
                // must set realSize first, as rtspSetBuffer does.
                balign = size = realSize;
                break;
            case AUDIO_g726_32:
                srate = 8000;
                bps = 4;    // 32k/8k = 4bits * 8 = 32bits
                balign = size = realSize;
                break;
            case AUDIO_g726_40:
                srate = 8000;
                bps = 5;    // 40k/8k = 5bits * 8 = 40bits
                balign = size = realSize;
                break;

            case AUDIO_G711RTSP:
                srate = 8000;
                bps = 8;
                balign = size = realSize;
                break;

            case AUDIO_G711ALAW:
                srate = 8000;
                bps = 8;
                balign = size = realSize;
                break;

            case AUDIO_TYPE_G711:
            case AUDIO_G711:
            case AUDIO_G711STR:
                srate = 16000;
                bps = 8;
                // 320 * 8 = 2560, which is also the payload length setBuffer keeps for a typical
                // frame of 2816 bytes after skipping 256.
                balign = 320 * 8;
                size = 320 * 8;
                realSize = -1;
                break;

            case AUDIO_NEVIOG711:
                srate = 8000;
                bps = 4;
                balign = 256;
                size = 500;
                realSize = 0;
                break;

            case AUDIO_HISI:
                srate = 8000;
                bps = 4;
                balign = 256;
                size = 500;
                realSize = -1;
                break;

            case AUDIO_TYPE_NVRG711:
            case AUDIO_PCMMULAW:
                srate = 16000;
                bps = 8;
                balign = 320;
                size = 320;
                realSize = 0;
                break;

            case AUDIO_TYPE_AAC:
                srate = 8000;
                bps = 8;
                // realSize is left as the caller set it.
                balign = size = 0;
                break;

            default:
                break;
        }
    }

    /**
     * The first byte gives the channel and the second gives the codec. The rest becomes the
     * payload: length1 = min(length, buffer.length) - 2, floored at 0. For example, length 170 on
     * a 170-byte buffer yields 168, and length 1 yields 0.
     */
    public void paraSetBuffer(byte[] buffer, int length) {
        int length1;
        byte[] buffer1;

        channel = buffer[0];
        int codectype = buffer[1];
        setCodecType(codectype);
        length1 = Math.max(0, Math.min(length, buffer.length) - 2);
        buffer1 = new byte[length1];
        // Set before setBuffer so the copying cases that don't recompute realSize keep this
        // payload length; setBuffer still caps it at 6000.
        realSize = length1;
        System.arraycopy(buffer, 2, buffer1, 0, length1);
        setBuffer(buffer1, length1);
    }

    public void psiaSetBuffer(byte[] buffer, int length) {
        // The HISI parameters set realSize to -1, so the next line must run after this call.
        setCodecType(AUDIO_HISI);
        realSize = length;
        setBuffer(buffer, length);
    }

    public void rtspSetBuffer(byte[] buffer, int length, int codectype) {
        // Set before setCodecType so the G.726 and G.711 RTSP/A-law cases copy this length into
        // size and balign.
        realSize = length;
        setCodecType(codectype);
        setBuffer(buffer, length);
    }

    /**
     * The ADPCM/G.723 and G.711 groups recompute realSize. Every other case keeps the caller's
     * value and only copies up to boundedLength bytes.
     */
    private void setBuffer(byte[] buffer, int length) {

        switch (mCodecType) {
            case AUDIO_TYPE_G723:
            case AUDIO_G723:
            case AUDIO_ADPCM2:
            case AUDIO_ADPCM:
            case AUDIO_TYPE_ADPCM:
            case AUDIO_TYPE_ADPCM2:
                realSize = ADPCMBufferSet(buffer, length, audioBuf);
                break;

            case AUDIO_TYPE_G711:
            case AUDIO_G711:
            case AUDIO_G711STR: {
                // Skips a 256-byte leading section. For example, a 2816-byte buffer yields 2560
                // bytes of payload, and anything of 256 bytes or fewer yields 0 with no copy.
                int g711Length = boundedLength(buffer, 256, length);
                if (g711Length > 0) {
                    System.arraycopy(buffer, 256, audioBuf, 0, g711Length);
                }
                realSize = g711Length;
                break;
            }

            case AUDIO_G711RTSP:
            case AUDIO_PCMMULAW:
                System.arraycopy(buffer, 0, audioBuf, 0, boundedLength(buffer, 0, length));
                break;

            case AUDIO_TYPE_NVRG711:
                System.arraycopy(buffer, 0, audioBuf, 0, boundedLength(buffer, 0, length));
                break;
            case AUDIO_G711ALAW:
                System.arraycopy(buffer, 0, audioBuf, 0, boundedLength(buffer, 0, length));
                break;

            case AUDIO_HISI:        // PSIA protocol handle
                System.arraycopy(buffer, 0, audioBuf, 0, boundedLength(buffer, 0, length));
                break;

            case AUDIO_TYPE_AAC:
                System.arraycopy(buffer, 0, audioBuf, 0, boundedLength(buffer, 0, length));
                break;

            case AUDIO_g726_24:
            case AUDIO_g726_32:
            case AUDIO_g726_40:
                System.arraycopy(buffer, 0, audioBuf, 0, boundedLength(buffer, 0, length));
                break;

            default:
                break;
        }
        // Keeps realSize within audioBuf even when a caller passed a length over 6000.
        if (realSize > audioBuf.length) {
            realSize = audioBuf.length;
        }
    }

    /**
     * Returns the copy length after offset, limited to both the source array and audioBuf and
     * floored at 0. For example, length 7000 with a 7000-byte buffer at offset 0 gives 6000.
     * Length 200 at offset 256 gives 0.
     */
    private int boundedLength(byte[] buffer, int offset, int length) {
        int n = Math.min(length, buffer.length) - offset;
        return Math.max(0, Math.min(n, audioBuf.length));
    }

    /*
     * Strips the 4-byte header from each 168-byte ADPCM block, packing 164-byte payloads.
     */
    private int ADPCMBufferSet(byte[] inputData, int length, byte[] buffer) {

        int index = 0;
        int num = 0;    // arraycopy() parameter


        // A block is taken only when both the declared length and the real array hold all 168
        // bytes; a trailing partial block is dropped.
        while ((length - index) >= 168 && index + 168 <= inputData.length) {
            num = index / 168 * 164;
            // audioBuf holds at most 36 blocks (36 × 164 = 5904), since a 37th would need 6068
            // bytes.
            if (num + 164 > buffer.length) {
                break;
            }
            System.arraycopy(inputData, index + 4, buffer, num, 164);
            index += 168;
        }
        // Recomputed because inside the loop num is the start of the last block copied, one block
        // short of the total. For example, length 340 copies 2 blocks and returns 328.
        num = index / 168 * 164;
        return num;
    }

    /**
     * Copies only the payload; header fields in dst are not updated, and src.realSize must be a
     * valid length.
     */
    public static void rawdataCopy(AudioData src, AudioData dst) {
        LogUtils.d("TwoWay AudioData", "src.realSize = " + src.realSize);
        System.arraycopy(src.audioBuf, 0, dst.audioBuf, 0, src.realSize);
    }
}
