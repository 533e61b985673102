package com.drarenor.smartdata.agiledataengine.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA (ECB, PKCS#1 v1.5 padding) with keys as Base64 text of the standard Java encodings: X.509
 * for public keys, PKCS#8 for private keys. Data longer than one block is processed block by
 * block and the results are concatenated.
 */
public final class RSAUtils {

    private static final String ALGORITHM = "RSA";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    /** PKCS#1 v1.5 padding takes 11 bytes of every block. */
    private static final int PADDING_SIZE = 11;

    private RSAUtils() {
    }

    /**
     * Encrypts the UTF-8 bytes of data with the public key and returns the cipher text Base64
     * encoded.
     */
    public static String encryptByPublicKey(String data, String publicKey) throws GeneralSecurityException {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(publicKey)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int blockSize = key.getModulus().bitLength() / 8 - PADDING_SIZE;
        return Base64.getEncoder().encodeToString(doFinalByBlock(cipher, data.getBytes(StandardCharsets.UTF_8), blockSize));
    }

    /**
     * Decrypts cipher text (already Base64 decoded) with the private key and returns the plain
     * bytes.
     */
    public static byte[] decryptByPrivateKey(byte[] data, String privateKey) throws GeneralSecurityException {
        RSAPrivateKey key = (RSAPrivateKey) KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey)));
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        int blockSize = key.getModulus().bitLength() / 8;
        return doFinalByBlock(cipher, data, blockSize);
    }

    private static byte[] doFinalByBlock(Cipher cipher, byte[] data, int blockSize) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += blockSize) {
            byte[] block = cipher.doFinal(data, offset, Math.min(blockSize, data.length - offset));
            out.write(block, 0, block.length);
        }
        return out.toByteArray();
    }
}
