/*
 * Stand-in for the controller codec libBleGSensorVR, which cannot be had: the natives that
 * com.pelsanix.ble.BleWrapper declares and calls, on this project's own packet layout.
 *
 * Phone to controller: vibration 'V', v; MAC read 'M','R'; MAC write 'M','W', m0..m5.
 * Controller to phone:
 *   'U','R', c2, c1, c0                      link test packet, to analyseTestBufer
 *   'M', 'R'|'W', ok, m0..m5                 answer to a MAC read or write
 *   'G', x, y, z, keys, temperature, ad      sensor packet; x, y, z signed 16-bit big-endian in
 *                                            the twelve-bit range, temperature signed, ad unsigned
 * With data type 2 every packet other than a test or MAC answer goes out raw.
 */
#include <jni.h>

#define MAX_DEVICES 16
#define SENSOR_PACKET_LENGTH 10
#define MAC_PACKET_LENGTH 9
#define TEST_PACKET_LENGTH 5
#define DATA_TYPE_RAW 2

/* keys of the last sensor packet per list index, with bit 8 set; 0: none since InitParam */
static int last_keys[MAX_DEVICES];

static jbyteArray new_bytes(JNIEnv *env, const jbyte *bytes, jsize length) {
    jbyteArray array = (*env)->NewByteArray(env, length);
    if (array != NULL)
        (*env)->SetByteArrayRegion(env, array, 0, length, bytes);
    return array;
}

static int s16(const jbyte *p) {
    return (short) (((p[0] & 0xFF) << 8) | (p[1] & 0xFF));
}

/* 1 or 0 when the key changed since the last packet, else -1 */
static int key_event(int keys, int last, int bit) {
    int now = (keys >> bit) & 1;
    if (last != 0 && ((last >> bit) & 1) == now)
        return -1;
    return now;
}

JNIEXPORT void JNICALL Java_com_pelsanix_ble_BleWrapper_InitParam(JNIEnv *env, jobject self) {
    for (int i = 0; i < MAX_DEVICES; i++)
        last_keys[i] = 0;
}

JNIEXPORT void JNICALL Java_com_pelsanix_ble_BleWrapper_DecodeGSensorBuffer(
        JNIEnv *env, jobject self, jint index, jbyteArray buffer, jint length, jint dataType) {
    jsize size = (*env)->GetArrayLength(env, buffer);
    if (length > size)
        length = size;
    if (length < 2)
        return;
    jbyte b[length];
    (*env)->GetByteArrayRegion(env, buffer, 0, length, b);
    jclass wrapper = (*env)->GetObjectClass(env, self);

    if (b[0] == 'U' && b[1] == 'R') {
        if (length < TEST_PACKET_LENGTH)
            return;
        jmethodID analyse = (*env)->GetMethodID(env, wrapper, "analyseTestBufer", "([B)V");
        (*env)->CallVoidMethod(env, self, analyse, new_bytes(env, b, length));
        return;
    }
    if (b[0] == 'M' && (b[1] == 'R' || b[1] == 'W')) {
        if (length < MAC_PACKET_LENGTH)
            return;
        const char *name = b[1] == 'R' ? "OnReadMacAddress" : "OnWriteMacAddress";
        jmethodID answer = (*env)->GetMethodID(env, wrapper, name, "(IZ[B)V");
        (*env)->CallVoidMethod(env, self, answer, index, (jboolean) (b[2] != 0), new_bytes(env, b + 3, 6));
        return;
    }
    if (dataType == DATA_TYPE_RAW) {
        jmethodID raw = (*env)->GetMethodID(env, wrapper, "OnGSensorRawData", "(I[B)V");
        (*env)->CallVoidMethod(env, self, raw, index, new_bytes(env, b, length));
        return;
    }
    if (b[0] != 'G' || length < SENSOR_PACKET_LENGTH)
        return;

    int x = s16(b + 1), y = s16(b + 3), z = s16(b + 5);
    int keys = b[7] & 0xFF;
    int temperature = b[8];
    int ad = b[9] & 0xFF;
    int last = (index >= 0 && index < MAX_DEVICES) ? last_keys[index] : 0;
    int k[5];
    for (int i = 0; i < 5; i++)
        k[i] = key_event(keys, last, i);
    if (index >= 0 && index < MAX_DEVICES)
        last_keys[index] = keys | 0x100;

    jmethodID info = (*env)->GetMethodID(env, wrapper, "OnGSensorInfo", "(IIIIIIIIIIIIII)V");
    (*env)->CallVoidMethod(env, self, info, index, x >> 4, y >> 4, z >> 4, k[0], k[1], k[2], k[3],
                           temperature, k[4], x, y, z, ad);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelsanix_ble_BleWrapper_setVibrate(JNIEnv *env, jobject self,
                                                                         jint value) {
    jbyte command[] = {'V', (jbyte) value};
    return new_bytes(env, command, 2);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelsanix_ble_BleWrapper_readDevMacAddress(JNIEnv *env,
                                                                                jobject self) {
    jbyte command[] = {'M', 'R'};
    return new_bytes(env, command, 2);
}

JNIEXPORT jbyteArray JNICALL Java_com_pelsanix_ble_BleWrapper_writeDevMacAddress(
        JNIEnv *env, jobject self, jbyteArray address) {
    if (address == NULL || (*env)->GetArrayLength(env, address) < 6)
        return NULL;
    jbyte command[8] = {'M', 'W'};
    (*env)->GetByteArrayRegion(env, address, 0, 6, command + 2);
    return new_bytes(env, command, 8);
}
