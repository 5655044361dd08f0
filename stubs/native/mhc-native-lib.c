/*
 * Stand-in for the app's native library "mhc-native-lib" (its .so was not part of the decompiled
 * sources). com.zalratra.android.utility.MHCEncrypter loads it and asks it for the RSA key pair it
 * encrypts with. The two keys come from mhc_keys.h, which build.sh generates with a fresh 2048-bit
 * key pair each time it runs (no key is committed):
 *   MHC_PUBLIC_KEY  - base64 of a bare PKCS#1 RSAPublicKey (modulus, public exponent), DER
 *   MHC_PRIVATE_KEY - base64 of a PKCS#1 RSAPrivateKey, DER
 */
#include <jni.h>

#include "mhc_keys.h"

JNIEXPORT jstring JNICALL
Java_com_zalratra_android_utility_MHCEncrypter_getPublicKeyForUser(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, MHC_PUBLIC_KEY);
}

JNIEXPORT jstring JNICALL
Java_com_zalratra_android_utility_MHCEncrypter_getPrivateKeyForUser(JNIEnv *env, jclass clazz)
{
    (void) clazz;
    return (*env)->NewStringUTF(env, MHC_PRIVATE_KEY);
}
