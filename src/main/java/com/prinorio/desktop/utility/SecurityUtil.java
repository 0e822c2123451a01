package com.prinorio.desktop.utility;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Password-based encryption of setting values: the key comes from PBKDF2, the text is stored as
 * Base64 of the initialisation vector and Base64 of the cipher text, joined by ':'.
 */
public class SecurityUtil {

    public static SecretKeySpec createSecretKey(char[] password, byte[] salt, int iterationCount, int keyLength,
            String requestedAlgorithm, String associatedAlgorithm) throws NoSuchAlgorithmException, InvalidKeySpecException {
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(requestedAlgorithm);
        PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount, keyLength);
        byte[] key = keyFactory.generateSecret(keySpec).getEncoded();
        keySpec.clearPassword();
        return new SecretKeySpec(key, associatedAlgorithm);
    }

    /**
     * A fresh initialisation vector is drawn for every call, so the same text encrypts differently
     * each time.
     */
    public static String encrypt(String text, SecretKeySpec key, String transformation) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        byte[] cipherText = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        Base64.Encoder encoder = Base64.getEncoder();
        return encoder.encodeToString(cipher.getIV()) + ":" + encoder.encodeToString(cipherText);
    }

    public static String decrypt(String encryptedText, SecretKeySpec key, String transformation) throws GeneralSecurityException {
        int separatorIndex = encryptedText.indexOf(':');
        Base64.Decoder decoder = Base64.getDecoder();
        byte[] iv = decoder.decode(encryptedText.substring(0, separatorIndex));
        byte[] cipherText = decoder.decode(encryptedText.substring(separatorIndex + 1));
        Cipher cipher = Cipher.getInstance(transformation);
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
        return new String(cipher.doFinal(cipherText), StandardCharsets.UTF_8);
    }
}
