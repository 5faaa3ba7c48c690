package org.garnomex.c.rolf;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * The encoding of the RoLF server protocol: keys, challenges, the xor mask of the payloads and their
 * base64 form. Client and server use the same methods.
 */
public class RolfEncoder {

    /** the base64 alphabet, also the characters allowed in a key */
    public static final String base64chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    /** the characters of a challenge: base64 without its two signs */
    private static final String CHALLENGE_CHARS = base64chars.substring(0, 62);

    /** marks the end of the data before the padding */
    private static final char PAD_MARK = '.';

    /** the padding fills the data up to a multiple of this length */
    private static final int PAD_BLOCK = 64;

    private static final SecureRandom random = new SecureRandom();

    /**
     * @param base64 true for a key of base64 characters, false for a challenge of letters and digits
     * @param len    the length of the string
     * @return a random string
     */
    public static String generateRandomString(boolean base64, int len) {
        String chars = base64 ? base64chars : CHALLENGE_CHARS;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++)
            sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    /**
     * @return the lower case hex SHA-256 digest of the UTF-8 bytes of s, null on failure
     */
    public static String sha256(String s) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest)
                sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Compare two keys or tokens in constant time.
     */
    public static boolean keyOrTokenStrsEqual(String a, String b) {
        if (a == null || b == null)
            return false;
        return MessageDigest.isEqual(a.getBytes(StandardCharsets.UTF_8), b.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Xor each base64 character of data with the key character at the same position, the key repeated.
     * Other characters are kept. Applied twice with the same key, it gives back the data.
     */
    public static String xor64(String data, String key) {
        if (key == null || key.isEmpty())
            return data;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            int d = base64chars.indexOf(data.charAt(i));
            int k = base64chars.indexOf(key.charAt(i % key.length()));
            sb.append((d < 0) ? data.charAt(i) : base64chars.charAt(d ^ Math.max(k, 0)));
        }
        return sb.toString();
    }

    /**
     * @return the base64 form of the UTF-8 bytes of plain
     */
    public static String encodeBase64(String plain) {
        return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @return the UTF-8 text of the base64 string, empty if it is no base64
     */
    public static String decodeBase64(String encoded) {
        try {
            return new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * Append the mark and fill with "=" up to a multiple of the block length.
     */
    public static String add_padding(String s) {
        StringBuilder sb = new StringBuilder(s).append(PAD_MARK);
        while (sb.length() % PAD_BLOCK != 0)
            sb.append('=');
        return sb.toString();
    }

    /**
     * Remove what add_padding appended: the last mark and all after it.
     */
    public static String remove_padding(String s) {
        int mark = s.lastIndexOf(PAD_MARK);
        return (mark < 0) ? s : s.substring(0, mark);
    }
}
