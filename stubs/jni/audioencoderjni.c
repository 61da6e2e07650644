/*
 * Stand-in for the device's libaudioencoderjni.so, AudioEncoder's native audio encoder. libavcodec
 * encodes 8 kHz 16-bit mono PCM (little-endian) into the codec the avformat id names, as in
 * audiojni: 0x31 G.711 A-law; 4, 5, 0x30, 0x33, 0x34, 0x35, 0x91, 0x93 G.711 u-law; 1, 2, 3, 0x10,
 * 0x20, 0x21 IMA ADPCM in 164-byte blocks of 321 samples; 0x40..0x43 G.726 at 16/24/32/40 kbit/s.
 * Any other id (AAC 7 among them) fails init with -1. Samples short of a whole codec frame wait
 * for the next call; encode returns the byte count placed in the output (0 while waiting).
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include "audiocodec.h"

#define FIFO_SAMPLES 16384

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;
static int16_t fifo[FIFO_SAMPLES];
static int fifoCount;
static int blockSize;

static void release(void)
{
    avcodec_free_context(&ctx);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    fifoCount = 0;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_encoder_AudioEncoder_nativeInitAudio(JNIEnv *env, jobject thiz,
        jint codecId, jint srate, jint bps, jint balign, jint size)
{
    enum AVCodecID id = codecFor(codecId);
    const AVCodec *codec = avcodec_find_encoder(id);
    AVDictionary *opts = NULL;
    if (codec == NULL) return -1;
    pthread_mutex_lock(&lock);
    release();
    ctx = avcodec_alloc_context3(codec);
    ctx->sample_rate = 8000;
    ctx->sample_fmt = codec->sample_fmts[0];
    av_channel_layout_default(&ctx->ch_layout, 1);
    blockSize = 0;
    if (id == AV_CODEC_ID_ADPCM_IMA_WAV) {
        /* The encoder takes only power-of-2 blocks: a 256-byte block starts with the 164 bytes
           the 321 samples give, when the rest of its 505 samples are padding. */
        av_dict_set(&opts, "block_size", "256", 0);
        blockSize = 164;
    } else if (id == AV_CODEC_ID_ADPCM_G726) {
        ctx->bit_rate = (codecId - 0x40 + 2) * 8000;
    }
    int ret = avcodec_open2(ctx, codec, &opts);
    av_dict_free(&opts);
    if (ret < 0) {
        release();
        pthread_mutex_unlock(&lock);
        return -1;
    }
    pkt = av_packet_alloc();
    frame = av_frame_alloc();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_encoder_AudioEncoder_nativeEncodeAudio(JNIEnv *env, jobject thiz,
        jbyteArray inbuf, jbyteArray out, jint len)
{
    int written = 0;
    int outLen = (*env)->GetArrayLength(env, out);
    int samples = FFMIN(len / 2, FIFO_SAMPLES);
    pthread_mutex_lock(&lock);
    if (ctx == NULL || samples <= 0 || len > (*env)->GetArrayLength(env, inbuf)) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (fifoCount + samples > FIFO_SAMPLES) fifoCount = 0;
    (*env)->GetByteArrayRegion(env, inbuf, 0, samples * 2, (jbyte *) (fifo + fifoCount));
    fifoCount += samples;
    int frameSize = blockSize ? 321 : ctx->frame_size > 0 ? ctx->frame_size : fifoCount;
    int used = 0;
    while (fifoCount - used >= frameSize) {
        frame->nb_samples = ctx->frame_size > 0 ? ctx->frame_size : frameSize;
        frame->format = ctx->sample_fmt;
        frame->sample_rate = ctx->sample_rate;
        av_channel_layout_copy(&frame->ch_layout, &ctx->ch_layout);
        if (av_frame_get_buffer(frame, 0) < 0) break;
        int16_t *d = (int16_t *) frame->data[0];
        memcpy(d, fifo + used, frameSize * 2);
        for (int i = frameSize; i < frame->nb_samples; i++) d[i] = d[2 * frameSize - 2 - i];
        used += frameSize;
        int ret = avcodec_send_frame(ctx, frame);
        av_frame_unref(frame);
        while (ret >= 0 && avcodec_receive_packet(ctx, pkt) == 0) {
            int n = blockSize ? blockSize : pkt->size;
            if (n <= outLen - written) {
                (*env)->SetByteArrayRegion(env, out, written, n, (jbyte *) pkt->data);
                written += n;
            }
            av_packet_unref(pkt);
        }
    }
    memmove(fifo, fifo + used, (fifoCount - used) * 2);
    fifoCount -= used;
    pthread_mutex_unlock(&lock);
    return written;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_encoder_AudioEncoder_nativeDestroyAudio(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    release();
    pthread_mutex_unlock(&lock);
    return 0;
}
