/*
 * Stand-in for the device's libffmpeg.so, the FFmpeg build that VideoDecoder loads by name before
 * videojni. Here it only links Debian's FFmpeg libraries, which videojni, audiojni, audioencoderjni
 * and Rtsp use, and keeps their log output to errors.
 */
#include <jni.h>
#include <libavutil/log.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    av_log_set_level(AV_LOG_ERROR);
    return JNI_VERSION_1_6;
}
