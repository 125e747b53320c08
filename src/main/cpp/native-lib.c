/*
 * native-lib: the native half of sme.oelmann.sme_tools.helpers.PortUtil.
 * Opens a serial device in raw mode at a baud rate (termios) and closes it.
 */

#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <termios.h>
#include <unistd.h>

// baud rate to its termios constant, 0 when unknown
static speed_t getBaudrate(jint baudrate) {
    switch (baudrate) {
        case 1200: return B1200;
        case 2400: return B2400;
        case 4800: return B4800;
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        default: return 0;
    }
}

static void throwIOException(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

// the int field of java.io.FileDescriptor: "fd" (Java SE), "descriptor" (Android)
static jfieldID getDescriptorField(JNIEnv *env, jclass fdClass) {
    jfieldID field = (*env)->GetFieldID(env, fdClass, "fd", "I");
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        field = (*env)->GetFieldID(env, fdClass, "descriptor", "I");
    }
    return field;
}

/*
 * private static native FileDescriptor open(String path, int baudrate) throws IOException
 */
JNIEXPORT jobject JNICALL
Java_sme_oelmann_sme_1tools_helpers_PortUtil_open(JNIEnv *env, jclass clazz, jstring path, jint baudrate) {
    char message[512];
    speed_t speed = getBaudrate(baudrate);
    if (speed == 0) {
        snprintf(message, sizeof(message), "unsupported baud rate %d", (int) baudrate);
        throwIOException(env, message);
        return NULL;
    }
    if (path == NULL) {
        throwIOException(env, "no port");
        return NULL;
    }

    const char *cPath = (*env)->GetStringUTFChars(env, path, NULL);
    if (cPath == NULL) {
        return NULL; // OutOfMemoryError is pending
    }

    // open the device
    int fd = open(cPath, O_RDWR | O_NOCTTY | O_CLOEXEC);
    if (fd == -1) {
        snprintf(message, sizeof(message), "cannot open %s: %s", cPath, strerror(errno));
        (*env)->ReleaseStringUTFChars(env, path, cPath);
        throwIOException(env, message);
        return NULL;
    }

    // raw mode at the baud rate; a read returns as soon as one byte is there
    struct termios cfg;
    if (tcgetattr(fd, &cfg) != 0) {
        snprintf(message, sizeof(message), "%s is no serial port: %s", cPath, strerror(errno));
        close(fd);
        (*env)->ReleaseStringUTFChars(env, path, cPath);
        throwIOException(env, message);
        return NULL;
    }
    cfmakeraw(&cfg);
    cfsetispeed(&cfg, speed);
    cfsetospeed(&cfg, speed);
    cfg.c_cflag |= CLOCAL | CREAD;
    cfg.c_cc[VMIN] = 1;
    cfg.c_cc[VTIME] = 0;
    if (tcsetattr(fd, TCSANOW, &cfg) != 0) {
        snprintf(message, sizeof(message), "cannot set %s: %s", cPath, strerror(errno));
        close(fd);
        (*env)->ReleaseStringUTFChars(env, path, cPath);
        throwIOException(env, message);
        return NULL;
    }
    (*env)->ReleaseStringUTFChars(env, path, cPath);

    // java.io.FileDescriptor holding fd
    jclass fdClass = (*env)->FindClass(env, "java/io/FileDescriptor");
    if (fdClass == NULL) {
        close(fd);
        return NULL;
    }
    jmethodID constructor = (*env)->GetMethodID(env, fdClass, "<init>", "()V");
    jfieldID field = getDescriptorField(env, fdClass);
    if (constructor == NULL || field == NULL) {
        close(fd);
        return NULL;
    }
    jobject fileDescriptor = (*env)->NewObject(env, fdClass, constructor);
    if (fileDescriptor == NULL) {
        close(fd);
        return NULL;
    }
    (*env)->SetIntField(env, fileDescriptor, field, (jint) fd);

    return fileDescriptor;
}

/*
 * private static native void close(FileDescriptor fd)
 * Closes the descriptor unless the streams did already (-1).
 */
JNIEXPORT void JNICALL
Java_sme_oelmann_sme_1tools_helpers_PortUtil_close(JNIEnv *env, jclass clazz, jobject fileDescriptor) {
    if (fileDescriptor == NULL) {
        return;
    }

    jclass fdClass = (*env)->GetObjectClass(env, fileDescriptor);
    jfieldID field = getDescriptorField(env, fdClass);
    if (field == NULL) {
        return;
    }

    jint fd = (*env)->GetIntField(env, fileDescriptor, field);
    if (fd >= 0) {
        close(fd);
        (*env)->SetIntField(env, fileDescriptor, field, -1);
    }
}
