/*
 * Part of the stand-in for the app's backend (see StubServer): the AES the protocol uses where the
 * app encrypts (password fields, call bodies, some responses): AES/CBC/PKCS5Padding with a fixed
 * 16-byte key and IV, Base64 text. The app's AESUtils must use the same KEY and IV.
 */
package stubserver;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

final class Aes {
    static final String KEY = "q7Rk2Lm9Xv4Tz1Wp";
    static final String IV = "Hn5Ds8Gf3Jc6Yb0E";

    private Aes() {
    }

    static String encrypt(String plain) {
        return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, plain.getBytes(StandardCharsets.UTF_8)));
    }

    /** Decrypts Base64 text; line breaks and surrounding quotes (a JSON string body) are ignored. */
    static String decrypt(String text) {
        String t = text.trim();
        if (t.length() > 1 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1).replace("\\n", "");
        return new String(run(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(t)), StandardCharsets.UTF_8);
    }

    private static byte[] run(int mode, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(mode, new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8)));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new ApiError(400, "bad cipher text");
        }
    }
}
