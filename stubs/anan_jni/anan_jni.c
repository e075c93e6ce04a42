/*
 * Stand-in for the native library anan_jni, the llama.cpp-style on-device inference engine that
 * com.meldator.anan.model.LlamaModel binds to. It is not a language model: it implements exactly
 * the native methods LlamaModel declares, so the app's local-model paths run where the engine
 * and its model can't be had.
 *
 * - nativeLoadModel returns a non-zero handle when the model file exists and can be read.
 * - nativeApplyChatTemplate joins the ChatMessage array into one ChatML-style prompt and ends it
 *   with the assistant turn, leaving a <think> block open when thinking is enabled.
 * - nativeGenerate computes a reply from the prompt (a short thinking part closed by </think>
 *   when the prompt left one open, then a restatement of the last user turn) and streams it
 *   token by token through onToken, then onComplete with the whole text. It stops early when
 *   nativeStopGeneration is called (from any thread) or maxTokens is reached.
 * - There is no GPU here: the backend is "cpu" and the GPU description is empty.
 * - nativeBenchmarkPrefill times a CPU pass over a batch of positions and returns milliseconds.
 *
 * Text is handled as UTF-16 (GetStringChars/NewString), so tokens never split a character and
 * characters outside the BMP need no modified-UTF-8 handling.
 *
 * Build: gcc -shared -fPIC -O2 -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *            -o target/native/libanan_jni.so stubs/anan_jni/anan_jni.c
 */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <stdatomic.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define JNI_FN(name) Java_com_meldator_anan_model_LlamaModel_##name

/* Time per generated token, like one decode step of a small model on a phone CPU. */
#define TOKEN_INTERVAL_NS 15000000L
/* Longest run of ASCII letters or digits sent as one token. */
#define MAX_WORD_TOKEN 8
/* Positions and width of the prefill benchmark pass. */
#define PREFILL_POSITIONS 512
#define PREFILL_WIDTH 64

static atomic_int stop_requested;
static atomic_long next_handle;
static atomic_long loaded_handle;

static const jchar no_units[1];

/* ---- UTF-16 buffer ---- */

typedef struct {
    jchar *data;
    size_t len;
    size_t cap;
} Text;

static int text_reserve(Text *t, size_t extra) {
    if (t->len + extra <= t->cap) return 1;
    size_t cap = t->cap ? t->cap : 256;
    while (cap < t->len + extra) cap *= 2;
    jchar *data = realloc(t->data, cap * sizeof(jchar));
    if (!data) return 0;
    t->data = data;
    t->cap = cap;
    return 1;
}

static int text_append(Text *t, const jchar *units, size_t n) {
    if (!text_reserve(t, n)) return 0;
    memcpy(t->data + t->len, units, n * sizeof(jchar));
    t->len += n;
    return 1;
}

/* Appends a UTF-8 literal of this file (well-formed by construction) as UTF-16. */
static int text_append_utf8(Text *t, const char *s) {
    const unsigned char *p = (const unsigned char *) s;
    while (*p) {
        unsigned long cp;
        if (*p < 0x80) {
            cp = *p++;
        } else if ((*p & 0xE0) == 0xC0) {
            cp = ((p[0] & 0x1FUL) << 6) | (p[1] & 0x3F);
            p += 2;
        } else if ((*p & 0xF0) == 0xE0) {
            cp = ((p[0] & 0x0FUL) << 12) | ((p[1] & 0x3FUL) << 6) | (p[2] & 0x3F);
            p += 3;
        } else {
            cp = ((p[0] & 0x07UL) << 18) | ((p[1] & 0x3FUL) << 12) | ((p[2] & 0x3FUL) << 6) | (p[3] & 0x3F);
            p += 4;
        }
        jchar units[2];
        size_t n = 1;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            units[0] = (jchar) (0xD800 + (cp >> 10));
            units[1] = (jchar) (0xDC00 + (cp & 0x3FF));
            n = 2;
        } else {
            units[0] = (jchar) cp;
        }
        if (!text_append(t, units, n)) return 0;
    }
    return 1;
}

static int text_append_number(Text *t, long value) {
    char digits[24];
    snprintf(digits, sizeof digits, "%ld", value);
    return text_append_utf8(t, digits);
}

static int text_append_jstring(JNIEnv *env, Text *t, jstring s) {
    if (!s) return 1;
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *units = (*env)->GetStringChars(env, s, NULL);
    if (!units) return 0;
    int ok = text_append(t, units, (size_t) n);
    (*env)->ReleaseStringChars(env, s, units);
    return ok;
}

/* Index of the last occurrence of the ASCII needle in [from, to), or -1. */
static long find_last(const jchar *s, size_t from, size_t to, const char *needle) {
    size_t n = strlen(needle);
    if (to < from + n) return -1;
    for (size_t i = to - n + 1; i-- > from;) {
        size_t k = 0;
        while (k < n && s[i + k] == (jchar) (unsigned char) needle[k]) k++;
        if (k == n) return (long) i;
    }
    return -1;
}

static long find_first(const jchar *s, size_t from, size_t to, const char *needle) {
    size_t n = strlen(needle);
    for (size_t i = from; i + n <= to; i++) {
        size_t k = 0;
        while (k < n && s[i + k] == (jchar) (unsigned char) needle[k]) k++;
        if (k == n) return (long) i;
    }
    return -1;
}

static int is_high_surrogate(jchar c) { return c >= 0xD800 && c <= 0xDBFF; }
static int is_low_surrogate(jchar c) { return c >= 0xDC00 && c <= 0xDFFF; }

static size_t count_chars(const jchar *s, size_t n) {
    size_t chars = 0;
    for (size_t i = 0; i < n; i++) {
        if (!is_low_surrogate(s[i])) chars++;
    }
    return chars;
}

static int is_word_unit(jchar c) {
    return (c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
}

/* Length in UTF-16 units of the token starting at s[i]: a think tag, a short ASCII word, or one
 * character (a surrogate pair stays together). */
static size_t token_length(const jchar *s, size_t i, size_t n) {
    static const char *const tags[] = {"</think>", "<think>"};
    for (size_t t = 0; t < 2; t++) {
        size_t tag_len = strlen(tags[t]);
        if (i + tag_len <= n && find_first(s, i, i + tag_len, tags[t]) == (long) i) return tag_len;
    }
    if (is_word_unit(s[i])) {
        size_t k = 1;
        while (i + k < n && k < MAX_WORD_TOKEN && is_word_unit(s[i + k])) k++;
        return k;
    }
    if (is_high_surrogate(s[i]) && i + 1 < n && is_low_surrogate(s[i + 1])) return 2;
    return 1;
}

static int is_space_unit(jchar c) {
    return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == 0x3000;
}

static long elapsed_ns(const struct timespec *start) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - start->tv_sec) * 1000000000L + (now.tv_nsec - start->tv_nsec);
}

/* ---- native methods ---- */

JNIEXPORT jlong JNICALL JNI_FN(nativeLoadModel)(JNIEnv *env, jobject thiz, jstring model_path,
                                                jint n_ctx, jint n_threads, jint n_threads_batch,
                                                jint n_gpu_layers) {
    (void) thiz;
    (void) n_ctx;
    (void) n_threads;
    (void) n_threads_batch;
    (void) n_gpu_layers;
    if (!model_path) return 0;
    const char *path = (*env)->GetStringUTFChars(env, model_path, NULL);
    if (!path) return 0;
    jlong handle = 0;
    struct stat st;
    FILE *file = fopen(path, "rb");
    if (file) {
        if (fstat(fileno(file), &st) == 0 && S_ISREG(st.st_mode)) {
            /* Reads the first byte, as an engine reads the file header. */
            unsigned char header;
            if (st.st_size == 0 || fread(&header, 1, 1, file) == 1) {
                handle = atomic_fetch_add(&next_handle, 1) + 1;
                atomic_store(&loaded_handle, handle);
            }
        }
        fclose(file);
    }
    (*env)->ReleaseStringUTFChars(env, model_path, path);
    return handle;
}

JNIEXPORT jstring JNICALL JNI_FN(nativeApplyChatTemplate)(JNIEnv *env, jobject thiz,
                                                          jobjectArray messages,
                                                          jboolean enable_thinking) {
    (void) thiz;
    Text prompt = {0};
    jsize count = messages ? (*env)->GetArrayLength(env, messages) : 0;
    int ok = 1;
    for (jsize i = 0; ok && i < count; i++) {
        jobject message = (*env)->GetObjectArrayElement(env, messages, i);
        if (!message) continue;
        jclass cls = (*env)->GetObjectClass(env, message);
        jmethodID get_role = (*env)->GetMethodID(env, cls, "getRole", "()Ljava/lang/String;");
        jmethodID get_content = (*env)->GetMethodID(env, cls, "getContent", "()Ljava/lang/String;");
        if (!get_role || !get_content) {
            free(prompt.data);
            return NULL;
        }
        jstring role = (*env)->CallObjectMethod(env, message, get_role);
        jstring content = (*env)->ExceptionCheck(env) ? NULL
                                                       : (*env)->CallObjectMethod(env, message, get_content);
        if ((*env)->ExceptionCheck(env)) {
            free(prompt.data);
            return NULL;
        }
        ok = text_append_utf8(&prompt, "<|im_start|>") && text_append_jstring(env, &prompt, role) &&
             text_append_utf8(&prompt, "\n") && text_append_jstring(env, &prompt, content) &&
             text_append_utf8(&prompt, "<|im_end|>\n");
        (*env)->DeleteLocalRef(env, role);
        (*env)->DeleteLocalRef(env, content);
        (*env)->DeleteLocalRef(env, cls);
        (*env)->DeleteLocalRef(env, message);
    }
    ok = ok && text_append_utf8(&prompt, "<|im_start|>assistant\n") &&
         text_append_utf8(&prompt, enable_thinking ? "<think>\n" : "<think>\n\n</think>\n\n");
    jstring result = ok ? (*env)->NewString(env, prompt.data ? prompt.data : no_units,
                                            (jsize) prompt.len)
                        : NULL;
    free(prompt.data);
    return result;
}

/* Builds the reply to the prompt: a thinking part when the prompt left <think> open, then the
 * last user turn restated. */
static int compose_reply(const jchar *p, size_t n, Text *reply) {
    long user_start = find_last(p, 0, n, "<|im_start|>user\n");
    size_t from = 0, to = n;
    if (user_start >= 0) {
        from = (size_t) user_start + strlen("<|im_start|>user\n");
        long end = find_first(p, from, n, "<|im_end|>");
        if (end >= 0) to = (size_t) end;
    }
    while (from < to && is_space_unit(p[from])) from++;
    while (to > from && is_space_unit(p[to - 1])) to--;

    long open = find_last(p, 0, n, "<think>");
    long close = find_last(p, 0, n, "</think>");
    long turns = 0;
    for (long at = find_first(p, 0, n, "<|im_start|>"); at >= 0;
         at = find_first(p, (size_t) at + 1, n, "<|im_start|>")) {
        turns++;
    }
    if (open >= 0 && open > close) {
        /* The assistant's own turn is opened by the template and not counted. */
        if (!text_append_utf8(reply, "对话共有 ") || !text_append_number(reply, turns - 1) ||
            !text_append_utf8(reply, " 条消息，最后一个问题有 ") ||
            !text_append_number(reply, (long) count_chars(p + from, to - from)) ||
            !text_append_utf8(reply, " 个字，先把它复述出来。\n</think>\n\n")) {
            return 0;
        }
    }
    return text_append_utf8(reply, "你说的是：") && text_append(reply, p + from, to - from);
}

JNIEXPORT void JNICALL JNI_FN(nativeGenerate)(JNIEnv *env, jobject thiz, jstring prompt,
                                              jint max_tokens, jfloat temperature, jfloat top_p,
                                              jfloat repeat_penalty, jstring grammar,
                                              jobject callback) {
    (void) thiz;
    (void) temperature;
    (void) top_p;
    (void) repeat_penalty;
    (void) grammar;
    atomic_store(&stop_requested, 0);
    jclass cls = (*env)->GetObjectClass(env, callback);
    jmethodID on_token = (*env)->GetMethodID(env, cls, "onToken", "(Ljava/lang/String;)V");
    jmethodID on_complete = (*env)->GetMethodID(env, cls, "onComplete", "(Ljava/lang/String;)V");
    if (!on_token || !on_complete) return;

    Text input = {0};
    Text reply = {0};
    if (!text_append_jstring(env, &input, prompt) ||
        !compose_reply(input.data, input.len, &reply)) {
        free(input.data);
        free(reply.data);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/OutOfMemoryError"), "anan_jni");
        return;
    }
    free(input.data);

    size_t emitted = 0;
    jint tokens = 0;
    while (emitted < reply.len && tokens < max_tokens && !atomic_load(&stop_requested)) {
        struct timespec start;
        clock_gettime(CLOCK_MONOTONIC, &start);
        size_t len = token_length(reply.data, emitted, reply.len);
        jstring token = (*env)->NewString(env, reply.data + emitted, (jsize) len);
        if (!token) break;
        (*env)->CallVoidMethod(env, callback, on_token, token);
        (*env)->DeleteLocalRef(env, token);
        if ((*env)->ExceptionCheck(env)) {
            free(reply.data);
            return;
        }
        emitted += len;
        tokens++;
        long rest = TOKEN_INTERVAL_NS - elapsed_ns(&start);
        if (rest > 0) {
            struct timespec pause = {0, rest};
            nanosleep(&pause, NULL);
        }
    }

    jstring full = (*env)->NewString(env, reply.data ? reply.data : no_units,
                                     (jsize) emitted);
    free(reply.data);
    if (!full) return;
    (*env)->CallVoidMethod(env, callback, on_complete, full);
    (*env)->DeleteLocalRef(env, full);
}

JNIEXPORT void JNICALL JNI_FN(nativeStopGeneration)(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    atomic_store(&stop_requested, 1);
}

JNIEXPORT void JNICALL JNI_FN(nativeFreeModel)(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    atomic_store(&loaded_handle, 0);
}

/* Lowercase, as ActiveInferenceBackend.fromNative expects. */
JNIEXPORT jstring JNICALL JNI_FN(nativeGetActiveBackend)(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewStringUTF(env, atomic_load(&loaded_handle) ? "cpu" : "");
}

JNIEXPORT jstring JNICALL JNI_FN(nativeGetGpuDescription)(JNIEnv *env, jobject thiz) {
    (void) thiz;
    return (*env)->NewStringUTF(env, "");
}

/* Times one pass of PREFILL_POSITIONS positions through a PREFILL_WIDTH-wide layer, rounded up
 * to whole milliseconds; -1 when no model is loaded. */
JNIEXPORT jlong JNICALL JNI_FN(nativeBenchmarkPrefill)(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    if (!atomic_load(&loaded_handle)) return -1;
    static float weights[PREFILL_WIDTH][PREFILL_WIDTH];
    float state[PREFILL_WIDTH], next[PREFILL_WIDTH];
    for (int r = 0; r < PREFILL_WIDTH; r++) {
        state[r] = (float) r / PREFILL_WIDTH;
        for (int c = 0; c < PREFILL_WIDTH; c++) {
            weights[r][c] = (float) ((r * 31 + c * 17) % 97) / 97.0f - 0.5f;
        }
    }
    struct timespec start;
    clock_gettime(CLOCK_MONOTONIC, &start);
    const int positions = PREFILL_POSITIONS;
    for (int pos = 0; pos < positions; pos++) {
        for (int r = 0; r < PREFILL_WIDTH; r++) {
            float sum = (float) pos / positions;
            for (int c = 0; c < PREFILL_WIDTH; c++) sum += weights[r][c] * state[c];
            next[r] = sum / (1.0f + (sum < 0 ? -sum : sum));
        }
        memcpy(state, next, sizeof state);
    }
    volatile float sink = state[0];
    (void) sink;
    long ns = elapsed_ns(&start);
    return (jlong) ((ns + 999999L) / 1000000L);
}
