/*
 * Holds one RSA key pair and uses it to encrypt and decrypt Base64 text. The key strings come from
 * native functions in mhc-native-lib during class initialization. Static initializers run in
 * textual order, so the library loads before the native calls, and the strings exist before the
 * static block parses them into keys. A parse error is reported to Flurry and leaves that key
 * null. encrypt uses OAEP with SHA-1 from the BC provider; decrypt tries the same first, then the
 * default RSA transformation.
 */
package com.zalratra.android.utility;

import android.util.Base64;

import com.flurry.android.FlurryAgent;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Enumeration;

import javax.crypto.Cipher;

import org.spongycastle.asn1.ASN1InputStream;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.ASN1Primitive;
import org.spongycastle.asn1.ASN1Sequence;
import org.spongycastle.asn1.pkcs.RSAPublicKey;

public class MHCEncrypter {
    static {System.loadLibrary("mhc-native-lib");}

    private static native String getPublicKeyForUser();
    private static native String getPrivateKeyForUser();

    /**
     * Set once during class initialization and shared by all calls; null if parsing failed.
     */
    private static PublicKey publicKey;
    private static PrivateKey privateKey;

    private static String publicKeyString = getPublicKeyForUser();
    private static String privateKeyString = getPrivateKeyForUser();

    static {
        publicKey = parsePublicKey(publicKeyString);
        privateKey = parsePrivateKey(privateKeyString);
    }

    /**
     * Empty input returns "" without touching the cipher. Otherwise the Base64 text is decoded and
     * tried with OAEP, then with the default "RSA" transformation if that yields nothing, and each
     * failure is printed and reported. The result is built in the platform default charset.
     */
    public static String decrypt(String encrypted) {
        if(encrypted.equals("")){
            return "";
        }
        byte[] enc = Base64.decode(encrypted, Base64.NO_WRAP);
        byte[] dec = null;

        try {
            Cipher rsa = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            dec = rsa.doFinal(enc);
        } catch (Exception e) {
            e.printStackTrace();
            FlurryAgent.onError("MHCEncrypter_DecryptError", e.getMessage(), e);
        }

        if (dec == null){
            try {
                Cipher rsa = Cipher.getInstance("RSA");
                rsa.init(Cipher.DECRYPT_MODE, privateKey);
                dec = rsa.doFinal(enc);
            } catch (Exception e) {
                e.printStackTrace();
                FlurryAgent.onError("MHCEncrypter_DecryptError", e.getMessage(), e);
            }
        }

        return new String(dec);
    }

    /**
     * Encrypts the default-charset bytes with the public key and returns Base64 without line
     * breaks. OAEP with SHA-1 uses 42 bytes of padding, so a 2048-bit key holds at most 256 − 42 =
     * 214 plaintext bytes.
     */
    public static String encrypt(String raw) {
        byte[] enc = null;
        try {
            Cipher rsa = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
            rsa.init(Cipher.ENCRYPT_MODE, publicKey);
            enc = rsa.doFinal(raw.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
            FlurryAgent.onError("MHCEncrypter_EncryptError", e.getMessage(), e);
        }

        String encrypted = Base64.encodeToString(enc, Base64.NO_WRAP);
        return encrypted;
    }

    // reads a PKCS#1 RSAPrivateKey sequence; only modulus and private exponent are used
    private static PrivateKey parsePrivateKey(String privateKeyRaw) {
        PrivateKey privateKey = null;

        byte[] privateKeyBits = Base64.decode(privateKeyRaw, Base64.DEFAULT);
        try {
            Enumeration objects = ((ASN1Sequence) ASN1Primitive.fromByteArray(privateKeyBits)).getObjects();

            int version = ((ASN1Integer) objects.nextElement()).getValue().intValue();
            if (version != 0 && version != 1) {
                throw new IllegalArgumentException("wrong version for RSA private key");
            }
            BigInteger modulus = ((ASN1Integer) objects.nextElement()).getValue();
            BigInteger publicExponent = ((ASN1Integer) objects.nextElement()).getValue();
            BigInteger privateExponent = ((ASN1Integer) objects.nextElement()).getValue();
            BigInteger prime1 = ((ASN1Integer) objects.nextElement()).getValue();
            BigInteger prime2 = ((ASN1Integer) objects.nextElement()).getValue();
            BigInteger exponent1 = ((ASN1Integer) objects.nextElement()).getValue();
            BigInteger exponent2 = ((ASN1Integer) objects.nextElement()).getValue();
            BigInteger coefficient = ((ASN1Integer) objects.nextElement()).getValue();

            RSAPrivateKeySpec keySpec = new RSAPrivateKeySpec(
                    modulus, privateExponent);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            privateKey = kf.generatePrivate(keySpec);

        } catch (Exception e) {
            e.printStackTrace();
            FlurryAgent.onError("MHCEncrypter_ParsePrivateKeyError", e.getMessage(), e);
        }
        return privateKey;
    }

    /**
     * Expects a bare PKCS#1 RSAPublicKey of modulus and exponent, not an X.509
     * SubjectPublicKeyInfo wrapper; input that does not match returns null after reporting.
     */
    private static PublicKey parsePublicKey(String publicKeyRaw) {
        PublicKey pubKey = null;
        try {
            byte[] pubKeyBuffer = Base64.decode(publicKeyRaw, Base64.DEFAULT);
            ASN1InputStream asoID = new ASN1InputStream(pubKeyBuffer);
            ASN1Primitive asn1Primitive = asoID.readObject();
            RSAPublicKey rsaPublicKeyStructure = RSAPublicKey.getInstance(asn1Primitive);

            RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(rsaPublicKeyStructure.getModulus(), rsaPublicKeyStructure.getPublicExponent());
            KeyFactory publicKeyFactory = KeyFactory.getInstance("RSA");
            pubKey = publicKeyFactory.generatePublic(rsaPublicKeySpec);

        } catch (Exception e) {
            e.printStackTrace();
            FlurryAgent.onError("MHCEncrypter_ParsePublicKeyError", e.getMessage(), e);
        }
        return pubKey;
    }
}
