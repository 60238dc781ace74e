/*
 * Stand-in for libforge, the native game engine (string forgelib_libraryname = "forge"), which
 * MainActivity loads. It implements the native methods of MainActivity, InputSystem, MedidorFps
 * and DeviceState: every call is recorded (record.h); checkStartupProgress turns true once
 * setMainActivity and a surface have arrived; nativeMainCreate calls
 * MainActivity.g_instance.gameDidFirstFlip() as the first frame would; MedidorFps.contadores
 * gives frame counters that grow with android.os.SystemClock (60 real and 60 rendered frames a
 * second, no LSFG frames, LSFG off); forceExit only records, it never exits the process.
 */
#include "record.h"

static int gotActivity = 0;
static int gotSurface = 0;

/* ---- MainActivity ---- */

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_nvidiaInitGPGS(JNIEnv *env, jclass c,
        jobject gps, jobject agm, jobject sgm)
{
    char a[256], b[256], d[256];
    record(env, "MainActivity.nvidiaInitGPGS(%s, %s, %s)", text(env, gps, a, sizeof a),
           text(env, agm, b, sizeof b), text(env, sgm, d, sizeof d));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_googlePlayHasBeenInitialized(JNIEnv *env,
        jclass c)
{
    record(env, "MainActivity.googlePlayHasBeenInitialized()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_setMainActivity(JNIEnv *env, jclass c,
        jobject activity)
{
    char a[256];
    if (activity != NULL)
        gotActivity = 1;
    record(env, "MainActivity.setMainActivity(%s)", text(env, activity, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_setEngineVersion(JNIEnv *env, jclass c,
        jstring appVersion, jstring buildId, jstring appId, jstring appName, jstring packageName)
{
    char a[256], b[256], d[256], e[256], f[256];
    record(env, "MainActivity.setEngineVersion(%s, %s, %s, %s, %s)",
           text(env, appVersion, a, sizeof a),
           text(env, buildId, b, sizeof b), text(env, appId, d, sizeof d),
           text(env, appName, e, sizeof e), text(env, packageName, f, sizeof f));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_setSystemVersion(JNIEnv *env, jclass c,
        jstring codename, jstring incremental, jstring release, jint sdkInt)
{
    char a[256], b[256], d[256];
    record(env, "MainActivity.setSystemVersion(%s, %s, %s, %d)", text(env, codename, a, sizeof a),
           text(env, incremental, b, sizeof b), text(env, release, d, sizeof d), sdkInt);
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_nativeMainCreate(JNIEnv *env, jclass c,
        jstring lang)
{
    char a[256];
    record(env, "MainActivity.nativeMainCreate(%s)", text(env, lang, a, sizeof a));

    /* The first frame: the game tells the activity it has flipped once. */
    jfieldID fid = (*env)->GetStaticFieldID(env, c, "g_instance",
                                            "Lcom/jalnozo/forge/MainActivity;");
    jobject instance = (*env)->GetStaticObjectField(env, c, fid);
    if (instance != NULL) {
        jmethodID flip = (*env)->GetMethodID(env, c, "gameDidFirstFlip", "()V");
        (*env)->CallVoidMethod(env, instance, flip);
        (*env)->DeleteLocalRef(env, instance);
    }
}

JNIEXPORT jboolean JNICALL Java_com_jalnozo_forge_MainActivity_checkStartupProgress(JNIEnv *env,
        jclass c)
{
    jboolean ready = gotActivity && gotSurface;
    record(env, "MainActivity.checkStartupProgress() = %s", yes(ready));
    return ready;
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_nativeGfxSetSurface(JNIEnv *env, jclass c,
        jobject surface)
{
    char a[256];
    if (surface != NULL)
        gotSurface = 1;
    record(env, "MainActivity.nativeGfxSetSurface(%s)", text(env, surface, a, sizeof a));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_nativeGfxSetSplashTeardown(JNIEnv *env,
        jclass c)
{
    record(env, "MainActivity.nativeGfxSetSplashTeardown()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_nativeOnSndStart(JNIEnv *env, jclass c)
{
    record(env, "MainActivity.nativeOnSndStart()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_nativeOnSndStop(JNIEnv *env, jclass c)
{
    record(env, "MainActivity.nativeOnSndStop()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_updateSlesDeviceData(JNIEnv *env, jclass c,
        jint samplesPerBuffer, jint sampleRate, jint format, jint bitsPerSample, jint channels)
{
    record(env, "MainActivity.updateSlesDeviceData(%d, %d, %d, %d, %d)", samplesPerBuffer,
           sampleRate, format, bitsPerSample, channels);
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_stopSlesDevice(JNIEnv *env, jclass c)
{
    record(env, "MainActivity.stopSlesDevice()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_MainActivity_forceExit(JNIEnv *env, jclass c)
{
    record(env, "MainActivity.forceExit()");
}

/* ---- InputSystem ---- */

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_initInputSystem(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.initInputSystem()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_clearDevices(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.clearDevices()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_addMouseMoveEvent(JNIEnv *env, jclass c,
        jint deltaX, jint deltaY, jint x, jint y, jint width, jint height)
{
    record(env, "InputSystem.addMouseMoveEvent(%d, %d, %d, %d, %d, %d)", deltaX, deltaY, x, y,
           width, height);
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_addMouseButtonEvent(JNIEnv *env, jclass c,
        jint button, jboolean released, jint x, jint y, jint width, jint height)
{
    record(env, "InputSystem.addMouseButtonEvent(%d, %s, %d, %d, %d, %d)", button, yes(released),
           x, y, width, height);
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_addMouseWheelEvent(JNIEnv *env, jclass c,
        jint deltaX, jint deltaY, jint x, jint y, jint width, jint height)
{
    record(env, "InputSystem.addMouseWheelEvent(%d, %d, %d, %d, %d, %d)", deltaX, deltaY, x, y,
           width, height);
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_addKeyboardEvent(JNIEnv *env, jclass c,
        jint keyCode, jboolean released, jboolean repeat)
{
    record(env, "InputSystem.addKeyboardEvent(%d, %s, %s)", keyCode, yes(released), yes(repeat));
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onPause(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onPause()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onResume(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onResume()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onRestart(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onRestart()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onStart(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onStart()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onStop(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onStop()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onCreate(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onCreate()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onDestroy(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onDestroy()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_onGamepadsLost(JNIEnv *env, jclass c)
{
    record(env, "InputSystem.onGamepadsLost()");
}

JNIEXPORT void JNICALL Java_com_jalnozo_forge_InputSystem_setScreenSize(JNIEnv *env, jclass c,
        jint x, jint y)
{
    record(env, "InputSystem.setScreenSize(%d, %d)", x, y);
}

/* ---- DeviceState: one gamepad slot handed over whole ---- */

JNIEXPORT void JNICALL Java_com_jalnozo_forge_DeviceState_nativeRefresh(JNIEnv *env, jclass c,
        jint slot, jint buttons, jfloat thumbLX, jfloat thumbLY, jfloat thumbRX, jfloat thumbRY,
        jfloat lTrigger, jfloat rTrigger)
{
    record(env, "DeviceState.nativeRefresh(%d, 0x%x, %.3f, %.3f, %.3f, %.3f, %.3f, %.3f)", slot,
           buttons, thumbLX, thumbLY, thumbRX, thumbRY, lTrigger, rTrigger);
}

/* ---- MedidorFps ---- */

JNIEXPORT jlongArray JNICALL Java_com_jalnozo_forge_MedidorFps_contadores(JNIEnv *env, jclass c)
{
    /* The same clock the meter reads, so the counters advance with it. */
    jclass clock = (*env)->FindClass(env, "android/os/SystemClock");
    jmethodID now = (*env)->GetStaticMethodID(env, clock, "elapsedRealtimeNanos", "()J");
    jlong ns = (*env)->CallStaticLongMethod(env, clock, now);
    (*env)->DeleteLocalRef(env, clock);

    jlong frames = ns / 1000000 * 60 / 1000;
    jlong counters[4] = { frames, frames, 0, 0 };
    record(env, "MedidorFps.contadores() = {%lld, %lld, 0, 0}", (long long)frames, (long long)frames);

    jlongArray result = (*env)->NewLongArray(env, 4);
    (*env)->SetLongArrayRegion(env, result, 0, 4, counters);
    return result;
}
