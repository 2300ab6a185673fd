/*
 * Holds both keys, decoded once in the constructor, and offers encryption, decryption and keyed
 * hashing of strings. Each encrypt call draws a new random IV, so the same plaintext gives a
 * different ciphertext every time. Because of that, equality lookups go through the deterministic
 * hmac instead. decrypt takes the IV back from the first 12 bytes of its input, so it reads only
 * what encrypt produced with the same key.
 */
package com.brarilio.security.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Encrypts personal data at rest (AES-256-GCM) and hashes phone numbers for lookups
 * (HMAC-SHA256). Both keys are Base64 of 32 random bytes, set by whoever starts the backend.
 *
 * JPA converters are not Spring beans, so EncryptedStringConverter reaches the instance through
 * {@link #getInstance()}.
 */
@Service
public class CryptoService {

    /**
     * decrypt relies on this fixed length to split the IV off the front of the stored bytes.
     */
    private static final int IV_LENGTH = 12;
    /**
     * A 128-bit tag adds 16 bytes: a 10-byte plaintext becomes 12 + 10 + 16 = 38 bytes before
     * Base64.
     */
    private static final int TAG_BITS = 128;

    /**
     * volatile so that a converter running on another thread sees the instance written by the
     * constructor.
     */
    private static volatile CryptoService instance;

    private final SecretKeySpec encryptionKey;
    private final SecretKeySpec hmacKey;
    private final SecureRandom random = new SecureRandom();

    public CryptoService(@Value("${BRARILIO_ENCRYPTION_KEY}") String encryptionKey,
                         @Value("${BRARILIO_HMAC_KEY}") String hmacKey) {
        this.encryptionKey = new SecretKeySpec(Base64.getDecoder().decode(encryptionKey.trim()), "AES");
        this.hmacKey = new SecretKeySpec(Base64.getDecoder().decode(hmacKey.trim()), "HmacSHA256");
        // Reached only after both keys decode; a key that is not valid Base64 throws before this
        // point and leaves getInstance throwing.
        instance = this;
    }

    public static CryptoService getInstance() {
        if (instance == null) {
            throw new IllegalStateException("CryptoService is not initialized");
        }
        return instance;
    }

    /**
     * Base64 of IV (12 bytes), ciphertext and tag (16 bytes); null stays null.
     */
    public String encrypt(String plaintext) {
        if (plaintext == null) return null;
        try {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_BITS, iv));
            // In GCM, doFinal returns the ciphertext with the 16-byte tag appended, and the two
            // are stored together after the IV.
            byte[] encrypted = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Encryption failed", e);
        }
    }

    public String decrypt(String ciphertext) {
        if (ciphertext == null) return null;
        try {
            byte[] data = Base64.getDecoder().decode(ciphertext);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The first 12 bytes are read as the IV; the rest, ciphertext plus tag, is decrypted
            // and checked, so a changed byte or a different key ends in an exception.
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("Decryption failed", e);
        }
    }

    /** HMAC-SHA256 of the value, as lower-case hex. */
    public String hmac(String value) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(hmacKey);
            // HMAC-SHA256 gives 32 bytes, so the result is always 64 hex characters, and equal
            // inputs always give equal strings.
            return HexFormat.of().formatHex(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HMAC failed", e);
        }
    }
}
