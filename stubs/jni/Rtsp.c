/*
 * Stand-in for the device's libRtsp.so, RTSPStreamParser's native RTSP client. libavformat opens
 * the URL (user and password put into it) with RTSP interleaved over TCP and a 5 s socket timeout.
 * openRTSPStream only takes a session (-1 when the URL is null or all 32 are taken); the first
 * processRTSPEvent connects (OPTIONS/DESCRIBE/SETUP/PLAY) and reports the SDP parameter sets through
 * afterGettingDescribe ("SPS,PPS[,VPS]" in Base64, null when there are none); each later call
 * reads one packet and hands it to afterGettingFrame: H.264/H.265 as one call per NAL without
 * start code, JPEG, PCMU/PCMA, AAC and MPEG-4 video as one call each, the codec named "H264",
 * "H265", "JPEG", "PCMU", "PCMA", "AAC" or "MP4V-ES" (other codecs are skipped), the time in
 * seconds since 1970 (the RTCP clock once the server sent one, else the local clock). A failed connect or read goes to setRTSPErrorMessage (RTSP status or FFmpeg error
 * code, FFmpeg's text) and the call returns -1. The RTSP-over-HTTP port is not used.
 */
#include <ctype.h>
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>
#include <libavformat/avformat.h>
#include <libavutil/avstring.h>
#include <libavutil/base64.h>
#include <libavutil/mem.h>

#define MAX_SESSIONS 32

typedef struct {
    int used;
    int opened;
    char *url;
    AVFormatContext *fmt;
    AVPacket *pkt;
} Session;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Session sessions[MAX_SESSIONS];

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    avformat_network_init();
    return JNI_VERSION_1_6;
}

static char *escape(const char *s)
{
    char *out = av_malloc(strlen(s) * 3 + 1), *o = out;
    for (; *s; s++) {
        if (isalnum((unsigned char) *s) || strchr("-._~", *s)) *o++ = *s;
        else o += sprintf(o, "%%%02X", (unsigned char) *s);
    }
    *o = 0;
    return out;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_net_RTSPStreamParser_openRTSPStream(JNIEnv *env, jobject thiz,
        jstring jurl, jstring juser, jstring jpw, jshort httpPort)
{
    int id;
    if (jurl == NULL) return -1;
    pthread_mutex_lock(&lock);
    for (id = 0; id < MAX_SESSIONS && sessions[id].used; id++);
    if (id == MAX_SESSIONS) {
        pthread_mutex_unlock(&lock);
        return -1;
    }
    sessions[id].used = 1;
    pthread_mutex_unlock(&lock);

    Session *s = &sessions[id];
    const char *url = (*env)->GetStringUTFChars(env, jurl, NULL);
    const char *user = juser ? (*env)->GetStringUTFChars(env, juser, NULL) : NULL;
    const char *pw = jpw ? (*env)->GetStringUTFChars(env, jpw, NULL) : NULL;
    const char *host = strncmp(url, "rtsp://", 7) == 0 ? url + 7 : NULL;
    const char *at = host ? strchr(host, '@') : NULL;
    const char *slash = host ? strchr(host, '/') : NULL;
    if (user && *user && host && (at == NULL || (slash && slash < at))) {
        char *u = escape(user), *p = escape(pw ? pw : "");
        s->url = av_asprintf("rtsp://%s:%s@%s", u, p, host);
        av_free(u);
        av_free(p);
    } else {
        s->url = av_strdup(url);
    }
    (*env)->ReleaseStringUTFChars(env, jurl, url);
    if (user) (*env)->ReleaseStringUTFChars(env, juser, user);
    if (pw) (*env)->ReleaseStringUTFChars(env, jpw, pw);
    s->pkt = av_packet_alloc();
    return id;
}

static int reportError(JNIEnv *env, jobject thiz, int id, int err)
{
    char msg[AV_ERROR_MAX_STRING_SIZE];
    int status = err;
    if (err == AVERROR_HTTP_BAD_REQUEST || err == AVERROR_HTTP_OTHER_4XX) status = 400;
    if (err == AVERROR_HTTP_UNAUTHORIZED) status = 401;
    if (err == AVERROR_HTTP_FORBIDDEN) status = 403;
    if (err == AVERROR_HTTP_NOT_FOUND) status = 404;
    if (err == AVERROR_HTTP_SERVER_ERROR) status = 500;
    av_strerror(err, msg, sizeof(msg));
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "setRTSPErrorMessage",
            "(IILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, m, id, status, (*env)->NewStringUTF(env, msg));
    return -1;
}

/* Finds the next NAL unit after an Annex B start code; returns its start, or NULL at the end. */
static const uint8_t *nextNal(const uint8_t *p, const uint8_t *end, int *len)
{
    const uint8_t *nal = NULL;
    for (; p + 2 < end; p++) {
        if (p[0] == 0 && p[1] == 0 && p[2] == 1) {
            if (nal) break;
            nal = p + 3;
            p += 2;
        }
    }
    if (nal == NULL) return NULL;
    if (p + 2 >= end) p = end;
    while (p > nal && p[-1] == 0) p--;
    *len = p - nal;
    return nal;
}

static void describe(JNIEnv *env, jobject thiz, Session *s)
{
    const uint8_t *sets[3] = { NULL }, *nal;
    int lens[3] = { 0 }, len, i;
    char sprop[3 * 1400] = "";
    for (i = 0; i < (int) s->fmt->nb_streams; i++) {
        AVCodecParameters *par = s->fmt->streams[i]->codecpar;
        int hevc = par->codec_id == AV_CODEC_ID_HEVC;
        if ((par->codec_id != AV_CODEC_ID_H264 && !hevc) || par->extradata == NULL) continue;
        const uint8_t *p = par->extradata, *end = p + par->extradata_size;
        while ((nal = nextNal(p, end, &len)) != NULL) {
            int type = hevc ? (nal[0] >> 1) & 0x3F : nal[0] & 0x1F;
            int k = hevc ? (type == 33 ? 0 : type == 34 ? 1 : type == 32 ? 2 : -1)
                         : (type == 7 ? 0 : type == 8 ? 1 : -1);
            if (k >= 0 && sets[k] == NULL && AV_BASE64_SIZE(len) < 1400) {
                sets[k] = nal;
                lens[k] = len;
            }
            p = nal + len;
        }
        break;
    }
    for (i = 0; i < 3 && sets[i]; i++) {
        if (i > 0) strcat(sprop, ",");
        av_base64_encode(sprop + strlen(sprop), AV_BASE64_SIZE(lens[i]), sets[i], lens[i]);
    }
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "afterGettingDescribe",
            "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, thiz, m, 0, sets[0] ? (*env)->NewStringUTF(env, sprop) : NULL);
}

static const char *codecName(enum AVCodecID id)
{
    switch (id) {
    case AV_CODEC_ID_H264: return "H264";
    case AV_CODEC_ID_HEVC: return "H265";
    case AV_CODEC_ID_MJPEG: return "JPEG";
    case AV_CODEC_ID_PCM_MULAW: return "PCMU";
    case AV_CODEC_ID_PCM_ALAW: return "PCMA";
    case AV_CODEC_ID_AAC: return "AAC";
    case AV_CODEC_ID_MPEG4: return "MP4V-ES";
    default: return NULL;
    }
}

static void frame(JNIEnv *env, jobject thiz, jmethodID m, jstring codec, int channel,
        const uint8_t *data, int len, jlong seconds, int key)
{
    jbyteArray arr = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, arr, 0, len, (const jbyte *) data);
    (*env)->CallVoidMethod(env, thiz, m, channel, codec, arr, seconds, key);
    (*env)->DeleteLocalRef(env, arr);
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_net_RTSPStreamParser_processRTSPEvent(JNIEnv *env, jobject thiz,
        jint id)
{
    if (id < 0 || id >= MAX_SESSIONS || !sessions[id].used) return -1;
    Session *s = &sessions[id];
    int ret;
    if (!s->opened) {
        AVDictionary *opts = NULL;
        s->opened = 1;
        av_dict_set(&opts, "rtsp_transport", "tcp", 0);
        av_dict_set(&opts, "timeout", "5000000", 0);
        ret = avformat_open_input(&s->fmt, s->url, NULL, &opts);
        av_dict_free(&opts);
        if (ret < 0) return reportError(env, thiz, id, ret);
        describe(env, thiz, s);
        return 0;
    }
    if (s->fmt == NULL) return -1;
    ret = av_read_frame(s->fmt, s->pkt);
    if (ret < 0) return reportError(env, thiz, id, ret);

    AVStream *st = s->fmt->streams[s->pkt->stream_index];
    const char *name = codecName(st->codecpar->codec_id);
    jlong seconds = time(NULL);
    if (s->fmt->start_time_realtime != AV_NOPTS_VALUE && s->pkt->pts != AV_NOPTS_VALUE) {
        seconds = (s->fmt->start_time_realtime + av_rescale_q(s->pkt->pts, st->time_base, AV_TIME_BASE_Q))
                / 1000000;
    }
    int key = (s->pkt->flags & AV_PKT_FLAG_KEY) != 0;
    if (name != NULL) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "afterGettingFrame",
                "(ILjava/lang/String;[BJI)V");
        jstring codec = (*env)->NewStringUTF(env, name);
        const uint8_t *p = s->pkt->data, *end = p + s->pkt->size, *nal;
        int len;
        if (st->codecpar->codec_id == AV_CODEC_ID_H264 || st->codecpar->codec_id == AV_CODEC_ID_HEVC) {
            while (!(*env)->ExceptionCheck(env) && (nal = nextNal(p, end, &len)) != NULL) {
                if (len > 0) frame(env, thiz, m, codec, s->pkt->stream_index, nal, len, seconds, key);
                p = nal + len;
            }
        } else {
            frame(env, thiz, m, codec, s->pkt->stream_index, p, s->pkt->size, seconds, key);
        }
        (*env)->DeleteLocalRef(env, codec);
    }
    av_packet_unref(s->pkt);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_dorlarel_android_net_RTSPStreamParser_closeRTSPStream(JNIEnv *env, jobject thiz,
        jint id)
{
    if (id < 0 || id >= MAX_SESSIONS || !sessions[id].used) return -1;
    Session *s = &sessions[id];
    avformat_close_input(&s->fmt);
    av_packet_free(&s->pkt);
    av_freep(&s->url);
    s->opened = 0;
    pthread_mutex_lock(&lock);
    s->used = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}
