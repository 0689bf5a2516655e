/*
 * Computes MD5 digests of strings and of file contents. Both paths get a MessageDigest from
 * newDigest and render the result with toHex. The file path streams the content in 8 KB chunks, so
 * a large file is never held in memory at once.
 */
package cn.velrovo.utilscore.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as 32 lower-case hex digits.
 */
public final class Md5Utils {

    private Md5Utils() {
    }

    /**
     * MD5 of the UTF-8 bytes of text.
     */
    public static String md5(String text) {
        MessageDigest digest = newDigest();
        // A null text throws NullPointerException on getBytes; every non-null string, even "",
        // yields a 32-digit result.
        return toHex(digest.digest(text.getBytes(Charset.forName("UTF-8"))));
    }

    /**
     * MD5 of the file's content, or null when file is null or cannot be read.
     */
    public static String getFileMd5(File file) {
        // Directories and missing paths are rejected here, so the stream is opened only on a
        // regular file.
        if (file == null || !file.isFile()) {
            return null;
        }
        MessageDigest digest = newDigest();
        byte[] buffer = new byte[8192];
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int read;
            while ((read = in.read(buffer)) != -1) {
                // Only the bytes actually read are fed to the digest, so a short final read does
                // not hash bytes left in the buffer from the previous chunk.
                digest.update(buffer, 0, read);
            }
            return toHex(digest.digest());
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    // Closing in finally releases the file handle on both the success path and the
                    // IOException path; a failure while closing is ignored, because the result is
                    // already decided by then.
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // MD5 is a required MessageDigest algorithm on Java platforms, so this branch is
            // reached only if a platform lacks it.
            throw new IllegalStateException(e);
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte yields two hex digits, high nibble first, and the & 0xF masks off sign
            // extension: byte -1 (0xFF) gives the digits 15 and 15, which is "ff".
            builder.append(Character.forDigit((b >> 4) & 0xF, 16));
            builder.append(Character.forDigit(b & 0xF, 16));
        }
        return builder.toString();
    }
}
