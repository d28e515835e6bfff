/*
 * Encrypts and decrypts strings with AES-GCM under a key that key() derives from the configured
 * PSK on every call. encrypt draws a fresh random IV, prepends it to the ciphertext and
 * Base64-encodes the whole. decrypt splits that layout apart again, so both sides must use the
 * same PSK and the same charset. The GCM tag makes decrypt fail with a CrypterException when the
 * text was altered or the key differs.
 */
package de.bravania.shared.utils;

import de.bravania.shared.config.ServerConfigurationParameter;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Ver- und Entschlüsselt Texte mit AES (GCM). Der Schlüssel ist der SHA-256-Hash des PSK aus
 * {@link ServerConfigurationParameter#PSK}. Der verschlüsselte Text ist Base64 aus dem
 * Initialisierungsvektor (12 Byte), gefolgt vom Chiffrat.
 */
public final class Crypter {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypter() {
    }

    public static String encrypt(String plain, Charset charset) throws CrypterException {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // GCM requires that an IV never repeats under one key, so each call draws a new one
            // from the shared SecureRandom.
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(charset));
            // copyOf sizes the result for IV plus ciphertext and already holds the IV in its first
            // 12 bytes; arraycopy then fills in the rest. Example: a 5-byte plaintext yields 5
            // bytes of ciphertext plus a 16-byte tag, giving 12 + 21 = 33 bytes before Base64.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return Base64.getEncoder().encodeToString(result);
        } catch (GeneralSecurityException e) {
            throw new CrypterException("Text konnte nicht verschlüsselt werden", e);
        }
    }

    public static String decrypt(String encrypted, Charset charset) throws CrypterException {
        if (encrypted == null) {
            throw new CrypterException("Kein verschlüsselter Text vorhanden", null);
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            // Shorter input cannot even hold the IV. Input of exactly 12 bytes passes this check
            // but fails in doFinal, because the 16-byte tag is missing.
            if (data.length < IV_LENGTH) {
                throw new CrypterException("Verschlüsselter Text ist zu kurz", null);
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), charset);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CrypterException("Text konnte nicht entschlüsselt werden", e);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        ByteBuffer psk = StandardCharsets.UTF_8.encode(CharBuffer.wrap(ServerConfigurationParameter.PSK));
        byte[] pskBytes = new byte[psk.remaining()];
        psk.get(pskBytes);
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(pskBytes);
        // The PSK bytes are zeroed once they are hashed; only the hash lives on inside the
        // returned key spec.
        Arrays.fill(pskBytes, (byte) 0);
        return new SecretKeySpec(hash, "AES");
    }
}
