/*
 * Stand-in for the game's native engine (Haxe code compiled to a shared library). It implements
 * every native method that the Java code declares, and each only prints one line with its name and
 * its arguments through Java's System.out, so that a run or a test can read what the engine was
 * told. A byte array prints as its length and its text. haxeOnPoll prints nothing: it runs every
 * frame. It does nothing else.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct { char *s; size_t n, cap; } buf;

static void put(buf *b, const char *s, size_t n)
{
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->n, s, n);
    b->n += n;
    b->s[b->n] = 0;
}

static void puts_(buf *b, const char *s) { put(b, s, strlen(s)); }

static void put_bytes(JNIEnv *env, buf *b, jbyteArray a, jint len)
{
    char tmp[16];
    if (a == NULL) { puts_(b, "null"); return; }
    if (len < 0) len = (*env)->GetArrayLength(env, a);
    jbyte *p = (*env)->GetByteArrayElements(env, a, NULL);
    snprintf(tmp, sizeof tmp, "[%d] ", (int) len);
    puts_(b, tmp);
    for (jint i = 0; i < len; i++) {
        unsigned char c = (unsigned char) p[i];
        if (c >= 32 && c < 127) put(b, (char *) &c, 1);
        else { snprintf(tmp, sizeof tmp, "\\x%02x", c); puts_(b, tmp); }
    }
    (*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
}

/*
 * Prints name(args). Each character of fmt is one argument: i int, z boolean, j long, f float,
 * d double, s String, b byte[], B byte[] followed by the int count of its bytes to print.
 */
static void say(JNIEnv *env, const char *name, const char *fmt, ...)
{
    buf b = {0};
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    puts_(&b, name);
    puts_(&b, "(");
    for (const char *f = fmt; *f; f++) {
        if (f != fmt) puts_(&b, ", ");
        switch (*f) {
        case 'i': snprintf(tmp, sizeof tmp, "%d", va_arg(ap, int)); puts_(&b, tmp); break;
        case 'z': puts_(&b, va_arg(ap, int) ? "true" : "false"); break;
        case 'j': snprintf(tmp, sizeof tmp, "%lld", (long long) va_arg(ap, jlong)); puts_(&b, tmp); break;
        case 'f': snprintf(tmp, sizeof tmp, "%g", va_arg(ap, double)); puts_(&b, tmp); break;
        case 'd': snprintf(tmp, sizeof tmp, "%.10g", va_arg(ap, double)); puts_(&b, tmp); break;
        case 's': {
            jstring s = va_arg(ap, jstring);
            if (s == NULL) { puts_(&b, "null"); break; }
            const char *c = (*env)->GetStringUTFChars(env, s, NULL);
            puts_(&b, c);
            (*env)->ReleaseStringUTFChars(env, s, c);
            break;
        }
        case 'b': put_bytes(env, &b, va_arg(ap, jbyteArray), -1); break;
        case 'B': {
            jbyteArray a = va_arg(ap, jbyteArray);
            put_bytes(env, &b, a, va_arg(ap, jint));
            f++;
            break;
        }
        }
    }
    va_end(ap);
    puts_(&b, ")");

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jobject out = (*env)->GetStaticObjectField(env, system,
        (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;"));
    jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out), "println", "(Ljava/lang/String;)V");
    jstring line = (*env)->NewStringUTF(env, b.s);
    (*env)->CallVoidMethod(env, out, println, line);
    (*env)->DeleteLocalRef(env, line);
    free(b.s);
}

#define N(cls, name) JNIEXPORT void JNICALL Java_com_brirario_tabbycat_##cls##_##name

N(GameActivity, haxeOnPoll)(JNIEnv *e, jclass c, jboolean paused) {}
N(GameActivity, haxeOnInit)(JNIEnv *e, jclass c, jboolean init) { say(e, "haxeOnInit", "z", init); }
N(GameActivity, haxeOnTCPSocketEvent)(JNIEnv *e, jclass c, jint thiz, jint event, jbyteArray data, jint n) { say(e, "haxeOnTCPSocketEvent", "iiBi", thiz, event, data, n, n); }
N(GameActivity, onTextChanged)(JNIEnv *e, jclass c, jstring s, jint start, jint before, jint count, jint cursor) { say(e, "onTextChanged", "siiii", s, start, before, count, cursor); }
N(GameActivity, haxeOnKeyboardInput)(JNIEnv *e, jclass c, jstring s) { say(e, "haxeOnKeyboardInput", "s", s); }
N(GameActivity, haxeOnPointerUp)(JNIEnv *e, jclass c, jfloat x, jfloat y) { say(e, "haxeOnPointerUp", "ff", (double) x, (double) y); }
N(GameActivity, haxeOnPointerMove)(JNIEnv *e, jclass c, jfloat x, jfloat y) { say(e, "haxeOnPointerMove", "ff", (double) x, (double) y); }
N(GameActivity, haxeOnPointerDown)(JNIEnv *e, jclass c, jfloat x, jfloat y) { say(e, "haxeOnPointerDown", "ff", (double) x, (double) y); }
N(GameActivity, haxeOnKeyboard)(JNIEnv *e, jclass c, jint event, jint value) { say(e, "haxeOnKeyboard", "ii", event, value); }
N(GameActivity, haxeOnResize)(JNIEnv *e, jclass c, jint w, jint h) { say(e, "haxeOnResize", "ii", w, h); }
N(GameActivity, haxeOnHttpResponse)(JNIEnv *e, jclass c, jint id, jbyteArray text) { say(e, "haxeOnHttpResponse", "ib", id, text); }
N(GameActivity, haxeOnPause)(JNIEnv *e, jclass c) { say(e, "haxeOnPause", ""); }
N(GameActivity, haxeOnResume)(JNIEnv *e, jclass c) { say(e, "haxeOnResume", ""); }
N(GameActivity, haxeOnShake)(JNIEnv *e, jclass c) { say(e, "haxeOnShake", ""); }
N(GameActivity, haxeOnDestroy)(JNIEnv *e, jclass c) { say(e, "haxeOnDestroy", ""); }
N(GameActivity, haxeOnBackPressed)(JNIEnv *e, jclass c) { say(e, "haxeOnBackPressed", ""); }
N(GameActivity, haxeCompleteTexture)(JNIEnv *e, jclass c, jint t, jint h, jint w, jint hh, jint pw, jint ph) { say(e, "haxeCompleteTexture", "iiiiii", t, h, w, hh, pw, ph); }
N(ConcurrencyUtils, haxeRun)(JNIEnv *e, jclass c, jlong ptr) { say(e, "haxeRun", "j", ptr); }
N(Camera, onEvent)(JNIEnv *e, jclass c, jstring path, jboolean done, jint type) { say(e, "Camera.onEvent", "szi", path, done, type); }
N(DatePickerDialogHelper, haxeOnDatePicked)(JNIEnv *e, jobject o, jint y, jint m, jint d) { say(e, "haxeOnDatePicked", "iii", y, m, d); }
N(DigiplayNativeDialog, haxeOnNativeDialogComplete)(JNIEnv *e, jclass c, jint button, jstring field) { say(e, "haxeOnNativeDialogComplete", "is", button, field); }
N(DigiplayWebView, haxeOnUrlChanged)(JNIEnv *e, jclass c, jstring url) { say(e, "haxeOnUrlChanged", "s", url); }
N(DigiplayWebView, haxeOnClosed)(JNIEnv *e, jclass c, jstring url) { say(e, "haxeOnClosed", "s", url); }
N(Facebook, haxeOnEvent)(JNIEnv *e, jclass c, jint type, jstring msg) { say(e, "Facebook.haxeOnEvent", "is", type, msg); }
N(Foursquare, haxeOnAuthEvent)(JNIEnv *e, jclass c, jint code, jstring msg) { say(e, "haxeOnAuthEvent", "is", code, msg); }
N(GooglePlus, onEvent)(JNIEnv *e, jclass c, jint type, jstring msg) { say(e, "GooglePlus.onEvent", "is", type, msg); }
N(LocationService, nativeOnLocationUpdate)(JNIEnv *e, jobject o, jdouble lat, jdouble lng, jdouble acc) { say(e, "nativeOnLocationUpdate", "ddd", lat, lng, acc); }
N(MapsHelper, haxeOnPlacePicked)(JNIEnv *e, jclass c, jdouble lat, jdouble lng) { say(e, "haxeOnPlacePicked", "dd", lat, lng); }
N(MediaStoreHelper, haxeOnGalleryEvent)(JNIEnv *e, jclass c, jboolean ok, jstring path) { say(e, "haxeOnGalleryEvent", "zs", ok, path); }
N(OneSignalHelper, onNotificationOpened)(JNIEnv *e, jclass c, jstring data, jint type, jstring id) { say(e, "onNotificationOpened", "sis", data, type, id); }
N(OneSignalHelper, onNotificationReceived)(JNIEnv *e, jclass c, jstring data) { say(e, "onNotificationReceived", "s", data); }
N(SoftKeyboard, onHeightChanged)(JNIEnv *e, jclass c, jint h) { say(e, "onHeightChanged", "i", h); }
N(SoftKeyboard, onKey)(JNIEnv *e, jclass c, jint code, jint chr) { say(e, "onKey", "ii", code, chr); }
N(SoftKeyboard, onVisibilityChanged)(JNIEnv *e, jclass c, jboolean open) { say(e, "onVisibilityChanged", "z", open); }
N(Twitter, onEvent)(JNIEnv *e, jclass c, jint id, jstring extra) { say(e, "Twitter.onEvent", "is", id, extra); }
N(VoiceInput, haxeOnVoiceInput)(JNIEnv *e, jclass c, jstring input) { say(e, "haxeOnVoiceInput", "s", input); }
