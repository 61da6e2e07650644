/*
 * Stand-in for the device's libaudiojni.so, AudioDecoder's native audio decoder. libavcodec
 * decodes to 8 kHz 16-bit mono PCM (little-endian) the codec the AudioData id names:
 * 0x31 G.711 A-law; 4, 5, 0x30, 0x33, 0x34, 0x35, 0x91, 0x93 G.711 u-law; 1, 2, 3, 0x10, 0x20,
 * 0x21 IMA ADPCM in 164-byte blocks (4-byte header + 160 bytes, 321 samples); 0x40..0x43 G.726
 * at 16/24/32/40 kbit/s. Any other id (AAC 7 among them) fails init with -1.
 * Decode returns the PCM byte count written (at most the output array), or -1 on an error.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include "audiocodec.h"
#include <libavutil/mem.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static AVCodecContext *ctx;
static AVPacket *pkt;
static AVFrame *frame;
static uint8_t *in;
static int inSize;

static void release(void)
{
    avcodec_free_context(&ctx);
    av_packet_free(&pkt);
    av_frame_free(&frame);
    av_freep(&in);
    inSize = 0;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_AudioDecoder_nativeInitAudio(JNIEnv *env, jobject thiz,
        jint codecId, jint frameSize)
{
    enum AVCodecID id = codecFor(codecId);
    const AVCodec *codec = avcodec_find_decoder(id);
    if (codec == NULL) return -1;
    pthread_mutex_lock(&lock);
    release();
    ctx = avcodec_alloc_context3(codec);
    ctx->sample_rate = 8000;
    av_channel_layout_default(&ctx->ch_layout, 1);
    if (id == AV_CODEC_ID_ADPCM_IMA_WAV) {
        ctx->bits_per_coded_sample = 4;
        ctx->block_align = 164;
    } else if (id == AV_CODEC_ID_ADPCM_G726) {
        ctx->bits_per_coded_sample = codecId - 0x40 + 2;
        ctx->bit_rate = ctx->bits_per_coded_sample * 8000;
    }
    if (avcodec_open2(ctx, codec, NULL) < 0) {
        release();
        pthread_mutex_unlock(&lock);
        return -1;
    }
    pkt = av_packet_alloc();
    frame = av_frame_alloc();
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_AudioDecoder_nativeDecodeAudio(JNIEnv *env, jobject thiz,
        jbyteArray audioBuf, jbyteArray pcmData, jint length)
{
    int ret, written = 0;
    int outLen = (*env)->GetArrayLength(env, pcmData);
    pthread_mutex_lock(&lock);
    if (ctx == NULL || length <= 0 || length > (*env)->GetArrayLength(env, audioBuf)) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    if (inSize < length) {
        av_freep(&in);
        in = av_malloc(length + AV_INPUT_BUFFER_PADDING_SIZE);
        inSize = length;
    }
    (*env)->GetByteArrayRegion(env, audioBuf, 0, length, (jbyte *) in);
    memset(in + length, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    pkt->data = in;
    pkt->size = length;
    ret = avcodec_send_packet(ctx, pkt);
    while (ret >= 0 && avcodec_receive_frame(ctx, frame) == 0) {
        int n = FFMIN(frame->nb_samples * 2, outLen - written);
        (*env)->SetByteArrayRegion(env, pcmData, written, n, (jbyte *) frame->data[0]);
        written += n;
        av_frame_unref(frame);
    }
    pthread_mutex_unlock(&lock);
    return ret < 0 ? -1 : written;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_AudioDecoder_nativeDestroyAudio(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    release();
    pthread_mutex_unlock(&lock);
    return 0;
}
