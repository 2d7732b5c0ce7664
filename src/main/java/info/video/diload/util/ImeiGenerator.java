/*
 * Hashes a device seed joined with a time, so the same pair always gives the same 64-character
 * lowercase hex string, and any change in either gives another.
 */
package info.video.diload.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Builds the imei header value for the backend's requests.
 */
public class ImeiGenerator {

    /** Hex SHA-256 of "seed:time". */
    public String generate(String seed, long time) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((seed + ":" + time).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x on a byte formats its unsigned value, so -1 becomes "ff" and 5 becomes
                // "05", which keeps every byte at two characters.
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
