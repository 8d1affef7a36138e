package com.evnovik.im.common.utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES the server protocol uses for passwords and some bodies: AES/CBC/PKCS5Padding with the
 * key and IV shared with the server, as Base64 text. Null in gives null out, and text that does not
 * decrypt gives null.
 */
public final class AESUtils {
    private static final String KEY = "q7Rk2Lm9Xv4Tz1Wp";
    private static final String IV = "Hn5Ds8Gf3Jc6Yb0E";

    private AESUtils() {
    }

    public static String encrypt(String plain) {
        if (plain == null) return null;
        byte[] out = run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8));
        return out == null ? null : Base64.encodeBytes(out);
    }

    public static String decrypt(String text) {
        if (text == null) return null;
        try {
            byte[] out = run(Cipher.DECRYPT_MODE, Base64.decode(text.trim()));
            return out == null ? null : new String(out, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.e("AESUtils", String.valueOf(e));
            return null;
        }
    }
}
