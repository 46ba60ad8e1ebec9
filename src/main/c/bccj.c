/*
 * Native part of unnamed.BccUnix: changes the process's unix group and user, by name, so the
 * server can give up root after it has bound its ports.
 */
#include <errno.h>
#include <grp.h>
#include <pwd.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>
#include <jni.h>

static void throwException(JNIEnv *env, const char *what, const char *name, const char *why)
{
    char message[512];
    snprintf(message, sizeof(message), "%s %s: %s", what, name, why);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), message);
}

JNIEXPORT void JNICALL Java_unnamed_BccUnix_setUserID(JNIEnv *env, jclass cls, jstring jname)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct passwd *pw = getpwnam(name);
    if (pw == NULL)
        throwException(env, "setUserID", name, "no such user");
    else if (setuid(pw->pw_uid) != 0)
        throwException(env, "setUserID", name, strerror(errno));
    (*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT void JNICALL Java_unnamed_BccUnix_setGroupID(JNIEnv *env, jclass cls, jstring jname)
{
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    struct group *gr = getgrnam(name);
    if (gr == NULL)
        throwException(env, "setGroupID", name, "no such group");
    else if (setgroups(1, &gr->gr_gid) != 0 || setgid(gr->gr_gid) != 0)
        throwException(env, "setGroupID", name, strerror(errno));
    (*env)->ReleaseStringUTFChars(env, jname, name);
}
