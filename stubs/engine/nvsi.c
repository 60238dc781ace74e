/*
 * Stand-in for libnvsi, the DRM library that MainActivity loads first and that drives
 * NvSecureInterfaceUtil. It implements NvSecureInterfaceUtil's native methods: every call is
 * recorded (record.h) and nothing more. It never reports a licence as valid: every status it
 * returns is NVSI_INVALID. It does not
 * call back into Java; tests play its part by calling the methods it would call.
 */
#include "record.h"

#define NVSI_INVALID 2

JNIEXPORT void JNICALL Java_com_jalnozo_nvsi_NvSecureInterfaceUtil_native_1nvsiCancelVerification(
        JNIEnv *env, jobject self)
{
    record(env, "NvSecureInterfaceUtil.native_nvsiCancelVerification()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_nvsi_NvSecureInterfaceUtil_native_1nvsiContextLoaded(
        JNIEnv *env, jobject self)
{
    record(env, "NvSecureInterfaceUtil.native_nvsiContextLoaded()");
}

JNIEXPORT jint JNICALL Java_com_jalnozo_nvsi_NvSecureInterfaceUtil_nvsiInitEx(JNIEnv *env, jclass c,
        jint sharedMemSize, jint uiFlags)
{
    record(env, "NvSecureInterfaceUtil.nvsiInitEx(%d, %d) = %d", sharedMemSize, uiFlags,
           NVSI_INVALID);
    return NVSI_INVALID;
}

JNIEXPORT jint JNICALL Java_com_jalnozo_nvsi_NvSecureInterfaceUtil_nvsiForceRecheckEx(JNIEnv *env,
        jclass c, jint uiFlags)
{
    record(env, "NvSecureInterfaceUtil.nvsiForceRecheckEx(%d) = %d", uiFlags, NVSI_INVALID);
    return NVSI_INVALID;
}

JNIEXPORT void JNICALL Java_com_jalnozo_nvsi_NvSecureInterfaceUtil_nvsiLock(JNIEnv *env, jclass c)
{
    record(env, "NvSecureInterfaceUtil.nvsiLock()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_nvsi_NvSecureInterfaceUtil_nvsiUnlock(JNIEnv *env, jclass c)
{
    record(env, "NvSecureInterfaceUtil.nvsiUnlock()");
}
