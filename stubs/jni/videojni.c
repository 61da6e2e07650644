/*
 * Stand-in for the device's libvideojni.so, VideoDecoder's native video decoder. libavcodec
 * decodes the frames (codec by the id given at init: 0x10 MPEG4, 0x20..0x3F H.264, 0x40 MJPEG,
 * 0x60 H.265), libswscale scales each picture to the Bitmap given at init, and Bitmap.setPixels
 * puts it there. One state per view number 0..3.
 * Init: 0, or -1 for an unknown view or codec. Decode: 1 when a picture went into the Bitmap, 0
 * when the data gave none, -1 on a decoder error.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/mem.h>
#include <libswscale/swscale.h>

typedef struct {
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    struct SwsContext *sws;
    jobject bitmap;
    jintArray pixels;
    jmethodID setPixels;
    int width, height;
    uint32_t *rgb;
    uint8_t *in;
    int inSize;
} View;

static View views[4];
static pthread_mutex_t locks[4] = {
    PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER, PTHREAD_MUTEX_INITIALIZER
};

static void release(JNIEnv *env, View *v)
{
    avcodec_free_context(&v->ctx);
    av_packet_free(&v->pkt);
    av_frame_free(&v->frame);
    sws_freeContext(v->sws);
    v->sws = NULL;
    if (v->bitmap) (*env)->DeleteGlobalRef(env, v->bitmap);
    if (v->pixels) (*env)->DeleteGlobalRef(env, v->pixels);
    v->bitmap = NULL;
    v->pixels = NULL;
    av_freep(&v->rgb);
    av_freep(&v->in);
    v->inSize = 0;
}

static enum AVCodecID codecFor(int codecId)
{
    if (codecId == 0x10) return AV_CODEC_ID_MPEG4;
    if (codecId >= 0x20 && codecId <= 0x3F) return AV_CODEC_ID_H264;
    if (codecId == 0x40) return AV_CODEC_ID_MJPEG;
    if (codecId == 0x60) return AV_CODEC_ID_HEVC;
    return AV_CODEC_ID_NONE;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeInitVideo(JNIEnv *env, jobject thiz,
        jobject bitmap, jint viewNum, jint codecId)
{
    const AVCodec *codec = avcodec_find_decoder(codecFor(codecId));
    if (viewNum < 0 || viewNum > 3 || codec == NULL || bitmap == NULL) return -1;
    View *v = &views[viewNum];
    pthread_mutex_lock(&locks[viewNum]);
    release(env, v);
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    v->width = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
    v->height = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
    v->setPixels = (*env)->GetMethodID(env, cls, "setPixels", "([IIIIIII)V");
    v->ctx = avcodec_alloc_context3(codec);
    v->ctx->thread_count = 1;
    v->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    if (avcodec_open2(v->ctx, codec, NULL) < 0) {
        release(env, v);
        pthread_mutex_unlock(&locks[viewNum]);
        return -1;
    }
    v->pkt = av_packet_alloc();
    v->frame = av_frame_alloc();
    v->bitmap = (*env)->NewGlobalRef(env, bitmap);
    v->pixels = (*env)->NewGlobalRef(env, (*env)->NewIntArray(env, v->width * v->height));
    v->rgb = av_malloc((size_t) v->width * v->height * 4);
    pthread_mutex_unlock(&locks[viewNum]);
    return 0;
}

static jint decode(JNIEnv *env, jbyteArray in, jint size, jint viewNum)
{
    if (viewNum < 0 || viewNum > 3) return -1;
    View *v = &views[viewNum];
    int ret, got = 0;
    pthread_mutex_lock(&locks[viewNum]);
    if (v->ctx == NULL || size <= 0 || size > (*env)->GetArrayLength(env, in)) {
        pthread_mutex_unlock(&locks[viewNum]);
        return -1;
    }
    if (v->inSize < size) {
        av_freep(&v->in);
        v->in = av_malloc(size + AV_INPUT_BUFFER_PADDING_SIZE);
        v->inSize = size;
    }
    (*env)->GetByteArrayRegion(env, in, 0, size, (jbyte *) v->in);
    memset(v->in + size, 0, AV_INPUT_BUFFER_PADDING_SIZE);
    v->pkt->data = v->in;
    v->pkt->size = size;
    ret = avcodec_send_packet(v->ctx, v->pkt);
    while (ret >= 0 && avcodec_receive_frame(v->ctx, v->frame) == 0) {
        v->sws = sws_getCachedContext(v->sws, v->frame->width, v->frame->height, v->frame->format,
                v->width, v->height, AV_PIX_FMT_RGB32, SWS_BILINEAR, NULL, NULL, NULL);
        uint8_t *dst[1] = { (uint8_t *) v->rgb };
        int dstStride[1] = { v->width * 4 };
        sws_scale(v->sws, (const uint8_t * const *) v->frame->data, v->frame->linesize, 0, v->frame->height,
                dst, dstStride);
        av_frame_unref(v->frame);
        got = 1;
    }
    if (got) {
        (*env)->SetIntArrayRegion(env, v->pixels, 0, v->width * v->height, (jint *) v->rgb);
        (*env)->CallVoidMethod(env, v->bitmap, v->setPixels, v->pixels, 0, v->width, 0, 0, v->width, v->height);
        if ((*env)->ExceptionCheck(env)) ret = -1;
    }
    pthread_mutex_unlock(&locks[viewNum]);
    return ret < 0 ? -1 : got;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo(JNIEnv *env, jobject thiz,
        jbyteArray in, jint size, jint viewNum)
{
    return decode(env, in, size, viewNum);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo1(JNIEnv *env, jobject thiz,
        jbyteArray in, jint size, jint viewNum)
{
    return decode(env, in, size, viewNum);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo2(JNIEnv *env, jobject thiz,
        jbyteArray in, jint size, jint viewNum)
{
    return decode(env, in, size, viewNum);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_decoder_VideoDecoder_nativeDecodeVideo3(JNIEnv *env, jobject thiz,
        jbyteArray in, jint size, jint viewNum)
{
    return decode(env, in, size, viewNum);
}
