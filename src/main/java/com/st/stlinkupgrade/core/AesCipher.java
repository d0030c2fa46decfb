package com.st.stlinkupgrade.core;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 as the DFU protocol uses it: each whole 16-byte block is ciphered on its own, and bytes
 * past the last whole block are copied as they are.
 */
public final class AesCipher
{
    private AesCipher() {
    }

    /**
     * Fills the 16-byte key with the first bytes of text, zeros after a shorter text.
     */
    public static void makeKey(final String text, final byte[] key) {
        final byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
        for (int k = 0; k < 16; ++k) {
            // A text over 16 bytes is cut at 16. key must hold 16 bytes.
            key[k] = k < bytes.length ? bytes[k] : 0;
        }
    }

    public static void encrypt(final byte[] in, final byte[] out, final byte[] key, final int length) {
        run(Cipher.ENCRYPT_MODE, in, out, key, length);
    }

    public static void decrypt(final byte[] in, final byte[] out, final byte[] key, final int length) {
        run(Cipher.DECRYPT_MODE, in, out, key, length);
    }

    private static void run(final int mode, final byte[] in, final byte[] out, final byte[] key,
            final int length) {
        // Rounds down to whole blocks: 40 bytes give 32 ciphered and 8 copied.
        final int whole = length - length % 16;
        try {
            // NoPadding accepts only multiples of 16, which whole guarantees; 0 is allowed.
            final Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            cipher.doFinal(in, 0, whole, out, 0);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // The tail is copied unchanged. Both in and out must hold at least length bytes.
        System.arraycopy(in, whole, out, whole, length - whole);
    }
}
