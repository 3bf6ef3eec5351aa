/*
 * obvabexGatt: the native part of the GATT SDK (com.obvabex.gattsdk.manager.KwManager).
 *
 * Frames. Requests and replies on the SDK's GATT service are 20-byte frames:
 *   byte 0     type: 1 device version, 2 battery, 4 audio
 *   byte 1     payload length (0..16)
 *   bytes 2-3  zero
 *   bytes 4-19 payload, zero-filled after its length
 * A request carries no payload. Replies: version has the 16 version bytes; battery has two
 * bytes, level then charge, given as msgInt {level, charge}; audio has the audio bytes, given as
 * audioData. parseData refuses any other frame.
 *
 * Voice. Notifications of 120, 72 and 46 bytes carry SBC or mSBC frames (sync byte 0x9C or 0xAD);
 * sbc41_decode, sbc71_decode and sbc111_decode decode the frames they find into 16-bit PCM with
 * libsbc, each keeping its own decoder state between calls. Bytes outside frames (such as mSBC's
 * two-byte H2 header) are skipped. init() creates the decoder state and exit() frees it.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <sbc/sbc.h>

#define FRAME_LEN 20
#define PAYLOAD_AT 4
#define PAYLOAD_MAX 16
#define TYPE_VERSION 1
#define TYPE_BATTERY 2
#define TYPE_AUDIO 4
#define SBC_SYNC 0x9C
#define MSBC_SYNC 0xAD

/* one voice stream: a decoder for SBC frames and one for mSBC frames */
typedef struct {
    sbc_t sbc;
    sbc_t msbc;
} voice_t;

static voice_t voices[3];
static int ready = 0;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

JNIEXPORT void JNICALL Java_com_obvabex_gattsdk_manager_KwManager_init(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (!ready) {
        for (int i = 0; i < 3; i++) {
            sbc_init(&voices[i].sbc, 0);
            sbc_init_msbc(&voices[i].msbc, 0);
        }
        ready = 1;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_obvabex_gattsdk_manager_KwManager_exit(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    if (ready) {
        for (int i = 0; i < 3; i++) {
            sbc_finish(&voices[i].sbc);
            sbc_finish(&voices[i].msbc);
        }
        ready = 0;
    }
    pthread_mutex_unlock(&lock);
}

/* Sets data to a request frame of the given type and the object's type field to it. */
static jboolean request(JNIEnv *env, jobject data, jint type) {
    if (data == NULL) {
        return JNI_FALSE;
    }
    jclass cls = (*env)->GetObjectClass(env, data);
    jbyteArray frame = (*env)->NewByteArray(env, FRAME_LEN);
    jbyte head = (jbyte) type;
    (*env)->SetByteArrayRegion(env, frame, 0, 1, &head);
    (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, cls, "data", "[B"), frame);
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, cls, "type", "I"), type);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_manager_KwManager_getDeviceVersion(JNIEnv *env, jclass cls, jobject data) {
    return request(env, data, TYPE_VERSION);
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_manager_KwManager_getBatteryInfo(JNIEnv *env, jclass cls, jobject data) {
    return request(env, data, TYPE_BATTERY);
}

JNIEXPORT jboolean JNICALL Java_com_obvabex_gattsdk_manager_KwManager_parseData(JNIEnv *env, jclass cls, jobject data, jbyteArray raw) {
    if (data == NULL || raw == NULL || (*env)->GetArrayLength(env, raw) != FRAME_LEN) {
        return JNI_FALSE;
    }
    jbyte f[FRAME_LEN];
    (*env)->GetByteArrayRegion(env, raw, 0, FRAME_LEN, f);
    int type = (unsigned char) f[0];
    int len = (unsigned char) f[1];
    if (len > PAYLOAD_MAX || f[2] != 0 || f[3] != 0) {
        return JNI_FALSE;
    }
    jclass dcls = (*env)->GetObjectClass(env, data);
    const jbyte *payload = f + PAYLOAD_AT;
    switch (type) {
        case TYPE_VERSION:
            if (len != PAYLOAD_MAX) {
                return JNI_FALSE;
            }
            break;
        case TYPE_BATTERY: {
            if (len < 2) {
                return JNI_FALSE;
            }
            jint battery[2] = {(unsigned char) payload[0], (unsigned char) payload[1]};
            jintArray msg = (*env)->NewIntArray(env, 2);
            (*env)->SetIntArrayRegion(env, msg, 0, 2, battery);
            (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dcls, "msgInt", "[I"), msg);
            break;
        }
        case TYPE_AUDIO: {
            jbyteArray audio = (*env)->NewByteArray(env, len);
            (*env)->SetByteArrayRegion(env, audio, 0, len, payload);
            (*env)->SetObjectField(env, data, (*env)->GetFieldID(env, dcls, "audioData", "[B"), audio);
            break;
        }
        default:
            return JNI_FALSE;
    }
    (*env)->SetIntField(env, data, (*env)->GetFieldID(env, dcls, "type", "I"), type);
    return JNI_TRUE;
}

/* Decodes every SBC or mSBC frame in `in` into `out`; gives the PCM bytes written. */
static jint decode(JNIEnv *env, voice_t *voice, jbyteArray in, jbyteArray out) {
    if (in == NULL || out == NULL) {
        return 0;
    }
    jsize in_len = (*env)->GetArrayLength(env, in);
    jsize out_len = (*env)->GetArrayLength(env, out);
    jbyte *src = (*env)->GetByteArrayElements(env, in, NULL);
    jbyte *dst = (*env)->GetByteArrayElements(env, out, NULL);
    jint total = 0;
    pthread_mutex_lock(&lock);
    for (jsize i = 0; ready && i < in_len;) {
        unsigned char sync = (unsigned char) src[i];
        sbc_t *sbc = sync == SBC_SYNC ? &voice->sbc : sync == MSBC_SYNC ? &voice->msbc : NULL;
        size_t written = 0;
        ssize_t used = sbc == NULL ? 0 : sbc_decode(sbc, src + i, in_len - i, dst + total, out_len - total, &written);
        if (used <= 0) {
            i++;
            continue;
        }
        i += used;
        total += written;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, in, src, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, dst, 0);
    return total;
}

JNIEXPORT jint JNICALL Java_com_obvabex_gattsdk_manager_KwManager_sbc41_1decode(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out) {
    return decode(env, &voices[0], in, out);
}

JNIEXPORT jint JNICALL Java_com_obvabex_gattsdk_manager_KwManager_sbc71_1decode(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out) {
    return decode(env, &voices[1], in, out);
}

JNIEXPORT jint JNICALL Java_com_obvabex_gattsdk_manager_KwManager_sbc111_1decode(JNIEnv *env, jclass cls, jbyteArray in, jbyteArray out) {
    return decode(env, &voices[2], in, out);
}
