/*
 * Stand-in for the app's native receptor engine (libvban-lib), which can't be had here.
 * It implements the natives that AudioServiceBinder declares: a UDP socket with a receiving
 * thread that reads VBAN audio packets, the stream list, the current stream's levels and error
 * flags, the play state and the stored output settings. The audio output device and the MIDI
 * output are not rebuilt: nothing is sounded, and the MIDI commands print a line to stderr.
 */
#include <jni.h>
#include <math.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_velbelix_vbanreceptorlite_Services_AudioServiceBinder_##name

#define HEADER_SIZE 28
#define MAX_STREAMS 64
#define MAX_LEVELS 8
#define LIST_MS 2000
#define FLAG_MS 1000
#define UNDERRUN_MS 100
#define LEVEL_FLOOR (-120.0f)
#define MAX_PARAMETERS 16

#define ERR_OVERLOAD 0
#define ERR_CORRUPT 1
#define ERR_DISORDER 2
#define ERR_MISSING 3
#define ERR_UNDERRUN 4

static const int rates[] = {6000, 12000, 24000, 48000, 96000, 192000, 384000, 8000, 16000, 32000,
                            64000, 128000, 256000, 512000, 11025, 22050, 44100, 88200, 176400,
                            352800, 705600};
static const int data_bits[] = {8, 16, 24, 32, 32, 64};

typedef struct {
    char name[17];
    char ip[INET_ADDRSTRLEN];
    int rate, channels, bits, data_type;
    uint32_t frame;
    int64_t last_ms;
    int64_t event_ms[5];
} stream_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static stream_t streams[MAX_STREAMS];
static int stream_count;
static char current_name[17], current_ip[INET_ADDRSTRLEN];
static float peaks[MAX_LEVELS];
static int playing;

static int sock = -1, socket_ok;
static volatile int running;
static pthread_t receiver;

static int audio_api, output_dev, sampling_rate, buffer_size, ms_delay, channels_out, network_quality;
static float parameters[MAX_PARAMETERS];

static int64_t now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (int64_t) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

static int is_current(const stream_t *s) {
    return current_name[0] && strcmp(s->name, current_name) == 0 && strcmp(s->ip, current_ip) == 0;
}

static stream_t *find_stream(const char *name, const char *ip) {
    for (int i = 0; i < stream_count; i++)
        if (strcmp(streams[i].name, name) == 0 && strcmp(streams[i].ip, ip) == 0) return &streams[i];
    return NULL;
}

/* Drops the streams not heard for LIST_MS, keeping the order in which the others were first heard. */
static void drop_silent_streams(int64_t now) {
    int kept = 0;
    for (int i = 0; i < stream_count; i++)
        if (now - streams[i].last_ms <= LIST_MS) streams[kept++] = streams[i];
    stream_count = kept;
}

/* Sample n of the packet as a fraction of full scale. */
static double sample_at(const uint8_t *p, int data_type, int n) {
    switch (data_type) {
    case 0: return (int8_t) p[n] / 128.0;
    case 1: return (int16_t) (p[2 * n] | p[2 * n + 1] << 8) / 32768.0;
    case 2: {
        const uint8_t *b = p + 3 * n;
        int32_t v = (int32_t) ((uint32_t) b[0] << 8 | (uint32_t) b[1] << 16 | (uint32_t) b[2] << 24) >> 8;
        return v / 8388608.0;
    }
    case 3: {
        int32_t v;
        memcpy(&v, p + 4 * n, 4);
        return v / 2147483648.0;
    }
    case 4: {
        float v;
        memcpy(&v, p + 4 * n, 4);
        return v;
    }
    default: {
        double v;
        memcpy(&v, p + 8 * n, 8);
        return v;
    }
    }
}

/* Called with the lock held. */
static void on_packet(const uint8_t *p, int len, const char *ip) {
    if (len < HEADER_SIZE || memcmp(p, "VBAN", 4) != 0 || (p[4] >> 5) != 0) return;
    int64_t now = now_ms();
    char name[17];
    memcpy(name, p + 8, 16);
    name[16] = 0;

    stream_t *s = find_stream(name, ip);
    if (s == NULL) {
        if (stream_count == MAX_STREAMS) drop_silent_streams(now);
        if (stream_count == MAX_STREAMS) return;
        s = &streams[stream_count++];
        memset(s, 0, sizeof(*s));
        strcpy(s->name, name);
        strcpy(s->ip, ip);
    } else if (playing && is_current(s) && now - s->last_ms > UNDERRUN_MS) {
        s->event_ms[ERR_UNDERRUN] = now;
    }
    int first = s->last_ms == 0;
    s->last_ms = now;

    int rate_index = p[4] & 0x1f, samples = p[5] + 1, channels = p[6] + 1;
    int data_type = p[7] & 0x07, codec = p[7] >> 4;
    uint32_t frame = (uint32_t) p[24] | (uint32_t) p[25] << 8 | (uint32_t) p[26] << 16 | (uint32_t) p[27] << 24;

    if (!first && frame < s->frame) s->event_ms[ERR_DISORDER] = now;
    if (!first && frame > s->frame + 1) s->event_ms[ERR_MISSING] = now;
    s->frame = frame;

    if (rate_index >= (int) (sizeof(rates) / sizeof(rates[0])) || data_type >= 6) {
        s->event_ms[ERR_CORRUPT] = now;
        return;
    }
    s->rate = rates[rate_index];
    s->channels = channels;
    s->bits = data_bits[data_type];
    s->data_type = data_type;
    if (codec != 0) return;
    if (len != HEADER_SIZE + samples * channels * s->bits / 8) {
        s->event_ms[ERR_CORRUPT] = now;
        return;
    }

    int current = is_current(s);
    for (int n = 0; n < samples * channels; n++) {
        double v = fabs(sample_at(p + HEADER_SIZE, data_type, n));
        if (v >= (data_type >= 4 ? 1.0 : 1.0 - 1.0 / (1u << (s->bits - 1)))) s->event_ms[ERR_OVERLOAD] = now;
        int channel = n % channels;
        if (current && channel < MAX_LEVELS && v > peaks[channel]) peaks[channel] = (float) v;
    }
}

static void *receive_loop(void *unused) {
    uint8_t buffer[2048];
    struct pollfd pfd = {.fd = sock, .events = POLLIN};
    while (running) {
        if (poll(&pfd, 1, 100) <= 0) continue;
        struct sockaddr_in from;
        socklen_t from_len = sizeof(from);
        int len = (int) recvfrom(sock, buffer, sizeof(buffer), 0, (struct sockaddr *) &from, &from_len);
        if (len <= 0) continue;
        char ip[INET_ADDRSTRLEN];
        inet_ntop(AF_INET, &from.sin_addr, ip, sizeof(ip));
        pthread_mutex_lock(&lock);
        on_packet(buffer, len, ip);
        pthread_mutex_unlock(&lock);
    }
    return unused;
}

static void close_socket(void) {
    if (sock < 0) return;
    running = 0;
    pthread_join(receiver, NULL);
    close(sock);
    sock = -1;
    socket_ok = 0;
}

static void reset_state(void) {
    pthread_mutex_lock(&lock);
    stream_count = 0;
    current_name[0] = current_ip[0] = 0;
    memset(peaks, 0, sizeof(peaks));
    playing = 0;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(CheckLibLoad)(JNIEnv *env, jobject self) { return 1; }

JNIEXPORT jlong JNICALL FN(RECEPTOR_1Init)(JNIEnv *env, jobject self) {
    reset_state();
    return 0;
}

JNIEXPORT jlong JNICALL FN(RECEPTOR_1End)(JNIEnv *env, jobject self) {
    close_socket();
    reset_state();
    return 0;
}

JNIEXPORT jlong JNICALL FN(RECEPTOR_1SetNuPort)(JNIEnv *env, jobject self, jint port, jint flag) {
    close_socket();
    sock = socket(AF_INET, SOCK_DGRAM, 0);
    if (sock < 0) return -1;
    struct sockaddr_in addr = {.sin_family = AF_INET, .sin_port = htons((uint16_t) port),
                               .sin_addr.s_addr = htonl(INADDR_ANY)};
    if (bind(sock, (struct sockaddr *) &addr, sizeof(addr)) != 0) {
        close(sock);
        sock = -1;
        return -1;
    }
    running = 1;
    if (pthread_create(&receiver, NULL, receive_loop, NULL) != 0) {
        close(sock);
        sock = -1;
        return -1;
    }
    socket_ok = 1;
    return 0;
}

JNIEXPORT jint JNICALL FN(RECEPTOR_1listeningSocketWorking)(JNIEnv *env, jobject self) { return socket_ok; }

JNIEXPORT jint JNICALL FN(VBAN_1GetStreamList_1Number)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    drop_silent_streams(now_ms());
    int count = stream_count;
    pthread_mutex_unlock(&lock);
    return count;
}

JNIEXPORT jobjectArray JNICALL FN(VB_1getListStream)(JNIEnv *env, jobject self) {
    stream_t list[MAX_STREAMS];
    pthread_mutex_lock(&lock);
    drop_silent_streams(now_ms());
    int count = stream_count;
    memcpy(list, streams, sizeof(stream_t) * count);
    pthread_mutex_unlock(&lock);

    jclass cls = (*env)->FindClass(env, "com/velbelix/vbanreceptorlite/classes/VBANStream");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "()V");
    jmethodID set_index = (*env)->GetMethodID(env, cls, "setIndex", "(I)V");
    jmethodID set_name = (*env)->GetMethodID(env, cls, "setStreamName", "(Ljava/lang/String;)V");
    jmethodID set_ip = (*env)->GetMethodID(env, cls, "setStreamIp", "(Ljava/lang/String;)V");
    jmethodID set_rate = (*env)->GetMethodID(env, cls, "setStreamSamplingRate", "(I)V");
    jmethodID set_channels = (*env)->GetMethodID(env, cls, "setStreamNbChannel", "(I)V");
    jmethodID set_bits = (*env)->GetMethodID(env, cls, "setStreamFormatBit", "(I)V");
    jmethodID set_format = (*env)->GetMethodID(env, cls, "setStringFormat", "(Ljava/lang/String;)V");
    jobjectArray array = (*env)->NewObjectArray(env, count, cls, NULL);
    for (int i = 0; i < count; i++) {
        char format[32];
        snprintf(format, sizeof(format), "%s %d bits", list[i].data_type >= 4 ? "FLOAT" : "PCM", list[i].bits);
        jobject stream = (*env)->NewObject(env, cls, ctor);
        (*env)->CallVoidMethod(env, stream, set_index, i);
        (*env)->CallVoidMethod(env, stream, set_name, (*env)->NewStringUTF(env, list[i].name));
        (*env)->CallVoidMethod(env, stream, set_ip, (*env)->NewStringUTF(env, list[i].ip));
        (*env)->CallVoidMethod(env, stream, set_rate, list[i].rate);
        (*env)->CallVoidMethod(env, stream, set_channels, list[i].channels);
        (*env)->CallVoidMethod(env, stream, set_bits, list[i].bits);
        (*env)->CallVoidMethod(env, stream, set_format, (*env)->NewStringUTF(env, format));
        (*env)->SetObjectArrayElement(env, array, i, stream);
        (*env)->DeleteLocalRef(env, stream);
    }
    return array;
}

JNIEXPORT jint JNICALL FN(RECEPTOR_1ConnectToStream)(JNIEnv *env, jobject self, jstring ip, jstring name) {
    const char *ip_chars = (*env)->GetStringUTFChars(env, ip, NULL);
    const char *name_chars = (*env)->GetStringUTFChars(env, name, NULL);
    pthread_mutex_lock(&lock);
    snprintf(current_ip, sizeof(current_ip), "%s", ip_chars);
    snprintf(current_name, sizeof(current_name), "%s", name_chars);
    memset(peaks, 0, sizeof(peaks));
    int found = find_stream(current_name, current_ip) != NULL;
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, ip, ip_chars);
    (*env)->ReleaseStringUTFChars(env, name, name_chars);
    return found;
}

JNIEXPORT jstring JNICALL FN(VBAN_1GetCurrentStreamName)(JNIEnv *env, jobject self) {
    char name[17];
    pthread_mutex_lock(&lock);
    strcpy(name, current_name);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT jstring JNICALL FN(VBAN_1GetCurrentStreamIp)(JNIEnv *env, jobject self) {
    char ip[INET_ADDRSTRLEN];
    pthread_mutex_lock(&lock);
    strcpy(ip, current_ip);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, ip);
}

JNIEXPORT jint JNICALL FN(RECEPTOR_1CheckStreamSpec)(JNIEnv *env, jobject self, jint rate, jint channels, jint bits) {
    pthread_mutex_lock(&lock);
    stream_t *s = current_name[0] ? find_stream(current_name, current_ip) : NULL;
    int match = s != NULL && s->rate == rate && s->channels == channels && s->bits == bits;
    pthread_mutex_unlock(&lock);
    return match;
}

JNIEXPORT jfloatArray JNICALL FN(RECEPTOR_1GetLevel)(JNIEnv *env, jobject self) {
    float levels[MAX_LEVELS];
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_LEVELS; i++) {
        levels[i] = peaks[i] > 0 ? fmaxf(20.0f * log10f(peaks[i]), LEVEL_FLOOR) : LEVEL_FLOOR;
        peaks[i] = 0;
    }
    pthread_mutex_unlock(&lock);
    jfloatArray array = (*env)->NewFloatArray(env, MAX_LEVELS);
    (*env)->SetFloatArrayRegion(env, array, 0, MAX_LEVELS, levels);
    return array;
}

/* Entry 4 holds the current stream's flags, each set while its event is under FLAG_MS old. */
JNIEXPORT jintArray JNICALL FN(VBAN_1GetError_1InStream)(JNIEnv *env, jobject self, jint id) {
    jint errors[5] = {0};
    pthread_mutex_lock(&lock);
    int64_t now = now_ms();
    stream_t *s = current_name[0] ? find_stream(current_name, current_ip) : NULL;
    if (s != NULL) {
        if (playing && now - s->last_ms > UNDERRUN_MS) s->event_ms[ERR_UNDERRUN] = now;
        for (int e = 0; e < 5; e++)
            if (s->event_ms[e] != 0 && now - s->event_ms[e] < FLAG_MS) errors[4] |= 0x10000 << e;
    } else if (playing && current_name[0]) {
        errors[4] |= 0x10000 << ERR_UNDERRUN;
    }
    pthread_mutex_unlock(&lock);
    jintArray array = (*env)->NewIntArray(env, 5);
    (*env)->SetIntArrayRegion(env, array, 0, 5, errors);
    return array;
}

JNIEXPORT jlong JNICALL FN(RECEPTOR_1StartAudioStream)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jlong JNICALL FN(RECEPTOR_1StopAudioStream)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    playing = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL FN(RECEPTOR_1isPlaying)(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int state = playing;
    pthread_mutex_unlock(&lock);
    return state;
}

JNIEXPORT void JNICALL FN(RECEPTOR_1SetAudioApi)(JNIEnv *env, jobject self, jint api) { audio_api = api; }

JNIEXPORT void JNICALL FN(RECEPTOR_1SetCurrentOutputDev)(JNIEnv *env, jobject self, jint id, jint flag) { output_dev = id; }

JNIEXPORT void JNICALL FN(RECEPTOR_1SetSamplingRate)(JNIEnv *env, jobject self, jint rate, jint flag) { sampling_rate = rate; }

JNIEXPORT void JNICALL FN(RECEPTOR_1SetBufferSize)(JNIEnv *env, jobject self, jint size, jint flag) { buffer_size = size; }

JNIEXPORT void JNICALL FN(RECEPTOR_1SetMsDelay)(JNIEnv *env, jobject self, jint delay) { ms_delay = delay; }

JNIEXPORT jint JNICALL FN(RECEPTOR_1SetNChannelOut)(JNIEnv *env, jobject self, jint channels, jint flag) {
    channels_out = channels;
    return 0;
}

JNIEXPORT jlong JNICALL FN(RECEPTOR_1SetNetworkQuality)(JNIEnv *env, jobject self, jint quality, jint flag) {
    network_quality = quality;
    return 0;
}

JNIEXPORT jint JNICALL FN(RECEPTOR_1SetParameters)(JNIEnv *env, jobject self, jint index, jfloat value) {
    if (index < 0 || index >= MAX_PARAMETERS) return -1;
    parameters[index] = value;
    return 0;
}

JNIEXPORT jint JNICALL FN(RECEPTOR_1GetCurrentSamplingRateOut)(JNIEnv *env, jobject self) { return sampling_rate; }

JNIEXPORT jint JNICALL FN(RECEPTOR_1GetCurrentBufferSizeOut)(JNIEnv *env, jobject self) { return buffer_size; }

JNIEXPORT void JNICALL FN(RECEPTOR_1Midi_1NEXT)(JNIEnv *env, jobject self, jint id) {
    fprintf(stderr, "RECEPTOR_Midi_NEXT stream %d\n", id);
}

JNIEXPORT void JNICALL FN(RECEPTOR_1Midi_1PREV)(JNIEnv *env, jobject self, jint id) {
    fprintf(stderr, "RECEPTOR_Midi_PREV stream %d\n", id);
}
