/*
 * Native side of SRPIOStream: the printer's port name is opened as a device path, read and
 * written a byte array at a time. The descriptor is the handle that SRPIOStream keeps.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

/* How long readNative waits for a byte before it answers -1. */
#define READ_TIMEOUT_MS 500

static void throwIOException(JNIEnv *env, const char *what)
{
    char message[256];
    jclass ioException = (*env)->FindClass(env, "java/io/IOException");
    snprintf(message, sizeof message, "%s: %s", what, strerror(errno));
    (*env)->ThrowNew(env, ioException, message);
}

JNIEXPORT jlong JNICALL Java_SRPIOStream_openNative(JNIEnv *env, jobject self, jstring portName)
{
    const char *path = (*env)->GetStringUTFChars(env, portName, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    struct termios tio;

    (*env)->ReleaseStringUTFChars(env, portName, path);
    if (fd < 0) {
        throwIOException(env, "open");
        return -1;
    }
    /* A terminal is put in raw mode, so nothing is echoed or translated; other devices as they are. */
    if (tcgetattr(fd, &tio) == 0) {
        cfmakeraw(&tio);
        tcsetattr(fd, TCSANOW, &tio);
    }
    return fd;
}

JNIEXPORT void JNICALL Java_SRPIOStream_closeNative(JNIEnv *env, jobject self, jlong handle)
{
    close((int) handle);
}

JNIEXPORT jint JNICALL Java_SRPIOStream_readNative(JNIEnv *env, jobject self, jlong handle)
{
    struct pollfd wait = { (int) handle, POLLIN, 0 };
    unsigned char value;
    int ready = poll(&wait, 1, READ_TIMEOUT_MS);

    if (ready < 0) {
        throwIOException(env, "poll");
        return -1;
    }
    if (ready == 0)
        return -1;
    if (read((int) handle, &value, 1) != 1) {
        throwIOException(env, "read");
        return -1;
    }
    return value;
}

JNIEXPORT void JNICALL Java_SRPIOStream_writeNative(JNIEnv *env, jobject self, jlong handle, jbyteArray data)
{
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jsize done = 0;

    while (done < length) {
        ssize_t count = write((int) handle, bytes + done, length - done);
        if (count < 0) {
            if (errno == EINTR)
                continue;
            throwIOException(env, "write");
            break;
        }
        done += count;
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}
