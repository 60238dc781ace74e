/*
 * Stand-in for the engine's own logging: shared by the three stand-in libraries (libforge,
 * libjava_util, libnvsi), it records each JNI call as one line
 * "engine: Class.method(arg, arg, ...)", with " = result" after a call that returns one.
 * The line is printed through Java's System.out (so Surefire's channel to a forked JVM stays
 * clean) and, when the Java system property "engine.log" names a file, appended to that file.
 * A test reads what reached the engine with:
 *     System.setProperty("engine.log", file.getPath());  ...  Files.readAllLines(file.toPath())
 * Strings and objects are printed with toString() ("null" for null), booleans as true/false,
 * button masks as 0x hex, floats with three decimals.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>

/* Copies String.valueOf(o) into buf. */
static inline const char *text(JNIEnv *env, jobject o, char *buf, size_t size)
{
    if (o == NULL) {
        snprintf(buf, size, "null");
        return buf;
    }
    jclass cls = (*env)->FindClass(env, "java/lang/Object");
    jmethodID toString = (*env)->GetMethodID(env, cls, "toString", "()Ljava/lang/String;");
    jstring s = (jstring)(*env)->CallObjectMethod(env, o, toString);
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, cls);
    return buf;
}

static inline const char *yes(jboolean b)
{
    return b ? "true" : "false";
}

static inline void record(JNIEnv *env, const char *fmt, ...)
{
    char line[2048];
    va_list ap;
    int n = snprintf(line, sizeof line, "engine: ");
    va_start(ap, fmt);
    vsnprintf(line + n, sizeof line - n, fmt, ap);
    va_end(ap);

    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jfieldID outId = (*env)->GetStaticFieldID(env, sys, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, sys, outId);
    jclass ps = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, ps, "println", "(Ljava/lang/String;)V");
    jstring js = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, js);

    jmethodID getProperty = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                                      "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "engine.log");
    jstring path = (jstring)(*env)->CallStaticObjectMethod(env, sys, getProperty, key);
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        FILE *f = fopen(p, "a");
        if (f != NULL) {
            fprintf(f, "%s\n", line);
            fclose(f);
        }
        (*env)->ReleaseStringUTFChars(env, path, p);
        (*env)->DeleteLocalRef(env, path);
    }
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, js);
    (*env)->DeleteLocalRef(env, ps);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, sys);
}
