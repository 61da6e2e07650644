/* Audio codec ids of the devices' streams (AudioDecoder/AudioEncoder), shared by the audiojni and audioencoderjni
 * stand-ins: the libavcodec codec each id names. */
#include <libavcodec/avcodec.h>

static inline enum AVCodecID codecFor(int id)
{
    switch (id) {
    case 0x31:
        return AV_CODEC_ID_PCM_ALAW;
    case 4: case 5: case 0x30: case 0x33: case 0x34: case 0x35: case 0x91: case 0x93:
        return AV_CODEC_ID_PCM_MULAW;
    case 1: case 2: case 3: case 0x10: case 0x20: case 0x21:
        return AV_CODEC_ID_ADPCM_IMA_WAV;
    case 0x40: case 0x41: case 0x42: case 0x43:
        return AV_CODEC_ID_ADPCM_G726;
    }
    return AV_CODEC_ID_NONE;
}
