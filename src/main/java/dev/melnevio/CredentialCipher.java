/*
 * Encrypts and decrypts short strings with AES-GCM. The output has the form "v2:" followed by the
 * Base64 IV, a colon and the Base64 ciphertext, and the associated data is bound into the
 * authentication tag. Decryption also reads values that lack the prefix.
 */
package dev.melnevio;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

final class CredentialCipher {
    static String encrypt(SecretKey key, String associatedData, String value) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the cipher generates a fresh one, and cipher.getIV() then returns
        // it for storage alongside the ciphertext.
        cipher.init(Cipher.ENCRYPT_MODE, key);
        cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        return "v2:" + Base64.getEncoder().encodeToString(cipher.getIV()) + ":" +
                Base64.getEncoder().encodeToString(ciphertext);
    }

    static String decrypt(SecretKey key, String associatedData, String value) throws Exception {
        if (value.isEmpty()) return "";
        boolean versioned = value.startsWith("v2:");
        // A limit of -1 keeps empty trailing parts, so an input such as "abc:" yields two parts
        // instead of one and is then checked normally.
        String[] parts = (versioned ? value.substring(3) : value).split(":", -1);
        if (parts.length != 2) throw new IllegalArgumentException("配对凭证格式无效");
        byte[] iv = Base64.getDecoder().decode(parts[0]);
        // Only a 12-byte IV is accepted, which is 16 Base64 characters.
        if (iv.length != 12) throw new IllegalArgumentException("配对凭证格式无效");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
        // Values without the "v2:" prefix were written without associated data
        if (versioned) cipher.updateAAD(associatedData.getBytes(StandardCharsets.UTF_8));
        // doFinal checks the 128-bit tag. A different key, different associated data or altered
        // ciphertext makes it throw instead of returning text.
        return new String(cipher.doFinal(Base64.getDecoder().decode(parts[1])), StandardCharsets.UTF_8);
    }
}
