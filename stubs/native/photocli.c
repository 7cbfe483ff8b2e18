/*
 * Stand-in for libphotocli, the native photo library of airkan.photosend.PhotoSender (not in the
 * tree): the TCP link that carries pictures to the TV's photo port. Only what PhotoSender calls:
 * thdstart(host, port) opens the link on a thread of its own and calls onSocketConnected() once it
 * is up; send_image(handle, data, format) sends a picture; the TV's answer for a handle goes to
 * sendOk(handle, status); a refused link is onError(-1), a lost one onError(-2); thdstop() closes it.
 * One link at a time: a new thdstart closes the previous one.
 * Framing, the same in the TV stand-in's TvPhotoPort, big-endian:
 * phone to TV [handle:2][format:1][length:4][bytes], TV to phone [handle:2][status:2] (1: received).
 * Built by the pom's antrun step into target/native; the tests load it through java.library.path.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static JavaVM *vm;
static jobject sender;
static pthread_t thread;
static pthread_mutex_t control = PTHREAD_MUTEX_INITIALIZER; /* thdstart and thdstop, one at a time */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;    /* fd and stopping */
static int fd = -1;
static int stopping;
static int started;
static char host[256];
static int port;

static void call(JNIEnv *env, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, sender), name, sig);
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, sender, m, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static int open_link(void) {
    struct addrinfo hints = {0}, *res;
    char service[16];
    int s = -1;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) {
        return -1;
    }
    s = socket(res->ai_family, res->ai_socktype, 0);
    if (s >= 0 && connect(s, res->ai_addr, res->ai_addrlen) != 0) {
        close(s);
        s = -1;
    }
    freeaddrinfo(res);
    return s;
}

static int read_full(int s, unsigned char *buf, int len) {
    while (len > 0) {
        ssize_t n = recv(s, buf, len, 0);
        if (n <= 0) {
            return -1;
        }
        buf += n;
        len -= n;
    }
    return 0;
}

static int write_full(int s, const unsigned char *buf, long len) {
    while (len > 0) {
        ssize_t n = send(s, buf, len, MSG_NOSIGNAL);
        if (n <= 0) {
            return -1;
        }
        buf += n;
        len -= n;
    }
    return 0;
}

static void *link_main(void *arg) {
    JNIEnv *env;
    unsigned char answer[4];
    int s = open_link(), stopped;
    pthread_mutex_lock(&lock);
    stopped = stopping;
    if (s >= 0 && stopped) {
        close(s);
    } else {
        fd = s;
    }
    pthread_mutex_unlock(&lock);
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    if (s < 0) {
        if (!stopped) {
            call(env, "onError", "(I)V", (jint) -1);
        }
    } else if (!stopped) {
        call(env, "onSocketConnected", "()V");
        while (read_full(s, answer, 4) == 0) {
            call(env, "sendOk", "(SS)V", (jshort) ((answer[0] << 8) | answer[1]),
                 (jshort) ((answer[2] << 8) | answer[3]));
        }
        pthread_mutex_lock(&lock);
        stopped = stopping;
        pthread_mutex_unlock(&lock);
        if (!stopped) {
            call(env, "onError", "(I)V", (jint) -2);
        }
    }
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

static void stop_link(JNIEnv *env) {
    if (!started) {
        return;
    }
    pthread_mutex_lock(&lock);
    stopping = 1;
    if (fd >= 0) {
        shutdown(fd, SHUT_RDWR);
    }
    pthread_mutex_unlock(&lock);
    pthread_join(thread, NULL);
    pthread_mutex_lock(&lock);
    if (fd >= 0) {
        close(fd);
    }
    fd = -1;
    pthread_mutex_unlock(&lock);
    (*env)->DeleteGlobalRef(env, sender);
    started = 0;
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_thdstart(JNIEnv *env, jobject self,
                                                                              jbyteArray hostBytes, jint hostPort) {
    jsize len = (*env)->GetArrayLength(env, hostBytes);
    int ret = 0;
    pthread_mutex_lock(&control);
    stop_link(env);
    if (len >= (jsize) sizeof host) {
        len = sizeof host - 1;
    }
    (*env)->GetByteArrayRegion(env, hostBytes, 0, len, (jbyte *) host);
    host[len] = 0;
    port = hostPort;
    (*env)->GetJavaVM(env, &vm);
    sender = (*env)->NewGlobalRef(env, self);
    stopping = 0;
    if (pthread_create(&thread, NULL, link_main, NULL) != 0) {
        (*env)->DeleteGlobalRef(env, sender);
        ret = -1;
    } else {
        started = 1;
    }
    pthread_mutex_unlock(&control);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_thdstop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&control);
    if (started && (*env)->IsSameObject(env, self, sender)) {
        stop_link(env);
    }
    pthread_mutex_unlock(&control);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evlerio_airkan_photosend_PhotoSender_send_1image(JNIEnv *env, jobject self,
                                                                                jshort handle, jbyteArray data,
                                                                                jbyte format) {
    jsize len = (*env)->GetArrayLength(env, data);
    unsigned char head[7] = {(unsigned char) (handle >> 8), (unsigned char) handle, (unsigned char) format,
                             (unsigned char) (len >> 24), (unsigned char) (len >> 16),
                             (unsigned char) (len >> 8), (unsigned char) len};
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ret = -1;
    pthread_mutex_lock(&lock);
    if (fd >= 0 && (*env)->IsSameObject(env, self, sender) && write_full(fd, head, sizeof head) == 0 && write_full(fd, (unsigned char *) bytes, len) == 0) {
        ret = 0;
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ret;
}
