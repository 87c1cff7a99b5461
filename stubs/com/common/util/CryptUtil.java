// Stand-in for the native cipher library the app calls for its request/response encoding (not
// available). The server stand-in uses this same class, so both sides speak the same encoding.
package com.common.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Text cipher: AES/CBC/PKCS5Padding with a fixed key and IV, the cipher text as Base64 without line
 * breaks. ifc_decrypt answers "" for text that is not such a cipher text.
 */
public class CryptUtil {

    private static final byte[] KEY = "q4Tz8Lw2Nc6Hy1Vb".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] IV = "Rj5Xm9Ks3Pd7Ga0E".getBytes(StandardCharsets.US_ASCII);
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(IV));
        return cipher;
    }

    public String ifc_encrypt(String plain) {
        try {
            byte[] out = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            // The key and IV are fixed and valid, so this means the platform lacks AES.
            throw new IllegalStateException(e);
        }
    }

    public String ifc_decrypt(String encrypted) {
        try {
            byte[] in = Base64.getDecoder().decode(encrypted.trim());
            return new String(cipher(Cipher.DECRYPT_MODE).doFinal(in), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            return "";
        }
    }
}
