/*
 * Stand-in written for this project: the native side of com.dortanex.android.llm.LlamaNative
 * (libdortanex_llama), without llama.cpp. It loads no weights: a "model" is a GGUF file that it
 * checks and names, and a turn answers from the messages it is given, the way the app's binding
 * reports a llama.cpp turn: the text streamed piece by piece through onPiece, then a JSON result
 * (LocalGenerationResult: ok/error, message with content and tool_calls, token counts, times).
 *
 * - The last message is a tool result: the reply quotes it.
 * - The last user message names one of the given tools followed by a JSON object
 *   (`meteo {"ville":"Paris"}`): the turn is a call of that tool with those arguments.
 * - Otherwise the reply repeats the user's message with its word count.
 *
 * Tokens are counted as 4 bytes of prompt (tools + messages JSON) or one streamed piece. The prompt
 * kept from the last turn or warmup plays the KV cache: its common prefix with the next prompt is
 * reported as cached tokens; a prompt larger than the context size gives CONTEXT_OVERFLOW.
 */
#include <jni.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

typedef struct {
    char *path;
    int context_size;
    int threads;
    atomic_int cancelled;
    char *cache; /* prompt of the last turn or warmup */
    size_t cache_len;
} Model;

typedef struct {
    char *data;
    size_t len, cap;
} Buf;

static void buf_put(Buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->data = realloc(b->data, b->cap);
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_str(Buf *b, const char *s) { buf_put(b, s, strlen(s)); }

static void buf_fmt(Buf *b, const char *format, double value) {
    char tmp[64];
    snprintf(tmp, sizeof tmp, format, value);
    buf_str(b, tmp);
}

/* Appends s as a quoted JSON string. */
static void buf_json(Buf *b, const char *s, size_t n) {
    buf_put(b, "\"", 1);
    for (size_t i = 0; i < n; i++) {
        unsigned char c = (unsigned char)s[i];
        char tmp[8];
        if (c == '"' || c == '\\') {
            tmp[0] = '\\';
            tmp[1] = (char)c;
            buf_put(b, tmp, 2);
        } else if (c == '\n') {
            buf_put(b, "\\n", 2);
        } else if (c < 0x20) {
            snprintf(tmp, sizeof tmp, "\\u%04x", c);
            buf_put(b, tmp, 6);
        } else {
            buf_put(b, (const char *)&c, 1);
        }
    }
    buf_put(b, "\"", 1);
}

/* --- A small JSON reader over the texts the binding receives ------------------------------- */

static const char *ws(const char *p) {
    while (p && (*p == ' ' || *p == '\n' || *p == '\r' || *p == '\t')) p++;
    return p;
}

static void put_utf8(Buf *out, unsigned cp) {
    char u[4];
    if (cp < 0x80) {
        u[0] = (char)cp;
        buf_put(out, u, 1);
    } else if (cp < 0x800) {
        u[0] = (char)(0xC0 | cp >> 6);
        u[1] = (char)(0x80 | (cp & 0x3F));
        buf_put(out, u, 2);
    } else if (cp < 0x10000) {
        u[0] = (char)(0xE0 | cp >> 12);
        u[1] = (char)(0x80 | (cp >> 6 & 0x3F));
        u[2] = (char)(0x80 | (cp & 0x3F));
        buf_put(out, u, 3);
    } else {
        u[0] = (char)(0xF0 | cp >> 18);
        u[1] = (char)(0x80 | (cp >> 12 & 0x3F));
        u[2] = (char)(0x80 | (cp >> 6 & 0x3F));
        u[3] = (char)(0x80 | (cp & 0x3F));
        buf_put(out, u, 4);
    }
}

/* Reads the string at p (decoded into out when out is not NULL); returns the end, or NULL. */
static const char *read_string(const char *p, Buf *out) {
    if (!p || *p != '"') return NULL;
    for (p++; *p && *p != '"'; p++) {
        if (*p != '\\') {
            if (out) buf_put(out, p, 1);
            continue;
        }
        p++;
        unsigned cp;
        switch (*p) {
        case 'n': cp = '\n'; break;
        case 't': cp = '\t'; break;
        case 'r': cp = '\r'; break;
        case 'b': cp = '\b'; break;
        case 'f': cp = '\f'; break;
        case 'u':
            if (sscanf(p + 1, "%4x", &cp) != 1) return NULL;
            p += 4;
            /* A surrogate pair is two \u escapes. */
            if (cp >= 0xD800 && cp < 0xDC00 && p[1] == '\\' && p[2] == 'u') {
                unsigned low;
                if (sscanf(p + 3, "%4x", &low) == 1 && low >= 0xDC00 && low < 0xE000) {
                    cp = 0x10000 + ((cp - 0xD800) << 10) + (low - 0xDC00);
                    p += 6;
                }
            }
            break;
        case 0: return NULL;
        default: cp = (unsigned char)*p;
        }
        if (out) put_utf8(out, cp);
    }
    return *p == '"' ? p + 1 : NULL;
}

/* Skips the value at p (object, array, string, number or literal); returns its end, or NULL. */
static const char *skip_value(const char *p) {
    p = ws(p);
    if (!p || !*p) return NULL;
    if (*p == '"') return read_string(p, NULL);
    if (*p == '{' || *p == '[') {
        char close = *p == '{' ? '}' : ']';
        p = ws(p + 1);
        while (p && *p != close) {
            if (close == '}') {
                p = ws(read_string(p, NULL));
                if (!p || *p != ':') return NULL;
                p++;
            }
            p = ws(skip_value(p));
            if (p && *p == ',') p = ws(p + 1);
            else if (!p || *p != close) return NULL;
        }
        return p ? p + 1 : NULL;
    }
    while (*p && !strchr(",]} \n\r\t", *p)) p++;
    return p;
}

/* The value of member key of the object at p, or NULL. */
static const char *member(const char *p, const char *key) {
    p = ws(p);
    if (!p || *p != '{') return NULL;
    p = ws(p + 1);
    while (p && *p == '"') {
        Buf name = {0};
        p = ws(read_string(p, &name));
        int match = name.data && strcmp(name.data, key) == 0;
        free(name.data);
        if (!p || *p != ':') return NULL;
        p = ws(p + 1);
        if (match) return p;
        p = ws(skip_value(p));
        if (p && *p == ',') p = ws(p + 1);
    }
    return NULL;
}

/* The elements of the array at p: first with array_first, then array_next; NULL at the end. */
static const char *array_first(const char *p) {
    p = ws(p);
    if (!p || *p != '[') return NULL;
    p = ws(p + 1);
    return p && *p != ']' ? p : NULL;
}

static const char *array_next(const char *p) {
    p = ws(skip_value(p));
    if (!p || *p != ',') return NULL;
    return ws(p + 1);
}

/* The string member key of the object at p, decoded (empty when absent). */
static Buf string_member(const char *p, const char *key) {
    Buf out = {0};
    buf_put(&out, "", 0);
    const char *value = member(p, key);
    if (value && *value == '"') read_string(value, &out);
    return out;
}

/* --- The binding --------------------------------------------------------------------------- */

static double now_ms(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec * 1000.0 + t.tv_nsec / 1e6;
}

static char *bytes(JNIEnv *env, jbyteArray array, size_t *len) {
    jsize n = (*env)->GetArrayLength(env, array);
    char *data = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)data);
    data[n] = 0;
    *len = (size_t)n;
    return data;
}

static jbyteArray to_java(JNIEnv *env, const char *data, size_t len) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize)len);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize)len, (const jbyte *)data);
    return array;
}

/* The prompt as the model sees it: the tools, then the messages. */
static char *prompt_of(const char *messages, size_t messages_len, const char *tools, size_t tools_len, size_t *len) {
    char *prompt = malloc(tools_len + messages_len + 1);
    memcpy(prompt, tools, tools_len);
    memcpy(prompt + tools_len, messages, messages_len + 1);
    *len = tools_len + messages_len;
    return prompt;
}

/* Tokens of the prompt already in the cache (their common prefix), then the prompt becomes the cache. */
static size_t take_prompt(Model *model, char *prompt, size_t len) {
    size_t common = 0;
    while (model->cache && common < len && common < model->cache_len && prompt[common] == model->cache[common]) common++;
    free(model->cache);
    model->cache = prompt;
    model->cache_len = len;
    return common / 4;
}

JNIEXPORT void JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeInitBackends(JNIEnv *env, jobject self, jstring libDir) {
    (void)env, (void)self, (void)libDir; /* CPU only: no backend library to load */
}

JNIEXPORT jlong JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeLoad(JNIEnv *env, jobject self, jstring path,
                                                                              jint contextSize, jint batchSize, jint threads) {
    (void)self, (void)batchSize;
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    char magic[4] = {0};
    FILE *in = fopen(file, "rb");
    size_t got = in ? fread(magic, 1, 4, in) : 0;
    if (in) fclose(in);
    if (got != 4 || memcmp(magic, "GGUF", 4) != 0) {
        char message[600];
        snprintf(message, sizeof message, in ? "pas un fichier GGUF : %s" : "fichier introuvable : %s", file);
        (*env)->ReleaseStringUTFChars(env, path, file);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
        return 0;
    }
    Model *model = calloc(1, sizeof(Model));
    model->path = strdup(file);
    model->context_size = contextSize;
    model->threads = threads;
    (*env)->ReleaseStringUTFChars(env, path, file);
    return (jlong)(intptr_t)model;
}

JNIEXPORT jbyteArray JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeGenerate(
    JNIEnv *env, jobject self, jlong handle, jbyteArray messagesJson, jbyteArray toolsJson, jint maxTokens,
    jfloat temperature, jint topK, jfloat topP, jfloat repeatPenalty, jobject onPiece) {
    (void)self, (void)temperature, (void)topK, (void)topP, (void)repeatPenalty;
    Model *model = (Model *)(intptr_t)handle;
    atomic_store(&model->cancelled, 0);
    double started = now_ms();
    size_t messages_len, tools_len, prompt_len;
    char *messages = bytes(env, messagesJson, &messages_len);
    char *tools = bytes(env, toolsJson, &tools_len);
    char *prompt = prompt_of(messages, messages_len, tools, tools_len, &prompt_len);
    int prompt_tokens = (int)(prompt_len / 4);
    Buf result = {0};
    if (prompt_tokens >= model->context_size) {
        free(prompt);
        free(messages);
        free(tools);
        buf_str(&result, "{\"ok\":false,\"error\":\"CONTEXT_OVERFLOW\"}");
        jbyteArray out = to_java(env, result.data, result.len);
        free(result.data);
        return out;
    }
    int cached_tokens = (int)take_prompt(model, prompt, prompt_len);

    /* The last message, and the last user message. */
    const char *last = NULL, *last_user = NULL;
    for (const char *m = array_first(messages); m; m = array_next(m)) {
        Buf role = string_member(m, "role");
        if (strcmp(role.data, "user") == 0) last_user = m;
        last = m;
        free(role.data);
    }
    Buf role = string_member(last, "role");
    Buf text = string_member(last_user, "content");
    Buf reply = {0}, call_name = {0};
    const char *args = NULL, *args_end = NULL;
    buf_put(&reply, "", 0);
    if (last && strcmp(role.data, "tool") == 0) {
        Buf output = string_member(last, "content");
        buf_str(&reply, "Résultat de l'outil : ");
        buf_put(&reply, output.data, output.len);
        free(output.data);
    } else {
        for (const char *t = array_first(tools); t && !args; t = array_next(t)) {
            Buf name = string_member(member(t, "function"), "name");
            size_t n = strlen(name.data);
            for (const char *at = n ? strstr(text.data, name.data) : NULL; at && !args; at = strstr(at + 1, name.data)) {
                const char *brace = ws(at + n);
                const char *end = *brace == '{' ? skip_value(brace) : NULL;
                if (end) {
                    args = brace;
                    args_end = end;
                    buf_put(&call_name, name.data, n);
                }
            }
            free(name.data);
        }
        if (!args) {
            int words = 0;
            for (size_t i = 0; i < text.len; i++) words += text.data[i] != ' ' && (i == 0 || text.data[i - 1] == ' ');
            buf_str(&reply, "Vous avez écrit : « ");
            buf_put(&reply, text.data, text.len);
            buf_fmt(&reply, words > 1 ? " » (%.0f mots)." : " » (%.0f mot).", words);
        }
    }
    double prompt_done = now_ms();

    /* Streams the reply a word at a time. */
    int output_tokens = 0, stopped = 0;
    jclass function = (*env)->GetObjectClass(env, onPiece);
    jmethodID invoke = (*env)->GetMethodID(env, function, "invoke", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jclass boolean = (*env)->FindClass(env, "java/lang/Boolean");
    jmethodID value = (*env)->GetMethodID(env, boolean, "booleanValue", "()Z");
    size_t sent = 0;
    while (sent < reply.len && !stopped && output_tokens < maxTokens) {
        const char *space = memchr(reply.data + sent + 1, ' ', reply.len - sent - 1);
        size_t end = space ? (size_t)(space - reply.data) + 1 : reply.len;
        jbyteArray piece = to_java(env, reply.data + sent, end - sent);
        jobject more = (*env)->CallObjectMethod(env, onPiece, invoke, piece);
        (*env)->DeleteLocalRef(env, piece);
        if ((*env)->ExceptionCheck(env)) break;
        stopped = !more || !(*env)->CallBooleanMethod(env, more, value) || atomic_load(&model->cancelled);
        if (more) (*env)->DeleteLocalRef(env, more);
        output_tokens++;
        sent = end;
    }
    double done = now_ms();

    jbyteArray out = NULL;
    if (!(*env)->ExceptionCheck(env)) {
        if (stopped || atomic_load(&model->cancelled)) {
            buf_str(&result, "{\"ok\":false,\"error\":\"CANCELLED\"}");
        } else {
            buf_str(&result, "{\"ok\":true,\"message\":{\"role\":\"assistant\",\"content\":");
            buf_json(&result, reply.data, reply.len);
            if (args) {
                buf_str(&result, ",\"tool_calls\":[{\"id\":\"call_1\",\"type\":\"function\",\"function\":{\"name\":");
                buf_json(&result, call_name.data, call_name.len);
                buf_str(&result, ",\"arguments\":");
                buf_json(&result, args, (size_t)(args_end - args));
                buf_str(&result, "}}]");
            }
            buf_fmt(&result, "},\"prompt_tokens\":%.0f", prompt_tokens);
            buf_fmt(&result, ",\"cached_tokens\":%.0f", cached_tokens);
            buf_fmt(&result, ",\"output_tokens\":%.0f", output_tokens);
            buf_fmt(&result, ",\"prompt_ms\":%.3f", prompt_done - started);
            buf_fmt(&result, ",\"generation_ms\":%.3f}", done - prompt_done);
        }
        out = to_java(env, result.data, result.len);
    }
    free(result.data);
    free(reply.data);
    free(call_name.data);
    free(role.data);
    free(text.data);
    free(messages);
    free(tools);
    return out;
}

JNIEXPORT jbyteArray JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeWarmup(
    JNIEnv *env, jobject self, jlong handle, jbyteArray messagesJson, jbyteArray toolsJson, jstring cachePath) {
    (void)self;
    Model *model = (Model *)(intptr_t)handle;
    double started = now_ms();
    size_t messages_len, tools_len, prompt_len;
    char *messages = bytes(env, messagesJson, &messages_len);
    char *tools = bytes(env, toolsJson, &tools_len);
    char *prompt = prompt_of(messages, messages_len, tools, tools_len, &prompt_len);
    free(messages);
    free(tools);

    /* A snapshot holding this very prompt is restored; otherwise the prompt is computed and saved. */
    const char *path = (*env)->GetStringUTFChars(env, cachePath, NULL);
    int restored = 0;
    FILE *file = fopen(path, "rb");
    if (file) {
        char *saved = malloc(prompt_len + 1);
        restored = fread(saved, 1, prompt_len + 1, file) == prompt_len && memcmp(saved, prompt, prompt_len) == 0;
        free(saved);
        fclose(file);
    }
    int saved = restored;
    if (!restored && (file = fopen(path, "wb")) != NULL) {
        saved = fwrite(prompt, 1, prompt_len, file) == prompt_len;
        saved = fclose(file) == 0 && saved;
    }
    (*env)->ReleaseStringUTFChars(env, cachePath, path);
    take_prompt(model, prompt, prompt_len);

    Buf result = {0};
    buf_fmt(&result, "{\"ok\":true,\"prompt_tokens\":%.0f", (double)(prompt_len / 4));
    buf_str(&result, restored ? ",\"restored\":true" : ",\"restored\":false");
    buf_str(&result, saved ? ",\"saved\":true" : ",\"saved\":false");
    buf_fmt(&result, ",\"prompt_ms\":%.3f}", now_ms() - started);
    jbyteArray out = to_java(env, result.data, result.len);
    free(result.data);
    return out;
}

JNIEXPORT void JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeCancel(JNIEnv *env, jobject self, jlong handle) {
    (void)env, (void)self;
    atomic_store(&((Model *)(intptr_t)handle)->cancelled, 1);
}

JNIEXPORT void JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeResetCache(JNIEnv *env, jobject self, jlong handle) {
    (void)env, (void)self;
    Model *model = (Model *)(intptr_t)handle;
    free(model->cache);
    model->cache = NULL;
    model->cache_len = 0;
}

JNIEXPORT void JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeFree(JNIEnv *env, jobject self, jlong handle) {
    (void)env, (void)self;
    Model *model = (Model *)(intptr_t)handle;
    free(model->cache);
    free(model->path);
    free(model);
}

JNIEXPORT jstring JNICALL Java_com_dortanex_android_llm_LlamaNative_nativeInfo(JNIEnv *env, jobject self, jlong handle) {
    (void)self;
    Model *model = (Model *)(intptr_t)handle;
    const char *name = strrchr(model->path, '/');
    char info[512];
    snprintf(info, sizeof info, "%s • stand-in sans llama.cpp • contexte %d • %d threads", name ? name + 1 : model->path,
             model->context_size, model->threads);
    return (*env)->NewStringUTF(env, info);
}
