/*
 * STAND-IN for the app's native tunnel engine libezclub_tun.so (not available here).
 * It holds only the JNI functions that club.telvilix.vpn.vpn.RustTun declares, so the VPN service's
 * own code can run under Robolectric: start() checks the config the service hands it, records it with
 * the TUN fd and counts the bytes it reads from that fd (uplink) on a thread until stop(). It opens no
 * sockets: there is no server behind it and no SOCKS port, so nothing reaches the network.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static volatile int running = 0;
static int reader_started = 0;
static int tun_fd = -1;
static char *config = NULL;
static char dns[64];
static int mtu = 0;
static long long up_delta = 0, up_total = 0, down_delta = 0, down_total = 0;
static long long underlay_handle = 0;
static char underlay_iface[64];
static char multipath_weights[512];
static int camo_port = 0, camo_mode = 0, power_state = 0;

/* Reads the TUN fd as the engine would; end-of-file or an empty read only waits for more. */
static void *read_tun(void *arg) {
    char buf[2048];
    (void) arg;
    while (running) {
        ssize_t n = read(tun_fd, buf, sizeof buf);
        if (n > 0) {
            pthread_mutex_lock(&lock);
            up_delta += n;
            up_total += n;
            pthread_mutex_unlock(&lock);
        } else {
            usleep(20000);
        }
    }
    return NULL;
}

/* Copies the string value of "key" from the config JSON into out; 0 if the key is missing. */
static int json_string(const char *json, const char *key, char *out, size_t cap) {
    char pattern[64];
    snprintf(pattern, sizeof pattern, "\"%s\":\"", key);
    const char *p = strstr(json, pattern);
    if (p == NULL) return 0;
    p += strlen(pattern);
    size_t i = 0;
    while (*p && *p != '"' && i + 1 < cap) out[i++] = *p++;
    out[i] = 0;
    return 1;
}

static int is_uuid(const char *s) {
    if (strlen(s) != 36) return 0;
    for (int i = 0; i < 36; i++) {
        char c = s[i];
        if (i == 8 || i == 13 || i == 18 || i == 23) {
            if (c != '-') return 0;
        } else if (!((c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F'))) {
            return 0;
        }
    }
    return 1;
}

static void stop_engine(void) {
    if (reader_started) {
        running = 0;
        pthread_join(reader, NULL);
        reader_started = 0;
    }
    running = 0;
}

static jstring begin(JNIEnv *env, jint fd, jstring dns_addr, jint tun_mtu, const char *json) {
    char value[128];
    if (fd < 0) return (*env)->NewStringUTF(env, "invalid tun fd");
    if (json != NULL) {
        if (json[0] != '{') return (*env)->NewStringUTF(env, "invalid config JSON");
        if (!json_string(json, "server", value, sizeof value) || value[0] == 0)
            return (*env)->NewStringUTF(env, "config: missing server");
        if (!json_string(json, "uuid", value, sizeof value) || !is_uuid(value)) {
            char msg[192];
            snprintf(msg, sizeof msg, "config: invalid uuid '%s'", value);
            return (*env)->NewStringUTF(env, msg);
        }
    }
    stop_engine();
    free(config);
    config = json != NULL ? strdup(json) : NULL;
    const char *d = (*env)->GetStringUTFChars(env, dns_addr, NULL);
    snprintf(dns, sizeof dns, "%s", d);
    (*env)->ReleaseStringUTFChars(env, dns_addr, d);
    tun_fd = fd;
    mtu = tun_mtu;
    up_delta = down_delta = 0;
    up_total = down_total = 0;
    running = 1;
    reader_started = pthread_create(&reader, NULL, read_tun, NULL) == 0;
    return NULL;
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_init(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT jstring JNICALL Java_club_telvilix_vpn_vpn_RustTun_start(
        JNIEnv *env, jobject self, jint fd, jstring config_json, jstring dns_addr, jint tun_mtu) {
    (void) self;
    const char *json = (*env)->GetStringUTFChars(env, config_json, NULL);
    jstring error = begin(env, fd, dns_addr, tun_mtu, json);
    (*env)->ReleaseStringUTFChars(env, config_json, json);
    return error;
}

JNIEXPORT jstring JNICALL Java_club_telvilix_vpn_vpn_RustTun_startSlipstreamTun2socks(
        JNIEnv *env, jobject self, jint fd, jint proxy_port, jstring dns_addr, jint tun_mtu) {
    (void) self; (void) proxy_port;
    return begin(env, fd, dns_addr, tun_mtu, NULL);
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_stop(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    stop_engine();
}

JNIEXPORT jboolean JNICALL Java_club_telvilix_vpn_vpn_RustTun_isRunning(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return running ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_club_telvilix_vpn_vpn_RustTun_isEngineConnectedNative(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return running ? JNI_TRUE : JNI_FALSE;
}

/* Bytes since the previous query, like the engine's per-direction counters. */
JNIEXPORT jlong JNICALL Java_club_telvilix_vpn_vpn_RustTun_queryDownlink(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    long long n = down_delta;
    down_delta = 0;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jlong JNICALL Java_club_telvilix_vpn_vpn_RustTun_queryUplink(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    pthread_mutex_lock(&lock);
    long long n = up_delta;
    up_delta = 0;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jlong JNICALL Java_club_telvilix_vpn_vpn_RustTun_queryTotalDownlink(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    return down_total;
}

/* No server stands behind the stand-in, so nothing can be measured. */
JNIEXPORT jlong JNICALL Java_club_telvilix_vpn_vpn_RustTun_measureSpeed(
        JNIEnv *env, jobject self, jstring config_json, jint direction, jint size_kb) {
    (void) env; (void) self; (void) config_json; (void) direction; (void) size_kb;
    return -1;
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_setDefaultUnderlyingNetwork(
        JNIEnv *env, jobject self, jlong handle) {
    (void) env; (void) self;
    underlay_handle = handle;
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_setMultipathWeights(
        JNIEnv *env, jobject self, jstring json) {
    (void) self;
    const char *s = (*env)->GetStringUTFChars(env, json, NULL);
    snprintf(multipath_weights, sizeof multipath_weights, "%s", s);
    (*env)->ReleaseStringUTFChars(env, json, s);
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_setCamoPort(JNIEnv *env, jobject self, jint port) {
    (void) env; (void) self;
    camo_port = port;
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_setCamoModeNative(JNIEnv *env, jobject self, jint mode) {
    (void) env; (void) self;
    camo_mode = mode;
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_setPowerStateNative(JNIEnv *env, jobject self, jint state) {
    (void) env; (void) self;
    power_state = state;
}

JNIEXPORT void JNICALL Java_club_telvilix_vpn_vpn_RustTun_setUnderlayIfaceName(
        JNIEnv *env, jobject self, jstring iface) {
    (void) self;
    const char *s = (*env)->GetStringUTFChars(env, iface, NULL);
    snprintf(underlay_iface, sizeof underlay_iface, "%s", s);
    (*env)->ReleaseStringUTFChars(env, iface, s);
}

JNIEXPORT jstring JNICALL Java_club_telvilix_vpn_vpn_RustTun_runDiagnostic(JNIEnv *env, jobject self) {
    (void) self;
    char msg[256];
    pthread_mutex_lock(&lock);
    snprintf(msg, sizeof msg, "stand-in engine: running=%d fd=%d mtu=%d dns=%s up=%lld underlay=%s",
             running, tun_fd, mtu, dns, up_total, underlay_iface);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, msg);
}
