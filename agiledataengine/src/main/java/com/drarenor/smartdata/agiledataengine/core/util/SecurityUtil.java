package com.drarenor.smartdata.agiledataengine.core.util;

import com.drarenor.app.common.DWApplicationPropertiesUtils;
import com.drarenor.smartdata.agiledataengine.core.constant.AsmFieldNameConstant;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decodes values the knowledge map sends encrypted, such as the tenant licence key.
 */
public final class SecurityUtil {

    /**
     * Key shared with the knowledge map for its licence-key answers, setting
     * themeMap.licenseKey.aes.key; its UTF-8 bytes are the AES key.
     */
    private static final String LICENSE_KEY_AES_KEY = "themeMap.licenseKey.aes.key";

    private SecurityUtil() {
    }

    /**
     * Base64 text, AES (ECB, PKCS5 padding) encrypted, decoded to its UTF-8 plain text.
     */
    public static String decodeAES(String data) {
        String key = DWApplicationPropertiesUtils.getProperty(AsmFieldNameConstant.APPLICATION_PROPERTIES_NAME, LICENSE_KEY_AES_KEY);
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(data)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("AES decoding failed", e);
        }
    }
}
