package com.drarenor.smartdata.agiledataengine.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (ECB, PKCS5 padding) with the key given as text; its UTF-8 bytes are the key, so it must be
 * 16, 24 or 32 bytes long.
 */
public final class AESUtils {

    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    private AESUtils() {
    }

    /**
     * Encrypts the UTF-8 bytes of content and returns the cipher text Base64 encoded.
     */
    public static String aesEncryptByBase64(String content, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.getEncoder().encodeToString(cipher.doFinal(content.getBytes(StandardCharsets.UTF_8)));
    }
}
