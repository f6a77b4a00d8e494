package kd.epm.eb.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for parameters handed to a form through the client: Base64 of a random IV followed by the AES-GCM cipher
 * text, under the product's key.
 */
public class EncryptUtils {
    private static final byte[] KEY = "eb-member-f7-key".getBytes(StandardCharsets.UTF_8);
    private static final int IV_LENGTH = 12;

    public static String aesEncrypt(String text) {
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        byte[] plain = text.getBytes(StandardCharsets.UTF_8);
        byte[] data = crypt(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + data.length);
        System.arraycopy(data, 0, out, IV_LENGTH, data.length);
        return Base64.getEncoder().encodeToString(out);
    }

    /** The text of aesEncrypt, as the form that receives it reads it. */
    public static String aesDecrypt(String encrypted) {
        byte[] in = Base64.getDecoder().decode(encrypted);
        byte[] text = crypt(Cipher.DECRYPT_MODE, Arrays.copyOf(in, IV_LENGTH), in, IV_LENGTH, in.length - IV_LENGTH);
        return new String(text, StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] iv, byte[] data, int offset, int length) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(mode, new SecretKeySpec(KEY, "AES"), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, offset, length);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }
}
