/*
 * Stand-in for the maker's native "ssudp" library: video decoder, GL and voice entry points.
 *
 * decoder.FFmpeg hands on to Debian's libavcodec: each call decodes one H.264 access unit,
 * buf[offset..end), and keeps the last picture (I420) for ffmpegGetYUV and DrawFrame.
 * Result: (status << 24) | next offset; status 1 a picture, 2 a picture of a new size, -1 error.
 *
 * SSUDP2DGLES/SSUDP3DGLES are a plain stand-in for the maker's GL renderer: they draw nothing
 * and only keep what they are given.
 *
 * SSUDPVoip: no iLBC codec is served, so the "codec" carries 8 kHz 16-bit PCM. A datagram is
 * channel(1) + 12 header bytes + samples (LE); outgoing frames go to the device's UDP port.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include "ssudp.h"

#define MAX_DECODERS 16

struct decoder {
    int used;
    AVCodecContext *ctx;
    AVPacket *pkt;
    AVFrame *frame;
    int w, h;          /* size the app expects */
    int pw, ph;        /* size of the kept picture, 0 when none */
    uint8_t *yuv;      /* kept picture, I420 */
    pthread_mutex_t lock;
};

static struct decoder decoders[MAX_DECODERS];
static pthread_mutex_t decoders_lock = PTHREAD_MUTEX_INITIALIZER;

static struct decoder *decoder_at(int h)
{
    return h >= 1 && h <= MAX_DECODERS && decoders[h - 1].used ? &decoders[h - 1] : NULL;
}

static int open_codec(struct decoder *d)
{
    const AVCodec *codec = avcodec_find_decoder(AV_CODEC_ID_H264);
    d->ctx = codec ? avcodec_alloc_context3(codec) : NULL;
    if (!d->ctx)
        return -1;
    d->ctx->thread_count = 1;
    d->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
    return avcodec_open2(d->ctx, codec, NULL);
}

#define FFMPEG(name) JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_decoder_FFmpeg_##name

FFMPEG(ffmpegNew)(JNIEnv *env, jobject self, jint w, jint h)
{
    pthread_mutex_lock(&decoders_lock);
    int handle = 0;
    for (int i = 0; i < MAX_DECODERS && !handle; i++) {
        struct decoder *d = &decoders[i];
        if (d->used)
            continue;
        memset(d, 0, sizeof *d);
        if (open_codec(d) < 0) {
            avcodec_free_context(&d->ctx);
            break;
        }
        d->pkt = av_packet_alloc();
        d->frame = av_frame_alloc();
        d->w = w;
        d->h = h;
        pthread_mutex_init(&d->lock, NULL);
        d->used = 1;
        handle = i + 1;
    }
    pthread_mutex_unlock(&decoders_lock);
    return handle;
}

FFMPEG(ffmpegFree)(JNIEnv *env, jobject self, jint h)
{
    pthread_mutex_lock(&decoders_lock);
    struct decoder *d = decoder_at(h);
    if (d) {
        pthread_mutex_lock(&d->lock);
        d->used = 0;
        avcodec_free_context(&d->ctx);
        av_packet_free(&d->pkt);
        av_frame_free(&d->frame);
        free(d->yuv);
        d->yuv = NULL;
        pthread_mutex_unlock(&d->lock);
        pthread_mutex_destroy(&d->lock);
    }
    pthread_mutex_unlock(&decoders_lock);
    return 0;
}

FFMPEG(ffmpegGetSize)(JNIEnv *env, jobject self, jint h)
{
    struct decoder *d = decoder_at(h);
    return d ? (d->w << 16) | d->h : 0;
}

FFMPEG(ffmpegReset)(JNIEnv *env, jobject self, jint h, jint w, jint ht)
{
    struct decoder *d = decoder_at(h);
    if (!d)
        return -1;
    pthread_mutex_lock(&d->lock);
    avcodec_flush_buffers(d->ctx);
    d->w = w;
    d->h = ht;
    pthread_mutex_unlock(&d->lock);
    return 0;
}

/* Keeps the decoded picture as I420; returns the status of this picture. */
static int keep_picture(struct decoder *d)
{
    AVFrame *f = d->frame;
    int w = f->width, h = f->height, cw = (w + 1) / 2, ch = (h + 1) / 2;
    if (f->format != AV_PIX_FMT_YUV420P && f->format != AV_PIX_FMT_YUVJ420P)
        return -1;
    if (w != d->pw || h != d->ph) {
        free(d->yuv);
        d->yuv = malloc((size_t)w * h + 2 * (size_t)cw * ch);
        d->pw = w;
        d->ph = h;
    }
    uint8_t *p = d->yuv;
    for (int y = 0; y < h; y++, p += w)
        memcpy(p, f->data[0] + y * f->linesize[0], w);
    for (int plane = 1; plane <= 2; plane++)
        for (int y = 0; y < ch; y++, p += cw)
            memcpy(p, f->data[plane] + y * f->linesize[plane], cw);
    if (w != d->w || h != d->h) {
        d->w = w;
        d->h = h;
        return 2;
    }
    return 1;
}

/* Decodes buf[offset..end) as one access unit. */
static int decode(JNIEnv *env, struct decoder *d, jbyteArray buf, int offset, int end)
{
    int len = end - offset;
    if (len <= 0 || av_new_packet(d->pkt, len) < 0)
        return -1;
    (*env)->GetByteArrayRegion(env, buf, offset, len, (jbyte *)d->pkt->data);
    int r = avcodec_send_packet(d->ctx, d->pkt);
    av_packet_unref(d->pkt);
    if (r < 0)
        return -1;
    int status = 0;
    while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
        int s = keep_picture(d);
        av_frame_unref(d->frame);
        if (s < 0)
            return -1;
        if (s > status)
            status = s;
    }
    return (status << 24) | end;
}

FFMPEG(ffmpegDecoderFrameYUV)(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint offset, jint end)
{
    struct decoder *d = decoder_at(h);
    if (!d)
        return -1;
    pthread_mutex_lock(&d->lock);
    int r = decode(env, d, buf, offset, end);
    pthread_mutex_unlock(&d->lock);
    return r;
}

/* Copies the kept picture: Y, then the U and V planes. */
static int copy_picture(JNIEnv *env, struct decoder *d, jbyteArray y, jbyteArray u, jbyteArray v)
{
    int w = d->pw, h = d->ph, c = ((w + 1) / 2) * ((h + 1) / 2);
    if (!d->yuv || (*env)->GetArrayLength(env, y) < w * h || (*env)->GetArrayLength(env, u) < c ||
        (*env)->GetArrayLength(env, v) < c)
        return 0;
    (*env)->SetByteArrayRegion(env, y, 0, w * h, (jbyte *)d->yuv);
    (*env)->SetByteArrayRegion(env, u, 0, c, (jbyte *)d->yuv + w * h);
    (*env)->SetByteArrayRegion(env, v, 0, c, (jbyte *)d->yuv + w * h + c);
    return 1;
}

FFMPEG(ffmpegDecoderYUV)(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint offset, jint end,
                         jbyteArray y, jbyteArray u, jbyteArray v)
{
    struct decoder *d = decoder_at(h);
    if (!d)
        return -1;
    pthread_mutex_lock(&d->lock);
    int r = decode(env, d, buf, offset, end);
    if (r != -1 && (r >> 24) != 0 && !copy_picture(env, d, y, u, v))
        r = -1;
    pthread_mutex_unlock(&d->lock);
    return r;
}

FFMPEG(ffmpegGetYUV)(JNIEnv *env, jobject self, jint h, jbyteArray y, jbyteArray u, jbyteArray v)
{
    struct decoder *d = decoder_at(h);
    if (!d)
        return 0;
    pthread_mutex_lock(&d->lock);
    int r = copy_picture(env, d, y, u, v);
    pthread_mutex_unlock(&d->lock);
    return r;
}

FFMPEG(ffmpegDecoder)(JNIEnv *env, jobject self, jint h, jbyteArray buf, jint offset, jint end, jobject bmp)
{
    return -1; /* the bitmap path has no caller */
}

/* ---- GL renderer stand-in: keeps the last values it was given ---- */

static volatile int gl_decoder, gl_width, gl_height, gl_mode, gl_created;
static volatile float gl_rotate, gl_touch_x, gl_touch_y;

#define GL2(name) JNIEXPORT void JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP2DGLES_##name
#define GL3(name) JNIEXPORT void JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDP3DGLES_##name

GL2(SetYuvFrame)(JNIEnv *env, jclass c, jint angle) { gl_rotate = angle; }
GL2(DrawFrame)(JNIEnv *env, jclass c, jint h) { gl_decoder = h; }
GL2(SurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) { gl_width = w; gl_height = h; }
GL2(SurfaceCreated)(JNIEnv *env, jclass c, jint mode) { gl_created = 1; gl_mode = mode; }
GL2(SurfaceDestroy)(JNIEnv *env, jclass c) { gl_created = 0; }
GL3(SetDrawMode)(JNIEnv *env, jclass c, jint mode) { gl_mode = mode; }
GL3(SetRotate)(JNIEnv *env, jclass c, jfloat angle) { gl_rotate = angle; }
GL3(SetYuvFrame)(JNIEnv *env, jclass c, jint angle) { gl_rotate = angle; }
GL3(DrawFrame)(JNIEnv *env, jclass c, jint h) { gl_decoder = h; }
GL3(SurfaceChanged)(JNIEnv *env, jclass c, jint w, jint h) { gl_width = w; gl_height = h; }
GL3(SurfaceCreated)(JNIEnv *env, jclass c, jint mode) { gl_created = 1; }
GL3(SurfaceDestroy)(JNIEnv *env, jclass c) { gl_created = 0; }
GL3(touchMovedEnd)(JNIEnv *env, jclass c, jfloat x, jfloat y) { gl_touch_x = x; gl_touch_y = y; }
GL3(touchMoved)(JNIEnv *env, jclass c, jfloat x, jfloat y) { gl_touch_x += x; gl_touch_y += y; }

/* ---- voice: 8 kHz 16-bit PCM in datagrams ---- */

#define VOIP(name) JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDPVoip_##name
#define VOIP_HEADER 13

static volatile int next_codec = 1;

VOIP(ssudpVoipNewEncoder)(JNIEnv *env, jobject self, jint type) { return __sync_fetch_and_add(&next_codec, 1); }
VOIP(ssudpVoipNewDecoder)(JNIEnv *env, jobject self, jint type) { return __sync_fetch_and_add(&next_codec, 1); }
VOIP(ssudpVoipFreeCodec)(JNIEnv *env, jobject self, jint codec) { return 0; }

static int send_pcm(JNIEnv *env, int link, jshortArray pcm, int samples)
{
    if (link == 0 || samples <= 0 || samples > 1024)
        return 0;
    uint8_t dgram[VOIP_HEADER + 2048];
    jshort s[1024];
    (*env)->GetShortArrayRegion(env, pcm, 0, samples, s);
    memset(dgram, 0, VOIP_HEADER);
    for (int i = 0; i < samples; i++) {
        dgram[VOIP_HEADER + 2 * i] = s[i] & 0xff;
        dgram[VOIP_HEADER + 2 * i + 1] = (s[i] >> 8) & 0xff;
    }
    ssudp_link_datagram(link, dgram, VOIP_HEADER + 2 * samples);
    return 0;
}

VOIP(ssudpVoipSend)(JNIEnv *env, jobject self, jint enc, jint link, jshortArray pcm, jint samples, jint resample)
{
    return send_pcm(env, link, pcm, samples);
}

VOIP(ssudpVoipAecSend)(JNIEnv *env, jobject self, jint enc, jint link, jshortArray pcm, jint samples, jint resample, jint vgain)
{
    return send_pcm(env, link, pcm, samples);
}

VOIP(ssudpVoipDecoder)(JNIEnv *env, jobject self, jint dec, jbyteArray in, jint offset, jint lens, jbyteArray out)
{
    int n = lens - VOIP_HEADER, room = (*env)->GetArrayLength(env, out);
    if (n <= 0)
        return 0;
    n = (n < room ? n : room) & ~1;
    jbyte *pcm = malloc(n > 0 ? n : 1);
    (*env)->GetByteArrayRegion(env, in, offset + VOIP_HEADER, n, pcm);
    (*env)->SetByteArrayRegion(env, out, 0, n, pcm);
    free(pcm);
    return n;
}

VOIP(ssudpVoipDecoderShort)(JNIEnv *env, jobject self, jint dec, jbyteArray in, jint offset, jint lens, jshortArray out)
{
    int n = lens - VOIP_HEADER, room = 2 * (*env)->GetArrayLength(env, out);
    if (n <= 0)
        return 0;
    n = (n < room ? n : room) & ~1;
    uint8_t *pcm = malloc(n > 0 ? n : 1);
    jshort *s = malloc(n > 0 ? n : 2);
    (*env)->GetByteArrayRegion(env, in, offset + VOIP_HEADER, n, (jbyte *)pcm);
    for (int i = 0; i < n / 2; i++)
        s[i] = (jshort)(pcm[2 * i] | pcm[2 * i + 1] << 8);
    (*env)->SetShortArrayRegion(env, out, 0, n / 2, s);
    free(pcm);
    free(s);
    return n;
}
