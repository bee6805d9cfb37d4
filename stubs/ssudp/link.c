/*
 * Stand-in for the maker's native "ssudp" library (libssudp.so): the link part.
 *
 * The real library reaches a device through the maker's P2P service. This one opens a TCP
 * connection to the device stand-in (stubs/device) at the address that the Java system
 * properties "ssudp.host" (default 127.0.0.1) and "ssudp.port" (default 18000) name, logs in
 * with the client's cid and password, and then carries the app's frames unchanged both ways.
 * Each client also owns a UDP socket on loopback for the device's datagrams (audio channel).
 * LAN discovery asks the device stand-in over UDP at ssudp.host on the port the app passes.
 *
 * Private login exchange (only between the two stand-ins), framed like the app's frames:
 *   app->device  FE len24 | cid NUL pwd NUL udpport(LE16)
 *   device->app  FE len24 | status(0 ok, 1 wrong password, 2 unknown cid) udpport(LE16)
 */
#include <jni.h>
#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>
#include "ssudp.h"

#define MAX_CLIENTS 64
#define MAX_LINKS 64
#define MAX_EVENTS 32
#define LOGIN_TAG 0xFE

enum { EV_OFFLINE = 0, EV_LINK_CHANGE = 1, EV_PWD_ERROR = 8 };

struct client {
    int handle;
    char cid[64];
    char pwd[64];
    int udp;                 /* this client's datagram socket */
    struct sockaddr_in device_udp; /* where the device takes datagrams */
    int link;                /* current link handle, 0 when none */
    time_t login_time;
    int last_result;         /* last connect outcome, so repeated failures queue one event */
    int events[MAX_EVENTS];
    int ev_head, ev_count;
};

struct link {
    int handle;
    int fd;
    int client;
    int closed;
    int users;
    pthread_mutex_t send_lock;
};

static struct client clients[MAX_CLIENTS];
static struct link links[MAX_LINKS];
static int next_handle = 1;
static pthread_mutex_t table_lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- settings ---- */

void ssudp_property(JNIEnv *env, const char *key, const char *def, char *out, size_t n)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty",
                                              "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring jkey = (*env)->NewStringUTF(env, key);
    jstring jdef = (*env)->NewStringUTF(env, def);
    jstring val = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, jkey, jdef);
    const char *s = (*env)->GetStringUTFChars(env, val, NULL);
    strncpy(out, s, n - 1);
    out[n - 1] = 0;
    (*env)->ReleaseStringUTFChars(env, val, s);
}

int ssudp_resolve(JNIEnv *env, int port, struct sockaddr_in *addr)
{
    char host[256];
    struct addrinfo hints, *res;
    ssudp_property(env, "ssudp.host", "127.0.0.1", host, sizeof host);
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_INET;
    if (getaddrinfo(host, NULL, &hints, &res) != 0)
        return -1;
    *addr = *(struct sockaddr_in *)res->ai_addr;
    addr->sin_port = htons(port);
    freeaddrinfo(res);
    return 0;
}

/* ---- tables (callers hold table_lock) ---- */

static struct client *find_client(int h)
{
    for (int i = 0; i < MAX_CLIENTS; i++)
        if (h > 0 && clients[i].handle == h)
            return &clients[i];
    return NULL;
}

static struct link *find_link(int h)
{
    for (int i = 0; i < MAX_LINKS; i++)
        if (h > 0 && links[i].handle == h && !links[i].closed)
            return &links[i];
    return NULL;
}

static void push_event(struct client *c, int code)
{
    if (c->ev_count == MAX_EVENTS)
        return;
    c->events[(c->ev_head + c->ev_count) % MAX_EVENTS] = code;
    c->ev_count++;
}

static void release_link(struct link *l)
{
    if (--l->users == 0 && l->closed) {
        close(l->fd);
        pthread_mutex_destroy(&l->send_lock);
        l->handle = 0;
    }
}

/* Marks a link closed and wakes any thread blocked on it; the descriptor goes with its last user. */
static void close_link(struct link *l)
{
    l->closed = 1;
    shutdown(l->fd, SHUT_RDWR);
    l->users++;
    release_link(l);
}

/* Takes a reference to an open link for a send or receive outside the lock. */
static struct link *use_link(int h)
{
    pthread_mutex_lock(&table_lock);
    struct link *l = find_link(h);
    if (l)
        l->users++;
    pthread_mutex_unlock(&table_lock);
    return l;
}

static void unuse_link(struct link *l)
{
    pthread_mutex_lock(&table_lock);
    release_link(l);
    pthread_mutex_unlock(&table_lock);
}

int ssudp_link_datagram(int link, const void *data, int len)
{
    int fd = -1;
    struct sockaddr_in to;
    pthread_mutex_lock(&table_lock);
    struct link *l = find_link(link);
    struct client *c = l ? find_client(l->client) : NULL;
    if (c && c->device_udp.sin_port) {
        fd = c->udp;
        to = c->device_udp;
    }
    pthread_mutex_unlock(&table_lock);
    if (fd < 0)
        return -1;
    return sendto(fd, data, len, 0, (struct sockaddr *)&to, sizeof to) == len ? 0 : -1;
}

/* ---- socket helpers ---- */

static int io_all(int fd, void *buf, int len, int writing, int timeout_ms)
{
    char *p = buf;
    while (len > 0) {
        struct pollfd pfd = { fd, writing ? POLLOUT : POLLIN, 0 };
        if (timeout_ms >= 0 && poll(&pfd, 1, timeout_ms) <= 0)
            return -1;
        int n = writing ? send(fd, p, len, MSG_NOSIGNAL) : recv(fd, p, len, 0);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        p += n;
        len -= n;
    }
    return 0;
}

static int tcp_connect(struct sockaddr_in *addr, int timeout_ms)
{
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0)
        return -1;
    int flags = fcntl(fd, F_GETFL);
    fcntl(fd, F_SETFL, flags | O_NONBLOCK);
    int r = connect(fd, (struct sockaddr *)addr, sizeof *addr);
    if (r < 0 && errno == EINPROGRESS) {
        struct pollfd pfd = { fd, POLLOUT, 0 };
        int err = 0;
        socklen_t el = sizeof err;
        if (poll(&pfd, 1, timeout_ms) == 1 && getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &el) == 0 && err == 0)
            r = 0;
    }
    if (r < 0) {
        close(fd);
        return -1;
    }
    fcntl(fd, F_SETFL, flags);
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    return fd;
}

/* ---- client natives ---- */

#define CLIENT(name) JNIEXPORT jint JNICALL Java_www_glinkwin_com_glink_ssudp_SSUDPClient_##name

static void string_field(JNIEnv *env, jobject cfg, const char *name, char *out, size_t n)
{
    jclass cls = (*env)->GetObjectClass(env, cfg);
    jstring s = (jstring)(*env)->GetObjectField(env, cfg, (*env)->GetFieldID(env, cls, name, "Ljava/lang/String;"));
    out[0] = 0;
    if (s) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        strncpy(out, c, n - 1);
        out[n - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

CLIENT(ssudpNewClient)(JNIEnv *env, jobject self, jobject cfg)
{
    int h = 0;
    pthread_mutex_lock(&table_lock);
    for (int i = 0; i < MAX_CLIENTS; i++) {
        struct client *c = &clients[i];
        if (c->handle)
            continue;
        memset(c, 0, sizeof *c);
        string_field(env, cfg, "strcid", c->cid, sizeof c->cid);
        string_field(env, cfg, "strpwd", c->pwd, sizeof c->pwd);
        c->udp = socket(AF_INET, SOCK_DGRAM, 0);
        struct sockaddr_in any = { .sin_family = AF_INET, .sin_addr.s_addr = htonl(INADDR_ANY) };
        bind(c->udp, (struct sockaddr *)&any, sizeof any);
        c->last_result = -1;
        c->handle = h = next_handle++;
        break;
    }
    pthread_mutex_unlock(&table_lock);
    return h;
}

CLIENT(ssudpSetRoute)(JNIEnv *env, jobject self, jint obj, jint ip, jint gw, jint mask)
{
    return 0;
}

CLIENT(ssudpClientReConfig)(JNIEnv *env, jobject self, jint obj, jbyteArray id, jbyteArray pwd)
{
    int ret = -1;
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    if (c) {
        int n = (*env)->GetArrayLength(env, id);
        n = n < (int)sizeof c->cid - 1 ? n : (int)sizeof c->cid - 1;
        (*env)->GetByteArrayRegion(env, id, 0, n, (jbyte *)c->cid);
        c->cid[n] = 0;
        n = (*env)->GetArrayLength(env, pwd);
        n = n < (int)sizeof c->pwd - 1 ? n : (int)sizeof c->pwd - 1;
        (*env)->GetByteArrayRegion(env, pwd, 0, n, (jbyte *)c->pwd);
        c->pwd[n] = 0;
        ret = 0;
    }
    pthread_mutex_unlock(&table_lock);
    return ret;
}

CLIENT(ssudpClose)(JNIEnv *env, jobject self, jint obj)
{
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    if (c) {
        struct link *l = find_link(c->link);
        if (l)
            close_link(l);
        close(c->udp);
        c->handle = 0;
    }
    pthread_mutex_unlock(&table_lock);
    return 0;
}

CLIENT(ssudpGetLinkSts)(JNIEnv *env, jobject self, jint obj)
{
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    int sts = c && find_link(c->link) ? 9 : 2; /* P2P_IDFOK once logged in, else LINKING */
    pthread_mutex_unlock(&table_lock);
    return sts;
}

CLIENT(ssudpGetLoginDate)(JNIEnv *env, jobject self, jint obj)
{
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    int secs = c && find_link(c->link) ? (int)(time(NULL) - c->login_time) : 0;
    pthread_mutex_unlock(&table_lock);
    return secs;
}

CLIENT(ssudpGetLinkMode)(JNIEnv *env, jobject self, jint obj)
{
    return 0;
}

/* Logs in; returns the new link's descriptor, or -1 with *result set to the event to queue. */
static int login(JNIEnv *env, const char *cid, const char *pwd, int udp_port, int *result, struct sockaddr_in *dev_udp)
{
    char port[16];
    struct sockaddr_in addr;
    *result = EV_OFFLINE;
    ssudp_property(env, "ssudp.port", "18000", port, sizeof port);
    if (ssudp_resolve(env, atoi(port), &addr) < 0)
        return -1;
    int fd = tcp_connect(&addr, 2000);
    if (fd < 0)
        return -1;
    unsigned char msg[4 + 64 + 64 + 2];
    int n = 4;
    n += sprintf((char *)msg + n, "%s", cid) + 1;
    n += sprintf((char *)msg + n, "%s", pwd) + 1;
    msg[n++] = udp_port & 0xff;
    msg[n++] = udp_port >> 8;
    msg[0] = LOGIN_TAG;
    msg[1] = n - 4;
    msg[2] = msg[3] = 0;
    unsigned char reply[7];
    if (io_all(fd, msg, n, 1, 2000) < 0 || io_all(fd, reply, 7, 0, 3000) < 0 || reply[0] != LOGIN_TAG) {
        close(fd);
        return -1;
    }
    if (reply[4] != 0) {
        *result = reply[4] == 1 ? EV_PWD_ERROR : EV_OFFLINE;
        close(fd);
        return -1;
    }
    *dev_udp = addr;
    dev_udp->sin_port = htons(reply[5] | reply[6] << 8);
    *result = EV_LINK_CHANGE;
    return fd;
}

CLIENT(ssudpConnect)(JNIEnv *env, jobject self, jint obj)
{
    char cid[64], pwd[64];
    struct sockaddr_in local;
    socklen_t sl = sizeof local;
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    if (!c) {
        pthread_mutex_unlock(&table_lock);
        return 0;
    }
    strcpy(cid, c->cid);
    strcpy(pwd, c->pwd);
    getsockname(c->udp, (struct sockaddr *)&local, &sl);
    pthread_mutex_unlock(&table_lock);

    int result;
    struct sockaddr_in dev_udp;
    int fd = login(env, cid, pwd, ntohs(local.sin_port), &result, &dev_udp);

    int h = 0;
    pthread_mutex_lock(&table_lock);
    c = find_client(obj);
    if (c && fd >= 0) {
        for (int i = 0; i < MAX_LINKS; i++) {
            struct link *l = &links[i];
            if (l->handle)
                continue;
            l->fd = fd;
            l->client = obj;
            l->closed = 0;
            l->users = 0;
            pthread_mutex_init(&l->send_lock, NULL);
            l->handle = h = next_handle++;
            c->link = h;
            c->login_time = time(NULL);
            c->device_udp = dev_udp;
            break;
        }
    }
    if (!h && fd >= 0) {
        close(fd);
        result = EV_OFFLINE;
    }
    if (c && (h || result != c->last_result))
        push_event(c, result);
    if (c)
        c->last_result = result;
    pthread_mutex_unlock(&table_lock);
    return h;
}

CLIENT(ssudpDisconnect)(JNIEnv *env, jobject self, jint link)
{
    pthread_mutex_lock(&table_lock);
    struct link *l = find_link(link);
    if (l)
        close_link(l);
    pthread_mutex_unlock(&table_lock);
    return 0;
}

CLIENT(ssudpConnectReset)(JNIEnv *env, jobject self, jint obj)
{
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    if (c) {
        struct link *l = find_link(c->link);
        if (l)
            shutdown(l->fd, SHUT_RDWR); /* the blocked receive fails and the app logs in again */
        c->last_result = -1;
    }
    pthread_mutex_unlock(&table_lock);
    return c ? 0 : -1;
}

CLIENT(ssudpSend)(JNIEnv *env, jobject self, jint link, jbyteArray buffer, jint lens, jint flags)
{
    struct link *l = use_link(link);
    if (!l)
        return -1;
    char *data = malloc(lens > 0 ? lens : 1);
    (*env)->GetByteArrayRegion(env, buffer, 0, lens, (jbyte *)data);
    pthread_mutex_lock(&l->send_lock);
    int r = io_all(l->fd, data, lens, 1, -1);
    pthread_mutex_unlock(&l->send_lock);
    free(data);
    unuse_link(l);
    return r < 0 ? -1 : lens;
}

CLIENT(ssudpRecv)(JNIEnv *env, jobject self, jint link, jbyteArray buffer, jint offset, jint lens, jint flags)
{
    struct link *l = use_link(link);
    if (!l)
        return -1;
    char data[65536];
    int n;
    do
        n = recv(l->fd, data, lens < (int)sizeof data ? lens : (int)sizeof data, 0);
    while (n < 0 && errno == EINTR);
    unuse_link(l);
    if (n <= 0)
        return -1;
    (*env)->SetByteArrayRegion(env, buffer, offset, n, (jbyte *)data);
    return n;
}

CLIENT(ssudpUdpRecv)(JNIEnv *env, jobject self, jint obj, jbyteArray buffer, jint lens, jint flags)
{
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    int fd = c ? c->udp : -1;
    pthread_mutex_unlock(&table_lock);
    if (fd < 0)
        return 0;
    struct pollfd pfd = { fd, POLLIN, 0 };
    if (poll(&pfd, 1, 50) != 1)
        return 0;
    char data[4096];
    int n = recv(fd, data, lens < (int)sizeof data ? lens : (int)sizeof data, MSG_DONTWAIT);
    if (n <= 0)
        return 0;
    (*env)->SetByteArrayRegion(env, buffer, 0, n, (jbyte *)data);
    return n;
}

CLIENT(ssudpGetEvent)(JNIEnv *env, jobject self, jint obj, jbyteArray buffer, jint lens, jint flags)
{
    int code = -1;
    pthread_mutex_lock(&table_lock);
    struct client *c = find_client(obj);
    if (c && c->ev_count > 0) {
        code = c->events[c->ev_head];
        c->ev_head = (c->ev_head + 1) % MAX_EVENTS;
        c->ev_count--;
    }
    pthread_mutex_unlock(&table_lock);
    if (code < 0 || lens < 8)
        return 0;
    jbyte ev[8] = { 0, 0, 0, 0, code & 0xff, (code >> 8) & 0xff, (code >> 16) & 0xff, (code >> 24) & 0xff };
    (*env)->SetByteArrayRegion(env, buffer, 0, 8, ev);
    return 8;
}

CLIENT(ssudpHelp)(JNIEnv *env, jobject self)
{
    return 0;
}

/* ---- LAN discovery ---- */

static int discover_fd[8];
static int discover_timeout[8];

CLIENT(ssudpDiscoverInit)(JNIEnv *env, jclass cls)
{
    for (int i = 0; i < 8; i++) {
        if (discover_fd[i] > 0)
            continue;
        int fd = socket(AF_INET, SOCK_DGRAM, 0);
        if (fd <= 0)
            return -1;
        discover_fd[i] = fd;
        discover_timeout[i] = 300;
        return i + 1;
    }
    return -1;
}

CLIENT(ssudpDiscoverTimeout)(JNIEnv *env, jclass cls, jint h, jint timeout)
{
    if (h < 1 || h > 8 || discover_fd[h - 1] <= 0)
        return -1;
    discover_timeout[h - 1] = timeout;
    return 0;
}

CLIENT(ssudpDiscoverScan)(JNIEnv *env, jclass cls, jint h, jint port, jint mask, jint ip)
{
    struct sockaddr_in to;
    if (h < 1 || h > 8 || discover_fd[h - 1] <= 0 || ssudp_resolve(env, port, &to) < 0)
        return -1;
    static const char probe[] = "SSUDP-DISCOVER";
    return sendto(discover_fd[h - 1], probe, sizeof probe - 1, 0, (struct sockaddr *)&to, sizeof to) < 0 ? -1 : 0;
}

/* One answer per call: a device's 16-character cid. */
CLIENT(ssudpDiscoverResult)(JNIEnv *env, jclass cls, jint h, jbyteArray cid, jbyteArray dis, jbyteArray type)
{
    if (h < 1 || h > 8 || discover_fd[h - 1] <= 0)
        return -1;
    struct pollfd pfd = { discover_fd[h - 1], POLLIN, 0 };
    char answer[64];
    if (poll(&pfd, 1, discover_timeout[h - 1]) != 1)
        return -1;
    int n = recv(discover_fd[h - 1], answer, sizeof answer, 0);
    int room = (*env)->GetArrayLength(env, cid);
    if (n < 16 || room < 16)
        return -1;
    (*env)->SetByteArrayRegion(env, cid, 0, 16, (jbyte *)answer);
    return 0;
}

CLIENT(ssudpDiscoverFree)(JNIEnv *env, jclass cls, jint h)
{
    if (h < 1 || h > 8 || discover_fd[h - 1] <= 0)
        return -1;
    close(discover_fd[h - 1]);
    discover_fd[h - 1] = 0;
    return 0;
}
