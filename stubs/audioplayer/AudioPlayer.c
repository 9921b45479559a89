/*
 * Stand-in for the native AudioPlayer audio engine that SoundService loads with
 * System.loadLibrary("AudioPlayer"), for this project's build and tests. It produces no sound
 * output. It keeps the state SoundService reads back from every player (volume, pitch, reverb mix)
 * and the clip timing of every sequencer: each queued clip lasts its WAV length divided by its
 * pitch, and when it ends SoundService.playerCallback(path, tag) is called from a timer thread. A
 * clip whose file was not loaded plays nothing and reports no end (nor is a player made whose file
 * is missing).
 *
 * The externals are instance members of class SoundService (not of its companion object), so
 * every function is Java_com_pelbenex_traincontroller_SoundService_<name>(env, thiz, ...).
 * Uses only libc and pthreads.
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_pelbenex_traincontroller_SoundService_##name
#define HDR_MAX 65536          /* bytes kept for parsing a WAV header */

typedef struct Player {
    struct Player *next;
    float volume, pitch, mix;
} Player;

typedef struct Entry { struct Entry *next; char *path; int tag; double secs; } Entry;
typedef struct Clip { char *path; double secs; } Clip;

typedef struct Sequencer {
    struct Sequencer *next;
    char *name;
    Clip *clips; int nclips;
    Entry *head, *tail;        /* queued clips */
    Entry *cur; double cur_end; /* clip now playing and when it ends (monotonic seconds) */
    int armed;                 /* set by play, cleared by stop; an add while armed and idle starts */
    double volume;
    jobject target;            /* global ref to the SoundService that receives playerCallback */
} Sequencer;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond;
static int g_thread_started;
static Player *g_players;
static Sequencer *g_seqs;
static jint g_sample_rate, g_buffer_size;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    pthread_condattr_t attr;
    (void)reserved;
    g_vm = vm;
    pthread_condattr_init(&attr);
    pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
    pthread_cond_init(&g_cond, &attr);
    pthread_condattr_destroy(&attr);
    return JNI_VERSION_1_6;
}

static double now_secs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static uint32_t le32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t)p[3] << 24);
}

/* Seconds of audio in a RIFF/WAVE file (data chunk size / byte rate), or -1 if not a WAV. */
static double wav_seconds(const unsigned char *b, size_t n, long long total) {
    unsigned long long off = 12;
    uint32_t byte_rate = 0;
    if (n < 12 || memcmp(b, "RIFF", 4) != 0 || memcmp(b + 8, "WAVE", 4) != 0) return -1;
    while (off + 8 <= n) {
        uint32_t sz = le32(b + off + 4);
        if (memcmp(b + off, "fmt ", 4) == 0 && off + 20 <= n) {
            byte_rate = le32(b + off + 16);
        } else if (memcmp(b + off, "data", 4) == 0) {
            long long avail = total - (long long)(off + 8);
            if (byte_rate == 0) return -1;
            if (avail >= 0 && (long long)sz > avail) sz = (uint32_t)avail;
            return (double)sz / byte_rate;
        }
        off += 8ULL + sz + (sz & 1);
    }
    return -1;
}

/* Reads a whole asset through manager.open(path) (looked up on the object's own class), keeping
 * the first HDR_MAX bytes in hdr. Returns the byte count, or -1 after clearing any exception. */
static long long read_asset(JNIEnv *env, jobject mgr, jstring path, unsigned char *hdr, size_t *hdr_len) {
    jclass cls;
    jmethodID open_id, read_id, close_id;
    jobject in;
    jbyteArray buf;
    long long total = 0;
    *hdr_len = 0;
    if (mgr == NULL || path == NULL) return -1;
    cls = (*env)->GetObjectClass(env, mgr);
    open_id = (*env)->GetMethodID(env, cls, "open", "(Ljava/lang/String;)Ljava/io/InputStream;");
    (*env)->DeleteLocalRef(env, cls);
    if (open_id == NULL) { (*env)->ExceptionClear(env); return -1; }
    in = (*env)->CallObjectMethod(env, mgr, open_id, path);
    if ((*env)->ExceptionCheck(env) || in == NULL) { (*env)->ExceptionClear(env); return -1; }
    cls = (*env)->GetObjectClass(env, in);
    read_id = (*env)->GetMethodID(env, cls, "read", "([BII)I");
    close_id = (*env)->GetMethodID(env, cls, "close", "()V");
    (*env)->DeleteLocalRef(env, cls);
    buf = (read_id && close_id) ? (*env)->NewByteArray(env, 16384) : NULL;
    if (buf == NULL) total = -1;
    while (total >= 0) {
        jint got = (*env)->CallIntMethod(env, in, read_id, buf, 0, 16384);
        if ((*env)->ExceptionCheck(env)) { total = -1; break; }
        if (got < 0) break;
        if (*hdr_len < HDR_MAX) {
            size_t take = (size_t)got < HDR_MAX - *hdr_len ? (size_t)got : HDR_MAX - *hdr_len;
            (*env)->GetByteArrayRegion(env, buf, 0, (jsize)take, (jbyte *)hdr + *hdr_len);
            *hdr_len += take;
        }
        total += got;
    }
    (*env)->ExceptionClear(env);
    if (close_id) (*env)->CallVoidMethod(env, in, close_id);
    (*env)->ExceptionClear(env);
    if (buf) (*env)->DeleteLocalRef(env, buf);
    (*env)->DeleteLocalRef(env, in);
    return total;
}

static jlong new_player(void) {
    Player *p = calloc(1, sizeof *p);
    if (p == NULL) return 0;
    p->volume = p->pitch = 1.0f;
    pthread_mutex_lock(&g_lock);
    p->next = g_players;
    g_players = p;
    pthread_mutex_unlock(&g_lock);
    return (jlong)(intptr_t)p;
}

/* Returns the player for a handle with g_lock held, or NULL (lock released) for a bad handle. */
static Player *lock_player(jlong h) {
    Player *p;
    pthread_mutex_lock(&g_lock);
    for (p = g_players; p != NULL; p = p->next)
        if ((jlong)(intptr_t)p == h) return p;
    pthread_mutex_unlock(&g_lock);
    return NULL;
}

JNIEXPORT void JNICALL FN(setGlobalParams)(JNIEnv *env, jobject thiz, jint rate, jint size) {
    (void)env; (void)thiz;
    pthread_mutex_lock(&g_lock);
    g_sample_rate = rate;
    g_buffer_size = size;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jlong JNICALL FN(AudioPlayer)(JNIEnv *env, jobject thiz, jobject manager, jstring apkPath,
                                        jstring path, jstring key, jboolean looping) {
    unsigned char *hdr = malloc(HDR_MAX);
    size_t n;
    long long total;
    (void)thiz; (void)apkPath; (void)key; (void)looping;
    if (hdr == NULL) return 0;
    total = read_asset(env, manager, path, hdr, &n);
    free(hdr);
    return total < 0 ? 0 : new_player();
}

/* A raw resource: `length` bytes at offset `start` of the APK file at apkPath. */
JNIEXPORT jlong JNICALL FN(AudioPlayer2)(JNIEnv *env, jobject thiz, jobject manager, jstring apkPath,
                                         jstring key, jlong start, jlong length) {
    const char *file;
    unsigned char first;
    ssize_t got;
    int fd;
    (void)thiz; (void)manager; (void)key;
    if (apkPath == NULL || start < 0 || length < 0) return 0;
    file = (*env)->GetStringUTFChars(env, apkPath, NULL);
    if (file == NULL) { (*env)->ExceptionClear(env); return 0; }
    fd = open(file, O_RDONLY);
    (*env)->ReleaseStringUTFChars(env, apkPath, file);
    if (fd < 0) return 0;
    /* The resource is there if its first byte can be read (an empty one needs none). */
    got = pread(fd, &first, length > 0 ? 1 : 0, (off_t)start);
    close(fd);
    return got < 0 || (got == 0 && length > 0) ? 0 : new_player();
}

#define PLAYER_SETTER(name, body, ...)                                              \
    JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject thiz, jlong h, __VA_ARGS__) { \
        Player *p = lock_player(h);                                                 \
        (void)env; (void)thiz;                                                      \
        if (p == NULL) return;                                                      \
        body;                                                                       \
        pthread_mutex_unlock(&g_lock);                                              \
    }

PLAYER_SETTER(setVolume, p->volume = v, jfloat v)
PLAYER_SETTER(setPitch, p->pitch = v, jfloat v)
/* Looping, EQ, playing and the other reverb settings only shape the output, which there is none of. */
PLAYER_SETTER(setLooping, (void)l, jboolean l)
PLAYER_SETTER(setEQ, ((void)lo, (void)mi, (void)hi), jfloat lo, jfloat mi, jfloat hi)
PLAYER_SETTER(onPlay, (p->volume = v, (void)reset), jfloat v, jboolean reset)
/* A negative mix leaves it unchanged, as SoundService sends -1 for "not set". */
PLAYER_SETTER(setReverb, ((void)wet, (void)dry, p->mix = mix >= 0 ? mix : p->mix, (void)rs),
              jfloat wet, jfloat dry, jfloat mix, jfloat rs)

#define PLAYER_GETTER(type, name, expr, closed)                          \
    JNIEXPORT type JNICALL FN(name)(JNIEnv *env, jobject thiz, jlong h) { \
        Player *p = lock_player(h);                                      \
        type r;                                                          \
        (void)env; (void)thiz;                                           \
        if (p == NULL) return closed;                                    \
        r = expr;                                                        \
        pthread_mutex_unlock(&g_lock);                                   \
        return r;                                                        \
    }

/* A bad handle (0: the file was missing) reads as silent (volume 0), so a fade on it ends. */
PLAYER_GETTER(jfloat, getVolume, p->volume, 0.0f)
PLAYER_GETTER(jfloat, getPitch, p->pitch, 1.0f)
PLAYER_GETTER(jfloat, getReverbMix, p->mix, 0.0f)
PLAYER_GETTER(jboolean, hasReverb, p->mix > 0.0f ? JNI_TRUE : JNI_FALSE, JNI_FALSE)

JNIEXPORT void JNICALL FN(onStop)(JNIEnv *env, jobject thiz, jlong h) {
    (void)env; (void)thiz; (void)h;
}

/* ---- Sequencers. All state below is guarded by g_lock. ---- */

static void free_entries(Entry *e) {
    while (e != NULL) { Entry *n = e->next; free(e->path); free(e); e = n; }
}

/* Makes the next queued clip current, starting at `at`; idle if the queue is empty. */
static void start_next(Sequencer *s, double at) {
    free_entries(s->cur);
    s->cur = s->head;
    if (s->cur == NULL) return;
    s->head = s->cur->next;
    if (s->head == NULL) s->tail = NULL;
    s->cur->next = NULL;
    s->cur_end = at + s->cur->secs;
}

typedef struct Callback { struct Callback *next; jobject target; char *path; int tag; } Callback;

/* Timer thread: ends clips when their time is up and calls back outside the lock. */
static void *timer_main(void *arg) {
    JNIEnv *env;
    (void)arg;
    if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL) != JNI_OK) return NULL;
    pthread_mutex_lock(&g_lock);
    for (;;) {
        double now = now_secs(), next_due = -1;
        Callback *cbs = NULL;
        Sequencer *s;
        for (s = g_seqs; s != NULL; s = s->next) {
            if (s->cur != NULL && s->cur_end <= now) {
                Callback *cb = malloc(sizeof *cb);
                if (cb != NULL) {
                    cb->target = s->target ? (*env)->NewLocalRef(env, s->target) : NULL;
                    cb->path = s->cur->path;
                    cb->tag = s->cur->tag;
                    s->cur->path = NULL;
                    cb->next = cbs;
                    cbs = cb;
                }
                /* Back to back from the old end, unless the timer fell far behind. */
                start_next(s, s->cur_end > now - 0.25 ? s->cur_end : now);
            }
            if (s->cur != NULL && (next_due < 0 || s->cur_end < next_due)) next_due = s->cur_end;
        }
        if (cbs != NULL) {
            pthread_mutex_unlock(&g_lock);
            while (cbs != NULL) {
                Callback *cb = cbs;
                cbs = cb->next;
                if (cb->target != NULL && cb->path != NULL) {
                    jclass cls = (*env)->GetObjectClass(env, cb->target);
                    jmethodID mid = (*env)->GetMethodID(env, cls, "playerCallback", "(Ljava/lang/String;I)V");
                    jstring js = mid ? (*env)->NewStringUTF(env, cb->path) : NULL;
                    if (js != NULL) (*env)->CallVoidMethod(env, cb->target, mid, js, (jint)cb->tag);
                    (*env)->ExceptionClear(env);
                    if (js != NULL) (*env)->DeleteLocalRef(env, js);
                    (*env)->DeleteLocalRef(env, cls);
                }
                if (cb->target != NULL) (*env)->DeleteLocalRef(env, cb->target);
                free(cb->path);
                free(cb);
            }
            pthread_mutex_lock(&g_lock);
            continue;
        }
        if (next_due < 0) {
            pthread_cond_wait(&g_cond, &g_lock);
        } else {
            struct timespec ts;
            ts.tv_sec = (time_t)next_due;
            ts.tv_nsec = (long)((next_due - (double)ts.tv_sec) * 1e9);
            if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
            pthread_cond_timedwait(&g_cond, &g_lock, &ts);
        }
    }
    return NULL;
}

/* Finds (or with create, makes) the named sequencer; g_lock must be held. Points its callbacks
 * at thiz. Returns NULL with nothing to do. */
static Sequencer *find_seq(JNIEnv *env, jobject thiz, jstring jname, int create) {
    const char *name;
    Sequencer *s;
    if (jname == NULL) return NULL;
    name = (*env)->GetStringUTFChars(env, jname, NULL);
    if (name == NULL) { (*env)->ExceptionClear(env); return NULL; }
    for (s = g_seqs; s != NULL && strcmp(s->name, name) != 0; s = s->next) {}
    if (s == NULL && create && (s = calloc(1, sizeof *s)) != NULL) {
        s->name = strdup(name);
        s->volume = 1.0;
        s->next = g_seqs;
        g_seqs = s;
        if (!g_thread_started) {
            pthread_t t;
            if (pthread_create(&t, NULL, timer_main, NULL) == 0) {
                pthread_detach(t);
                g_thread_started = 1;
            }
        }
    }
    (*env)->ReleaseStringUTFChars(env, jname, name);
    if (s != NULL && thiz != NULL && (s->target == NULL || !(*env)->IsSameObject(env, s->target, thiz))) {
        if (s->target != NULL) (*env)->DeleteGlobalRef(env, s->target);
        s->target = (*env)->NewGlobalRef(env, thiz);
    }
    return s;
}

JNIEXPORT jlong JNICALL FN(sequencerInit)(JNIEnv *env, jobject thiz, jobject manager, jstring apkPath,
                                          jstring name, jobjectArray paths) {
    jsize i, n = paths ? (*env)->GetArrayLength(env, paths) : 0;
    Clip *clips = calloc(n > 0 ? (size_t)n : 1, sizeof *clips);
    unsigned char *hdr = malloc(HDR_MAX);
    Sequencer *s;
    (void)apkPath;
    if (clips == NULL || hdr == NULL) { free(clips); free(hdr); return 0; }
    /* Clip lengths are read before taking the lock: this calls into Java. */
    for (i = 0; i < n; i++) {
        jstring jp = (jstring)(*env)->GetObjectArrayElement(env, paths, i);
        const char *p = jp ? (*env)->GetStringUTFChars(env, jp, NULL) : NULL;
        size_t len;
        long long total = p ? read_asset(env, manager, jp, hdr, &len) : -1;
        double secs = total < 0 ? -1 : wav_seconds(hdr, len, total);
        clips[i].path = strdup(p ? p : "");
        clips[i].secs = secs;
        if (p) (*env)->ReleaseStringUTFChars(env, jp, p);
        if (jp) (*env)->DeleteLocalRef(env, jp);
        (*env)->ExceptionClear(env);
    }
    free(hdr);
    pthread_mutex_lock(&g_lock);
    s = find_seq(env, thiz, name, 1);
    if (s != NULL) {
        Clip *old = s->clips;
        int oldn = s->nclips;
        s->clips = clips;
        s->nclips = (int)n;
        clips = old;
        n = oldn;
    }
    pthread_mutex_unlock(&g_lock);
    for (i = 0; i < n; i++) free(clips[i].path);
    free(clips);
    return (jlong)(intptr_t)s;
}

JNIEXPORT void JNICALL FN(sequencerSetVolume)(JNIEnv *env, jobject thiz, jstring name, jdouble volume) {
    Sequencer *s;
    pthread_mutex_lock(&g_lock);
    if ((s = find_seq(env, thiz, name, 0)) != NULL) s->volume = volume;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(sequencerAdd)(JNIEnv *env, jobject thiz, jstring name, jstring path,
                                        jint tag, jboolean clear, jdouble pitch) {
    const char *p = path ? (*env)->GetStringUTFChars(env, path, NULL) : NULL;
    Entry *e = p ? calloc(1, sizeof *e) : NULL;
    Sequencer *s;
    int i;
    if (e == NULL || (e->path = strdup(p)) == NULL) {
        free(e);
        if (p) (*env)->ReleaseStringUTFChars(env, path, p);
        (*env)->ExceptionClear(env);
        return;
    }
    (*env)->ReleaseStringUTFChars(env, path, p);
    e->tag = tag;
    e->secs = -1;
    pthread_mutex_lock(&g_lock);
    s = find_seq(env, thiz, name, 1);
    if (s == NULL) { pthread_mutex_unlock(&g_lock); free_entries(e); return; }
    for (i = 0; i < s->nclips; i++)
        if (strcmp(s->clips[i].path, e->path) == 0) { e->secs = s->clips[i].secs; break; }
    e->secs /= pitch > 0 ? pitch : 1.0;
    if (clear) { free_entries(s->head); s->head = s->tail = NULL; }
    if (e->secs < 0) { pthread_mutex_unlock(&g_lock); free_entries(e); return; }  /* no file: nothing to play */
    if (s->tail) s->tail->next = e; else s->head = e;
    s->tail = e;
    if (s->armed && s->cur == NULL) start_next(s, now_secs());
    pthread_cond_signal(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(sequencerPlay)(JNIEnv *env, jobject thiz, jstring name) {
    Sequencer *s;
    pthread_mutex_lock(&g_lock);
    if ((s = find_seq(env, thiz, name, 0)) != NULL) {
        s->armed = 1;
        if (s->cur == NULL) start_next(s, now_secs());
        pthread_cond_signal(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL FN(sequencerStop)(JNIEnv *env, jobject thiz, jstring name) {
    Sequencer *s;
    pthread_mutex_lock(&g_lock);
    if ((s = find_seq(env, thiz, name, 0)) != NULL) {
        s->armed = 0;
        free_entries(s->cur);
        free_entries(s->head);
        s->cur = s->head = s->tail = NULL;
        pthread_cond_signal(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
}

/* Ends the current clip now: its callback fires and the next queued clip starts. */
JNIEXPORT void JNICALL FN(sequencerNext)(JNIEnv *env, jobject thiz, jstring name) {
    Sequencer *s;
    pthread_mutex_lock(&g_lock);
    if ((s = find_seq(env, thiz, name, 0)) != NULL && s->cur != NULL) {
        s->cur_end = now_secs();
        pthread_cond_signal(&g_cond);
    }
    pthread_mutex_unlock(&g_lock);
}
