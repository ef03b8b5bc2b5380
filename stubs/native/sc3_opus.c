/* Stand-in for libsc3_opus: the natives of com.prireto.sc3.audio.Opus handed on to libopus. */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

JNIEXPORT jlong JNICALL Java_com_prireto_sc3_audio_Opus_doEncoderCreate(JNIEnv *e, jobject o, jint fs, jint channels,
        jint application, jboolean vbr, jboolean dtx, jint bandwidth, jint bitrate, jint complexity) {
    int err;
    OpusEncoder *enc = opus_encoder_create(fs, channels, application, &err);
    if (err != OPUS_OK) return 0;
    if (opus_encoder_ctl(enc, OPUS_SET_VBR(vbr)) != OPUS_OK || opus_encoder_ctl(enc, OPUS_SET_DTX(dtx)) != OPUS_OK
        || opus_encoder_ctl(enc, OPUS_SET_MAX_BANDWIDTH(bandwidth)) != OPUS_OK
        || opus_encoder_ctl(enc, OPUS_SET_BITRATE(bitrate)) != OPUS_OK
        || opus_encoder_ctl(enc, OPUS_SET_COMPLEXITY(complexity)) != OPUS_OK) {
        opus_encoder_destroy(enc);
        return 0;
    }
    return (jlong) (intptr_t) enc;
}

JNIEXPORT jint JNICALL Java_com_prireto_sc3_audio_Opus_doEncode(JNIEnv *e, jobject o, jlong handle, jshortArray pcm,
        jint samples, jbyteArray out, jint max) {
    jshort *in = (*e)->GetShortArrayElements(e, pcm, NULL);
    jbyte *packet = (*e)->GetByteArrayElements(e, out, NULL);
    int n = opus_encode((OpusEncoder *) (intptr_t) handle, in, samples, (unsigned char *) packet, max);
    (*e)->ReleaseShortArrayElements(e, pcm, in, JNI_ABORT);
    (*e)->ReleaseByteArrayElements(e, out, packet, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_prireto_sc3_audio_Opus_doEncoderDestroy(JNIEnv *e, jobject o, jlong handle) {
    opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_com_prireto_sc3_audio_Opus_doDecoderCreate(JNIEnv *e, jobject o, jint fs, jint channels) {
    int err;
    OpusDecoder *dec = opus_decoder_create(fs, channels, &err);
    return err == OPUS_OK ? (jlong) (intptr_t) dec : 0;
}

/* A null packet makes Opus conceal the lost frame. */
JNIEXPORT jint JNICALL Java_com_prireto_sc3_audio_Opus_doDecode(JNIEnv *e, jobject o, jlong handle, jbyteArray in,
        jint length, jshortArray pcm, jint samples, jint fec) {
    jbyte *packet = in ? (*e)->GetByteArrayElements(e, in, NULL) : NULL;
    jshort *out = (*e)->GetShortArrayElements(e, pcm, NULL);
    int n = opus_decode((OpusDecoder *) (intptr_t) handle, (unsigned char *) packet, packet ? length : 0, out, samples, fec);
    if (packet) (*e)->ReleaseByteArrayElements(e, in, packet, JNI_ABORT);
    (*e)->ReleaseShortArrayElements(e, pcm, out, 0);
    return n;
}

JNIEXPORT void JNICALL Java_com_prireto_sc3_audio_Opus_doDecoderDestroy(JNIEnv *e, jobject o, jlong handle) {
    opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}
