/*
 * Stand-in for libjava_util, the engine's path helper, which PreferencesManager loads before it
 * hands paths and environment over. It implements PreferencesManager's native methods: every call
 * is recorded (record.h); getprop reads android.os.SystemProperties.get; setenv is setenv(3).
 */
#include <stdlib.h>

#include "record.h"

JNIEXPORT jstring JNICALL Java_com_jalnozo_forge_PreferencesManager_getprop(JNIEnv *env, jclass c,
        jstring name)
{
    char a[256], b[256];
    jclass props = (*env)->FindClass(env, "android/os/SystemProperties");
    jmethodID get = (*env)->GetStaticMethodID(env, props, "get",
                                              "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, props, get, name);
    (*env)->DeleteLocalRef(env, props);
    record(env, "PreferencesManager.getprop(%s) = %s", text(env, name, a, sizeof a),
           text(env, value, b, sizeof b));
    return value;
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_PreferencesManager_setFirstRun(JNIEnv *env, jclass c,
        jboolean firstRun)
{
    record(env, "PreferencesManager.setFirstRun(%s)", yes(firstRun));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_PreferencesManager_setPath(JNIEnv *env, jclass c,
        jstring id, jint driveNum, jstring path)
{
    char a[256], b[1024];
    record(env, "PreferencesManager.setPath(%s, %d, %s)", text(env, id, a, sizeof a), driveNum,
           text(env, path, b, sizeof b));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_PreferencesManager_setenv(JNIEnv *env, jclass c,
        jstring envName, jstring envVal, jboolean overwrite)
{
    char a[256], b[1024];
    text(env, envName, a, sizeof a);
    text(env, envVal, b, sizeof b);
    setenv(a, b, overwrite);
    record(env, "PreferencesManager.setenv(%s, %s, %s)", a, b, yes(overwrite));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_PreferencesManager_setupInternalPaths(JNIEnv *env,
        jclass c)
{
    record(env, "PreferencesManager.setupInternalPaths()");
}
