/*
 * Stand-in for the native library MagicMRSv2 (libMagicMRSv2.so), which cannot be had here.
 * It implements the eleven J* natives of com.soltato.magicmrs.MagicMRSv2 with JNI and hands the
 * crypto to OpenSSL's libcrypto: the PIN-encrypted PKCS#8 keys are opened and checked against their
 * certificates, and the certificate travels through the relay stand-in (stubs/relay) sealed with
 * AES-256-GCM under PBKDF2-HMAC-SHA256 of the eight-digit auth code. The JSON messages are this
 * project's own, the ones stubs/relay/RelayServer.java answers.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <openssl/crypto.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/pkcs12.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define PBKDF2_ITERATIONS 10000
#define SALT_LEN 16
#define IV_LEN 12
#define TAG_LEN 16
#define KEY_LEN 32

/* The order of the byte arrays in the context and in the payload. */
enum { SIGN_CERT, SIGN_PRI, KM_CERT, KM_PRI, PART_COUNT };
static const char *const GETTERS[PART_COUNT] = { "getSignCert", "getSignPri", "getKmCert", "getKmPri" };
static const char *const SETTERS[PART_COUNT] = { "setSignCert", "setSignPri", "setKmCert", "setKmPri" };

typedef struct {
    unsigned char *data;
    int len;
} Blob;

/* Export state and import state are kept apart, so one handle can run both at once. */
typedef struct {
    Blob part[PART_COUNT];
    int keyUsage;
    char exportCode[9];
    char *url;
    char *sessionId;
    char *importCode;
} MRSContext;

static void blob_free(Blob *b)
{
    if (b->data) {
        OPENSSL_cleanse(b->data, b->len);
        free(b->data);
    }
    b->data = NULL;
    b->len = 0;
}

static void str_free(char **s)
{
    if (*s) {
        OPENSSL_cleanse(*s, strlen(*s));
        free(*s);
    }
    *s = NULL;
}

static char *format(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    char *out = malloc(n + 1);
    va_start(ap, fmt);
    vsnprintf(out, n + 1, fmt, ap);
    va_end(ap);
    return out;
}

static void print_log(JNIEnv *env, const char *text)
{
    jclass cls = (*env)->FindClass(env, "com/soltato/magicmrs/etc/PrintJNILog");
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, "printLog", "(Ljava/lang/String;)I");
    jstring value = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, cls, mid, value);
}

/* Sets the fields of MagicMRSv2.magicMRSErrorCode, which setError() then copies. */
static void set_error(JNIEnv *env, jobject self, int rv, int dsRv, int serverRv, const char *msg)
{
    jfieldID holder = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "magicMRSErrorCode",
                                         "Lcom/soltato/magicmrs/MagicMRSErrorCode;");
    jobject err = (*env)->GetObjectField(env, self, holder);
    jclass cls = (*env)->GetObjectClass(env, err);
    (*env)->SetIntField(env, err, (*env)->GetFieldID(env, cls, "nRv", "I"), rv);
    (*env)->SetIntField(env, err, (*env)->GetFieldID(env, cls, "nDSRv", "I"), dsRv);
    (*env)->SetIntField(env, err, (*env)->GetFieldID(env, cls, "nServerRv", "I"), serverRv);
    (*env)->SetObjectField(env, err, (*env)->GetFieldID(env, cls, "serverErrorMsg", "Ljava/lang/String;"),
                           msg ? (*env)->NewStringUTF(env, msg) : NULL);
    if (rv != 0) {
        char *line = format("nRv %d, nDSRv %d, nServerRv %d, %s", rv, dsRv, serverRv, msg ? msg : "");
        print_log(env, line);
        free(line);
    }
}

static char *to_cstr(JNIEnv *env, jbyteArray arr)
{
    if (arr == NULL)
        return NULL;
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc(n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
    out[n] = 0;
    return out;
}

static jbyteArray to_jbytes(JNIEnv *env, const char *s)
{
    jsize n = (jsize)strlen(s);
    jbyteArray arr = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)s);
    return arr;
}

/* A request message for the Java side, which sends it to the relay; the call succeeded. */
static jbyteArray request(JNIEnv *env, jobject self, char *msg)
{
    jbyteArray out = to_jbytes(env, msg);
    free(msg);
    set_error(env, self, 0, 0, 0, NULL);
    return out;
}

static Blob blob_of(JNIEnv *env, jbyteArray arr)
{
    Blob b = { NULL, 0 };
    if (arr != NULL && (b.len = (*env)->GetArrayLength(env, arr)) > 0) {
        b.data = malloc(b.len);
        (*env)->GetByteArrayRegion(env, arr, 0, b.len, (jbyte *)b.data);
    }
    return b;
}

/* ---- JSON: the flat objects of the relay protocol ---- */

static const char *json_value(const char *json, const char *key)
{
    char *pattern = format("\"%s\":", key);
    const char *p = json ? strstr(json, pattern) : NULL;
    if (p)
        p += strlen(pattern);
    free(pattern);
    return p;
}

static int json_int(const char *json, const char *key, long *out)
{
    const char *p = json_value(json, key);
    char *end;
    if (p == NULL)
        return 0;
    *out = strtol(p, &end, 10);
    return end != p;
}

static char *json_str(const char *json, const char *key)
{
    const char *p = json_value(json, key);
    if (p == NULL || *p != '"')
        return NULL;
    char *out = malloc(strlen(p)), *o = out;
    for (p++; *p && *p != '"'; p++) {
        if (*p == '\\' && p[1]) {
            p++;
            *o++ = *p == 'n' ? '\n' : *p;
        } else
            *o++ = *p;
    }
    *o = 0;
    return out;
}

static char *json_escape(const char *s)
{
    char *out = malloc(strlen(s) * 2 + 1), *o = out;
    for (; *s; s++) {
        if (*s == '"' || *s == '\\')
            *o++ = '\\';
        *o++ = (unsigned char)*s < 0x20 ? ' ' : *s;
    }
    *o = 0;
    return out;
}

/* 0 when the relay answered result 0; else the error it sets: 43, 44 and 1004 stay as they are,
 * any other result becomes 45 with the relay's result and message. */
static int response_check(JNIEnv *env, jobject self, const char *json)
{
    long result = -1;
    if (json_int(json, "result", &result) && result == 0)
        return 0;
    char *msg = json_str(json, "message");
    int rv = (result == 43 || result == 44 || result == 1004) ? (int)result : 45;
    set_error(env, self, rv, 0, (int)result, msg ? msg : "invalid relay response");
    free(msg);
    return rv;
}

static void auth_hash(const char *code, char hex[65])
{
    unsigned char md[32];
    EVP_Digest(code, strlen(code), md, NULL, EVP_sha256(), NULL);
    for (int i = 0; i < 32; i++)
        sprintf(hex + 2 * i, "%02x", md[i]);
}

/* ---- crypto ---- */

/* 0 when the PIN opens the key and the key belongs to the certificate; else 91, 92 or 93. */
static int check_pair(const Blob *cert, const Blob *key, const char *pin, int *dsRv)
{
    const unsigned char *p = cert->data;
    X509 *x509 = cert->data ? d2i_X509(NULL, &p, cert->len) : NULL;
    X509_SIG *sig = NULL;
    PKCS8_PRIV_KEY_INFO *p8 = NULL;
    EVP_PKEY *pkey = NULL;
    int rv = 93;

    p = key->data;
    if (x509 != NULL && (sig = d2i_X509_SIG(NULL, &p, key->len)) != NULL) {
        if ((p8 = PKCS8_decrypt(sig, pin, (int)strlen(pin))) == NULL)
            rv = 91;
        else if ((pkey = EVP_PKCS82PKEY(p8)) != NULL)
            rv = X509_check_private_key(x509, pkey) == 1 ? 0 : 92;
    }
    *dsRv = rv == 93 ? (int)ERR_peek_last_error() : 0;
    ERR_clear_error();
    EVP_PKEY_free(pkey);
    PKCS8_PRIV_KEY_INFO_free(p8);
    X509_SIG_free(sig);
    X509_free(x509);
    return rv;
}

static void derive_key(const char *code, const unsigned char *salt, unsigned char key[KEY_LEN])
{
    PKCS5_PBKDF2_HMAC(code, (int)strlen(code), salt, SALT_LEN, PBKDF2_ITERATIONS, EVP_sha256(), KEY_LEN, key);
}

/* base64(salt | iv | ciphertext | tag) */
static char *seal(const char *code, const unsigned char *plain, int plainLen)
{
    int total = SALT_LEN + IV_LEN + plainLen + TAG_LEN, n = 0;
    unsigned char *buf = malloc(total), key[KEY_LEN];
    unsigned char *salt = buf, *iv = buf + SALT_LEN, *body = iv + IV_LEN;
    char *out = malloc(4 * ((total + 2) / 3) + 1);

    RAND_bytes(salt, SALT_LEN + IV_LEN);
    derive_key(code, salt, key);
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    EVP_EncryptInit_ex(c, EVP_aes_256_gcm(), NULL, key, iv);
    EVP_EncryptUpdate(c, body, &n, plain, plainLen);
    EVP_EncryptFinal_ex(c, body + n, &n);
    EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_GET_TAG, TAG_LEN, body + plainLen);
    EVP_CIPHER_CTX_free(c);
    OPENSSL_cleanse(key, KEY_LEN);

    EVP_EncodeBlock((unsigned char *)out, buf, total);
    free(buf);
    return out;
}

/* The plain payload, or NULL when it does not decode or its tag does not verify. */
static unsigned char *open_sealed(const char *code, const char *b64, int *plainLen)
{
    int b64len = (int)strlen(b64), pad = 0, n = 0, ok = 0;
    unsigned char *buf = malloc(b64len / 4 * 3 + 3), *plain = NULL, key[KEY_LEN];
    int total = b64len % 4 == 0 ? EVP_DecodeBlock(buf, (const unsigned char *)b64, b64len) : -1;
    while (pad < 2 && b64len > pad && b64[b64len - 1 - pad] == '=')
        pad++;
    *plainLen = total - pad - SALT_LEN - IV_LEN - TAG_LEN;

    if (*plainLen >= 0) {
        unsigned char *salt = buf, *iv = buf + SALT_LEN, *body = iv + IV_LEN;
        plain = malloc(*plainLen + 1);
        derive_key(code, salt, key);
        EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
        EVP_DecryptInit_ex(c, EVP_aes_256_gcm(), NULL, key, iv);
        EVP_DecryptUpdate(c, plain, &n, body, *plainLen);
        EVP_CIPHER_CTX_ctrl(c, EVP_CTRL_GCM_SET_TAG, TAG_LEN, body + *plainLen);
        ok = EVP_DecryptFinal_ex(c, plain + n, &n) == 1;
        EVP_CIPHER_CTX_free(c);
        OPENSSL_cleanse(key, KEY_LEN);
    }
    free(buf);
    if (!ok) {
        free(plain);
        ERR_clear_error();
        return NULL;
    }
    return plain;
}

static void put_int(unsigned char *p, int v)
{
    p[0] = (unsigned char)(v >> 24);
    p[1] = (unsigned char)(v >> 16);
    p[2] = (unsigned char)(v >> 8);
    p[3] = (unsigned char)v;
}

static int get_int(const unsigned char *p)
{
    return (int)((uint32_t)p[0] << 24 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 8 | p[3]);
}

/* ---- the natives ---- */

#define CTX ((MRSContext *)(intptr_t)handle)

JNIEXPORT jlong JNICALL Java_com_soltato_magicmrs_MagicMRSv2_Jinit(JNIEnv *env, jobject self)
{
    set_error(env, self, 0, 0, 0, NULL);
    return (jlong)(intptr_t)calloc(1, sizeof(MRSContext));
}

JNIEXPORT void JNICALL Java_com_soltato_magicmrs_MagicMRSv2_Jfinish(JNIEnv *env, jobject self, jlong handle)
{
    MRSContext *ctx = CTX;
    if (ctx == NULL)
        return;
    for (int i = 0; i < PART_COUNT; i++)
        blob_free(&ctx->part[i]);
    str_free(&ctx->url);
    str_free(&ctx->sessionId);
    str_free(&ctx->importCode);
    OPENSSL_cleanse(ctx, sizeof(*ctx));
    free(ctx);
    set_error(env, self, 0, 0, 0, NULL);
}

JNIEXPORT jint JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JsetExportCert(JNIEnv *env, jobject self, jlong handle,
                                                                            jobject cert, jbyteArray inPin)
{
    MRSContext *ctx = CTX;
    jclass cls = (*env)->GetObjectClass(env, cert);
    Blob part[PART_COUNT];
    int keyUsage = (*env)->CallIntMethod(env, cert, (*env)->GetMethodID(env, cls, "getKeyUsage", "()I"));
    int rv = 0, dsRv = 0;
    char *pin = to_cstr(env, inPin);

    for (int i = 0; i < PART_COUNT; i++)
        part[i] = blob_of(env, (*env)->CallObjectMethod(env, cert, (*env)->GetMethodID(env, cls, GETTERS[i], "()[B")));
    if (keyUsage & 0x01)
        rv = check_pair(&part[SIGN_CERT], &part[SIGN_PRI], pin, &dsRv);
    if (rv == 0 && (keyUsage & 0x02))
        rv = check_pair(&part[KM_CERT], &part[KM_PRI], pin, &dsRv);
    str_free(&pin);

    for (int i = 0; i < PART_COUNT; i++) {
        blob_free(&ctx->part[i]);
        if (rv == 0)
            ctx->part[i] = part[i];
        else
            blob_free(&part[i]);
    }
    ctx->keyUsage = rv == 0 ? keyUsage : 0;
    set_error(env, self, rv, dsRv, 0, NULL);
    return rv;
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JmakeInitExportCert(JNIEnv *env, jobject self,
                                                                                       jlong handle, jbyteArray inUrl,
                                                                                       jbyteArray inOS)
{
    MRSContext *ctx = CTX;
    uint32_t r;
    char hash[65];
    do {
        RAND_bytes((unsigned char *)&r, sizeof r);
    } while (r >= 4200000000u);
    snprintf(ctx->exportCode, sizeof ctx->exportCode, "%08u", r % 100000000u);
    str_free(&ctx->url);
    ctx->url = to_cstr(env, inUrl);
    auth_hash(ctx->exportCode, hash);

    char *os = to_cstr(env, inOS), *osEsc = json_escape(os);
    jbyteArray out = request(env, self,
                             format("{\"cmd\":\"initExport\",\"os\":\"%s\",\"authHash\":\"%s\"}", osEsc, hash));
    free(os);
    free(osEsc);
    return out;
}

static jobject display_info(JNIEnv *env, int sessionTime, const char *authCode, const char *qrCode)
{
    jclass cls = (*env)->FindClass(env, "com/soltato/magicmrs/MRSDisplayInfo");
    jobject info = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, cls, "setSessionTime", "(I)V"), sessionTime);
    if (authCode)
        (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, cls, "setAuthCode", "(Ljava/lang/String;)V"),
                               (*env)->NewStringUTF(env, authCode));
    if (qrCode)
        (*env)->CallVoidMethod(env, info, (*env)->GetMethodID(env, cls, "setQRCode", "(Ljava/lang/String;)V"),
                               (*env)->NewStringUTF(env, qrCode));
    return info;
}

JNIEXPORT jobject JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JparseInitExportCert(JNIEnv *env, jobject self,
                                                                                     jlong handle, jbyteArray inData)
{
    MRSContext *ctx = CTX;
    char *data = to_cstr(env, inData);
    jobject info = NULL;
    long sessionTime = 0;
    if (response_check(env, self, data) == 0) {
        json_int(data, "sessionTime", &sessionTime);
        char *qr = format("%s#%s", ctx->url ? ctx->url : "", ctx->exportCode);
        info = display_info(env, (int)sessionTime, ctx->exportCode, qr);
        free(qr);
        set_error(env, self, 0, 0, 0, NULL);
    }
    free(data);
    return info;
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JmakeFinishExportCert(JNIEnv *env, jobject self,
                                                                                         jlong handle)
{
    MRSContext *ctx = CTX;
    int len = 4;
    char hash[65];
    for (int i = 0; i < PART_COUNT; i++)
        len += 4 + ctx->part[i].len;
    unsigned char *plain = malloc(len), *p = plain;
    put_int(p, ctx->keyUsage);
    p += 4;
    for (int i = 0; i < PART_COUNT; i++) {
        put_int(p, ctx->part[i].len);
        if (ctx->part[i].len)
            memcpy(p + 4, ctx->part[i].data, ctx->part[i].len);
        p += 4 + ctx->part[i].len;
    }
    char *payload = seal(ctx->exportCode, plain, len);
    OPENSSL_cleanse(plain, len);
    free(plain);
    auth_hash(ctx->exportCode, hash);

    jbyteArray out = request(env, self,
                             format("{\"cmd\":\"finishExport\",\"authHash\":\"%s\",\"payload\":\"%s\"}", hash, payload));
    free(payload);
    return out;
}

JNIEXPORT jint JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JparseFinishExportCert(JNIEnv *env, jobject self,
                                                                                    jlong handle, jbyteArray inData)
{
    char *data = to_cstr(env, inData);
    int rv = response_check(env, self, data);
    if (rv == 0)
        set_error(env, self, 0, 0, 0, NULL);
    free(data);
    return rv;
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JmakeInitImportCert(JNIEnv *env, jobject self,
                                                                                       jlong handle, jbyteArray inOS)
{
    MRSContext *ctx = CTX;
    str_free(&ctx->sessionId);
    str_free(&ctx->importCode);
    char *os = to_cstr(env, inOS), *osEsc = json_escape(os);
    jbyteArray out = request(env, self, format("{\"cmd\":\"initImport\",\"os\":\"%s\"}", osEsc));
    free(os);
    free(osEsc);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JparseInitImportCert(JNIEnv *env, jobject self,
                                                                                     jlong handle, jbyteArray inData)
{
    MRSContext *ctx = CTX;
    char *data = to_cstr(env, inData);
    jobject info = NULL;
    long sessionTime = 0;
    if (response_check(env, self, data) == 0) {
        json_int(data, "sessionTime", &sessionTime);
        str_free(&ctx->sessionId);
        ctx->sessionId = json_str(data, "sessionId");
        info = display_info(env, (int)sessionTime, NULL, NULL);
        set_error(env, self, 0, 0, 0, NULL);
    }
    free(data);
    return info;
}

JNIEXPORT jbyteArray JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JmakeFinishImportCert(JNIEnv *env, jobject self,
                                                                                         jlong handle, jint qrCodeFlag,
                                                                                         jbyteArray inAuthCode)
{
    MRSContext *ctx = CTX;
    char hash[65];
    char *code = to_cstr(env, inAuthCode), *mark = strrchr(code, '#');
    str_free(&ctx->importCode);
    ctx->importCode = strdup(qrCodeFlag == 1 && mark ? mark + 1 : code);
    str_free(&code);
    auth_hash(ctx->importCode, hash);

    char *sessionEsc = json_escape(ctx->sessionId ? ctx->sessionId : "");
    jbyteArray out = request(env, self, format("{\"cmd\":\"finishImport\",\"sessionId\":\"%s\",\"authHash\":\"%s\"}",
                                               sessionEsc, hash));
    free(sessionEsc);
    return out;
}

JNIEXPORT jobject JNICALL Java_com_soltato_magicmrs_MagicMRSv2_JparseFinishImportCert(JNIEnv *env, jobject self,
                                                                                       jlong handle, jbyteArray inData)
{
    MRSContext *ctx = CTX;
    char *data = to_cstr(env, inData), *payload = NULL;
    unsigned char *plain = NULL;
    int plainLen = 0;
    jobject cert = NULL;

    if (response_check(env, self, data) != 0)
        goto done;
    payload = json_str(data, "payload");
    if (payload == NULL || ctx->importCode == NULL
        || (plain = open_sealed(ctx->importCode, payload, &plainLen)) == NULL) {
        set_error(env, self, 93, 0, 0, "payload does not decrypt");
        goto done;
    }

    /* keyUsage, then each array as length and bytes; at least one certificate must be readable */
    Blob part[PART_COUNT] = { { NULL, 0 } };
    int pos = 4, readable = 0, broken = plainLen < 4;
    for (int i = 0; i < PART_COUNT && !broken; i++) {
        part[i].len = pos + 4 <= plainLen ? get_int(plain + pos) : -1;
        broken = part[i].len < 0 || part[i].len > plainLen - pos - 4;
        part[i].data = broken ? NULL : plain + pos + 4;
        pos += 4 + (broken ? 0 : part[i].len);
        if (!broken && (i == SIGN_CERT || i == KM_CERT) && part[i].len > 0) {
            const unsigned char *p = part[i].data;
            X509 *x509 = d2i_X509(NULL, &p, part[i].len);
            readable |= x509 != NULL;
            X509_free(x509);
        }
    }
    ERR_clear_error();
    if (broken || !readable) {
        set_error(env, self, 41, 0, 0, "no readable certificate");
        goto done;
    }

    jclass cls = (*env)->FindClass(env, "com/soltato/magicmrs/MRSCertificate");
    cert = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    (*env)->CallVoidMethod(env, cert, (*env)->GetMethodID(env, cls, "setKeyUsage", "(I)V"), get_int(plain));
    for (int i = 0; i < PART_COUNT; i++) {
        if (part[i].len == 0)
            continue;
        jbyteArray arr = (*env)->NewByteArray(env, part[i].len);
        (*env)->SetByteArrayRegion(env, arr, 0, part[i].len, (const jbyte *)part[i].data);
        (*env)->CallVoidMethod(env, cert, (*env)->GetMethodID(env, cls, SETTERS[i], "([B)V"), arr);
    }
    set_error(env, self, 0, 0, 0, NULL);

done:
    if (plain) {
        OPENSSL_cleanse(plain, plainLen);
        free(plain);
    }
    free(payload);
    free(data);
    return cert;
}
