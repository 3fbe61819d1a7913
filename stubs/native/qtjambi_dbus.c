/*
 * Stand-in for the native half of the Qt Jambi D-Bus binding (QDBusServiceWatcher), built with gcc
 * against the JDK's JNI headers. There is no D-Bus connection: each watcher is a plain C object
 * holding its watch mode and its list of watched services, and signals never fire.
 */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_torbenix_qt_dbus_QDBusServiceWatcher_##name

typedef struct {
    jint mode;
    int count;
    char **services; /* modified UTF-8, as JNI hands them over */
} Watcher;

static Watcher *watcher(jlong id) { return (Watcher *) (intptr_t) id; }

static int find(Watcher *w, const char *service)
{
    for (int i = 0; i < w->count; i++)
        if (strcmp(w->services[i], service) == 0)
            return i;
    return -1;
}

/* A service already watched is not added twice, as in Qt. */
static void add(JNIEnv *env, Watcher *w, jstring service)
{
    const char *s = (*env)->GetStringUTFChars(env, service, NULL);
    if (find(w, s) < 0) {
        w->services = realloc(w->services, (w->count + 1) * sizeof(char *));
        w->services[w->count++] = strdup(s);
    }
    (*env)->ReleaseStringUTFChars(env, service, s);
}

/* Qt's default mode is WatchForOwnerChange (3). The parent is not kept, and the watcher is never
 * freed: the binding declares no dispose. */
JNIEXPORT void FN(_1_1qt_1QDBusServiceWatcher_1QObject)(JNIEnv *env, jobject self, jlong parent)
{
    Watcher *w = calloc(1, sizeof(Watcher));
    w->mode = 3;
    jclass qobject = (*env)->FindClass(env, "com/torbenix/qt/core/QObject");
    (*env)->SetLongField(env, self, (*env)->GetFieldID(env, qobject, "nativeId", "J"), (jlong) (intptr_t) w);
}

JNIEXPORT void FN(_1_1qt_1addWatchedService_1String)(JNIEnv *env, jobject self, jlong id, jstring service)
{
    add(env, watcher(id), service);
}

JNIEXPORT jboolean FN(_1_1qt_1removeWatchedService_1String)(JNIEnv *env, jobject self, jlong id, jstring service)
{
    Watcher *w = watcher(id);
    const char *s = (*env)->GetStringUTFChars(env, service, NULL);
    int i = find(w, s);
    (*env)->ReleaseStringUTFChars(env, service, s);
    if (i < 0)
        return JNI_FALSE;
    free(w->services[i]);
    memmove(w->services + i, w->services + i + 1, (w->count - i - 1) * sizeof(char *));
    w->count--;
    return JNI_TRUE;
}

JNIEXPORT void FN(_1_1qt_1setWatchedServices_1List)(JNIEnv *env, jobject self, jlong id, jobject services)
{
    Watcher *w = watcher(id);
    for (int i = 0; i < w->count; i++)
        free(w->services[i]);
    w->count = 0;
    jclass list = (*env)->FindClass(env, "java/util/List");
    jmethodID size = (*env)->GetMethodID(env, list, "size", "()I");
    jmethodID get = (*env)->GetMethodID(env, list, "get", "(I)Ljava/lang/Object;");
    jint n = (*env)->CallIntMethod(env, services, size);
    for (jint i = 0; i < n; i++) {
        jobject service = (*env)->CallObjectMethod(env, services, get, i);
        add(env, w, service);
        (*env)->DeleteLocalRef(env, service);
    }
}

JNIEXPORT jobject FN(_1_1qt_1watchedServices)(JNIEnv *env, jobject self, jlong id)
{
    Watcher *w = watcher(id);
    jclass arrayList = (*env)->FindClass(env, "java/util/ArrayList");
    jobject result = (*env)->NewObject(env, arrayList, (*env)->GetMethodID(env, arrayList, "<init>", "(I)V"), w->count);
    jmethodID addTo = (*env)->GetMethodID(env, arrayList, "add", "(Ljava/lang/Object;)Z");
    for (int i = 0; i < w->count; i++) {
        jstring service = (*env)->NewStringUTF(env, w->services[i]);
        (*env)->CallBooleanMethod(env, result, addTo, service);
        (*env)->DeleteLocalRef(env, service);
    }
    return result;
}

JNIEXPORT void FN(_1_1qt_1setWatchMode_1WatchMode)(JNIEnv *env, jobject self, jlong id, jint mode)
{
    watcher(id)->mode = mode;
}

JNIEXPORT jint FN(_1_1qt_1watchMode)(JNIEnv *env, jobject self, jlong id)
{
    return watcher(id)->mode;
}

/* The stand-in hands out no native pointers, so none maps to a watcher. */
JNIEXPORT jobject FN(fromNativePointer)(JNIEnv *env, jclass cls, jobject nativePointer)
{
    return NULL;
}
